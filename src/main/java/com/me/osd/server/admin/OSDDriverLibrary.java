/*
 * Keeps track of which shared network folder serves as the OSD driver library, and moves that role
 * between shares. Rows in DriverLibrary carry LIBRARY_USE: 1 marks the current library, 0 an
 * available one, and -1 a retired one. Each LIBRARY_ID equals the SHARE_REPOSITORY_ID of its
 * ShareRepository row. isShareValid either switches to a new share at once or, when migrating,
 * stores both shares' details in the cache under "DriverLibraryOldShare" and
 * "DriverLibraryNewShare". migrateDrivers must be called after it, because it reads those entries
 * and then drops them. Share file work goes through DriverRepositoryHandler, and table changes go
 * through the OSDUtil persistence.
 */
package com.me.osd.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.framework.webclient.api.mapper.RequestMapper;
import com.me.devicemanagement.framework.webclient.api.util.APIRequest;
import com.me.devicemanagement.framework.webclient.api.util.APIRequestMapper;
import com.me.devicemanagement.framework.webclient.api.util.APIUtil;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.JSONCreator;
import com.me.osd.server.util.OSDDriverLibraryUtil;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDMETrackUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.winaccess.DriverRepositoryHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-call state besides the logger, so all callers can share one instance.
 */
public class OSDDriverLibrary {

    /**
     * Created lazily by getInstance and kept for the life of the class.
     */
    private static OSDDriverLibrary osdDriverLibrary = null;
    private static Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * The method is synchronized, so concurrent first calls cannot build two instances.
     */
    public static synchronized OSDDriverLibrary getInstance() {
        if (osdDriverLibrary == null) {
            osdDriverLibrary = new OSDDriverLibrary();
        }
        return osdDriverLibrary;
    }

    /**
     * Returns the complete Driver Library Ids
     */
    public Object[] getLibraryIDs() throws Exception {
        // A null criteria reads every DriverLibrary row, whatever its LIBRARY_USE, including
        // retired (-1) rows, and iterates only the LIBRARY_ID column.
        Iterator<Long> libraryIDs = OSDUtil.getInstance().getPersistence().get("DriverLibrary", (Criteria) null).get("DriverLibrary", "LIBRARY_ID");
        ArrayList<Long> libraryIDList = new ArrayList<>();

        while(libraryIDs.hasNext()) {
            libraryIDList.add(libraryIDs.next());
        }
        // Returns boxed Long values in an Object array; an empty table gives an empty array.
        return libraryIDList.toArray();
    }

    /**
     * Get the complete Driver Library for front end, excluding the selected library
     * @throws Exception
     */
    public Hashtable<Long, Hashtable> getDriverLibraryHashUI(long selectedLibraryID) throws Exception {

        try {
            Hashtable<Long, Hashtable> shareRepositoryHash = new Hashtable<>();

            // The inner join pairs each share with the library row of the same id, so only shares
            // registered as driver libraries are returned.
            SelectQuery selectQuery = new SelectQueryImpl(new Table("ShareRepository"));
            selectQuery.addJoin(new Join("ShareRepository", "DriverLibrary", new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"LIBRARY_ID"}, Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), OSDConstants.STORAGE_TYPE_DRIVER_LIBRARY, QueryConstants.EQUAL);
            // Restricting LIBRARY_USE to 0 and 1 leaves retired (-1) libraries out of the choices
            // shown to the user.
            criteria = criteria.and(new Criteria(Column.getColumn("DriverLibrary", "LIBRARY_USE"), new Integer[]{0,1}, QueryConstants.IN));
            selectQuery.addSelectColumn(new Column(null, "*"));
            selectQuery.setCriteria(criteria);
            Iterator<Row> shareRepositoryIte = OSDUtil.getInstance().getPersistence().get(selectQuery).getRows("ShareRepository");

            while (shareRepositoryIte.hasNext()) {
                Hashtable shareDetails = new Hashtable();
                Row shareRepositoryRow = shareRepositoryIte.next();
                // Skips the library whose id was passed in, so the map holds only the other
                // libraries a user could pick.
                if (((long)shareRepositoryRow.get("SHARE_REPOSITORY_ID")) != selectedLibraryID) {
                    shareDetails.put("SHARE_REPOSITORY_NAME", shareRepositoryRow.get("SHARE_REPOSITORY_NAME"));
                    shareDetails.put("STORAGE_LOCATION", shareRepositoryRow.get("STORAGE_LOCATION"));
                    // Free size is read as text and parsed, then formatted by getSizeString with
                    // false as its second argument. Hashtable refuses null values, so a null
                    // column here or above makes put throw; that exception is logged and rethrown.
                    shareDetails.put("REPOSITORY_FREE_SIZE", OSDUtil.getInstance().getSizeString(Long.parseLong(shareRepositoryRow.get("REPOSITORY_FREE_SIZE").toString()), false));
                    // Keys are share repository ids, which are also the library ids the other
                    // methods take.
                    shareRepositoryHash.put(( Long ) shareRepositoryRow.get("SHARE_REPOSITORY_ID"), shareDetails);
                }
            }
            return shareRepositoryHash;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception caught while getting completeShareHash : ", ex);
            throw ex;
        }
    }

    /**
     * Migrates the drivers to new library, deletes older library
     * @param libraryID the old library id
     * @param migrateToLibraryID to library id
     * @param loginName user name
     * @return Boolean indicating migration and deletion status
     */
    public Boolean migrateAndDelete(long libraryID, long migrateToLibraryID, String loginName) {
        try {
            JSONObject oldShareDetails = new JSONObject();
            oldShareDetails = OSDDriverLibraryUtil.getInstance().getStorageDetailsAsJSON(libraryID, false);
            // Measures only the OSDCommonDrivers subfolder of the old share, joined with a
            // backslash. For example, a SAVE_LOCATION of \\host\share gives
            // \\host\share\OSDCommonDrivers.
            long oldDriversSize = DriverRepositoryHandler.getInstance().GetShareFolderSize(oldShareDetails.getString("SAVE_LOCATION")+"\\"+"OSDCommonDrivers", 
                    oldShareDetails.getString("COMPUTER_NAME"), oldShareDetails.getString("DOMAIN_NAME"), oldShareDetails.getString("NAME"), 
                    oldShareDetails.getString("DESCRIPTION"), oldShareDetails.getBoolean("IS_AD_DOMAIN"));

            JSONObject newShareDetails = new JSONObject();
            newShareDetails = OSDDriverLibraryUtil.getInstance().getStorageDetailsAsJSON(migrateToLibraryID, false);
            // On the target share, free space is measured at its root, not at its OSDCommonDrivers
            // subfolder.
            long newShareFreeSpace = DriverRepositoryHandler.getInstance().GetShareFolderFreeSpace(newShareDetails.getString("SAVE_LOCATION"), 
                    newShareDetails.getString("COMPUTER_NAME"), newShareDetails.getString("DOMAIN_NAME"), newShareDetails.getString("NAME"), 
                    newShareDetails.getString("DESCRIPTION"), newShareDetails.getBoolean("IS_AD_DOMAIN"));

            // Free space must be strictly larger than the drivers' size. Equal values fail the
            // check, and the method returns false without moving anything.
            if (newShareFreeSpace > oldDriversSize) {
                // Moves the whole OSDCommonDrivers folder from the old share to the same subfolder
                // on the target share, using each share's own credentials and domain details.
                DriverRepositoryHandler.getInstance().MoveDirectory(oldShareDetails.getString("SAVE_LOCATION")+"\\"+"OSDCommonDrivers", 
                        oldShareDetails.getString("COMPUTER_NAME"), oldShareDetails.getString("DOMAIN_NAME"), oldShareDetails.getString("NAME"), oldShareDetails.getString("DESCRIPTION"), 
                        oldShareDetails.getBoolean("IS_AD_DOMAIN"), newShareDetails.getString("SAVE_LOCATION")+"\\"+"OSDCommonDrivers", 
                        newShareDetails.getString("COMPUTER_NAME"), newShareDetails.getString("DOMAIN_NAME"), newShareDetails.getString("NAME"), newShareDetails.getString("DESCRIPTION"), 
                        newShareDetails.getBoolean("IS_AD_DOMAIN"));
                // Repoints every hardware/target-OS mapping from the old library to the target
                // one, so the mappings keep resolving after the old library is removed.
                DataObject oldLibraryDO = OSDUtil.getInstance().getPersistence().get("HardwareTargetOSMapping", new Criteria(Column.getColumn("HardwareTargetOSMapping", "LIBRARY_ID"), libraryID, QueryConstants.EQUAL));
                oldLibraryDO.set("HardwareTargetOSMapping", "LIBRARY_ID", migrateToLibraryID);
                OSDUtil.getInstance().getPersistence().update(oldLibraryDO);
            } else {
                osdLogger.log(Level.WARNING, "Not enough free space on the target library to move the drivers");
                return false;
            }
            Criteria deleteLibraryCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), libraryID, QueryConstants.EQUAL);

            // The row is read before the delete so that its name and location are still available
            // for the event log message.
            DataObject deleteLibraryDO = OSDUtil.getInstance().getPersistence().get("ShareRepository", deleteLibraryCriteria);
            OSDUtil.getInstance().getPersistence().delete(deleteLibraryCriteria);
            String i18nKey = "osd.drivers.library.AUTOMATIC_DRIVER_REPOSITORY_DELETED";
            // The event arguments are joined with the "@@@" separator as name@@@location, in the
            // order the i18n key expects.
            Object i18nArgs = deleteLibraryDO.getFirstValue("ShareRepository", "SHARE_REPOSITORY_NAME").toString() + "@@@" + deleteLibraryDO.getFirstValue("ShareRepository", "STORAGE_LOCATION").toString();
            DCEventLogUtil.getInstance().addEvent(10014, loginName, null,i18nKey,i18nArgs, false);
            // Reports the target library with its new driver count, then reports the deleted
            // library with a count of 0.
            OSDMETrackUtil.getInstance().invokeDriverRepositoryMETrackListener(false, true, migrateToLibraryID, OSDDriverLibraryUtil.getInstance().getDriverCount(migrateToLibraryID));
            OSDMETrackUtil.getInstance().invokeDriverRepositoryMETrackListener(false, true, libraryID, 0);
            return true;
        } catch (SyMException ex) {
            osdLogger.log(Level.WARNING, "SyMException occurred during agent copy ", ex);
            osdLogger.log(Level.INFO, "Error Code captured in exception is {0} with remarks {1} : ", new Object[]{ex.getErrorCode(), ex.getMessage()});
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in migrateDrivers()", e);
        }
        return false;
    }

    /**
     * Chooses the new library as library to be used. Modifies the existing defaults in the tables.
     */
    public Boolean selectNewLibrary(long libraryID, long currentLibraryID, String loginName) {
        try {
            // One fetch brings both rows, so the single update below writes the promotion and the
            // demotion together.
            DataObject driverLibraryDO = OSDUtil.getInstance().getPersistence().get("DriverLibrary", new Criteria(Column.getColumn("DriverLibrary", "LIBRARY_ID"), new long[]{libraryID, currentLibraryID}, QueryConstants.IN));

            Row newDriverLibraryRow = driverLibraryDO.getRow("DriverLibrary", new Criteria(Column.getColumn("DriverLibrary", "LIBRARY_ID"), libraryID, QueryConstants.EQUAL));
            // Setting LIBRARY_ID to its existing value leaves the key unchanged; only LIBRARY_USE
            // really changes, to 1 here.
            newDriverLibraryRow.set("LIBRARY_ID", libraryID);
            newDriverLibraryRow.set("LIBRARY_USE", 1);
            driverLibraryDO.updateRow(newDriverLibraryRow);

            Row oldDriverLibraryRow = driverLibraryDO.getRow("DriverLibrary", new Criteria(Column.getColumn("DriverLibrary", "LIBRARY_ID"), currentLibraryID, QueryConstants.EQUAL));
            // The previously current library drops to 0, not -1, so it stays selectable in
            // getDriverLibraryHashUI.
            oldDriverLibraryRow.set("LIBRARY_ID", currentLibraryID);
            oldDriverLibraryRow.set("LIBRARY_USE", 0);
            driverLibraryDO.updateRow(oldDriverLibraryRow);

            OSDUtil.getInstance().getPersistence().update(driverLibraryDO);

            String i18nKey = "osd.drivers.library.AUTOMATIC_DRIVER_REPOSITORY_MODIFIED";
            // The event records the name of the library that was just selected.
            Object i18nArgs = newDriverLibraryRow.get("DRIVER_LIBRARY_NAME").toString();
            DCEventLogUtil.getInstance().addEvent(10013, loginName, null,i18nKey,i18nArgs, false);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * get the library path for advanced settings
     * @throws Exception
     */
    public JSONObject getLibraryPath() throws Exception {
        JSONObject libraryPath = new JSONObject();

        // Returns -1 when no row has LIBRARY_USE 1, which selects the error branch below.
        long shareRepoID = getInstance().getCurrentDriverLibraryID();
        if (shareRepoID != -1) {
            // The library id is used directly as the ShareRepository id to look up the share's
            // name and location.
            Row libraryRow = OSDShareRepository.getInstance().getShareRepositoryDO(shareRepoID).getFirstRow("ShareRepository");
            libraryPath.put("SHARE_REPOSITORY_NAME", libraryRow.get("SHARE_REPOSITORY_NAME"));
            libraryPath.put("STORAGE_LOCATION", libraryRow.get("STORAGE_LOCATION"));
        } else {
            // The result carries either the name and location keys or a single localized "Error"
            // entry, never both.
            libraryPath.put("Error", I18N.getMsg("osd.home.message.DRIVER_LIBRARY_NOT_CONFIGURED"));
        }
        return libraryPath;
    }

    /**
     * Adds an entry in DriverLibrary
     * @param retire : a boolean saying whether to retire old library or not
     * @throws Exception 
     */
    public void addDriverLibrary(long shareID, String shareName, boolean retire) throws Exception {
        try {
            // Loads only the current library (LIBRARY_USE 1), so the demotion and the new row can
            // be saved in one update.
            DataObject driverLibraryDO = OSDUtil.getInstance().getPersistence().get("DriverLibrary", new Criteria(Column.getColumn("DriverLibrary", "LIBRARY_USE"), 1, QueryConstants.EQUAL));
            // A null name only logs a warning; nothing is written and no exception reaches the
            // caller.
            if (shareName == null) {
                osdLogger.log(Level.WARNING, "Mandatory field missing to add Driver Library");
            } else {
                if (!driverLibraryDO.isEmpty()) {
                    // Only the first current row is demoted, to -1 when retire is true or to 0
                    // when it is false.
                    Row oldDriverLibraryRow = driverLibraryDO.getFirstRow("DriverLibrary");
                    if (retire) {
                        oldDriverLibraryRow.set("LIBRARY_USE", -1);
                    } else {
                        oldDriverLibraryRow.set("LIBRARY_USE", 0);
                    }
                    driverLibraryDO.updateRow(oldDriverLibraryRow);
                }

                // The new row takes the share repository id as its LIBRARY_ID and becomes the
                // current library.
                Row driverLibraryRow = new Row("DriverLibrary");
                driverLibraryRow.set("LIBRARY_ID", shareID);
                driverLibraryRow.set("DRIVER_LIBRARY_NAME", shareName);
                driverLibraryRow.set("LIBRARY_USE", 1);
                driverLibraryDO.addRow(driverLibraryRow);
                OSDUtil.getInstance().getPersistence().update(driverLibraryDO);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in adding ShareRepository : ", e);
            throw e;
        }


    }

    /**
     * Get the current Driver library Id
     * @throws Exception
     */
    public long getCurrentDriverLibraryID() throws Exception {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("DriverLibrary"));
            query.addSelectColumn(new Column("DriverLibrary", "LIBRARY_ID"));
            query.setCriteria(new Criteria(Column.getColumn("DriverLibrary", "LIBRARY_USE"), 1, QueryConstants.EQUAL));
            DataObject currentLibraryDO = OSDUtil.getInstance().getPersistence().get(query);
            // An empty result maps to the -1 sentinel, which getLibraryPath, isShareConfigured and
            // migrateDrivers compare against.
            if (currentLibraryDO.isEmpty()) {
                return -1;
            } else {
                // If several rows had LIBRARY_USE 1, only the first one's id would be returned.
                return Long.valueOf(currentLibraryDO.getFirstValue("DriverLibrary", "LIBRARY_ID").toString());
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception while getting Current Driver Library ID.", ex);
            throw ex;
        }

    }

    /**
     * 1. Validates the new share Repository
     * 2. If migrate is set and a library is configured, creates the drivers folder on the new share and caches
     *    both share details for the later migration
     * 3. Otherwise, scans the new share and adds it as the current driver library
     * @param migrate : a boolean telling if the drivers have to be migrated
     * @param checkWriteAccess : requests check if we want to check write access on the given folder
     * @return JSONObject containing some message, error or in progress.
     * @throws Exception 
     */
    public JSONObject isShareValid(long oldShareID, String shareName, String sharePath, long credentialID, boolean migrate, 
            boolean checkWriteAccess, String loginName) throws Exception {
        JSONObject responseJSON = new JSONObject();
        try {
            // validateShare returns the text "true" on success and, in other cases, a message that
            // is passed back unchanged as the "Error" value.
            String validShare = OSDShareRepository.getInstance().validateShare(sharePath, credentialID, false, checkWriteAccess);
            if ("true".equals(validShare)) {
                JSONObject newShareDetails = new JSONObject();
                // The credential leads to its managed domain, whose resource id is used again
                // below to read the IS_AD_DOMAIN flag.
                Criteria credentialCri = new Criteria(Column.getColumn("ManagedDomainCredentialRel","CREDENTIAL_ID"),credentialID,QueryConstants.EQUAL);
                DataObject domainDO = SoMADUtil.getInstance().getManagedDomainsDO(credentialCri);
                // Fills newShareDetails with the location, computer, domain, name and description
                // keys that the share calls below read.
                OSDDriverLibraryUtil.getInstance().addShareDetailsToJSONObject(oldShareID, sharePath, credentialID, newShareDetails, false);
                
                String resourceID = domainDO.getFirstValue("Resource", "RESOURCE_ID").toString();
                DataObject managedDomainDO = SoMADUtil.getInstance().getManagedDomainsDO(new Criteria(Column.getColumn("ManagedDomain","RESOURCE_ID"),resourceID,QueryConstants.EQUAL));
                boolean isAD = Boolean.parseBoolean(managedDomainDO.getFirstRow("ManagedDomain").get("IS_AD_DOMAIN").toString());
                
                newShareDetails.put("IS_AD_DOMAIN",isAD);
                JSONObject oldShareDetails = new JSONObject();
                // Old details are loaded only when a library is configured. Otherwise they stay
                // empty, and the migrate branch is skipped even when migrate is true.
                if (getInstance().isShareConfigured()) {
                    oldShareDetails = OSDDriverLibraryUtil.getInstance().getStorageDetailsAsJSON(oldShareID, false);
                }

                if (oldShareDetails.length() != 0 && migrate) {

                    long oldDriversSize = DriverRepositoryHandler.getInstance().GetShareFolderSize(oldShareDetails.getString("SAVE_LOCATION")+"\\"+"OSDCommonDrivers", 
                            oldShareDetails.getString("COMPUTER_NAME"), oldShareDetails.getString("DOMAIN_NAME"), oldShareDetails.getString("NAME"), 
                            oldShareDetails.getString("DESCRIPTION"), oldShareDetails.getBoolean("IS_AD_DOMAIN"));
                    long newShareFreeSpace = DriverRepositoryHandler.getInstance().GetShareFolderFreeSpace(newShareDetails.getString("SAVE_LOCATION"), 
                            newShareDetails.getString("COMPUTER_NAME"), newShareDetails.getString("DOMAIN_NAME"), newShareDetails.getString("NAME"), 
                            newShareDetails.getString("DESCRIPTION"), newShareDetails.getBoolean("IS_AD_DOMAIN"));

                    // Migration needs space for the existing drivers plus the
                    // DRIVER_SPACE_REQUIRED margin. For example, drivers of size 500 need a free
                    // space of at least 500 plus that constant.
                    if (newShareFreeSpace >= (oldDriversSize+OSDConstants.DRIVER_SPACE_REQUIRED)) {

                        // Create Common Drivers folder on the new share
                        DriverRepositoryHandler.getInstance().CreateFolderOnShare(newShareDetails.getString("SAVE_LOCATION"), 
                                newShareDetails.getString("COMPUTER_NAME"), newShareDetails.getString("DOMAIN_NAME"), newShareDetails.getString("NAME"), 
                                newShareDetails.getString("DESCRIPTION"), newShareDetails.getBoolean("IS_AD_DOMAIN"), "OSDCommonDrivers");
                        // No table is changed in this branch. The caller gets an InProgress
                        // message, and the actual move happens later in migrateDrivers.
                        responseJSON.put("InProgress", I18N.getMsg("osd.drivers.library.MOVING_DRIVERS"));
                        // The chosen name is stored with the new share's details because
                        // migrateDrivers reads it back under "newShareName".
                        newShareDetails.put("newShareName", shareName);
                        // Both cache entries must be present when migrateDrivers runs, since it
                        // reads them without checking.
                        OSDUtil.getInstance().addToCache("DriverLibraryOldShare", oldShareDetails);
                        OSDUtil.getInstance().addToCache("DriverLibraryNewShare", newShareDetails);
                    } else {
                        responseJSON.put("Error", I18N.getMsg("osd.drivers.library.SPACE_NOT_ENOUGH"));
                    }

                } else {
                    long newShareFreeSpace = DriverRepositoryHandler.getInstance().GetShareFolderFreeSpace(newShareDetails.getString("SAVE_LOCATION"), 
                            newShareDetails.getString("COMPUTER_NAME"), newShareDetails.getString("DOMAIN_NAME"), newShareDetails.getString("NAME"), 
                            newShareDetails.getString("DESCRIPTION"), newShareDetails.getBoolean("IS_AD_DOMAIN"));
                    // Without migration, the free space only has to be strictly greater than the
                    // margin constant.
                    if (newShareFreeSpace > OSDConstants.DRIVER_SPACE_REQUIRED) {
                        // Create Common Drivers folder on the new share
                        DriverRepositoryHandler.getInstance().CreateFolderOnShare(newShareDetails.getString("SAVE_LOCATION"), 
                                newShareDetails.getString("COMPUTER_NAME"), newShareDetails.getString("DOMAIN_NAME"), newShareDetails.getString("NAME"), 
                                newShareDetails.getString("DESCRIPTION"), newShareDetails.getBoolean("IS_AD_DOMAIN"), "OSDCommonDrivers");
                        
                        
                        // Scan results are written as files into this local scannedDrivers folder
                        // under the OSD client data directory.
                        String folderPath = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "scannedDrivers";
                        File scannedFolder = new File(folderPath);
                        // The condition holds when the folder already exists or was just created.
                        // It fails only when the folder is missing and mkdirs fails.
                        if ((!scannedFolder.exists() && scannedFolder.mkdirs()) || scannedFolder.exists()) {
                            // The returned list uses its first element as the LAST_UPDATE_TIME
                            // value below. Each later element names a scan file in folderPath.
                            ArrayList<String> fileNames = DriverRepositoryHandler.getInstance().ScanDriverRepository(newShareDetails.getString("SAVE_LOCATION")+"\\"+"OSDCommonDrivers", 
                                    newShareDetails.getString("COMPUTER_NAME"), newShareDetails.getString("DOMAIN_NAME"), newShareDetails.getString("NAME"), 
                                    newShareDetails.getString("DESCRIPTION"), newShareDetails.getBoolean("IS_AD_DOMAIN"), folderPath, 
                                    OSDConstants.DRIVER_LIBRARY_NATIVE_SCAN,"0");

                            if (fileNames.size() != 0) {
                                // addShareRepository returns the new share id, which becomes the
                                // library id. Passing false demotes the old current library to 0
                                // rather than retiring it.
                                getInstance().addDriverLibrary(OSDShareRepository.getInstance().addShareRepository(
                                        shareName, sharePath, credentialID, OSDConstants.STORAGE_TYPE_DRIVER_LIBRARY, OSDConstants.LONG_ONE), 
                                        shareName, false);
                                UpdateQuery updateQuery = new UpdateQueryImpl("ShareRepository");
                                // By this point the current library is the one just added, so this
                                // sets LAST_UPDATE_TIME on the new share's row.
                                updateQuery.setCriteria(new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), getInstance().getCurrentDriverLibraryID(), QueryConstants.EQUAL));
                                updateQuery.setUpdateColumn("LAST_UPDATE_TIME", fileNames.get(0));
                                OSDUtil.getInstance().getPersistence().update(updateQuery);

                                // Starts at index 1 because index 0 is the timestamp, not a file.
                                for (int fileIndex = 1; fileIndex < fileNames.size(); fileIndex++) {
                                    File scannedFile = new File(folderPath + File.separator + fileNames.get(fileIndex));
                                    Scanner scanner = new Scanner(scannedFile);
                                    // The "\A" delimiter makes next() return the whole file as one
                                    // token. An empty file makes next() throw, which leads to the
                                    // generic error response.
                                    String fileContents = scanner.useDelimiter("\\A").next();
                                    JSONObject driverDetailsJSON = (JSONObject) JSONCreator.getInstance().getJson(fileContents);
                                    scanner.close();
                                    // Loads the ServerDBResponse part of each scan into the driver
                                    // tables, passing null as the second argument, whereas
                                    // migrateDrivers passes the new share id. Each file is deleted
                                    // after it is processed.
                                    OSDDriverLibraryUtil.getInstance().updateDriversInDB((JSONObject) driverDetailsJSON.get("ServerDBResponse"), null, null);
                                    scannedFile.delete();
                                }
                            } else {
                                // An empty scan still registers the share as the current library,
                                // just without importing any drivers or setting a timestamp.
                                getInstance().addDriverLibrary(OSDShareRepository.getInstance().addShareRepository(
                                        shareName, sharePath, credentialID, OSDConstants.STORAGE_TYPE_DRIVER_LIBRARY, OSDConstants.LONG_ONE), 
                                        shareName, false);
                            }
                            responseJSON.put("Message", I18N.getMsg("osd.drivers.library.DRIVER_LIBRARY_CHANGED"));
                            String credentialName = OSDUtil.getInstance().getPersistence().get("Credential", 
                            new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL)).getFirstValue("Credential", "CREDENTIAL_NAME").toString();
                            String i18nKey = "osd.drivers.library.AUTOMATIC_DRIVER_REPOSITORY_CREATED";
                            // The event arguments are joined as name@@@path@@@credential name.
                            Object i18nArgs = shareName + "@@@" + sharePath + "@@@" + credentialName;
                            DCEventLogUtil.getInstance().addEvent(10012,loginName,null,i18nKey,i18nArgs, false);
                            long driverLibraryID = getInstance().getCurrentDriverLibraryID();
                            OSDMETrackUtil.getInstance().invokeDriverRepositoryMETrackListener(false, false, driverLibraryID, OSDDriverLibraryUtil.getInstance().getDriverCount(driverLibraryID));
                        } else {
                            responseJSON.put("Error", I18N.getMsg("osd.drivers.library.SCAN_FOLDER_NOT_CREATED"));
                        }
                    } else {
                        responseJSON.put("Error", I18N.getMsg("osd.drivers.library.SPACE_NOT_ENOUGH"));
                    }
                }

            } else {
                responseJSON.put("Error", validShare);
            }
        } catch (SyMException ex) {
            osdLogger.log(Level.WARNING, "SyMException occurred during agent copy ", ex);
            osdLogger.log(Level.INFO, "Error Code captured in exception is {0} with remarks {1} : ", new Object[]{ex.getErrorCode(), ex.getMessage()});
            responseJSON.put("Error", ex.getMessage());
        } catch (Exception e) {
            responseJSON.put("Error", I18N.getMsg("osd.drivers.library.DRIVERS_NOT_MOVED"));
            osdLogger.log(Level.WARNING, "Caught exception in isShareValid()", e);
        }
        return responseJSON;
    }

    /**
     * @return boolean value indicating if the share is configured or not 
     * @throws Exception 
     */
    public boolean isShareConfigured() throws Exception {
        // True for any id other than the -1 sentinel.
        long shareRepoID = getInstance().getCurrentDriverLibraryID();
        if (shareRepoID == -1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Migrates the old drivers to new driver library automatically.
     * @return JSONObject having message
     * @throws Exception 
     */
    public JSONObject migrateDrivers(String loginName) throws Exception {
        JSONObject responseJSON = new JSONObject();
        
        int moveStatusCode = -1;
        // Reads the share details that isShareValid cached when it was called with migrate set.
        JSONObject oldShareDetails = (JSONObject) OSDUtil.getInstance().getDetailsFromCache("DriverLibraryOldShare");
        JSONObject newShareDetails = (JSONObject) OSDUtil.getInstance().getDetailsFromCache("DriverLibraryNewShare");
        // Read before the new library is added, so this still identifies the library being
        // replaced. The value is -1 if none exists.
        Long oldLibraryID = getInstance().getCurrentDriverLibraryID();
        // Stays -1 until the new ShareRepository row exists. The catch blocks use this to decide
        // whether that row must be removed.
        long newShareID = -1;
        try {
            // A return code of 0 is the only value treated as a successful move. The code decides
            // which error message is shown if a SyMException follows.
            moveStatusCode = DriverRepositoryHandler.getInstance().MoveDirectory(oldShareDetails.getString("SAVE_LOCATION")+"\\"+"OSDCommonDrivers", oldShareDetails.getString("COMPUTER_NAME"), oldShareDetails.getString("DOMAIN_NAME"), 
                    oldShareDetails.getString("NAME"), oldShareDetails.getString("DESCRIPTION"), oldShareDetails.getBoolean("IS_AD_DOMAIN"), newShareDetails.getString("SAVE_LOCATION")+"\\"+"OSDCommonDrivers", 
                    newShareDetails.getString("COMPUTER_NAME"), newShareDetails.getString("DOMAIN_NAME"), newShareDetails.getString("NAME"), newShareDetails.getString("DESCRIPTION"), newShareDetails.getBoolean("IS_AD_DOMAIN"));
            String folderPath = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "scannedDrivers";
            File scannedFolder = new File(folderPath);
            if ((!scannedFolder.exists() && scannedFolder.mkdirs()) || scannedFolder.exists()) {
                ArrayList<String> fileNames = DriverRepositoryHandler.getInstance().ScanDriverRepository(newShareDetails.getString("SAVE_LOCATION")+"\\"+"OSDCommonDrivers", 
                        newShareDetails.getString("COMPUTER_NAME"), newShareDetails.getString("DOMAIN_NAME"), newShareDetails.getString("NAME"), newShareDetails.getString("DESCRIPTION"), 
                        newShareDetails.getBoolean("IS_AD_DOMAIN"), folderPath, OSDConstants.DRIVER_LIBRARY_NATIVE_SCAN,"0");
                
                // The new share is registered with the cached "ID" value as its credential, the
                // same value later used to look up the credential name.
                newShareID = OSDShareRepository.getInstance().addShareRepository(newShareDetails.getString("newShareName"), 
                        newShareDetails.getString("SAVE_LOCATION"), newShareDetails.getLong("ID"), OSDConstants.STORAGE_TYPE_DRIVER_LIBRARY, OSDConstants.LONG_ONE);
                // Scanned drivers are imported only when the move returned 0 and the scan produced
                // entries. Index 0 is skipped, as in isShareValid.
                if (moveStatusCode == 0 && fileNames.size() != 0) {
                    for (int fileIndex = 1; fileIndex < fileNames.size(); fileIndex++) {
                        File scannedFile = new File(folderPath + File.separator + fileNames.get(fileIndex));
                        Scanner scanner = new Scanner(scannedFile);
                        String fileContent = scanner.useDelimiter("\\A").next();
                        JSONObject driverDetailsJSON = (JSONObject) JSONCreator.getInstance().getJson(fileContent);
                        scanner.close();
                        OSDDriverLibraryUtil.getInstance().updateDriversInDB((JSONObject) driverDetailsJSON.get("ServerDBResponse"), newShareID, null);
                        scannedFile.delete();
                    }
                }
                // Passing true retires the old library (LIBRARY_USE -1) and makes the new one
                // current.
                getInstance().addDriverLibrary(newShareID, newShareDetails.getString("newShareName"), true);
                // Deletes the old library's ShareRepository row only when a library existed before
                // the migration.
                if (oldLibraryID != -1) {
                    Criteria deleteLibraryCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), oldLibraryID, QueryConstants.EQUAL);
                    OSDUtil.getInstance().getPersistence().delete(deleteLibraryCriteria);
                }
                String credentialName = OSDUtil.getInstance().getPersistence().get("Credential", 
                            new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), newShareDetails.getLong("ID"), QueryConstants.EQUAL)).getFirstValue("Credential", "CREDENTIAL_NAME").toString();
                String i18nKey = "osd.drivers.library.AUTOMATIC_DRIVER_REPOSITORY_CREATED";
                Object i18nArgs = newShareDetails.getString("newShareName") + "@@@" + newShareDetails.getString("SAVE_LOCATION") + "@@@" + credentialName;
                DCEventLogUtil.getInstance().addEvent(10012,loginName,null,i18nKey,i18nArgs, false);
                OSDMETrackUtil.getInstance().invokeDriverRepositoryMETrackListener(false, false, newShareID, OSDDriverLibraryUtil.getInstance().getDriverCount(newShareID));
                // The replaced library is reported with a driver count of 0.
                OSDMETrackUtil.getInstance().invokeDriverRepositoryMETrackListener(false, true, oldLibraryID, 0);
            } else {
                responseJSON.put("Error", I18N.getMsg("osd.drivers.library.DRIVERS_NOT_MOVED"));
            }
        } catch (SyMException ex) {
            // Removes the share row created earlier in this call, so a failed migration leaves no
            // half-registered share behind.
            if (newShareID != -1) {
                OSDUtil.getInstance().getPersistence().delete(new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), newShareID, QueryConstants.EQUAL));
            }
            osdLogger.log(Level.WARNING, "SyMException occurred during agent copy ", ex);
            osdLogger.log(Level.INFO, "Error Code captured in exception is {0} with remarks {1} : ", new Object[]{ex.getErrorCode(), ex.getMessage()});
            // If the move itself did not succeed, the user is told the drivers were not moved. If
            // the move succeeded, the failure came later and the new share is reported as not
            // accessible.
            if (moveStatusCode != 0) {
                responseJSON.put("Error", I18N.getMsg("osd.drivers.library.DRIVERS_NOT_MOVED"));
            } else {
                responseJSON.put("Error", I18N.getMsg("osd.drivers.library.NEW_SHARE_NOT_ACCESSIBLE"));
            }
        } catch (Exception e) {
            if (newShareID != -1) {
                OSDUtil.getInstance().getPersistence().delete(new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), newShareID, QueryConstants.EQUAL));
            }
            responseJSON.put("Error", I18N.getMsg("osd.drivers.library.DRIVERS_NOT_MOVED"));
            osdLogger.log(Level.WARNING, "Caught exception in migrateDrivers()", e);
        } finally {
            // The cache entries are cleared on every outcome, so each migration needs a fresh
            // isShareValid call with migrate set.
            OSDUtil.getInstance().dropCacheValue("DriverLibraryOldShare");
            OSDUtil.getInstance().dropCacheValue("DriverLibraryNewShare");
        }
        return responseJSON;
    }

    /**
     * Collects drivers from machines with DC installed
     * @throws Exception 
     */
    public void collectDriversByDCAgent() throws Exception
    {
        try{
        // Builds an internal API call to the inventory "invdriversbymodel" handler, with no
        // servlet request or response attached.
        APIRequestMapper.createRequestMapper();
        RequestMapper.Entity.Request invrequest = APIRequestMapper.getRequestForUri("inventory", "invdriversbymodel","invdriversbymodel");
        APIRequest apiRequest = new APIRequest();
        HashMap parametersList = new HashMap();
        // These two flags go to the handler as parameters; their handling lies inside that
        // handler.
        parametersList.put("isservicenow", Boolean.TRUE);
        parametersList.put("requestFromOSD", Boolean.TRUE);
        apiRequest.setParameterList(parametersList);
        apiRequest.setRequest(invrequest);
        apiRequest.setHttpServletRequest(null);
        apiRequest.setHttpServletResponse(null);

        APIUtil apiUtil = new APIUtil();
        apiUtil.handleMethodInvocation(apiRequest);
        // The handler's output is parsed as a JSON array, with one object per machine.
        JSONArray jsonArray = new JSONArray(apiUtil.getOutput().toString());
        for (int index = 0; index < jsonArray.length(); index++) {
            JSONObject jsonObject = (JSONObject) jsonArray.get(index);
            // The keys are read in lowercase: "RESOURCE_ID".toLowerCase() gives "resource_id".
            Long resourceID = Long.parseLong(jsonObject.get("RESOURCE_ID".toLowerCase()).toString());
            String servicePack = jsonObject.get("service_pack").toString();

            boolean isDriverCollected = OSDDriverLibraryUtil.getInstance().isDriverCollected(resourceID);
            // Collection is requested only for machines whose drivers are not yet collected and
            // whose service_pack text does not contain "Windows XP".
            if (!isDriverCollected && !servicePack.contains("Windows XP")) {
                OSDDriverLibraryUtil.getInstance().collectDriversThroughDCAgent(resourceID);
            }
        }
        } catch (Exception e) {
            osdLogger.log(Level.INFO, "Caught exception while fetching DC agent installed machines to get drivers." , e);
        }
    }

}
