/*
 * Turns raw column values of a deployment task table into HTML links, localized labels or plain
 * export text, and decides which columns appear. renderCell reads the column name and several
 * values from the same row first, then takes exactly one branch by column name and writes its
 * result into the rendered attributes under "VALUE". The "isExport" request parameter switches
 * between interactive markup and plain exported text, and the two write roles gate the checkbox,
 * action and auth-code output. renderHeader only customizes the select-all checkbox header, and
 * checkIfColumnRendererable drops interactive columns from exports.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.osd.server.admin.OSDDeploymentActionTasks;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDTaskConfigUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DeploymentTaskColumnTransformer extends DefaultTransformer {
	
	/**
	 * Shared logger; used here only for warnings when rendering a cell or header fails.
	 */
	static Logger osdLogger	=	Logger.getLogger("OSDLogger");
	
	@Override
	public void renderCell(TransformerContext tableContext) {
		try {
			// The superclass renders first, so the branches below only overwrite "VALUE" and keep
			// any other default attributes.
			super.renderCell(tableContext);
			
			HttpServletRequest request = tableContext.getRequest();
			// A null value means a normal page view. Branches test it differently: the name links
			// treat null or "false" as interactive, the checkbox needs it absent, and the others
			// compare to "true" ignoring case.
			String isExport = request.getParameter("isExport");
			HashMap columnProperties = tableContext.getRenderedAttributes();
			String columnName = tableContext.getPropertyName();
			
			// These row values are read for every column, whether or not the chosen branch uses
			// them; each cast expects a Long or null.
			Long taskID = (Long) tableContext.getAssociatedPropertyValue("OSDDeploymentTaskInfo.DEPLOYMENT_TASK_ID");
			Long templateID = (Long) tableContext.getAssociatedPropertyValue("OSDDeploymentTaskInfo.TEMPLATE_ID");
			Long wolTimeout = (Long) tableContext.getAssociatedPropertyValue("OSDTaskSettings.INITIATION_WAIT_TIME");
			Long endTime = (Long) tableContext.getAssociatedPropertyValue("OSDDeploymentTaskStatus.TASK_COMPLETED_AT");
			Long currentTime = System.currentTimeMillis();
			
			//Task Name Column
			if(columnName.equalsIgnoreCase("OSDDeploymentTaskInfo.TASK_NAME")){
				// A null cell value makes toString throw, which the outer catch logs.
				String value = tableContext.getAssociatedPropertyValue(columnName).toString();
				if(isExport == null || isExport.equals("false")) {
					// The task ID is numeric and goes straight into the URL, while the visible
					// name is HTML-encoded.
					String url = "tasks.do?actionToCall=viewTask&"+"TASK_ID="+taskID;
					value = "<a href=\""+url+"\">"+DMIAMEncoder.encodeHTMLAttribute(value)+"</a>";
				}
				columnProperties.put("VALUE", value);
			}
			//Bandwidth Column
			else if(columnName.equalsIgnoreCase("OSDTaskSettings.BANDWIDTH")) {
				// Units below are powers of 1024 and the division truncates, e.g. 5,242,880 bytes
				// is at least mbsize (1,048,576) and below gbsize, giving 5 MB, while 1,572,864
				// bytes gives 1 MB.
				Long bytes = Long.valueOf(tableContext.getAssociatedPropertyValue(columnName).toString());
				String out = "";
				if(bytes > 0)
				{
					Long kbsize=1024L;
					Long mbsize = kbsize * kbsize;
					Long gbsize = mbsize * kbsize;
					Long tbsize = gbsize * kbsize;
					if(bytes >= kbsize) {
						if(bytes >= tbsize) {
							out = bytes/tbsize + " " + I18N.getMsg("osd.common.TB");
						}
						else if((bytes >= gbsize) && (bytes < tbsize)) {
							out = bytes/gbsize + " " + I18N.getMsg("osd.common.GB");
						}
						else if((bytes >= mbsize) && (bytes < gbsize)) {
							out = bytes/mbsize + " " + I18N.getMsg("osd.common.MB");
						}
						else if ((bytes >= kbsize) && (bytes < mbsize)) {
							out = bytes/kbsize + " " + I18N.getMsg("osd.common.KB");
						}
					}
					else {
						out = bytes + I18N.getMsg("osd.common.BYTES");
					}
				}
				else
				{
					// Zero or negative bandwidth is shown as zero bytes.
					out = 0 + I18N.getMsg("osd.common.BYTES");
				}
				columnProperties.put("VALUE", out);
			}
			//Template Name Column
			else if(columnName.equalsIgnoreCase("DeploymentTemplate.TEMPLATE_NAME")){
				String value = tableContext.getAssociatedPropertyValue(columnName).toString();
				if(isExport == null || isExport.equals("false")){
					// The name is escaped for the script argument and separately HTML-encoded for
					// the link text.
					String url = "javascript:showTemplateDetails("+templateID+",'"+OSDUtil.getInstance().escapeForScriptAttribute(value)+"')";
					value = "<a href=\""+url+"\">"+DMIAMEncoder.encodeHTMLAttribute(value)+"</a>";
				}
				columnProperties.put("VALUE", value);
					
			}
			//Broadcast Column
			else if(columnName.equalsIgnoreCase("OSDTaskSettings.BROADCAST")) {
				// 0 means image repository, 1 unicast, 2 multicast; any other value keeps "--".
				Long value = Long.valueOf(tableContext.getAssociatedPropertyValue(columnName).toString());
				String broadCast = "--";
				if(value==0){
					broadCast = I18N.getMsg("osd.common.IMAGE_REPOSITORY");
				}
				else if(value==1){
					broadCast = I18N.getMsg("osd.task.deployment.ENABLE_UNICAST");
				}
				else if(value==2){
					broadCast = I18N.getMsg("osd.task.deployment.ENABLE_MULTICAST");
				}
				columnProperties.put("VALUE", broadCast);
			}
			//CheckBox Column			
			else if(columnName.equals("OSDDeploymentTaskInfo.DEPLOYMENT_TASK_ID")) {
				
				// Either write role is enough to get a selectable checkbox.
				Long technicianID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
				if(isExport == null && (DMUserHandler.isUserInRole(technicianID, "OSD_Deployment_Write") || DMUserHandler.isUserInRole(technicianID, "OSD_Imaging_Write"))) {
					String checkBox = "<input type=\"checkbox\" value=\"" + taskID + "\" name=\"object_list\" onclick=\"javascript:selectDeselectGlobalCheck(this)\">";
						// A completion time in the future (running) or -2 (paused, as in the
						// Status branch) renders the checkbox disabled with a hover message.
						if(endTime != null && (endTime > System.currentTimeMillis() || endTime == -2)){
							String msg = I18N.getMsg("osd.task.deployment.DEPLOYMENT_ACTIONS_DISABLED");
							checkBox="<div onmouseover=\"showCustomMessage('"+msg+"',this,'"+msg+"');\" onmouseout=\"hideCustomMessage();\"><input type=\"checkbox\" value=\"" + taskID + "\" name=\"object_list\"  disabled></div>";
						}	
					columnProperties.put("VALUE", checkBox);
				}	
				else{
					columnProperties.put("VALUE", "");
				}
			}
			//Initiation Wait Time Column
			else if(columnName.equals("OSDTaskSettings.INITIATION_WAIT_TIME")) {
				
				// Zero or negative wait times keep this default of zero minutes.
				String timeOut = 0+I18N.getMsg("osd.common.MINUTES");
				// Up to 60 is shown in minutes; above that, whole hours plus any remaining
				// minutes, e.g. 150 gives 2 hours then 30 minutes, and 120 gives 2 hours with no
				// minutes part.
				if(wolTimeout > 0 && wolTimeout <=60) {
					timeOut = wolTimeout + " " +I18N.getMsg("osd.common.MINUTES");
				}
				else if (wolTimeout > 60){
					timeOut =(wolTimeout/60) + " " + I18N.getMsg("osd.common.HOURS");
					if(wolTimeout % 60 > 0){
						timeOut +=(wolTimeout%60) + " " + I18N.getMsg("osd.common.MINUTES");
					}
				}
				columnProperties.put("VALUE", timeOut);
			}
			//Wake On Lan Column
			else if(columnName.equals("OSDTaskSettings.WAKE_ON_LAN")) {

				// Any text other than "true", ignoring case, parses as false.
				boolean value = Boolean.parseBoolean(tableContext.getAssociatedPropertyValue(columnName).toString());
				if(isExport != null && isExport.equalsIgnoreCase("true")){
					columnProperties.put("VALUE", value ? I18N.getMsg("osd.task.target.TARGET_CONFIGURED"): I18N.getMsg("osd.task.target.TARGET_NOT_CONFIGURED"));
				}
				else{
					// On the page only a configured target becomes a link to viewTargets; the
					// unconfigured label stays plain text.
					columnProperties.put("VALUE", value ? "<a href=\"javascript:viewTargets("+ taskID +")\">"+I18N.getMsg("osd.task.target.TARGET_CONFIGURED")+"</a>": I18N.getMsg("osd.task.target.TARGET_NOT_CONFIGURED"));
				}
			}
			//Action Column
			else if(columnName.equals("Action")) {
				// Running state, whether the task can be stopped, and whether the "osdPool" thread
				// pool is full together pick one of three action menus.
				boolean taskStatus = OSDTaskConfigUtil.getInstance().isTaskRunning(taskID);
				boolean isFreeToStop = OSDDeploymentActionTasks.getInstance().isTaskFree(taskID);
				boolean disableDeploy = OSDDeploymentActionTasks.getInstance().isThreadPoolLimitReached("osdPool");
				// Default menu for tasks not running: taskAction receives the running flag and the
				// pool-limit flag.
				String actionStr ="<div style=\"padding-left:10px\"><a  href=\"javascript:taskAction('"+ taskID+"','"+taskStatus+"','"+disableDeploy+"','false')\"><img src=\"/images/action_dropdown.png\" width=\"20\" height=\"16\" hspace=\"3\" vspace=\"0\" align=\"absmiddle\"></a></div>";
				// Running but not free to stop: the menu shows a hover message and calls
				// taskAction with only the ID and running flag.
				if(taskStatus && !isFreeToStop) {
					String msg = I18N.getMsg("osd.task.deployment.DEPLOYMENT_ACTIONS_DISABLED");
					actionStr ="<div style=\"padding-left:10px\"><a onmouseover=\"javascript:showCustomMessage('"+msg+"',this,'deploymentActionsUnavailable')\" href=\"javascript:taskAction('"+ taskID +"','"+ taskStatus +"')\" onmouseout=\"hideCustomMessage()\"><img src=\"/images/action_dropdown.png\" width=\"20\" height=\"16\" hspace=\"3\" vspace=\"0\" align=\"absmiddle\"></a></div>";
				}
				else if(isFreeToStop && taskStatus){
					actionStr = "<div style=\"padding-left:10px\"><a  href=\"javascript:stopAction('"+taskID+"')\"><img src=\"/images/action_dropdown.png\" width=\"20\" height=\"16\" hspace=\"3\" vspace=\"0\" align=\"absmiddle\"></a></div>";
				}
				columnProperties.put("VALUE", actionStr);
			}
			//Status Column
			else if(columnName.equalsIgnoreCase("Status")){
				
				// Starts as Scheduled; a future completion time means in progress, -2 means
				// paused, and a past time with schedule type 0 means not scheduled.
				String status=I18N.getMsg("osd.task.status.SCHEDULED");
				try{
					
					if(endTime > currentTime){
						status=I18N.getMsg("osd.common.IN_PROGRESS");
					}
					else if (endTime == -2) {
						status=I18N.getMsg("osd.task.status.PAUSED");
					}
					else if (endTime <  currentTime) {
						// Schedule types other than 0 keep the Scheduled label.
						int scheduleType=Integer.parseInt(tableContext.getAssociatedPropertyValue("OSDDeploymentTaskInfo.SCHEDULE_TYPE").toString());
						if(scheduleType==0){
							status=I18N.getMsg("osd.task.status.NOT_SCHEDULED");
						}
					}
				}
				// endTime is null when no completion time is recorded
				catch (NullPointerException ne){
					int scheduleType=Integer.parseInt(tableContext.getAssociatedPropertyValue("OSDDeploymentTaskInfo.SCHEDULE_TYPE").toString());
					if(scheduleType==0){
						status=I18N.getMsg("osd.task.status.NOT_SCHEDULED");
					}	
				}
				finally{
					// Writing in finally stores the status even if the schedule type lookup in the
					// catch throws; that exception then reaches the outer catch and is logged.
					columnProperties.put("VALUE", status);
				}
			}
			//Task Authentication Code
			else if(columnName.equalsIgnoreCase("OSDDeploymentTaskInfo.TASK_AUTH_CODE")) {
				String authCode = tableContext.getAssociatedPropertyValue(columnName).toString();
				Long technicianID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
				// Exports carry the raw code only for users with a write role and an empty cell
				// for others.
				if(isExport !=null && isExport.equalsIgnoreCase("true") && (DMUserHandler.isUserInRole(technicianID, "OSD_Deployment_Write") || DMUserHandler.isUserInRole(technicianID, "OSD_Imaging_Write")) ) {
					columnProperties.put("VALUE", authCode);
				}
				else if(isExport !=null && isExport.equalsIgnoreCase("true") && !(DMUserHandler.isUserInRole(technicianID, "OSD_Deployment_Write") || DMUserHandler.isUserInRole(technicianID, "OSD_Imaging_Write")) ) {
					columnProperties.put("VALUE", "");
				}
				else {
					String actionStr=new String();			
					// On the page, write roles get a link that reveals the code; others get an
					// inert link keyed by task ID, so the code is not placed in the markup.
					if(DMUserHandler.isUserInRole(technicianID,"OSD_Deployment_Write") || DMUserHandler.isUserInRole(technicianID, "OSD_Imaging_Write")){
						actionStr = "<a  id='authcode_"+authCode+"' href=\"javascript:showAuthCode('"+ authCode+"')\">"+I18N.getMsg("osd.task.CLICK_TO_SEE_AUTH_CODE")+"</a>";
					}
					else{
						actionStr = "<a  id='authcode_"+taskID+"' href=\"#\">"+I18N.getMsg("osd.task.CLICK_TO_SEE_AUTH_CODE")+"</a>";
					}
					columnProperties.put("VALUE",actionStr);
				}			
			}
			//Mapped Remote Offices
			else if(columnName.equalsIgnoreCase("MappedRemoteOffices")) {
				// Looks up remote offices linked to this task through the task-to-branch-office
				// relation, matched on task ID.
				List roNames = OSDDeploymentUtil.getInstance().getTasksAssociatedRoDetails(new Criteria(Column.getColumn("OSDTaskToBranchOfficeRel", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL));
				int remoteOfficeCount = roNames.size();
				// No linked offices means the task is shown as local office; otherwise the count
				// becomes a clickable span that calls showTaskRo.
				if(remoteOfficeCount == 0) {
					columnProperties.put("VALUE",I18N.getMsg("osd.common.LOCAL_OFFICE"));
				}
				else {
					columnProperties.put("VALUE","<span class='blueTxt cursorPointer' onmouseover=\"javascript:showCustomMessage('"+
							 I18N.getMsg("osd.common.VIEW_MAPPED_REMOTE_OFFICE")+"', this, 'imageAvailable')\" onmouseout=\"hideCustomMessage()\"  onclick='showTaskRo("+taskID+")'>"+remoteOfficeCount+"</span>");
				}
			}
			//TASK CREATED BY
			else if(columnName.equalsIgnoreCase("OSDDeploymentTaskInfo.TASK_CREATED_BY")) {
				String taskCreatedBy = (String) tableContext.getAssociatedPropertyValue("OSDDeploymentTaskInfo.TASK_CREATED_BY");
				// A null or empty creator falls back to the system user constant.
				String value = OSDConstants.DC_SYSTEM_USER;
				if(taskCreatedBy != null && !taskCreatedBy.isEmpty() && !taskCreatedBy.equalsIgnoreCase("")){
					value = taskCreatedBy;
				}
				columnProperties.put("VALUE", value);
			}
		}
		catch(Exception e) {
			// Failures are logged and swallowed, so the cell keeps whatever attributes were set
			// before the error.
			osdLogger.log(Level.WARNING, "Exception in DeploymentTaskColumnTransformer : renderCell",e);
		}
	}
	
	@Override
	public void renderHeader(TransformerContext tableContext) throws Exception {
		try {
			// Only the checkbox column header is changed, matched by its localized display name.
			super.renderHeader(tableContext);
			
			HttpServletRequest request = tableContext.getRequest();
			String isExport = request.getParameter("isExport");
			HashMap headerProperties = tableContext.getRenderedAttributes();
			String displayName = tableContext.getDisplayName();
						
			//CheckBox Column
			if(displayName.equals(I18N.getMsg("osd.common.CHECKBOX_COLUMN"))) {
				// Stays empty in exports and for users without a write role.
				String checkAll="";
				Long technicianID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
				if(isExport == null && (DMUserHandler.isUserInRole(technicianID, "OSD_Deployment_Write") || DMUserHandler.isUserInRole(technicianID, "OSD_Imaging_Write"))) {
					// Select-all is enabled only when at least one task is free to delete;
					// otherwise a disabled box with a hover message is rendered.
					if(OSDDeploymentActionTasks.getInstance().isAnyTaskFreeToDelete()){
						checkAll = "<input type=\"checkbox\" id=\"selectAll\" value=\"SelectAll\" name=\"selectcheckbox\" onclick=\"javascript:selectAllObjects(this.checked)\">";
					}
					else{
						String msg = I18N.getMsg("osd.task.deployment.DEPLOYMENT_ACTIONS_DISABLED");
						checkAll = "<div onmouseover=\"showCustomMessage('"+msg+"',this,'"+msg+"');\" onmouseout=\"hideCustomMessage();\"> <input type=\"checkbox\" id=\"selectAll\" value=\"SelectAll\" name=\"selectcheckbox\" disabled></div>";
					}
				}
				headerProperties.put("VALUE",checkAll);				
			}
		}
		catch(Exception e) {
			osdLogger.log(Level.WARNING, "Exception in DeploymentTaskColumnTransformer : renderHeader",e);
		}
	}
	
	@Override
	protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
		
	    String columnAlias = tableContext.getPropertyName();
	    HttpServletRequest request = tableContext.getRequest();
	    String isExport = request.getParameter("isExport");
	    	
	    if(isExport != null && isExport.equalsIgnoreCase("true") && (columnAlias.equalsIgnoreCase("Action") || columnAlias.equalsIgnoreCase("OSDDeploymentTaskInfo.DEPLOYMENT_TASK_ID") || columnAlias.equalsIgnoreCase("OSDDeploymentTaskInfo.TASK_AUTH_CODE"))){
	    	return false;
	    }
	    if(columnAlias.equalsIgnoreCase("Action")) {
			return (request.isUserInRole("OSD_Deployment_Write") || request.isUserInRole("OSD_Imaging_Write"));
		}
	    return super.checkIfColumnRendererable(tableContext);
	}

}
