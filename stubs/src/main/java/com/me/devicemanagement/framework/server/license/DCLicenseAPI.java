// Stand-in for the desktop-management product's licence API: counts its managed computers from the database.
package com.me.devicemanagement.framework.server.license;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;

public class DCLicenseAPI {

	public int getManagedComputersCount() {
		try {
			return DataAccess.get("ManagedComputer", null).size("ManagedComputer");
		} catch (Exception e) {
			return 0;
		}
	}

	public int getUnifiedMCAndImgDeploymentCount() {
		return getManagedComputersCount();
	}

	public boolean isManagedMacAddress(String macAddress, Long customerId) {
		try {
			return !DataAccess.get("Resource", new Criteria(Column.getColumn("Resource", "MAC_ADDRESS"), macAddress, 0, false)).isEmpty();
		} catch (Exception e) {
			return false;
		}
	}
}
