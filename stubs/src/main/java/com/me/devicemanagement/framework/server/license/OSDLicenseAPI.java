// Stand-in for the framework's OSDLicenseAPI: what the framework asks of the OS Deployer licence.
package com.me.devicemanagement.framework.server.license;

public interface OSDLicenseAPI {

	int getDeployedImagesCount();

	int getDeployedMachinesCount();

	int getDeployedMachinesCount(int osType);

	String getLicensedDeploymentCount();

	String getLicensedImagesCount();

	String getLicensedMachineCount();

	String getLicensedMachineCount(int osType);

	boolean isDeployedImagesCountExceeded();

	boolean isDeployedImagesCountReached();

	boolean isLicenseLimitReachedOrExceeded();

	boolean isLicenseLimitReachedOrExceeded(int osType);
}
