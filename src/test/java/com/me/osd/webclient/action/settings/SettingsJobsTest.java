package com.me.osd.webclient.action.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLEncoder;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.me.osd.test.OSDTestHost;

/** The settings jobs of the console, driven as the console drives them. */
public class SettingsJobsTest {

	private static final String SETTINGS = "/osdSettings.do?actionToCall=";
	private static final String MAC_SETTINGS = "/compSettings.do?actionToCall=";

	private static String credential(String json) throws Exception {
		return OSDTestHost.request("POST", SETTINGS + "addOrModifyCredential", "CredentialData=" + URLEncoder.encode(json, "UTF-8"))[1];
	}

	@Test
	public void settingChangesAreSavedAndShown() throws Exception {
		OSDTestHost.get(SETTINGS + "changeOSDSetting&settingType=ENABLE_SECURE_COMM&settingValue=true");
		assertEquals("true", OSDTestHost.get(SETTINGS + "changeAutoDriverCollectionSetting&status=false"));
		assertEquals("false", OSDTestHost.get(SETTINGS + "changeServerIPAddress&serverIPFromUI=300.1.1.1"));
		String page = OSDTestHost.get(SETTINGS + "showOSDSettings");
		assertTrue(page.contains("<th>isSecureCommEnabled</th><td>true</td>"), page);
		assertTrue(page.contains("<th>isAutoDriverCollectionEnabled</th><td>false</td>"), page);
		assertTrue(page.contains("<th>serverIPFromDB</th><td>127.0.0.1</td>"), page);
	}

	@Test
	public void imageCreatorZipHoldsTheConfigurationItWrites() throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + OSDTestHost.start().getPort() + SETTINGS + "downloadImageCreatorZip").openConnection();
		Set<String> entries = new HashSet<String>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(connection.getInputStream().readAllBytes()))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				entries.add(entry.getName().replace('\\', '/'));
			}
		}
		assertTrue(entries.contains("OSDConfig.json") && entries.contains("32bit/OSDAgentSetup.mst") && entries.contains("64bit/OSDAgentSetup.mst"), entries.toString());
	}

	@Test
	public void credentialOfADescribedDomainIsCheckedAgainstItsAccount() throws Exception {
		assertTrue(credential("{\"CREDENTIALNAME\":\"labadmin\",\"USERNAME\":\"administrator\",\"PASSWORD\":\"wrong\",\"CREDENTIALTYPE\":\"AD\",\"DOMAINNAME\":\"OSDLAB\"}")
				.contains("\"isSuccess\":false"));
		JSONObject added = new JSONObject(credential("{\"CREDENTIALNAME\":\"labadmin\",\"USERNAME\":\"OSDLAB\\\\administrator\",\"PASSWORD\":\"Osd@Lab1\",\"CREDENTIALTYPE\":\"AD\",\"DOMAINNAME\":\"OSDLAB\"}"));
		assertTrue(added.getBoolean("isSuccess"), added.toString());
		String details = OSDTestHost.get(SETTINGS + "showCredentialDetails&credential_id=" + added.getString("credentialID"));
		assertTrue(details.contains("<th>SelectedDomain</th><td>OSDLAB</td>") && details.contains("<th>rootAccCred</th><td>false</td>") && details.contains("CREDENTIAL_NAME=labadmin")
				&& details.contains("<th>allDomains</th><td>[OSDLAB") && details.contains("CredName=labadmin"), details);
		assertEquals("labadmin", new JSONObject(OSDTestHost.get(SETTINGS + "updateCredentialsInComputersPage&domainName=OSDLAB")).getString("CREDENTIAL_NAME"));
	}

	@Test
	public void domainsAreListedAndRemovedFromOSD() throws Exception {
		String domains = OSDTestHost.get(SETTINGS + "ListDomains");
		assertTrue(domains.contains("\"domainName\":\"OSDLAB\"") && domains.contains("\"ADDomainName\":\"osdlab.local\""), domains);
		assertTrue(OSDTestHost.get(SETTINGS + "getDomainDetails&domainName=OSDLAB").contains("AD_DOMAIN_NAME=osdlab.local"));
		assertEquals("true", OSDTestHost.get(SETTINGS + "removeDomainFromOSD&domainName=WORKGROUP"));
	}

	@Test
	public void networkBrowserWalksDomainsComputersSharesAndOUs() throws Exception {
		File images = new File(System.getProperty("server.home"), "shares/images");
		images.mkdirs();
		new File(images, "win10.osdi").createNewFile();
		new File(images, "notes.txt").createNewFile();
		String browser = "/osdNetworkBrowser.do?actionToCall=";
		assertTrue(OSDTestHost.get(browser + "getNetworkTree&name=OSDLAB&path=OSDLAB&type=2&index=1").contains("Name=\"\\\\PC02\""));
		assertTrue(OSDTestHost.get(browser + "getNetworkTree&name=%5C%5CPC01&path=%5C%5CPC01&type=3&index=2&browseType=Folder").contains("Name=\"images\""));
		String files = OSDTestHost.get(browser + "getNetworkTree&name=images&path=" + URLEncoder.encode(images.getPath(), "UTF-8") + "&type=4&index=3&fileType=OSDI");
		assertTrue(files.contains("win10.osdi") && !files.contains("notes.txt"), files);
		assertTrue(OSDTestHost.get(browser + "getRootElementOfTree&domainName=OSDLAB").contains("distinguishedName=\"DC=osdlab,DC=local\""));
		assertTrue(OSDTestHost.get(browser + "getTree&distinguishedName=OU%3DEngineering%2CDC%3Dosdlab%2CDC%3Dlocal&index=2&type=6").contains("Name=\"Build\""));
		assertTrue(OSDTestHost.get(browser + "getWGTree&name=WORKGROUP&distinguishedName=WORKGROUP_DOMAIN_DN&index=1&type=100").contains("No computers present"));
	}

	@Test
	public void computerPickersListTheDirectory() throws Exception {
		String pickers = "/computersList.do?actionToCall=";
		assertTrue(OSDTestHost.get(pickers + "showADComputers&isUser=true&domainName=OSDLAB&isADDomain=true&callFor=AddComputer&filterChar=AL").trim().matches("obtainedProperResponse;[-0-9a-f]+,alice;"));
		assertTrue(OSDTestHost.get(pickers + "showWGComputers&isUser=false&wgName=WORKGROUP&isADDomain=false&callFor=AddComputer").contains(";WS01_GUID,WS01;WS02_GUID,WS02;"));
		assertEquals("true", OSDTestHost.get(pickers + "validateManualComputer&manualComputerName=pc02&domainName=OSDLAB"));
		assertEquals("false", OSDTestHost.get(pickers + "validateManualComputer&manualComputerName=PC99&domainName=OSDLAB"));
	}

	@Test
	public void macComputerSettingsAreAddedImportedAndRemoved() throws Exception {
		assertEquals("true", OSDTestHost.get(MAC_SETTINGS + "addMacSetting&macAddress=00-11-22-33-44-55&domainSelect=1&targetName=PC01&serviceTag=ABC123&usersAdded="));
		assertEquals("{\"statusMessage\":\"The computer settings have been added.\"}",
				OSDTestHost.upload(MAC_SETTINGS + "uploadMACNames", "macs.csv", "MAC_ADDRESS,COMPUTER_NAME\n00:AA:BB:CC:DD:01,LAB01\n00:AA:BB:CC:DD:02,LAB02\n"));
		assertTrue(OSDTestHost.upload(MAC_SETTINGS + "uploadMACNames", "bad.csv", "MAC_ADDRESS,COMPUTER_NAME\n00:AA:BB:CC:DD,LAB03\n").contains("is not valid"));
		assertEquals("{\"statusMessage\":\"The computer settings have been added.\"}", OSDTestHost.upload(MAC_SETTINGS + "uploadMACNames", "tags.csv", "MAC_ADDRESS,SERVICE_TAG\n00:AA:BB:CC:DD:04,TAG04\n"));
		Criteria named = new Criteria(Column.getColumn("MACToComputerSettings", "COMPUTER_NAME"), new String[] { "PC01", "LAB01", "LAB02", "LAB03" }, 8);
		Long pc01 = (Long) DataAccess.get("MACToComputerSettings", named.and(new Criteria(Column.getColumn("MACToComputerSettings", "COMPUTER_NAME"), "PC01", 0)))
				.getFirstValue("MACToComputerSettings", "MAC_SETTINGS_ID");
		assertEquals("OSDLAB", DataAccess.get("MacSettingsDomains", new Criteria(Column.getColumn("MacSettingsDomains", "MAC_SETTINGS_ID"), pc01, 0)).getFirstValue("MacSettingsDomains", "DOMAIN_NAME"));
		OSDTestHost.get(MAC_SETTINGS + "removeMACSettings&macSettingsIds=" + pc01 + ",");
		assertEquals(2, DataAccess.get("MACToComputerSettings", named).size("MACToComputerSettings"));
	}

	@Test
	public void localUserAccountsAreAddedOnceAndDeleted() throws Exception {
		String userID = OSDTestHost.get(SETTINGS + "addNewUser&userName=osduser&password=Pass%40123&groupName=Administrators&complexPassword=true");
		assertTrue(OSDTestHost.get(SETTINGS + "addNewUser&userName=OSDUSER&password=x&groupName=Administrators&complexPassword=false").contains("already exists"));
		assertTrue(OSDTestHost.get(SETTINGS + "showAddUser").contains("userName=osduser"));
		assertEquals("true", OSDTestHost.get(SETTINGS + "deleteUser&userID=" + userID));
		assertFalse(OSDTestHost.get(SETTINGS + "showAddUser").contains("userName=osduser"));
	}
}
