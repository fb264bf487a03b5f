package com.me.osd.webclient.action.imaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.websocket.Session;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.common.DMModuleHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.osd.server.taskengine.OSDTaskExecutor;
import com.me.osd.server.util.OSDAgentUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.test.OSDTestHost;

/** The imaging jobs of the console, with the agent played over its channel. */
public class ImagingJobsTest {

	private static final String LIBRARY = "/imageLibrary.do?actionToCall=";
	private static String credentialID;
	private static String repositoryID;

	@BeforeAll
	public static void credentialAndRepository() throws Exception {
		credentialID = OSDTestHost.labCredential();
		repositoryID = OSDTestHost.repository("ImagingShare");
	}

	private static String agentParameters(String computer) {
		return "&resName=" + computer + "&domainName=OSDLAB&domainCredential=" + credentialID + "&installType=1&primaryIP=&secondaryIP=&fqdn=osdlab.local";
	}

	private static String startImaging(Long resourceID, String imageName) throws Exception {
		return OSDTestHost.startImaging(resourceID, repositoryID, imageName);
	}

	@Test
	public void libraryWizardAndATakenImageName() throws Exception {
		assertTrue(OSDTestHost.get(LIBRARY + "createImage&imgType=2").contains("<th>selectedTreeElem</th><td>offlineImg</td>"));
		OSDTestHost.registeredPC("PC01");
		assertTrue(OSDTestHost.get(LIBRARY + "createImage&imgType=1").contains("resName=PC01"));
		assertTrue(OSDTestHost.get(LIBRARY + "validateImageProgress&imageName=Unused&resName=PC01&domainName=OSDLAB").contains("\"IMAGE_NAME_AVAILABLE\":false"));
		startImaging(OSDTestHost.registeredPC("PC01"), "TakenName");
		String taken = OSDTestHost.get(LIBRARY + "validateImageProgress&imageName=takenname&resName=PC01&domainName=OSDLAB");
		assertTrue(taken.contains("\"IMAGE_NAME_AVAILABLE\":true") && taken.contains("already"), taken);
	}

	@Test
	public void agentIsPushedToADescribedPCAndNotToAnother() throws Exception {
		assertTrue(OSDTestHost.get(LIBRARY + "validateAgent" + agentParameters("PC01")).contains("\"OSD_AGENT_VALIDATE_STATUS\":true"));
		assertTrue(OSDTestHost.get(LIBRARY + "copyAgent" + agentParameters("PC01")).contains("\"OSD_AGENT_COPY_STATUS\":true"));
		File pc01 = new File(System.getProperty("server.home"), "computers/PC01");
		assertTrue(new File(pc01, "OSDConfig.json").isFile());
		assertTrue(OSDTestHost.get(LIBRARY + "installOrUninstallAgent&agentInstall=true" + agentParameters("PC01")).contains("\"AGENT_INSTALLATION_STATUS\":true"));
		assertTrue(new File(pc01, "osdagent.installed").isFile());
		assertTrue(OSDTestHost.get(LIBRARY + "validateAgent" + agentParameters("PC77")).contains("\"OSD_AGENT_VALIDATE_STATUS\":false"));
		OSDTestHost.registeredPC("PC77");
		assertTrue(OSDTestHost.get(LIBRARY + "installAgent" + agentParameters("PC77")).contains("\"AGENT_INSTALLATION_STATUS\":false"));

		Properties task = new Properties();
		task.put("operationType", 11);
		task.put("calledFrom", "test");
		task.put("credentialID", Long.valueOf(credentialID));
		task.put("devices", new ArrayList<Long>(Arrays.asList(OSDTestHost.registeredPC("PC02"))));
		new OSDTaskExecutor().executeNow(task);
		File installed = new File(System.getProperty("server.home"), "computers/PC02/dcagent.installed");
		for (int i = 0; i < 100 && !installed.exists(); i++) {
			Thread.sleep(100);
		}
		assertTrue(installed.exists());
	}

	@Test
	public void desktopManagementEditionInstallsTheImageCreatorThroughItsAgentAndTurnsTheModuleOff() throws Exception {
		Long resourceID = OSDTestHost.registeredPC("PC02");
		DataObject managed = new Persistence().constructDataObject();
		Row computer = new Row("Resource");
		computer.set("NAME", "PC02");
		computer.set("DOMAIN_NETBIOS_NAME", "OSDLAB");
		computer.set("RESOURCE_TYPE", 1);
		computer.set("CUSTOMER_ID", CustomerInfoUtil.getInstance().getCustomerId());
		managed.addRow(computer);
		Row agent = new Row("ManagedComputer");
		agent.set("RESOURCE_ID", computer.get("RESOURCE_ID"));
		agent.set("AGENT_VERSION", DataAccess.get("DCServerInfo", null).getFirstValue("DCServerInfo", "AGENT_VERSION"));
		agent.set("INSTALLATION_STATUS", 22);
		managed.addRow(agent);
		new Persistence().add(managed);
		System.setProperty("osd.edition", "dc");
		try {
			assertEquals("true", OSDTestHost.get(LIBRARY + "checkForDCAgent&resName=PC02&domainName=OSDLAB"));
			assertEquals("false", OSDTestHost.get(LIBRARY + "checkForDCAgent&resName=PC77&domainName=OSDLAB"));
			assertTrue(OSDTestHost.get(LIBRARY + "downloadThroughDCAgent&resID=" + resourceID).contains("\"OSD_ERROR_CODE\":0"));
			assertTrue(new File(System.getProperty("server.home"), "computers/PC02/osdagent.installed").isFile());
			assertTrue(OSDTestHost.get("/homePage.do?actionToCall=ConfigureOsd&tab=admin").contains("<th>tab</th><td>admin</td>"));
			assertTrue(OSDTestHost.get("/shareRepository.do?actionToCall=showShareRepository").contains("<th>innerTabComponent</th><td>ImageRepository</td>"));
			OSDTestHost.get("/homePage.do?actionToCall=saveOsdSettings&enableOSD=false");
			assertFalse(DMModuleHandler.isOSDEnabled());
		} finally {
			OSDUtil.getInstance().updateOSDModuleState(true);
			System.clearProperty("osd.edition");
		}
	}

	@Test
	public void onlineImageIsSentToTheConnectedAgentAndItsProgressShown() throws Exception {
		Long resourceID = OSDTestHost.registeredPC("PC02");
		OSDTestHost.Agent agent = new OSDTestHost.Agent();
		Session session = OSDTestHost.connect(agent, "ImageCreation", resourceID);
		for (int i = 0; i < 50 && !Boolean.TRUE.equals(OSDAgentUtil.getInstance().isAgentReachable(resourceID)); i++) {
			Thread.sleep(100);
		}
		String partition = URLEncoder.encode("{\"PARTITION_LETTER\":\"C\"}", "UTF-8");
		OSDTestHost.get(LIBRARY + "isShrinkAvailable&res=" + resourceID + "&SHRINK=" + partition);
		assertEquals(0, new JSONObject(agent.received.poll(10, TimeUnit.SECONDS)).getJSONObject("PartitionShrink").getInt("REQ_TYPE"));
		session.getBasicRemote().sendText("{\"PartitionShrink\":{\"REQ_TYPE\":1,\"DISK_INFO\":[{\"PARTITION_LETTER\":\"C\",\"MAX_SHRINK_SIZE\":2048}]}}");
		String shrinkStatus = "";
		for (int i = 0; i < 50 && !shrinkStatus.contains("MAX_SHRINK_SIZE"); i++) {
			Thread.sleep(100);
			shrinkStatus = OSDTestHost.get(LIBRARY + "shrinkStatus&res=" + resourceID);
		}
		assertTrue(shrinkStatus.contains("\"MAX_SHRINK_SIZE\":2048"), shrinkStatus);
		OSDTestHost.get(LIBRARY + "initiateShrink&resID=" + resourceID + "&shrink=" + partition);
		assertEquals(2, new JSONObject(agent.received.poll(10, TimeUnit.SECONDS)).getJSONObject("PartitionShrink").getInt("REQ_TYPE"));
		long imageID = new JSONObject(startImaging(resourceID, "Win11-Base")).getLong("IMAGE_ID");
		JSONObject request = new JSONObject(agent.received.poll(10, TimeUnit.SECONDS)).getJSONObject("OSDRequest");
		assertEquals(imageID, request.getJSONObject("ImageCreation").getLong("IMAGE_ID"));
		assertEquals(2, DataAccess.get("ImagePartitions", new Criteria(Column.getColumn("ImagePartitions", "IMAGE_ID"), imageID, 0)).size("ImagePartitions"));
		assertEquals(3, DataAccess.get("ImageInProgress", new Criteria(Column.getColumn("ImageInProgress", "IMAGE_ID"), imageID, 0)).size("ImageInProgress"));
		assertTrue(OSDTestHost.get("/onlineImageCreation.do?actionToCall=startImaging&imageName=bad%2Fname&resID=" + resourceID).contains("osdError") == false);
		assertTrue(DataAccess.get("ImageDetails", new Criteria(Column.getColumn("ImageDetails", "IMAGE_NAME"), "bad/name", 0)).isEmpty());

		session.getBasicRemote().sendText("{\"ImageStatus\":{\"IMAGE_ID\":" + imageID + ",\"IMAGE_STATUS\":2,\"REMARKS\":\"Capturing\"}}");
		session.getBasicRemote().sendText("{\"ImageInProgress\":{\"IMAGE_ID\":" + imageID + ",\"PARTITION_ID\":-1,\"COMPLETED_PERCENT\":40,\"SPEED\":90}}");
		String details = "/imageDetails.do?actionToCall=refreshImageDetails&imageID=" + imageID;
		String refreshed = OSDTestHost.get(details);
		for (int i = 0; i < 50 && !refreshed.contains("\"overallCompletedPercent\":40"); i++) {
			Thread.sleep(100);
			refreshed = OSDTestHost.get(details);
		}
		assertTrue(refreshed.contains("\"overallCompletedPercent\":40") && refreshed.contains("Capturing"), refreshed);
		int[][] requestsAndStatuses = { { 3, 6 }, { 4, 8 }, { 17, 9 }, { 2, 7 } };
		for (int[] sent : requestsAndStatuses) {
			String action = sent[0] == 3 ? "pauseImage" : sent[0] == 4 ? "resumeImage" : sent[0] == 17 ? "retryImage" : "stopImage";
			OSDTestHost.get("/imageProcess.do?actionToCall=" + action + "&imageID=" + imageID);
			assertEquals(sent[0], new JSONObject(agent.received.poll(10, TimeUnit.SECONDS)).getJSONObject("OSDRequest").getInt("REQUEST_TYPE"));
			assertEquals(sent[1], DataAccess.get("ImageDetails", new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, 0)).getFirstValue("ImageDetails", "IMAGE_STATUS"));
		}
		session.close();
	}

	@Test
	public void offlineImageIsPausedThroughTheWinPEAgentThatTookIt() throws Exception {
		long clientID = System.currentTimeMillis();
		OSDTestHost.Agent agent = new OSDTestHost.Agent();
		Session session = OSDTestHost.connect(agent, "ImageCreation", clientID);
		for (int i = 0; i < 50 && !Boolean.TRUE.equals(OSDAgentUtil.getInstance().isAgentReachable(clientID)); i++) {
			Thread.sleep(100);
		}
		long imageID = new JSONObject(OSDTestHost.startImaging(OSDTestHost.registeredPC("PC01"), repositoryID, "Offline-Base", 2, clientID)).getLong("IMAGE_ID");
		assertEquals(1, new JSONObject(agent.received.poll(10, TimeUnit.SECONDS)).getJSONObject("OSDRequest").getInt("REQUEST_TYPE"));
		OSDTestHost.get("/imageProcess.do?actionToCall=pauseImage&imageID=" + imageID);
		assertEquals(3, new JSONObject(agent.received.poll(10, TimeUnit.SECONDS)).getJSONObject("OSDRequest").getInt("REQUEST_TYPE"));
		session.close();
	}

	@Test
	public void imageIsDeletedWithTheDontAskAgainAlert() throws Exception {
		startImaging(OSDTestHost.registeredPC("PC01"), "ToDelete");
		Object imageID = DataAccess.get("ImageDetails", new Criteria(Column.getColumn("ImageDetails", "IMAGE_NAME"), "ToDelete", 0)).getFirstValue("ImageDetails", "IMAGE_ID");
		assertEquals("imageDeletionSuccess", OSDTestHost.get("/imageProcess.do?actionToCall=deleteImage&checkBoxSelected=true&imageID=" + imageID));
		assertEquals("false", OSDTestHost.get("/imageProcess.do?actionToCall=isDeleteAlertEnabled"));
		assertTrue(DataAccess.get("ImageDetails", new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, 0)).isEmpty());
	}

	@Test
	public void imageDetailsAndItsMoveToAnotherRepository() throws Exception {
		startImaging(OSDTestHost.registeredPC("PC01"), "ToMove");
		Criteria named = new Criteria(Column.getColumn("ImageDetails", "IMAGE_NAME"), "ToMove", 0);
		Object imageID = DataAccess.get("ImageDetails", named).getFirstValue("ImageDetails", "IMAGE_ID");
		String page = OSDTestHost.get("/imageDetails.do?actionToCall=showImageDetails&tab=summary&imageID=" + imageID);
		assertTrue(page.contains("<th>MANUFACTURER_NAME</th><td>Acme</td>") && page.contains("<th>computerName</th><td>PC01</td>"), page);
		String details = "/imageDetails.do?actionToCall=validateImageRepo&imageID=" + imageID + "&shareID=";
		assertTrue(OSDTestHost.get(details + repositoryID).contains("\"STATUS\":false"));
		File other = new File(System.getProperty("java.io.tmpdir"), "osd-imaging-other-" + System.nanoTime());
		other.mkdirs();
		new File(other, "ToMove.osdi").createNewFile();
		String otherID = new JSONObject(OSDTestHost.get("/shareRepository.do?actionToCall=addShareRepo&shareName=Other&sharePath=" + other + "&credentialId=" + credentialID)).get("Error").toString();
		assertTrue(OSDTestHost.get(details + otherID).contains("\"STATUS\":true"));
		assertEquals(Long.valueOf(otherID), DataAccess.get("ImageDetails", named).getFirstValue("ImageDetails", "IMAGE_LOCATION_ID"));
	}

	@Test
	public void dashboardShowsTheImagesCounted() throws Exception {
		startImaging(OSDTestHost.registeredPC("PC01"), "Charted");
		OSDTestHost.get("/homePage.do?actionToCall=changeDisplayOrder&dragDiv=chart:3&dropDiv=chart:1");
		String dashboard = OSDTestHost.get("/homePage.do?actionToCall=dashboard");
		assertTrue(dashboard.contains("<th>homepageComponent</th><td>{3={CHART_NAME=images_by_status") && dashboard.contains("CHART_TITLE=Images by status"), dashboard);
		int failed = DataAccess.get("ImageDetails", new Criteria(Column.getColumn("ImageDetails", "IMAGE_STATUS"), 0, 0)).size("ImageDetails");
		String chart = OSDTestHost.get("/framework/chart?chartName=images_by_status");
		JSONArray series = new JSONObject(chart).getJSONArray("seriesdata");
		boolean counted = false;
		for (int i = 0; i < series.length(); i++) {
			counted = counted || series.getJSONArray(i).similar(new JSONArray().put("Failed").put(failed));
		}
		assertTrue(counted, chart);
		// the computer now runs another OS: its images still count under the OS they captured
		OSDTestHost.request("POST", "/servlet/OSDServlet", "{\"AgentRegistration\":{\"COMPUTER_NAME\":\"PC01\",\"COMPUTER_DOMAIN_NAME\":\"OSDLAB\",\"AGENT_TYPE\":1,\"OS_TYPE\":2,\"OS_NAME\":\"Windows 10\"}}");
		String byOS = OSDTestHost.get("/framework/chart?chartName=images_by_os");
		assertTrue(byOS.contains("[\"Windows 11\",") && !byOS.contains("Windows 10"), byOS);
		assertTrue(OSDTestHost.get("/homePage.do?actionToCall=HomeMsg").contains("MSG_TITLE=Maintenance window"));
		assertTrue(OSDTestHost.get("/homePage.do?actionToCall=dashboardMsg").contains("MSG_CONTENT=These domains have no credential: "));
		assertTrue(OSDTestHost.get("/homePage.do?actionToCall=gettingStarted").contains("<th>selectedTab</th>"));
	}
}
