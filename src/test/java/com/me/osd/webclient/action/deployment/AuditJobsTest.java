package com.me.osd.webclient.action.deployment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.websocket.Session;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.osd.test.OSDTestHost;

/** The deployment audit: a target boots into a running task, and its deployment is followed, stopped and removed. */
public class AuditJobsTest {

	private static final String AUDIT = "/osdDeploymentAudit.do?actionToCall=";

	/** A task over a template of an image of PC05, started at once, with the given target; its auth code. */
	private static String runningTask(String mac) throws Exception {
		JSONObject task = OSDTestHost.task("audit", mac, 2, "{\"schedulerDisabled\":true}");
		assertEquals("true", task.getString("created"));
		OSDTestHost.get("/tasks.do?actionToCall=startTaskImmediately&taskId=" + task.get("TASK_ID"));
		return task.getString("TASK_AUTH_CODE");
	}

	@Test
	public void bootedTargetsDeploymentIsFollowedStoppedAndRemoved() throws Exception {
		String authCode = runningTask("00:50:56:AD:00:01");
		Object templateID = DataAccess.get("DeploymentTemplate", new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_NAME"), "audit-template", 0)).getFirstValue("DeploymentTemplate", "TEMPLATE_ID");
		assertEquals("500", OSDTestHost.get("/osdDeployment.do?actionToCall=deleteTemplates&templateIDs=" + templateID).trim());
		assertEquals(1, DataAccess.get("DeploymentTemplate", new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), templateID, 0)).getFirstValue("DeploymentTemplate", "STATUS"));
		// the template installs a package after the deployment
		long packageID = new JSONObject(OSDTestHost.upload("/osdPackages.do?actionToCall=addPackages&PACKAGE_NAME=Audited&EXECUTION_COMMANDS=setup.msi&packageType=1&removeFiles=", "setup.msi", "msi")).getLong("packageId");
		DataObject packageDO = new Persistence().constructDataObject();
		Row packageRow = new Row("PackageToTemplateMapping");
		packageRow.set("ACTIONS_ID", DataAccess.get("PostDeploymentActions", new Criteria(Column.getColumn("PostDeploymentActions", "TEMPLATE_ID"), templateID, 0)).getFirstValue("PostDeploymentActions", "ACTIONS_ID"));
		packageRow.set("PACKAGE_ID", packageID);
		packageDO.addRow(packageRow);
		new Persistence().add(packageDO);
		OSDTestHost.Agent agent = new OSDTestHost.Agent();
		Session session = OSDTestHost.bootTarget(agent, 6001, "00:50:56:AD:00:01", authCode);
		Object deploymentID = DataAccess.get("DeploymentClientId", new Criteria(Column.getColumn("DeploymentClientId", "TIMESTAMP"), 6001L, 0)).getFirstValue("DeploymentClientId", "DEPLOYMENT_ID");
		assertTrue(OSDTestHost.get(AUDIT + "viewDeploymentAudit&isF=false&auditID=" + deploymentID).contains("\"DISK_DRIVE_TYPE\":\"Unspecified\""));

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
		OSDTestHost.request("POST", "/servlet/OSDServlet", "{\"PostDeploymentStatus\":{\"DEPLOYMENT_ID\":" + deploymentID + ",\"TASK_ID\":3,\"TASK_STATUS\":0,\"MESSAGE\":\"No alice\",\"DEPLOYMENT_USER_ID\":7,\"IS_DOMAIN_USER\":true}}");
		OSDTestHost.request("POST", "/servlet/OSDServlet", "{\"PostDeploymentStatus\":{\"DEPLOYMENT_ID\":" + deploymentID + ",\"TASK_ID\":6,\"TASK_STATUS\":4,\"MESSAGE\":\"Installed\",\"PACKAGE_ID\":" + packageID + "}}");
		OSDTestHost.request("POST", "/servlet/OSDServlet", "{\"DriverStatus\":{\"DEPLOYMENT_ID\":" + deploymentID + ",\"Drivers\":[{\"DRIVER_NAME\":\"e1d\",\"DESCRIPTION\":\"Intel Ethernet\",\"STATUS\":0,"
				+ "\"HARDWARE_ID_LIST\":[\"PCI\\\\VEN_8086&DEV_15BC\"],\"COMPATIBLE_ID_LIST\":[\"PCI\\\\CC_0200\"]}]}}");
		JSONObject steps = new JSONObject(OSDTestHost.get(AUDIT + "viewDeploymentAudit&isF=false&auditID=" + deploymentID));
		assertEquals(4, steps.getJSONObject("PDComputerNameChange").getInt("STATUS"));
		assertEquals("No alice", steps.getJSONObject("PDDomainUserManagement").getJSONObject("7").getString("REMARKS"));
		JSONObject packageStep = steps.getJSONObject("PDPackageManagement").getJSONObject(steps.getJSONObject("PDPackageManagement").keys().next());
		assertEquals(packageID + " Installed", packageStep.get("DEPLOYMENT_PACKAGE_ID") + " " + packageStep.get("REMARKS"));
		assertEquals(1, steps.getJSONObject("PDPackageManagement").length());
		assertTrue(steps.getJSONObject("PDUserManagement").isEmpty(), steps.toString());
		Object driverID = DataAccess.get("PDDriverInstallation", new Criteria(Column.getColumn("PDDriverInstallation", "DEPLOYMENT_ID"), deploymentID, 0)).getFirstValue("PDDriverInstallation", "DRIVER_ID");
		String driver = OSDTestHost.get(AUDIT + "showDriver&driverID=" + driverID);
		assertTrue(driver.contains("<th>DRIVER_NAME</th><td>e1d</td>") && driver.contains("<th>hWareList</th><td>[PCI\\VEN_8086&amp;DEV_15BC]</td>"), driver);
		assertTrue(OSDTestHost.get("/views/DriverMissedDeployments?driverID=" + driverID).contains("Scheduled deployment (audit)"));
		OSDTestHost.request("POST", "/servlet/OSDServlet", "{\"Deployment\":{\"DEPLOYMENT_ID\":" + deploymentID + ",\"DEPLOYMENT_STATUS\":2,\"REMARKS\":\"Deploying again\"}}");
		assertEquals("true", OSDTestHost.get(AUDIT + "forceStopDeployment&deploymentId=" + deploymentID).trim());
		assertEquals(5, DataAccess.get("DeploymentDetails", new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentID, 0)).getFirstValue("DeploymentDetails", "DEPLOYMENT_STATUS"));
		DataObject other = new Persistence().constructDataObject();
		Row otherDeployment = new Row("DeploymentDetails");
		otherDeployment.set("DEPLOYMENT_STATUS", 1);
		other.addRow(otherDeployment);
		new Persistence().add(other);
		assertEquals("true", OSDTestHost.get(AUDIT + "deleteAudit&checkBoxSelected=false&deploymentIds=" + deploymentID + "," + otherDeployment.get("DEPLOYMENT_ID")));
		Criteria both = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), new Object[] { deploymentID, otherDeployment.get("DEPLOYMENT_ID") }, QueryConstants.IN);
		assertEquals(2, DataAccess.get("DeploymentDetails", both.and(new Criteria(Column.getColumn("DeploymentDetails", "IS_REMOVED"), 1, 0))).size("DeploymentDetails"));
	}
}
