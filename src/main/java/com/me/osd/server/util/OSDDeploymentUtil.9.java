package com.me.osd.server.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.osd.server.constants.OSDConstants;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class OSDDeploymentUtil
{
	private Logger osdLogger=Logger.getLogger("OSDLogger");

public void checkAndUpdatePostDeploymentTimeOut() {
		try {
			Object postDeploymentTimeOut=OSDUtil.getInstance().getPostDeploymentTimeout();
			Long systemCurrentTimeInMillis=System.currentTimeMillis();
			SelectQuery deploymentDetailsSelectQuery=new SelectQueryImpl(Table.getTable("DeploymentDetails"));
			deploymentDetailsSelectQuery.addJoin(new Join("DeploymentDetails", "DeploymentTemplate", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, 2));
			deploymentDetailsSelectQuery.addJoin(new Join("DeploymentTemplate", "PostDeploymentActions", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, 2));
	        Criteria postDeploymentInProgress = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), OSDConstants.POST_DEPLOYMENT_IN_PROGRESS_STATUSSES, 8);
			deploymentDetailsSelectQuery.addSelectColumn(Column.getColumn("DeploymentDetails","DEPLOYMENT_STATUS"));
			deploymentDetailsSelectQuery.addSelectColumn(Column.getColumn("DeploymentDetails","TEMPLATE_ID"));
			deploymentDetailsSelectQuery.addSelectColumn(Column.getColumn("DeploymentDetails","COMPLETED_TIME"));
			deploymentDetailsSelectQuery.addSelectColumn(Column.getColumn("DeploymentDetails","PD_START_TIME"));
			deploymentDetailsSelectQuery.addSelectColumn(Column.getColumn("PostDeploymentActions","TEMPLATE_ID"));
			deploymentDetailsSelectQuery.addSelectColumn(Column.getColumn("PostDeploymentActions","MACHINE_ACTION"));
			deploymentDetailsSelectQuery.setCriteria(postDeploymentInProgress);
			DataObject deploymentDetailsDO = OSDUtil.getInstance().getPersistence().get(deploymentDetailsSelectQuery);
	        if(!deploymentDetailsDO.isEmpty()) {
	        	 Iterator<Row> deploymentDetailsRows = deploymentDetailsDO.getRows("DeploymentDetails");
	        	 while(deploymentDetailsRows.hasNext()){
	        		 Row deploymentDetailsRow = deploymentDetailsRows.next();
	        		 Criteria postDeploymentActionsCriteria = new Criteria(Column.getColumn("PostDeploymentActions", "TEMPLATE_ID"),deploymentDetailsRow.get("TEMPLATE_ID"),0);
	        		 Row postDeploymentActionsRow = deploymentDetailsDO.getRow("PostDeploymentActions", postDeploymentActionsCriteria);
	        		 int deploymentMachineAction = Integer.parseInt(postDeploymentActionsRow.get("MACHINE_ACTION").toString());
	        		 long postDeploymentStartedTime= deploymentMachineAction==2? (Long) deploymentDetailsRow.get("COMPLETED_TIME") : (Long) deploymentDetailsRow.get("PD_START_TIME");
	        		 postDeploymentStartedTime= systemCurrentTimeInMillis-postDeploymentStartedTime;
	        		 if(postDeploymentStartedTime > Long.valueOf(postDeploymentTimeOut.toString())){
	        		 deploymentDetailsRow.set("DEPLOYMENT_STATUS", 19);
	        		 deploymentDetailsRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.POST_DEPLOY_FAILED_NO_RESPONSE", new Object[0]));
					 deploymentDetailsDO.updateRow(deploymentDetailsRow);
	        	 }
	        	 }
	        	 OSDUtil.getInstance().getPersistence().update(deploymentDetailsDO);
	        }
		}catch (Exception e) {
			osdLogger.log(Level.WARNING,"Exception checkAndUpdatePostDeploymentTimeOut : ",e);
		}
	}
    
    public void terminateTaskTargetsPreviousPostDeployment(JSONArray macAddressesJSONArray){
    	try {
    		Long[] macAddressesList = new Long[macAddressesJSONArray.length()];
    		for(int i=0;i<macAddressesJSONArray.length();i++){
    			macAddressesList[i]=macAddressesJSONArray.getLong(i);
    		}
    		Criteria deploymentTargetsCriteria  = new Criteria(Column.getColumn("DeploymentDetails","MAC_ADDRESS_ID"), macAddressesList, 8);
    		Criteria postDeploymentInProgress =  new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), OSDConstants.POST_DEPLOYMENT_IN_PROGRESS_STATUSSES, 8);
    		DataObject deploymentDetailsDO = OSDUtil.getInstance().getPersistence().get("DeploymentDetails", deploymentTargetsCriteria.and(postDeploymentInProgress));
    		if(!deploymentDetailsDO.isEmpty()) {
    			osdLogger.log(Level.WARNING, "Task targets previous postDeployment is in progress, going to end it.");
    			updatePostDeploymentStatusFromDO(deploymentDetailsDO);
    			OSDUtil.getInstance().getPersistence().update(deploymentDetailsDO);
    		}
    	} catch (Exception ex) {
    		osdLogger.log(Level.WARNING, "Exception terminateTaskTargetsPreviousPostDeployment() : ", ex);
    	}
    }
    
    public void terminateTargetPreviousPostDeployment(String macAddress){
    	try {
    		Long macAddressId = OSDUtil.getInstance().getMACAddressID(macAddress);
    		if(macAddressId != null) {
    			Criteria postDeploymentInProgress =  new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), OSDConstants.POST_DEPLOYMENT_IN_PROGRESS_STATUSSES, 8);
    			Criteria deploymentTargetCriteria  = new Criteria(Column.getColumn("DeploymentDetails","MAC_ADDRESS_ID"), macAddressId, 0);
    			DataObject deploymentDetailsDO = OSDUtil.getInstance().getPersistence().get("DeploymentDetails", deploymentTargetCriteria.and(postDeploymentInProgress));
    			if(!deploymentDetailsDO.isEmpty()) {
    				osdLogger.log(Level.WARNING, "Previous postDeployment is in progress, going to end it.");
    				updatePostDeploymentStatusFromDO(deploymentDetailsDO);
    				OSDUtil.getInstance().getPersistence().update(deploymentDetailsDO);
    			}
    		}
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception terminateTargetPreviousPostDeployment : ", ex);
		}
    }
    
    private void updatePostDeploymentStatusFromDO(DataObject deploymentDetailsDO){
    	try {
    		Iterator<Row> deploymentDetailsRows = deploymentDetailsDO.getRows("DeploymentDetails");
			while(deploymentDetailsRows.hasNext()) {
				Row deploymentDetailsRow = deploymentDetailsRows.next();
				deploymentDetailsRow.set("DEPLOYMENT_STATUS", 19);
				deploymentDetailsRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.STOPPING_PREVIOUS_DEPLOYMENT", new Object[0]));
				deploymentDetailsRow.set("PD_COMPLETED_TIME", System.currentTimeMillis());
				deploymentDetailsDO.updateRow(deploymentDetailsRow);
			}
    	} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception in updatePostDeploymentStatusFromDO : ", ex);
		}
    }
    
    public void processSIDChange(Hashtable<String, Object> postDeploymentStatusHash, DataObject deploymentDO) throws Exception {
		try {
			if(!deploymentDO.isEmpty()) {
				Long deploymentID = (Long) deploymentDO.getFirstValue("DeploymentDetails", "DEPLOYMENT_ID");
				int taskStatus = Integer.parseInt(postDeploymentStatusHash.get("TASK_STATUS").toString());
				int sidStatus = -1;
				Hashtable<String,Object> sidHash = (Hashtable<String,Object>) postDeploymentStatusHash.get("SID_INFO");
				DataObject sidDO = getSIDChangeDOForDeployment(deploymentID);
				Row sidRow;
				if(sidDO.isEmpty()) {
					sidRow = new Row("PDSIDChange");
					sidRow.set("DEPLOYMENT_ID", deploymentID);
				}
				else {
					sidRow = sidDO.getFirstRow("PDSIDChange");
				}
				switch (taskStatus) {
					case 1:
						sidStatus = 2;
						deploymentDO.set("DeploymentDetails", "DEPLOYMENT_STATUS", 20);
						deploymentDO.set("DeploymentDetails", "REMARKS", I18N.getMsg("osd.audit.deployment.COMPLETED_SUCCESSFULLY", new Object[0]) + ", " + I18N.getMsg("osd.audit.deployment.CHANGING_SID", new Object[0]));
						break;
					case 3:
					case 4:
						sidStatus = (taskStatus == 3) ? 0 : 1;
						DataObject postDeploymentDO = getPostDeploymentDO((Long) deploymentDO.getFirstValue("DeploymentDetails", "TEMPLATE_ID"));
						if(postDeploymentDO.containsTable("TargetComputerDetails") || postDeploymentDO.containsTable("UsersToTemplateMapping") || postDeploymentDO.containsTable("DeploymentDrivers") || postDeploymentDO.containsTable("PackageToTemplateMapping")) {
							deploymentDO.set("DeploymentDetails", "DEPLOYMENT_STATUS", -2);
							deploymentDO.set("DeploymentDetails", "REMARKS", I18N.getMsg("osd.audit.deployment.COMPLETED_SUCCESSFULLY", new Object[0]) + ", " + I18N.getMsg("osd.audit.deployment.POST_DEPLOYMENT_NOT_STARTED", new Object[0]));
						}
						else {
							deploymentDO.set("DeploymentDetails", "DEPLOYMENT_STATUS", 1); 
							deploymentDO.set("DeploymentDetails", "REMARKS", I18N.getMsg("osd.audit.deployment.COMPLETED_SUCCESSFULLY", new Object[0]));
						}
						int internalErrorCode = Integer.parseInt(postDeploymentStatusHash.get("INTERNAL_ERROR_CODE").toString());
						int systemErrorCode = Integer.parseInt(postDeploymentStatusHash.get("SYSTEM_ERROR_CODE").toString());
						sidRow.set("SID_BEFORE_DEPLOYMENT", sidHash.get("OLD_SID").toString());
						sidRow.set("SID_AFTER_DEPLOYMENT", sidHash.get("NEW_SID").toString());
						sidRow.set("SYSTEM_ERROR_CODE", systemErrorCode);
						sidRow.set("INTERNAL_ERROR_CODE", internalErrorCode);
						if(taskStatus == 4) {
							OSDMETrackUtil.getInstance().invokePDSuccessMETrackListener("SID_CHANGE_");
						}
						else if(taskStatus == 3) {
							OSDMETrackUtil.getInstance().invokePDFailedMETrackListener("SID_CHANGE_",systemErrorCode,internalErrorCode);
						}
						break;
					default:
						break;
				}
				sidRow.set("STATUS", sidStatus);
				sidRow.set("REMARKS", postDeploymentStatusHash.get("MESSAGE"));
				if(sidDO.isEmpty()) {
					sidDO.addRow(sidRow);
					OSDUtil.getInstance().getPersistence().add(sidDO);
				}
				else {
					sidDO.updateRow(sidRow);
					OSDUtil.getInstance().getPersistence().update(sidDO);
				}
				OSDUtil.getInstance().getPersistence().update(deploymentDO);
			}
		}catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in processSIDChange : ",e);
		}
	}
	
	public DataObject getSIDChangeDOForDeployment(Long deploymentID) throws Exception{
		DataObject tempDO = null;
		try {
			tempDO = OSDUtil.getInstance().getPersistence().get("PDSIDChange", (new Criteria(Column.getColumn("PDSIDChange", "DEPLOYMENT_ID"), deploymentID, 0)));
		}catch(Exception ex) {
			osdLogger.log(Level.WARNING,"Caught exception in getSIDChangeDOForDeployment");
			throw ex;
		}
		return tempDO;
	}

	/**
	 * Function to get user preference on user settings from PostDeploymentActions table
	 * @param templateId
	 * @return -1 if none got captured
	 */
	public Integer getSettingPref(Long templateId){
		try {
			Criteria templateCriteria =  new Criteria(Column.getColumn("PostDeploymentActions", "TEMPLATE_ID"), templateId, 0);
			DataObject templateDO = OSDUtil.getInstance().getPersistence().get("PostDeploymentActions", templateCriteria);
			if(!templateDO.isEmpty()){
				return Integer.parseInt(templateDO.getFirstValue("PostDeploymentActions", "COMPUTER_SETTING_OVERRIDE").toString());
			}
		} catch (Exception e) {
			osdLogger.log(Level.SEVERE,"Exception in getSettingPref:",e);
		}
		return -1;
	}

	public boolean stopDeploymentReq(Long deploymentId, Long timeStamp) throws Exception{
		try {
			if(timeStamp > 0){
				JSONObject osdRequest=new JSONObject();
				JSONObject jsonVals=new JSONObject();
				jsonVals.put("ACTIVE_APPLICATION", 5);
				jsonVals.put("REQUEST_TYPE", OSDConstants.LONG_TWO);
				jsonVals.put("DEPLOYMENT_ID", deploymentId);
				osdRequest.put("OSDRequest", jsonVals);
				timeStamp = getClientData(deploymentId);
				OSDAgentUtil.getInstance().sendDataToAgent(timeStamp, osdRequest.toString());
			} else {
				stopDeployment(deploymentId);
				return true;
			}
		} catch (Exception e) {
			osdLogger.log(Level.SEVERE, "Exception in stopDeploymentReq:",e);
		}
		return false;
	}

	public Boolean isDeploymentEnded(Long deploymentId) throws Exception{
		try {
			Integer terminateTargetStatuses[]= {-3, -2, 0, 5};
			Criteria taskDeploymentStatuses = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentId, 0);
			taskDeploymentStatuses = taskDeploymentStatuses.and(Column.getColumn("DeploymentDetails","DEPLOYMENT_STATUS"), terminateTargetStatuses , 8);
			DataObject deploymentDetails = OSDUtil.getInstance().getPersistence().get("DeploymentDetails", taskDeploymentStatuses);
			if(!deploymentDetails.isEmpty()) {
				return true;
			}
		} catch(Exception e) {
			osdLogger.log(Level.SEVERE,"EXception in  checking isDeploymentEnded:",e);
		}
		return false;
	}

	public Boolean isDeploymentInProgress(String macAddress) throws Exception {
		try {
			Long macAddressId = OSDUtil.getInstance().getMACAddressID(macAddress);
			return isDeploymentInProgress(macAddressId);
		} catch(Exception e){
			osdLogger.log(Level.SEVERE, "Exception in isDeploymentInProgress from fetching macAddress:",e);
		}
		return false;
	}

	public Boolean isDeploymentInProgress(Long macAddressId) throws Exception {
		try {
			DataObject dataObject = getCurrentDeployments(macAddressId);
			if(dataObject != null && !dataObject.isEmpty()){
				return true;
			}
		} catch(Exception e){
			osdLogger.log(Level.SEVERE, "Exception in isDeploymentInProgress from fetching macAddressId:",e);
		}
		return false;
	}

	public void stopDeployment(Long deploymentId) throws Exception {
		try {
			DataObject deploymentDO = getInstance().getDeploymentDetailsDO(deploymentId);
			if(!deploymentDO.isEmpty()){
				Row deploymentRow = deploymentDO.getFirstRow("DeploymentDetails");
				deploymentRow.set("DEPLOYMENT_STATUS", 5);
				deploymentRow.set("COMPLETED_TIME", System.currentTimeMillis());
				deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.DEPLOYMENT_STOPPED", new Object[0]));
				deploymentDO.updateRow(deploymentRow);
				OSDUtil.getInstance().getPersistence().update(deploymentDO);
				String macAddress = OSDUtil.getInstance().getMACAddressFromId(Long.parseLong(deploymentRow.get("MAC_ADDRESS_ID").toString()));
				OSDLogUtil.getInstance().logImageDeployment(deploymentId, macAddress, System.currentTimeMillis(), "STOPPED", null);
				addOrUpdateOSDCurrentDeploymentTargets(deploymentRow);
			}
		} catch(Exception e){
			osdLogger.log(Level.SEVERE,"Exception in stopDeployment:",e);
		}
	}

	public DataObject getCurrentDeployments(Long macAddressId) throws Exception {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(new Table("OSDCurrentDeploymentTargets"));
			selectQuery.addJoin(new Join("OSDCurrentDeploymentTargets", "DeploymentDetails", new String[] {"DEPLOYMENT_ID"}, new String[] {"DEPLOYMENT_ID"}, 1));
			Criteria macDepCrit = new Criteria(Column.getColumn("DeploymentDetails", "MAC_ADDRESS_ID"), macAddressId, 0);
			selectQuery.setCriteria(macDepCrit);
			selectQuery.addSelectColumn(new Column(null,"*"));
			DataObject dataObject = OSDUtil.getInstance().getPersistence().get(selectQuery);
			return dataObject;
		} catch(Exception e){
			osdLogger.log(Level.SEVERE,"Exception in getCurrentDeployments:",e);
		}
		return null;
	}

	public void stopAllCurrentDeployment(String macAddress) throws Exception{
		try{
			Long macAddressId = OSDUtil.getInstance().getMACAddressID(macAddress);
			stopAllCurrentDeployment(macAddressId);
		}catch (Exception e){
			osdLogger.log(Level.SEVERE,"Exception in stopAllCurrentDeployment:",e);
		}
	}

	public void stopAllCurrentDeployment(Long macAddressId) throws Exception{
		try {
			DataObject dataObject = getCurrentDeployments(macAddressId);
			if(dataObject != null && !dataObject.isEmpty()){
				Iterator<Row> iterator = dataObject.getRows("OSDCurrentDeploymentTargets");
				while(iterator.hasNext()){
					stopDeployment(Long.parseLong(iterator.next().get("DEPLOYMENT_ID").toString()));
				}
			}
		} catch(Exception e){
			osdLogger.log(Level.SEVERE,"Exception in stopAllCurrentDeployment:",e);
		}
	}

	public void addClientData(Long deploymentId, Long clientId){
		try{
			Row row = new Row("DeploymentClientId");
			row.set("DEPLOYMENT_ID", deploymentId);
			row.set("TIMESTAMP", clientId);
			DataObject dataObject = new WritableDataObject();
			dataObject.addRow(row);
			OSDUtil.getInstance().getPersistence().add(dataObject);
		} catch(Exception e){
			osdLogger.log(Level.SEVERE,"EXception in addClientData:",e);
		}
	}

	public Long getClientData(Long deploymentId){
		try {
			Criteria depCrit = new Criteria(Column.getColumn("DeploymentClientId", "DEPLOYMENT_ID"), deploymentId, 0);
			DataObject dataObject = OSDUtil.getInstance().getPersistence().get("DeploymentClientId",depCrit);
			if(dataObject != null && !dataObject.isEmpty()){
				return Long.parseLong(dataObject.getFirstValue("DeploymentClientId", "TIMESTAMP").toString());
			}
		} catch(Exception e){
			osdLogger.log(Level.SEVERE,"EXception in addClientData:",e);
		}
		return null;
	}

}
