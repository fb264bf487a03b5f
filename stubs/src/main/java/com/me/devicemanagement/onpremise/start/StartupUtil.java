// Stand-in for the on-premise start utilities: reads a properties file (empty when absent); a 64-bit JVM means a
// 64-bit installation.
package com.me.devicemanagement.onpremise.start;

import java.util.Properties;

import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;

public class StartupUtil {

	public static Properties getProperties(String path) {
		return FileAccessUtil.readProperties(path);
	}

	public static boolean isDCProduct64bit() {
		return System.getProperty("os.arch", "").contains("64");
	}
}
