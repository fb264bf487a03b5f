// Stand-in for the framework's Windows firewall access on the server: this machine has no Windows firewall, so it is
// never in the way and a port needs no opening.
package com.me.devicemanagement.onpremise.winaccess;

import com.me.devicemanagement.framework.server.exception.SyMException;

public class WinAccessProvider {

	private static final WinAccessProvider PROVIDER = new WinAccessProvider();

	public static WinAccessProvider getInstance() {
		return PROVIDER;
	}

	public boolean isFirewallEnabledInDCServer(int port) throws SyMException {
		return false;
	}

	public boolean openFirewallPort(int port) throws SyMException {
		return true;
	}
}
