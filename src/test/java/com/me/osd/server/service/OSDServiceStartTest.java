package com.me.osd.server.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.me.osd.test.OSDTestHost;

public class OSDServiceStartTest {

	@Test
	public void moduleComesUpWithItsServerInfoAndAgentConfig() throws Exception {
		int port = OSDTestHost.start().getPort();
		DataObject serverInfo = DataAccess.get("OSDServerInfo", (Criteria) null);
		assertEquals("127.0.0.1", serverInfo.getFirstValue("OSDServerInfo", "SERVER_MAC_IPADDR"));
		assertEquals(port, ((Number) serverInfo.getFirstValue("OSDServerInfo", "SERVER_PORT")).intValue());

		File config = new File(System.getProperty("server.home"), "webapps/DesktopCentral/client-data/1/osDeployer/OSDConfig.json");
		JSONObject server = new JSONObject(new String(Files.readAllBytes(config.toPath()))).getJSONObject("OSD").getJSONObject("Server");
		assertTrue(server.toString().contains("127.0.0.1"), server.toString());
	}

	@Test
	public void consoleRequestsReachTheirActionAndItsRoleCheck() throws Exception {
		assertTrue(OSDTestHost.get("/shareRepository.do?actionToCall=checkShareName").contains("selectedTreeElem"));
		System.setProperty("osd.user.roles", "OSD_Imaging_Write");
		try {
			assertTrue(OSDTestHost.get("/osdEventView.do?actionToCall=showOSDEvents").contains("Not authorized"));
		} finally {
			System.clearProperty("osd.user.roles");
		}
	}
}
