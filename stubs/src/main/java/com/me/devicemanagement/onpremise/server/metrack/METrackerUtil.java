// Stand-in for the on-premise tracking id: host setting osd.trackid.
package com.me.devicemanagement.onpremise.server.metrack;

public class METrackerUtil {

	public static String getMEDCTrackId() {
		return System.getProperty("osd.trackid", "");
	}
}
