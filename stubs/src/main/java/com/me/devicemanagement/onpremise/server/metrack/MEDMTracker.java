// Stand-in for the on-premise usage-tracking interface of a module.
package com.me.devicemanagement.onpremise.server.metrack;

import java.util.Properties;

public interface MEDMTracker {

	Properties getTrackerProperties();
}
