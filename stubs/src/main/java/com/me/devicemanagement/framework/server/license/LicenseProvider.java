// Stand-in for the framework's licence provider: always the free edition, unpaid - licence type "F", no purchased
// module properties, endpoint service off. Nothing raises it.
package com.me.devicemanagement.framework.server.license;

import java.util.Properties;

public class LicenseProvider {

	private static final LicenseProvider LICENSE_PROVIDER = new LicenseProvider();
	private final DCLicenseAPI dcLicenseAPI = new DCLicenseAPI();
	private final MDMLicenseAPI mdmLicenseAPI = new MDMLicenseAPI();

	public static LicenseProvider getInstance() {
		return LICENSE_PROVIDER;
	}

	public String getLicenseType() {
		return "F";
	}

	public String getProductType() {
		return "Free";
	}

	public String getProductName() {
		return "OS Deployer";
	}

	public Properties getModuleProperties(String moduleName) {
		return null;
	}

	public boolean isEndpointServiceEnabled() {
		return false;
	}

	public String getNoOfComutersManaged() {
		return String.valueOf(FreeEditionHandler.FREE_MANAGED_COMPUTERS);
	}

	public String getNoOfWorkstationEndpointLicense() {
		return "0";
	}

	public String getPrimaryContact() {
		return "";
	}

	public DCLicenseAPI getDCLicenseAPI() {
		return dcLicenseAPI;
	}

	public MDMLicenseAPI getMDMLicenseAPI() {
		return mdmLicenseAPI;
	}
}
