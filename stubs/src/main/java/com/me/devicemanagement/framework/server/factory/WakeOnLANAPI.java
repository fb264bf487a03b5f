// Stand-in for the desktop-management product's agent Wake-on-LAN relay: no desktop-management agents are reachable
// from this host, so there are no relaying agents and no request is relayed.
package com.me.devicemanagement.framework.server.factory;

import java.util.HashMap;

public class WakeOnLANAPI {

	public HashMap<String, String> getDCAgentDetails() {
		return new HashMap<String, String>();
	}

	public HashMap<String, String> triggerWOLFromDCAgent(Object targets) {
		return new HashMap<String, String>();
	}
}
