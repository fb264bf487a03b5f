// Stand-in for the on-premise usage-tracking uploader (a service of the maker): it collects the data of each tracker
// it is given (the tracker's getTrackerProperties, under the tracker's input name; the framework's own trackers are
// not on this host) and logs it; nothing leaves this host. As the framework's scheduled upload it asks each module's
// tracker (METrackerAPI, registered by the start from the module configuration) to upload its data.
package com.me.devicemanagement.onpremise.server.metrack;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

public class METrackerHandler implements SchedulerExecutionInterface {

	private static final List<String> MODULE_TRACKERS = new CopyOnWriteArrayList<String>();

	public static void registerTracker(String className) {
		MODULE_TRACKERS.add(className);
	}

	public void executeTask(Properties properties) {
		for (String tracker : MODULE_TRACKERS) {
			try {
				((METrackerAPI) Class.forName(tracker).getDeclaredConstructor().newInstance()).uploadData();
			} catch (Exception e) {
				Logger.getLogger("OSDLogger").log(Level.WARNING, "Usage data of " + tracker + " not collected", e);
			}
		}
	}

	public Properties getInstallationDetails() {
		Properties properties = new Properties();
		properties.setProperty("trackingId", METrackerUtil.getMEDCTrackId());
		properties.setProperty("os", System.getProperty("os.name"));
		return properties;
	}

	public void postTrackingData(HashMap<String, String> data) {
		HashMap<String, Properties> collected = new HashMap<String, Properties>();
		for (Map.Entry<String, String> tracker : data.entrySet()) {
			try {
				Object instance = Class.forName(tracker.getKey()).getDeclaredConstructor().newInstance();
				collected.put(tracker.getValue(), (Properties) instance.getClass().getMethod("getTrackerProperties").invoke(instance));
			} catch (ClassNotFoundException e) {
				// a tracker of the framework itself
			} catch (Exception e) {
				throw new IllegalStateException("Tracker " + tracker.getKey() + " failed", e);
			}
		}
		Logger.getLogger("OSDLogger").log(Level.INFO, "Usage data collected (not sent) : {0}", collected);
	}
}
