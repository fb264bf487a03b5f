// Stand-in for the on-premise nginx control: there is no nginx here; the HTTP repository locations added at run time
// are kept in conf/nginx-dynamic-locations.properties under server.home (the host's web server serves each from its
// folder), and a reload has nothing to restart.
package com.me.devicemanagement.onpremise.start.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

public class NginxServerUtils {

	private static File locationsFile() {
		return new File(System.getProperty("server.home", "."), "conf" + File.separator + "nginx-dynamic-locations.properties");
	}

	static Properties locations() {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(locationsFile())) {
			properties.load(in);
		} catch (Exception e) {
			// none yet
		}
		return properties;
	}

	private static void store(Properties properties) throws Exception {
		locationsFile().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(locationsFile())) {
			properties.store(out, null);
		}
	}

	public static void addHTTPRepositoriesDynamically(Hashtable repositories) throws Exception {
		Properties properties = locations();
		for (Object entry : repositories.entrySet()) {
			properties.setProperty(String.valueOf(((Map.Entry) entry).getKey()), String.valueOf(((Map.Entry) entry).getValue()));
		}
		store(properties);
	}

	public static void removeHTTPRepositoriesDynamically(String[] names) throws Exception {
		Properties properties = locations();
		for (String name : names) {
			properties.remove(name);
		}
		store(properties);
	}

	public static void reloadNginxServer() {
	}

	/** The folder of a location added at run time, which the host's web server serves as /NAME/; null if none. */
	public static String getLocation(String name) {
		return locations().getProperty(name);
	}
}
