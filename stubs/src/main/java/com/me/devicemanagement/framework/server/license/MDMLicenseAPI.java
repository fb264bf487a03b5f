// Stand-in for the mobile-device product's licence API: no mobile devices are managed here.
package com.me.devicemanagement.framework.server.license;

public class MDMLicenseAPI {

	public int getManagedDeviceCount() {
		return 0;
	}
}
