/*
 * Handles the server side of OS deployment tasks. It answers the messages agents send when they
 * connect, creates one deployment record per target for a task run and sums up their statuses. It
 * also runs multicast image transfers and keeps track of paused task timeouts. Agent messages
 * enter processAgentforTask, which routes them to auth-code handling, a credential check or
 * validateConnectingTargets, and every reply reaches the agent through
 * OSDAgentUtil.sendDataToAgent. Deployment rows are linked to a task run through
 * OSDTaskToAuditMapping, which the lookup and counting methods join on. Apart from the logger, the
 * shared instance holds no state; all state lives in database tables and the framework cache.
 */
package com.me.osd.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.license.OSDLicenseImpl;
import com.me.osd.server.multicast.MulticastConstants;
import com.me.osd.server.multicast.MulticastUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class OSDTaskProcessUtil {

	/**
	 * Key under which processAgentforTask reads the agent's MAC address from the table the agent
	 * sends.
	 */
	public static final String MAC_ADDR = "MAC_ADDRESS";
	/**
	 * Created lazily by getInstance and then shared by every caller, including this class's own
	 * call to getInstance().serverAuthRequest.
	 */
	private static OSDTaskProcessUtil osdTaskProcessUtil = null;
	private Logger osdLogger = Logger.getLogger("OSDLogger");

	/**
	 * The method is synchronized so that two threads making the first call cannot each build an
	 * instance. Sharing one instance works because the object keeps no per-call data.
	 */
	public static synchronized OSDTaskProcessUtil getInstance() {
		if (osdTaskProcessUtil == null) {
			osdTaskProcessUtil = new OSDTaskProcessUtil();
		}
		return osdTaskProcessUtil;
	}

	/**
	 * Returns true when any OSDCurrentDeploymentTargets row exists for the MAC id, meaning the
	 * target already has a deployment tracked as current. addDeploymentTargets calls this to
	 * choose between status 13 with conflict remarks and status 3 with not-started remarks. Any
	 * failure is logged and rethrown.
	 */
	public boolean isTargetDeploymentConflicted(Long macAddrId) throws Exception {
		try {
			Criteria ctr = new Criteria(Column.getColumn("OSDCurrentDeploymentTargets", "MAC_ADDRESS_ID"), macAddrId, QueryConstants.EQUAL);
			DataObject runningDeployments = OSDUtil.getInstance().getPersistence().get("OSDCurrentDeploymentTargets", ctr);
			return (!runningDeployments.isEmpty());
		} catch (Exception ex) {
			osdLogger.log(Level.INFO, "Exception while isTargetDeploymentConflicted for task");
			throw ex;
		}
	}

	/**
	 * Returns TASK_STATUS_ID from the first mapping row for the deployment. It returns null when
	 * the deployment has no mapping, and also when a DataAccessException is logged and swallowed.
	 * Other exceptions reach the caller.
	 */
	public Long getTaskStatusIDForDeploymentID(Long deploymentID) throws Exception {
		Long taskStatusID = null;
		try {
			Criteria deploymentCriteria = new Criteria(Column.getColumn("OSDTaskToAuditMapping", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL);
			DataObject taskToAuditDO = OSDUtil.getInstance().getPersistence().get("OSDTaskToAuditMapping", deploymentCriteria);
			if (!taskToAuditDO.isEmpty()) {
				taskStatusID = (Long) taskToAuditDO.getFirstValue("OSDTaskToAuditMapping", "TASK_STATUS_ID");
			}
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception in getting Task Status ID for Deployment ID : " + e);
		}
		return taskStatusID;
	}

	/**
	 * Returns every DEPLOYMENT_ID mapped to the task run, in the order the DataObject yields the
	 * rows, or an empty list when there are none. Each value goes through toString and parseLong,
	 * so any numeric column type is accepted.
	 */
	public List<Long> getDeploymentIdsForTask(Long taskStatusID) throws Exception {
		List<Long> deploymentIds = new ArrayList<>();
		try {
			Criteria taskStatusIdCrit = new Criteria(Column.getColumn("OSDTaskToAuditMapping", "TASK_STATUS_ID"), taskStatusID, QueryConstants.EQUAL);
			DataObject osdDeploymentTaskDO = OSDUtil.getInstance().getPersistence().get("OSDTaskToAuditMapping", taskStatusIdCrit);
			if (!osdDeploymentTaskDO.isEmpty()) {
				Iterator<Row> iterator = osdDeploymentTaskDO.getRows("OSDTaskToAuditMapping");
				while (iterator.hasNext()) {
					deploymentIds.add(Long.parseLong(iterator.next().get("DEPLOYMENT_ID").toString()));
				}
			}
		} catch (Exception e) {
			osdLogger.log(Level.SEVERE, "exception in fetching the deployment ids for task:" + taskStatusID, e);
			throw e;
		}
		return deploymentIds;
	}

	/**
	 * Handles an agent that sent neither an auth code nor credentials. OSDTaskConfigUtil matches
	 * the MAC and branch office to a template task, and the keys of the returned table decide the
	 * reply. The method returns true whenever it does not throw, and any exception is logged and
	 * rethrown.
	 */
	public boolean validateConnectingTargets(String macAddr, Long clientID, Boolean isRetiredTarget, Long roID) throws Exception {
		try {
			JSONObject responseObj = new JSONObject();
			Hashtable templateTaskHash = OSDTaskConfigUtil.getInstance().getValidTemplateId(macAddr, roID);
			if (templateTaskHash != null && templateTaskHash.size() > 0) {
				// A TASK_WAIT_TIME key means the target must wait. The agent receives the wait
				// time and task name in an OSDRequest with REQUEST_TYPE 9 instead of a template.
				if (templateTaskHash.containsKey("TASK_WAIT_TIME")) {
					JSONObject taskPending = new JSONObject();
					taskPending.put("TASK_WAIT_TIME", templateTaskHash.get("TASK_WAIT_TIME"));
					taskPending.put("TASK_NAME", templateTaskHash.get("TASK_NAME"));
					taskPending.put("ACTIVE_APPLICATION", 5);
					taskPending.put("REQUEST_TYPE", 9);
					responseObj.put("OSDRequest", taskPending);
				} else if (templateTaskHash.containsKey("LICENSE_LIMIT_EXCEEDED")) {
					responseObj = serverAuthRequest(1, 1);
				} else if (templateTaskHash.containsKey("GET_AUTH_CODE")) {
					responseObj = serverAuthRequest(1, 1);
				} else {
					// The MAC id is added to the table because createTargetTemplateRunning reads
					// MAC_ADDRESS_ID from this same table.
					templateTaskHash.put("MAC_ADDRESS_ID", OSDUtil.getInstance().getMACAddressID(macAddr));
					// For a retired target, sendRetiredResponse sends its own message. responseObj
					// is still the empty object created above, so the agent also receives "{}"
					// below.
					if (isRetiredTarget) {
						sendRetiredResponse(clientID);
					} else {
						// createTargetTemplateRunning parses BRANCH_OFFICE_ID from the table, so
						// it must be set before that call.
						templateTaskHash.put("BRANCH_OFFICE_ID", roID);
						// The per-MAC cache entry is removed and then put again, so that it
						// records the creator of the matched task as the one who started this
						// deployment.
						ApiFactoryProvider.getCacheAccessAPI().removeCache("DEPLOYMENT_INITIATED_BY_" + macAddr);
						ApiFactoryProvider.getCacheAccessAPI().putCache("DEPLOYMENT_INITIATED_BY_" + macAddr, OSDDeploymentUtil.getInstance().getTaskCreatedBy(Long.parseLong(templateTaskHash.get("DEPLOYMENT_TASK_ID").toString())));
						responseObj = createTargetTemplateRunning(templateTaskHash);
					}
				}
			} else {
				// A null or empty table means nothing matched, and the reply is
				// serverAuthRequest(2, 1).
				responseObj = serverAuthRequest(2, 1);
			}
			if (responseObj != null) {
				OSDAgentUtil.getInstance().sendDataToAgent(clientID, responseObj.toString());
			}
		} catch (Exception ex) {
			osdLogger.log(Level.INFO, "Exception while validating Targets for task");
			throw ex;
		}
		return true;
	}

	/**
	 * Builds {"ServerRequest":{"REQUEST_TYPE":r,"RESPONSE_VALIDITY":v}}, so serverAuthRequest(2,
	 * 1) gives REQUEST_TYPE 2 and RESPONSE_VALIDITY 1. A JSON error is logged, and whatever has
	 * been built so far is returned, never null.
	 */
	public JSONObject serverAuthRequest(int requestType, int reponseValidity) {
		JSONObject responseObj = new JSONObject();
		JSONObject serverRequest = new JSONObject();
		try {
			serverRequest.put("REQUEST_TYPE", requestType);
			serverRequest.put("RESPONSE_VALIDITY", reponseValidity);
			responseObj.put("ServerRequest", serverRequest);
		} catch (Exception e) {
			osdLogger.log(Level.SEVERE, "server AuthRequest", e);
		}
		return responseObj;
	}

	/**
	 * Builds the deployment request for a matched target and records that it started. The
	 * templates JSON string for TEMPLATE_ID is parsed with JSONCreator, and element 0 of
	 * DeploymentTemplates is tagged with ACTIVE_APPLICATION 5 and REQUEST_TYPE 1 and wrapped as
	 * OSDRequest. The method then updates the deployed-MAC status, sets the deployment to status
	 * 14 (counted as INPROGRESS by getCurrentTargetStatuses) and notifies the manual-deployment
	 * listener. The table must hold DEPLOYMENT_TASK_ID, BRANCH_OFFICE_ID, TEMPLATE_ID,
	 * MAC_ADDRESS_ID and DEPLOYMENT_ID. A missing key throws, the error is logged, and the partly
	 * built object is returned.
	 */
	public JSONObject createTargetTemplateRunning(final Hashtable templateTaskHash) {
		JSONObject responseObj = new JSONObject();
		try {
			Long taskID = Long.parseLong(templateTaskHash.get("DEPLOYMENT_TASK_ID").toString());
			Long roID = Long.parseLong(templateTaskHash.get("BRANCH_OFFICE_ID").toString());
			Criteria taskCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), templateTaskHash.get("TEMPLATE_ID"), QueryConstants.EQUAL);
			JSONObject taskDepoymentJSON = (JSONObject) ((JSONArray) ((JSONObject) JSONCreator.getInstance().getJson(OSDDeploymentUtil.getInstance().getTemplatesJSON(taskCriteria, templateTaskHash, roID))).get("DeploymentTemplates")).get(0);
			taskDepoymentJSON.put("ACTIVE_APPLICATION", 5);
			taskDepoymentJSON.put("REQUEST_TYPE", 1);
			responseObj.put("OSDRequest", taskDepoymentJSON);
			Long macAddressId = Long.parseLong(templateTaskHash.get("MAC_ADDRESS_ID").toString());
			OSDDeploymentUtil.getInstance().updateDeployedMACAddressStatus(OSDUtil.getInstance().getMACAddressFromId(macAddressId), OSDConstants.TARGET_DEPLOYED_STATUS);
			updateDeploymentStatus(Long.parseLong(templateTaskHash.get("DEPLOYMENT_ID").toString()), 14);
			OSDMETrackUtil.getInstance().invokeDeploymentRequestListener("MANUAL_DEPLOYMENT", 1);
		} catch (Exception e) {
			osdLogger.log(Level.SEVERE, "exception in requestTargetTemplateUniCast", e);
		}
		return responseObj;
	}

	/**
	 * Changes the first DeploymentDetails row for the id and does nothing when there is none.
	 * Status 18 also stores the slow-deployment remark. Status 0 also stamps COMPLETED_TIME and
	 * the no-response remark. Errors are only logged, so the caller cannot tell whether the write
	 * happened.
	 */
	public void updateDeploymentStatus(Long deploymentId, int deploymentStatus) {
		try {
			DataObject deploymentDetailsDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentId, QueryConstants.EQUAL));
			if (!deploymentDetailsDO.isEmpty()) {
				Row updateRow = (Row) deploymentDetailsDO.getRow("DeploymentDetails");
				updateRow.set("DEPLOYMENT_STATUS", deploymentStatus);
				if (deploymentStatus == 18) {
					updateRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.SLOW_DEPLOYMENT", new Object[0]));
				}
				if (deploymentStatus == 0) {
					updateRow.set("COMPLETED_TIME", System.currentTimeMillis());
					updateRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.NO_RESPONSE_DEPLOYMENT", new Object[0]));
				}
				// updateRow marks the changed row in the DataObject, which is what makes the
				// persistence update that follows write it. The saved row is then copied into the
				// current-targets table.
				deploymentDetailsDO.updateRow(updateRow);
				OSDUtil.getInstance().getPersistence().update(deploymentDetailsDO);
				OSDDeploymentUtil.getInstance().addOrUpdateOSDCurrentDeploymentTargets(updateRow);
			}
		} catch (Exception e) {
			osdLogger.log(Level.SEVERE, "exception in updating deploymentStatus", e);
		}
	}

	/**
	 * Routes one message from an agent. If the message has no MAC_ADDRESS key, the toString call
	 * throws, and the exception is logged and rethrown. The branch office defaults to 1 when the
	 * agent does not send one.
	 */
	public void processAgentforTask(Hashtable<String, Object> agentDetails, Long clientID) throws Exception {
		try {
			String macTarget = agentDetails.get(MAC_ADDR).toString();
			Long roID = 1L;
			if (agentDetails.containsKey("BRANCH_OFFICE_ID")) {
				roID = Long.parseLong(agentDetails.get("BRANCH_OFFICE_ID").toString());
			}
			if (macTarget != null && !macTarget.trim().isEmpty()) {
				// The uppercased MAC is the form given to the retired check, the cache keys and
				// validateConnectingTargets.
				macTarget = macTarget.toUpperCase();
				Boolean isRetiredTarget = OSDDeploymentUtil.getInstance().isMACAddressesRetired(macTarget);
				// Checks run in this order: an auth code from a target that is not retired goes to
				// handleTaskAuthCode; an auth code from a retired target gets the retired reply;
				// UserName, Password and ENC_TYPE together trigger a credential check; anything
				// else goes to template matching.
				if (agentDetails.containsKey("TASK_AUTH_CODE") && !isRetiredTarget) {
					OSDTaskConfigUtil.getInstance().handleTaskAuthCode(agentDetails, clientID, roID);
				} else if (agentDetails.containsKey("TASK_AUTH_CODE") && isRetiredTarget) {
					sendRetiredResponse(clientID);
				} else if ((agentDetails.containsKey("UserName")) && (agentDetails.containsKey("Password")) && (agentDetails.containsKey("ENC_TYPE"))) {
					// The password is decrypted with the encryption type taken from ENC_TYPE. Only
					// a validateUserAccount result of 1 counts as success. Any other value is sent
					// back as RESPONSE_VALIDITY in serverAuthRequest(2, value).
					String password = ApiFactoryProvider.getCryptoAPI().decrypt(agentDetails.get("Password").toString(), Integer.parseInt(agentDetails.get("ENC_TYPE").toString()));
					int credValidity = OSDUtil.getInstance().validateUserAccount(agentDetails.get("UserName").toString(), password);
					if (credValidity == 1) {
						ApiFactoryProvider.getCacheAccessAPI().removeCache("DEPLOYMENT_INITIATED_BY_" + macTarget);
						ApiFactoryProvider.getCacheAccessAPI().putCache("DEPLOYMENT_INITIATED_BY_" + macTarget, agentDetails.get("UserName").toString());
						// Sends every template with STATUS 1 for the branch office, passing an
						// empty filter table. The user name is cached beforehand as the one who
						// started the deployment.
						OSDAgentUtil.getInstance().sendDataToAgent(clientID, OSDDeploymentUtil.getInstance().getTemplatesJSON(new Criteria(Column.getColumn("DeploymentTemplate", "STATUS"), Integer.valueOf(1), QueryConstants.EQUAL), new Hashtable(), roID));
					} else {
						JSONObject responseObj = getInstance().serverAuthRequest(2, credValidity);
						OSDAgentUtil.getInstance().sendDataToAgent(clientID, responseObj.toString());
					}
				} else {
					validateConnectingTargets(macTarget, clientID, isRetiredTarget, roID);
				}
			} else {
				// Reached only when the MAC is blank after trimming. Nothing is sent to the agent.
				osdLogger.log(Level.INFO, "mac address received is {0}", new Object[] { macTarget });
			}
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception while processing Data sent from Agent");
			throw ex;
		}
	}

	/**
	 * Tells the agent its target is retired with a LicenseValidation message carrying
	 * LICENSE_REQUEST_TYPE 5 and LICENSE_LIMIT_EXCEEDED 0. A failure is logged and not rethrown.
	 */
	public void sendRetiredResponse(Long clientID) {
		try {
			JSONObject responseJSON = new JSONObject();
			responseJSON.put("LICENSE_REQUEST_TYPE", 5);
			responseJSON.put("LICENSE_LIMIT_EXCEEDED", 0);
			JSONObject responseObj = new JSONObject();
			responseObj.put("LicenseValidation", responseJSON);
			OSDAgentUtil.getInstance().sendDataToAgent(clientID, responseObj.toString());
		} catch (Exception e) {
			osdLogger.log(Level.SEVERE, "EXception in senRetiredResponse:", e);
		}
	}

	/**
	 * Finds this MAC's deployments under the given task run whose status is not in the excluded
	 * list. It joins the task status, the audit mapping and DeploymentDetails. It returns null
	 * when the MAC has no id or on any error, and otherwise a DataObject that may be empty.
	 */
	public DataObject reConnectTargets(String macAddress, Long deploymentStatusId) {
		DataObject dataObject = null;
		try {
			Long macAddressId = OSDUtil.getInstance().getMACAddressID(macAddress);
			if (macAddressId != null) {
				// A deployment with any of these DEPLOYMENT_STATUS values is left out of the
				// result.
				Integer[] terminateTargetStatuses = { -3, -2, 0, 1, 5, 6, 7, 8, 9, 10, 11, 12, 13, 15, 17, 19, 20 };
				SelectQuery reconnectQuery = new SelectQueryImpl(new Table("OSDDeploymentTaskStatus"));
				reconnectQuery.addJoin(new Join("OSDDeploymentTaskStatus", "OSDTaskToAuditMapping", new String[] { "TASK_STATUS_ID" }, new String[] { "TASK_STATUS_ID" }, Join.INNER_JOIN));
				reconnectQuery.addJoin(new Join("OSDTaskToAuditMapping", "DeploymentDetails", new String[] { "DEPLOYMENT_ID" }, new String[] { "DEPLOYMENT_ID" }, Join.INNER_JOIN));
				Criteria reconnectCrit = new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "TASK_STATUS_ID"), deploymentStatusId, QueryConstants.EQUAL);
				reconnectCrit = reconnectCrit.and(Column.getColumn("DeploymentDetails", "MAC_ADDRESS_ID"), macAddressId, QueryConstants.EQUAL);
				reconnectCrit = reconnectCrit.and(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), terminateTargetStatuses, QueryConstants.NOT_IN);
				reconnectQuery.setCriteria(reconnectCrit);
				// Selecting "*" fills the DataObject with rows from all three joined tables, not
				// just the base table.
				reconnectQuery.addSelectColumn(new Column(null, "*"));
				dataObject = OSDUtil.getInstance().getPersistence().get(reconnectQuery);
			}
		} catch (Exception ex) {
			osdLogger.log(Level.SEVERE, "exception in adding machine from network", ex);
		}
		return dataObject;
	}

	/**
	 * Uses the task's full stored target list, with the initiator given by the caller.
	 */
	public ArrayList<Long> addDeploymentTargets(Long osdTaskID, Long taskStatusID, Long templateID, String deploymentInitiatedBy) throws Exception {
		return addDeploymentTargets(osdTaskID, taskStatusID, templateID, null, deploymentInitiatedBy);
	}

	/**
	 * Targets only the one MAC. A null initiator makes the core method look it up from the task
	 * run or the task.
	 */
	public ArrayList<Long> addDeploymentTargetsInNetwork(Long osdTaskID, Long taskStatusID, Long templateID, String macAddr) throws Exception {
		Long macAddressID = OSDUtil.getInstance().getMACAddressID(macAddr);
		return addDeploymentTargets(osdTaskID, taskStatusID, templateID, macAddressID, null);
	}

	/**
	 * Creates one DeploymentDetails row for each target that is not retired and links it to the
	 * task run. With a null macAddrId the targets are the task's MAC_ADDRESS_ID array, and earlier
	 * post-deployment work is ended for all of them; otherwise only that one id is used. It
	 * returns the new deployment ids in target order, and retired targets are skipped. Each target
	 * is stored with its own add call, so targets stored before a later exception remain stored.
	 */
	public ArrayList<Long> addDeploymentTargets(Long osdTaskID, Long taskStatusID, Long templateID, Long macAddrId, String deploymentInitiatedBy) throws Exception {
		ArrayList<Long> deploymentIds = new ArrayList<>();
		Persistence osdPersistence = OSDUtil.getInstance().getPersistence();
		try {
			JSONArray targetJSON = new JSONArray();
			if (macAddrId == null) {
				targetJSON = (JSONArray) OSDTaskConfigUtil.getInstance().getTaskTargetJSON(osdTaskID).get("MAC_ADDRESS_ID");
				OSDDeploymentUtil.getInstance().terminateTaskTargetsPreviousPostDeployment(targetJSON);
			} else {
				targetJSON.put(macAddrId);
				OSDDeploymentUtil.getInstance().terminateTargetPreviousPostDeployment(OSDUtil.getInstance().getMACAddressFromId(macAddrId));
			}
			// A taskStatusID of -1 means there is no task run: no initiator is looked up and no
			// mapping row is added. Otherwise the initiator is TASK_INITIATED_BY from the run's
			// row, or the task creator when that row is missing.
			if ((deploymentInitiatedBy == null) && (!taskStatusID.equals( -1L))) {
				Criteria taskStatusCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "TASK_STATUS_ID"), taskStatusID, QueryConstants.EQUAL);
				DataObject taskStatusDO = OSDUtil.getInstance().getPersistence().get("OSDDeploymentTaskStatus", taskStatusCriteria);
				if (taskStatusDO.isEmpty()) {
					deploymentInitiatedBy = OSDDeploymentUtil.getInstance().getTaskCreatedBy(osdTaskID);
				} else {
					deploymentInitiatedBy = (String) taskStatusDO.getFirstValue("OSDDeploymentTaskStatus", "TASK_INITIATED_BY").toString();
				}
			}
			for (int i = 0; i < targetJSON.length(); i++) {
				DataObject targetDO = osdPersistence.constructDataObject();
				Long macAddressId = Long.valueOf(targetJSON.getLong(i));
				if (!OSDDeploymentUtil.getInstance().isMACAddressesRetired(OSDUtil.getInstance().getMACAddressFromId(macAddressId))) {
					Row deploymentRow = new Row("DeploymentDetails");
					deploymentRow.set("MAC_ADDRESS_ID", macAddressId);
					deploymentRow.set("TEMPLATE_ID", templateID);
					deploymentRow.set("DEPLOYMENT_TYPE", 2);
					deploymentRow.set("START_TIME", System.currentTimeMillis());
					deploymentRow.set("DEPLOYMENT_INITIATED_BY", deploymentInitiatedBy);
					// The conflict check runs before this target's rows are added, so it only sees
					// deployments that were already current.
					if (isTargetDeploymentConflicted(macAddressId)) {
						deploymentRow.set("DEPLOYMENT_STATUS", 13);
						deploymentRow.set("COMPLETED_TIME", System.currentTimeMillis());
						deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.CONFLICTED_TASKS", new Object[0]));
					} else {
						deploymentRow.set("DEPLOYMENT_STATUS", 3);
						deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.NOT_STARTED", new Object[0]));
					}
					deploymentRow.set("TIMESTAMP", -1);
					targetDO.addRow(deploymentRow);
					// Adds one DeploymentInProgress row at 0 percent for each partition of the
					// template, plus one extra row with PARTITION_ID -1. A template with 2
					// partitions therefore gets 3 progress rows.
					Iterator partitionsIterator = OSDUtil.getInstance().getPersistence().get("DeploymentPartitions", new Criteria(Column.getColumn("DeploymentPartitions", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL)).getRows("DeploymentPartitions");
					while (partitionsIterator.hasNext()) {
						Row partitionRow = (Row) partitionsIterator.next();
						Row deploymentInProgressRow = new Row("DeploymentInProgress");
						// Each child row copies DEPLOYMENT_ID from deploymentRow, so every row in
						// targetDO refers to the same deployment.
						deploymentInProgressRow.set("DEPLOYMENT_ID", deploymentRow.get("DEPLOYMENT_ID"));
						deploymentInProgressRow.set("PARTITION_ID", partitionRow.get("PARTITION_ID"));
						deploymentInProgressRow.set("COMPLETED_PERCENT", Float.valueOf(0.0F));
						targetDO.addRow(deploymentInProgressRow);
					}
					Row deploymentInProgressRow = new Row("DeploymentInProgress");
					deploymentInProgressRow.set("DEPLOYMENT_ID", deploymentRow.get("DEPLOYMENT_ID"));
					deploymentInProgressRow.set("PARTITION_ID", Integer.valueOf( -1));
					deploymentInProgressRow.set("COMPLETED_PERCENT", Float.valueOf(0.0F));
					if (!taskStatusID.equals( -1L)) {
						Row taskAucditRow = new Row("OSDTaskToAuditMapping");
						taskAucditRow.set("TASK_STATUS_ID", taskStatusID);
						taskAucditRow.set("DEPLOYMENT_ID", deploymentRow.get("DEPLOYMENT_ID"));
						targetDO.addRow(taskAucditRow);
					}
					targetDO.addRow(deploymentInProgressRow);
					// All rows of the target are added in one call. The same deploymentRow then
					// feeds the post-deployment tables and the current-targets table, and its
					// DEPLOYMENT_ID is read for the result list.
					osdPersistence.add(targetDO);
					OSDAgentUtil.getInstance().populatePostDeploymentTables(deploymentRow, macAddressId);
					OSDDeploymentUtil.getInstance().addOrUpdateOSDCurrentDeploymentTargets(deploymentRow);
					deploymentIds.add(Long.valueOf(Long.parseLong(deploymentRow.get("DEPLOYMENT_ID").toString())));
				}
			}
			return deploymentIds;
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception in adding deploymentTargets TASKID : " + osdTaskID + " ::: TASK_STATUS_ID : " + taskStatusID, ex);
			throw ex;
		}
	}

	/**
	 * Counts the targets of a task run per status group, using GROUP BY DEPLOYMENT_STATUS with a
	 * count. -3 is ignored, -1 goes to NOT_STARTED_COUNT, 0 and 13 to FAILED_COUNT, 1 and 7 to
	 * SUCCESS_COUNT, and every other status to IN_PROGRESS_COUNT. A key exists only when some row
	 * falls into it. For example, groups (0,2), (13,1) and (3,4) give FAILED_COUNT 3 and
	 * IN_PROGRESS_COUNT 4.
	 */
	public Hashtable<String, Integer> getDeploymentAuditforSchedule(Long taskStatusID) throws DataAccessException {
		try {
			Hashtable<String, Integer> statusHash = new Hashtable( );
			SelectQuery taskInfoQuery = new SelectQueryImpl(Table.getTable("OSDTaskToAuditMapping"));
			taskInfoQuery.addJoin(new Join("OSDTaskToAuditMapping", "DeploymentDetails", new String[] { "DEPLOYMENT_ID" }, new String[] { "DEPLOYMENT_ID" }, Join.INNER_JOIN));
			taskInfoQuery.addSelectColumn(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"));
			taskInfoQuery.addSelectColumn(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS").count());
			Criteria taskstatusCriteria = new Criteria(Column.getColumn("OSDTaskToAuditMapping", "TASK_STATUS_ID"), taskStatusID, QueryConstants.EQUAL);
			taskInfoQuery.setCriteria(taskstatusCriteria);
			Column groupByColumn = Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS");
			List groupColumnList = new ArrayList();
			groupColumnList.add(groupByColumn);
			GroupByClause groupByClause = new GroupByClause(groupColumnList);
			taskInfoQuery.setGroupByClause(groupByClause);
			Iterator<Row> itr = OSDUtil.getInstance().getPersistence().get(taskInfoQuery).getRows("DeploymentDetails");
			while (itr.hasNext()) {
				Row taskStatusRow = itr.next();
				// Index 0 is the status and index 1 is its count, following the order in which the
				// select columns were added.
				Integer deploymentStatus = Integer.valueOf(taskStatusRow.get(0).toString());
				// Several statuses share one counter, so their counts are summed
				switch (deploymentStatus) {
				case -3:
					break;
				case -1:
					// -1 can be stored directly rather than summed, because grouping yields at
					// most one row per status.
					statusHash.put("NOT_STARTED_COUNT", Integer.valueOf(taskStatusRow.get(1).toString()));
					break;
				case 0:
				case 13:
					statusHash.put("FAILED_COUNT", statusHash.getOrDefault("FAILED_COUNT", 0) + Integer.valueOf(taskStatusRow.get(1).toString()));
					break;
				case 1:
				case 7:
					statusHash.put("SUCCESS_COUNT", statusHash.getOrDefault("SUCCESS_COUNT", 0) + Integer.valueOf(taskStatusRow.get(1).toString()));
					break;
				default:
					statusHash.put("IN_PROGRESS_COUNT", statusHash.getOrDefault("IN_PROGRESS_COUNT", 0) + Integer.valueOf(taskStatusRow.get(1).toString()));
				}
			}
			return statusHash;
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception in getting status " + ex);
			throw ex;
		}
	}


	/**
	 * Counts status groups for the latest run of the task, read through a raw connection and
	 * DataSet. All five keys start at 0, so each one is always present. -3 is MISSEDSCHEDULE, 3
	 * and 16 are YETTOSTART, 0, 13, 15 and 17 are FAILED, 1 and 7 are SUCCESS, and the listed
	 * others are INPROGRESS. Statuses with no case, such as 8 or 19, are not counted anywhere.
	 * Errors are logged and the counts gathered so far are returned. An SQLException from closing
	 * the connection or DataSet still reaches the caller.
	 */
	public JSONObject getCurrentTargetStatuses(Long deploymentTaskId) throws SQLException {
		JSONObject taskStatusJSON = new JSONObject();
		Connection conn = null;
		DataSet ds = null;
		try {
			Long taskStatusId = OSDTaskConfigUtil.getInstance().getLatestTaskStatusID(deploymentTaskId);
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("OSDTaskToAuditMapping"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("OSDTaskToAuditMapping", "TASK_STATUS_ID"), taskStatusId, QueryConstants.EQUAL));
			selectQuery.addJoin(new Join("OSDTaskToAuditMapping", "DeploymentDetails", new String[] { "DEPLOYMENT_ID" }, new String[] { "DEPLOYMENT_ID" }, Join.INNER_JOIN));
			selectQuery.addSelectColumn(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"));
			selectQuery.addSelectColumn(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS").count());

			Column groupByColumn = Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS");
			List groupColumnList = new ArrayList();
			groupColumnList.add(groupByColumn);
			GroupByClause groupByClause = new GroupByClause(groupColumnList);
			selectQuery.setGroupByClause(groupByClause);
			conn = RelationalAPI.getInstance().getConnection();
			ds = RelationalAPI.getInstance().executeQuery(selectQuery, conn);
			taskStatusJSON.put("FAILED", 0);
			taskStatusJSON.put("YETTOSTART", 0);
			taskStatusJSON.put("INPROGRESS", 0);
			taskStatusJSON.put("SUCCESS", 0);
			taskStatusJSON.put("MISSEDSCHEDULE", 0);
			if (ds != null) {
				while (ds.next()) {
					// DataSet columns are 1-based here: column 1 is the status and column 2 is its
					// count.
					int count = Integer.parseInt(ds.getValue(2).toString());
					switch (Integer.parseInt(ds.getValue(1).toString())) {
					case -3:
						taskStatusJSON.put("MISSEDSCHEDULE", Integer.parseInt(taskStatusJSON.get("MISSEDSCHEDULE").toString()) + count);
						break;
					case -2:
					case -1:
					case 2:
					case 4:
					case 5:
					case 6:
					case 11:
					case 12:
					case 14:
					case 18:
						taskStatusJSON.put("INPROGRESS", Integer.parseInt(taskStatusJSON.get("INPROGRESS").toString()) + count);
						break;
					case 0:
					case 13:
					case 15:
					case 17:
						taskStatusJSON.put("FAILED", Integer.parseInt(taskStatusJSON.get("FAILED").toString()) + count);
						break;
					case 1:
					case 7:
						taskStatusJSON.put("SUCCESS", Integer.parseInt(taskStatusJSON.get("SUCCESS").toString()) + count);
						break;
					case 3:
					case 16:
						taskStatusJSON.put("YETTOSTART", Integer.parseInt(taskStatusJSON.get("YETTOSTART").toString()) + count);
						break;
					}
				}
			}
		} catch (Exception e) {
			osdLogger.log(Level.SEVERE, "Exception in fetching status details");
		} finally {
			if (conn != null) {
				conn.close();
			}
			if (ds != null) {
				ds.close();
			}
		}
		return taskStatusJSON;
	}

	/**
	 * Returns the DeploymentTaskClientDetails rows for the deployment, possibly none. A
	 * DataAccessException is logged and rethrown.
	 */
	public DataObject getTaskClientDetailsDO(Long deploymentID) throws Exception {
		try {
			Criteria deploymentCriteria = new Criteria(Column.getColumn("DeploymentTaskClientDetails", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL);
			return OSDUtil.getInstance().getPersistence().get("DeploymentTaskClientDetails", deploymentCriteria);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception in getting TaskClientDO : " + e);
			throw e;
		}
	}

	/**
	 * Multicasts the template's image file and returns the remark text from the transfer. It finds
	 * the image and its share repository, builds the file path, resolves the share credentials and
	 * opens a connection to the share. It then resets four caches keyed by taskStatusID, runs the
	 * transfer, and removes the caches and closes the share. It returns MULTICAST_REMARKS, or null
	 * when the result has none. An exception turns into MULTICAST_SUCCESS false with the
	 * exception's message as the remark.
	 */
	public String startMulticastTransfer(Long taskStatusID, Long templateID, String multicastIP, long dataRate) throws Exception {
		Hashtable<String, Object> multicastResultHash = new Hashtable<>();
		try {
			Long imageID = OSDDeploymentUtil.getInstance().getImageIDForTemplateID(templateID);
			DataObject imageStorageDO = OSDImagingUtil.getInstance().getImageStorageDO(new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, QueryConstants.EQUAL));
			Row imageRow = imageStorageDO.getFirstRow("ImageDetails");
			Criteria shareRepositoryCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), imageRow.get("IMAGE_LOCATION_ID"), QueryConstants.EQUAL);
			Row shareRepositoryRow = imageStorageDO.getRow("ShareRepository", shareRepositoryCriteria);
			String imageName = imageRow.get("IMAGE_NAME").toString();
			String sharePath = shareRepositoryRow.get("STORAGE_LOCATION").toString();
			// Adds a trailing backslash when one is missing. For example, \\host\share becomes
			// \\host\share\ and the image file becomes \\host\share\img.osdi.
			if (sharePath.lastIndexOf('\\') != sharePath.length() - 1) {
				sharePath = sharePath + '\\';
			}
			String imageFilePath = sharePath + imageName + ".osdi";
			Long credentialID = Long.valueOf(shareRepositoryRow.get("SHARE_CREDENTIAL_ID").toString());
			String[] credentialDetails = OSDUtil.getInstance().getCredentialDetails(credentialID);
			String userName = "";
			String password = "";
			String domainName = "";
			Boolean isCredentialDomainAD = false;
			// Credential fields are read by position: 0 is the user, 1 the encrypted password, 2
			// its encryption type, 3 the domain and 4 the AD flag. With no credentials, the user,
			// password and domain stay empty strings.
			if (credentialDetails != null) {
				userName = credentialDetails[0];
				password = ApiFactoryProvider.getCryptoAPI().decrypt(credentialDetails[1], Integer.parseInt(credentialDetails[2]));
				domainName = credentialDetails[3];
				isCredentialDomainAD = Boolean.valueOf(Boolean.parseBoolean(credentialDetails[4]));
				// For a credential that is not AD, the domain is replaced by the host part of the
				// share path. In \\host\share\, the text between the leading double backslash and
				// the next backslash is "host".
				if (!isCredentialDomainAD.booleanValue()) {
					if (sharePath.indexOf("\\", 2) == -1) {
						domainName = sharePath.substring(sharePath.indexOf("\\\\") + 2);
					} else {
						domainName = sharePath.substring(sharePath.indexOf("\\\\") + 2, sharePath.indexOf("\\", 2));
					}
				}
			}
			OSDShareRepository.getInstance().openNetworkConnectionForShareRepository(sharePath, credentialID);
			Long[] imageOffset = OSDDeploymentUtil.getInstance().getImageOffsetDetailsForTemplate(templateID, imageID);
			// The server address is SERVER_MAC_IPADDR from the first OSDServerInfo row.
			String serverIP = OSDUtil.getInstance().getPersistence().get("OSDServerInfo", (Row) null).getFirstValue("OSDServerInfo", "SERVER_MAC_IPADDR").toString();
			String negAckCacheName = OSDAgentUtil.getInstance().getMulticastSequenceNoCacheName(taskStatusID);
			String dataCompletionCacheName = OSDAgentUtil.getInstance().getMulticastDataCompletionCacheName(taskStatusID);
			String dataAckCacheName = OSDAgentUtil.getInstance().getMulticastDataAckCacheName(taskStatusID);
			String dataRateCacheName = OSDAgentUtil.getInstance().getMulticastDataRateCacheName(taskStatusID);
			// Starting values are a sequence number of -1, completion false, acknowledgement 0 and
			// data rate 0. multicastSharedFilePartially is given the cache names, and after it
			// returns the four caches are removed.
			OSDAgentUtil.getInstance().updateMulticastSequenceNoCache(negAckCacheName, -1L);
			OSDAgentUtil.getInstance().updateMulticastDataCompletionCache(dataCompletionCacheName, false);
			OSDAgentUtil.getInstance().updateMulticastDataAckCache(dataAckCacheName, 0L);
			OSDAgentUtil.getInstance().updateMulticastDataRateCache(dataRateCacheName, 0L);
			multicastResultHash = MulticastUtil.getInstance().multicastSharedFilePartially(serverIP, multicastIP, imageFilePath, domainName, userName, password, negAckCacheName, imageOffset, dataCompletionCacheName, dataAckCacheName, dataRateCacheName, dataRate);
			OSDAgentUtil.getInstance().removeMulticastCache(negAckCacheName);
			OSDAgentUtil.getInstance().removeMulticastCache(dataCompletionCacheName);
			OSDAgentUtil.getInstance().removeMulticastCache(dataAckCacheName);
			OSDAgentUtil.getInstance().removeMulticastCache(dataRateCacheName);
			OSDShareRepository.getInstance().closeNetworkConnectionForShareRepository(sharePath);
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in startMulticastTransfer : " + e);
			multicastResultHash.put("MULTICAST_SUCCESS", false);
			multicastResultHash.put("MULTICAST_REMARKS", e.getMessage() != null ? e.getMessage() : e.toString());
		}
		Object multicastRemarks = multicastResultHash.get("MULTICAST_REMARKS");
		return multicastRemarks != null ? multicastRemarks.toString() : null;
	}

	/**
	 * Returns the multicast IP already assigned to the task. If there is none, it claims the first
	 * row whose DEPLOYMENT_TASK_ID is -1 by writing the task id into it, so each task keeps one
	 * address until resetMulticastIPUsage frees it.
	 */
	public String getMulticastIP(Long taskID) throws Exception {
		try {
			String multicastIP = "";
			Criteria taskCriteria = new Criteria(Column.getColumn("OSDMulticastIPUsage", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL);
			DataObject multicastIPDO = OSDUtil.getInstance().getPersistence().get("OSDMulticastIPUsage", taskCriteria);
			if (!multicastIPDO.isEmpty()) {
				multicastIP = multicastIPDO.getFirstValue("OSDMulticastIPUsage", "MULTICAST_IP").toString();
			} else {
				taskCriteria = new Criteria(Column.getColumn("OSDMulticastIPUsage", "DEPLOYMENT_TASK_ID"), Integer.valueOf( -1), QueryConstants.EQUAL);
				multicastIPDO = OSDUtil.getInstance().getPersistence().get("OSDMulticastIPUsage", taskCriteria);
				Row multicastIPRow = multicastIPDO.getFirstRow("OSDMulticastIPUsage");
				multicastIP = multicastIPRow.get("MULTICAST_IP").toString();
				multicastIPRow.set("DEPLOYMENT_TASK_ID", taskID);
				multicastIPDO.updateRow(multicastIPRow);
				OSDUtil.getInstance().getPersistence().update(multicastIPDO);
			}
			return multicastIP;
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception in getMulticastIP : " + e);
			throw e;
		}
	}

	/**
	 * Sets the task's first assigned row back to DEPLOYMENT_TASK_ID -1, which makes getMulticastIP
	 * able to hand it out again. It does nothing when the task has no row.
	 */
	public void resetMulticastIPUsage(Long taskID, String multicastIP) throws Exception {
		try {
			Criteria multicastIPCriteria = new Criteria(Column.getColumn("OSDMulticastIPUsage", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL);
			multicastIPCriteria = multicastIPCriteria.and(new Criteria(Column.getColumn("OSDMulticastIPUsage", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL));
			DataObject multicastIPDO = OSDUtil.getInstance().getPersistence().get("OSDMulticastIPUsage", multicastIPCriteria);
			if (!multicastIPDO.isEmpty()) {
				Row multicastIPRow = multicastIPDO.getFirstRow("OSDMulticastIPUsage");
				multicastIPRow.set("DEPLOYMENT_TASK_ID", Integer.valueOf( -1));
				multicastIPDO.updateRow(multicastIPRow);
				OSDUtil.getInstance().getPersistence().update(multicastIPDO);
			}
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception in resetMulticastIPUsage : " + e);
			throw e;
		}
	}

	/**
	 * Rebuilds the multicast IP table from MULTICAST_IP_LIST in the settings file: all rows are
	 * deleted and one row is added per comma-separated entry. Only the whole list is trimmed, so
	 * "a, b" stores "a" and " b".
	 */
	public void removeAndAddMulticastIP() throws Exception {
		try {
			DeleteQuery deleteQuery = new DeleteQueryImpl("OSDMulticastIPUsage");
			OSDUtil.getInstance().getPersistence().delete(deleteQuery);
			Properties osdProperties = MulticastUtil.getInstance().getProperties(MulticastConstants.OSD_SETTINGS_CONF_FILE_PATH);
			String[] multicastIPList = osdProperties.getProperty("MULTICAST_IP_LIST").trim().split(",");
			DataObject multicastIPDO = OSDUtil.getInstance().getPersistence().constructDataObject();
			for (String multicastIP : multicastIPList) {
				Row multicastIPRow = new Row("OSDMulticastIPUsage");
				multicastIPRow.set("MULTICAST_IP", multicastIP);
				multicastIPDO.addRow(multicastIPRow);
			}
			OSDUtil.getInstance().getPersistence().add(multicastIPDO);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception in removeAndAddMulticastIP : " + e);
			throw e;
		}
	}

	/**
	 * Gets the OS type through the task's TEMPLATE_ID. It returns 0 when the task info is empty or
	 * on any error, which is logged.
	 */
	public int getOSTypeForTask(Long taskId) {
		int osType = 0;
		try {
			DataObject taskInfoDO = OSDTaskConfigUtil.getInstance().getTaskInfoDO(taskId);
			if (!taskInfoDO.isEmpty()) {
				Long templateId = Long.parseLong(taskInfoDO.getFirstValue("OSDDeploymentTaskInfo", "TEMPLATE_ID").toString());
				osType = getOSTypeForTemplate(templateId);
			}
		} catch (Exception e) {
			osdLogger.log(Level.SEVERE, "exception in getOSTypeForTask", e);
		}
		return osType;
	}

	/**
	 * Joins OSDResource, ImageDetails and DeploymentTemplate to reach OS_TYPE for the template. It
	 * returns 0 when nothing matches, and exceptions reach the caller.
	 */
	public int getOSTypeForTemplate(Long templateID) throws Exception {
		int osType = 0;
		try {
			Criteria searchCrit = new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL);
			SelectQuery searchQuery = new SelectQueryImpl(new Table("OSDResource"));
			searchQuery.addJoin(new Join("OSDResource", "ImageDetails", new String[] { "OSD_RESOURCE_ID" }, new String[] { "OSD_RESOURCE_ID" }, Join.INNER_JOIN));
			searchQuery.addJoin(new Join("ImageDetails", "DeploymentTemplate", new String[] { "IMAGE_ID" }, new String[] { "IMAGE_ID" }, Join.INNER_JOIN));
			searchQuery.addSelectColumn(new Column(null, "*"));
			searchQuery.setCriteria(searchCrit);
			DataObject resultDO = OSDUtil.getInstance().getPersistence().get(searchQuery);
			if (!resultDO.isEmpty()) {
				osType = Integer.parseInt(resultDO.getFirstValue("OSDResource", "OS_TYPE").toString());
			}
		} catch (Exception e) {
			throw e;
		}
		return osType;
	}

	/**
	 * Sets MACHINE_TYPE on the first DeployedMACAddresses row whose MAC equals the string given,
	 * with an exact match. It does nothing when there is no such row.
	 */
	public void updateMACType(int osType, String macAddress) throws Exception {
		try {
			DataObject macAdressDO = OSDUtil.getInstance().getDeployedMacAddressDO(new Criteria(Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS"), macAddress, QueryConstants.EQUAL));
			if (!macAdressDO.isEmpty()) {
				Row macAddrRow = macAdressDO.getRow("DeployedMACAddresses");
				macAddrRow.set("MACHINE_TYPE", Integer.valueOf(osType));
				macAdressDO.updateRow(macAddrRow);
				OSDUtil.getInstance().getPersistence().update(macAdressDO);
			}
		} catch (Exception e) {
			osdLogger.log(Level.SEVERE, "Exception in updating mac address os type", e);
			throw e;
		}
	}

	/**
	 * Writes TASK_COMPLETED_AT directly with an update query, without reading the row first.
	 * pauseResumeTaskTimeout passes -2 when pausing.
	 */
	public void updateTaskCompletionTime(Long taskStatusID, Long value) throws Exception {
		try {
			UpdateQuery completionQuery = new UpdateQueryImpl("OSDDeploymentTaskStatus");
			Criteria completionCrit = new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "TASK_STATUS_ID"), taskStatusID, QueryConstants.EQUAL);
			completionQuery.setCriteria(completionCrit);
			completionQuery.setUpdateColumn("TASK_COMPLETED_AT", value);
			OSDUtil.getInstance().getPersistence().update(completionQuery);
		} catch (Exception e) {
			osdLogger.log(Level.SEVERE, "exception in setting completion time:", e);
			throw e;
		}
	}

	/**
	 * Reads taskID, operationType and timeOut from the request and uses the task's status row
	 * marked CURRENT_EXECUTION. Operation 1 stores the pause data and sets the completion time to
	 * -2. Operation 2 sets it to now plus timeOut, so resuming at time T with 600000 gives
	 * T+600000. It returns true even when there is no current run, and false on any parse or
	 * database error.
	 */
	public boolean pauseResumeTaskTimeout(HttpServletRequest request) {
		try {
			Long taskID = Long.valueOf(Long.parseLong(request.getParameter("taskID")));
			int operationType = Integer.parseInt(request.getParameter("operationType"));
			Criteria taskStatusCrit = new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL);
			taskStatusCrit = taskStatusCrit.and(Column.getColumn("OSDDeploymentTaskStatus", "CURRENT_EXECUTION"), Boolean.valueOf(true), QueryConstants.EQUAL);
			DataObject taskStatusDO = OSDTaskConfigUtil.getInstance().getDeploymentTaskStatusDO(taskStatusCrit);
			Long taskStatusId = Long.valueOf( -1L);
			if (!taskStatusDO.isEmpty()) {
				taskStatusId = Long.valueOf(Long.parseLong(taskStatusDO.getFirstValue("OSDDeploymentTaskStatus", "TASK_STATUS_ID").toString()));
			}
			Long timeLeft = Long.valueOf(Long.parseLong(request.getParameter("timeOut")));
			if (!taskStatusId.equals( -1L)) {
				addUpdatePausedTimeOutValues(taskID, timeLeft, operationType);
				if (operationType == 1) {
					updateTaskCompletionTime(taskStatusId, -2L);
				} else if (operationType == 2) {
					Long timeOutEnd = Long.valueOf(Long.parseLong(taskStatusDO.getFirstValue("OSDDeploymentTaskStatus", "TASK_COMPLETED_AT").toString()));
					updateTaskCompletionTime(taskStatusId, Long.valueOf(System.currentTimeMillis() + timeLeft.longValue()));
				}
			}
			return true;
		} catch (Exception e) {
			osdLogger.log(Level.SEVERE, "Exception pausing/resuming task timeout:", e);
		}
		return false;
	}

	/**
	 * Keeps one TaskTimeoutPause row per task. With no row and a nonzero timeLeft, it inserts
	 * EXPECTED_END_TIME = now + timeLeft together with TIME_LEFT and returns null. With no row and
	 * 0, it returns null. With a row and 0, it deletes the row. With a row and a nonzero timeLeft,
	 * operation 2 updates EXPECTED_END_TIME and any other operation updates TIME_LEFT, and the
	 * value for that operation is returned.
	 */
	public Long addUpdatePausedTimeOutValues(Long taskID, Long timeLeft, int operationType) {
		try {
			Persistence osdPersistence = OSDUtil.getInstance().getPersistence();
			Criteria taskCrit = new Criteria(Column.getColumn("TaskTimeoutPause", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL);
			DataObject timeOutPauseDO = osdPersistence.get("TaskTimeoutPause", taskCrit);
			if ((timeOutPauseDO.isEmpty()) && (!timeLeft.equals(0L))) {
				Row row = new Row("TaskTimeoutPause");
				row.set("DEPLOYMENT_TASK_ID", taskID);
				row.set("EXPECTED_END_TIME", Long.valueOf(System.currentTimeMillis() + timeLeft.longValue()));
				row.set("TIME_LEFT", timeLeft);
				timeOutPauseDO.addRow(row);
				osdPersistence.add(timeOutPauseDO);
				return null;
			}
			if (timeOutPauseDO.isEmpty()) {
				return null;
			}
			if (!timeLeft.equals(0L)) {
				Row row = timeOutPauseDO.getRow("TaskTimeoutPause");
				if (operationType == 2) {
					row.set("EXPECTED_END_TIME", Long.valueOf(System.currentTimeMillis() + timeLeft.longValue()));
				} else {
					row.set("TIME_LEFT", timeLeft);
				}
				timeOutPauseDO.updateRow(row);
				osdPersistence.update(timeOutPauseDO);
			} else if (timeLeft.equals(0L)) {
				osdPersistence.delete(timeOutPauseDO.getRow("TaskTimeoutPause"));
			}
			return Long.parseLong(operationType == 2 ? timeOutPauseDO.getFirstValue("TaskTimeoutPause", "EXPECTED_END_TIME").toString() : timeOutPauseDO.getFirstValue("TaskTimeoutPause", "TIME_LEFT").toString());
		} catch (Exception e) {
			osdLogger.log(Level.SEVERE, "Exception in setting pause time for task id" + taskID + " :", e);
		}
		return null;
	}

	/**
	 * Returns the named column of the task's pause row as a string. It returns "0" when there is
	 * no row or on any error.
	 */
	public String getTimePauseParamValue(Long taskId, String paramVal) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("TaskTimeoutPause", "DEPLOYMENT_TASK_ID"), taskId, QueryConstants.EQUAL);
			DataObject dataObject = OSDUtil.getInstance().getPersistence().get("TaskTimeoutPause", criteria);
			if ((dataObject == null) || (dataObject.isEmpty())) {
				return "0";
			}
			return dataObject.getFirstValue("TaskTimeoutPause", paramVal).toString();
		} catch (Exception e) {
			osdLogger.log(Level.SEVERE, "Excetion in getting the param value of taskTimePause :", e);
		}
		return "0";
	}

	/**
	 * Overwrites TASK_REMARKS for the task run. A failure is logged and rethrown.
	 */
	public void updateTaskRemarks(Long taskStatusID, String remarks) throws Exception {
		try {
			UpdateQuery updateQry = new UpdateQueryImpl("OSDDeploymentTaskStatus");
			updateQry.setUpdateColumn("TASK_REMARKS", remarks);
			updateQry.setCriteria(new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "TASK_STATUS_ID"), taskStatusID, QueryConstants.EQUAL));
			OSDUtil.getInstance().getPersistence().update(updateQry);
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in updating TaskRemarks  : " + taskStatusID);
			throw e;
		}
	}

	/**
	 * Closes out the deployments of a run that are still scheduled or waiting for license approval
	 * and whose MAC is one of the task's targets. A deployment waiting for approval becomes
	 * denied. Otherwise it becomes -3 if its MAC is already deployed or the license limit is not
	 * reached, and the limit-exceeded status if not. Each row gets COMPLETED_TIME, is copied to
	 * the current-targets table and is saved in one final update. Errors are logged and not
	 * rethrown.
	 */
	public void updateFailedToConnectTargets(Long osdTaskId, ArrayList<Long> deploymentIds) throws Exception {
		try {
			ArrayList<String> macAddressIds = new ArrayList<>();
			JSONObject taskSpecificTargets = OSDTaskConfigUtil.getInstance().getTaskTargetJSON(osdTaskId);
			JSONArray targetJSON = new JSONArray();
			if (taskSpecificTargets.has("MAC_ADDRESS_ID")) {
				targetJSON = (JSONArray) OSDTaskConfigUtil.getInstance().getTaskTargetJSON(osdTaskId).get("MAC_ADDRESS_ID");
				for (int i = 0; i < targetJSON.length(); i++) {
					macAddressIds.add(targetJSON.get(i).toString());
				}
			}
			// The status constants are turned into strings for the IN match against
			// DEPLOYMENT_STATUS.
			String[] statuses = { OSDConstants.TASK_TARGET_SCHEDULED.toString(), OSDConstants.LICENSE_APPROVAL_WAITING_STATUS.toString() };
			Criteria deploymentDetailsCrit = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentIds.toArray(), QueryConstants.IN);
			deploymentDetailsCrit = deploymentDetailsCrit.and(Column.getColumn("DeploymentDetails", "MAC_ADDRESS_ID"), macAddressIds.toArray(), QueryConstants.IN);
			deploymentDetailsCrit = deploymentDetailsCrit.and(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), statuses, QueryConstants.IN);
			DataObject deploymentDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(deploymentDetailsCrit);
			if (!deploymentDO.isEmpty()) {
				Iterator<Row> iterator = deploymentDO.getRows("DeploymentDetails");
				while (iterator.hasNext()) {
					Row updateFailedRow = iterator.next();
					Long macAddressId = Long.parseLong(updateFailedRow.get("MAC_ADDRESS_ID").toString());
					if (OSDConstants.LICENSE_APPROVAL_WAITING_STATUS.intValue() == ((Integer) updateFailedRow.get("DEPLOYMENT_STATUS")).intValue()) {
						updateFailedRow.set("DEPLOYMENT_STATUS", OSDConstants.LICENSE_APPROVAL_DENIED_STATUS);
					} else if ((!OSDUtil.getInstance().checkMACAddressDeployed(macAddressId).isEmpty()) || (((OSDLicenseImpl) OSDLicenseImpl.class.newInstance()).isLicenseLimitReachedOrExceeded() ? false : true)) {
						updateFailedRow.set("DEPLOYMENT_STATUS", Integer.valueOf( -3));
					} else {
						updateFailedRow.set("DEPLOYMENT_STATUS", OSDConstants.LICENSE_LIMIT_EXCEEDED_STATUS);
					}
					updateFailedRow.set("COMPLETED_TIME", System.currentTimeMillis());
					deploymentDO.updateRow(updateFailedRow);

					OSDDeploymentUtil.getInstance().addOrUpdateOSDCurrentDeploymentTargets(updateFailedRow);
				}
			}
			OSDUtil.getInstance().getPersistence().update(deploymentDO);
		} catch (Exception e) {
			osdLogger.log(Level.SEVERE, "exception in updating failed to connect target", e);
		}
	}
}
