/*
 * Runs a command-line tool that starts the standalone persistence layer, validates the license and
 * checks the installed product before applying a migration zip named by the single argument. The
 * outer zip is unpacked into a tempMigration folder under the installation path. The inner
 * migration zip is checked against the encConf.conf that comes with it, then unpacked and copied
 * over the installation. After a successful copy a migrationStatus parameter is set and the
 * temporary folder is deleted. Every path ends in System.exit(0).
 */
package com.me.osd.server.admin;

import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.StandAlonePersistence;
import com.adventnet.tools.prevalent.ConsoleOut;
import com.adventnet.tools.prevalent.Wield;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.osd.server.util.DCMigrationZipUtil;
import com.me.osd.server.util.OSDUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class OSDUpgradeToDC extends StandAlonePersistence {

    private static OSDUpgradeToDC osdUpgradeToDC = null;

    private static Logger osdLogger = Logger.getLogger("OSDLogger");

    public OSDUpgradeToDC() {

        initDBMigrationLog();
        showMsgInConsoleAndLog("\n" + " OSDUpgradeToDC Manually. Please wait...");
    }

    /**
     * Uses the same log file names and the same 1000 KB single-backup rotation as
     * OSDLicenseRetire, so both tools write to, and rotate, one shared log.
     */
    private static void initDBMigrationLog() {
        try {
            String serverHome = System.getProperty("server.home");
            String logFilePath = serverHome + File.separator + "logs" + File.separator + "osdcmdlinequeryexecuterlog0.txt";
            File logFile = new File(logFilePath);
            Long fileSize = logFile.length();
            long fileSizeInKB = fileSize / 1024;
            if (fileSizeInKB > 1000) {
                String destFilePath = serverHome + File.separator + "logs" + File.separator + "osdcmdlinequeryexecuterlog1.txt";
                if (new File(destFilePath).exists()) {
                    new File(destFilePath).delete();
                }
                logFile.renameTo(new File(destFilePath));
            }
            PersistenceUtil.initLog(logFilePath);
            osdLogger.log(Level.INFO, "\n\n ########################################################### \n\n");
        }
        catch (FileNotFoundException e) {
            osdLogger.log(Level.WARNING, "Custom_Query_Executer_log.txt File not Found", e);
        }
    }

    private static void showMsgInConsoleAndLog(String msg) {
        ConsoleOut.println(msg);
        osdLogger.log(Level.INFO, msg);
    }

    @Override
    public void startServer()  throws Exception {
        try {
            super.startServer();
        } catch (Exception e){
             throw e;
        }
    }

    /**
     * The server is started before the license and product checks. A failed check exits with
     * status 0 before any file is read or unpacked.
     */
    public static void main(String[] args) throws Exception {

        OSDUpgradeToDC osdUpgradeToDC = new OSDUpgradeToDC();
        osdUpgradeToDC.startServer();
        Wield.getInstance().validateInvoke("License Agreement",System.getProperty("server.dir"), true,"lib", false);

        // The product name must match exactly, letter case included, after surrounding whitespace
        // is trimmed.
        if(!LicenseProvider.getInstance().getProductName().trim().equals("ManageEngine Desktop Central")){
            showMsgInConsoleAndLog("\n No DC license found to upgrade ");
            System.exit(0);
        }

        if(!CustomerInfoUtil.isOSDProduct()){
            showMsgInConsoleAndLog("\n You're not applying from OSD product");
            System.exit(0);
        }

        // The number of arguments picks the branch: none only prints a message, one runs the
        // migration, and two or more match no case and do nothing.
        int option = args.length;
        showMsgInConsoleAndLog("\n------------------------------------------------------------------------ ");
        switch (option) {
            case 0:
                showMsgInConsoleAndLog("\n automate download pending to implement");
                break;
            case 1:
                showMsgInConsoleAndLog("\nReceived the migration zip file for OSD upgrade : " + args[0]);
                String zipFilePath = args[0];
                // migrationZipExists only prints a reason when it fails, so an unusable path ends
                // the run with no further work.
                if(migrationZipExists(zipFilePath)) {
                    String tempPath = OSDUtil.getInstance().getServerInstallationPath()+File.separator+"tempMigration";
                    DCMigrationZipUtil.getInstance().unzipFunction(tempPath,zipFilePath);
                    showMsgInConsoleAndLog("\n validation in-progress");
                    // Validation expects encConf.conf and ManageEngine_OSD_To_DC_Migration.zip
                    // directly inside the unpacked folder; its result is a JSON object whose
                    // "status" is compared as the text "false".
                    JSONObject isValid = DCMigrationZipUtil.getInstance().migrationValidate(tempPath+File.separator+"encConf.conf",tempPath+File.separator+"ManageEngine_OSD_To_DC_Migration.zip");
                    if(isValid.get("status").toString().equals("false")) {
                        showMsgInConsoleAndLog("\n"+isValid.get("errorMsg"));
                        break;
                    }
                    showMsgInConsoleAndLog("\n validation completed");
                    showMsgInConsoleAndLog("\n------------------------------------------------------------------------ ");
                    showMsgInConsoleAndLog("\n start unzipping the migration files");
                    // The inner zip is unpacked into a sibling folder of the same base name, and
                    // that folder is what gets copied over the installation.
                    DCMigrationZipUtil.getInstance().unzipFunction(tempPath+File.separator+"ManageEngine_OSD_To_DC_Migration",tempPath+File.separator+"ManageEngine_OSD_To_DC_Migration.zip");
                    showMsgInConsoleAndLog("\n ended unzipping the migration files");
                    showMsgInConsoleAndLog("\n------------------------------------------------------------------------ ");
                    showMsgInConsoleAndLog("\n copying the migration files..");
                    if(!DCMigrationZipUtil.getInstance().fileCopy(new File(tempPath+File.separator+"ManageEngine_OSD_To_DC_Migration"), new File(OSDUtil.getInstance().getServerInstallationPath()))) {
                        showMsgInConsoleAndLog("\n Eror in copying file");
                        break;
                    }
                    // migrationStatus is set only after fileCopy reports success, so a failed copy
                    // leaves it unchanged.
                    OSDUtil.getInstance().updateOSDParameter("migrationStatus","true");
                    showMsgInConsoleAndLog("\n completed the migration files..");
                    showMsgInConsoleAndLog("\n------------------------------------------------------------------------ ");
                    ApiFactoryProvider.getFileAccessAPI().deleteDirectory(tempPath);
                }
                break;
        }
        System.exit(0);
    }

    /**
     * Checks existence first and only then the extension, which must be a lowercase ".zip", so a
     * file named backup.ZIP is rejected. Any exception is logged at SEVERE and gives false.
     */
    public static Boolean migrationZipExists(String zipFilePath) {
        Boolean exists = Boolean.FALSE;
        try {
            File zipFile = new File(zipFilePath);
            if(!zipFile.exists()){
                showMsgInConsoleAndLog("\n Enter the valid zip path");
             }else if(zipFilePath.endsWith(".zip")==false){
                showMsgInConsoleAndLog("\n Enter the zip path for DC migration");
             }else{
                showMsgInConsoleAndLog("\n MigrationZip file path found .. \n");
                OSDUtil.getInstance().getServerInstallationPath();
                exists = Boolean.TRUE;
            }
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Exception in migrationZipExists:", e);
        }
        return exists;
    }

}
