/*
 * Runs the server side of OSD remote offices. It checks whether the license allows them, builds
 * the replicator and PXE server zips, and stores each office's policy, DS and share repository
 * rows. Each office gets a folder under the OSD client data directory, remoteOffice/<roID>,
 * holding OSDROConfig.json, OSDRORepositoryInfo.json and the on-demand and scheduled image
 * replication files. Whenever a companion file is rewritten, modifyROConfigJSON sets the matching
 * version key in OSDROConfig.json to the current time, so generateROConfigJSON must create that
 * file first. Status reports from an office enter through processRemoteOfficeStatusJSON, which
 * routes on OSD_TASK_ID to handlers that update database rows and rewrite the replication files.
 * Source repositories are published over HTTP by rewriting nginx and Apache listing files, and one
 * lazily built instance holding only a logger is shared.
 */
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
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.onpremise.start.util.NginxServerUtils;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;
import java.util.HashSet;
import com.me.devicemanagement.onpremise.start.StartupUtil;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import org.apache.commons.io.FileUtils;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.devicemanagement.framework.server.util.Utils;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.SortColumn;
import java.sql.Connection;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import java.text.MessageFormat;
import java.io.ByteArrayOutputStream;

/**
 * Handles Remote Office (RO) setup for OSD, including license checks, replication zip
 * creation, mapping and share repository updates, and generation of the RO configuration JSON.
 */
public class OSDRemoteOfficeUtil {

    /**
     * Lazily created single instance returned by getInstance; stays null until the first call.
     */
    private static OSDRemoteOfficeUtil osdRemoteOfficeUtil = null;
    /**
     * The only instance field; methods keep no other state between calls, so all remote office
     * data lives in the database and in the per-office JSON files.
     */
    private Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * Synchronized on the class so two threads making the first call cannot each build an
     * instance; every later call also takes the lock.
     */
    public static synchronized OSDRemoteOfficeUtil getInstance() {
        if (osdRemoteOfficeUtil == null) {
            osdRemoteOfficeUtil = new OSDRemoteOfficeUtil();
        }
        return osdRemoteOfficeUtil;
    }

    /**
     * Returns {"STATUS": boolean, "MESSAGE": text}, with STATUS false and a localized reason for
     * the editions that exclude remote offices. If the license lookup throws, the exception is
     * logged and the JSON comes back with neither key, so callers should check for STATUS before
     * reading it.
     */
    public JSONObject licenseAvailabilityForDS() {
        JSONObject dsAvailabilityJSON = new JSONObject();
        try {
            String availabilityMsg = "";
            String licenseType = LicenseProvider.getInstance().getLicenseType();
            String productType = LicenseProvider.getInstance().getProductType();
            // Starts as available with an empty message; only the three branches below turn it
            // off, so a paid, non-Standard, non-tools edition returns STATUS true and MESSAGE "".
            boolean dsAvailability = true;
            // Product type is checked before license type and the first match wins. For example, a
            // Standard product on license type F reports the Standard message, not the free one. A
            // null product type throws here and yields an empty result.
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
            // Both keys are written together after the branch, so a successful call always carries
            // both.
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
        // Builds one archive per agent architecture, 32bit first, then 64bit. Each build logs and
        // swallows its own errors, so a failed 32bit build does not stop the 64bit one; only an
        // IOException from closing the stream escapes.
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
        // Null until the stream is opened, so the finally block closes only a stream that exists.
        FileOutputStream streamToWriteZip = null;
        try {
            // For "64bit" this resolves to <client data parent>/agent/64bit, and the archive goes
            // to .../agent/64bit/OSD-RemoteOffice.zip.
            String agentArchFolderPath = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "agent" + File.separator + agentArchFolderName;
            // ImageReplicator.exe and OSManagerDepends.dll come from the architecture-specific
            // osd/bin folder under the agent folder.
            String agentArchBinFolderPath = agentArchFolderPath + File.separator + "osd" + File.separator + "bin";
            // 7za.exe comes from the server's own bin folder, so both architecture archives carry
            // the same copy.
            String serverBinPath = OSDUtil.getInstance().getServerInstallationPath() + File.separator + "bin";
            File zipFile = new File(agentArchFolderPath + File.separator + "OSD-RemoteOffice.zip");
            // Any previous archive is deleted before the stream is opened, so the new one is
            // written from scratch rather than over old content.
            if (zipFile.exists()) {
                zipFile.delete();
            }
            ArrayList<Hashtable<String, String>> filesToZip = new ArrayList<Hashtable<String, String>>();
            // As the PXE zip calls below use them, the third argument names the folder inside the
            // archive and the fourth an alternate entry name; empty strings put each file at the
            // archive root under its own name.
            OSDUtil.getInstance().addFilesToZipList(filesToZip, agentArchBinFolderPath + File.separator + "ImageReplicator.exe", "", "");
            OSDUtil.getInstance().addFilesToZipList(filesToZip, agentArchBinFolderPath + File.separator + "OSManagerDepends.dll", "", "");
            OSDUtil.getInstance().addFilesToZipList(filesToZip, serverBinPath + File.separator + "7za.exe", "", "");
            // OSDConfig.json from the OSD client data directory is packed into both architecture
            // archives unchanged.
            OSDUtil.getInstance().addFilesToZipList(filesToZip, OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "OSDConfig.json", "", "");
            // The output stream is opened only after the file list is built, so a failure while
            // listing files leaves no new archive on disk.
            streamToWriteZip = new FileOutputStream(zipFile);
            OSDUtil.getInstance().createFolderZip("", filesToZip, streamToWriteZip);
            osdLogger.log(Level.INFO, "Remote Office zip created successfully for " + agentArchFolderName);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in Remote Office zip creation : ", e);
        } finally {
            if (streamToWriteZip != null) {
                // An IOException from close is not caught here and propagates to the caller.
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
        // Creates or updates a remote office's OSD mapping from the JSON text of roDetails, which
        // must hold POLICY_ID and a ShareRepository list. isModified selects the update path, and
        // when no mapping is found it falls back to the add path. Every exception is logged here,
        // so callers do not see failures from inside.
        try {
            // roDetails is rendered with toString and parsed twice, first into a JSON object and
            // then into a Hashtable, so keys are read with Hashtable.get below.
            Object jsonObj = JSONCreator.getInstance().getJson(roDetails.toString());
            Hashtable<String, Object> roDetailsHash = JSONParser.getInstance().parseJson(jsonObj, new Hashtable<String, Object>());
            // A null user falls back to the system user id, which is stored as MODIFIED_USER in
            // the history row. The event log entries use the current login name instead.
            if (userID == null) {
                userID = DMUserHandler.getDCSystemUserId();
            }
            // The add path writes rows only when OSD is enabled; adding an office with OSD
            // disabled just logs.
            if (!isModified) {
                if (isOSDEnabled) {
                    osdLogger.log(Level.INFO, "Adding Remote Office mapping for OSD with RemoteOffice ID : " + roID);
                    // One writable DataObject collects the policy, DS and history rows, so all
                    // three are inserted by a single persistence add call.
                    DataObject osdRODO = new WritableDataObject();
                    // OSDPolicyToBranchOfficeRel Table
                    Row policyMappingRow = new Row("OSDPolicyToBranchOfficeRel");
                    // Links the office to the replication policy chosen in the request.
                    policyMappingRow.set("BRANCH_OFFICE_ID", roID);
                    policyMappingRow.set("POLICY_ID", roDetailsHash.get("POLICY_ID"));
                    osdRODO.addRow(policyMappingRow);
                    // OSDDSDetails
                    Row dsDetailRow = new Row("OSDDSDetails");
                    dsDetailRow.set("BRANCH_OFFICE_ID", roID);
                    // DS_STATUS -1 with the yet-to-install remark is the starting state;
                    // processDSStatusJSON overwrites it when the office reports a DS install
                    // result.
                    dsDetailRow.set("DS_STATUS", -1);
                    dsDetailRow.set("REMARKS", I18N.getMsg("osd.ro.ds.YET_TO_INSTALL"));
                    osdRODO.addRow(dsDetailRow);
                    // OSDBranchOfficeHistory Table
                    Row roHistoryRow = new Row("OSDBranchOfficeHistory");
                    roHistoryRow.set("BRANCH_OFFICE_ID", roID);
                    // OSD_STATUS 1 is written on add; the modify path writes 2 when enabled and 0
                    // when disabled.
                    roHistoryRow.set("OSD_STATUS", 1);
                    roHistoryRow.set("MODIFIED_TIME", System.currentTimeMillis());
                    roHistoryRow.set("MODIFIED_USER", userID);
                    osdRODO.addRow(roHistoryRow);
                    // The mapping rows are persisted before repositories are added and the config
                    // is generated, because getRODO in getROConfigJSON reads the policy row back
                    // from the database.
                    OSDUtil.getInstance().getPersistence().add(osdRODO);
                    // Image Repository Adding
                    ArrayList<Hashtable<String, Object>> shareRepoList = (ArrayList<Hashtable<String, Object>>) roDetailsHash.get("ShareRepository");
                    // Repositories are created through OSDShareRepository, one per list entry;
                    // errors there are swallowed inside addRepositoriesForRO.
                    addRepositoriesForRO(shareRepoList, roID);
                    // ROConfig Creation
                    generateROConfigJSON(roID, customerID, isModified);
                    // METrack
                    OSDMETrackUtil.getInstance().invokeOSDROEnabledMETrackListener(roID, shareRepoList.size() - 1);
                    // The office name is the single argument for the event message.
                    Object i18nArgs = DCOSDUtil.getInstance().getRemoteOfficeName(roID);
                    String i18nKey = "osd.ro.settings.MODIFIED_EVENT";
                    // Event id 10033 is logged for a new mapping; the modify path logs 10034 with
                    // the same message key.
                    DCEventLogUtil.getInstance().addEvent(10033, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null, i18nKey, i18nArgs, false);
                } else {
                    osdLogger.log(Level.INFO, "Remote office is disabled for Remote Office : " + roID);
                }
            } else {
                // Loads the office through a five-table inner join, so the result is empty not
                // only for an unknown office but also when any joined table (DS details, history,
                // repository link or repository) has no row for it.
                DataObject osdRODO = getRODetailsDO(roID);
                // An empty result sends control to the add path at the bottom, through a recursive
                // call with isModified false.
                if (!osdRODO.isEmpty()) {
                    osdLogger.log(Level.INFO, "Modifying Remote Office mapping for OSD with RemoteOffice ID : " + roID);
                    int osdROStatus;
                    if (isOSDEnabled) {
                        // Enabled offices get history status 2; disabling writes 0 and also fires
                        // the disabled tracking listener.
                        osdROStatus = 2;
                    } else {
                        osdROStatus = 0;
                        OSDMETrackUtil.getInstance().invokeOSDRODisabledMETrackListener();
                    }
                    // OSDPolicyToBranchOfficeRel
                    Row policyMappingRow = osdRODO.getRow("OSDPolicyToBranchOfficeRel");
                    // Only the first policy mapping row of the loaded DataObject gets the new
                    // POLICY_ID.
                    policyMappingRow.set("POLICY_ID", roDetailsHash.get("POLICY_ID"));
                    // updateRow marks the change in the DataObject; nothing reaches the database
                    // until the update call below.
                    osdRODO.updateRow(policyMappingRow);
                    // OSDBranchOfficeHistory Table
                    Row roHistoryRow = new Row("OSDBranchOfficeHistory");
                    roHistoryRow.set("BRANCH_OFFICE_ID", roID);
                    // A new history row is appended on each modification instead of editing the
                    // old one, so history accumulates one row per change.
                    roHistoryRow.set("OSD_STATUS", osdROStatus);
                    roHistoryRow.set("MODIFIED_TIME", System.currentTimeMillis());
                    roHistoryRow.set("MODIFIED_USER", userID);
                    // Added to the same DataObject, so the update call below inserts it together
                    // with the other changes.
                    osdRODO.addRow(roHistoryRow);
                    // Update Image Repository
                    modifyRepositoriesForRO((ArrayList<Hashtable<String, Object>>) roDetailsHash.get("ShareRepository"), roID, osdRODO);
                    // A single update persists the policy change, the new history row and the
                    // repository STATUS changes made by modifyRepositoriesForRO. Repositories that
                    // modifyRepositoriesForRO newly created were already written on their own.
                    OSDUtil.getInstance().getPersistence().update(osdRODO);
                    // Update ROConfig file
                    generateROConfigJSON(roID, customerID, isModified);
                    Object i18nArgs = DCOSDUtil.getInstance().getRemoteOfficeName(roID);
                    String i18nKey = "osd.ro.settings.MODIFIED_EVENT";
                    // Event id 10034 for a modification, with the office name as argument.
                    DCEventLogUtil.getInstance().addEvent(10034, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null, i18nKey, i18nArgs, false);
                } else {
                    // Falls back to a fresh add; if OSD is disabled in this call, the add path
                    // only logs.
                    addRemoteOfficeMappingForOSD(roID, customerID, roDetails, false, isOSDEnabled, userID);
                }
            }
        } catch (Exception e) {
            // Any failure above, including parse errors and database errors, is logged and
            // swallowed.
            osdLogger.log(Level.WARNING, "Exception while adding Remote Office mapping for OSD : ", e);
        }
    }

    /**
     * Creates each requested repository for the office and logs one event per repository. The
     * first entry that fails stops the loop, but repositories created before it stay.
     */
    private void addRepositoriesForRO(ArrayList<Hashtable<String, Object>> shareRepoList, Long roID) throws Exception {
        try {
            osdLogger.log(Level.INFO, "Adding Share repositories for Remote Office...");
            // Office name and login name are fetched once and reused for every event in the loop.
            String remoteOfficeName = DCOSDUtil.getInstance().getRemoteOfficeName(roID);
            String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
            String i18nKey = "osd.repository.share.IMAGE_REPO_CREATED_EVENT";
            for (Hashtable<String, Object> shareRepo : shareRepoList) {
                // Each entry must hold SHARE_REPOSITORY_NAME, STORAGE_LOCATION,
                // SHARE_CREDENTIAL_ID and STORAGE_TYPE; a missing key throws a
                // NullPointerException at toString.
                String shareRepoName = shareRepo.get("SHARE_REPOSITORY_NAME").toString();
                String sharePath = shareRepo.get("STORAGE_LOCATION").toString();
                // Values may arrive as numbers or strings; toString followed by parse accepts
                // either, for example 12 or "12".
                Long credentialID = Long.parseLong(shareRepo.get("SHARE_CREDENTIAL_ID").toString());
                int shareType = Integer.parseInt(shareRepo.get("STORAGE_TYPE").toString());
                // Passing roID ties the new repository to this office.
                OSDShareRepository.getInstance().addShareRepository(shareRepoName, sharePath, credentialID, shareType, roID);
                // Event Log
                String credentialName = OSDUtil.getInstance().getPersistence().get("Credential", new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL)).getFirstValue("Credential", "CREDENTIAL_NAME").toString();
                // Four values joined by "@@@" in this order: repository name, path, office name,
                // credential name.
                Object i18nArgs = shareRepoName + "@@@" + sharePath + "@@@" + remoteOfficeName + "@@@" + credentialName;
                // Event id 10008 per created repository.
                DCEventLogUtil.getInstance().addEvent(10008, loginName, null, i18nKey, i18nArgs, false);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while adding repositories for Remote Office : ", e);
        }
    }

    /**
     * Reconciles the office's existing repositories with the requested list inside roDO. Existing
     * ones stay or are marked removed; new ones are created straight in the database.
     */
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
                // A repository counts as the same only when both its name and its storage type
                // match.
                Criteria shareCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_NAME"), shareRepoName, QueryConstants.EQUAL, false);
                shareCriteria = shareCriteria.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), shareType, QueryConstants.EQUAL));
                // Searches only the rows loaded into roDO, not the database.
                Row shareRepoRow = roDO.getRow("ShareRepository", shareCriteria);
                // Not found among the office's rows, so it is created through OSDShareRepository
                // and written to the database at once rather than through roDO.
                if (shareRepoRow == null) {
                    OSDShareRepository.getInstance().addShareRepository(shareRepoName, sharePath, credentialID, shareType, roID);
                    // Only share-type repositories fire the image repository tracking listener;
                    // driver repositories do not.
                    if (shareType == OSDConstants.STORAGE_TYPE_SHARE) {
                        OSDMETrackUtil.getInstance().invokeImageRepoForROMETrackListener(roID);
                    }
                } else {
                    // STATUS 0 undoes the -1 set above, so the repository stays listed.
                    shareRepoRow.set("STATUS", 0);
                    roDO.updateRow(shareRepoRow);
                }
            }
        } catch (Exception e) {
            // A failure partway through leaves rows after the failing entry at -1 in roDO, and the
            // caller still persists roDO.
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
        // Writes OSDROConfig.json into the office folder. Building the JSON also writes
        // OSDRORepositoryInfo.json as a side effect, before this file is written.
        try {
            // For office 15 this is <OSD client data dir>/remoteOffice/15; the other per-office
            // files use the same folder.
            String roFolderDir = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "remoteOffice" + File.separator + roID;
            // getROConfigJSON returns an empty or partial object after an internal error, and that
            // object is still written to the file.
            OSDUtil.getInstance().writeJSONToFile(roFolderDir, "OSDROConfig.json", getROConfigJSON(roID, customerID, isModified, roFolderDir).toString());
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while generating ROConfig JSON : ", e);
        }
    }

    /**
     * Builds the config object and writes the repository info file. It returns {} when the office
     * has no active or validation-pending repository, because getRODO is then empty.
     */
    private JSONObject getROConfigJSON(Long roID, Long customerID, boolean isModified, String roFolderDir) throws Exception {
        JSONObject roConfigJSON = new JSONObject();
        try {
            // getRODO keeps only repositories whose STATUS is active or validation pending, so an
            // office whose repositories are all in other states skips the block below.
            DataObject roDO = getRODO(roID);
            if (!roDO.isEmpty()) {
                // PEM RO Details and ROConfig.json creation
                JSONObject mediaDetailsJSON = getPeMediaForRO(roID);
                // Stays empty when no PE media is mapped to the office.
                String peMediaName = "";
                if (mediaDetailsJSON.has("PE_MEDIA_NAME")) {
                    peMediaName = mediaDetailsJSON.get("PE_MEDIA_NAME").toString();
                }
                if (isModified) {
                    // In modify mode the existing file is the starting point, so its version keys
                    // and any keys not set below are kept.
                    roConfigJSON = OSDUtil.getInstance().getJSONFromFile(roFolderDir + File.separator + "OSDROConfig.json");
                } else {
                    // A new config starts the three version keys at "1"; later changes replace
                    // them with millisecond timestamps.
                    roConfigJSON.put("OndemandImageReplicationVersion", "1"); //No I18N
                    roConfigJSON.put("ScheduledImageReplicationVersion", "1"); //No I18N
                    roConfigJSON.put("PXEPublishVersion", "1"); //No I18N
                }
                // Takes the policy id from the first policy mapping row of the loaded office.
                roConfigJSON.put("ReplicationPolicyID", roDO.getFirstValue("OSDPolicyToBranchOfficeRel", "POLICY_ID")); //No I18N
                // An empty media name is written as an empty path instead of asking OSDUtil for
                // one.
                roConfigJSON.put("PXEMediaZipPath", !peMediaName.equals("") ? OSDUtil.getInstance().getOSDPEMediaPath(peMediaName) : peMediaName); //No I18N
                // Reconnection interval of 600000 ms, that is 10 minutes; the two validation
                // intervals below are 3600000 ms, one hour.
                roConfigJSON.put("WSReconnectionInterval", 600000L); //No I18N //10mins
                roConfigJSON.put("ImageValidationInterval", 3600000L); //No I18N //1 hr
                roConfigJSON.put("PXEValidationInterval", 3600000L); //No I18N //1 hr
                // Both versions are set to the current time on each generation, including modify,
                // so the office sees repositories and policy as changed. The two clock reads can
                // differ by a millisecond.
                roConfigJSON.put("RORepositoryVersion", String.valueOf(System.currentTimeMillis())); //No I18N
                roConfigJSON.put("ReplicationPolicyVersion", String.valueOf(System.currentTimeMillis())); //No I18N
                // Reset to -1 on every generation, in both add and modify modes.
                roConfigJSON.put("DriverReplicationTimestamp", -1); //No I18N
                //Proxy Details
                Hashtable roProxyHash = DCOSDUtil.getInstance().getProxyDetailsForRO(roID);
                // IsEnabled must be present in the proxy details; if it is missing, toString
                // throws and the object returned so far lacks the remaining keys.
                Boolean isProxyEnabled = Boolean.parseBoolean(roProxyHash.get("IsEnabled").toString());
                roConfigJSON.put("IsProxyEnabled", isProxyEnabled); //No I18N
                if (isProxyEnabled) {
                    JSONObject roProxyJSON = new JSONObject();
                    roProxyJSON.put("ServerName", roProxyHash.get("ServerName")); //No I18N
                    roProxyJSON.put("Port", roProxyHash.get("Port")); //No I18N
                    roProxyJSON.put("UserName", roProxyHash.get("UserName")); //No I18N
                    // The proxy password is encrypted with type 8 through the crypto API. ENC_TYPE
                    // stores that same type value next to it.
                    roProxyJSON.put("Password", ApiFactoryProvider.getCryptoAPI().encrypt(roProxyHash.get("Password").toString(), 8)); //No I18N
                    roProxyJSON.put("ENC_TYPE", 8); //No I18N
                    roConfigJSON.put("Proxy", roProxyJSON); //No I18N
                }
                JSONObject repositoryJSON = new JSONObject();
                // Image repositories are the STORAGE_TYPE_SHARE rows and driver repositories the
                // STORAGE_TYPE_DRIVER_REPOSITORY rows of the same DataObject.
                repositoryJSON.put("ImageRepositoryInfo", getRepoJSONForRO(roDO, OSDConstants.STORAGE_TYPE_SHARE)); //No I18N
                repositoryJSON.put("DriverRepositoryInfo", getRepoJSONForRO(roDO, OSDConstants.STORAGE_TYPE_DRIVER_REPOSITORY)); //No I18N
                // Written here, before the caller writes OSDROConfig.json, so the repository file
                // exists by the time the config carries its new version.
                OSDUtil.getInstance().writeJSONToFile(roFolderDir, "OSDRORepositoryInfo.json", repositoryJSON.toString());
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getROConfigJSON() : ", e);
        }
        return roConfigJSON;
    }

    /**
     * Filters the given DataObject in memory, not the database, for rows of one storage type whose
     * STATUS is not -1. The result has the form {"ShareRepository": [{"STORAGE_TYPE": {details}},
     * ...]}, with an empty array when nothing matches.
     */
    private JSONObject getRepoJSONForRO(DataObject imageRepoDO, int shareType) throws Exception {
        JSONArray shareRepoArray = new JSONArray();
        Criteria shareRepoCriteria = new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), shareType, QueryConstants.EQUAL); //No I18N
        // STATUS -1 marks a repository removed during modification, so those rows are left out.
        shareRepoCriteria = shareRepoCriteria.and(new Criteria(Column.getColumn("ShareRepository", "STATUS"), -1, QueryConstants.NOT_EQUAL)); //No I18N
        Iterator<Row> shareRepoRows = imageRepoDO.getRows("ShareRepository", shareRepoCriteria); //No I18N
        while (shareRepoRows.hasNext()) {
            // SHARE REPOSITORY - ROW
            Row shareRepoRow = shareRepoRows.next();
            // SHARE DETAILS
            JSONObject shareRepoJSON = new JSONObject();
            // Fills shareRepoJSON from the repository id, location and credential id. The Long
            // casts throw ClassCastException if the columns hold another type.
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

    /**
     * Returns the policy mapping joined to the office's repositories. Inner joins drop any office
     * without a repository in an active or validation-pending state. A null roID returns every
     * office.
     */
    public DataObject getRODO(Long roID) throws Exception {
        try {
            SelectQuery roQuery = new SelectQueryImpl(Table.getTable("OSDPolicyToBranchOfficeRel")); //No I18N
            roQuery.addJoin(new Join("OSDPolicyToBranchOfficeRel", "ShareRepoToBranchOfficeRel", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN)); //No I18N
            roQuery.addJoin(new Join("ShareRepoToBranchOfficeRel", "ShareRepository", new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN)); //No I18N
            // Selects all columns of all joined tables, so the result holds
            // OSDPolicyToBranchOfficeRel, ShareRepoToBranchOfficeRel and ShareRepository rows.
            roQuery.addSelectColumn(Column.getColumn(null, "*")); //No I18N
            Criteria activeShareStatus = new Criteria(Column.getColumn("ShareRepository", "STATUS"), new int[]{OSDConstants.ACTIVE_SHARE_STATUS, OSDConstants.VALIDATION_PENDING_SHARE_STATUS}, QueryConstants.IN); //No I18N
            if (roID != null) {
                activeShareStatus = activeShareStatus.and(new Criteria(Column.getColumn("OSDPolicyToBranchOfficeRel", "BRANCH_OFFICE_ID"), roID, QueryConstants.EQUAL)); //No I18N
            }
            roQuery.setCriteria(activeShareStatus);
            return OSDUtil.getInstance().getPersistence().get(roQuery);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception while getting Remote Office DO : ", e);
            throw e;
        }
    }

    /**
     * Returns the office's policy mapping rows; a null roID passes a null criteria and so reads
     * the whole table.
     */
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

    /**
     * Returns the office's repositories with their link rows, leaving out those with STATUS -1.
     * getRemoteOfficeDetails, generateRORepositoryJSON and deleteRemoteOffice use this view.
     */
    public DataObject getShareRepoDOForRO(Long roID) throws Exception {
        try {
            SelectQuery shareRepoQuery = new SelectQueryImpl(Table.getTable("ShareRepository")); //No I18N
            shareRepoQuery.addJoin(new Join("ShareRepository", "ShareRepoToBranchOfficeRel", new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN)); //No I18N
            shareRepoQuery.addSelectColumn(Column.getColumn(null, "*")); //No I18N
            // Criteria
            Criteria shareRepoCriteria = new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), roID, QueryConstants.EQUAL); //No I18N
            // Unlike getRODO, this keeps every status except -1, so pending or unavailable
            // repositories are included.
            shareRepoCriteria = shareRepoCriteria.and(new Criteria(Column.getColumn("ShareRepository", "STATUS"), -1, QueryConstants.NOT_EQUAL)); //No I18N
            shareRepoQuery.setCriteria(shareRepoCriteria);
            return OSDUtil.getInstance().getPersistence().get(shareRepoQuery);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception while getting Share Repo DO for Remote Office : ", e);
            throw e;
        }
    }


	
	/**
	 * Loads policy, DS details, history, repository links and repositories for one office, or for
	 * all offices when roID is null. There is no STATUS filter, so repositories at -1 are loaded
	 * too, which modifyRepositoriesForRO needs in order to bring them back.
	 */
	public DataObject getRODetailsDO(Long roID) throws Exception
	{
		try
		{
			SelectQuery roQuery = new SelectQueryImpl(Table.getTable("OSDPolicyToBranchOfficeRel"));
			// Inner joins: if DS details, history or a repository link is missing, the office is
			// absent and addRemoteOfficeMappingForOSD takes its add path.
			roQuery.addJoin(new Join("OSDPolicyToBranchOfficeRel","OSDDSDetails", new String[] {"BRANCH_OFFICE_ID"},new String[] {"BRANCH_OFFICE_ID"},Join.INNER_JOIN));
			roQuery.addJoin(new Join("OSDPolicyToBranchOfficeRel","OSDBranchOfficeHistory", new String[] {"BRANCH_OFFICE_ID"},new String[] {"BRANCH_OFFICE_ID"},Join.INNER_JOIN));
			roQuery.addJoin(new Join("OSDPolicyToBranchOfficeRel","ShareRepoToBranchOfficeRel", new String[] {"BRANCH_OFFICE_ID"},new String[] {"BRANCH_OFFICE_ID"},Join.INNER_JOIN));
			roQuery.addJoin(new Join("ShareRepoToBranchOfficeRel","ShareRepository", new String[] {"SHARE_REPOSITORY_ID"},new String[] {"SHARE_REPOSITORY_ID"},Join.INNER_JOIN));
			roQuery.addSelectColumn(Column.getColumn(null, "*"));
			
			if(roID != null)
				roQuery.setCriteria(new Criteria(Column.getColumn("OSDPolicyToBranchOfficeRel", "BRANCH_OFFICE_ID"), roID, QueryConstants.EQUAL));
			
			return OSDUtil.getInstance().getPersistence().get(roQuery);
		}
		catch(DataAccessException e)
		{
			osdLogger.log(Level.WARNING,"Exception while getting Remote Office Details DO : ",e);
			throw e;
		}
	}
	
	/**
	 * Reads OSDROConfig.json of the office, replaces one key and writes the whole file back,
	 * keeping other keys. Errors such as a missing file are logged and not rethrown, so callers
	 * carry on as if the write succeeded.
	 */
	public void modifyROConfigJSON(Long roID, String paramName, Object paramValue) throws Exception
	{
		try
		{
			osdLogger.log(Level.INFO,"Modifying ROConfigJSON for RO : "+roID+" ( "+paramName+" : "+paramValue+" )");
			String roDir = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "remoteOffice" + File.separator + roID;
			// The same folder and file name that generateROConfigJSON writes.
			String roFileDir = roDir + File.separator + "OSDROConfig.json";
			JSONObject roConfigJSON = OSDUtil.getInstance().getJSONFromFile(roFileDir);
			// put replaces an existing value; for example, bumping RORepositoryVersion to
			// "1717000000000" overwrites whatever timestamp was there.
			roConfigJSON.put(paramName,paramValue);
			
			OSDUtil.getInstance().writeJSONToFile(roDir, "OSDROConfig.json", roConfigJSON.toString());
		}
		catch(Exception e)
		{
			osdLogger.log(Level.WARNING,"Exception while modifying ROConfig JSON : ",e);
		}
	}
	
	/**
	 * Rebuilds the office's repository file from the database and, for share-type repositories,
	 * fires the image repository tracking listener.
	 */
	public void addRepositoryToRO(String shareRepoName,String sharePath,Long credentialID,int shareType,Long roID) throws Exception
	{
		try
		{
			// Runs first, so the repository file and its version key are updated even if the
			// tracking call then fails.
			generateRORepositoryJSON(roID);
			if(shareType == OSDConstants.STORAGE_TYPE_SHARE)
				OSDMETrackUtil.getInstance().invokeImageRepoForROMETrackListener(roID);
		}
		catch(Exception e)
		{
			osdLogger.log(Level.WARNING,"Exception while adding Repository to Remote Office : ",e);
		}
	}
	
	/**
	 * Rewrites OSDRORepositoryInfo.json from the current database rows, then bumps
	 * RORepositoryVersion in OSDROConfig.json so the file shows as changed.
	 */
	public void generateRORepositoryJSON(Long roID) throws Exception
	{
		try
		{
			// Uses getShareRepoDOForRO, which keeps every status except -1. getROConfigJSON builds
			// the same file from getRODO, which keeps only active and validation-pending
			// repositories.
			DataObject roDO=getShareRepoDOForRO(roID);
			JSONObject repositoryJSON = new JSONObject();
			repositoryJSON.put("ImageRepositoryInfo",getRepoJSONForRO(roDO,OSDConstants.STORAGE_TYPE_SHARE));
			repositoryJSON.put("DriverRepositoryInfo",getRepoJSONForRO(roDO,OSDConstants.STORAGE_TYPE_DRIVER_REPOSITORY));
			
			String roFolderDir = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "remoteOffice" + File.separator + roID;
			OSDUtil.getInstance().writeJSONToFile(roFolderDir,"OSDRORepositoryInfo.json",repositoryJSON.toString());
			
			// The version is bumped only after the file is written; if the write throws, the
			// version stays as it was.
			modifyROConfigJSON(roID,"RORepositoryVersion",String.valueOf(System.currentTimeMillis()));
		}
		catch(Exception e)
		{
			osdLogger.log(Level.WARNING,"Exception occurred while generating repository JSON for Remote Office...",e);
		}
	}
	
	/**
	 * Merges replication entries into the office's on-demand or scheduled replication file, keyed
	 * by IMAGE_REPLICATION_ID, and bumps the matching version key. An empty input array does
	 * nothing: no file write and no version change.
	 */
	public void generateImageReplicationJSON(Long roID,JSONArray imageReplicationJSON,boolean isOnDemand) throws Exception
	{
		try
		{
			if(imageReplicationJSON.length() > 0)
			{
				String roFolderDir = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "remoteOffice" + File.separator + roID;
				String replicationFileName = null;
				String replicationVersionToBeChanged = null;
				
				// The flag picks both the file and the version key, so on-demand and scheduled
				// entries never share a file.
				if(isOnDemand)
				{
					replicationFileName = "OndemandImageReplicationInfo.json";
					replicationVersionToBeChanged = "OndemandImageReplicationVersion";
				}
				else
				{
					replicationFileName = "ScheduledImageReplicationInfo.json";
					replicationVersionToBeChanged = "ScheduledImageReplicationVersion";
				}

				String replicationFilePath = roFolderDir + File.separator + replicationFileName;

				JSONObject imageReplicationJSONFromFile = null;
				
				// When the file already exists, each incoming entry replaces any entry with the
				// same id and is appended at the end. For example, file ids [5, 7] plus input [7,
				// 9] give [5, 7 (new), 9].
				if(OSDUtil.getInstance().isFileExists(replicationFilePath))
				{
					imageReplicationJSONFromFile = OSDUtil.getInstance().getJSONFromFile(replicationFilePath);
					
					JSONArray imageReplicationDetailsArray = imageReplicationJSONFromFile.getJSONArray("ImageReplicationDetails");
					for(int i=0; i<imageReplicationJSON.length();i++)
					{
						JSONObject jsonObjectToBeAdded=imageReplicationJSON.getJSONObject(i);
						Long replicationIDToBeAdded = jsonObjectToBeAdded.getLong("IMAGE_REPLICATION_ID");
						
						// Walks backwards so that removing index j does not shift entries not yet
						// checked.
						for(int j=imageReplicationDetailsArray.length()-1; j>=0; j--)
						{
							Long replicationID = imageReplicationDetailsArray.getJSONObject(j).getLong("IMAGE_REPLICATION_ID");
							if(replicationIDToBeAdded.equals(replicationID))
								imageReplicationDetailsArray.remove(j);
						}
						// Appended after the old copies are removed, so the newest version of an
						// id is the one kept.
						imageReplicationDetailsArray.put(jsonObjectToBeAdded);
					}
					
					imageReplicationJSONFromFile.put("ImageReplicationDetails",imageReplicationDetailsArray);
				}
				else
				{
					// A new file takes the input array as given, without removing duplicate ids
					// inside it.
					imageReplicationJSONFromFile = new JSONObject();
					imageReplicationJSONFromFile.put("ImageReplicationDetails",imageReplicationJSON);
				}
				OSDUtil.getInstance().writeJSONToFile(roFolderDir,replicationFileName,imageReplicationJSONFromFile.toString());
				
				// Bumped after the write so the version changes only once the file holds the new
				// entries.
				modifyROConfigJSON(roID,replicationVersionToBeChanged,String.valueOf(System.currentTimeMillis()));
			}
		}
		catch(Exception e)
		{
			osdLogger.log(Level.WARNING,"Exception while generating Image Replication JSON : ",e);
		}
	}
	
	/**
	 * Each input object describes one office: BRANCH_OFFICE_ID, IS_ON_DEMAND, DATA_TRANSFER_RATE
	 * and an ImageReplicationDetails list of IMAGE_ID and SHARE_REPOSITORY_ID pairs. For each
	 * office it inserts rows, builds entries for the office's file, publishes source repositories
	 * over HTTP when needed, and finally asks each on-demand office to start.
	 */
	public void addImageReplicationDetails(JSONArray imageReplicationArray,Long userID) throws Exception
	{
		// Reset from the input for every image entry, so a value left over from the previous
		// office is never used.
		Long dataTransferRate = 0L;
		// Declared outside the office loop, so repositories collected for earlier offices are
		// passed again when later offices are processed.
		Hashtable httpShareRepositories = new Hashtable();
		Hashtable<Long,Hashtable<String,Object>> reposToOpenCon = new Hashtable<Long,Hashtable<String,Object>>();
		// A set, so an office named several times gets one on-demand request at the end.
		HashSet<Long> onDemandROIDs = new HashSet<Long>();
		
		try
		{
			for(int i=0;i<imageReplicationArray.length();i++)
			{
				// A fresh DataObject per office, so each office's rows are added and updated
				// separately.
				DataObject replicationDO = new WritableDataObject();
				
				JSONObject imageReplicationJSONObject = imageReplicationArray.getJSONObject(i);
				
				Long roID = imageReplicationJSONObject.getLong("BRANCH_OFFICE_ID");
				boolean isOnDemand = imageReplicationJSONObject.getBoolean("IS_ON_DEMAND");
				
				JSONArray imageReplicationJSONArray = imageReplicationJSONObject.getJSONArray("ImageReplicationDetails");
				
				for(int j=0;j<imageReplicationJSONArray.length();j++)
				{
					JSONObject imageReplicationJSON = imageReplicationJSONArray.getJSONObject(j);
				
					Row imageReplicationRow=new Row("ImageReplicationDetails");
					imageReplicationRow.set("IMAGE_ID",imageReplicationJSON.getLong("IMAGE_ID"));
					imageReplicationRow.set("SHARE_REPOSITORY_ID",imageReplicationJSON.getLong("SHARE_REPOSITORY_ID"));
					imageReplicationRow.set("IS_ON_DEMAND", isOnDemand);

					// REPLICATION_TYPE 2 for on-demand and 1 for scheduled;
					// processImageValidationStatusJSON uses 3 for images found already in place.
					int replicationType = 0;
					if(isOnDemand)
					{
						replicationType = 2;
						onDemandROIDs.add(roID);
					}
					else
					{
						replicationType = 1;
					}
					
					// The rate is read from the office-level object, so every image of one office
					// gets the same rate.
					dataTransferRate = imageReplicationJSONObject.getLong("DATA_TRANSFER_RATE");
					// -1 means the rate is taken from the remote office's replication policy
					if(dataTransferRate == -1L)
					{
						// -1 resolves to the policy's DATA_TRANSFER_RATE: office, then policy id,
						// then policy details. The Long cast requires the policy to store a Long.
						Long policyID = (Long) getPolicyDO(roID).getFirstValue("OSDPolicyToBranchOfficeRel","POLICY_ID");
						Hashtable policyConfigurationData = DCOSDUtil.getInstance().getReplicationPolicyDetails(policyID);
						dataTransferRate = (Long) policyConfigurationData.get("DATA_TRANSFER_RATE");
					}
					
					imageReplicationRow.set("REPLICATION_TYPE", replicationType);
					imageReplicationRow.set("DATA_TRANSFER_RATE", dataTransferRate);
					imageReplicationRow.set("USER_ID",userID);
					// New rows carry the yet-to-start remark; processImageReplicationStatusJSON
					// replaces it as status reports arrive.
					imageReplicationRow.set("REMARKS",I18N.getMsg("osd.ro.imagereplication.YET_TO_START"));
					replicationDO.addRow(imageReplicationRow);
				}
				
				// After add, the rows in replicationDO are read back for IMAGE_REPLICATION_ID, so
				// this relies on the persistence layer filling generated keys into the same
				// DataObject.
				OSDUtil.getInstance().getPersistence().add(replicationDO);
				
				// Reused to collect the entries written to the office's replication file; entries
				// left out below are not sent.
				imageReplicationJSONArray = new JSONArray();
				Iterator<Row> replicationRows = replicationDO.getRows("ImageReplicationDetails");
				
				while(replicationRows.hasNext())
				{
					Row replicationRow = replicationRows.next();
					JSONObject imageReplicationJSON = new JSONObject();
					imageReplicationJSON.put("IMAGE_REPLICATION_ID", replicationRow.get("IMAGE_REPLICATION_ID"));
					imageReplicationJSON.put("IMAGE_ID", replicationRow.get("IMAGE_ID"));
					imageReplicationJSON.put("SHARE_REPOSITORY_ID", replicationRow.get("SHARE_REPOSITORY_ID"));
					imageReplicationJSON.put("DATA_TRANSFER_RATE", replicationRow.get("DATA_TRANSFER_RATE"));
					// Task 1 is used for new replications; modifyImageReplicationDetailsJSON later
					// writes other task values for stop, pause, resume, delete and completion.
					imageReplicationJSON.put("REPLICATION_TASK", 1);
					
					// Looks up the image's source storage, so the repository row here is where the
					// image lives, not the office target.
					Criteria imageStorageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), replicationRow.get("IMAGE_ID"), QueryConstants.EQUAL);
					DataObject imageStorageDO = OSDImagingUtil.getInstance().getImageStorageDO(imageStorageCriteria);
					Row repositoryRow = imageStorageDO.getFirstRow("ShareRepository");
					imageReplicationJSON.put("IMAGE_NAME", imageStorageDO.getFirstValue("ImageDetails", "IMAGE_NAME") + ".osdi");
					imageReplicationJSON.put("IMAGE_SIZE", imageStorageDO.getFirstValue("ImageDetails", "IMAGE_SIZE"));
					// A path relative to the server, "<repository name>/<image name>.osdi"; for
					// repository Images and image Win10 it is "Images/Win10.osdi".
					// getContentLengthForHTTPRepositories prefixes the server URL.
					imageReplicationJSON.put("HTTP_URL", repositoryRow.get("SHARE_REPOSITORY_NAME") + "/" + imageStorageDO.getFirstValue("ImageDetails", "IMAGE_NAME") + ".osdi");
					
					// HTTP_STATUS 0 means the repository is not yet in the web server listings;
					// such repositories are collected and published after the loop.
					int repoHTTPStatus = Integer.parseInt(repositoryRow.get("HTTP_STATUS").toString());
					
					if(repoHTTPStatus == 0)
					{
						httpShareRepositories.put(repositoryRow.get("SHARE_REPOSITORY_NAME"),repositoryRow.get("STORAGE_LOCATION"));
					}
					
					boolean isAddImageRepository = false;
					// Under nginx every entry is sent, because repositories are added to nginx and
					// reloaded before the file is written. On other servers only repositories
					// already at HTTP_STATUS 1 are sent.
					if(WebServerUtil.getWebServerName().equalsIgnoreCase("nginx"))
					{
						isAddImageRepository = true;
					}
					else
					{
						if(repoHTTPStatus==1)
						{
							isAddImageRepository = true;
						}
					}

					if(isAddImageRepository)
					{
						imageReplicationJSONArray.put(imageReplicationJSON);
					}
					else
					{
						// Unsent entries get REPLICATION_STATUS -3 with a restart-required remark;
						// generateRestartMarkedImageReplicationJSON later sends rows in that
						// state.
						replicationRow.set("REPLICATION_STATUS", -3);
						replicationRow.set("REMARKS", I18N.getMsg("osd.ro.imagereplication.RESTART_REQUIRED", ProductUrlLoader.getInstance().getValue("displayname")));
						replicationDO.updateRow(replicationRow);
					}
					
					// Every source repository is recorded for a network connection, whatever its
					// HTTP status; the key is the repository id, so repeats collapse.
					Hashtable<String,Object> repoHash = new Hashtable<String,Object>();
					repoHash.put("STORAGE_LOCATION",repositoryRow.get("STORAGE_LOCATION"));
					repoHash.put("SHARE_CREDENTIAL_ID",repositoryRow.get("SHARE_CREDENTIAL_ID"));
					reposToOpenCon.put((Long)repositoryRow.get("SHARE_REPOSITORY_ID"),repoHash);
				}
				// Persists the -3 status and remark changes made inside the loop.
				OSDUtil.getInstance().getPersistence().update(replicationDO);
				
				// Opens network connections to every collected repository, including those
				// collected for earlier offices.
				OSDShareRepository.getInstance().openNetworkConnectionForShareRepositories(reposToOpenCon);
				
				if(!httpShareRepositories.isEmpty())
				{
					// Runs before content lengths are read, so under nginx the newly published
					// paths answer by the time getContentLengthForHTTPRepositories requests them.
					makeServerChangesForHTTPRepositoriesAddition(httpShareRepositories);
				}
				
				// Adds CONTENT_LENGTH to each sent entry by asking the server for the file's
				// length over HTTP.
				getContentLengthForHTTPRepositories(imageReplicationJSONArray);
				
				// With an empty array (all entries held back), the office file and version are
				// left unchanged.
				generateImageReplicationJSON(roID,imageReplicationJSONArray,isOnDemand);
			}
			
			// Sent only after all offices are processed; an exception in the loop jumps to the
			// handler and skips every request.
			sendOnDemandRequestsToROs(onDemandROIDs);
		}
		catch(Exception e)
		{
			// Only the exception text is logged, without a stack trace.
			osdLogger.log(Level.WARNING,"Exception while adding Image replication details : "+e);
		}
	}
	
	/**
	 * One request per distinct office id in the set.
	 */
	private void sendOnDemandRequestsToROs(HashSet<Long> onDemandROIDs)
	{
		Iterator<Long> roIDIterator = onDemandROIDs.iterator();
		while(roIDIterator.hasNext())
		{
			Long roID = roIDIterator.next();
			sendOnDemandRequestToRO(roID);
		}
	}
	
	private void sendOnDemandRequestToRO(Long roID)
	{
		// All on-demand starts go through DCOSDUtil.
		DCOSDUtil.getInstance().initiateOnDemandImageReplication(roID);
	}
	
	/**
	 * Moves an existing replication to on-demand and starts it. The entry is removed from its
	 * current file, the row is flagged on-demand, and a fresh entry is written to the on-demand
	 * file.
	 */
	public void invokeOnDemandImageReplication(Long remoteOfficeId, Long replicationId)
	{
		try
		{
			// Runs while IS_ON_DEMAND still holds its old value, so the entry is removed from the
			// file it currently sits in, such as the scheduled file.
			modifyImageReplicationDetailsJSON(remoteOfficeId, replicationId, -1, true);
			
			//Mark the replication as on-demand and invoke on-demand replication.
			DataObject replicationDO = OSDUtil.getInstance().getPersistence().get("ImageReplicationDetails", new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_REPLICATION_ID"), replicationId, QueryConstants.EQUAL));
			Row replicationRow = replicationDO.getRow("ImageReplicationDetails");
			// Flipped only after the removal above, so the removal used the old file.
			replicationRow.set("IS_ON_DEMAND", true);
			replicationDO.updateRow(replicationRow);
			OSDUtil.getInstance().getPersistence().update(replicationDO);
			
			Criteria imageStorageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), replicationRow.get("IMAGE_ID"), QueryConstants.EQUAL);
			DataObject imageStorageDO = OSDImagingUtil.getInstance().getImageStorageDO(imageStorageCriteria);
			Row repositoryRow = imageStorageDO.getFirstRow("ShareRepository");
			
			// Same entry shape as addImageReplicationDetails, with task 1 and the source
			// repository's relative HTTP path.
			JSONObject imageReplicationJSONObject = new JSONObject();
			imageReplicationJSONObject.put("IMAGE_REPLICATION_ID", replicationId);
			imageReplicationJSONObject.put("IMAGE_ID", replicationDO.getFirstValue("ImageReplicationDetails", "IMAGE_ID"));
			imageReplicationJSONObject.put("SHARE_REPOSITORY_ID", replicationDO.getFirstValue("ImageReplicationDetails", "SHARE_REPOSITORY_ID"));
			imageReplicationJSONObject.put("DATA_TRANSFER_RATE", replicationDO.getFirstValue("ImageReplicationDetails", "DATA_TRANSFER_RATE"));
			imageReplicationJSONObject.put("REPLICATION_TASK", 1);
			
			imageReplicationJSONObject.put("IMAGE_NAME", imageStorageDO.getFirstValue("ImageDetails", "IMAGE_NAME") + ".osdi");
			imageReplicationJSONObject.put("IMAGE_SIZE", imageStorageDO.getFirstValue("ImageDetails", "IMAGE_SIZE"));
			imageReplicationJSONObject.put("HTTP_URL", repositoryRow.get("SHARE_REPOSITORY_NAME") + "/" + imageStorageDO.getFirstValue("ImageDetails", "IMAGE_NAME") + ".osdi");
			
			JSONArray imageReplicationJSONArray = new JSONArray();
			imageReplicationJSONArray.put(imageReplicationJSONObject);
			
			getContentLengthForHTTPRepositories(imageReplicationJSONArray);
			
			// true sends the entry to the on-demand file whatever the row said before.
			generateImageReplicationJSON(remoteOfficeId, imageReplicationJSONArray, true);
			
			// Asks the office to act on the rewritten on-demand file.
			sendOnDemandRequestToRO(remoteOfficeId);
		}
		catch(Exception ex)
		{
			osdLogger.log(Level.WARNING,"Exception in invoking on-demand image replication : ",ex);
		}
	}
	
	/**
	 * Adds the given repositories (name to location) to the listing files and updates their HTTP
	 * status by web server. Apache moves them to 2 and flags a server restart; nginx adds them
	 * live, reloads, waits five seconds and moves them to 1. Errors are logged and swallowed.
	 */
	public void makeServerChangesForHTTPRepositoriesAddition(Hashtable httpShareRepositories) throws Exception
	{
		try
		{
			osdLogger.log(Level.INFO,"Adding HTTP repositories in conf template files...");
			
			// The new repositories are merged into those already at HTTP_STATUS 1 or 2, and both
			// the nginx and Apache listing files are rewritten whichever server runs.
			updateReplicationListingForConfTemplateFilesAddition(httpShareRepositories,getAlreadyMappedHTTPRepositories());
			
			//Check for Apache server
			if(WebServerUtil.getWebServerName().equalsIgnoreCase("apache"))
			{
				osdLogger.log(Level.INFO,"Server running in Apache");
				// Status 2 together with IS_SERVER_RESTART_REQUIRED marks these repositories as
				// waiting for an Apache restart; markRestartRequiredShareRepositories later moves
				// 2 to 1.
				OSDShareRepository.getInstance().updateHTTPStatusOfShareRepositories(httpShareRepositories.keySet().toArray(), 2);
				OSDUtil.getInstance().updateOSDParameter("IS_SERVER_RESTART_REQUIRED", "true");
			}
			else if(WebServerUtil.getWebServerName().equalsIgnoreCase("nginx"))
			{
				osdLogger.log(Level.INFO,"Adding HTTP repositories in nginx conf files..");
				// nginx gets the repositories added live and is then reloaded; the sleep that
				// follows blocks the calling thread for 5000 ms.
				NginxServerUtils.addHTTPRepositoriesDynamically(httpShareRepositories);
				osdLogger.log(Level.INFO,"Reloading nginx server...");
				NginxServerUtils.reloadNginxServer();
				
				//Wait for 5 seconds for nginx to reload
				Thread.sleep(5000);
				
				// Status 1 is set only after the reload wait, and addImageReplicationDetails
				// treats 1 as reachable.
				OSDShareRepository.getInstance().updateHTTPStatusOfShareRepositories(httpShareRepositories.keySet().toArray(), 1);
			}
		}
		catch(Exception e)
		{
			osdLogger.log(Level.WARNING,"Exception while making server changes for HTTP Repositories addition..."+e);
		}
	}
	
	/**
	 * Maps repository name to location for repositories at HTTP_STATUS 1 or 2; a repeated name
	 * keeps the last row's location. A failed query is logged and rethrown.
	 */
	private Hashtable getAlreadyMappedHTTPRepositories() throws Exception
	{
		try
		{
			Hashtable httpShareRepositories = new Hashtable();
			
			DataObject repoDO = OSDShareRepository.getInstance().getShareRepositoryDO(new Criteria(Column.getColumn("ShareRepository", "HTTP_STATUS"), new int[] {1,2},QueryConstants.IN));
			
			Iterator<Row> repoRows = repoDO.getRows("ShareRepository");
			
			while(repoRows.hasNext())
			{
				Row repoRow = repoRows.next();
				httpShareRepositories.put(repoRow.get("SHARE_REPOSITORY_NAME"),repoRow.get("STORAGE_LOCATION"));
			}
			
			return httpShareRepositories;
		}
		catch(Exception e)
		{
			osdLogger.log(Level.WARNING,"Exception while getting already mapped HTTP Repositories..."+e);
			throw e;
		}
	}
	
	/**
	 * Removes the named repositories from the listing files, takes them out of nginx live when
	 * nginx runs, and sets their HTTP_STATUS to 0 under any server.
	 */
	public void makeServerChangesForHTTPRepositoriesRemoval(String[] httpShareRepositories) throws Exception
	{
		try
		{
			osdLogger.log(Level.INFO,"Removing HTTP repositories in conf template files...");
			// Names are removed from the current mapping by exact key, and the listings are
			// rebuilt from what remains.
			updateReplicationListingForConfTemplateFilesRemoval(httpShareRepositories,getAlreadyMappedHTTPRepositories());
			
			//Check for Apache server
			if(WebServerUtil.getWebServerName().equalsIgnoreCase("apache"))
			{
				osdLogger.log(Level.INFO,"Server running in Apache");
			}
			else if(WebServerUtil.getWebServerName().equalsIgnoreCase("nginx"))
			{
				osdLogger.log(Level.INFO,"Removing HTTP repositories in nginx server..");
				NginxServerUtils.removeHTTPRepositoriesDynamically(httpShareRepositories);
				osdLogger.log(Level.INFO,"Reloading nginx server...");
				// Reloaded without the wait used on addition.
				NginxServerUtils.reloadNginxServer();
			}
			
			// Runs after the server branch under any web server; it is skipped only when an
			// earlier step throws.
			OSDShareRepository.getInstance().updateHTTPStatusOfShareRepositories(httpShareRepositories, 0);
		}
		catch(Exception e)
		{
			osdLogger.log(Level.WARNING,"Exception while making server changes for HTTP Repositories removal..."+e);
		}
	}
	
	/**
	 * Sets CONTENT_LENGTH on each entry by asking the server for the length of its HTTP_URL. The
	 * first failure stops the loop, so later entries carry no length; the error is logged and not
	 * rethrown.
	 */
	public void getContentLengthForHTTPRepositories(JSONArray imageReplicationJSONArray) throws Exception
	{
		try
		{
			String serverURL = OSDUtil.getInstance().getServerURL();
			for(int i=0; i<imageReplicationJSONArray.length(); i++)
			{
				JSONObject imageReplicationJSON = imageReplicationJSONArray.getJSONObject(i);
				// The server URL, a slash and the relative path; for HTTP_URL "Images/Win10.osdi"
				// the request goes to the server URL followed by "/Images/Win10.osdi".
				String httpURL = serverURL + "/" + imageReplicationJSON.getString("HTTP_URL");
				Long contentLength = OSDHttpRepositoryUtil.getInstance().getContentLength(httpURL);
				imageReplicationJSON.put("CONTENT_LENGTH", contentLength);
			}
		}
		catch(Exception e)
		{
			osdLogger.log(Level.WARNING,"Exception while getting content length for HTTP repository : "+e);
		}
	}



    /**
     * This method generates PXE Server zip
     *
     * @return void
     */
    public void generatePXEServerZip() throws Exception {
        // Builds agent/PXE-Server.zip from chosen server files: bin, conf with a rewritten TFTP
        // settings file, a trimmed JRE and lib. Failures are logged and the method returns
        // normally.
        FileOutputStream streamToWriteZip = null;
        try {
            OSDUtil osdUtilObj = OSDUtil.getInstance();
            String serverInstalledPath = osdUtilObj.getServerInstallationPath();
            String agentFolderPath = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "agent";
            File zipFile = new File(agentFolderPath + File.separator + "PXE-Server.zip");
            // Any old archive is removed before the new one is written.
            if (zipFile.exists()) {
                zipFile.delete();
            }
            ArrayList<Hashtable<String, String>> filesToZip = new ArrayList<Hashtable<String, String>>();
            // The helpers below only add entries to the list; nothing is read or written until
            // createFolderZip runs.
            addBinFolderToZip(serverInstalledPath, filesToZip);
            // This step also creates the temporary tftpSettingsTemp.conf, which must still exist
            // when the archive is written.
            addConfFolderToZip(serverInstalledPath, filesToZip);
            addJREFolderToZip(serverInstalledPath, filesToZip);
            addLibFolderToZip(serverInstalledPath, filesToZip);
            streamToWriteZip = new FileOutputStream(zipFile);
            // Reads every listed file and writes the archive entries to the stream.
            osdUtilObj.createFolderZip("", filesToZip, streamToWriteZip);

            // The temporary TFTP settings file is deleted only after the archive was written; the
            // failure path returns before reaching this line.
            new File(serverInstalledPath + File.separator + "conf" + File.separator + "OSDeployer" + File.separator + "tftpSettingsTemp.conf").delete();
            this.osdLogger.log(Level.INFO, "PXE Server zip created successfully...");
        } catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception in PXE server zip creation : ", e);
            // The finally block still runs after this return and closes the stream.
            return;
        } finally {
            if (streamToWriteZip != null) {
                streamToWriteZip.close();
            }
        }
    }

    /**
     * This method adds the files present in bin folder of Server
     * installation path to zip
     *
     * @return void
     */
    private void addBinFolderToZip(String serverInstalledPath, ArrayList<Hashtable<String, String>> filesToZip) throws Exception {
        // Adds the TFTP launch script, service wrapper, launcher jar and IP helper script under
        // the archive folder bin.
        OSDUtil osdUtilObj = OSDUtil.getInstance();
        String serverBinPath = serverInstalledPath + File.separator + "bin";
        osdUtilObj.addFilesToZipList(filesToZip, serverBinPath + File.separator + "osd-tftp.bat", "bin", "");
        osdUtilObj.addFilesToZipList(filesToZip, serverBinPath + File.separator + "wrapper.exe", "bin", "");
        osdUtilObj.addFilesToZipList(filesToZip, serverBinPath + File.separator + "run.jar", "bin", "");
        osdUtilObj.addFilesToZipList(filesToZip, serverBinPath + File.separator + "IPHandler.bat", "bin", "");
    }

    /**
     * This method adds the files present in conf Server installation path to
     * zip
     *
     * @return void
     */
    private void addConfFolderToZip(String serverInstalledPath, ArrayList<Hashtable<String, String>> filesToZip) throws Exception {
        // Adds the wrapper configuration and logging files under conf, then the rewritten TFTP
        // settings file.
        OSDUtil osdUtilObj = OSDUtil.getInstance();
        String serverConfPath = serverInstalledPath + File.separator + "conf";
        osdUtilObj.addFilesToZipList(filesToZip, serverConfPath + File.separator + "wrapper-arch.conf", "conf", "");
        osdUtilObj.addFilesToZipList(filesToZip, serverConfPath + File.separator + "wrapper-license-tftp.conf", "conf", "");
        osdUtilObj.addFilesToZipList(filesToZip, serverConfPath + File.separator + "wrapper-license.conf", "conf", "");
        osdUtilObj.addFilesToZipList(filesToZip, serverConfPath + File.separator + "wrapper-prelaunch.conf", "conf", "");
        osdUtilObj.addFilesToZipList(filesToZip, serverConfPath + File.separator + "wrapper-user.conf", "conf", "");
        osdUtilObj.addFilesToZipList(filesToZip, serverConfPath + File.separator + "wrapper.conf", "conf", "");
        osdUtilObj.addFilesToZipList(filesToZip, serverConfPath + File.separator + "wrapper_linux.conf", "conf", "");
        osdUtilObj.addFilesToZipList(filesToZip, serverConfPath + File.separator + "wrapper_tftp.conf", "conf", "");
        osdUtilObj.addFilesToZipList(filesToZip, serverConfPath + File.separator + "osdTFTPLogging.properties", "conf", "");
        osdUtilObj.addFilesToZipList(filesToZip, serverConfPath + File.separator + "logging.properties", "conf", "");
        addTFTPSettingsConfToZip(filesToZip, serverConfPath);
    }

    /**
     * This method adds tftpsettings.conf file present in Server installation
     * path to zip
     *
     * @return void
     */
    private void addTFTPSettingsConfToZip(ArrayList<Hashtable<String, String>> filesToZip, String confPath) throws Exception {
        // The server's own TFTP settings file, which is copied rather than edited.
        String tftpConfFilePath = confPath + File.separator + "OSDeployer" + File.separator + "tftpSettings.conf"; //NO I18N
        // The temporary copy that gets rewritten and packed, then deleted by generatePXEServerZip
        // after zipping.
        String tftpTempConfFilePath = confPath + File.separator + "OSDeployer" + File.separator + "tftpSettingsTemp.conf"; //NO I18N
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            File tftpConfFile = new File(tftpConfFilePath);
            File tftpTempConfFile = new File(tftpTempConfFilePath);
            // Copying first leaves the server's own tftpSettings.conf unchanged.
            FileUtils.copyFile(tftpConfFile, tftpTempConfFile);
            Properties prop = new Properties();
            fis = new FileInputStream(tftpTempConfFilePath);
            // Loads the copy's key-value pairs so one property can be replaced and the file stored
            // again.
            prop.load(fis);
            //Create temp conf for pxe server with rel path of pxe_boot folder location
            prop.setProperty("TFTP_ROOT_DIRECTORY", ".." + File.separator + ".." + File.separator + "PXE_BOOT" + File.separator + "PXE_BOOT" + File.separator);

            // Rewrites the copy in place; Properties.store writes the given header comment and a
            // timestamp line, and does not keep the original comments or key order.
            fos = new FileOutputStream(tftpTempConfFilePath);
            prop.store(fos, "# This file contains settings for TFTP Server hosting"); //NO I18N
        } catch (IOException e) {
            this.osdLogger.log(Level.WARNING, "Exception while adding tftpSettings.conf to PXE server zip..." + e);
        } finally {
            if (fis != null) {
                fis.close();
            }
            if (fos != null) {
                fos.close();
            }
        }
        // Packs the temporary copy under conf/OSDeployer with the entry name tftpSettings.conf, so
        // the archive shows the usual name with the relative TFTP root.
        OSDUtil.getInstance().addFilesToZipList(filesToZip, tftpTempConfFilePath, "conf" + File.separator + "OSDeployer", "tftpSettings.conf");
    }

    /**
     * This method adds the files present in JRE folder of Server installation
     * path to zip
     *
     * @return void
     */
    private void addJREFolderToZip(String serverInstalledPath, ArrayList<Hashtable<String, String>> filesToZip) throws Exception {
        // Adds the JRE bin and lib files first, then the top-level JRE notice files.
        OSDUtil osdUtilObj = OSDUtil.getInstance();
        String serverJREPath = serverInstalledPath + File.separator + "jre";
        addJREBinFolderToZip(serverJREPath, filesToZip);
        addJRELibFolderToZip(serverJREPath, filesToZip);
        osdUtilObj.addFilesToZipList(filesToZip, serverJREPath + File.separator + "COPYRIGHT", "jre", "");
        osdUtilObj.addFilesToZipList(filesToZip, serverJREPath + File.separator + "LICENSE", "jre", "");
        osdUtilObj.addFilesToZipList(filesToZip, serverJREPath + File.separator + "Welcome.html", "jre", "");
        osdUtilObj.addFilesToZipList(filesToZip, serverJREPath + File.separator + "README.txt", "jre", "");
        osdUtilObj.addFilesToZipList(filesToZip, serverJREPath + File.separator + "THIRDPARTYLICENSEREADME.txt", "jre", "");
    }

    /**
     * This method adds the files present in JRE/bin folder of Server
     * installation path to zip
     *
     * @return void
     */
    private void addJREBinFolderToZip(String serverJREPath, ArrayList<Hashtable<String, String>> filesToZip) throws Exception {
        // Adds the server JVM library and usage text under jre/bin/server and the core native
        // libraries and java.exe under jre/bin.
        OSDUtil osdUtilObj = OSDUtil.getInstance();
        String serverJREBinPath = serverJREPath + File.separator + "bin";
        String jreBinFolder = "jre" + File.separator + "bin";
        osdUtilObj.addFilesToZipList(filesToZip, serverJREBinPath + File.separator + "server" + File.separator + "Xusage.txt", jreBinFolder + File.separator + "server", "");
        osdUtilObj.addFilesToZipList(filesToZip, serverJREBinPath + File.separator + "server" + File.separator + "jvm.dll", jreBinFolder + File.separator + "server", "");
        osdUtilObj.addFilesToZipList(filesToZip, serverJREBinPath + File.separator + "java.dll", jreBinFolder, "");
        osdUtilObj.addFilesToZipList(filesToZip, serverJREBinPath + File.separator + "java.exe", jreBinFolder, "");
        osdUtilObj.addFilesToZipList(filesToZip, serverJREBinPath + File.separator + "management.dll", jreBinFolder, "");
        osdUtilObj.addFilesToZipList(filesToZip, serverJREBinPath + File.separator + "msvcr100.dll", jreBinFolder, "");
        osdUtilObj.addFilesToZipList(filesToZip, serverJREBinPath + File.separator + "net.dll", jreBinFolder, "");
        osdUtilObj.addFilesToZipList(filesToZip, serverJREBinPath + File.separator + "nio.dll", jreBinFolder, "");
        osdUtilObj.addFilesToZipList(filesToZip, serverJREBinPath + File.separator + "verify.dll", jreBinFolder, "");
        osdUtilObj.addFilesToZipList(filesToZip, serverJREBinPath + File.separator + "zip.dll", jreBinFolder, "");
    }

    /**
     * This method adds the files present in JRE/lib folder of Server
     * installation path to zip
     *
     * @return void
     */
    private void addJRELibFolderToZip(String serverJREPath, ArrayList<Hashtable<String, String>> filesToZip) throws Exception {
        // Adds the runtime jars and data files the JRE needs under jre/lib, plus jvm.cfg from the
        // architecture folder.
        OSDUtil osdUtilObj = OSDUtil.getInstance();
        String serverJRELibPath = serverJREPath + File.separator + "lib";
        String jreLibFolder = "jre" + File.separator + "lib";
        String jreArchFolderName = "i386";
        // The architecture folder is amd64 for a 64-bit product and i386 otherwise, so jvm.cfg
        // comes from the folder that matches the server's JRE.
        if (StartupUtil.isDCProduct64bit()) {
            jreArchFolderName = "amd64";
        }
        osdUtilObj.addFilesToZipList(filesToZip, serverJRELibPath + File.separator + jreArchFolderName + File.separator + "jvm.cfg", jreLibFolder + File.separator + jreArchFolderName, "");
        osdUtilObj.addFilesToZipList(filesToZip, serverJRELibPath + File.separator + "meta-index", jreLibFolder, "");
        osdUtilObj.addFilesToZipList(filesToZip, serverJRELibPath + File.separator + "management-agent.jar", jreLibFolder, "");
        osdUtilObj.addFilesToZipList(filesToZip, serverJRELibPath + File.separator + "rt.jar", jreLibFolder, "");
        osdUtilObj.addFilesToZipList(filesToZip, serverJRELibPath + File.separator + "jsse.jar", jreLibFolder, "");
        osdUtilObj.addFilesToZipList(filesToZip, serverJRELibPath + File.separator + "jvm.hprof.txt", jreLibFolder, "");
        osdUtilObj.addFilesToZipList(filesToZip, serverJRELibPath + File.separator + "fontconfig.bfc", jreLibFolder, "");
        osdUtilObj.addFilesToZipList(filesToZip, serverJRELibPath + File.separator + "tzdb.dat", jreLibFolder, "");
        osdUtilObj.addFilesToZipList(filesToZip, serverJRELibPath + File.separator + "tzmappings", jreLibFolder, "");
        osdUtilObj.addFilesToZipList(filesToZip, serverJRELibPath + File.separator + "currency.data", jreLibFolder, "");
        osdUtilObj.addFilesToZipList(filesToZip, serverJRELibPath + File.separator + "flavormap.properties", jreLibFolder, "");
        osdUtilObj.addFilesToZipList(filesToZip, serverJRELibPath + File.separator + "hijrah-config-umalqura.properties", jreLibFolder, "");
        osdUtilObj.addFilesToZipList(filesToZip, serverJRELibPath + File.separator + "logging.properties", jreLibFolder, "");
        osdUtilObj.addFilesToZipList(filesToZip, serverJRELibPath + File.separator + "net.properties", jreLibFolder, "");
        osdUtilObj.addFilesToZipList(filesToZip, serverJRELibPath + File.separator + "fontconfig.properties.src", jreLibFolder, "");

    }

    /**
     * This method adds the files present in lib folder of Server installation
     * path to zip
     *
     * @return void
     */
    private void addLibFolderToZip(String serverInstalledPath, ArrayList<Hashtable<String, String>> filesToZip) throws Exception {
        // Adds the deployer, TFTP, wrapper and framework jars, both the 32-bit and 64-bit native
        // wrapper.dll, and the Tomcat logging jar under lib.
        OSDUtil osdUtilObj = OSDUtil.getInstance();
        String serverLibPath = serverInstalledPath + File.separator + "lib";
        String native32BitFolder = "native" + File.separator + "32bit";
        String native64BitFolder = "native" + File.separator + "64bit";
        osdUtilObj.addFilesToZipList(filesToZip, serverLibPath + File.separator + "OSDeployer.jar", "lib", "");
        osdUtilObj.addFilesToZipList(filesToZip, serverLibPath + File.separator + "TFTP.jar", "lib", "");
        osdUtilObj.addFilesToZipList(filesToZip, serverLibPath + File.separator + "wrapper.jar", "lib", "");
        osdUtilObj.addFilesToZipList(filesToZip, serverLibPath + File.separator + "DMFramework.jar", "lib", "");
        osdUtilObj.addFilesToZipList(filesToZip, serverLibPath + File.separator + native32BitFolder + File.separator + "wrapper.dll", "lib" + File.separator + native32BitFolder, "");
        osdUtilObj.addFilesToZipList(filesToZip, serverLibPath + File.separator + native64BitFolder + File.separator + "wrapper.dll", "lib" + File.separator + native64BitFolder, "");
        osdUtilObj.addFilesToZipList(filesToZip, serverLibPath + File.separator + "tomcat" + File.separator + "tomcat-juli.jar", "lib" + File.separator + "tomcat", "");

    }

    /**
     * This method hosts the PE media of the given RO for PXE by updating its
     * ROConfig and the PXE media publish status
     *
     * @param roID The remote Office ID
     */
    public void hostPXEMediaForRO(Long roID) throws Exception {
        // Points the office's config at the PE media zip and bumps PXEPublishVersion so the office
        // republishes. The publish status is set to -1 with the remark left as it was; on failure
        // it is set to 0.
        try {
            osdLogger.log(Level.INFO, "Hosting PXE media for RemoteOffice : " + roID);
            JSONObject mediaDetailsJSON = getPeMediaForRO(roID);
            String peMediaName = "";
            if (mediaDetailsJSON.has("PE_MEDIA_NAME")) {
                peMediaName = mediaDetailsJSON.get("PE_MEDIA_NAME").toString();
            }
            // An empty media name writes an empty path instead of asking OSDUtil for one.
            modifyROConfigJSON(roID, "PXEMediaZipPath", peMediaName.isEmpty() ? "" : OSDUtil.getInstance().getOSDPEMediaPath(peMediaName));
            // Bumped after the path is set, so the new version goes with the new path.
            modifyROConfigJSON(roID, "PXEPublishVersion", String.valueOf(System.currentTimeMillis()));
            // A null remark leaves REMARKS untouched in updatePXEMediaPublishStatus.
            OSDRemoteOfficeUtil.getInstance().updatePXEMediaPublishStatus(roID, -1, null);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in hosting PXE media for Remote Office : ", e);
            // The failure marker 0 is written from inside the handler; if that update fails too,
            // it only logs.
            OSDRemoteOfficeUtil.getInstance().updatePXEMediaPublishStatus(roID, 0, null);
        }
    }

    /**
     * This method creates PXE_BOOT.zip from the PXE_BOOT folder of the given
     * media path, if the zip does not exist yet
     *
     * @return false if the zip could not be created
     */
    public boolean createPXEZip(String modifiedMediaPath, String peMediaName) throws Exception {
        // Builds PXE_BOOT.zip in the media folder from its PXE_BOOT subfolder. An existing archive
        // is reused without rebuilding and the method returns true; on failure the archive path is
        // deleted and false is returned.
        String mediaPath = modifiedMediaPath + File.separator + "PXE_BOOT.zip"; //NO I18N
        FileOutputStream streamToWriteZip = null;
        try {
            osdLogger.log(Level.INFO, "Creating PXE_BOOT zip for remote Office...");
            File zipFile = new File(mediaPath);
            // The existence check is the only cache: a stale archive left from earlier media is
            // kept.
            if (!zipFile.exists()) {
                ArrayList<Hashtable<String, String>> filesToZip = new ArrayList<Hashtable<String, String>>();
                // The whole PXE_BOOT folder is added as one list item; createFolderZip walks it.
                OSDUtil.getInstance().addFilesToZipList(filesToZip, modifiedMediaPath + File.separator + "PXE_BOOT", "", "");
                streamToWriteZip = new FileOutputStream(zipFile);
                OSDUtil.getInstance().createFolderZip("", filesToZip, streamToWriteZip);
            }
            osdLogger.log(Level.INFO, "PXE_BOOT zip created for remote Office...");
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in hosting PXE media for Remote Office : ", e);
            // Removes a partly written archive so the existence check above does not reuse it next
            // time.
            new File(mediaPath).delete();
            return false;
        } finally {
            if (streamToWriteZip != null) {
                streamToWriteZip.close();
            }
        }
        return true;
    }

    /**
     * This method modifies the OSDROConfig for all available RO based on the
     * roIDs If roIDs is null, it will change the OSDROConfig of all RO
     * available
     *
     * @param roIDs The roIDs of ROs
     * @param paramName The param name
     * @param paramValue The ROConfigJSON param value
     * @Return void
     *
     */
    public void modifyOSDROConfigForAllRO(Object[] roIDs, String paramName, Object paramValue) throws Exception {
        // Null or an empty array both mean every office, because no criteria is built. For
        // example, new Object[0] updates all offices rather than none.
        try {
            Criteria roCriteria = null;
            if (roIDs != null && roIDs.length > 0) {
                roCriteria = new Criteria(Column.getColumn("OSDPolicyToBranchOfficeRel", "BRANCH_OFFICE_ID"), roIDs, QueryConstants.IN);
            }
            modifyOSDROConfigForAllRO(roCriteria, paramName, paramValue);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while modifying ROConfig JSON for all Remote Office : ", e);
        }
    }

    /**
     * This method modifies the OSDROConfig for all available RO based on the
     * roCriteria If roCriteria is null, it will change the OSDROConfig of all
     * RO available
     *
     * @param roCriteria The roCriteria
     * @param paramName The param name
     * @param paramValue The ROConfigJSON param value
     * @Return void
     *
     */
    public void modifyOSDROConfigForAllRO(Criteria roCriteria, String paramName, Object paramValue) throws Exception {
        // Applies one key change to the config file of each office matched in
        // OSDPolicyToBranchOfficeRel. An office with several policy rows is written once per row.
        // modifyROConfigJSON swallows its own errors, so one missing file does not stop the
        // others.
        try {
            DataObject roDO = getROPolicyDO(roCriteria);
            Iterator<Row> roIterator = roDO.getRows("OSDPolicyToBranchOfficeRel");
            while (roIterator.hasNext()) {
                Long roID = (Long) roIterator.next().get("BRANCH_OFFICE_ID");
                modifyROConfigJSON(roID, paramName, paramValue);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while modifying ROConfig JSOn for all Remote Office : ", e);
        }
    }

    /**
     * This method gets ROPolicy DO for a ROID specifies If roID is null, it
     * will return DO of all RO available
     *
     * @param roID The remote Office ID
     * @Return ROPolicyDO The DO of ROPolicy
     *
     */
    public DataObject getROPolicyDO(Long roID) throws Exception {
        // A null roID passes a null criteria, which reads the whole policy mapping table.
        try {
            Criteria roCriteria = null;
            if (roID != null) {
                roCriteria = new Criteria(Column.getColumn("OSDPolicyToBranchOfficeRel", "BRANCH_OFFICE_ID"), roID, QueryConstants.EQUAL);
            }
            return getROPolicyDO(roCriteria);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception while getting ROPolicyDO : " + e);
            throw e;
        }
    }

    /**
     * This method gets ROPolicy DO for the given criteria If roCriteria is
     * null, it will return DO of all RO available
     *
     * @param roCriteria The roCriteria
     * @Return ROPolicyDO The DO of ROPolicy
     *
     */
    public DataObject getROPolicyDO(Criteria roCriteria) throws Exception {
        // Plain read of OSDPolicyToBranchOfficeRel; a null criteria returns every row.
        try {
            return OSDUtil.getInstance().getPersistence().get("OSDPolicyToBranchOfficeRel", roCriteria);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception while getting ROPolicyDO : " + e);
            throw e;
        }
    }

    /**
     * This method will return remote Officce details to be excluded form image
     * replication based on image id
     *
     * @param imageId The imageId of the image to be replicated
     * @Return excludeRemoteOffices The remote offices to be excluded from image
     * replication
     *
     */
    public ArrayList getExcludeRemoteOfficeFromReplication(Long imageId) throws Exception {
        // Returns ids of offices that should not be offered for replicating this image. Either the
        // office already has a replication of the image in one of the listed statuses, or its DS
        // status is -1, the value set when a mapping is first added. Errors are logged and give an
        // empty list.
        ArrayList excludeRemoteOffices = new ArrayList();
        try {
            // Replications in any of these statuses make an office ineligible for another
            // replication of the image.
            int[] imageReplicationSuccessStatuses = {2, 1, 7, 6, 4, -1, -3};
            Criteria notYetReplicated = new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), imageReplicationSuccessStatuses, QueryConstants.IN);
            Criteria dsInstalled = new Criteria(Column.getColumn("OSDDSDetails", "DS_STATUS"), Integer.valueOf(-1), QueryConstants.EQUAL);
            notYetReplicated = notYetReplicated.and(new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_ID"), imageId, QueryConstants.EQUAL));
            // The or is applied after the and, giving (status in list AND same image) OR DS_STATUS
            // -1.
            notYetReplicated = notYetReplicated.or(dsInstalled);
            SelectQuery osdDsSelectQuery = new SelectQueryImpl(Table.getTable("OSDDSDetails"));
            osdDsSelectQuery.addJoin(new Join("OSDDSDetails", "ShareRepoToBranchOfficeRel", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
            // A left join, so offices with no replications at all still match through the DS
            // status branch.
            osdDsSelectQuery.addJoin(new Join("ShareRepoToBranchOfficeRel", "ImageReplicationDetails", new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, Join.LEFT_JOIN));
            osdDsSelectQuery.setCriteria(notYetReplicated);
            osdDsSelectQuery.addSelectColumn(new Column(null, "*"));
            DataObject osdDsDO = OSDUtil.getInstance().getPersistence().get(osdDsSelectQuery);
            if (!osdDsDO.isEmpty()) {
                Iterator<Row> rows = osdDsDO.getRows("OSDDSDetails");
                while (rows.hasNext()) {
                    // longValue is boxed back to Long by add, so contains with a Long in
                    // getRemoteOfficeDetails finds it.
                    excludeRemoteOffices.add(((Long) rows.next().get("BRANCH_OFFICE_ID")).longValue());
                }
            }
        } catch (Exception ex) {
            this.osdLogger.log(Level.WARNING, "Excpetion in getting to exclude remote office details from replication..", ex);
        }
        return excludeRemoteOffices;
    }
    



	/**
	 * Lists offices with policy name, rate, next replication date, start time and share-type
	 * repositories. When imageId is given, offices returned by
	 * getExcludeRemoteOfficeFromReplication are skipped; a null roID lists every office. Errors
	 * are logged and return whatever was built so far.
	 */
	public JSONArray getRemoteOfficeDetails(Long roID, Long imageId) throws Exception
	{
		JSONArray remoteOfficeArray = new JSONArray();
		try
		{
			//Getting remote office which are excluded from replication of imageId specified
			ArrayList excludeRemoteOffices = imageId == null ? new ArrayList() : getExcludeRemoteOfficeFromReplication(imageId);

			DataObject roDO = getROPolicyDO(roID);
			Iterator roIte = roDO.getRows("OSDPolicyToBranchOfficeRel");
			while(roIte.hasNext())
			{
				Row roRow = (Row) roIte.next();
				Long remoteOfficeID = (Long) roRow.get("BRANCH_OFFICE_ID");
				// contains on a list of Long, matched by equals, so a boxed Long id matches.
				if(!excludeRemoteOffices.contains(remoteOfficeID)){
					JSONObject remoteOfficeObject = new JSONObject();
					Long policyID = (Long) roRow.get("POLICY_ID");
					remoteOfficeObject.put("BRANCH_OFFICE_ID", remoteOfficeID);
					remoteOfficeObject.put("BRANCH_OFFICE_NAME", DCOSDUtil.getInstance().getRemoteOfficeName(remoteOfficeID));

					Hashtable<String, Object> replicationPolicyHash = DCOSDUtil.getInstance().getReplicationPolicyDetails(policyID);
					remoteOfficeObject.put("POLICY_NAME", replicationPolicyHash.get("POLICY_NAME"));
					remoteOfficeObject.put("DATA_TRANSFER_RATE", replicationPolicyHash.get("DATA_TRANSFER_RATE"));
					// The next date is taken from the policy's day list and start time; see
					// getNextReplicationPeriod.
					remoteOfficeObject.put("REPLICATION_DAY", getNextReplicationPeriod(replicationPolicyHash.get("REP_DAYS_OF_WEEK").toString(), replicationPolicyHash.get("REP_WINDOW_START_TIME").toString()));
					remoteOfficeObject.put("REPLICATION_TIME", replicationPolicyHash.get("REP_WINDOW_START_TIME"));

					JSONArray shareRepoArray = new JSONArray();
					Iterator shareRepoIte = getShareRepoDOForRO(remoteOfficeID).getRows("ShareRepository");
					while(shareRepoIte.hasNext())
					{
						JSONObject shareRepoObject = new JSONObject();
						Row shareRepoRow = (Row) shareRepoIte.next();
						int storageType = (Integer) shareRepoRow.get("STORAGE_TYPE");
						// Only share-type repositories are listed; driver repositories of the
						// office are skipped.
						if(storageType == (OSDConstants.STORAGE_TYPE_SHARE))
						{
							shareRepoObject.put("SHARE_REPOSITORY_ID", shareRepoRow.get("SHARE_REPOSITORY_ID"));
							shareRepoObject.put("SHARE_REPOSITORY_NAME", shareRepoRow.get("SHARE_REPOSITORY_NAME"));
							shareRepoObject.put("REPOSITORY_FREE_SIZE", shareRepoRow.get("REPOSITORY_FREE_SIZE"));
							shareRepoArray.put(shareRepoObject);
						}
					}
					remoteOfficeObject.put("ShareRepository", shareRepoArray);
					remoteOfficeArray.put(remoteOfficeObject);
				}
			}
		}
		catch (Exception e)
		{
			osdLogger.log(Level.WARNING, "Exception while getting Remote Office details..."+e);
		}
		return remoteOfficeArray;
	}

	/**
	 * Returns one entry per office-to-repository link that holds a completed (status 1)
	 * replication of the image. A non-null name adds a contains filter on the office name. Each
	 * entry has the repository location, office id and office name.
	 */
	public JSONArray getRoDetailsForSearch(Long imageId, String remoteOfficeName){
		JSONArray remoteOfficeArray = new JSONArray();
		try {
			Criteria image = new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_ID"), imageId, QueryConstants.EQUAL);
			image = image.and(new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), Integer.valueOf(1), QueryConstants.EQUAL));
			if(remoteOfficeName != null){
				// A contains match, so "North" finds both "North Branch" and "Northwest".
				image = image.and(new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"), remoteOfficeName, QueryConstants.CONTAINS, false));
			}
			SelectQuery imageReplications = new SelectQueryImpl(Table.getTable("ImageReplicationDetails"));
			imageReplications.addJoin(new Join("ImageReplicationDetails", "ShareRepoToBranchOfficeRel", new String[] { "SHARE_REPOSITORY_ID" }, new String[] { "SHARE_REPOSITORY_ID" }, Join.INNER_JOIN));
			imageReplications.addJoin(new Join("ShareRepoToBranchOfficeRel", "ShareRepository", new String[] { "SHARE_REPOSITORY_ID" }, new String[] { "SHARE_REPOSITORY_ID" }, Join.INNER_JOIN));
			imageReplications.addJoin(new Join("ShareRepoToBranchOfficeRel", "BranchOfficeDetails", new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" }, Join.INNER_JOIN));
			imageReplications.addSelectColumn(new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
			imageReplications.addSelectColumn(new Column("BranchOfficeDetails", "BRANCH_OFFICE_NAME"));
			imageReplications.addSelectColumn(new Column("ShareRepository", "SHARE_REPOSITORY_ID"));
			imageReplications.addSelectColumn(new Column("ShareRepository", "STORAGE_LOCATION"));
			imageReplications.addSelectColumn(new Column("ShareRepoToBranchOfficeRel", "SHARE_REPOSITORY_ID"));
			imageReplications.addSelectColumn(new Column("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"));
			imageReplications.setCriteria(image);
			DataObject replicationDO = OSDUtil.getInstance().getPersistence().get(imageReplications);
			if (!replicationDO.isEmpty()) {
				// Entries are driven by the link rows; the repository and office rows are then
				// looked up in the same DataObject by id.
				Iterator roIte = replicationDO.getRows("ShareRepoToBranchOfficeRel");
				while(roIte.hasNext()) {
					JSONObject remoteOfficeObject = new JSONObject();
					Row row = (Row) roIte.next();
					Long sharRepoID = ((Long)row.get("SHARE_REPOSITORY_ID")).longValue();
					Long roID = ((Long)row.get("BRANCH_OFFICE_ID")).longValue();

					Criteria criteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), sharRepoID, QueryConstants.EQUAL);
					row = replicationDO.getRow("ShareRepository", criteria);
					remoteOfficeObject.put("REPO", row.get("STORAGE_LOCATION"));

					criteria = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), roID, QueryConstants.EQUAL);
					row = replicationDO.getRow("BranchOfficeDetails", criteria);
					remoteOfficeObject.put("RO_ID", roID);
					remoteOfficeObject.put("RO", row.get("BRANCH_OFFICE_NAME"));
					remoteOfficeArray.put(remoteOfficeObject);
				}
			}
		}
		catch (Exception ex){
			osdLogger.log(Level.WARNING, "Expcetion while getting remote office details for search...",ex);
		}
		return remoteOfficeArray;
	}

	/**
	 * Reads the policy's days and window times and delegates to the string overload.
	 */
	public boolean isReplicationPolicyWindowOpen(Long policyID) throws Exception
	{
		Hashtable<String, Object> replicationPolicyHash = DCOSDUtil.getInstance().getReplicationPolicyDetails(policyID);
		return isReplicationPolicyWindowOpen(replicationPolicyHash.get("REP_DAYS_OF_WEEK").toString(),
				replicationPolicyHash.get("REP_WINDOW_START_TIME").toString(), replicationPolicyHash.get("REP_WINDOW_END_TIME").toString());
	}

	/**
	 * Days are a comma list in Calendar numbering (1 Sunday to 7 Saturday) and times are "HH:mm".
	 * The window is open on a listed day from the start minute to the end minute inclusive.
	 * Example: days "2,4", 09:30 to 17:00 is open on Monday at 17:00 and closed at 17:01.
	 */
	public boolean isReplicationPolicyWindowOpen(String replicationDaysStr, String replicationStartTimeStr,
			String replicationEndTimeStr) throws Exception
	{
		boolean isWindowOpen = false;
		List<Integer> replicationDays = getReplicationDays(replicationDaysStr);
		// Parses hour and minute by splitting on ":"; a value without a colon throws
		// ArrayIndexOutOfBoundsException.
		int replicationStartHour = Integer.parseInt(replicationStartTimeStr.split(":")[0]);
		int replicationStartMinute = Integer.parseInt(replicationStartTimeStr.split(":")[1]);
		int replicationEndHour = Integer.parseInt(replicationEndTimeStr.split(":")[0]);
		int replicationEndMinute = Integer.parseInt(replicationEndTimeStr.split(":")[1]);

		Calendar calendar = Calendar.getInstance();
		int currentDay = calendar.get(Calendar.DAY_OF_WEEK);
		int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
		int currentMinute = calendar.get(Calendar.MINUTE);

		// Both bounds are compared within the same day, so a window such as 22:00 to 02:00 is not
		// treated as running past midnight, and no time passes both checks.
		if(replicationDays.contains(currentDay))
		{
			if(currentHour > replicationStartHour || (currentHour == replicationStartHour && currentMinute >= replicationStartMinute))
			{
				if(currentHour < replicationEndHour || (currentHour == replicationEndHour && currentMinute <= replicationEndMinute))
				{
					isWindowOpen = true;
				}
			}
		}
		return isWindowOpen;
	}

	/**
	 * Returns the date, as "EEEE dd MMM, yyyy", of the next listed day whose start time is still
	 * ahead, counting today when the start minute is later than now. A malformed number returns ""
	 * after logging.
	 */
	public String getNextReplicationPeriod(String replicationDaysStr, String replicationStartTimeStr) throws Exception
	{
		try
		{
			List<Integer> replicationDays = getReplicationDays(replicationDaysStr);
			int replicationHour = Integer.parseInt(replicationStartTimeStr.split(":")[0]);
			int replicationMinute = Integer.parseInt(replicationStartTimeStr.split(":")[1]);

			Calendar calendar = Calendar.getInstance();
			int currentDay = calendar.get(Calendar.DAY_OF_WEEK);
			int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
			int currentMinute = calendar.get(Calendar.MINUTE);

			int replicationDay = currentDay;

			// -1 means the day is not usable, so the search moves forward a day at a time.
			if(isThisDayInvolved(replicationDays, replicationHour, replicationMinute, replicationDay, currentDay, currentHour, currentMinute) == -1)
			{
				// Steps the day as 1..7 and wraps 7 to 1: (6+1)%7 is 0, which becomes 7, and
				// (7+1)%7 is 1.
				replicationDay = (replicationDay+1)%7;
				replicationDay = replicationDay == 0 ? 7 : replicationDay;
				while(isThisDayInvolved(replicationDays, replicationHour, replicationMinute, replicationDay, currentDay, currentHour, currentMinute) == -1)
				{
					replicationDay = (replicationDay+1)%7;
					replicationDay = replicationDay == 0 ? 7 : replicationDay;
				}
			}
			// Evaluated once more to get the day to use, which may be day+7 when a single-day list
			// has already passed for today.
			replicationDay = isThisDayInvolved(replicationDays, replicationHour, replicationMinute, replicationDay, currentDay, currentHour, currentMinute);

			// Distance in days. A later day gives the difference, the same day gives 0, and an
			// earlier day wraps. For example, today Wednesday (4) at 15:00 with days "2,6" and
			// start 09:00 picks Friday (6), which is 2 days ahead; with days "4" only,
			// isThisDayInvolved returns 11 and the distance is 7.
			int dayDiff = replicationDay > currentDay ? replicationDay-currentDay : (replicationDay == currentDay) ? 0 : 7 - currentDay + replicationDay;

			// dayDiff is at most 7, and 7 times 86400000 ms is 604800000, which still fits in int
			// before it is added to the long clock value.
			return Utils.getDate(System.currentTimeMillis()+(dayDiff*24*60*60*1000), "EEEE dd MMM, yyyy");
		}
		catch(NumberFormatException e)
		{
			osdLogger.log(Level.WARNING,"Exception caught while getting next Replication period..."+e);
			return "";
		}
	}

	/**
	 * Splits on commas and parses each part, so "1,3,5" gives [1, 3, 5]. A space as in "1, 3" or
	 * an empty string throws NumberFormatException.
	 */
	private List getReplicationDays(String replicationDaysStr)
	{
		List<String> replicationDaysListStr = Arrays.asList(replicationDaysStr.split(","));
		List<Integer> replicationDays = new ArrayList<Integer>();
		for(String s : replicationDaysListStr)
		{
			replicationDays.add(Integer.valueOf(s));
		}
		return replicationDays;
	}

	/**
	 * Returns the day itself when it is listed and its start is still to come, day+7 when the only
	 * listed day is today and its start has passed, and -1 otherwise. Another listed day is
	 * accepted whatever the time, since only today is compared with the clock.
	 */
	private int isThisDayInvolved(List replicationDays, int replicationHour, int replicationMinute,
			int replicationDay, int currentDay, int currentHour, int currentMinute) {
		if (replicationDays.contains(Integer.valueOf(replicationDay))) {
			if (replicationDay != currentDay) {
				return replicationDay;
			}
			if (replicationHour > currentHour) {
				return replicationDay;
			}
			if (replicationHour == currentHour) {
				if (replicationMinute > currentMinute) {
					return replicationDay;
				}
				// Equal hour with a start minute that is not later than now counts as passed; a
				// single-day list then moves a week ahead.
				if (replicationDays.size() == 1) {
					return replicationDay + 7;
				}
			}
			else if (replicationDays.size() == 1) {
				return replicationDay + 7;
			}
		}
		return -1;
	}


	/**
	 * Expects {"OSDROStatus": {BRANCH_OFFICE_ID, OSD_TASK_ID, STATUS, ...}}. It routes by task id,
	 * following the log messages: 1 or 2 DS status, 3 repository validation, 4 to 6 PXE server, 7
	 * PXE media, 8 image replication, 9 post replication, 10 image deletion, 11 image validation.
	 * Other task ids are ignored without a log entry.
	 */
	public void processRemoteOfficeStatusJSON(String incomingJSON) throws Exception
	{
		try
		{
			Object json = JSONCreator.getInstance().getJson(incomingJSON);
			Hashtable<String, Object> parsedJson = JSONParser.getInstance().parseJson(json, new Hashtable<String, Object>());
			Hashtable<String, Object> roStatusHash = (Hashtable<String, Object>) parsedJson.get("OSDROStatus");
			// All three fields are parsed before dispatch, so a report missing any of them is
			// dropped even for tasks that do not use the office id.
			Long roID = Long.parseLong(roStatusHash.get("BRANCH_OFFICE_ID").toString());
			int taskID = Integer.parseInt(roStatusHash.get("OSD_TASK_ID").toString());
			int status = Integer.parseInt(roStatusHash.get("STATUS").toString());
			switch(taskID) {
			case 1: case 2:
				osdLogger.log(Level.INFO,"Received JSON for DS status update...");
				processDSStatusJSON(roID, taskID, status, roStatusHash);
				break;

			case 3:
				osdLogger.log(Level.INFO,"Received JSON for Remote Office Repository validation...");
				processRepoValidationJSON(status, roStatusHash);
				break;

			case 4: case 5: case 6:
				osdLogger.log(Level.INFO,"Received JSON for PXE server status update...");
				processPXEServerComponentStatusJSON(roID, taskID, status, roStatusHash);
				break;

			case 7:
				osdLogger.log(Level.INFO,"Received JSON for PXE media status update...");
				processPXEMediaPublishStatusJSON(roID, status, roStatusHash);
				break;

			case 8:
				osdLogger.log(Level.INFO,"Received JSON for Image replication status update...");
				processImageReplicationStatusJSON(roID, status, roStatusHash);
				break;

			case 9:
				osdLogger.log(Level.INFO,"Received JSON for Post Image replication status update...");
				processPostImageReplicationStatusJSON(roID, roStatusHash);
				break;

			case 10:
				osdLogger.log(Level.INFO,"Received JSON for Image deletion status update...");
				processImageDeletionStatusJSON(roID, roStatusHash);
				break;

			case 11:
				osdLogger.log(Level.INFO,"Received JSON for Image validation status update...");
				processImageValidationStatusJSON(roID, status, roStatusHash);
				break;
			}
		}
		catch (Exception e)
		{
			osdLogger.log(Level.WARNING,"Exception caught while processing Remote Office status JSON..."+e);
		}
	}

	/**
	 * Queues raw progress data on osd-imgrep-progress-queue with the current customer id and the
	 * given file name, type 1 and normal priority. A failure is logged together with the payload
	 * text.
	 */
	public void addDataToImgReplicationQueue(String queueData, String fileName)
	{
		try {

			DCQueueData qData = new DCQueueData();
			qData.queueDataType = 1;
			qData.postTime = System.currentTimeMillis();
			qData.fileName = fileName;
			qData.customerID = CustomerInfoUtil.getInstance().getCustomerId();
			qData.priority = Boolean.FALSE;
			// The payload is passed as the separate queue argument, not inside qData.
			DCQueueHandler.addToQueue("osd-imgrep-progress-queue", qData, queueData);
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception while adding data to queue : "+queueData,e);
		}
	}

	/**
	 * Sets the office's DS_STATUS and remark from an install (task 1) or uninstall (task 2)
	 * report. Install success gives 1 and failure 0; uninstall success gives 2 and failure -2. On
	 * failure the error details are stored and an event is logged.
	 */
	private void processDSStatusJSON(Long roID, int taskID, int status, Hashtable<String, Object> dsStatusHash) throws Exception
	{
		try
		{
			DataObject dsDO = getDSDO(roID);
			// The first DS row of the loaded data; an office with no DS row gets null here, and
			// the call below throws and is caught.
			Row dsRow = dsDO.getRow("OSDDSDetails");
			// Any status other than 0 or 1 leaves these defaults, so the row is reset to -1 with
			// an empty remark and no event is logged.
			int dsStatus = -1;
			String remarks = "";
			String i18nKey = "";
			int event = 0;

			if(taskID == 1)
			{
				event = 10035;
				if(status == 1) {
					dsStatus = 1;
					remarks = I18N.getMsg("osd.ro.ds.INSTALLED_SUCCESSFULLY");
					OSDMETrackUtil.getInstance().invokeDSSuccessMETrackListener(true);
					i18nKey = "osd.ro.settings.DS_INSTALL_SUCCESS_EVENT";
				}
				else if(status == 0) {
					dsStatus = 0;
					// Failure reports must carry ERROR_MESSAGE and both error codes; the codes are
					// parsed to int for the tracking listener.
					remarks = dsStatusHash.get("ERROR_MESSAGE").toString();
					OSDMETrackUtil.getInstance().invokeDSFailedMETrackListener(true, Integer.parseInt(dsStatusHash.get("SYSTEM_ERROR_CODE").toString()), Integer.parseInt(dsStatusHash.get("INTERNAL_ERROR_CODE").toString()));
					i18nKey = "osd.ro.settings.DS_INSTALL_FAILED_EVENT";
				}
			}
			else if(taskID == 2)
			{
				event =10036;
				if(status == 1)
				{
					dsStatus = 2;
					remarks = I18N.getMsg("osd.ro.ds.UNINSTALLED_SUCCESSFULLY");
					OSDMETrackUtil.getInstance().invokeDSSuccessMETrackListener(false);
					i18nKey = "osd.ro.settings.DS_UNINSTALL_SUCCESS_EVENT";
				}
				else if(status == 0)
				{
					dsStatus = -2;
					remarks = dsStatusHash.get("ERROR_MESSAGE").toString();
					OSDMETrackUtil.getInstance().invokeDSFailedMETrackListener(false, Integer.parseInt(dsStatusHash.get("SYSTEM_ERROR_CODE").toString()), Integer.parseInt(dsStatusHash.get("INTERNAL_ERROR_CODE").toString()));
					i18nKey = "osd.ro.settings.DS_UNINSTALL_FAILED_EVENT";
				}
			}

			dsRow.set("DS_STATUS", dsStatus);
			dsRow.set("REMARKS", remarks);
			dsDO.updateRow(dsRow);

			// Error details are kept in one OSDDSErrorCode row per office, inserted the first time
			// and overwritten after that. getDSDO left-joins that table, so an existing row is
			// found here.
			if(status == 0)
			{
				Row dsErrorRow = dsDO.getRow("OSDDSErrorCode");
				if(dsErrorRow == null)
				{
					dsErrorRow = new Row("OSDDSErrorCode");
					dsErrorRow.set("BRANCH_OFFICE_ID", roID);
					dsErrorRow.set("SYSTEM_ERROR_CODE", dsStatusHash.get("SYSTEM_ERROR_CODE"));
					dsErrorRow.set("INTERNAL_ERROR_CODE", dsStatusHash.get("INTERNAL_ERROR_CODE"));
					dsErrorRow.set("SYSTEM_MODULE", dsStatusHash.get("SYSTEM_MODULE"));
					dsErrorRow.set("INTERNAL_MODULE", dsStatusHash.get("INTERNAL_MODULE"));
					// Report keys ending in LINE_NUM map to columns ending in LINE_NUMBER.
					dsErrorRow.set("SYSTEM_LINE_NUMBER", dsStatusHash.get("SYSTEM_LINE_NUM"));
					dsErrorRow.set("INTERNAL_LINE_NUMBER", dsStatusHash.get("INTERNAL_LINE_NUM"));
					dsDO.addRow(dsErrorRow);
				}
				else
				{
					dsErrorRow.set("SYSTEM_ERROR_CODE", dsStatusHash.get("SYSTEM_ERROR_CODE"));
					dsErrorRow.set("INTERNAL_ERROR_CODE", dsStatusHash.get("INTERNAL_ERROR_CODE"));
					dsErrorRow.set("SYSTEM_MODULE", dsStatusHash.get("SYSTEM_MODULE"));
					dsErrorRow.set("INTERNAL_MODULE", dsStatusHash.get("INTERNAL_MODULE"));
					dsErrorRow.set("SYSTEM_LINE_NUMBER", dsStatusHash.get("SYSTEM_LINE_NUM"));
					dsErrorRow.set("INTERNAL_LINE_NUMBER", dsStatusHash.get("INTERNAL_LINE_NUM"));
					dsDO.updateRow(dsErrorRow);
				}
			}

			// One update persists the DS row change and the new or changed error row.
			OSDUtil.getInstance().getPersistence().update(dsDO);

			// Only success or failure of a known task sets a key, so other statuses log no event.
			if(!i18nKey.equalsIgnoreCase("")){
				Object i18nArgs = DCOSDUtil.getInstance().getRemoteOfficeName(roID);
				DCEventLogUtil.getInstance().addEvent(event, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null, i18nKey, i18nArgs, false);
			}
		}
		catch (Exception e)
		{
			osdLogger.log(Level.WARNING,"Exception caught while processing OSD DS status JSON..."+e);
		}
	}

	/**
	 * Loads DS rows with their error rows through a left join, so offices without an error row are
	 * still returned. A null roID returns every office.
	 */
	public DataObject getDSDO(Long roID) throws Exception
	{
		try
		{
			SelectQuery dsQuery = new SelectQueryImpl(Table.getTable("OSDDSDetails"));
			dsQuery.addJoin(new Join("OSDDSDetails", "OSDDSErrorCode",
					new String[] {"BRANCH_OFFICE_ID"}, new String[] {"BRANCH_OFFICE_ID"}, Join.LEFT_JOIN));
			if(roID != null)
			{
				dsQuery.setCriteria(new Criteria(Column.getColumn("OSDDSDetails", "BRANCH_OFFICE_ID"), roID, QueryConstants.EQUAL));
			}
			dsQuery.addSelectColumn(Column.getColumn(null, "*"));
			return OSDUtil.getInstance().getPersistence().get(dsQuery);
		}
		catch (DataAccessException e)
		{
			osdLogger.log(Level.WARNING,"Exception caught while getting OSD DS DO..."+e);
			throw e;
		}
	}

	/**
	 * Same query as the id overload, with the caller's criteria; a null criteria returns all rows.
	 */
	public DataObject getDSDO(Criteria criteria) throws Exception
	{
		try
		{
			SelectQuery dsQuery = new SelectQueryImpl(Table.getTable("OSDDSDetails"));
			dsQuery.addJoin(new Join("OSDDSDetails", "OSDDSErrorCode",
					new String[] {"BRANCH_OFFICE_ID"}, new String[] {"BRANCH_OFFICE_ID"}, Join.LEFT_JOIN));
			if(criteria  != null)
			{
				dsQuery.setCriteria(criteria);
			}
			dsQuery.addSelectColumn(Column.getColumn(null, "*"));
			return OSDUtil.getInstance().getPersistence().get(dsQuery);
		}
		catch (DataAccessException e)
		{
			osdLogger.log(Level.WARNING,"Exception caught while getting OSD DS DO..."+e);
			throw e;
		}
	}




	/**
	 * Applies an office's repository validation result. Success sets STATUS 0, availability true
	 * and the reported free size. Failure sets availability false and sets IMAGE_STATUS 0 on every
	 * replication into that repository. An unknown repository id changes nothing.
	 */
	private void processRepoValidationJSON(int status,
			Hashtable<String, Object> repoValidationHash) throws Exception {
		try {
			Long repoID = Long.parseLong(repoValidationHash.get(
					"SHARE_REPOSITORY_ID").toString());
			DataObject repoDO = OSDShareRepository.getInstance()
					.getShareRepositoryDO(repoID);
			if (!repoDO.isEmpty()) {
				Row repoRow = repoDO.getRow("ShareRepository");
				if (status == 1) {
					repoRow.set("STATUS", 0);
					repoRow.set("IS_SHARE_AVAILABLE", true);
					repoRow.set("REPOSITORY_FREE_SIZE",
							repoValidationHash.get("REPOSITORY_FREE_SIZE"));
				} else {
					repoRow.set("IS_SHARE_AVAILABLE", false);
					// getImageReplicationDO with a criteria inner-joins image and resource tables,
					// so replications whose image rows are missing are not included.
					DataObject replicationDO = getImageReplicationDO(new Criteria(
							Column.getColumn("ImageReplicationDetails",
									"SHARE_REPOSITORY_ID"), repoID, QueryConstants.EQUAL));
					// set without a row applies to every ImageReplicationDetails row in the
					// DataObject.
					replicationDO.set("ImageReplicationDetails", "IMAGE_STATUS", 0);
					// Replication rows are saved before the repository row, in a separate update.
					OSDUtil.getInstance().getPersistence()
							.update(replicationDO);
				}
				// Runs for both outcomes, so the availability flag is saved either way.
				repoDO.updateRow(repoRow);
				OSDUtil.getInstance().getPersistence().update(repoDO);
			}
		} catch (Exception e) {
			osdLogger
					.log(Level.WARNING,
							"Exception caught while processing Repository validation JSON..."
									+ e);
		}
	}

	/**
	 * Applies the PXE server install, uninstall or start/stop status
	 * reported by a remote office and logs the matching event.
	 */
	private void processPXEServerComponentStatusJSON(Long roID, int taskID,
			int status, Hashtable<String, Object> pxeServerHash)
			throws Exception {
		// Task 4 is install (success 1, failure -2) and task 5 uninstall (success 0, failure -3).
		// Task 6 reports start or stop: status 1 or 5 gives 2, status 0 gives 3, and status 6,
		// port 69 blocked, gives 4. Other task and status pairs leave the row as it was, log no
		// event, and still save the row.
		try {
			DataObject dsDO = getDSDO(roID);
			// An office with no DS row is skipped without any change.
			if (!dsDO.isEmpty()) {
				String i18nKey = "";
				int event = 0;
				Row dsRow = dsDO.getRow("OSDDSDetails");
				switch (taskID) {
				case 4:
					event = 10037;
					if (status == 1) {
						dsRow.set("PXE_SERVER_STATUS", 1);
						dsRow.set("REMARKS", I18N.getMsg(
								"osd.ro.pxeserver.INSTALLED_SUCCESSFULLY"));
						i18nKey = "osd.ro.settings.PXE_SERVER_INSTALLED_EVENT";
					} else if (status == 0) {
						dsRow.set("PXE_SERVER_STATUS", -2);
						// Install failures read the remark from ERROR_MESSAGE.
						dsRow.set("REMARKS",
								pxeServerHash.get("ERROR_MESSAGE"));
						i18nKey = "osd.ro.settings.PXE_SERVER_INSTALLED_EVENT_FAILED";
					}
					break;
				case 5:
					event = 10038;
					if (status == 1) {
						dsRow.set("PXE_SERVER_STATUS", 0);
						dsRow.set("REMARKS", I18N.getMsg(
								"osd.ro.pxeserver.UNINSTALLED_SUCCESSFULLY"));
						i18nKey = "osd.ro.settings.PXE_SERVER_UNINSTALLED_EVENT";
					} else if (status == 0) {
						dsRow.set("PXE_SERVER_STATUS", -3);
						// Uninstall failures read the remark from OSD_ERROR_MSG, not
						// ERROR_MESSAGE.
						dsRow.set("REMARKS",
								pxeServerHash.get("OSD_ERROR_MSG"));
						i18nKey = "osd.ro.settings.PXE_SERVER_UNINSTALLED_EVENT_FAILED";
					}
					break;
				case 6:
					// Statuses 1 and 5 are both treated as started; stop and port-blocked share
					// event id 10040.
					if (status == 1 || status == 5) { // Start success
						event = 10039;
					} else if (status == 0) { // Stop success
						event = 10040;
					} else if (status == 6) {
						// Port 69 Blocked
						event = 10040;
					}
					if (status == 1 || status == 5) {
						dsRow.set("PXE_SERVER_STATUS", 2);
						i18nKey = "osd.ro.settings.PXE_SERVER_STARTED_EVENT";
					} else if (status == 0) {
						dsRow.set("PXE_SERVER_STATUS", 3);
						i18nKey = "osd.ro.settings.PXE_SERVER_STOPPED_EVENT";
					} else if (status == 6) {
						dsRow.set("PXE_SERVER_STATUS", 4);
						i18nKey = "osd.ro.settings.PXE_PORT_69_BLOCKED_EVENT";
					}
					break;
				default:
					break;
				}
				// The row is saved even when no branch changed it.
				dsDO.updateRow(dsRow);
				OSDUtil.getInstance().getPersistence().update(dsDO);
				if (!i18nKey.equalsIgnoreCase("")) {
					Object i18nArgs = DCOSDUtil.getInstance()
							.getRemoteOfficeName(roID);
					DCEventLogUtil
							.getInstance()
							.addEvent(
									event,
									ApiFactoryProvider.getAuthUtilAccessAPI()
											.getLoginName(), null, i18nKey,
									i18nArgs, false);
				}
			}
		} catch (Exception e) {
			osdLogger
					.log(Level.WARNING,
							"Exception caught while processing PXE server component status JSON..."
									+ e);
		}
	}

	/**
	 * PXE Media KnownStatus Intimation 1 - Success 0 - Failure 2 - In-progress
	 */
	private void processPXEMediaPublishStatusJSON(Long roID, int status,
			Hashtable<String, Object> pxeMediaPublishHash) throws Exception {
		// Any status other than 1, 0 or 2 writes -1 with an empty remark, which also clears the
		// existing remark.
		try {
			int mediaStatus = -1;
			String remarks = "";
			String i18nKey = "";
			if (status == 1) { // Success
				mediaStatus = 1;
				remarks = I18N.getMsg("osd.ro.pxemedia.PUBLISHED_SUCCESSFULLY");
				i18nKey = "osd.ro.settings.PXE_HOST_SUCCESS_EVENT";
			} else if (status == 0) { // Failed
				mediaStatus = 0;
				// Failure reports must carry ERROR_MESSAGE.
				remarks = pxeMediaPublishHash.get("ERROR_MESSAGE").toString();
				i18nKey = "osd.ro.settings.PXE_HOST_FAILED_EVENT";
			} else if (status == 2) { // In-progress
				mediaStatus = 2;
				remarks = I18N.getMsg("osd.ro.pxemedia.PUBLISH_INPROGRESS");
			}
			// remarks is never null here, so REMARKS is overwritten on every report.
			updatePXEMediaPublishStatus(roID, mediaStatus, remarks);
			// In-progress sets no key, so only success and failure log event 10041.
			if (!i18nKey.equalsIgnoreCase("")) {
				// Event arguments are the media name and the office name joined by "@@@". The
				// media name is taken from getRoPXEMediaDO, which keeps only PXE-type media in
				// certain statuses.
				Object i18nArgs = this.getRoPXEMediaDO(roID).getFirstValue(
						"PEMediaDetails", "PE_MEDIA_NAME")
						+ "@@@"
						+ DCOSDUtil.getInstance().getRemoteOfficeName(roID);
				DCEventLogUtil
						.getInstance()
						.addEvent(
								10041,
								ApiFactoryProvider.getAuthUtilAccessAPI()
										.getLoginName(), null, i18nKey,
								i18nArgs, false);
			}
		} catch (Exception e) {
			osdLogger
					.log(Level.WARNING,
							"Exception caught while processing PXE media publish status JSON..."
									+ e);
		}
	}

	/**
	 * Sets PXE_MEDIA_PUBLISH_STATUS on the office's DS row; a null remark leaves REMARKS as it
	 * was. An office with no DS row is left alone.
	 */
	public void updatePXEMediaPublishStatus(Long roID, int mediaStatus,
			String remarks) throws Exception {
		try {
			DataObject dsDO = getDSDO(roID);
			if (!dsDO.isEmpty()) {
				Row dsRow = dsDO.getRow("OSDDSDetails");
				dsRow.set("PXE_MEDIA_PUBLISH_STATUS", mediaStatus);
				if(remarks != null) {
					dsRow.set("REMARKS", remarks);
				}
				dsDO.updateRow(dsRow);
				OSDUtil.getInstance().getPersistence().update(dsDO);
			}
		} catch (Exception e) {
			osdLogger
					.log(Level.WARNING,
							"Exception caught while updating PXE media publish status..."
									+ e);
		}
	}

	/**
	 * Applies a replication status report from an office. 1 is completed, 0 failed, 2 progress, 5
	 * in progress with task 5, 3 stopped and 4 paused; other values only refresh
	 * LAST_UPDATED_TIME. An unknown replication id is removed from the office's replication file.
	 */
	public void processImageReplicationStatusJSON(Long roID, int status,
			Hashtable<String, Object> imageReplicationHash) throws Exception {
		try {
			Long replicationID = Long.parseLong(imageReplicationHash.get(
					"IMAGE_REPLICATION_ID").toString());
			Long shareRepoID = Long.parseLong(imageReplicationHash.get(
					"SHARE_REPOSITORY_ID").toString());
			// Left-joins progress and error rows, so the upserts below find existing ones.
			DataObject replicationDO = getImageReplicationDO(replicationID);
			if (!replicationDO.isEmpty()) {
				Row replicationRow = replicationDO
						.getRow("ImageReplicationDetails");
				// -1 marks a replication that has not started; the first report of any status
				// stamps the start time.
				if ((Long) replicationRow.get("REPLICATION_INITIATED_TIME") == -1) {
					replicationRow.set("REPLICATION_INITIATED_TIME",
							System.currentTimeMillis());
				}
				if (status == 1) { // Success
					// Completion sets status, remark, completion time and IMAGE_STATUS 1, then
					// sets task 8 on the file entry.
					replicationRow.set("REPLICATION_STATUS", 1);
					replicationRow.set("REMARKS", I18N
							.getMsg("osd.ro.imagereplication.COMPLETED"));
					replicationRow.set("REPLICATION_COMPLETED_TIME",
							System.currentTimeMillis());
					replicationRow.set("IMAGE_STATUS", 1);
					// Task 8 on the file entry, written before the database update; this reads
					// IS_ON_DEMAND, which this handler does not change.
					modifyImageReplicationDetailsJSON(roID, replicationID,
							8, false);
					OSDMETrackUtil.getInstance()
							.invokeImageReplicationSuccessMETrackListener(
									roID, shareRepoID,
									"IMAGE_REPLICATION_SUCCESS");
					Long imageID = (Long) replicationRow.get("IMAGE_ID");
					String imageName = OSDImagingUtil.getInstance()
							.getImageName(imageID);
					String remoteOfficeName = DCOSDUtil.getInstance()
							.getRemoteOfficeName(roID);
					Object i18nArgs = imageName + "@@@" + remoteOfficeName;
					DCEventLogUtil
							.getInstance()
							.addEvent(
									10042,
									ApiFactoryProvider
											.getAuthUtilAccessAPI()
											.getLoginName(),
									null,
									"osd.ro.imagereplication.SUCCESS_EVENT",
									i18nArgs, false);
				} else if (status == 0) { // Failed
					// Failure stores the reported message as the remark and upserts one error row
					// per replication.
					replicationRow.set("REPLICATION_STATUS", 0);
					replicationRow.set("REMARKS",
							imageReplicationHash.get("ERROR_MESSAGE"));
					replicationRow.set("REPLICATION_COMPLETED_TIME",
							System.currentTimeMillis());
					Row replicationErrorRow = replicationDO
							.getRow("ImageReplicationErrorCode");
					if (replicationErrorRow == null) {
						replicationErrorRow = new Row(
								"ImageReplicationErrorCode");
						replicationErrorRow.set("IMAGE_REPLICATION_ID",
								replicationID);
						replicationErrorRow.set("SYSTEM_ERROR_CODE",
								imageReplicationHash.get("SYSTEM_ERROR_CODE"));
						replicationErrorRow
								.set("INTERNAL_ERROR_CODE",
										imageReplicationHash
												.get("INTERNAL_ERROR_CODE"));
						replicationErrorRow.set("SYSTEM_MODULE",
								imageReplicationHash.get("SYSTEM_MODULE"));
						replicationErrorRow.set("INTERNAL_MODULE",
								imageReplicationHash.get("INTERNAL_MODULE"));
						replicationErrorRow.set("SYSTEM_LINE_NUMBER",
								imageReplicationHash.get("SYSTEM_LINE_NUM"));
						replicationErrorRow.set("INTERNAL_LINE_NUMBER",
								imageReplicationHash.get("INTERNAL_LINE_NUM"));
						replicationDO.addRow(replicationErrorRow);
					} else {
						replicationErrorRow.set("SYSTEM_ERROR_CODE",
								imageReplicationHash.get("SYSTEM_ERROR_CODE"));
						replicationErrorRow
								.set("INTERNAL_ERROR_CODE",
										imageReplicationHash
												.get("INTERNAL_ERROR_CODE"));
						replicationErrorRow.set("SYSTEM_MODULE",
								imageReplicationHash.get("SYSTEM_MODULE"));
						replicationErrorRow.set("INTERNAL_MODULE",
								imageReplicationHash.get("INTERNAL_MODULE"));
						replicationErrorRow.set("SYSTEM_LINE_NUMBER",
								imageReplicationHash.get("SYSTEM_LINE_NUM"));
						replicationErrorRow.set("INTERNAL_LINE_NUMBER",
								imageReplicationHash.get("INTERNAL_LINE_NUM"));
						replicationDO.updateRow(replicationErrorRow);
					}
					modifyImageReplicationDetailsJSON(roID, replicationID,
							8, false);
					// Error codes must be numeric; a non-numeric code throws before the failure
					// event is logged, and the row changes made so far are not saved.
					OSDMETrackUtil.getInstance()
							.invokeImageReplicationFailedMETrackListener(
									roID,
									shareRepoID,
									Integer.parseInt(imageReplicationHash.get(
											"SYSTEM_ERROR_CODE").toString()),
									Integer.parseInt(imageReplicationHash.get(
											"INTERNAL_ERROR_CODE").toString()));
					Long imageID = (Long) replicationRow.get("IMAGE_ID");
					String imageName = OSDImagingUtil.getInstance()
							.getImageName(imageID);
					String remoteOfficeName = DCOSDUtil.getInstance()
							.getRemoteOfficeName(roID);
					Object i18nArgs = imageName + "@@@" + remoteOfficeName;
					DCEventLogUtil
							.getInstance()
							.addEvent(
									10044,
									ApiFactoryProvider
											.getAuthUtilAccessAPI()
											.getLoginName(),
									null,
									"osd.ro.imagereplication.FAILED_EVENT",
									i18nArgs, false);
				} else if (status == 2) {
					// Progress keeps IMAGE_STATUS 1 and upserts a single ImageReplicationProgress
					// row with sizes, percent, time and speeds from the report.
					replicationRow.set("REPLICATION_STATUS", 2);
					replicationRow
							.set("REMARKS", I18N
									.getMsg("osd.ro.imagereplication.INPROGRESS"));
					replicationRow.set("IMAGE_STATUS", 1);
					Row replicationProgressRow = replicationDO
							.getRow("ImageReplicationProgress");
					if (replicationProgressRow == null) {
						replicationProgressRow = new Row(
								"ImageReplicationProgress");
						replicationProgressRow.set("IMAGE_REPLICATION_ID",
								replicationID);
						replicationProgressRow.set("TOTAL_SIZE",
								imageReplicationHash.get("TOTAL_SIZE"));
						replicationProgressRow.set("COMPLETED_SIZE",
								imageReplicationHash.get("COMPLETED_SIZE"));
						replicationProgressRow.set("COMPLETED_PERCENT",
								imageReplicationHash.get("COMPLETED_PERCENT"));
						replicationProgressRow.set("ESTIMATED_TIME",
								imageReplicationHash.get("ESTIMATED_TIME"));
						replicationProgressRow.set("TOTAL_SPEED",
								imageReplicationHash.get("TOTAL_SPEED"));
						replicationProgressRow.set("DOWNLOAD_SPEED",
								imageReplicationHash.get("DOWNLOAD_SPEED"));
						replicationProgressRow.set("SHARE_WRITE_SPEED",
								imageReplicationHash.get("SHARE_WRITE_SPEED"));
						replicationDO.addRow(replicationProgressRow);
					} else {
						replicationProgressRow.set("IMAGE_REPLICATION_ID",
								replicationID);
						replicationProgressRow.set("TOTAL_SIZE",
								imageReplicationHash.get("TOTAL_SIZE"));
						replicationProgressRow.set("COMPLETED_SIZE",
								imageReplicationHash.get("COMPLETED_SIZE"));
						replicationProgressRow.set("COMPLETED_PERCENT",
								imageReplicationHash.get("COMPLETED_PERCENT"));
						replicationProgressRow.set("ESTIMATED_TIME",
								imageReplicationHash.get("ESTIMATED_TIME"));
						replicationProgressRow.set("TOTAL_SPEED",
								imageReplicationHash.get("TOTAL_SPEED"));
						replicationProgressRow.set("DOWNLOAD_SPEED",
								imageReplicationHash.get("DOWNLOAD_SPEED"));
						replicationProgressRow.set("SHARE_WRITE_SPEED",
								imageReplicationHash.get("SHARE_WRITE_SPEED"));
						replicationDO.updateRow(replicationProgressRow);
					}
				} else if (status == 5) {
					// Status 5 is stored as in progress (2) while the file entry gets task 5.
					replicationRow.set("REPLICATION_STATUS", 2);
					replicationRow
							.set("REMARKS", I18N
									.getMsg("osd.ro.imagereplication.INPROGRESS"));
					replicationRow.set("IMAGE_STATUS", 1);
					modifyImageReplicationDetailsJSON(roID, replicationID,
							5,
							false);
				} else if (status == 3) {
					// Stopped sets status 3 and task 8 in the file.
					replicationRow.set("REPLICATION_STATUS", 3);
					replicationRow.set("REMARKS", I18N
							.getMsg("osd.ro.imagereplication.STOPPED"));
					modifyImageReplicationDetailsJSON(roID, replicationID,
							8, false);
				} else if (status == 4) {
					// Paused changes only the database row; the file is not touched.
					replicationRow.set("REPLICATION_STATUS", 4);
					replicationRow.set("REMARKS", I18N
							.getMsg("osd.ro.imagereplication.PAUSED"));
				}
				// Stamped for every report, including unknown statuses;
				// checkForUnprocessedImageReplications uses it to find stuck replications.
				replicationRow.set("LAST_UPDATED_TIME",
						System.currentTimeMillis());
				replicationDO.updateRow(replicationRow);
				// One update saves the replication row with its progress and error rows.
				OSDUtil.getInstance().getPersistence().update(replicationDO);
				// After completion, failure or stop, the source repository may no longer be needed
				// over HTTP.
				if (status == 1
						|| status == 0
						|| status == 3) {
					checkServerChangesForHTTPRepositories((Long) replicationRow
							.get("IMAGE_ID"));
				}
			} else {
				// A report for a replication not in the database removes its entry from the
				// office's file.
				modifyImageReplicationDetailsJSON(roID, replicationID, -1, true);
			}
		} catch (Exception e) {
			osdLogger
					.log(Level.WARNING,
							"Exception caught while processing Image replication status JSON..."
									+ e);
		}
	}

	/**
	 * Handles the post-replication report: a completed replication is removed from the office's
	 * file, and any other state gets task 7 in the file. An unknown id does nothing.
	 */
	private void processPostImageReplicationStatusJSON(Long roID,
			Hashtable<String, Object> postImageReplicationHash) throws Exception {
		try {
			Long replicationID = Long.parseLong(postImageReplicationHash.get(
					"IMAGE_REPLICATION_ID").toString());
			DataObject replicationDO = OSDUtil.getInstance().getPersistence()
					.get("ImageReplicationDetails",
							new Criteria(Column.getColumn(
									"ImageReplicationDetails",
									"IMAGE_REPLICATION_ID"), replicationID, QueryConstants.EQUAL));
			if (!replicationDO.isEmpty()) {
				int replicationStatus = Integer.parseInt(replicationDO
						.getFirstValue("ImageReplicationDetails",
								"REPLICATION_STATUS").toString());
				// The database status decides; the status in the report is not read.
				if (replicationStatus == 1) {
					modifyImageReplicationDetailsJSON(roID, replicationID, -1,
							true);
				} else {
					modifyImageReplicationDetailsJSON(roID, replicationID,
							7, false);
				}
			}
		} catch (Exception e) {
			osdLogger
					.log(Level.WARNING,
							"Exception caught while processing post image replication status JSON..."
									+ e);
		}
	}

	/**
	 * Marks the replicated image as gone (IMAGE_STATUS -1) and removes its entry from the office's
	 * file; an unknown id does nothing.
	 */
	private void processImageDeletionStatusJSON(Long roID,
			Hashtable<String, Object> postImageReplicationHash) throws Exception {
		try {
			Long replicationID = Long.parseLong(postImageReplicationHash.get(
					"IMAGE_REPLICATION_ID").toString());
			DataObject replicationDO = OSDUtil.getInstance().getPersistence()
					.get("ImageReplicationDetails",
							new Criteria(Column.getColumn(
									"ImageReplicationDetails",
									"IMAGE_REPLICATION_ID"), replicationID, QueryConstants.EQUAL));
			if (!replicationDO.isEmpty()) {
				replicationDO.set("ImageReplicationDetails", "IMAGE_STATUS",
						-1);
				OSDUtil.getInstance().getPersistence().update(replicationDO);
				modifyImageReplicationDetailsJSON(roID, replicationID, -1, true);
			}
		} catch (Exception e) {
			osdLogger
					.log(Level.WARNING,
							"Exception caught while processing Image deletion status JSON..."
									+ e);
		}
	}



    /**
     * Validates the reported image against the Local Office image details and
     * the Remote Office share repository before recording it. The image must
     * exist in the Local Office and be healthy there, its size must match the
     * reported size, and the Remote Office share repository must be valid.
     * After successful validation, the image replication details are added or
     * updated.
     *
     * @param roID : Remote Office ID
     * @param status : Image status reported by the Remote Office
     * @param imageValidationHash : Image validation status details
     */
    private void processImageValidationStatusJSON(Long roID, int status, Hashtable<String, Object> imageValidationHash) throws Exception {
        // The reported repository id and image file name come first; the name must contain
        // ".osdi".
        try {
            Long repoID = Long.parseLong(imageValidationHash.get("SHARE_REPOSITORY_ID").toString());
            String imageName = imageValidationHash.get("IMAGE_NAME").toString();
            // Cuts at the first ".osdi", so "Win10.osdi" becomes "Win10". A name without ".osdi"
            // gives index -1, and substring then throws, which is caught below.
            imageName = imageName.substring(0, imageName.indexOf(".osdi"));
            Criteria imageNameCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_NAME"), imageName, QueryConstants.EQUAL, false);
            DataObject imageDO = OSDImagingUtil.getInstance().getImageDO(imageNameCriteria);
            //Local Office image validation
            boolean loImageValidation = false;
            if (!imageDO.isEmpty()) {
                // All three must hold: image STATUS 1, IMAGE_STATUS 1, and a stored size equal to
                // the reported size. An unknown image leaves the flag false.
                loImageValidation = (Integer.parseInt(imageDO.getFirstValue("ImageDetails", "STATUS").toString()) == 1) && (Integer.parseInt(imageDO.getFirstValue("ImageDetails", "IMAGE_STATUS").toString()) == 1) && (Long.parseLong(imageDO.getFirstValue("ImageDetails", "IMAGE_SIZE").toString())) == (Long.parseLong(imageValidationHash.get("IMAGE_SIZE").toString()));
            }
            // The call's result is negated, so the repository counts as valid when
            // validateRemoteOfficeShareRepository returns false.
            boolean roRepoValidation = !OSDShareRepository.getInstance().validateRemoteOfficeShareRepository(roID, repoID);
            osdLogger.log(Level.INFO, "Local Office Image validation status : " + loImageValidation);
            osdLogger.log(Level.INFO, "Remote Office Repository validation status : " + roRepoValidation);
            if (loImageValidation && roRepoValidation) {
                // Looks for a completed (status 1) replication of this image name anywhere in this
                // office.
                Criteria replicatedImageCriteria = imageNameCriteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), roID, QueryConstants.EQUAL));
                replicatedImageCriteria = replicatedImageCriteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), new Integer(1), QueryConstants.EQUAL));
                DataObject replicatedImageDO = getReplicatedImageDetailsDO(replicatedImageCriteria);
                // None found, so a manual replication row is inserted: type 3, status 1,
                // IMAGE_STATUS as reported, and the system user.
                if (replicatedImageDO.isEmpty()) {
                    osdLogger.log(Level.INFO, "New image found for the Remote Office with Image name : {0}, RemoteOffice ID : {1}, Share repository ID : {2}", new Object[]{imageName, roID, repoID});
                    Row replicationRow = new Row("ImageReplicationDetails");
                    replicationRow.set("IMAGE_ID", imageDO.getFirstValue("ImageDetails", "IMAGE_ID"));
                    replicationRow.set("SHARE_REPOSITORY_ID", repoID);
                    replicationRow.set("REPLICATION_TYPE", 3);
                    replicationRow.set("REPLICATION_STATUS", new Integer(1));
                    replicationRow.set("IMAGE_STATUS", status);
                    replicationRow.set("REMARKS", I18N.getMsg("osd.ro.imagereplication.COMPLETED_MANUALLY", new Object[0]));
                    replicationRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                    replicationRow.set("USER_ID", DMUserHandler.getDCSystemUserId());
                    replicatedImageDO.addRow(replicationRow);
                    OSDUtil.getInstance().getPersistence().add(replicatedImageDO);
                    //Send ME tracking details
                    OSDMETrackUtil.getInstance().invokeImageReplicationSuccessMETrackListener(roID, repoID, "IMAGE_REPLICATION_SUCCESS_MANUALLY");
                    String remoteOfficeName = DCOSDUtil.getInstance().getRemoteOfficeName(roID);
                    Object i18nArgs = imageName + "@@@" + remoteOfficeName;
                    DCEventLogUtil.getInstance().addEvent(10053, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null, "osd.ro.imagereplication.MANUAL_EVENT", i18nArgs, false);
                } else if (replicatedImageDO.getRow("ImageReplicationDetails", new Criteria(Column.getColumn("ImageReplicationDetails", "SHARE_REPOSITORY_ID"), repoID, QueryConstants.EQUAL)) != null) {
                    osdLogger.log(Level.INFO, "Updating Image availability status for the Image in Remote Office with Image name : {0}, RemoteOffice ID : {1}, Share repository ID : {2}, Status : {3}", new Object[]{imageName, roID, repoID, status});
                    replicatedImageDO.set("ImageReplicationDetails", "IMAGE_STATUS", status);
                    OSDUtil.getInstance().getPersistence().update(replicatedImageDO);
                } else {
                    // The image is completed in another repository of the office; only the first
                    // such row is checked.
                    Row replicatedImageRow = replicatedImageDO.getFirstRow("ImageReplicationDetails");
                    // A manual replication whose image is not available is moved to the reporting
                    // repository. Replications this server started are left where they are.
                    if (Integer.parseInt(replicatedImageRow.get("REPLICATION_TYPE").toString()) == 3 && Integer.parseInt(replicatedImageRow.get("IMAGE_STATUS").toString()) != 1) {//for manual replicated images
                        osdLogger.log(Level.INFO, "Already manually replicated image is not available in the Remote Office. Hence updating the image replication with new repository...");
                        replicatedImageRow.set("SHARE_REPOSITORY_ID", repoID);
                        // set without a row updates IMAGE_STATUS on every row in the loaded data.
                        replicatedImageDO.set("ImageReplicationDetails", "IMAGE_STATUS", status);
                        OSDUtil.getInstance().getPersistence().update(replicatedImageDO);
                    } else {
                        osdLogger.log(Level.INFO, "Same image is already available for the Remote Office in different repository...");
                    }
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception caught while processing Image validation status JSON...", e);
        }
    }

    /**
     * Removes the image's repository from the server configuration once no
     * image in that repository has a replication with status -1 or 2.
     *
     * @param imageID : Image ID
     */
    private void checkServerChangesForHTTPRepositories(Long imageID) throws Exception {
        // The image's source repository id.
        Long imageRepoID = (Long) OSDImagingUtil.getInstance().getImageDO(imageID).getFirstValue("ImageDetails", "IMAGE_LOCATION_ID");
        DataObject imagesInRepoDO = OSDImagingUtil.getInstance().getImageDO(new Criteria(Column.getColumn("ImageDetails", "IMAGE_LOCATION_ID"), imageRepoID, QueryConstants.EQUAL));
        // All images stored in that same source repository, not only the one that just finished.
        List imageIDs = DBUtil.getColumnValuesAsList(imagesInRepoDO.getRows("ImageDetails"), "IMAGE_ID");
        Criteria imageReplicationCriteria = new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_ID"), imageIDs.toArray(), QueryConstants.IN);
        // A replication still waiting (-1) or running (2) for any image in the repository keeps
        // the repository published.
        imageReplicationCriteria = imageReplicationCriteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), new int[]{-1, 2}, QueryConstants.IN));
        DataObject imageReplicationDO = OSDUtil.getInstance().getPersistence().get("ImageReplicationDetails", imageReplicationCriteria);
        if (imageReplicationDO.isEmpty()) {
            // Nothing pending, so the network connection to the share is closed and the repository
            // is taken out of the web server listings.
            Row repoRow = OSDShareRepository.getInstance().getShareRepositoryDO(imageRepoID).getFirstRow("ShareRepository");
            String repoName = repoRow.get("SHARE_REPOSITORY_NAME").toString();
            String sharePath = repoRow.get("STORAGE_LOCATION").toString();
            OSDShareRepository.getInstance().closeNetworkConnectionForShareRepository(sharePath);
            osdLogger.log(Level.INFO, "Going to remove repository from Server conf files : " + repoName);
            makeServerChangesForHTTPRepositoriesRemoval(new String[]{repoName});
        }
    }

    /**
     * This method is used to get all details about the particular Image
     * replication in a DataObject form
     *
     * @param replicationID : Image replication ID
     * @return DataObject - Image replication details
     * @throws Exception : DataAccessException
     */
    public DataObject getImageReplicationDO(Long replicationID) throws Exception {
        try {
            // Left joins, so a replication without progress or error rows is still returned with
            // just its own row.
            SelectQuery replicationQuery = new SelectQueryImpl(Table.getTable("ImageReplicationDetails"));
            replicationQuery.addJoin(new Join("ImageReplicationDetails", "ImageReplicationProgress", new String[]{"IMAGE_REPLICATION_ID"}, new String[]{"IMAGE_REPLICATION_ID"}, Join.LEFT_JOIN));
            replicationQuery.addJoin(new Join("ImageReplicationDetails", "ImageReplicationErrorCode", new String[]{"IMAGE_REPLICATION_ID"}, new String[]{"IMAGE_REPLICATION_ID"}, Join.LEFT_JOIN));
            // Filters on exactly one replication id.
            replicationQuery.setCriteria(new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_REPLICATION_ID"), replicationID, QueryConstants.EQUAL));
            replicationQuery.addSelectColumn(Column.getColumn(null, "*"));
            return OSDUtil.getInstance().getPersistence().get(replicationQuery);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception caught while getting Image replication DO..." + e);
            throw e;
        }
    }

    /**
     * This method is used to get Image replication details along with the
     * Remote Office share repositories in a DataObject form
     *
     * @param criteria : Criteria
     * @return DataObject - Image replication and repository details
     * @throws Exception : DataAccessException
     */
    public DataObject getImageReplicationStorageDO(Criteria criteria) throws Exception {
        try {
            // Inner joins to the target repository link and the repository, so replications whose
            // repository was deleted are dropped.
            SelectQuery replicationQuery = new SelectQueryImpl(Table.getTable("ImageReplicationDetails"));
            replicationQuery.addJoin(new Join("ImageReplicationDetails", "ShareRepoToBranchOfficeRel", new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
            replicationQuery.addJoin(new Join("ShareRepoToBranchOfficeRel", "ShareRepository", new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
            replicationQuery.setCriteria(criteria);
            replicationQuery.addSelectColumn(Column.getColumn(null, "*"));
            return OSDUtil.getInstance().getPersistence().get(replicationQuery);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception caught while getting Image replication DO..." + e);
            throw e;
        }
    }

    /**
     * This method is used to get Image replication details along with the
     * image and the repository it is stored in, in a DataObject form
     *
     * @param criteria : Criteria
     * @return DataObject - Image replication and image repository details
     * @throws Exception : DataAccessException
     */
    public DataObject getImageReplicationImageStorageDO(Criteria criteria) throws Exception {
        try {
            // The ShareRepository joined here is the image's source storage, through
            // IMAGE_LOCATION_ID, not the office's target repository.
            SelectQuery replicationQuery = new SelectQueryImpl(Table.getTable("ImageReplicationDetails"));
            replicationQuery.addJoin(new Join("ImageReplicationDetails", "ImageDetails", new String[]{"IMAGE_ID"}, new String[]{"IMAGE_ID"}, Join.INNER_JOIN));
            replicationQuery.addJoin(new Join("ImageDetails", "ShareRepository", new String[]{"IMAGE_LOCATION_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
            replicationQuery.setCriteria(criteria);
            replicationQuery.addSelectColumn(Column.getColumn(null, "*"));
            return OSDUtil.getInstance().getPersistence().get(replicationQuery);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception caught while getting Image replication DO..." + e);
            throw e;
        }
    }

    /**
     * This method is used to get details of replicated Images for Remote Office
     * or image in a DataObject based on criteria passed
     *
     * @param criteria : Criteria
     * @return DataObject - Image replication details
     * @throws Exception : DataAccessException
     */
    public DataObject getReplicatedImageDetailsDO(Criteria criteria) throws Exception {
        try {
            // Inner joins to image and repository link let callers filter on image name and office
            // id together.
            SelectQuery replicationQuery = new SelectQueryImpl(Table.getTable("ImageReplicationDetails"));
            replicationQuery.addJoin(new Join("ImageReplicationDetails", "ImageDetails", new String[]{"IMAGE_ID"}, new String[]{"IMAGE_ID"}, Join.INNER_JOIN));
            replicationQuery.addJoin(new Join("ImageReplicationDetails", "ShareRepoToBranchOfficeRel", new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
            replicationQuery.setCriteria(criteria);
            replicationQuery.addSelectColumn(Column.getColumn(null, "*"));
            return OSDUtil.getInstance().getPersistence().get(replicationQuery);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception caught while getting replicated Image details DO..." + e);
            throw e;
        }
    }

    /**
     * This method is used to get details of the remote offices matching the
     * given name in JSON format
     *
     * @param remoteOfficeName : name of the Remote Office
     * @return JSONArray - Remote Office details
     */
    public JSONArray getRemoteOfficeDetailsJSON(String remoteOfficeName) {
        JSONArray remoteOfficeDetails = new JSONArray();
        try {
            // A contains match on the office name; callers such as search boxes pass partial text.
            Criteria remoteOfficeNameCriteria = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"), remoteOfficeName, QueryConstants.CONTAINS, false);
            DataObject remoteOfficeDetailsDO = DCOSDUtil.getInstance().getOSDRemoteOfficeDetailsDO(remoteOfficeNameCriteria);
            if (!remoteOfficeDetailsDO.isEmpty()) {
                //there may be several policies for a single branch office.
                Iterator<Row> branchOfficeRows = remoteOfficeDetailsDO.getRows("OSDPolicyToBranchOfficeRel");
                while (branchOfficeRows.hasNext()) {
                    // Unlike getRemoteOfficeDetails, every repository of the office is listed
                    // below, whatever its storage type.
                    JSONObject remoteOfficeObject = new JSONObject();
                    Row branchOfficeRow = branchOfficeRows.next();
                    Long remoteOfficeID = (Long) branchOfficeRow.get("BRANCH_OFFICE_ID");
                    Long policyID = (Long) branchOfficeRow.get("POLICY_ID");
                    remoteOfficeObject.put("BRANCH_OFFICE_ID", remoteOfficeID);
                    Criteria branchOfficeCriteria = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL);
                    // The office and policy rows are looked up in the same DataObject by id, not
                    // queried again.
                    branchOfficeRow = remoteOfficeDetailsDO.getRow("BranchOfficeDetails", branchOfficeCriteria);
                    remoteOfficeObject.put("BRANCH_OFFICE_NAME", branchOfficeRow.get("BRANCH_OFFICE_NAME"));
                    branchOfficeCriteria = new Criteria(Column.getColumn("ReplicationPolicyDetails", "POLICY_ID"), policyID, QueryConstants.EQUAL);
                    branchOfficeRow = remoteOfficeDetailsDO.getRow("ReplicationPolicyDetails", branchOfficeCriteria);
                    remoteOfficeObject.put("POLICY_NAME", branchOfficeRow.get("POLICY_NAME"));
                    remoteOfficeObject.put("DATA_TRANSFER_RATE", branchOfficeRow.get("DATA_TRANSFER_RATE"));
                    // Policy days and start time feed getNextReplicationPeriod to give the next
                    // date as text.
                    remoteOfficeObject.put("REPLICATION_DAY", getNextReplicationPeriod(branchOfficeRow.get("REP_DAYS_OF_WEEK").toString(), branchOfficeRow.get("REP_WINDOW_START_TIME").toString()));
                    remoteOfficeObject.put("REPLICATION_TIME", branchOfficeRow.get("REP_WINDOW_START_TIME"));
                    //Collect all the imported share repositories of particular remote office
                    JSONArray shareRepoArray = new JSONArray();
                    Iterator<Row> shareRepoIte = getShareRepoDOForRO(remoteOfficeID).getRows("ShareRepository");
                    while (shareRepoIte.hasNext()) {
                        JSONObject shareRepoObject = new JSONObject();
                        Row shareRepoRow = shareRepoIte.next();
                        shareRepoObject.put("SHARE_REPOSITORY_ID", shareRepoRow.get("SHARE_REPOSITORY_ID"));
                        shareRepoObject.put("SHARE_REPOSITORY_NAME", shareRepoRow.get("SHARE_REPOSITORY_NAME"));
                        shareRepoObject.put("REPOSITORY_FREE_SIZE", shareRepoRow.get("REPOSITORY_FREE_SIZE"));
                        shareRepoArray.put(shareRepoObject);
                    }
                    remoteOfficeObject.put("ShareRepository", shareRepoArray);
                    remoteOfficeDetails.put(remoteOfficeObject);
                }
            } else {
                osdLogger.log(Level.INFO, "!!! No remote office found for search term !!!");
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while creating OSD remote details JSON...", e);
        }
        return remoteOfficeDetails;
    }

    /**
     * Loads replications with target repository, office link, image and resource through inner
     * joins, and progress and error rows through left joins. Replications whose image or resource
     * rows are missing are left out. A null criteria reads all replications.
     */
    public DataObject getImageReplicationDO(Criteria imageReplicationCriteria) throws Exception {
        try {
            SelectQuery imageReplicationQuery = new SelectQueryImpl(Table.getTable("ImageReplicationDetails"));
            imageReplicationQuery.addJoin(new Join("ImageReplicationDetails", "ShareRepository", new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
            imageReplicationQuery.addJoin(new Join("ShareRepository", "ShareRepoToBranchOfficeRel", new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
            imageReplicationQuery.addJoin(new Join("ImageReplicationDetails", "ImageReplicationProgress", new String[]{"IMAGE_REPLICATION_ID"}, new String[]{"IMAGE_REPLICATION_ID"}, Join.LEFT_JOIN));
            imageReplicationQuery.addJoin(new Join("ImageReplicationDetails", "ImageReplicationErrorCode", new String[]{"IMAGE_REPLICATION_ID"}, new String[]{"IMAGE_REPLICATION_ID"}, Join.LEFT_JOIN));
            imageReplicationQuery.addJoin(new Join("ImageReplicationDetails", "ImageDetails", new String[]{"IMAGE_ID"}, new String[]{"IMAGE_ID"}, Join.INNER_JOIN));
            imageReplicationQuery.addJoin(new Join("ImageDetails", "OSDResource", new String[]{"OSD_RESOURCE_ID"}, new String[]{"OSD_RESOURCE_ID"}, Join.INNER_JOIN));
            imageReplicationQuery.addSelectColumn(Column.getColumn(null, "*"));
            imageReplicationQuery.setCriteria(imageReplicationCriteria);
            return OSDUtil.getInstance().getPersistence().get(imageReplicationQuery);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception getImageReplicationDO() : ", ex);
            throw ex;
        }
    }

    
    /**
     * Method to get run time replication status For Image and RO ID's
     * @param imageId : long - Image ID who's replication status required
     * @param remoteOfficeId : long - RO ID's using which replication status should query
     * @param replicationCriteria : criteria used to get replication details 
     * @return imageReplicationStatus : JSON Array containing image Replication status 
     */
    public JSONArray getImageReplicationStatus(Long imageId, Long remoteOfficeId, Criteria replicationCriteria)
    {
        JSONArray replications = new JSONArray();
        try {
            Criteria remoteOfficeCriteria = null;
            // imageId takes precedence; remoteOfficeId is used only when imageId is null.
            if (imageId != null) {
                remoteOfficeCriteria = new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_ID"), imageId, QueryConstants.EQUAL);
            } else if (remoteOfficeId != null) {
                remoteOfficeCriteria = new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeId, QueryConstants.EQUAL);
            }

            // The caller's criteria is combined with the id filter by and, or used alone when
            // neither id is given.
            if (replicationCriteria != null && remoteOfficeCriteria != null) {
                remoteOfficeCriteria = remoteOfficeCriteria.and(replicationCriteria);
            } else if (replicationCriteria != null && remoteOfficeCriteria == null) {
                remoteOfficeCriteria = replicationCriteria;
            }
            // -2 marks a deleted replication
            Criteria notDeletedImageReplications = new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), Integer.valueOf(-2), QueryConstants.NOT_EQUAL);
            if (remoteOfficeCriteria != null) {
                // Deleted replications (-2) are excluded in every case.
                remoteOfficeCriteria = remoteOfficeCriteria.and(notDeletedImageReplications);
            } else {
                remoteOfficeCriteria = notDeletedImageReplications;
            }
            DataObject imageReplicationDO = getImageReplicationDO(remoteOfficeCriteria);
            // The ascending flag is false, so rows are ordered by replication id from highest to
            // lowest.
            SortColumn sortCol = new SortColumn("ImageReplicationDetails", "IMAGE_REPLICATION_ID", false);
            imageReplicationDO.sortRows("ImageReplicationDetails", new SortColumn[]{sortCol});
            if (!imageReplicationDO.isEmpty()) {
                Iterator<Row> imageReplications = imageReplicationDO.getRows("ImageReplicationDetails");
                while (imageReplications.hasNext()) {
                    Row imageReplicateRow = imageReplications.next();
                    Long shareRepositoryId = (long) imageReplicateRow.get("SHARE_REPOSITORY_ID");
                    Long replicationId = (long) imageReplicateRow.get("IMAGE_REPLICATION_ID");
                    int replicationStatus = (int) imageReplicateRow.get("REPLICATION_STATUS");
                    Criteria remoteOffice = new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "SHARE_REPOSITORY_ID"), shareRepositoryId, QueryConstants.EQUAL);
                    Row remoteOfficeRow = imageReplicationDO.getRow("ShareRepoToBranchOfficeRel", remoteOffice);
                    Row replicationErrorRow = imageReplicationDO.getRow("ImageReplicationErrorCode", new Criteria(Column.getColumn("ImageReplicationErrorCode", "IMAGE_REPLICATION_ID"), replicationId, QueryConstants.EQUAL));
                    String kbUrl = "";
                    // A help link is looked up only for failed replications that have an error
                    // row; it is appended to REMARKS.
                    if (replicationStatus == 0 && replicationErrorRow != null) {
                        int errorCode = Integer.parseInt(replicationErrorRow.get("SYSTEM_ERROR_CODE").toString());
                        kbUrl = OSDUtil.getInstance().getReadKBForErrorCode(errorCode);
                    }
                    Long roId = (long) remoteOfficeRow.get("BRANCH_OFFICE_ID");
                    remoteOffice = new Criteria(Column.getColumn("OSDPolicyToBranchOfficeRel", "BRANCH_OFFICE_ID"), roId, QueryConstants.EQUAL);
                    // Each row triggers a separate policy lookup through DCOSDUtil for its office.
                    Long policyID = (long) DCOSDUtil.getInstance().getOSDRemoteOfficeDetailsDO(remoteOffice).getFirstValue("OSDPolicyToBranchOfficeRel", "POLICY_ID");
                    Long dataTransferRate = (Long) imageReplicateRow.get("DATA_TRANSFER_RATE");

                    Hashtable<String, Object> replicationPolicyHash = DCOSDUtil.getInstance().getReplicationPolicyDetails(policyID);
                    JSONObject imageReplication = new JSONObject();
                    imageReplication.put("RO_ID", roId);
                    imageReplication.put("RO_NAME", DCOSDUtil.getInstance().getRemoteOfficeName(roId));
                    imageReplication.put("SCHEDULE", getInstance().getNextReplicationPeriod(replicationPolicyHash.get("REP_DAYS_OF_WEEK").toString(), replicationPolicyHash.get("REP_WINDOW_START_TIME").toString()));
                    imageReplication.put("IMAGE_REPLICATION_ID", replicationId);
                    // A positive rate is shown as the number followed by the KB label, for example
                    // 512 plus the label. Zero or a negative rate shows the unlimited label.
                    imageReplication.put("DATA_TRANSFER_RATE", (dataTransferRate > 0 ? dataTransferRate + I18N.getMsg("osd.common.KB", new Object[0]) : I18N.getMsg("osd.common.UNLIMITED", new Object[0])));
                    imageReplication.put("REPLICATION_STATUS", replicationStatus);
                    imageReplication.put("REPLICATION_TYPE", imageReplicateRow.get("REPLICATION_TYPE"));
                    imageReplication.put("REMARKS", imageReplicateRow.get("REMARKS") + kbUrl);
                    imageReplication.put("IS_ON_DEMAND", imageReplicateRow.get("IS_ON_DEMAND"));
                    imageReplication.put("IMAGE_STATUS", imageReplicateRow.get("IMAGE_STATUS"));

                    // Replications still waiting (-1) carry no times and no progress fields.
                    if (replicationStatus != -1) {
                        imageReplication.put("REPLICATION_INITIATED_TIME", imageReplicateRow.get("REPLICATION_INITIATED_TIME"));
                        imageReplication.put("REPLICATION_COMPLETED_TIME", imageReplicateRow.get("REPLICATION_COMPLETED_TIME"));
                        this.addImageReplicationStatus(replicationId, imageReplicationDO, imageReplication);
                    }

                    // Uses the image filter when given; otherwise each row's own image id.
                    Long image = (imageId == null) ? (long) imageReplicateRow.get("IMAGE_ID") : imageId;
                    this.addImageDetails(image, imageReplicationDO, imageReplication);
                    this.addRepositoryDetails(shareRepositoryId, imageReplicationDO, imageReplication);

                    replications.put(imageReplication);
                }
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception getImageReplicationStatus : ", ex);
        }
        return replications;
    }
    
    /**
     * Method to add Image details in image Replication Status JSON's
     * @param imageId : Image ID
     * @param imageDetailsDO : DataObject containing image and resource details
     * @param imageReplication : JSON containing image replication details
     */
    private void addImageDetails(Long imageId, DataObject imageDetailsDO, JSONObject imageReplication)
    {
        try {
            Criteria criteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageId, QueryConstants.EQUAL);
            // Image and resource rows come from the same DataObject; a missing row throws and is
            // logged, and the entry then lacks image fields.
            Row imageDetailsRow = imageDetailsDO.getRow("ImageDetails", criteria);
            Long osdResourceId = (long) imageDetailsRow.get("OSD_RESOURCE_ID");
            criteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), osdResourceId, QueryConstants.EQUAL);
            Row resourceDetails = imageDetailsDO.getRow("OSDResource", criteria);
            String resourceArchitecture = resourceDetails.get("OS_ARCHITECTURE").toString();
            imageReplication.put("IMAGE_NAME", imageDetailsRow.get("IMAGE_NAME"));
            imageReplication.put("CAPTURED_OS", imageDetailsRow.get("CAPTURED_OS"));
            imageReplication.put("OS_ARCHITECTURE", resourceArchitecture);
            // Size is turned into display text; the false flag is the one used for sizes, while
            // speeds below pass true.
            imageReplication.put("IMAGE_SIZE", OSDUtil.getInstance().getSizeString(((long) imageDetailsRow.get("IMAGE_SIZE")), false));
            imageReplication.put("IMAGE_ID", imageDetailsRow.get("IMAGE_ID"));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception addImageDetails : ", ex);
        }
    }
    
    /**
     * Method to add Shared Repository Details in image Replication status JSON
     * @param shareRepositoryId : Share Repository ID
     * @param shareRepositoryDO : Share Repository DataObject
     * @param imageReplication : Replication status Details 
     */
    private void addRepositoryDetails(Long shareRepositoryId, DataObject shareRepositoryDO, JSONObject imageReplication)
    {
        try {
            Criteria shareRepository = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), shareRepositoryId, QueryConstants.EQUAL);
            // Repository name and location come from the target repository row joined in
            // getImageReplicationDO.
            Row shareRepositoryRow = shareRepositoryDO.getRow("ShareRepository", shareRepository);
            imageReplication.put("SHARE_REPOSITORY_ID", shareRepositoryId);
            imageReplication.put("SHARE_REPOSITORY_NAME", shareRepositoryRow.get("SHARE_REPOSITORY_NAME"));
            imageReplication.put("STORAGE_LOCATION", shareRepositoryRow.get("STORAGE_LOCATION"));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception addRepositoryDetails : ", ex);
        }
    }
    
    /**
     * Method to add Image replication Status in JSON's
     * @param imageReplicationId : Image Replication ID
     * @param imageReplicationDO : ImageReplication DO 
     * @param imageReplication : JSON containing image replication details
     */
    private void addImageReplicationStatus(Long imageReplicationId, DataObject imageReplicationDO, JSONObject imageReplication)
    {
        try {
            Criteria replicationStatus = new Criteria(Column.getColumn("ImageReplicationProgress", "IMAGE_REPLICATION_ID"), imageReplicationId, QueryConstants.EQUAL);
            Row replicationRow = imageReplicationDO.getRow("ImageReplicationProgress", replicationStatus);
            // No progress row yet, so every progress field is zero, formatted the same way as real
            // values.
            if (replicationRow != null) {
                imageReplication.put("TOTAL_SIZE", OSDUtil.getInstance().getSizeString(((long) replicationRow.get("TOTAL_SIZE")), false));
                imageReplication.put("COMPLETED_SIZE", OSDUtil.getInstance().getSizeString(((long) replicationRow.get("COMPLETED_SIZE")), false));
                imageReplication.put("COMPLETED_PERCENT", replicationRow.get("COMPLETED_PERCENT"));
                imageReplication.put("ESTIMATED_TIME", replicationRow.get("ESTIMATED_TIME"));
                imageReplication.put("TOTAL_SPEED", OSDUtil.getInstance().getSizeString(((long) replicationRow.get("TOTAL_SPEED")), true));
            } else {
                imageReplication.put("TOTAL_SIZE", OSDUtil.getInstance().getSizeString(0L, false));
                imageReplication.put("COMPLETED_SIZE", OSDUtil.getInstance().getSizeString(0L, false));
                imageReplication.put("COMPLETED_PERCENT", 0);
                imageReplication.put("ESTIMATED_TIME", 0);
                imageReplication.put("TOTAL_SPEED", OSDUtil.getInstance().getSizeString(0L, true));
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception addImageReplicationStatus ", ex);
        }
    }
    
    /**
     * Method to get every Image replication details for each remote office
     * @param remoteOfficeId : Remote Office ID
     * @return imageReplicationDetails : JSON containing no.of Image replication for each state
     * @throws Exception 
     */
    public JSONObject getImageReplicationCount(Long remoteOfficeId) throws Exception
    {
        // Counts the office's replications grouped by REPLICATION_STATUS, keyed by the status as
        // text, for example {"1": 4, "-1": 2}. The query runs on a raw connection, which is closed
        // in finally along with the dataset.
        JSONObject imageReplicationDetails = new JSONObject();
        Connection connection = null;
        DataSet ds = null;
        try {
            Criteria remoteOffice = new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeId, QueryConstants.EQUAL);
            Column replicationStatus = Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS");
            Join shareRepoRemoteOfficeRel = new Join("ImageReplicationDetails", "ShareRepoToBranchOfficeRel", new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN);
            List groupByColumns = new ArrayList();
            groupByColumns.add(new GroupByColumn(replicationStatus, false));
            GroupByClause groupBy = new GroupByClause(groupByColumns);

            SelectQuery imageReplicationSelectQuery = new SelectQueryImpl(Table.getTable("ImageReplicationDetails"));
            imageReplicationSelectQuery.addSelectColumn(replicationStatus);
            imageReplicationSelectQuery.addSelectColumn(replicationStatus.count());
            imageReplicationSelectQuery.addJoin(shareRepoRemoteOfficeRel);
            imageReplicationSelectQuery.setCriteria(remoteOffice);
            imageReplicationSelectQuery.setGroupByClause(groupBy);
            connection = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(imageReplicationSelectQuery, connection);
            if (ds != null) {
                while (ds.next()) {
                    // Column 1 is the status and column 2 its count; String.valueOf gives keys
                    // such as "-1".
                    imageReplicationDetails.put(String.valueOf(ds.getValue(1)), ds.getValue(2));
                }
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getImageReplications : ", ex);
            throw ex;
        } finally {
            // The connection is closed before the dataset.
            if (connection != null) {
                connection.close();
            }
            if (ds != null) {
                ds.close();
            }
        }
        return imageReplicationDetails;
    }
    
    /**
     * Method to get the DS status in a Remote-Office
     * @param remoteOfficeId : Remote Office ID
     * @return DS status, or -1 when no DS is found
     * @throws Exception 
     */
    public int getOSDDsStatus(Long remoteOfficeId) throws Exception{
        // Returns the first DS_STATUS of the office, or -1 when it has no DS row. -1 is also the
        // status stored when a mapping is first added.
        try{  
            DataObject osdDsDo = getDSDO(remoteOfficeId);
            if(osdDsDo.isEmpty()){
                return -1;
            }
            return (int)osdDsDo.getFirstValue("OSDDSDetails", "DS_STATUS");            
        }
        catch(Exception ex){
            osdLogger.log(Level.WARNING,"Exception getOSDDsStatus() : ", ex);
            throw ex;
        }   
    }
    
    /**
     * Method to get current image replication status
     * @param replicationCountDetails : JSON of replication count keyed by replication status
     * @return current replication status of the remote office
     */
    public int getImageReplicationStatus(JSONObject replicationCountDetails) 
    {           
        // Reduces the status counts to one status in this order of precedence: no replications -2,
        // any running 2, any waiting -1, any stopped 3, else 0. For example {"1": 3, "3": 1} gives
        // 3 and {"1": 5} gives 0; an error also gives 0.
        try 
        {
            
            if (replicationCountDetails.length() == 0){
                return -2;
            }
            else if (replicationCountDetails.has(String.valueOf(2)) &&
                replicationCountDetails.getLong(String.valueOf(2)) > 0){
                return 2;
            }
            else if(replicationCountDetails.has(String.valueOf(-1)) &&
                replicationCountDetails.getLong(String.valueOf(-1)) >0 ){
                return -1;
            }
            else if(replicationCountDetails.has(String.valueOf(3)) &&
                replicationCountDetails.getLong(String.valueOf(3)) > 0){
                return 3;
            }
        } 
        catch (Exception e) 
        {
            osdLogger.log(Level.WARNING, "Exception in get current replication status for remoteOffice...", e);
        }
        return 0;
    }    
    
    /**
     * Method to modify Image Replication Details JSON's
     * @param roID : Remote Office ID
     * @param replicationID : Image Replication ID
     * @param replicationTask : Replication Task which needs to be performed
     * @param removeReplication : Replication removed from JSON ? True : False
     */
    public void modifyImageReplicationDetailsJSON(Long roID, Long replicationID, int replicationTask, boolean removeReplication)  throws Exception
    {
        // Sets the REPLICATION_TASK of an entry, or removes it, in the office's replication file.
        // It then bumps the version key and, for the on-demand file, asks the office to act.
        // Nothing happens when the file does not exist.
        try {
            String roFolderDir = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "remoteOffice" + File.separator + roID;
            DataObject replicationDO = OSDUtil.getInstance().getPersistence().get("ImageReplicationDetails", new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_REPLICATION_ID"), replicationID, QueryConstants.EQUAL));
            boolean isReplicationModifiedInJSON = false;
            // Defaults to on-demand, so a replication with no database row is looked for in the
            // on-demand file.
            boolean isOnDemand = true;
            if (!replicationDO.isEmpty()) {
                // The file is chosen from the current database flag;
                // invokeOnDemandImageReplication calls this before changing that flag.
                isOnDemand = Boolean.parseBoolean(replicationDO.getFirstValue("ImageReplicationDetails", "IS_ON_DEMAND").toString());
            }
            String replicationFileName;
            String replicationVersionToBeChanged;
            if (isOnDemand) {
                replicationFileName = "OndemandImageReplicationInfo.json";
                replicationVersionToBeChanged = "OndemandImageReplicationVersion";
            } else {
                replicationFileName = "ScheduledImageReplicationInfo.json";
                replicationVersionToBeChanged = "ScheduledImageReplicationVersion";
            }
            osdLogger.log(Level.INFO, "Modifying {0} for Remote Office : {1}", new Object[]{replicationFileName, roID});
            String replicationFilePath = roFolderDir + File.separator + replicationFileName;
            if (OSDUtil.getInstance().isFileExists(replicationFilePath)) {
                JSONObject imageReplicationJSONFromFile = OSDUtil.getInstance().getJSONFromFile(replicationFilePath);
                JSONArray imageReplicationDetailsArray = imageReplicationJSONFromFile.getJSONArray("ImageReplicationDetails");
                for (int i = 0; i < imageReplicationDetailsArray.length(); i++) {
                    JSONObject imageReplicationDetails = imageReplicationDetailsArray.getJSONObject(i);
                    // The first matching entry gets the new task; any later entry with the same id
                    // is removed.
                    if (imageReplicationDetails.getLong("IMAGE_REPLICATION_ID") == replicationID) {
                        // With removeReplication true, matching entries are removed instead of
                        // updated.
                        if (isReplicationModifiedInJSON || removeReplication) {
                            imageReplicationDetailsArray.remove(i);
                        } else {
                            imageReplicationDetails.put("REPLICATION_TASK", replicationTask);
                            imageReplicationDetailsArray.put(i, imageReplicationDetails);
                            isReplicationModifiedInJSON = true;
                        }
                    }
                }
                imageReplicationJSONFromFile.put("ImageReplicationDetails", imageReplicationDetailsArray);
                // The file is rewritten and the version bumped even if no entry matched.
                OSDUtil.getInstance().writeJSONToFile(roFolderDir, replicationFileName, imageReplicationJSONFromFile.toString());
                modifyROConfigJSON(roID, replicationVersionToBeChanged, String.valueOf(System.currentTimeMillis()));
                if (isOnDemand) {
                    // Only the on-demand file triggers an immediate request to the office.
                    sendOnDemandRequestToRO(roID);
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while modifying Image replication details in JSON : ", e);
        }
    }
    
    /**
     * Method to stop Image replication in Remote-Office
     * @param roID : RO ID's for which Image Replication needs to be stopped.
     * @param replicationID : Image Replication ID
     * @throws Exception 
     */
    public void stopImageReplication(Long roID, Long replicationID)  throws Exception
    {
        // Stores REPLICATION_STATUS 5 with the stopping remark, then sets task 2 in the file; the
        // final state arrives later through processImageReplicationStatusJSON.
        try{            
            this.updateImageReplicationStatus(replicationID, 5, I18N.getMsg("osd.ro.imagereplication.STOPPING", new Object[0]));
            this.modifyImageReplicationDetailsJSON(roID, replicationID, 2, false);
        }
        catch(Exception e)
        {
            osdLogger.log(Level.WARNING, "Exception while stopping Image replication..", e);
        }
    }
    
    /**
     * Method to pause image replication in Remote-Office
     * @param roID : RO ID's for which Image Replication needs to be paused.
     * @param replicationID : Image Replication ID
     * @throws Exception 
     */
    public void pauseImageReplication(Long roID, Long replicationID)  throws Exception
    {
        // Stores status 6 with the pausing remark, then sets task 3 in the file.
        try{            
            this.updateImageReplicationStatus(replicationID, 6, I18N.getMsg("osd.ro.imagereplication.PAUSING", new Object[0]));
            this.modifyImageReplicationDetailsJSON(roID, replicationID, 3, false);
        }
        catch(Exception e)
        {
            osdLogger.log(Level.WARNING, "Exception while pausing Image replication..", e);
        }
    }
    
    /**
     * Method to resume image replication in Remote-Office
     * @param roID : RO ID's for which Image Replication needs to be resumed.
     * @param replicationID : Image Replication ID
     * @throws Exception 
     */
    public void resumeImageReplication(Long roID, Long replicationID)  throws Exception
    {
        // Stores status 7 with the resuming remark, then sets task 4 in the file.
        try{            
            this.updateImageReplicationStatus(replicationID, 7, I18N.getMsg("osd.ro.imagereplication.RESUMING", new Object[0]));
            this.modifyImageReplicationDetailsJSON(roID, replicationID, 4, false);
        }
        catch(Exception e)
        {
            osdLogger.log(Level.WARNING, "Exception while pausing Image replication..", e);
        }
    }
    
        /**
         * Method to Delete image replication in Remote-Office
         * @param roID : RO ID's for which Image Replication needs to be deleted.
         * @param replicationID : Image Replication ID
         * @throws Exception 
         */
        public void deleteImageReplication(Long roID, Long replicationID)  throws Exception
        {
            // A completed replication gets a task 7 entry (with an empty HTTP_URL) written to its
            // file. A paused one gets task 8. Other states leave the file alone. In all cases the
            // row is then set to -2 with the deleted remark, which status queries exclude.
            try{ 
                DataObject replicationDO = OSDUtil.getInstance().getPersistence().get("ImageReplicationDetails", new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_REPLICATION_ID"), replicationID, QueryConstants.EQUAL));
                int replicationStatus = Integer.parseInt(replicationDO.getFirstValue("ImageReplicationDetails", "REPLICATION_STATUS").toString());
                boolean isOnDemand = Boolean.parseBoolean(replicationDO.getFirstValue("ImageReplicationDetails", "IS_ON_DEMAND").toString());
                if (replicationStatus == 1) {
                    JSONArray imageReplicationJSONArray = new JSONArray();
                    JSONObject imageReplicationJSONObject = new JSONObject();
                    imageReplicationJSONObject.put("IMAGE_REPLICATION_ID", replicationID);
                    imageReplicationJSONObject.put("IMAGE_ID", replicationDO.getFirstValue("ImageReplicationDetails", "IMAGE_ID"));
                    imageReplicationJSONObject.put("SHARE_REPOSITORY_ID", replicationDO.getFirstValue("ImageReplicationDetails", "SHARE_REPOSITORY_ID"));
                    imageReplicationJSONObject.put("DATA_TRANSFER_RATE", replicationDO.getFirstValue("ImageReplicationDetails", "DATA_TRANSFER_RATE"));
                    imageReplicationJSONObject.put("REPLICATION_TASK", 7);
                    DataObject imageDO = OSDImagingUtil.getInstance().getImageDO((Long) replicationDO.getFirstValue("ImageReplicationDetails", "IMAGE_ID"));
                    imageReplicationJSONObject.put("IMAGE_NAME", imageDO.getFirstValue("ImageDetails", "IMAGE_NAME") + ".osdi");
                    imageReplicationJSONObject.put("IMAGE_SIZE", imageDO.getFirstValue("ImageDetails", "IMAGE_SIZE"));
                    imageReplicationJSONObject.put("HTTP_URL", "");
                    imageReplicationJSONArray.put(imageReplicationJSONObject);
                    // generateImageReplicationJSON replaces any existing entry with this id, so
                    // the file keeps only the task 7 entry.
                    this.generateImageReplicationJSON(roID, imageReplicationJSONArray, isOnDemand);
                } else if (replicationStatus == 4) {
                    this.modifyImageReplicationDetailsJSON(roID, replicationID, 8, false);
                }
                this.updateImageReplicationStatus(replicationID, -2, I18N.getMsg("osd.ro.imagereplication.DELETED", new Object[0]));
            } catch (Exception e) {
                osdLogger.log(Level.WARNING, "Exception while pausing Image replication..", e);
            }
    }
    


    /**
     * True when a deployment to this office uses the replicated image and has DEPLOYMENT_STATUS 2;
     * an unknown replication id returns false.
     */
    public boolean isReplicatedImageUsedForDeployment(final Long roID, final Long replicationID) throws Exception {
        try {
            Criteria replicationCriteria = new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_REPLICATION_ID"), replicationID, QueryConstants.EQUAL);
            DataObject replicationDO = OSDUtil.getInstance().getPersistence().get("ImageReplicationDetails", replicationCriteria);
            if (replicationDO.isEmpty()) {
                return false;
            }
            final Long imageID = Long.parseLong(replicationDO.getFirstValue("ImageReplicationDetails", "IMAGE_ID").toString());
            Criteria deploymentCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "IMAGE_ID"), imageID, QueryConstants.EQUAL);
            deploymentCriteria = deploymentCriteria.and(new Criteria(Column.getColumn("DeploymentToBranchOfficeRel", "BRANCH_OFFICE_ID"), roID, QueryConstants.EQUAL));
            deploymentCriteria = deploymentCriteria.and(new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), Integer.valueOf(2), QueryConstants.EQUAL));
            return !OSDDeploymentUtil.getInstance().getDeploymentDetailsToTemplateDO(deploymentCriteria).isEmpty();
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception caught in isReplicatedImageUsedForDeployment()", e);
            throw e;
        }
    }
 
    /**
     * Updates status, remark and LAST_UPDATED_TIME with a direct update query, without loading the
     * row first. A DataAccessException is logged and swallowed, so callers continue even if
     * nothing was stored.
     */
    private void updateImageReplicationStatus(final Long replicationID, final int replicationStatus, final String remarks) throws Exception {
        try {
            final UpdateQuery updateQuery = new UpdateQueryImpl("ImageReplicationDetails");
            updateQuery.setCriteria(new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_REPLICATION_ID"), replicationID, QueryConstants.EQUAL));
            updateQuery.setUpdateColumn("REPLICATION_STATUS", replicationStatus);
            updateQuery.setUpdateColumn("REMARKS", remarks);
            updateQuery.setUpdateColumn("LAST_UPDATED_TIME", System.currentTimeMillis());
            OSDUtil.getInstance().getPersistence().update(updateQuery);
        }
        catch (DataAccessException e) {
            this.osdLogger.log(Level.WARNING, "Exception caught while updating Image replication status..", e);
        }
    }
    
    public void checkForUnprocessedImageReplications() throws Exception {
        try {
            // Statuses of replications that are running or waiting for a stop, pause or resume to
            // take effect.
            final int[] unprocessedImgRepStatus = { 2, 5, 6, 7 };
            Criteria unprocessedImgRepCriteria = new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), unprocessedImgRepStatus, QueryConstants.IN);
            // Rows not updated for at least 900000 ms, 15 minutes, are matched; a row last updated
            // exactly 15 minutes ago is included.
            unprocessedImgRepCriteria = unprocessedImgRepCriteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "LAST_UPDATED_TIME"), (System.currentTimeMillis() - 900000L), QueryConstants.LESS_EQUAL));
            final DataObject unprocessedImgRepDO = OSDUtil.getInstance().getPersistence().get("ImageReplicationDetails", unprocessedImgRepCriteria);
            final Iterator<Row> unprocessedImgRepRows = unprocessedImgRepDO.getRows("ImageReplicationDetails");
            while (unprocessedImgRepRows.hasNext()) {
                final Row unprocessedRow = unprocessedImgRepRows.next();
                // Stuck replications are marked failed (0) with the unable-to-replicate remark;
                // the office's replication files are left unchanged.
                unprocessedRow.set("REPLICATION_STATUS", 0);
                unprocessedRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                unprocessedRow.set("REPLICATION_COMPLETED_TIME", System.currentTimeMillis());
                unprocessedRow.set("REMARKS", I18N.getMsg("osd.ro.imagereplication.UNABLE_TO_REPLICATE", new Object[0]));
                unprocessedImgRepDO.updateRow(unprocessedRow);
            }
            OSDUtil.getInstance().getPersistence().update(unprocessedImgRepDO);
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception caught while checking for unprocessed image replications : ", e);
        }
    }

    /**
     * Reads the media-to-office links for one office, or all links when the id is null.
     */
    public DataObject getRoPeMediaDO(final Long remoteOfficeId) throws Exception {
        try {
            final Criteria remoteOfficeCriteria = (remoteOfficeId != null) ? new Criteria(Column.getColumn("PeMediaToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeId, QueryConstants.EQUAL) : null;
            return OSDUtil.getInstance().getPersistence().get("PeMediaToBranchOfficeRel", remoteOfficeCriteria);
        }
        catch (Exception ex) {
            this.osdLogger.log(Level.WARNING, "Exception in getRoPeMediaDO : ", ex);
            throw ex;
        }
    }
    
    /**
     * Links a PE media to an office: an existing link to that media is kept, and otherwise a new
     * link row is inserted.
     */
    public void addOrUpdatePeMediaToRO(final Long remoteOfficeId, final Long peMediaId) throws Exception {
        try {
            DataObject remoteOfficePeMediaDO = this.getRoPeMediaDO(remoteOfficeId);
            Row row = null;
            if (!remoteOfficePeMediaDO.isEmpty()) {
                Criteria peMediaCriteria = new Criteria(Column.getColumn("PeMediaToBranchOfficeRel", "PE_MEDIA_ID"), peMediaId, QueryConstants.NOT_EQUAL);
                // With more than one link, the links to other media are deleted from the loaded
                // data before the matching one is looked up.
                if (remoteOfficePeMediaDO.size("PeMediaToBranchOfficeRel") > 1) {
                    remoteOfficePeMediaDO.deleteRows("PeMediaToBranchOfficeRel", peMediaCriteria);
                }
                peMediaCriteria = new Criteria(Column.getColumn("PeMediaToBranchOfficeRel", "PE_MEDIA_ID"), peMediaId, QueryConstants.EQUAL);
                row = remoteOfficePeMediaDO.getRow("PeMediaToBranchOfficeRel", peMediaCriteria);
            }
            if (row != null) {
                this.osdLogger.log(Level.INFO, "Updating PeMedia for remote office");
                row.set("PE_MEDIA_ID", peMediaId);
                remoteOfficePeMediaDO.updateRow(row);
                OSDUtil.getInstance().getPersistence().update(remoteOfficePeMediaDO);
            }
            else {
                this.osdLogger.log(Level.INFO, "Adding PeMedia for remote office");
                remoteOfficePeMediaDO = new WritableDataObject();
                row = new Row("PeMediaToBranchOfficeRel");
                row.set("BRANCH_OFFICE_ID", remoteOfficeId);
                row.set("PE_MEDIA_ID", peMediaId);
                remoteOfficePeMediaDO.addRow(row);
                OSDUtil.getInstance().getPersistence().add(remoteOfficePeMediaDO);
            }
        }
        catch (Exception ex) {
            this.osdLogger.log(Level.WARNING, "Exception while updating media for remoteOffice...", ex);
            throw ex;
        }
    }
    
    /**
     * Returns media id, office id, the DS row's PXE statuses and remark, and the media name and
     * status. It returns {} when the office has no media link; the name and status are "" when the
     * linked media is not PXE type 1.
     */
    public JSONObject getPeMediaForRO(final Long remoteOfficeId) {
        final JSONObject mediaDetails = new JSONObject();
        try {
            DataObject peMediaDO = this.getRoPeMediaDO(remoteOfficeId);
            if (!peMediaDO.isEmpty()) {
                // Only the first media link of the office is used.
                final Long peMediaId = (Long)peMediaDO.getFirstValue("PeMediaToBranchOfficeRel", "PE_MEDIA_ID");
                peMediaDO = this.getDSDO(remoteOfficeId);
                Row row = peMediaDO.getRow("OSDDSDetails");
                mediaDetails.put("PE_MEDIA_ID", (Object)peMediaId);
                mediaDetails.put("BRANCH_OFFICE_ID", (Object)remoteOfficeId);
                mediaDetails.put("PXE_MEDIA_PUBLISH_STATUS", row.get("PXE_MEDIA_PUBLISH_STATUS"));
                mediaDetails.put("PXE_SERVER_STATUS", row.get("PXE_SERVER_STATUS"));
                mediaDetails.put("REMARKS", row.get("REMARKS"));
                Criteria peMediaCriteria = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), peMediaId, QueryConstants.EQUAL);
                // Only media of type 1 are accepted; other types leave the name and status empty.
                peMediaCriteria = peMediaCriteria.and(new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_TYPE"), 1, QueryConstants.EQUAL));
                peMediaDO = OSDPEMediaUtil.getInstance().getMediaCreationDO(peMediaCriteria);
                Object peMediaName = null;
                Object mediaStatus = null;
                if (!peMediaDO.isEmpty()) {
                    row = peMediaDO.getRow("PEMediaDetails");
                    peMediaName = row.get("PE_MEDIA_NAME");
                    mediaStatus = row.get("MEDIA_STATUS");
                }
                mediaDetails.put("PE_MEDIA_NAME", (peMediaName != null) ? peMediaName : "");
                mediaDetails.put("MEDIA_STATUS", (mediaStatus != null) ? mediaStatus : "");
            }
        }
        catch (Exception ex) {
            this.osdLogger.log(Level.WARNING, "Exception while fetching media details for remote office...", ex);
        }
        return mediaDetails;
    }
    
    /**
     * For each office linked to the given media, reports office name and id, the DS PXE statuses
     * and the media status. Errors are logged and return what was built so far.
     */
    public JSONArray getRoPeMediaStatus(final Long peMediaId) {
        final JSONArray remoteOfficeDetails = new JSONArray();
        try {
            DataObject peMediaDO = this.getRoPeMediaDO(null);
            if (!peMediaDO.isEmpty()) {
                Criteria peMediaCriteria = new Criteria(Column.getColumn("PeMediaToBranchOfficeRel", "PE_MEDIA_ID"), peMediaId, QueryConstants.EQUAL);
                // All links are loaded and then filtered in memory to this media id.
                final Iterator<Row> rows = peMediaDO.getRows("PeMediaToBranchOfficeRel", peMediaCriteria);
                while (rows.hasNext()) {
                    Row row = rows.next();
                    final Long remoteOfficeId = ((Long)row.get("BRANCH_OFFICE_ID")).longValue();
                    row = this.getDSDO(remoteOfficeId).getRow("OSDDSDetails");
                    peMediaCriteria = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), peMediaId, QueryConstants.EQUAL);
                    final JSONObject remoteOfficeJSON = new JSONObject();
                    remoteOfficeJSON.put("RO_NAME", (Object)DCOSDUtil.getInstance().getRemoteOfficeName(remoteOfficeId));
                    remoteOfficeJSON.put("RO_ID", (Object)remoteOfficeId);
                    remoteOfficeJSON.put("PXE_SERVER_STATUS", row.get("PXE_SERVER_STATUS"));
                    remoteOfficeJSON.put("PXE_MEDIA_PUBLISH_STATUS", row.get("PXE_MEDIA_PUBLISH_STATUS"));
                    remoteOfficeJSON.put("REMARKS", row.get("REMARKS"));
                    row = OSDPEMediaUtil.getInstance().getMediaCreationDO(peMediaCriteria).getRow("PEMediaDetails");
                    remoteOfficeJSON.put("MEDIA_STATUS", row.get("MEDIA_STATUS"));
                    remoteOfficeJSON.put("REMARKS", row.get("REMARKS"));
                    remoteOfficeDetails.put((Object)remoteOfficeJSON);
                }
            }
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception getRoPeMediaStatus : ", e);
        }
        return remoteOfficeDetails;
    }
    
    /**
     * Deletes every replication of the given images, through deleteImageReplication for each one.
     * If any replication is still waiting, running, paused or changing state, a plain Exception is
     * thrown before anything is deleted.
     */
    public void deleteReplicatedImages(final String[] imageIDs) throws Exception {
        try {
            // Any replication in these states blocks deletion of all the given images.
            final int[] nonTerminatedRepStatus = { -1, 2, 4, 5, 6, 7 };
            final Criteria replicateImageCriteria = new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_ID"), imageIDs, QueryConstants.IN);
            final Criteria replicateStatusCriteria = new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), nonTerminatedRepStatus, QueryConstants.IN);
            final DataObject replicationDO = OSDUtil.getInstance().getPersistence().get("ImageReplicationDetails", replicateImageCriteria.and(replicateStatusCriteria));
            if (!replicationDO.isEmpty()) {
                // A message-less exception that the handler logs and rethrows to the caller.
                throw new Exception();
            }
            final DataObject replicationStorageDO = this.getImageReplicationStorageDO(replicateImageCriteria);
            final Iterator<Row> replicationRows = replicationStorageDO.getRows("ImageReplicationDetails");
            while (replicationRows.hasNext()) {
                final Row replicationRow = replicationRows.next();
                // The office is found through the link row of the replication's target repository.
                final Row shareRepoRow = replicationStorageDO.getRow("ShareRepoToBranchOfficeRel", new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "SHARE_REPOSITORY_ID"), replicationRow.get("SHARE_REPOSITORY_ID"), QueryConstants.EQUAL));
                this.deleteImageReplication((Long)shareRepoRow.get("BRANCH_OFFICE_ID"), (Long)replicationRow.get("IMAGE_REPLICATION_ID"));
            }
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while deleting replicated images...", e);
            throw e;
        }
    }
    
    /**
     * True when some completed replication targets a share-type repository with that name.
     */
    public boolean isReplicatedImageAvailableInRepo(final String shareRepoName) throws Exception {
        try {
            Criteria criteria = new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), 1, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_NAME"), shareRepoName, QueryConstants.EQUAL, false));
            criteria = criteria.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), OSDConstants.STORAGE_TYPE_SHARE, QueryConstants.EQUAL));
            return !this.getImageReplicationStorageDO(criteria).isEmpty();
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception in isReplicatedImageAvailableInRepo...", e);
            throw e;
        }
    }

    public DataObject getRoPXEMediaDO(final Long remoteOfficeId) throws Exception {
        try {
            // Only media in these three statuses count as available for the office.
            final int[] peMediaSuccessStatusses = { 9, 2, 5 };
            // PXE media are those with PE_MEDIA_TYPE 1.
            Criteria successPXEMedia = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_TYPE"), 1L, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), peMediaSuccessStatusses, QueryConstants.IN));
            successPXEMedia = successPXEMedia.and(new Criteria(Column.getColumn("PeMediaToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeId, QueryConstants.EQUAL));
            final SelectQuery peMediaRoSelectQuery = new SelectQueryImpl(Table.getTable("PeMediaToBranchOfficeRel"));
            peMediaRoSelectQuery.addJoin(new Join("PeMediaToBranchOfficeRel", "PEMediaDetails", new String[] { "PE_MEDIA_ID" }, new String[] { "PE_MEDIA_ID" }, Join.INNER_JOIN));
            peMediaRoSelectQuery.setCriteria(successPXEMedia);
            peMediaRoSelectQuery.addSelectColumn(new Column(null, "*"));
            return OSDUtil.getInstance().getPersistence().get(peMediaRoSelectQuery);
        }
        catch (Exception ex) {
            this.osdLogger.log(Level.WARNING, "Exception in getting pxe media details for remote office..", ex);
            throw ex;
        }
    }
    
   /**
    * Replaces the office list of a deployment task with the given ids. An empty array leaves the
    * existing rows untouched; otherwise all rows of the task are deleted before the new ones are
    * added.
    */
   public void addOrUpdateTaskToRoMapping(Long taskId, JSONArray remoteOfficeDetails) throws Exception {
    try {
        if (remoteOfficeDetails.length() > 0) {
            Criteria taskToRo = new Criteria(Column.getColumn("OSDTaskToBranchOfficeRel", "DEPLOYMENT_TASK_ID"), taskId, QueryConstants.EQUAL);
            OSDUtil.getInstance().getPersistence().delete(taskToRo);
            DataObject taskToRoDO = new WritableDataObject();
            for (int i = 0; i < remoteOfficeDetails.length(); i++) {
                Row row = new Row("OSDTaskToBranchOfficeRel");
                row.set("DEPLOYMENT_TASK_ID", taskId);
                // Ids are read as int and widened to Long through their text, so 12 becomes 12L;
                // ids beyond int range do not fit getInt.
                row.set("BRANCH_OFFICE_ID", Long.valueOf(String.valueOf(remoteOfficeDetails.getInt(i))));
                taskToRoDO.addRow(row);
            }
            OSDUtil.getInstance().getPersistence().add(taskToRoDO);
        }
    } catch (Exception ex) {
        osdLogger.log(Level.INFO, "Exception in add or update task to remote office rel..", ex);
        throw ex;
    }
}



    public void checkAndInitiateImageReplication(final JSONArray imageReplications) throws Exception {
    }

    /**
     * Collects office ids from the policy rows matching the criteria, one per policy row, so an
     * office with two policies appears twice.
     */
    private ArrayList getRemoteOfficeIds(final Criteria remoteOfficeCriteria) throws Exception {
        final ArrayList<Long> remoteOfficeIds = new ArrayList<Long>();
        try {
            final DataObject remoteOfficeDetailsDO = DCOSDUtil.getInstance().getOSDRemoteOfficeDetailsDO(remoteOfficeCriteria);
            if (!remoteOfficeDetailsDO.isEmpty()) {
                final Iterator<Row> branchOfficeRows = remoteOfficeDetailsDO.getRows("OSDPolicyToBranchOfficeRel");
                while (branchOfficeRows.hasNext()) {
                    remoteOfficeIds.add(((Long)branchOfficeRows.next().get("BRANCH_OFFICE_ID")).longValue());
                }
            }
            return remoteOfficeIds;
        }
        catch (Exception ex) {
            this.osdLogger.log(Level.WARNING, "Exception in getting remote office ids...", ex);
            throw ex;
        }
    }
    
    /**
     * Adds the given repositories to the caller's mapping table (same names are overwritten), then
     * rewrites the nginx and Apache listing files from it. Both files are written whichever server
     * runs.
     */
    public void updateReplicationListingForConfTemplateFilesAddition(Hashtable httpShareRepositories, Hashtable mappedHTTPRepos) throws Exception {
	try {
	    // putAll changes the table the caller passed in.
	    mappedHTTPRepos.putAll(httpShareRepositories);
	    String settingsFilename = OSDUtil.getInstance().getServerInstallationPath() + File.separator + "conf" + File.separator + "OSDeployer" + File.separator + "replicationSettings.conf";
	    // replicationSettings.conf holds the templates used to build each listing line.
	    Properties replicationSettingsProps = OSDUtil.getInstance().getProperties(settingsFilename);
	    Hashtable<String, String> aliasAndDirectoriesHash = getAliasAndDirectories(mappedHTTPRepos);
	    // Both generators swallow their own errors and return FALSE; the results are not checked
	    // here.
	    this.generateReplicationListingForNGINXConfUpdate(replicationSettingsProps, aliasAndDirectoriesHash);
	    generateReplicationListingForApacheConfUpdate(replicationSettingsProps, aliasAndDirectoriesHash);
	} catch (Exception e) {
	    this.osdLogger.log(Level.INFO, "Caught exception in updateReplicationListingForConfTemplateFilesAddition : Conf template files for OSD are not updated..", e);
	    throw e;
	}
    }
    
    /**
     * Removes the named repositories from the caller's table by exact name, then rewrites both
     * listing files from what remains.
     */
    public void updateReplicationListingForConfTemplateFilesRemoval(String[] httpShareRepositoriesToBeRemoved, Hashtable mappedHTTPRepos) throws Exception {
	try {
	    for(String httpShareRepo : httpShareRepositoriesToBeRemoved) {
	    	mappedHTTPRepos.remove(httpShareRepo);
	    }
	    String settingsFilename = OSDUtil.getInstance().getServerInstallationPath() + File.separator + "conf" + File.separator + "OSDeployer" + File.separator + "replicationSettings.conf";
	    Properties replicationSettingsProps = OSDUtil.getInstance().getProperties(settingsFilename);
	    Hashtable<String, String> aliasAndDirectoriesHash = getAliasAndDirectories(mappedHTTPRepos);
	    this.generateReplicationListingForNGINXConfUpdate(replicationSettingsProps, aliasAndDirectoriesHash);
	    generateReplicationListingForApacheConfUpdate(replicationSettingsProps, aliasAndDirectoriesHash);
	} catch (Exception e) {
	    this.osdLogger.log(Level.INFO, "Caught exception in updateReplicationListingForConfTemplateFilesRemoval : Conf template files for OSD are not updated..", e);
	    throw e;
	}
    }

    /**
     * Builds alias to directory pairs for the listings. The alias is "/" plus the repository name,
     * and the path has backslashes turned into forward slashes and a trailing slash ensured. For
     * example, name Images with path \\srv\img gives "/Images" and "//srv/img/".
     */
    public Hashtable<String, String> getAliasAndDirectories (Hashtable httpRepositories) throws Exception {
	Hashtable<String, String> aliasAndDirectoriesHash = new Hashtable<String, String>();
	try {
	    for (Object repoObject : httpRepositories.keySet()) {
		String repoName = repoObject.toString();
		String repoPath = httpRepositories.get(repoName).toString();
		// The regex "\\\\" matches one literal backslash, so each backslash becomes one slash.
		repoPath = repoPath.replaceAll("\\\\", "/");
		// An empty path stays empty, because lastIndexOf returns -1, which equals length minus
		// one.
		repoPath = (repoPath.lastIndexOf("/") == (repoPath.length() - 1)) ? repoPath : repoPath + "/";
		aliasAndDirectoriesHash.put("/" + repoName, repoPath);
	    }
	    return aliasAndDirectoriesHash;
	} catch (Exception e) {
	    this.osdLogger.log(Level.INFO, "Caught exception in getAliasAndDirectories : ", e);
	    throw e;
	}
    }
    
    /**
     * Builds one alias line and one directory line per repository from the Apache templates and
     * writes both files. An empty table writes empty files, which clears the listings. A missing
     * template property throws, so FALSE is returned and nothing is written.
     */
    public Boolean generateReplicationListingForApacheConfUpdate(Properties replicationSettings, Hashtable<String, String> aliasAndDirectoriesHash) {
	StringBuilder aliasList = new StringBuilder();
	StringBuilder directoryList = new StringBuilder();
	try {
	    // Iterates a HashSet copy, so line order in the files is not fixed between runs.
	    HashSet<String> aliases = new HashSet<String>(aliasAndDirectoriesHash.keySet());
	    for (String alias : aliases) {
		String directory = aliasAndDirectoriesHash.get(alias);
		String aliasString = replicationSettings.getProperty("apache.httpd.alias_structure");
		String directoryString = replicationSettings.getProperty("apache.httpd.directory_listing_structure");

		// MessageFormat puts the alias in {0} and the directory in {1}; single quotes in a
		// template are quote characters for MessageFormat and are not copied literally.
		aliasString = new MessageFormat(aliasString).format(new Object[] { alias, directory });
		directoryString = new MessageFormat(directoryString).format(new Object[] { directory });

		aliasList.append(aliasString).append("\n");
		directoryList.append(directoryString).append("\n");
	    }

	    generateApacheReplicationFilesForOSD(aliasList, directoryList);
	} catch(Exception e) {
	    this.osdLogger.log(Level.INFO, "Caught exception in generateReplicationListingForApacheConfUpdate : ", e);
	    return Boolean.FALSE;
	}
	return Boolean.TRUE;
    }
    
    

    
    /**
     * Builds one location block per repository from the nginx template, with {0} the alias and {1}
     * the directory, and writes the locations file. Any failure returns FALSE without writing.
     */
    public Boolean generateReplicationListingForNGINXConfUpdate(final Properties replicationSettings, final Hashtable<String, String> aliasAndDirectoriesHash) {
        final StringBuilder locationList = new StringBuilder();
        try {
            final HashSet<String> aliases = new HashSet<String>(aliasAndDirectoriesHash.keySet());
            for (final String alias : aliases) {
                final String directory = aliasAndDirectoriesHash.get(alias);
                String locationString = replicationSettings.getProperty("nginx.http.location_listing_structure");
                locationString = new MessageFormat(locationString).format(new Object[] { alias, directory });
                locationList.append(locationString).append("\n");
            }
            this.generateNGINXReplicationFilesForOSD(locationList);
        }
        catch (Exception e) {
            this.osdLogger.log(Level.INFO, "Caught exception in generateReplicationListingForNGINXConfUpdate : ", e);
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }
    
    /**
     * Overwrites the Apache alias and directory files under the install path in UTF-8; an
     * IOException is logged and rethrown.
     */
    public void generateApacheReplicationFilesForOSD(final StringBuilder aliasList, final StringBuilder directoryList) throws IOException {
        try {
            final String osdAliasListingsFile = OSDUtil.getInstance().getServerInstallationPath() + File.separator + WebServerUtil.HTTPD_CONF_OSD_ALIAS_FILE;
            final String osdDirectoryListingsFile = OSDUtil.getInstance().getServerInstallationPath() + File.separator + WebServerUtil.HTTPD_CONF_OSD_DIRECTORIES_FILE;
            FileUtils.writeStringToFile(new File(osdAliasListingsFile), aliasList.toString(), "UTF-8");
            FileUtils.writeStringToFile(new File(osdDirectoryListingsFile), directoryList.toString(), "UTF-8");
        }
        catch (IOException e) {
            this.osdLogger.log(Level.INFO, "Caught exception in generateApacheReplicationFilesForOSD : ", e);
            throw e;
        }
    }
    
    /**
     * Overwrites the nginx locations file under the install path in UTF-8.
     */
    public void generateNGINXReplicationFilesForOSD(final StringBuilder locationList) throws IOException {
        try {
            final String osdLocationListingsFile = OSDUtil.getInstance().getServerInstallationPath() + File.separator + WebServerUtil.NGINX_CONF_OSD_LOCATIONS_FILE;
            FileUtils.writeStringToFile(new File(osdLocationListingsFile), locationList.toString(), "UTF-8");
        }
        catch (IOException e) {
            this.osdLogger.log(Level.INFO, "Caught exception in generateNGINXReplicationFilesForOSD : ", e);
            throw e;
        }
    }
    
    /**
     * Runs in two passes. First, replications in -3 or -1 whose source image sits in an
     * unreachable repository are failed with a share-not-reachable remark. Then every replication
     * still at -3 is written to its office's file with task 1 and reset to -1, yet to start. The
     * first pass runs before the second so failed rows are not resent.
     */
    public void generateRestartMarkedImageReplicationJSON(final String[] notAccessibleRepoNames) throws Exception {
        try {
            // Matches the image's source repository by name, through
            // getImageReplicationImageStorageDO.
            Criteria replicationCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_NAME"), notAccessibleRepoNames, QueryConstants.IN, false);
            replicationCriteria = replicationCriteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), new Object[] { -3, -1 }, QueryConstants.IN));
            DataObject replicationDO = this.getImageReplicationImageStorageDO(replicationCriteria);
            Iterator<Row> replicationRows;
            if (replicationDO != null && !replicationDO.isEmpty()) {
                // Sets status 0 on every matched row at once; the loop below only fills in the
                // remarks.
                replicationDO.set("ImageReplicationDetails", "REPLICATION_STATUS", 0);
                replicationRows = replicationDO.getRows("ImageReplicationDetails");
                while (replicationRows.hasNext()) {
                    final Row replicationRow = replicationRows.next();
                    final String imageLocation = replicationDO.getRow("ShareRepository", new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), replicationRow.get("IMAGE_ID"), QueryConstants.EQUAL)).get("STORAGE_LOCATION").toString();
                    // The remark names the source location that could not be reached.
                    replicationRow.set("REMARKS", I18N.getMsg("osd.ro.imagereplication.FAILED", new Object[0]) + " - " + I18N.getMsg("osd.ro.imagereplication.FAILED_SHARE_NOT_REACHABLE", new Object[] { imageLocation }));
                    replicationDO.updateRow(replicationRow);
                }
                OSDUtil.getInstance().getPersistence().update(replicationDO);
            }
            // Reads what is still at -3 after the first pass, joined to the office's target
            // repository link.
            replicationDO = this.getImageReplicationStorageDO(new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), -3, QueryConstants.EQUAL));
            if (replicationDO == null || replicationDO.isEmpty()) {
                return;
            }
            replicationRows = replicationDO.getRows("ImageReplicationDetails");
            while (replicationRows.hasNext()) {
                final Row replicationRow = replicationRows.next();
                JSONArray imageReplicationJSONArray = new JSONArray();
                JSONObject imageReplicationJSON = new JSONObject();
                imageReplicationJSON.put("IMAGE_REPLICATION_ID", replicationRow.get("IMAGE_REPLICATION_ID"));
                imageReplicationJSON.put("IMAGE_ID", replicationRow.get("IMAGE_ID"));
                imageReplicationJSON.put("SHARE_REPOSITORY_ID", replicationRow.get("SHARE_REPOSITORY_ID"));
                imageReplicationJSON.put("DATA_TRANSFER_RATE", replicationRow.get("DATA_TRANSFER_RATE"));
                imageReplicationJSON.put("REPLICATION_TASK", 1);
                final Criteria imageStorageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), replicationRow.get("IMAGE_ID"), QueryConstants.EQUAL);
                final DataObject imageStorageDO = OSDImagingUtil.getInstance().getImageStorageDO(imageStorageCriteria);
                final Row repositoryRow = imageStorageDO.getFirstRow("ShareRepository");
                imageReplicationJSON.put("IMAGE_NAME", imageStorageDO.getFirstValue("ImageDetails", "IMAGE_NAME") + ".osdi");
                imageReplicationJSON.put("IMAGE_SIZE", imageStorageDO.getFirstValue("ImageDetails", "IMAGE_SIZE"));
                imageReplicationJSON.put("HTTP_URL", repositoryRow.get("SHARE_REPOSITORY_NAME") + "/" + imageStorageDO.getFirstValue("ImageDetails", "IMAGE_NAME") + ".osdi");
                imageReplicationJSONArray.put((Object)imageReplicationJSON);
                final Row roRelRow = replicationDO.getRow("ShareRepoToBranchOfficeRel", new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "SHARE_REPOSITORY_ID"), replicationRow.get("SHARE_REPOSITORY_ID"), QueryConstants.EQUAL));
                // Type 2 rows go to the on-demand file, others to the scheduled file.
                final boolean isOnDemand = (int)replicationRow.get("REPLICATION_TYPE") == 2;
                this.getContentLengthForHTTPRepositories(imageReplicationJSONArray);
                // The office comes from the link row of the target repository; each row is written
                // with its own call, and each call bumps the version.
                this.generateImageReplicationJSON((Long)roRelRow.get("BRANCH_OFFICE_ID"), imageReplicationJSONArray, isOnDemand);
                replicationRow.set("REPLICATION_STATUS", -1);
                replicationRow.set("REMARKS", I18N.getMsg("osd.ro.imagereplication.YET_TO_START", new Object[0]));
                replicationDO.updateRow(replicationRow);
            }
            // One update saves the -1 status and remark of every resent row.
            OSDUtil.getInstance().getPersistence().update(replicationDO);
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while generating replication JSON for restart marked Image replications...", e);
        }
    }
    
    /**
     * The named unreachable repositories drop to HTTP_STATUS 0, then every repository still at 2
     * moves to 1. Pending ones become available, but not the ones just dropped.
     */
    public void markRestartRequiredShareRepositories(final String[] notAccessibleRepoNames) throws Exception {
        try {
            OSDShareRepository.getInstance().updateHTTPStatusOfShareRepositories(notAccessibleRepoNames, 0);
            final DataObject shareRepoDO = OSDShareRepository.getInstance().getShareRepositoryDO(new Criteria(Column.getColumn("ShareRepository", "HTTP_STATUS"), 2, QueryConstants.EQUAL));
            final List shareRepoNames = DBUtil.getColumnValuesAsList(shareRepoDO.getRows("ShareRepository"), "SHARE_REPOSITORY_NAME");
            OSDShareRepository.getInstance().updateHTTPStatusOfShareRepositories(shareRepoNames.toArray(), 1);
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while updating HTTP status of Share repositories...", e);
        }
    }
    
    /**
     * Bumps ReplicationPolicyVersion in the config file of each office linked to the policy, with
     * one shared timestamp.
     */
    public void invokeReplicationPolicyModification(final Long policyID) throws Exception {
        try {
            final Criteria policyCriteria = new Criteria(Column.getColumn("OSDPolicyToBranchOfficeRel", "POLICY_ID"), policyID, QueryConstants.EQUAL);
            this.modifyOSDROConfigForAllRO(policyCriteria, "ReplicationPolicyVersion", String.valueOf(System.currentTimeMillis()));
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while modifying Policy version for Remote Office...", e);
        }
    }
    
    /**
     * Adds task-to-office rows without removing existing ones; updateTaskToRORel is the replacing
     * variant.
     */
    public void addRoToTaskRel(final JSONArray replicatedROs, final Long taskId) throws Exception {
        try {
            final DataObject taskToRORelDO = new WritableDataObject();
            for (int i = 0; i < replicatedROs.length(); ++i) {
                final Row row = new Row("OSDTaskToBranchOfficeRel");
                row.set("BRANCH_OFFICE_ID", replicatedROs.get(i));
                row.set("DEPLOYMENT_TASK_ID", taskId);
                taskToRORelDO.addRow(row);
            }
            OSDUtil.getInstance().getPersistence().add(taskToRORelDO);
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception in adding task with remoteOffice rel...", e);
            throw e;
        }
    }
    
    /**
     * Deletes all rows for the task before adding the new list, in separate calls. With an empty
     * list, or if the add fails, the task ends with no office rows. Errors are logged and not
     * rethrown.
     */
    public void updateTaskToRORel(final ArrayList<Long> remoteOffices, final Long taskId) throws Exception {
        try {
            final Criteria taskCriteria = new Criteria(Column.getColumn("OSDTaskToBranchOfficeRel", "DEPLOYMENT_TASK_ID"), taskId, QueryConstants.EQUAL);
            OSDUtil.getInstance().getPersistence().delete(taskCriteria);
            final DataObject taskToRORelDO = new WritableDataObject();
            for (final Long remoteOfficeId : remoteOffices) {
                final Row row = new Row("OSDTaskToBranchOfficeRel");
                row.set("BRANCH_OFFICE_ID", remoteOfficeId);
                row.set("DEPLOYMENT_TASK_ID", taskId);
                taskToRORelDO.addRow(row);
            }
            OSDUtil.getInstance().getPersistence().add(taskToRORelDO);
        }
        catch (Exception ex) {
            this.osdLogger.log(Level.WARNING, "Exception in updating task to remoteOffice rel...", ex);
        }
    }
    
    /**
     * Lists offices that have a DS details row, as RO name and RO_ID from BranchOfficeDetails.
     */
    public JSONArray getAllRemoteOffices() throws Exception {
        final JSONArray remoteOffices = new JSONArray();
        try {
            final SelectQuery osdRoSelectQuery = new SelectQueryImpl(Table.getTable("OSDDSDetails"));
            osdRoSelectQuery.addJoin(new Join("OSDDSDetails", "BranchOfficeDetails", new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" }, Join.INNER_JOIN));
            osdRoSelectQuery.addSelectColumn(new Column((String)null, "*"));
            final DataObject osdRoDO = OSDUtil.getInstance().getPersistence().get((SelectQuery)osdRoSelectQuery);
            if (!osdRoDO.isEmpty()) {
                final Iterator<Row> rowItr = osdRoDO.getRows("BranchOfficeDetails");
                while (rowItr.hasNext()) {
                    final JSONObject remoteOffice = new JSONObject();
                    final Row row = rowItr.next();
                    remoteOffice.put("RO", row.get("BRANCH_OFFICE_NAME"));
                    remoteOffice.put("RO_ID", row.get("BRANCH_OFFICE_ID"));
                    remoteOffices.put((Object)remoteOffice);
                }
            }
            return remoteOffices;
        }
        catch (Exception ex) {
            this.osdLogger.log(Level.WARNING, "Exception in gettting osd's all remote office details...", ex);
            throw ex;
        }
    }
    
    public JSONArray getTaskRemoteOfficeDetails(final Long imageId, final Long taskID) throws Exception {
        final JSONArray remoteOffices = new JSONArray();
        try {
            Criteria criteria = new Criteria(Column.getColumn("OSDTaskToBranchOfficeRel", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL);
            // This and overload takes column, value and comparator directly.
            criteria = criteria.and(Column.getColumn("ImageReplicationDetails", "IMAGE_ID"), imageId, QueryConstants.EQUAL);
            // REPLICATION_STATUS is compared with 1 through LIKE.
            criteria = criteria.and(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), 1, QueryConstants.LIKE);
            final SelectQuery remoteOfficeSelectQuery = new SelectQueryImpl(Table.getTable("OSDTaskToBranchOfficeRel"));
            remoteOfficeSelectQuery.addJoin(new Join("OSDTaskToBranchOfficeRel", "ShareRepoToBranchOfficeRel", new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" }, Join.INNER_JOIN));
            remoteOfficeSelectQuery.addJoin(new Join("ShareRepoToBranchOfficeRel", "ImageReplicationDetails", new String[] { "SHARE_REPOSITORY_ID" }, new String[] { "SHARE_REPOSITORY_ID" }, Join.INNER_JOIN));
            remoteOfficeSelectQuery.addJoin(new Join("ShareRepoToBranchOfficeRel", "ShareRepository", new String[] { "SHARE_REPOSITORY_ID" }, new String[] { "SHARE_REPOSITORY_ID" }, Join.INNER_JOIN));
            remoteOfficeSelectQuery.addJoin(new Join("OSDTaskToBranchOfficeRel", "BranchOfficeDetails", new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" }, Join.INNER_JOIN));
            remoteOfficeSelectQuery.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
            remoteOfficeSelectQuery.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"));
            remoteOfficeSelectQuery.addSelectColumn(Column.getColumn("ShareRepoToBranchOfficeRel", "SHARE_REPOSITORY_ID"));
            remoteOfficeSelectQuery.addSelectColumn(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"));
            remoteOfficeSelectQuery.addSelectColumn(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"));
            remoteOfficeSelectQuery.addSelectColumn(Column.getColumn("ShareRepository", "STORAGE_LOCATION"));
            remoteOfficeSelectQuery.setCriteria(criteria);
            final DataObject taskToRelDO = OSDUtil.getInstance().getPersistence().get((SelectQuery)remoteOfficeSelectQuery);
            if (!taskToRelDO.isEmpty()) {
                final Iterator<Row> rows = taskToRelDO.getRows("BranchOfficeDetails");
                while (rows.hasNext()) {
                    final JSONObject remoteOffice = new JSONObject();
                    Row row = rows.next();
                    final Long remoteOfficeId = ((Long)row.get("BRANCH_OFFICE_ID")).longValue();
                    remoteOffice.put("RO", row.get("BRANCH_OFFICE_NAME"));
                    remoteOffice.put("RO_ID", (Object)remoteOfficeId);
                    // The repository is taken from the office's first link row in the result; for
                    // an office with several linked repositories, only one location is shown.
                    criteria = new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeId, QueryConstants.EQUAL);
                    final Long shareRepositoryId = ((Long)taskToRelDO.getRow("ShareRepoToBranchOfficeRel", criteria).get("SHARE_REPOSITORY_ID")).longValue();
                    criteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), shareRepositoryId, QueryConstants.EQUAL);
                    row = taskToRelDO.getRow("ShareRepository", criteria);
                    remoteOffice.put("REPO", row.get("STORAGE_LOCATION"));
                    remoteOffices.put((Object)remoteOffice);
                }
            }
        }
        catch (Exception ex) {
            this.osdLogger.log(Level.WARNING, "Exception in getting remoteOffice details for task", ex);
        }
        return remoteOffices;
    }
    
    /**
     * Joins the names of images with -3 replications as "A&nbsp;,B&nbsp;": only the last comma is
     * removed, so the text ends with "&nbsp;". Returns "" when there are none.
     */
    public String getServerRestartRequiredImages() {
        String images = "";
        try {
            final Criteria serverRestartRequiredImages = new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), -3, QueryConstants.EQUAL);
            final DataObject replicationDO = this.getImageReplicationDO(serverRestartRequiredImages);
            if (!replicationDO.isEmpty()) {
                final Iterator<Row> imagesIterator = replicationDO.getRows("ImageDetails");
                while (imagesIterator.hasNext()) {
                    final Row imageRow = imagesIterator.next();
                    // One name per ImageDetails row in the result.
                    images = images + imageRow.get("IMAGE_NAME") + "&nbsp;,";
                }
            }
            if (images.endsWith(",")) {
                images = images.substring(0, images.length() - 1);
            }
        }
        catch (Exception ex) {
            this.osdLogger.log(Level.WARNING, "Exception in getting Server restart required image replications", ex);
        }
        return images;
    }
    
    /**
     * Builds the office installer archive in memory: the installer renamed setup.exe, the shared
     * DS MSI, and this office's MST renamed DCDistributionServer.mst. It returns the bytes, or
     * null on failure.
     */
    public byte[] createDynamicBranchOfficeZip(final Long branchOfficeID, final String branchOfficeName, final Long customerID) {
        try {
            final String agentPath = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "agent";
            final String mstPath = DCMetaDataUtil.getInstance().getClientDataDir(customerID) + File.separator + "agent";
            final String dsMSIPath = agentPath + File.separator + "DCDistributionServer.msi";
            // The MST lives in the customer's client data folder, for office 42 at
            // agent/42/42_DCDistributionServer.mst.
            final String dsMSTPath = mstPath + File.separator + branchOfficeID + File.separator + branchOfficeID + "_" + "DCDistributionServer.mst";
            final ArrayList<Hashtable<String, String>> filesToZip = new ArrayList<Hashtable<String, String>>();
            OSDUtil.getInstance().addFilesToZipList(filesToZip, agentPath + File.separator + "OSManagerInstallerSetup.exe", "", "setup.exe");
            OSDUtil.getInstance().addFilesToZipList(filesToZip, dsMSIPath, "", "");
            OSDUtil.getInstance().addFilesToZipList(filesToZip, dsMSTPath, "", "DCDistributionServer.mst");
            final ByteArrayOutputStream streamToWriteZip = new ByteArrayOutputStream();
            OSDUtil.getInstance().createFolderZip("", filesToZip, streamToWriteZip);
            return streamToWriteZip.toByteArray();
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception in createDynamicBranchOfficeZip", e);
            return null;
        }
    }
    
    /**
     * Deletes the office's repositories, those not at STATUS -1, and then its folder under
     * remoteOffice. Errors are logged and rethrown.
     */
    public void deleteRemoteOffice(final Long remoteOfficeID) throws Exception {
        try {
            final DataObject shareRepoDO = this.getShareRepoDOForRO(remoteOfficeID);
            if (!shareRepoDO.isEmpty()) {
                final ArrayList<Long> repositories = new ArrayList<Long>();
                final Iterator<Row> rowItr = shareRepoDO.getRows("ShareRepoToBranchOfficeRel");
                while (rowItr.hasNext()) {
                    final Row row = rowItr.next();
                    repositories.add((Long)row.get("SHARE_REPOSITORY_ID"));
                }
                // Deletion is by repository id with one criteria over all collected ids.
                final Criteria repositoryDeleteCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), repositories.toArray(), QueryConstants.IN);
                OSDUtil.getInstance().getPersistence().delete(repositoryDeleteCriteria);
            }
            final String remoteOfficeDirectoryPath = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "remoteOffice" + File.separator + remoteOfficeID;
            final File remoteOfficeDirectory = new File(remoteOfficeDirectoryPath);
            if (remoteOfficeDirectory.exists()) {
                remoteOfficeDirectory.delete();
            }
        }
        catch (Exception ex) {
            this.osdLogger.log(Level.WARNING, "Exception in deleting OSD remote office {0}, ex {1}", new Object[] { remoteOfficeID, ex });
            throw ex;
        }
    }
    
    /**
     * Image ids of replications waiting, running or waiting for a restart (-1, 2, -3). An image
     * with several such replications appears once per replication, and errors give an empty list.
     */
    public List getImageListForRunningImageReplications() {
        List replicationRunningImageList = new ArrayList();
        try {
            final Criteria runningReplicationsCriteria = new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), new int[] { -1, 2, -3 }, QueryConstants.IN);
            final DataObject replicationDO = OSDUtil.getInstance().getPersistence().get("ImageReplicationDetails", runningReplicationsCriteria);
            if (!replicationDO.isEmpty()) {
                replicationRunningImageList = DBUtil.getColumnValuesAsList(replicationDO.getRows("ImageReplicationDetails"), "IMAGE_ID");
            }
        }
        catch (DataAccessException e) {
            this.osdLogger.log(Level.WARNING, "Exception occurred in getImageListForRunningImageReplications", (Throwable)e);
        }
        return replicationRunningImageList;
    }
}
