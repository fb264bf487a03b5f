package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.admin.DomainHandler;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.osd.server.constants.OSDConstants;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class OSDDeploymentUtil {
    
    private Logger osdLogger = Logger.getLogger("OSDLogger");
    
    public JSONObject getNetworkPreferenceForTaskTemplate(final Long osdTaskId) throws Exception {
        try {
            JSONObject networkPreferenceObj = new JSONObject();
            JSONObject taskSettingsJSON = OSDTaskConfigUtil.getInstance().getOSDTaskSettingsJson(osdTaskId);
            if (taskSettingsJSON.length() > 0) {
                int broadCastValue = Integer.parseInt(taskSettingsJSON.get("BROADCAST").toString());
                String transferMode = (broadCastValue == 1) ? "unicast" : ((broadCastValue == 2) ? "multicast" : "share");
                networkPreferenceObj.put("TRANSFER_MODE", (Object)transferMode);
                networkPreferenceObj.put("BANDWIDTH", taskSettingsJSON.get("BROADCAST"));
                if (broadCastValue == 2) {
                    networkPreferenceObj.put("IP_ADDRESS", (Object)OSDTaskProcessUtil.getInstance().getMulticastIP(osdTaskId));
                    networkPreferenceObj.put("PORT_NUMBER", 20001);
                    networkPreferenceObj.put("TOPIC_FILTER", (Object)"osd-");
                    networkPreferenceObj.put("TRANSFER_RATE", 200000);
                }
            }
            else {
                networkPreferenceObj = this.getNetworkPreferenceForTemplate();
            }
            return networkPreferenceObj;
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in getNetworkPreferenceForTemplate", e);
            throw e;
        }
    }
    
    public JSONObject getImageSettingsForImage(final DataObject imageDO) throws Exception {
        try {
            final String protection = "";
            String compression = I18N.getMsg("osd.common.MEDIUM", new Object[0]);
            String cpuPriority = I18N.getMsg("osd.common.NORMAL", new Object[0]);
            if (imageDO.containsTable("OSImagingAttributes")) {
                final Row imageSettingsRow = imageDO.getRow("OSImagingAttributes");
                final int compressionType = (int)imageSettingsRow.get("COMPRESSION_TYPE");
                if (compressionType == 1) {
                    compression = I18N.getMsg("osd.common.LOW", new Object[0]);
                }
                else if (compressionType == 2) {
                    compression = I18N.getMsg("osd.common.MEDIUM", new Object[0]);
                }
                else if (compressionType == 3) {
                    compression = I18N.getMsg("osd.common.HIGH", new Object[0]);
                }
                final int cpuPriorityType = (int)imageSettingsRow.get("CPU_PRIORITY");
                if (cpuPriorityType == 1) {
                    cpuPriority = I18N.getMsg("osd.common.LOW", new Object[0]);
                }
                else if (cpuPriorityType == 2) {
                    cpuPriority = I18N.getMsg("osd.common.NORMAL", new Object[0]);
                }
                else if (cpuPriorityType == 3) {
                    cpuPriority = I18N.getMsg("osd.common.HIGH", new Object[0]);
                }
            }
            final JSONObject imageSettingsObj = new JSONObject();
            imageSettingsObj.put("IMAGE_PASSWORD", (Object)protection);
            imageSettingsObj.put("IMAGE_COMPRESSION", (Object)compression);
            imageSettingsObj.put("IMAGE_CPU_PRIORITY", (Object)cpuPriority);
            return imageSettingsObj;
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in getImageSettingsForImage", e);
            throw e;
        }
    }
    
    public JSONObject getPostDeploymentSettingsForTemplate(final Long templateID, final DataObject imageDO) throws Exception {
        try {
            final DataObject postDeploymentDO = this.getPostDeploymentDO(templateID);
            final int machineAction = (int)postDeploymentDO.getFirstValue("PostDeploymentActions", "MACHINE_ACTION");
            final int generateSID = Integer.parseInt(postDeploymentDO.getFirstValue("PostDeploymentActions", "SID_ACTION").toString());
            final String sid = postDeploymentDO.getFirstValue("PostDeploymentActions", "SET_SID").toString();
            final int computerSettingOverride = Integer.parseInt(postDeploymentDO.getFirstValue("PostDeploymentActions", "COMPUTER_SETTING_OVERRIDE").toString());
            Boolean postDeploymentExists = false;
            JSONObject postDeploymentSettingsObj = new JSONObject();
            if (machineAction == 1) {
                postDeploymentSettingsObj.put("AFTER_DEPLOYMENT", (Object)OSDConstants.LONG_TWO);
            }
            else if (machineAction == 2) {
                postDeploymentSettingsObj.put("AFTER_DEPLOYMENT", (Object)OSDConstants.LONG_ONE);
            }
            postDeploymentSettingsObj.put("COMP_SETTING_OVERRIDE", (Object)computerSettingOverride);
            postDeploymentSettingsObj.put("SecurityAttributes", (Object)this.getSecurityAttributesForTemplate(generateSID, sid));
            if (postDeploymentDO.containsTable("TargetComputerDetails")) {
                postDeploymentExists = true;
                postDeploymentSettingsObj.put("MachineSettings", (Object)this.getMachineSettingsForTemplate(postDeploymentDO, imageDO, (String)null));
            }
            if (postDeploymentDO.containsTable("DomainOU")) {
                postDeploymentExists = true;
                postDeploymentSettingsObj.put("DomainOU", (Object)this.getOUDetailsForTemplate(postDeploymentDO));
            }
            if (postDeploymentDO.containsTable("DeploymentUsers") || postDeploymentDO.containsTable("DomainUserAccounts")) {
                postDeploymentExists = true;
                postDeploymentSettingsObj.put("UserAccounts", (Object)this.getUserAccountsForTemplate(postDeploymentDO));
            }
            if (postDeploymentDO.containsTable("DeploymentDrivers")) {
                postDeploymentExists = true;
                postDeploymentSettingsObj.put("DriverSettings", (Object)this.getDriverSettingsForTemplate(postDeploymentDO));
            }
            if (postDeploymentDO.containsTable("PackageToTemplateMapping")) {
                postDeploymentExists = true;
                postDeploymentSettingsObj.put("OSDPackages", (Object)this.getPackagesForTemplate(postDeploymentDO, -1));
            }
            final DataObject deploymentPartitionDO = this.getDeploymentPartitionsDO(templateID);
            if (deploymentPartitionDO.getRow("ImagePartitions", new Criteria(Column.getColumn("ImagePartitions", "PARTITION_TYPE"), (Object)1, 0)) != null && postDeploymentExists) {
                postDeploymentSettingsObj.put("DO_POST_DEPLOYMENT", true);
            }
            else {
                postDeploymentSettingsObj.put("DO_POST_DEPLOYMENT", false);
            }
            postDeploymentSettingsObj.put("SATA_REGISTRY_MODE", postDeploymentDO.getFirstValue("PostDeploymentActions", "SATA_REGISTRY_MODE"));
            postDeploymentSettingsObj.put("FIRMWARE_UPDATION_MODE", postDeploymentDO.getFirstValue("PostDeploymentActions", "FIRMWARE_UPDATION_MODE"));
            postDeploymentSettingsObj.put("DELETE_OLD_USERS", (Object)this.deleteExistingUserAccounts(templateID));
            return postDeploymentSettingsObj;
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in getPostDeploymentSettingsForTemplate", e);
            throw e;
        }
    }
    
    public boolean deleteExistingUserAccounts(final Long templateID) {
        try {
            final DataObject templateDetailsDO = OSDUtil.getInstance().getPersistence().get("DeploymentTemplate", new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), (Object)templateID, 0));
            return Boolean.parseBoolean(templateDetailsDO.getFirstValue("DeploymentTemplate", "DELETE_EXISITING_USERS").toString());
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in deleteExistingUserAccounts", e);
            return false;
        }
    }
    
    public JSONObject getSecurityAttributesForTemplate(final int generateSID, final String sid) throws Exception {
        try {
            final JSONObject securityAttributesObj = new JSONObject();
            securityAttributesObj.put("SID_REQUEST", generateSID);
            securityAttributesObj.put("SID", (Object)sid);
            return securityAttributesObj;
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in getSecurityAttributesForTemplate", e);
            throw e;
        }
    }
    
    public JSONObject getMachineSettingsForTemplate(final DataObject postDeploymentDO, final DataObject imageDO, final String domainName) throws Exception {
        try {
            String computerName = "";
            Long domainID = -1L;
            if (domainName == null) {
                final Row machineSettingsRow = postDeploymentDO.getFirstRow("TargetComputerDetails");
                computerName = machineSettingsRow.get("SET_COMPUTER_NAME").toString();
                domainID = (Long)machineSettingsRow.get("SET_DOMAIN_ID");
            }
            else {
                final Properties domainProps = DomainHandler.getInstance().getDomainInfo(domainName);
                if (!domainProps.isEmpty()) {
                    domainID = Long.parseLong(domainProps.get("RESOURCE_ID").toString());
                }
            }
            final JSONObject machineSettingsObj = new JSONObject();
            final String oldDomainName = imageDO.getFirstValue("OSDResource", "COMPUTER_DOMAIN_NAME").toString();
            final Properties oldDomainProps = DomainHandler.getInstance().getDomainInfo(oldDomainName);
            if (oldDomainProps != null) {
                machineSettingsObj.put("OLD_DOMAIN_NETBIOS_NAME", (Object)oldDomainProps.getProperty("DOMAIN_NETBIOS_NAME"));
                machineSettingsObj.put("OLD_IS_AD_DOMAIN", oldDomainProps.get("IS_AD_DOMAIN"));
                if (!oldDomainProps.getProperty("AD_DOMAIN_NAME").equalsIgnoreCase("--")) {
                    machineSettingsObj.put("OLD_DOMAIN_NAME", (Object)oldDomainProps.getProperty("AD_DOMAIN_NAME"));
                }
                else {
                    machineSettingsObj.put("OLD_DOMAIN_NAME", (Object)"");
                }
                if (!oldDomainProps.getProperty("DC_NAME").equalsIgnoreCase("--")) {
                    machineSettingsObj.put("OLD_DC_NAME", (Object)oldDomainProps.getProperty("DC_NAME"));
                }
                else {
                    machineSettingsObj.put("OLD_DC_NAME", (Object)"");
                }
                machineSettingsObj.put("OLD_ADMIN_NAME", (Object)oldDomainProps.getProperty("USER_NAME"));
                machineSettingsObj.put("OLD_PASSWORD", (Object)ApiFactoryProvider.getCryptoAPI().encrypt(oldDomainProps.getProperty("PASSWORD"), 8));
            }
            else {
                machineSettingsObj.put("OLD_DOMAIN_NETBIOS_NAME", (Object)oldDomainName);
                machineSettingsObj.put("OLD_IS_AD_DOMAIN", false);
                machineSettingsObj.put("OLD_DOMAIN_NAME", (Object)oldDomainName);
                machineSettingsObj.put("OLD_DC_NAME", (Object)"");
                machineSettingsObj.put("OLD_ADMIN_NAME", (Object)"");
                machineSettingsObj.put("OLD_PASSWORD", (Object)"");
            }
            machineSettingsObj.put("ENC_TYPE", 8);
            if (!computerName.equalsIgnoreCase("--") && domainName == null) {
                machineSettingsObj.put("COMPUTER_NAME", (Object)computerName);
                machineSettingsObj.put("COMPUTER_NETBIOS_NAME", (Object)computerName);
            }
            if (domainID != -1L) {
                final Properties domainProps = DomainHandler.getInstance().getDomainInfo(domainID);
                machineSettingsObj.put("DOMAIN_NETBIOS_NAME", (Object)domainProps.getProperty("DOMAIN_NETBIOS_NAME"));
                machineSettingsObj.put("IS_AD_DOMAIN", domainProps.get("IS_AD_DOMAIN"));
                if (!domainProps.getProperty("AD_DOMAIN_NAME").equalsIgnoreCase("--")) {
                    machineSettingsObj.put("DOMAIN_NAME", (Object)domainProps.getProperty("AD_DOMAIN_NAME"));
                }
                else {
                    machineSettingsObj.put("DOMAIN_NAME", (Object)"");
                }
                String dcName = "";
                String dnsServerIP = "";
                if (!domainProps.getProperty("DC_NAME").equalsIgnoreCase("--")) {
                    dcName = domainProps.getProperty("DC_NAME");
                    try {
                        dnsServerIP = InetAddress.getByName(dcName).getHostAddress();
                    }
                    catch (UnknownHostException e) {
                        this.osdLogger.log(Level.WARNING, "Unable to reach DomainController...", e);
                        dnsServerIP = "";
                    }
                }
                machineSettingsObj.put("DC_NAME", (Object)dcName);
                machineSettingsObj.put("DNS_SERVER_IP", (Object)dnsServerIP);
                if (postDeploymentDO != null && postDeploymentDO.containsTable("Credential")) {
                    machineSettingsObj.put("ADMIN_NAME", postDeploymentDO.getFirstValue("Credential", "CRD_USERNAME"));
                    machineSettingsObj.put("PASSWORD", postDeploymentDO.getFirstValue("Credential", "CRD_PASSWORD"));
                }
                else {
                    machineSettingsObj.put("ADMIN_NAME", (Object)domainProps.getProperty("USER_NAME"));
                    machineSettingsObj.put("PASSWORD", (Object)ApiFactoryProvider.getCryptoAPI().encrypt(domainProps.getProperty("PASSWORD"), 8));
                }
                if (postDeploymentDO != null && domainName == null && postDeploymentDO.containsTable("DomainOU")) {
                    final String ou = postDeploymentDO.getFirstValue("DomainOU", "OU_DISTINGUISHED_NAME").toString();
                    machineSettingsObj.put("DOMAIN_OU_INFO", (Object)ou);
                }
            }
            return machineSettingsObj;
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in getMachineSettingsForTemplate", e);
            throw e;
        }
    }
    
    public JSONArray getOUDetailsForTemplate(final DataObject postDeploymentDO) throws Exception {
        try {
            final JSONArray ouArray = new JSONArray();
            final Iterator<Row> ouIte = postDeploymentDO.getRows("DomainOU");
            while (ouIte.hasNext()) {
                final Row ouRow = ouIte.next();
                final JSONObject ouObj = new JSONObject();
                final JSONObject ouDetailsObj = new JSONObject();
                ouDetailsObj.put("DOMAIN_OU_ID", (Object)ouRow.get("DOMAIN_OU_ID").toString());
                ouDetailsObj.put("OU_LABEL_NAME", (Object)ouRow.get("OU_LABEL_NAME").toString());
                ouObj.put("OU", (Object)ouDetailsObj);
                ouArray.put((Object)ouObj);
            }
            return ouArray;
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in getOUDetailsForTemplate", e);
            throw e;
        }
    }
    
    public JSONArray getUserAccountsForTemplate(final DataObject postDeploymentDO) throws Exception {
        try {
            final JSONArray usersArray = new JSONArray();
            Iterator<Row> usersIte = postDeploymentDO.getRows("DeploymentUsers");
            while (usersIte.hasNext()) {
                final Row userRow = usersIte.next();
                final JSONObject userAccountObj = new JSONObject();
                final JSONObject userObj = new JSONObject();
                userObj.put("DEPLOYMENT_USER_ID", (Object)userRow.get("DEPLOYMENT_USER_ID").toString());
                userObj.put("USER_NAME", (Object)userRow.get("USER_NAME").toString());
                userObj.put("PASSWORD", (Object)ApiFactoryProvider.getCryptoAPI().encrypt(userRow.get("PASSWORD").toString(), 8));
                userObj.put("GROUP_NAME", (Object)userRow.get("GROUP_NAME").toString());
                userObj.put("ENC_TYPE", 8);
                userObj.put("IS_DOMAIN_USER", false);
                userAccountObj.put("UserAccount", (Object)userObj);
                usersArray.put((Object)userAccountObj);
            }
            usersIte = postDeploymentDO.getRows("DomainUserAccounts");
            while (usersIte.hasNext()) {
                final Row userRow = usersIte.next();
                final JSONObject userAccountObj = new JSONObject();
                final JSONObject userObj = new JSONObject();
                userObj.put("DEPLOYMENT_USER_ID", (Object)userRow.get("DOMAIN_USER_ACCOUNT_ID").toString());
                userObj.put("USER_NAME", (Object)userRow.get("USER_ACCOUNT_NAME").toString());
                userObj.put("PASSWORD", (Object)ApiFactoryProvider.getCryptoAPI().encrypt("", 8));
                userObj.put("GROUP_NAME", (Object)userRow.get("USER_ACCOUNT_GROUP_NAME").toString());
                userObj.put("DOMAIN_NAME", (Object)userRow.get("DOMAIN_NAME").toString());
                userObj.put("DOMAIN_DNS_NAME", (Object)userRow.get("DOMAIN_DNS_NAME").toString());
                userObj.put("IS_DOMAIN_USER", true);
                userObj.put("ENC_TYPE", 8);
                userAccountObj.put("UserAccount", (Object)userObj);
                usersArray.put((Object)userAccountObj);
            }
            return usersArray;
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in getUserAccountsForTemplate", e);
            throw e;
        }
    }
    
    public JSONArray getUserAccountsForMAC(final Long macAddressId, final int templateOverride, final Long templateId) throws Exception {
        try {
            JSONArray usersArray = new JSONArray();
            if (templateOverride == 0) {
                final DataObject postDeploymentDO = OSDUtil.getInstance().getPersistence().get("PostDeploymentActions", new Criteria(Column.getColumn("PostDeploymentActions", "TEMPLATE_ID"), (Object)templateId, 0));
                usersArray = this.getUserAccountsForTemplate(postDeploymentDO);
            }
            else {
                usersArray = this.getUserAccountsForTemplate(macAddressId);
            }
            return usersArray;
        }
        catch (Exception e) {
            this.osdLogger.log(Level.SEVERE, "Exception in getMACUserSettings : ", e);
            return null;
        }
    }
    
    public JSONArray getUserAccountsForTemplate(final Long macAddressId) throws Exception {
        try {
            final JSONArray usersArray = new JSONArray();
            final DataObject dataObject = this.getSettingsUserAccounts(macAddressId);
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator<Row> usersIte = dataObject.getRows("DeploymentUsers");
                while (usersIte.hasNext()) {
                    final Row userRow = usersIte.next();
                    final JSONObject userAccountObj = new JSONObject();
                    final JSONObject userObj = new JSONObject();
                    userObj.put("DEPLOYMENT_USER_ID", (Object)userRow.get("DEPLOYMENT_USER_ID").toString());
                    userObj.put("USER_NAME", (Object)userRow.get("USER_NAME").toString());
                    userObj.put("PASSWORD", (Object)ApiFactoryProvider.getCryptoAPI().encrypt(userRow.get("PASSWORD").toString(), 8));
                    userObj.put("GROUP_NAME", (Object)userRow.get("GROUP_NAME").toString());
                    userObj.put("ENC_TYPE", 8);
                    userObj.put("IS_DOMAIN_USER", false);
                    userAccountObj.put("UserAccount", (Object)userObj);
                    usersArray.put((Object)userAccountObj);
                }
                usersIte = dataObject.getRows("DomainUserAccounts");
                while (usersIte.hasNext()) {
                    final Row userRow = usersIte.next();
                    final JSONObject userAccountObj = new JSONObject();
                    final JSONObject userObj = new JSONObject();
                    userObj.put("DEPLOYMENT_USER_ID", (Object)userRow.get("DOMAIN_USER_ACCOUNT_ID").toString());
                    userObj.put("USER_NAME", (Object)userRow.get("USER_ACCOUNT_NAME").toString());
                    userObj.put("PASSWORD", (Object)ApiFactoryProvider.getCryptoAPI().encrypt("", 8));
                    userObj.put("GROUP_NAME", (Object)userRow.get("USER_ACCOUNT_GROUP_NAME").toString());
                    userObj.put("DOMAIN_NAME", (Object)userRow.get("DOMAIN_NAME").toString());
                    userObj.put("DOMAIN_DNS_NAME", (Object)userRow.get("DOMAIN_DNS_NAME").toString());
                    userObj.put("IS_DOMAIN_USER", true);
                    userObj.put("ENC_TYPE", 8);
                    userAccountObj.put("UserAccount", (Object)userObj);
                    usersArray.put((Object)userAccountObj);
                }
            }
            return usersArray;
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in getUserAccountsForTemplate", e);
            throw e;
        }
    }
    
}
