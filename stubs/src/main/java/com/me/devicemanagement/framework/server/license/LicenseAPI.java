// Stand-in for the framework's LicenseAPI marker interface.
package com.me.devicemanagement.framework.server.license;

public interface LicenseAPI {
}
