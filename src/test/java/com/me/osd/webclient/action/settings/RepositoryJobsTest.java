package com.me.osd.webclient.action.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.me.osd.server.scheduler.OSDDriverCollection;
import com.me.osd.server.util.OSDHttpRepositoryUtil;
import com.me.osd.test.OSDTestHost;

/** Image and driver repositories, the driver library, the HTTP repository and packages, as the console drives them. */
public class RepositoryJobsTest {

	private static final File FOLDERS = new File(System.getProperty("java.io.tmpdir"), "osd-repository-test-" + System.nanoTime());
	private static String credentialID;

	@BeforeAll
	public static void credential() throws Exception {
		String json = "{\"CREDENTIALNAME\":\"wgshare\",\"USERNAME\":\"admin\",\"PASSWORD\":\"pw\",\"CREDENTIALTYPE\":\"WG\",\"DOMAINNAME\":\"WORKGROUP\"}";
		credentialID = new JSONObject(OSDTestHost.request("POST", "/osdSettings.do?actionToCall=addOrModifyCredential", "CredentialData=" + URLEncoder.encode(json, "UTF-8"))[1])
				.getString("credentialID");
	}

	private static String folder(String name) {
		File folder = new File(FOLDERS, name);
		folder.mkdirs();
		return folder.getPath();
	}

	@Test
	public void imageRepositoriesAreAddedCheckedAndDeleted() throws Exception {
		String repository = "/shareRepository.do?actionToCall=";
		assertTrue(OSDTestHost.get(repository + "validateshareName&shareName=ADMIN%24").contains("reserved by Windows"));
		String images = folder("images");
		JSONObject added = new JSONObject(OSDTestHost.get(repository + "addShareRepo&shareName=Images&sharePath=" + images + "&credentialId=" + credentialID));
		assertEquals("false", OSDTestHost.get(repository + "validateshareName&shareName=images"));
		assertTrue(OSDTestHost.get(repository + "addShareRepo&shareName=Images2&sharePath=" + images + "&credentialId=" + credentialID).contains("already used by the repository Images"));
		JSONObject details = new JSONObject(OSDTestHost.get(repository + "showImages&repository=" + added.get("Error"))).getJSONObject("ShareRepository");
		assertEquals("Local Office", details.getString("RO"));
		assertTrue(new JSONObject(OSDTestHost.get("/osdSettings.do?actionToCall=getShareFreeSpace&isImageRepo=true&shareID=" + added.get("Error"))).getLong("FREE_SPACE") > 0);
		assertEquals("true", OSDTestHost.get(repository + "deleteRepository&roID=1&deleteImages=false&repositoryID=" + added.get("Error")));
		assertTrue(DataAccess.get("ShareRepository", new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), added.get("Error"), 0)).isEmpty());
	}

	@Test
	public void driverRepositoryScanStoresTheDriversOfItsInfFiles() throws Exception {
		String drivers = folder("drivers");
		new File(drivers, "net").mkdirs();
		Files.write(new File(drivers, "net/e1000.inf").toPath(), ("[Version]\nClass = Net\nProvider = %Intel%\nDriverVer = 06/21/2023,12.19.2.45\n"
				+ "[Manufacturer]\n%Intel% = Intel, NTamd64.10.0\n[Intel.NTamd64.10.0]\n%Desc% = E1000.ndi, PCI\\VEN_8086&DEV_100E ; the NIC\n"
				+ "[Strings]\nIntel = \"Intel Corporation\"\nDesc = \"Intel PRO/1000\"\n").getBytes());
		String repository = "/driverRepository.do?actionToCall=";
		assertEquals("{\"ShareRepository\":true}", OSDTestHost.get(repository + "addDriver&driverName=Drivers&sharePath=" + drivers + "&credentialId=" + credentialID));
		assertTrue(OSDTestHost.get(repository + "addDriver&driverName=Drivers2&sharePath=" + drivers + "&credentialId=" + credentialID).contains("\"ShareRepository\":false"));
		assertTrue(OSDTestHost.get(repository + "listRepositoryFiles&id=" + repositoryID("Drivers")).contains("e1000.inf"));
		assertEquals("true", OSDTestHost.get(repository + "rescanDrivers"));
		DataObject driver = DataAccess.get("DriverLibraryDetails", new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_INF_FILE_NAME"), "e1000.inf", 0));
		assertEquals("Net", driver.getFirstValue("DriverLibraryDetails", "DRIVER_CLASS"));
		assertEquals("Intel Corporation", driver.getFirstValue("DriverLibraryDetails", "DRIVER_PROVIDER"));
		assertFalse(DataAccess.get("HardwareIDList", new Criteria(Column.getColumn("HardwareIDList", "HARDWARE_ID"), "PCI\\VEN_8086&DEV_100E", 0)).isEmpty());
		assertTrue(OSDTestHost.get(repository + "listDrivers&architecture=2").contains("[Drivers, " + drivers + "]"));

		Object repositoryID = repositoryID("Drivers");
		// the scheduled driver collection drops the driver of a removed .inf and adds that of a new one
		File added = new File(drivers, "net/e1001.inf");
		Files.write(added.toPath(), new String(Files.readAllBytes(new File(drivers, "net/e1000.inf").toPath())).replace("DEV_100E", "DEV_100F").getBytes());
		new File(drivers, "net/e1000.inf").delete();
		added.setLastModified(System.currentTimeMillis() + 60000);
		assertEquals("true", OSDTestHost.get("/osdSettings.do?actionToCall=changeAutoDriverCollectionSetting&status=true"));
		new OSDDriverCollection().executeTask(new Properties());
		DataObject mapped = DataAccess.get("HardwareTargetOSMapping", new Criteria(Column.getColumn("HardwareTargetOSMapping", "LIBRARY_ID"), repositoryID, 0));
		assertEquals(DataAccess.get("DriverLibraryDetails", new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_INF_FILE_NAME"), "e1001.inf", 0)).getFirstValue("DriverLibraryDetails", "DRIVER_DETAILS_ID"),
				mapped.getFirstValue("HardwareTargetOSMapping", "DRIVER_DETAILS_ID"));
		assertEquals(1, mapped.size("HardwareTargetOSMapping"));

		assertEquals("true", OSDTestHost.get(repository + "deleteDriverRepository&repositoryID=" + repositoryID));
		assertTrue(DataAccess.get("HardwareTargetOSMapping", new Criteria(Column.getColumn("HardwareTargetOSMapping", "LIBRARY_ID"), repositoryID, 0)).isEmpty());
		assertTrue(DataAccess.get("DriverRepository", new Criteria(Column.getColumn("DriverRepository", "SHARE_REPOSITORY_ID"), repositoryID, 0)).isEmpty());
		assertFalse(OSDTestHost.get(repository + "listDrivers&architecture=2").contains("[Drivers, "));
	}

	private static Object repositoryID(String name) throws Exception {
		return DataAccess.get("ShareRepository", new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_NAME"), name, 0)).getFirstValue("ShareRepository", "SHARE_REPOSITORY_ID");
	}

	@Test
	public void driverLibraryIsConfiguredAndMovedToANewShare() throws Exception {
		String library = "/driverLibrary.do?actionToCall=";
		String first = folder("library1");
		String second = folder("library2");
		assertTrue(OSDTestHost.get(library + "checkShare&shareName=Library1&checkWriteAccess=true&migrate=false&credentialId=" + credentialID + "&sharePath=" + first)
				.contains("The driver library has been changed."));
		assertEquals(first, new JSONObject(OSDTestHost.get(library + "getCurrentLibraryPath")).getString("STORAGE_LOCATION"));
		assertTrue(OSDTestHost.get(library + "checkShare&shareName=Library2&checkWriteAccess=true&migrate=true&credentialId=" + credentialID + "&sharePath=" + second)
				.contains("\"InProgress\""));
		OSDTestHost.get(library + "moveDrivers");
		assertEquals(second, new JSONObject(OSDTestHost.get(library + "getCurrentLibraryPath")).getString("STORAGE_LOCATION"));
		assertTrue(new File(second, "OSDCommonDrivers").isDirectory());
		String third = folder("library3");
		OSDTestHost.get(library + "checkShare&shareName=Library3&checkWriteAccess=true&migrate=false&credentialId=" + credentialID + "&sharePath=" + third);
		String others = OSDTestHost.get(library + "showLibraryDeleteAlert&libraryID=" + repositoryID("Library3"));
		assertTrue(others.contains("STORAGE_LOCATION=" + second + ",") && !others.contains("STORAGE_LOCATION=" + third + ","), others);
	}

	@Test
	public void httpRepositoryMovesWithItsUploads() throws Exception {
		String repository = "/httpRepository.do?actionToCall=";
		File uploads = new File(OSDHttpRepositoryUtil.getInstance().getOSDHttpBaseDir(), "osduploads/Tool");
		uploads.mkdirs();
		Files.write(new File(uploads, "tool.exe").toPath(), "tool".getBytes());
		OSDTestHost.get(repository + "createHTTPRepo&location=" + new File(FOLDERS, "missing/http"));
		assertTrue(OSDTestHost.get(repository + "showHTTPRepository").contains(OSDHttpRepositoryUtil.getInstance().getOSDHttpBaseDir()));
		String moved = folder("http") + File.separator + "OSDHttpRepository";
		OSDTestHost.get(repository + "createHTTPRepo&location=" + folder("http"));
		assertTrue(new File(moved, "osduploads/Tool/tool.exe").isFile());
		assertEquals(moved, OSDHttpRepositoryUtil.getInstance().getOSDHttpBaseDir());
		assertTrue(OSDTestHost.get(repository + "showHttpSaveSettings").contains("<th>RepoChange</th><td>" + moved + "</td>"));
	}

	@Test
	public void packagesAreAddedModifiedAndDeleted() throws Exception {
		String packages = "/osdPackages.do?actionToCall=";
		JSONObject added = new JSONObject(OSDTestHost.upload(packages + "addPackages&PACKAGE_NAME=Notepad&EXECUTION_COMMANDS=setup.msi&packageType=1&removeFiles=", "setup.msi", "msi"));
		assertEquals(1, added.getInt("status"));
		assertEquals("{\"status\":-1}", OSDTestHost.upload(packages + "addPackages&PACKAGE_NAME=..%2Fevil&EXECUTION_COMMANDS=x&packageType=1&removeFiles=", "setup.msi", "msi"));
		assertEquals("true", OSDTestHost.get(packages + "checkPackName&packageName=Notepad"));
		OSDTestHost.upload(packages + "modifyPackages&packageName=Notepad&EXECUTION_COMMANDS=setup.msi+%2Fq&packageType=1&removeFiles=&oldFiles=%5Bsetup.msi%5D&uploadedFilesRevise=setup.msi&packageId="
				+ added.get("packageId"), "readme.txt", "read me");
		String modify = OSDTestHost.get("/packageProcess.do?actionToCall=modifyPackage&packageId=" + added.get("packageId"));
		assertTrue(modify.contains("<th>uploadedFiles</th><td>[readme.txt, setup.msi]</td>") && modify.contains("setup.msi /q"), modify);
		String process = "/packageProcess.do?actionToCall=";
		assertEquals(0, new JSONObject(OSDTestHost.get(process + "deletePackage&checkBoxSelected=true&packageId=" + added.get("packageId"))).getInt("status"));
		assertEquals("false", OSDTestHost.get(process + "isDeleteAlertEnabled"));
		assertFalse(new File(OSDHttpRepositoryUtil.getInstance().getOSDHttpBaseDir(), "1/osduploads/Notepad").exists());
		// a renamed package whose file bears its name keeps the file's address
		Object setupID = new JSONObject(OSDTestHost.upload(packages + "addPackages&PACKAGE_NAME=setup&EXECUTION_COMMANDS=setup.msi&packageType=1&removeFiles=", "setup.msi", "msi")).get("packageId");
		OSDTestHost.upload(packages + "modifyPackages&packageName=Installer&EXECUTION_COMMANDS=setup.msi&packageType=1&removeFiles=&oldFiles=%5Bsetup.msi%5D&uploadedFilesRevise=setup.msi&packageId=" + setupID, "notes.txt", "notes");
		Object url = DataAccess.get("OSDPackageSourceURL", new Criteria(Column.getColumn("OSDPackageSourceURL", "PACKAGE_ID"), setupID, 0)
				.and(new Criteria(Column.getColumn("OSDPackageSourceURL", "URL"), "*setup.msi", QueryConstants.LIKE))).getFirstValue("OSDPackageSourceURL", "URL");
		assertTrue(String.valueOf(url).endsWith("Installer" + File.separator + "setup.msi"), String.valueOf(url));
	}
}
