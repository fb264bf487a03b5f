package com.me.osd.webclient.action.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.osd.server.admin.OSDLicenseRetire;
import com.me.osd.server.metracker.MEOSDTracker;
import com.me.osd.server.metracker.MEOSDTrackerCommonImpl;
import com.me.osd.server.scheduler.OSDDailyScheduler;
import com.me.osd.server.util.DCMigrationZipUtil;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.test.OSDTestHost;

/** Licence, action log, the command-line tools' steps, scheduled maintenance and usage tracking. */
public class AdminJobsTest {

	private static int workstations() throws Exception {
		String page = OSDTestHost.get("/osdLicenseDetails.do?actionToCall=showOSDLicense");
		return Integer.parseInt(page.replaceAll("(?s).*<th>workstationMachinesCount</th><td>(\\d+)</td>.*", "$1"));
	}

	private static Object liveStatus(String mac) throws Exception {
		return DataAccess.get("DeployedMACAddresses", new Criteria(Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS"), mac, 0)).getFirstValue("DeployedMACAddresses", "LIVE_STATUS");
	}

	@Test
	public void licencePageCountsDeployedMachinesAndRefusesRetiringPastTheAllowance() throws Exception {
		OSDTestHost.start();
		int before = workstations();
		OSDDeploymentUtil.getInstance().updatedeployedMacAddress("00:50:56:7A:5C:11", 1, 2);
		assertEquals(before + 1, workstations());
		assertTrue(OSDTestHost.get("/osdLicenseDetails.do?actionToCall=showOSDLicense").contains("<th>workstationLimit</th><td>4</td>"));
		String release = "/osdLicenseDetails.do?actionToCall=releaseLicenses&selectedLicenseIds=1,2,3,4,5,6";
		assertTrue(new JSONObject(OSDTestHost.get(release)).getInt("status") >= 0);
		assertEquals(1, liveStatus("00:50:56:7A:5C:11"));
	}

	@Test
	public void licenseRetireCommandReplacesAMacWithinItsLimit() throws Exception {
		OSDTestHost.start();
		OSDDeploymentUtil.getInstance().updatedeployedMacAddress("00:50:56:7A:5C:12", 1, 2);
		assertTrue(OSDLicenseRetire.checkIfRetiredEnabled());
		assertEquals(OSDLicenseRetire.MAC_ADDRESS_NO_LICENSE_EXISTS, OSDLicenseRetire.retireReplaceTarget("00:50:56:7A:5C:99", ""));
		assertEquals(OSDLicenseRetire.TARGET_RETIRE_SUCCESSFUL, OSDLicenseRetire.retireReplaceTarget("00:50:56:7A:5C:12", "00:50:56:7A:5C:13"));
		assertEquals(0, liveStatus("00:50:56:7A:5C:12"));
		assertEquals(1, liveStatus("00:50:56:7A:5C:13"));
		assertFalse(OSDLicenseRetire.checkIfRetiredEnabled());
	}

	@Test
	public void upgradeMigrationZipIsAcceptedOnlyUnmodified() throws Exception {
		File folder = Files.createTempDirectory("osd-migration").toFile();
		File zip = new File(folder, "ManageEngine_OSD_To_DC_Migration.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("conf/migrated.conf"));
			out.write("migrated=true".getBytes());
		}
		String conf = new File(folder, "encConf.conf").getPath();
		DCMigrationZipUtil.getInstance().addZipCheckSum(zip.getPath(), conf);
		assertEquals("true", DCMigrationZipUtil.getInstance().migrationValidate(conf, zip.getPath()).getString("status"));
		Files.write(zip.toPath(), "changed".getBytes());
		assertEquals("Migration zip modified", DCMigrationZipUtil.getInstance().migrationValidate(conf, zip.getPath()).getString("errorMsg"));
	}

	@Test
	public void actionLogPageShowsTheLoggedEvents() throws Exception {
		OSDTestHost.get("/shareRepository.do?actionToCall=addShareRepo&shareName=Logged&sharePath=" + Files.createTempDirectory("osd-logged") + "&credentialId=" + OSDTestHost.labCredential());
		assertTrue(OSDTestHost.get("/osdEventView.do?actionToCall=showOSDEvents").contains("Image repository Logged ("));
	}

	@Test
	public void scheduledShareValidationMarksAMissingRepositoryUnavailable() throws Exception {
		File share = Files.createTempDirectory("osd-vanishing").toFile();
		Object id = new JSONObject(OSDTestHost.get("/shareRepository.do?actionToCall=addShareRepo&shareName=Vanishing&sharePath=" + share + "&credentialId=" + OSDTestHost.labCredential())).get("Error");
		assertTrue(share.delete());
		ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.osd.server.scheduler.OSDglobalTask", new HashMap(), new Properties());
		Criteria unavailable = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), id, 0).and(new Criteria(Column.getColumn("ShareRepository", "IS_SHARE_AVAILABLE"), false, 0));
		for (int i = 0; i < 100 && DataAccess.get("ShareRepository", unavailable).isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertFalse(DataAccess.get("ShareRepository", unavailable).isEmpty());
	}

	@Test
	public void dailySchedulerCleansUpTheLogsOfAFailedImagePastItsKeepingTime() throws Exception {
		File logs = new File(System.getProperty("server.home"), "logs/osDeployer/imagingLogs");
		Object aged = OSDTestHost.image("PC06", "aged-image");
		Object fresh = OSDTestHost.image("PC06", "fresh-image");
		for (Object imageID : new Object[] { aged, fresh }) {
			OSDTestHost.request("POST", "/servlet/OSDServlet", "{\"AgentLog\":{\"TASK_ID\":4,\"IMAGE_ID\":" + imageID + ",\"LOG_MSG\":\"capturing\"}}");
		}
		DataObject agedImage = DataAccess.get("ImageDetails", new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), aged, 0));
		agedImage.set("ImageDetails", "IMAGE_CREATED_TIME", System.currentTimeMillis() - 90 * 86400000L);
		new Persistence().update(agedImage);
		assertTrue(new File(logs, aged.toString()).isDirectory());
		new OSDDailyScheduler().executeTask(new Properties());
		assertFalse(new File(logs, aged.toString()).exists());
		assertTrue(new File(logs, fresh.toString()).isDirectory());
	}

	@Test
	public void usageTrackerCollectsTheTaskCountsFromTheDatabase() throws Exception {
		OSDTestHost.task("tracked", "00:50:56:7A:5C:01", 1, "{\"schedulerDisabled\":true}");
		JSONObject taskCounts = new JSONObject();
		for (int i = 0; i < 50 && !taskCounts.has("INSTANT_TASK_CREATED_COUNT"); i++) {
			Thread.sleep(100);
			taskCounts = (JSONObject) new MEOSDTrackerCommonImpl().getTrackerProperties().get(MEOSDTracker.WOL_DEPLOYMENT_TASK_COUNT);
		}
		assertTrue(taskCounts.getInt("INSTANT_TASK_CREATED_COUNT") >= 1);
	}
}
