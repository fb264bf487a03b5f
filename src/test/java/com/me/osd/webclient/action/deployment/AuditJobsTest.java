package com.me.osd.webclient.action.deployment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpoint;
import javax.websocket.ContainerProvider;
import javax.websocket.OnMessage;
import javax.websocket.Session;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.me.osd.server.util.OSDAgentUtil;
import com.me.osd.test.OSDTestHost;

/** The deployment audit (issue 11): a target boots into a running task, and its deployment is followed, stopped and removed. */
public class AuditJobsTest {

	private static final String AUDIT = "/osdDeploymentAudit.do?actionToCall=";

	@ClientEndpoint
	public static class Agent {
		final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

		@OnMessage
		public void onMessage(String message) {
			received.add(message);
		}
	}

	/** A task over a template of an image of PC05, started at once, with the given target; its auth code. */
	private static String runningTask(String mac) throws Exception {
		String credential = "{\"CREDENTIALNAME\":\"labadmin\",\"USERNAME\":\"administrator\",\"PASSWORD\":\"Osd@Lab1\",\"CREDENTIALTYPE\":\"AD\",\"DOMAINNAME\":\"OSDLAB\"}";
		String credentialID = new JSONObject(OSDTestHost.request("POST", "/osdSettings.do?actionToCall=addOrModifyCredential", "CredentialData=" + URLEncoder.encode(credential, "UTF-8"))[1])
				.getString("credentialID");
		File share = new File(System.getProperty("java.io.tmpdir"), "osd-audit-test-" + System.nanoTime());
		share.mkdirs();
		String repositoryID = new JSONObject(OSDTestHost.get("/shareRepository.do?actionToCall=addShareRepo&shareName=Audit&sharePath=" + share + "&credentialId=" + credentialID)).get("Error").toString();
		OSDTestHost.request("POST", "/servlet/OSDServlet", "{\"AgentRegistration\":{\"COMPUTER_NAME\":\"PC05\",\"COMPUTER_DOMAIN_NAME\":\"OSDLAB\",\"OS_TYPE\":2,\"OS_NAME\":\"Windows 11\",\"OS_ARCHITECTURE\":64,\"MANUFACTURER_NAME\":\"Acme\",\"MODEL_NAME\":\"Box 5\"}}");
		Object resourceID = DataAccess.get("OSDResource", new Criteria(Column.getColumn("OSDResource", "COMPUTER_NAME"), "PC05", 0)).getFirstValue("OSDResource", "OSD_RESOURCE_ID");
		OSDTestHost.get("/onlineImageCreation.do?actionToCall=startImaging&imgType=1&physicalDisk=0&osName=Windows+11&compressionLevel=1&memoryUsageLevel=1&BIOS_MODE=1"
				+ "&HARD_DISK_SIZE=64000&DISK_STYLE=1&DISK_DRIVER_TYPE=3&SECURED_BOOT_MODE=0&reCreateType=0&oldImageID=-1&postValidation=true&shareRepositoryID=" + repositoryID
				+ "&resID=" + resourceID + "&clientID=" + resourceID + "&imageName=audit-image&partitionsSelected=" + URLEncoder.encode("Windows@@@C@@@7@@@60000@@@20000@@@1@@@0@@@60000@@@0###", "UTF-8"));
		Object imageID = DataAccess.get("ImageDetails", new Criteria(Column.getColumn("ImageDetails", "IMAGE_NAME"), "audit-image", 0)).getFirstValue("ImageDetails", "IMAGE_ID");
		Object partitionID = DataAccess.get("ImagePartitions", new Criteria(Column.getColumn("ImagePartitions", "IMAGE_ID"), imageID, 0)).getFirstValue("ImagePartitions", "PARTITION_ID");
		String template = "{\"TEMPLATE_NAME\":\"audit-template\",\"IMAGE_ID\":" + imageID + ",\"TARGET_DISK\":0,\"IS_DISK_ERASE\":1,\"DISK_ADJUSTMENT\":\"Enable\",\"PARTITION_ID\":[{\"PARTITION_ID\":"
				+ partitionID + "}],\"retainTemplateSetting\":\"true\",\"MACHINE_ACTION\":\"Restart\",\"SID_ACTION\":1,\"POST_DEPLOYMENT_DISABLE\":false}";
		OSDTestHost.request("POST", "/osdDeployment.do?actionToCall=createDeploymentTemplate", "deploymentDetails=" + URLEncoder.encode(template, "UTF-8"));
		Object templateID = DataAccess.get("DeploymentTemplate", new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_NAME"), "audit-template", 0)).getFirstValue("DeploymentTemplate", "TEMPLATE_ID");

		String tasks = "/tasks.do?actionToCall=";
		String authCode = OSDTestHost.get(tasks + "addTask").replaceAll("(?s).*<th>TASK_AUTH_CODE</th><td>([^<]*)</td>.*", "$1");
		long taskID = new JSONObject(OSDTestHost.get(tasks + "validateTaskDetails&templateName=" + templateID + "&taskName=AuditTask&description=audit")).getLong("taskID");
		OSDTestHost.get(tasks + "addNewTarget&taskID=" + taskID + "&mac=" + mac + "&ip=&subnetMask=&computerName=AUD01&description=audit");
		String task = "{\"TASK_ID\":" + taskID + ",\"ALWAYS_ACTIVE\":false,\"TARGET_TYPE\":2,\"TASK_AUTH_CODE\":\"" + authCode + "\",\"SCHEDULE_TYPE\":0,"
				+ "\"NETWORK_SETTINGS\":{\"BROADCAST\":1,\"BANDWIDTH\":0},\"ADVANCED_OPTIONS\":{\"INITIATION_WAIT_TIME\":30}}";
		assertEquals("true", OSDTestHost.request("POST", tasks + "CreateTask", "isModification=false&scheduler=" + URLEncoder.encode("{\"schedulerDisabled\":true}", "UTF-8")
				+ "&taskDetails=" + URLEncoder.encode(task, "UTF-8"))[1]);
		OSDTestHost.get(tasks + "startTaskImmediately&taskId=" + taskID);
		return authCode;
	}

	@Test
	public void bootedTargetsDeploymentIsFollowedStoppedAndRemoved() throws Exception {
		String authCode = runningTask("00:50:56:AD:00:01");
		Agent agent = new Agent();
		Session session = ContainerProvider.getWebSocketContainer().connectToServer(agent, URI.create("ws://127.0.0.1:" + OSDTestHost.start().getPort() + "/osdws/ImageCreation/6001"));
		for (int i = 0; i < 50 && !Boolean.TRUE.equals(OSDAgentUtil.getInstance().isAgentReachable(6001L)); i++) {
			Thread.sleep(100);
		}
		String answer = null;
		for (int i = 0; i < 30 && (answer == null || !answer.contains("DEPLOYMENT_ID")); i++) {
			session.getBasicRemote().sendText("{\"MAC_ADDRESS\":\"00:50:56:AD:00:01\",\"TASK_AUTH_CODE\":\"" + authCode + "\"}");
			answer = agent.received.poll(2, TimeUnit.SECONDS);
		}
		assertTrue(answer != null && answer.contains("DEPLOYMENT_ID"), answer);
		Object deploymentID = DataAccess.get("DeploymentClientId", new Criteria(Column.getColumn("DeploymentClientId", "TIMESTAMP"), 6001L, 0)).getFirstValue("DeploymentClientId", "DEPLOYMENT_ID");

		OSDTestHost.request("POST", "/servlet/OSDServlet", "{\"Deployment\":{\"DEPLOYMENT_ID\":" + deploymentID + ",\"DEPLOYMENT_STATUS\":2,\"COMPLETED_PERCENT\":35,\"REMARKS\":\"Deploying\",\"DISK_DRIVE_TYPE\":4,\"HARD_DISK_SIZE\":64000,\"PROCESSOR_ARCHITECTURE\":9}}");
		assertEquals("true", OSDTestHost.get(AUDIT + "isDeploymentInProgress").trim());
		assertTrue(OSDTestHost.get(AUDIT + "viewDeploymentAudit&isF=true&auditID=" + deploymentID).contains("REMARKS=Deploying"));
		String progress = OSDTestHost.get(AUDIT + "viewDeploymentAudit&isF=false&auditID=" + deploymentID);
		assertTrue(progress.contains("35"), progress);

		CompletableFuture<String> stop = CompletableFuture.supplyAsync(() -> {
			try {
				return OSDTestHost.get(AUDIT + "stopDeployment&timeStamp=1&deploymentId=" + deploymentID);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		String stopRequest = agent.received.poll(10, TimeUnit.SECONDS);
		assertTrue(stopRequest != null && stopRequest.contains("\"REQUEST_TYPE\":2"), stopRequest);
		session.getBasicRemote().sendText("{\"Deployment\":{\"DEPLOYMENT_ID\":" + deploymentID + ",\"DEPLOYMENT_STATUS\":5,\"REMARKS\":\"Stopped\"}}");
		assertEquals("true", stop.get(30, TimeUnit.SECONDS).trim());
		session.close();
		OSDTestHost.request("POST", "/servlet/OSDServlet", "{\"PostDeploymentStatus\":{\"DEPLOYMENT_ID\":" + deploymentID + ",\"TASK_ID\":1,\"TASK_STATUS\":4,\"MESSAGE\":\"Named AUD01\"}}");
		assertTrue(OSDTestHost.get(AUDIT + "viewDeploymentAudit&isF=false&auditID=" + deploymentID).contains("\"PDComputerNameChange\":{\"STATUS\":4"));
		assertEquals("true", OSDTestHost.get(AUDIT + "deleteAudit&checkBoxSelected=false&deploymentIds=" + deploymentID));
		assertEquals(1, DataAccess.get("DeploymentDetails", new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentID, 0)).getFirstValue("DeploymentDetails", "IS_REMOVED"));
	}
}
