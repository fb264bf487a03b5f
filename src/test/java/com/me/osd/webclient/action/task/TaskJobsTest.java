package com.me.osd.webclient.action.task;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.websocket.Session;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.test.OSDTestHost;

/** Deployment tasks: their schedule, their targets and the targets' CSV import. */
public class TaskJobsTest {

	private static final String MAC = "00:50:56:7A:5C:01";
	private static final String OTHER_MAC = "00:50:56:7A:5C:02";

	private static boolean taskStarted(Object taskID) throws Exception {
		return !DataAccess.get("OSDDeploymentTaskStatus", new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "DEPLOYMENT_TASK_ID"), taskID, 0)).isEmpty();
	}

	@Test
	public void scheduledTaskRunsAtItsTime() throws Exception {
		JSONObject task = OSDTestHost.task("scheduled", MAC, 0, "{\"startTime\":" + (System.currentTimeMillis() + 6000) + "}");
		assertEquals("true", task.getString("created"));
		Object taskID = task.get("TASK_ID");
		assertFalse(DataAccess.get("OSDTaskSchedulerMapping", new Criteria(Column.getColumn("OSDTaskSchedulerMapping", "DEPLOYMENT_TASK_ID"), taskID, 0)).isEmpty());
		assertFalse(taskStarted(taskID));
		for (int i = 0; i < 150 && !taskStarted(taskID); i++) {
			Thread.sleep(100);
		}
		assertTrue(taskStarted(taskID));
	}

	@Test
	public void targetsAreRefusedForARetiredMacAndPastTheAllowanceAndImportedFromCsvWithTheirStatus() throws Exception {
		Object taskID = OSDTestHost.task("csv", MAC, 0, "{\"schedulerDisabled\":true}").get("TASK_ID");
		String target = "/tasks.do?actionToCall=addNewTarget&ip=&subnetMask=&computerName=&description=&taskID=" + taskID + "&mac=";
		OSDDeploymentUtil.getInstance().updatedeployedMacAddress("00:50:56:7A:5C:40", 0, 2);
		assertEquals("The licence of this MAC address has been retired.", new JSONObject(OSDTestHost.get(target + "00:50:56:7A:5C:40")).getString("msg"));
		String subnet = "/tasks.do?actionToCall=updateTarget&subnetMask=255.255.255.0&computerName=&description=&taskID=" + taskID + "&mac=" + MAC + "&ip=";
		OSDTestHost.get(subnet + "192.168.1.10");
		JSONObject wakeOnLan = new JSONObject(OSDTestHost.get(subnet + "192.168.2.10")).getJSONObject("WOLVALUES");
		assertEquals("192.168.1.254", wakeOnLan.getJSONObject("192.168.1.0").getString("HIGH_ADDRESS"));
		assertEquals("192.168.2.254", wakeOnLan.getJSONObject("192.168.2.0").getString("HIGH_ADDRESS"));
		String csv = "/csvForm.do?actionToCall=getCSVFile&taskID=" + taskID;
		assertEquals("The targets have been added.", new JSONObject(OSDTestHost.upload(csv, "targets.csv", "MAC_ADDRESS,IP_ADDRESS,SUBNET_MASK,DESCRIPTION\n" + OTHER_MAC + ",,,lab\n")).getString("statusMessage"));

		DataObject named = new Persistence().constructDataObject();
		Row name = new Row("OSDMachineNameMappings");
		name.set("COMPUTER_NAME_ASSIGNED", "TAKEN01");
		named.addRow(name);
		new Persistence().add(named);
		JSONObject duplicate = new JSONObject(OSDTestHost.upload(csv, "targets.csv", "MAC_ADDRESS,COMPUTER_NAME_ASSIGNED\n" + OTHER_MAC + ",TAKEN01\n"));
		assertEquals("The computer name given for " + OTHER_MAC + " is in use already.", duplicate.getString("statusMessage"));

		String refused = null;
		for (int i = 41; i < 50 && refused == null; i++) {
			JSONObject added = new JSONObject(OSDTestHost.get(target + "00:50:56:7A:5C:" + i));
			refused = added.getBoolean("status") ? null : added.getString("msg");
		}
		assertEquals("The licence allows no more targets.", refused);
		String batch = "/tasks.do?actionToCall=addTargetFromTaskIDs&taskID=" + taskID + "&selectedTargetIdsIps=" + MAC + ",00:50:56:7A:5C:50";
		assertEquals(refused, new JSONObject(OSDTestHost.get(batch)).getString("target_status"));
		Criteria kept = new Criteria(Column.getColumn("OSDTaskTargetMachines", "DEPLOYMENT_TASK_ID"), taskID, 0)
				.and(new Criteria(Column.getColumn("OSDTaskTargetMachines", "MAC_ADDRESS_ID"), OSDUtil.getInstance().getMACAddressID(MAC), 0));
		assertFalse(DataAccess.get("OSDTaskTargetMachines", kept).isEmpty());
	}

	@Test
	public void taskIsViewedStartedPausedClonedAndRemoved() throws Exception {
		Object taskID = OSDTestHost.task("live", OTHER_MAC, 0, "{\"schedulerDisabled\":true}").get("TASK_ID");
		String tasks = "/tasks.do?actionToCall=";
		assertTrue(OSDTestHost.get(tasks + "viewTask&TASK_ID=" + taskID).contains("TASK_NAME=live,"));
		assertEquals("The task has been started.", OSDTestHost.get(tasks + "startTaskImmediately&taskId=" + taskID));
		String status = tasks + "getTaskStatus&taskId=" + taskID;
		for (int i = 0; i < 50 && new JSONObject(OSDTestHost.get(status)).getInt("YETTOSTART") == 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(1, new JSONObject(OSDTestHost.get(status)).getInt("YETTOSTART"));
		assertEquals("true", OSDTestHost.get(tasks + "pauseResume&taskID=" + taskID + "&operationType=1&timeOut=60000"));
		assertFalse(DataAccess.get("TaskTimeoutPause", new Criteria(Column.getColumn("TaskTimeoutPause", "DEPLOYMENT_TASK_ID"), taskID, 0)).isEmpty());

		assertEquals("true", OSDTestHost.get(tasks + "CloneToLiveTask&retainTask=true&taskId=" + taskID));
		Criteria clone = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "TASK_NAME"), "live_1", 0);
		assertEquals(Boolean.TRUE, DataAccess.get("OSDDeploymentTaskInfo", clone).getFirstValue("OSDDeploymentTaskInfo", "ALWAYS_ACTIVE"));
		assertEquals("true", OSDTestHost.get(tasks + "RemoveTask&TASK_ID=" + DataAccess.get("OSDDeploymentTaskInfo", clone).getFirstValue("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID")));
		assertTrue(DataAccess.get("OSDDeploymentTaskInfo", clone.and(new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), 0, 0))).isEmpty());
	}

	@Test
	public void wakeOnLanSendsMagicPacketsToThisMachinesBroadcastAddress() throws Exception {
		NetworkInterface local = NetworkInterface.getByInetAddress(InetAddress.getLocalHost());
		assumeTrue(local.getInterfaceAddresses().stream().map(InterfaceAddress::getBroadcast).anyMatch(b -> b != null), "this machine's host name resolves to an address without a broadcast address");
		Object taskID = OSDTestHost.task("wol", OTHER_MAC, 0, "{\"schedulerDisabled\":true}").get("TASK_ID");
		try (DatagramSocket listener = new DatagramSocket(9)) {
			listener.setSoTimeout(10000);
			OSDTestHost.get("/tasks.do?actionToCall=startTaskImmediately&taskId=" + taskID);
			DatagramPacket packet = new DatagramPacket(new byte[102], 102);
			listener.receive(packet);
			assertArrayEquals(new byte[] {-1, -1, -1, -1, -1, -1, 0x00, 0x50, 0x56, 0x7A, 0x5C, 0x02}, Arrays.copyOf(packet.getData(), 12));
		}
	}

	@Test
	public void multicastRunStreamsTheTemplatesPartOfTheImageUntilTheConnectedAgentHasIt() throws Exception {
		JSONObject task = OSDTestHost.task("multicast", MAC, 0, "{\"schedulerDisabled\":true}",
				"\"NETWORK_SETTINGS\":{\"BROADCAST\":2,\"BANDWIDTH\":10485760},\"ADVANCED_OPTIONS\":{\"INITIATION_WAIT_TIME\":1}");
		DataObject template = DataAccess.get("DeploymentPartitions", new Criteria(Column.getColumn("DeploymentPartitions", "TEMPLATE_ID"),
				DataAccess.get("DeploymentTemplate", new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_NAME"), "multicast-template", 0)).getFirstValue("DeploymentTemplate", "TEMPLATE_ID"), 0));
		Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_NAME"), "multicast-image", 0);
		Object imageID = DataAccess.get("ImageDetails", imageCriteria).getFirstValue("ImageDetails", "IMAGE_ID");
		Object repositoryID = DataAccess.get("ImageDetails", imageCriteria).getFirstValue("ImageDetails", "IMAGE_LOCATION_ID");
		String share = DataAccess.get("ShareRepository", new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), repositoryID, 0)).getFirstValue("ShareRepository", "STORAGE_LOCATION").toString();
		byte[] image = new byte[300000];
		new Random().nextBytes(image);
		Files.write(Paths.get(share, "multicast-image.osdi"), image);
		OSDTestHost.request("POST", "/servlet/OSDServlet", "{\"ImageStatus\":{\"IMAGE_ID\":" + imageID + ",\"IMAGE_STATUS\":1,\"REMARKS\":\"Image created\",\"IMAGE_OFFSETS\":["
				+ "{\"PARTITION_ID\":-1,\"START_OFFSET\":0,\"END_OFFSET\":999},{\"PARTITION_ID\":" + template.getFirstValue("DeploymentPartitions", "PARTITION_ID") + ",\"START_OFFSET\":50000,\"END_OFFSET\":299999}]}}");

		String tasks = "/tasks.do?actionToCall=";
		Object taskID = task.get("TASK_ID");
		OSDTestHost.get(tasks + "startTaskImmediately&taskId=" + taskID);
		Criteria status = new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "DEPLOYMENT_TASK_ID"), taskID, 0);
		Criteria waiting = status.and(new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "TASK_COMPLETED_AT"), System.currentTimeMillis(), 5));
		for (int i = 0; i < 100 && DataAccess.get("OSDDeploymentTaskStatus", waiting).isEmpty(); i++) {
			Thread.sleep(100);
		}
		OSDTestHost.Agent agent = new OSDTestHost.Agent();
		Session session = OSDTestHost.connect(agent, "ImageCreation", 9101);
		session.getBasicRemote().sendText("{\"MAC_ADDRESS\":\"" + MAC + "\",\"TASK_AUTH_CODE\":\"" + task.get("TASK_AUTH_CODE") + "\"}");
		JSONObject network = new JSONObject(agent.received.poll(20, TimeUnit.SECONDS)).getJSONObject("OSDRequest").getJSONObject("Deployment").getJSONObject("DeploymentSettings").getJSONObject("NetworkPreference");
		Object taskStatusID = DataAccess.get("OSDDeploymentTaskStatus", status).getFirstValue("OSDDeploymentTaskStatus", "TASK_STATUS_ID");
		CompletableFuture<byte[]> received = CompletableFuture.supplyAsync(() -> {
			try {
				return OSDTestHost.receiveMulticast(network.getString("IP_ADDRESS"), taskStatusID, 251000);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		Thread.sleep(1000);
		assertEquals("true", OSDTestHost.get(tasks + "pauseResume&taskID=" + taskID + "&operationType=2&timeOut=0"));

		byte[] expected = Arrays.copyOf(image, 251000);
		System.arraycopy(image, 50000, expected, 1000, 250000);
		assertArrayEquals(expected, received.get(120, TimeUnit.SECONDS));
		session.close();
		for (int i = 0; i < 100 && !"Completed".equals(DataAccess.get("OSDDeploymentTaskStatus", status).getFirstValue("OSDDeploymentTaskStatus", "TASK_REMARKS")); i++) {
			Thread.sleep(100);
		}
		assertEquals("Completed", DataAccess.get("OSDDeploymentTaskStatus", status).getFirstValue("OSDDeploymentTaskStatus", "TASK_REMARKS"));
		assertTrue(DataAccess.get("OSDMulticastIPUsage", new Criteria(Column.getColumn("OSDMulticastIPUsage", "DEPLOYMENT_TASK_ID"), taskID, 0)).isEmpty());
	}
}
