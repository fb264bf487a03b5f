// Stand-in for the framework's FileAccessUtil: reads a properties file (empty when absent).
package com.me.devicemanagement.framework.server.fileaccess;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class FileAccessUtil {

	public static Properties readProperties(String path) {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(path)) {
			properties.load(in);
		} catch (Exception e) {
			// no file: no properties
		}
		return properties;
	}
}
