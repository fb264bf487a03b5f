/*
 * Serves the deployment audit screens and their background requests as a Struts action. execute
 * reads the actionToCall parameter, runs the license checks, and then dispatches to one of three
 * kinds of result: a page forward, a plain-text or JSON reply written straight to the response, or
 * a stop or delete operation. setDeploymentStatus gathers everything known about one deployment:
 * its details, image, storage location, partition progress, post-deployment results and hardware
 * data. It then either puts these in request attributes for the full audit page or prints them as
 * one JSON object. getDurationString turns an elapsed millisecond count into localized text for
 * both outputs. Exceptions raised inside execute are logged there and end in the osdError forward.
 */
package com.me.osd.webclient.action.deployment;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.osd.server.admin.MacDeploymentSettings;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.DynamicMachineNameUtil;
import com.me.osd.server.util.JSONParser;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDLogUtil;
import com.me.osd.server.util.OSDMETrackUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;
import com.me.osd.server.util.OSDTaskConfigUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.server.util.OSDWebClientUtil;

import java.io.File;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

public class DeploymentAuditAction extends Action{

	/**
	 * Values of the actionToCall parameter that execute switches on; SHOW and
	 * VIEW_DEPLOYMENT_AUDIT are also used as forward names, with a "dcOSD" prefix when the product
	 * is not the standalone OSD product.
	 */
	public static final String SHOW_DEPLOYMENT_AUDIT			= "showDeploymentAudit";	
	public static final String VIEW_DEPLOYMENT_LOG				= "viewDeploymentLog";		
	public static final String VIEW_DEPLOYMENT_AUDIT			= "viewDeploymentAudit";	

	/**
	 * Request parameter and attribute keys. The same IS_LOG_AVAIALBLE key is used both as a
	 * request attribute on the page path and as a JSON key on the polling path of
	 * setDeploymentStatus.
	 */
	public static final String DEPLOYMENT_AUDIT					= "deploymentId";
	public static final String IS_LOG_AVAIALBLE					= "isLogAvailable"; 		
	
     /**
      * Keys under which setDeploymentStatus publishes the imaged machine's manufacturer and model,
      * taken from the image, next to the deployed machine's, taken from the MAC address mapping,
      * so the two can be compared.
      */
     public static final String IMAGED_TARGET_MANUFATURER = "IMAGED_TARGET_MANUFATURER";
     public static final String IMAGED_TARGET_MODEL = "IMAGED_TARGET_MODEL";
     public static final String DEPLOYED_TARGET_MANUFATURER = "DEPLOYED_TARGET_MANUFATURER";
     public static final String DEPLOYED_TARGET_MODEL = "DEPLOYED_TARGET_MODEL";
     /**
      * Shared named logger; execute logs each dispatched action at INFO, and every catch block
      * logs at WARNING here.
      */
     private Logger osdlogger;
     
    public DeploymentAuditAction(){
        osdlogger = Logger.getLogger("OSDLogger");
    }
	
		
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws java.lang.Exception {
		try {
			ActionForward actionforward = null;
			String actionToCall=request.getParameter("actionToCall");
			// The login id is fetched once, before the switch, because several cases need it for
			// their role checks.
			Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
			boolean isOSDProduct = CustomerInfoUtil.isOSDProduct();
			osdlogger.log(Level.INFO, "{0}::execute -> ActionToCall: {1}", new Object[]{"DeploymentAuditAction", actionToCall});
			// Set on the session before dispatch, so it holds for every action, including the JSON
			// and plain-text ones; the page cases then set a request-level selectedTab on top.
			request.getSession().setAttribute("selectedTab", "OSDeployer");
			
			Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
			// The license and trial-message checks run before any action, so their request
			// attributes are present whichever forward is taken.
			OSDUtil.getInstance().licenseCheck(request, customerId);
			OSDUtil.getInstance().trialLicenseMsg(request, customerId);
			
			switch (actionToCall) {

			case SHOW_DEPLOYMENT_AUDIT: {
				// Either read role is enough; a user with neither gets the not-authorized page
				// with the footer suppressed, and the rest of the case is skipped.
				if (!DMUserHandler.isUserInRole(loginId, "OSD_Deployment_Read") && !DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Read")) {
					request.setAttribute("setFooter", "false");
					return mapping.findForward("osdNotAuthorized");
				}				
				OSDWebClientUtil.getInstance().showFeatureRequestMsgBox(request, CustomerInfoUtil.getInstance().getCustomerId());
				request.setAttribute("innerTabComponent", "audit");				
				request.setAttribute("selectedTreeElem", "DeploymentAudit");				
                                // Tells the page whether any deployment is running, so it can
                                // offer the refresh view.
                                request.setAttribute("showRefreshView", OSDDeploymentUtil.getInstance().isDeploymentInProgress());												
				request.setAttribute("roList", OSDDeploymentUtil.getInstance().getDeploymentAssociatedRoDetails());	
				// The roName filter is passed through only when the request supplies it, so the
				// attribute stays unset otherwise.
				if(request.getParameter("roName") != null){
				    request.setAttribute("roName", request.getParameter("roName"));				
				}
				request.setAttribute("module","OSDDeployment"); 
				request.setAttribute("selectedTab", isOSDProduct ? "OSDDeployment" : "OSDeployer");
				// The standalone OSD product and the bundled product use different forward names
				// for the same audit list.
				actionforward = mapping.findForward(isOSDProduct ? SHOW_DEPLOYMENT_AUDIT : "dcOSD"+SHOW_DEPLOYMENT_AUDIT);				
				break;
			}	
			case VIEW_DEPLOYMENT_AUDIT: {
				if (!DMUserHandler.isUserInRole(loginId, "OSD_Deployment_Read") && !DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Read")) {
					request.setAttribute("setFooter", "false");
					return mapping.findForward("osdNotAuthorized");
				}				
				// Page-or-JSON building is delegated; the forward it returns is null when it wrote
				// JSON itself.
				actionforward = setDeploymentStatus(request, response, mapping,isOSDProduct);										
				break;
			}
			case "showDriver" :{
				if (!DMUserHandler.isUserInRole(loginId, "OSD_Deployment_Read") && !DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Read")) {
					request.setAttribute("setFooter", "false");
					return mapping.findForward("osdNotAuthorized");
				}
				// A missing or non-numeric driverID makes Long.valueOf throw, which the outer
				// catch turns into osdError.
				Long driverID = Long.valueOf(request.getParameter("driverID"));		
				// Only the first DeploymentDetails-style row of the driver table is read, so the
				// driver id is expected to match a single row.
				Row driverRow = OSDDeploymentUtil.getInstance().getDriverDetailsDO(driverID).getFirstRow("DeploymentDriverDetails");
			    	request.setAttribute("DRIVER_NAME", driverRow.get("DRIVER_NAME"));
				request.setAttribute("DESCRIPTION", driverRow.get("DESCRIPTION"));
				// The same lookup is called twice, with 1 and with 2, to fill hWareList and
				// compList separately.
				request.setAttribute("hWareList", OSDDeploymentUtil.getInstance().getIDForDriver(driverID,1));	    	
				request.setAttribute("compList", OSDDeploymentUtil.getInstance().getIDForDriver(driverID,2));	    	
				request.setAttribute("selectedTreeElem", "DeploymentAudit");				
				actionforward = mapping.findForward("showDriverDetails");
				break;				
			}
			case "getDeploymentLogFromAgent": {
				
				String deploymentId = request.getParameter("deploymentId");
				// the id becomes part of a file path, so only digits are accepted
				if (deploymentId != null && !deploymentId.matches("\\d*")) {
					return mapping.findForward("osdError");
				}
                // Builds <install
                // path>/logs/osDeployer/deploymentLogs/<deploymentId>/deployment0.log; only the
                // first log file, index 0, is served.
                String logFilePath = (new StringBuilder()).append(OSDUtil.getInstance().getServerInstallationPath()).append(File.separator).append("logs").append(File.separator).append("osDeployer").append(File.separator).append("deploymentLogs").append(File.separator).append(deploymentId).append(File.separator).append("deployment").append(0).append(".log").toString();
				String logString = OSDLogUtil.getInstance().getStringFromFileWritten(logFilePath);
				
				// The body is written directly to the output stream and the forward is null, so
				// Struts renders no page for this case.
				response.addHeader("Content-Type", "application/json");
				response.getOutputStream().write(logString.getBytes("UTF-8"));
				response.getOutputStream().flush();
				actionforward =  null;				
				break;
			}		
			case VIEW_DEPLOYMENT_LOG: {
				// The id is handed to the log view unchanged; the log text itself is fetched later
				// through getDeploymentLogFromAgent.
				request.setAttribute("deploymentId", request.getParameter("deploymentId"));
				request.setAttribute("selectedTreeElem", "DeploymentAudit");								
				actionforward = mapping.findForward(VIEW_DEPLOYMENT_LOG);				
				break;
			}	
			case "isDeploymentInProgress": {										
				// Prints a bare boolean as the whole response body, for client-side polling.
				response.getWriter().print(OSDDeploymentUtil.getInstance().isDeploymentInProgress());						
				break;
			}
			case "isDeploymentInProgressForTemplate": {						
				// A missing or non-numeric templateID throws here and ends in osdError rather than
				// a boolean reply.
				Long templateID = Long.valueOf(request.getParameter("templateID"));				
				response.getWriter().print(OSDDeploymentUtil.getInstance().isDeploymentInProgressForTemplate(templateID));						
				break;
			}
			case "isDeleteAlertEnabled": {					
												
				// The cache value is a tri-state: only an explicit false suppresses the delete
				// alert; both null, meaning never set, and true print true.
				Boolean isDeleteAlertEnabled = (Boolean)ApiFactoryProvider.getCacheAccessAPI().getCache("DEPLOYMENT_STATUS_ALERT_CACHE");				
				if(isDeleteAlertEnabled != null && isDeleteAlertEnabled == false){									
					response.getWriter().print(false);
				}else{								
					response.getWriter().print(true);
				}
				// The writer is closed right after printing, so nothing else can be appended to
				// this reply.
				response.getWriter().close();
				break;
			}	
			case "deleteAudit": {						
				String deploymentIds = request.getParameter("deploymentIds");
				Boolean alertCheckBox = Boolean.parseBoolean(request.getParameter("checkBoxSelected"));
				// Ticking the checkbox stores false in the alert cache, so every later
				// isDeleteAlertEnabled call prints false until that cache entry changes.
				if(alertCheckBox){
					ApiFactoryProvider.getCacheAccessAPI().putCache("DEPLOYMENT_STATUS_ALERT_CACHE", false);
				}
				// Audit rows are deleted before the log files, both using the same raw
				// deploymentIds string from the request; "true" is printed only if neither call
				// throws.
				OSDDeploymentUtil.getInstance().deleteDeploymentAudit(deploymentIds);
				OSDDeploymentUtil.getInstance().deleteDeploymentLogs(deploymentIds);				
				response.getWriter().print("true");
				break;
			}				
			case "stopDeployment": {				
		        // Both parameters must parse as longs, or the request ends in osdError before any
		        // stop is requested.
		        Long depId= Long.parseLong(request.getParameter("deploymentId"));				
		        Long timeStamp = Long.parseLong(request.getParameter("timeStamp"));										
				Boolean stopSuccessful = OSDDeploymentUtil.getInstance().stopDeploymentReq(depId, timeStamp);
				// If the deployment has not ended yet, the loop polls up to 60000 ms in 3000 ms
				// steps, which means at most 20 checks with a 3-second sleep after each miss. An
				// end seen in any check marks the stop as successful even when stopDeploymentReq
				// returned false.
				if (!OSDDeploymentUtil.getInstance().isDeploymentEnded(depId)) {
				    int countDown = 1 * 60 * 1000;
					while (countDown > 0) {
						if (OSDDeploymentUtil.getInstance().isDeploymentEnded(depId)) {
							countDown = 0;
							stopSuccessful = true;
						} else {
							countDown -= 3 * 1000;
							// The sleep blocks this request thread, so a stop that never ends
							// holds the HTTP call for about a minute before replying.
							Thread.sleep(3000);
						}
					}
				} else {
					stopSuccessful = true;
				}				
				// The event log and the tracking listener are updated only for a successful stop,
				// and the event argument is the MAC address looked up from the deployment's
				// MAC_ADDRESS_ID.
				if(stopSuccessful){
					String i18nKey = "osd.audit.deployment.DEPLOYMENT_STOP_EVENT";	
                                        Long macAddressId = Long.parseLong(OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(depId).getFirstValue("DeploymentDetails", "MAC_ADDRESS_ID").toString());    
                                        String macAddress = OSDUtil.getInstance().getMACAddressFromId(macAddressId);
					Object i18nArgs = macAddress;
					DCEventLogUtil.getInstance().addEvent(10052, SYMClientUtil.getCurrentlyLoggedInUserName(request), null, i18nKey, i18nArgs, false);					
					OSDMETrackUtil.getInstance().invokeDeploymentStopMETrackListener("DEPLOYMENT_STOP");				
				}				
				// Prints the final true or false as the response body.
				response.getWriter().print(stopSuccessful);				
				break;
			}		
			case "forceStopDeployment": {
		        // Unlike stopDeployment, this does not wait or check for the end. It stops the
		        // deployment, fires the force-stop listener, logs the event and always prints true
		        // unless a call throws.
		        Long dpId= Long.parseLong(request.getParameter("deploymentId"));
				OSDDeploymentUtil.getInstance().stopDeployment(dpId);
				OSDMETrackUtil.getInstance().invokeDeploymentStopMETrackListener("DEPLOYMENT_FORCE_STOP");
				String i18nKey = "osd.audit.deployment.DEPLOYMENT_STOP_EVENT";			
                                Long macAddressId = Long.parseLong(OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(dpId).getFirstValue("DeploymentDetails", "MAC_ADDRESS_ID").toString());
                                String macAddress = OSDUtil.getInstance().getMACAddressFromId(macAddressId);
				Object i18nArgs = macAddress;
				DCEventLogUtil.getInstance().addEvent(10052, SYMClientUtil.getCurrentlyLoggedInUserName(request), null, i18nKey, i18nArgs, false);					
				response.getWriter().print(true);				
				break;
			}			
			default: {
				// Any unknown non-null actionToCall goes to the error page.
				actionforward = mapping.findForward("osdError");
				break;
			}
		}
		return actionforward;			
       }  
		catch (final Exception exp) {
			osdlogger.log(Level.WARNING, "Exception while showing Deployment Audit tab...",exp);
			return mapping.findForward("osdError");
		}
	}
	
	
	/**
	 * Collects one deployment's audit data identified by the auditID parameter. The isF parameter
	 * picks the output: true fills request attributes and returns the audit page forward; false or
	 * absent prints a JSON object and returns null. Exceptions are logged and rethrown, so
	 * execute's catch sends them to osdError.
	 */
	private ActionForward setDeploymentStatus(final HttpServletRequest request, final HttpServletResponse response, final ActionMapping mapping,boolean isOSDProduct) throws Exception {
		try{

			final Long deploymentID	= Long.valueOf(request.getParameter("auditID"));
			// Boolean.valueOf yields false for a missing parameter, so requests without isF get
			// the JSON reply.
			final Boolean isF = Boolean.valueOf(request.getParameter("isF"));
			// Day boundaries used below to label the start time as today or yesterday.
			final Long todayStart		= (Long)Utils.getStartAndEndDates("today").get("startDate");
			final Long yesterdayStart	= (Long)Utils.getStartAndEndDates("yesterday").get("startDate");
			String kbUrl = "";
			String timeStr = "";

			DataObject detailsDO	= OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(deploymentID);
			Row branchOfficeRelRow = null;
			if(detailsDO.containsTable("DeploymentToBranchOfficeRel")){
			    branchOfficeRelRow = detailsDO.getFirstRow("DeploymentToBranchOfficeRel");
			}
			// A deployment with no branch-office relation row is treated as office id 1; only
			// other ids trigger the replicated-storage lookup below.
			final Long remoteOfficeId = branchOfficeRelRow == null ? 1L : (Long)branchOfficeRelRow.get("BRANCH_OFFICE_ID");
			final Long deploymentStatus	= Long.valueOf(detailsDO.getFirstValue("DeploymentDetails", "DEPLOYMENT_STATUS").toString());
			final Long initTime = (Long) detailsDO.getFirstValue("DeploymentDetails", "START_TIME");
			final Long completedTime = (Long) detailsDO.getFirstValue("DeploymentDetails", "COMPLETED_TIME");
			// A knowledge-base link is looked up only when the status is 0 and an error-code row
			// exists; otherwise kbUrl stays empty and adds nothing when appended to REMARKS.
			if(deploymentStatus == 0L && detailsDO.containsTable("DeploymentErrorCode")){
				int errorCode = Integer.parseInt(detailsDO.getFirstValue("DeploymentErrorCode","SYSTEM_ERROR_CODE").toString());
				kbUrl = OSDUtil.getInstance().getReadKBForErrorCode(errorCode);
			}

			// For example, a start after today's first instant becomes "<Today>, 09:15 AM". A
			// start between yesterday's first instant and today's becomes "<Yesterday>, 09:15 AM".
			// Anything older uses the full event-time format.
			if (initTime > todayStart) {
				timeStr = I18N.getMsg("osd.common.TODAY") + ", " + Utils.getTime(initTime, "hh:mm a");
			}	
			else if (initTime > yesterdayStart) {
				timeStr = I18N.getMsg("osd.common.YESTERDAY")+ ", " + Utils.getTime(initTime, "hh:mm a");
			}	
			else {
				timeStr = Utils.getEventTime(initTime);
			}		
			// A missing or negative completion time means the deployment is treated as still
			// running, so the duration is measured up to now. For example, a start 90000 ms ago
			// with no completion gives 90000.
			Long duration = (completedTime == null || completedTime < 0) ? (System.currentTimeMillis() - initTime) : completedTime-initTime;
			DataObject progressDO	= OSDDeploymentUtil.getInstance().getDeploymentInProgressDO(deploymentID);
			JSONObject auditDetailsJSON = OSDDeploymentUtil.getInstance().getDeploymentDetailsJSON(detailsDO, kbUrl);
			// The template id comes from the details JSON built just above, so
			// getDeploymentDetailsJSON must include TEMPLATE_ID or this cast fails.
			Criteria templateCri = new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), (Long) auditDetailsJSON.get("TEMPLATE_ID"), QueryConstants.EQUAL);
			DataObject templateDO = OSDDeploymentUtil.getInstance().getDeploymentTemplateDO(templateCri);
			Long imageID = Long.valueOf(templateDO.getFirstValue("DeploymentTemplate", "IMAGE_ID").toString());
			Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"),imageID,QueryConstants.EQUAL);
			DataObject imageDO = OSDImagingUtil.getInstance().getCompleteImageDO(imageCriteria);  
                        // By default the image's own location is shown. For a remote office, a
                        // replication row for the image with REPLICATION_STATUS 1 replaces it with
                        // that row's share repository; with no such row the default stays.
                        long storageLocation = (Long)imageDO.getFirstValue("ImageDetails", "IMAGE_LOCATION_ID"); 
                        if (remoteOfficeId != 1L) {                      
		          Criteria imageReplicationCriteria = new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_ID"),imageID,QueryConstants.EQUAL);
		          imageReplicationCriteria = imageReplicationCriteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"),1,QueryConstants.EQUAL));
		          DataObject imageReplicationDO = OSDRemoteOfficeUtil.getInstance().getImageReplicationDO(imageReplicationCriteria); 
		          if(!imageReplicationDO.isEmpty()) {
		              storageLocation = (Long)imageReplicationDO.getFirstValue("ImageReplicationDetails", "SHARE_REPOSITORY_ID");
		          }
                        }
			// Set first from the deployment; a non-empty MAC-specific name in the override branch
			// below replaces it.
			request.setAttribute("computerNameAssigned", DynamicMachineNameUtil.getInstance().getComputerName(deploymentID));	
			JSONObject postDeploymentDetails = OSDDeploymentUtil.getInstance().getPostDeploymentSettingsForTemplate((Long) auditDetailsJSON.get("TEMPLATE_ID"), imageDO);			
			int templateOverride = OSDDeploymentUtil.getInstance().getSettingPref((Long) auditDetailsJSON.get("TEMPLATE_ID"));
			String macAddrID = detailsDO.getFirstValue("DeploymentDetails", "MAC_ADDRESS_ID").toString();

			// When the template setting preference is 1, user accounts, domain and computer name
			// are taken from the per-MAC settings and merged into the post-deployment details. The
			// full-page branch later sets PDUserManagement, PDDomainChange and
			// PDComputerNameChange again, so those later values are the ones the page receives.
			if (templateOverride == 1) {
				JSONArray userAccount = OSDDeploymentUtil.getInstance().getUserAccountsForTemplate(Long.valueOf(Long.parseLong(macAddrID)));
				if (userAccount.length() > 0) {
					postDeploymentDetails.put("UserAccounts", userAccount);
					request.setAttribute("PDUserManagement", JSONParser.getInstance().parseJson(OSDDeploymentUtil.getInstance().getPDUserChangeJSON(deploymentID), new Hashtable<>()));
				}
				String domainName = MacDeploymentSettings.getInstance().getSettingDomainName(Long.parseLong(macAddrID));
				// A null or empty per-MAC domain leaves MachineSettings out of the post-deployment
				// details.
				if (domainName != null && !domainName.isEmpty()) {
					JSONObject machineSettingsObj = OSDDeploymentUtil.getInstance().getMachineSettingsForTemplate(null, imageDO, domainName);
					if (machineSettingsObj.length() > 0) {
						postDeploymentDetails.put("MachineSettings", machineSettingsObj);
						request.setAttribute("PDDomainChange", JSONParser.getInstance().parseJson(OSDDeploymentUtil.getInstance().getPDDomainChangeJSON(deploymentID), new Hashtable<>()));
					}
				}
				String computerName = DynamicMachineNameUtil.getInstance().getMACComputerName(Long.parseLong(macAddrID));
				if(!computerName.equals("")) {
				    request.setAttribute("computerNameAssigned", computerName);
				    request.setAttribute("PDComputerNameChange", JSONParser.getInstance().parseJson(OSDDeploymentUtil.getInstance().getPDComputerChangeJSON(deploymentID), new Hashtable<>()));
				}
			}

			// First pass: builds one JSON object per image partition, keyed by PARTITION_ID as a
			// string, holding its static layout data.
			Iterator rows = progressDO.getRows("ImagePartitions");
			JSONObject partitionsJSON = new JSONObject();
			while (rows.hasNext()) {           	
                Row row = (Row) rows.next();
                JSONObject partitionDetailsJSON = new JSONObject();
                partitionDetailsJSON.put("PARTITION_CAPACITY", row.get("PARTITION_CAPACITY"));
                partitionDetailsJSON.put("PARTITION_USED_SPACE", row.get("PARTITION_USED_SPACE"));
                partitionDetailsJSON.put("PARTITION_LETTER", row.get("PARTITION_LETTER"));
                partitionDetailsJSON.put("PARTITION_FILE_TYPE", row.get("PARTITION_FILE_TYPE"));
                partitionDetailsJSON.put("PARTITION_NAME", row.get("PARTITION_NAME"));
                partitionDetailsJSON.put("PARTITION_TYPE", row.get("PARTITION_TYPE"));
                partitionDetailsJSON.put("IS_ENCRYPTED", row.get("IS_ENCRYPTED"));
                partitionsJSON.put(String.valueOf(row.get("PARTITION_ID")), partitionDetailsJSON);
			}
			// Second pass: progress rows are merged into the partition objects. Every partition id
			// other than -1 must already exist from the first pass, because JSONObject.get throws
			// for a missing key and the whole request then ends in osdError.
			rows = progressDO.getRows("DeploymentInProgress");

			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				JSONObject partitionDetails;

				String partitionID = String.valueOf(row.get("PARTITION_ID"));

				// -1 marks progress that covers the whole deployment rather than one partition
				if (partitionID.equalsIgnoreCase("-1")) {
					// Each -1 row puts a fresh empty object under ALL_DEPLOYMENT, so if several
					// such rows exist, only the last one's progress values remain.
					partitionsJSON.put("ALL_DEPLOYMENT",new JSONObject());
					partitionDetails = (JSONObject)partitionsJSON.get("ALL_DEPLOYMENT");
				}
				else {
					partitionDetails = (JSONObject)partitionsJSON.get(partitionID);
				}
				partitionDetails.put("COMPLETED_PERCENT", row.get("COMPLETED_PERCENT"));
				partitionDetails.put("COMPLETED_SIZE", row.get("COMPLETED_SIZE"));
				partitionDetails.put("ESTIMATED_TIME", row.get("ESTIMATED_TIME"));
				partitionDetails.put("TOTAL_SIZE", row.get("TOTAL_SIZE"));
				partitionDetails.put("SPEED", row.get("SPEED"));
			}
			
                        // Stay empty strings when the MAC address has no computer mapping, so both
                        // outputs still carry the keys.
                        String manufacturer = "";
                        String model = "";
                        String deploymentType = "";
			
                        Criteria computerDetailsCriteria = new Criteria(Column.getColumn("MacAddrComputerMapping", "MAC_ADDRESS_ID"), macAddrID, QueryConstants.EQUAL);
			DataObject computerDetailsDO = OSDUtil.getInstance().getPersistence().get("MacAddrComputerMapping", computerDetailsCriteria);
			if(!computerDetailsDO.isEmpty()) {
			    // Manufacturer and model names are resolved through their own tables from the ids
			    // on the mapping row; each lookup expects a matching row.
			    computerDetailsCriteria  = new Criteria(Column.getColumn("Manufacturer","MANUFACTURER_ID"),computerDetailsDO.getFirstValue("MacAddrComputerMapping", "MANUFACTURER_ID"),QueryConstants.EQUAL);
			    manufacturer = OSDUtil.getInstance().getPersistence().get("Manufacturer", computerDetailsCriteria).getFirstValue("Manufacturer","MANUFACTURER_NAME").toString();
			    
		            computerDetailsCriteria  = new Criteria(Column.getColumn("Model","MODEL_ID"),computerDetailsDO.getFirstValue("MacAddrComputerMapping", "MODEL_ID"),QueryConstants.EQUAL);		            
		            model = OSDUtil.getInstance().getPersistence().get("Model", computerDetailsCriteria).getFirstValue("Model","MODEL_NAME").toString();
			}
			DataObject taskAuditDO = OSDUtil.getInstance().getPersistence().get("OSDTaskToAuditMapping", new Criteria(Column.getColumn("OSDTaskToAuditMapping", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL));
			// No task mapping means the deployment was started by hand; a mapping makes it
			// scheduled unless its current execution qualifies as a live task.
			if(taskAuditDO == null || taskAuditDO.isEmpty()) {
			    deploymentType = I18N.getMsg("osd.deployment.type.MANUAL_DEPLOYMENT");
			}
			else {
				Long taskStatusId = Long.parseLong(taskAuditDO.getFirstValue("OSDTaskToAuditMapping", "TASK_STATUS_ID").toString());
				Criteria taskStatusCrit = new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "TASK_STATUS_ID"), taskStatusId, QueryConstants.EQUAL);
				taskStatusCrit = taskStatusCrit.and(Column.getColumn("OSDDeploymentTaskStatus", "CURRENT_EXECUTION"), true, QueryConstants.EQUAL);
				DataObject taskStatusDO = OSDTaskConfigUtil.getInstance().getDeploymentTaskStatusDO(taskStatusCrit);
				deploymentType = I18N.getMsg("osd.deployment.type.SCHEDULED_DEPLOYMENT");
				// a completion time of -3 marks a live task
				if(!taskStatusDO.isEmpty() && (Long.parseLong(taskStatusDO.getFirstValue("OSDDeploymentTaskStatus", "TASK_COMPLETED_AT").toString())) == -3L) {
					deploymentType = I18N.getMsg("osd.task.persistent.LIVE_TASK");
				}
			}

			// Full-page path: the JSON objects are converted through JSONParser into Hashtable
			// form before being stored as request attributes.
			if(isF){
				request.setAttribute("DeploymentInProgress", JSONParser.getInstance().parseJson(partitionsJSON, new Hashtable<>()));
				request.setAttribute("DeploymentDetails", JSONParser.getInstance().parseJson(auditDetailsJSON, new Hashtable<>()));				
				request.setAttribute("PostDeploymentActions", JSONParser.getInstance().parseJson(postDeploymentDetails, new Hashtable<>()));				
				request.setAttribute("CAPTURED_OS",imageDO.getFirstValue("ImageDetails", "CAPTURED_OS"));				
				request.setAttribute("IMAGE_SIZE",imageDO.getFirstValue("ImageDetails", "IMAGE_SIZE"));
				request.setAttribute("STORAGE_LOCATION", OSDShareRepository.getInstance().getStorageLocation(storageLocation));				
				request.setAttribute("PDSIDChange", JSONParser.getInstance().parseJson(OSDDeploymentUtil.getInstance().getPDSIDChangeJSON(deploymentID), new Hashtable<>()));								
                request.setAttribute("PDComputerNameChange", JSONParser.getInstance().parseJson(OSDDeploymentUtil.getInstance().getPDComputerChangeJSON(deploymentID), new Hashtable<>()));	
                request.setAttribute("PDDomainChange", JSONParser.getInstance().parseJson(OSDDeploymentUtil.getInstance().getPDDomainChangeJSON(deploymentID), new Hashtable<>()));								
				request.setAttribute("PDDomainOUManagement", JSONParser.getInstance().parseJson(OSDDeploymentUtil.getInstance().getPDDomainOUJSON(deploymentID), new Hashtable<>()));								
				request.setAttribute("PDDriverInProgress", JSONParser.getInstance().parseJson(OSDDeploymentUtil.getInstance().getPDDriverStatusJSON(deploymentID), new Hashtable<>()));				
				request.setAttribute("PDUserManagement", JSONParser.getInstance().parseJson(OSDDeploymentUtil.getInstance().getPDUserChangeJSON(deploymentID), new Hashtable<>()));				
				request.setAttribute("PDDomainUserManagement", JSONParser.getInstance().parseJson(OSDDeploymentUtil.getInstance().getPDDomainUserChangeJSON(deploymentID), new Hashtable<>()));				
				request.setAttribute("PDPackageManagement", JSONParser.getInstance().parseJson(OSDDeploymentUtil.getInstance().getPDPackageInstallationJSON(deploymentID), new Hashtable<>()));																	
				request.setAttribute("DEPLOYMENT_ID", deploymentID);
				request.setAttribute("START_TIME", timeStr);
				request.setAttribute("COMPLETED_TIME", completedTime);	
				request.setAttribute("INITIATED_TIME", initTime);
				// REMARKS is the stored remark text with the knowledge-base link, if any, appended
				// directly after it.
				request.setAttribute("REMARKS", detailsDO.getFirstValue("DeploymentDetails", "REMARKS")+kbUrl);
				request.setAttribute(IS_LOG_AVAIALBLE, OSDLogUtil.getInstance().isDeploymentLogAvailable(deploymentID));
				request.setAttribute("Duration", getDurationString(duration));
				request.setAttribute("deploymentType", deploymentType);
				request.setAttribute("serviceTag", detailsDO.getFirstValue("DeploymentDetails", "SERIAL_NUMBER"));
				request.setAttribute("ramSize", detailsDO.getFirstValue("DeploymentDetails", "RAM_SIZE"));
                request.setAttribute(IMAGED_TARGET_MANUFATURER, imageDO.getFirstValue("Manufacturer", "MANUFACTURER_NAME"));
                request.setAttribute(IMAGED_TARGET_MODEL, imageDO.getFirstValue("Model", "MODEL_NAME"));
                request.setAttribute(DEPLOYED_TARGET_MANUFATURER, manufacturer);
                request.setAttribute(DEPLOYED_TARGET_MODEL, model);
                request.setAttribute("BIOS_MODE", detailsDO.getFirstValue("DeploymentDetails", "BIOS_MODE"));
                request.setAttribute("IMAGED_BIOS_MODE", imageDO.getFirstValue("ImageDetails", "BIOS_MODE"));
                request.setAttribute("HARD_DISK_SIZE", detailsDO.getFirstValue("DeploymentDetails", "HARD_DISK_SIZE"));
                // The image's disk size is converted to a long from its string form, so a missing
                // value throws here and the page is not shown.
                request.setAttribute("IMAGED_HARD_DISK_SIZE", Long.parseLong(imageDO.getFirstValue("ImageDetails", "HARD_DISK_SIZE").toString()));
                // Both drive types are resolved to display names by looking up the stored ids; a
                // null id or an unmatched lookup throws.
                request.setAttribute("DISK_DRIVE_TYPE", OSDUtil.getInstance().getDiskDriveType((Long) detailsDO.getFirstValue("DeploymentDetails", "DISK_DRIVE_TYPE")).getFirstValue("DiskDriveType","DISK_DRIVE_NAME").toString());
                request.setAttribute("IMAGED_DISK_DRIVE_TYPE", OSDUtil.getInstance().getDiskDriveType((Long) imageDO.getFirstValue("ImageDetails", "DISK_DRIVE_TYPE")).getFirstValue("DiskDriveType","DISK_DRIVE_NAME").toString());
                request.setAttribute("SECURED_BOOT_MODE", detailsDO.getFirstValue("DeploymentDetails", "SECURE_BOOT"));
                request.setAttribute("IMAGED_SECURED_BOOT_MODE", imageDO.getFirstValue("ImageDetails", "SECURE_BOOT"));
                request.setAttribute("DISK_STYLE", detailsDO.getFirstValue("DeploymentDetails", "DISK_STYLE"));
                request.setAttribute("IMAGED_DISK_STYLE", imageDO.getFirstValue("ImageDetails", "DISK_STYLE"));
                // The image's OS architecture is mapped to a localized label: the 64-bit constant
                // gives the AMD64 label, the 32-bit constant the x86 label, and any other value
                // "--".
                int imageArchitecture = Integer.parseInt(imageDO.getFirstValue("OSDResource", "OS_ARCHITECTURE").toString());
                if(imageArchitecture == OSDConstants.OS_ARCHITECTURE_64) {
                    request.setAttribute("IMAGED_ARCHITECTURE", I18N.getMsg("osd.media.common.AMD_64"));
                } else if(imageArchitecture == OSDConstants.OS_ARCHITECTURE_32) {
                    request.setAttribute("IMAGED_ARCHITECTURE", I18N.getMsg("osd.media.common.X_86"));
                } else {
                    request.setAttribute("IMAGED_ARCHITECTURE", "--");
                }
				request.setAttribute("ARCHITECTURE", OSDUtil.getInstance().getProcessorArchitecture((Integer) detailsDO.getFirstValue("DeploymentDetails", "PROCESSOR_ARCHITECTURE")));
				request.setAttribute("selectedTreeElem", "DeploymentAudit");								
				request.setAttribute("module","OSDDeployment");   
				request.setAttribute("selectedTab", isOSDProduct ? "OSDDeployment" : "OSDeployer");
				return mapping.findForward(isOSDProduct ? VIEW_DEPLOYMENT_AUDIT : "dcOSD"+VIEW_DEPLOYMENT_AUDIT);				
			}
			else{
				// JSON path: the objects are embedded as they are rather than converted. This
				// reply carries fewer keys than the page path; for example, the imaged BIOS mode,
				// disk style and architecture fields are not included.
				final PrintWriter out	= response.getWriter();
				response.setContentType("application/json");
				JSONObject progressJSON = new JSONObject();
				progressJSON.put("DeploymentInProgress", partitionsJSON);
				progressJSON.put("DeploymentDetails", auditDetailsJSON);					
				progressJSON.put("PostDeploymentActions", postDeploymentDetails);					
				progressJSON.put("CAPTURED_OS",imageDO.getFirstValue("ImageDetails", "CAPTURED_OS"));			
				progressJSON.put("IMAGE_SIZE",imageDO.getFirstValue("ImageDetails", "IMAGE_SIZE"));
				progressJSON.put("STORAGE_LOCATION", OSDShareRepository.getInstance().getStorageLocation(Long.valueOf(storageLocation)));				
				progressJSON.put("PDSIDChange", OSDDeploymentUtil.getInstance().getPDSIDChangeJSON(deploymentID));				
                progressJSON.put("PDComputerNameChange", OSDDeploymentUtil.getInstance().getPDComputerChangeJSON(deploymentID));
                progressJSON.put("PDDomainChange", OSDDeploymentUtil.getInstance().getPDDomainChangeJSON(deploymentID));				
				progressJSON.put("PDDriverInProgress", OSDDeploymentUtil.getInstance().getPDDriverStatusJSON(deploymentID));	
				progressJSON.put("PDUserManagement", OSDDeploymentUtil.getInstance().getPDUserChangeJSON(deploymentID));
				progressJSON.put("PDDomainOUManagement", OSDDeploymentUtil.getInstance().getPDDomainOUJSON(deploymentID));
				progressJSON.put("PDDomainUserManagement", OSDDeploymentUtil.getInstance().getPDDomainUserChangeJSON(deploymentID));
				progressJSON.put("PDPackageManagement", OSDDeploymentUtil.getInstance().getPDPackageInstallationJSON(deploymentID));								
				progressJSON.put("DEPLOYMENT_ID", deploymentID);
				progressJSON.put("START_TIME", timeStr);
				progressJSON.put("COMPLETED_TIME", completedTime);
				progressJSON.put("INITIATED_TIME", initTime);
				progressJSON.put("REMARKS", detailsDO.getFirstValue("DeploymentDetails", "REMARKS")+kbUrl);
                progressJSON.put(IS_LOG_AVAIALBLE, OSDLogUtil.getInstance().isDeploymentLogAvailable(deploymentID));
				progressJSON.put("Duration", getDurationString(duration));
                 progressJSON.put(IMAGED_TARGET_MANUFATURER, imageDO.getFirstValue("Manufacturer", "MANUFACTURER_NAME"));
                 progressJSON.put(IMAGED_TARGET_MODEL, imageDO.getFirstValue("Model", "MODEL_NAME"));
                 progressJSON.put(DEPLOYED_TARGET_MANUFATURER, manufacturer);
                 progressJSON.put(DEPLOYED_TARGET_MODEL, model);
                 progressJSON.put("BIOS_MODE", detailsDO.getFirstValue("DeploymentDetails", "BIOS_MODE"));
                 progressJSON.put("HARD_DISK_SIZE", detailsDO.getFirstValue("DeploymentDetails", "HARD_DISK_SIZE"));
                 progressJSON.put("DISK_DRIVE_TYPE", OSDUtil.getInstance().getDiskDriveType((Long) detailsDO.getFirstValue("DeploymentDetails", "DISK_DRIVE_TYPE")).getFirstValue("DiskDriveType","DISK_DRIVE_NAME").toString());
                 progressJSON.put("SECURE_BOOT", detailsDO.getFirstValue("DeploymentDetails", "SECURE_BOOT"));
				// Printed straight to the writer; the method then returns null, so no forward is
				// rendered.
				out.print(progressJSON);			
			}
		}			
		catch(Exception ex){
			osdlogger.log(Level.WARNING, "Exception setDeploymentStatus : ",ex);
			throw ex;
		}
		return null;
	}

	/**
	 * Builds a localized duration from milliseconds. For example, 125000 ms gives mins = 2 and
	 * secs = 5, which yields "2 <MINUTES> 5 <SECONDS> " with a trailing space. Any exception is
	 * logged and whatever text was built so far is returned.
	 */
	private String getDurationString(Long duration) throws Exception {
		String durationStr = "";
		try {
			long days = duration / (24*60*60*1000);
			long hours = duration / (60*60*1000);			    
			// Minutes and seconds are reduced modulo 60, so only the remainder within the hour or
			// minute is shown.
			long mins = (duration / (60*1000)) % 60;
			long secs = (duration / 1000) % 60;			

			// Plural and singular labels are chosen by count; zero days adds nothing.
			if (days > 1) {
				durationStr += days +" "+ I18N.getMsg("osd.common.DAYS") +" ";
			}
			else if (days == 1) {
				durationStr += days +" "+ I18N.getMsg("osd.common.DAY") +" ";
			}

			if (hours > 0) {
				if(hours == 1) {					
					durationStr = hours +" "+ I18N.getMsg("osd.common.HOUR") +" ";
				}else {
					durationStr = hours +" "+ I18N.getMsg("osd.common.HOURS") +" ";
				}
			}

			// Exactly one minute uses the singular label; seconds always use the plural label.
			if (mins > 1) {
				durationStr += mins +" "+ I18N.getMsg("osd.common.MINUTES") +" ";
			}
			else if (mins == 1) {
				durationStr += mins +" "+ I18N.getMsg("osd.common.MINUTE") +" ";
			}
			if (secs > 0) {
				durationStr += secs +" "+ I18N.getMsg("osd.common.SECONDS") +" ";
			}
			// A duration under one second leaves the text empty, so it falls back to "0 <SECOND>"
			// without a trailing space.
			if(durationStr.isEmpty()) {
				durationStr = '0' +" "+ I18N.getMsg("osd.common.SECOND") ;
			}
		}
		catch(Exception ex){
			osdlogger.log(Level.WARNING, "Exception getDurationString : ", ex);

		}
		return durationStr;
	}	
}
