/*
 * Keeps the database records behind OS deployment tasks: draft creation, commit with schedule and
 * network settings, target machines with their wake-on-LAN subnet rows, immediate start and stop,
 * auth-code checks, and license-approval handling. The usual order is for validateTaskDetails to
 * create or reuse a draft row and return its ID. Targets are then attached through
 * addUpdateTargetAction or addTargetFromTaskIDs, and addTask commits the task. The only shared
 * state is the singleton and its logger; everything else is read and written through OSDUtil's
 * persistence tables. Most methods catch exceptions, log them and return a default, while addTask
 * and updateTaskName rethrow.
 */
package com.me.osd.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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
import com.adventnet.taskengine.util.PersistenceUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.license.OSDLicenseUtil;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDMETrackUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;
import com.me.osd.server.util.OSDTaskConfigUtil;
import com.me.osd.server.util.OSDTaskProcessUtil;
import com.me.osd.server.util.OSDUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class OSDDeploymentActionTasks {

    /**
     * Created lazily by the first getInstance call. Only getInstance is synchronized, so the other
     * methods get no locking from this class.
     */
    private static OSDDeploymentActionTasks osdDeploymentActionTasks = null;
    /**
     * Every failure in this class is reported through this logger. Most catch blocks log and then
     * return a default value instead of throwing.
     */
    private Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * Synchronized so that two threads making the first call at the same time cannot create two
     * instances. Every later call returns the same object.
     */
    public static synchronized OSDDeploymentActionTasks getInstance() {
        if (osdDeploymentActionTasks == null) {
            osdDeploymentActionTasks = new OSDDeploymentActionTasks();
        }
        return osdDeploymentActionTasks;
    }

    /**
     * First deletes the task's OSDTaskSettings rows, then its OSDTaskSchedulerMapping rows, and
     * last the scheduler registered under taskName. If any step throws, the later steps are
     * skipped and false is returned, and this method does not restore what earlier steps already
     * deleted.
     */
    public Boolean deleteOldTaskEntries(Long taskID, String taskName) {
        Boolean isDeleted = false;
        try {
            Criteria configCriteria = new Criteria(Column.getColumn("OSDTaskSettings", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL);
            OSDUtil.getInstance().getPersistence().delete(configCriteria);
            Criteria schedulerMappingCrit = new Criteria(Column.getColumn("OSDTaskSchedulerMapping", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL);
            OSDUtil.getInstance().getPersistence().delete(schedulerMappingCrit);
            ApiFactoryProvider.getSchedulerAPI().removeScheduler(taskName);
            isDeleted = true;
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Exception in deleteOldTaskEntries(taskId,taskName):", e);
        }
        return isDeleted;
    }

    /**
     * Reads TASK_ID and TASK_NAME, where a missing key throws and yields false. It then runs the
     * two-argument cleanup and deletes branch-office relations for the task, except those for the
     * offices still listed under RO.
     */
    public Boolean deleteOldTaskEntries(JSONObject taskDetails) {
        Boolean isDeleted = false;
        try {
            Long taskID = taskDetails.getLong("TASK_ID");
            String taskName = taskDetails.getString("TASK_NAME");
            deleteOldTaskEntries(taskID, taskName);
            Criteria remoteOfficeCriteria = new Criteria(Column.getColumn("OSDTaskToBranchOfficeRel", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL);
            // Without an RO key, the criteria stays task-only, so every branch-office relation of
            // the task is deleted.
            if (taskDetails.has("RO")) {
                String roIdList = taskDetails.get("RO").toString();
                // Strips square brackets and splits on commas. For example, an RO value of "[3,7]"
                // becomes "3,7" and then {"3","7"}, so relations to offices 3 and 7 survive and
                // all other offices of the task are removed.
                String[] roIds = roIdList.replaceAll("\\[|\\]", "").split(",");
                remoteOfficeCriteria = remoteOfficeCriteria.and(new Criteria(Column.getColumn("OSDTaskToBranchOfficeRel", "BRANCH_OFFICE_ID"), roIds, QueryConstants.NOT_IN));
            }
            OSDUtil.getInstance().getPersistence().delete(remoteOfficeCriteria);
            isDeleted = true;
        } catch (Exception e) {
            osdLogger.log(Level.INFO, "EXception in deleteing old entries of the task");
        }
        return isDeleted;
    }

    /**
     * Commits a task that validateTaskDetails created as a draft. The outcome is printed to the
     * response as true or false, and the return value is always null. Changes to the task info row
     * are kept in memory and written only near the end, after settings, schedule and target work
     * has succeeded.
     */
    public String addTask(JSONObject taskDetails, String schedulerStr, HttpServletResponse response, String loginName) throws Exception {
        try {
            Long taskID = taskDetails.getLong("TASK_ID");
            Boolean isAlwaysActive = Boolean.parseBoolean(taskDetails.get("ALWAYS_ACTIVE").toString());
            int targetType = taskDetails.getInt("TARGET_TYPE");
            String taskAuthCode = taskDetails.getString("TASK_AUTH_CODE");
            // Fails when a different task with COMMITTED 0 already holds this auth code. The
            // task's own ID is excluded, so saving a task again with its current code passes. On
            // failure the response gets false and nothing is written.
            Boolean valid = OSDDeploymentActionTasks.getInstance().validateTaskAuthCodeEntered(taskID, taskAuthCode);
            if (!valid) {
                response.getWriter().print(false);
                return null;
            }
            DataObject taskInfoDO = OSDTaskConfigUtil.getInstance().getTaskInfoDO(taskID);
            Row updatetaskInfoRow = taskInfoDO.getRow("OSDDeploymentTaskInfo");
            // A COMMITTED value of 0 is what validateTaskDetails and validateTaskAuthCodeEntered
            // treat as a committed task. Drafts carry -1.
            updatetaskInfoRow.set("COMMITTED", 0);
            updatetaskInfoRow.set("TASK_AUTH_CODE", taskAuthCode);
            updatetaskInfoRow.set("TASK_CREATED_BY", loginName);
            updatetaskInfoRow.set("ALWAYS_ACTIVE", isAlwaysActive);
            String taskName = updatetaskInfoRow.get("TASK_NAME").toString();
            // Collects rows that do not exist yet (a new scheduler mapping and a new settings row)
            // so that they are inserted together at the add call below. Rows that already exist
            // are updated right away instead.
            DataObject taskDetailsDO = OSDUtil.getInstance().getPersistence().constructDataObject();
            // The scheduled path, where SCHEDULE_TYPE must be present or getInt throws.
            // Always-active tasks take the else branch further down.
            if (!isAlwaysActive) {
                int scheduleType = taskDetails.getInt("SCHEDULE_TYPE");
                osdLogger.log(Level.INFO, "ScheduleType: {0} ", scheduleType);
                Boolean isScheduledTask = true;
                String jsonString = "";
                // The scheduler string arrives URL-encoded and is decoded as UTF-8 before JSON
                // parsing. When it is null, no schedule is made and SCHEDULE_TYPE is left
                // unchanged, but isScheduledTask stays true for the usage report at the end.
                if (schedulerStr != null) {
                    jsonString = URLDecoder.decode(schedulerStr, "UTF-8");

                    Integer operationType = OSDConstants.OSD_TASK_TYPE;
                    JSONObject schedulerJson = new JSONObject(jsonString);
                    // isAlwaysActive is always false inside this branch, so only the
                    // schedulerDisabled key decides the case. If the key is present, SCHEDULE_TYPE
                    // becomes 0 and no schedule is created; otherwise SCHEDULE_TYPE becomes 2,
                    // which setScheduler later treats as having a schedule.
                    if ((schedulerJson.has("schedulerDisabled")) || (isAlwaysActive)) {
                        updatetaskInfoRow.set("SCHEDULE_TYPE", 0);
                        isScheduledTask = false;
                    } else {
                        updatetaskInfoRow.set("SCHEDULE_TYPE", 2);
                    }
                    if (isScheduledTask) {
                        // The schedule is registered under the task name, points at the
                        // OSDDeploymentTask class and belongs to the current customer. The
                        // returned ID is what a new mapping row links to the task.
                        Long taskScheduleID = ApiFactoryProvider.getSchedulerAPI().createScheduleFromJson(schedulerJson, operationType.toString(), taskName, taskName, "OSDeployer", taskName,
                                "com.me.osd.server.scheduler.OSDDeploymentTask", null, null, null, CustomerInfoUtil.getInstance().getCustomerId(), (Long) null);
                        if (schedulerJson.has("schedulerDisabled")) {
                            if (!ApiFactoryProvider.getSchedulerAPI().isSchedulerDisabled(taskName)) {
                                ApiFactoryProvider.getSchedulerAPI().setSchedulerState(false, taskName);
                            }
                        }
                        osdLogger.log(Level.INFO, "Schedule_ID : {0}", taskScheduleID);
                        // When a mapping row already exists, it is rewritten with the same task
                        // ID, so its SCHEDULED_TASK_ID stays as before. Only a task with no
                        // mapping yet records the ID just returned by createScheduleFromJson.
                        Criteria getScheduleIDCrit = new Criteria(Column.getColumn("OSDTaskSchedulerMapping", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL);
                        DataObject taskSchedulerMapDO = OSDTaskConfigUtil.getInstance().getTaskSchedulerDetails(getScheduleIDCrit);
                        if (!taskSchedulerMapDO.isEmpty()) {
                            Row taskSchedulerRow = taskSchedulerMapDO.getFirstRow("OSDTaskSchedulerMapping");
                            taskSchedulerRow.set("DEPLOYMENT_TASK_ID", taskID);
                            taskSchedulerMapDO.updateRow(taskSchedulerRow);
                            OSDUtil.getInstance().getPersistence().update(taskSchedulerMapDO);

                        } else {
                            Row taskSchedulerRow = new Row("OSDTaskSchedulerMapping");
                            taskSchedulerRow.set("SCHEDULED_TASK_ID", taskScheduleID);
                            taskSchedulerRow.set("DEPLOYMENT_TASK_ID", taskID);
                            taskDetailsDO.addRow(taskSchedulerRow);
                        }

                    }
                }
                // Both values must be JSON objects. Any other type makes the cast throw, which
                // prints false and rethrows from the catch block.
                JSONObject networkSettings = (JSONObject) taskDetails.get("NETWORK_SETTINGS");
                JSONObject advancedOptions = (JSONObject) taskDetails.get("ADVANCED_OPTIONS");
                // fails the task creation when BROADCAST is not numeric
                Integer.parseInt(networkSettings.get("BROADCAST").toString());
                // Reuses the stored settings row when one exists, so that it is updated in place
                // rather than duplicated. Otherwise the fresh row is queued in taskDetailsDO for
                // insertion.
                Row osdTaskSettingsRow = new Row("OSDTaskSettings");
                Criteria configDetails = new Criteria(Column.getColumn("OSDTaskSettings", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL);
                DataObject targetSettingsDO = OSDTaskConfigUtil.getInstance().getOSDTaskSettingsDetails(configDetails);
                if (!targetSettingsDO.isEmpty()) {
                    osdTaskSettingsRow = targetSettingsDO.getFirstRow("OSDTaskSettings");
                }
                osdTaskSettingsRow.set("BANDWIDTH", networkSettings.get("BANDWIDTH"));
                // Wake-on-LAN is switched on only for target type 0. INITIATION_COUNT is reset to
                // 0 on every save, including re-saves of an existing task.
                osdTaskSettingsRow.set("WAKE_ON_LAN", (targetType == 0));
                osdTaskSettingsRow.set("INITIATION_WAIT_TIME", advancedOptions.get("INITIATION_WAIT_TIME"));
                osdTaskSettingsRow.set("INITIATION_COUNT", 0);
                osdTaskSettingsRow.set("BROADCAST", networkSettings.get("BROADCAST"));
                osdTaskSettingsRow.set("DEPLOYMENT_TASK_ID", taskID);
                if (!targetSettingsDO.isEmpty()) {
                    targetSettingsDO.updateRow(osdTaskSettingsRow);
                    OSDUtil.getInstance().getPersistence().update(targetSettingsDO);
                } else {
                    taskDetailsDO.addRow(osdTaskSettingsRow);
                }
                Boolean isWOLEnable = Boolean.FALSE;
                if (targetType == 0) {
                    isWOLEnable = Boolean.TRUE;
                }
                // BROADCAST is already known to be numeric from the parse above. A value of 1
                // gives true and any other number gives false; this flag feeds only the usage
                // report.
                Boolean isUnicast = networkSettings.getInt("BROADCAST") == 1;
                // For target types other than 1, each listed target MAC for which
                // checkMACAddressDeployed returns an empty result is marked
                // TARGET_NOT_DEPLOYED_STATUS. The license cache for the task's OS type is then
                // refreshed with the deployed-MAC count.
                if ((targetType != 1) && (!isAlwaysActive)) {
                    JSONObject getConfigurationJSON = OSDTaskConfigUtil.getInstance().getTaskTargetJSON(taskID);
                    JSONArray targetJSON = (JSONArray) getConfigurationJSON.get("MAC_ADDRESS_ID");
                    for (int i = 0; i < targetJSON.length(); i++) {
                        Long macAddressId = targetJSON.getLong(i);
                        if (OSDUtil.getInstance().checkMACAddressDeployed(macAddressId).isEmpty()) {
                            OSDDeploymentUtil.getInstance().updateDeployedMACAddressStatus(OSDUtil.getInstance().getMACAddressFromId(macAddressId), OSDConstants.TARGET_NOT_DEPLOYED_STATUS);
                        }
                    }
                    int machineType = OSDTaskProcessUtil.getInstance().getOSTypeForTask(taskID);
                    // The cache key depends on the machine type of the task. The value stored
                    // under it is the count returned by getDeployedMACCount for that same type.
                    String cacheName = OSDLicenseUtil.getInstance().getLicenseCacheName(machineType);
                    OSDUtil.getInstance().addToCache(cacheName, OSDDeploymentUtil.getInstance().getDeployedMACCount(machineType));
                } else if ((taskInfoDO != null) && (!taskInfoDO.isEmpty())) {
                    Criteria deleteTargetsCrit = new Criteria(Column.getColumn("OSDTaskTargetMachines", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL);
                    OSDUtil.getInstance().getPersistence().delete(deleteTargetsCrit);
                }
                updatetaskInfoRow.set("TARGET_TYPE", targetType);
                // Reports whether wake-on-LAN is on, whether a schedule is in use, and whether the
                // broadcast value was 1.
                OSDMETrackUtil.getInstance().invokeDeploymentTaskMETrackListener(isWOLEnable, isScheduledTask, isUnicast);
            } //instant task condition
            else {
                updatetaskInfoRow.set("TARGET_TYPE", targetType);
                Long taskStatusId = OSDTaskConfigUtil.getInstance().addTaskStatus(taskID, "one time task status for instant task", loginName);
                OSDTaskProcessUtil.getInstance().updateTaskCompletionTime(taskStatusId, -3L);
                OSDMETrackUtil.getInstance().invokeInstantTaskListener("INSTANT_TASK_CREATED_COUNT");
            }

            // Inserts the queued new rows before the event log entry (event 10021, with the task
            // name as the i18n argument) and before the task info row is written.
            OSDUtil.getInstance().getPersistence().add(taskDetailsDO);
            String i18nKey = "osd.task.TASK_CREATED_EVENT";
            Object i18nArgs = taskName;
            DCEventLogUtil.getInstance().addEvent(10021, loginName, null, i18nKey, i18nArgs, false);

            // Only here do COMMITTED, the auth code, the creator, the always-active flag and
            // SCHEDULE_TYPE or TARGET_TYPE reach the database. An exception before this point
            // leaves the stored task row unchanged.
            taskInfoDO.updateRow(updatetaskInfoRow);
            OSDUtil.getInstance().getPersistence().update(taskInfoDO);
            // RO is parsed as a JSON array of branch offices. An empty array adds no mapping, and
            // the task ID is taken back from the info row.
            if (taskDetails.has("RO")) {
                String roDetails = taskDetails.getString("RO");
                JSONArray remoteOffices = new JSONArray(roDetails);
                if (remoteOffices.length() > 0) {
                    OSDRemoteOfficeUtil.getInstance().addOrUpdateTaskToRoMapping(((Long) updatetaskInfoRow.get("DEPLOYMENT_TASK_ID")).longValue(), remoteOffices);
                }
            }
            // True is printed only after every write above has succeeded.
            response.getWriter().print(true);
            return null;
        } catch (Exception ex) {
            response.getWriter().print(false);
            osdLogger.log(Level.SEVERE, "Exception caught in adding Task : " + ex);
            throw ex;
        }
    }

    /**
     * Returns true when at least one of the given tasks is not free according to isTaskFree. The
     * loop does not stop early. A non-numeric ID throws, which is caught, and the result found up
     * to that point is returned; for example, ["4","x"] gives true only if task 4 was busy.
     * isTaskFree returns false on its own errors, so such errors count as in progress here.
     */
    public Boolean checkInprogressTask(String[] taskIDs) {
        Boolean response = false;
        try {
            for (String taskID : taskIDs) {
                if (!(getInstance().isTaskFree(Long.parseLong(taskID)))) {
                    response = true;
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "in finding task is running", e);
        }
        return response;
    }

    /**
     * Left-joins the task's target rows to deployed MACs and then to their IP mapping. The loop
     * walks DeployedMACAddresses rows, so a target without a deployed-MAC row is not listed. Each
     * map holds MAC_ADDRESS, IP_ADDRESS and SUBNET_MASK.
     */
    public ArrayList<Hashtable<String, String>> getTaskTargetsView(Long osdTaskId) {
        ArrayList<Hashtable<String, String>> taskTargetsView = new ArrayList<Hashtable<String, String>>();
        Row ipRow = null;
        Row subnetRow = null;
        try {
            SelectQuery targetQuery = new SelectQueryImpl(new Table("OSDTaskTargetMachines"));
            targetQuery.addJoin(new Join("OSDTaskTargetMachines", "DeployedMACAddresses", new String[]{"MAC_ADDRESS_ID"}, new String[]{"MAC_ADDRESS_ID"}, Join.LEFT_JOIN));
            targetQuery.addJoin(new Join("DeployedMACAddresses", "MACAddressToIPAddress", new String[]{"MAC_ADDRESS_ID"}, new String[]{"MAC_ADDRESS_ID"}, Join.LEFT_JOIN));
            targetQuery.setCriteria(new Criteria(Column.getColumn("OSDTaskTargetMachines", "DEPLOYMENT_TASK_ID"), osdTaskId, QueryConstants.EQUAL));
            targetQuery.addSelectColumn(Column.getColumn(null, "*"));
            DataObject targetDO = OSDUtil.getInstance().getPersistence().get(targetQuery);
            if (!targetDO.isEmpty()) {
                Iterator<Row> iterator = targetDO.getRows("DeployedMACAddresses");
                while (iterator.hasNext()) {
                    Hashtable<String, String> taskTarget = new Hashtable<String, String>();
                    Row deployedMacRow = iterator.next();
                    String macaddr = deployedMacRow.get("MAC_ADDRESS").toString();
                    taskTarget.put("MAC_ADDRESS", macaddr);
                    // getRow with a reference row returns the MACAddressToIPAddress row linked to
                    // this MAC in the joined result. That row may be absent because of the left
                    // join.
                    ipRow = targetDO.getRow("MACAddressToIPAddress", deployedMacRow);
                    String ipAddr = "";
                    if (ipRow != null) {
                        ipAddr = ipRow.get("IP_ADDRESS").toString();
                        if (ipAddr == null) {
                            ipAddr = "";
                        }
                    }
                    taskTarget.put("IP_ADDRESS", ipAddr);
                    // The subnet is read from the same mapping row and reuses the ipAddr variable.
                    // When there is no mapping row, ipAddr is still the empty string, so
                    // SUBNET_MASK is also stored as "".
                    subnetRow = targetDO.getRow("MACAddressToIPAddress", deployedMacRow);
                    if (subnetRow != null) {
                        ipAddr = subnetRow.get("SUBNET_MASK").toString();
                        if (ipAddr == null) {
                            ipAddr = "";
                        }
                    }
                    taskTarget.put("SUBNET_MASK", ipAddr);
                    taskTargetsView.add(taskTarget);
                }

            }

        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "exception in getting tak targets", e);
        }
        return taskTargetsView;
    }

    /**
     * Returns one map per WOLTaskTargets row of the task, each holding its IP_ADDRESS and
     * SUBNET_MASK. The list is empty when the task has no such rows or the read fails.
     */
    public ArrayList<Hashtable<String, String>> getTaskWOLTargetSettings(Long osdTaskId) {
        ArrayList<Hashtable<String, String>> taskTargetsView = new ArrayList<Hashtable<String, String>>();
        try {
            Criteria wolTargetCriteria = new Criteria(Column.getColumn("WOLTaskTargets", "DEPLOYMENT_TASK_ID"), osdTaskId, QueryConstants.EQUAL);
            DataObject targetDO = OSDUtil.getInstance().getPersistence().get("WOLTaskTargets", wolTargetCriteria);
            if (!(targetDO.isEmpty())) {
                Iterator<Row> iterator = targetDO.getRows("WOLTaskTargets");
                while (iterator.hasNext()) {
                    Hashtable<String, String> taskTarget = new Hashtable<String, String>();
                    Row wolTargetrow = iterator.next();
                    String ipAddress = wolTargetrow.get("IP_ADDRESS").toString();
                    String subNetMask = wolTargetrow.get("SUBNET_MASK").toString();
                    taskTarget.put("IP_ADDRESS", ipAddress);
                    taskTarget.put("SUBNET_MASK", subNetMask);
                    taskTargetsView.add(taskTarget);
                }

            }
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "exception in getting tak targets", e);
        }
        return taskTargetsView;
    }

    /**
     * With a non-zero taskID that matches a row, the method renames the task, replaces its
     * description and reports taskNameExists as "false". When the ID is 0 or matches nothing,
     * nothing is written and the result is getTaskNameDetails for the name. Errors are logged and
     * rethrown.
     */
    public JSONObject updateTaskName(String taskName, Long taskID, String description) throws Exception {
        JSONObject taskNameJSON = new JSONObject();
        try {
            if (taskID != 0) {
                Criteria taskInfoCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL);
                DataObject taskDO = OSDTaskConfigUtil.getInstance().getTaskInfoDetails(taskInfoCriteria);

                if (!taskDO.isEmpty()) {
                    Row taskInfoRow = taskDO.getFirstRow("OSDDeploymentTaskInfo");
                    taskInfoRow.set("TASK_NAME", taskName);
                    taskInfoRow.set("DESCRIPTION", description);
                    taskDO.updateRow(taskInfoRow);
                    OSDUtil.getInstance().getPersistence().update(taskDO);
                    taskNameJSON.put("taskNameExists", "false");
                } else {
                    taskNameJSON = OSDTaskConfigUtil.getInstance().getTaskNameDetails(taskName);
                }
            } else {
                taskNameJSON = OSDTaskConfigUtil.getInstance().getTaskNameDetails(taskName);
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting updateTaskName : {0}", taskName);
            throw ex;
        }
        return taskNameJSON;

    }

    /**
     * Builds a response holding ValidTemplateName and ValidTaskName, each either "true" or a
     * localized message, plus taskID when a draft is created or reused. A template is valid unless
     * it is null, blank or "-1". The task-name case is chosen from the fields returned by
     * getTaskNameDetails.
     */
    public JSONObject validateTaskDetails(String templateId, String taskName, String description, String taskCreatedBy) {
        JSONObject JSONResponse = new JSONObject();
        try {
            boolean templateExists = false;
            if (templateId != null && !templateId.trim().equals("")) {
                if (!templateId.equals("-1")) {
                    templateExists = true;
                    JSONResponse.put("ValidTemplateName", "true");
                } else {
                    JSONResponse.put("ValidTemplateName", I18N.getMsg("osd.deployment.template.NO_TEMPLATE_SELECTED"));
                }
            } else {
                JSONResponse.put("ValidTemplateName", I18N.getMsg("osd.deployment.template.EMPTY_TEMPLATE_NAME"));
            }

            if (taskName != null && !taskName.trim().equals("")) {
                JSONObject jsonObject = OSDTaskConfigUtil.getInstance().getTaskNameDetails(taskName);
                // An unknown name with a valid template gets a new draft row. When the template is
                // invalid, the name is reported valid but no row is created and no taskID is
                // returned.
                if (jsonObject.get("taskNameExists").toString().equals("false")) {
                    JSONResponse.put("ValidTaskName", "true");
                    if (templateExists) {
                        // A draft row is marked COMMITTED -1 with an empty auth code, and an empty
                        // auth code is one of the two conditions removeNonCommittedTask matches.
                        // addTask later sets COMMITTED to 0.
                        Row newTaskRow = new Row("OSDDeploymentTaskInfo");
                        newTaskRow.set("TASK_NAME", taskName);
                        newTaskRow.set("TEMPLATE_ID", templateId);
                        if (description != null && !description.equals("")) {
                            newTaskRow.set("DESCRIPTION", description);
                        }
                        newTaskRow.set("COMMITTED", -1);
                        newTaskRow.set("TASK_AUTH_CODE", "");
                        newTaskRow.set("TASK_CREATED_BY", taskCreatedBy);
                        DataObject taskDO = OSDUtil.getInstance().getPersistence().constructDataObject();
                        taskDO.addRow(newTaskRow);
                        OSDUtil.getInstance().getPersistence().add(taskDO);

                        // The new task's ID is read back from the data object after the add call
                        // and returned to the client for the following steps.
                        JSONResponse.put("taskID", taskDO.getFirstValue("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID"));
                    }
                } else if (jsonObject.get("committed").toString().equals("0")) { //if the task is already committed
                    JSONResponse.put("ValidTaskName", I18N.getMsg("osd.task.common.TASK_NAME_EXISTS"));
                } //if task is not committed we can change the template chosen for the task.
                else if (jsonObject.get("committed").toString().equals("-1")) {
                    JSONResponse.put("ValidTaskName", "true");
                    // Template IDs are compared as strings, ignoring case. For example, a draft on
                    // template "5" requested with "8" is looked up by TASK_NAME and switched to 8,
                    // while a request with "5" writes nothing. The existing taskID is returned
                    // either way.
                    if (templateExists && (!jsonObject.get("templateID").toString().equalsIgnoreCase(templateId))) {
                        Criteria deploymentIdCrit = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "TASK_NAME"), taskName, QueryConstants.EQUAL);
                        DataObject taskIdDO = OSDUtil.getInstance().getPersistence().get("OSDDeploymentTaskInfo", deploymentIdCrit);
                        Row updateTaskTemplate = taskIdDO.getFirstRow("OSDDeploymentTaskInfo");
                        updateTaskTemplate.set("TEMPLATE_ID", templateId);
                        taskIdDO.updateRow(updateTaskTemplate);
                        OSDUtil.getInstance().getPersistence().update(taskIdDO);

                    }
                    JSONResponse.put("taskID", jsonObject.get("taskID"));

                } else {
                    JSONResponse.put("ValidTaskName", "true");
                    if (templateExists) {
                        Row newTaskRow = new Row("OSDDeploymentTaskInfo");
                        newTaskRow.set("TASK_NAME", taskName);
                        newTaskRow.set("TEMPLATE_ID", templateId);
                        if (description != null && !description.equals("")) {
                            newTaskRow.set("DESCRIPTION", description);
                        }
                        newTaskRow.set("COMMITTED", -1);
                        newTaskRow.set("TASK_AUTH_CODE", "");
                        DataObject newTaskDO = OSDUtil.getInstance().getPersistence().constructDataObject();
                        newTaskDO.addRow(newTaskRow);
                        OSDUtil.getInstance().getPersistence().add(newTaskDO);
                        JSONResponse.put("taskID", newTaskDO.getFirstValue("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID"));
                    }
                }
            } else {
                JSONResponse.put("ValidTaskName", I18N.getMsg("osd.task.common.EMPTY_TASK_NAME"));
            }

        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "exception in validating taskNAme", e);
        }
        return JSONResponse;
    }

    /**
     * Returns a localized message: task running, or task started. It returns "failed" when the
     * pool is full and "" when an exception occurs. The task runs asynchronously through
     * OSDDeploymentTask with an input map and user properties.
     */
    public String startDeploymentTaskImmediately(Long osdTaskId, String userName, String taskName) {
        String response = "";
        Boolean result = Boolean.FALSE;
        try {
            if (OSDTaskConfigUtil.getInstance().isTaskRunning(osdTaskId)) {
                response = I18N.getMsg("osd.task.target.TASK_RUNNING");
            } else {
                // When the task has a schedule, its schedule name and scheduled-task ID are
                // passed, and its next execution time is kept so it can be stored afterwards.
                // Otherwise the given task name is used and the kept time stays "".
                Hashtable schedulerDetails = OSDTaskConfigUtil.getInstance().getSchedulerDetails(osdTaskId);
                HashMap taskInfoMap = new HashMap();
                String orignalNextExecutionTime = new String();
                if ((schedulerDetails != null) && (!schedulerDetails.isEmpty())) {
                    orignalNextExecutionTime = schedulerDetails.get("NEXT_EXE_TIME").toString();
                    taskInfoMap.put("taskName", schedulerDetails.get("SCHEDULE_NAME"));
                    taskInfoMap.put("schedulerTime", System.currentTimeMillis());
                    taskInfoMap.put("taskID", schedulerDetails.get("SCHEDULED_TASK_ID"));
                } else {
                    taskInfoMap.put("taskName", taskName);
                    taskInfoMap.put("schedulerTime", System.currentTimeMillis());
                }

                // The pool name is passed in the map only when isOSDProduct is false. The capacity
                // check below always looks at osdPool.
                if (!CustomerInfoUtil.isOSDProduct()) {
                    taskInfoMap.put("poolName", "osdPool");
                }
                // The started job receives the deployment task ID and the name of the user who
                // started it through these properties.
                Properties userProps = new Properties();
                userProps.put("taskID", osdTaskId);
                userProps.put("taskInitiatedUser", userName);
                if (isThreadPoolLimitReached("osdPool")) {
                    response = "failed";
                } else {
                    // Runs the job and then stores the saved next-execution time as the schedule
                    // input schedulerTime for this task ID. Without a schedule, that stored value
                    // is "".
                    ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.osd.server.scheduler.OSDDeploymentTask", taskInfoMap, userProps);
                    ApiFactoryProvider.getSchedulerAPI().addOrUpdateScheduleSpecificInput(osdTaskId, "schedulerTime", orignalNextExecutionTime);
                    response = I18N.getMsg("osd.task.target.TASK_STARTED_SUCCESSFULLY");
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "exception in in starting task immediately", e);
        }
        return response;
    }

    /**
     * Reports the pool as full when its core pool size is positive and equals the number of active
     * threads. For example, core size 3 with 3 active gives true, 2 active gives false, and core
     * size 0 always gives false.
     */
    public Boolean isThreadPoolLimitReached(String poolName) {
        try {
            ScheduledThreadPoolExecutor executor = (ScheduledThreadPoolExecutor) PersistenceUtil.getExecutor(poolName);
            int activeThreadcount = executor.getActiveCount();
            int poolSize = executor.getCorePoolSize();
            if ((poolSize > 0) && (poolSize == (activeThreadcount))) {
                osdLogger.log(Level.INFO, " -- THREAD POOL LIMIT REACHED FOR --" + poolName);
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Exception in threadPoolLimitCheck: ", e);
            return Boolean.TRUE;
        }
    }

    /**
     * First records the MAC, IP and subnet through addOrUpdateIPAddress and uses the JSON it
     * returns as the result, which may carry ip_status. A license-limit answer there returns at
     * once. After that, the task's target row is updated if present, or inserted if space allows.
     * Any exception sets target_status to FAILED_TO_ADD_TARGET.
     */
    public JSONObject addOrUpdateTarget(JSONObject targetDetails, int osType, Long taskID) throws Exception {
        JSONObject status = new JSONObject();
        try {
            Persistence persistence = OSDUtil.getInstance().getPersistence();
            String macAddress = targetDetails.get("MAC_ADDRESS").toString();
            Long macAddressId = -1L;
            if (targetDetails.has("MAC_ADDRESS_ID")) {
                macAddressId = targetDetails.getLong("MAC_ADDRESS_ID");
            }
            status = OSDTaskConfigUtil.getInstance().addOrUpdateIPAddress(macAddressId, targetDetails.get("MAC_ADDRESS").toString(), targetDetails.get("IP_ADDRESS").toString(),
                    targetDetails.get("SUBNET_MASK").toString(), osType);
            if ((status.has("target_status")) && ((status.getString("target_status")).equalsIgnoreCase(I18N.getMsg("osd.task.target.LICENSE_LIMIT_EXCEEDED")))) {
                return status;
            }
            // Without a MAC_ADDRESS_ID in the input, the ID is looked up from the MAC string after
            // addOrUpdateIPAddress has run.
            if (macAddressId == -1) {
                macAddressId = OSDUtil.getInstance().getMACAddressID(macAddress);
            }

            // The target is matched by the DEPLOYMENT_TASK_ID inside targetDetails, not by the
            // taskID parameter. That parameter only controls the wake-on-LAN step at the end, and
            // the callers in this class pass -1.
            Criteria taskCriteria = new Criteria(Column.getColumn("OSDTaskTargetMachines", "DEPLOYMENT_TASK_ID"), targetDetails.get("DEPLOYMENT_TASK_ID"), QueryConstants.EQUAL);
            taskCriteria = taskCriteria.and(new Criteria(Column.getColumn("OSDTaskTargetMachines", "MAC_ADDRESS_ID"), macAddressId, QueryConstants.EQUAL));
            DataObject existsDO = OSDTaskConfigUtil.getInstance().getTaskTargetDetails(taskCriteria);
            if (!existsDO.isEmpty()) {
                try {
                    Row updateTargetRow = existsDO.getRow("OSDTaskTargetMachines");
                    String newDescription = targetDetails.get("DESCRIPTION").toString().trim();
                    String newComputerName = targetDetails.get("COMPUTER_NAME_ASSIGNED").toString().trim();
                    if (newComputerName == null) {
                        newComputerName = "";
                    }
                    if ((targetDetails.get("SUBNET_MASK") != null) && (!targetDetails.get("SUBNET_MASK").toString().equals(String.valueOf(updateTargetRow.get("SUBNET_MASK"))))) {
                        updateTargetRow.set("SUBNET_MASK", targetDetails.getString("SUBNET_MASK"));
                        updateExistingWOLIpAddress(targetDetails.get("IP_ADDRESS").toString(), macAddressId, targetDetails.getLong("DEPLOYMENT_TASK_ID"));
                    }
                    updateTargetRow.set("DESCRIPTION", newDescription);
                    updateTargetRow.set("COMPUTER_NAME_ASSIGNED", newComputerName);
                    existsDO.updateRow(updateTargetRow);
                    persistence.update(existsDO);
                    status.put("desc_status", I18N.getMsg("osd.task.target.TARGET_DESCRIPTION_UPDATED"));
                    status.put("target_status", I18N.getMsg("osd.task.target.TARGET_EXISTS"));
                } catch (DataAccessException e) {
                    status.put("target_status", I18N.getMsg("osd.task.target.COMPUTER_NAME_EXISTS"));
                }
            } //if target does not exist already.
            else {
                // A new target is inserted only when spaceEnoughForTaskTargetSet allows the task
                // to take this MAC ID; otherwise the answer is the license-limit message.
                Boolean canAddNew = OSDDeploymentUtil.getInstance().spaceEnoughForTaskTargetSet(targetDetails.getLong("DEPLOYMENT_TASK_ID"), macAddressId);
                if (canAddNew) {
                    // add new target to table
                    Row newTarget = new Row("OSDTaskTargetMachines");
                    newTarget.set("MAC_ADDRESS_ID", macAddressId);
                    newTarget.set("DEPLOYMENT_TASK_ID", targetDetails.get("DEPLOYMENT_TASK_ID"));
                    String newComputerName = targetDetails.get("COMPUTER_NAME_ASSIGNED").toString().trim();
                    if (newComputerName == null) {
                        newComputerName = "";
                    }
                    newTarget.set("COMPUTER_NAME_ASSIGNED", newComputerName);
                    if (!((targetDetails.get("DESCRIPTION").toString().trim()).equals(""))) {
                        newTarget.set("DESCRIPTION", targetDetails.get("DESCRIPTION"));
                    }
                    // A missing or blank subnet is stored as an empty string rather than left
                    // unset.
                    if (targetDetails.get("SUBNET_MASK") != null && !(targetDetails.getString("SUBNET_MASK").trim().equals(""))) {

                        newTarget.set("SUBNET_MASK", targetDetails.get("SUBNET_MASK"));
                    } else {
                        newTarget.set("SUBNET_MASK", "");
                    }
                    // existsDO came back empty from the lookup and is reused here to carry the new
                    // row into the add call.
                    existsDO.addRow(newTarget);
                    persistence.add(existsDO);
                    status.put("target_status", I18N.getMsg("osd.task.target.NEW_TARGET_ADDED"));
                } //not enough space to add to target.
                else {
                    status.put("target_status", I18N.getMsg("osd.task.target.LICENSE_LIMIT_EXCEEDED"));
                }
            }
            // Adds a wake-on-LAN row for this IP and subnet only when a real task ID was passed
            // in.
            if (taskID != -1L) {
                String ip = targetDetails.get("IP_ADDRESS").toString();
                String subnetMask = targetDetails.get("SUBNET_MASK").toString();
                addUpdateWOLValues(subnetMask, ip, taskID);
            }
        } catch (Exception ex) {
            osdLogger.log(Level.SEVERE, "Exception in add/update New Target : {0}", ex);
            status.put("target_status", I18N.getMsg("osd.task.target.FAILED_TO_ADD_TARGET"));
        }
        return status;
    }

    /**
     * Finds the wake-on-LAN row of the task for the given IP. If another target of the task, on a
     * different MAC, has that row's subnet mask, the row is pointed at that target's IP; if none
     * does, the row is deleted. This keeps a wake-on-LAN entry for the subnet while another target
     * of the task remains in it.
     */
    public void updateExistingWOLIpAddress(String existingIpAddress, Long macAddressId, Long osdTaskId) {
        try {
            Criteria wolCrit = new Criteria(Column.getColumn("WOLTaskTargets", "DEPLOYMENT_TASK_ID"), osdTaskId, QueryConstants.EQUAL);
            wolCrit = wolCrit.and(Column.getColumn("WOLTaskTargets", "IP_ADDRESS"), existingIpAddress, QueryConstants.EQUAL, false);
            DataObject wolTaskTargetDO = OSDUtil.getInstance().getPersistence().get("WOLTaskTargets", wolCrit);
            if (!wolTaskTargetDO.isEmpty()) {
                Criteria taskTargetCrit = new Criteria(Column.getColumn("OSDTaskTargetMachines", "DEPLOYMENT_TASK_ID"), osdTaskId, QueryConstants.EQUAL);
                taskTargetCrit = taskTargetCrit.and(Column.getColumn("OSDTaskTargetMachines", "SUBNET_MASK"), (wolTaskTargetDO.getFirstValue("WOLTaskTargets", "SUBNET_MASK")), QueryConstants.EQUAL, false);
                taskTargetCrit = taskTargetCrit.and(Column.getColumn("OSDTaskTargetMachines", "MAC_ADDRESS_ID"), macAddressId, QueryConstants.NOT_EQUAL, false);
                DataObject taskTargetDO = OSDUtil.getInstance().getPersistence().get("OSDTaskTargetMachines", taskTargetCrit);
                if (!taskTargetDO.isEmpty()) {
                    Long nextMacAddressId = Long.parseLong(taskTargetDO.getFirstValue("OSDTaskTargetMachines", "MAC_ADDRESS_ID").toString());
                    String nextIpAddressForSubnetMask = OSDUtil.getInstance().getMACAddrToIPAddr(new Criteria(Column.getColumn("MACAddressToIPAddress", "MAC_ADDRESS_ID"), nextMacAddressId, QueryConstants.EQUAL)).getFirstValue("MACAddressToIPAddress", "IP_ADDRESS").toString();
                    Row wolTaskTargetRow = wolTaskTargetDO.getRow("WOLTaskTargets");
                    wolTaskTargetRow.set("IP_ADDRESS", nextIpAddressForSubnetMask);
                    wolTaskTargetDO.updateRow(wolTaskTargetRow);
                    OSDUtil.getInstance().getPersistence().update(wolTaskTargetDO);
                } else {
                    OSDUtil.getInstance().getPersistence().delete(wolCrit);
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "exception in updateExistingWOLIpAddress:" + e);
        }
    }

    /**
     * Deletes target rows whose TARGET_MACHINE_ID is in the list. It does not touch
     * WOLTaskTargets, and failures are only logged.
     */
    public void deleteTarget(String[] targetIDs) {
        try {
            Criteria deleteTargetsCriteria = new Criteria(Column.getColumn("OSDTaskTargetMachines", "TARGET_MACHINE_ID"), targetIDs, QueryConstants.IN);
            OSDUtil.getInstance().getPersistence().delete(deleteTargetsCriteria);
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Exception in deleting Target : {0}", e);
        }
    }

    /**
     * Rejects retired MACs. For the addNewTarget action, it checks task capacity by MAC string
     * when checkLicenseMacAddresses finds no rows, or by MAC ID when the found row's LIVE_STATUS
     * is TARGET_NOT_DEPLOYED_STATUS. Every other case goes straight to the single-argument
     * addUpdateTargetAction.
     */
    public JSONObject addUpdateTargetAction(HttpServletRequest request, String actionToCall) {
        JSONObject returnStatus = new JSONObject();
        String macAddress = request.getParameter("mac");
        try {
            boolean status = OSDDeploymentUtil.getInstance().isMACAddressesRetired(macAddress);
            if (status) {
                returnStatus.put("status", false);
                returnStatus.put("msg", I18N.getMsg("osd.license.RETIRED"));
                return returnStatus;
            }

            DataObject macLicenseDO = OSDUtil.getInstance().checkLicenseMacAddresses(macAddress);
            if (macLicenseDO.isEmpty()) {
                if (actionToCall.equalsIgnoreCase("addNewTarget") && !OSDDeploymentUtil.getInstance().spaceEnoughForTaskTargetSet(Long.parseLong(request.getParameter("taskID")), macAddress)) {
                    returnStatus.put("status", false);
                    returnStatus.put("msg", I18N.getMsg("osd.task.target.LICENSE_LIMIT_EXCEEDED"));
                } else {
                    returnStatus = addUpdateTargetAction(request);
                }
            } else {
                Long macAddressId = OSDUtil.getInstance().getMACAddressID(macAddress);
                if (Integer.parseInt(macLicenseDO.getFirstValue("DeployedMACAddresses", "LIVE_STATUS").toString()) == OSDConstants.TARGET_NOT_DEPLOYED_STATUS) {
                    if (actionToCall.equalsIgnoreCase("addNewTarget") && !OSDDeploymentUtil.getInstance().spaceEnoughForTaskTargetSet(Long.parseLong(request.getParameter("taskID")), macAddressId)) {
                        returnStatus.put("status", false);
                        returnStatus.put("msg", I18N.getMsg("osd.task.target.LICENSE_LIMIT_EXCEEDED"));
                    } else {
                        returnStatus = addUpdateTargetAction(request);
                    }
                } else {
                    // MACs with any other LIVE_STATUS skip the capacity check, even for
                    // addNewTarget.
                    returnStatus = addUpdateTargetAction(request);
                }
            }

            //update wol settings
            String subnetMask = request.getParameter("subnetMask");
            // getBoolean throws when the inner call returned JSON without a status key. That
            // exception is caught, so the wake-on-LAN row is not added. A row is added only after
            // success and with a non-blank subnet.
            if (returnStatus.getBoolean("status") && (subnetMask != null) && (!subnetMask.trim().equals(""))) {
                String ip = request.getParameter("ip");
                Long taskId = Long.parseLong(request.getParameter("taskID"));
                addUpdateWOLValues(subnetMask, ip, taskId);
            }

        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in addor updateTargetAction", e);
        }
        return returnStatus;
    }

    public void addUpdateWOLValues(String subnetMask, String ip, Long taskId) {
        try {
            Criteria subnetMaskCrit = new Criteria(Column.getColumn("WOLTaskTargets", "SUBNET_MASK"), subnetMask, QueryConstants.EQUAL);
            subnetMaskCrit = subnetMaskCrit.and(Column.getColumn("WOLTaskTargets", "IP_ADDRESS"), ip, QueryConstants.EQUAL);
            subnetMaskCrit = subnetMaskCrit.and(Column.getColumn("WOLTaskTargets", "DEPLOYMENT_TASK_ID"), taskId, QueryConstants.EQUAL);
            DataObject wolObject = OSDUtil.getInstance().getPersistence().get("WOLTaskTargets", subnetMaskCrit);
            if (wolObject.isEmpty()) {
                Row wolSettingsRow = new Row("WOLTaskTargets");
                wolSettingsRow.set("DEPLOYMENT_TASK_ID", taskId);
                wolSettingsRow.set("IP_ADDRESS", ip);
                wolSettingsRow.set("SUBNET_MASK", subnetMask);
                wolObject = OSDUtil.getInstance().getPersistence().constructDataObject();
                wolObject.addRow(wolSettingsRow);
                OSDUtil.getInstance().getPersistence().add(wolObject);
            }
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "exception in fetching addUpdateWOLValues:", e);
        }
    }

    /**
     * Parses taskID outside the try block, so a missing or non-numeric value throws to the caller.
     * Builds the target JSON from the request parameters, calls addOrUpdateTarget with -1 so that
     * no wake-on-LAN step runs there, and turns the returned status message into a boolean status
     * plus a msg.
     */
    public JSONObject addUpdateTargetAction(HttpServletRequest request) {
        JSONObject returnStatus = new JSONObject();
        Long taskId = Long.parseLong(request.getParameter("taskID"));
        try {
            JSONObject targetDetails = OSDTaskConfigUtil.getInstance().getAddTargetJSON(taskId.toString(), request.getParameter("mac"), request.getParameter("ip"), request.getParameter("description"), request.getParameter("computerName"));
            targetDetails.put("SUBNET_MASK", request.getParameter("subnetMask"));
            int osType = OSDTaskProcessUtil.getInstance().getOSTypeForTask(taskId);
            JSONObject targetStatus = OSDDeploymentActionTasks.getInstance().addOrUpdateTarget(targetDetails, osType, -1L);
            // Outcomes are identified by comparing localized text, ignoring case. This works
            // because addOrUpdateTarget fills target_status with I18N.getMsg on the same keys.
            if (I18N.getMsg("osd.task.target.LICENSE_LIMIT_EXCEEDED").equalsIgnoreCase(targetStatus.get("target_status").toString())) {
                returnStatus.put("status", false);
                returnStatus.put("msg", I18N.getMsg("osd.task.target.LICENSE_LIMIT_EXCEEDED"));
            } else if (I18N.getMsg("osd.task.target.NEW_TARGET_ADDED").equalsIgnoreCase(targetStatus.get("target_status").toString())) {
                returnStatus.put("status", true);
                returnStatus.put("msg", I18N.getMsg("osd.task.target.NEW_TARGET_ADDED"));
            } else if (I18N.getMsg("osd.task.target.TARGET_EXISTS").equalsIgnoreCase(targetStatus.get("target_status").toString())) {
                // For an existing target, the ip_status that addOrUpdateIPAddress reported decides
                // whether the message says the target exists or that its IP was updated. Both
                // cases count as success.
                if (I18N.getMsg("osd.task.target.IP_ADDRESS_NOT_CHANGED").equalsIgnoreCase(targetStatus.get("ip_status").toString())) {
                    returnStatus.put("msg", I18N.getMsg("osd.task.target.TARGET_EXISTS"));
                } else {
                    returnStatus.put("msg", I18N.getMsg("osd.task.target.IP_ADDRESS_UPDATED"));
                }
                returnStatus.put("status", true);
            } else if (I18N.getMsg("osd.task.target.COMPUTER_NAME_EXISTS").equalsIgnoreCase(targetStatus.get("target_status").toString())) {
                returnStatus.put("status", false);
                returnStatus.put("msg", I18N.getMsg("osd.task.target.COMPUTER_NAME_EXISTS"));
            } else {
                returnStatus.put("msg", I18N.getMsg("osd.task.target.FAILED_TO_ADD_TARGET"));
                returnStatus.put("status", false);
            }
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Exception in addUpdateTargetAction : {0}", e);
        }
        return returnStatus;
    }

    public JSONObject addTargetFromTaskIDs(String taskID, String[] selectedMacIPAddrSubnetMask, int osType) {
        JSONObject status = new JSONObject();
        try {
            int failed = 0;
            ArrayList<String> addedMacs = new ArrayList<String>();
            for (String selectedTargetIdIp : selectedMacIPAddrSubnetMask) {
                String[] selectedTargetDetails = selectedTargetIdIp.split("_");
                String subnetMask = selectedTargetDetails.length > 2 ? selectedTargetDetails[2] : "";
                String ipAddress = selectedTargetDetails.length > 1 ? selectedTargetDetails[1] : "";
                JSONObject targetDetails = OSDTaskConfigUtil.getInstance().getAddTargetJSON(taskID, selectedTargetDetails[0], ipAddress, "", "");
                targetDetails.put("SUBNET_MASK", subnetMask);
                String targetStatus = OSDDeploymentActionTasks.getInstance().addOrUpdateTarget(targetDetails, osType, -1L).get("target_status").toString();
                // The rollback deletes only the targets whose answer was NEW_TARGET_ADDED in this
                // call. Targets that already existed and were updated stay as they are.
                if (I18N.getMsg("osd.task.target.LICENSE_LIMIT_EXCEEDED").equalsIgnoreCase(targetStatus)) {
                    status.put("target_status", I18N.getMsg("osd.task.target.LICENSE_LIMIT_EXCEEDED"));
                    ArrayList<String> removeMacIds = new ArrayList<String>();
                    for (String macIpPair : addedMacs) {
                        removeMacIds.add(OSDUtil.getInstance().getMACAddressID(macIpPair.split("_")[0]).toString());
                    }
                    if (!removeMacIds.isEmpty()) {
                        Criteria revertCrit = new Criteria(Column.getColumn("OSDTaskTargetMachines", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL);
                        revertCrit = revertCrit.and(Column.getColumn("OSDTaskTargetMachines", "MAC_ADDRESS_ID"), removeMacIds.toArray(), QueryConstants.IN);
                        OSDUtil.getInstance().getPersistence().delete(revertCrit);
                    }
                    return status;
                } else if (I18N.getMsg("osd.task.target.FAILED_TO_ADD_TARGET").equalsIgnoreCase(targetStatus)) {
                    failed++;
                } else if (I18N.getMsg("osd.task.target.NEW_TARGET_ADDED").equalsIgnoreCase(targetStatus)) {
                    addedMacs.add(selectedTargetIdIp);
                }
            }
            // This test also catches an empty input array, where 0 failures equals length 0, so
            // the answer is FAILED_TO_ADD_TARGET.
            if (failed == selectedMacIPAddrSubnetMask.length) {
                status.put("target_status", I18N.getMsg("osd.task.target.FAILED_TO_ADD_TARGET"));
                return status;
            }
            status.put("target_status", true);
            // Successful means everything not counted as failed, including targets that already
            // existed. For example, 5 entries with 1 failure give 4 and 1.
            status.put("target_successful", (selectedMacIPAddrSubnetMask.length - failed));
            status.put("target_failed", failed);
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Exception in addTargetFromTaskIDs : {0}", e);
        }
        return status;
    }

    /**
     * Maps each MAC address to its MAC ID for targets of the task whose deployment is waiting for
     * license approval. A MAC that appears more than once keeps one entry. The map is empty when
     * there is nothing pending or the lookup fails.
     */
    public Hashtable<String, Long> getlicensePendingTargets(Long osdTaskId) {
        Hashtable<String, Long> licenseDowngradeApproval = new Hashtable<String, Long>();
        try {
            DataObject licenseApprovalWaiting = getLicenseApprovalPendingDO(osdTaskId);
            if (licenseApprovalWaiting != null && (!licenseApprovalWaiting.isEmpty())) {
                Iterator<Row> iterator = licenseApprovalWaiting.getRows("DeployedMACAddresses");
                while (iterator.hasNext()) {
                    Row deployedMacRow = iterator.next();
                    licenseDowngradeApproval.put(deployedMacRow.get("MAC_ADDRESS").toString(), (Long) (deployedMacRow.get("MAC_ADDRESS_ID")));
                }


            }
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "exception in fetching license approval pending");
        }
        return licenseDowngradeApproval;
    }

    /**
     * Sets every pending deployment row of the task to TASK_TARGET_SCHEDULED and records each row
     * through addOrUpdateOSDCurrentDeploymentTargets while looping. The batch of changed rows is
     * saved only after the loop ends.
     */
    public void approveLicenseDowngradeTargets(Long osdTaskID) {
        try {
            DataObject licenseApprovalWaiting = getLicenseApprovalPendingDO(osdTaskID);
            if (licenseApprovalWaiting != null && (!licenseApprovalWaiting.isEmpty())) {
                Iterator<Row> iterator = licenseApprovalWaiting.getRows("DeploymentDetails");
                while (iterator.hasNext()) {
                    Row deployedMacRow = iterator.next();
                    deployedMacRow.set("DEPLOYMENT_STATUS", OSDConstants.TASK_TARGET_SCHEDULED);
                    licenseApprovalWaiting.updateRow(deployedMacRow);
                    // Add data to OSDCurrentDeploymentTargets table
                    OSDDeploymentUtil.getInstance().addOrUpdateOSDCurrentDeploymentTargets(deployedMacRow);
                }
                OSDUtil.getInstance().getPersistence().update(licenseApprovalWaiting);

            }
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "exception in fetching license approval pending");
        }
    }

    /**
     * Inner joins run from task info through status, audit mapping and deployment details to the
     * deployed MAC, so only rows with the whole chain appear. No status ID is filtered, so pending
     * rows from every status record of the task are included. Returns null on error.
     */
    private DataObject getLicenseApprovalPendingDO(Long osdTaskId) {
        try {
            Criteria licenseApprovalCrit = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID"), osdTaskId, QueryConstants.EQUAL);
            licenseApprovalCrit = licenseApprovalCrit.and(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), OSDConstants.LICENSE_APPROVAL_WAITING_STATUS, QueryConstants.EQUAL);
            SelectQuery selectQuery = new SelectQueryImpl(new Table("OSDDeploymentTaskInfo"));
            selectQuery.addJoin(new Join("OSDDeploymentTaskInfo", "OSDDeploymentTaskStatus", new String[]{"DEPLOYMENT_TASK_ID"}, new String[]{"DEPLOYMENT_TASK_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("OSDDeploymentTaskStatus", "OSDTaskToAuditMapping", new String[]{"TASK_STATUS_ID"}, new String[]{"TASK_STATUS_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("OSDTaskToAuditMapping", "DeploymentDetails", new String[]{"DEPLOYMENT_ID"}, new String[]{"DEPLOYMENT_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("DeploymentDetails", "DeployedMACAddresses", new String[]{"MAC_ADDRESS_ID"}, new String[]{"MAC_ADDRESS_ID"}, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.setCriteria(licenseApprovalCrit);
            DataObject licenseApprovalWaiting = OSDUtil.getInstance().getPersistence().get(selectQuery);
            return licenseApprovalWaiting;
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "exception in getLicenseApprovalPendingDO", e);
        }
        return null;
    }

    /**
     * For a task whose SCHEDULE_TYPE is non-zero (addTask stores 2 when a schedule is made), loads
     * the schedule stored under the task name into the request through setScheduledValuesInJson. A
     * type of 0 leaves the request untouched.
     */
    public void setScheduler(HttpServletRequest request, Long taskId) {
        try {
            DataObject taskInfoDO = OSDTaskConfigUtil.getInstance().getTaskInfoDO(taskId);
            Integer scheduleType = Integer.parseInt(taskInfoDO.getFirstValue("OSDDeploymentTaskInfo", "SCHEDULE_TYPE").toString());
            if (scheduleType != 0) {
                String taskName = taskInfoDO.getFirstValue("OSDDeploymentTaskInfo", "TASK_NAME").toString();
                ApiFactoryProvider.getSchedulerAPI().setScheduledValuesInJson(taskName, request, true, false, false);
            }
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Exception in getting TaskName and Scheduler properties", e);
        }
    }

    /**
     * Returns false only when a different task with COMMITTED 0 already uses this auth code. For
     * example, if task 8 is committed with "1234", task 5 asking for "1234" gets false, while task
     * 5 alone holding it gets true. Query errors also give true.
     */
    public Boolean validateTaskAuthCodeEntered(Long taskId, String authCode) {
        try {
            Criteria taskAuthCrit = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "TASK_AUTH_CODE"), authCode, QueryConstants.EQUAL);
            taskAuthCrit = taskAuthCrit.and(Column.getColumn("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID"), taskId, QueryConstants.NOT_EQUAL);
            taskAuthCrit = taskAuthCrit.and(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), Integer.valueOf(0), QueryConstants.EQUAL);
            DataObject deploymentTaskInfoDO = OSDTaskConfigUtil.getInstance().getTaskInfoDetails(taskAuthCrit);
            if (!deploymentTaskInfoDO.isEmpty()) {
                return Boolean.FALSE;
            }
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "exception in validating the task auth", e);
        }
        return Boolean.TRUE;
    }

    /**
     * STATUS is 2 when no committed task, with COMMITTED equal to TASK_COMMITTED, has the code. It
     * is 3 when a non-always-active task's completion time has passed and is not -2, 7 for an
     * always-active task, and 6 otherwise; 6 and 7 also return the task, template and status IDs.
     * An exception returns the JSON without STATUS.
     */
    public JSONObject validateTaskAuthCode(String authCode, Long roID) {
        JSONObject validity = new JSONObject();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(new Table("OSDDeploymentTaskInfo"));
            selectQuery.addJoin(new Join("OSDDeploymentTaskInfo", "OSDDeploymentTaskStatus", new String[]{"DEPLOYMENT_TASK_ID"}, new String[]{"DEPLOYMENT_TASK_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("OSDDeploymentTaskInfo", "OSDTaskToBranchOfficeRel", new String[]{"DEPLOYMENT_TASK_ID"}, new String[]{"DEPLOYMENT_TASK_ID"}, Join.LEFT_JOIN));
            Criteria taskAuthCrit = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "TASK_AUTH_CODE"), authCode, QueryConstants.EQUAL);
            taskAuthCrit = taskAuthCrit.and(new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), OSDConstants.TASK_COMMITTED, QueryConstants.EQUAL));
            // Office filtering applies only for an roID above 1, so 0 or 1 searches every office.
            if (roID > 1) {
                taskAuthCrit = taskAuthCrit.and(new Criteria(Column.getColumn("OSDTaskToBranchOfficeRel", "BRANCH_OFFICE_ID"), roID, QueryConstants.EQUAL));
            }
            selectQuery.setCriteria(taskAuthCrit);
            selectQuery.addSelectColumn(new Column(null, "*"));
            // Statuses are sorted by initiation time, newest first, before the first values are
            // read.
            selectQuery.addSortColumn(new SortColumn("OSDDeploymentTaskStatus", "TASK_INITIATED_AT", false));
            DataObject deploymentTaskInfoDO = OSDUtil.getInstance().getPersistence().get(selectQuery);
            if (!deploymentTaskInfoDO.isEmpty()) {
                Boolean isAlwaysActive = Boolean.parseBoolean(deploymentTaskInfoDO.getFirstValue("OSDDeploymentTaskInfo", "ALWAYS_ACTIVE").toString());
                Long endTask = Long.parseLong(deploymentTaskInfoDO.getFirstValue("OSDDeploymentTaskStatus", "TASK_COMPLETED_AT").toString());
                // For example, a scheduled task whose completion time is an hour ago gives 3,
                // while a completion time of -2 or one in the future gives 6.
                if ((endTask < System.currentTimeMillis()) && (endTask != -2) && (!isAlwaysActive)) {
                    validity.put("STATUS", 3);
                } else {
                    validity.put("STATUS", (isAlwaysActive ? 7 : 6));
                    validity.put("DEPLOYMENT_TASK_ID", deploymentTaskInfoDO.getFirstValue("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID"));
                    validity.put("TEMPLATE_ID", deploymentTaskInfoDO.getFirstValue("OSDDeploymentTaskInfo", "TEMPLATE_ID"));
                    validity.put("TASK_STATUS_ID", deploymentTaskInfoDO.getFirstValue("OSDDeploymentTaskStatus", "TASK_STATUS_ID"));
                }
            } else {
                validity.put("STATUS", 2);
            }

        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "exception in validating the task auth", e);
        }

        return validity;
    }

    public String generateTaskAuthCode(Integer[] existingAuthCodes) throws Exception {
        try {
            new SelectQueryImpl(Table.getTable("OSDDeploymentTaskInfo"));

        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in generateTaskAuthCode() " + ex);
        }
        return null;
    }

    /**
     * Takes the task's latest status and its deployment IDs, and checks whether any of them still
     * has an OSDCurrentDeploymentTargets row. Returns true only when none does; any error gives
     * false.
     */
    public boolean isTaskFree(Long taskId) {
        boolean isFreeToStop = false;
        try {
            Long taskStatusID = OSDTaskConfigUtil.getInstance().getLatestTaskStatusID(taskId);
            List<Long> deploymentIds = (ArrayList<Long>) OSDTaskProcessUtil.getInstance().getDeploymentIdsForTask(taskStatusID);
            Criteria deploymentCriteria = new Criteria(Column.getColumn("OSDCurrentDeploymentTargets", "DEPLOYMENT_ID"), deploymentIds.toArray(), QueryConstants.IN);
            DataObject currentDeploymentDO = OSDUtil.getInstance().getPersistence().get("OSDCurrentDeploymentTargets", deploymentCriteria);
            if (currentDeploymentDO.isEmpty()) {
                isFreeToStop = true;
            }
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Exception in getting details about task connections:", e);
        }
        return isFreeToStop;
    }

    /**
     * Reads taskID from the request. A missing or non-numeric value is logged and nothing is
     * stopped.
     */
    public void stopTask(HttpServletRequest request) {
        try {
            Long taskID = Long.parseLong(request.getParameter("taskID"));
            stopTask(taskID);
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Exception in stopTask:", e);
        }
    }

    /**
     * For the deployments of the latest status, updateFailedToConnectTargets runs first. Then
     * deployment rows are set to status 5 with the current time as completion, saved, and each
     * mirrored through addOrUpdateOSDCurrentDeploymentTargets. Finally the status gets the STOPPED
     * remark and a completion time, and the paused timeout values are reset with 0 and 2.
     */
    public void stopTask(Long taskID) {
        try {
            Long taskStatusID = OSDTaskConfigUtil.getInstance().getLatestTaskStatusID(taskID);
            ArrayList<Long> deploymentIds = (ArrayList<Long>) OSDTaskProcessUtil.getInstance().getDeploymentIdsForTask(taskStatusID);
            OSDTaskProcessUtil.getInstance().updateFailedToConnectTargets(taskID, deploymentIds);
            Criteria deploymentCrit = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentIds.toArray(), QueryConstants.IN);
            DataObject deploymentDO = OSDUtil.getInstance().getPersistence().get("DeploymentDetails", deploymentCrit);
            if (!deploymentDO.isEmpty()) {
                deploymentDO.set("DeploymentDetails", "DEPLOYMENT_STATUS", 5);
                deploymentDO.set("DeploymentDetails", "COMPLETED_TIME", System.currentTimeMillis());
                OSDUtil.getInstance().getPersistence().update(deploymentDO);

                Iterator<Row> rowIterator = deploymentDO.getRows("DeploymentDetails");
                while (rowIterator.hasNext()) {
                    OSDDeploymentUtil.getInstance().addOrUpdateOSDCurrentDeploymentTargets(rowIterator.next());
                }
            }
            OSDTaskProcessUtil.getInstance().updateTaskRemarks(taskStatusID, I18N.getMsg("osd.task.common.STOPPED"));
            OSDTaskProcessUtil.getInstance().updateTaskCompletionTime(taskStatusID, System.currentTimeMillis());
            OSDTaskProcessUtil.getInstance().addUpdatePausedTimeOutValues(taskID, 0L, 2);
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Exception in stopTask:", e);
        }
    }

    /**
     * Returns false only when some deployment listed in OSDCurrentDeploymentTargets also appears
     * in OSDTaskToAuditMapping, and true when there are none or none are linked. An error before
     * that point leaves the initial true.
     */
    public boolean isAnyTaskFreeToDelete() {
        boolean isFreeToStop = true;
        try {
            DataObject currentDeploymentDO = OSDUtil.getInstance().getPersistence().get("OSDCurrentDeploymentTargets", (Criteria) null);
            List<Long> deploymentIds = new ArrayList<Long>();
            if (currentDeploymentDO.isEmpty()) {
                return isFreeToStop;
            }
            Iterator<Row> rowIterator = currentDeploymentDO.getRows("OSDCurrentDeploymentTargets");
            while (rowIterator.hasNext()) {
                deploymentIds.add(Long.parseLong((rowIterator.next()).get("DEPLOYMENT_ID").toString()));
            }
            Criteria taskCrit = new Criteria(Column.getColumn("OSDTaskToAuditMapping", "DEPLOYMENT_ID"), deploymentIds.toArray(), QueryConstants.IN);
            DataObject auditDO = OSDUtil.getInstance().getPersistence().get("OSDTaskToAuditMapping", taskCrit);
            if (auditDO.isEmpty()) {
                return isFreeToStop;
            }
            isFreeToStop = false;
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Exception in getting details about task connections:", e);
        }
        return isFreeToStop;
    }

    /**
     * Deletes every task info row whose COMMITTED equals TASK_NON_COMMITTED and whose auth code is
     * empty, which matches drafts that never went through addTask.
     */
    public void removeNonCommittedTask() {
        try {
            Criteria delCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), OSDConstants.TASK_NON_COMMITTED, QueryConstants.EQUAL);
            delCriteria = delCriteria.and(Column.getColumn("OSDDeploymentTaskInfo", "TASK_AUTH_CODE"), "", QueryConstants.EQUAL);
            OSDUtil.getInstance().getPersistence().get("OSDDeploymentTaskInfo", delCriteria);
            OSDUtil.getInstance().getPersistence().delete(delCriteria);
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Exception in removeNonCommittedTask", e);
        }
    }

    /**
     * Looks only at always-active tasks whose name contains taskName, and returns taskName_N where
     * N is one more than the highest numeric suffix. For example, with "Lab", the names Lab_1,
     * Lab_3, Lab_x and MyLab_7 give a maximum of 3 and the result Lab_4; with no match the result
     * is Lab_1.
     */
    public String getCloneTaskName(String taskName) {
        try {
            Criteria taskNameCrit = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "ALWAYS_ACTIVE"), true, QueryConstants.EQUAL);
            taskNameCrit = taskNameCrit.and(Column.getColumn("OSDDeploymentTaskInfo", "TASK_NAME"), taskName, QueryConstants.CONTAINS);
            DataObject taskObject = OSDUtil.getInstance().getPersistence().get("OSDDeploymentTaskInfo", taskNameCrit);
            int maxSuffix = 0;
            if ((taskObject != null) && (!taskObject.isEmpty())) {
                Iterator<Row> rowIterator = taskObject.getRows("OSDDeploymentTaskInfo");
                while (rowIterator.hasNext()) {
                    String cloneName = (rowIterator.next()).get("TASK_NAME").toString();
                    // The suffix must be all digits directly after taskName plus underscore. A
                    // suffix too large for int makes parseInt throw, and the method returns null.
                    if (cloneName.startsWith(taskName + "_") && cloneName.substring(taskName.length() + 1).matches("\\d+")) {
                        int index = Integer.parseInt(cloneName.substring(taskName.length() + 1));
                        maxSuffix = index > maxSuffix ? index : maxSuffix;
                    }
                }
            }
            return (taskName + "_" + (maxSuffix + 1));
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "EXception in checking the name availability during cloning:", e);
        }
        return null;
    }
}
