package com.me.osd.webclient.traction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.me.osd.server.util.OSDRemoteOfficeUtil;
import com.me.osd.test.OSDTestHost;

/** The console's table views, each opened through its TRAction and rendered by its transformer. */
public class TableViewsTest {

	private static Object imageID;
	private static JSONObject task;

	@BeforeAll
	public static void rows() throws Exception {
		imageID = OSDTestHost.image("PC05", "ViewedImage");
		OSDTestHost.request("POST", "/servlet/OSDServlet", "{\"ImageStatus\":{\"IMAGE_ID\":" + imageID + ",\"IMAGE_STATUS\":1,\"REMARKS\":\"Image created\",\"IMAGE_SIZE\":4096}}");
		task = OSDTestHost.task("viewed", "00:50:56:7A:5D:01", 2, "{\"schedulerDisabled\":true}");
	}

	private static String view(String nameAndFilter) throws Exception {
		return OSDTestHost.get("/views/" + nameAndFilter);
	}

	private static int rowCount(String table) {
		return table.split("<tr>", -1).length - 2;
	}

	@Test
	public void everyViewIsServedWithCellsItsTransformerRendered() throws Exception {
		JSONObject views;
		try (InputStream in = getClass().getResourceAsStream("/conf/OSDeployer/osd-views.json")) {
			views = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
		}
		assertEquals(24, views.length());
		String parameters = "?architecture=2&infID=-1&SHARE_REPOSITORY_ID=-1&RO=1&taskID=" + task.get("TASK_ID");
		for (String name : views.keySet()) {
			assertTrue(view(name + parameters).startsWith("<table id=\"" + name + "\""), name);
		}
		assertTrue(view("ImageLibrary").contains("imageDetails.do?actionToCall=showImageDetails&tab=summary&imageID=" + imageID + "\">ViewedImage</a>"));
		String targets = view("AddTargets?taskID=" + task.get("TASK_ID"));
		assertTrue(targets.contains("00:50:56:7A:5D:01"));
		assertFalse(targets.contains("<td>null</td>"));
		assertTrue(view("PreviousTargets?taskID=-5").contains("<td>00:50:56:7A:5D:01</td>"));
		OSDTestHost.upload("/osdPackages.do?actionToCall=addPackages&PACKAGE_NAME=Viewed&EXECUTION_COMMANDS=setup.msi&packageType=1&removeFiles=", "setup.msi", "msi");
		String packages = view("OSDPackage");
		assertTrue(packages.contains(">Viewed</a>") && packages.contains("<td>Today, "), packages);
	}

	@Test
	public void filtersNarrowTheirViews() throws Exception {
		assertTrue(rowCount(view("ImageLibrary?imageStatus=1")) >= 1);
		assertEquals(0, rowCount(view("ImageLibrary?imageStatus=1&osName=NoSuchOS")));
		Object templateID = DataAccess.get("OSDDeploymentTaskInfo", new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID"), task.get("TASK_ID"), 0))
				.getFirstValue("OSDDeploymentTaskInfo", "TEMPLATE_ID");
		String tasks = view("DeploymentTask?templateIDs=" + templateID);
		assertEquals(1, rowCount(tasks));
		assertTrue(tasks.contains("viewed"));
		assertEquals(0, rowCount(view("AddTargets?taskID=-5")));
	}

	@Test
	public void auditShowsARunningDeploymentsProgressAndTaskViewsTheirComputedColumns() throws Exception {
		OSDTestHost.get("/tasks.do?actionToCall=startTaskImmediately&taskId=" + task.get("TASK_ID"));
		OSDTestHost.bootTarget(new OSDTestHost.Agent(), 6201, "00:50:56:7A:5D:01", task.getString("TASK_AUTH_CODE")).close();
		Object deploymentID = DataAccess.get("DeploymentClientId", new Criteria(Column.getColumn("DeploymentClientId", "TIMESTAMP"), 6201L, 0)).getFirstValue("DeploymentClientId", "DEPLOYMENT_ID");
		OSDTestHost.request("POST", "/servlet/OSDServlet", "{\"Deployment\":{\"DEPLOYMENT_ID\":" + deploymentID + ",\"DEPLOYMENT_STATUS\":2,\"COMPLETED_PERCENT\":35,\"REMARKS\":\"Deploying\"}}");
		String audit = view("DeploymentAudit");
		assertTrue(audit.contains("value=\"" + deploymentID + "\"") && audit.contains("35.00 %"), audit);

		assertEquals("true", OSDTestHost.get("/tasks.do?actionToCall=CloneToLiveTask&retainTask=true&taskId=" + task.get("TASK_ID")));
		String tasks = view("DeploymentTask");
		assertTrue(tasks.contains("<th>Status</th>") && tasks.contains(">In progress<") && tasks.contains("id=\"selectAll\"") && !tasks.contains("viewed_1"), tasks);
		assertTrue(view("LiveTask").contains("viewed_1"));
	}

	@Test
	public void remoteOfficeViewOfATaskListsOnlyTheTasksOffices() throws Exception {
		Object chennai = DataAccess.get("BranchOfficeDetails", new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"), "Chennai", 0))
				.getFirstValue("BranchOfficeDetails", "BRANCH_OFFICE_ID");
		OSDRemoteOfficeUtil.getInstance().addRoToTaskRel(new JSONArray().put(chennai), task.getLong("TASK_ID"));
		String offices = view("OSDRemoteOffice?task=" + task.get("TASK_ID"));
		assertEquals(1, rowCount(offices));
		assertTrue(offices.contains("Chennai"));
		assertEquals(2, rowCount(view("OSDRemoteOffice")));
	}
}
