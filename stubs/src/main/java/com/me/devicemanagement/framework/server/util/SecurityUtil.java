// Stand-in for the framework's security parameters (host settings osd.security.<name>).
package com.me.devicemanagement.framework.server.util;

public class SecurityUtil {

	public static Object getSecurityParameter(String name) {
		return System.getProperty("osd.security." + name, "");
	}
}
