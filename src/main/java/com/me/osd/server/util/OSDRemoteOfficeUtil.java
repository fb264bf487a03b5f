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
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.constants.OSDConstants;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles Remote Office (RO) setup for OSD, including license checks, replication zip
 * creation, mapping and share repository updates, and generation of the RO configuration JSON.
 */
public class OSDRemoteOfficeUtil {

    private static OSDRemoteOfficeUtil osdRemoteOfficeUtil = null;
    private Logger osdLogger = Logger.getLogger("OSDLogger");

    public static synchronized OSDRemoteOfficeUtil getInstance() {
        if (osdRemoteOfficeUtil == null) {
            osdRemoteOfficeUtil = new OSDRemoteOfficeUtil();
        }
        return osdRemoteOfficeUtil;
    }

    public JSONObject licenseAvailabilityForDS() {
        JSONObject dsAvailabilityJSON = new JSONObject();
        try {
            String availabilityMsg = "";
            String licenseType = LicenseProvider.getInstance().getLicenseType();
            String productType = LicenseProvider.getInstance().getProductType();
            boolean dsAvailability = true;
            if (productType.equalsIgnoreCase("Standard")) {
                dsAvailability = false;
                availabilityMsg = I18N.getMsg("osd.ro.common.NOT_AVAIL_FOR_STANDARD_EDITION");
            } else if (productType.equalsIgnoreCase("TOOLSADDON")) {
                dsAvailability = false;
                availabilityMsg = I18N.getMsg("osd.ro.common.NOT_AVAIL_FOR_TOOLS_EDITION");
            } else if (licenseType.equalsIgnoreCase("F")) {
                dsAvailability = false;
                availabilityMsg = I18N.getMsg("osd.ro.common.NOT_AVAIL_FOR_FREE_EDITION");
            }
            dsAvailabilityJSON.put("STATUS", dsAvailability);
            dsAvailabilityJSON.put("MESSAGE", availabilityMsg);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while checking DS License availability...", e);
        }
        return dsAvailabilityJSON;
    }

    /**
     * Generate Remote Office Zips in Server Agent Folder
     *
     * @throws Exception
     */
    public void generateROReplicationZips() throws Exception {
        osdLogger.log(Level.INFO, "Generating Remote Office Zips...");
        generateROReplicationZip("32bit");
        generateROReplicationZip("64bit");
    }

    /**
     * Generates the Remote Office Replicator Zip for the given agent architecture
     *
     * @param agentArchFolderName
     * @throws Exception
     */
    private void generateROReplicationZip(String agentArchFolderName) throws Exception {
        FileOutputStream streamToWriteZip = null;
        try {
            String agentArchFolderPath = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "agent" + File.separator + agentArchFolderName;
            String agentArchBinFolderPath = agentArchFolderPath + File.separator + "osd" + File.separator + "bin";
            String serverBinPath = OSDUtil.getInstance().getServerInstallationPath() + File.separator + "bin";
            File zipFile = new File(agentArchFolderPath + File.separator + "OSD-RemoteOffice.zip");
            if (zipFile.exists()) {
                zipFile.delete();
            }
            ArrayList<Hashtable<String, String>> filesToZip = new ArrayList<Hashtable<String, String>>();
            OSDUtil.getInstance().addFilesToZipList(filesToZip, agentArchBinFolderPath + File.separator + "ImageReplicator.exe", "", "");
            OSDUtil.getInstance().addFilesToZipList(filesToZip, agentArchBinFolderPath + File.separator + "OSManagerDepends.dll", "", "");
            OSDUtil.getInstance().addFilesToZipList(filesToZip, serverBinPath + File.separator + "7za.exe", "", "");
            OSDUtil.getInstance().addFilesToZipList(filesToZip, OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "OSDConfig.json", "", "");
            streamToWriteZip = new FileOutputStream(zipFile);
            OSDUtil.getInstance().createFolderZip("", filesToZip, streamToWriteZip);
            osdLogger.log(Level.INFO, "Remote Office zip created successfully for " + agentArchFolderName);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in Remote Office zip creation : ", e);
        } finally {
            if (streamToWriteZip != null) {
                streamToWriteZip.close();
            }
        }
    }

    /**
     * Adds RO mapping for OSD
     *
     * @param roID
     * @param customerID
     * @param roDetails
     * @param isModified
     * @param isOSDEnabled
     * @param userID
     * @throws Exception
     */
    public void addRemoteOfficeMappingForOSD(Long roID, Long customerID, Object roDetails, boolean isModified, boolean isOSDEnabled, Long userID) throws Exception {
        try {
            Object jsonObj = JSONCreator.getInstance().getJson(roDetails.toString());
            Hashtable<String, Object> roDetailsHash = JSONParser.getInstance().parseJson(jsonObj, new Hashtable<String, Object>());
            if (userID == null) {
                userID = DMUserHandler.getDCSystemUserId();
            }
            if (!isModified) {
                if (isOSDEnabled) {
                    osdLogger.log(Level.INFO, "Adding Remote Office mapping for OSD with RemoteOffice ID : " + roID);
                    DataObject osdRODO = new WritableDataObject();
                    // OSDPolicyToBranchOfficeRel Table
                    Row policyMappingRow = new Row("OSDPolicyToBranchOfficeRel");
                    policyMappingRow.set("BRANCH_OFFICE_ID", roID);
                    policyMappingRow.set("POLICY_ID", roDetailsHash.get("POLICY_ID"));
                    osdRODO.addRow(policyMappingRow);
                    // OSDDSDetails
                    Row dsDetailRow = new Row("OSDDSDetails");
                    dsDetailRow.set("BRANCH_OFFICE_ID", roID);
                    dsDetailRow.set("DS_STATUS", -1);
                    dsDetailRow.set("REMARKS", I18N.getMsg("osd.ro.ds.YET_TO_INSTALL"));
                    osdRODO.addRow(dsDetailRow);
                    // OSDBranchOfficeHistory Table
                    Row roHistoryRow = new Row("OSDBranchOfficeHistory");
                    roHistoryRow.set("BRANCH_OFFICE_ID", roID);
                    roHistoryRow.set("OSD_STATUS", 1);
                    roHistoryRow.set("MODIFIED_TIME", System.currentTimeMillis());
                    roHistoryRow.set("MODIFIED_USER", userID);
                    osdRODO.addRow(roHistoryRow);
                    OSDUtil.getInstance().getPersistence().add(osdRODO);
                    // Image Repository Adding
                    ArrayList<Hashtable<String, Object>> shareRepoList = (ArrayList<Hashtable<String, Object>>) roDetailsHash.get("ShareRepository");
                    addRepositoriesForRO(shareRepoList, roID);
                    // ROConfig Creation
                    generateROConfigJSON(roID, customerID, isModified);
                    // METrack
                    OSDMETrackUtil.getInstance().invokeOSDROEnabledMETrackListener(roID, shareRepoList.size() - 1);
                    Object i18nArgs = DCOSDUtil.getInstance().getRemoteOfficeName(roID);
                    String i18nKey = "osd.ro.settings.MODIFIED_EVENT";
                    DCEventLogUtil.getInstance().addEvent(10033, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null, i18nKey, i18nArgs, false);
                } else {
                    osdLogger.log(Level.INFO, "Remote office is disabled for Remote Office : " + roID);
                }
            } else {
                DataObject osdRODO = getRODetailsDO(roID);
                if (!osdRODO.isEmpty()) {
                    osdLogger.log(Level.INFO, "Modifying Remote Office mapping for OSD with RemoteOffice ID : " + roID);
                    int osdROStatus;
                    if (isOSDEnabled) {
                        osdROStatus = 2;
                    } else {
                        osdROStatus = 0;
                        OSDMETrackUtil.getInstance().invokeOSDRODisabledMETrackListener();
                    }
                    // OSDPolicyToBranchOfficeRel
                    Row policyMappingRow = osdRODO.getRow("OSDPolicyToBranchOfficeRel");
                    policyMappingRow.set("POLICY_ID", roDetailsHash.get("POLICY_ID"));
                    osdRODO.updateRow(policyMappingRow);
                    // OSDBranchOfficeHistory Table
                    Row roHistoryRow = new Row("OSDBranchOfficeHistory");
                    roHistoryRow.set("BRANCH_OFFICE_ID", roID);
                    roHistoryRow.set("OSD_STATUS", osdROStatus);
                    roHistoryRow.set("MODIFIED_TIME", System.currentTimeMillis());
                    roHistoryRow.set("MODIFIED_USER", userID);
                    osdRODO.addRow(roHistoryRow);
                    // Update Image Repository
                    modifyRepositoriesForRO((ArrayList<Hashtable<String, Object>>) roDetailsHash.get("ShareRepository"), roID, osdRODO);
                    OSDUtil.getInstance().getPersistence().update(osdRODO);
                    // Update ROConfig file
                    generateROConfigJSON(roID, customerID, isModified);
                    Object i18nArgs = DCOSDUtil.getInstance().getRemoteOfficeName(roID);
                    String i18nKey = "osd.ro.settings.MODIFIED_EVENT";
                    DCEventLogUtil.getInstance().addEvent(10034, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null, i18nKey, i18nArgs, false);
                } else {
                    addRemoteOfficeMappingForOSD(roID, customerID, roDetails, false, isOSDEnabled, userID);
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while adding Remote Office mapping for OSD : ", e);
        }
    }

    private void addRepositoriesForRO(ArrayList<Hashtable<String, Object>> shareRepoList, Long roID) throws Exception {
        try {
            osdLogger.log(Level.INFO, "Adding Share repositories for Remote Office...");
            String remoteOfficeName = DCOSDUtil.getInstance().getRemoteOfficeName(roID);
            String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
            String i18nKey = "osd.repository.share.IMAGE_REPO_CREATED_EVENT";
            for (Hashtable<String, Object> shareRepo : shareRepoList) {
                String shareRepoName = shareRepo.get("SHARE_REPOSITORY_NAME").toString();
                String sharePath = shareRepo.get("STORAGE_LOCATION").toString();
                Long credentialID = Long.parseLong(shareRepo.get("SHARE_CREDENTIAL_ID").toString());
                int shareType = Integer.parseInt(shareRepo.get("STORAGE_TYPE").toString());
                OSDShareRepository.getInstance().addShareRepository(shareRepoName, sharePath, credentialID, shareType, roID);
                // Event Log
                String credentialName = OSDUtil.getInstance().getPersistence().get("Credential", new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), (Object) credentialID, QueryConstants.EQUAL)).getFirstValue("Credential", "CREDENTIAL_NAME").toString();
                Object i18nArgs = shareRepoName + "@@@" + sharePath + "@@@" + remoteOfficeName + "@@@" + credentialName;
                DCEventLogUtil.getInstance().addEvent(10008, loginName, null, i18nKey, i18nArgs, false);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while adding repositories for Remote Office : ", e);
        }
    }

    private void modifyRepositoriesForRO(ArrayList<Hashtable<String, Object>> shareRepoList, Long roID, DataObject roDO) throws Exception {
        try {
            osdLogger.log(Level.INFO, "Modifying Share repositories for Remote Office...");
            // setting status as deleted if not associated during modification
            roDO.set("ShareRepository", "STATUS", -1);
            for (Hashtable<String, Object> shareRepo : shareRepoList) {
                String shareRepoName = shareRepo.get("SHARE_REPOSITORY_NAME").toString();
                String sharePath = shareRepo.get("STORAGE_LOCATION").toString();
                Long credentialID = Long.parseLong(shareRepo.get("SHARE_CREDENTIAL_ID").toString());
                int shareType = Integer.parseInt(shareRepo.get("STORAGE_TYPE").toString());
                Criteria shareCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_NAME"), (Object) shareRepoName, QueryConstants.EQUAL, false);
                shareCriteria = shareCriteria.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), (Object) shareType, QueryConstants.EQUAL));
                Row shareRepoRow = roDO.getRow("ShareRepository", shareCriteria);
                if (shareRepoRow == null) {
                    OSDShareRepository.getInstance().addShareRepository(shareRepoName, sharePath, credentialID, shareType, roID);
                    if (shareType == OSDConstants.STORAGE_TYPE_SHARE) {
                        OSDMETrackUtil.getInstance().invokeImageRepoForROMETrackListener(roID);
                    }
                } else {
                    shareRepoRow.set("STATUS", 0);
                    roDO.updateRow(shareRepoRow);
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while modifying repositories for Remote Office : ", e);
        }
    }

    /**
     * Generates RO Config JSON
     *
     * @param roID
     * @param customerID
     * @param isModified
     * @throws Exception
     */
    public void generateROConfigJSON(Long roID, Long customerID, boolean isModified) throws Exception {
        try {
            String roFolderDir = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "remoteOffice" + File.separator + roID;
            OSDUtil.getInstance().writeJSONToFile(roFolderDir, "OSDROConfig.json", getROConfigJSON(roID, customerID, isModified, roFolderDir).toString());
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while generating ROConfig JSON : ", e);
        }
    }

    private JSONObject getROConfigJSON(Long roID, Long customerID, boolean isModified, String roFolderDir) throws Exception {
        JSONObject roConfigJSON = new JSONObject();
        try {
            DataObject roDO = getRODO(roID);
            if (!roDO.isEmpty()) {
                // PEM RO Details and ROConfig.json creation
                JSONObject mediaDetailsJSON = getPeMediaForRO(roID);
                String peMediaName = "";
                if (mediaDetailsJSON.has("PE_MEDIA_NAME")) {
                    peMediaName = mediaDetailsJSON.get("PE_MEDIA_NAME").toString();
                }
                if (isModified) {
                    roConfigJSON = OSDUtil.getInstance().getJSONFromFile(roFolderDir + File.separator + "OSDROConfig.json");
                } else {
                    roConfigJSON.put("OndemandImageReplicationVersion", "1"); //No I18N
                    roConfigJSON.put("ScheduledImageReplicationVersion", "1"); //No I18N
                    roConfigJSON.put("PXEPublishVersion", "1"); //No I18N
                }
                roConfigJSON.put("ReplicationPolicyID", roDO.getFirstValue("OSDPolicyToBranchOfficeRel", "POLICY_ID")); //No I18N
                roConfigJSON.put("PXEMediaZipPath", peMediaName.equals("") ? OSDUtil.getInstance().getOSDPEMediaPath(peMediaName) : peMediaName); //No I18N
                roConfigJSON.put("WSReconnectionInterval", 600000L); //No I18N //10mins
                roConfigJSON.put("ImageValidationInterval", 3600000L); //No I18N //1 hr
                roConfigJSON.put("PXEValidationInterval", 3600000L); //No I18N //1 hr
                roConfigJSON.put("RORepositoryVersion", String.valueOf(System.currentTimeMillis())); //No I18N
                roConfigJSON.put("ReplicationPolicyVersion", String.valueOf(System.currentTimeMillis())); //No I18N
                roConfigJSON.put("DriverReplicationTimestamp", -1); //No I18N
                //Proxy Details
                Hashtable roProxyHash = DCOSDUtil.getInstance().getProxyDetailsForRO(roID);
                Boolean isProxyEnabled = Boolean.parseBoolean(roProxyHash.get("IsEnabled").toString());
                roConfigJSON.put("IsProxyEnabled", isProxyEnabled); //No I18N
                if (isProxyEnabled) {
                    JSONObject roProxyJSON = new JSONObject();
                    roProxyJSON.put("ServerName", roProxyHash.get("ServerName")); //No I18N
                    roProxyJSON.put("Port", roProxyHash.get("Port")); //No I18N
                    roProxyJSON.put("UserName", roProxyHash.get("UserName")); //No I18N
                    roProxyJSON.put("Password", ApiFactoryProvider.getCryptoAPI().encrypt(roProxyHash.get("Password").toString(), 8)); //No I18N
                    roProxyJSON.put("ENC_TYPE", 8); //No I18N
                    roConfigJSON.put("Proxy", roProxyJSON); //No I18N
                }
                JSONObject repositoryJSON = new JSONObject();
                repositoryJSON.put("ImageRepositoryInfo", getRepoJSONForRO(roDO, OSDConstants.STORAGE_TYPE_SHARE)); //No I18N
                repositoryJSON.put("DriverRepositoryInfo", getRepoJSONForRO(roDO, OSDConstants.STORAGE_TYPE_DRIVER_REPOSITORY)); //No I18N
                OSDUtil.getInstance().writeJSONToFile(roFolderDir, "OSDRORepositoryInfo.json", repositoryJSON.toString());
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getROConfigJSON() : ", e);
        }
        return roConfigJSON;
    }

    private JSONObject getRepoJSONForRO(DataObject imageRepoDO, int shareType) throws Exception {
        JSONArray shareRepoArray = new JSONArray();
        Criteria shareRepoCriteria = new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), (Object) shareType, QueryConstants.EQUAL); //No I18N
        shareRepoCriteria = shareRepoCriteria.and(new Criteria(Column.getColumn("ShareRepository", "STATUS"), (Object) (-1), QueryConstants.NOT_EQUAL)); //No I18N
        Iterator<Row> shareRepoRows = imageRepoDO.getRows("ShareRepository", shareRepoCriteria); //No I18N
        while (shareRepoRows.hasNext()) {
            // SHARE REPOSITORY - ROW
            Row shareRepoRow = shareRepoRows.next();
            // SHARE DETAILS
            JSONObject shareRepoJSON = new JSONObject();
            OSDDriverLibraryUtil.getInstance().addShareDetailsToJSONObject((Long) shareRepoRow.get("SHARE_REPOSITORY_ID"),
                    shareRepoRow.get("STORAGE_LOCATION").toString(),
                    (Long) shareRepoRow.get("SHARE_CREDENTIAL_ID"),
                    shareRepoJSON, true);
            // SHARE DETAILS -> ADDED TO ARRAY
            shareRepoArray.put(new JSONObject().put("STORAGE_TYPE", shareRepoJSON)); //No I18N
        }
        JSONObject shareRepoObj = new JSONObject();
        shareRepoObj.put("ShareRepository", shareRepoArray); //No I18N
        return shareRepoObj;
    }

    public DataObject getRODO(Long roID) throws Exception {
        try {
            SelectQuery roQuery = new SelectQueryImpl(Table.getTable("OSDPolicyToBranchOfficeRel")); //No I18N
            roQuery.addJoin(new Join("OSDPolicyToBranchOfficeRel", "ShareRepoToBranchOfficeRel", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN)); //No I18N
            roQuery.addJoin(new Join("ShareRepoToBranchOfficeRel", "ShareRepository", new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN)); //No I18N
            roQuery.addSelectColumn(Column.getColumn(null, "*")); //No I18N
            Criteria activeShareStatus = new Criteria(Column.getColumn("ShareRepository", "STATUS"), new int[]{OSDConstants.ACTIVE_SHARE_STATUS, OSDConstants.VALIDATION_PENDING_SHARE_STATUS}, QueryConstants.IN); //No I18N
            if (roID != null) {
                activeShareStatus = activeShareStatus.and(new Criteria(Column.getColumn("OSDPolicyToBranchOfficeRel", "BRANCH_OFFICE_ID"), (Object) roID, QueryConstants.EQUAL)); //No I18N
            }
            roQuery.setCriteria(activeShareStatus);
            return OSDUtil.getInstance().getPersistence().get(roQuery);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception while getting Remote Office DO : ", e);
            throw e;
        }
    }

    public DataObject getPolicyDO(Long roID) throws Exception {
        try {
            Criteria roCriteria = null;
            if (roID != null) {
                roCriteria = new Criteria(Column.getColumn("OSDPolicyToBranchOfficeRel", "BRANCH_OFFICE_ID"), roID, QueryConstants.EQUAL);
            }
            return OSDUtil.getInstance().getPersistence().get("OSDPolicyToBranchOfficeRel", roCriteria);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception while getting Poicy DO : ", e);
            throw e;
        }
    }

    public DataObject getShareRepoDOForRO(Long roID) throws Exception {
        try {
            SelectQuery shareRepoQuery = new SelectQueryImpl(Table.getTable("ShareRepository")); //No I18N
            shareRepoQuery.addJoin(new Join("ShareRepository", "ShareRepoToBranchOfficeRel", new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN)); //No I18N
            shareRepoQuery.addSelectColumn(Column.getColumn(null, "*")); //No I18N
            // Criteria
            Criteria shareRepoCriteria = new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), (Object) roID, QueryConstants.EQUAL); //No I18N
            shareRepoCriteria = shareRepoCriteria.and(new Criteria(Column.getColumn("ShareRepository", "STATUS"), (Object) (-1), QueryConstants.NOT_EQUAL)); //No I18N
            shareRepoQuery.setCriteria(shareRepoCriteria);
            return OSDUtil.getInstance().getPersistence().get(shareRepoQuery);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception while getting Share Repo DO for Remote Office : ", e);
            throw e;
        }
    }

}
