package com.me.osd.server.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.constants.OSDConstants;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;
import org.json.JSONObject;

public class OSDDeploymentUtil {    
     private Logger osdLogger = Logger.getLogger("OSDLogger");
   
    
    public JSONObject getPDDomainOUJSON(Long deploymentID) throws Exception {
        JSONObject pdDomainOUJSON = new JSONObject();
        try {
            DataObject ouDO = getDomainOUDO(deploymentID);
            if (!ouDO.isEmpty()) {
                Iterator<Row> itr = ouDO.getRows("PDDomainOUManagement");
                while (itr.hasNext()) {
                    Row ouRow = itr.next();
                    JSONObject ouJSON = new JSONObject();
                    ouJSON.put("DEPLOYMENT_ID", ouRow.get("DEPLOYMENT_ID"));
                    ouJSON.put("DOMAIN_OU_ID", ouRow.get("DOMAIN_OU_ID"));
                    ouJSON.put("REMARKS", ouRow.get("REMARKS"));
                    ouJSON.put("STATUS", ouRow.get("STATUS"));

                    pdDomainOUJSON.put(ouRow.get("DOMAIN_OU_ID").toString(), ouJSON);
                }
            }
            return pdDomainOUJSON;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception in getPDDomainOUJSON : ", ex);
            throw ex;
        }
    }

    public JSONObject getPDDomainUserChangeJSON(Long deploymentID) throws Exception {
        JSONObject pdUsersChangeJSON = new JSONObject();
        try {
            DataObject domainUserAccDO = getDomainUserAccountsDO(deploymentID);
            if (!domainUserAccDO.isEmpty()) {
                Iterator<Row> itr = domainUserAccDO.getRows("PDDomainUserManagement");
                while (itr.hasNext()) {
                    Row userRow = itr.next();
                    JSONObject userJSON = new JSONObject();
                    userJSON.put("DEPLOYMENT_ID", userRow.get("DEPLOYMENT_ID"));
                    userJSON.put("DOMAIN_USER_ACCOUNT_ID", userRow.get("DOMAIN_USER_ACCOUNT_ID"));
                    userJSON.put("REMARKS", userRow.get("REMARKS"));
                    userJSON.put("STATUS", userRow.get("STATUS"));
                    userJSON.put("IS_DOMAIN_USER", true);

                    pdUsersChangeJSON.put(userRow.get("DOMAIN_USER_ACCOUNT_ID").toString(), userJSON);
                }
            }
            return pdUsersChangeJSON;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception in getPDDomainUserChangeJSON : ", ex);
            throw ex;
        }
    }

    public JSONObject getPDPackageInstallationJSON(Long deploymentID) throws Exception {
        JSONObject pdPackageChangeJSON = new JSONObject();
        try {
            DataObject userAccDO = getPackagesDO(deploymentID);
            if (!userAccDO.isEmpty()) {
                Iterator<Row> itr = userAccDO.getRows("PDPackageManagement");
                while (itr.hasNext()) {
                    Row packageRow = itr.next();
                    JSONObject packageJSON = new JSONObject();
                    packageJSON.put("DEPLOYMENT_ID", packageRow.get("DEPLOYMENT_ID"));
                    packageJSON.put("PACKAGE_MANAGEMENT_ID", packageRow.get("PACKAGE_MANAGEMENT_ID"));
                    packageJSON.put("DEPLOYMENT_PACKAGE_ID", packageRow.get("DEPLOYMENT_PACKAGE_ID"));
                    packageJSON.put("REMARKS", packageRow.get("REMARKS"));
                    packageJSON.put("STATUS", packageRow.get("STATUS"));
                    pdPackageChangeJSON.put(packageRow.get("PACKAGE_MANAGEMENT_ID").toString(), packageJSON);
                }
            }
            return pdPackageChangeJSON;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception while getting usernameChangeJSON : ", ex);
            throw ex;
        }
    }

    public JSONObject getPDDomainChangeJSON(Long deploymentID) throws Exception {
        JSONObject pdDomainChangeJSON = new JSONObject();
        try {
            DataObject domainChangeDO = getDomainChangeDO(deploymentID);
            if (!domainChangeDO.isEmpty()) {
                pdDomainChangeJSON.put("DEPLOYMENT_ID", domainChangeDO.getFirstValue("PDDomainChange", "DEPLOYMENT_ID"));
                pdDomainChangeJSON.put("DOMAIN_CHANGE_ID", domainChangeDO.getFirstValue("PDDomainChange", "DOMAIN_CHANGE_ID"));
                pdDomainChangeJSON.put("REMARKS", domainChangeDO.getFirstValue("PDDomainChange", "REMARKS"));
                pdDomainChangeJSON.put("STATUS", domainChangeDO.getFirstValue("PDDomainChange", "STATUS"));
            }
            return pdDomainChangeJSON;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception while getting domainChangeJSON : ", ex);
            throw ex;
        }
    }

    public JSONObject getPDDriverStatusJSON(Long deploymentID) throws Exception {
        JSONObject pdDriverStatusJSON = new JSONObject();
        try {
            DataObject pdDriverStatusDO = getDriverInstallationInProgressDO(deploymentID);
            if (!pdDriverStatusDO.isEmpty()) {
                pdDriverStatusJSON.put("DEPLOYMENT_ID", pdDriverStatusDO.getFirstValue("PDDriverInProgress", "DEPLOYMENT_ID"));
                pdDriverStatusJSON.put("DRIVER_INPROGRESS_ID", pdDriverStatusDO.getFirstValue("PDDriverInProgress", "DRIVER_INPROGRESS_ID"));
                pdDriverStatusJSON.put("REMARKS", pdDriverStatusDO.getFirstValue("PDDriverInProgress", "REMARKS"));
                pdDriverStatusJSON.put("STATUS", pdDriverStatusDO.getFirstValue("PDDriverInProgress", "STATUS"));
            }
            return pdDriverStatusJSON;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception while getting driverInstallationJSON : ", ex);
            throw ex;
        }
    }

    public List<String> getIDForDriver(Long driverID, int idType) {
        List<String> idList = new ArrayList<>();
        try {
            Criteria criteria = new Criteria(Column.getColumn("AdditionalDriverDetails", "DRIVER_ID"), driverID, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("AdditionalDriverDetails", "ID_TYPE"), idType, QueryConstants.EQUAL));
            DataObject additionalDriverDetailsDO = OSDUtil.getInstance().getPersistence().get("AdditionalDriverDetails", criteria);
            Iterator<Row> additionalDriverDetailsRows = additionalDriverDetailsDO.getRows("AdditionalDriverDetails");
            while (additionalDriverDetailsRows.hasNext()) {
                Row additionalDriverDetailsRow = additionalDriverDetailsRows.next();
                idList.add(additionalDriverDetailsRow.get("ID").toString());
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in getIDForDriver", e);
        }
        return idList;
    }

 public boolean validateUserAccount(String userName, String groupName) throws Exception {
        try {
            Criteria userCriteria = new Criteria(Column.getColumn("DeploymentUsers", "GROUP_NAME"), groupName, QueryConstants.EQUAL, false);
            userCriteria = userCriteria.and(new Criteria(Column.getColumn("DeploymentUsers", "USER_NAME"), userName, QueryConstants.EQUAL, false));
            userCriteria = userCriteria.and(new Criteria(Column.getColumn("DeploymentUsers", "DEPLOYMENT_USER_STATUS"), 1, QueryConstants.EQUAL));
            return getDeploymentUsersDO(userCriteria).isEmpty();
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception in getting User DO : ", ex);
            throw ex;
        }
    }
    
    public boolean isValidTemplate(Long templateID, HttpServletResponse response) throws Exception {
        try {
            DataObject templateDO = getCompleteDeploymentTemplateDO(templateID);
            Long imageID = (Long) templateDO.getFirstValue("DeploymentTemplate", "IMAGE_ID");
            Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, QueryConstants.EQUAL);
            boolean imageAvail = (Boolean) OSDImagingUtil.getInstance().getImageDO(imageCriteria).getFirstValue("ImageDetails", "IS_IMAGE_AVAILABLE");
            if (!imageAvail) {
                JSONObject out = new JSONObject();
                out.put("IS_IMAGE_AVAILABLE", I18N.getMsg("osd.online.IMAGING.IMAGE_PATH_NOT_AVAILABLE", new Object[0]));
                response.getWriter().print(out);
                return false;
            }
            if (!templateDO.containsTable("DriverRepository")) {
                return true;
            }
            Long sharePathID = (Long) templateDO.getFirstValue("DriverRepository", "SHARE_REPOSITORY_ID");
            boolean driverAvail = (Boolean) OSDShareRepository.getInstance().getShareRepositoryDO(sharePathID).getFirstValue("ShareRepository", "IS_SHARE_AVAILABLE");
            if (driverAvail) {
                return true;
            } else {
                JSONObject out = new JSONObject();
                out.put("IS_SHARE_AVAILABLE", I18N.getMsg("osd.repository.driver.DRIVER_NOT_AVAILABLE", new Object[0]));
                response.getWriter().print(out);
                response.getWriter().print(I18N.getMsg("", new Object[0]));
                return false;
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception while validating Template : ", ex);
            throw ex;
        }
    }

    public int getDeployedMACCount(int machineType) throws Exception {
        Criteria deployedMACCrit = new Criteria(Column.getColumn("DeployedMACAddresses", "LIVE_STATUS"), 1, QueryConstants.EQUAL);
        deployedMACCrit = deployedMACCrit.and(Column.getColumn("DeployedMACAddresses", "MACHINE_TYPE"), machineType, QueryConstants.EQUAL);
        return OSDUtil.getInstance().getPersistence().get("DeployedMACAddresses", deployedMACCrit).size("DeployedMACAddresses");
    }
    
    public Long addDeployedMACAddress(String deployedMAC, int status) throws Exception {
        Long macAddrId = 0L;
        try {
            osdLogger.log(Level.INFO, "Going to check and add MAC address : {0}", new Object[]{deployedMAC});
            DataObject deployedMACAddressDO = OSDUtil.getInstance().getPersistence().get("DeployedMACAddresses", new Criteria(Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS"), deployedMAC, QueryConstants.EQUAL, false));
            if (deployedMACAddressDO.isEmpty()) {
                osdLogger.log(Level.INFO, "Adding MAC address : {0}", new Object[]{deployedMAC});
                Row deployedMACAddress = new Row("DeployedMACAddresses");
                deployedMACAddress.set("MAC_ADDRESS", deployedMAC);
                deployedMACAddress.set("LIVE_STATUS", -1);
                deployedMACAddress.set("MACHINE_TYPE", status);
                DataObject dataObject = OSDUtil.getInstance().getPersistence().constructDataObject();
                dataObject.addRow(deployedMACAddress);
                OSDUtil.getInstance().getPersistence().add(dataObject);
                macAddrId = Long.parseLong(dataObject.getFirstValue("DeployedMACAddresses", "MAC_ADDRESS_ID").toString());
                OSDUtil.getInstance().dropCacheValue("DEPLOYED_MACHINES_COUNT");
            } else {
                macAddrId = Long.parseLong(deployedMACAddressDO.getFirstValue("DeployedMACAddresses", "MAC_ADDRESS_ID").toString());
            }
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception in addDeployedMACAddress() : ", e);
            throw e;
        }
        return macAddrId;
    }
     public void retireLicenses(String[] selectedLicenseIds) {
        try {
            for (String licenseId : selectedLicenseIds) {
                Long deployedMAC = Long.parseLong(licenseId);
                retireLicenses(deployedMAC);
            }
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Exception in releaseLicense:", e);
        }
    }

    public void releaseLicenses(String macAddress) throws Exception {
        try {
            Long macAddressId = OSDUtil.getInstance().getMACAddressID(macAddress);
            releaseLicenses(macAddressId);
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Exception in releaseLicense:", e);
        }
    }

    public void releaseLicenses(Long deployedMACId) throws Exception {
        try {
            DataObject dataObject = OSDUtil.getInstance().getDeployedMacAddressDO(new Criteria(Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS_ID"), deployedMACId, QueryConstants.EQUAL));
            if (!dataObject.isEmpty()) {
                Row deployedMACAddress = dataObject.getFirstRow("DeployedMACAddresses");
                if (Integer.parseInt(deployedMACAddress.get("LIVE_STATUS").toString()) != OSDConstants.TARGET_RETIRED_STATUS) {
                    deployedMACAddress.set("LIVE_STATUS", OSDConstants.NON_COMMITTED_TARGETS);
                }
                dataObject.updateRow(deployedMACAddress);
                OSDUtil.getInstance().getPersistence().update(dataObject);
            }
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Exception in releaseLicense:", e);
        }
    }

    public void retireLicenses(Long deployedMACId) throws Exception {
        try {
            DataObject dataObject = OSDUtil.getInstance().getDeployedMacAddressDO(new Criteria(Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS_ID"), deployedMACId, QueryConstants.EQUAL));
            if (!dataObject.isEmpty()) {
                Row deployedMACAddress = dataObject.getFirstRow("DeployedMACAddresses");
                if (Integer.parseInt(deployedMACAddress.get("LIVE_STATUS").toString()) != OSDConstants.TARGET_RETIRED_STATUS) {
                    deployedMACAddress.set("LIVE_STATUS", OSDConstants.TARGET_RETIRED_STATUS);
                }
                dataObject.updateRow(deployedMACAddress);
                OSDUtil.getInstance().getPersistence().update(dataObject);
            }
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Exception in releaseLicense:", e);
        }
    }

    public void updateDeployedMACAddressStatus(String deployedMAC, int status) throws Exception {
        try {
            osdLogger.log(Level.INFO, "Going to check and add MAC address : {0}", new Object[]{deployedMAC});
            DataObject dataObject = OSDUtil.getInstance().getDeployedMacAddressDO(new Criteria(Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS"), deployedMAC, QueryConstants.EQUAL));
            if (!dataObject.isEmpty()) {
                Row deployedMACAddress = dataObject.getFirstRow("DeployedMACAddresses");
                if (Integer.parseInt(deployedMACAddress.get("LIVE_STATUS").toString()) != OSDConstants.TARGET_RETIRED_STATUS) {
                    deployedMACAddress.set("LIVE_STATUS", status);
                }
                dataObject.updateRow(deployedMACAddress);
                OSDUtil.getInstance().getPersistence().update(dataObject);
            }
            if (status == OSDConstants.TARGET_DEPLOYED_STATUS) {
                OSDUtil.getInstance().dropCacheValue("DEPLOYED_MACHINES_COUNT");
            }
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception in addDeployedMACAddress() : ", e);
            throw e;
        }
    }
    public void updatedeployedMacAddress(String deployedMAC, Integer status,Integer machineType) throws Exception {
        try {
            osdLogger.log(Level.INFO, "Going to check and add MAC address : {0}", new Object[]{deployedMAC});
            Long macAddressId = OSDDeploymentUtil.getInstance().addDeployedMACAddress(deployedMAC,status);
            DataObject dataObject = OSDUtil.getInstance().getDeployedMacAddressDO(new Criteria(Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS_ID"), macAddressId, QueryConstants.EQUAL));
            if (!dataObject.isEmpty()) {
                Row deployedMACAddress = dataObject.getFirstRow("DeployedMACAddresses");
                if(status !=null) {
                    deployedMACAddress.set("LIVE_STATUS", status);
                }
                if(machineType !=null) {
                    deployedMACAddress.set("MACHINE_TYPE",machineType);
                }
                dataObject.updateRow(deployedMACAddress);
                OSDUtil.getInstance().getPersistence().update(dataObject);
            }
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception in addDeployedMACAddress() : ", e);
            throw e;
        }
    }
  
    public int getNewTargetsAddedCount(Long nonSavedTaskId) throws Exception {
        int newLicensePendingTarget = 0;
        try {
            SelectQuery nonLicensedTargetsQuery = new SelectQueryImpl(new Table("OSDTaskTargetMachines"));
            nonLicensedTargetsQuery.addJoin(new Join("OSDTaskTargetMachines", "DeployedMACAddresses", new String[]{"MAC_ADDRESS_ID"}, new String[]{"MAC_ADDRESS_ID"}, 1));
            nonLicensedTargetsQuery.addSelectColumn(new Column(null, "*"));
            Criteria committedTargets = new Criteria(Column.getColumn("OSDTaskTargetMachines", "DEPLOYMENT_TASK_ID"), nonSavedTaskId, QueryConstants.EQUAL);
            committedTargets = committedTargets.and(Column.getColumn("DeployedMACAddresses", "LIVE_STATUS"), OSDConstants.NON_COMMITTED_TARGETS, QueryConstants.EQUAL);
            nonLicensedTargetsQuery.setCriteria(committedTargets);
            DataObject targetDO = OSDUtil.getInstance().getPersistence().get(nonLicensedTargetsQuery);
            if (!targetDO.isEmpty()) {
                newLicensePendingTarget = targetDO.size("OSDTaskTargetMachines");
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in addDeployedMACAddress() : ", e);
            throw e;
        }
        return newLicensePendingTarget;
    }

    public boolean spaceEnoughForTaskTargetSet(Long nonSavedTaskId, String macAddress) throws Exception {
        try {
            int requestedOSType = OSDTaskProcessUtil.getInstance().getOSTypeForTask(nonSavedTaskId);
            DataObject deployedMacAddress = OSDUtil.getInstance().checkMACAddressDeployed(macAddress);
            if (deployedMacAddress.isEmpty()) {
                if (!spaceEnoughForTaskTargetSet(nonSavedTaskId, requestedOSType)) {
                    return false;
                }
            } else {
                int existingOSType = Integer.parseInt(deployedMacAddress.getFirstValue("DeployedMACAddresses", "MACHINE_TYPE").toString());
                if (!(existingOSType == requestedOSType) && (!spaceEnoughForTaskTargetSet(nonSavedTaskId, requestedOSType))) {
                    return false;
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in initial spaceEnoughForTaskTargetSet() : ", e);
            return false;
            
        }
        return true;
    }
}
