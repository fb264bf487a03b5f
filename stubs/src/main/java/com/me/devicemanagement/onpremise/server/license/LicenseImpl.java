// Stand-in for the on-premise LicenseImpl: base of the product's licence implementation.
package com.me.devicemanagement.onpremise.server.license;

import com.me.devicemanagement.framework.server.license.LicenseAPI;

public class LicenseImpl implements LicenseAPI {

	public boolean isFreeEditionForwardRequired() {
		return false;
	}
}
