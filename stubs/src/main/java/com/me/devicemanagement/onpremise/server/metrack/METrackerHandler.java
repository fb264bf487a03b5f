// Stand-in for the on-premise usage-tracking uploader (a service of the maker): nothing leaves this host; the last
// posted data is kept in memory.
package com.me.devicemanagement.onpremise.server.metrack;

import java.util.HashMap;
import java.util.Properties;

public class METrackerHandler {

	static volatile HashMap<String, String> lastPosted;

	public Properties getInstallationDetails() {
		Properties properties = new Properties();
		properties.setProperty("trackingId", METrackerUtil.getMEDCTrackId());
		properties.setProperty("os", System.getProperty("os.name"));
		return properties;
	}

	public void postTrackingData(HashMap<String, String> data) {
		lastPosted = new HashMap<String, String>(data);
	}
}
