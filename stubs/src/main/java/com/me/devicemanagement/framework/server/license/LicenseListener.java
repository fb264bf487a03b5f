// Stand-in for the framework's LicenseListener.
package com.me.devicemanagement.framework.server.license;

public interface LicenseListener {

	void licenseChanged(LicenseEvent event);
}
