/*
 * Works out the computer name a machine receives during a deployment and keeps the related name
 * records. getMachineName tries several sources in order: a name set for the MAC (only when
 * templateOverride is 1), a name set on the deployment task target, an earlier dynamic name, and
 * finally a name built from the template's DynamicMachinePattern row. validateMachineName,
 * getStartAndCounts, getNextValue, checkValidIncrement and getLastValue parse and step the counter
 * patterns. The name is recorded as the MAC's current OSDMachineNameMappings row and, for a
 * positive deployment id, in DeploymentToComputerName.
 */
package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.osd.server.constants.OSDConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DynamicMachineNameUtil {

	/**
	 * Lazily created shared instance, and getInstance is synchronized so concurrent first calls
	 * build only one. Because there is one instance, the synchronized getMachineName serializes
	 * every counter read, increment and write-back in this process.
	 */
	private static DynamicMachineNameUtil dynamicMachineNameUtil = null;
	private Logger osdLogger = Logger.getLogger("OSDLogger");
	/**
	 * Count marker meaning a single counter group has no upper limit; checkValidIncrement detects
	 * it with contains("T").
	 */
	private static final String INIFINITECOUNT = "T";
	
	public static synchronized DynamicMachineNameUtil getInstance()
	{
		if(dynamicMachineNameUtil == null)
		{
			dynamicMachineNameUtil = new DynamicMachineNameUtil();
		}
		return dynamicMachineNameUtil;
	}
	/**
	 * Returns false when any OSDMachineNameMappings row already carries this name and true when
	 * none does; a failed lookup is logged and also yields true.
	 */
	public Boolean isComputerNameAvailable(String computerName)
	{
		try 
		{
			Criteria computerNameCrit = new Criteria(Column.getColumn("OSDMachineNameMappings", "COMPUTER_NAME_ASSIGNED"), computerName, QueryConstants.EQUAL, false);
			DataObject dynamicMachineNameMapping = OSDUtil.getInstance().getPersistence().get("OSDMachineNameMappings", computerNameCrit);
			if(!dynamicMachineNameMapping.isEmpty()){
				return false;
			}
			
		}
		catch(Exception e)
		{
			osdLogger.log(Level.SEVERE, "Exception in getting update Non Current ComputerName",e);
		}
		return true;
	}

	/**
	 * Returns the template's DynamicMachinePattern rows, or null when there are none or the lookup
	 * fails, so callers test for null instead of catching.
	 */
	public DataObject getDynamicMachinePattern(Long templateID) throws Exception
	{
		try 
		{
			Criteria templateCrit = new Criteria(Column.getColumn("DynamicMachinePattern", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL);
			DataObject dynamicMachineNameDO = OSDUtil.getInstance().getPersistence().get("DynamicMachinePattern", templateCrit);
			if(dynamicMachineNameDO.isEmpty()){
				return null;
			}
			else{
				return dynamicMachineNameDO;
			}
		}
		catch(Exception e)
		{
			osdLogger.log(Level.SEVERE, "Exception in getting Dynamic Machine Pattern",e);
			return null;
		}
		
	}
	/**
	 * Finds the mapping for one MAC and template, kept apart by the flag: TRUE for a name from a
	 * dynamic pattern, FALSE for a task-specific name. Returns null when nothing matches or on
	 * error.
	 */
	public DataObject getMACAddressNameHistory(Long macAddressId, Long templateID, Boolean isDynamicPatternName)throws Exception
	{
		try
		{
			Criteria machineCrit = new Criteria(Column.getColumn("OSDMachineNameMappings", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL);
			machineCrit = machineCrit.and(Column.getColumn("OSDMachineNameMappings", "MAC_ADDRESS_ID"), macAddressId, QueryConstants.EQUAL);
			machineCrit = machineCrit.and(Column.getColumn("OSDMachineNameMappings", "IS_DYNAMIC_MACHINE_NAME_PATTERN"), isDynamicPatternName, QueryConstants.EQUAL);
			DataObject dynamicMachineNameDO = OSDUtil.getInstance().getPersistence().get("OSDMachineNameMappings", machineCrit);
			if(dynamicMachineNameDO.isEmpty())
			{
				return null;
			}
			else
			{
				return dynamicMachineNameDO;
			}
		}
		catch(Exception e)
		{
			osdLogger.log(Level.SEVERE, "Exception in getting MachineName Mappings",e);
			return null;
			
		}
	}
	
	/**
	 * Returns the first COMPUTER_NAME_ASSIGNED of the matching mapping, or null when there is
	 * none; getMachineName uses it to reuse an earlier dynamic name.
	 */
	public String getExistingMachineName(Long macAddressId,Long templateID, Boolean isdynamicNamePattern) 
	{
		try 
		{
			DataObject dynamicMachineMappingDO =getMACAddressNameHistory(macAddressId,templateID,isdynamicNamePattern);
			if(dynamicMachineMappingDO==null || dynamicMachineMappingDO.isEmpty()){
				return null;
			}
			else{
				return dynamicMachineMappingDO.getFirstValue("OSDMachineNameMappings", "COMPUTER_NAME_ASSIGNED").toString();
			}
		}
		catch(Exception e)
		{
			osdLogger.log(Level.SEVERE, "Exception in getExistingMachineName:"+e);
		}
	
		return null;
	}
	/**
	 * Reads the name set for this MAC on the deployment task target by joining task info to target
	 * machines, task status, audit mapping and deployment details, filtered by deployment id and
	 * MAC id. Returns the empty literal when nothing matches, the stored value is empty or the
	 * query fails.
	 */
	public String getTaskSpecificName(Long macAddressId, Long deploymentId) {
		String computerName = "";
		try {
			SelectQuery specificNameQuery = new SelectQueryImpl(new Table("OSDDeploymentTaskInfo"));
			specificNameQuery.addJoin(new Join("OSDDeploymentTaskInfo", "OSDTaskTargetMachines", new String[]{"DEPLOYMENT_TASK_ID"}, new String[]{"DEPLOYMENT_TASK_ID"},Join.INNER_JOIN));
			specificNameQuery.addJoin(new Join("OSDDeploymentTaskInfo", "OSDDeploymentTaskStatus", new String[]{"DEPLOYMENT_TASK_ID"}, new String[]{"DEPLOYMENT_TASK_ID"},Join.INNER_JOIN));
			specificNameQuery.addJoin(new Join("OSDDeploymentTaskStatus", "OSDTaskToAuditMapping", new String[]{"TASK_STATUS_ID"}, new String[]{"TASK_STATUS_ID"},Join.INNER_JOIN));
			specificNameQuery.addJoin(new Join("OSDTaskToAuditMapping", "DeploymentDetails", new String[]{"DEPLOYMENT_ID"}, new String[]{"DEPLOYMENT_ID"},Join.INNER_JOIN));
			Criteria macAddressCrit = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentId, QueryConstants.EQUAL);
			macAddressCrit = macAddressCrit.and(Column.getColumn("OSDTaskTargetMachines", "MAC_ADDRESS_ID"),macAddressId,QueryConstants.EQUAL);
			specificNameQuery.setCriteria(macAddressCrit);
			specificNameQuery.addSelectColumn(Column.getColumn(null, "*"));
			DataObject machineNameDO = OSDUtil.getInstance().getPersistence().get(specificNameQuery);
			if (!machineNameDO.isEmpty()) {
				// Only the row getRow returns is read, so when several targets match, a single
				// name is used.
				Row targetRow = machineNameDO.getRow("OSDTaskTargetMachines");
				String targetName = targetRow.get("COMPUTER_NAME_ASSIGNED").toString();
				if (targetName != null && !targetName.equals("")) {
					computerName = targetName;
				}
			}
		} catch (Exception e) {
			osdLogger.log(Level.SEVERE, "Exception in fetching specific Task target", e);
		}
		return computerName;
	}
	/**
	 * Errors inside the try are logged, not thrown, and the method returns whatever name had been
	 * reached by then. Only saveComputerName, called after the try, can pass an exception to the
	 * caller.
	 */
	public synchronized String getMachineName(String macAddress, Long templateID, Long deploymentId,String serialNumber, Integer templateOverride) throws Exception {
		String computerName ="";
		DataObject dynamicMachineNameDO;
		try {
			Long macAddressId = OSDUtil.getInstance().getMACAddressID(macAddress);
			// A MAC-level name is consulted only when templateOverride is 1; getMACComputerName
			// returns the empty literal when none is set.
			if(templateOverride == 1) {
				computerName = getMACComputerName(macAddressId);
			}
			// Compared by reference against the empty literal, which is what the lookup methods
			// return when they find nothing.
			if(computerName == "") {
				computerName  = getTaskSpecificName(macAddressId,deploymentId);
				
				if(computerName!="")
				{
					// A task-specific name is recorded with the dynamic flag FALSE, so it does not
					// overwrite the dynamic-pattern mapping that getExistingMachineName reads.
					addOrUpdateMacAddressNameHistory(macAddressId,templateID,computerName,Boolean.FALSE);
				}
				else
				{
					dynamicMachineNameDO = getDynamicMachinePattern(templateID);
					if (dynamicMachineNameDO != null && !dynamicMachineNameDO.isEmpty()) {                
						Row dynamicMachineNameRow = dynamicMachineNameDO.getRow("DynamicMachinePattern");
						Boolean isResetAllowed = Boolean.valueOf(dynamicMachineNameRow.get("IS_RESET_ALLOWED").toString());
						// When reset is not allowed, a machine that already received a dynamic
						// name for this template gets that same name again instead of a new
						// counter value.
						if (isResetAllowed==false) {
							computerName = getExistingMachineName(macAddressId,templateID,Boolean.TRUE);
							computerName = (computerName == null?"":computerName);
						}
						if (computerName == "")
						{
							String pattern = dynamicMachineNameRow.get("MACHINE_PATTERN_NAME").toString();
							// Serial-number pattern: the name is the text before "<" plus the
							// serial with non-alphanumerics removed, cut from the left to fit 15
							// characters. Example: prefix "LAB-" with serial "ABCDEFGHIJKLMN"
							// gives 18 characters, so extraLen is 3 and the name is
							// "LAB-DEFGHIJKLMN".
							if (pattern.contains("<") && pattern.contains(">"))
							{
								serialNumber = validateSerialValue(serialNumber);
								computerName = pattern.split("\\<")[0] + serialNumber;
								if (computerName.length() > 15)
								{
									int extraLen = computerName.length() - 15;
									computerName = pattern.split("\\<")[0] + serialNumber.substring(extraLen, serialNumber.length());
								}
							}
							else
							{
								String prefix = pattern.split("\\{")[0];
								String suffix = "";
								// A suffix is taken only when splitting on "}" yields more than
								// two pieces. It is then the text between the first and second
								// "}".
								if(pattern.split("\\}").length>2){
									suffix = pattern.split("\\}")[1];
								}
								String lastMachineName = dynamicMachineNameRow.get("LAST_MACHINE_NAME").toString();
								if(validateMachineName(pattern))
								{
									// The zero-padding width is the length of the text after the
									// first "{" once "}" is removed, for example 3 for "PC{001}".
									int internalLength = pattern.replaceAll("\\}", "").split("\\{")[1].length();
									ArrayList<ArrayList<String>> allValues = getStartAndCounts(pattern);
									try
									{
										// The next counter value is persisted in the pattern row
										// and pushed to the template's post-deployment action
										// before the name is built, so the next call continues
										// from it. If getNextValue throws, nothing is written and
										// the rethrown exception reaches the outer catch, which
										// leaves the name empty.
										lastMachineName = getNextValue(allValues,lastMachineName);
										dynamicMachineNameRow.set("LAST_MACHINE_NAME", lastMachineName);
										dynamicMachineNameDO.updateRow(dynamicMachineNameRow);
										OSDUtil.getInstance().getPersistence().update(dynamicMachineNameDO);
										updateLastDynamicName(templateID,lastMachineName,prefix,internalLength);
									}
									catch(Exception e)
									{
										osdLogger.log(Level.INFO, "Limit Exceeded");
										throw e;
									}
									// Example for "PC{001}": the first call stores "001" and
									// yields "PC001"; the next call parses "001" as 1, stores "2"
									// and yields "PC002".
									computerName = prefix+ String.format("%0"+internalLength+"d", Integer.parseInt(lastMachineName));
									if(suffix!="")
									{
										computerName = computerName+suffix;
									}
								}
								else{
									// A pattern that fails validateMachineName, such as one with
									// no braces, is used unchanged as the name.
									computerName = pattern;
								}
							}
						}
						if(computerName != null){
							// A reused name is also written here, so it becomes the MAC's current
							// mapping again.
							addOrUpdateMacAddressNameHistory(macAddressId,templateID,computerName,Boolean.TRUE);
						}
					
					} else {
						// Without a pattern row the name stays empty, so nothing is saved below.
						osdLogger.log(Level.INFO, "license limit exceeded");
					}
				}
			}
		}
		catch(Exception e)
		{
			osdLogger.log(Level.SEVERE, "Exception in getting getMachineName",e);
		}
		// Only a non-empty name is stored, and only for a positive deployment id.
		if(deploymentId >0 && !computerName.isEmpty()){
			saveComputerName(deploymentId, computerName);
		}
		return computerName;
	}
	/**
	 * Sets the template's post-deployment target computer name to the counter value that follows
	 * lastName: the prefix plus that value, zero-padded, in braces. Example: lastName "001",
	 * prefix "PC" and width 3 give "PC{002}". Failures are logged, not thrown.
	 */
	public void updateLastDynamicName(Long templateId, String lastName, String prefix, int internalLength){
		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable("PostDeploymentActions"));
			query.addJoin(new Join("PostDeploymentActions", "TargetComputerDetails",
					new String[] { "ACTIONS_ID" }, new String[] { "ACTIONS_ID" },
					Join.LEFT_JOIN));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.setCriteria(new Criteria(Column.getColumn("PostDeploymentActions", "TEMPLATE_ID"), 
					templateId,
					QueryConstants.EQUAL));
			DataObject dataObject = OSDUtil.getInstance().getPersistence().get(query);
			if (dataObject != null && !dataObject.isEmpty()) {
				Row targetComputerDetailRow = dataObject
						.getRow("TargetComputerDetails");
				int nextIndex = Integer.parseInt(lastName)+1;
				targetComputerDetailRow.set(
						"SET_COMPUTER_NAME",
						prefix+"{"+String.format("%0"+
								internalLength+"d", nextIndex)+"}");
				dataObject.updateRow(targetComputerDetailRow);
				OSDUtil.getInstance().getPersistence().update(dataObject);
			}
		}
		catch(Exception e)
		{
			osdLogger.log(Level.SEVERE, "Exception in updateLastDynamicName", e);
		}
		
	}
	/**
	 * Returns COMPUTER_NAME from MACToComputerSettings for the MAC, or the empty literal when none
	 * is set or the lookup fails.
	 */
	public String getMACComputerName(Long macAddressId){
		String computerName = "";
		try{
			Criteria macCrit = new Criteria(Column.getColumn("MACToComputerSettings", "MAC_ADDRESS_ID"), macAddressId, QueryConstants.EQUAL);
			DataObject macSettingsDO = OSDUtil.getInstance().getPersistence().get("MACToComputerSettings",macCrit);
			if(!macSettingsDO.isEmpty()){
				computerName = macSettingsDO.getFirstValue("MACToComputerSettings", "COMPUTER_NAME").toString();
			}
		}
		catch(Exception e)
		{
			osdLogger.log(Level.SEVERE, "Exception in getMACSettingsName");
		}
		// The listener is notified with the deployment-started setting on every call, whether or
		// not a name was found.
		OSDMETrackUtil.getInstance().invokeMachineSettingsListener(OSDConstants.MACHINE_SETTING_DEPLOYMENT_STARTED);
		return computerName;
	}

	/**
	 * Removes every character that is not an ASCII letter or digit; for example "SN-12 34" becomes
	 * "SN1234".
	 */
	public String validateSerialValue(String serialNo) {

		serialNo = serialNo.replaceAll("[^a-zA-Z0-9]", "");
		return serialNo;
	}
	/**
	 * Updates the first DeploymentToComputerName row for the deployment, or inserts one if none
	 * exists. Errors are logged and rethrown.
	 */
	public void saveComputerName(Long deploymentId, String computerName) throws Exception{
		DataObject dataObject = new WritableDataObject();
		try{
			Criteria deploymentIdCrit = new Criteria(Column.getColumn("DeploymentToComputerName", "DEPLOYMENT_ID"), deploymentId, QueryConstants.EQUAL);
			dataObject = OSDUtil.getInstance().getPersistence().get("DeploymentToComputerName", deploymentIdCrit);
			if(!dataObject.isEmpty()){
				Row computerNameRow = dataObject.getFirstRow("DeploymentToComputerName");
				computerNameRow.set("COMPUTER_NAME_ASSIGNED", computerName);
				dataObject.updateRow(computerNameRow);
				OSDUtil.getInstance().getPersistence().update(dataObject);
				
			}else {
				Row computerNameRow = new Row("DeploymentToComputerName");
				computerNameRow.set("DEPLOYMENT_ID", deploymentId);
				computerNameRow.set("COMPUTER_NAME_ASSIGNED", computerName);
				dataObject.addRow(computerNameRow);
				OSDUtil.getInstance().getPersistence().add(dataObject);
				}
		}catch(Exception e){
			osdLogger.log(Level.WARNING,"Exception in saveComputerName",e);
			throw e;
		}
		
	}
	/**
	 * Reads back the name stored by saveComputerName; returns null when none exists or the lookup
	 * fails.
	 */
	public String getComputerName(Long deploymentId){
		
		try{
			Criteria computerNameCrit = new Criteria(Column.getColumn("DeploymentToComputerName", "DEPLOYMENT_ID"), deploymentId, QueryConstants.EQUAL);
			DataObject dataObject = OSDUtil.getInstance().getPersistence().get("DeploymentToComputerName", computerNameCrit);
			if(!dataObject.isEmpty()){
				return dataObject.getFirstValue("DeploymentToComputerName", "COMPUTER_NAME_ASSIGNED").toString();
			}
			else{
				return null;
			}
		} catch(Exception e){
			osdLogger.log(Level.WARNING,"Exception in getComputerName",e);
			return null;
		}
		
	}
	/**
	 * Updates the matching mapping or inserts a new one, marking it current in both cases. It then
	 * clears IS_CURRENT_NAME on every other mapping of the same MAC, so only this row stays
	 * current. Errors are logged and swallowed.
	 */
	public void addOrUpdateMacAddressNameHistory(Long macAddressId, Long templateId,String computerNameAssgined,Boolean isDynamicPatternName){
		DataObject dynamicMachineMappingDO;
		Row dynamicMachineMappingRow;
		try{
			dynamicMachineMappingDO =getMACAddressNameHistory(macAddressId,templateId,isDynamicPatternName);
			if(dynamicMachineMappingDO!=null && !dynamicMachineMappingDO.isEmpty()){
				dynamicMachineMappingRow = dynamicMachineMappingDO.getRow("OSDMachineNameMappings");
				dynamicMachineMappingRow.set("COMPUTER_NAME_ASSIGNED", computerNameAssgined);
				dynamicMachineMappingRow.set("IS_CURRENT_NAME", Boolean.TRUE);
				dynamicMachineMappingRow.set("IS_DYNAMIC_MACHINE_NAME_PATTERN", isDynamicPatternName);
				dynamicMachineMappingDO.updateRow(dynamicMachineMappingRow);
				OSDUtil.getInstance().getPersistence().update(dynamicMachineMappingDO);
			}
			else{
				dynamicMachineMappingRow = new Row("OSDMachineNameMappings");
				dynamicMachineMappingRow.set("COMPUTER_NAME_ASSIGNED", computerNameAssgined);
				dynamicMachineMappingRow.set("TEMPLATE_ID", templateId);
				dynamicMachineMappingRow.set("MAC_ADDRESS_ID", macAddressId);
				dynamicMachineMappingRow.set("IS_CURRENT_NAME", Boolean.TRUE);
				dynamicMachineMappingRow.set("IS_DYNAMIC_MACHINE_NAME_PATTERN", isDynamicPatternName);
				dynamicMachineMappingDO = OSDUtil.getInstance().getPersistence().constructDataObject();
				dynamicMachineMappingDO.addRow(dynamicMachineMappingRow);
				OSDUtil.getInstance().getPersistence().add(dynamicMachineMappingDO);
			}
			// The mapping id is read from the data object after the update or add and is used to
			// leave this row out of the reset.
			updateNonCurrentComputerName(macAddressId,Long.parseLong(dynamicMachineMappingDO.getFirstValue("OSDMachineNameMappings", "MACHINE_NAME_MAPPING_ID").toString()));
		}
		catch (Exception e)
		{
			osdLogger.log(Level.SEVERE, "Exception in getting addOrUpdateMacAddressNameHistory", e);
		}
	}

	/**
	 * Sets IS_CURRENT_NAME to false on every mapping of the MAC except the given id, in a single
	 * update.
	 */
	public void updateNonCurrentComputerName(Long macAddressId, Long osdDynamicMachineNameId)
	  {
	    try
	    {
	      Criteria nonCurrentNameCrit = new Criteria(Column.getColumn("OSDMachineNameMappings", "MAC_ADDRESS_ID"), macAddressId, QueryConstants.EQUAL);
	      nonCurrentNameCrit = nonCurrentNameCrit.and(Column.getColumn("OSDMachineNameMappings", "MACHINE_NAME_MAPPING_ID"), osdDynamicMachineNameId, QueryConstants.NOT_EQUAL);
	      DataObject dynamicMachineMappingDO = OSDUtil.getInstance().getPersistence().get("OSDMachineNameMappings", nonCurrentNameCrit);
	      if (!dynamicMachineMappingDO.isEmpty())
	      {
	        Iterator<Row> rowIterator = dynamicMachineMappingDO.getRows("OSDMachineNameMappings");
	        while (rowIterator.hasNext())
	        {
	          Row row = (Row)rowIterator.next();
	          row.set("IS_CURRENT_NAME", Boolean.valueOf(false));
	          dynamicMachineMappingDO.updateRow(row);
	        }
	        OSDUtil.getInstance().getPersistence().update(dynamicMachineMappingDO);
	      }
	    }
	    catch (Exception e)
	    {
	      this.osdLogger.log(Level.SEVERE, "Exception in getting update Non Current ComputerName", e);
	    }
	  }

	/** get starting indexes and number of increments till the number reaches 9
	 */
	public static ArrayList<ArrayList<String>> getStartAndCounts(String patternString) {

		// Each "{...}" group becomes [start, count]. "s,c" gives both values directly, a lone
		// value in the only group gets count "T", and any other lone value gets count 10 minus
		// start, so its digit runs from start to 9. Example: "PC{1,3}{0}" gives
		// [["1","3"],["0","10"]].
		String[] splits = patternString.split("\\{");
		ArrayList<ArrayList<String>> allValues = new ArrayList<ArrayList<String>>();
		for (String value : splits) {
			if (value.contains("}")) {
				value = value.replaceAll("\\}", "");
				ArrayList<String> startCount = new ArrayList<String>();
				if (value.contains(",")) {
					String[] digitCount = value.split(",");
					startCount.add(digitCount[0]);
					startCount.add(digitCount[1]);
				} else {
					startCount.add(value);
					if (splits.length == 2) {
						startCount.add(INIFINITECOUNT);
					} else {
						int diff = 10 - Integer.parseInt(value.trim());
						startCount.add(String.valueOf(10 - Integer.parseInt(value.trim())));
					}
				}
				allValues.add(startCount);
			}

		}

		return allValues;
	}

	/**
	 * With no previous value, the start of each group is concatenated, giving "10" for
	 * [["1","3"],["0","10"]]. Otherwise the value is incremented until checkValidIncrement accepts
	 * it; a single group takes exactly one step.
	 */
	public static String getNextValue(ArrayList<ArrayList<String>> allValues, String lastCount) throws Exception{

		if (lastCount.equals("")) {
			if (allValues.size() == 1) {
				return allValues.get(0).get(0);
			} else {
				String firstVal = "";
				for(ArrayList<String> eachVal : allValues)
				{
					firstVal = firstVal.concat(eachVal.get(0));
				}
				return firstVal;
			}
		} else {

			Integer baseCount = Integer.parseInt(lastCount);
			if (allValues.size() == 1) {
				baseCount++;
				if (!checkValidIncrement(baseCount, allValues)) {
					return null;
				}
				lastCount = String.valueOf(baseCount);
			} else {
				Boolean check = false;
				// When the candidate exceeds getLastValue, checkValidIncrement returns null, and
				// unboxing it in the loop condition throws NullPointerException, which ends the
				// search. With [["1","3"],["0","10"]], "19" moves to "20", but "39" moves to 40,
				// which exceeds 39 and throws.
				do {
					baseCount++;
					try
					{
						check = checkValidIncrement(baseCount, allValues);
					}
					catch(NullPointerException e)
					{
						throw e;
					}
				} while (!check);
				lastCount = String.valueOf(baseCount);

			}

		}
		return lastCount;
	}

	/**
	 * Returns null when the value is out of range: above the single group's count unless that
	 * count is "T", or above getLastValue when there are several groups. With several groups, the
	 * digits are checked right to left against each group's range, start to start+count-1. For
	 * [["1","3"],["5","2"]], the value after 26 is 35, because 27 through 34 each fail a digit.
	 */
	public static Boolean checkValidIncrement(int checkValue, ArrayList<ArrayList<String>> allValues) {

		Boolean returnVal = true;
		if (allValues.size() == 1) {
			if (!allValues.get(0).get(1).contains("T") && checkValue>Integer.parseInt(allValues.get(0).get(1))) {
				return null;
			}
		} else {
			int lastValue = getLastValue(allValues);
			if (lastValue < checkValue) {
				return null;
			}
			int checkDigit, start, end ;
			for (int index = allValues.size() - 1; index >= 0; index--) {
				checkDigit = checkValue % 10;
				start = Integer.parseInt(allValues.get(index).get(0));
				end = start + (Integer.parseInt(allValues.get(index).get(1)) - 1);
				if (checkDigit > end || checkDigit < start) {
					returnVal = false;
				}
				checkValue = checkValue / 10;
			}

		}
		return returnVal;
	}

	/**
	 * Concatenates each group's largest digit, start+count-1, into one decimal number; for example
	 * 39 for [["1","3"],["0","10"]].
	 */
	public static int getLastValue(ArrayList<ArrayList<String>> allValues) {

		int lastValue = 0;
		for (ArrayList<String> eachVal : allValues) {
			lastValue = (lastValue * 10)
					+ ((Integer.parseInt(eachVal.get(0)) + (Integer.parseInt(eachVal.get(1)) - 1)));
		}
		return lastValue;
	}
	
	
	/**
	 * Accepts only patterns that end in a brace group of one to six digits and whose segments hold
	 * at most one comma. When there are several groups, each "start,count" must also sum to at
	 * most 10; earlier groups may use that form.
	 */
	public static boolean validateMachineName(String pattern){
		String curlRegex = "\\{([0-9]{1,6})\\}";
		String regex    = "(.*?)"+curlRegex;
		if(pattern.matches(regex))
		{
			String[] indexes = pattern.split("\\{");
			if(indexes.length==2)
				return checkNumberOfArguments(indexes);
			else
				return checkNumberOfArguments(indexes)?checkSumOfArguments(indexes):false;
		}
		return false;
	}
	
	
	/**
	 * Rejects any "start,count" whose sum exceeds 10, which would push that group's last digit
	 * past 9.
	 */
	public static Boolean checkSumOfArguments(String[] values)
	{
		for(String split:values)
		{
			if(split.split(",").length>1)
			{
				String[] argument = split.replace("}", "").split(",");
				if(Integer.parseInt(argument[0])+Integer.parseInt(argument[1])>10)
					return false;
			}
		}
		return true;
	}
	
	
	/**
	 * Rejects any segment that contains more than one comma.
	 */
	public static Boolean checkNumberOfArguments(String[] values)
	{
		for(String split:values)
		{
			if(split.split(",").length>2)
				return false;
		}
		return true;
	}
	
}
