package com.me.osd.webclient.action.media;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Properties;
import java.util.zip.ZipFile;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPClient;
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
import com.me.osd.server.scheduler.OSDPXEServiceRestart;
import com.me.osd.server.tftp.TFTPUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.test.OSDTestHost;

/** Boot media: made by the media builder stand-in with their drivers, copied, downloaded and served over TFTP. */
public class MediaJobsTest {

	private static final String MEDIA = "/peMedias.do?actionToCall=";
	private static final File FOLDER = new File(System.getProperty("java.io.tmpdir"), "osd-media-test-" + System.nanoTime());
	private static final String INF = "[Version]\nClass = Net\nProvider = %Acme%\nDriverVer = 01/01/2024,1.0.0.0\n[Manufacturer]\n%Acme% = Acme, NTamd64.10.0\n"
			+ "[Acme.NTamd64.10.0]\n%Desc% = acme.ndi, PCI\\VEN_1234&DEV_000";
	private static String tool;

	@BeforeAll
	public static void toolAndDrivers() throws Exception {
		OSDTestHost.start();
		for (String name : new String[] { "medianic", "mediadisk" }) {
			File driver = new File(FOLDER, "drivers/" + name);
			driver.mkdirs();
			Files.write(new File(driver, name + ".inf").toPath(), (INF + name.length() + "\n[Strings]\nAcme = \"Acme\"\nDesc = \"" + name + "\"\n").getBytes());
			Files.write(new File(driver, name + ".sys").toPath(), name.getBytes());
		}
		OSDTestHost.get("/driverRepository.do?actionToCall=addDriver&driverName=MediaDrivers&sharePath=" + new File(FOLDER, "drivers") + "&credentialId=" + OSDTestHost.labCredential());
		for (int i = 0; i < 100 && driver("mediadisk.inf") == null; i++) {
			Thread.sleep(100);
		}
		tool = new File(System.getProperty("osd.winpe.tools")).getAbsolutePath() + File.separator;
	}

	private static Object driver(String inf) throws Exception {
		return DataAccess.get("DriverLibraryDetails", new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_INF_FILE_NAME"), inf, 0)).getFirstValue("DriverLibraryDetails", "DRIVER_DETAILS_ID");
	}

	/** The console's AddMedia of a medium of the type (PXE, USB, ISO) with the drivers; its answer. */
	private static JSONObject addMedia(String type, String name, String typeDetails, String drivers) throws Exception {
		JSONObject media = new JSONObject().put("PE_MEDIA_NAME", name).put("PE_TOOL_PATH", "10@@@" + tool).put("PE_MEDIA_ARCHITECTURE", 2).put("PE_MEDIA_FOR", "1")
				.put("DRIVER_REPOSITORY_ID", drivers.replaceAll("([^,]+)", "{\"INF_ID\":\"$1\"}")).put(type + "PEMedia", new JSONObject(typeDetails));
		return new JSONObject(OSDTestHost.request("POST", MEDIA + "AddMedia&mediaType=" + type + "&mount=1&Err=0&RO=-1", "AddMedia=" + URLEncoder.encode(media.toString(), "UTF-8"))[1]);
	}

	private static DataObject media(String name) throws Exception {
		return DataAccess.get("PEMediaDetails", new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_NAME"), name, 0));
	}

	private static File folder(String name) {
		return new File(System.getProperty("server.home"), "osdPEMedia/" + name);
	}

	private static byte[] download(String path) throws Exception {
		try (InputStream in = new URL("http://127.0.0.1:" + OSDTestHost.start().getPort() + path).openStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void mediaListDetailsAndQueriesShowTheMedia() throws Exception {
		addMedia("PXE", "ListedPXE", "{\"IS_HOSTED\":false}", driver("medianic.inf").toString());
		Object id = media("ListedPXE").getFirstValue("PEMediaDetails", "PE_MEDIA_ID");
		assertTrue(OSDTestHost.get(MEDIA + "ListMedias").contains("mediaCreated=true"));
		assertTrue(OSDTestHost.get(MEDIA + "showMediaDetails&MEDIA_ID=" + id).contains("<th>REMARKS</th><td>The media has been created.</td>"));
		JSONArray drivers = new JSONArray(OSDTestHost.get(MEDIA + "winpedrivers&drivers=" + driver("medianic.inf")));
		assertEquals(new File(FOLDER, "drivers/medianic").getPath(), drivers.getJSONObject(0).getString("NETWORK_DRIVER_PATH"));
		assertEquals("false", OSDTestHost.get(MEDIA + "hostedStatus&PE_MEDIA_ID=" + id));
		assertEquals("0", OSDTestHost.get(MEDIA + "checkMediaStatus"));
	}

	@Test
	public void mediaAreMadeWithTheirDriversModifiedRecreatedAndDeleted() throws Exception {
		assertTrue(addMedia("ISO", "LabISO", "{\"ISO_FULL_PATH\":\"\"}", driver("medianic.inf").toString()).getBoolean("Message"));
		File iso = new File(folder("LabISO").getPath() + ".iso");
		try (ZipFile content = new ZipFile(iso)) {
			assertTrue(content.getEntry("Drivers/medianic/medianic.sys") != null);
		}
		assertEquals("A media of this name exists already.", addMedia("ISO", "LabISO", "{\"ISO_FULL_PATH\":\"\"}", "").getString("ERROR"));

		Object id = media("LabISO").getFirstValue("PEMediaDetails", "PE_MEDIA_ID");
		assertEquals("{\"Message\":true}", OSDTestHost.get(MEDIA + "ModifyMedia&RO=1&MEDIA_ID=" + id + "&drivers=" + driver("mediadisk.inf")));
		try (ZipFile content = new ZipFile(iso)) {
			assertTrue(content.getEntry("Drivers/mediadisk/mediadisk.sys") != null);
			assertTrue(content.getEntry("Drivers/medianic/medianic.sys") == null);
		}

		DataObject failed = media("LabISO");
		failed.set("PEMediaDetails", "MEDIA_STATUS", 8);
		new Persistence().update(failed);
		assertTrue(iso.delete());
		OSDTestHost.get(MEDIA + "UPDATE_PE_MEDIA&type=3&PE_MEDIA_ID=" + id);
		assertEquals(9, media("LabISO").getFirstValue("PEMediaDetails", "MEDIA_STATUS"));
		assertTrue(iso.isFile());

		assertEquals("The media has been deleted.", OSDTestHost.get(MEDIA + "DeleteMedia&isBulk=false&peMediaID=" + id));
		assertTrue(media("LabISO").isEmpty());
		assertFalse(iso.exists() || folder("LabISO").exists());
	}

	@Test
	public void mediaAreCopiedToAFolderAndDownloaded() throws Exception {
		addMedia("USB", "LabUSB", "{\"FORMAT_DISK\":false}", driver("medianic.inf").toString());
		Object id = media("LabUSB").getFirstValue("PEMediaDetails", "PE_MEDIA_ID");
		File copy = new File(FOLDER, "usb-drive");
		copy.mkdirs();
		assertEquals("The media has been copied.", OSDTestHost.get(MEDIA + "startPECopy&mediaType=USB&formatDisk=true&copyToDir=" + copy + "&peMediaID=" + id));
		assertEquals("medianic", new String(Files.readAllBytes(new File(copy, "Drivers/medianic/medianic.sys").toPath())));
		File zip = new File(FOLDER, "usb.zip");
		Files.write(zip.toPath(), download(MEDIA + "downloadMedia&mediaType=USB&peMediaID=" + id));
		try (ZipFile content = new ZipFile(zip)) {
			assertTrue(content.getEntry("USBCopy.bat") != null && content.getEntry("Drivers/medianic/medianic.sys") != null);
		}

		addMedia("ISO", "CopiedISO", "{\"ISO_FULL_PATH\":\"\"}", "");
		Object isoID = media("CopiedISO").getFirstValue("PEMediaDetails", "PE_MEDIA_ID");
		assertArrayEquals(Files.readAllBytes(new File(folder("CopiedISO").getPath() + ".iso").toPath()), download(MEDIA + "downloadMedia&mediaType=ISO&peMediaID=" + isoID));
		assertEquals("The media could not be copied.", OSDTestHost.get(MEDIA + "startPECopy&mediaType=ISO&copyToDir=" + new File(FOLDER, "missing/iso") + "&peMediaID=" + isoID));
	}

	@Test
	public void hostedPxeMediaIsServedOverTftpByThePxeService() throws Exception {
		addMedia("PXE", "HostedPXE", "{\"IS_HOSTED\":false}", driver("mediadisk.inf").toString());
		Object id = media("HostedPXE").getFirstValue("PEMediaDetails", "PE_MEDIA_ID");
		assertEquals("The PXE media is hosted.", OSDTestHost.get(MEDIA + "hostPXE&RO=-1&peMediaID=" + id));
		assertEquals(new File(folder("HostedPXE"), "PXE_BOOT").getAbsolutePath() + File.separator, TFTPUtil.getInstance().getTFTPRootDirectory());
		String pxe = "/osdSettings.do?actionToCall=stopPXEService&isStop=";
		try {
			OSDTestHost.get(pxe + "false");
			assertEquals("mediadisk", tftpRead("Drivers/mediadisk/mediadisk.sys"));
			new OSDPXEServiceRestart().executeTask(new Properties());
			assertEquals("mediadisk", tftpRead("Drivers/mediadisk/mediadisk.sys"));
		} finally {
			OSDTestHost.get(pxe + "true");
		}
		assertFalse(OSDUtil.getInstance().checkWindowsServiceState("ManageEngine OS Deployer PXE Server"));
	}

	/** A file read from the PXE service on this machine, as a PXE client reads it, once the service answers. */
	private static String tftpRead(String file) throws Exception {
		TFTPClient client = new TFTPClient();
		client.setDefaultTimeout(java.time.Duration.ofSeconds(1));
		client.open();
		try {
			for (int attempt = 0;; attempt++) {
				ByteArrayOutputStream content = new ByteArrayOutputStream();
				try {
					client.receiveFile(file, TFTP.BINARY_MODE, content, "127.0.0.1", TFTPUtil.getInstance().getTFTPPort());
					return content.toString();
				} catch (Exception e) {
					if (attempt == 20) {
						throw e;
					}
				}
			}
		} finally {
			client.close();
		}
	}

	@Test
	public void winPEToolPathIsCheckedAndNoToolDownloadLeavesThisMachine() throws Exception {
		assertEquals("true", OSDTestHost.get(MEDIA + "checkPEPath&path=" + URLEncoder.encode(tool, "UTF-8")));
		assertEquals("false", OSDTestHost.get(MEDIA + "checkPEPath&path=" + FOLDER));
		String download = MEDIA + "startToolDownload&isDefaultInstall=false&isDefaultDownload=true&deleteDownload=true&installPath=" + FOLDER + "&downloadPath=" + new File(FOLDER, "adk");
		assertEquals("This WinPE tool version is installed already.", new JSONObject(OSDTestHost.get(download + "&toolVersion=10")).getString("VERSION_ERR"));
		assertTrue(new JSONObject(OSDTestHost.get(download + "&toolVersion=5")).getString("TOOL_ERR").startsWith("No download leaves this machine"));
		// a download that was started (its row at status 2) is stopped: the ADK installer never ran here
		DataObject started = new Persistence().constructDataObject();
		Row downloadRow = new Row("PEToolInstallationDetails");
		downloadRow.set("PE_TOOL_STATUS", 2);
		downloadRow.set("PROCESS_ID", 0L);
		downloadRow.set("PE_TOOL_DOWNLOAD_PATH", new File(FOLDER, "adk").getPath());
		started.addRow(downloadRow);
		new Persistence().add(started);
		assertEquals("false", OSDTestHost.get(MEDIA + "stopToolDownload"));
		assertEquals(0, DataAccess.get("PEToolInstallationDetails", new Criteria(Column.getColumn("PEToolInstallationDetails", "PE_TOOL_ID"), downloadRow.get("PE_TOOL_ID"), 0))
				.getFirstValue("PEToolInstallationDetails", "PE_TOOL_STATUS"));
	}
}
