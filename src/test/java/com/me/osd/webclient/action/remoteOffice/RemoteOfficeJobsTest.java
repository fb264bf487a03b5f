package com.me.osd.webclient.action.remoteOffice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;
import com.me.osd.server.metracker.MEOSDTracker;
import com.me.osd.server.metracker.MEOSDTrackerCommonImpl;
import com.me.osd.server.util.OSDDriverRemoteRepositoryUtil;
import com.me.osd.server.util.OSDHttpRepositoryUtil;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;
import com.me.osd.test.OSDTestHost;

/**
 * Remote offices: the two offices of the host settings with OSD turned on, as the framework's remote office
 * page does, two images replicated to them, and their distribution servers played by posting their status JSON.
 */
public class RemoteOfficeJobsTest {

	private static final String RO = "/osdRoSettings.do?action=";
	private static final File FOLDER = new File(System.getProperty("java.io.tmpdir"), "osd-ro-test-" + System.nanoTime());
	private static Object chennai;
	private static Object austin;
	private static Object image;
	private static Object missingImage;

	@BeforeAll
	public static void officesAndImages() throws Exception {
		OSDTestHost.start();
		chennai = office("Chennai");
		austin = office("Austin");
		for (Object office : new Object[] { chennai, austin }) {
			assertEquals("true", OSDTestHost.get("/framework/remoteOffice?osdEnabled=true&RO=" + office + "&roDetails=" + URLEncoder.encode(roDetails(office), "UTF-8")));
		}
		image = completedImage("RoImage");
		missingImage = completedImage("RoMissing");
		String folder = DataAccess.get("ShareRepository", new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"),
				DataAccess.get("ImageDetails", new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), image, 0)).getFirstValue("ImageDetails", "IMAGE_LOCATION_ID"), 0))
				.getFirstValue("ShareRepository", "STORAGE_LOCATION").toString();
		Files.write(new File(folder, "RoImage.osdi").toPath(), "image".getBytes());
	}

	/** The office's OSD settings as the framework's remote office page posts them: its policy and image repository. */
	private static String roDetails(Object office) throws Exception {
		File share = new File(FOLDER, "office" + office);
		share.mkdirs();
		return "{\"POLICY_ID\":1,\"ShareRepository\":[{\"SHARE_REPOSITORY_NAME\":\"ro" + office + "-" + FOLDER.getName() + "\",\"STORAGE_LOCATION\":\"" + share
				+ "\",\"SHARE_CREDENTIAL_ID\":" + OSDTestHost.labCredential() + ",\"STORAGE_TYPE\":0}]}";
	}

	private static Object office(String name) throws Exception {
		return DataAccess.get("BranchOfficeDetails", new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"), name, 0)).getFirstValue("BranchOfficeDetails", "BRANCH_OFFICE_ID");
	}

	/** An image whose creation its agent reported complete; its id. */
	private static Object completedImage(String name) throws Exception {
		Object id = OSDTestHost.image("PC05", name);
		OSDTestHost.request("POST", "/servlet/OSDServlet", "{\"ImageStatus\":{\"IMAGE_ID\":" + id + ",\"IMAGE_STATUS\":1,\"REMARKS\":\"Image created\",\"IMAGE_SIZE\":4096}}");
		return id;
	}

	@Test
	public void branchOfficeZipHoldsTheDistributionServersTransform() throws Exception {
		String zipURL = "http://127.0.0.1:" + OSDTestHost.start().getPort() + "/osdSettings.do?actionToCall=downloadBranchOfficeZip&customerID=1&branchOfficeName=Chennai&branchOfficeID=";
		try (ZipInputStream zip = new ZipInputStream(new URL(zipURL + chennai).openStream())) {
			assertEquals("DCDistributionServer.mst", zip.getNextEntry().getName());
			Properties transform = new Properties();
			transform.load(zip);
			assertEquals(chennai + ":" + OSDTestHost.start().getPort(), transform.getProperty("BRANCH_OFFICE_ID") + ":" + transform.getProperty("SERVER_PORT"));
		}
	}

	private static Object officeRepository(Object office) throws Exception {
		return DataAccess.get("ShareRepoToBranchOfficeRel", new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), office, 0))
				.getFirstValue("ShareRepoToBranchOfficeRel", "SHARE_REPOSITORY_ID");
	}

	private static String replicate(Object office, Object imageID) throws Exception {
		JSONArray details = new JSONArray().put(new JSONObject().put("BRANCH_OFFICE_ID", office).put("IS_ON_DEMAND", false).put("DATA_TRANSFER_RATE", -1)
				.put("ImageReplicationDetails", new JSONArray().put(new JSONObject().put("IMAGE_ID", imageID).put("SHARE_REPOSITORY_ID", officeRepository(office)))));
		return OSDTestHost.request("POST", RO + "replicateImage", "REPLICATE_DETAILS=" + URLEncoder.encode(details.toString(), "UTF-8"))[1];
	}

	private static Object replication(Object office) throws Exception {
		return DataAccess.get("ImageReplicationDetails", new Criteria(Column.getColumn("ImageReplicationDetails", "SHARE_REPOSITORY_ID"), officeRepository(office), 0))
				.getFirstValue("ImageReplicationDetails", "IMAGE_REPLICATION_ID");
	}

	private static JSONArray officeFile(Object office, String name) throws Exception {
		File file = new File(OSDImagingUtil.getInstance().getOSDClientDataDir(), "remoteOffice/" + office + "/" + name);
		return new JSONObject(new String(Files.readAllBytes(file.toPath()))).optJSONArray("ImageReplicationDetails");
	}

	@Test
	public void remoteOfficesAreListedWithTheirDetails() throws Exception {
		assertEquals(2, new JSONArray(OSDTestHost.get(RO + "osdRemoteOffices")).length());
		assertTrue(OSDTestHost.get(RO + "roDetails&RO=" + chennai).contains("<th>POLICY_NAME</th><td>Default Policy</td>"));
		JSONArray found = new JSONArray(OSDTestHost.get(RO + "searchRO&OSD_RO=Aus"));
		assertEquals("Austin", found.getJSONObject(0).getString("BRANCH_OFFICE_NAME"));
		assertEquals(1, found.length());
		assertEquals(-1, new JSONObject(OSDTestHost.get(RO + "DsStatus&RO=" + chennai)).getInt("OSDDSDetails"));
		String enabled = OSDTestHost.get("/views/OSDRemoteOffice?osdEnabled=0");
		assertTrue(enabled.contains(">Chennai<") && enabled.contains(">Austin<"), enabled);
		assertTrue(OSDTestHost.get(RO + "list").contains("Learn more&lt;/a>, MSG_NAME=RO_ANTIVIRUS_EXCLUSION}"));
	}

	@Test
	public void imagesArePickedForAnOffice() throws Exception {
		assertEquals(image.toString(), new JSONObject(OSDTestHost.get(RO + "syncImage&IMAGE_ID=" + image)).get("IMAGE_ID").toString());
		assertEquals(0, new JSONObject(OSDTestHost.get(RO + "syncImage&IMAGE_ID=" + missingImage)).getInt("IMAGE_STATUS"));
		assertEquals("RoImage", new JSONArray(OSDTestHost.get(RO + "searchImages&IMAGE_NAME=RoIm&RO=" + chennai)).getJSONObject(0).getString("IMAGE_NAME"));
	}

	@Test
	public void replicationsAreRefusedForAMissingImageAndWrittenToEachOfficesFile() throws Exception {
		assertEquals("RoMissing - the image files are not available.", replicate(chennai, missingImage));
		assertEquals("1", replicate(chennai, image));
		assertEquals("1", replicate(austin, image));
		JSONArray chennaiReplications = officeFile(chennai, "ScheduledImageReplicationInfo.json");
		assertEquals(1, chennaiReplications.length());
		assertEquals(replication(chennai), chennaiReplications.getJSONObject(0).getLong("IMAGE_REPLICATION_ID"));
		assertEquals(5, chennaiReplications.getJSONObject(0).getLong("CONTENT_LENGTH"));
		assertEquals("image", OSDTestHost.get("/" + chennaiReplications.getJSONObject(0).getString("HTTP_URL")));
		assertEquals(replication(austin), officeFile(austin, "ScheduledImageReplicationInfo.json").getJSONObject(0).getLong("IMAGE_REPLICATION_ID"));

		Object paused = replication(chennai);
		String actions = RO + "replicateActions&RO=" + chennai + "&REPLICATION=" + paused + "&type=";
		OSDTestHost.get(actions + "pause");
		Criteria pausedRow = new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_REPLICATION_ID"), paused, 0);
		assertEquals(6, DataAccess.get("ImageReplicationDetails", pausedRow).getFirstValue("ImageReplicationDetails", "REPLICATION_STATUS"));
		assertEquals(3, officeFile(chennai, "ScheduledImageReplicationInfo.json").getJSONObject(0).getInt("REPLICATION_TASK"));
		assertEquals("The image replication has been deleted.", new JSONObject(OSDTestHost.get(actions + "delete")).getString("MESSAGE"));
		assertEquals(-2, DataAccess.get("ImageReplicationDetails", pausedRow).getFirstValue("ImageReplicationDetails", "REPLICATION_STATUS"));

		String status = "{\"OSDROStatus\":{\"BRANCH_OFFICE_ID\":" + austin + ",\"OSD_TASK_ID\":";
		OSDTestHost.request("POST", "/servlet/OSDServlet", status + "1,\"STATUS\":1}}");
		OSDTestHost.request("POST", "/servlet/OSDServlet", status + "8,\"STATUS\":1,\"IMAGE_REPLICATION_ID\":" + replication(austin) + ",\"SHARE_REPOSITORY_ID\":" + officeRepository(austin) + "}}");
		Criteria replicated = new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), 1, 0);
		for (int i = 0; i < 50 && DataAccess.get("ImageReplicationDetails", replicated).isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertEquals(replication(austin), DataAccess.get("ImageReplicationDetails", replicated).getFirstValue("ImageReplicationDetails", "IMAGE_REPLICATION_ID"));
		assertEquals(1, new JSONObject(OSDTestHost.get(RO + "DsStatus&RO=" + austin)).getInt("OSDDSDetails"));

		// a replication marked for a restart is sent again when the server starts
		Criteria marked = new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_REPLICATION_ID"), replication(austin), 0);
		DataObject replicationDO = DataAccess.get("ImageReplicationDetails", marked);
		replicationDO.set("ImageReplicationDetails", "REPLICATION_STATUS", -3);
		new Persistence().update(replicationDO);
		new File(OSDImagingUtil.getInstance().getOSDClientDataDir(), "remoteOffice/" + austin + "/ScheduledImageReplicationInfo.json").delete();
		OSDRemoteOfficeUtil.getInstance().generateRestartMarkedImageReplicationJSON(WebServerUtil.getNotReachableOSDPaths());
		assertEquals(-1, DataAccess.get("ImageReplicationDetails", marked).getFirstValue("ImageReplicationDetails", "REPLICATION_STATUS"));
		assertEquals(replication(austin), officeFile(austin, "ScheduledImageReplicationInfo.json").getJSONObject(0).getLong("IMAGE_REPLICATION_ID"));

		// a failed replication is counted for the usage tracking
		OSDTestHost.request("POST", "/servlet/OSDServlet", status + "8,\"STATUS\":0,\"IMAGE_REPLICATION_ID\":" + replication(austin) + ",\"SHARE_REPOSITORY_ID\":" + officeRepository(austin)
				+ ",\"ERROR_MESSAGE\":\"Disk full\",\"SYSTEM_ERROR_CODE\":112,\"INTERNAL_ERROR_CODE\":61003}}");
		Criteria failed = new Criteria(Column.getColumn("OSDMETrackDataCount", "STATUS"), "IMAGE_REPLICATION_FAILED", 0);
		for (int i = 0; i < 50 && DataAccess.get("OSDMETrackDataCount", failed).isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertEquals(1, DataAccess.get("OSDMETrackDataCount", failed).getFirstValue("OSDMETrackDataCount", "COUNT"));
		JSONObject tracked = (JSONObject) new MEOSDTrackerCommonImpl().getTrackerProperties().get(MEOSDTracker.REMOTE_OFFICE_DATA_COUNT);
		assertEquals(1, tracked.getJSONObject("IMAGE_REPLICATION_FAILED").getInt("COUNT"));
		assertEquals(1, tracked.getJSONObject("IMAGE_REPLICATION_FAILED").getInt("SEC:112,IEC:61003"));
	}

	@Test
	public void pxeServerAndHostedPxeMediaAreZippedForTheOffices() throws Exception {
		try (ZipFile server = new ZipFile(new File(System.getProperty("server.home"), "webapps/DesktopCentral/client-data/agent/PXE-Server.zip"))) {
			assertTrue(server.getEntry("bin/osd-tftp.bat") != null);
			assertTrue(new String(server.getInputStream(server.getEntry("conf/OSDeployer/tftpSettings.conf")).readAllBytes()).contains("TFTP_ROOT_DIRECTORY=../../PXE_BOOT/PXE_BOOT/"));
		}
		String tool = "10@@@" + new File(System.getProperty("osd.winpe.tools")).getAbsolutePath() + File.separator;
		String media = "{\"PE_MEDIA_NAME\":\"OfficePXE\",\"PE_TOOL_PATH\":\"" + tool + "\",\"PE_MEDIA_ARCHITECTURE\":2,\"PE_MEDIA_FOR\":\"1\",\"DRIVER_REPOSITORY_ID\":\"\",\"PXEPEMedia\":{\"IS_HOSTED\":true}}";
		OSDTestHost.request("POST", "/peMedias.do?actionToCall=AddMedia&mediaType=PXE&mount=0&Err=0&RO=-1", "AddMedia=" + URLEncoder.encode(media, "UTF-8"));
		assertEquals("The PXE media is hosted.", OSDTestHost.get("/peMedias.do?actionToCall=hostRoPXE&RO=" + chennai));
		File config = new File(OSDImagingUtil.getInstance().getOSDClientDataDir(), "remoteOffice/" + chennai + "/OSDROConfig.json");
		for (int i = 0; i < 50 && !new String(Files.readAllBytes(config.toPath())).contains("OfficePXE"); i++) {
			Thread.sleep(100);
		}
		assertEquals("osdPEMedia/OfficePXE/PXE_BOOT.zip", new JSONObject(new String(Files.readAllBytes(config.toPath()))).getString("PXEMediaZipPath"));
		OSDTestHost.get("/framework/remoteOffice?osdEnabled=true&RO=" + chennai + "&roDetails=" + URLEncoder.encode(roDetails(chennai), "UTF-8"));
		assertEquals("osdPEMedia/OfficePXE/PXE_BOOT.zip", new JSONObject(new String(Files.readAllBytes(config.toPath()))).getString("PXEMediaZipPath"));
		assertTrue(new File(System.getProperty("server.home"), "osdPEMedia/OfficePXE/PXE_BOOT.zip").isFile());
	}

	@Test
	public void driverFoldersAreZippedForTheOfficesByTheZipperProgram() throws Exception {
		File drivers = new File(FOLDER, "drivers/nic");
		drivers.mkdirs();
		Files.write(new File(drivers, "nic.inf").toPath(), "[Version]".getBytes());
		Hashtable<String, Object> folder = new Hashtable<String, Object>();
		folder.put("SHARE_REPOSITORY_ID", 77L);
		folder.put("STORAGE_LOCATION", new File(FOLDER, "drivers").getPath());
		folder.put("DRIVER_LIBRARY_PATH_ID", 7L);
		folder.put("DRIVER_DETAILS_ID", 9L);
		folder.put("DRIVER_LIBRARY_PATH", File.separator + "nic");
		folder.put("SHARE_CREDENTIAL_ID", Long.valueOf(OSDTestHost.labCredential()));
		folder.put("httpRepositoryPath", OSDHttpRepositoryUtil.getInstance().getOSDHttpBaseDir() + File.separator + "DriverReplication");
		new File(folder.get("httpRepositoryPath").toString()).mkdirs();
		ArrayList<Hashtable<String, Object>> folders = new ArrayList<Hashtable<String, Object>>();
		folders.add(folder);
		OSDDriverRemoteRepositoryUtil.getInstance().processDriverPathListForReplication(folders);
		assertEquals("9", DataAccess.get("ZipFileDriverFolderRel", new Criteria(Column.getColumn("ZipFileDriverFolderRel", "SHARE_REPOSITORY_ID"), 77L, 0))
				.getFirstValue("ZipFileDriverFolderRel", "DRIVER_DETAILS_ID").toString());
		try (ZipFile zip = new ZipFile(new File(folder.get("httpRepositoryPath").toString(), "77_7.zip"))) {
			assertTrue(zip.getEntry("nic.inf") != null);
		}
	}
}
