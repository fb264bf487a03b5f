package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.osd.server.constants.OSDAgentConstants;
import com.me.osd.server.constants.OSDCacheConstants;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.license.OSDLicenseImpl;
import com.me.osd.server.listeners.DeploymentListener;
import com.me.osd.server.listeners.DeploymentListenerImpl;
import com.me.osd.server.multicast.MulticastConstants;
import com.me.osd.server.websocket.ImageCreationClientManager;
import com.me.osd.winaccess.OSDWinAccessProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Server side of the channel to the OSD agents: messages the agents post (servlet) or send (websocket) are handed to
 * the part that handles them, by the key that names the message; requests go to an agent over its websocket.
 * Also keeps the multicast transfer caches, the agents' error reports and installer transforms.
 */
public class OSDAgentUtil {

	public static final String IMAGE_PROGRESS_QUEUE = "osd-image-progress-queue"; // No I18N
	private static OSDAgentUtil osdAgentUtil = null;
	private Logger osdLogger = Logger.getLogger("OSDLogger");
	private final DeploymentListener deploymentListener = new DeploymentListenerImpl();

	public static synchronized OSDAgentUtil getInstance() {
		if (osdAgentUtil == null) {
			osdAgentUtil = new OSDAgentUtil();
		}
		return osdAgentUtil;
	}

	public void processIncomingAgentData(String agentData) throws Exception {
		processIncomingAgentData(agentData, null);
	}

	public void processIncomingAgentData(String agentData, Long clientID) throws Exception {
		try {
			Object json = JSONCreator.getInstance().getJson(agentData);
			Hashtable<String, Object> agentHash = JSONParser.getInstance().parseJson(json, new Hashtable<String, Object>());
			if (agentHash.containsKey("AgentLog")) {
				OSDLogUtil.getInstance().processLogData(agentData);
			} else if (agentHash.containsKey("OSDROStatus")) {
				OSDRemoteOfficeUtil.getInstance().addDataToImgReplicationQueue(agentData, null);
			} else if (agentHash.containsKey("PE_TOOL_INFO")) {
				OSDUtil.getInstance().processAgentBootInfoJSON(agentHash, clientID);
			} else if (agentHash.containsKey("ImageInProgress")) {
				DCQueueData queueData = new DCQueueData();
				queueData.queueDataType = 1;
				queueData.postTime = System.currentTimeMillis();
				queueData.customerID = CustomerInfoUtil.getInstance().getCustomerId();
				queueData.priority = Boolean.FALSE;
				queueData.queueData = agentHash.get("ImageInProgress");
				DCQueueHandler.addToQueue(IMAGE_PROGRESS_QUEUE, queueData, null);
			} else if (agentHash.containsKey(OSDConstants.AGENT_REGISTRATION_JSON_HEADER)) {
				registerAgent(part(agentHash, OSDConstants.AGENT_REGISTRATION_JSON_HEADER), clientID);
			} else if (agentHash.containsKey(OSDConstants.COMPUTER_DETAILS_JSON_HEADER)) {
				storeComputerDetails(resourceID(part(agentHash, OSDConstants.COMPUTER_DETAILS_JSON_HEADER), clientID),
						((JSONObject) json).get(OSDConstants.COMPUTER_DETAILS_JSON_HEADER).toString());
			} else if (agentHash.containsKey(OSDConstants.ERROR_REPORT_JSON_HEADER)) {
				storeErrorReport(part(agentHash, OSDConstants.ERROR_REPORT_JSON_HEADER), clientID);
			} else if (agentHash.containsKey(OSDConstants.ERROR_JSON_HEADER)) {
				storeCommunicationError(part(agentHash, OSDConstants.ERROR_JSON_HEADER), clientID);
			} else if (agentHash.containsKey(OSDConstants.IMAGE_STATUS_JSON_HEADER)) {
				updateImageStatus(part(agentHash, OSDConstants.IMAGE_STATUS_JSON_HEADER));
			} else if (agentHash.containsKey(OSDConstants.PARTITION_DETAILS_JSON_HEADER)) {
				storeImagePartitions(part(agentHash, OSDConstants.PARTITION_DETAILS_JSON_HEADER));
			} else if (agentHash.containsKey(OSDConstants.PARTITION_SHRINK_STATUS)) {
				ApiFactoryProvider.getCacheAccessAPI().putCache(resourceID(part(agentHash, OSDConstants.PARTITION_SHRINK_STATUS), clientID) + "_" + OSDCacheConstants.SHRINK_PARTITION_CACHE,
						((JSONObject) json).get(OSDConstants.PARTITION_SHRINK_STATUS).toString());
			} else if (agentHash.containsKey(OSDConstants.MANUAL_LICENSE_VALIDATION)) {
				Hashtable<String, Object> request = part(agentHash, OSDConstants.MANUAL_LICENSE_VALIDATION);
				JSONObject licenseResponse = getLicenseResponse(request.get("MAC_ADDRESS").toString(), Long.valueOf(request.get("TEMPLATE_ID").toString()));
				licenseResponse.put(OSDConstants.LICENSE_REQUEST_TYPE, request.get(OSDConstants.LICENSE_REQUEST_TYPE));
				answer(clientID, new JSONObject().put(OSDConstants.MANUAL_LICENSE_VALIDATION, licenseResponse));
			} else if (agentHash.containsKey(OSDConstants.COMPUTER_NAME_REQUEST)) {
				assignComputerName(part(agentHash, OSDConstants.COMPUTER_NAME_REQUEST), clientID);
			} else if (agentHash.containsKey(OSDConstants.SERVER_JSON_DEPLOYMENT)) {
				updateDeploymentStatus(part(agentHash, OSDConstants.SERVER_JSON_DEPLOYMENT));
			} else if (agentHash.containsKey(OSDConstants.POST_DEPLOYMENT_STATUS)) {
				updatePostDeploymentStatus(part(agentHash, OSDConstants.POST_DEPLOYMENT_STATUS));
			} else if (agentHash.containsKey(OSDConstants.DRIVER_STATUS_JSON_HEADER)) {
				storeDeploymentDrivers(((JSONObject) json).getJSONObject(OSDConstants.DRIVER_STATUS_JSON_HEADER));
			} else if (agentHash.containsKey(OSDConstants.DRIVER_LIBRARY_JSON_HEADER)) {
				OSDDriverLibraryUtil.getInstance().sendDriversListToAgent(new JSONObject(agentData).getJSONObject(OSDConstants.DRIVER_LIBRARY_JSON_HEADER), clientID);
			} else if (agentHash.containsKey("MAC_ADDRESS") && clientID != null) {
				OSDTaskProcessUtil.getInstance().processAgentforTask(agentHash, clientID);
			} else {
				osdLogger.log(Level.WARNING, "Unknown message from agent {0} : {1}", new Object[] { clientID, agentData });
			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in processIncomingAgentData() : ", e);
			throw e;
		}
	}

	/** Sends a request to the connected agent; an agent that is not connected is not reachable. */
	public void sendDataToAgent(Long clientID, String data) throws Exception {
		if (clientID == null || !ImageCreationClientManager.isClientAvailable(clientID)) {
			osdLogger.log(Level.WARNING, "Agent {0} is not connected; message not sent : {1}", new Object[] { clientID, data });
			throw new Exception("The agent " + clientID + " is not reachable");
		}
		ImageCreationClientManager.sendMessageToClient(clientID, data);
	}

	public Object isAgentReachable(Long resourceID) throws Exception {
		return ImageCreationClientManager.isClientAvailable(resourceID);
	}

	private void sendRequest(Long clientID, String requestType) throws Exception {
		sendDataToAgent(clientID, new JSONObject().put(OSDAgentConstants.REQ_TYPE, requestType).toString());
	}

	public void sendDiskInfoRequestDataToAgent(Long resourceID, Object requestDetails) throws Exception {
		sendRequest(resourceID, OSDAgentConstants.SEND_DISK_REQUEST);
	}

	public void sendUninstallAgentRequest(Long clientID) {
		try {
			sendRequest(clientID, OSDAgentConstants.UNINSTALL_AGENT_MESSAGE);
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception while sending uninstall request to agent : ", e);
		}
	}

	public Hashtable<String, Object> sendValidationRequest(Long resourceID) throws Exception {
		Hashtable<String, Object> validationResult = new Hashtable<String, Object>();
		boolean reachable = (Boolean) isAgentReachable(resourceID);
		if (reachable) {
			sendRequest(resourceID, OSDAgentConstants.VALIDATE_AGENT_MESSAGE);
		}
		validationResult.put(OSDAgentConstants.OSD_AGENT_TYPE, OSDAgentConstants.AGENT_INSTALL_WEB_SOCKET);
		validationResult.put(OSDAgentConstants.OSD_AGENT_VALIDATE_CODE, reachable ? 0 : OSDAgentConstants.CONNECTION_NOT_ESTABLISHED_ERROR_CODE);
		validationResult.put(OSDAgentConstants.OSD_AGENT_VALIDATE_STATUS, reachable);
		validationResult.put(OSDAgentConstants.OSD_AGENT_VALIDATE_REMARKS, I18N.getMsg(reachable ? "osd.agent.install.AGENT_VALIDATION_SUCCESS" : "osd.common.WS_NOT_CONNECTED"));
		return validationResult;
	}

	public Hashtable<String, Object> sendReInstallRequest(Long resourceID, boolean installAgent) throws Exception {
		Hashtable<String, Object> installResult = new Hashtable<String, Object>();
		boolean reachable = (Boolean) isAgentReachable(resourceID);
		if (reachable) {
			sendRequest(resourceID, installAgent ? OSDAgentConstants.INSTALL_AGENT : OSDAgentConstants.UNINSTALL_AGENT_MESSAGE);
		}
		installResult.put(OSDAgentConstants.OSD_AGENT_TYPE, OSDAgentConstants.AGENT_INSTALL_WEB_SOCKET);
		installResult.put(OSDAgentConstants.OSD_AGENT_INSTALL_CODE, reachable ? 0 : OSDAgentConstants.CONNECTION_NOT_ESTABLISHED_ERROR_CODE);
		installResult.put(OSDAgentConstants.OSD_AGENT_INSTALL_STATUS, reachable);
		installResult.put(OSDAgentConstants.OSD_AGENT_INSTALL_REMARKS, I18N.getMsg(!reachable ? "osd.common.WS_NOT_CONNECTED"
				: installAgent ? "osd.agent.install.AGENT_INSTALL_SUCCESS" : "osd.agent.install.AGENT_UNINSTALL_SUCCESS"));
		return installResult;
	}

	@SuppressWarnings("unchecked")
	private static Hashtable<String, Object> part(Hashtable<String, Object> agentHash, String header) {
		return (Hashtable<String, Object>) agentHash.get(header);
	}

	/** The computer a message is about: the agent's own connection, else the OSD_RESOURCE_ID it names. */
	private static Long resourceID(Hashtable<String, Object> message, Long clientID) {
		return clientID != null ? clientID : Long.valueOf(message.get("OSD_RESOURCE_ID").toString());
	}

	/** An answer goes back over the agent's connection; a message posted to the servlet has none. */
	private void answer(Long clientID, JSONObject answer) throws Exception {
		if (clientID != null) {
			sendDataToAgent(clientID, answer.toString());
		}
	}

	/** An agent on a computer reports itself: the computer's row (and make and model) kept with what the agent tells, and its id answered. */
	private void registerAgent(Hashtable<String, Object> agent, Long clientID) throws Exception {
		Row resourceRow = OSDUtil.getInstance().getOSDResourceRow(agent.get("COMPUTER_NAME").toString(), agent.get("COMPUTER_DOMAIN_NAME").toString());
		DataObject resourceDO = OSDUtil.getInstance().getPersistence().get("OSDResource", new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceRow.get("OSD_RESOURCE_ID"), QueryConstants.EQUAL));
		resourceRow = resourceDO.getFirstRow("OSDResource");
		for (String column : new String[] { "COMPUTER_FULL_NAME", "COMPUTER_DNS_NAME", "IP_ADDRESS", "MAC_ADDRESS", "OS_NAME", "OS_TYPE", "OS_ARCHITECTURE", "MAJOR_VERSION", "MINOR_VERSION",
				"BUILD_NUMBER", "PRODUCT_TYPE", "SUITE_MASK", "PROCESSOR_ARCHITECTURE", "PROCESSOR_NAME", "RAM_SIZE", "OSD_AGENT_VERSION", "AGENT_TYPE" }) {
			if (agent.containsKey(column)) {
				resourceRow.set(column, agent.get(column));
			}
		}
		resourceRow.set("AGENT_INSTALLATION_STATUS", 1);
		resourceDO.updateRow(resourceRow);
		OSDUtil.getInstance().getPersistence().update(resourceDO);
		if (agent.containsKey("MANUFACTURER_NAME") && agent.containsKey("MODEL_NAME")) {
			OSDUtil.getInstance().populateManufacturerDetails((Long) resourceRow.get("OSD_RESOURCE_ID"),
					new ArrayList<String>(Arrays.asList(agent.get("MANUFACTURER_NAME").toString(), agent.get("MODEL_NAME").toString())));
		}
		ApiFactoryProvider.getCacheAccessAPI().putCache(resourceRow.get("OSD_RESOURCE_ID") + "_" + OSDCacheConstants.OSD_AGENT_INSTALLATION_CACHE, true);
		answer(clientID, new JSONObject().put(OSDConstants.AGENT_REGISTRATION_JSON_HEADER, new JSONObject().put("OSD_RESOURCE_ID", resourceRow.get("OSD_RESOURCE_ID"))));
	}

	/** The computer's disks and partitions, asked for by the image wizard: kept for it as the agent sent them. */
	@SuppressWarnings("unchecked")
	private void storeComputerDetails(Long resourceID, String computerDetails) {
		Hashtable<Long, String> details = (Hashtable<Long, String>) ApiFactoryProvider.getCacheAccessAPI().getCache(OSDCacheConstants.PARTITION_DETAILS_HASHTABLE_CACHE);
		details = details == null ? new Hashtable<Long, String>() : details;
		details.put(resourceID, computerDetails);
		ApiFactoryProvider.getCacheAccessAPI().putCache(OSDCacheConstants.PARTITION_DETAILS_HASHTABLE_CACHE, details);
		ApiFactoryProvider.getCacheAccessAPI().putCache(resourceID + "_" + OSDCacheConstants.PARTITION_DETAILS_CACHE, true);
		ApiFactoryProvider.getCacheAccessAPI().putCache(resourceID + "_" + OSDCacheConstants.OSD_AGENT_INSTALLATION_CACHE, true);
	}

	/** The answer of an agent task (OSD_TASK_ID 2 uninstall, 3 validation, 4 installation) for the console to poll. */
	private void storeErrorReport(Hashtable<String, Object> report, Long clientID) {
		int taskID = Integer.parseInt(report.get("OSD_TASK_ID").toString());
		String cache = taskID == 2 ? OSDCacheConstants.OSD_AGENT_UNINSTALLATION_CACHE : taskID == 3 ? OSDCacheConstants.OSD_AGENT_VALIDATION_CACHE
				: OSDCacheConstants.OSD_AGENT_INSTALLATION_ERROR_CACHE;
		ApiFactoryProvider.getCacheAccessAPI().putCache(resourceID(report, clientID) + "_" + cache, report);
	}

	/** A failure of the agent's communication of the given kind (STATUS_ID 1, 2 installation, 3 computer details). */
	private void storeCommunicationError(Hashtable<String, Object> error, Long clientID) throws Exception {
		Long resourceID = resourceID(error, clientID);
		Criteria criteria = new Criteria(Column.getColumn("AgentCommunicationError", "OSD_RESOURCE_ID"), resourceID, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("AgentCommunicationError", "STATUS_ID"), Integer.valueOf(error.get("STATUS_ID").toString()), QueryConstants.EQUAL));
		DataObject errorDO = OSDUtil.getInstance().getPersistence().get("AgentCommunicationError", criteria);
		Row errorRow = errorDO.getFirstRow("AgentCommunicationError");
		if (errorRow == null) {
			errorRow = new Row("AgentCommunicationError");
			errorRow.set("OSD_RESOURCE_ID", resourceID);
			errorRow.set("STATUS_ID", error.get("STATUS_ID"));
			errorDO.addRow(errorRow);
		}
		errorRow.set("ERROR_CODE", error.get("ERROR_CODE"));
		errorRow.set("ERROR_MESSAGE", error.get("ERROR_MESSAGE"));
		errorRow.set("UPDATED_TIME", System.currentTimeMillis());
		errorDO.updateRow(errorRow);
		OSDUtil.getInstance().getPersistence().update(errorDO);
	}

	/** The state an image creation reached (IMAGE_STATUS -1 not started, 0 failed, 1 completed, 2 in progress; REMARKS, sizes; error codes; IMAGE_OFFSETS). */
	private void updateImageStatus(Hashtable<String, Object> status) throws Exception {
		Long imageID = Long.valueOf(status.get("IMAGE_ID").toString());
		int imageStatus = Integer.parseInt(status.get("IMAGE_STATUS").toString());
		OSDImagingUtil.getInstance().updateImageStatus(imageID, imageStatus, String.valueOf(status.get("REMARKS")));
		DataObject imageDO = OSDImagingUtil.getInstance().getImageDO(imageID);
		for (String column : new String[] { "IMAGE_SIZE", "IMAGE_CREATED_TIME", "AVERAGE_SPEED", "CAPTURED_OS" }) {
			if (status.containsKey(column)) {
				imageDO.set("ImageDetails", column, status.get(column));
			}
		}
		if (imageStatus == 1) { // completed: the image is in its repository
			imageDO.set("ImageDetails", "IS_IMAGE_AVAILABLE", true);
			imageDO.set("ImageDetails", "STATUS", 1);
		}
		OSDUtil.getInstance().getPersistence().update(imageDO);
		if (status.containsKey("IMAGE_OFFSETS")) {
			storeImageOffsets(imageID, (Iterable<Object>) status.get("IMAGE_OFFSETS"));
		}
		if (status.containsKey(OSDAgentConstants.OSD_ERROR_CODE)) {
			updateImageErrorCode(imageID, number(status, OSDAgentConstants.SYSTEM_ERROR_CODE), number(status, OSDAgentConstants.INTERNAL_ERROR_CODE),
					number(status, OSDAgentConstants.SYSTEM_MODULE), number(status, "SYSTEM_LINE_NUMBER"), number(status, "INTERNAL_MODULE"),
					number(status, "INTERNAL_LINE_NUMBER"), number(status, OSDAgentConstants.OSD_ERROR_CODE));
		}
	}

	/** Where the header (PARTITION_ID -1) and each partition's data lie in the image file (START_OFFSET, END_OFFSET), as the multicast run reads it. */
	@SuppressWarnings("unchecked")
	private void storeImageOffsets(Long imageID, Iterable<Object> offsets) throws Exception {
		OSDUtil.getInstance().getPersistence().delete(new Criteria(Column.getColumn("ImageOffsetDetails", "IMAGE_ID"), imageID, QueryConstants.EQUAL));
		DataObject offsetsDO = new WritableDataObject();
		for (Object offset : offsets) {
			Row offsetRow = new Row("ImageOffsetDetails");
			offsetRow.set("IMAGE_ID", imageID);
			for (String column : new String[] { "PARTITION_ID", "START_OFFSET", "END_OFFSET" }) {
				offsetRow.set(column, Long.valueOf(((Hashtable<String, Object>) offset).get(column).toString()));
			}
			offsetsDO.addRow(offsetRow);
		}
		OSDUtil.getInstance().getPersistence().add(offsetsDO);
	}

	private static int number(Hashtable<String, Object> message, String key) {
		return message.containsKey(key) ? Integer.parseInt(message.get(key).toString()) : 0;
	}

	/** The partitions captured into an image (PARTITIONS: each with the ImagePartitions columns it names). */
	@SuppressWarnings("unchecked")
	private void storeImagePartitions(Hashtable<String, Object> details) throws Exception {
		Long imageID = Long.valueOf(details.get("IMAGE_ID").toString());
		OSDUtil.getInstance().getPersistence().delete(new Criteria(Column.getColumn("ImagePartitions", "IMAGE_ID"), imageID, QueryConstants.EQUAL));
		DataObject partitionsDO = new WritableDataObject();
		for (Object partition : (Iterable<Object>) details.get("PARTITIONS")) {
			Row partitionRow = new Row("ImagePartitions");
			partitionRow.set("IMAGE_ID", imageID);
			for (Map.Entry<String, Object> value : ((Hashtable<String, Object>) partition).entrySet()) {
				if (!value.getKey().equals("PARTITION_ID") && !value.getKey().equals("IMAGE_ID")) {
					partitionRow.set(value.getKey(), value.getValue());
				}
			}
			partitionsDO.addRow(partitionRow);
		}
		OSDUtil.getInstance().getPersistence().add(partitionsDO);
	}

	/** A deployed computer asks for its name: the template's naming decides it (and keeps it for the deployment); it is answered. */
	private void assignComputerName(Hashtable<String, Object> request, Long clientID) throws Exception {
		Long deploymentID = Long.valueOf(request.get("DEPLOYMENT_ID").toString());
		DataObject deploymentDO = OSDUtil.getInstance().getPersistence().get("DeploymentDetails", new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL));
		Long templateID = (Long) deploymentDO.getFirstValue("DeploymentDetails", "TEMPLATE_ID");
		String computerName = DynamicMachineNameUtil.getInstance().getMachineName(request.get("MAC_ADDRESS").toString(), templateID, deploymentID,
				(String) request.get("SERIAL_NUMBER"), OSDDeploymentUtil.getInstance().getSettingPref(templateID));
		answer(clientID, new JSONObject().put(OSDConstants.COMPUTER_NAME_RESPONSE, new JSONObject().put(OSDConstants.MACHINE_NAME_ASSIGNED, computerName)));
	}

	/** Progress and state of a deployment (DEPLOYMENT_ID with the DeploymentDetails and progress columns it changes); a new state goes to the deployment listener. */
	private void updateDeploymentStatus(Hashtable<String, Object> deployment) throws Exception {
		Long deploymentID = Long.valueOf(deployment.get("DEPLOYMENT_ID").toString());
		DataObject deploymentDO = OSDUtil.getInstance().getPersistence().get("DeploymentDetails", new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL));
		Row deploymentRow = deploymentDO.getFirstRow("DeploymentDetails");
		for (String column : new String[] { "DEPLOYMENT_STATUS", "REMARKS", "MAC_ADDRESS", "COMPLETED_PERCENT", "COMPLETED_SIZE", "TOTAL_SIZE", "SPEED", "ESTIMATED_TIME", "IP_ADDRESS",
				"HARD_DISK_SIZE", "RAM_SIZE", "PROCESSOR_ARCHITECTURE", "SERIAL_NUMBER", "BIOS_MODE", "SECURE_BOOT", "DISK_STYLE", "DISK_DRIVE_TYPE" }) {
			if (deployment.containsKey(column)) {
				deploymentRow.set(column, deployment.get(column));
			}
		}
		deploymentRow.set("LAST_RESPONSE_TIME", System.currentTimeMillis());
		if (deployment.containsKey("DEPLOYMENT_STATUS") && Integer.parseInt(deployment.get("DEPLOYMENT_STATUS").toString()) != OSDConstants.DEPLOYMENT_IN_PROGRESS) {
			deploymentRow.set("COMPLETED_TIME", System.currentTimeMillis());
		}
		deploymentDO.updateRow(deploymentRow);
		OSDUtil.getInstance().getPersistence().update(deploymentDO);
		if (deployment.containsKey("COMPLETED_PERCENT")) {
			// progress of a partition (PARTITION_ID), or of the whole deployment (-1)
			Criteria partition = new Criteria(Column.getColumn("DeploymentInProgress", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL).and(new Criteria(
					Column.getColumn("DeploymentInProgress", "PARTITION_ID"), Long.valueOf(String.valueOf(deployment.getOrDefault("PARTITION_ID", "-1"))), QueryConstants.EQUAL));
			DataObject progressDO = OSDUtil.getInstance().getPersistence().get("DeploymentInProgress", partition);
			for (String column : new String[] { "COMPLETED_PERCENT", "COMPLETED_SIZE", "TOTAL_SIZE", "SPEED", "ESTIMATED_TIME" }) {
				if (deployment.containsKey(column) && !progressDO.isEmpty()) {
					progressDO.set("DeploymentInProgress", column, deployment.get(column));
				}
			}
			OSDUtil.getInstance().getPersistence().update(progressDO);
		}
		if (deployment.containsKey("DEPLOYMENT_STATUS")) {
			Properties deploymentProperties = new Properties();
			deploymentProperties.put("DEPLOYMENT_ID", deploymentID);
			deploymentProperties.put("DEPLOYMENT_STATUS", deployment.get("DEPLOYMENT_STATUS"));
			deploymentProperties.put("MAC_ADDRESS", deployment.containsKey("MAC_ADDRESS") ? deployment.get("MAC_ADDRESS")
					: OSDUtil.getInstance().getMACAddressFromId((Long) deploymentRow.get("MAC_ADDRESS_ID")));
			deploymentListener.processDeploymentStatus(deploymentProperties);
		}
	}

	/** The result of a post-deployment step (TASK_ID: 1 computer name, 2 domain, 4 drivers, 6 a package, SID_INFO, HDD_REGISTRY_INFO). */
	private void updatePostDeploymentStatus(Hashtable<String, Object> status) throws Exception {
		Long deploymentID = Long.valueOf(status.get("DEPLOYMENT_ID").toString());
		DataObject deploymentDO = OSDUtil.getInstance().getPersistence().get("DeploymentDetails", new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL));
		if (status.containsKey(OSDConstants.SID_INFO)) {
			OSDDeploymentUtil.getInstance().processSIDChange(status, deploymentDO);
			return;
		}
		if (status.containsKey(OSDConstants.HDD_REGISTRY_INFO)) {
			OSDImagingUtil.getInstance().processSATAControlSetValues(status, deploymentDO);
			return;
		}
		int taskID = Integer.parseInt(status.get(OSDConstants.TASK_ID).toString());
		boolean domainUser = Boolean.parseBoolean(String.valueOf(status.get(OSDConstants.IS_DOMAIN_USER)));
		// the table the audit reads the step from; a package, OU or user account result names its item by the id that the
		// deployment's settings gave it (a user account's as DEPLOYMENT_USER_ID, a domain account's too, a package's as PACKAGE_ID)
		String table;
		String itemColumn = null;
		switch (taskID) {
		case OSDConstants.COMPUTER_NAME_CHANGE_TASK:
			table = "PDComputerNameChange";
			break;
		case OSDConstants.DOMAIN_CHANGE_TASK:
			table = "PDDomainChange";
			break;
		case OSDConstants.DRIVERS_INSTALLATION_TASK:
			table = "PDDriverInProgress";
			break;
		case OSDConstants.PACKAGE_INSTALLATION_TASK:
			table = "PDPackageManagement";
			itemColumn = "DEPLOYMENT_PACKAGE_ID";
			break;
		case OSDConstants.OU_ADDITION_TASK:
			table = "PDDomainOUManagement";
			itemColumn = "DOMAIN_OU_ID";
			break;
		case OSDConstants.USER_MANAGEMENT_TASK:
			table = domainUser ? "PDDomainUserManagement" : "PDUserManagement";
			itemColumn = domainUser ? "DOMAIN_USER_ACCOUNT_ID" : "DEPLOYMENT_USER_ID";
			break;
		default:
			osdLogger.log(Level.WARNING, "Post-deployment status of unknown task {0} : {1}", new Object[] { taskID, status });
			return;
		}
		Object item = itemColumn == null ? null : Long.valueOf(status.get(taskID == OSDConstants.USER_MANAGEMENT_TASK ? "DEPLOYMENT_USER_ID" : taskID == OSDConstants.PACKAGE_INSTALLATION_TASK ? "PACKAGE_ID" : itemColumn).toString());
		Criteria criteria = new Criteria(Column.getColumn(table, "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL);
		if (itemColumn != null) {
			criteria = criteria.and(new Criteria(Column.getColumn(table, itemColumn), item, QueryConstants.EQUAL));
		}
		DataObject stepDO = OSDUtil.getInstance().getPersistence().get(table, criteria);
		if (stepDO.isEmpty()) {
			Row stepRow = new Row(table);
			stepRow.set("DEPLOYMENT_ID", deploymentID);
			if (itemColumn != null) {
				stepRow.set(itemColumn, item);
			}
			stepDO.addRow(stepRow);
		}
		stepDO.set(table, "STATUS", Integer.valueOf(status.get(OSDConstants.TASK_STATUS).toString()));
		stepDO.set(table, "REMARKS", status.get(OSDConstants.MESSAGE));
		OSDUtil.getInstance().getPersistence().update(stepDO);
	}

	/**
	 * The drivers that a deployment's agent installed (STATUS 1) or found no driver for (0), each with its name, description
	 * and hardware and compatible ids, kept for the deployment's audit in the place of those it reported before.
	 */
	private void storeDeploymentDrivers(JSONObject driverStatus) throws Exception {
		OSDUtil.getInstance().getPersistence().delete(new Criteria(Column.getColumn("PDDriverInstallation", "DEPLOYMENT_ID"), driverStatus.get("DEPLOYMENT_ID"), QueryConstants.EQUAL));
		DataObject driversDO = new WritableDataObject();
		JSONArray drivers = driverStatus.getJSONArray(OSDConstants.DRIVERS);
		for (int i = 0; i < drivers.length(); i++) {
			JSONObject driver = drivers.getJSONObject(i);
			Row installationRow = new Row("PDDriverInstallation");
			installationRow.set("DEPLOYMENT_ID", driverStatus.get("DEPLOYMENT_ID"));
			installationRow.set("DRIVER_ID", getDeploymentDriverID(driver, driversDO));
			installationRow.set("STATUS", driver.get("STATUS"));
			driversDO.addRow(installationRow);
		}
		OSDUtil.getInstance().getPersistence().add(driversDO);
	}

	/** The known driver of that name and description with the same ids, else a new one added to the DataObject. */
	private Long getDeploymentDriverID(JSONObject driver, DataObject driversDO) throws Exception {
		String name = driver.optString("DRIVER_NAME", null);
		String description = driver.optString("DESCRIPTION", null);
		List<String> hardwareIDs = getIDs(driver, "HARDWARE_ID_LIST");
		List<String> compatibleIDs = getIDs(driver, "COMPATIBLE_ID_LIST");
		for (Iterator<?> known = OSDDeploymentUtil.getInstance().getDriverDetailsDO(name, description).getRows("DeploymentDriverDetails"); known.hasNext();) {
			Long driverID = (Long) ((Row) known.next()).get("DRIVER_ID");
			if (new HashSet<String>(hardwareIDs).equals(new HashSet<String>(OSDDeploymentUtil.getInstance().getIDForDriver(driverID, OSDConstants.DRIVER_HARDWARE_ID)))
					&& new HashSet<String>(compatibleIDs).equals(new HashSet<String>(OSDDeploymentUtil.getInstance().getIDForDriver(driverID, OSDConstants.DRIVER_COMPATIBLE_ID)))) {
				return driverID;
			}
		}
		Row driverRow = new Row("DeploymentDriverDetails");
		driverRow.set("DRIVER_NAME", name);
		driverRow.set("DESCRIPTION", description);
		driversDO.addRow(driverRow);
		for (int idType : new int[] { OSDConstants.DRIVER_HARDWARE_ID, OSDConstants.DRIVER_COMPATIBLE_ID }) {
			for (String id : idType == OSDConstants.DRIVER_HARDWARE_ID ? hardwareIDs : compatibleIDs) {
				Row idRow = new Row("AdditionalDriverDetails");
				idRow.set("DRIVER_ID", driverRow.get("DRIVER_ID"));
				idRow.set("ID", id);
				idRow.set("ID_TYPE", idType);
				driversDO.addRow(idRow);
			}
		}
		return (Long) driverRow.get("DRIVER_ID");
	}

	private static List<String> getIDs(JSONObject driver, String list) {
		List<String> ids = new ArrayList<String>();
		JSONArray array = driver.optJSONArray(list);
		for (int i = 0; array != null && i < array.length(); i++) {
			ids.add(array.getString(i));
		}
		return ids;
	}

	public String getMulticastSequenceNoCacheName(Long taskStatusID) {
		return "OSD_MULTICAST_SEQUENCE_NO_" + taskStatusID; // No I18N
	}

	public String getMulticastDataCompletionCacheName(Long taskStatusID) {
		return "OSD_MULTICAST_DATA_COMPLETION_" + taskStatusID; // No I18N
	}

	public String getMulticastDataAckCacheName(Long taskStatusID) {
		return "OSD_MULTICAST_DATA_ACK_" + taskStatusID; // No I18N
	}

	public String getMulticastDataRateCacheName(Long taskStatusID) {
		return "OSD_MULTICAST_DATA_RATE_" + taskStatusID; // No I18N
	}

	public void updateMulticastSequenceNoCache(String cacheName, long sequenceNo) {
		ApiFactoryProvider.getCacheAccessAPI().putCache(cacheName, sequenceNo);
	}

	public void updateMulticastDataCompletionCache(String cacheName, boolean completed) {
		ApiFactoryProvider.getCacheAccessAPI().putCache(cacheName, completed);
	}

	public void updateMulticastDataAckCache(String cacheName, long sequenceNo) {
		ApiFactoryProvider.getCacheAccessAPI().putCache(cacheName, sequenceNo);
	}

	public void updateMulticastDataRateCache(String cacheName, long dataRate) {
		ApiFactoryProvider.getCacheAccessAPI().putCache(cacheName, dataRate);
	}

	public void removeMulticastCache(String cacheName) {
		ApiFactoryProvider.getCacheAccessAPI().removeCache(cacheName);
	}

	/** A multicast client (its client id is the task status id of the transfer) acknowledged data or reported a loss. */
	public void processMulticastResponse(Long clientID, Hashtable<String, Object> responseHash) {
		short responseType = (Short) responseHash.get(MulticastConstants.RESPONSE_TYPE);
		switch (responseType) {
			case MulticastConstants.PACKET_LOSS_RESPONSE:
				updateMulticastSequenceNoCache(getMulticastSequenceNoCacheName(clientID), (Long) responseHash.get(MulticastConstants.SEQUENCE_NO));
				break;
			case MulticastConstants.DATA_ACK_RESPONSE:
				updateMulticastDataAckCache(getMulticastDataAckCacheName(clientID), (Long) responseHash.get(MulticastConstants.SEQUENCE_NO));
				updateMulticastDataRateCache(getMulticastDataRateCacheName(clientID), (Long) responseHash.get(MulticastConstants.DATA_RATE));
				break;
			case MulticastConstants.GROUP_LEAVE_RESPONSE: // the client has all the data: the transfer may complete
				updateMulticastDataCompletionCache(getMulticastDataCompletionCacheName(clientID), true);
				break;
			case MulticastConstants.CLIENT_ERROR_RESPONSE:
				osdLogger.log(Level.WARNING, "Multicast client {0} reported an error at sequence {1}", new Object[] { clientID, responseHash.get(MulticastConstants.SEQUENCE_NO) });
				break;
			default:
				break;
		}
	}

	/** Progress of an image creation (image, partition, sizes, speed) reported by the agent. */
	public void processInProgressDetails(Hashtable<String, Object> inProgressHash) {
		try {
			Long imageID = Long.valueOf(inProgressHash.get("IMAGE_ID").toString());
			Object partitionID = inProgressHash.containsKey("PARTITION_ID") ? inProgressHash.get("PARTITION_ID") : -1;
			Criteria criteria = new Criteria(Column.getColumn("ImageInProgress", "IMAGE_ID"), imageID, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("ImageInProgress", "PARTITION_ID"), partitionID, QueryConstants.EQUAL));
			DataObject inProgressDO = OSDUtil.getInstance().getPersistence().get("ImageInProgress", criteria);
			Row inProgressRow = inProgressDO.getFirstRow("ImageInProgress");
			if (inProgressRow == null) {
				inProgressRow = new Row("ImageInProgress");
				inProgressRow.set("IMAGE_ID", imageID);
				inProgressRow.set("PARTITION_ID", partitionID);
				inProgressDO.addRow(inProgressRow);
			}
			for (String column : new String[] { "COMPLETED_PERCENT", "COMPLETED_SIZE", "ESTIMATED_TIME", "IMAGE_SIZE", "INPROGRESS_TYPE", "SPEED" }) {
				if (inProgressHash.containsKey(column)) {
					inProgressRow.set(column, inProgressHash.get(column));
				}
			}
			inProgressDO.updateRow(inProgressRow);
			OSDUtil.getInstance().getPersistence().update(inProgressDO);
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in processInProgressDetails() : ", e);
		}
	}

	public void updateImageErrorCode(Long imageID, int systemErrorCode, int internalErrorCode, int systemModule, int systemLineNumber, int internalModule,
			int internalLineNumber, int osdErrorCode) throws Exception {
		DataObject errorDO = OSDUtil.getInstance().getPersistence().get("ImageErrorCode", new Criteria(Column.getColumn("ImageErrorCode", "IMAGE_ID"), imageID, QueryConstants.EQUAL));
		Row errorRow = errorDO.getFirstRow("ImageErrorCode");
		if (errorRow == null) {
			errorRow = new Row("ImageErrorCode");
			errorRow.set("IMAGE_ID", imageID);
			errorDO.addRow(errorRow);
		}
		errorRow.set("SYSTEM_ERROR_CODE", systemErrorCode);
		errorRow.set("INTERNAL_ERROR_CODE", internalErrorCode);
		errorRow.set("SYSTEM_MODULE", systemModule);
		errorRow.set("SYSTEM_LINE_NUMBER", systemLineNumber);
		errorRow.set("INTERNAL_MODULE", internalModule);
		errorRow.set("INTERNAL_LINE_NUMBER", internalLineNumber);
		errorRow.set("OSD_ERROR_CODE", osdErrorCode);
		errorDO.updateRow(errorRow);
		OSDUtil.getInstance().getPersistence().update(errorDO);
	}

	/** Copies the agent's error report (Report.json) of a computer to the given path; true when it was copied. */
	public boolean copyErrorReport(Long resourceID, Long credentialID, String errorFilePath) throws Exception {
		DataObject resourceDO = OSDUtil.getInstance().getPersistence().get("OSDResource", new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
		if (resourceDO.isEmpty()) {
			return false;
		}
		String computerName = (String) resourceDO.getFirstValue("OSDResource", "COMPUTER_NAME");
		String[] credentialDetails = OSDUtil.getInstance().getCredentialDetails(credentialID);
		String password = ApiFactoryProvider.getCryptoAPI().decrypt(credentialDetails[1], Integer.parseInt(credentialDetails[2]));
		new File(errorFilePath).getParentFile().mkdirs();
		String reportPath = "\\\\" + computerName + "\\admin$\\" + OSDAgentConstants.AGENT_ERROR_FILE_NAME; // No I18N
		return OSDWinAccessProvider.getInstance().copyReport(computerName, credentialDetails[0], password, reportPath, errorFilePath);
	}

	public Hashtable<String, Object> getErrorHashFromFileWritten(String errorFilePath) throws Exception {
		String report = new String(Files.readAllBytes(new File(errorFilePath).toPath()), StandardCharsets.UTF_8);
		return JSONParser.getInstance().parseJson(JSONCreator.getInstance().getJson(report), new Hashtable<String, Object>());
	}

	/** The image an offline agent (one with no image id yet) logs for: the image of that name. */
	public Long getOfflineImageID(Hashtable<String, Object> agentLogs) throws Exception {
		Object imageName = agentLogs.get("IMAGE_NAME");
		DataObject imageDO = OSDUtil.getInstance().getPersistence().get("ImageDetails", new Criteria(Column.getColumn("ImageDetails", "IMAGE_NAME"), imageName, QueryConstants.EQUAL, false));
		return imageDO.isEmpty() ? -1L : (Long) imageDO.getFirstValue("ImageDetails", "IMAGE_ID");
	}

	/** Whether the computer of the MAC address may be deployed with the template: the product's licence rules decide. */
	public JSONObject getLicenseResponse(String macAddress, Long templateID) throws Exception {
		JSONObject licenseResponse = new JSONObject();
		Long imageID = (Long) OSDUtil.getInstance().getPersistence().get("DeploymentTemplate", new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL))
				.getFirstValue("DeploymentTemplate", "IMAGE_ID");
		Object osTypeName = imageID == null ? null : OSDImagingUtil.getInstance().getImageDetailsHash(imageID).get("OS_TYPE");
		int osType = "SERVER".equals(osTypeName) ? OSDConstants.SERVER_OS_STATUS : OSDConstants.DESKTOP_OS_STATUS;
		Criteria licensedCriteria = new Criteria(Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS"), macAddress, QueryConstants.EQUAL, false)
				.and(new Criteria(Column.getColumn("DeployedMACAddresses", "LIVE_STATUS"), OSDConstants.TARGET_DEPLOYED_STATUS, QueryConstants.EQUAL))
				.and(new Criteria(Column.getColumn("DeployedMACAddresses", "MACHINE_TYPE"), osType, QueryConstants.EQUAL));
		boolean alreadyLicensed = !OSDUtil.getInstance().getPersistence().get("DeployedMACAddresses", licensedCriteria).isEmpty();
		if (!alreadyLicensed && ((OSDLicenseImpl) OSDLicenseImpl.class.newInstance()).isLicenseLimitReachedOrExceeded(osType)) {
			licenseResponse.put("LICENSE_LIMIT_EXCEEDED", true);
			licenseResponse.put("LICENSE_TYPE", osType == OSDConstants.SERVER_OS_STATUS ? "SERVER" : "WORKSTATION"); // No I18N
		}
		return licenseResponse;
	}

	/** Starts the post-deployment steps of a deployment that its template asks for, as not yet done. */
	public void populatePostDeploymentTables(Row deploymentRow, Long macAddressId) throws Exception {
		Long deploymentID = Long.valueOf(deploymentRow.get("DEPLOYMENT_ID").toString());
		Object templateID = deploymentRow.get("TEMPLATE_ID");
		DataObject actionsDO = OSDUtil.getInstance().getPersistence().get("PostDeploymentActions", new Criteria(Column.getColumn("PostDeploymentActions", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL));
		if (actionsDO.isEmpty()) {
			return;
		}
		DataObject postDeploymentDO = new WritableDataObject();
		for (String table : new String[] { "PDComputerNameChange", "PDDomainChange", "PDDriverInProgress", "PDSIDChange" }) {
			Row row = new Row(table);
			row.set("DEPLOYMENT_ID", deploymentID);
			row.set("STATUS", 0);
			postDeploymentDO.addRow(row);
		}
		Object actionsID = actionsDO.getFirstValue("PostDeploymentActions", "ACTIONS_ID");
		DataObject packagesDO = OSDUtil.getInstance().getPersistence().get("PackageToTemplateMapping", new Criteria(Column.getColumn("PackageToTemplateMapping", "ACTIONS_ID"), actionsID, QueryConstants.EQUAL));
		for (Iterator<?> packages = packagesDO.getRows("PackageToTemplateMapping"); packages.hasNext();) {
			Row packageRow = new Row("PDPackageManagement");
			packageRow.set("DEPLOYMENT_ID", deploymentID);
			packageRow.set("DEPLOYMENT_PACKAGE_ID", ((Row) packages.next()).get("PACKAGE_ID"));
			packageRow.set("STATUS", 0);
			postDeploymentDO.addRow(packageRow);
		}
		OSDUtil.getInstance().getPersistence().add(postDeploymentDO);
	}

	/** The computer of a domain that an agent is being installed on: keeps its resource row. */
	public void updateAgentData(String domainName, String resourceName) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("OSDResource", "COMPUTER_NAME"), resourceName, QueryConstants.EQUAL, false)
				.and(new Criteria(Column.getColumn("OSDResource", "COMPUTER_DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
		DataObject resourceDO = OSDUtil.getInstance().getPersistence().get("OSDResource", criteria);
		if (resourceDO.isEmpty()) {
			Row resourceRow = new Row("OSDResource");
			resourceRow.set("COMPUTER_NAME", resourceName);
			resourceRow.set("COMPUTER_DOMAIN_NAME", domainName);
			resourceDO.addRow(resourceRow);
			OSDUtil.getInstance().getPersistence().add(resourceDO);
		}
	}

	/** Writes the result of an agent installation on a computer to its agent details file in the client data folder. */
	public void updateAgentMetaData(String domainName, String resourceName, Hashtable<String, Object> agentInstallHash) throws Exception {
		File metaDataFile = new File(OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + OSDAgentConstants.AGENT_METADATA_FILE_NAME
				+ File.separator + domainName + "_" + resourceName + ".json"); // No I18N
		metaDataFile.getParentFile().mkdirs();
		JSONObject metaData = new JSONObject();
		for (Map.Entry<String, Object> entry : agentInstallHash.entrySet()) {
			metaData.put(entry.getKey(), entry.getValue());
		}
		metaData.put("UPDATED_TIME", System.currentTimeMillis());
		Files.write(metaDataFile.toPath(), metaData.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Writes the transform of the agent installer: the server's details as installer properties, for the given kind of
	 * installation (automatic, download or dcAgent), unless it is there already (settings changes delete it). 0 when there,
	 * -1 when it could not be written.
	 */
	public Long checkAndGenerateAgentMST(HashMap<String, Object> serverDetailsHash, String msiPath, String mstPath, String installType) {
		try {
			if (new File(mstPath).exists()) {
				return 0L;
			}
			Properties installerProperties = new Properties();
			for (Map.Entry<String, Object> entry : serverDetailsHash.entrySet()) {
				if (entry.getValue() != null) {
					installerProperties.setProperty(entry.getKey(), entry.getValue().toString());
				}
			}
			installerProperties.setProperty(OSDAgentConstants.AGENTINSTALLATIONTYPE, installType);
			installerProperties.setProperty(OSDAgentConstants.PRODUCTNAME, OSDAgentConstants.AGENT_PRODUCT_NAME);
			installerProperties.setProperty(OSDAgentConstants.MANUFACTURER, OSDAgentConstants.AGENT_MANUFACTURER_NAME);
			new File(mstPath).getAbsoluteFile().getParentFile().mkdirs();
			try (FileOutputStream fos = new FileOutputStream(mstPath)) {
				installerProperties.store(fos, "OSD agent installer transform"); // No I18N
			}
			return 0L;
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in checkAndGenerateAgentMST() : ", e);
			return -1L;
		}
	}
}
