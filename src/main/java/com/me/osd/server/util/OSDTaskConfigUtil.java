/*
 * Looks up, creates and updates OS deployment tasks, the status rows for each run of a task, and
 * the way target machines identified by MAC address are matched to tasks, licences and schedules.
 * Every read and write goes through the persistence object from OSDUtil, and the tables are joined
 * along task info, status, audit mapping and deployment details. When an agent connects,
 * handleTaskAuthCode or getValidTemplateId decides whether to start a template, refuse for licence
 * reasons, ask for an auth code or report an upcoming schedule, using checkAnyRunningTask,
 * getUpcomingTask and getTargetsTask. A new run is recorded with addTaskStatus followed by
 * resetLastExecution, which leaves one row per task marked as the current execution. Most lookups
 * log at WARNING and rethrow, while the agent-facing and counting helpers log, swallow the error
 * and return a default.
 */
package com.me.osd.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.osd.server.admin.OSDDeploymentActionTasks;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.license.OSDLicenseImpl;
import com.me.osd.server.license.OSDLicenseOperations;
import com.me.osd.server.license.OSDLicenseUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A stateless helper reached through getInstance; the only fields are the shared instance and the
 * logger, so its methods may be called from any thread as long as the persistence layer allows it.
 */
public class OSDTaskConfigUtil {

    /**
     * Created lazily on the first getInstance call and then reused for the life of the class
     * loader.
     */
    private static OSDTaskConfigUtil osdTaskConfigUtil = null;
    /**
     * Each method logs its failures here, usually before rethrowing, so the caller still sees the
     * exception.
     */
    private Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * Synchronized so that two threads making the first call at the same moment cannot each create
     * an instance.
     */
    public static synchronized OSDTaskConfigUtil getInstance() {
        if (osdTaskConfigUtil == null) {
            osdTaskConfigUtil = new OSDTaskConfigUtil();
        }
        return osdTaskConfigUtil;
    }

    /**
     * Returns every OSDDeploymentTaskInfo row that matches the given criteria; the four lookups
     * after this one follow the same pattern for their own tables, logging and then rethrowing any
     * failure.
     */
    public DataObject getTaskInfoDetails(Criteria taskInfoCriteria) throws Exception {
        try {
            return OSDUtil.getInstance().getPersistence().get("OSDDeploymentTaskInfo", taskInfoCriteria);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting TaskInfo DO " + ex);
            throw ex;

        }
    }

    public DataObject getTaskTargetDetails(Criteria targetcriteria) throws Exception {
        try {
            return OSDUtil.getInstance().getPersistence().get("OSDTaskTargetMachines", targetcriteria);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting TaskTargetDetails DO " + ex);
            throw ex;

        }
    }

    public DataObject getOSDTaskSettingsDetails(Criteria settingsCriteria) throws Exception {
        try {
            return OSDUtil.getInstance().getPersistence().get("OSDTaskSettings", settingsCriteria);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting TaskSettingDetails DO " + ex);
            throw ex;

        }
    }

    public DataObject getTaskSchedulerDetails(Criteria scheduleCriteria) throws Exception {
        try {
            return OSDUtil.getInstance().getPersistence().get("OSDTaskSchedulerMapping", scheduleCriteria);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting taskScheduleDetails DO " + ex);
            throw ex;

        }
    }

    /**
     * Private because callers outside go through getDeploymentTaskStatusDO, which swallows errors,
     * while the methods here want the exception to propagate.
     */
    private DataObject getTaskStatusDetails(Criteria taskStatusCriteria) throws Exception {
        try {
            return OSDUtil.getInstance().getPersistence().get("OSDDeploymentTaskStatus", taskStatusCriteria);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting TaskStatus Details " + ex);
            throw ex;

        }
    }

    /**
     * Returns true when the name is free. The false flag on the criteria makes the match
     * case-insensitive, and rows marked COMMITTED -2 are not excluded here, so a deleted task that
     * still keeps its row blocks reuse of its name; getTaskNameDetails filters those rows out.
     */
    public boolean validateTaskName(String taskName) throws Exception {
        try {
            // The name goes straight into a Criteria value rather than into SQL text, so quoting
            // is left to the persistence layer.
            Criteria taskInfoCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "TASK_NAME"), taskName, QueryConstants.EQUAL, false);
            DataObject taskDO = getTaskInfoDetails(taskInfoCriteria);
            return taskDO.isEmpty();
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in validating TaskName : {0}", taskName);
            throw ex;

        }
    }

    public Boolean checkAnyRunningTask() throws Exception {

        try {

            // Answers whether any committed task has a run whose completion time lies ahead of now
            // or equals -2; the same pair of conditions is reused by several methods below to mean
            // a run that is still going.
            SelectQuery checkAnyRunningTaskQuery = new SelectQueryImpl(new Table("OSDDeploymentTaskInfo"));
            checkAnyRunningTaskQuery.addJoin(new Join("OSDDeploymentTaskInfo", "OSDDeploymentTaskStatus", new String[]{"DEPLOYMENT_TASK_ID"}, new String[]{"DEPLOYMENT_TASK_ID"}, Join.INNER_JOIN));
            // COMMITTED 0 limits the check to tasks that are neither drafts nor deleted; other
            // values such as -2 are written by deleteTask.
            Criteria correctTemplate = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), 0, QueryConstants.EQUAL);
            // The current time is captured once, when the criteria is built. A run with
            // TASK_COMPLETED_AT five minutes ahead matches, one that finished an hour ago does
            // not, and a row holding -2 matches whatever the time.
            Criteria taskRunCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "TASK_COMPLETED_AT"), System.currentTimeMillis(), QueryConstants.GREATER_THAN);
            taskRunCriteria = taskRunCriteria.or(Column.getColumn("OSDDeploymentTaskStatus", "TASK_COMPLETED_AT"), -2, QueryConstants.EQUAL);
            // Joining with and wraps the or-group, giving COMMITTED = 0 AND (completed > now OR
            // completed = -2) rather than mixing the precedence.
            correctTemplate = correctTemplate.and(taskRunCriteria);
            checkAnyRunningTaskQuery.setCriteria(correctTemplate);
            checkAnyRunningTaskQuery.addSelectColumn(new Column(null, "*"));
            DataObject resultDO = OSDUtil.getInstance().getPersistence().get(checkAnyRunningTaskQuery);
            if (!resultDO.isEmpty()) {
                return true;
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in selectServerRequest : {0}", ex);
            throw ex;
        }
        // Reached only when the query returned no rows; a failed query has already been rethrown
        // above.
        return false;
    }

    /**
     * Handles an agent that sent a task auth code: it validates the code for the branch office,
     * works out the deployment for this MAC (reconnecting an earlier one or adding a new one), and
     * sends the agent a JSON reply holding either a licence refusal, a server auth result or the
     * template run details. Any exception is only logged, so in that case the agent receives no
     * reply at all.
     */
    public void handleTaskAuthCode(Hashtable<String, Object> agentDetails, Long clientID, Long roID) {
        try {

            // The MAC is upper-cased once here and that form is used for the licence check, the
            // reconnect lookup, the MAC id lookup and the cache key. A missing MAC_ADDRESS or
            // TASK_AUTH_CODE entry throws a NullPointerException, which the outer catch logs.
            String macAddress = agentDetails.get("MAC_ADDRESS").toString().toUpperCase();
            String code = agentDetails.get("TASK_AUTH_CODE").toString();
            JSONObject validity = OSDDeploymentActionTasks.getInstance().validateTaskAuthCode(code, roID);
            JSONObject responseObj = new JSONObject();
            JSONObject licenseResponse = new JSONObject();
            int status = validity.getInt("STATUS");
            // Only STATUS 6 or 7 comes with DEPLOYMENT_TASK_ID, TEMPLATE_ID and TASK_STATUS_ID in
            // the validity object; every other status is passed straight back to the agent through
            // serverAuthRequest.
            if (status == 6 || status == 7) {
                Long osdTaskId = validity.getLong("DEPLOYMENT_TASK_ID");
                Long templateId = validity.getLong("TEMPLATE_ID");
                // The licence check runs before the reconnect lookup, and its result wins even if
                // a matching deployment is found: a LICENSE_LIMIT_EXCEEDED key forces the refusal
                // branch below.
                licenseResponse = OSDAgentUtil.getInstance().getLicenseResponse(macAddress, templateId);
                Long deploymentId;
                DataObject dataObject = new WritableDataObject();
                //Checking either is's a re-connection request or new connedtion request
                Long deploymentStatusId = -1L;
                // getLong throws when TASK_STATUS_ID is missing, so the -1 default on the line
                // above is replaced in every successful path.
                deploymentStatusId = validity.getLong("TASK_STATUS_ID");
                dataObject = OSDTaskProcessUtil.getInstance().reConnectTargets(macAddress, deploymentStatusId);
                // Three outcomes: the licence is exceeded and the deployment id becomes -1; no
                // earlier deployment is found, so a new target is added for this task run; or an
                // earlier DeploymentDetails row is found and its id is reused.
                if (dataObject == null || dataObject.isEmpty() || licenseResponse.has("LICENSE_LIMIT_EXCEEDED")) {
                    if (licenseResponse.has("LICENSE_LIMIT_EXCEEDED")) {
                        deploymentId = -1L;
                    } else {
                        // addDeploymentTargetsInNetwork returns a list, and only its first element
                        // is used, cast to Long.
                        deploymentId = (Long) OSDTaskProcessUtil.getInstance().addDeploymentTargetsInNetwork(osdTaskId, deploymentStatusId, templateId, macAddress).get(0);
                    }
                } else {
                    deploymentId = Long.parseLong(dataObject.getFirstValue("DeploymentDetails", "DEPLOYMENT_ID").toString());
                }
                // -1 works as the refusal marker, so the reply carries only the licence response
                // and no client data is stored.
                if (deploymentId == -1L) {
                    responseObj.put("LicenseValidation", licenseResponse);
                } else {
                    // The agent's client id is linked to the deployment before the status is read,
                    // so the client data is recorded even when the status check below sends back a
                    // server auth result instead of a template.
                    OSDDeploymentUtil.getInstance().addClientData(deploymentId, clientID);
                    DataObject deploymentDetailsDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(deploymentId);
                    // A deployment already in status 13 is not started again; the agent instead
                    // gets serverAuthRequest(1, 4).
                    if (Long.parseLong(deploymentDetailsDO.getFirstValue("DeploymentDetails", "DEPLOYMENT_STATUS").toString()) == 13) {
                        responseObj = OSDTaskProcessUtil.getInstance().serverAuthRequest(1, 4);
                    } else {
                        Hashtable<String, Object> templateTaskMap = new Hashtable<>();
                        templateTaskMap.put("BRANCH_OFFICE_ID", roID);
                        templateTaskMap.put("DEPLOYMENT_ID", deploymentId);
                        templateTaskMap.put("TEMPLATE_ID", templateId);
                        templateTaskMap.put("DEPLOYMENT_TASK_ID", osdTaskId);
                        // The MAC id is looked up again by the upper-cased MAC rather than taken
                        // from the reconnect data, so it also works for a target that was just
                        // added.
                        templateTaskMap.put("MAC_ADDRESS_ID", OSDUtil.getInstance().getMACAddressID(macAddress));
                        // The old entry is removed before the put, so the cache keyed by this MAC
                        // always holds the creator of the task now being run.
                        ApiFactoryProvider.getCacheAccessAPI().removeCache("DEPLOYMENT_INITIATED_BY_" + macAddress);
                        ApiFactoryProvider.getCacheAccessAPI().putCache("DEPLOYMENT_INITIATED_BY_" + macAddress, OSDDeploymentUtil.getInstance().getTaskCreatedBy(osdTaskId));
                        responseObj = OSDTaskProcessUtil.getInstance().createTargetTemplateRunning(templateTaskMap);
                    }
                }
                // STATUS 7 is the only status that also raises the INSTANT_TASK_DEPLOYMENT_COUNT
                // counter.
                if (status == 7) {
                    //Update count for instant deploy tasks
                    OSDMETrackUtil.getInstance().invokeInstantTaskListener("INSTANT_TASK_DEPLOYMENT_COUNT");
                }

            } else {
                responseObj = OSDTaskProcessUtil.getInstance().serverAuthRequest(1, validity.getInt("STATUS"));
            }
            // The request listener is called with the raw status on every path, refusals included,
            // before the reply is sent.
            OSDMETrackUtil.getInstance().invokeDeploymentRequestListener("TASK_AUTH_CODE", validity.getInt("STATUS"));
            // Sent once for all branches; responseObj starts as an empty JSON object, and every
            // branch above replaces it or adds to it before this point.
            OSDAgentUtil.getInstance().sendDataToAgent(clientID, responseObj.toString());
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in selectServerRequest : {0}", ex);
        }
    }

    // Check task pushed targets are present in mac address column 
    // check license limit 
    // check any task scheduled for this target now if yes-> send template to agent for running
    //                                                 else send generate pass code to agent
    public Hashtable getValidTemplateId(String macAddress, Long roID) throws Exception {
        // Returns a map for a MAC that has connected: DEPLOYMENT_ID, TEMPLATE_ID and
        // DEPLOYMENT_TASK_ID when a scheduled deployment exists, optionally with
        // LICENSE_LIMIT_EXCEEDED; otherwise whatever handleUnmappedTargets returns, which may be
        // GET_AUTH_CODE, an upcoming task or null. An empty map is possible only when a new MAC
        // fails to register without throwing.
        Hashtable<String, Object> templateTaskMap = new Hashtable<>();
        try {
            // The MAC match is case-insensitive, so the stored MAC may differ in letter case from
            // the agent's value.
            DataObject macLicenseDO = OSDUtil.getInstance().getDeployedMacAddressDO(new Criteria(Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS"), macAddress, QueryConstants.EQUAL, false));
            if (!macLicenseDO.isEmpty()) {
                Long macAddressId = Long.parseLong(macLicenseDO.getFirstValue("DeployedMACAddresses", "MAC_ADDRESS_ID").toString());
                // The join path runs from task targets through task info and status to the audit
                // mapping and DeploymentDetails, so a row is found only when this MAC already has
                // a deployment tied to a task run.
                SelectQuery taskDetailsFromMacQuery = new SelectQueryImpl(new Table("OSDTaskTargetMachines"));
                taskDetailsFromMacQuery.addJoin(new Join("OSDTaskTargetMachines", "OSDDeploymentTaskInfo", new String[]{"DEPLOYMENT_TASK_ID"}, new String[]{"DEPLOYMENT_TASK_ID"}, Join.INNER_JOIN));
                taskDetailsFromMacQuery.addJoin(new Join("OSDDeploymentTaskInfo", "OSDDeploymentTaskStatus", new String[]{"DEPLOYMENT_TASK_ID"}, new String[]{"DEPLOYMENT_TASK_ID"}, Join.INNER_JOIN));

                taskDetailsFromMacQuery.addJoin(new Join("OSDDeploymentTaskStatus", "OSDTaskToAuditMapping", new String[]{"TASK_STATUS_ID"}, new String[]{"TASK_STATUS_ID"}, Join.INNER_JOIN));
                taskDetailsFromMacQuery.addJoin(new Join("OSDTaskToAuditMapping", "DeploymentDetails", new String[]{"DEPLOYMENT_ID"}, new String[]{"DEPLOYMENT_ID"}, Join.INNER_JOIN));
                // This is a left join, so tasks with no branch-office mapping still appear when no
                // branch filter is added below; for any other roID the equality filter drops them.
                taskDetailsFromMacQuery.addJoin(new Join("OSDDeploymentTaskInfo", "OSDTaskToBranchOfficeRel", new String[]{"DEPLOYMENT_TASK_ID"}, new String[]{"DEPLOYMENT_TASK_ID"}, Join.LEFT_JOIN));
                Criteria correctTemplate = new Criteria(Column.getColumn("DeploymentDetails", "MAC_ADDRESS_ID"), macAddressId, QueryConstants.EQUAL);
                correctTemplate = correctTemplate.and(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), 0, QueryConstants.EQUAL);
                // A roID of 1 skips the branch-office filter; any other id has to match the task's
                // mapping.
                if (roID != 1) {
                    correctTemplate = correctTemplate.and(Column.getColumn("OSDTaskToBranchOfficeRel", "BRANCH_OFFICE_ID"), roID, QueryConstants.EQUAL);
                }
                Criteria runningCrit = new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "TASK_COMPLETED_AT"), System.currentTimeMillis(), QueryConstants.GREATER_THAN);
                runningCrit = runningCrit.or(Column.getColumn("OSDDeploymentTaskStatus", "TASK_COMPLETED_AT"), -2, QueryConstants.EQUAL);
                correctTemplate = correctTemplate.and(runningCrit);
                // Only deployments in the TASK_TARGET_SCHEDULED status or in status 14 count as
                // work waiting for this MAC.
                Criteria statusCrit = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), OSDConstants.TASK_TARGET_SCHEDULED, QueryConstants.EQUAL);
                statusCrit = statusCrit.or(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), 14, QueryConstants.EQUAL);
                correctTemplate = correctTemplate.and(statusCrit);
                taskDetailsFromMacQuery.setCriteria(correctTemplate);
                List<Column> selectColumns = new ArrayList<>();
                selectColumns.add(new Column("OSDDeploymentTaskInfo", "TEMPLATE_ID"));
                selectColumns.add(new Column("DeploymentDetails", "DEPLOYMENT_ID"));
                selectColumns.add(new Column("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID"));
                taskDetailsFromMacQuery.addSelectColumns(selectColumns);
                DataObject resultDO = OSDUtil.getInstance().getPersistence().get(taskDetailsFromMacQuery);
                if (!resultDO.isEmpty()) {
                    // getRow returns the first matching row, so when several tasks qualify only
                    // one of them is used, in whatever order the DataObject holds them.
                    Long templateID = Long.parseLong(resultDO.getRow("OSDDeploymentTaskInfo").get("TEMPLATE_ID").toString());
                    Long deploymentID = Long.parseLong(resultDO.getRow("DeploymentDetails").get("DEPLOYMENT_ID").toString());
                    Long osdTaskID = Long.parseLong(resultDO.getRow("OSDDeploymentTaskInfo").get("DEPLOYMENT_TASK_ID").toString());
                    templateTaskMap.put("DEPLOYMENT_ID", deploymentID);
                    templateTaskMap.put("TEMPLATE_ID", templateID);
                    templateTaskMap.put("DEPLOYMENT_TASK_ID", osdTaskID);
                    JSONObject licenseResponse = OSDAgentUtil.getInstance().getLicenseResponse(macAddress, templateID);
                    // The flag is added next to the ids, not in their place, so callers still know
                    // which task was refused.
                    if (licenseResponse.has("LICENSE_LIMIT_EXCEEDED")) {
                        templateTaskMap.put("LICENSE_LIMIT_EXCEEDED", true);
                    }
                }
                // Reached both when no deployment matched and when the query found nothing for
                // this MAC id.
                if (templateTaskMap.isEmpty()) {
                    templateTaskMap = handleUnmappedTargets(templateTaskMap, macAddressId);
                }
            } else {
                // handle new machine in network
                if (((OSDLicenseImpl) OSDLicenseImpl.class.newInstance()).isLicenseLimitReachedOrExceeded(OSDConstants.SERVER_OS_STATUS) && ((OSDLicenseImpl) OSDLicenseImpl.class.newInstance()).isLicenseLimitReachedOrExceeded(OSDConstants.DESKTOP_OS_STATUS)) {
                    templateTaskMap.put("LICENSE_LIMIT_EXCEEDED", true);
                } else {
                    Long macAddressId = OSDDeploymentUtil.getInstance().addDeployedMACAddress(macAddress, OSDConstants.TARGET_DEPLOYED_STATUS);
                    templateTaskMap = handleUnmappedTargets(templateTaskMap, macAddressId);
                }
            }
            // On any exception the MAC is logged and the exception rethrown, so no partly filled
            // map ever reaches the caller.
            return templateTaskMap;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting Target's Task Details from mac Address: {0}", macAddress);
            throw ex;

        }
    }

    /**
     * If any task run is active, the agent is told to ask for an auth code. Otherwise the whole
     * map is replaced by getUpcomingTask, which gives null when nothing is scheduled within the
     * next hour, so callers must handle a null result. If checkAnyRunningTask throws, the passed
     * map comes back unchanged.
     */
    public Hashtable<String, Object> handleUnmappedTargets(Hashtable<String, Object> templateTaskMap, Long macAddressId) {
        try {
            if (checkAnyRunningTask()) {
                templateTaskMap.put("GET_AUTH_CODE", true);
            } else {
                // The replacement throws away any keys already in the passed map rather than
                // merging with them.
                templateTaskMap = getUpcomingTask(macAddressId);

            }
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Exception in andling unmapped targets", e);
        }
        return templateTaskMap;
    }

    /**
     * Checks the licence for a map that holds a DEPLOYMENT_TASK_ID and may record the licence type
     * on the MAC row. An empty map is returned as it is; a map without that key throws a
     * NullPointerException on unboxing, which the catch logs, returning the map unchanged.
     */
    public Hashtable<String, Object> handleLicense(Hashtable<String, Object> templateTaskMap, String macAddress) {
        try {
            if (!templateTaskMap.isEmpty()) {
                long osdTaskId = (Long) templateTaskMap.get("DEPLOYMENT_TASK_ID");
                // The licence type asked for is the OS type of the task, and it is passed to the
                // licence checks below.
                int requestedLicense = OSDTaskProcessUtil.getInstance().getOSTypeForTask(osdTaskId);
                // A MAC found by checkMACAddressDeployed takes the plain limit check for the
                // requested type; otherwise the assigned and requested types are compared first.
                if (!(OSDUtil.getInstance().checkMACAddressDeployed(macAddress).isEmpty())) {
                    if (!((OSDLicenseImpl) OSDLicenseImpl.class.newInstance()).isLicenseLimitReachedOrExceeded(requestedLicense)) {
                        OSDDeploymentUtil.getInstance().updatedeployedMacAddress(macAddress, OSDConstants.TARGET_DEPLOYED_STATUS, requestedLicense);
                    } else {
                        templateTaskMap.put("LICENSE_LIMIT_EXCEEDED", true);
                    }
                } else {
                    int assignedLicense = OSDLicenseOperations.getInstance().getLicenseType(macAddress);
                    String licenseRequestType = OSDLicenseOperations.getInstance().getLicenseRequestResponse(assignedLicense, requestedLicense);
                    // Counted for the requested type. In the upgrade branch both a positive count
                    // and -1 let the MAC through: a count of 3 updates the row, while 0 sets
                    // LICENSE_LIMIT_EXCEEDED.
                    int deploymentLeft = OSDLicenseUtil.getInstance().getMachineDeploymentLeft(requestedLicense);
                    //Check for machineOSType and licenseType
                    if (licenseRequestType == "LICENSE_UPGRADED_REQUEST") {
                        if (deploymentLeft > 0 || deploymentLeft == -1) {
                            OSDDeploymentUtil.getInstance().updatedeployedMacAddress(macAddress, OSDConstants.TARGET_DEPLOYED_STATUS, requestedLicense);
                        } else {
                            templateTaskMap.put("LICENSE_LIMIT_EXCEEDED", true);
                        }
                    } else if (licenseRequestType == "LICENSE_DOWNGRADE_REQUEST") {
                        if (!templateTaskMap.containsKey("DEPLOYMENT_ID")) {
                            templateTaskMap.clear();
                        }
                    }
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Exception in validating license", e);
        }
        return templateTaskMap;
    }

    /**
     * Registers a MAC first seen on the network, then looks for a running task that targets any
     * machine. If one is found, the task's OS type is checked against the licence, and the MAC row
     * is given that type or the map gets LICENSE_LIMIT_EXCEEDED. An empty map means no such task
     * exists or an error was logged.
     */
    public Hashtable<String, Object> handleNewLicenseInNetwork(String macAddress) {
        Hashtable<String, Object> templateTaskMap = new Hashtable<>();
        try {
            // The MAC is stored before the task lookup, so it stays registered even when no task
            // is found or the licence is exceeded.
            OSDDeploymentUtil.getInstance().addDeployedMACAddress(macAddress, OSDConstants.TARGET_DEPLOYED_STATUS);
            templateTaskMap = getTemplateForAnyMachineInNetwork();
            if (!templateTaskMap.isEmpty()) {
                long taskId = Long.parseLong(templateTaskMap.get("DEPLOYMENT_TASK_ID").toString());
                int osType = OSDTaskProcessUtil.getInstance().getOSTypeForTask(taskId);
                //check license limit
                if (!((OSDLicenseImpl) OSDLicenseImpl.class.newInstance()).isLicenseLimitReachedOrExceeded(osType)) {
                    OSDDeploymentUtil.getInstance().updatedeployedMacAddress(macAddress, OSDConstants.TARGET_DEPLOYED_STATUS, osType);
                } else {
                    templateTaskMap.put("LICENSE_LIMIT_EXCEEDED", true);
                }
                // The deployed status is set after either licence branch, so a refused MAC is
                // still marked TARGET_DEPLOYED_STATUS.
                OSDDeploymentUtil.getInstance().updateDeployedMACAddressStatus(macAddress, OSDConstants.TARGET_DEPLOYED_STATUS);
            }
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "exception in handling new macAddress in network:", e);
        }
        return templateTaskMap;

    }

    /*
     * Function to check upcoming task scheduled in next one hour, if any return its name
     * and wait time, else return null
     *
     */
    public Hashtable<String, Object> getUpcomingTask(Long macAddressId) throws Exception {
        // Only schedules whose next run lies strictly after now and at most 3,600,000 ms (one
        // hour) ahead qualify. With one task due in 20 minutes (1,200,000 ms) and another in 50
        // minutes, the first is returned with TASK_WAIT_TIME 1,200,000.
        Hashtable<String, Object> pendingSchedule = new Hashtable<>();
        String pendingTaskName = "";
        Long nextExecutionTime, waitForSchedule;
        // -1 marks that no schedule qualified yet; valid waits are always positive, so the marker
        // cannot be confused with a real value.
        Long minimumWait = -1L;
        try {
            // Only tasks that list this MAC id in their targets are looked at, and they are looked
            // up by task name, which is also the schedule name.
            JSONArray taskNames = getTargetsTask(macAddressId);
            for (int i = 0; i < taskNames.length(); i++) {
                String taskName = taskNames.getString(i);
                nextExecutionTime = ApiFactoryProvider.getSchedulerAPI().getNextExecutionTimeForSchedule(taskName);
                // A run that is already due gives a wait of zero or less and is skipped by the
                // lower bound below.
                waitForSchedule = nextExecutionTime - System.currentTimeMillis();
                if (waitForSchedule <= (1 * 60 * 60 * 1000) && waitForSchedule > 0) {
                    // The strict greater-than keeps the earlier task in list order when two waits
                    // are equal.
                    if (minimumWait == -1 || minimumWait > waitForSchedule) {
                        minimumWait = waitForSchedule;
                        pendingTaskName = taskName;
                    }
                }
            }
            // null means nothing is due within the hour; an exception skips this step and leaves
            // the empty map to be returned instead.
            if (minimumWait == -1) {
                return null;
            } else {
                pendingSchedule.put("TASK_NAME", pendingTaskName);
                pendingSchedule.put("TASK_WAIT_TIME", minimumWait);

            }
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "exception in fetching pending schedule", e);
        }
        return pendingSchedule;
    }

    /**
     * Finds a running task with TARGET_TYPE 1 and returns its TEMPLATE_ID, DEPLOYMENT_TASK_ID and
     * TASK_STATUS_ID. Unlike the other running-task queries there is no COMMITTED filter here. The
     * map is empty when nothing matches or the query fails.
     */
    public Hashtable getTemplateForAnyMachineInNetwork() {
        Hashtable<String, Long> templateTaskMap = new Hashtable<>();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(new Table("OSDDeploymentTaskStatus"));
            selectQuery.addJoin(new Join("OSDDeploymentTaskStatus", "OSDDeploymentTaskInfo", new String[]{"DEPLOYMENT_TASK_ID"}, new String[]{"DEPLOYMENT_TASK_ID"}, Join.INNER_JOIN));
            Criteria runningCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "TASK_COMPLETED_AT"), System.currentTimeMillis(), QueryConstants.GREATER_THAN);
            runningCriteria = runningCriteria.or(Column.getColumn("OSDDeploymentTaskStatus", "TASK_COMPLETED_AT"), -2, QueryConstants.EQUAL);
            runningCriteria = runningCriteria.and(Column.getColumn("OSDDeploymentTaskInfo", "TARGET_TYPE"), 1, QueryConstants.EQUAL);
            selectQuery.setCriteria(runningCriteria);
            selectQuery.addSelectColumn(new Column(null, "*"));
            DataObject dataObject = OSDUtil.getInstance().getPersistence().get(selectQuery);
            if (!dataObject.isEmpty()) {
                // Each value comes from the first row of its own table in the result DataObject;
                // when several runs match, one of them is taken.
                Row deploymentInfoRow = dataObject.getFirstRow("OSDDeploymentTaskInfo");
                templateTaskMap.put("TEMPLATE_ID", Long.parseLong(deploymentInfoRow.get("TEMPLATE_ID").toString()));
                templateTaskMap.put("DEPLOYMENT_TASK_ID", Long.parseLong(deploymentInfoRow.get("DEPLOYMENT_TASK_ID").toString()));
                templateTaskMap.put("TASK_STATUS_ID", Long.parseLong(dataObject.getFirstRow("OSDDeploymentTaskStatus").get("TASK_STATUS_ID").toString()));
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting Target's Task Details  for any machine on network from mac Address: ", ex);

        }
        return templateTaskMap;
    }
    /**
     * Returns the task names, in target-row order, of every task whose target list holds this MAC
     * id. A separate task-info query runs for each target row, so the cost grows with the number
     * of tasks that target the MAC.
     */
    public JSONArray getTargetsTask(Long macAddressId) throws Exception {
        JSONArray taskList = new JSONArray();
        try {
            // The false flag is the same case setting used in validateTaskName; the compared value
            // here is a numeric id.
            Criteria targetCriteria = new Criteria(Column.getColumn("OSDTaskTargetMachines", "MAC_ADDRESS_ID"), macAddressId, QueryConstants.EQUAL, false);
            DataObject targetDO = getTaskTargetDetails(targetCriteria);
            if (!targetDO.isEmpty()) {
                Iterator<Row> taskItr = targetDO.getRows("OSDTaskTargetMachines");
                while (taskItr.hasNext()) {
                    Row row = taskItr.next();
                    Criteria taskInfoCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID"), row.get("DEPLOYMENT_TASK_ID"), QueryConstants.EQUAL);
                    taskList.put(getTaskInfoDetails(taskInfoCriteria).getFirstValue("OSDDeploymentTaskInfo", "TASK_NAME"));
                }
            }
            return taskList;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting Target's Task Details : {0}", macAddressId);
            throw ex;

        }
    }

    /**
     * Shows the CREATE_TASK message when no image exists at all (getImageDO is called with no
     * criteria) and hides it otherwise; then puts the OSD_TASK_MSG properties on the request for
     * the page to render. The check is on images, not on tasks.
     */
    public void enableDisableNoTaskCreatedMsg(HttpServletRequest request, Long customerID) throws Exception {
        try {
            MessageProvider msgPro = MessageProvider.getInstance();
            DataObject imgDO = OSDImagingUtil.getInstance().getImageDO((Criteria) null);
            if (imgDO.isEmpty()) {
                msgPro.unhideMessage("CREATE_TASK", customerID);
            } else {
                msgPro.hideMessage("CREATE_TASK", customerID);
            }
            Properties msgProperty = msgPro.getPropertiesList("OSD_TASK_MSG", null, customerID, request);
            request.setAttribute("noTaskMessageProperties", msgProperty);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in enableDisableNoTaskCreatedMsg : ", e);
            throw e;
        }
    }

    /**
     * Returns the status id of the newest run of a task, or null if it has never run. The false
     * flag in the sort column orders TASK_INITIATED_AT from newest to oldest, so the first value
     * is the latest start.
     */
    public Long getLatestTaskStatusID(Long osdTaskID) throws Exception {
        try {
            Criteria taskStatusCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "DEPLOYMENT_TASK_ID"), osdTaskID, QueryConstants.EQUAL);
            DataObject taskStatusDO = getTaskStatusDetails(taskStatusCriteria);
            SortColumn sortCol = new SortColumn("OSDDeploymentTaskStatus", "TASK_INITIATED_AT", false);
            taskStatusDO.sortRows("OSDDeploymentTaskStatus", new SortColumn[]{sortCol});
            // Sorting an empty DataObject does nothing, so checking emptiness after the sort is
            // harmless.
            if (taskStatusDO.isEmpty()) {
                return null;
            }
            return Long.valueOf(taskStatusDO.getFirstValue("OSDDeploymentTaskStatus", "TASK_STATUS_ID").toString());
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting Task's latest Status ID : " + ex);
            throw ex;

        }
    }

    /**
     * Writes one OSDDeploymentTaskHistory row holding the failed, success, not-started and
     * in-progress counts of the task's latest run. A task that has never run is only logged, and
     * any failure is logged and swallowed despite the throws clause.
     */
    public void addTaskHistory(Long osdTaskID) throws Exception {
        try {
            if (!isNewTask(osdTaskID)) {
                // The latest run is picked by start time, so calling this after addTaskStatus
                // would summarise the run just added rather than the one before it.
                Long taskStatusID = getLatestTaskStatusID(osdTaskID);
                Hashtable<String, Integer> dAuditHash = OSDTaskProcessUtil.getInstance().getDeploymentAuditforSchedule(taskStatusID);
                Row taskHistoryRow = new Row("OSDDeploymentTaskHistory");
                taskHistoryRow.set("TASK_STATUS_ID", taskStatusID);
                taskHistoryRow.set("FAILED_COUNT", dAuditHash.get("FAILED_COUNT"));
                taskHistoryRow.set("SUCCESS_COUNT", dAuditHash.get("SUCCESS_COUNT"));
                taskHistoryRow.set("NOT_STARTED_COUNT", dAuditHash.get("NOT_STARTED_COUNT"));
                taskHistoryRow.set("IN_PROGRESS_COUNT", dAuditHash.get("IN_PROGRESS_COUNT"));
                DataObject taskHistoryDO = OSDUtil.getInstance().getPersistence().constructDataObject();
                taskHistoryDO.addRow(taskHistoryRow);
                OSDUtil.getInstance().getPersistence().add(taskHistoryDO);
            } else {
                osdLogger.log(Level.INFO, "Task Initiating for FirstTime  : " + osdTaskID);
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in setting TaskHistory Details" + ex);
        }
    }

    /**
     * Inserts a new status row for a task run, marked as the current execution and stamped with
     * the current time, and returns its generated id. The id is read back from the same DataObject
     * after add, which relies on add filling in the generated key.
     */
    public Long addTaskStatus(Long osdTaskID, String remarks, String taskInitiatedBy) throws Exception {
        Long taskStatusId = 0L;
        try {
            Persistence osdPersistence = OSDUtil.getInstance().getPersistence();
            DataObject taskStatusDO = osdPersistence.constructDataObject();
            Row taskStatusRow = new Row("OSDDeploymentTaskStatus");
            taskStatusRow.set("DEPLOYMENT_TASK_ID", osdTaskID);
            // This millisecond value is what getTaskStatusID matches on exactly, so a caller that
            // needs to find the row again by time must use the same value.
            taskStatusRow.set("TASK_INITIATED_AT", System.currentTimeMillis());
            taskStatusRow.set("TASK_REMARKS", remarks);
            // Several rows can be current for the same task until resetLastExecution is called
            // with the id returned here.
            taskStatusRow.set("CURRENT_EXECUTION", Boolean.TRUE);
            taskStatusRow.set("TASK_INITIATED_BY", taskInitiatedBy);
            taskStatusDO.addRow(taskStatusRow);
            osdPersistence.add(taskStatusDO);
            taskStatusId = Long.parseLong(taskStatusDO.getRow("OSDDeploymentTaskStatus").get("TASK_STATUS_ID").toString());
            return taskStatusId;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in adding Task Status Details : " + ex);
            throw ex;

        }
    }

    /**
     * Sets CURRENT_EXECUTION false on every other status row of the task, leaving only
     * taskStatusID current; pass the id returned by addTaskStatus. isTaskRunning and
     * isOSDTaskWaiting depend on only one row being current.
     */
    public void resetLastExecution(Long osdTaskID, Long taskStatusID) throws Exception {
        Long taskStatusId = 0L;
        try {
            Criteria resetLastExecutionCrit = new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "DEPLOYMENT_TASK_ID"), osdTaskID, QueryConstants.EQUAL);
            resetLastExecutionCrit = resetLastExecutionCrit.and(Column.getColumn("OSDDeploymentTaskStatus", "TASK_STATUS_ID"), taskStatusID, QueryConstants.NOT_EQUAL);
            Persistence osdPersistence = OSDUtil.getInstance().getPersistence();
            DataObject taskStatusDO = osdPersistence.get("OSDDeploymentTaskStatus", resetLastExecutionCrit);
            if (!taskStatusDO.isEmpty()) {
                Row taskStatusRow;
                Iterator<Row> rowIterator = taskStatusDO.getRows("OSDDeploymentTaskStatus");
                while (rowIterator.hasNext()) {
                    taskStatusRow = rowIterator.next();
                    taskStatusRow.set("CURRENT_EXECUTION", Boolean.FALSE);
                    // Each row is marked as updated in the DataObject, and a single update call
                    // below then writes them all in one go.
                    taskStatusDO.updateRow(taskStatusRow);
                }
            }
            // Called even when no other row exists, in which case the DataObject holds no changed
            // rows.
            osdPersistence.update(taskStatusDO);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in adding Task Status Details : " + ex);
            throw ex;

        }
    }

    /**
     * Finds a status row by task id and an exact TASK_INITIATED_AT millisecond value; it matches
     * only if the caller passes the same timestamp that was stored.
     */
    public Long getTaskStatusID(Long osdTaskID, long initiatedTime) throws Exception {
        try {
            Criteria taskStatusCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "DEPLOYMENT_TASK_ID"), osdTaskID, QueryConstants.EQUAL);
            taskStatusCriteria = taskStatusCriteria.and(new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "TASK_INITIATED_AT"), initiatedTime, QueryConstants.EQUAL));
            DataObject taskStatusDO = getTaskStatusDetails(taskStatusCriteria);
            return Long.valueOf(taskStatusDO.getFirstValue("OSDDeploymentTaskStatus", "TASK_STATUS_ID").toString());
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting TaskStatusID  : " + ex);
            throw ex;
        }
    }

    /**
     * Maps a scheduler task id to its deployment task id through OSDTaskSchedulerMapping;
     * getScheduleTaskID below does the reverse lookup.
     */
    public Long getOSDTaskID(Long scheduleTaskID) throws Exception {
        try {
            Criteria osdSchedulerCriteria = new Criteria(Column.getColumn("OSDTaskSchedulerMapping", "SCHEDULED_TASK_ID"), scheduleTaskID, QueryConstants.EQUAL);
            DataObject osdTaskDO = getTaskSchedulerDetails(osdSchedulerCriteria);
            return Long.valueOf(osdTaskDO.getFirstValue("OSDTaskSchedulerMapping", "DEPLOYMENT_TASK_ID").toString());
        } catch (Exception ex) {
            osdLogger.log(Level.INFO, "Exception in getting OSDTasktoSchdeuler Details");
            throw ex;
        }
    }

    public Long getScheduleTaskID(Long osdTaskId) throws Exception {
        try {
            Criteria osdSchedulerCriteria = new Criteria(Column.getColumn("OSDTaskSchedulerMapping", "DEPLOYMENT_TASK_ID"), osdTaskId, QueryConstants.EQUAL);
            DataObject osdTaskDO = getTaskSchedulerDetails(osdSchedulerCriteria);
            return Long.valueOf(osdTaskDO.getFirstValue("OSDTaskSchedulerMapping", "SCHEDULED_TASK_ID").toString());
        } catch (Exception ex) {
            osdLogger.log(Level.INFO, "Exception in getting OSDTasktoSchdeuler Details");
            throw ex;
        }
    }

    /**
     * True only when the task is committed (COMMITTED 0) and also has a row in the scheduler
     * mapping, since the inner join drops tasks that lack one.
     */
    public boolean isTaskAvailable(Long osdTaskID) throws Exception {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(new Table("OSDDeploymentTaskInfo"));
            selectQuery.addJoin(new Join("OSDDeploymentTaskInfo", "OSDTaskSchedulerMapping", new String[]{"DEPLOYMENT_TASK_ID"}, new String[]{"DEPLOYMENT_TASK_ID"}, Join.INNER_JOIN));
            Criteria osdSchedulerCriteria = new Criteria(Column.getColumn("OSDTaskSchedulerMapping", "DEPLOYMENT_TASK_ID"), osdTaskID, QueryConstants.EQUAL);
            osdSchedulerCriteria = osdSchedulerCriteria.and(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), 0, QueryConstants.EQUAL);
            selectQuery.setCriteria(osdSchedulerCriteria);
            selectQuery.addSelectColumn(new Column(null, "*"));
            DataObject dataObject = OSDUtil.getInstance().getPersistence().get(selectQuery);
            if (dataObject == null || dataObject.isEmpty()) {
                return false;
            } else {
                return true;
            }
        } catch (Exception ex) {
            osdLogger.log(Level.INFO, "Exception in getting OSDTasktoSchdeuler Details");
            throw ex;
        }
    }

    /**
     * The inner joins mean a task with no settings row or no target rows is left out, and a task
     * with several targets shows up once per target in the OSDTaskTargetMachines table of the
     * result.
     */
    private DataObject getCompleteTaskDetailsDO(Criteria taskCriteria) throws Exception {
        try {
            SelectQuery taskInfoQuery = new SelectQueryImpl(Table.getTable("OSDDeploymentTaskInfo"));
            taskInfoQuery.addJoin(new Join("OSDDeploymentTaskInfo", "OSDTaskSettings", new String[]{"DEPLOYMENT_TASK_ID"}, new String[]{"DEPLOYMENT_TASK_ID"}, Join.INNER_JOIN));
            taskInfoQuery.addJoin(new Join("OSDDeploymentTaskInfo", "OSDTaskTargetMachines", new String[]{"DEPLOYMENT_TASK_ID"}, new String[]{"DEPLOYMENT_TASK_ID"}, Join.INNER_JOIN));
            taskInfoQuery.addSelectColumn(new Column(null, "*"));
            // A null criteria, as passed by getTaskDetails for a null id, selects every task.
            taskInfoQuery.setCriteria(taskCriteria);
            DataObject taskDO = OSDUtil.getInstance().getPersistence().get(taskInfoQuery);
            return taskDO;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting Complete Task DO : ", ex);
            throw ex;
        }
    }

    /**
     * Overload of the public criteria-based lookup that builds the DEPLOYMENT_TASK_ID criteria
     * itself.
     */
    private DataObject getTaskSchedulerDetails(Long taskID) throws Exception {
        try {
            Criteria schedulerCriteria = new Criteria(Column.getColumn("OSDTaskSchedulerMapping", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL);
            return OSDUtil.getInstance().getPersistence().get("OSDTaskSchedulerMapping", schedulerCriteria);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting Task's Scheuler Details : {0}", taskID);
            throw ex;
        }
    }

    /**
     * Gives NEXT_EXE_TIME, SCHEDULED_TASK_ID and SCHEDULE_NAME for a task's scheduler entry, an
     * empty table when the task has no mapping, or null when any lookup fails.
     */
    public Hashtable getSchedulerDetails(Long taskID) {
        try {
            Hashtable taskSchedulerDetails = new Hashtable();
            DataObject scheduleDO = getTaskSchedulerDetails(taskID);
            if (!scheduleDO.isEmpty()) {
                Long schTaskID = Long.valueOf(scheduleDO.getFirstValue("OSDTaskSchedulerMapping", "SCHEDULED_TASK_ID").toString());
                // The schedule name is found through the scheduled task id; the values fetched by
                // name on the next line are not copied into the result.
                String schedulerName = ApiFactoryProvider.getSchedulerAPI().getScheduleNameForTask(schTaskID);
                Hashtable schDetails = ApiFactoryProvider.getSchedulerAPI().getScheduledValues(schedulerName);
                taskSchedulerDetails.put("NEXT_EXE_TIME", ApiFactoryProvider.getSchedulerAPI().getNextExecutionTimeForTask(schTaskID));
                taskSchedulerDetails.put("SCHEDULED_TASK_ID", schTaskID);
                taskSchedulerDetails.put("SCHEDULE_NAME", schedulerName);
            }
            return taskSchedulerDetails;
        } catch (Exception ex) {
            osdLogger.log(Level.SEVERE, "Exception in getting Schedule Details : " + taskID, ex);
        }
        return null;
    }

    /**
     * Returns the task's status rows joined with their history rows as JSON, or an empty object
     * when no history has been written yet; runs without a history row are dropped by the inner
     * join.
     */
    public JSONObject getTaskHistoryDetails(Long taskID) throws Exception {
        try {
            SelectQuery taskHistoryQry = new SelectQueryImpl(Table.getTable("OSDDeploymentTaskStatus"));
            taskHistoryQry.addJoin(new Join("OSDDeploymentTaskStatus", "OSDDeploymentTaskHistory", new String[]{"TASK_STATUS_ID"}, new String[]{"TASK_STATUS_ID"}, Join.INNER_JOIN));
            taskHistoryQry.addSelectColumn(new Column(null, "*"));
            taskHistoryQry.setCriteria(new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL));
            DataObject historyDO = OSDUtil.getInstance().getPersistence().get(taskHistoryQry);
            if (!historyDO.isEmpty()) {
                return Do2JsonConverter.getJsonObject(historyDO);
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting TaskHistory Details : {0}", taskID);
            throw ex;

        }
        return new JSONObject();
    }

    /**
     * A null taskId leaves the criteria null, so details for all tasks are returned. The
     * DataObject is turned into JSON, and JSONParser flattens it into the new table.
     */
    public Hashtable getTaskDetails(Long taskId) throws Exception {
        try {
            Criteria taskCriteria = null;
            Hashtable taskTable = new Hashtable();
            if (taskId != null) {
                taskCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID"), taskId, QueryConstants.EQUAL);
            }
            JSONObject taskJSON = Do2JsonConverter.getJsonObject(getCompleteTaskDetailsDO(taskCriteria));
            return JSONParser.getInstance().parseJson(taskJSON, taskTable);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting TaskDetails : ", ex);
            throw ex;
        }
    }

    /**
     *
     * @param taskID --> takes list of task IDs to delete or just one taskID
     * @throws Exception
     */
    public void deleteTask(String[] taskID) throws Exception {
        try {
            // The same string array of ids feeds two IN criteria, one on the status table and one
            // on task info, so a single id or many can be passed.
            Criteria taskRunCrit = new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.IN);
            Criteria taskInfoCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.IN);
            DataObject deleteTaskDO = OSDUtil.getInstance().getPersistence().get("OSDDeploymentTaskInfo", taskInfoCriteria);
            if (!deleteTaskDO.isEmpty()) {
                // Sets COMMITTED -2 on the loaded task info, which the COMMITTED 0 and not -2
                // filters elsewhere treat as deleted, and the scheduler of every loaded task is
                // removed by task name.
                deleteTaskDO.set("OSDDeploymentTaskInfo", "COMMITTED", -2);
                Iterator<Row> rowIterator = deleteTaskDO.getRows("OSDDeploymentTaskInfo");
                while (rowIterator.hasNext()) {
                    ApiFactoryProvider.getSchedulerAPI().removeScheduler(rowIterator.next().get("TASK_NAME").toString());
                }
            }
            // When none of the tasks has ever run, the task info rows are deleted outright;
            // otherwise the marked rows are saved, so status and history rows still point at an
            // existing task.
            if (OSDUtil.getInstance().getPersistence().get("OSDDeploymentTaskStatus", taskRunCrit).isEmpty()) {
                OSDUtil.getInstance().getPersistence().delete(taskInfoCriteria);
            } else {
                OSDUtil.getInstance().getPersistence().update(deleteTaskDO);
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception caught in deleting task Details : " + taskID, ex);
            throw ex;
        }
    }

    /**
     * True when no task row uses the template, counting tasks already marked COMMITTED -2 as using
     * it.
     */
    public boolean taskToTemplateValidate(Long templateID) throws Exception {
        try {
            Criteria taskInfOCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL);
            return OSDUtil.getInstance().getPersistence().get("OSDDeploymentTaskInfo", taskInfOCriteria).isEmpty();
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Excepiton in Validating TasktoTemplate : {0}", templateID);
            throw ex;
        }
    }

    /**
     * Returns the raw task info DataObject for one id; it is empty rather than null when the id
     * does not exist.
     */
    public DataObject getTaskInfoDO(Long taskID) throws Exception {
        try {
            Criteria taskIdCrit = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL);
            return getTaskInfoDetails(taskIdCrit);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "unable to fetch the row from deploymenttaskinfo for task id: {0}", taskID);
            throw e;
        }
    }

    /**
     * Copies a fixed set of task info columns into a flat JSON object, or returns an empty object
     * when the task does not exist; getTaskJSON depends on TEMPLATE_ID being present here.
     */
    public JSONObject getTaskInfoJSON(Long taskID) throws Exception {
        try {
            Criteria taskInfoCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL);
            DataObject taskInfoDO = getTaskInfoDetails(taskInfoCriteria);
            if (!taskInfoDO.isEmpty()) {
                JSONObject taskInfoJSON = new JSONObject();
                Row taskInfoRow = taskInfoDO.getFirstRow("OSDDeploymentTaskInfo");
                taskInfoJSON.put("DEPLOYMENT_TASK_ID", taskInfoRow.get("DEPLOYMENT_TASK_ID"));
                taskInfoJSON.put("TASK_NAME", taskInfoRow.get("TASK_NAME"));
                taskInfoJSON.put("TEMPLATE_ID", taskInfoRow.get("TEMPLATE_ID"));
                taskInfoJSON.put("TARGET_TYPE", taskInfoRow.get("TARGET_TYPE"));
                taskInfoJSON.put("OSDDeploymentTaskInfo", taskInfoRow.get("SCHEDULE_TYPE"));
                taskInfoJSON.put("TASK_AUTH_CODE", taskInfoRow.get("TASK_AUTH_CODE"));
                taskInfoJSON.put("ALWAYS_ACTIVE", taskInfoRow.get("ALWAYS_ACTIVE"));
                return taskInfoJSON;
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting TaskINFO JSON : {0}", taskID);
            throw ex;

        }
        return new JSONObject();
    }

    /**
     * Returns the task's target MAC ids under one MAC_ADDRESS_ID array, or an empty object when
     * the task has no targets.
     */
    public JSONObject getTaskTargetJSON(Long taskID) throws Exception {
        try {
            Criteria targetCriteria = new Criteria(Column.getColumn("OSDTaskTargetMachines", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL);
            DataObject targetDO = getTaskTargetDetails(targetCriteria);
            if (!targetDO.isEmpty()) {
                Iterator<Row> targetRows = targetDO.getRows("OSDTaskTargetMachines");
                JSONArray targetList = new JSONArray();
                while (targetRows.hasNext()) {
                    Row targetRow = targetRows.next();
                    targetList.put(targetRow.get("MAC_ADDRESS_ID"));
                }
                return new JSONObject().put("MAC_ADDRESS_ID", targetList);
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting TASKTARGET JSON  : {0}", taskID);
            throw ex;
        }
        return new JSONObject();
    }

    /**
     * Copies bandwidth, broadcast, initiation wait time and count, and wake-on-LAN from the task's
     * settings row; isOSDTaskWaiting reads INITIATION_WAIT_TIME from this object.
     */
    public JSONObject getOSDTaskSettingsJson(Long taskID) throws Exception {
        try {
            Criteria configCriteria = new Criteria(Column.getColumn("OSDTaskSettings", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL);
            DataObject configDO = getOSDTaskSettingsDetails(configCriteria);
            if (!configDO.isEmpty()) {
                JSONObject taskConfigJSON = new JSONObject();
                Row taskConfigRow = configDO.getFirstRow("OSDTaskSettings");
                taskConfigJSON.put("BANDWIDTH", taskConfigRow.get("BANDWIDTH"));
                taskConfigJSON.put("BROADCAST", taskConfigRow.get("BROADCAST"));
                taskConfigJSON.put("INITIATION_WAIT_TIME", taskConfigRow.get("INITIATION_WAIT_TIME"));
                taskConfigJSON.put("INITIATION_COUNT", taskConfigRow.get("INITIATION_COUNT"));
                taskConfigJSON.put("WAKE_ON_LAN", taskConfigRow.get("WAKE_ON_LAN"));
                return taskConfigJSON;
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting OSDTASKSETTINGS JSON : {0}", taskID);
            throw ex;

        }
        return new JSONObject();
    }

    /**
     * Builds the full view of a task from its info, targets, settings, schedule, wake-on-LAN flag
     * and template name. For a missing task the info object is empty, so reading TEMPLATE_ID
     * throws a JSONException, which is logged and rethrown.
     */
    public JSONObject getTaskJSON(Long taskID) throws Exception {
        try {
            JSONObject taskDetails = new JSONObject();
            JSONObject taskInfo = getTaskInfoJSON(taskID);
            taskDetails.put("OSDDeploymentTaskInfo", taskInfo);
            taskDetails.put("OSDTaskTargetMachines", getTaskTargetJSON(taskID));
            taskDetails.put("OSDTaskSettings", getOSDTaskSettingsJson(taskID));
            // getSchedulerDetails gives null on a scheduler failure, so SCHEDULE can hold null in
            // the result.
            taskDetails.put("SCHEDULE", getSchedulerDetails(taskID));
            // Only the presence of a WOLTaskTargets row matters; the flag is true if at least one
            // row exists for the task.
            DataObject wolTarget = OSDUtil.getInstance().getPersistence().get("WOLTaskTargets", new Criteria(Column.getColumn("WOLTaskTargets", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL));
            if (!wolTarget.isEmpty()) {
                taskDetails.put("WOLTaskTargets", true);
            } else {
                taskDetails.put("WOLTaskTargets", false);
            }
            taskDetails.put("TEMPLATE_NAME", OSDDeploymentUtil.getInstance().getTemplateName(Long.valueOf(taskInfo.get("TEMPLATE_ID").toString())));
            return taskDetails;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting TASK'S ALL DETAILS JSON : {0}", taskID);
            throw ex;

        }
    }

    /**
     * A task counts as new when it has no status row yet, meaning it has never been started.
     */
    public boolean isNewTask(Long taskID) throws Exception {
        try {
            Criteria statusCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL);
            return OSDUtil.getInstance().getPersistence().get("OSDDeploymentTaskStatus", statusCriteria).isEmpty();
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting TaskStatus : {0}", ex);
            throw ex;

        }
    }

    /**
     * Like checkAnyRunningTask, but for one task and only for the row marked as the current
     * execution, so older unfinished rows are ignored.
     */
    public boolean isTaskRunning(Long taskID) throws Exception {
        try {
            Criteria statusCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL);
            statusCriteria = statusCriteria.and(Column.getColumn("OSDDeploymentTaskStatus", "CURRENT_EXECUTION"), Boolean.TRUE, QueryConstants.EQUAL);
            Criteria taskRunCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "TASK_COMPLETED_AT"), System.currentTimeMillis(), QueryConstants.GREATER_THAN);
            taskRunCriteria = taskRunCriteria.or(Column.getColumn("OSDDeploymentTaskStatus", "TASK_COMPLETED_AT"), -2, QueryConstants.EQUAL);
            statusCriteria = statusCriteria.and(taskRunCriteria);
            DataObject dataObject = OSDUtil.getInstance().getPersistence().get("OSDDeploymentTaskStatus", statusCriteria);
            if (dataObject == null || dataObject.isEmpty()) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting isTaskRunning : {0}", ex);
            throw ex;
        }
    }

    /**
     * Matches any status row of the task whose completion time is still ahead of now or is -2,
     * with no CURRENT_EXECUTION filter, so an older unfinished run also makes this true.
     */
    public boolean isTaskInTimeOut(Long taskID) throws Exception {
        try {
            Criteria statusCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL);
            Criteria timeOutCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "TASK_COMPLETED_AT"), System.currentTimeMillis(), QueryConstants.GREATER_THAN);
            timeOutCriteria = timeOutCriteria.or(Column.getColumn("OSDDeploymentTaskStatus", "TASK_COMPLETED_AT"), -2, QueryConstants.EQUAL);
            statusCriteria = statusCriteria.and(timeOutCriteria);
            return !OSDUtil.getInstance().getPersistence().get("OSDDeploymentTaskStatus", statusCriteria).isEmpty();
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting isTskInTimeOut : {0}", ex);
            throw ex;

        }
    }

    /**
     * Returns null instead of throwing, so callers must check for null before using the result.
     */
    public DataObject getDeploymentTaskStatusDO(Criteria crit) {
        try {
            return OSDUtil.getInstance().getPersistence().get("OSDDeploymentTaskStatus", crit);
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "deploymentStatus not available", e);
        }
        return null;
    }

    /**
     * Returns one column of the first matching status row as a string, or null when the lookup
     * fails, no row matches or the column is null; each of these is caught and logged.
     */
    public String getDeploymentTaskStatusParamValue(String paramName, Criteria paramCrit) {
        try {
            return getDeploymentTaskStatusDO(paramCrit).getFirstRow("OSDDeploymentTaskStatus").get(paramName).toString();
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "getDeploymentTaskStatusParamValue not available", e);
        }
        return null;
    }

    /**
     * True when the task's scheduler is enabled and the current run started less than
     * INITIATION_WAIT_TIME ago. With a start at 1,000,000 ms and a wait of 300,000 ms the task
     * counts as waiting until the clock reaches 1,300,000. Any failure, including a missing
     * current row, gives false.
     */
    public boolean isOSDTaskWaiting(Long osdTaskId) {
        try {
            Long scheduleTaskId = getScheduleTaskID(osdTaskId);
            // A disabled scheduler ends the check before any status lookup.
            if (!ApiFactoryProvider.getSchedulerAPI().getSchedulerState(scheduleTaskId)) {
                return false;
            }
            Criteria taskCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "DEPLOYMENT_TASK_ID"), osdTaskId, QueryConstants.EQUAL);
            taskCriteria = taskCriteria.and(Column.getColumn("OSDDeploymentTaskStatus", "CURRENT_EXECUTION"), Boolean.TRUE, QueryConstants.EQUAL);
            // A null value from the helper makes Long.parseLong throw, which the catch below turns
            // into false.
            Long taskInitiationTime = Long.parseLong(getDeploymentTaskStatusParamValue("TASK_INITIATED_AT", taskCriteria));
            JSONObject taskSettingsJSON = OSDTaskConfigUtil.getInstance().getOSDTaskSettingsJson(osdTaskId);
            Long taskTimeOut = Long.valueOf(taskSettingsJSON.get("INITIATION_WAIT_TIME").toString());
            if (taskInitiationTime == null || taskTimeOut == null || taskInitiationTime + taskTimeOut <= System.currentTimeMillis()) {//task is not initiated or not waiting
                return false;
            }
            return true;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting isTaskInitiated : {0}", ex);
        }
        return false;
    }

    /**
     * Finds a task by exact name, with no case flag unlike validateTaskName, and returns its
     * template's name, or an empty string when no task has that name.
     */
    public String getTemplateName(String taskName) throws Exception {

        try {
            Criteria taskInfoCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "TASK_NAME"), taskName, QueryConstants.EQUAL);
            DataObject taskInfoDO = OSDUtil.getInstance().getPersistence().get("OSDDeploymentTaskInfo", taskInfoCriteria);
            if (!taskInfoDO.isEmpty()) {
                Row taskInfoRow = taskInfoDO.getFirstRow("OSDDeploymentTaskInfo");
                // TEMPLATE_ID is passed as a string here, leaving the conversion to the
                // persistence layer.
                Criteria templateCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), taskInfoRow.get("TEMPLATE_ID").toString(), QueryConstants.EQUAL);
                DataObject templateDO = OSDUtil.getInstance().getPersistence().get("DeploymentTemplate", templateCriteria);
                return templateDO.getFirstRow("DeploymentTemplate").get("TEMPLATE_NAME").toString();
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting Template Name : {0}", taskName);
            throw ex;

        }
        return new String();
    }

    /**
     * Unlike validateTaskName, rows marked COMMITTED -2 are skipped, so the name of a deleted task
     * is reported as free. taskNameExists is the string "true" or "false", not a JSON boolean.
     */
    public JSONObject getTaskNameDetails(String taskName) throws Exception {
        try {
            Criteria taskInfoCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "TASK_NAME"), taskName, QueryConstants.EQUAL, false);
            taskInfoCriteria = taskInfoCriteria.and(new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), -2, QueryConstants.NOT_EQUAL));
            DataObject taskDO = getTaskInfoDetails(taskInfoCriteria);
            JSONObject taskNameJSON = new JSONObject();
            if (taskDO.isEmpty()) {
                taskNameJSON.put("taskNameExists", "false");
            } else {
                Row taskInfoRow = taskDO.getFirstRow("OSDDeploymentTaskInfo");
                taskNameJSON.put("taskNameExists", "true");
                taskNameJSON.put("committed", taskInfoRow.get("COMMITTED"));
                taskNameJSON.put("templateID", taskInfoRow.get("TEMPLATE_ID"));
                taskNameJSON.put("taskID", taskInfoRow.get("DEPLOYMENT_TASK_ID"));
                taskNameJSON.put("description", taskInfoRow.get("DESCRIPTION"));
            }
            return taskNameJSON;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting TaskNameDetails : {0}", taskName);
            throw ex;
        }
    }

    /**
     * Makes sure a MAC has a DeployedMACAddresses row and an IP/subnet mapping, and reports each
     * step in a status object of localized messages. Failures are logged and swallowed, so the
     * returned status may hold only the steps that finished.
     */
    public JSONObject addOrUpdateIPAddress(Long macAddressId, String macAddress, String ipAddress, String subnetMask, int osType) {
        JSONObject status = new JSONObject();
        try {
            Persistence persistence = OSDUtil.getInstance().getPersistence();
            // An id of -1 means the MAC is not stored yet; it is added only while licences for the
            // OS type remain.
            if (macAddressId.longValue() == -1) {
                int deploymentLeft = OSDLicenseUtil.getInstance().getMachineDeploymentLeft(osType);
                // -1 is never treated as used up, while 0 or any negative value other than -1 is:
                // with 0 left the MAC is refused and LICENSE_LIMIT_EXCEEDED is cached.
                if (deploymentLeft != -1 && deploymentLeft <= 0) {
                    status.put("target_status", I18N.getMsg("osd.task.target.LICENSE_LIMIT_EXCEEDED"));
                    OSDUtil.getInstance().addToCache("LICENSE_LIMIT_EXCEEDED", true);
                } else {
                    Row macRow = new Row("DeployedMACAddresses");
                    macRow.set("MAC_ADDRESS", macAddress);
                    macRow.set("LIVE_STATUS", OSDConstants.NON_COMMITTED_TARGETS);
                    macRow.set("MACHINE_TYPE", osType);
                    DataObject deployedMacAddressDO = persistence.constructDataObject();
                    deployedMacAddressDO.addRow(macRow);
                    persistence.add(deployedMacAddressDO);
                    // The cached deployed-machine count is dropped so that the next read recounts
                    // and includes the new row.
                    OSDUtil.getInstance().dropCacheValue("DEPLOYED_MACHINES_COUNT");
                    status.put("delpoyed_mac_status", I18N.getMsg("osd.task.target.NEW_MAC_ADDRESS_ADDED"));
                    macAddressId = Long.parseLong(deployedMacAddressDO.getFirstValue("DeployedMACAddresses", "MAC_ADDRESS_ID").toString());
                }
            }
            // Runs for any id other than null or 0, including a newly created one.
            if (macAddressId != null && macAddressId.longValue() != 0) {
                Criteria criteria = new Criteria(Column.getColumn("MACAddressToIPAddress", "MAC_ADDRESS_ID"), macAddressId, QueryConstants.EQUAL);
                DataObject macAddrToIPAddrDO = OSDUtil.getInstance().getMACAddrToIPAddr(criteria);
                if (!macAddrToIPAddrDO.isEmpty()) {
                    Row macIpRow = macAddrToIPAddrDO.getRow("MACAddressToIPAddress");
                    // The stored IP is trimmed and compared without regard to case, so a
                    // difference only in letter case or surrounding spaces does not count as a
                    // change.
                    if (!ipAddress.equalsIgnoreCase(macIpRow.get("IP_ADDRESS").toString().trim())) {
                        macIpRow.set("IP_ADDRESS", ipAddress);
                        macAddrToIPAddrDO.updateRow(macIpRow);
                        persistence.update(macAddrToIPAddrDO);
                        status.put("ip_status", I18N.getMsg("osd.task.target.IP_ADDRESS_UPDATED"));
                    } else {
                        status.put("ip_status", I18N.getMsg("osd.task.target.IP_ADDRESS_NOT_CHANGED"));
                    }
                    // When both the IP and the mask changed, the row is updated and saved a second
                    // time, so both new values are written.
                    if (!subnetMask.equalsIgnoreCase(macIpRow.get("SUBNET_MASK").toString().trim())) {
                        macIpRow.set("SUBNET_MASK", subnetMask);
                        macAddrToIPAddrDO.updateRow(macIpRow);
                        persistence.update(macAddrToIPAddrDO);
                        status.put("subnetmask_status", I18N.getMsg("osd.task.target.SUBNET_MASK_UPDATED"));
                    } else {
                        status.put("subnetmask_status", I18N.getMsg("osd.task.target.SUBNET_MASK_NOT_CHANGED"));
                    }
                } else {
                    // With no mapping yet, the row is added to the empty DataObject just fetched,
                    // and only ip_status is reported.
                    Row macIpRow = new Row("MACAddressToIPAddress");
                    macIpRow.set("MAC_ADDRESS_ID", macAddressId);
                    macIpRow.set("IP_ADDRESS", ipAddress);
                    macIpRow.set("SUBNET_MASK", subnetMask);
                    macAddrToIPAddrDO.addRow(macIpRow);
                    persistence.add(macAddrToIPAddrDO);
                    status.put("ip_status", I18N.getMsg("osd.task.target.NEW_IP_ADDRESS_ADDED"));
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while addOrUpdateIPAddress: ", e);
        }
        return status;
    }

    /**
     * Builds the JSON for one task target row. An empty or null IP becomes "--" and a null
     * computer name becomes "", and MAC_ADDRESS_ID is left out when the MAC is not stored yet.
     * Errors are logged and the partly built object is returned.
     */
    public JSONObject getAddTargetJSON(String deploymentTaskId, String macAddress, String ipAddress, String description, String computerName) throws Exception {
        JSONObject targetDetails = new JSONObject();
        try {
            targetDetails.put("DEPLOYMENT_TASK_ID", deploymentTaskId);
            targetDetails.put("MAC_ADDRESS", macAddress);
            Long macAddressId = OSDUtil.getInstance().getMACAddressID(macAddress);
            if (macAddressId != null) {
                targetDetails.put("MAC_ADDRESS_ID", macAddressId);
            }
            if (ipAddress == null || ipAddress.equals("")) {
                ipAddress = "--";
            }
            if (computerName == null || computerName.equals("")) {
                computerName = "";
            }
            targetDetails.put("IP_ADDRESS", ipAddress);
            targetDetails.put("DESCRIPTION", description);
            targetDetails.put("COMPUTER_NAME_ASSIGNED", computerName);
        } catch (Exception ex) {
            osdLogger.log(Level.SEVERE, "exception in creating add Target Json", ex);
        }
        return targetDetails;
    }

    /**
     * Returns a four-character code, from generateRandomCode(4), that no task row uses yet,
     * deleted tasks included; with no tasks at all the first draw is returned. Any failure is
     * logged and gives null.
     */
    public String generateAuthCode() throws Exception {
        try {
            osdLogger.log(Level.INFO, "In generateAuthCode() ");
            boolean authCodeGenerated = false;
            String existingAuthCode = OSDDeploymentUtil.getInstance().generateRandomCode(4);

            //Collect the auth codes already used by existing tasks
            SelectQuery osdTaskInfoSelQuery = new SelectQueryImpl(Table.getTable("OSDDeploymentTaskInfo"));
            osdTaskInfoSelQuery.addSelectColumn(Column.getColumn("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID"));
            osdTaskInfoSelQuery.addSelectColumn(Column.getColumn("OSDDeploymentTaskInfo", "TASK_AUTH_CODE"));
            osdTaskInfoSelQuery.setCriteria(null);
            DataObject osdTaskInfoDO = OSDUtil.getInstance().getPersistence().get(osdTaskInfoSelQuery);
            if (!osdTaskInfoDO.isEmpty()) {
                List<Object> passCodes = new ArrayList<>();
                Iterator<Row> taskInfoRows = osdTaskInfoDO.getRows("OSDDeploymentTaskInfo");
                while (taskInfoRows.hasNext()) {
                    passCodes.add(taskInfoRows.next().get("TASK_AUTH_CODE"));
                }
                // Codes are drawn again until one is not in the list; the loop has no limit on the
                // number of attempts.
                while (authCodeGenerated == false) {
                    if (!passCodes.contains(existingAuthCode)) {
                        authCodeGenerated = true;
                    } else {
                        existingAuthCode = OSDDeploymentUtil.getInstance().generateRandomCode(4);
                    }
                }
            }
            return existingAuthCode;
        } catch (Exception ex) {
            osdLogger.log(Level.INFO, "exception in generateAuthCode() : " + ex);
            return null;
        }
    }

    /**
     * True when the task has at least one deployment in one of the listed status values; any
     * failure is logged and gives false.
     */
    public boolean isDeploymentInProgressForTask(Long taskID) {
        try {
            Criteria taskDetailsCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL);
            taskDetailsCriteria = taskDetailsCriteria.and(new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), new int[]{-2, 2, 8, 9, 10, 11, 12, 20},
                    QueryConstants.IN));
            return !getDeploymentTaskDetailsDO(taskDetailsCriteria).isEmpty();
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in isDeploymentInProgressForTask : ", ex);
        }
        return false;
    }

    /**
     * Joins each task through its status runs and audit mapping to DeploymentDetails, so a task
     * appears once per deployment and runs without deployments are dropped. Only
     * DataAccessException is logged here; other exceptions pass through without being logged.
     */
    public DataObject getDeploymentTaskDetailsDO(Criteria deploymentTaskCriteria) throws Exception {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(new Table("OSDDeploymentTaskInfo"));
            selectQuery.addJoin(new Join("OSDDeploymentTaskInfo", "OSDDeploymentTaskStatus", new String[]{"DEPLOYMENT_TASK_ID"}, new String[]{"DEPLOYMENT_TASK_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("OSDDeploymentTaskStatus", "OSDTaskToAuditMapping", new String[]{"TASK_STATUS_ID"}, new String[]{"TASK_STATUS_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("OSDTaskToAuditMapping", "DeploymentDetails", new String[]{"DEPLOYMENT_ID"}, new String[]{"DEPLOYMENT_ID"}, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.setCriteria(deploymentTaskCriteria);
            return OSDUtil.getInstance().getPersistence().get(selectQuery);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception in getDeploymentTaskDetailsDO", e);
            throw e;
        }
    }

    /**
     * Runs a query built by the caller, which must select DeploymentTemplate.TEMPLATE_NAME, and
     * returns the distinct non-null names. setDistinct changes the caller's query object. The
     * connection and data set are closed in the finally block, and any error gives null.
     */
    public Set<String> getTemplateNameList(SelectQuery query) throws Exception {
        Connection conn = null;
        DataSet dataSet = null;
        try {
            Set<String> templateNameList = new HashSet<>();
            RelationalAPI relApi = RelationalAPI.getInstance();
            conn = relApi.getConnection();
            query.setDistinct(true);
            dataSet = relApi.executeQuery(query, conn);
            while (dataSet.next()) {
                Object templateNameObject = dataSet.getValue("DeploymentTemplate.TEMPLATE_NAME");
                // wasNull refers to the value just read, so null template names are skipped rather
                // than added as text.
                if (!dataSet.wasNull()) {
                    String templateName = templateNameObject.toString();
                    templateNameList.add(templateName);
                }
            }
            return templateNameList;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception caught in getTemplateNameList() " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.close();
            }
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    /**
     * True when any committed task with SCHEDULE_TYPE 2 has a created schedule whose next run is
     * at most one hour (3,600,000 ms) away. Unlike getUpcomingTask there is no lower bound, so a
     * run due ten minutes ago (a wait of -600,000) also counts. Any failure gives false.
     */
    public boolean isAnyTaskWaitingForSchedule() {
        try {
            Long scheduleTime;
            List<String> taskNames = new ArrayList<>();
            Criteria taskCrit = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), 0, QueryConstants.EQUAL);
            taskCrit = taskCrit.and(Column.getColumn("OSDDeploymentTaskInfo", "SCHEDULE_TYPE"), 2, QueryConstants.EQUAL);
            DataObject taskInfoDO = OSDTaskConfigUtil.getInstance().getTaskInfoDetails(taskCrit);
            if (!taskInfoDO.isEmpty()) {
                for (Iterator<Row> iterator = taskInfoDO.getRows("OSDDeploymentTaskInfo"); iterator.hasNext();) {
                    Row row = iterator.next();
                    taskNames.add(row.get("TASK_NAME").toString());
                }
            }
            for (String taskName : taskNames) {
                // Tasks without a created schedule are skipped before the next execution time is
                // asked for.
                if (ApiFactoryProvider.getSchedulerAPI().isScheduleCreated(taskName)) {
                    scheduleTime = ApiFactoryProvider.getSchedulerAPI().getNextExecutionTimeForSchedule(taskName);
                    Long waitForSchedule = scheduleTime - System.currentTimeMillis();
                    if (waitForSchedule <= 1 * 60 * 60 * 1000) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Exception in isAnyTaskWaitingForSchedule:", e);
        }
        return false;
    }
    
    /**
     * True when a committed task exists whose ALWAYS_ACTIVE flag equals isLiveTask; any failure
     * gives false.
     */
    public Boolean isTaskCreatedCheck(boolean isLiveTask) {
        try {
            Criteria taskCrit = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"),0, QueryConstants.EQUAL);
            taskCrit = taskCrit.and(new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "ALWAYS_ACTIVE"),isLiveTask, QueryConstants.EQUAL));
            if(OSDUtil.getInstance().getPersistence().get("OSDDeploymentTaskInfo", taskCrit).isEmpty()){
                return Boolean.FALSE;
            }
            else{ 
                return Boolean.TRUE;
            }
        }
        catch(Exception e){
            osdLogger.log(Level.SEVERE,"EXception in getting task details",e);
        }
        return Boolean.FALSE;
    }
    /**
     * True when at least one template has STATUS 1; any failure gives false.
     */
    public Boolean isTemplateCreatedCheck(){
        try{
            Criteria templateCrit =new Criteria(Column.getColumn("DeploymentTemplate", "STATUS"), 1,QueryConstants.EQUAL);
            if(OSDUtil.getInstance().getPersistence().get("DeploymentTemplate",templateCrit).isEmpty()){
                return Boolean.FALSE;
            }
            else{
                return Boolean.TRUE;
            }
        }
        catch(Exception e){
            osdLogger.log(Level.SEVERE,"Exception in getting task details",e);
        }
        return Boolean.FALSE;
    }
    
    /**
     * Closes every status row that still counts as running (completion time ahead of now or -2) by
     * stamping the current time and a server-restarted remark, then resets the affected
     * deployments. All changes are collected in one DataObject and written by a single update at
     * the end; a failure is logged and nothing is written.
     */
    public void handleServerRestartTask() {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(new Table("OSDDeploymentTaskStatus"));
            // Left joins keep status rows that have no audit mapping or deployment, so those runs
            // are closed too.
            selectQuery.addJoin(new Join("OSDDeploymentTaskStatus", "OSDTaskToAuditMapping", new String[]{"TASK_STATUS_ID"}, new String[]{"TASK_STATUS_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("OSDTaskToAuditMapping", "DeploymentDetails", new String[]{"DEPLOYMENT_ID"}, new String[]{"DEPLOYMENT_ID"}, Join.LEFT_JOIN));
            Criteria taskRunCrit = new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "TASK_COMPLETED_AT"), System.currentTimeMillis(), QueryConstants.GREATER_THAN);
            taskRunCrit = taskRunCrit.or(Column.getColumn("OSDDeploymentTaskStatus", "TASK_COMPLETED_AT"), -2, QueryConstants.EQUAL);
            selectQuery.setCriteria(taskRunCrit);
            selectQuery.addSelectColumn(new Column(null, "*"));
            DataObject runningTaskDO = OSDUtil.getInstance().getPersistence().get(selectQuery);
            if (!runningTaskDO.isEmpty()) {
                for (Iterator<Row> rowIterator = runningTaskDO.getRows("OSDDeploymentTaskStatus"); rowIterator.hasNext();) {
                    Row row = rowIterator.next();
                    row.set("TASK_COMPLETED_AT", System.currentTimeMillis());
                    row.set("TASK_REMARKS", I18N.getMsg("osd.task.remarks.SERVER_RESTARTED"));
                    runningTaskDO.updateRow(row);
                }
                for (Iterator<Row> targetIterator = runningTaskDO.getRows("DeploymentDetails"); targetIterator.hasNext();) {
                    Row row = targetIterator.next();
                    int deploymentStatus = Integer.parseInt(row.get("DEPLOYMENT_STATUS").toString());
                    // Only deployments in status 3, 14 or 16 are set back to 0 with a completion
                    // time and remark; deployments in other states are left as they are.
                    if (deploymentStatus == 3 || deploymentStatus == 14 || deploymentStatus == 16) {
                        row.set("DEPLOYMENT_STATUS", 0);
                        row.set("COMPLETED_TIME", System.currentTimeMillis());
                        row.set("REMARKS", I18N.getMsg("osd.task.target.SERVER_RESTARTED"));
                        runningTaskDO.updateRow(row);
                    }
                    // Called for every deployment row, changed or not, with the row after any
                    // reset above.
                    OSDDeploymentUtil.getInstance().addOrUpdateOSDCurrentDeploymentTargets(row);
                }
                OSDUtil.getInstance().getPersistence().update(runningTaskDO);
            }
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Exception in handleServerRestartTask", e);
        }
    }
    
    /**
     * Counts committed tasks through getCompleteTaskDetailsDO, so tasks with no settings or no
     * targets are not counted; any failure gives 0.
     */
    public int getTaskCount(){
        try{
            Criteria criteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"),0,QueryConstants.EQUAL);

            DataObject taskDetailsDO = getCompleteTaskDetailsDO(criteria);
            if(taskDetailsDO.isEmpty()){
                return 0;
            }
            return taskDetailsDO.size("OSDDeploymentTaskInfo");
        }
        catch(Exception ex){
                osdLogger.log(Level.WARNING,"Exception getDeploymentTemplateCount  : ",ex);
        }
        return 0;
    }
    /**
     * Runs once, guarded by the MULTICAST_DATA_FETCHED parameter: it counts deployments of tasks
     * whose BROADCAST setting is 2, leaving out deployment status -3, and stores two
     * OSDMETrackDataCount rows under MODULE_ID 4. The parameter is set to true even when nothing
     * was found, so the count is not repeated.
     */
    public void getPastMultiCastData() {
        try {
            JSONObject multiCastHistory = new JSONObject();
            multiCastHistory.put("MUTLICAST_DEPLOYMENT_SUCCESS",0);
            multiCastHistory.put("MULTICAST_START",0);
            OSDUtil.getInstance().getOSDParameter("MULTICAST_DATA_FETCHED");
            if (OSDUtil.getInstance().getOSDParameter("MULTICAST_DATA_FETCHED") == null || "false".equals(OSDUtil.getInstance().getOSDParameter("MULTICAST_DATA_FETCHED"))) {
                osdLogger.log(Level.INFO, "--- Populating old multicast data ---");
                SelectQuery multicastQuery = new SelectQueryImpl(new Table("OSDDeploymentTaskInfo"));
                multicastQuery.addJoin(new Join("OSDDeploymentTaskInfo", "OSDTaskSettings", new String[]{"DEPLOYMENT_TASK_ID"}, new String[]{"DEPLOYMENT_TASK_ID"}, Join.INNER_JOIN));
                multicastQuery.addJoin(new Join("OSDDeploymentTaskInfo", "OSDDeploymentTaskStatus", new String[]{"DEPLOYMENT_TASK_ID"}, new String[]{"DEPLOYMENT_TASK_ID"}, Join.INNER_JOIN));
                multicastQuery.addJoin(new Join("OSDDeploymentTaskStatus", "OSDTaskToAuditMapping", new String[]{"TASK_STATUS_ID"}, new String[]{"TASK_STATUS_ID"}, Join.INNER_JOIN));
                multicastQuery.addJoin(new Join("OSDTaskToAuditMapping", "DeploymentDetails", new String[]{"DEPLOYMENT_ID"}, new String[]{"DEPLOYMENT_ID"}, Join.INNER_JOIN));
                multicastQuery.addSelectColumn(new Column(null, "*"));
                Criteria multiCastCrit = new Criteria(Column.getColumn("OSDTaskSettings", "BROADCAST"), 2, QueryConstants.EQUAL);
                multiCastCrit = multiCastCrit.and(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), -3, QueryConstants.NOT_EQUAL);
                multicastQuery.setCriteria(multiCastCrit);
                DataObject multiCastDO = OSDUtil.getInstance().getPersistence().get(multicastQuery);
                if (!multiCastDO.isEmpty()) {
                    Iterator<Row> rowIterator = multiCastDO.getRows("DeploymentDetails");
                    while (rowIterator.hasNext()) {
                        Row deploymentRow = rowIterator.next();
                        int status = Integer.parseInt(deploymentRow.get("DEPLOYMENT_STATUS").toString());
                        // Statuses 1 and 7 count as success and every other status as a start. For
                        // deployments with statuses 1, 7 and 3 the result is two successes and one
                        // start.
                        if (status != 1 && status != 7) {
                            multiCastHistory.put("MULTICAST_START", multiCastHistory.getInt("MULTICAST_START")+1);
                        } else {
                            multiCastHistory.put("MUTLICAST_DEPLOYMENT_SUCCESS", multiCastHistory.getInt("MUTLICAST_DEPLOYMENT_SUCCESS")+1);
                        }
                    }

                    DataObject writeObj =new  WritableDataObject();
                    Row dataCountRow = new Row("OSDMETrackDataCount");
                    dataCountRow.set("MODULE_ID", 4);
                    dataCountRow.set("STATUS", "MUTLICAST_DEPLOYMENT_SUCCESS");
                    dataCountRow.set("COUNT", multiCastHistory.get("MUTLICAST_DEPLOYMENT_SUCCESS"));
                    writeObj.addRow(dataCountRow);
                    // The MULTICAST_START total is stored under the status name
                    // MUTLICAST_DEPLOYMENT_START, and the success total under
                    // MUTLICAST_DEPLOYMENT_SUCCESS.
                    dataCountRow = new Row("OSDMETrackDataCount");
                    dataCountRow.set("MODULE_ID", 4);
                    dataCountRow.set("STATUS", "MUTLICAST_DEPLOYMENT_START");
                    dataCountRow.set("COUNT", multiCastHistory.get("MULTICAST_START"));
                    writeObj.addRow(dataCountRow);
                    OSDUtil.getInstance().getPersistence().add(writeObj);
                }
                // The flag is written only after the rows are added, so a failure while adding
                // leaves it unset and the count runs again next time.
                OSDUtil.getInstance().updateOSDParameter("MULTICAST_DATA_FETCHED", "true");
            }
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "exception in fetching Past multi cast data", e);
        }
    }
    
    /**
     * Returns the IMAGE_ID values of the templates used by committed tasks that have a running
     * status and BROADCAST set to 2; the list is empty when none match or the query fails.
     */
    public List getImageListForMulticastRunningTasks(){
        List multicastRunningImageList =   new ArrayList<>();
        try{
                SelectQuery taskQuery = new SelectQueryImpl(new Table("OSDDeploymentTaskInfo"));
                taskQuery.addJoin(new Join("OSDDeploymentTaskInfo","OSDDeploymentTaskStatus", new String[] {"DEPLOYMENT_TASK_ID"}, new String[] {"DEPLOYMENT_TASK_ID"}, Join.INNER_JOIN));
                taskQuery.addJoin(new Join("OSDDeploymentTaskInfo","OSDTaskSettings", new String[] {"DEPLOYMENT_TASK_ID"}, new String[] {"DEPLOYMENT_TASK_ID"}, Join.INNER_JOIN));
                taskQuery.addJoin(new Join("OSDDeploymentTaskInfo","DeploymentTemplate", new String[] {"TEMPLATE_ID"}, new String[] {"TEMPLATE_ID"}, Join.INNER_JOIN));
                Criteria correctTask = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), 0, QueryConstants.EQUAL);
                Criteria taskRunCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "TASK_COMPLETED_AT"),System.currentTimeMillis(),QueryConstants.GREATER_THAN);
                taskRunCriteria = taskRunCriteria.or(Column.getColumn("OSDDeploymentTaskStatus", "TASK_COMPLETED_AT"),-2,QueryConstants.EQUAL);
                correctTask  = correctTask.and(taskRunCriteria).and(new Criteria(Column.getColumn("OSDTaskSettings", "BROADCAST"), 2, QueryConstants.EQUAL));
                taskQuery.setCriteria(correctTask);
                taskQuery.addSelectColumn(new Column(null, "*"));
                DataObject resultDO = OSDUtil.getInstance().getPersistence().get(taskQuery);
                if(!resultDO.isEmpty()){
                        // The ids are read from the DeploymentTemplate rows of the result, one
                        // value per template row in the DataObject.
                        multicastRunningImageList = DBUtil.getColumnValuesAsList(resultDO.getRows("DeploymentTemplate"), "IMAGE_ID");
                }
        }
        catch(Exception ex){
                osdLogger.log(Level.WARNING,"Exception in getImageListForMulticastRunningTasks...",ex);
        }
        return multicastRunningImageList;
    }
}
