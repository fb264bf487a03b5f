/*
 * Answers OSDLicenseAPI queries for OS deployment by reading licensed limits through
 * OSDLicenseUtil and LicenseProvider and comparing them with deployed machine counts. Limits are
 * strings holding either a number or "unlimited". The limit checks parse the number, and treat
 * "unlimited", null or any exception as not reached. Image queries reuse the machine limit instead
 * of counting images.
 */
package com.me.osd.server.license;

import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.license.OSDLicenseAPI;
import com.me.osd.server.constants.OSDConstants;

import java.util.logging.Logger;

public class OSDLicenseImpl implements OSDLicenseAPI {

  private Logger osdLogger = Logger.getLogger("OSDLogger");

  @Override
  public int getDeployedImagesCount() {
    // Deployed images are not counted, and -1 is returned in every case.
    return -1;
  }

  @Override
  public int getDeployedMachinesCount() {
    return OSDLicenseUtil.getInstance().getDeployedMachinesCount();
  }

  @Override
  public int getDeployedMachinesCount(int machineType) {
    return OSDLicenseUtil.getInstance().getDeployedMachinesCount(machineType);
  }

  @Override
  public String getLicensedDeploymentCount() {
    return OSDLicenseUtil.getInstance().getLicenseDetails("NumberOfDeployments");
  }

  @Override
  public String getLicensedMachineCount() {
    return OSDLicenseUtil.getInstance().getLicenseDetails("NumberOfDeploymentMachines");
  }

  @Override
  public String getLicensedMachineCount(int osType) {
    String limit;
    // When a licence type exists and the endpoint service is on, both OS types share the
    // workstation endpoint limit, and osType is not used.
    if (LicenseProvider.getInstance().getLicenseType() != null && LicenseProvider.getInstance().isEndpointServiceEnabled()) {
      limit = LicenseProvider.getInstance().getNoOfWorkstationEndpointLicense();
    } else {
      // Any osType other than the server status reads the workstation limit.
      String propertyName = osType == OSDConstants.SERVER_OS_STATUS ? "NumberOfServerMachines" : "NumberOfWorkstationMachines";
      limit = OSDLicenseUtil.getInstance().getLicenseDetails(propertyName);
    }
    return limit;
  }

  @Override
  public String getLicensedImagesCount() {
    return OSDLicenseUtil.getInstance().getLicenseDetails("NumberOfImages");
  }

  @Override
  public boolean isDeployedImagesCountReached() {
    // Image counts are not tracked; the machine limit is used instead.
    return isLicenseLimitReachedOrExceeded();
  }

  @Override
  public boolean isDeployedImagesCountExceeded() {
    // Image counts are not tracked; the machine limit is used instead.
    return isLicenseLimitReachedOrExceeded();
  }

  @Override
  public boolean isLicenseLimitReachedOrExceeded() {
    try {
      String limit = getLicensedMachineCount();
      if (limit != null && !limit.equalsIgnoreCase("unlimited")) {

        int deployedMachinesCount = getDeployedMachinesCount();
        int deploymentLimit =  Integer.parseInt(limit);

        // The limit counts as reached when the deployed count is equal or higher; for example,
        // with a limit of 10, 10 deployed gives true and 9 gives false.
        if (deployedMachinesCount < deploymentLimit) {
          return false;
        } else if (deployedMachinesCount == deploymentLimit) {
          return true;
        } else if (deployedMachinesCount > deploymentLimit) {
          return true;
        }
      }
    }
    catch (Exception ex) {
      // A non-numeric limit or a failing count prints the trace and falls through to false.
      ex.printStackTrace();
    }

    return false;
  }

  @Override
  public boolean isLicenseLimitReachedOrExceeded(int osType) {
    int deployedMachinesCount;
    try {
      String limit = getLicensedMachineCount(osType);
      if (limit != null && !limit.equalsIgnoreCase("unlimited")) {

        int allowedOsdLimit = Integer.parseInt(limit);

        boolean isEndpointServiceEnabled = LicenseProvider.getInstance().isEndpointServiceEnabled();

        // With the endpoint service on, the pool is shared: the machines taken by managed
        // computers and devices are subtracted, and the count shared with deployments is added
        // back.
        if (isEndpointServiceEnabled) {
          int managedComputerCount = LicenseProvider.getInstance().getDCLicenseAPI().getManagedComputersCount();
          int managedDeviceCount = LicenseProvider.getInstance().getMDMLicenseAPI().getManagedDeviceCount();
          int osdCommonCount = LicenseProvider.getInstance().getDCLicenseAPI().getUnifiedMCAndImgDeploymentCount();

          // For example, a limit of 100 with 40 computers, 20 devices and 5 shared gives 100 - (40
          // + 20 - 5) = 45; the result can be negative, and any count then reaches it.
          allowedOsdLimit = allowedOsdLimit - (managedComputerCount + managedDeviceCount -osdCommonCount);

          // In the shared-pool case, deployments of all OS types are counted, not only osType.
          deployedMachinesCount = getDeployedMachinesCount();
        } else {
          deployedMachinesCount = getDeployedMachinesCount(osType);
        }


        // For example, 45 allowed and 45 deployed gives true, and 44 deployed gives false.
        if (deployedMachinesCount < allowedOsdLimit) {
          return false;
        } else if (deployedMachinesCount < allowedOsdLimit) {
          return false;
        } else if (deployedMachinesCount >= allowedOsdLimit) {
          return true;
        }
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }

    return false;
  }
}
