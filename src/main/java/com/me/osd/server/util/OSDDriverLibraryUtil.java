/*
 * Keeps the driver catalogue used during OS deployment. It stores driver scan reports from an
 * agent as linked rows for drivers, target OS ranges, hardware IDs, paths, manufacturers and
 * models. It also answers an agent's device list with the share paths of matching stored drivers.
 * A scan report first goes through sendMissingDriversToAgent, which drops drivers already recorded
 * for their OS, writes the rest to a TIMESTAMP-named JSON file and asks the agent to copy them;
 * driverCopyStatusFromAgent later reads that file back and stores it through updateDriversInDB.
 * Catalogue rows are resolved or inserted through addOrGetInfoInDB, so repeated reports reuse
 * existing rows.
 */
package com.me.osd.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.osd.server.admin.OSDDriverLibrary;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.constants.OSDConstants;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-request state besides the logger: each method reads or writes the database, the
 * scanned-drivers folder or agent messages directly, so nothing needs resetting between calls.
 */
public class OSDDriverLibraryUtil {
    /**
     * Filled on the first getInstance call and never cleared afterwards.
     */
    private static OSDDriverLibraryUtil osdDriverLibraryUtil = null;
    private Logger osdLogger = Logger.getLogger("OSDLogger");
    
    /**
     * Lazily creates the shared instance; the synchronized modifier keeps two first callers from
     * each creating one. Methods below reach each other through getInstance() rather than this.
     */
    public static synchronized OSDDriverLibraryUtil getInstance() {
        if (osdDriverLibraryUtil == null) {
            osdDriverLibraryUtil = new OSDDriverLibraryUtil();
        }
        return osdDriverLibraryUtil;
    }
    
    public DataObject getCurrentShareDO() throws Exception {
        // Starts at -1, the same value getCurrentDriverLibraryID uses when no library is
        // configured.
        long shareRepoID = -1;
        shareRepoID = OSDDriverLibrary.getInstance().getCurrentDriverLibraryID();
        // With no library configured this returns null rather than an empty DataObject, so callers
        // must null-check before calling isEmpty or getFirstRow.
        if (shareRepoID == -1) {
            return null;
        }
        return OSDShareRepository.getInstance().getShareRepositoryDO(shareRepoID);
    }
    
    /**
     * Builds {STORAGE_DETAILS: {...}} for one driver record. The share credentials come from
     * getStorageDetailsAsJSON with the credential value left as stored. SAVE_LOCATION is then
     * overwritten with the share's storage location joined to the driver's relative library path,
     * and HARDWARE_ID is added. Any failure is logged and the partly filled object is returned
     * instead of throwing.
     */
    public JSONObject getDriverJSONObjectFromDO(DataObject dataObject, String hardwareID) {
        JSONObject jsonObject = new JSONObject();

        try {
            String libraryPath;
            // The share ID is read from the first ShareRepository row of the given DataObject,
            // which must therefore include that table as well as DriverLibraryPath.
            Long shareID = Long.valueOf((dataObject.getFirstValue("ShareRepository", "SHARE_REPOSITORY_ID").toString()));
            JSONObject storageDetails = getInstance().getStorageDetailsAsJSON(shareID, true);
            jsonObject.put("STORAGE_DETAILS", storageDetails);
            String storageLocation = OSDShareRepository.getInstance().getStorageLocation(shareID);
            libraryPath = dataObject.getFirstValue("DriverLibraryPath", "DRIVER_LIBRARY_PATH").toString();
            // Adds one backslash only when neither side supplies it. For example, \\fs01\osd plus
            // Drivers\nic gives \\fs01\osd\Drivers\nic, while a relative path already starting
            // with \ is appended unchanged.
            if (!storageLocation.endsWith("\\") && !libraryPath.startsWith("\\")) {
                storageLocation = storageLocation + "\\";
            }
            ((JSONObject) jsonObject.get("STORAGE_DETAILS")).put("SAVE_LOCATION", storageLocation + libraryPath);
            ((JSONObject) jsonObject.get("STORAGE_DETAILS")).put("HARDWARE_ID", hardwareID);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getDriverJSONObjectFromDO() while retrieving Details", e);
        }
        return jsonObject;
    }
    
    
    
    /**
     * Returns the driver count for the given share repo ID
     * @param shareRepositoryID
     * @return int
     * @throws Exception
     */
    public int getDriverCount(long shareRepositoryID) throws Exception
    {
        Connection connection=null;
        try
        {
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            SelectQuery driverCountQuery = new SelectQueryImpl(Table.getTable("HardwareTargetOSMapping"));
            // Counts distinct DRIVER_DETAILS_ID values, so a driver mapped to many hardware IDs or
            // OS ranges is counted once.
            driverCountQuery.addSelectColumn(Column.getColumn("HardwareTargetOSMapping", "DRIVER_DETAILS_ID").distinct().count());
            // LIBRARY_ID holds either the current library ID or a driver repository ID, whichever
            // updateDriverScanDetailsInDB stored for the mapping.
            driverCountQuery.setCriteria(new Criteria(Column.getColumn("HardwareTargetOSMapping", "LIBRARY_ID"), shareRepositoryID, QueryConstants.EQUAL));
            connection = relationalAPI.getConnection();
            DataSet ds = relationalAPI.executeQuery(driverCountQuery, connection);
            int driverCount = 0;
            // The aggregate returns a single row. The loop keeps the last non-null value, and
            // driverCount stays 0 when none comes back.
            while(ds.next()) {
                Object value = ds.getValue(1);
                if(value != null) {
                    // The cast requires the count to arrive as an Integer object; any other
                    // numeric type throws ClassCastException, which is logged and rethrown below.
                    driverCount = (Integer) value;
                }
            }
            ds.close();
            return driverCount;
        }
        catch(Exception e) {
            osdLogger.log(Level.WARNING,"Caught exception in getDriverCount",e);
            throw e;
        }
        finally {
           // The connection is closed whether the query succeeded or threw.
           if(connection!=null){
               connection.close();
           }
        }
    }
    
    /**
     * Fills storageDetails in place: share ID, STORAGE_TYPE fixed at 1, the share path, the
     * credential name and its stored value with encryption type, the NetBIOS domain of the
     * credential's managed domain, and the host part of the UNC path. Callers add or overwrite
     * keys such as SAVE_LOCATION afterwards.
     */
    public void addShareDetailsToJSONObject(Long shareRepoID, String sharePath, long credentialID, JSONObject storageDetails, boolean encryptPassword) throws Exception {
        try {
            storageDetails.put("SHARE_REPOSITORY_ID", shareRepoID);
            storageDetails.put("STORAGE_TYPE", Integer.valueOf(1));
            storageDetails.put("SAVE_LOCATION", sharePath);
            // Reads elements 0, 1 and 2 of the returned array below, so it must have at least
            // three entries, with element 2 parseable as an int.
            String[] credentialDetails = OSDUtil.getInstance().getCredentialDetails(credentialID);
            Criteria credentialCri = new Criteria(Column.getColumn("ManagedDomainCredentialRel", "CREDENTIAL_ID"), Long.valueOf(credentialID), QueryConstants.EQUAL);
            DataObject domainDO = SoMADUtil.getInstance().getManagedDomainsDO(credentialCri);
            String computerName = "";

            // The host name is the text after the leading double backslash, up to the next
            // backslash searched from index 2. For \\fs01\drivers, indexOf("\\\\") is 0, so the
            // start is 2, the next backslash is at 6, and the result is fs01. A bare \\fs01 has no
            // later backslash, so the rest of the string is taken.
            if (sharePath.indexOf("\\", 2) == -1) {
                computerName = sharePath.substring(sharePath.indexOf("\\\\") + 2);
            } else {
                computerName = sharePath.substring(sharePath.indexOf("\\\\") + 2, sharePath.indexOf("\\", 2));
            }
            storageDetails.put("ID", credentialID);
            // Requires the credential to be linked to a managed domain. The domain name comes from
            // the Resource table of that lookup.
            storageDetails.put("DOMAIN_NAME", domainDO.getFirstValue("Resource", "DOMAIN_NETBIOS_NAME").toString());
            storageDetails.put("COMPUTER_NAME", computerName);
            storageDetails.put("NAME", credentialDetails[0]);
            // With encryptPassword true, credentialDetails[1] is passed on as stored. Otherwise it
            // is decrypted here using the type code parsed from credentialDetails[2], which is
            // also written as ENC_TYPE.
            if (encryptPassword) {
                storageDetails.put("DESCRIPTION", credentialDetails[1]);
            } else {
                storageDetails.put("DESCRIPTION",ApiFactoryProvider.getCryptoAPI().decrypt(credentialDetails[1], Integer.valueOf(Integer.parseInt(credentialDetails[2]))));
            }
            storageDetails.put("ENC_TYPE", Integer.parseInt(credentialDetails[2]));
        } catch (Exception e) {
            // Logs without the exception object, then rethrows the original exception so the
            // caller can handle it.
            osdLogger.log(Level.WARNING, "Exception in addShareDetailsToJSONObject() getting details of share");
            throw e;
        }
    }
    
    /**
     * This method is called to get the storage details of the current driver library share as JSONObject,
     * with the save location pointing to the common drivers folder
     * 
     * @return JSONObject holding the details under "STORAGE_DETAILS", empty if no share is configured
     * @throws Exception
     */
    public JSONObject getStorageDetailsAsJSON() throws Exception {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject storageDetails = new JSONObject();
            DataObject shareRepositoryDO = null;
            shareRepositoryDO = getInstance().getCurrentShareDO();
            // When no library is configured, the outer object stays empty and carries no
            // STORAGE_DETAILS key.
            if (shareRepositoryDO != null) {
                Long shareRepoID = (Long) shareRepositoryDO.getFirstRow("ShareRepository").get("SHARE_REPOSITORY_ID");
                Long credentialID = (Long) shareRepositoryDO.getFirstRow("ShareRepository").get("SHARE_CREDENTIAL_ID");

                // Passes true, so the credential value stays as stored in the details sent to
                // agents.
                getInstance().addShareDetailsToJSONObject(shareRepoID, (String) shareRepositoryDO.getFirstRow("ShareRepository").get("STORAGE_LOCATION"), credentialID, storageDetails, true);
                // Points the save location at the common drivers folder. For example, a share at
                // \\fs01\osd gives \\fs01\osd\OSDCommonDrivers, the folder whose subfolders
                // updateDriverScanDetailsInDB records as library paths when model details are
                // present.
                storageDetails.put("SAVE_LOCATION", storageDetails.get("SAVE_LOCATION") + "\\" + "OSDCommonDrivers");                
                jsonObject.put("STORAGE_DETAILS", storageDetails);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getStorageDetailsAsJSON() while retrieving Details", e);
            throw e;
        }
        return jsonObject;
    }

    /**
     * Builds storage details for a given share ID rather than the current library. It also adds
     * IS_AD_DOMAIN taken from the credential's managed domain. A missing share record gives an
     * empty object, and the encryptPassword flag is handed to addShareDetailsToJSONObject
     * unchanged.
     */
    public JSONObject getStorageDetailsAsJSON(long shareID, boolean encryptPassword) throws Exception {
        JSONObject storageDetails = new JSONObject();
        try {
            DataObject shareRepositoryDO = null;
            shareRepositoryDO = OSDShareRepository.getInstance().getShareRepositoryDO(shareID);
            if (shareRepositoryDO != null) {
                Long shareRepoID = (Long) shareRepositoryDO.getFirstRow("ShareRepository").get("SHARE_REPOSITORY_ID");
                Long credentialID = (Long) shareRepositoryDO.getFirstRow("ShareRepository").get("SHARE_CREDENTIAL_ID");
                // Repeats the managed-domain lookup done inside addShareDetailsToJSONObject,
                // because the domain's RESOURCE_ID is needed here.
                Criteria credentialCri = new Criteria(Column.getColumn("ManagedDomainCredentialRel", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL);
                DataObject domainDO = SoMADUtil.getInstance().getManagedDomainsDO(credentialCri);
                getInstance().addShareDetailsToJSONObject(shareRepoID, (String) shareRepositoryDO.getFirstRow("ShareRepository").get("STORAGE_LOCATION"), credentialID, storageDetails, encryptPassword);
                String resourceID = domainDO.getFirstValue("Resource", "RESOURCE_ID").toString();
                // Fetches the ManagedDomain row for that resource, passing the ID as a string, to
                // read IS_AD_DOMAIN.
                DataObject managedDomainDO = SoMADUtil.getInstance().getManagedDomainsDO(new Criteria(Column.getColumn("ManagedDomain", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
                // The flag is parsed from its text form, so only the text true (in any case) gives
                // true and anything else gives false.
                boolean isAD = Boolean.parseBoolean(managedDomainDO.getFirstRow("ManagedDomain").get("IS_AD_DOMAIN").toString());
                storageDetails.put("IS_AD_DOMAIN", isAD);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getStorageDetailsAsJSON() while retrieving Details", e);
            throw e;
        }
        return storageDetails;
    }

    /**
     * Handles a driver scan report from an agent. It removes each scanned driver whose DRIVER_INFO
     * entries already map all their hardware IDs to the same exact OS range, then sends the rest
     * back with storage details so the agent can copy them. When nothing is left, it may link the
     * OSD and DC resources and then requests an agent uninstall instead of a copy.
     */
    public void sendMissingDriversToAgent(JSONObject driverDetails, Long clientID) throws Exception {
        try {
            JSONObject serverResponse = new JSONObject();
            JSONObject jsonToAgent = new JSONObject();
            JSONArray driverScanDetails = new JSONArray();
            // Filtering runs only with a configured share. Otherwise driverScanDetails stays the
            // empty array it was created as, and the flow ends with the uninstall request.
            if (OSDDriverLibrary.getInstance().isShareConfigured()) {
                if (!getInstance().getCurrentShareDO().isEmpty()) {
                    // Joins each hardware-to-OS mapping to its hardware ID string and target OS
                    // row. Only whether the result is empty is used below.
                    SelectQuery query = new SelectQueryImpl(Table.getTable("HardwareTargetOSMapping"));
                    query.addJoin(new Join("HardwareTargetOSMapping", "HardwareIDList", new String[] { "HARDWARE_ID" }, new String[] { "HARDWARE_ID_LIST_ID" }, QueryConstants.INNER_JOIN));
                    query.addJoin(new Join("HardwareTargetOSMapping", "TargetOSVersion", new String[] { "TARGET_OS_ID" }, new String[] { "TARGET_OS_VERSION_ID" }, QueryConstants.INNER_JOIN));
                    query.addSelectColumn(new Column("HardwareIDList", "HARDWARE_ID"));
                    query.addSelectColumn(new Column("TargetOSVersion", "*"));
                    Criteria hardwareIDCriteria;
                    Criteria OSCriteria;
                    Object object = driverDetails.get("DRIVER_SCAN_DETAILS");
                    // A JSON null for DRIVER_SCAN_DETAILS is treated as an empty list.
                    driverScanDetails = JSONObject.NULL.equals(object) ? new JSONArray() : (JSONArray) driverDetails.get("DRIVER_SCAN_DETAILS");
                    /*  Flag to check if all HardwareID's & + driver version are already found  */
                    boolean existsInDB = true;
                    for (int driverScanIndex = 0; driverScanIndex < driverScanDetails.length(); driverScanIndex++) {
                        // Each scanned driver holds a DRIVER_INFO array, and each entry of that
                        // array holds an OS range plus HARDWARE_ID_LIST.
                        JSONObject driverJSONObject = (JSONObject) driverScanDetails.get(driverScanIndex);
                        JSONArray driverInfo = (JSONArray) driverJSONObject.get("DRIVER_INFO");

                        for (int driverInfoIndex = 0; driverInfoIndex < driverInfo.length(); driverInfoIndex++) {
                            JSONObject jsonObject = (JSONObject) driverInfo.get(driverInfoIndex);
                            // The OS criteria are built once per DRIVER_INFO entry and reused for
                            // each of its hardware IDs.
                            OSCriteria = getCriteriaForOS(jsonObject);
                            // Reset for each DRIVER_INFO entry. Once an entry has an unknown
                            // hardware ID, both breaks leave it false, so the driver is kept for
                            // copying.
                            existsInDB = true;//Initialize
                            JSONArray hardwareIDList = jsonObject.getJSONArray("HARDWARE_ID_LIST");
                            
                            //Stop at the first hardware ID that is not yet in DB for this OS.
                            for (int hardwareIDIndex = 0; hardwareIDIndex < hardwareIDList.length(); hardwareIDIndex++) {
                                // Checks each hardware ID on its own against this entry's exact OS
                                // range. For example, with IDs [A, B], where A is already mapped
                                // and B is not, the check stops at B and the driver stays.
                                hardwareIDCriteria = new Criteria(Column.getColumn("HardwareIDList", "HARDWARE_ID"), (String)hardwareIDList.get(hardwareIDIndex), QueryConstants.EQUAL);
                                query.setCriteria(hardwareIDCriteria.and(OSCriteria));
                                if (OSDUtil.getInstance().getPersistence().get(query).isEmpty()) {
                                    existsInDB = false;
                                    break;
                                }
                            }
                            //If false means driver in the list doesn't exists
                            if(!existsInDB) {
                                break;
                            }
                        }
                        //Remove the driver from scanned driver list
                        if(existsInDB) {
                            // Removing shifts later drivers one place left. Stepping the index
                            // back keeps the next driver from being skipped by the loop's
                            // increment.
                            driverScanDetails.remove(driverScanIndex);
                            driverScanIndex--;
                        }                    
                    }                
                }
                // Reached when nothing remains to copy. If the report names the computer and
                // carries DRIVER_COLLECTION_TYPE 1 with a non-zero DC_RESOURCE_ID, the two
                // resources are linked with status 1, the value isDriverCollected checks for.
                if (driverScanDetails.length() == 0) {
                    long osdResourceID = -1;
                    if (driverDetails.has("COMPUTER_NAME") && driverDetails.has("COMPUTER_DOMAIN_NAME")) {
                        // Requires an OSDResource row for that name and domain; its ID is unboxed
                        // from the first row.
                        osdResourceID = (Long)OSDUtil.getInstance().getOSDResourceDO(driverDetails.getString("COMPUTER_NAME"), driverDetails.getString("COMPUTER_DOMAIN_NAME")).getFirstValue("OSDResource", "OSD_RESOURCE_ID");
                    }
                    // optString with a null default leaves these null when the keys are absent,
                    // which skips the mapping; a present but non-numeric value throws from
                    // parseInt.
                    String collectionType = driverDetails.optString("DRIVER_COLLECTION_TYPE", null);
                    String dcResourceID = driverDetails.optString("DC_RESOURCE_ID", null);
                    if (collectionType != null && Integer.parseInt(collectionType) == 1 && osdResourceID != -1 && dcResourceID != null && Integer.parseInt(dcResourceID) != 0) {
                        mapOSDAndDCResource(osdResourceID, Integer.parseInt(dcResourceID), 1);
                    }
                }
            }
            // The reply carries the filtered array in place of the original DRIVER_SCAN_DETAILS,
            // and every other top-level key of the report is copied below unchanged.
            jsonToAgent.put("DRIVER_SCAN_DETAILS", driverScanDetails);
            Iterator<String> keys = driverDetails.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!key.equals("DRIVER_SCAN_DETAILS")) {
                    jsonToAgent.put(key, driverDetails.get(key));
                }
            }
            // TIMESTAMP is required; it names the file written below, which
            // driverCopyStatusFromAgent later locates from the timestamp in the agent's copy
            // status.
            Long imageTimestamp = Long.valueOf(driverDetails.get("TIMESTAMP").toString());
            //If no scanned drivers are left the storage details will be send as empty Json Object
            if (driverScanDetails.length() != 0) {
                // Storage details point at the current library's OSDCommonDrivers folder, with the
                // credential value left as stored.
                jsonToAgent.put("STORAGE_DETAILS", getInstance().getStorageDetailsAsJSON().get("STORAGE_DETAILS"));
            } else {
                jsonToAgent.put("STORAGE_DETAILS", new JSONObject());
            }
            // The reply is wrapped under ServerDBResponse, the key driverCopyStatusFromAgent
            // unwraps when it reads the file back.
            serverResponse.put("ServerDBResponse", jsonToAgent);
            
            //IF the SHARE is configured save the driver details in a file use it later by DCAgent
            if (!jsonToAgent.get("STORAGE_DETAILS").toString().equals("{}")) {
                String folderPath = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "scannedDrivers";
                if(!new File(folderPath).exists()){
                    // Creates the scannedDrivers folder, and any missing parents, the first time
                    // it is needed.
                    new File(folderPath).mkdirs();
                }
                // One file per TIMESTAMP, for example <client data dir>/scannedDrivers/12345.json.
                // A later report with the same TIMESTAMP overwrites it.
                try (BufferedWriter bw = new BufferedWriter(new FileWriter(folderPath
                + File.separator
                + imageTimestamp + ".json"))){
                    bw.write(serverResponse.toString());
                    bw.close();
                } 
                catch (IOException e) {
                    // A write failure is only logged and the reply is still sent.
                    // driverCopyStatusFromAgent would then fail to open the file and only log
                    // that.
                    osdLogger.log(Level.WARNING, "Exception while writing driver details to file");
                }                
            }
            // An empty result ends the exchange with an uninstall request; otherwise the agent
            // receives the full serialized reply.
            if (driverScanDetails.length() == 0) {
                OSDAgentUtil.getInstance().sendUninstallAgentRequest(clientID);
            }
            else {
                OSDAgentUtil.getInstance().sendDataToAgent(clientID, serverResponse.toString());
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in sendMissingDriversToAgent() while processing Data sent from Agent :", ex);
            throw ex;
        }
    }
    
    /**
     * Builds an exact-match condition on nine TargetOSVersion columns from one DRIVER_INFO entry.
     * The *_FROM keys map to the base version columns and the *_TO keys to the LATEST_* columns.
     * Each value must be a JSON Integer, because any other type fails the cast.
     */
    public Criteria getCriteriaForOS(JSONObject osDetails) throws Exception {
        Criteria OSCriteria;
        OSCriteria = new Criteria(Column.getColumn("TargetOSVersion", "PROCESSOR_ARCHITECTURE"), (Integer)osDetails.get("PROCESSOR_ARCHITECTURE"), QueryConstants.EQUAL);
        OSCriteria = OSCriteria.and(Column.getColumn("TargetOSVersion", "MAJOR_VERSION"), (Integer)osDetails.get("MAJOR_VERSION_FROM"), QueryConstants.EQUAL);
        OSCriteria = OSCriteria.and(Column.getColumn("TargetOSVersion", "MINOR_VERSION"), (Integer)osDetails.get("MINOR_VERSION_FROM"), QueryConstants.EQUAL);
        OSCriteria = OSCriteria.and(Column.getColumn("TargetOSVersion", "BUILD_NUMBER"), (Integer)osDetails.get("BUILD_NUMBER_FROM"), QueryConstants.EQUAL);
        OSCriteria = OSCriteria.and(Column.getColumn("TargetOSVersion", "LATEST_MAJOR_VERSION"), (Integer)osDetails.get("MAJOR_VERSION_TO"), QueryConstants.EQUAL);
        OSCriteria = OSCriteria.and(Column.getColumn("TargetOSVersion", "LATEST_MINOR_VERSION"), (Integer)osDetails.get("MINOR_VERSION_TO"), QueryConstants.EQUAL);
        OSCriteria = OSCriteria.and(Column.getColumn("TargetOSVersion", "LATEST_BUILD_NUMBER"), (Integer)osDetails.get("BUILD_NUMBER_TO"), QueryConstants.EQUAL);
        OSCriteria = OSCriteria.and(Column.getColumn("TargetOSVersion", "PRODUCT_TYPE"), (Integer)osDetails.get("PRODUCT_TYPE"), QueryConstants.EQUAL);
        OSCriteria = OSCriteria.and(Column.getColumn("TargetOSVersion", "SUITE_MASK"), (Integer)osDetails.get("SUITE_MASK"), QueryConstants.EQUAL);
        return OSCriteria;
    }	

    /**
     * Stores a scan report. It first resolves the reporting computer's OSD resource when both name
     * keys are present. It then handles driver-collection bookkeeping and manufacturer details
     * when model details are supplied. Finally it writes the scan details against the given
     * repository or the current library, logging and rethrowing any failure.
     */
    public void updateDriversInDB(JSONObject driverDetails, Long driverRepositoryID, ArrayList<String> modelDetails) throws Exception {
        try {
            long currentLibraryID = OSDDriverLibrary.getInstance().getCurrentDriverLibraryID();
            long osdResourceID = -1;
            String computerName = null;
            String domainName = null;
            // Without both keys osdResourceID stays -1, which skips the DC link, the manufacturer
            // details and the CollectedINFDetails rows.
            if (driverDetails.has("COMPUTER_NAME") && driverDetails.has("COMPUTER_DOMAIN_NAME")) {
                computerName = driverDetails.getString("COMPUTER_NAME");
                domainName = driverDetails.getString("COMPUTER_DOMAIN_NAME");
                osdResourceID = (Long)OSDUtil.getInstance().getOSDResourceDO(computerName, domainName).getFirstValue("OSDResource", "OSD_RESOURCE_ID");
            }
            
            //If called from DC it will have the below two keys
			if (driverDetails.has("DRIVER_COLLECTION_TYPE") && modelDetails != null && Integer.parseInt(driverDetails.getString("DRIVER_COLLECTION_TYPE")) == 1) {				
                // With collection type 1 set, DC_RESOURCE_ID must be present, because getString
                // throws when the key is missing.
                String dcResourceID = driverDetails.getString("DC_RESOURCE_ID");
                // Index 1 of modelDetails is the model name, the order driverCopyStatusFromAgent
                // fills in. It is passed with the number of scanned drivers, so
                // DRIVER_SCAN_DETAILS must be an array here.
                OSDMETrackUtil.getInstance().invokeDriverCollectionMETrackListener(modelDetails.get(1), ((JSONArray) driverDetails.get("DRIVER_SCAN_DETAILS")).length());                
                // A dcResourceID of 0 is treated as no resource and leaves the relation untouched.
                if (osdResourceID != -1 && dcResourceID != null && Integer.parseInt(dcResourceID) != 0) {
                    mapOSDAndDCResource(osdResourceID, Integer.parseInt(dcResourceID), 1);
                }
            }            
            if (osdResourceID != -1 && modelDetails != null) {
                // Runs only with both a known computer and model details, so reports without model
                // details never update manufacturer details.
                OSDUtil.getInstance().populateManufacturerDetails(osdResourceID, modelDetails);
            }
            
            /*Scan details are stored only when they are present and a library or repository is available*/
            if (!JSONObject.NULL.equals(driverDetails.get("DRIVER_SCAN_DETAILS")) && (currentLibraryID != -1 || driverRepositoryID != null)) {                
                // Runs only when scan details are present and a target exists. A null
                // driverRepositoryID selects the current library, and driverCopyStatusFromAgent
                // always passes null.
                updateDriverScanDetailsInDB(driverDetails.getJSONArray("DRIVER_SCAN_DETAILS"),driverRepositoryID,modelDetails,currentLibraryID,osdResourceID);
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in updateDriversInDB() while processing Data sent from Agent :",ex);
            throw ex;
        }
    }

    /**
     * Walks the three-level scan structure (drivers, their DRIVER_INFO entries, and each entry's
     * hardware IDs) and resolves or inserts a row per level through addOrGetInfoInDB. Each
     * hardware ID ends in one HardwareTargetOSMapping row that ties together driver, OS range,
     * hardware ID, library or repository, path and driver manufacturer. When model details are
     * given, that row is also linked to the computer's manufacturer and model.
     */
    public void updateDriverScanDetailsInDB(JSONArray driverScanDetails,Long driverRepositoryID, ArrayList<String> modelDetails,long currentLibraryID,long osdResourceID) throws Exception, JSONException, DataAccessException {
        /*
        JSONArray driverDetilsArray[{},{},..]
        JSONObject driverJSONObject {}
        (JSONArray)driverJSONObject.get("DRIVER_INFO") [{},{},...]
        (JSONArray)driverJSONObject.get("HARDWARE_ID_LIST") [String,String,...]
        jsonObject i.e (JSONObject)driverInfo.get(driverInfoIndex) {}
        */		
        String sharePath = null;
        // sharePath is the storage location of the store that will own the new rows. It is
        // stripped from SOURCE_FOLDER below to form a relative path.
        if (driverRepositoryID != null) {
            sharePath = OSDShareRepository.getInstance().getStorageLocation(driverRepositoryID);
        } 
        else {
            sharePath = OSDShareRepository.getInstance().getStorageLocation(currentLibraryID);
        }
        for (int driverScanIndex = 0; driverScanIndex < driverScanDetails.length(); driverScanIndex++) {
            Long driverDetailsID;
            Hashtable<String, Object> driverDetailsHash = new Hashtable<String, Object> ();
            JSONObject driverJSONObject = (JSONObject) driverScanDetails.get(driverScanIndex);
            // These casts require the agent to send CLASS, VERSION, INF_FILENAME and DATE as JSON
            // strings.
            driverDetailsHash.put("DRIVER_CLASS", (String)driverJSONObject.get("CLASS"));
            driverDetailsHash.put("DRIVER_VERSION", (String)driverJSONObject.get("VERSION"));
            driverDetailsHash.put("DRIVER_INF_FILE_NAME", (String)driverJSONObject.get("INF_FILENAME"));
            driverDetailsHash.put("DRIVER_DATE", (String)driverJSONObject.get("DATE"));
            // DATE is parsed as MM/dd/yyyy into epoch milliseconds, and an empty date is stored as
            // -1. frameAndSendDriversToAgent compares this value with installed driver dates.
            driverDetailsHash.put("DRIVER_DATE_TIMESTAMP", convertDriverDateToTimestamp((String)driverJSONObject.get("DATE")));
            if (driverRepositoryID == null) {
                driverDetailsHash.put("DRIVER_REPOSITORY_TYPE", OSDConstants.STORAGE_TYPE_SHARE);
            /*Constant value for Share type*/
            } 
            else {
                driverDetailsHash.put("DRIVER_REPOSITORY_TYPE", OSDConstants.STORAGE_TYPE_DRIVER_REPOSITORY);
            /*Constant value for Drivers repository*/
            }
            driverDetailsHash.put("DRIVER_PROVIDER", driverJSONObject.get("PROVIDER_NAME"));
            // Drivers with identical attributes resolve to the same DRIVER_DETAILS_ID, so a driver
            // reported by many computers is stored once.
            driverDetailsID = (Long) getInstance().addOrGetInfoInDB("DriverLibraryDetails", driverDetailsHash).getFirstRow("DriverLibraryDetails").get("DRIVER_DETAILS_ID");
            // Records which computer reported the driver; this is skipped when the computer is
            // unknown (-1).
            if (osdResourceID != -1) {
                Hashtable<String, Object> resourceMappingHash = new Hashtable<String, Object> ();
                resourceMappingHash.put("OSD_RESOURCE_ID", osdResourceID);
                resourceMappingHash.put("DRIVER_DETAILS_ID", driverDetailsID);
                getInstance().addOrGetInfoInDB("CollectedINFDetails", resourceMappingHash);
            }
            JSONArray driverInfo = (JSONArray) driverJSONObject.get("DRIVER_INFO");

            for (int driverInfoIndex = 0; driverInfoIndex < driverInfo.length(); driverInfoIndex++) {
                JSONObject jsonObject = driverInfo.getJSONObject(driverInfoIndex);
                Long osDetailsID;
                Hashtable<String, Object> osDetailsHash = new Hashtable<String, Object> ();
                // These casts require each OS range value to be a JSON Integer, as in
                // getCriteriaForOS, whose column mapping this hash mirrors.
                osDetailsHash.put("PROCESSOR_ARCHITECTURE", (Integer)jsonObject.get("PROCESSOR_ARCHITECTURE"));
                osDetailsHash.put("MAJOR_VERSION", (Integer)jsonObject.get("MAJOR_VERSION_FROM"));
                osDetailsHash.put("MINOR_VERSION", (Integer)jsonObject.get("MINOR_VERSION_FROM"));
                osDetailsHash.put("BUILD_NUMBER", (Integer)jsonObject.get("BUILD_NUMBER_FROM"));
                osDetailsHash.put("LATEST_MAJOR_VERSION", (Integer)jsonObject.get("MAJOR_VERSION_TO"));
                osDetailsHash.put("LATEST_MINOR_VERSION", (Integer)jsonObject.get("MINOR_VERSION_TO"));
                osDetailsHash.put("LATEST_BUILD_NUMBER", (Integer)jsonObject.get("BUILD_NUMBER_TO"));
                osDetailsHash.put("PRODUCT_TYPE", (Integer)jsonObject.get("PRODUCT_TYPE"));
                osDetailsHash.put("SUITE_MASK", (Integer)jsonObject.get("SUITE_MASK"));
                // Identical OS ranges share one TargetOSVersion row.
                osDetailsID = (Long) getInstance().addOrGetInfoInDB("TargetOSVersion", osDetailsHash).getFirstRow("TargetOSVersion").get("TARGET_OS_VERSION_ID");
                JSONArray hardwareIDList = jsonObject.getJSONArray("HARDWARE_ID_LIST");
				
				
                for (int hardwareIDIndex = 0; hardwareIDIndex < hardwareIDList.length(); hardwareIDIndex++) {
                    Long hardwareListID;
                    Hashtable<String, Object> hardwareIDHash = new Hashtable<String, Object> ();
                    hardwareIDHash.put("HARDWARE_ID", hardwareIDList.get(hardwareIDIndex));
                    // Each hardware ID string maps to one HardwareIDList row, reused across
                    // drivers.
                    hardwareListID = (Long) getInstance().addOrGetInfoInDB("HardwareIDList", hardwareIDHash).getFirstRow("HardwareIDList").get("HARDWARE_ID_LIST_ID");
                    Hashtable<String, Object> hardwareOSMappingHash = new Hashtable<String, Object> ();
                    Long hardwareOSMappingID;
                    hardwareOSMappingHash.put("HARDWARE_ID", hardwareListID);
                    hardwareOSMappingHash.put("TARGET_OS_ID", osDetailsID);
                    hardwareOSMappingHash.put("DRIVER_DETAILS_ID", driverDetailsID);
                    // The owning store recorded in LIBRARY_ID matches the one that supplied
                    // sharePath above.
                    if (driverRepositoryID == null) {
                        hardwareOSMappingHash.put("LIBRARY_ID", currentLibraryID);
                    } 
                    else {
                        hardwareOSMappingHash.put("LIBRARY_ID", driverRepositoryID);
                    }
                    Hashtable<String, Object> pathIDHash = new Hashtable<String, Object> ();
                    if (modelDetails == null) {
                        // Without model details, the path is SOURCE_FOLDER with the first literal
                        // occurrence of the share path removed. For example,
                        // \\fs01\osd\Drivers\nic under share \\fs01\osd becomes \Drivers\nic,
                        // which the join logic in getDriverJSONObjectFromDO appends without adding
                        // another backslash.
                        pathIDHash.put("DRIVER_LIBRARY_PATH", driverJSONObject.get("SOURCE_FOLDER").toString().replaceFirst(Pattern.quote(sharePath.replaceAll(Pattern.quote("\\\\"), "\\\\\\\\")), ""));
                    } 
                    else {
                        // With model details, the drivers sit in the common folder, so only
                        // SOURCE_FOLDER's last backslash-separated segment is kept. For example,
                        // C:\tmp\nic_1 becomes OSDCommonDrivers, the server's File.separator, then
                        // nic_1.
                        pathIDHash.put("DRIVER_LIBRARY_PATH", "OSDCommonDrivers" + File.separator + driverJSONObject.get("SOURCE_FOLDER").toString().substring(driverJSONObject.get("SOURCE_FOLDER").toString().lastIndexOf('\\') + 1));
                    }
                    // The path ID is read through toString and Long.valueOf rather than a cast, so
                    // any numeric type returned for it works.
                    Long pathID = Long.valueOf((getInstance().addOrGetInfoInDB("DriverLibraryPath", pathIDHash).getFirstValue("DriverLibraryPath", "DRIVER_LIBRARY_PATH_ID").toString()));
                    hardwareOSMappingHash.put("DRIVER_PATH", pathID);
                    Hashtable<String, Object> manufacturerIDHash = new Hashtable<String, Object> ();
                    // MANUFACTURER here is the driver's manufacturer from the DRIVER_INFO entry,
                    // not the computer's.
                    manufacturerIDHash.put("MANUFACTURER_NAME", jsonObject.get("MANUFACTURER"));
                    Long manufacturerID = (Long)getInstance().addOrGetInfoInDB("Manufacturer",manufacturerIDHash).getFirstRow("Manufacturer").get("MANUFACTURER_ID");
                    hardwareOSMappingHash.put("MANUFACTURER_ID", manufacturerID);
                    // The mapping row is matched on all its columns, so a repeat report updates
                    // the existing row with IS_DRIVER_AVAILABLE true instead of adding a
                    // duplicate.
                    hardwareOSMappingID = (Long) getInstance().addOrGetInfoInDB("HardwareTargetOSMapping", hardwareOSMappingHash).getFirstRow("HardwareTargetOSMapping").get("HW_TARGET_OS_MAPPING_ID");
                    // Links the mapping to the reporting computer's manufacturer (index 0) and
                    // model (index 1), reusing manufacturerIDHash for this second lookup.
                    if (modelDetails != null) {
                        manufacturerIDHash = new Hashtable<String, Object>();
                        manufacturerIDHash.put("MANUFACTURER_NAME", modelDetails.get(0));
                        manufacturerID = (Long) getInstance().addOrGetInfoInDB("Manufacturer",manufacturerIDHash).getFirstRow("Manufacturer").get("MANUFACTURER_ID");

                        Hashtable<String, Object> modelIDHash = new Hashtable<String, Object>();
                        modelIDHash.put("MODEL_NAME", modelDetails.get(1));
                        Long modelID = (Long) getInstance().addOrGetInfoInDB("Model",modelIDHash).getFirstRow("Model").get("MODEL_ID");

                        Hashtable<String, Object> modelMappingIDHash = new Hashtable<String, Object>();
                        modelMappingIDHash.put("MANUFACTURER_ID", manufacturerID);
                        modelMappingIDHash.put("MODEL_ID", modelID);
                        modelMappingIDHash.put("HW_TARGET_OS_MAPPING_ID", hardwareOSMappingID);
                        getInstance().addOrGetInfoInDB("DriverModelMapping",modelMappingIDHash);
                    }
                }            
            }
        }

    }

    /**
     * Converts each element with toString, so numbers become their text and JSON null becomes the
     * text null. An empty array gives an empty String array.
     */
    public String[] jsonArrayToArray(JSONArray jsonArray) throws Exception {
        String[] returnArray = new String[jsonArray.length()];

        for (int jsonArrayIndex = 0; jsonArrayIndex < jsonArray.length(); jsonArrayIndex++) {
            returnArray[jsonArrayIndex] = jsonArray.get(jsonArrayIndex).toString();
        }
        return returnArray;
    }

    /**
     * Answers an agent's device list during deployment. With a configured, non-empty current
     * share, it finds the deployment's branch office and either hands off to remote-office
     * replication or matches drivers locally. Without a share, it replies with an empty Drivers
     * list so the agent still gets an answer.
     */
    public void sendDriversListToAgent(JSONObject driverDetails, Long clientID) throws Exception {
        try {
            JSONObject machineSettings = (JSONObject)driverDetails.get("OperatingSystemDetails");
            JSONArray driverList = (JSONArray)driverDetails.get("DRIVER_LIST");
            // PRE_INSTALLED_DRIVER_LIST is optional, and an empty array is used when the key is
            // missing.
            JSONArray installedDriverList = (driverDetails.has("PRE_INSTALLED_DRIVER_LIST") && driverDetails.getString("PRE_INSTALLED_DRIVER_LIST") != "null") ? (JSONArray)driverDetails.get("PRE_INSTALLED_DRIVER_LIST") : new JSONArray();
            if (OSDDriverLibrary.getInstance().isShareConfigured() && (!getInstance().getCurrentShareDO().isEmpty())) {
                String macAddress = driverDetails.get("MAC_ADDRESS").toString();
                Long macAddressId = OSDUtil.getInstance().getMACAddressID(macAddress);
                Long timeStamp = driverDetails.getLong("TIMESTAMP");
                // Passes the report TIMESTAMP as the second argument, which getBranchOfficeId
                // forwards to the deployment lookup.
                Long branchOfficeId = getBranchOfficeId(macAddressId, timeStamp);
                // Branch office -1 (no affinity) and 1 are both served from the local catalogue;
                // any other ID goes to remote-office replication with the same inputs.
                if (branchOfficeId != -1 && branchOfficeId != 1) {
                    OSDDriverRemoteRepositoryUtil.getInstance().processRemoteOfficeDriverReplication(machineSettings, driverList, installedDriverList, branchOfficeId, clientID, macAddressId, timeStamp);
                } 
                else {
                    // A null remote office ID means frameAndSendDriversToAgent applies no
                    // branch-office filter.
                    frameAndSendDriversToAgent(machineSettings, driverList, installedDriverList, clientID, null);
                }
            } 
            else {
                JSONArray drivers = new JSONArray();
                // Sends {DriverSettings: {Drivers: []}}, the same shape as a normal reply with no
                // drivers.
                sendDataToAgent(clientID, drivers);
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in sendDriversListToAgent() while processing Data sent from Agent :",ex);
            throw ex;
        }
    }

    private Long getBranchOfficeId(Long macAddressId, Long clientID) throws Exception {
                  /*Returns Branch office id and check if affinity is configured-- If affinity is not configured for the deployment machine, returns -1 
                    and if configured returns 1 or the particular remote-office's id*/
        Long deploymentId = -1L;
        // Receives the report timestamp in the parameter named clientID and forwards it with a
        // deployment ID of -1.
        DataObject deploymentDo = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(macAddressId, clientID, deploymentId);
        // A deployment with no DeploymentToBranchOfficeRel rows, or no deployment at all, yields
        // -1.
        if (!deploymentDo.isEmpty() && deploymentDo.containsTable("DeploymentToBranchOfficeRel")) {
            return (Long)deploymentDo.getFirstRow("DeploymentToBranchOfficeRel").get("BRANCH_OFFICE_ID");
        } else {
            return -1L;
        }
    }

    /**
     * Wraps the driver array as {DriverSettings: {Drivers: [...]}} and sends its text form to the
     * client.
     */
    private void sendDataToAgent(Long clientID, JSONArray drivers) throws JSONException, Exception {
        JSONObject replyToAgent = new JSONObject();
        JSONObject driverSettings = new JSONObject();
        driverSettings.put("Drivers", drivers);
        replyToAgent.put("DriverSettings", driverSettings);
        OSDAgentUtil.getInstance().sendDataToAgent(clientID, replyToAgent.toString());
    }

    
    public void frameAndSendDriversToAgent(JSONObject machineSettings, JSONArray driverList, JSONArray installedDriverList, Long clientID, Long remoteOfficeId) throws Exception {
        /*Looks up the drivers matching the given hardware IDs (or compatible IDs) and target OS,
          optionally limited to a remote office, and sends their storage details to the agent*/
        JSONArray drivers = new JSONArray();
        Criteria OSCriteria = null;

        // The OS criteria depend only on machineSettings, so they are built once and combined with
        // each device's ID list below.
        OSCriteria = getCriteriaFromMachineSettings(machineSettings);
        
        SelectQuery query = new SelectQueryImpl(Table.getTable("HardwareTargetOSMapping"));
        // Inner joins require each mapping to have a hardware ID, an OS row, driver details, a
        // path, a share repository and a ShareRepoToBranchOfficeRel row; mappings missing any of
        // these never match, even without a remote-office filter.
        query.addJoin(new Join("HardwareTargetOSMapping", "HardwareIDList", new String[] { "HARDWARE_ID" }, new String[] { "HARDWARE_ID_LIST_ID" }, QueryConstants.INNER_JOIN));
        query.addJoin(new Join("HardwareTargetOSMapping", "TargetOSVersion", new String[] { "TARGET_OS_ID" }, new String[] { "TARGET_OS_VERSION_ID" }, QueryConstants.INNER_JOIN));
        query.addJoin(new Join("HardwareTargetOSMapping", "DriverLibraryDetails", new String[] { "DRIVER_DETAILS_ID" }, new String[] { "DRIVER_DETAILS_ID" }, QueryConstants.INNER_JOIN));
        query.addJoin(new Join("HardwareTargetOSMapping", "DriverLibraryPath", new String[] { "DRIVER_PATH" }, new String[] { "DRIVER_LIBRARY_PATH_ID" }, QueryConstants.INNER_JOIN));
        query.addJoin(new Join("HardwareTargetOSMapping", "ShareRepository", new String[] { "LIBRARY_ID" }, new String[] { "SHARE_REPOSITORY_ID" }, QueryConstants.INNER_JOIN));
        query.addJoin(new Join("ShareRepository", "ShareRepoToBranchOfficeRel", new String[] { "SHARE_REPOSITORY_ID" }, new String[] { "SHARE_REPOSITORY_ID" }, QueryConstants.INNER_JOIN));
     
        query.addSelectColumn(new Column("DriverLibraryPath", "DRIVER_LIBRARY_PATH"));
        query.addSelectColumn(new Column("DriverLibraryDetails", "DRIVER_DETAILS_ID"));
        // Selects the maximum driver date alongside the plain date column, which is also grouped
        // on below.
        query.addSelectColumn(Column.getColumn("DriverLibraryDetails", "DRIVER_DATE_TIMESTAMP").maximum());
        query.addSelectColumn(Column.getColumn("DriverLibraryDetails", "DRIVER_DATE_TIMESTAMP"));
        query.addSelectColumn(new Column("TargetOSVersion", "*"));
        query.addSelectColumn(new Column("HardwareIDList", "*"));
        query.addSelectColumn(new Column("HardwareTargetOSMapping", "LIBRARY_ID"));
        query.addSelectColumn(new Column("HardwareTargetOSMapping", "DRIVER_PATH"));
        query.addSelectColumn(Column.getColumn("HardwareTargetOSMapping", "HW_TARGET_OS_MAPPING_ID"));
        query.addSelectColumn(Column.getColumn("DriverLibraryPath", "*"));
        query.addSelectColumn(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"));
        query.addSelectColumn(Column.getColumn("ShareRepository", "STORAGE_LOCATION"));
        
        // Groups on the path, driver, OS, hardware ID, mapping and share columns selected above,
        // plus DRIVER_PROVIDER.
        List groupByList = new ArrayList();
        groupByList.add(new Column("DriverLibraryDetails", "DRIVER_PROVIDER"));
        groupByList.add(new Column("DriverLibraryPath", "DRIVER_LIBRARY_PATH"));
        groupByList.add(new Column("DriverLibraryDetails", "DRIVER_DETAILS_ID"));
        groupByList.add(new Column("TargetOSVersion", "TARGET_OS_VERSION_ID"));
        groupByList.add(new Column("TargetOSVersion", "PROCESSOR_ARCHITECTURE"));
        groupByList.add(new Column("TargetOSVersion", "PRODUCT_TYPE"));
        groupByList.add(new Column("TargetOSVersion", "SUITE_MASK"));
        groupByList.add(new Column("TargetOSVersion", "LATEST_BUILD_NUMBER"));
        groupByList.add(new Column("TargetOSVersion", "LATEST_MAJOR_VERSION"));
        groupByList.add(new Column("TargetOSVersion", "LATEST_MINOR_VERSION"));
        groupByList.add(new Column("TargetOSVersion", "MAJOR_VERSION"));
        groupByList.add(new Column("TargetOSVersion", "MINOR_VERSION"));
        groupByList.add(new Column("TargetOSVersion", "BUILD_NUMBER"));
        groupByList.add(new Column("HardwareIDList", "HARDWARE_ID_LIST_ID"));
        groupByList.add(new Column("HardwareIDList", "HARDWARE_ID"));
        groupByList.add(new Column("HardwareTargetOSMapping", "LIBRARY_ID"));
        groupByList.add(new Column("HardwareTargetOSMapping", "DRIVER_PATH"));
        groupByList.add(Column.getColumn("HardwareTargetOSMapping", "HW_TARGET_OS_MAPPING_ID"));
        groupByList.add(Column.getColumn("DriverLibraryPath", "DRIVER_LIBRARY_PATH_ID"));
        groupByList.add(Column.getColumn("DriverLibraryPath", "DRIVER_LIBRARY_PATH"));
        groupByList.add(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"));
        groupByList.add(Column.getColumn("ShareRepository", "STORAGE_LOCATION"));
        groupByList.add(Column.getColumn("DriverLibraryDetails", "DRIVER_DATE_TIMESTAMP"));

        GroupByClause groupByClause = new GroupByClause(groupByList);
        query.setGroupByClause(groupByClause);
        Criteria filter = null;
        // With a remote office given, only drivers on shares related to that branch office are
        // considered.
        if (remoteOfficeId != null) {
            filter = new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeId, QueryConstants.EQUAL);
        }
        // For each device the hardware IDs are tried first. Compatible IDs are queried only when
        // the hardware ID list is JSON null or matches nothing, and a device with neither list
        // adds nothing.
        for (int driverListIndex = 0; driverListIndex < driverList.length(); driverListIndex++) {
            JSONObject driverObject = (JSONObject) driverList.get(driverListIndex);
            Object hardwareIDList = driverObject.get("HARDWARE_ID_LIST");
            Object compatibleIDList = driverObject.get("COMPATIBLE_ID_LIST");
            DataObject hardwareListDO = null;
            if (!JSONObject.NULL.equals(hardwareIDList)) {
                // The same query object is reused, so each call replaces the criteria set by the
                // previous device.
                setCriteriaForHardwareIdFetch(OSCriteria, query, filter, hardwareIDList);
                hardwareListDO = OSDUtil.getInstance().getPersistence().get(query);
            }
             /*
             ** Check For Compatible Id List
             */
            if (hardwareListDO == null || hardwareListDO.isEmpty()) {

                if (!JSONObject.NULL.equals(compatibleIDList)) {
                    setCriteriaForHardwareIdFetch(OSCriteria, query, filter, compatibleIDList);
                    DataObject compatibleListDO = OSDUtil.getInstance().getPersistence().get(query);
                    // Matches from compatible IDs are appended under the same three-path limit as
                    // hardware ID matches.
                    drivers = addOrUpdateDrivers(drivers, compatibleListDO);
                }
            } else {
                drivers = addOrUpdateDrivers(drivers, hardwareListDO);
            }

        }

        /*
        * Pre Installed Driver List
        * */
        for (int installedDriverListIndex = 0; installedDriverListIndex < installedDriverList.length(); installedDriverListIndex++) {
            // Installed drivers are matched like the device list, but only newer stored drivers
            // qualify.
            JSONObject driverObject = (JSONObject) installedDriverList.get(installedDriverListIndex);
            Object hardwareIDList = driverObject.get("HARDWARE_ID_LIST");
            Object compatibleIDList = driverObject.get("COMPATIBLE_ID_LIST");
            String driverDate = (String) driverObject.get("DRIVER_DATE");
            // The installed date is parsed to epoch milliseconds T, and only rows with
            // DRIVER_DATE_TIMESTAMP strictly greater than T match. An empty date gives T = -1, so
            // any stored date of zero or later passes.
            Long driverTimestamp = convertDriverDateToTimestamp(driverDate);

            if (!JSONObject.NULL.equals(hardwareIDList)) {
                setCriteriaForHardwareIdFetch(OSCriteria, query, filter, hardwareIDList);
                // The date condition is ANDed onto the criteria that setCriteriaForHardwareIdFetch
                // just set.
                query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_DATE_TIMESTAMP"), driverTimestamp, QueryConstants.GREATER_THAN)));
            }
            DataObject hardwareListDO = OSDUtil.getInstance().getPersistence().get(query);
             /*
             ** Check For Compatible Id List
             */
            if (hardwareListDO.isEmpty()) {
                if (!JSONObject.NULL.equals(compatibleIDList)) {
                    setCriteriaForHardwareIdFetch(OSCriteria, query, filter, compatibleIDList);
                    query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_DATE_TIMESTAMP"), driverTimestamp, QueryConstants.GREATER_THAN)));
                }
                DataObject compatibleListDO = OSDUtil.getInstance().getPersistence().get(query);
                drivers = addOrUpdateDrivers(drivers, compatibleListDO);
            } else {
                drivers = addOrUpdateDrivers(drivers, hardwareListDO);
            }

        }

        // Sends the whole accumulated list, possibly empty, in one reply.
        sendDataToAgent(clientID, drivers);
    }

    /**
     * Appends up to three entries per lookup result, one per DriverLibraryPath row, and returns
     * the same array it was given. Each entry carries the share's storage details with
     * SAVE_LOCATION built as in getDriverJSONObjectFromDO. Errors are logged and the array is
     * returned with whatever was appended before the failure.
     */
    private JSONArray addOrUpdateDrivers(JSONArray drivers, DataObject driverObject) {
        try {
            int counter = 0;
            if (!driverObject.isEmpty()) {

                // Only the first hardware ID row is read, so every entry from this result carries
                // the same HARDWARE_ID.
                String hardwareID = (String) driverObject.getFirstValue("HardwareIDList", "HARDWARE_ID").toString();
                Iterator<Row> iterator = driverObject.getRows("DriverLibraryPath");
                /*Get 3 paths of drivers for every hardware id list*/
                while (iterator.hasNext() && counter < 3) {
                    JSONObject jsonObject = new JSONObject();
                    // The share ID also comes from the first row, so every path is joined to that
                    // one share's location.
                    Long shareID = Long.valueOf((driverObject.getFirstValue("ShareRepository", "SHARE_REPOSITORY_ID").toString()));
                    // Storage details are fetched again for each path, with the credential value
                    // left as stored.
                    JSONObject storageDetails = getInstance().getStorageDetailsAsJSON(shareID, true);

                    String libraryPath = iterator.next().get("DRIVER_LIBRARY_PATH").toString();
                    String storageLocation = OSDShareRepository.getInstance().getStorageLocation(shareID);
                    osdLogger.log(Level.INFO, "library path:"+ libraryPath );
                    jsonObject.put("STORAGE_DETAILS", storageDetails);

                    if (!storageLocation.endsWith("\\") && !libraryPath.startsWith("\\")) {
                        storageLocation = storageLocation + "\\";
                    }

                    ((JSONObject) jsonObject.get("STORAGE_DETAILS")).put("SAVE_LOCATION", storageLocation + libraryPath);
                    ((JSONObject) jsonObject.get("STORAGE_DETAILS")).put("HARDWARE_ID", hardwareID);
                    drivers.put(jsonObject);
                    counter++;
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Exception in addOrUpdateDrivers:", e);
        }
        return drivers;
    }

    /**
     * Sets HARDWARE_ID IN (the list) AND the OS criteria on the query, preceded by the
     * branch-office filter when one is given. The list object must be a JSONArray, or the cast
     * throws.
     */
    private void setCriteriaForHardwareIdFetch(Criteria OSCriteria, SelectQuery query, Criteria filter, Object hardwareIDList) throws Exception {
        Criteria hardwareIDCriteria;
        hardwareIDCriteria = new Criteria(Column.getColumn("HardwareIDList", "HARDWARE_ID"), getInstance().jsonArrayToArray((JSONArray) hardwareIDList), QueryConstants.IN).and(OSCriteria);
        if (filter == null) {
            query.setCriteria(hardwareIDCriteria);
        } else {
            query.setCriteria(filter.and(hardwareIDCriteria));
        }
    }

    /**
     * Parses MM/dd/yyyy in the server's default time zone into epoch milliseconds, and returns -1
     * for null or empty input. SimpleDateFormat is lenient by default, so an out-of-range part
     * such as month 13 rolls over instead of failing, while text not matching the pattern throws
     * ParseException.
     */
    public long convertDriverDateToTimestamp(String driverDate) throws Exception {
        if (null != driverDate && !"".equals(driverDate)) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy");
            Date date = simpleDateFormat.parse(driverDate);
            return date.getTime();
        } else {
            return -1;
        }
    }

    /**
     * Builds the OS match for a deployment target. The driver's architecture must be in an allowed
     * set, and its PRODUCT_TYPE and SUITE_MASK must equal the machine's or be zero. The machine's
     * version must also lie within the driver's range. For example, a machine at 10.0 build 19045
     * matches a driver for 6.1.7600 to 10.0.99999, because 6 < 10 and 99999 > 19045.
     */
    public Criteria getCriteriaFromMachineSettings(JSONObject osDetails) throws Exception {
        int majorVersion = Integer.parseInt(osDetails.get("MAJOR_VERSION").toString());
        int minorVersion = Integer.parseInt(osDetails.get("MINOR_VERSION").toString());
        int suiteMask = Integer.parseInt(osDetails.get("SUITE_MASK").toString());
        int productType = Integer.parseInt(osDetails.get("PRODUCT_TYPE").toString());
        int buildNumber = Integer.parseInt(osDetails.get("BUILD_NUMBER").toString());
        Criteria OSCriteria = null;
        // On a 64-bit OS, the allowed set is three fixed values plus the machine's own
        // PROCESSOR_ARCHITECTURE. Otherwise it is a different fixed set of three, and the
        // machine's own value is not read.
        if (Integer.parseInt(osDetails.get("OS_ARCHITECTURE").toString()) == OSDConstants.OS_ARCHITECTURE_64) {
            OSCriteria = new Criteria(Column.getColumn("TargetOSVersion", "PROCESSOR_ARCHITECTURE"), new Integer[] { 16, 9, 6,
                Integer.parseInt(osDetails.get("PROCESSOR_ARCHITECTURE").toString()) }, QueryConstants.IN);
        } else {
            OSCriteria = new Criteria(Column.getColumn("TargetOSVersion", "PROCESSOR_ARCHITECTURE"), new Integer[] { 16, 32,
                5 }, QueryConstants.IN);
        }

        Criteria productTypeCriteria = new Criteria(Column.getColumn("TargetOSVersion", "PRODUCT_TYPE"), productType, QueryConstants.EQUAL);
        // A stored PRODUCT_TYPE of zero matches every machine.
        productTypeCriteria = productTypeCriteria.or(Column.getColumn("TargetOSVersion", "PRODUCT_TYPE"), OSDConstants.CONSTANT_ZERO, QueryConstants.EQUAL);

        Criteria suiteMaskCriteria = new Criteria(Column.getColumn("TargetOSVersion", "SUITE_MASK"), suiteMask, QueryConstants.EQUAL);
        // A stored SUITE_MASK of zero matches every machine.
        suiteMaskCriteria = suiteMaskCriteria.or(Column.getColumn("TargetOSVersion", "SUITE_MASK"), OSDConstants.CONSTANT_ZERO, QueryConstants.EQUAL);

        // A lower bound of 0.0.0 means the driver has no minimum version.
        Criteria buildzeroCheck = new Criteria(Column.getColumn("TargetOSVersion", "BUILD_NUMBER"), OSDConstants.CONSTANT_ZERO, QueryConstants.EQUAL);
        buildzeroCheck = buildzeroCheck.and(Column.getColumn("TargetOSVersion", "MAJOR_VERSION"), OSDConstants.CONSTANT_ZERO, QueryConstants.EQUAL);
        buildzeroCheck = buildzeroCheck.and(Column.getColumn("TargetOSVersion", "MINOR_VERSION"), OSDConstants.CONSTANT_ZERO, QueryConstants.EQUAL);

        // Otherwise the driver's lower bound must not exceed the machine version. Same major and
        // minor need build at or below the machine's, same major needs a lower minor, or the major
        // must be lower.
        Criteria buildNumberCriteria = new Criteria(Column.getColumn("TargetOSVersion", "MAJOR_VERSION"), majorVersion, QueryConstants.EQUAL);
        buildNumberCriteria = buildNumberCriteria.and(Column.getColumn("TargetOSVersion", "MINOR_VERSION"), minorVersion, QueryConstants.EQUAL);
        buildNumberCriteria = buildNumberCriteria.and(Column.getColumn("TargetOSVersion", "BUILD_NUMBER"), buildNumber, QueryConstants.LESS_EQUAL);

        Criteria minorVersionCriteria = new Criteria(Column.getColumn("TargetOSVersion", "MAJOR_VERSION"), majorVersion, QueryConstants.EQUAL);
        minorVersionCriteria = minorVersionCriteria.and(Column.getColumn("TargetOSVersion", "MINOR_VERSION"), minorVersion, QueryConstants.LESS_THAN);

        Criteria majorVersionCriteria = new Criteria(Column.getColumn("TargetOSVersion", "MAJOR_VERSION"), majorVersion, QueryConstants.LESS_THAN);

        Criteria criteria = buildzeroCheck.or(buildNumberCriteria).or(minorVersionCriteria).or(majorVersionCriteria);

        // An upper bound of 0.0.0 means the driver has no maximum version.
        Criteria latestBuildZeroCheck = new Criteria(Column.getColumn("TargetOSVersion", "LATEST_BUILD_NUMBER"), OSDConstants.CONSTANT_ZERO, QueryConstants.EQUAL);
        latestBuildZeroCheck = latestBuildZeroCheck.and(Column.getColumn("TargetOSVersion", "LATEST_MAJOR_VERSION"), OSDConstants.CONSTANT_ZERO, QueryConstants.EQUAL);
        latestBuildZeroCheck = latestBuildZeroCheck.and(Column.getColumn("TargetOSVersion", "LATEST_MINOR_VERSION"), OSDConstants.CONSTANT_ZERO, QueryConstants.EQUAL);

        // Otherwise the upper bound must lie strictly above the machine version. An upper bound
        // equal to the machine version fails, because the build test uses GREATER_THAN.
        Criteria latestBuildNumberCriteria = new Criteria(Column.getColumn("TargetOSVersion", "LATEST_MAJOR_VERSION"), majorVersion, QueryConstants.EQUAL);
        latestBuildNumberCriteria = latestBuildNumberCriteria.and(Column.getColumn("TargetOSVersion", "LATEST_MINOR_VERSION"), minorVersion, QueryConstants.EQUAL);
        latestBuildNumberCriteria = latestBuildNumberCriteria.and(Column.getColumn("TargetOSVersion", "LATEST_BUILD_NUMBER"), buildNumber, QueryConstants.GREATER_THAN);

        Criteria latestMinorVersionCriteria = new Criteria(Column.getColumn("TargetOSVersion", "LATEST_MAJOR_VERSION"), majorVersion, QueryConstants.EQUAL);
        latestMinorVersionCriteria = latestMinorVersionCriteria.and(Column.getColumn("TargetOSVersion", "LATEST_MINOR_VERSION"), minorVersion, QueryConstants.GREATER_THAN);

        Criteria latestMajorVersionCriteria = new Criteria(Column.getColumn("TargetOSVersion", "LATEST_MAJOR_VERSION"), majorVersion, QueryConstants.GREATER_THAN);

        Criteria latestCriteria = latestBuildZeroCheck.or(latestBuildNumberCriteria).or(latestMinorVersionCriteria).or(latestMajorVersionCriteria);
        // Both the lower-bound and upper-bound conditions must hold.
        Criteria buildFinal = criteria.and(latestCriteria);

        OSCriteria = OSCriteria.and(buildFinal);
        OSCriteria = OSCriteria.and(productTypeCriteria);

        OSCriteria = OSCriteria.and(suiteMaskCriteria);
        return OSCriteria;
    }

    /**
     * Looks up rows of the table whose columns equal every entry in the hash. With none, it
     * inserts a new row and returns the persisted result; otherwise it returns the existing rows.
     * HardwareTargetOSMapping rows also get DRIVER_CREATED_TIME on insert, or IS_DRIVER_AVAILABLE
     * set to true on repeat, and the hash is modified in place for that table. After a logged
     * DataAccessException it returns null.
     */
    public DataObject addOrGetInfoInDB(String serverInfoTableName, Hashtable<String, Object> serverInfoHash) {
        try {

            Row serverInfoRow = new Row(serverInfoTableName);
            // Every hash entry becomes a match condition, so the hash must hold only the columns
            // that identify the row.
            serverInfoRow.setAll(serverInfoHash);
            DataObject serverInfoObject = OSDUtil.getInstance().getPersistence().get(serverInfoTableName, serverInfoRow);
            if (serverInfoObject.isEmpty()) {
                if (serverInfoTableName.equalsIgnoreCase("HardwareTargetOSMapping")) {
                    // The creation time is added after the lookup, so it is stored but never takes
                    // part in matching.
                    serverInfoHash.put("DRIVER_CREATED_TIME", System.currentTimeMillis());
                    serverInfoRow.setAll(serverInfoHash);
                }
                serverInfoObject.addRow(serverInfoRow);
                return OSDUtil.getInstance().getPersistence().add(serverInfoObject);
            } else {
                /*If the row exists in HW and Driver details mapping, the driver is marked as available*/
                if (serverInfoTableName.equalsIgnoreCase("HardwareTargetOSMapping") && !serverInfoObject.isEmpty()) {
                    // The availability flag is also added after the lookup, so matching used only
                    // the identifying columns.
                    serverInfoHash.put("IS_DRIVER_AVAILABLE", true);
                    serverInfoRow.setAll(serverInfoHash);
                    serverInfoObject.updateRow(serverInfoRow);
                    return OSDUtil.getInstance().getPersistence().update(serverInfoObject);
                }
                return serverInfoObject;
            }
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception in addOrGetInfoInDB() : ", e);
        }
        return null;
    }

    public void driverCopyStatusFromAgent(Hashtable<String, Object> copyStatus, Long clientID) {
        // TASK_STATUS is parsed before the try, so a missing or non-numeric status throws to the
        // caller without sending the uninstall request.
        int statusCode = Integer.parseInt(copyStatus.get("TASK_STATUS").toString());
        try {
            if (statusCode == 4) {
                /*Status Code 4 is successful completion*/
                ArrayList<String> modelDetails = new ArrayList<String> ();
                modelDetails.add(0, copyStatus.get("MANUFACTURER_NAME").toString());
                modelDetails.add(1, copyStatus.get("MODEL_NAME").toString());
                // The timestamp is trimmed so surrounding whitespace does not break the parse or
                // the file name.
                Long imageTimestamp = Long.valueOf(copyStatus.get("TIMESTAMP").toString().trim());
                // Rebuilds the same path sendMissingDriversToAgent wrote to for this TIMESTAMP.
                String filePath = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "scannedDrivers" + File.separator + imageTimestamp + ".json";
                File scannedFile = new File(filePath);
                Scanner scanner = new Scanner(scannedFile);
                // The \A delimiter makes next() return the whole file as one token. An empty file
                // throws NoSuchElementException, which the general catch below logs.
                String fileContents = scanner.useDelimiter("\\A").next();
                JSONObject driverDetailsJSON = (JSONObject)JSONCreator.getInstance().getJson(fileContents);
                scanner.close();
                // A null repository ID stores the rows against the current library, and non-null
                // model details select the common-drivers path form.
                getInstance().updateDriversInDB((JSONObject)driverDetailsJSON.get("ServerDBResponse"), null, modelDetails);
                // The file is deleted only after the rows are stored; if storing throws, the file
                // remains on disk.
                scannedFile.delete();

                long driverLibraryID = OSDDriverLibrary.getInstance().getCurrentDriverLibraryID();
                // Stamps the current library with the time this copy was processed.
                UpdateQuery scannedTimeUpdate = new UpdateQueryImpl("ShareRepository");
                scannedTimeUpdate.setUpdateColumn("LAST_SCANNED_TIME", System.currentTimeMillis());
                scannedTimeUpdate.setCriteria(new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), driverLibraryID, QueryConstants.EQUAL));
                OSDUtil.getInstance().getPersistence().update(scannedTimeUpdate);
                
                // Reports the library's distinct driver count taken after this update.
                OSDMETrackUtil.getInstance().invokeDriverRepositoryMETrackListener(false, true, driverLibraryID, getInstance().getDriverCount(driverLibraryID));
            }
        } catch (SyMException ex) {
            osdLogger.log(Level.WARNING, "SyMException occurred during scan ", ex);
            osdLogger.log(Level.INFO, "Error Code captured in exception is {0} with remarks {1} : ", new Object[] { ex.getErrorCode(), ex.getMessage() });
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in driverCopyStatusFromAgent() : ", ex);
        } finally {
            // Runs once the status is parsed, whether or not the processing succeeded and for
            // every status, so the agent is asked to uninstall in each of those cases.
            OSDAgentUtil.getInstance().sendUninstallAgentRequest(clientID);
        }
    }

    /**
     * Runs the caller's query with DISTINCT forced on, which changes the passed query, and
     * collects the non-null Manufacturer.MANUFACTURER_NAME values. The query must select that
     * column. On failure it logs and returns null rather than an empty set.
     */
    public Set<String> getManufacturerList(SelectQuery query)  throws Exception{
        Connection conn = null;
        DataSet dataSet = null;
        try {
            Set<String> manufacturerList = new HashSet<String>();
            RelationalAPI relApi = RelationalAPI.getInstance();
            conn = relApi.getConnection();
            query.setDistinct(true);
            dataSet = relApi.executeQuery(query, conn);
            while (dataSet.next()) {
                Object manufacturerNameObject = dataSet.getValue("Manufacturer.MANUFACTURER_NAME");
                // wasNull reports on the value just read by getValue, so null names are skipped.
                if (!dataSet.wasNull()) {
                    String manufacturerName = manufacturerNameObject.toString();
                    manufacturerList.add(manufacturerName);
                }
            }
            return manufacturerList;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception caught in getManufacturerList() "+e);
        } finally {
            if (conn != null) {
                conn.close();
            }
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return null;
    }
    
    /**
     * Same pattern as getManufacturerList, collecting non-null Model.MODEL_NAME values, forcing
     * DISTINCT on the caller's query, and returning null after a logged failure.
     */
    public Set<String> getModelList(SelectQuery query) throws Exception {
        Connection conn = null;
        DataSet dataSet = null;
        try {
            Set<String> modelList = new HashSet<String>();
            RelationalAPI relApi = RelationalAPI.getInstance();
            conn = relApi.getConnection();
            query.setDistinct(true);
            dataSet = relApi.executeQuery(query, conn);
            while (dataSet.next()) {
                Object modelNameObject = dataSet.getValue("Model.MODEL_NAME");
                if (!dataSet.wasNull()) {
                    String modelName = modelNameObject.toString();
                    modelList.add(modelName);
                }
            }
            return modelList;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception caught in getModelList() "+e);
        } finally {
            if (conn != null) {
                conn.close();
            }
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return null;
    }
    
    /**
     * Returns true when an OSDResourceRelation row links this resource with STATUS 1, the status
     * written once a collection report is processed. A row at STATUS 0, written when collection
     * was only requested, gives false. A failed lookup is logged and reported as true.
     */
    public boolean isDriverCollected(Long resourceID) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("OSDResourceRelation", "RESOURCE_ID"),resourceID, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("OSDResourceRelation", "STATUS"), 1, QueryConstants.EQUAL));
            DataObject dataObject = OSDUtil.getInstance().getPersistence().get("OSDResourceRelation", criteria);
            if(!dataObject.isEmpty()) {
              return true;
            }
            else {
              return false;
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception caught in isDriverCollected() "+e);
        }
        return true;
    }
    
    /**
     * Starts driver collection on a managed computer. It finds or creates the computer's OSD
     * resource from its Resource name and NetBIOS domain, then requests the collector install. If
     * that request reports true, it records the link with STATUS 0, so isDriverCollected stays
     * false until a collection report arrives. Errors are logged, not thrown.
     */
    public void collectDriversThroughDCAgent(Long resourceID) {
        try {
            DataObject dataObject = OSDUtil.getInstance().getPersistence().get("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
            String computerName = (String)dataObject.getFirstValue("Resource", "NAME");
            String domainName= (String)dataObject.getFirstValue("Resource", "DOMAIN_NETBIOS_NAME");
            Long osdResourceID = OSDUtil.getInstance().getOSDResourceID(computerName, domainName);
            // Treats -1 from getOSDResourceID as no existing OSD resource, and adds one.
            if(osdResourceID == -1) {
                osdResourceID = addOSDResource(computerName, domainName);
            }
            boolean isInstallationCalled = DCOSDUtil.getInstance().installDriverCollector(resourceID);
            if (isInstallationCalled)
            {
                mapOSDAndDCResource(osdResourceID, resourceID, 0);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception caught in collectDriversThroughDCAgent() "+e);
        }
    }
  
    /**
     * Upserts the single relation row for this pair of IDs: it inserts the row with the given
     * status when absent, and otherwise overwrites STATUS. A call with 0 followed by one with 1
     * thus moves the link from requested to collected. Errors are logged, not thrown.
     */
    public void mapOSDAndDCResource(long osdResourceID, long dcResourceID, int status) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("OSDResourceRelation", "RESOURCE_ID"), dcResourceID, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("OSDResourceRelation", "OSD_RESOURCE_ID"), osdResourceID, QueryConstants.EQUAL));
            DataObject dataObject = OSDUtil.getInstance().getPersistence().get("OSDResourceRelation", criteria);
            if (dataObject.isEmpty()) {
                Row mappingRow = new Row("OSDResourceRelation");
                mappingRow.set("RESOURCE_ID", dcResourceID);
                mappingRow.set("OSD_RESOURCE_ID", osdResourceID);
                mappingRow.set("STATUS", status);
                dataObject.addRow(mappingRow);
                OSDUtil.getInstance().getPersistence().add(dataObject);
            } else {
                Row mappingRow = dataObject.getFirstRow("OSDResourceRelation");
                mappingRow.set("STATUS", status);
                dataObject.updateRow(mappingRow);
                OSDUtil.getInstance().getPersistence().update(dataObject);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception caught in mapOSDAndDCResource() "+e);
        }
    }
	
	 /**
	  * Returns the OSD resource ID for the computer. It inserts a row with AGENT_TYPE 2 when none
	  * exists, changes an existing AGENT_TYPE 1 to 3, and leaves any other type unchanged.
	  */
	 public Long addOSDResource(String resName,String domainName) throws Exception{
        DataObject resDO = OSDUtil.getInstance().getOSDResourceDO(resName,domainName);
        if(resDO.isEmpty()) {
            Row resRow = new Row("OSDResource");                              
            resRow.set("COMPUTER_NAME", resName); 
            resRow.set("COMPUTER_FULL_NAME", resName); 
            resRow.set("COMPUTER_DOMAIN_NAME", domainName);
            resRow.set("AGENT_TYPE", 2);
            resDO.addRow(resRow);        
            OSDUtil.getInstance().getPersistence().add(resDO);
            osdLogger.log(Level.INFO, "New Resource : "+resName+" added to OSDResource table");
            return (Long) resRow.get("OSD_RESOURCE_ID");
        }
        else {
           Row resRow =resDO.getFirstRow("OSDResource");
           // The cast unboxes AGENT_TYPE, so a null value throws NullPointerException and a
           // non-Integer value throws ClassCastException.
           int agentType = (int)resRow.get("AGENT_TYPE");
           if(agentType == 1) {
               resRow.set("AGENT_TYPE",3);
               resDO.updateRow(resRow);                 
               OSDUtil.getInstance().getPersistence().update(resDO);
               osdLogger.log(Level.INFO, "Resource : "+resName+" agent type updated");
            }
            return (Long) resRow.get("OSD_RESOURCE_ID");
        }
    }
}
