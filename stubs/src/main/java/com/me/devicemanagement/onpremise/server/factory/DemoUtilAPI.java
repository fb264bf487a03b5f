// Stand-in for the on-premise demo mode: this host is not a demo server.
package com.me.devicemanagement.onpremise.server.factory;

public class DemoUtilAPI {

	public Object isDemoMode() {
		return false;
	}
}
