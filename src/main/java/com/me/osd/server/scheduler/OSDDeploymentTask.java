/*
 * Runs a scheduled OS deployment task from start to end. executeTask resolves the OSD task ID,
 * either from the taskID property or from the scheduler class through the scheduler API, and
 * starts initiateOSDDeploymentTask unless the task is already running. Initiation records a status
 * row, loads the task info and settings, adds targets with license grading, sets an expected
 * completion time and can fire Wake-on-LAN. For BROADCAST 2 it then waits until the task stops
 * running, marks unconnected targets, runs the multicast transfer while stopDeploymentTask reports
 * targets still pending, and records completion, with progress shown in TASK_REMARKS.
 */
package com.me.osd.server.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.TaskExecutionException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.license.OSDLicenseImpl;
import com.me.osd.server.license.OSDLicenseOperations;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDTaskConfigUtil;
import com.me.osd.server.util.OSDTaskProcessUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class OSDDeploymentTask implements SchedulerExecutionInterface {

	private static boolean isExecuteNowInProgress = false;

	private Logger osdLogger = Logger.getLogger("OSDLogger");

	/**
	 * Perform the Deployment Task
	 */
	public void executeTask(Properties taskProps) {
		osdLogger.log(Level.INFO, "Executing DeploymentTask...");
		Long osdTaskID = 0L;
		// Scheduler-driven runs carry no taskID, so the OSD task is looked up from the schedule:
		// scheduler class ID to schedule task ID to OSD task ID, then stored back into taskProps
		// for the check below.
		if (taskProps.get("taskID") == null) {
			try {
				Long schedulerClassId = Long.parseLong(taskProps.getProperty("schedulerClassID").toString());

				Long scheduleTaskID = ApiFactoryProvider.getSchedulerAPI().getTaskIDForSchedule(schedulerClassId);

				osdTaskID = OSDTaskConfigUtil.getInstance().getOSDTaskID(scheduleTaskID);

				taskProps.put("taskID", osdTaskID);

				// An unavailable task resets the ID to 0 and removes the property, which makes the
				// block below skip the run.
				if (!OSDTaskConfigUtil.getInstance().isTaskAvailable(osdTaskID)) {
					osdLogger.log(Level.INFO,
							"task is unavailable:" + OSDTaskConfigUtil.getInstance().isTaskAvailable(scheduleTaskID));
					osdTaskID = 0L;
					taskProps.remove("taskID");
				}
			} catch (Exception e) {
				// If the failure comes before taskID is stored, the block below is skipped.
				osdLogger.log(Level.SEVERE, "Exception in schedulerClassId:", e);
			}
		}
		if (taskProps.get("taskID") != null || osdTaskID != 0) {
			// The ID is parsed from the property's string form, so a Long or a numeric String both
			// work.
			osdTaskID = Long.parseLong(taskProps.get("taskID").toString());
			// A taskInitiatedUser property wins; otherwise the task's creator from
			// OSDDeploymentUtil is credited.
			String taskInitiatedBy = taskProps.containsKey("taskInitiatedUser")
					? taskProps.get("taskInitiatedUser").toString()
					: OSDDeploymentUtil.getInstance().getTaskCreatedBy(osdTaskID);
			try {
				if (osdTaskID == null) {
					stopTask();
				}
				// A task already marked running is not started a second time.
				if (!OSDTaskConfigUtil.getInstance().isTaskRunning(osdTaskID)) {
					initiateOSDDeploymentTask(osdTaskID, taskInitiatedBy);
				}
			} catch (Exception e) {
				osdLogger.log(Level.WARNING,
						"Exception in getting OSD Deployment Task Details from Scheduler  :  " + e);
			}
		}
	}

	@Override
	public void stopTask() throws TaskExecutionException {
		osdLogger.log(Level.WARNING, "Stopping DeploymentTask...");
	}

	/**
	 * Starts the deployment for the given OSD task
	 */
	public boolean initiateOSDDeploymentTask(Long osdTaskID, String taskInitiatedUser) throws Exception {
		// Returns true on every path; any exception inside, including one rethrown by
		// updateTaskRemarks, is logged as a warning and not passed to the caller.
		try {

			OSDDeploymentUtil.getInstance().updateFailedToConnectTask(false);
			// Creates the status row whose ID keys every later remark, completion time and
			// deployment lookup in this run.
			Long taskStatusID = OSDTaskConfigUtil.getInstance().addTaskStatus(osdTaskID,
					I18N.getMsg("osd.task.common.INITIATED_SUCCESSFULLY", new Object[0]), taskInitiatedUser);

			OSDTaskConfigUtil.getInstance().resetLastExecution(osdTaskID, taskStatusID);
			/** Task Info **/
			JSONObject taskInfoJSON = OSDTaskConfigUtil.getInstance().getTaskInfoJSON(osdTaskID);

			/** Task Settings **/
			JSONObject taskSettingsJSON = OSDTaskConfigUtil.getInstance().getOSDTaskSettingsJson(osdTaskID);
			// INITIATION_WAIT_TIME is in minutes and only feeds the expected completion time set
			// below.
			Long timeOutmins = Long.valueOf(taskSettingsJSON.get("INITIATION_WAIT_TIME").toString());
			String multicastIP = "";
			// BROADCAST value 2 selects the multicast path; the multicast IP is fetched up front
			// and released once the transfer ends.
			if (taskSettingsJSON.getLong("BROADCAST") == 2L) {
				multicastIP = OSDTaskProcessUtil.getInstance().getMulticastIP(osdTaskID);
			}
			Long templateID = Long.valueOf(taskInfoJSON.get("TEMPLATE_ID").toString());

			ArrayList<Long> deploymentIds = new ArrayList<>();
			ArrayList<Long> waitingLicenseApproval = new ArrayList<Long>();
			int targetType = Integer.parseInt(taskInfoJSON.get("TARGET_TYPE").toString());
			Hashtable<String, ArrayList<Long>> licenseGrading = new Hashtable<>();

			// Only target type 0 creates deployment targets and runs license grading here; for
			// other types the list stays empty until it is reloaded from the status row.
			if (targetType == 0) {
				deploymentIds = OSDTaskProcessUtil.getInstance().addDeploymentTargets(osdTaskID, taskStatusID,
						templateID, taskInitiatedUser);
				licenseGrading = OSDLicenseOperations.getInstance().checkLicenseGrading(osdTaskID);
				if (!licenseGrading.isEmpty()) {
					waitingLicenseApproval = licenseUpdationInDeploymentDetails(licenseGrading, deploymentIds);
				}
			}

			Long timeNow = 0L;
			Long timeOut = System.currentTimeMillis();

			updateTaskRemarks(taskStatusID, I18N.getMsg("osd.task.common.CONNECTING_DEVICES", new Object[0]));
			Boolean wolEnabled = Boolean.parseBoolean(taskSettingsJSON.get("WAKE_ON_LAN").toString());

			// Expected completion is now plus the wait time in milliseconds: 15 minutes gives now
			// + 15*60*1000 = now + 900000.
			OSDTaskProcessUtil.getInstance().updateTaskCompletionTime(taskStatusID,
					System.currentTimeMillis() + timeOutmins * 60 * 1000L);

			// WAKE_ON_LAN is read with Boolean.parseBoolean, so any text other than a
			// case-insensitive true leaves it off.
			if (wolEnabled) {
				triggerWoL(osdTaskID);
			}
			// For any other BROADCAST value the method ends here, leaving the remark at
			// CONNECTING_DEVICES and the completion time as set above.
			if (taskSettingsJSON.getLong("BROADCAST") == 2L) {

				boolean taskStatus = OSDTaskConfigUtil.getInstance().isTaskRunning(osdTaskID);
				// Blocks this thread, checking every 30 seconds, until the task is no longer
				// marked running.
				while (taskStatus) {
					Thread.sleep(30 * 1000L);
					taskStatus = OSDTaskConfigUtil.getInstance().isTaskRunning(osdTaskID);
				}

				/**
				 * Record that the task is executed for first time or resumed
				 **/
				OSDTaskProcessUtil.getInstance().addUpdatePausedTimeOutValues(osdTaskID, 0L, 1);

				// Reloads the targets by status ID so the list covers every target of this run,
				// not just those added above for type 0.
				deploymentIds = (ArrayList<Long>) OSDTaskProcessUtil.getInstance().getDeploymentIdsForTask(taskStatusID);
				OSDTaskProcessUtil.getInstance().updateFailedToConnectTargets(osdTaskID, deploymentIds);
				updateTaskRemarks(taskStatusID, I18N.getMsg("osd.task.common.IN_PROGRESS", new Object[0]));

				if (taskSettingsJSON.getLong("BROADCAST") == 2L) {
					// false means at least one target is in a status outside the stop list, so the
					// multicast transfer still has work to do.
					if (!stopDeploymentTask(osdTaskID, deploymentIds, false)) {//No I18N
						osdLogger.log(Level.INFO, "--- Entered multicast broadcast ---"); //No I18N
						long bandwidth = taskSettingsJSON.getLong("BANDWIDTH");
						String multicastRemarks = OSDTaskProcessUtil.getInstance()
								.startMulticastTransfer(taskStatusID, templateID, multicastIP, bandwidth);
						// Releases the multicast IP reserved for this task after the transfer
						// returns.
						OSDTaskProcessUtil.getInstance().resetMulticastIPUsage(osdTaskID, multicastIP);
						updateTaskRemarks(taskStatusID, multicastRemarks);//No I18N
						osdLogger.log(Level.INFO, "--- Exiting multicast broadcast ---");//No I18N
						
					}
				}
				// Marked completed and stamped with the current time whether or not the transfer
				// ran.
				updateTaskRemarks(taskStatusID, I18N.getMsg("osd.task.common.COMPLETED", new Object[0]));
				OSDTaskProcessUtil.getInstance().updateTaskCompletionTime(taskStatusID, System.currentTimeMillis());
			}
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception in initiating OSD DeploymentTask... " + ex);
		}
		return true;
	}

	/**
	 * WOL task has to be initiated for selected target system
	 * 
	 * @param osdTaskID
	 */
	public void triggerWoL(Long osdTaskID) {
		// Hands Wake-on-LAN to the WOLTask class on asynchThreadPool and returns without waiting;
		// the current time is appended to the name, so calls made in different milliseconds get
		// different names.
		HashMap taskInfoMap = new HashMap();
		Long startTime = System.currentTimeMillis();
		taskInfoMap.put("taskName", "Wake On LAN" + System.currentTimeMillis()); //No I18N
		taskInfoMap.put("schedulerTime", startTime); //No I18N
		taskInfoMap.put("poolName", "asynchThreadPool"); //No I18N
		Properties userProps = new Properties();
		// Properties.put stores the ID as a Long object; getProperty returns null for a non-String
		// value, so it has to be read with get.
		userProps.put("osdTaskID", osdTaskID); //No I18N
		ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.osd.server.scheduler.WOLTask", //No I18N
				taskInfoMap, userProps);
	}

	/**
	 * Updates the deployment details of targets requesting a license downgrade
	 * @return the updated deployment ids, or null if none were updated
	 */
	public ArrayList<Long> licenseUpdationInDeploymentDetails(Hashtable<String, ArrayList<Long>> licenseGradingMacIds,ArrayList<Long> deploymentIds) {
		try {
			// A key absent from the table gives null, which throws on isEmpty and ends in the
			// catch, returning null.
			ArrayList<Long> downgradingMacs=licenseGradingMacIds.get("LICENSE_DOWNGRADE_REQUEST");
			ArrayList<Long> limitExceeded=licenseGradingMacIds.get("LICENSE_LIMIT_EXCEEDED");
			// Limits the change to the deployments passed in for this run.
			Criteria taskCrit = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentIds.toArray(), QueryConstants.IN);//No I18N
			// Downgrade requests take precedence: their targets get the approval-waiting status
			// and the updated IDs are returned.
			if(!downgradingMacs.isEmpty()) {
				return updateLicenseDeployment(taskCrit,downgradingMacs,OSDConstants.LICENSE_APPROVAL_WAITING_STATUS);
			}
			if(!limitExceeded.isEmpty()) {
			}
		} catch (Exception e) {
			osdLogger.log(Level.SEVERE, "Exception in license deployment details update", e);
		}
		return null;
	}

	/**
	 * Sets the given status on the matching deployment targets
	 */
	public ArrayList<Long> updateLicenseDeployment(Criteria taskCrit, ArrayList<Long> downgradingMacs, int status) {
		// Returns the IDs actually changed, or an empty list when nothing matches or the update
		// fails.
		ArrayList<Long> deploymentIds=new ArrayList<>();
		try {
			// Narrows the caller's criteria to the given MAC address IDs.
			taskCrit = taskCrit.and(Column.getColumn("DeploymentDetails", "MAC_ADDRESS_ID"), downgradingMacs.toArray(), QueryConstants.IN); //No I18N
			DataObject licenseUpgradePending = OSDUtil.getInstance().getPersistence().get("DeploymentDetails", taskCrit);
			if (!licenseUpgradePending.isEmpty()) {
				Iterator<Row> iterator = licenseUpgradePending
						.getRows("DeploymentDetails");
				while (iterator.hasNext()) {
					Row row = iterator.next();
					// Rows already in status 13 keep it and are left out of the returned list.
					if(Integer.parseInt(row.get("DEPLOYMENT_STATUS").toString())!=13) {
						row.set("DEPLOYMENT_STATUS", status);//No I18N
						licenseUpgradePending.updateRow(row);
						deploymentIds.add(Long.parseLong(row.get("DEPLOYMENT_ID").toString()));//No I18N
						// Each changed row is also mirrored into the current-deployment targets
						// before the batch is saved.
						OSDDeploymentUtil.getInstance().addOrUpdateOSDCurrentDeploymentTargets(row);
					}
				}
				OSDUtil.getInstance().getPersistence().update(licenseUpgradePending);
			}
		} catch (Exception e) {
			osdLogger.log(Level.SEVERE, "exception in updateLicenseDeployment", e);
		}
		return deploymentIds;
	}

	/**
	 * To Stop OSD deployment Task after total Deployment Etc.,
	 * 
	 * @param osdTaskId
	 * @throws Exception
	 */
	public boolean stopDeploymentTask(Long osdTaskId, ArrayList<Long> deploymentIds, boolean toTerminateTargets)
			throws Exception {

		try {
			// Runs before the status check so that the check sees the result of the termination.
			if (toTerminateTargets) {
				/** terminating the non responsive deployment targets **/
				OSDDeploymentUtil.getInstance().terminateNonResponsiveTargets(deploymentIds);
			}
			/**
			 * Check if there is any target that is not in any one of the below mentioned
			 * statuses. If found, then don't stop the OSD
			 **/
			Integer[] terminateTargetStatuses = { -3, -2, 0, 1, 5, 6, 7, 8, 9, 10, 11, 12, 13, 15, 17, 19, 20 };
			// Finds deployments in this list whose status is outside terminateTargetStatuses; e.g.
			// statuses {5, 13} match nothing and give true, while {5, 3} match the 3 and give
			// false.
			Criteria taskDeploymentStatuses = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"),
					deploymentIds.toArray(), QueryConstants.IN);
			taskDeploymentStatuses = taskDeploymentStatuses.and(
					Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), terminateTargetStatuses,
					QueryConstants.NOT_IN);
			DataObject deploymentDetails = OSDUtil.getInstance().getPersistence().get("DeploymentDetails",
					taskDeploymentStatuses);
			if (!deploymentDetails.isEmpty()) {
				return false;
			}
		} catch (Exception e) {
			// A failed query is logged and falls through to return true, the same as finding
			// nothing pending.
			osdLogger.log(Level.SEVERE, "Exception stopDeploymentTask... " + e);
		}
		osdLogger.log(Level.INFO, "ended the task"); //No I18N
		return true;
	}

	/**
	 * For total Task, All target systems and it's deployment status are to be
	 * updated.
	 * 
	 * @throws Exception
	 */
	public void updateFailedToConnectTargets(Long osdTaskId, ArrayList<Long> deploymentIds) throws Exception {

		try {
			// Targets are limited to the task's MAC address IDs from its target JSON; without that
			// key the list stays empty.
			ArrayList<String> macAddressIds = new ArrayList<>();
			/** For Specific Targets **/
			JSONObject taskSpecificTargets = OSDTaskConfigUtil.getInstance().getTaskTargetJSON(osdTaskId);
			JSONArray targetJSON = new JSONArray();
			if (taskSpecificTargets.has("MAC_ADDRESS_ID")) {
				targetJSON = (JSONArray) OSDTaskConfigUtil.getInstance().getTaskTargetJSON(osdTaskId)
						.get("MAC_ADDRESS_ID"); //No I18N
				for (int i = 0; i < targetJSON.length(); i++) {
					macAddressIds.add(targetJSON.get(i).toString());
				}
			}
			/** Only scheduled or license approval waiting targets are picked from Database **/
			String[] statuses = {OSDConstants.TASK_TARGET_SCHEDULED.toString(),
					OSDConstants.LICENSE_APPROVAL_WAITING_STATUS.toString() };

			Criteria deploymentDetailsCrit = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"),
					deploymentIds.toArray(), QueryConstants.IN);
			deploymentDetailsCrit = deploymentDetailsCrit.and(
					Column.getColumn("DeploymentDetails", "MAC_ADDRESS_ID"), macAddressIds.toArray(),
					QueryConstants.IN);
			deploymentDetailsCrit = deploymentDetailsCrit.and(
					Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), //No I18N
					statuses,
					QueryConstants.IN);

			DataObject deploymentDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(deploymentDetailsCrit);

			if (!deploymentDO.isEmpty()) {
				Iterator<Row> iterator = deploymentDO.getRows("DeploymentDetails");
				while (iterator.hasNext()) {
					Row updateFailedRow = iterator.next();
					Long macAddressId = Long.parseLong(updateFailedRow.get("MAC_ADDRESS_ID").toString());
					// Per row: approval-waiting becomes approval-denied; otherwise a MAC with no
					// record from checkMACAddressDeployed gets limit-exceeded when the license
					// limit is reached; any other case gets status -3.
					if (OSDConstants.LICENSE_APPROVAL_WAITING_STATUS.intValue()== ((Integer)updateFailedRow.get("DEPLOYMENT_STATUS")).intValue()) {//No I18N
						updateFailedRow.set("DEPLOYMENT_STATUS",OSDConstants.LICENSE_APPROVAL_DENIED_STATUS);
					} else if (OSDUtil.getInstance().checkMACAddressDeployed(macAddressId).isEmpty()
							&& ((OSDLicenseImpl)OSDLicenseImpl.class.newInstance()).isLicenseLimitReachedOrExceeded()) {
						updateFailedRow.set("DEPLOYMENT_STATUS", OSDConstants.LICENSE_LIMIT_EXCEEDED_STATUS);
					} else {
						updateFailedRow.set("DEPLOYMENT_STATUS", -3);
					}
					// Every handled row gets the current time as COMPLETED_TIME and is mirrored
					// into the current-deployment targets.
					updateFailedRow.set("COMPLETED_TIME", System.currentTimeMillis());//No I18N
					deploymentDO.updateRow(updateFailedRow);
					OSDDeploymentUtil.getInstance().addOrUpdateOSDCurrentDeploymentTargets(updateFailedRow);
				}
			}
			// Runs even when nothing matched, saving the rows changed above in one call.
			OSDUtil.getInstance().getPersistence().update(deploymentDO);
		} catch (Exception e) {
			osdLogger.log(Level.SEVERE, "exception in updating failed to connect target", e);
		}
	}

	/**
	 * Task After Running to Update the Remarks message Info.
	 * 
	 * @param taskStatusID
	 * @param remarks
	 * @throws Exception
	 */
	public void updateTaskRemarks(Long taskStatusID, String remarks) throws Exception {

		try {
			// Sets TASK_REMARKS on the OSDDeploymentTaskStatus row selected by taskStatusID.
			UpdateQuery updateQry = new UpdateQueryImpl("OSDDeploymentTaskStatus"); //No I18N
			updateQry.setUpdateColumn("TASK_REMARKS", remarks); //No I18N
			updateQry.setCriteria(new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "TASK_STATUS_ID"), taskStatusID, //No I18N
					0));
			OSDUtil.getInstance().getPersistence().update(updateQry);
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in updating TaskRemarks  : " + taskStatusID);
			// Unlike the other helpers this rethrows, so a failed remark ends the caller's try
			// block.
			throw e;
		}

	}

}
