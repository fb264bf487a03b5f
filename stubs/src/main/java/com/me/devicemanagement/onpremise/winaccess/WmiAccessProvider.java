// Stand-in for the framework's WMI query of the server's own OS: answered from the JVM's view of this machine.
package com.me.devicemanagement.onpremise.winaccess;

import java.util.Hashtable;

public class WmiAccessProvider {

	private static final WmiAccessProvider PROVIDER = new WmiAccessProvider();

	public static WmiAccessProvider getInstance() {
		return PROVIDER;
	}

	public Hashtable getOSDetails() {
		Hashtable details = new Hashtable();
		details.put("OS_NAME", System.getProperty("os.name"));
		details.put("OS_VERSION", System.getProperty("os.version"));
		details.put("OS_ARCHITECTURE", System.getProperty("os.arch"));
		return details;
	}
}
