/*
 * Serves the web requests for OS deployment tasks, dispatching on the actionToCall parameter to
 * list, create, view, modify, clone, start, stop, pause and delete tasks and to manage their
 * targets and Wake-on-LAN settings. Page branches fill request attributes and return a Struts
 * forward, choosing between an OSD-product view and a "dcOSD"-prefixed view by
 * CustomerInfoUtil.isOSDProduct(). AJAX branches write plain text or JSON straight to the response
 * writer and return null, so Struts renders nothing further. The class keeps no per-request state
 * of its own; task data lives behind the OSD utility singletons it calls. An exception thrown in
 * any branch is logged and turned into the "osdError" forward.
 */
package com.me.osd.webclient.action.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.devicemanagement.onpremise.server.scheduler.SchedulerProviderImpl;
import com.me.osd.server.admin.OSDDeploymentActionTasks;
import com.me.osd.server.util.JSONParser;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDPEMediaUtil;
import com.me.osd.server.util.OSDTaskConfigUtil;
import com.me.osd.server.util.OSDTaskProcessUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.server.util.OSDWebClientUtil;
import com.me.osd.server.wol.WakeOnLAN;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

/**
 * One Struts action for the whole deployment-task screen; the branch taken depends only on the
 * actionToCall parameter, compared case-insensitively.
 */
public class DeploymentTaskAction extends Action{
    /**
     * Shared by all requests; write-type actions log their action name here at INFO, and the outer
     * catch logs exceptions here too.
     */
    private Logger osdLogger = Logger.getLogger("OSDLogger");
    /**
     * Returns a forward for page branches and null for branches that have already written their
     * reply to the response. Permission checks accept either the Deployment or the Imaging role of
     * the needed kind (Read for viewing, Write for changes); a user holding neither gets the
     * "osdNotAuthorized" forward with setFooter set to "false". Branches with no role check run
     * for any caller that reaches this action.
     */
    public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception{
        try {
            String actionToCall = request.getParameter("actionToCall").trim();
            // Looked up once and reused by every role check below.
            Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            // Decides later which of each pair of forwards is used, e.g. "listTasks" versus
            // "dcOSDlistTasks".
            boolean isOSDProduct = CustomerInfoUtil.isOSDProduct();
            // Defaults for the navigation highlight; several branches overwrite selectedTab and
            // selectedTreeElem further down.
            request.setAttribute("selectedTab", "OSDeployer");
            request.setAttribute("selectedTreeElem", "dTask");
            if(actionToCall == null) {
                return null; //No I18N
            }
            else if(actionToCall.equalsIgnoreCase("Listasks") || actionToCall.equalsIgnoreCase("ListLiveTasks")){ //No I18N
                if (!DMUserHandler.isUserInRole(loginID, "OSD_Deployment_Read") && !DMUserHandler.isUserInRole(loginID, "OSD_Imaging_Read")) {
                    request.setAttribute("setFooter", "false");
                    return mapping.findForward("osdNotAuthorized");
                }
                Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
                // True only for the ListLiveTasks spelling; passed to isTaskCreatedCheck so the
                // empty-state check looks at the matching kind of task.
                Boolean perpetualTask = actionToCall.equalsIgnoreCase("ListLiveTasks");
                request.setAttribute("isLiveTask", perpetualTask);
                if(perpetualTask){
                    request.setAttribute("selectedTreeElem", "dAlwaysTask");
                }
                // Both checks are computed once and used twice: as plain request attributes and
                // inside the emptyState table built below.
                boolean isDeploymentTaskCreated = OSDTaskConfigUtil.getInstance().isTaskCreatedCheck(perpetualTask);
                boolean isTemplateCreated = OSDTaskConfigUtil.getInstance().isTemplateCreatedCheck();
                // Each of these helpers writes its own attributes (license, trial, feature
                // request, domain credential, template and media messages) onto the request for
                // the page to show.
                OSDUtil.getInstance().licenseCheck(request, customerID);
                OSDUtil.getInstance().trialLicenseMsg(request, customerID);
                OSDWebClientUtil.getInstance().showFeatureRequestMsgBox(request, customerID);
                OSDWebClientUtil.getInstance().showDomainsWithoutCredentialMsgBox(request, customerID);
                OSDUtil.getInstance().enableDisableNoTemplateCreatedMsg(request, customerID);
                OSDUtil.getInstance().mediaCreatedCheck(request, customerID);
                request.setAttribute("taskCreated",isDeploymentTaskCreated); //No I18N
                request.setAttribute("templateCreated",isTemplateCreated); //No I18N
                // When the list is opened from a template, the single templateIDs value is parsed
                // as one Long to look up the template's display name, and the tree highlight moves
                // to DeploymentTemplate.
                if(request.getParameter("templateIDs") != null){
                    request.setAttribute("templateIDs",request.getParameter("templateIDs")); //No I18N
                    request.setAttribute("backToTemplates", true);
                    request.setAttribute("templateName", OSDDeploymentUtil.getInstance().getTemplateName(Long.parseLong(request.getParameter("templateIDs").trim())).trim());
                    request.setAttribute("selectedTreeElem", "DeploymentTemplate");
                }
                // An explicit templateName parameter is applied after the lookup above, so it
                // replaces the looked-up name when both are sent.
                if(request.getParameter("templateName") != null) {
                    request.setAttribute("templateName",request.getParameter("templateName")); //No I18N
                }
                String trackingCode = ProductUrlLoader.getInstance().getValue("trackingcode");
                request.setAttribute("trackingCode", trackingCode); //No I18N
                request.setAttribute("innerTabComponent","task");
                // True when at least one task is awaiting a connection or at least one is still
                // waiting for its schedule.
                request.setAttribute("showBootInfo", OSDDeploymentUtil.getInstance().anyTaskAwaitingConn() || OSDTaskConfigUtil.getInstance().isAnyTaskWaitingForSchedule());
                String noHowTo = request.getParameter("noHowTo");
                // The page always gets a noHowTo attribute: Boolean false when the parameter is
                // absent, otherwise the raw parameter string.
                if(noHowTo==null){
                    request.setAttribute("noHowTo",false);
                }else{
                    request.setAttribute("noHowTo",noHowTo);
                }
                // The getting-started status is added only when no task info row has COMMITTED
                // equal to 0.
                if(OSDTaskConfigUtil.getInstance().getTaskInfoDetails(new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), 0, QueryConstants.EQUAL)).isEmpty())
                { //No I18N
                    request.setAttribute("gettingStarted", OSDWebClientUtil.getInstance().getModuleGettingStartedStatus("OSDDeploymentTaskInfo"));
                }
                // Passing null asks for the RO details of all tasks rather than one task.
                request.setAttribute("taskRoList", OSDDeploymentUtil.getInstance().getTasksAssociatedRoDetails(null));
                if(request.getParameter("taskRoName") != null) {
                    request.setAttribute("taskRoName",request.getParameter("taskRoName")); //No I18N
                }
                // Raw Hashtable that the page reads as one object: taskCreated and templateCreated
                // repeat the checks above, and mediaCreated holds the isEmpty() result of the
                // media query.
                Hashtable deploymentTaskEmptyStateProperties = new Hashtable();
                deploymentTaskEmptyStateProperties.put("taskCreated", isDeploymentTaskCreated);
                deploymentTaskEmptyStateProperties.put("templateCreated", isTemplateCreated);
                // True when no PEMediaDetails row has any of the four listed MEDIA_STATUS values,
                // false when at least one does.
                deploymentTaskEmptyStateProperties.put("mediaCreated", OSDPEMediaUtil.getInstance().getMediaCreationDO(new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), new Integer[]{2, 5, 9, -2}, QueryConstants.IN)).isEmpty());
                request.setAttribute("emptyState",deploymentTaskEmptyStateProperties);
                request.setAttribute("module","OSDDeployment"); /* No Need to I18N*/ //No I18N
                // Set last so it wins over the default set at the top of execute.
                request.setAttribute("selectedTab", isOSDProduct ? "OSDDeployment" : "OSDeployer"); //No I18N
                return mapping.findForward(isOSDProduct ? "listTasks" : "dcOSDlistTasks"); //No I18N
            }
            else if(actionToCall.equalsIgnoreCase("addTask")){ //No I18N
                if (!DMUserHandler.isUserInRole(loginID, "OSD_Deployment_Write") && !DMUserHandler.isUserInRole(loginID, "OSD_Imaging_Write")) {
                    request.setAttribute("setFooter", "false");
                    return mapping.findForward("osdNotAuthorized");
                }
                // Records one page visit under the CREATE_DEPLOYMENT key of OS_DEPLOYMENT.
                OSDUtil.getInstance().addOrUpdatePageClickCount("OS_DEPLOYMENT","CREATE_DEPLOYMENT");
                // Only templates whose STATUS equals 1 are offered for selection on the new task.
                DataObject templateDO = OSDUtil.getInstance().getPersistence().get("DeploymentTemplate", new Criteria(Column.getColumn("DeploymentTemplate", "STATUS"), 1, QueryConstants.EQUAL)); //No I18N
                request.setAttribute("TASK_AUTH_CODE", OSDTaskConfigUtil.getInstance().generateAuthCode()); //No I18N
                request.setAttribute("SHOW_TREE_NAVIGATION", false); //No I18N
                // The template DataObject goes through Do2JsonConverter and then JSONParser, so
                // the page receives nested Hashtables rather than JSON.
                request.setAttribute("Templates", JSONParser.getInstance().parseJson(Do2JsonConverter.getJsonObject(templateDO), new Hashtable())); //No I18N
                // A fresh scheduler provider is built here; the null task name means no existing
                // schedule is named, unlike the modify branch below.
                SchedulerProviderImpl schedulerAPI = SchedulerProviderImpl.class.newInstance();
                schedulerAPI.setScheduledValuesInJson(null, request, true, true, false);
                request.setAttribute("currentDateTime", OSDUtil.getInstance().getServerCurrentTime("MMMM dd,YYYY HH:mm:ss")); //No I18N
                String trackingCode = ProductUrlLoader.getInstance().getValue("trackingcode");
                request.setAttribute("trackingCode", trackingCode); //No I18N
                // The suffix is a stored counter that names new tasks in sequence; a missing value
                // starts the sequence at "0".
                String taskNameSuffix = OSDUtil.getInstance().getOSDParameter("task-suffix");
                if(taskNameSuffix == null){
                    taskNameSuffix = "0"; //No I18N
                }
                // With a stored suffix of "4" the suggested name is "DeploymentTask4".
                request.setAttribute("taskName","Deployment"+"Task"+taskNameSuffix); //No I18N
                request.setAttribute("templateID", request.getParameter("templateID")); //No I18N
                Boolean isLiveTask = Boolean.valueOf(request.getParameter("isLiveTask"));
                request.setAttribute("isLiveTask",isLiveTask);
                // When the "osdPool" thread pool is at its limit, the page disables the deploy-now
                // choice.
                request.setAttribute("deployNowDisable",OSDDeploymentActionTasks.getInstance().isThreadPoolLimitReached("osdPool"));
                // Increments on every visit to the page, whether or not a task is then saved: "4"
                // becomes "5". A non-numeric stored value makes parseInt throw, which ends in the
                // osdError forward.
                OSDUtil.getInstance().updateOSDParameter("task-suffix",Integer.toString(Integer.parseInt(taskNameSuffix)+1));
                request.setAttribute("module","OSDDeployment"); /* No Need to I18N*/ //No I18N
                request.setAttribute("selectedTab", isOSDProduct ? "OSDDeployment" : "OSDeployer"); //No I18N
                if(isLiveTask){
                    request.setAttribute("selectedTreeElem", "dAlwaysTask");
                }
                return mapping.findForward(isOSDProduct ? "addTask" : "dcOSDaddTask"); //No I18N
            }
            else if(actionToCall.equalsIgnoreCase("CreateTask")){ //No I18N
                if (!DMUserHandler.isUserInRole(loginID, "OSD_Deployment_Write") && !DMUserHandler.isUserInRole(loginID, "OSD_Imaging_Write")) {
                    request.setAttribute("setFooter", "false");
                    return mapping.findForward("osdNotAuthorized");
                }
                osdLogger.log(Level.INFO, "DeploymentTaskAction::execute -> ActionToCall: " + actionToCall);
                String schedulerStr = request.getParameter("scheduler").trim(); //No I18N
                Boolean isModification = Boolean.valueOf(request.getParameter("isModification").trim()); //No I18N
                String jsonStr = request.getParameter("taskDetails").trim(); //No I18N
                JSONObject reqJSON = new JSONObject(jsonStr);
                // For a modification the old task entries are removed first, so that addTask
                // writes the edited task over a clean slate rather than alongside the old rows.
                if (isModification) {
                    OSDDeploymentActionTasks.getInstance().deleteOldTaskEntries(reqJSON);
                }
                // The response is handed to addTask, which writes the reply itself; this branch
                // therefore returns null without printing anything.
                OSDDeploymentActionTasks.getInstance().addTask(reqJSON,schedulerStr,response,SYMClientUtil.getCurrentlyLoggedInUserName(request));
                return null;
            }
            else if(actionToCall.equalsIgnoreCase("viewTask")){ //No I18N
                if (!DMUserHandler.isUserInRole(loginID, "OSD_Deployment_Read") && !DMUserHandler.isUserInRole(loginID, "OSD_Imaging_Read")) {
                    request.setAttribute("setFooter", "false");
                    return mapping.findForward("osdNotAuthorized");
                }
                // TASK_ID must be a single numeric ID; a non-numeric value throws and leads to the
                // osdError forward.
                Long taskID = Long.valueOf(request.getParameter("TASK_ID").toString());
                Hashtable taskHash = JSONParser.getInstance().parseJson(OSDTaskConfigUtil.getInstance().getTaskJSON(taskID), new Hashtable());
                Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
                request.setAttribute("TASKHASH",taskHash); //No I18N
                // Reads ALWAYS_ACTIVE from the OSDDeploymentTaskInfo table inside the parsed task;
                // live tasks skip all the run-state, timer and button attributes set below.
                Boolean isLiveTask = Boolean.valueOf(((Hashtable)taskHash.get("OSDDeploymentTaskInfo")).get("ALWAYS_ACTIVE").toString()); //No I18N
                if(!isLiveTask){
                    request.setAttribute("SERVER_TIME", OSDUtil.getInstance().getServerCurrentTime("MMMM dd,YYYY HH:mm:ss")); //No I18N
                    Boolean isTaskRunning = OSDTaskConfigUtil.getInstance().isTaskRunning(taskID);
                    OSDUtil.getInstance().mediaCreatedCheck(request, customerID);
                    // The timeout details below are computed only while the task is in timeout.
                    if(OSDTaskConfigUtil.getInstance().isTaskInTimeOut(taskID)){
                        Hashtable<String,Long> licenseApprovalPending = OSDDeploymentActionTasks.getInstance().getlicensePendingTargets(taskID);
                        Long timeLeft = -1L;
                        // Only the status row marked as the current execution of this task is
                        // considered.
                        Criteria taskCrit = new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL);
                        taskCrit = taskCrit.and(Column.getColumn("OSDDeploymentTaskStatus", "CURRENT_EXECUTION"), true, QueryConstants.EQUAL);
                        DataObject taskStatusDO = OSDTaskConfigUtil.getInstance().getDeploymentTaskStatusDO(taskCrit);
                        Long pauseStatus = null;
                        if(!taskStatusDO.isEmpty()){
                            // The TASK_COMPLETED_AT value of that row is used as the pause marker;
                            // when no row matches, the marker stays null and no countdown is
                            // produced.
                            pauseStatus = Long.parseLong(taskStatusDO.getFirstValue("OSDDeploymentTaskStatus","TASK_COMPLETED_AT").toString()); //No I18N
                        }
                        if(pauseStatus == null){
                            timeLeft = -1L;
                        }else if(pauseStatus == -2L){
                            timeLeft = Long.parseLong(OSDTaskProcessUtil.getInstance().getTimePauseParamValue(taskID,"TIME_LEFT")); //No I18N
                        }else{
                            Long expectedTime = Long.parseLong(OSDTaskProcessUtil.getInstance().getTimePauseParamValue(taskID,"EXPECTED_END_TIME")); //No I18N
                            timeLeft = pauseStatus - System.currentTimeMillis();
                        }
                        // Only a positive remaining time is shown; a marker that is already in the
                        // past gives a negative value and no timeOut attribute.
                        if(timeLeft != null && timeLeft!=-1l && timeLeft > 0L){
                            // The milliseconds are split into whole hours, minutes and seconds by
                            // removing each part in turn, with no zero padding. For 5,430,000 ms:
                            // 1 hour leaves 1,830,000, 30 minutes leaves 30,000, 30 seconds,
                            // giving "1:30:30"; 65,000 ms gives "0:1:5".
                            long hours = TimeUnit.MILLISECONDS.toHours(timeLeft);
                            timeLeft -= hours * 60 * 60 * 1000;
                            long minutes = TimeUnit.MILLISECONDS.toMinutes(timeLeft);
                            timeLeft -= minutes * 60 * 1000;
                            long seconds = TimeUnit.MILLISECONDS.toSeconds(timeLeft);
                            String output = String.valueOf(hours) + ":" + String.valueOf(minutes) + ":" + String.valueOf(seconds); //No I18N
                            request.setAttribute("timeOut", output);
                        }
                        // pauseTimer carries the raw marker, which may be null, so the page can
                        // tell the paused case apart from a running countdown.
                        request.setAttribute("pauseTimer", pauseStatus);
                        request.setAttribute("licenseApprovalPending", licenseApprovalPending);
                    }
                    // The start button is enabled only while the "osdPool" thread pool has room.
                    request.setAttribute("isFreeToStart", !OSDDeploymentActionTasks.getInstance().isThreadPoolLimitReached("osdPool"));
                    // The ISNEWTASK attribute carries the isTaskRunning result, not a separate
                    // check for newness.
                    request.setAttribute("ISNEWTASK", isTaskRunning);
                    request.setAttribute("isFreeToStop", OSDDeploymentActionTasks.getInstance().isTaskFree(taskID));
                    request.setAttribute("showRefreshView", OSDTaskConfigUtil.getInstance().isDeploymentInProgressForTask(taskID));
                    request.setAttribute("selectedTab", isOSDProduct ? "OSDDeployment" : "OSDeployer"); //No I18N
                }
                request.setAttribute("module","OSDDeployment"); /* No Need to I18N*/ //No I18N
                if(isLiveTask){
                    request.setAttribute("selectedTreeElem", "dAlwaysTask");
                }
                return mapping.findForward(isOSDProduct ? "viewTask" : "dcOSDviewTask"); //No I18N
            }
            else if(actionToCall.equalsIgnoreCase("validateTaskDetails")){ //No I18N
                String templateId = request.getParameter("templateName").trim(); //No I18N
                String taskName = request.getParameter("taskName").trim(); //No I18N
                String description = request.getParameter("description").trim(); //No I18N
                // The creator is taken from the authenticated principal, not from a form field.
                String taskCreatedBy = request.getUserPrincipal().getName(); //No I18N
                PrintWriter out = response.getWriter();
                JSONObject JSONResponse = OSDDeploymentActionTasks.getInstance().validateTaskDetails(templateId,taskName,description,taskCreatedBy);
                // The content type is set after getWriter() has been obtained; the output itself
                // is printed only afterwards.
                response.setContentType("application/json"); //No I18N
                out.print(JSONResponse);
                return null;
            }
            else if(actionToCall.equalsIgnoreCase("RemoveTask")){ //No I18N
                if (!DMUserHandler.isUserInRole(loginID, "OSD_Deployment_Write") && !DMUserHandler.isUserInRole(loginID, "OSD_Imaging_Write")) {
                    request.setAttribute("setFooter", "false");
                    return mapping.findForward("osdNotAuthorized");
                }
                osdLogger.log(Level.INFO, "DeploymentTaskAction::execute -> ActionToCall: " + actionToCall);
                // "12,15" becomes ["12", "15"]; the same string array serves as the IN criteria
                // for the name lookup and as the argument to deleteTask.
                String[] taskID = request.getParameter("TASK_ID").toString().split(",");
                // Task names are read before deletion so that the event log entry can list them.
                Iterator<String> taskNamesIterator = OSDUtil.getInstance().getPersistence().get("OSDDeploymentTaskInfo", new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.IN)).get("OSDDeploymentTaskInfo", "TASK_NAME");
                StringJoiner taskNames = new StringJoiner(",");
                while(taskNamesIterator.hasNext()) {
                    taskNames.add(taskNamesIterator.next());
                }
                String i18nKey = "osd.task.TASK_DELETED_EVENT";
                // Names are joined with commas, e.g. "Lab,Office", and passed as the single
                // argument of the TASK_DELETED_EVENT message.
                Object i18nArgs = taskNames.toString();
                DCEventLogUtil.getInstance().addEvent(10022, SYMClientUtil.getCurrentlyLoggedInUserName(request), null, i18nKey, i18nArgs,false);
                // Each listed task that is still running is stopped before the rows are deleted. A
                // non-numeric ID throws during this loop, after the event has already been logged
                // and before anything is deleted.
                for(int i=0;i<taskID.length;i++){
                    Long taskId = Long.parseLong(taskID[i]);
                    if(OSDTaskConfigUtil.getInstance().isTaskRunning(taskId)){
                        OSDDeploymentActionTasks.getInstance().stopTask(taskId);
                    }
                }
                OSDTaskConfigUtil.getInstance().deleteTask(taskID);
                response.getWriter().print(true);
                return null;
            }
            else if(actionToCall.equalsIgnoreCase("checkRunningTask")){ //No I18N
                // Takes the same comma-separated TASK_ID format as RemoveTask and prints whatever
                // checkInprogressTask returns for that list.
                String[] taskID = request.getParameter("TASK_ID").toString().split(",");
                response.getWriter().print(OSDDeploymentActionTasks.getInstance().checkInprogressTask(taskID));
                return null;
            }
            else if(actionToCall.equalsIgnoreCase("checkTaskFree")){ //No I18N
                Long taskID = Long.parseLong(request.getParameter("taskID")); //No I18N
                response.getWriter().print(OSDDeploymentActionTasks.getInstance().isTaskFree(taskID));
                return null;
            }
            else if(actionToCall.equalsIgnoreCase("modifyTaskProcess")){ //No I18N
                if (!DMUserHandler.isUserInRole(loginID, "OSD_Deployment_Write") && !DMUserHandler.isUserInRole(loginID, "OSD_Imaging_Write")) {
                    request.setAttribute("setFooter", "false");
                    return mapping.findForward("osdNotAuthorized");
                }
                // Counted under MODIFY_DEPLOYMENT, separately from the CREATE_DEPLOYMENT count of
                // the add page.
                OSDUtil.getInstance().addOrUpdatePageClickCount("OS_DEPLOYMENT","MODIFY_DEPLOYMENT");
                Long taskID = Long.parseLong(request.getParameter("TASK_ID"));
                request.setAttribute("TASK_ID",taskID); //No I18N
                JSONObject taskDetails = OSDTaskConfigUtil.getInstance().getTaskJSON(taskID);
                Hashtable taskHash = JSONParser.getInstance().parseJson(taskDetails, new Hashtable());
                request.setAttribute("TASKHASH", taskHash); //No I18N
                // Unlike the add page, the template list is not filtered by STATUS here.
                DataObject templateDO = OSDDeploymentUtil.getInstance().getAllDeploymentTemplates();
                request.setAttribute("Templates", JSONParser.getInstance().parseJson(Do2JsonConverter.getJsonObject(templateDO), new Hashtable())); //No I18N
                request.setAttribute("deployNowDisable",OSDDeploymentActionTasks.getInstance().isThreadPoolLimitReached("osdPool"));
                request.setAttribute("currentDateTime", OSDUtil.getInstance().getServerCurrentTime("MMMM dd,YYYY HH:mm:ss")); //No I18N
                DataObject taskInfoDO = OSDTaskConfigUtil.getInstance().getTaskInfoDO(taskID);
                // When SCHEDULE_TYPE is nonzero, the scheduler API is given the task's name so its
                // stored schedule can be loaded; for zero, it gets the same null-name call as the
                // add page.
                Integer scheduleType = Integer.parseInt(taskInfoDO.getFirstValue("OSDDeploymentTaskInfo","SCHEDULE_TYPE").toString()); //No I18N
                if(scheduleType != 0){
                    String taskName = taskInfoDO.getFirstValue("OSDDeploymentTaskInfo", "TASK_NAME").toString(); //No I18N
                    ApiFactoryProvider.getSchedulerAPI().setScheduledValuesInJson(taskName, request, true, false, false);
                }else{
                    SchedulerProviderImpl schedulerAPI = SchedulerProviderImpl.class.newInstance();
                    schedulerAPI.setScheduledValuesInJson(null, request, true, true, false);
                }
                // Existing Wake-on-LAN target settings are included so the edit form can show
                // them.
                ArrayList<Hashtable<String, String>> wolTargetsView = OSDDeploymentActionTasks.getInstance().getTaskWOLTargetSettings(taskID); //No I18N
                request.setAttribute("wolTargetview", wolTargetsView); //No I18N
                Boolean isLiveTask = Boolean.valueOf(request.getParameter("isLiveTask"));
                request.setAttribute("isLiveTask",isLiveTask); //No I18N
                if(isLiveTask){
                    request.setAttribute("selectedTreeElem", "dAlwaysTask");
                }
                request.setAttribute("SHOW_TREE_NAVIGATION", false); //No I18N
                String trackingCode = ProductUrlLoader.getInstance().getValue("trackingcode");
                request.setAttribute("trackingCode", trackingCode); //No I18N
                return mapping.findForward("addTask"); //No I18N
            }
            else if(actionToCall.equalsIgnoreCase("startTaskImmediately")){ //No I18N
                if (!DMUserHandler.isUserInRole(loginID, "OSD_Deployment_Write") && !DMUserHandler.isUserInRole(loginID, "OSD_Imaging_Write")) {
                    request.setAttribute("setFooter", "false");
                    return mapping.findForward("osdNotAuthorized");
                }
                osdLogger.log(Level.INFO, "DeploymentTaskAction::execute -> ActionToCall: " + actionToCall);
                Long osdTaskId=Long.parseLong(request.getParameter("taskId")); //No I18N
                // Looks up the task name by ID; getFirstValue on a task that does not exist
                // throws, which ends in the osdError forward.
                String taskName = OSDUtil.getInstance().getPersistence().get("OSDDeploymentTaskInfo", new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID"), osdTaskId, QueryConstants.EQUAL)).getFirstValue("OSDDeploymentTaskInfo", "TASK_NAME").toString();
                String userName=request.getUserPrincipal().getName();
                String taskStartStatus = OSDDeploymentActionTasks.getInstance().startDeploymentTaskImmediately(osdTaskId,userName,taskName);
                Boolean isTaskRunning = OSDTaskConfigUtil.getInstance().isTaskRunning(osdTaskId);
                // The string "failed" is the only status treated as a failed start here, and it is
                // logged as a full thread pool.
                if(!"failed".equals(taskStartStatus)){
                    if(OSDTaskConfigUtil.getInstance().isTaskInTimeOut(osdTaskId)){
                        Hashtable<String,Long> licenseApprovalPending = OSDDeploymentActionTasks.getInstance().getlicensePendingTargets(osdTaskId);
                        request.setAttribute("licenseApprovalPending", licenseApprovalPending);
                    }
                }else{
                    osdLogger.log(Level.INFO, "threadpool full");
                }
                // The TASK_STARTED_EVENT entry is logged whatever status came back, including
                // "failed".
                String i18nKey = "osd.task.TASK_STARTED_EVENT";
                Object i18nArgs = taskName.toString();
                DCEventLogUtil.getInstance().addEvent(10023, SYMClientUtil.getCurrentlyLoggedInUserName(request), null, i18nKey, i18nArgs,false);
                response.getWriter().print(taskStartStatus);
                return null;
            }
            else if(actionToCall.equalsIgnoreCase("checkThreadLimit")){ //No I18N
                // Prints "true" or "false" from the Boolean that isThreadPoolLimitReached returns
                // for "osdPool".
                response.getWriter().print(OSDDeploymentActionTasks.getInstance().isThreadPoolLimitReached("osdPool").toString());
                return null;
            }
            else if(actionToCall.equalsIgnoreCase("getTaskStatus")){ //No I18N
                // Prints the current status of every target of the task as JSON; the taskId
                // parameter must be numeric.
                Long taskID = Long.valueOf(request.getParameter("taskId").toString());
                JSONObject taskStatusJSON = OSDTaskProcessUtil.getInstance().getCurrentTargetStatuses(taskID);
                response.getWriter().print(taskStatusJSON.toString());
                return null;
            }
            else if(actionToCall.equalsIgnoreCase("checkTaskName")){ //No I18N
                String taskName  = request.getParameter("taskName").toString(); //No I18N
                String description = request.getParameter("description").toString(); //No I18N
                Long taskID = Long.parseLong(request.getParameter("taskID")); //No I18N
                JSONObject taskNameJSON = OSDDeploymentActionTasks.getInstance().updateTaskName(taskName,taskID,description);
                // When taskNameExists is "true", the template name tied to the requested name is
                // added under ExisitingWithTemplate so the page can say where the name is in use.
                if(taskNameJSON.get("taskNameExists").toString().equals("true")){ //No I18N
                    taskNameJSON.put("ExisitingWithTemplate", OSDTaskConfigUtil.getInstance().getTemplateName(taskName)); //No I18N
                }
                response.setContentType("application/json"); //No I18N
                response.getWriter().print(taskNameJSON.toString());
                return null;
            }
            else if(actionToCall.equalsIgnoreCase("addNewTarget") || actionToCall.equalsIgnoreCase("updateTarget")){ //No I18N
                if (!DMUserHandler.isUserInRole(loginID, "OSD_Deployment_Write") && !DMUserHandler.isUserInRole(loginID, "OSD_Imaging_Write")) {
                    request.setAttribute("setFooter", "false");
                    return mapping.findForward("osdNotAuthorized");
                }
                JSONObject returnStatus = OSDDeploymentActionTasks.getInstance().addUpdateTargetAction(request, actionToCall);
                // Only on success are the latest Wake-on-LAN settings for taskID attached under
                // WOLVALUES; a failed result is printed without them.
                if(returnStatus.getBoolean("status")) {
                    returnStatus.put("WOLVALUES", WakeOnLAN.getInstance().getLatestWOLSettings(Long.valueOf(Long.parseLong(request.getParameter("taskID"))))); //No I18N
                }
                response.getWriter().print(returnStatus);
                return null;
            }
            else if(actionToCall.equalsIgnoreCase("addTargetFromTaskIDs")) { //No I18N
                if (!DMUserHandler.isUserInRole(loginID, "OSD_Deployment_Write") && !DMUserHandler.isUserInRole(loginID, "OSD_Imaging_Write")) {
                    request.setAttribute("setFooter", "false");
                    return mapping.findForward("osdNotAuthorized");
                }
                String taskID = request.getParameter("taskID");
                // Each comma-separated entry of selectedTargetIdsIps is passed through unchanged
                // as one target.
                String[] selectedMacIPAddrSubnetMask = request.getParameter("selectedTargetIdsIps").split(",");
                // The task's OS type is looked up first and handed over with the targets.
                int osType = OSDTaskProcessUtil.getInstance().getOSTypeForTask(Long.parseLong(taskID));
                JSONObject status = OSDDeploymentActionTasks.getInstance().addTargetFromTaskIDs(taskID,selectedMacIPAddrSubnetMask,osType);
                response.getWriter().print(status);
                return null;
            }
            else if(actionToCall.equalsIgnoreCase("deleteTargets")){ //No I18N
                if (!DMUserHandler.isUserInRole(loginID, "OSD_Deployment_Write") && !DMUserHandler.isUserInRole(loginID, "OSD_Imaging_Write")) {
                    request.setAttribute("setFooter", "false");
                    return mapping.findForward("osdNotAuthorized");
                }
                // Failures in this branch are caught locally, so the caller receives "false"
                // instead of the osdError forward; success prints "deleted".
                try{
                    // targetIDs is a comma-separated list, split and handed over as strings.
                    String[] targetIDs = request.getParameter("targetIDs").split(",");
                    OSDDeploymentActionTasks.getInstance().deleteTarget(targetIDs);
                    response.getWriter().print("deleted");
                    return null;
                }catch(Exception ex){
                    osdLogger.log(Level.INFO, "Exception in DeploymentTask Action : " + ex);
                    response.getWriter().print("false");
                    return null;
                }
            }
            else if(actionToCall.equalsIgnoreCase("approveLicenseDowngrade")){ //No I18N
                // Approves the pending license downgrades for the task and always prints true
                // afterwards.
                Long osdTaskId=Long.parseLong(request.getParameter("taskID")); //No I18N
                OSDDeploymentActionTasks.getInstance().approveLicenseDowngradeTargets(osdTaskId);
                Boolean isTaskRunning = OSDTaskConfigUtil.getInstance().isTaskRunning(osdTaskId);
                // The pending-license table is computed only for a task that is both running and
                // in timeout.
                if(isTaskRunning){
                    if(OSDTaskConfigUtil.getInstance().isTaskInTimeOut(osdTaskId)){
                        Hashtable<String,Long> licenseApprovalPending = OSDDeploymentActionTasks.getInstance().getlicensePendingTargets(osdTaskId);
                        request.setAttribute("licenseApprovalPending", licenseApprovalPending);
                    }
                }
                response.getWriter().print(true);
                return null;
            }
            else if(actionToCall.equalsIgnoreCase("getTaskTargets")){ //No I18N
                if (!DMUserHandler.isUserInRole(loginID, "OSD_Deployment_Read") && !DMUserHandler.isUserInRole(loginID, "OSD_Imaging_Read")) {
                    request.setAttribute("setFooter", "false");
                    return mapping.findForward("osdNotAuthorized");
                }
                Long osdTaskId=Long.parseLong(request.getParameter("taskID")); //No I18N
                ArrayList<Hashtable<String,String>> taskTargetsView = OSDDeploymentActionTasks.getInstance().getTaskTargetsView(osdTaskId);
                request.setAttribute("taskTargetsView", taskTargetsView); //No I18N
                return mapping.findForward("taskTargetsList"); //No I18N
            }
            else if(actionToCall.equalsIgnoreCase("getTaskWOLSettings")){ //No I18N
                if (!DMUserHandler.isUserInRole(loginID, "OSD_Deployment_Read") && !DMUserHandler.isUserInRole(loginID, "OSD_Imaging_Read")) {
                    request.setAttribute("setFooter", "false");
                    return mapping.findForward("osdNotAuthorized");
                }
                Long osdTaskId=Long.parseLong(request.getParameter("taskID")); //No I18N
                ArrayList<Hashtable<String,String>> wolTargetsView = OSDDeploymentActionTasks.getInstance().getTaskWOLTargetSettings(osdTaskId);
                request.setAttribute("wolTargetview", wolTargetsView); //No I18N
                return mapping.findForward("taskWOLTargetsList"); //No I18N
            }
            else if(actionToCall.equalsIgnoreCase("passCode")){ //No I18N
                // Prints a newly generated auth code, the same generator used for the add page and
                // for cloned tasks.
                response.getWriter().print(OSDTaskConfigUtil.getInstance().generateAuthCode());
                return null;
            }
            else if(actionToCall.equalsIgnoreCase("isDeploymentInProgressForTask")){ //No I18N
                Long taskID = Long.valueOf(request.getParameter("taskID")); //No I18N
                response.getWriter().print(OSDTaskConfigUtil.getInstance().isDeploymentInProgressForTask(taskID));
                return null;
            }
            else if(actionToCall.equalsIgnoreCase("pauseResume")){ //No I18N
                if (!DMUserHandler.isUserInRole(loginID, "OSD_Deployment_Write") && !DMUserHandler.isUserInRole(loginID, "OSD_Imaging_Write")) {
                    request.setAttribute("setFooter", "false");
                    return mapping.findForward("osdNotAuthorized");
                }
                osdLogger.log(Level.INFO, "DeploymentTaskAction::execute -> ActionToCall: " + actionToCall);
                response.getWriter().print(OSDTaskProcessUtil.getInstance().pauseResumeTaskTimeout(request));
                return null;
            }
            else if(actionToCall.equalsIgnoreCase("howItWorks")){ //No I18N
                Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
                // Boolean.valueOf gives false for an absent or non-"true" parameter, so the check
                // then covers regular tasks.
                Boolean isLiveTask = Boolean.valueOf(request.getParameter("isLiveTask"));
                OSDUtil.getInstance().enableDisableNoTemplateCreatedMsg(request, customerID);
                OSDUtil.getInstance().mediaCreatedCheck(request, customerID);
                request.setAttribute("taskCreated",OSDTaskConfigUtil.getInstance().isTaskCreatedCheck(isLiveTask)); //No I18N
                request.setAttribute("isLiveTask",isLiveTask); //No I18N
                request.setAttribute("templateCreated",OSDTaskConfigUtil.getInstance().isTemplateCreatedCheck()); //No I18N
                request.setAttribute("gettingStarted", OSDWebClientUtil.getInstance().getModuleGettingStartedStatus("OSDDeploymentTaskInfo")); //No I18N
                return mapping.findForward("howItWorks");
            }
            else if(actionToCall.equalsIgnoreCase("stopDeployment")){ //No I18N
                if (!DMUserHandler.isUserInRole(loginID, "OSD_Deployment_Write") && !DMUserHandler.isUserInRole(loginID, "OSD_Imaging_Write")) {
                    request.setAttribute("setFooter", "false");
                    return mapping.findForward("osdNotAuthorized");
                }
                osdLogger.log(Level.INFO, "DeploymentTaskAction::execute -> ActionToCall: " + actionToCall);
                // Unlike RemoveTask, this hands the request itself to stopTask rather than a
                // parsed task ID, and prints true once the call returns.
                OSDDeploymentActionTasks.getInstance().stopTask(request);
                response.getWriter().print(true);
                return null;
            }
            else if(actionToCall.equalsIgnoreCase("CloneToLiveTask")){ //No I18N
                if (!DMUserHandler.isUserInRole(loginID, "OSD_Deployment_Write") && !DMUserHandler.isUserInRole(loginID, "OSD_Imaging_Write")) {
                    request.setAttribute("setFooter", "false");
                    return mapping.findForward("osdNotAuthorized");
                }
                osdLogger.log(Level.INFO, "DeploymentTaskAction::execute -> ActionToCall: " + actionToCall);
                Long taskId=Long.parseLong(request.getParameter("taskId").toString()); //No I18N
                // Boolean.valueOf returns the shared Boolean.TRUE instance for "true", which is
                // what the identity comparison below matches.
                Boolean retainTask=Boolean.valueOf(request.getParameter("retainTask").toString()); //No I18N
                DataObject taskObject=OSDUtil.getInstance().getPersistence().get("OSDDeploymentTaskInfo", new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID"), taskId, QueryConstants.EQUAL));  //No I18N
                if(!taskObject.isEmpty()){
                    Row taskRow=taskObject.getFirstRow("OSDDeploymentTaskInfo"); //No I18N
                    String taskName=taskRow.get("TASK_NAME").toString(); //No I18N
                    if(retainTask == Boolean.TRUE){
                        // The copy starts from a fresh row of the same table and takes all values
                        // of the source row.
                        Row newRow = new Row("OSDDeploymentTaskInfo"); //No I18N
                        List values = taskRow.getValues();
                        // The source row's ID value is replaced by the new row's own
                        // DEPLOYMENT_TASK_ID, so the copy does not carry over the original's ID;
                        // this relies on the ID being the first value in the list.
                        values.set(0, newRow.get("DEPLOYMENT_TASK_ID")); //No I18N
                        newRow.setAll(values);
                        // When getCloneTaskName returns null, the fallback appends "_clone", so
                        // "Lab" becomes "Lab_clone".
                        String cloneName = OSDDeploymentActionTasks.getInstance().getCloneTaskName(taskName);
                        if(cloneName != null){
                            newRow.set("TASK_NAME", cloneName); //No I18N
                        }
                        else{
                            newRow.set("TASK_NAME",taskName+"_clone"); //No I18N
                        }
                        newRow.set("ALWAYS_ACTIVE", Boolean.TRUE); //No I18N
                        // The copy gets a newly generated auth code rather than sharing the source
                        // task's code.
                        newRow.set("TASK_AUTH_CODE", OSDTaskConfigUtil.getInstance().generateAuthCode());
                        DataObject newDO = new WritableDataObject();
                        newDO.addRow(newRow);
                        OSDUtil.getInstance().getPersistence().add(newDO);
                    }
                    else{
                        // The in-place path marks the row live, removes the task's old entries,
                        // and only then writes the updated row back.
                        taskRow.set("ALWAYS_ACTIVE", Boolean.TRUE); //No I18N
                        OSDDeploymentActionTasks.getInstance().deleteOldTaskEntries(taskId,taskName);
                        taskObject.updateRow(taskRow);
                        OSDUtil.getInstance().getPersistence().update(taskObject);
                    }
                    response.getWriter().print(true);
                }else{
                    response.getWriter().print(false);
                }
                return null;
            }
            else if(actionToCall.equalsIgnoreCase("dcAgentDetails")){ //No I18N
                osdLogger.log(Level.INFO, "DeploymentTaskAction::execute -> ActionToCall: " + actionToCall);
                // Prints the agent details JSON from WakeOnLAN without any role check or
                // parameters.
                JSONObject JSONResponse = WakeOnLAN.getInstance().getDCAgentDetails();
                response.getWriter().print(JSONResponse);
                return null;
            }
        } catch (Exception ex) {
            // Only the exception's string form is logged, at INFO, with no stack trace; AJAX
            // branches also end up returning the "osdError" forward here.
            osdLogger.log(Level.INFO, "Exception in DeploymentTask Action : " + ex); //No I18N
            return mapping.findForward("osdError");
        }
        // Reached only when actionToCall matches none of the branches; returns null with nothing
        // written.
        return null;
    }
}
