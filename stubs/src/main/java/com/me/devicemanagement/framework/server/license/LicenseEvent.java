// Stand-in for the framework's LicenseEvent: a licence change.
package com.me.devicemanagement.framework.server.license;

public class LicenseEvent {
}
