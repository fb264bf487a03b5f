// Stand-in for the on-premise SyMUtil: this server's name, ports and installation properties come from the host
// settings (osd.server.name, osd.http.port, osd.https.port) and <server.home>/conf/install.conf.
package com.me.devicemanagement.onpremise.server.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

public class SyMUtil {

	private static Properties dcServerInfoCache;

	public static Persistence getPersistence() {
		return com.me.devicemanagement.framework.server.util.SyMUtil.getPersistence();
	}

	public static Object getServerName() {
		return System.getProperty("osd.server.name", "localhost");
	}

	public static Object getWebServerPort() {
		return System.getProperty("osd.http.port", "8020");
	}

	public static Object getSSLPort() {
		return System.getProperty("osd.https.port", "8383");
	}

	public static Object getInstallationDir() {
		return System.getProperty("server.home", ".");
	}

	private static File installConf() {
		return new File(System.getProperty("server.home", "."), "conf" + File.separator + "install.conf");
	}

	private static Properties installProps() {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(installConf())) {
			properties.load(in);
		} catch (Exception e) {
			// no file yet: no properties
		}
		return properties;
	}

	public static String getInstallationProperty(String name) {
		return installProps().getProperty(name);
	}

	public static void writeInstallProps(Properties properties) throws Exception {
		Properties all = installProps();
		all.putAll(properties);
		installConf().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(installConf())) {
			all.store(out, null);
		}
	}

	public static DataObject getDCServerInfoDO() throws Exception {
		return DataAccess.get("DCServerInfo", null);
	}

	public static Object getDCServerInfoFromDB() throws Exception {
		DataObject dataObject = getDCServerInfoDO();
		return dataObject.isEmpty() ? new Properties() : getRowAsProp(dataObject.getFirstRow("DCServerInfo"));
	}

	public static Properties getDCServerInfo() throws Exception {
		if (dcServerInfoCache == null) {
			dcServerInfoCache = (Properties) getDCServerInfoFromDB();
		}
		return dcServerInfoCache;
	}

	public static void addOrUpdateDCServerInfoCache(Object serverInfo) {
		dcServerInfoCache = (Properties) serverInfo;
	}

	public static Properties getRowAsProp(Row row) throws Exception {
		Properties properties = new Properties();
		for (Object column : row.getColumns()) {
			Object value = row.get(column);
			if (value != null) {
				properties.put(column, value);
			}
		}
		return properties;
	}

	public static Object getUserParameter(Long userId, String name) {
		return com.me.devicemanagement.framework.server.util.SyMUtil.getUserParameter(userId, name);
	}

	public static void updateUserParameter(Long userId, String name, String value) throws Exception {
		com.me.devicemanagement.framework.server.util.SyMUtil.updateUserParameter(userId, name, value);
	}

	public static Map<String, Object> jsonToMap(JSONObject json) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (Iterator<String> keys = json.keys(); keys.hasNext();) {
			String key = keys.next();
			map.put(key, json.get(key));
		}
		return map;
	}
}
