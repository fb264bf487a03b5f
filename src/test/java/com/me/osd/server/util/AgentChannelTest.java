package com.me.osd.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.websocket.Session;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.osd.server.multicast.MulticastConstants;
import com.me.osd.server.multicast.UDPData;
import com.me.osd.test.OSDTestHost;

/** The OSD agent's channel: what it posts to OSDServlet and sends over the client managers, and what the server asks it. */
public class AgentChannelTest {

	private static String post(String json) throws Exception {
		return OSDTestHost.request("POST", "/servlet/OSDServlet", json)[0];
	}

	private static void waitFor(BooleanSupplier condition) throws Exception {
		boolean met = condition.getAsBoolean();
		for (int i = 0; i < 100 && !met; i++) {
			Thread.sleep(100);
			met = condition.getAsBoolean();
		}
		assertTrue(met);
	}

	private static Row add(Row row) throws Exception {
		OSDTestHost.start();
		DataObject dataObject = new Persistence().constructDataObject();
		dataObject.addRow(row);
		new Persistence().add(dataObject);
		return row;
	}

	private static Long image(String name) throws Exception {
		Row image = new Row("ImageDetails");
		image.set("IMAGE_NAME", name);
		image.set("IMAGE_STATUS", 2);
		return (Long) add(image).get("IMAGE_ID");
	}

	private static DataObject resource(String name) throws Exception {
		return DataAccess.get("OSDResource", new Criteria(Column.getColumn("OSDResource", "COMPUTER_NAME"), name, 0));
	}

	@Test
	public void servletKeepsTheAgentsComputerAndImageResultsAndRefusesInvalidJson() throws Exception {
		assertEquals("200", post("{\"AgentRegistration\":{\"COMPUTER_NAME\":\"PC01\",\"COMPUTER_DOMAIN_NAME\":\"OSDLAB\",\"MAC_ADDRESS\":\"00:50:56:00:00:01\",\"OS_NAME\":\"Windows 11\"}}"));
		assertEquals("Windows 11", resource("PC01").getFirstValue("OSDResource", "OS_NAME"));
		post("{\"AgentRegistration\":{\"COMPUTER_NAME\":\"PC01\",\"OS_NAME\":\"broken\"");
		assertEquals(1, resource("PC01").size("OSDResource"));
		assertEquals("Windows 11", resource("PC01").getFirstValue("OSDResource", "OS_NAME"));

		Long imageID = image("win11-base");
		post("{\"PartitionDetails\":{\"IMAGE_ID\":" + imageID + ",\"PARTITIONS\":[{\"PARTITION_NAME\":\"System\",\"PARTITION_CAPACITY\":500},{\"PARTITION_NAME\":\"Windows\",\"PARTITION_CAPACITY\":60000}]}}");
		assertEquals(2, DataAccess.get("ImagePartitions", new Criteria(Column.getColumn("ImagePartitions", "IMAGE_ID"), imageID, 0)).size("ImagePartitions"));
		post("{\"ImageStatus\":{\"IMAGE_ID\":" + imageID + ",\"IMAGE_STATUS\":1,\"REMARKS\":\"Image created\",\"IMAGE_SIZE\":4096}}");
		DataObject imageDO = DataAccess.get("ImageDetails", new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, 0));
		assertEquals(1, imageDO.getFirstValue("ImageDetails", "IMAGE_STATUS"));
		assertEquals(4096L, imageDO.getFirstValue("ImageDetails", "IMAGE_SIZE"));
		assertEquals(Boolean.TRUE, imageDO.getFirstValue("ImageDetails", "IS_IMAGE_AVAILABLE"));
	}

	@Test
	public void connectedAgentIsAnsweredAndAskedAndIsUnreachableOnceGone() throws Exception {
		post("{\"AgentRegistration\":{\"COMPUTER_NAME\":\"PC02\",\"COMPUTER_DOMAIN_NAME\":\"OSDLAB\"}}");
		Long resourceID = (Long) resource("PC02").getFirstValue("OSDResource", "OSD_RESOURCE_ID");
		OSDTestHost.Agent agent = new OSDTestHost.Agent();
		Session session = OSDTestHost.connect(agent, "ImageCreation", resourceID);
		waitFor(() -> Boolean.TRUE.equals(call(() -> OSDAgentUtil.getInstance().isAgentReachable(resourceID))));
		session.getBasicRemote().sendText("{\"AgentRegistration\":{\"COMPUTER_NAME\":\"PC02\",\"COMPUTER_DOMAIN_NAME\":\"OSDLAB\",\"IP_ADDRESS\":\"127.0.0.2\"}}");
		assertEquals(resourceID.longValue(), new JSONObject(agent.received.poll(10, TimeUnit.SECONDS)).getJSONObject("AgentRegistration").getLong("OSD_RESOURCE_ID"));
		assertEquals("127.0.0.2", resource("PC02").getFirstValue("OSDResource", "IP_ADDRESS"));

		String library = "/imageLibrary.do?resName=PC02&domainName=OSDLAB&domainCredential=1&installType=7&agentInstall=false&actionToCall=";
		JSONObject validated = new JSONObject(OSDTestHost.get(library + "validateAgent"));
		assertEquals("true/0/The computer is ready for the agent.", validated.get("OSD_AGENT_VALIDATE_STATUS") + "/" + validated.get("OSD_AGENT_VALIDATE_CODE") + "/" + validated.get("OSD_AGENT_VALIDATE_REMARKS"));
		assertTrue(agent.received.poll(10, TimeUnit.SECONDS).contains("VALIDATE_AGENT_MESSAGE"));
		session.getBasicRemote().sendText("{\"ErrorReport\":{\"OSD_TASK_ID\":3,\"OSD_ERROR_CODE\":0,\"OSD_ERROR_MESSAGE\":\"Agent is valid\"}}");
		String validation = "/imageLibrary.do?actionToCall=getValidateAgentJSON&resID=" + resourceID + "&validateStartTime=" + System.currentTimeMillis();
		waitFor(() -> call(() -> OSDTestHost.get(validation)).contains("\"VALIDATE_AGENT_SUCCESS\":true"));

		Session reconnected = OSDTestHost.connect(new OSDTestHost.Agent(), "ImageCreation", resourceID);
		session.close();
		Thread.sleep(1000);
		assertEquals(Boolean.TRUE, OSDAgentUtil.getInstance().isAgentReachable(resourceID));
		reconnected.close();
		waitFor(() -> Boolean.FALSE.equals(call(() -> OSDAgentUtil.getInstance().isAgentReachable(resourceID))));
		JSONObject uninstalled = new JSONObject(OSDTestHost.get(library + "installOrUninstallAgent"));
		assertEquals("false/61001/The agent on the computer is not connected to the server.", uninstalled.get("AGENT_INSTALLATION_STATUS") + "/" + uninstalled.get("AGENT_INSTALLATION_CODE") + "/"
				+ uninstalled.get("AGENT_INSTALLATION_REMARKS"));
	}

	@Test
	public void logAndProgressMessagesReachTheirQueueProcessors() throws Exception {
		Long imageID = image("win10-log");
		OSDTestHost.Agent agent = new OSDTestHost.Agent();
		Session log = OSDTestHost.connect(agent, "OSDLog", 7001);
		log.getBasicRemote().sendText("{\"AgentLog\":{\"TASK_ID\":4,\"IMAGE_ID\":" + imageID + ",\"LOG_MSG\":\"capturing partition 1\"}}");
		File logFile = new File(System.getProperty("server.home"), "logs/osDeployer/imagingLogs/" + imageID + "/imaging0.log");
		waitFor(() -> logFile.exists() && call(() -> new String(java.nio.file.Files.readAllBytes(logFile.toPath()))).contains("capturing partition 1"));
		log.close();

		post("{\"ImageInProgress\":{\"IMAGE_ID\":" + imageID + ",\"PARTITION_ID\":1,\"COMPLETED_PERCENT\":45,\"SPEED\":120}}");
		Criteria progress = new Criteria(Column.getColumn("ImageInProgress", "IMAGE_ID"), imageID, 0);
		waitFor(() -> !call(() -> DataAccess.get("ImageInProgress", progress)).isEmpty());
		assertEquals(120, DataAccess.get("ImageInProgress", progress).getFirstValue("ImageInProgress", "SPEED"));
	}

	@Test
	public void multicastAcknowledgementsFillTheTransferCaches() throws Exception {
		Session multicast = OSDTestHost.connect(new OSDTestHost.Agent(), "OSDMulticast", 8001);
		UDPData ack = new UDPData(18);
		ack.put(0, MulticastConstants.DATA_ACK_RESPONSE);
		ack.put(2, 77L);
		ack.put(10, 5000L);
		multicast.getBasicRemote().sendBinary(ByteBuffer.wrap(ack.getDataInBytes(0)));
		String ackCache = OSDAgentUtil.getInstance().getMulticastDataAckCacheName(8001L);
		waitFor(() -> Long.valueOf(77L).equals(ApiFactoryProvider.getCacheAccessAPI().getCache(ackCache)));
		assertEquals(5000L, ApiFactoryProvider.getCacheAccessAPI().getCache(OSDAgentUtil.getInstance().getMulticastDataRateCacheName(8001L)));
		multicast.close();
	}

	@Test
	public void deployedComputerGetsItsNameAndItsStatusReachesTheDeploymentListener() throws Exception {
		Row template = new Row("DeploymentTemplate");
		template.set("TEMPLATE_NAME", "lab-template");
		Long templateID = (Long) add(template).get("TEMPLATE_ID");
		Row pattern = new Row("DynamicMachinePattern");
		pattern.set("TEMPLATE_ID", templateID);
		pattern.set("IS_RESET_ALLOWED", false);
		pattern.set("LAST_MACHINE_NAME", "");
		pattern.set("MACHINE_PATTERN_NAME", "LAB{01}");
		add(pattern);
		Row deployment = new Row("DeploymentDetails");
		deployment.set("TEMPLATE_ID", templateID);
		deployment.set("DEPLOYMENT_STATUS", 2);
		Long deploymentID = (Long) add(deployment).get("DEPLOYMENT_ID");
		OSDTestHost.Agent agent = new OSDTestHost.Agent();
		Session session = OSDTestHost.connect(agent, "ImageCreation", 9001);
		waitFor(() -> Boolean.TRUE.equals(call(() -> OSDAgentUtil.getInstance().isAgentReachable(9001L))));
		session.getBasicRemote().sendText("{\"ComputerNameRequest\":{\"DEPLOYMENT_ID\":" + deploymentID + ",\"MAC_ADDRESS\":\"00:50:56:AA:BB:01\",\"SERIAL_NUMBER\":\"SN1\"}}");
		assertEquals("LAB01", new JSONObject(agent.received.poll(10, TimeUnit.SECONDS)).getJSONObject("ComputerNameResponse").getString("MACHINE_NAME_ASSIGNED"));
		assertEquals("LAB01", DynamicMachineNameUtil.getInstance().getComputerName(deploymentID));
		session.close();

		post("{\"Deployment\":{\"DEPLOYMENT_ID\":" + deploymentID + ",\"DEPLOYMENT_STATUS\":1,\"REMARKS\":\"Deployed\",\"COMPLETED_PERCENT\":100,\"MAC_ADDRESS\":\"00:50:56:AA:BB:01\"}}");
		assertEquals(1, DataAccess.get("DeploymentDetails", new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentID, 0)).getFirstValue("DeploymentDetails", "DEPLOYMENT_STATUS"));
		assertFalse(DataAccess.get("DeployedMACAddresses", new Criteria(Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS"), "00:50:56:AA:BB:01", 0)).isEmpty());
	}

	interface Call<T> {
		T get() throws Exception;
	}

	private static <T> T call(Call<T> call) {
		try {
			return call.get();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
