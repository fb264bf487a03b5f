// Stand-in for the on-premise web-server settings: the host's embedded web server, whose settings live in
// <server.home>/conf/websettings.conf (http.port, ws.port, wss.port, server.ip, osdrepository.loc ...), defaults from
// the host settings (the OSD HTTP repository in the server home's osdrepository folder, served by the host at
// /osdrepository/). The front web server is named nginx, whose stand-in (NginxServerUtils) takes HTTP repository
// locations without a restart.
package com.me.devicemanagement.onpremise.start.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class WebServerUtil {

	public static final Object HTTPD_CONF_OSD_ALIAS_FILE = "conf" + File.separator + "httpd-osd-alias.conf";
	public static final Object HTTPD_CONF_OSD_DIRECTORIES_FILE = "conf" + File.separator + "httpd-osd-directories.conf";
	public static final Object NGINX_CONF_OSD_LOCATIONS_FILE = "conf" + File.separator + "nginx-osd-locations.conf";
	private static Properties settings;

	private static File settingsFile() {
		return new File(System.getProperty("server.home", "."), "conf" + File.separator + "websettings.conf");
	}

	public static synchronized Properties getWebServerSettings() {
		if (settings == null) {
			refreshWebServerSettings();
		}
		return settings;
	}

	public static Properties getWebServerSettings(boolean refresh) {
		if (refresh) {
			refreshWebServerSettings();
		}
		return getWebServerSettings();
	}

	public static synchronized void refreshWebServerSettings() {
		Properties properties = new Properties();
		properties.setProperty("http.port", System.getProperty("osd.http.port", "8020"));
		properties.setProperty("https.port", System.getProperty("osd.https.port", "8383"));
		properties.setProperty("ws.port", System.getProperty("osd.http.port", "8020"));
		properties.setProperty("wss.port", System.getProperty("osd.https.port", "8383"));
		properties.setProperty("server.ip", System.getProperty("osd.server.ip", "127.0.0.1"));
		properties.setProperty("webserver.name", "nginx");
		properties.setProperty("osdrepository.loc", (System.getProperty("server.home", ".") + File.separator + "osdrepository").replace(File.separatorChar, '/'));
		try (InputStream in = new FileInputStream(settingsFile())) {
			properties.load(in);
		} catch (Exception e) {
			// no stored settings yet
		}
		settings = properties;
	}

	public static synchronized void storeProperWebServerSettings(Properties newSettings) throws Exception {
		Properties stored = new Properties();
		try (InputStream in = new FileInputStream(settingsFile())) {
			stored.load(in);
		} catch (Exception e) {
			// no stored settings yet
		}
		stored.putAll(newSettings);
		settingsFile().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(settingsFile())) {
			stored.store(out, null);
		}
	}

	public static int getHttpsPort() {
		return Integer.parseInt(getWebServerSettings().getProperty("https.port"));
	}

	public static String getWebServerName() {
		return getWebServerSettings().getProperty("webserver.name");
	}

	public static boolean hasWriteAccess(String path) {
		File file = new File(path);
		return file.isDirectory() ? file.canWrite() : file.getAbsoluteFile().getParentFile() != null && file.getAbsoluteFile().getParentFile().canWrite();
	}

	/** The repositories of the front web server's locations (NginxServerUtils) whose folders this machine cannot reach, by name. */
	public static String[] getNotReachableOSDPaths() {
		List<String> names = new ArrayList<String>();
		Properties locations = NginxServerUtils.locations();
		for (String name : locations.stringPropertyNames()) {
			if (!new File(locations.getProperty(name)).isDirectory()) {
				names.add(name);
			}
		}
		return names.toArray(new String[0]);
	}
}
