package com.me.osd.server.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.osd.server.constants.OSDConstants;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class OSDRemoteOfficeUtil {

	private Logger osdLogger = Logger.getLogger("OSDLogger");

	public JSONArray getRemoteOfficeDetails(Long roID, Long imageId) throws Exception
	{
		JSONArray remoteOfficeArray = new JSONArray();
		try
		{
			//Getting remote office which are excluded from replication of imageId specified
			ArrayList excludeRemoteOffices = imageId == null ? new ArrayList() : getExcludeRemoteOfficeFromReplication(imageId);

			DataObject roDO = getROPolicyDO(roID);
			Iterator roIte = roDO.getRows("OSDPolicyToBranchOfficeRel");
			while(roIte.hasNext())
			{
				Row roRow = (Row) roIte.next();
				Long remoteOfficeID = (Long) roRow.get("BRANCH_OFFICE_ID");
				if(!excludeRemoteOffices.contains(remoteOfficeID)){
					JSONObject remoteOfficeObject = new JSONObject();
					Long policyID = (Long) roRow.get("POLICY_ID");
					remoteOfficeObject.put("BRANCH_OFFICE_ID", remoteOfficeID);
					remoteOfficeObject.put("BRANCH_OFFICE_NAME", DCOSDUtil.getInstance().getRemoteOfficeName(remoteOfficeID));

					Hashtable<String, Object> replicationPolicyHash = DCOSDUtil.getInstance().getReplicationPolicyDetails(policyID);
					remoteOfficeObject.put("POLICY_NAME", replicationPolicyHash.get("POLICY_NAME"));
					remoteOfficeObject.put("DATA_TRANSFER_RATE", replicationPolicyHash.get("DATA_TRANSFER_RATE"));
					remoteOfficeObject.put("REPLICATION_DAY", getNextReplicationPeriod(replicationPolicyHash.get("REP_DAYS_OF_WEEK").toString(), replicationPolicyHash.get("REP_WINDOW_START_TIME").toString()));
					remoteOfficeObject.put("REPLICATION_TIME", replicationPolicyHash.get("REP_WINDOW_START_TIME"));

					JSONArray shareRepoArray = new JSONArray();
					Iterator shareRepoIte = getShareRepoDOForRO(remoteOfficeID).getRows("ShareRepository");
					while(shareRepoIte.hasNext())
					{
						JSONObject shareRepoObject = new JSONObject();
						Row shareRepoRow = (Row) shareRepoIte.next();
						int storageType = (Integer) shareRepoRow.get("STORAGE_TYPE");
						if(storageType == (OSDConstants.STORAGE_TYPE_SHARE))
						{
							shareRepoObject.put("SHARE_REPOSITORY_ID", shareRepoRow.get("SHARE_REPOSITORY_ID"));
							shareRepoObject.put("SHARE_REPOSITORY_NAME", shareRepoRow.get("SHARE_REPOSITORY_NAME"));
							shareRepoObject.put("REPOSITORY_FREE_SIZE", shareRepoRow.get("REPOSITORY_FREE_SIZE"));
							shareRepoArray.put(shareRepoObject);
						}
					}
					remoteOfficeObject.put("ShareRepository", shareRepoArray);
					remoteOfficeArray.put(remoteOfficeObject);
				}
			}
		}
		catch (Exception e)
		{
			osdLogger.log(Level.WARNING, "Exception while getting Remote Office details..."+e);
		}
		return remoteOfficeArray;
	}

	public JSONArray getRoDetailsForSearch(Long imageId, String remoteOfficeName){
		JSONArray remoteOfficeArray = new JSONArray();
		try {
			Criteria image = new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_ID"), imageId, 0);
			image = image.and(new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), Integer.valueOf(1), 0));
			if(remoteOfficeName != null){
				image = image.and(new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"), remoteOfficeName, 12, false));
			}
			SelectQuery imageReplications = new SelectQueryImpl(Table.getTable("ImageReplicationDetails"));
			imageReplications.addJoin(new Join("ImageReplicationDetails", "ShareRepoToBranchOfficeRel", new String[] { "SHARE_REPOSITORY_ID" }, new String[] { "SHARE_REPOSITORY_ID" }, 2));
			imageReplications.addJoin(new Join("ShareRepoToBranchOfficeRel", "ShareRepository", new String[] { "SHARE_REPOSITORY_ID" }, new String[] { "SHARE_REPOSITORY_ID" }, 2));
			imageReplications.addJoin(new Join("ShareRepoToBranchOfficeRel", "BranchOfficeDetails", new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" }, 2));
			imageReplications.addSelectColumn(new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
			imageReplications.addSelectColumn(new Column("BranchOfficeDetails", "BRANCH_OFFICE_NAME"));
			imageReplications.addSelectColumn(new Column("ShareRepository", "SHARE_REPOSITORY_ID"));
			imageReplications.addSelectColumn(new Column("ShareRepository", "STORAGE_LOCATION"));
			imageReplications.addSelectColumn(new Column("ShareRepoToBranchOfficeRel", "SHARE_REPOSITORY_ID"));
			imageReplications.addSelectColumn(new Column("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"));
			imageReplications.setCriteria(image);
			DataObject replicationDO = OSDUtil.getInstance().getPersistence().get(imageReplications);
			if (!replicationDO.isEmpty()) {
				Iterator roIte = replicationDO.getRows("ShareRepoToBranchOfficeRel");
				while(roIte.hasNext()) {
					JSONObject remoteOfficeObject = new JSONObject();
					Row row = (Row) roIte.next();
					Long sharRepoID = ((Long)row.get("SHARE_REPOSITORY_ID")).longValue();
					Long roID = ((Long)row.get("BRANCH_OFFICE_ID")).longValue();

					Criteria criteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), sharRepoID, 0);
					row = replicationDO.getRow("ShareRepository", criteria);
					remoteOfficeObject.put("REPO", row.get("STORAGE_LOCATION"));

					criteria = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), roID, 0);
					row = replicationDO.getRow("BranchOfficeDetails", criteria);
					remoteOfficeObject.put("RO_ID", roID);
					remoteOfficeObject.put("RO", row.get("BRANCH_OFFICE_NAME"));
					remoteOfficeArray.put(remoteOfficeObject);
				}
			}
		}
		catch (Exception ex){
			osdLogger.log(Level.WARNING, "Expcetion while getting remote office details for search...",ex);
		}
		return remoteOfficeArray;
	}

	public boolean isReplicationPolicyWindowOpen(Long policyID) throws Exception
	{
		Hashtable<String, Object> replicationPolicyHash = DCOSDUtil.getInstance().getReplicationPolicyDetails(policyID);
		return isReplicationPolicyWindowOpen(replicationPolicyHash.get("REP_DAYS_OF_WEEK").toString(),
				replicationPolicyHash.get("REP_WINDOW_START_TIME").toString(), replicationPolicyHash.get("REP_WINDOW_END_TIME").toString());
	}

	public boolean isReplicationPolicyWindowOpen(String replicationDaysStr, String replicationStartTimeStr,
			String replicationEndTimeStr) throws Exception
	{
		boolean isWindowOpen = false;
		List<Integer> replicationDays = getReplicationDays(replicationDaysStr);
		int replicationStartHour = Integer.parseInt(replicationStartTimeStr.split(":")[0]);
		int replicationStartMinute = Integer.parseInt(replicationStartTimeStr.split(":")[1]);
		int replicationEndHour = Integer.parseInt(replicationEndTimeStr.split(":")[0]);
		int replicationEndMinute = Integer.parseInt(replicationEndTimeStr.split(":")[1]);

		Calendar calendar = Calendar.getInstance();
		int currentDay = calendar.get(Calendar.DAY_OF_WEEK);
		int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
		int currentMinute = calendar.get(Calendar.MINUTE);

		if(replicationDays.contains(currentDay))
		{
			if(currentHour > replicationStartHour || (currentHour == replicationStartHour && currentMinute >= replicationStartMinute))
			{
				if(currentHour < replicationEndHour || (currentHour == replicationEndHour && currentMinute <= replicationEndMinute))
				{
					isWindowOpen = true;
				}
			}
		}
		return isWindowOpen;
	}

	public String getNextReplicationPeriod(String replicationDaysStr, String replicationStartTimeStr) throws Exception
	{
		try
		{
			List<Integer> replicationDays = getReplicationDays(replicationDaysStr);
			int replicationHour = Integer.parseInt(replicationStartTimeStr.split(":")[0]);
			int replicationMinute = Integer.parseInt(replicationStartTimeStr.split(":")[1]);

			Calendar calendar = Calendar.getInstance();
			int currentDay = calendar.get(Calendar.DAY_OF_WEEK);
			int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
			int currentMinute = calendar.get(Calendar.MINUTE);

			int replicationDay = currentDay;

			if(isThisDayInvolved(replicationDays, replicationHour, replicationMinute, replicationDay, currentDay, currentHour, currentMinute) == -1)
			{
				replicationDay = (replicationDay+1)%7;
				replicationDay = replicationDay == 0 ? 7 : replicationDay;
				while(isThisDayInvolved(replicationDays, replicationHour, replicationMinute, replicationDay, currentDay, currentHour, currentMinute) == -1)
				{
					replicationDay = (replicationDay+1)%7;
					replicationDay = replicationDay == 0 ? 7 : replicationDay;
				}
			}
			replicationDay = isThisDayInvolved(replicationDays, replicationHour, replicationMinute, replicationDay, currentDay, currentHour, currentMinute);

			int dayDiff = replicationDay > currentDay ? replicationDay-currentDay : (replicationDay == currentDay) ? 0 : 7 - currentDay + replicationDay;

			return Utils.getDate(System.currentTimeMillis()+(dayDiff*24*60*60*1000), "EEEE dd MMM, yyyy");
		}
		catch(NumberFormatException e)
		{
			osdLogger.log(Level.WARNING,"Exception caught while getting next Replication period..."+e);
			return "";
		}
	}

	private List getReplicationDays(String replicationDaysStr)
	{
		List<String> replicationDaysListStr = Arrays.asList(replicationDaysStr.split(","));
		List<Integer> replicationDays = new ArrayList<Integer>();
		for(String s : replicationDaysListStr)
		{
			replicationDays.add(Integer.valueOf(s));
		}
		return replicationDays;
	}

	private int isThisDayInvolved(List replicationDays, int replicationHour, int replicationMinute,
			int replicationDay, int currentDay, int currentHour, int currentMinute) {
		if (replicationDays.contains(Integer.valueOf(replicationDay))) {
			if (replicationDay != currentDay) {
				return replicationDay;
			}
			if (replicationHour > currentHour) {
				return replicationDay;
			}
			if (replicationHour == currentHour) {
				if (replicationMinute > currentMinute) {
					return replicationDay;
				}
				if (replicationDays.size() == 1) {
					return replicationDay + 7;
				}
			}
			else if (replicationDays.size() == 1) {
				return replicationDay + 7;
			}
		}
		return -1;
	}


	public void processRemoteOfficeStatusJSON(String incomingJSON) throws Exception
	{
		try
		{
			Object json = JSONCreator.getInstance().getJson(incomingJSON);
			Hashtable<String, Object> parsedJson = JSONParser.getInstance().parseJson(json, new Hashtable<String, Object>());
			Hashtable<String, Object> roStatusHash = (Hashtable<String, Object>) parsedJson.get("OSDROStatus");
			Long roID = Long.parseLong(roStatusHash.get("BRANCH_OFFICE_ID").toString());
			int taskID = Integer.parseInt(roStatusHash.get("OSD_TASK_ID").toString());
			int status = Integer.parseInt(roStatusHash.get("STATUS").toString());
			switch(taskID) {
			case 1: case 2:
				osdLogger.log(Level.INFO,"Received JSON for DS status update...");
				processDSStatusJSON(roID, taskID, status, roStatusHash);
				break;

			case 3:
				osdLogger.log(Level.INFO,"Received JSON for Remote Office Repository validation...");
				processRepoValidationJSON(status, roStatusHash);
				break;

			case 4: case 5: case 6:
				osdLogger.log(Level.INFO,"Received JSON for PXE server status update...");
				processPXEServerComponentStatusJSON(roID, taskID, status, roStatusHash);
				break;

			case 7:
				osdLogger.log(Level.INFO,"Received JSON for PXE media status update...");
				processPXEMediaPublishStatusJSON(roID, status, roStatusHash);
				break;

			case 8:
				osdLogger.log(Level.INFO,"Received JSON for Image replication status update...");
				processImageReplicationStatusJSON(roID, status, roStatusHash);
				break;

			case 9:
				osdLogger.log(Level.INFO,"Received JSON for Post Image replication status update...");
				processPostImageReplicationStatusJSON(roID, roStatusHash);
				break;

			case 10:
				osdLogger.log(Level.INFO,"Received JSON for Image deletion status update...");
				processImageDeletionStatusJSON(roID, roStatusHash);
				break;

			case 11:
				osdLogger.log(Level.INFO,"Received JSON for Image validation status update...");
				processImageValidationStatusJSON(roID, status, roStatusHash);
				break;
			}
		}
		catch (Exception e)
		{
			osdLogger.log(Level.WARNING,"Exception caught while processing Remote Office status JSON..."+e);
		}
	}

	public void addDataToImgReplicationQueue(String queueData, String fileName)
	{
		try {

			DCQueueData qData = new DCQueueData();
			qData.queueDataType = 1;
			qData.postTime = System.currentTimeMillis();
			qData.fileName = fileName;
			qData.customerID = CustomerInfoUtil.getInstance().getCustomerId();
			qData.priority = Boolean.FALSE;
			DCQueueHandler.addToQueue("osd-imgrep-progress-queue", qData, queueData);
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception while adding data to queue : "+queueData,e);
		}
	}

	private void processDSStatusJSON(Long roID, int taskID, int status, Hashtable<String, Object> dsStatusHash) throws Exception
	{
		try
		{
			DataObject dsDO = getDSDO(roID);
			Row dsRow = dsDO.getRow("OSDDSDetails");
			int dsStatus = -1;
			String remarks = "";
			String i18nKey = "";
			int event = 0;

			if(taskID == 1)
			{
				event = 10035;
				if(status == 1) {
					dsStatus = 1;
					remarks = I18N.getMsg("osd.ro.ds.INSTALLED_SUCCESSFULLY");
					OSDMETrackUtil.getInstance().invokeDSSuccessMETrackListener(true);
					i18nKey = "osd.ro.settings.DS_INSTALL_SUCCESS_EVENT";
				}
				else if(status == 0) {
					dsStatus = 0;
					remarks = dsStatusHash.get("ERROR_MESSAGE").toString();
					OSDMETrackUtil.getInstance().invokeDSFailedMETrackListener(true, Integer.parseInt(dsStatusHash.get("SYSTEM_ERROR_CODE").toString()), Integer.parseInt(dsStatusHash.get("INTERNAL_ERROR_CODE").toString()));
					i18nKey = "osd.ro.settings.DS_INSTALL_FAILED_EVENT";
				}
			}
			else if(taskID == 2)
			{
				event =10036;
				if(status == 1)
				{
					dsStatus = 2;
					remarks = I18N.getMsg("osd.ro.ds.UNINSTALLED_SUCCESSFULLY");
					OSDMETrackUtil.getInstance().invokeDSSuccessMETrackListener(false);
					i18nKey = "osd.ro.settings.DS_UNINSTALL_SUCCESS_EVENT";
				}
				else if(status == 0)
				{
					dsStatus = -2;
					remarks = dsStatusHash.get("ERROR_MESSAGE").toString();
					OSDMETrackUtil.getInstance().invokeDSFailedMETrackListener(false, Integer.parseInt(dsStatusHash.get("SYSTEM_ERROR_CODE").toString()), Integer.parseInt(dsStatusHash.get("INTERNAL_ERROR_CODE").toString()));
					i18nKey = "osd.ro.settings.DS_UNINSTALL_FAILED_EVENT";
				}
			}

			dsRow.set("DS_STATUS", dsStatus);
			dsRow.set("REMARKS", remarks);
			dsDO.updateRow(dsRow);

			if(status == 0)
			{
				Row dsErrorRow = dsDO.getRow("OSDDSErrorCode");
				if(dsErrorRow == null)
				{
					dsErrorRow = new Row("OSDDSErrorCode");
					dsErrorRow.set("BRANCH_OFFICE_ID", roID);
					dsErrorRow.set("SYSTEM_ERROR_CODE", dsStatusHash.get("SYSTEM_ERROR_CODE"));
					dsErrorRow.set("INTERNAL_ERROR_CODE", dsStatusHash.get("INTERNAL_ERROR_CODE"));
					dsErrorRow.set("SYSTEM_MODULE", dsStatusHash.get("SYSTEM_MODULE"));
					dsErrorRow.set("INTERNAL_MODULE", dsStatusHash.get("INTERNAL_MODULE"));
					dsErrorRow.set("SYSTEM_LINE_NUMBER", dsStatusHash.get("SYSTEM_LINE_NUM"));
					dsErrorRow.set("INTERNAL_LINE_NUMBER", dsStatusHash.get("INTERNAL_LINE_NUM"));
					dsDO.addRow(dsErrorRow);
				}
				else
				{
					dsErrorRow.set("SYSTEM_ERROR_CODE", dsStatusHash.get("SYSTEM_ERROR_CODE"));
					dsErrorRow.set("INTERNAL_ERROR_CODE", dsStatusHash.get("INTERNAL_ERROR_CODE"));
					dsErrorRow.set("SYSTEM_MODULE", dsStatusHash.get("SYSTEM_MODULE"));
					dsErrorRow.set("INTERNAL_MODULE", dsStatusHash.get("INTERNAL_MODULE"));
					dsErrorRow.set("SYSTEM_LINE_NUMBER", dsStatusHash.get("SYSTEM_LINE_NUM"));
					dsErrorRow.set("INTERNAL_LINE_NUMBER", dsStatusHash.get("INTERNAL_LINE_NUM"));
					dsDO.updateRow(dsErrorRow);
				}
			}

			OSDUtil.getInstance().getPersistence().update(dsDO);

			if(!i18nKey.equalsIgnoreCase("")){
				Object i18nArgs = DCOSDUtil.getInstance().getRemoteOfficeName(roID);
				DCEventLogUtil.getInstance().addEvent(event, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null, i18nKey, i18nArgs, false);
			}
		}
		catch (Exception e)
		{
			osdLogger.log(Level.WARNING,"Exception caught while processing OSD DS status JSON..."+e);
		}
	}

	public DataObject getDSDO(Long roID) throws Exception
	{
		try
		{
			SelectQuery dsQuery = new SelectQueryImpl(Table.getTable("OSDDSDetails"));
			dsQuery.addJoin(new Join("OSDDSDetails", "OSDDSErrorCode",
					new String[] {"BRANCH_OFFICE_ID"}, new String[] {"BRANCH_OFFICE_ID"}, 1));
			if(roID != null)
			{
				dsQuery.setCriteria(new Criteria(Column.getColumn("OSDDSDetails", "BRANCH_OFFICE_ID"), roID, 0));
			}
			dsQuery.addSelectColumn(Column.getColumn(null, "*"));
			return OSDUtil.getInstance().getPersistence().get(dsQuery);
		}
		catch (DataAccessException e)
		{
			osdLogger.log(Level.WARNING,"Exception caught while getting OSD DS DO..."+e);
			throw e;
		}
	}

	public DataObject getDSDO(Criteria criteria) throws Exception
	{
		try
		{
			SelectQuery dsQuery = new SelectQueryImpl(Table.getTable("OSDDSDetails"));
			dsQuery.addJoin(new Join("OSDDSDetails", "OSDDSErrorCode",
					new String[] {"BRANCH_OFFICE_ID"}, new String[] {"BRANCH_OFFICE_ID"}, 1));
			if(criteria  != null)
			{
				dsQuery.setCriteria(criteria);
			}
			dsQuery.addSelectColumn(Column.getColumn(null, "*"));
			return OSDUtil.getInstance().getPersistence().get(dsQuery);
		}
		catch (DataAccessException e)
		{
			osdLogger.log(Level.WARNING,"Exception caught while getting OSD DS DO..."+e);
			throw e;
		}
	}

}
