/*
 * Keeps driver repositories and the driver rows imported from them in step with the storage they
 * point to. Adding a repository inserts a DriverRepository row and, for remote office 1, scans its
 * share at once. A scan goes through DriverRepositoryHandler, which writes result files into a
 * "scannedDrivers" folder under the OSD client data directory. Each file's "ServerDBResponse" is
 * imported into the driver tables, and the scan times are stored on ShareRepository.
 * updateAllDriversInDB calls updateDriversInDB once per selected repository; an incremental run
 * first checks stored INF paths and deletes mapping rows whose files are gone. The remaining
 * methods are lookups over DriverRepository and the mapping table and keep no instance state.
 */
package com.me.osd.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.JSONCreator;
import com.me.osd.server.util.OSDDriverLibraryUtil;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDMETrackUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.winaccess.DriverRepositoryHandler;
import com.me.osd.winaccess.OSDWinAccessProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class OSDDriverRepository {
    
    /**
     * Lazily created shared instance; getInstance fills it, but the public constructor still lets
     * callers build separate instances.
     */
    private static OSDDriverRepository osdDriverRepository = null;
    private static Logger osdLogger = Logger.getLogger("OSDLogger");

    public OSDDriverRepository() {
    }

    /**
     * Synchronized so two threads making the first call cannot each create and return a different
     * instance.
     */
    public static synchronized OSDDriverRepository getInstance() {

        if (osdDriverRepository == null) {
            osdDriverRepository = new OSDDriverRepository();
        }
        return osdDriverRepository;
    }

    /**
     * Returns the DRIVER_INF_FILE_NAME column of the DriverLibraryDetails row with this
     * DRIVER_DETAILS_ID, taken from the first matching row.
     */
    public String getINFPath(long infID) throws Exception {
        SelectQuery infQuery = new SelectQueryImpl(Table.getTable("DriverLibraryDetails"));
        infQuery.addSelectColumn(Column.getColumn("DriverLibraryDetails", "DRIVER_INF_FILE_NAME"));
        infQuery.addSelectColumn(Column.getColumn("DriverLibraryDetails", "DRIVER_DETAILS_ID"));
        infQuery.setCriteria(new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_DETAILS_ID"), infID, QueryConstants.EQUAL));
        return OSDUtil.getInstance().getPersistence().get(infQuery).getFirstValue("DriverLibraryDetails", "DRIVER_INF_FILE_NAME").toString();
    }

    /**
     * Collects the IDs of driver-storage share repositories linked to branch office 1, as strings
     * for the IN criteria. It then runs a non-rescan update over them, so each repository is
     * scanned with its own stored timestamp rather than as a full rescan.
     */
    public void validateAllDriverRepository() throws Exception {
        Criteria shareRepositoryCriteria = new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"),
                OSDConstants.STORAGE_TYPE_DRIVER_REPOSITORY, QueryConstants.EQUAL);

        shareRepositoryCriteria = shareRepositoryCriteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"),
                1, QueryConstants.EQUAL));

        Iterator repositoryIDsIterator = (OSDShareRepository.getInstance().getShareRepositoryDO(shareRepositoryCriteria)).get("ShareRepository", "SHARE_REPOSITORY_ID");
        ArrayList<String> repositoryIDList = new ArrayList<String>();
        while (repositoryIDsIterator.hasNext()) {
            repositoryIDList.add(repositoryIDsIterator.next().toString());
        }
        String[] repositoryIDArray = new String[repositoryIDList.size()];
        repositoryIDArray = repositoryIDList.toArray(repositoryIDArray);
        getInstance().updateAllDriversInDB(false, repositoryIDArray);
    }

    /**
     * Returns the new DRIVER_REPOSITORY_ID, or null when the name is null or the insert itself
     * fails. Exceptions are logged, not thrown. If the insert succeeds and a later step fails,
     * such as a null remoteOfficeID or a scan error, the ID is still returned.
     */
    public Long addDriverRepository(String driverRepositoryName, int storageType, String path, Long shareRepositoryID, Long remoteOfficeID) {
        Long driverRepositoryID = null;
        try {
            DataObject driverRepositoryDO = OSDUtil.getInstance().getPersistence().constructDataObject();
            if (driverRepositoryName == null) {
                osdLogger.log(Level.WARNING, "Driver Repository Name missing to add Driver Repository");
                return driverRepositoryID;
            }
            Row driverRepositoryRow = new Row("DriverRepository");
            driverRepositoryRow.set("DRIVER_REPOSITORY_NAME", driverRepositoryName);
            driverRepositoryRow.set("STORAGE_TYPE", storageType);
            // Storage type 1 links the row to a share repository and type 2 stores a plain path;
            // for any other type neither column is set.
            if (storageType == 1) {
                driverRepositoryRow.set("SHARE_REPOSITORY_ID", shareRepositoryID);
            } else if (storageType == 2) {
                driverRepositoryRow.set("PATH", path);
            }
            driverRepositoryDO.addRow(driverRepositoryRow);
            OSDUtil.getInstance().getPersistence().add(driverRepositoryDO);
            // Read from the row after add so the caller gets the key assigned on insert.
            driverRepositoryID = (Long) driverRepositoryRow.get("DRIVER_REPOSITORY_ID");
            // Only remote office 1 is scanned here, and the scan is keyed by the share repository
            // ID, not the new driver repository ID.
            if (remoteOfficeID.longValue() == 1L) {
                getInstance().addDriversToDB(OSDDriverLibraryUtil.getInstance().getStorageDetailsAsJSON(shareRepositoryID.longValue(), false), shareRepositoryID);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in adding DriverRepository : ", e);
        }
        return driverRepositoryID;
    }

    /**
     * Runs a scan from timestamp argument "0" and imports every result file for this share
     * repository. The folder step continues when the folder already exists or can be created;
     * otherwise nothing happens and no error is raised.
     */
    public void addDriversToDB(JSONObject repositoryDetails, long driverRepositoryID) throws Exception {
        String folderPath = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "scannedDrivers";
        File scannedFolder = new File(folderPath);
        if ((!scannedFolder.exists() && scannedFolder.mkdirs()) || scannedFolder.exists()) {

            ArrayList<String> fileNames = DriverRepositoryHandler.getInstance().ScanDriverRepository(repositoryDetails.getString("SAVE_LOCATION"),
                    repositoryDetails.getString("COMPUTER_NAME"), repositoryDetails.getString("DOMAIN_NAME"),
                    repositoryDetails.getString("NAME"),
                    repositoryDetails.getString("DESCRIPTION"),
                    repositoryDetails.getBoolean("IS_AD_DOMAIN"),
                    folderPath, OSDConstants.DRIVER_LIBRARY_NATIVE_SCAN, "" + 0);
            // Entry 0 of the scan result is the value stored as LAST_UPDATE_TIME, and entries 1
            // onward are result file names inside folderPath. An empty list leaves both times
            // unchanged and imports nothing.
            if (fileNames.size() != 0) {
                UpdateQuery updateQuery = new UpdateQueryImpl("ShareRepository");
                updateQuery.setCriteria(new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), driverRepositoryID, QueryConstants.EQUAL));
                updateQuery.setUpdateColumn("LAST_UPDATE_TIME", fileNames.get(0));
                updateQuery.setUpdateColumn("LAST_SCANNED_TIME", System.currentTimeMillis());
                OSDUtil.getInstance().getPersistence().update(updateQuery);

                for (int fileIndex = 1; fileIndex < fileNames.size(); fileIndex++) {
                    File scannedFile = new File(folderPath + File.separator + fileNames.get(fileIndex));
                    Scanner scanner = new Scanner(scannedFile);
                    // The "\\A" delimiter makes next() return the whole file as one token; an
                    // empty file makes next() throw, which ends the import and leaves that file
                    // and later ones in place.
                    String fileContents = scanner.useDelimiter("\\A").next();
                    scanner.close();
                    JSONObject driverDetailsJSON = (JSONObject) JSONCreator.getInstance().getJson(fileContents);
                    OSDDriverLibraryUtil.getInstance().updateDriversInDB((JSONObject) driverDetailsJSON.get("ServerDBResponse"), driverRepositoryID,null);
                    // Each file is deleted only after its import succeeds, so a failure leaves the
                    // unprocessed files in the folder.
                    scannedFile.delete();
                }
                // Reports the scan with flags (true, false), unlike updateDriversInDB, which
                // passes (true, true), along with the repository's driver count after import.
                OSDMETrackUtil.getInstance().invokeDriverRepositoryMETrackListener(true, false, driverRepositoryID, OSDDriverLibraryUtil.getInstance().getDriverCount(driverRepositoryID));
            }
        }
    }
    
    /**
     * A null ID array selects every share repository of driver storage type; otherwise only the
     * listed IDs are used. The hash maps each repository ID to the Long that updateDriversInDB
     * receives as updatedTime. The result is true even when single repositories fail, because
     * updateDriversInDB catches its own errors. It is false only when building the hash or the
     * loop throws, and that case is logged without the exception.
     */
    public boolean updateAllDriversInDB(boolean rescan, String[] driverRepositoryID) throws Exception {
        try {
            Hashtable<Long, Long> driverRepositoryHash;
            if (driverRepositoryID == null) {
                driverRepositoryHash = OSDShareRepository.getInstance().getShareRepositoryHash(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"),
                        OSDConstants.STORAGE_TYPE_DRIVER_REPOSITORY, QueryConstants.EQUAL));
            } else {
                driverRepositoryHash = OSDShareRepository.getInstance().getShareRepositoryHash(new Criteria(Column.getColumn("ShareRepository",
                        "SHARE_REPOSITORY_ID"), driverRepositoryID, QueryConstants.IN));
            }
            Set<Long> driverRepositoryIDs = driverRepositoryHash.keySet();
            for (Long repositoryID : driverRepositoryIDs) {
                // A rescan passes OSDConstants.LONG_ONE, which sends updateDriversInDB down its
                // full-scan branch, deleting the old mappings and skipping the file check.
                if (rescan) {
                    getInstance().updateDriversInDB(repositoryID, OSDConstants.LONG_ONE);
                } else {
                    getInstance().updateDriversInDB(repositoryID, driverRepositoryHash.get(repositoryID));
                }
            }
            return true;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception caught in updateAllDriversInDB");
        }
        return false;
    }
    /**
     * Finds stored driver files that no longer exist and deletes their HardwareTargetOSMapping
     * rows for this library. Each mapping row is joined to its share location, library path and
     * INF name to build a full file path. The hash is filled and cleared one batch at a time, so
     * the caller's hash is empty when this returns after a non-empty result.
     */
    public void getDriverPathsHash(Hashtable<String, String> driverPathHash, long driverRepositoryID) throws Exception {

        SelectQuery driverPathQuery = new SelectQueryImpl(Table.getTable("HardwareTargetOSMapping"));
        driverPathQuery.addJoin(new Join("HardwareTargetOSMapping", "ShareRepository", new String[]{"LIBRARY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
        driverPathQuery.addJoin(new Join("HardwareTargetOSMapping", "DriverLibraryDetails", new String[]{"DRIVER_DETAILS_ID"}, new String[]{"DRIVER_DETAILS_ID"}, Join.INNER_JOIN));
        driverPathQuery.addJoin(new Join("HardwareTargetOSMapping", "DriverLibraryPath", new String[]{"DRIVER_PATH"}, new String[]{"DRIVER_LIBRARY_PATH_ID"}, Join.INNER_JOIN));

        driverPathQuery.addSelectColumn(Column.getColumn("DriverLibraryDetails", "DRIVER_DETAILS_ID"));
        driverPathQuery.addSelectColumn(Column.getColumn("DriverLibraryDetails", "DRIVER_INF_FILE_NAME"));
        driverPathQuery.addSelectColumn(Column.getColumn("DriverLibraryPath", "DRIVER_LIBRARY_PATH_ID"));
        driverPathQuery.addSelectColumn(Column.getColumn("DriverLibraryPath", "DRIVER_LIBRARY_PATH"));
        driverPathQuery.addSelectColumn(Column.getColumn("ShareRepository", "STORAGE_LOCATION"));
        driverPathQuery.addSelectColumn(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"));
        driverPathQuery.addSelectColumn(Column.getColumn("HardwareTargetOSMapping", "DRIVER_DETAILS_ID"));
        driverPathQuery.addSelectColumn(Column.getColumn("HardwareTargetOSMapping", "LIBRARY_ID"));
        driverPathQuery.addSelectColumn(Column.getColumn("HardwareTargetOSMapping", "DRIVER_PATH"));

        driverPathQuery.setCriteria(new Criteria(Column.getColumn("HardwareTargetOSMapping", "LIBRARY_ID"), driverRepositoryID, QueryConstants.EQUAL));
        // Distinct selection plus grouping by every selected column keeps one result row per
        // unique combination of mapping, path and details.
        driverPathQuery.setDistinct(true);
        List groupList = new ArrayList();
        groupList.add(Column.getColumn("DriverLibraryDetails", "DRIVER_DETAILS_ID"));
        groupList.add(Column.getColumn("DriverLibraryDetails", "DRIVER_INF_FILE_NAME"));
        groupList.add(Column.getColumn("DriverLibraryPath", "DRIVER_LIBRARY_PATH_ID"));
        groupList.add(Column.getColumn("DriverLibraryPath", "DRIVER_LIBRARY_PATH"));
        groupList.add(Column.getColumn("ShareRepository", "STORAGE_LOCATION"));
        groupList.add(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"));
        groupList.add(Column.getColumn("HardwareTargetOSMapping", "DRIVER_DETAILS_ID"));
        groupList.add(Column.getColumn("HardwareTargetOSMapping", "LIBRARY_ID"));
        groupList.add(Column.getColumn("HardwareTargetOSMapping", "DRIVER_PATH"));
        GroupByClause groupByClause = new GroupByClause(groupList);
        driverPathQuery.setGroupByClause(groupByClause);

        DataObject driverPathDO = OSDUtil.getInstance().getPersistence().get(driverPathQuery);

        if (!driverPathDO.isEmpty()) {
            Long startTime = System.currentTimeMillis(), endTime = startTime;

            JSONObject repositoryDetails = OSDDriverLibraryUtil.getInstance().getStorageDetailsAsJSON(driverRepositoryID, false);
            ArrayList<String> sharePaths = new ArrayList<String>();
            int noOfDrivers = driverPathDO.size("DriverLibraryDetails");
            // File existence is checked in batches of at most 99 paths
            int threshold = 0;
            // Batch size is the smaller of the driver count and 99. For example, 250 paths give
            // existence checks of 99, 99 and 52 paths, while 40 paths give a single batch of 40.
            if (noOfDrivers >= 99) {
                threshold = 99;
            } else {
                threshold = noOfDrivers;
            }
            osdLogger.log(Level.INFO, "Total number of Drivers : " + noOfDrivers);
            Iterator<Row> infDetailsRows = driverPathDO.getRows("HardwareTargetOSMapping");
            while (infDetailsRows.hasNext()) {
                Row infRow = infDetailsRows.next();
                Long mappingID = Long.valueOf(infRow.get("DRIVER_DETAILS_ID").toString());
                // Related rows are located in the joined DataObject through the mapping row's
                // DRIVER_DETAILS_ID.
                Row driverLibraryRow = driverPathDO.getRow("DriverLibraryDetails", new Criteria(Column.getColumn("HardwareTargetOSMapping", "DRIVER_DETAILS_ID"), mappingID, QueryConstants.EQUAL));
                Row shareRepositoryRow = driverPathDO.getRow("ShareRepository", new Criteria(Column.getColumn("HardwareTargetOSMapping", "DRIVER_DETAILS_ID"), mappingID, QueryConstants.EQUAL));
                Row driverLibraryPathRow = driverPathDO.getRow("DriverLibraryPath", new Criteria(Column.getColumn("HardwareTargetOSMapping", "DRIVER_DETAILS_ID"), mappingID, QueryConstants.EQUAL));

                Long driverDetailsID = Long.valueOf(driverLibraryRow.get("DRIVER_DETAILS_ID").toString());
                Long pathID = Long.valueOf(driverLibraryPathRow.get("DRIVER_LIBRARY_PATH_ID").toString());
                String shareLocation = shareRepositoryRow.get("STORAGE_LOCATION").toString();
                String pathLocation = driverLibraryPathRow.get("DRIVER_LIBRARY_PATH").toString();
                String infFileName = driverLibraryRow.get("DRIVER_INF_FILE_NAME").toString();
                // Joins share location and library path with exactly one separator. With separator
                // "\", "S" + "net" and "S\" + "\net" both become "S\net"; when only one side has
                // the separator, the parts are simply concatenated.
                if ((!shareLocation.endsWith(File.separator)) && (!pathLocation.startsWith(File.separator))) {
                    shareLocation = shareLocation + File.separator + pathLocation;
                } else if (shareLocation.endsWith(File.separator) && pathLocation.startsWith(File.separator)) {
                    shareLocation = shareLocation + pathLocation.substring(File.separator.length());
                } else {
                    shareLocation = shareLocation + pathLocation;
                }

                // Appends the INF name the same way, so "S\net" with "e1.inf" becomes
                // "S\net\e1.inf".
                if (!shareLocation.endsWith(File.separator)) {
                    shareLocation = shareLocation + File.separator + infFileName;
                } else {
                    shareLocation = shareLocation + infFileName;
                }

                // The value "pathID,detailsID" is what a reported missing path is turned back
                // into. Two mappings with the same full path keep only the later IDs, while the
                // path list still holds both entries.
                driverPathHash.put(shareLocation, pathID + "," + driverDetailsID);
                sharePaths.add(shareLocation);
                // A batch is sent when it reaches the threshold or when the last mapping row has
                // been added, so the final partial batch is never skipped.
                if (sharePaths.size() == threshold || !infDetailsRows.hasNext()) {
                    String[] repositoryIDArray = new String[sharePaths.size()];
                    repositoryIDArray = sharePaths.toArray(repositoryIDArray);

                    ArrayList<String> errorINFs = OSDWinAccessProvider.getInstance().isFilesExisting(
                            repositoryDetails.getString("COMPUTER_NAME"),
                            repositoryDetails.getString("DOMAIN_NAME"),
                            repositoryDetails.getString("NAME"),
                            repositoryDetails.getString("DESCRIPTION"),
                            repositoryDetails.getBoolean("IS_AD_DOMAIN"),
                            repositoryIDArray);
                    if (errorINFs != null && errorINFs.size() != 0) {
                        Criteria repositoryCriteria = new Criteria(Column.getColumn("HardwareTargetOSMapping", "LIBRARY_ID"), driverRepositoryID, QueryConstants.EQUAL);
                        for (String errorPath : errorINFs) {
                            // Splits the stored value back into the DRIVER_PATH ID at index 0 and
                            // the DRIVER_DETAILS_ID at index 1, so the delete matches only the
                            // mapping row for that library, path and driver.
                            String[] shareIDs = driverPathHash.get(errorPath).split(",");
                            Criteria shareIDCriteria = repositoryCriteria.and(Column.getColumn("HardwareTargetOSMapping", "DRIVER_PATH"), shareIDs[0], QueryConstants.EQUAL);
                            shareIDCriteria = shareIDCriteria.and(Column.getColumn("HardwareTargetOSMapping", "DRIVER_DETAILS_ID"), shareIDs[1], QueryConstants.EQUAL);
                            OSDUtil.getInstance().getPersistence().delete(shareIDCriteria);
                        }
                    }
                    sharePaths.clear();
                    // Clearing both after each batch keeps the hash limited to the paths of the
                    // current check.
                    driverPathHash.clear();
                }
            }
            endTime = System.currentTimeMillis();
            osdLogger.log(Level.INFO, "Total time taken for Driver File Check {0}", new Object[]{endTime - startTime});
        }
    }

    /**
     * Scans one repository and imports the results. When updatedTime is OSDConstants.LONG_ONE, as
     * passed for a rescan, it runs a full scan; otherwise it first prunes missing INF files
     * through getDriverPathsHash and passes the timestamp to the scanner as text. The result is
     * true when the folder cannot be used or the scan returns nothing, and false only when an
     * exception is caught here.
     */
    public boolean updateDriversInDB(long driverRepositoryID, Long updatedTime) throws Exception {
        try {
            JSONObject repositoryDetails = OSDDriverLibraryUtil.getInstance().getStorageDetailsAsJSON(driverRepositoryID, false);
            String folderPath = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "scannedDrivers";
            File scannedFolder = new File(folderPath);
            if ((!scannedFolder.exists() && scannedFolder.mkdirs()) || scannedFolder.exists()) {

                Hashtable<String, String> driverPathsHash = new Hashtable<String, String>();
                if (updatedTime != OSDConstants.LONG_ONE) {
                    getInstance().getDriverPathsHash(driverPathsHash, driverRepositoryID);
                    osdLogger.log(Level.INFO, "Scheduled Scan initiated for Driver repository  : {0}", new Object[]{repositoryDetails.getString("SAVE_LOCATION")});
                }
                ArrayList<String> fileNames = DriverRepositoryHandler.getInstance().ScanDriverRepository(repositoryDetails.getString("SAVE_LOCATION"),
                        repositoryDetails.getString("COMPUTER_NAME"), repositoryDetails.getString("DOMAIN_NAME"),
                        repositoryDetails.getString("NAME"),
                        repositoryDetails.getString("DESCRIPTION"),
                        repositoryDetails.getBoolean("IS_AD_DOMAIN"),
                        folderPath, OSDConstants.DRIVER_LIBRARY_NATIVE_SCAN, updatedTime.toString());

                if (fileNames.size() != 0) {

                    // Existing mappings for the library are deleted only after the scan has
                    // returned results, so a scan that throws or finds nothing leaves the previous
                    // rows untouched.
                    if (updatedTime == OSDConstants.LONG_ONE) {
                        osdLogger.log(Level.INFO, "Full Scan initiated for Driver repository  : {0}", new Object[]{repositoryDetails.getString("SAVE_LOCATION")});
                        Criteria deleteDrivers = new Criteria(Column.getColumn("HardwareTargetOSMapping", "LIBRARY_ID"), driverRepositoryID, QueryConstants.EQUAL);
                        OSDUtil.getInstance().getPersistence().delete(deleteDrivers);
                    }

                    UpdateQuery updateQuery = new UpdateQueryImpl("ShareRepository");
                    updateQuery.setCriteria(new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), driverRepositoryID, QueryConstants.EQUAL));
                    // As in addDriversToDB, entry 0 of the scan result becomes LAST_UPDATE_TIME
                    // and the remaining entries are result files to import and delete.
                    updateQuery.setUpdateColumn("LAST_UPDATE_TIME", fileNames.get(0));
                    updateQuery.setUpdateColumn("LAST_SCANNED_TIME", System.currentTimeMillis());
                    OSDUtil.getInstance().getPersistence().update(updateQuery);

                    for (int fileIndex = 1; fileIndex < fileNames.size(); fileIndex++) {
                        File scannedFile = new File(folderPath + File.separator + fileNames.get(fileIndex));
                        Scanner scanner = new Scanner(scannedFile);
                        String fileContents = scanner.useDelimiter("\\A").next();
                        JSONObject driverDetailsJSON = (JSONObject) JSONCreator.getInstance().getJson(fileContents);
                        scanner.close();
                        OSDDriverLibraryUtil.getInstance().updateDriversInDB((JSONObject) driverDetailsJSON.get("ServerDBResponse"), driverRepositoryID, null);
                        scannedFile.delete();
                    }
                    OSDMETrackUtil.getInstance().invokeDriverRepositoryMETrackListener(true, true, driverRepositoryID, OSDDriverLibraryUtil.getInstance().getDriverCount(driverRepositoryID));
                    return true;
                }
            }
            return true;
        } catch (SyMException ex) {
            osdLogger.log(Level.WARNING, "SyMException occurred during updating Drivers ", ex);
            osdLogger.log(Level.INFO, "Error Code captured in exception is {0} with remarks {1} : ", new Object[]{ex.getErrorCode(), ex.getMessage()});
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception caught in updateDriversInDB :" + e);
        }
        return false;
    }

    /**
     * Marks every mapping row of the library as unavailable in one update; failures are only
     * logged, so the caller cannot tell whether the flag changed.
     */
    public void setDriversAsUnavailable(long repositoryID) {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("HardwareTargetOSMapping");
            updateQuery.setUpdateColumn("IS_DRIVER_AVAILABLE", false);
            updateQuery.setCriteria(new Criteria(Column.getColumn("HardwareTargetOSMapping", "LIBRARY_ID"), repositoryID, QueryConstants.EQUAL));
            OSDUtil.getInstance().getPersistence().update(updateQuery);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception caught in setDriversAsUnavailable :" + e);
        }
    }

    /**
     * A null ID passes a null criteria to the persistence read, the same form
     * getDriverRepositoryHash uses for its listing. DataAccessException is logged and rethrown.
     */
    public DataObject getDriverRepositoryDO(Long driverRepositoryID) throws Exception {
        try {
            Criteria driverRepositoryCriteria = null;
            if (driverRepositoryID != null) {
                driverRepositoryCriteria = new Criteria(Column.getColumn("DriverRepository", "DRIVER_REPOSITORY_ID"), driverRepositoryID, QueryConstants.EQUAL);
            }
            return OSDUtil.getInstance().getPersistence().get("DriverRepository", driverRepositoryCriteria);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception while getting DriverRepository DO : ");
            throw e;
        }
    }

    /**
     * getDriverRepositoryHash calls this overload with a cast null.
     */
    public DataObject getDriverRepositoryDO(Criteria driverRepositoryCriteria) throws Exception {
        try {
            return OSDUtil.getInstance().getPersistence().get("DriverRepository", driverRepositoryCriteria);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception while getting DriverRepository DO : ");
            throw e;
        }
    }

    /**
     * The left join keeps driver repositories that have no matching ShareRepository row, such as
     * those stored with a plain PATH. The ID filter is applied only when an ID is given.
     */
    public DataObject getCompleteDriverRepositoryDO(Long driverRepositoryID) throws Exception {
        try {
            Criteria driverRepositoryCriteria = null;
            SelectQuery driverRepositoryQuery = new SelectQueryImpl(Table.getTable("DriverRepository"));
            driverRepositoryQuery.addJoin(new Join("DriverRepository", "ShareRepository",
                    new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, Join.LEFT_JOIN));
            driverRepositoryQuery.addSelectColumn(new Column(null, "*"));
            if (driverRepositoryID != null) {
                driverRepositoryCriteria = new Criteria(Column.getColumn("DriverRepository", "DRIVER_REPOSITORY_ID"), driverRepositoryID, QueryConstants.EQUAL);
                driverRepositoryQuery.setCriteria(driverRepositoryCriteria);
            }
            return OSDUtil.getInstance().getPersistence().get(driverRepositoryQuery);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception while getting complete DriverRepository DO : ", e);
            throw e;
        }
    }

    /**
     * Maps each DRIVER_REPOSITORY_ID to its name.
     */
    public Hashtable<Long, String> getDriverRepositoryHash() throws Exception {
        try {
            Hashtable<Long, String> driverRepositoryHash = new Hashtable();
            // The cast selects the Criteria overload instead of the Long one.
            Iterator<Row> driverRepositoryIte = getDriverRepositoryDO((Criteria) null).getRows("DriverRepository");
            while (driverRepositoryIte.hasNext()) {
                Row driverRepositoryRow = driverRepositoryIte.next();
                driverRepositoryHash.put((Long) driverRepositoryRow.get("DRIVER_REPOSITORY_ID"), driverRepositoryRow.get("DRIVER_REPOSITORY_NAME").toString());
            }
            return driverRepositoryHash;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while getting DriverRepository Hashtable : ", e);
            throw e;
        }
    }

    /**
     * Builds, for each repository, a two-item list of its name and the storage location of its
     * linked share repository. This needs two more lookups per repository.
     */
    public Hashtable<Long, ArrayList> getDriverRepositosyUI() throws Exception {
        Hashtable<Long, ArrayList> driverRepositories = new Hashtable();
        try {
            Hashtable<Long, String> driverRepositoryHash = getDriverRepositoryHash();
            Set keys = driverRepositoryHash.keySet();
            for (Object key : keys) {
                ArrayList details = new ArrayList();
                details.add(driverRepositoryHash.get(key));
                details.add(OSDShareRepository.getInstance().getStorageLocation(getDriverShareRepoID((Long) key)));
                driverRepositories.put((Long) key, details);
            }
            return driverRepositories;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception while getting driverRepositoryForUI : ", ex);
            throw ex;
        }
    }

    /**
     * Returns null when no DriverRepository row matches. A null driverID reaches
     * getDriverRepositoryDO without criteria, so the first row read is used.
     */
    public Long getDriverShareRepoID(Long driverID) throws Exception {
        try {
            DataObject driverDO = getDriverRepositoryDO(driverID);
            if (driverDO.isEmpty()) {
                return null;
            }
            return (Long) driverDO.getFirstRow("DriverRepository").get("SHARE_REPOSITORY_ID");

        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while getting driver's shareRepository ID  : ", e);
            throw e;
        }
    }

    /**
     * Selects the driver repositories whose SHARE_REPOSITORY_ID equals the given share path ID.
     */
    public DataObject getDriverRepoDO(Long sharePathID) throws Exception {
        try {
            Criteria driverCriteria = new Criteria(Column.getColumn("DriverRepository", "SHARE_REPOSITORY_ID"), sharePathID, QueryConstants.EQUAL);
            DataObject driverDO = getDriverRepositoryDO(driverCriteria);
            return driverDO;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception caught while getting DriverRepository DO : ", ex);
            throw ex;
        }
    }

    /**
     * True when no driver repository uses this share path, false when at least one does.
     */
    public boolean validateDriverSharePathAI(Long sharePathID) throws Exception {
        try {
            DataObject driverDO = getDriverRepoDO(sharePathID);
            return driverDO.isEmpty();

        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while getting AI Driver Validation : ", e);
            throw e;
        }
    }

    /**
     * Returns the name from the first driver repository on this share path, or null when there is
     * none.
     */
    public String getDriverName(Long sharePathID) throws Exception {
        try {
            DataObject driverDO = getDriverRepoDO(sharePathID);
            if (driverDO.isEmpty()) {
                return null;
            }
            return driverDO.getFirstValue("DriverRepository", "DRIVER_REPOSITORY_NAME").toString();

        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while getting DriverName : ", e);
            throw e;
        }
    }
    
    /**
     * Returns the stored DRIVER_SCAN_DETAILS text and, when it is absent, stores and returns
     * "false". Any exception also returns "false", so an error looks the same as no scan running.
     */
    public String getScanInProgress() throws Exception {
        try {
            Object scanCurrentStatus = OSDUtil.getInstance().getOSDParameter("DRIVER_SCAN_DETAILS");
            if (scanCurrentStatus == null) {
                OSDUtil.getInstance().updateOSDParameter("DRIVER_SCAN_DETAILS", "false");
                return "false";
            } else {
                return scanCurrentStatus.toString();
            }
        } catch (Exception ex) {
            osdLogger.log(Level.SEVERE, "Exception in getScanInProgress : " + ex);
            return "false";
        }
    }
    
    /**
     * True when at least one mapping row joins to driver details whose DRIVER_CLASS is one of the
     * five listed classes; false when the query returns nothing.
     */
    public boolean isDriverAvailableForMedia() throws DataAccessException{
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DriverLibraryDetails"));
            selectQuery.addJoin(new Join("DriverLibraryDetails","HardwareTargetOSMapping",new String[]{"DRIVER_DETAILS_ID"},new String[]{"DRIVER_DETAILS_ID"},Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("HardwareTargetOSMapping","HW_TARGET_OS_MAPPING_ID"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("DriverLibraryDetails","DRIVER_CLASS"),new String[]{"NET","HDC", "DiskDrive", "HIDClass","SCSIAdapter"},QueryConstants.IN,false));

            if(OSDUtil.getInstance().getPersistence().get(selectQuery).isEmpty()) {
                return false;
            }
        return true;
    }
}
