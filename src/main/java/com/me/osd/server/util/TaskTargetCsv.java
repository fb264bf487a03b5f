/*
 * Turns a parsed CSV of deployment targets (a list of String arrays, header row first) into one
 * JSON target record per MAC address and adds them to a deployment task. saveTargetDetails finds
 * the columns with getIndex, checks the header and row widths, then validates each row's MAC, IP
 * and subnet mask and rejects duplicates. For a row with an IP, checkIpRange looks for a subnet
 * mask among the agent network ranges. The collected records go to addTargetFromCSV, which checks
 * licenses before addTargetToDB submits each record and tallies the outcomes. Callers share one
 * lazily created instance from getInstance.
 */
package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.me.osd.server.admin.OSDDeploymentActionTasks;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.license.OSDLicenseUtil;
import com.me.osd.server.wol.WakeOnLAN;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class TaskTargetCsv 
{
    private Logger osdlogger = Logger.getLogger("OSDLogger");
    private static TaskTargetCsv taskTargetCsv = null;
    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized TaskTargetCsv getInstance()
    {
        if(taskTargetCsv==null)
        {
            taskTargetCsv = new TaskTargetCsv();
        }
        return taskTargetCsv;
    }
    /**
     * Returns counts under SUCCESS_COUNT, FAILURE_COUNT and DB_INSERTION_FAILURE. It returns early
     * with a single marker key (LICENSE_RETIRED, DUPLICATE_COMPUTER_NAME or DUPLICATE_MACADDRESS)
     * and nothing added. It returns null when addTargetFromCSV returns null, and throws on any
     * validation error. taskID must parse as a long or the call throws before any row is read.
     */
    public Hashtable saveTargetDetails(List listOfValues, String taskID) throws Exception
    {
        int successCount = 0;
        int failedCount = 0;
        int db_insertion_failure = 0;
        int osType = OSDTaskProcessUtil.getInstance().getOSTypeForTask(Long.parseLong(taskID));
        Hashtable props = new Hashtable();
        if(listOfValues != null && !listOfValues.isEmpty()){
            try{
                String[] firstRow = (String[])listOfValues.get(0);
                // A null result means the header row has no MAC_ADDRESS column, so the file is
                // rejected and each header cell is logged.
                Hashtable indexHash = this.getIndex(firstRow);
                if(indexHash == null){
                    osdlogger.log(Level.INFO,"The CSV file was not in recommended format.  The header values are not present or is not as recommended");
                    for(int i=0;i<firstRow.length;i++){
                        osdlogger.log(Level.INFO,"First Row Value ("+i+") : "+firstRow[i]);
                    }
                    throw new Exception(I18N.getMsg("osd.task.target.HEADER_ERROR_MSG", new Object[0]));
                }
                // IP_ADDRESS and SUBNET_MASK columns must come together; a header with only one of
                // them is rejected.
                if(indexHash.containsKey("SUBNET_MASK") && !indexHash.containsKey("IP_ADDRESS") || (!(indexHash.containsKey("SUBNET_MASK")) && indexHash.containsKey("IP_ADDRESS"))) {
                    osdlogger.log(Level.INFO,"Subnet mask and ip address column not added");
                    throw new Exception(I18N.getMsg("osd.task.target.COLUMN_MISSING_ERROR", new Object[0]));
                }
	    	// Runs before the header-only check, so a file whose data rows differ in width from
	    	// the header fails with the mismatch message first.
	    	boolean validateRows = validateCSVRows(listOfValues);
	    	if(!validateRows) {
	    		throw new Exception(I18N.getMsg("osd.task.target.DATA_MISMATCH", new Object[0])); 
	    	}
                if(listOfValues.size()<=1){
                    osdlogger.log(Level.INFO,"CSV with only header added");
                    throw new Exception(I18N.getMsg("osd.task.target.NO_VALUES", new Object[0]));
                }
                int macAddressIndex = ((Integer)indexHash.get("MAC_ADDRESS")).intValue();
                Iterator iterator = listOfValues.iterator();
                int rowIndex = 0;
                JSONObject targetDetails = null;
                Hashtable<String,JSONObject> targetValues = new Hashtable<String,JSONObject>();
                // Fetched once for the whole file and reused by checkIpRange for every row that
                // has an IP address.
                HashMap<String,ArrayList<HashMap<String, String>>> dcAgentDetails = WakeOnLAN.getInstance().dcAgentDetails();
                while(iterator.hasNext()){
                    String[] values = (String[])iterator.next();
                    // Row 0 is the header; rowIndex only needs to be non-zero afterwards, so
                    // skipped rows that never reach the increment don't matter.
                    if(rowIndex!=0){
                        String macAddress = null;
                        int length = values.length;
                        // A row with no cells, or a single blank cell, is skipped without counting
                        // as a failure.
                        if(length==0 || (length==1 && (values[0]==null || "".equals(values[0].trim()))))
                        {
                            continue;
                        }
                        if(length > macAddressIndex){
                            macAddress = values[macAddressIndex];
                        }
                        // A row too short to reach the MAC column is counted in failedCount and
                        // skipped; nothing later in this method reads that count except the
                        // closing log line.
                        if(macAddress == null){
                            osdlogger.log(Level.INFO,"MAC Address is null. Cant add the details.  Proceeding to the next record");
                            osdlogger.log(Level.INFO,"MAC Address : "+macAddress);
                            failedCount++;
                            continue;
                        }
                        // A retired MAC aborts the whole file, even if earlier rows were valid.
                        if(OSDDeploymentUtil.getInstance().isMACAddressesRetired(macAddress)){
                            props.put("LICENSE_RETIRED",5);
                            return props;
                        }
                        targetDetails = new JSONObject();
                        if(macAddress != null && validateMAC(macAddress)){
                            // Only dashes are normalised, so "00-1A-2B-3C-4D-5E" becomes
                            // "00:1A:2B:3C:4D:5E" while dot separators stay as written. This
                            // normalised string is the key for duplicate detection.
                            macAddress=macAddress.replaceAll("-",":");
                            targetDetails.put("MAC_ADDRESS",macAddress);
                            Long macAddressId = OSDUtil.getInstance().getMACAddressID(macAddress);
                            if (macAddressId!=null )
                            {
                                targetDetails.put("MAC_ADDRESS_ID", macAddressId);
                            }
                            targetDetails.put("DEPLOYMENT_TASK_ID", taskID);
                        } else{
                            throw new Exception(I18N.getMsg("osd.task.target.INVALID_MAC_ADDRESS", new Object[0]));
                        }

                        // If the IP cell is blank, only the blank IP is stored here and the subnet
                        // mask is left to the next block.
                        if(indexHash.containsKey("IP_ADDRESS") && indexHash.containsKey("SUBNET_MASK")){
                            int index = ((Integer)indexHash.get("IP_ADDRESS")).intValue();
                            int subnetIndex = ((Integer)indexHash.get("SUBNET_MASK")).intValue();
                            if(length > index){
                                if(this.validateIP(values[index])||values[index].equals("")){
                                    if(!values[index].equals("")) {
                                        // "Not found" is the sentinel from checkIpRange meaning no
                                        // agent range contains this IP. In that case the row's own
                                        // SUBNET_MASK cell must be non-blank.
                                        String subnetMask = this.checkIpRange(values[index],dcAgentDetails);
                                        if(subnetMask.equals("Not found")) {
                                            String subnet = values[subnetIndex];
                                            if(subnet.isEmpty()){
                                                throw new Exception(I18N.getMsg("osd.task.WOL.CSV_SUBNET_MSG", new Object[0]));
                                            }
                                            targetDetails.put("SUBNET_MASK",subnet);
                                        }
                                        else {
                                            targetDetails.put("SUBNET_MASK",subnetMask);
                                        }
                                    }
                                    targetDetails.put("IP_ADDRESS",values[index]);
                                } else{
                                    throw new Exception(I18N.getMsg("osd.task.target.INVALID_IP_ADDRESS", new Object[0]));
                                }
                            }
                        }
                        // Runs after the IP block and does not overwrite a mask already set there,
                        // so a mask from an agent range takes precedence over the CSV value.
                        if(indexHash.containsKey("SUBNET_MASK") && indexHash.containsKey("IP_ADDRESS")){
                            int index = ((Integer)indexHash.get("SUBNET_MASK")).intValue();
                            if(length > index){
                                // A subnet mask given without an IP address is rejected.
                                if(!values[index].equals("") && values[((Integer)indexHash.get("IP_ADDRESS")).intValue()].equals("")){
                                    throw new Exception(I18N.getMsg("osd.task.target.IP_ADDRESS_MISSING", new Object[0]));
                                }
                                if(this.validateIP(values[index])||values[index].equals("")){
                                    if(!targetDetails.has("SUBNET_MASK")){
                                        targetDetails.put("SUBNET_MASK",values[index]);
                                    }
                                } else{
                                    throw new Exception(I18N.getMsg("osd.task.target.INVALID_SUBNET_MASK", new Object[0]));
                                }
                            }
                        }
                        if(indexHash.containsKey("DESCRIPTION")){
                            int index = ((Integer)indexHash.get("DESCRIPTION")).intValue();
                            if(length > index){
                                targetDetails.put("DESCRIPTION",values[index]);
                            }
                        }
                        // The name is checked for availability before the row-length check. Rows
                        // without this column get an empty name.
                        if(indexHash.containsKey("COMPUTER_NAME_ASSIGNED"))
                        {
                            int index = ((Integer) indexHash.get("COMPUTER_NAME_ASSIGNED"));
                            if(!DynamicMachineNameUtil.getInstance().isComputerNameAvailable(values[index])){
                                props.put("DUPLICATE_COMPUTER_NAME",macAddress);
                                return props;
                            }
                            if(length > index){
                                targetDetails.put("COMPUTER_NAME_ASSIGNED",values[index]);
                            }
                        }
                        else{
                            targetDetails.put("COMPUTER_NAME_ASSIGNED","");
                        }

                        // Duplicates are found by exact string match on the normalised MAC, so
                        // "aa:..." and "AA:..." count as different keys.
                        if(targetValues.containsKey(macAddress)){
                            props.put("DUPLICATE_MACADDRESS",macAddress);
                            return props;
                        }
                        else
                        {                                 
                            targetValues.put(macAddress, targetDetails);                            
                        }
                    }
                    rowIndex++;
                }   
                // A null result means every row was skipped, licenses are insufficient or an error
                // occurred; the caller gets null in those cases.
                ArrayList<Integer> finalStatuses = this.addTargetFromCSV(targetValues, osType, Long.parseLong(taskID));
                if(finalStatuses == null) {
                    return null;
                }
                props.put("SUCCESS_COUNT",finalStatuses.get(0));
                props.put("FAILURE_COUNT",finalStatuses.get(1));
                props.put("DB_INSERTION_FAILURE",finalStatuses.get(2));
            } catch (Exception ex){
                osdlogger.log(Level.SEVERE,"Could not save resource details...",ex);
                throw new Exception(ex.getMessage());
            }
            // These are this method's local counters, not the values placed in props.
            osdlogger.log(Level.INFO,"Success Count : "+successCount);
            osdlogger.log(Level.INFO,"Failure Count : "+failedCount);
            return props;
        }
        // Reached only for a null or empty list.
        osdlogger.log(Level.INFO,"List is empty. Returning false.");
        throw new Exception("The CSV file is blank");  
    }
    private String checkIpRange(String ipAddress, HashMap<String,ArrayList<HashMap<String,String>>> dcAgentDetails) throws Exception{
        String subnetMask = "Not found";
        for (Map.Entry<String,ArrayList<HashMap<String,String>>> entry : dcAgentDetails.entrySet()) {
            ArrayList<HashMap<String,String>> networkDetails = entry.getValue();
            for(int i=0;i < networkDetails.size();i++) {
                try {
                    Long ipLow = ipToLong(InetAddress.getByName(networkDetails.get(i).get("LOW_ADDRESS")));
                    Long ipHigh = ipToLong(InetAddress.getByName(networkDetails.get(i).get("HIGH_ADDRESS")));
                    Long ip = ipToLong(InetAddress.getByName(ipAddress));
                    if( ip >= ipLow && ip <= ipHigh) {
                        subnetMask = entry.getKey();
                        // Exits only the inner loop; later entries are still scanned, so if
                        // several ranges contain the IP the last one iterated wins.
                        break;
                    }
                }catch(UnknownHostException e) {
                    // An unresolvable address skips that range instead of failing the row.
                    osdlogger.log(Level.INFO,"Exception while checking ip range"+e);
                }
            }
        }
        return subnetMask;
    }

    public static long ipToLong(InetAddress ip) {
        byte[] octets = ip.getAddress();
        long result = 0;
        for (byte octet : octets) {
          result <<= 8;
          // The mask stops sign extension: byte 0xC0 is -64 in Java, and & 0xff turns it into 192.
          result |= octet & 0xff;
        }
        return result;
    }

    public boolean validateMAC(String macAddress){
        try{
            // Six hex pairs with colon, dot or dash separators, which may be mixed, as in
            // "00:1A-2B.3C:4D:5E". Any exception, for example from a null input, yields false.
            Pattern p = Pattern.compile("^([a-fA-F0-9]{2}[:\\.-]){5}[a-fA-F0-9]{2}$");
            Matcher m = p.matcher(macAddress);
            return m.matches();
        } catch(Exception e){
            osdlogger.log(Level.SEVERE, "Exception in validateMac:",e);
            return false;
        }
    }

    public boolean validateIP(String ipAddress){
        try{
            // Also used for subnet masks. find() accepts a match anywhere in the string, so text
            // around a valid dotted quad is not rejected by this check.
            Pattern p = Pattern.compile("\\b((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)(\\.|$)){4}\\b");
            Matcher m = p.matcher(ipAddress);
            return m.find();
        } catch(Exception e){
            osdlogger.log(Level.SEVERE, "Exception in validateMac:",e);
            return false;
        }
    }
	// Every data row must have the same number of columns as the header row
	public boolean validateCSVRows(List listOfValues) {
		try {
			Iterator iterator = listOfValues.iterator();
			int rowIndex = 0;
			String[] values = null;
			// The starting value is replaced by the header width before any data row is compared.
			int numberOfCols = 4;
			while (iterator.hasNext()) {
				values = (String[]) iterator.next();
				if (rowIndex != 0) {
					if (values.length != numberOfCols) {
						return false;
					}
				} else {
					// rowIndex is only ever raised to 1, which marks that the header has been
					// read.
					numberOfCols = values.length;
					rowIndex++;
				}
			}
			return true;
		} catch (Exception e) {
			osdlogger.log(Level.SEVERE, "Exception in validateCSVRows:", e);
			return true;
		}
	}
    /**
     * Returns null for an empty map, a license shortfall or any exception. Otherwise it returns
     * addTargetToDB's three counts.
     */
    private ArrayList<Integer> addTargetFromCSV(Hashtable<String,JSONObject> targetValues, int osType, Long taskID)
    {
        try
        {
                if(targetValues.isEmpty())
                {
                    return null;
                }
                int licensesLeft = OSDLicenseUtil.getInstance().getMachineDeploymentLeft(osType);
                int newLicenseCount = this.getNewLicensecountToBeIssued(targetValues);
                int alreadyAddedTargets = OSDDeploymentUtil.getInstance().getNewTargetsAddedCount(taskID);
                // -1 means no limit. With 10 licenses left, 4 new MACs and 7 targets already
                // added, 11 > 10, so nothing is added.
                if(licensesLeft != -1 && licensesLeft < newLicenseCount + alreadyAddedTargets)
                {                        
                        return null;
                }
                return addTargetToDB(targetValues, osType, taskID);
        }
        catch (Exception e)
        {
           return null;
       }
   }
    /**
     * Returns [successCount, failedCount, db_insertion_failure]. Hashtable key order is not the
     * CSV order, so records are submitted in no fixed order.
     */
    private ArrayList<Integer> addTargetToDB(Hashtable<String,JSONObject> targetValues, int osType, Long taskID)
    {
        Set<String> macAddresses = targetValues.keySet();
        ArrayList<Integer> finalStatuses = new ArrayList<Integer>();
        int successCount = 0;
        int failedCount = 0;
        int db_insertion_failure = 0;
        try
        {
            for(String macAddr: macAddresses)
            {               
                JSONObject targetDetails = targetValues.get(macAddr);                
                JSONObject status= OSDDeploymentActionTasks.getInstance().addOrUpdateTarget(targetDetails, osType, taskID);
                // A record counts as added only when its status text equals the localized
                // new-target message; any other status counts as a failure.
                if (status.get("target_status").equals(I18N.getMsg("osd.task.target.NEW_TARGET_ADDED", new Object[0])))
                {                    
                    successCount++;
                }
                else
                {
                    failedCount ++;
                }
            }
        }
        catch(Exception e)
        {
            // The first exception ends the loop, so records after it are in neither count and this
            // value is at most 1.
            db_insertion_failure++;
        }
                
        finalStatuses.add(successCount);
        finalStatuses.add(failedCount);
        finalStatuses.add(db_insertion_failure);
        return finalStatuses;
        
    }
    /**
     * Counts MACs with no DeployedMACAddresses row in the deployed live status; those need a new
     * license. An exception stops the loop and returns the count reached so far.
     */
    public int getNewLicensecountToBeIssued(Hashtable<String,JSONObject> targetValues)
    {
        int newLicenseCount = 0;
        Set<String> macAddresses = targetValues.keySet();
        try
        {
           for(String macAddr: macAddresses)
           {
               Criteria deployedMacTarget =  new Criteria(Column.getColumn("DeployedMACAddresses","MAC_ADDRESS"),macAddr,QueryConstants.EQUAL,false);
               deployedMacTarget = deployedMacTarget.and(Column.getColumn("DeployedMACAddresses","LIVE_STATUS"),OSDConstants.TARGET_DEPLOYED_STATUS, QueryConstants.EQUAL);
               if(OSDUtil.getInstance().getDeployedMacAddressDO(deployedMacTarget).isEmpty())
               {
                   newLicenseCount++;
               }
          }
       }
       catch(Exception e)
       {
           osdlogger.log(Level.SEVERE, "exception in checking new Values");
       }
       return newLicenseCount;
    }
    /**
     * Maps each recognised header name (case-insensitive) to its column index and ignores other
     * headers. A repeated header keeps its last position. The result is null for a null row or a
     * header without MAC_ADDRESS.
     */
    private Hashtable getIndex(String[] firstRow){
        Hashtable indexHash = new Hashtable();
        if(firstRow == null){
            return null;
        }
        int length = firstRow.length;
        for(int i=0;i<length;i++){
            if("MAC_ADDRESS".equalsIgnoreCase(firstRow[i])){
                indexHash.put("MAC_ADDRESS",i);
            } else if("IP_ADDRESS".equalsIgnoreCase(firstRow[i])){
                indexHash.put("IP_ADDRESS",i);
            } else if("DESCRIPTION".equalsIgnoreCase(firstRow[i])){
                indexHash.put("DESCRIPTION",i);
            } else if("COMPUTER_NAME_ASSIGNED".equalsIgnoreCase(firstRow[i])) {
                indexHash.put("COMPUTER_NAME_ASSIGNED",i);
            } else if("SUBNET_MASK".equalsIgnoreCase(firstRow[i])) {            	
                indexHash.put("SUBNET_MASK",i);
            }
        }
        osdlogger.log(Level.INFO,"IndexHash : "+indexHash);
        if(indexHash.containsKey("MAC_ADDRESS")){
            osdlogger.log(Level.INFO,"MAC Address field is there in first row of csv file");
            return indexHash;
        }
        osdlogger.log(Level.INFO,"MAC Address field is NOT there in first row of csv file.. Returning null"+indexHash);
        return null;
    }
}
