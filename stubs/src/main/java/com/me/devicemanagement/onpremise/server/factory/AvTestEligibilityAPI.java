// Stand-in for the on-premise A/V test eligibility: no product experiments run on this host.
package com.me.devicemanagement.onpremise.server.factory;

public class AvTestEligibilityAPI {

	public boolean isEligibleForAvTest() {
		return false;
	}
}
