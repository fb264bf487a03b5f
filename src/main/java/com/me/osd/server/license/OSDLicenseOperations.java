/*
 * Sorts a deployment task's target machines by how the OS type the task needs compares with the
 * licence type each machine already holds. A machine's licence type comes from a
 * DeployedMACAddresses row with deployed live status, and a machine with no such row is treated as
 * LICENSE_NOT_DEPLOYED. checkLicenseGrading walks the task's target MAC address IDs. It takes a
 * licence from the remaining count for new machines and for desktop-to-server upgrades, records
 * the new type through updateMACType, and returns three lists keyed by request type.
 */
package com.me.osd.server.license;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDTaskConfigUtil;
import com.me.osd.server.util.OSDTaskProcessUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class OSDLicenseOperations {

  /**
   * Lazily created shared instance, assigned only inside the synchronized getInstance.
   */
  private static OSDLicenseOperations osdLicenseOperations = null;
  private Logger osdLogger = Logger.getLogger("OSDLogger");

  public static synchronized OSDLicenseOperations getInstance() {
    if (osdLicenseOperations == null) {
      osdLicenseOperations = new OSDLicenseOperations();
    }
    return osdLicenseOperations;
  }

  /**
   * Only a desktop-to-server change counts as an upgrade.
   */
  public boolean isUpgrading(int assignedLicense, int requestedLicense) {
    if (assignedLicense == OSDConstants.DESKTOP_OS_STATUS && requestedLicense == OSDConstants.SERVER_OS_STATUS) {
      return true;
    } 

    return false;
  }

  public boolean isDowngrading(int assignedLicense, int requestedLicense) {
    if (assignedLicense == OSDConstants.SERVER_OS_STATUS && requestedLicense == OSDConstants.DESKTOP_OS_STATUS) {
      return true;
    }
    return false;
  }

  public boolean matchLicense(int assignedLicense, int requestedLicense){
    if (assignedLicense == requestedLicense) {
      return true;
    }
    return false;
  }

  /**
   * Any pair that is neither an upgrade nor a downgrade, including equal types and not-deployed
   * values, gives "LICENSE_MATCH_REQUEST".
   */
  public String getLicenseRequestResponse(int assignedLicense, int requestedLicense) {
    String licenseResponse = "LICENSE_MATCH_REQUEST";
    if (isUpgrading(assignedLicense, requestedLicense)) {
      licenseResponse =  "LICENSE_UPGRADED_REQUEST";
    } else if (isDowngrading(assignedLicense, requestedLicense)) {
      licenseResponse =  "LICENSE_DOWNGRADE_REQUEST";
    }
    return licenseResponse;
  }

  public int getLicenseType(String macAddress) {
    // An address with no ID found leads to a null ID, which the next method reports as
    // LICENSE_NOT_DEPLOYED.
    Long macAddressId = OSDUtil.getInstance().getMACAddressID(macAddress);

    return getLicenseType(macAddressId);
  }

  public int getLicenseType(Long macAddressId) {
    try {
      if (macAddressId != null) {
        Criteria macCrit = new Criteria(Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS_ID"), macAddressId, QueryConstants.EQUAL);
        // Only rows whose LIVE_STATUS is the deployed status count, so a machine with only other
        // rows reads as not deployed.
        macCrit = macCrit.and(Column.getColumn("DeployedMACAddresses", "LIVE_STATUS"), OSDConstants.TARGET_DEPLOYED_STATUS, QueryConstants.EQUAL);
        DataObject deployedMacDo = OSDUtil.getInstance().getDeployedMacAddressDO(macCrit);

        if (!deployedMacDo.isEmpty()) {
          // The MACHINE_TYPE of the first matching row is the assigned licence type.
          return Integer.parseInt(deployedMacDo.getFirstValue("DeployedMACAddresses", "MACHINE_TYPE").toString());
        }
      }
    }catch (Exception ex) {
      osdLogger.log(Level.SEVERE, "exception in getting license type for mac address id " + macAddressId, ex);
    }

    // This is also returned when the lookup or the parse throws.
    return OSDConstants.LICENSE_NOT_DEPLOYED;
  }

  public String getLicenseRequestResponse(Long macAddressId, Long taskId) {
    int assignedLicense = getLicenseType(macAddressId);
    // The requested type is the OS type the task deploys.
    int requestedLicense = OSDTaskProcessUtil.getInstance().getOSTypeForTask(taskId);

    return getLicenseRequestResponse(assignedLicense, requestedLicense);
  }

  public Hashtable<String, ArrayList<Long>> checkLicenseGrading(Long osdTaskId) {
      ArrayList<Long> downgradeDeployment = new ArrayList<Long>();
      ArrayList<Long> upgradeDeployment = new ArrayList<Long>();
      ArrayList<Long> licenseExceeded = new ArrayList<Long>();

      int osType= OSDTaskProcessUtil.getInstance().getOSTypeForTask(osdTaskId);
      try {

        JSONArray targetJSON = (JSONArray)OSDTaskConfigUtil.getInstance().getTaskTargetJSON(osdTaskId).get("MAC_ADDRESS_ID");
        // A value of -1 means no limit; otherwise the local count drops by one for each licence
        // taken, so later targets see what is left. For example, with 2 left and three new
        // machines, the first two are updated and the third is listed as exceeded.
        int licensesLeft = OSDLicenseUtil.getInstance().getMachineDeploymentLeft(osType);

        for (int i = 0; i < targetJSON.length(); i++) {
          Long macAddrId = targetJSON.getLong(i);
          int assignedLicense = OSDLicenseOperations.getInstance().getLicenseType(macAddrId);
          // Machines that already hold a licence are sorted by request type; a match is neither
          // listed nor charged a licence.
          if (assignedLicense != OSDConstants.LICENSE_NOT_DEPLOYED) {
            String licenseRequestType = OSDLicenseOperations.getInstance().getLicenseRequestResponse(macAddrId, osdTaskId);

            if (licenseRequestType=="LICENSE_DOWNGRADE_REQUEST") {
              // A downgrade is only listed: no licence is taken and the MAC type is not changed
              // here.
              downgradeDeployment.add(macAddrId);
            }

            else if (licenseRequestType=="LICENSE_UPGRADED_REQUEST") {
              if (licensesLeft != -1 && licensesLeft <= 0) {
                licenseExceeded.add(macAddrId);
              } else {
                upgradeDeployment.add(macAddrId);
                // The machine's type is changed to the task's OS type as soon as its licence is
                // taken.
                OSDTaskProcessUtil.getInstance().updateMACType(osType, OSDUtil.getInstance().getMACAddressFromId(macAddrId));
                licensesLeft = (licensesLeft != -1) ? (licensesLeft - 1) : licensesLeft;
              }
            }
          } else {
            // A new machine takes a licence, but when the limit allows it, it goes into none of
            // the returned lists.
            if (licensesLeft != -1 && licensesLeft <= 0) {
              licenseExceeded.add(macAddrId);
            } else {
              OSDTaskProcessUtil.getInstance().updateMACType(osType, OSDUtil.getInstance().getMACAddressFromId(macAddrId));
              licensesLeft = (licensesLeft != -1) ? (licensesLeft - 1) : licensesLeft;
            }
          }
        }
      } catch (Exception ex) {
        // An exception stops the loop, so the returned lists hold only the targets sorted before
        // it.
        osdLogger.log(Level.SEVERE, "exception in checkLicenseGrading", ex);
      }

      // All three keys are always present, even when their lists are empty.
      Hashtable<String, ArrayList<Long>> licenseGrading = new Hashtable<String, ArrayList<Long>>();
      licenseGrading.put("LICENSE_DOWNGRADE_REQUEST", downgradeDeployment);
      licenseGrading.put("LICENSE_UPGRADED_REQUEST", upgradeDeployment);
      licenseGrading.put("LICENSE_LIMIT_EXCEEDED", licenseExceeded);

      return licenseGrading;
  }
}
