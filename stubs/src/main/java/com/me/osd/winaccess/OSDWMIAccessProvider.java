// Stand-in for the product's native (JNI) WMI access to remote Windows PCs, which this machine cannot reach:
// every query answers the WMI error that the remote computer is unavailable.
package com.me.osd.winaccess;

import java.util.Hashtable;

public class OSDWMIAccessProvider {

	private static final OSDWMIAccessProvider PROVIDER = new OSDWMIAccessProvider();

	public static OSDWMIAccessProvider getInstance() {
		return PROVIDER;
	}

	public Hashtable getWindowsDirectory(boolean isADDomain, String computerName, String domainName, String userName, String password) {
		Hashtable result = new Hashtable();
		result.put("ERROR_CODE", 1722);
		return result;
	}
}
