// Stand-in for the product's native (JNI) WMI access to remote Windows PCs: a PC of the host's directory description
// answers its Windows directory; any other computer fails with the WMI error that the RPC server is unavailable.
package com.me.osd.winaccess;

import java.util.Hashtable;

import com.me.devicemanagement.framework.server.exception.SyMException;

public class OSDWMIAccessProvider {

	private static final OSDWMIAccessProvider PROVIDER = new OSDWMIAccessProvider();

	public static OSDWMIAccessProvider getInstance() {
		return PROVIDER;
	}

	public Hashtable getWindowsDirectory(boolean isADDomain, String computerName, String domainName, String userName, String password) throws SyMException {
		if (OSDWinAccessProvider.computerFolder(computerName) == null) {
			throw new SyMException(1722, "The RPC server is unavailable: " + computerName, null);
		}
		Hashtable result = new Hashtable();
		result.put("WindowsDirectory", "C:\\Windows");
		return result;
	}
}
