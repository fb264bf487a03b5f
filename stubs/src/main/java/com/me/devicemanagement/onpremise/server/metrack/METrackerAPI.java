// Stand-in for the on-premise usage-tracking base: usage data is not sent anywhere from this host.
package com.me.devicemanagement.onpremise.server.metrack;

import java.util.Properties;

public class METrackerAPI {

	public Properties getInstallationDetails() {
		return new METrackerHandler().getInstallationDetails();
	}

	public void uploadData() {
	}
}
