/*
 * Runs a console tool that starts the standalone persistence layer, then lets an operator either
 * retire a licensed MAC address or move its license onto a new MAC address. main shows a text menu
 * for as long as checkIfRetiredEnabled reports that the retirement quota is not used up. Each menu
 * choice reads a line from standard input, checks it with isValidMac and passes it to
 * retireReplaceTarget. retireReplaceTarget checks DeployedMACAddresses before
 * replaceDeployedMacAddress writes the change. Status integers flow back to the menu methods,
 * which only print messages.
 */
package com.me.osd.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.StandAlonePersistence;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.tools.prevalent.ConsoleOut;
import com.adventnet.tools.prevalent.Wield;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.license.OSDLicenseImpl;
import com.me.osd.server.util.OSDUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.InputMismatchException;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OSDLicenseRetire extends StandAlonePersistence {

    public static Logger osdLogger = Logger.getLogger("OSDLogger");
    /**
     * Status codes returned by retireReplaceTarget; the menu methods compare them with an int, so
     * the Integer is unboxed before the == test.
     */
    public static final Integer TARGET_RETIRE_FAILURE = 0;
    public static final Integer TARGET_RETIRE_SUCCESSFUL = 1;
    public static final Integer MAC_ADDRESS_NO_LICENSE_EXISTS = 2;
    public static final Integer MAC_ADDRESS_LICENSE_EXISTS = 3;

    public OSDLicenseRetire() {

        initDBMigrationLog();
        showMsgInConsoleAndLog("\n" + "OSDLicenseRetire. Please wait...");
    }

    /**
     * Keeps one backup of the log: when the current file passes 1000 KB, the previous backup is
     * deleted and the current file is renamed to the ...log1 name. A missing log has length 0, so
     * it is never rotated.
     */
    private static void initDBMigrationLog() {
        try {

            String serverHome = System.getProperty("server.home");

            String logFilePath = serverHome + File.separator + "logs" + File.separator + "osdcmdlinequeryexecuterlog0.txt";

            File logFile = new File(logFilePath);
            Long fileSize = logFile.length();
            // Integer division truncates, so 1,025,024 bytes gives 1001 KB and rotates, while
            // 1,024,999 bytes gives 1000 KB and does not.
            long fileSizeInKB = fileSize / 1024;
            if (fileSizeInKB > 1000) {
                String destFilePath = serverHome + File.separator + "logs" + File.separator + "osdcmdlinequeryexecuterlog1.txt";
                // Removing the old backup first frees the target name for renameTo.
                if (new File(destFilePath).exists()) {
                    new File(destFilePath).delete();
                }

                logFile.renameTo(new File(destFilePath));
            }
            // Logging is pointed at the ...log0 path whether or not rotation happened.
            PersistenceUtil.initLog(logFilePath);
            osdLogger.log(Level.INFO, "\n\n ########################################################### \n\n");
        }
        catch (FileNotFoundException e) {
            osdLogger.log(Level.WARNING, "Custom_Query_Executer_log.txt File not Found", e);
        }
    }

    /**
     * Every prompt and result goes to both the console and the INFO log, so the log holds a
     * transcript of the session.
     */
    private static void showMsgInConsoleAndLog(String msg) {
        ConsoleOut.println(msg);
        osdLogger.log(Level.INFO, msg);
    }

    /**
     * Rethrows any startup failure unchanged, so main stops before the quota check or the menu
     * touch the database.
     */
    @Override
    public void startServer()  throws Exception {
        try {
            super.startServer();
        } catch (Exception e){
             throw e;
        }
    }

    /**
     * The quota is checked once before the menu and again at the top of every pass. A retirement
     * that reaches the limit therefore ends the loop without another prompt. Non-numeric input
     * ends the program, and so does any other exception; unknown numbers only re-prompt.
     */
    public static void main(String[] args) throws Exception{
        OSDLicenseRetire licenseRetire = new OSDLicenseRetire();

        licenseRetire.startServer();
        int option = 0;
        if(!checkIfRetiredEnabled()){
            showMsgInConsoleAndLog("\n------------------------------------------------------------------------ ");
            showMsgInConsoleAndLog("\n" + "Exceeded license retirement/replacement limit ");
            System.exit(0);
        }
        while (option!=3 && checkIfRetiredEnabled()) {
            showMsgInConsoleAndLog("\n------------------------------------------------------------------------ ");
            showMsgInConsoleAndLog("\n" + "1.Retire Licensed Machine ");
            showMsgInConsoleAndLog("\n" + "2.Retire and Replace Licensed Machine ");
            showMsgInConsoleAndLog("\n" + "3.Exit ");
            showMsgInConsoleAndLog("\n" + "Enter your option: ");

            // A new Scanner wraps System.in on each pass of the loop.
            Scanner scanner = new Scanner(System.in);
            try {
                option = scanner.nextInt();
                switch (option) {
                    case 1:
                        OSDLicenseRetire.retireComputer();
                        break;
                    case 2:
                        OSDLicenseRetire.retireAndReplaceComputer();
                        break;
                    case 3:
                        break;
                    default:
                        showMsgInConsoleAndLog("\n Invalid Option!");
                }
            } catch (InputMismatchException ime) {
                showMsgInConsoleAndLog("\n Invalid Option!");
                System.exit(0);
            } catch (Exception e) {
                System.exit(0);
            }
        }
        System.exit(0);
    }

    /**
     * Retire-only path: the address is uppercased and passed with an empty replacement, which
     * makes replaceDeployedMacAddress mark the existing row as retired instead of renaming it. A
     * TARGET_RETIRE_FAILURE status prints nothing here.
     */
    public static void retireComputer() {
        Scanner scanner = new Scanner(System.in);
        String retireMachineName = "";
        showMsgInConsoleAndLog("\n" + "Enter MAC Address to retire :");
        retireMachineName = scanner.nextLine();
        if (!OSDLicenseRetire.isValidMac(retireMachineName)) {
            showMsgInConsoleAndLog("\n" + "Invalid MAC Address format");
        } else {
            int status = retireReplaceTarget(retireMachineName.toUpperCase(), "");
            if (status == TARGET_RETIRE_SUCCESSFUL) {
                showMsgInConsoleAndLog("\n" + " Successfully mac address is retired..");
            } else if (status == MAC_ADDRESS_NO_LICENSE_EXISTS) {
                showMsgInConsoleAndLog("\n" + " given MAC Address does not have a license to retire..");
            }
        }
    }

    /**
     * Expects both addresses on one line, for example AA:BB:CC:DD:EE:01\AA:BB:CC:DD:EE:02. The
     * split pattern is a single literal backslash, and the whole line is uppercased before
     * splitting.
     */
    public static void retireAndReplaceComputer() {
        Scanner scanner = new Scanner(System.in);
        showMsgInConsoleAndLog("\n" + "Enter MAC Address to retire and new MAC Address to replace (MAC_ADDRESS_TO_RETIRE \\ MAC_ADDRESS_TO_REPLACE):");
        String machineNames = scanner.nextLine();
        String names[] = machineNames.toUpperCase().split("\\\\");
        // Input with no separator, or with a trailing separator, yields one part, because split
        // drops trailing empty strings. Input like a\b\c yields three parts. All of these are
        // rejected.
        if (names.length != 2) {
            showMsgInConsoleAndLog("\n" + "Invalid input format ....");
        } else if (!OSDLicenseRetire.isValidMac(names[0])) {
            showMsgInConsoleAndLog("\n" + "Invalid format MAC Address to Retire ....");
        } else if (!OSDLicenseRetire.isValidMac(names[1])) {
            showMsgInConsoleAndLog("\n" + "Invalid format MAC Address to Replace ....");
        } else{
            int status = retireReplaceTarget(names[0], names[1]);
            if (status == TARGET_RETIRE_FAILURE) {
                showMsgInConsoleAndLog("\n" + "  Unable to retire MAC  address");
            }else if (status == TARGET_RETIRE_SUCCESSFUL) {
                showMsgInConsoleAndLog("\n" + " MAC address is retired successfully..");
            }else if (status == MAC_ADDRESS_NO_LICENSE_EXISTS) {
                showMsgInConsoleAndLog("\n" + " MAC Address " + names[0] + " does not have a license to retire..");
            }else if(status == MAC_ADDRESS_LICENSE_EXISTS){
                showMsgInConsoleAndLog("\n" + " MAC Address " + names[1] + " already has a license.. Cannot replace");
            }
        }
    }

    /**
     * The checks run in order. A missing row for the old address returns
     * MAC_ADDRESS_NO_LICENSE_EXISTS. When a replacement is passed and it already has a row,
     * MAC_ADDRESS_LICENSE_EXISTS is returned. Otherwise the write happens. Any exception is
     * swallowed and leaves TARGET_RETIRE_FAILURE as the result.
     */
    public static int retireReplaceTarget(String oldMACAdress, String replaceMACAddress) {
        int retireStatus = TARGET_RETIRE_FAILURE;
        try {
            DataObject oldMACAddress = OSDUtil.getInstance().checkMACAddressDeployed(oldMACAdress);
            if(oldMACAddress.isEmpty()){
                return MAC_ADDRESS_NO_LICENSE_EXISTS;
            }
            if (replaceMACAddress != "") {
                DataObject existingCheck = OSDUtil.getInstance().checkMACAddressDeployed(replaceMACAddress);
                if(!existingCheck.isEmpty()){
                        return MAC_ADDRESS_LICENSE_EXISTS;
                }
            }
            if (!oldMACAddress.isEmpty()) {
                replaceDeployedMacAddress(replaceMACAddress, oldMACAdress);
                retireStatus = TARGET_RETIRE_SUCCESSFUL;
            }
        } catch (Exception e) {
        }
        return retireStatus;
    }

    /**
     * An "unlimited" count for either machine kind, in any letter case, allows retirement with no
     * limit. Rows added by both the retire path and the replace path carry the retired status, so
     * both use up the same quota. Exceptions are logged and rethrown, and main then fails before
     * or during the loop.
     */
    public static Boolean checkIfRetiredEnabled() throws Exception {
        try {
            Wield.getInstance().validateInvoke("License Agreement",System.getProperty("server.dir"), true,"lib", false);
            Criteria retiredCrit = new Criteria(Column.getColumn("DeployedMACAddresses","LIVE_STATUS"),
                    OSDConstants.TARGET_RETIRED_STATUS, QueryConstants.EQUAL);
            // Counts every DeployedMACAddresses row whose LIVE_STATUS equals the retired status.
            int retiredMachines = DataAccess.get("DeployedMACAddresses",retiredCrit).size("DeployedMACAddresses");
            String workStationCount = ((OSDLicenseImpl) OSDLicenseImpl.class.newInstance()).getLicensedMachineCount(OSDConstants.DESKTOP_OS_STATUS);
            String serverCount = ((OSDLicenseImpl) OSDLicenseImpl.class.newInstance()).getLicensedMachineCount(OSDConstants.SERVER_OS_STATUS);
            if(!workStationCount.equalsIgnoreCase("unlimited") && !serverCount.equalsIgnoreCase("unlimited")){
                // A count that is neither "unlimited" nor a number makes parseInt throw, and that
                // exception reaches the catch below.
                int allowedMachines = Integer.parseInt(workStationCount);
                allowedMachines += Integer.parseInt(serverCount);
                // Retirements are limited to a tenth of the licensed machines, rounded up
                if(retiredMachines<Math.ceil((allowedMachines)/10.0)){
                    return true;
                }
                return false;
            }
            return true;
        } catch (Exception ex){
            osdLogger.log(Level.WARNING, "Caught exception while getting DEPLOYEDMACADDRESSES DO  : ", ex);
            throw ex;
        }
    }

    /**
     * Looks up the rows for the old address and changes only the first one. When no row matches,
     * nothing is written and no error is raised. Only DataAccessException is logged here; other
     * exceptions propagate without a log entry.
     */
    public static void replaceDeployedMacAddress(String replaceMAC, String oldMac) throws Exception {
        try {
            osdLogger.log(Level.INFO, "Going to replaceDeployedMacAddress : {0}",new Object[]{replaceMAC});
            DataObject newRetireEntry = new WritableDataObject();
            DataObject dataObject = OSDUtil.getInstance().getPersistence().get("DeployedMACAddresses", new Criteria(Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS"), (oldMac), QueryConstants.EQUAL, false));
            if (!dataObject.isEmpty()) {
                Row deployedMACAddress = dataObject.getFirstRow("DeployedMACAddresses");
                // An empty replacement means retire only: the same row keeps its address and just
                // changes LIVE_STATUS.
                if (replaceMAC.equals("")) {
                    deployedMACAddress.set("LIVE_STATUS", OSDConstants.TARGET_RETIRED_STATUS);
                } else {
                    // For a replacement, the existing row is renamed to the new address and keeps
                    // its other columns, including its live status. A new row then records the old
                    // address as retired with the same MACHINE_TYPE.
                    deployedMACAddress.set("MAC_ADDRESS", replaceMAC);
                    Row retireRow = new Row("DeployedMACAddresses");
                    retireRow.set("MAC_ADDRESS", oldMac);
                    retireRow.set("LIVE_STATUS", OSDConstants.TARGET_RETIRED_STATUS);
                    retireRow.set("MACHINE_TYPE", deployedMACAddress.get("MACHINE_TYPE"));
                    newRetireEntry.addRow(retireRow);
                }
                // The update to the renamed row is written before the retired row is added; these
                // are two separate persistence calls.
                dataObject.updateRow(deployedMACAddress);
                OSDUtil.getInstance().getPersistence().update(dataObject);
                if(!newRetireEntry.isEmpty()){
                    OSDUtil.getInstance().getPersistence().add(newRetireEntry);
                }
            }
        } catch (DataAccessException ex) {
            osdLogger.log(Level.WARNING, "Caught exception in replaceDeployedMacAddress() : ", ex);
            throw ex;
        }
    }

    /**
     * Accepts exactly six hex pairs separated by colons in either letter case, such as
     * aa:bb:cc:dd:ee:ff. Hyphen or dot separators, or extra characters, fail because matches()
     * needs the whole string.
     */
    public static boolean isValidMac(String mac) {
        Pattern p = Pattern.compile("[0-9a-fA-F]{2}:[0-9a-fA-F]{2}:[0-9a-fA-F]{2}:[0-9a-fA-F]{2}:[0-9a-fA-F]{2}:[0-9a-fA-F]{2}");
        Matcher m = p.matcher(mac);
        return m.matches();
    }
}
