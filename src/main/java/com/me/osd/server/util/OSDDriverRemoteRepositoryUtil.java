/*
 * Prepares and tracks the copying of driver folders from share repositories to remote offices,
 * using zip files kept in an HTTP repository folder named DriverReplication and rows in
 * ZipFileDetails and ZipFileDriverFolderRel. For a client's driver request it first prunes zip
 * rows whose file or source folder is gone, then zips any matching driver folders not yet zipped.
 * It then either sends drivers to the agent at once or writes a per-office DriverMetadata.json,
 * stores the request and starts replication. Status messages from the remote office later update
 * DriverReplicationStatus and ZipFileROReplicationStatus, and a completed segmented driver scan
 * rebuilds the office's hardware mappings and replays stored requests whose replication succeeded.
 * Request files, scan segments and metadata live under the OSD client data directory, and the one
 * shared instance keeps no state beyond its logger.
 */
package com.me.osd.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.constants.OSDConstants;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nearly all database access goes through OSDUtil's persistence layer; the two exceptions are the
 * raw RelationalAPI queries in getDriverPathDetailsForRoReplication and
 * getCriteriaForAlreadyReplicatedDriverList, and each of those opens and closes its own connection
 * per call.
 */
public class OSDDriverRemoteRepositoryUtil
{

    /**
     * Filled lazily by getInstance; the accessor is synchronized so two threads cannot each build
     * one.
     */
    private static OSDDriverRemoteRepositoryUtil osdDriverRemoteRepositoryUtil = null;
    private Logger osdLogger;
    /**
     * Status codes the remote office sends in STATUS; getStatus turns them into log labels, and
     * the literal 1 and 2 used in queries below are the same values as STATUS_SUCCESS and
     * STATUS_FAILED.
     */
    private static final int STATUS_IN_PROGRESS = 0;
    private static final int STATUS_SUCCESS = 1;
    private static final int STATUS_FAILED = 2;

    public OSDDriverRemoteRepositoryUtil()
    {
        osdLogger = Logger.getLogger("OSDLogger");
    }

    public static synchronized OSDDriverRemoteRepositoryUtil getInstance()
    {
        if (osdDriverRemoteRepositoryUtil == null)
        {
            osdDriverRemoteRepositoryUtil = new OSDDriverRemoteRepositoryUtil();
        }
        return osdDriverRemoteRepositoryUtil;
    }

    /**
     * The order of steps matters: the zip tables are pruned first, so the zipped-path exclusion
     * and the final zip query only read rows that survived the pruning. Folders found by the path
     * query are zipped before the final zip query runs, so that query can see their new rows.
     * remoteOfficeRepoId is the branch office ID used in every later lookup. clientId,
     * macAddressId and timeStamp are stored with the request only when replication is still
     * needed.
     */
    public void processRemoteOfficeDriverReplication(JSONObject machineSettings, JSONArray driverList, JSONArray installedDriverList, Long remoteOfficeRepoId, Long clientId, Long macAddressId, Long timeStamp) throws Exception
    {
        validatePrecenceOFilesElseDeleteEntries(machineSettings, driverList, installedDriverList);
        removeZipFilesWithDeletedFolders();       
        ArrayList driverPathList = getDriverPathDetailsForRoReplication(machineSettings, driverList, installedDriverList, remoteOfficeRepoId);
        if (driverPathList != null && !driverPathList.isEmpty())
        {
            this.processDriverPathListForReplication(driverPathList);
        }
        SelectQuery selectQuery = this.getSelectQueryForDriverReplicationJSON(machineSettings, driverList, installedDriverList, remoteOfficeRepoId);
        DataObject zipFileMetaDataDO = OSDUtil.getInstance().getPersistence().get(selectQuery);
        // No zip row survives the filters in one of two cases: no zip matches the request, or
        // every matching driver is already present in the office's repositories. The drivers are
        // then framed and sent straight to the agent, and no metadata is written and no
        // replication is started.
        if (zipFileMetaDataDO.isEmpty())
        {
            osdLogger.log(Level.INFO, "All the drivers requested by client " + clientId + " are already replicated. So continuing with the request");
            OSDDriverLibraryUtil.getInstance().frameAndSendDriversToAgent(machineSettings, driverList, installedDriverList, clientId, remoteOfficeRepoId);
        }
        else
        {
            this.addOrUpdateMetaDataJSONAndUpdateHardwareRequestDetails(zipFileMetaDataDO, machineSettings, driverList, installedDriverList, remoteOfficeRepoId, clientId, macAddressId, timeStamp);
        }
    }

    /**
     * Runs the path query on a raw RelationalAPI connection and turns the resulting DataSet into
     * one Hashtable per driver folder still to be zipped. The connection and data set are closed
     * in finally whether or not the query fails, and a failure is logged and then rethrown
     * unchanged.
     */
    public ArrayList getDriverPathDetailsForRoReplication(JSONObject machineSettings, JSONArray driverList, JSONArray installedDriverList, Long remoteOfficeRepoId) throws Exception
    {
        Connection conn = null;
        DataSet dataSet = null;
        try
        {
            osdLogger.log(Level.INFO, "Initiating fetch for driver folder paths for remote office replication");
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            conn = (Connection) relationalAPI.getConnection();
            SelectQuery selectQuery = this.frameSelectQueryForDriverPathFetchForRoReplication(machineSettings, driverList, installedDriverList, remoteOfficeRepoId);
            dataSet = relationalAPI.executeQuery(selectQuery, conn);
            osdLogger.log(Level.INFO, "Successfully fetched driver folder paths for remote office replication");
            // The DataSet has to be read completely here, before the finally block closes it.
            return this.frameDriverPathDetailsHash(dataSet, installedDriverList);
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Exception while fetching driver folder paths for remote office replication", e);
            throw e;
        }
        finally
        {
            this.closeConnection(conn);
            this.CloseDataSet(dataSet);
        }
    }

    /**
     * Walks from BranchOfficeDetails to the linked share repositories, then to each repository's
     * HardwareTargetOSMapping rows (whose LIBRARY_ID holds the repository ID). From each mapping
     * it joins the driver folder, the driver details, the target OS and the hardware ID. Every
     * join is inner, so a mapping that lacks any of these links yields no row.
     */
    public SelectQuery frameSelectQueryForDriverPathFetchForRoReplication(JSONObject machineSettings, JSONArray driverList, JSONArray installedDriverList, Long remoteOfficeRepoId) throws Exception
    {

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
        selectQuery.addJoin(new Join("BranchOfficeDetails", "ShareRepoToBranchOfficeRel", new String[]
        {
            "BRANCH_OFFICE_ID"
        }, new String[]
        {
            "BRANCH_OFFICE_ID"
        }, Join.INNER_JOIN));

        selectQuery.addJoin(new Join("ShareRepoToBranchOfficeRel", "ShareRepository", new String[]
        {
            "SHARE_REPOSITORY_ID"
        }, new String[]
        {
            "SHARE_REPOSITORY_ID"
        }, Join.INNER_JOIN));

        selectQuery.addJoin(new Join("ShareRepository", "HardwareTargetOSMapping", new String[]
        {
            "SHARE_REPOSITORY_ID"
        }, new String[]
        {
            "LIBRARY_ID"
        }, Join.INNER_JOIN));

        selectQuery.addJoin(new Join("HardwareTargetOSMapping", "DriverLibraryPath", new String[]
        {
            "DRIVER_PATH"
        }, new String[]
        {
            "DRIVER_LIBRARY_PATH_ID"
        }, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("HardwareTargetOSMapping", "DriverLibraryDetails", new String[]
        {
            "DRIVER_DETAILS_ID"
        }, new String[]
        {
            "DRIVER_DETAILS_ID"
        }, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("HardwareTargetOSMapping", "TargetOSVersion", new String[]
        {
            "TARGET_OS_ID"
        }, new String[]
        {
            "TARGET_OS_VERSION_ID"
        }, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("HardwareTargetOSMapping", "HardwareIDList", new String[]
        {
            "HARDWARE_ID"
        }, new String[]
        {
            "HARDWARE_ID_LIST_ID"
        }, Join.INNER_JOIN));

        selectQuery.addSelectColumn(Column.getColumn("ShareRepository", "STORAGE_LOCATION"));
        selectQuery.addSelectColumn(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ShareRepository", "SHARE_CREDENTIAL_ID"));
        selectQuery.addSelectColumn(Column.getColumn("HardwareTargetOSMapping", "DRIVER_DETAILS_ID"));
        selectQuery.addSelectColumn(Column.getColumn("DriverLibraryPath", "DRIVER_LIBRARY_PATH"));
        selectQuery.addSelectColumn(Column.getColumn("DriverLibraryPath", "DRIVER_LIBRARY_PATH_ID"));
        selectQuery.addSelectColumn(Column.getColumn("HardwareIDList", "HARDWARE_ID_LIST_ID"));
        selectQuery.addSelectColumn(Column.getColumn("HardwareIDList", "HARDWARE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("DriverLibraryDetails", "DRIVER_DATE_TIMESTAMP"));
        // DRIVER_DATE_TIMESTAMP is also in the group-by list, so each group holds a single
        // timestamp and its maximum equals that value; frameDriverPathDetailsHash reads the plain
        // column.
        selectQuery.addSelectColumn(Column.getColumn("DriverLibraryDetails", "DRIVER_DATE_TIMESTAMP").maximum());
        
        List groupByList = new ArrayList();
        groupByList.add(new Column("ShareRepository", "STORAGE_LOCATION"));
        groupByList.add(new Column("ShareRepository", "SHARE_REPOSITORY_ID"));
        groupByList.add(new Column("ShareRepository", "SHARE_CREDENTIAL_ID"));
        groupByList.add(Column.getColumn("HardwareTargetOSMapping", "DRIVER_DETAILS_ID"));
        groupByList.add(new Column("DriverLibraryPath", "DRIVER_LIBRARY_PATH"));
        groupByList.add(new Column("DriverLibraryPath", "DRIVER_LIBRARY_PATH_ID"));
        groupByList.add(new Column("HardwareIDList", "HARDWARE_ID_LIST_ID"));
        groupByList.add(new Column("HardwareIDList", "HARDWARE_ID"));
        groupByList.add(new Column("DriverLibraryDetails", "DRIVER_DATE_TIMESTAMP"));
        GroupByClause groupByClause = new GroupByClause(groupByList);
        selectQuery.setGroupByClause(groupByClause);

        // Only repositories flagged as available are searched.
        Criteria filterQuery = new Criteria(Column.getColumn("ShareRepository", "IS_SHARE_AVAILABLE"), true, QueryConstants.EQUAL);
        // Only repositories linked to branch office ID 1 are searched as sources, whatever the
        // value of remoteOfficeRepoId.
        filterQuery = filterQuery.and(new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), Integer.valueOf(1), QueryConstants.EQUAL));
        // machineSettings is optional in this method: the pre-bundle path passes null and gets no
        // OS filter.
        if (machineSettings != null && !JSONObject.NULL.equals(machineSettings))
        {
            Criteria osCriteria = OSDDriverLibraryUtil.getInstance().getCriteriaFromMachineSettings(machineSettings);
            filterQuery = filterQuery.and(osCriteria);
        }
        //Get only the driver repository info and not the image based drivers.
        filterQuery = filterQuery.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), new Integer[]
        {
            OSDConstants.STORAGE_TYPE_DRIVER_REPOSITORY,OSDConstants.STORAGE_TYPE_DRIVER_LIBRARY
        }, QueryConstants.IN));
        // Consider only drivers that are available.
        filterQuery = filterQuery.and(new Criteria(Column.getColumn("HardwareTargetOSMapping", "IS_DRIVER_AVAILABLE"), true, QueryConstants.EQUAL));
        
        // Hardware and compatible IDs from both the requested and the installed lists are merged
        // into one IN list, with duplicates kept. The installed drivers' IDs are included so that
        // newer versions of them can be chosen; frameDriverPathDetailsHash later drops those that
        // are not newer than what the client already has.
        ArrayList consolidatedHardwareIdList = getConsolidatedHardwareIDList(driverList, installedDriverList);
        filterQuery = filterQuery.and(new Criteria(Column.getColumn("HardwareIDList", "HARDWARE_ID"), consolidatedHardwareIdList.toArray(new String[consolidatedHardwareIdList.size() ]), QueryConstants.IN));
        
        // A null or -1 ID skips the exclusion of drivers already present in the office's
        // repositories, and handlePreBundleForRemoteOfficeDriverReplication passes -1. The null
        // test has to come first, because comparing the Long with -1 unboxes it.
        if (remoteOfficeRepoId != null && remoteOfficeRepoId != -1)
        {
            Criteria alreadyReplDriverQuery = this.getCriteriaForAlreadyReplicatedDriverList(remoteOfficeRepoId);
            if (alreadyReplDriverQuery != null)
            {
                filterQuery = filterQuery.and(alreadyReplDriverQuery);
            }
        }
        
        // Excludes folders that already have a zip relation row for the same repository, so each
        // repository folder is zipped only once.
        filterQuery = filterQuery.and(getCriteriaForAlreadyZippedPaths());
        
        // With the ascending flag false, the newest driver dates come first.
        // frameDriverPathDetailsHash depends on this order, because the first row it sees for a
        // hardware ID decides that ID.
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("DriverLibraryDetails", "DRIVER_DATE_TIMESTAMP"), false));
        selectQuery.setCriteria(filterQuery);
        selectQuery.setDistinct(true);
        return selectQuery;
    }

    /**
     * Builds NOT(repository = r AND folder = p) for every ZipFileDriverFolderRel row and ANDs the
     * results together. Example: rows (5, 9) and (5, 7) give NOT(5,9) AND NOT(5,7), which still
     * lets repository 6 folder 9 through. The method returns null when no relation row exists, and
     * the IDs are compared as strings produced by String.valueOf.
     */
    private Criteria getCriteriaForAlreadyZippedPaths() throws DataAccessException
    {
        osdLogger.log(Level.INFO, "Fetching already zipped folder paths");
        
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ZipFileDetails"));
        selectQuery.addJoin(new Join("ZipFileDetails", "ZipFileDriverFolderRel", new String[] {
            "ZIP_FILE_ID"
        }, new String[] {
            "ZIP_FILE_ID"
        }, Join.INNER_JOIN));
        
        selectQuery.addSelectColumn(Column.getColumn("ZipFileDriverFolderRel", "DRIVER_FOLDER_REL_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ZipFileDriverFolderRel", "DRIVER_PATH_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ZipFileDriverFolderRel", "SHARE_REPOSITORY_ID"));
        
        DataObject driverPathDo = OSDUtil.getInstance().getPersistence().get(selectQuery);
        Iterator pathItr = driverPathDo.getRows("ZipFileDriverFolderRel");
        Criteria filter = null;
        while (pathItr.hasNext())
        {
            Row row = (Row) pathItr.next();
            Criteria pathCriteria = new Criteria(Column.getColumn("ShareRepository","SHARE_REPOSITORY_ID"),String.valueOf(row.get("SHARE_REPOSITORY_ID")),QueryConstants.EQUAL);
            pathCriteria = pathCriteria.and(new Criteria(Column.getColumn("DriverLibraryPath","DRIVER_LIBRARY_PATH_ID"),String.valueOf(row.get("DRIVER_PATH_ID")),QueryConstants.EQUAL));
            pathCriteria = pathCriteria.negate();
            if(filter == null)
            {
                filter = pathCriteria;
	    }
	    else
	    {
                filter = filter.and(pathCriteria);
            }
        }
        osdLogger.log(Level.INFO, "Successfully fetched already zipped folder paths.");
       return filter;        
    }

    /**
     * Reads the sorted rows and keeps a row only if three tests pass: its repository folder is not
     * yet taken, its hardware ID has not been seen, and the client either lacks that ID or has it
     * with an older driver date than the row. Each kept row becomes a Hashtable carrying the
     * repository, folder, driver details, credential and target path that the zipping step needs.
     */
    public ArrayList<Hashtable> frameDriverPathDetailsHash(DataSet dataSet, JSONArray installedDriverList) throws Exception
    {
        ArrayList driverPathDetails = new ArrayList<Hashtable>();
        Set<String> hardwareIdSet = new HashSet<>();
        Set<String> driverStorageLocationSet = new HashSet<>();
        // Creating a map to store the updated of installed Hardware ID on that client.
        // this is done to limit the drivers to be replicated on that client.
        Map<String, Long> installedHwIdUpdateTimeMap = this.getInstalledHwIdUpdateTimeMap(installedDriverList);

        // installedDriverList may be null; the map is then empty, and no row is dropped on account
        // of installed drivers.
        while (dataSet.next())
        {
            // The key pairs the repository ID with the folder ID, so repository 5 and folder 9
            // give "5:@9", and a folder shared by several hardware IDs is emitted only once.
            String storageLocation = dataSet.getAsString("SHARE_REPOSITORY_ID") + ":@" + dataSet.getAsString("DRIVER_LIBRARY_PATH_ID");
            String hardwareId = dataSet.getAsString("HARDWARE_ID");
            // In case the latest added updated time stamp of a driver is lesser than that of the installed 
            // driver on this client we are skiping that driver from replication
            if (!driverStorageLocationSet.contains(storageLocation) && !hardwareIdSet.contains(hardwareId)
                    && (!installedHwIdUpdateTimeMap.containsKey(hardwareId) || installedHwIdUpdateTimeMap.get(hardwareId) < dataSet.getAsLong("DRIVER_DATE_TIMESTAMP")))
            {
                driverStorageLocationSet.add(storageLocation);
                Hashtable driverPathHash = new Hashtable();
                driverPathHash.put("SHARE_REPOSITORY_ID", dataSet.getValue("SHARE_REPOSITORY_ID"));
                driverPathHash.put("STORAGE_LOCATION", dataSet.getValue("STORAGE_LOCATION"));
                driverPathHash.put("DRIVER_LIBRARY_PATH_ID", dataSet.getValue("DRIVER_LIBRARY_PATH_ID"));
                driverPathHash.put("DRIVER_DETAILS_ID", dataSet.getValue("DRIVER_DETAILS_ID"));
                driverPathHash.put("DRIVER_LIBRARY_PATH", dataSet.getValue("DRIVER_LIBRARY_PATH"));
                driverPathHash.put("DRIVER_DATE_TIMESTAMP", dataSet.getValue("DRIVER_DATE_TIMESTAMP"));
                driverPathHash.put("SHARE_CREDENTIAL_ID", dataSet.getValue("SHARE_CREDENTIAL_ID"));
                // Each entry carries the absolute DriverReplication path for the zipping step;
                // each lookup goes through OSDUtil.createDir.
                driverPathHash.put("httpRepositoryPath", this.getHTTPRepoAbsPathForRoReplication());
                driverPathDetails.add(driverPathHash);
            }
            // The hardware ID is recorded even when its row was skipped, so after the newest row
            // for an ID is seen, its older rows are ignored. Example, newest first: (A, 5:@9, 200)
            // is kept; (A, 5:@7, 100) is dropped because A is already seen; (B, 5:@9, 150) is
            // dropped because 5:@9 is taken. If the client had A installed with time 250, the
            // first row fails the time test and A's older rows are still left out.
            hardwareIdSet.add(hardwareId);
        }
        return driverPathDetails;
    }

    /**
     * Maps every hardware and compatible ID of each installed driver to that driver's date, as
     * converted by OSDDriverLibraryUtil. When two installed drivers list the same ID, the later
     * one in the array wins. Each object must hold both list keys and DRIVER_DATE, because get and
     * getString throw on a missing key; either list may be JSON null, and is then skipped.
     */
    private Map<String, Long> getInstalledHwIdUpdateTimeMap(JSONArray installedDriverList) throws JSONException, Exception
    {
        Map<String, Long> installedHwIdUpdateTimeMap = new HashMap<String, Long>();
        if (installedDriverList != null)
        {
            for (int index = 0; index < installedDriverList.length(); index++)
            {
                JSONObject driverObject = (JSONObject) installedDriverList.get(index);
                Object hardwareIDList = driverObject.get("HARDWARE_ID_LIST");
                Object compatibleIDList = driverObject.get("COMPATIBLE_ID_LIST");
                Long driverTimestamp = OSDDriverLibraryUtil.getInstance().convertDriverDateToTimestamp(driverObject.getString("DRIVER_DATE"));
                if (!JSONObject.NULL.equals(hardwareIDList))
                {
                    addHwIdToMap(installedHwIdUpdateTimeMap, (JSONArray) hardwareIDList, driverTimestamp);
                }
                if (!JSONObject.NULL.equals(compatibleIDList))
                {
                    addHwIdToMap(installedHwIdUpdateTimeMap, (JSONArray) compatibleIDList, driverTimestamp);
                }
            }
        }
        return installedHwIdUpdateTimeMap;
    }

    /**
     * Uses a plain put, so an existing entry is overwritten rather than compared.
     */
    private void addHwIdToMap(Map<String, Long> installedHwIdUpdateTimeMap, JSONArray hardwareIDList, Long driverTimestamp) throws JSONException
    {
        for (int index = 0; index < hardwareIDList.length(); index++)
        {
            installedHwIdUpdateTimeMap.put(hardwareIDList.getString(index), driverTimestamp);
        }
    }

    /**
     * Opens each source repository and hands the whole folder list as one JSON string to
     * OSDZipUtil. It then parses the JSON reply, closes the repositories, and records one pair of
     * zip rows for each zip the reply reports. The reply must contain errorString and
     * zipFileDetails, or getString and getJSONArray throw.
     */
    public void processDriverPathListForReplication(ArrayList driverList) throws Exception
    {
        osdLogger.log(Level.INFO, "Processing driver folder paths for remote office replication");
        this.openConnectionsForAlltheShareRepos(driverList);
        JSONArray jsonArray = new JSONArray(driverList);
        // Every double quote becomes backslash-quote before the text is passed on as a single
        // string.
        String jsonArrayString = jsonArray.toString().replace("\"", "\\\"");
        String zipFileOutput = OSDZipUtil.getInstance().createZipFileByExecJar(jsonArrayString);
        JSONObject zipFileDestails = new JSONObject(zipFileOutput);
        String errorString = zipFileDestails.getString("errorString");
        // A non-empty errorString is only logged, so any zips that were produced are still
        // recorded below.
        if (errorString != null && !"".equals(errorString))
        {
            osdLogger.log(Level.WARNING, "Consolidated error while compressing drivers: " + errorString);
        }
        JSONArray zipFileDetailsArray = zipFileDestails.getJSONArray("zipFileDetails");
        // Closing is driven by the repositories named in the zip results, keyed by
        // STORAGE_LOCATION, and not by the list that was opened.
        this.closeConnectionsForAlltheShareRepos(zipFileDetailsArray);
        for (int index = 0; index < zipFileDetailsArray.length(); index++)
        {
            JSONObject zipFileDetails = (JSONObject) zipFileDetailsArray.get(index);
            // populate DB with zip file details 
            this.populateZipDetailsInDB(zipFileDetails);
        }
        osdLogger.log(Level.INFO, "Successfully processed driver folder paths for remote office replication");
    }

    /**
     * Closes each repository path once, however many zips came from it. A failure is logged, and
     * the loop moves on to the next entry.
     */
    private void closeConnectionsForAlltheShareRepos(JSONArray zipFileDetailsArray) throws JSONException
    {
        Set<String> shareRepoInSet = new HashSet<>();
        for (int index = 0; index < zipFileDetailsArray.length(); index++)
        {
            JSONObject sharedetails = (JSONObject) zipFileDetailsArray.get(index);
            try
            {
                String sharePath = String.valueOf(sharedetails.get("STORAGE_LOCATION"));
                if (!shareRepoInSet.contains(sharePath))
                {
                    shareRepoInSet.add(sharePath);
                    OSDShareRepository.getInstance().closeNetworkConnectionForShareRepository(sharePath);
                }
            }
            catch (Exception e)
            {
                osdLogger.log(Level.WARNING, "Exception while closing connection with Share reposiotory with ID " + sharedetails.get(
                        "SHARE_REPOSITORY_ID"), e);
            }
        }
    }

    /**
     * Opens one network connection per distinct SHARE_REPOSITORY_ID, using that repository's
     * credential. SHARE_REPOSITORY_ID and SHARE_CREDENTIAL_ID must hold Long values or the casts
     * throw, and the first cast sits outside the try. A failure to open is logged, and the
     * remaining repositories are still opened.
     */
    private void openConnectionsForAlltheShareRepos(ArrayList driverList) throws Exception
    {
        Set<Long> shareRepoInSet = new HashSet<>();
        for (int index = 0; index < driverList.size(); index++)
        {
            Hashtable sharedetails = (Hashtable) driverList.get(index);
            Long shareId = (Long) sharedetails.get("SHARE_REPOSITORY_ID");
            try
            {
                if (!shareRepoInSet.contains(shareId))
                {
                    shareRepoInSet.add(shareId);
                    Long credId = (Long) sharedetails.get("SHARE_CREDENTIAL_ID");
                    OSDShareRepository.getInstance().openNetworkConnectionForShareRepository(sharedetails.get("STORAGE_LOCATION").toString(), credId);
                }
            }
            catch (Exception e)
            {
                osdLogger.log(Level.WARNING, "Exception while accessing Share reposiotory with ID " + sharedetails.get(
                        "SHARE_REPOSITORY_ID"), e);
            }
        }
    }

    /**
     * Writes the ZipFileDetails row first and reads ZIP_FILE_ID back from the same Row, relying on
     * the add to fill in the generated key. That ID goes into a single ZipFileDriverFolderRel row
     * naming the source repository, folder and driver details. The two adds are separate calls,
     * and the sizes are stored from getString, so the zip tool's reply must supply all three size
     * and name fields.
     */
    private void populateZipDetailsInDB(JSONObject zipFileDetails) throws DataAccessException, JSONException
    {
        osdLogger.log(Level.INFO, "Populating data base with zip details for zip:" + zipFileDetails.getString("zipFileName"));

        DataObject zipFileDetailsDO = OSDUtil.getInstance().getPersistence().constructDataObject();
        Row zipFileDeatailsRow = new Row("ZipFileDetails");
        zipFileDeatailsRow.set("ZIP_FILE_NAME", zipFileDetails.getString("zipFileName"));
        zipFileDeatailsRow.set("ZIP_FILE_SIZE", zipFileDetails.getString("zipFileSize"));
        zipFileDeatailsRow.set("FOLDER_SIZE", zipFileDetails.getString("folderSize"));
        
        // The created and last-update times start out equal.
        Long createdTime = System.currentTimeMillis();
        zipFileDeatailsRow.set("CREATED_TIME", createdTime);
        zipFileDeatailsRow.set("LAST_UPDATE_TIME", createdTime);
        
        zipFileDetailsDO.addRow(zipFileDeatailsRow);
        OSDUtil.getInstance().getPersistence().add(zipFileDetailsDO);
        Long zipFileDetailsId = (Long) zipFileDeatailsRow.get("ZIP_FILE_ID");
        DataObject zipFIleDriverFolderRelDO = OSDUtil.getInstance().getPersistence().constructDataObject();
        Row zipDriverPathMap = new Row("ZipFileDriverFolderRel");
        zipDriverPathMap.set("ZIP_FILE_ID", zipFileDetailsId);
        zipDriverPathMap.set("SHARE_REPOSITORY_ID", zipFileDetails.get("SHARE_REPOSITORY_ID"));
        zipDriverPathMap.set("DRIVER_PATH_ID", zipFileDetails.get("DRIVER_LIBRARY_PATH_ID"));
        zipDriverPathMap.set("DRIVER_DETAILS_ID", zipFileDetails.get("DRIVER_DETAILS_ID"));
        zipFIleDriverFolderRelDO.addRow(zipDriverPathMap);
        OSDUtil.getInstance().getPersistence().add(zipFIleDriverFolderRelDO);
        osdLogger.log(Level.INFO, "Populating data base with zip details for zip:" + zipFileDetails.getString("zipFileName") + " successful");

    }

    /**
     * Finds zip rows tied to folders whose mappings match the request's OS and hardware IDs. For
     * each such row whose file is missing from the DriverReplication folder, it deletes the
     * ZipFileDetails row. The rows are deleted from a clone while the original is iterated, and
     * the clone is then written back in one update; when every file exists, that update carries no
     * deletions.
     */
    public void validatePrecenceOFilesElseDeleteEntries(JSONObject machineSettings, JSONArray driverList, JSONArray installedDriverList) throws Exception
    {
        osdLogger.log(Level.INFO, "Validating precence of zip files in http reposiotory");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ZipFileDetails"));
        selectQuery.addSelectColumn(Column.getColumn("ZipFileDetails", "ZIP_FILE_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ZipFileDetails", "ZIP_FILE_ID"));
        
        selectQuery.addJoin(new Join("ZipFileDetails", "ZipFileDriverFolderRel", new String[]
        {
            "ZIP_FILE_ID"
        }, new String[]
        {
            "ZIP_FILE_ID"
        }, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ZipFileDriverFolderRel", "DriverLibraryPath", new String[]
        {
            "DRIVER_PATH_ID"
        }, new String[]
        {
            "DRIVER_LIBRARY_PATH_ID"
        }, Join.INNER_JOIN));
        
        selectQuery.addJoin(new Join("DriverLibraryPath", "HardwareTargetOSMapping", new String[]
        {
            "DRIVER_LIBRARY_PATH_ID"
        }, new String[]
        {
            "DRIVER_PATH"
        }, Join.INNER_JOIN));
        
        selectQuery.addJoin(new Join("HardwareTargetOSMapping", "HardwareIDList", new String[]
        {
            "HARDWARE_ID"
        }, new String[]
        {
            "HARDWARE_ID_LIST_ID"
        }, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("HardwareTargetOSMapping", "TargetOSVersion", new String[]
        {
            "TARGET_OS_ID"
        }, new String[]
        {
            "TARGET_OS_VERSION_ID"
        }, Join.INNER_JOIN));
        
        
        // The OS criteria depend on the TargetOSVersion join above.
        Criteria filter = OSDDriverLibraryUtil.getInstance().getCriteriaFromMachineSettings(machineSettings);
        ArrayList consolidatedHardwareIdList = getConsolidatedHardwareIDList(driverList, installedDriverList);
        filter = filter.and(new Criteria(Column.getColumn("HardwareIDList", "HARDWARE_ID"), consolidatedHardwareIdList.toArray(new String[consolidatedHardwareIdList.size() ]), QueryConstants.IN));
        
        selectQuery.setCriteria(filter);
        selectQuery.setDistinct(true);
        DataObject zipFileDetailsDo = OSDUtil.getInstance().getPersistence().get(selectQuery);
        // The clone takes the deletions so that the iterator over the original is not disturbed.
        DataObject zipFileDetailsDoClone = (DataObject) zipFileDetailsDo.clone();
        Iterator zipFilesDetailsItr = zipFileDetailsDo.getRows("ZipFileDetails");
        while (zipFilesDetailsItr.hasNext())
        {
            Row zipFileDetails = (Row) zipFilesDetailsItr.next();
            // Uses the same folder that getZipFileUrl points clients to, resolved to an absolute
            // path.
            String zipFilePath = getHTTPRepoAbsPathForRoReplication() + File.separator + String.valueOf(zipFileDetails.get("ZIP_FILE_NAME"));
            if (!OSDUtil.getInstance().isFileExists(zipFilePath))
            {
                osdLogger.log(Level.INFO, "Zip file " + zipFilePath + " does not exists. So removing entry from data base");
                zipFileDetailsDoClone.deleteRow(zipFileDetails);
            }
        }
        OSDUtil.getInstance().getPersistence().update(zipFileDetailsDoClone);
        osdLogger.log(Level.INFO, "Successfully validated the precence of zip files in HTTP repository");
    }

    /**
     * Concatenates the IDs from driverList and, when present, from installedDriverList; driverList
     * itself must not be null.
     */
    private ArrayList getConsolidatedHardwareIDList(JSONArray driverList, JSONArray installedDriverList) throws JSONException, Exception
    {
        ArrayList consolidatedHardwareIdList = new ArrayList();
        consolidatedHardwareIdList.addAll(getConsolidatedHardwareIDList(driverList));
        if (null != installedDriverList)
        {
            consolidatedHardwareIdList.addAll(getConsolidatedHardwareIDList(installedDriverList));
        }
        return consolidatedHardwareIdList;
    }

    /**
     * Each driver object must hold both keys, though either may be JSON null and is then skipped;
     * any other value must be a JSONArray. Order is kept and duplicates remain.
     */
    private ArrayList getConsolidatedHardwareIDList(JSONArray driverList) throws JSONException, Exception
    {
        ArrayList consolidatedHardwareIdList = new ArrayList();
        for (int index = 0; index < driverList.length(); index++)
        {
            JSONObject driverObject = (JSONObject) driverList.get(index);
            Object hardwareIDList = driverObject.get("HARDWARE_ID_LIST");
            Object compatibleIDList = driverObject.get("COMPATIBLE_ID_LIST");
            if (!JSONObject.NULL.equals(hardwareIDList))
            {
                consolidatedHardwareIdList.addAll(Arrays.asList(OSDDriverLibraryUtil.getInstance().jsonArrayToArray((JSONArray) hardwareIDList)));
            }
            if (!JSONObject.NULL.equals(compatibleIDList))
            {
                consolidatedHardwareIdList.addAll(Arrays.asList(OSDDriverLibraryUtil.getInstance().jsonArrayToArray((JSONArray) compatibleIDList)));
            }
        }
        return consolidatedHardwareIdList;
    }

    /**
     * Writes the office's DriverMetadata.json, listing each zip to fetch with its URL, sizes and
     * source folder paths, then stores the client request and starts replication. The file's
     * timestamp feeds both of those later steps, so it is computed here from the old and new zip
     * lists.
     */
    public void addOrUpdateMetaDataJSONAndUpdateHardwareRequestDetails(DataObject zipFileMetaDataDO, JSONObject machineSettings, JSONArray driverList, JSONArray installedDriverList,
            Long remoteOfficeRepoId, Long clientId, Long macAddressId, Long timeStamp) throws Exception
    {
        osdLogger.log(Level.INFO, "Preparing driver repository meta data for remote office replication");
        // Each office gets its own remoteOffice/<id> folder under the client data directory.
        String folderPath = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "remoteOffice" + File.separator + remoteOfficeRepoId;
        String metaDataFileName = folderPath + File.separator + "DriverMetadata.json";
        // Maps each ZIP_FILE_ID to the CREATED_TIME held in the previous metadata, so a zip keeps
        // the time it was first listed when the file is rewritten.
        Map<Long, Long> zipFileIDTimeStampMap = getZipFileIDtimestampapFromExistingMeatData(metaDataFileName);
        Long jsonCreationTime = System.currentTimeMillis();
        boolean isNewFileAvailable = false;
        JSONObject jsonObject = new JSONObject();
        // The office's share repository row supplies the destination name and the ID written into
        // the metadata.
        Row sharRepoRow = OSDRemoteOfficeUtil.getInstance().getShareRepoDOForRO(remoteOfficeRepoId).getFirstRow("ShareRepository");
        jsonObject.put("DESTINATION_DRIVER_PATH", sharRepoRow.get("SHARE_REPOSITORY_NAME"));
        Iterator zipFileDeatailsItr = zipFileMetaDataDO.getRows("ZipFileDetails");
        JSONArray jsonarry = new JSONArray();
        Long totalSize = 0L;
        Long actualTotalSize = 0L;
        while (zipFileDeatailsItr.hasNext())
        {
            Row zipFileDetailsRow = (Row) zipFileDeatailsItr.next();
            JSONObject zipFileDetails = new JSONObject();

            zipFileDetails.put("ZIP_NAME", zipFileDetailsRow.get("ZIP_FILE_NAME"));
            zipFileDetails.put("ZIP_URL", this.getZipFileUrl(String.valueOf(zipFileDetailsRow.get("ZIP_FILE_NAME"))));
            zipFileDetails.put("DRIVER_ID", zipFileDetailsRow.get("ZIP_FILE_ID"));
            zipFileDetails.put("SIZE", zipFileDetailsRow.get("ZIP_FILE_SIZE"));
            zipFileDetails.put("folderSize", zipFileDetailsRow.get("FOLDER_SIZE"));
            // A zip missing from the previous metadata marks the whole file as new.
            if (zipFileIDTimeStampMap.get(zipFileDetailsRow.get("ZIP_FILE_ID")) == null)
            {
                isNewFileAvailable = true;
            }
            zipFileDetails.put("CREATED_TIME", (zipFileIDTimeStampMap.get(zipFileDetailsRow.get("ZIP_FILE_ID")) == null ? jsonCreationTime : zipFileIDTimeStampMap.get(zipFileDetailsRow.get("ZIP_FILE_ID"))));
            // The stored size text is parsed as a long before being summed, and a non-numeric
            // value throws NumberFormatException.
            totalSize += Long.valueOf(String.valueOf(zipFileDetailsRow.get("ZIP_FILE_SIZE")));
            actualTotalSize += Long.valueOf(String.valueOf(zipFileDetailsRow.get("FOLDER_SIZE")));
            JSONArray driverPathDetails = new JSONArray();
            // Reads only this zip's relation rows, and then each one's DriverLibraryPath row, from
            // the DataObject already fetched; no new query runs.
            Iterator driverFolderPathItr = zipFileMetaDataDO.getRows("ZipFileDriverFolderRel", new Criteria(Column.getColumn("ZipFileDriverFolderRel", "ZIP_FILE_ID"),
                    zipFileDetailsRow.get("ZIP_FILE_ID"), QueryConstants.EQUAL));
            while (driverFolderPathItr.hasNext())
            {
                Row driverPathfolder = (Row) driverFolderPathItr.next();
                Object driverPath = zipFileMetaDataDO.getRow("DriverLibraryPath", new Criteria(Column.getColumn(
                        "DriverLibraryPath", "DRIVER_LIBRARY_PATH_ID"), driverPathfolder.get("DRIVER_PATH_ID"), QueryConstants.EQUAL)).get("DRIVER_LIBRARY_PATH");
                driverPathDetails.put(driverPath);
            }
            zipFileDetails.put("DRIVERS_FOLDER_LIST", driverPathDetails);
            jsonarry.put(zipFileDetails);
        }

        // The file's timestamp is the current time if any zip is new, otherwise the latest
        // CREATED_TIME of all earlier entries, including those not listed this time. Example: with
        // previous times {10: 1000, 11: 1500}, zips 10 and 11 give 1500, zip 10 alone also gives
        // 1500, and zips 10 and 12 give the current time.
        jsonCreationTime = isNewFileAvailable ? jsonCreationTime: zipFileIDTimeStampMap.values().stream().max(Comparator.naturalOrder()).orElse(0l);
        jsonObject.put("DRIVER_ZIP_DETAILS", jsonarry);
        jsonObject.put("SHARE_REPOSITORY_ID", sharRepoRow.get("SHARE_REPOSITORY_ID"));
        jsonObject.put("TOTAL_SIZE", totalSize);
        jsonObject.put("ACTUAL_TOTAL_SIZE", actualTotalSize);
        osdLogger.log(Level.INFO, "Successfully framed driver repository meta data for remote office replication.");
        // The file is rewritten with only this request's zips, and earlier entries that do not
        // match this time are not carried over.
        OSDUtil.getInstance().createDirs(folderPath);
        writeJsonStringToFile(jsonObject, metaDataFileName);
        // Both calls receive the same timestamp: it names the stored request file and is written
        // into the office config as DriverReplicationTimestamp.
        this.updateAgentHardwareRequestDetails(machineSettings, driverList, installedDriverList, clientId, jsonCreationTime, remoteOfficeRepoId, macAddressId, timeStamp);
        this.invokeNSForRemoeOfficeReplication(remoteOfficeRepoId, jsonCreationTime);
    }

    /**
     * Builds a URL path relative to the HTTP root from the last name of the base directory.
     * Example: base directory /data/osdrepo and a.zip give osdrepo/DriverReplication/a.zip, which
     * is the folder getHTTPRepoAbsPathForRoReplication writes to.
     */
    private String getZipFileUrl(String zipFileName) throws Exception
    {
        String httpRepoPtah = new StringBuilder().append(new File(OSDHttpRepositoryUtil.getInstance().getOSDHttpBaseDir()).getName()).append("/")
                .append("DriverReplication")
                .toString();        
        return httpRepoPtah + "/" + zipFileName;
    }

    /**
     * Returns an empty map when no metadata file exists yet. The file's bytes are decoded with the
     * platform default charset, and each entry must hold numeric DRIVER_ID and CREATED_TIME
     * values, or getLong throws.
     */
    private Map<Long, Long> getZipFileIDtimestampapFromExistingMeatData(String metaDataFileName) throws IOException, JSONException
    {
        File metaDataFile = new File(metaDataFileName);
        Map<Long, Long> zipFileIdTimeStampMap = new HashMap<>();
        if (metaDataFile.exists())
        {
            JSONObject zipFileDetails = new JSONObject(new String(Files.readAllBytes(metaDataFile.toPath())));
            JSONArray driverZipDetails = (JSONArray) zipFileDetails.get("DRIVER_ZIP_DETAILS");
            for (int index = 0; index < driverZipDetails.length(); index++)
            {
                JSONObject jo = driverZipDetails.getJSONObject(index);
                zipFileIdTimeStampMap.put(jo.getLong("DRIVER_ID"), jo.getLong("CREATED_TIME"));
            }
        }
        return zipFileIdTimeStampMap;
    }

    /**
     * Files.newBufferedWriter creates the file or truncates an existing one and writes UTF-8, and
     * a newline follows the JSON. A failure is logged and rethrown, so callers see it.
     */
    private void writeJsonStringToFile(JSONObject jsonObject, String filePath) throws Exception
    {
        osdLogger.log(Level.INFO, "Writing JSONObject to " + filePath);
        try (BufferedWriter writer = Files.newBufferedWriter(Paths.get(filePath)))
        {
            jsonObject.write(writer);
            writer.write("\n");

        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Exception while writing JSONObject to " + filePath, e);
            throw e;
        }
        osdLogger.log(Level.INFO, "Writing JSONObject to to " + filePath + " successful");

    }

    /**
     * Selects zip files whose folders map, within the same repository, to the request's OS and
     * hardware IDs, leaving out drivers already present in the office's repositories. The result
     * carries rows from ZipFileDetails, ZipFileDriverFolderRel and DriverLibraryPath, the three
     * tables that addOrUpdateMetaDataJSONAndUpdateHardwareRequestDetails reads.
     */
    private SelectQuery getSelectQueryForDriverReplicationJSON(JSONObject machineSettings, JSONArray driverList, JSONArray installedDriverList, Long remoteOfficeId) throws Exception
    {

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ZipFileDetails"));
        selectQuery.addJoin(new Join("ZipFileDetails", "ZipFileDriverFolderRel", new String[]
        {
            "ZIP_FILE_ID"
        }, new String[]
        {
            "ZIP_FILE_ID"
        }, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ZipFileDriverFolderRel", "DriverLibraryPath", new String[]
        {
            "DRIVER_PATH_ID"
        }, new String[]
        {
            "DRIVER_LIBRARY_PATH_ID"
        }, Join.INNER_JOIN));
        // Matching on both the folder and the repository ties a zip only to mappings from the
        // repository it was built from.
        selectQuery.addJoin(new Join("ZipFileDriverFolderRel", "HardwareTargetOSMapping", new String[]
        {
            "DRIVER_PATH_ID","SHARE_REPOSITORY_ID"
        }, new String[]
        {
            "DRIVER_PATH","LIBRARY_ID"
        }, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("HardwareTargetOSMapping", "HardwareIDList", new String[]
        {
            "HARDWARE_ID"
        }, new String[]
        {
            "HARDWARE_ID_LIST_ID"
        }, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("HardwareTargetOSMapping", "TargetOSVersion", new String[]
        {
            "TARGET_OS_ID"
        }, new String[]
        {
            "TARGET_OS_VERSION_ID"
        }, Join.INNER_JOIN));
        Criteria filter = OSDDriverLibraryUtil.getInstance().getCriteriaFromMachineSettings(machineSettings);
        ArrayList consolidatedHardwareIdList = getConsolidatedHardwareIDList(driverList, installedDriverList);
        filter = filter.and(new Criteria(Column.getColumn("HardwareIDList", "HARDWARE_ID"), consolidatedHardwareIdList.toArray(new String[consolidatedHardwareIdList.size() ]), QueryConstants.IN));        
        Criteria alreadyReplDriverQuery = getCriteriaForAlreadyReplicatedDriverList(remoteOfficeId);
        if (alreadyReplDriverQuery != null)
        {
            filter = filter.and(alreadyReplDriverQuery);
        }
        selectQuery.addSelectColumn(Column.getColumn("ZipFileDetails", "ZIP_FILE_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ZipFileDetails", "ZIP_FILE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ZipFileDetails", "ZIP_FILE_SIZE"));
        selectQuery.addSelectColumn(Column.getColumn("ZipFileDetails", "FOLDER_SIZE"));
        selectQuery.addSelectColumn(Column.getColumn("ZipFileDetails", "LAST_UPDATE_TIME"));
        selectQuery.addSelectColumn(Column.getColumn("ZipFileDriverFolderRel", "DRIVER_FOLDER_REL_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ZipFileDriverFolderRel", "DRIVER_PATH_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ZipFileDriverFolderRel", "ZIP_FILE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("DriverLibraryPath", "DRIVER_LIBRARY_PATH_ID"));
        selectQuery.addSelectColumn(Column.getColumn("DriverLibraryPath", "DRIVER_LIBRARY_PATH"));
        selectQuery.setCriteria(filter);
        selectQuery.setDistinct(true);
        return selectQuery;
    }

    /**
     * Returns NOT(hardware ID = h AND driver details = d), ANDed over every pair found in the
     * office's driver repositories, or null when there is none. Example: the pairs (X, 3) and (Y,
     * 4) keep a row for (X, 4) but drop one for (X, 3).
     */
    private Criteria getCriteriaForAlreadyReplicatedDriverList(Long remoteOfficeId) throws Exception
    {
        SelectQuery selectQuery = this.getQueryForAlreadyReplicatedDriverlist(remoteOfficeId);
        Connection conn = null;
        DataSet dataSet = null;
        try
        {
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            conn = (Connection) relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, conn);
            Criteria criteria = null;
            while (dataSet.next())
            {
                Criteria filterQuery = new Criteria(Column.getColumn("HardwareIDList", "HARDWARE_ID"), dataSet.getAsString("HARDWARE_ID"), QueryConstants.EQUAL);
                filterQuery = filterQuery.and(new Criteria(Column.getColumn("HardwareTargetOSMapping",
                        "DRIVER_DETAILS_ID"), dataSet.getAsString("DRIVER_DETAILS_ID"), QueryConstants.EQUAL));
                filterQuery = filterQuery.negate();
                if (criteria == null)
                {
                    criteria = filterQuery;
                }
                else
                {
                    criteria = criteria.and(filterQuery);
                }
            }
            return (Criteria) criteria;
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Exception while fetching already replicated drivers", e);
            throw e;
        }
        finally
        {
            this.closeConnection(conn);
            this.CloseDataSet(dataSet);
        }
    }

    /**
     * Counts only available drivers in repositories that are linked to this office and have the
     * driver-repository storage type; the driver-library type accepted by the source query is not
     * included here.
     */
    private SelectQuery getQueryForAlreadyReplicatedDriverlist(Long remoteOfficeId)
    {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
        selectQuery.addJoin(new Join("BranchOfficeDetails", "ShareRepoToBranchOfficeRel", new String[]
        {
            "BRANCH_OFFICE_ID"
        }, new String[]
        {
            "BRANCH_OFFICE_ID"
        }, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ShareRepoToBranchOfficeRel", "ShareRepository", new String[]
        {
            "SHARE_REPOSITORY_ID"
        }, new String[]
        {
            "SHARE_REPOSITORY_ID"
        }, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ShareRepository", "HardwareTargetOSMapping", new String[]
        {
            "SHARE_REPOSITORY_ID"
        }, new String[]
        {
            "LIBRARY_ID"
        }, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("HardwareTargetOSMapping", "HardwareIDList", new String[]
        {
            "HARDWARE_ID"
        }, new String[]
        {
            "HARDWARE_ID_LIST_ID"
        }, Join.INNER_JOIN));
        Criteria filter = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), remoteOfficeId, QueryConstants.EQUAL);
        filter = filter.and(new Criteria(Column.getColumn("HardwareTargetOSMapping", "IS_DRIVER_AVAILABLE"), true, QueryConstants.EQUAL));
        filter = filter.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), OSDConstants.STORAGE_TYPE_DRIVER_REPOSITORY, QueryConstants.EQUAL));
        selectQuery.setCriteria(filter);
        selectQuery.addSelectColumn(Column.getColumn("HardwareIDList", "HARDWARE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("HardwareTargetOSMapping", "DRIVER_DETAILS_ID"));
        selectQuery.setDistinct(true);
        return selectQuery;
    }

    /**
     * Deletes the file and the ZipFileDetails row of every zip that either has no folder relation
     * or whose folder has no HardwareTargetOSMapping left, then writes all deletions in one
     * update. A failure to resolve the path is wrapped in DataAccessException to fit the method's
     * signature.
     */
    public void removeZipFilesWithDeletedFolders() throws DataAccessException
    {
        osdLogger.log(Level.INFO, "Initiating check for deleted driver folders");
        SelectQuery selectQuery = this.constructQueryForRemovingZipFilesWithDeletedFolders();
        DataObject zipFileDetailsDo = OSDUtil.getInstance().getPersistence().get(selectQuery);
        // The containsTable guard means an empty result does no path work and no update.
        if(zipFileDetailsDo.containsTable("ZipFileDetails"))
        {
            String httpRepositoryPath;
            try
            {
                httpRepositoryPath = getHTTPRepoAbsPathForRoReplication();
            }
            catch (Exception e)
            {
                throw new DataAccessException("Unable to resolve driver replication repository path", e);
            }
            Iterator zipFileDetails = zipFileDetailsDo.getRows("ZipFileDetails");
            while (zipFileDetails.hasNext())
            {
                Row zipMetaData = (Row) zipFileDetails.next();
                String zipFilePath = httpRepositoryPath + File.separator + String.valueOf(zipMetaData.get("ZIP_FILE_NAME"));
                osdLogger.log(Level.INFO, "Removing " + zipFilePath + " as it contains deleted driver folders");
                OSDUtil.getInstance().deleteFile(zipFilePath);
                zipFileDetailsDo.deleteRow(zipMetaData);
            }
            OSDUtil.getInstance().getPersistence().update(zipFileDetailsDo);
    }
        osdLogger.log(Level.INFO, "Successfully deleted zip files with deleted driver folders");
    }

    /**
     * The left joins keep zips whose links are broken, so the null tests below can find them.
     */
    private SelectQuery constructQueryForRemovingZipFilesWithDeletedFolders()
    {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ZipFileDetails"));
        selectQuery.addJoin(new Join("ZipFileDetails", "ZipFileDriverFolderRel", new String[]
        {
            "ZIP_FILE_ID"
        }, new String[]
        {
            "ZIP_FILE_ID"
        }, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("ZipFileDriverFolderRel", "DriverLibraryPath", new String[]
        {
            "DRIVER_PATH_ID"
        }, new String[]
        {
            "DRIVER_LIBRARY_PATH_ID"
        }, Join.LEFT_JOIN));

        selectQuery.addJoin(new Join("DriverLibraryPath", "HardwareTargetOSMapping", new String[]
        {
            "DRIVER_LIBRARY_PATH_ID"
        }, new String[]
        {
            "DRIVER_PATH"
        }, Join.LEFT_JOIN));
        
        selectQuery.addSelectColumn(Column.getColumn("ZipFileDetails", "ZIP_FILE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ZipFileDetails", "ZIP_FILE_NAME"));
        // A null mapping ID means the folder has no mapping left, and a null relation ID means the
        // zip has no folder row at all; either one marks the zip for removal. Example: zip 7,
        // whose folder 9 lost its last mapping, matches the first test.
        Criteria filter = new Criteria(Column.getColumn("HardwareTargetOSMapping", "HW_TARGET_OS_MAPPING_ID"), null, QueryConstants.EQUAL);
        filter = filter.or(new Criteria(Column.getColumn("ZipFileDriverFolderRel", "DRIVER_FOLDER_REL_ID"), null, QueryConstants.EQUAL));
        selectQuery.setCriteria(filter);
        selectQuery.setDistinct(true);
        return selectQuery;
    }

    /**
     * Saves the whole request as DriverRequestJSON/driverRequest_<replicationTimeStamp>.json. It
     * then records the request in one add, as a DriverReqClientIDMap row plus a
     * DriverReplicationStatus row. Requests that share a replication timestamp write to the same
     * file name.
     */
    public void updateAgentHardwareRequestDetails(JSONObject machineSettings, JSONArray driverList, JSONArray installedDriverList, Long clientID, Long replicationTimeStamp, Long remoteOfficeID, 
                                                  Long macAddressId, Long timeStamp) throws Exception
    {
        osdLogger.log(Level.INFO, "Updating driver request detais from client: " + clientID + " from remote office " + remoteOfficeID + " in database");

        JSONObject driverRequestJSon = new JSONObject();
        driverRequestJSon.put("OperatingSystemDetails", machineSettings);
        driverRequestJSon.put("DRIVER_LIST", driverList);
        driverRequestJSon.put("PRE_INSTALLED_DRIVER_LIST", installedDriverList);
        String folderPath = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "DriverRequestJSON";
        File folder = OSDUtil.getInstance().createDirs(folderPath);
        // The name comes from the metadata timestamp, not from the request's own timeStamp.
        String jsonFileName = "driverRequest_" + replicationTimeStamp + ".json";
        writeJsonStringToFile(driverRequestJSon, folder.toString() + File.separator + jsonFileName);
        
        DataObject agentDetailsDo = OSDUtil.getInstance().getPersistence().constructDataObject();
        Row agentDetailsRow = new Row("DriverReqClientIDMap");
        agentDetailsRow.set("CLIENT_ID", clientID);
        agentDetailsRow.set("DEPLOYMENT_TIME_STAMP", timeStamp);
        agentDetailsRow.set("DRIVER_REQUEST_FILE_NAME", jsonFileName);
        agentDetailsDo.addRow(agentDetailsRow);
        
        Row driverReplicationStatusRow = new Row("DriverReplicationStatus");
        // This CLIENT_ID column holds timeStamp, the same value stored as DEPLOYMENT_TIME_STAMP
        // above; processRemoteOfficeDriverRequest joins the two tables on exactly these columns.
        driverReplicationStatusRow.set("CLIENT_ID", timeStamp);
        driverReplicationStatusRow.set("BRANCH_OFFICE_ID", remoteOfficeID);
        driverReplicationStatusRow.set("MAC_ADDRESS_ID", macAddressId);
        driverReplicationStatusRow.set("DRIVER_REPL_TIME_STAMP",replicationTimeStamp);
        agentDetailsDo.addRow(driverReplicationStatusRow);
        
        OSDUtil.getInstance().getPersistence().add(agentDetailsDo);
        osdLogger.log(Level.INFO, "Successfully Updated driver request detais from client: " + clientID + " from remote office " + remoteOfficeID + " in database");
    }

    /**
     * A TASK_ID of 1 carries the status of a whole replication run, and any other value carries a
     * per-zip status.
     */
    public void procssStatusJSONFromRo(JSONObject replicationStatusJson) throws Exception
    {
        int taskId = replicationStatusJson.getInt("TASK_ID");
        if(taskId == 1)
        {
            updateRODriverReplicationStatus(replicationStatusJson);
        }
        else
        {
            updateROZipFileReplicationStatus(replicationStatusJson);
        }       
 }

    /**
     * Sets the reported status on every row of the office that is in neither STATUS_SUCCESS nor
     * STATUS_FAILED and whose replication time is at or before the reported TIMESTAMP. Example:
     * pending rows at 100, 200 and 300 plus a success report at 200 mark 100 and 200 as successful
     * and leave 300 waiting. Error columns are written only for STATUS_FAILED, and a missing key
     * makes getLong or getInt throw.
     */
    public void updateRODriverReplicationStatus(JSONObject replicationStatusJson) throws Exception
    {
        Long replicationTimeStamp = replicationStatusJson.getLong("TIMESTAMP");
        Long remoteOfficeID = replicationStatusJson.getLong("REMOTE_OFFICE_ID");
        int status = replicationStatusJson.getInt("STATUS");
        osdLogger.log(Level.INFO,"Received driver replication status from remote office " + remoteOfficeID + " with status " + getStatus(status));
        UpdateQuery updateQuery = new UpdateQueryImpl("DriverReplicationStatus");
        updateQuery.setUpdateColumn("DRIVER_REPL_STATUS", status);
        if(status == STATUS_FAILED)
        {
            updateQuery.setUpdateColumn("INTERNAL_ERROR_CODE", replicationStatusJson.getLong("INTERNAL_ERROR_CODE"));
            updateQuery.setUpdateColumn("EXTERNAL_ERROR_CODE", replicationStatusJson.getLong("SYSTEM_ERROR_CODE"));
            updateQuery.setUpdateColumn("ERROR_MSG", replicationStatusJson.getLong("OSD_STATUS_MSG"));
            osdLogger.log(Level.WARNING, "Driver replication failed : "+ replicationStatusJson.getLong("OSD_STATUS_MSG"));
        }
        Criteria filter = new Criteria(Column.getColumn("DriverReplicationStatus", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL);
        filter = filter.and(new Criteria(Column.getColumn("DriverReplicationStatus", "DRIVER_REPL_STATUS"), new int[]
                                {1, 2}, QueryConstants.NOT_IN));
        filter = filter.and(new Criteria(Column.getColumn("DriverReplicationStatus","DRIVER_REPL_TIME_STAMP"), replicationTimeStamp, QueryConstants.LESS_EQUAL));
        updateQuery.setCriteria(filter);
        OSDUtil.getInstance().getPersistence().update(updateQuery);
    }

    /**
     * Inserts or updates the status row for this zip and office: a select decides which to do, and
     * the same filter scopes the update. The listener is told the result afterwards in both cases.
     * Any status other than STATUS_FAILED, STATUS_IN_PROGRESS included, is reported to it as
     * DRIVER_REPLICATION_SUCCESS with null error codes.
     */
    public void updateROZipFileReplicationStatus(JSONObject replicationStatusJson) throws JSONException, DataAccessException
    {
        Long zipFileID = replicationStatusJson.getLong("DRIVER_ID");
        Long remoteOfficeID = replicationStatusJson.getLong("REMOTE_OFFICE_ID");
        int status = replicationStatusJson.getInt("STATUS");
        String replStatus = "DRIVER_REPLICATION_SUCCESS";
        Long sysErrorCode = null;
        Long internalErrorCode = null;
        osdLogger.log(Level.INFO,"Received driver(Zip file) replication status from remote office " + remoteOfficeID + " with status " + getStatus(status));
        Criteria filter = new Criteria(Column.getColumn("ZipFileROReplicationStatus", "ZIP_FILE_ID"), zipFileID, QueryConstants.EQUAL);
        filter = filter.and(new Criteria(Column.getColumn("ZipFileROReplicationStatus", "BRANCH_OFFICE_ID"), remoteOfficeID,QueryConstants.EQUAL));
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ZipFileROReplicationStatus"));
        selectQuery.setCriteria(filter);
        selectQuery.addSelectColumn(Column.getColumn("ZipFileROReplicationStatus", "ZIP_FILE_RO_REPL_STATUS_ID"));
        // A row exists once this zip and office have reported before; the first report inserts it.
        if(OSDUtil.getInstance().getPersistence().get(selectQuery).isEmpty())
        {
            DataObject replicationStatusDo = OSDUtil.getInstance().getPersistence().constructDataObject();
            Row row = new Row("ZipFileROReplicationStatus");
            row.set("ZIP_FILE_ID", zipFileID);
            row.set("BRANCH_OFFICE_ID", remoteOfficeID);
            row.set("ZIP_FILE_REPLICATION_STATUS", status);
            if(status == STATUS_FAILED)
            {
                row.set("INTERNAL_ERROR_CODE", replicationStatusJson.getLong("INTERNAL_ERROR_CODE"));
                row.set("EXTERNAL_ERROR_CODE", replicationStatusJson.getLong("SYSTEM_ERROR_CODE"));
                row.set("ERROR_MSG", replicationStatusJson.getLong("OSD_STATUS_MSG"));
                sysErrorCode= replicationStatusJson.getLong("SYSTEM_ERROR_CODE");
                internalErrorCode = replicationStatusJson.getLong("INTERNAL_ERROR_CODE");
                replStatus = "DRIVER_REPLICATION_FAILED";
                osdLogger.log(Level.WARNING,"Zip File download failed for remote office " + remoteOfficeID + ": "+replicationStatusJson.getLong("OSD_STATUS_MSG")); 
            }
            replicationStatusDo.addRow(row);
            OSDUtil.getInstance().getPersistence().add(replicationStatusDo);            
        }
        else
        {
            UpdateQuery updateQuery = new UpdateQueryImpl("ZipFileROReplicationStatus");
            updateQuery.setUpdateColumn("ZIP_FILE_REPLICATION_STATUS", status);
            if(status == STATUS_FAILED)
            {
                updateQuery.setUpdateColumn("INTERNAL_ERROR_CODE", replicationStatusJson.getLong("INTERNAL_ERROR_CODE"));
                updateQuery.setUpdateColumn("EXTERNAL_ERROR_CODE", replicationStatusJson.getLong("SYSTEM_ERROR_CODE"));
                updateQuery.setUpdateColumn("ERROR_MSG", replicationStatusJson.getLong("OSD_STATUS_MSG"));                 
                sysErrorCode= replicationStatusJson.getLong("SYSTEM_ERROR_CODE");
                internalErrorCode = replicationStatusJson.getLong("INTERNAL_ERROR_CODE");
                replStatus = "DRIVER_REPLICATION_FAILED";
                osdLogger.log(Level.WARNING,"Zip File download failed for remote office " + remoteOfficeID + ": "+replicationStatusJson.getLong("OSD_STATUS_MSG")); 
            }
            updateQuery.setCriteria(filter);
            OSDUtil.getInstance().getPersistence().update(updateQuery);
        }
        OSDMETrackUtil.getInstance().invokeDriverReplicationStatusListener(remoteOfficeID, replStatus, sysErrorCode, internalErrorCode);
    }

    /**
     * Processes the pending driver requests stored for the given remote office.
     * @param remoteOfficeId
     * @throws Exception 
     */
    public void processRemoteOfficeDriverRequest(Long remoteOfficeId) throws Exception
    {
        // Picks requests whose DriverReplicationStatus row for this office has status 1, which is
        // STATUS_SUCCESS, joining through CLIENT_ID = DEPLOYMENT_TIME_STAMP.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DriverReplicationStatus"));
        selectQuery.addJoin(new Join("DriverReplicationStatus", "DriverReqClientIDMap", new String[]
        {
            "CLIENT_ID"
        }, new String[]
        {
            "DEPLOYMENT_TIME_STAMP"
        }, Join.INNER_JOIN));
        
        Criteria filter = new Criteria(Column.getColumn("DriverReplicationStatus", "BRANCH_OFFICE_ID"),remoteOfficeId,QueryConstants.EQUAL);
        filter = filter.and(new Criteria(Column.getColumn("DriverReplicationStatus", "DRIVER_REPL_STATUS"),Integer.valueOf(1),QueryConstants.EQUAL));
        selectQuery.setCriteria(filter);
        selectQuery.addSelectColumn(Column.getColumn("DriverReqClientIDMap", "DRIVER_REQ_CLIENT_MAP_ID"));
        selectQuery.addSelectColumn(Column.getColumn("DriverReqClientIDMap", "CLIENT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("DriverReqClientIDMap", "DRIVER_REQUEST_FILE_NAME"));
        DataObject driverRequestDo = OSDUtil.getInstance().getPersistence().get(selectQuery);
        if(driverRequestDo.isEmpty())
        {
            osdLogger.log(Level.INFO, "No driver request found for remote office "+remoteOfficeId);
            return;
        }
        Iterator driverRequestItr = driverRequestDo.getRows("DriverReqClientIDMap");
        // Rows are removed from a clone while the original is iterated. Each DriverReqClientIDMap
        // row is removed whether or not its file was found, so a missing file is logged once and
        // the request is not retried. Only DriverReqClientIDMap columns are selected, so the
        // status rows are left in place.
        DataObject driverRequestDoClone = (DataObject) driverRequestDo.clone();
        String folderPath = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "DriverRequestJSON";
        while (driverRequestItr.hasNext())
        {
            Row driverRequestDetails = (Row) driverRequestItr.next();
            Long clientId = (Long)driverRequestDetails.get("CLIENT_ID");
            osdLogger.log(Level.INFO, "Processing driver request from client "+ clientId+" from remote office "+ remoteOfficeId);
            String driverRequestFileName = String.valueOf(driverRequestDetails.get("DRIVER_REQUEST_FILE_NAME"));
            // The file name is the one stored by updateAgentHardwareRequestDetails under the same
            // DriverRequestJSON folder.
            File requestJson = new File(folderPath + File.separator + driverRequestFileName);
            if(requestJson.exists())
            {
                JSONObject jsoNObject = new JSONObject(new String(Files.readAllBytes(requestJson.toPath())));
                JSONObject machineSettings = jsoNObject.getJSONObject("OperatingSystemDetails");
                JSONArray driverList = jsoNObject.getJSONArray("DRIVER_LIST");
                JSONArray installedDriverList = jsoNObject.getJSONArray("PRE_INSTALLED_DRIVER_LIST");
                OSDDriverLibraryUtil.getInstance().frameAndSendDriversToAgent(machineSettings, driverList, installedDriverList, clientId, remoteOfficeId);
                // The request file is deleted only after the agent call returns; if that call
                // throws, the file stays and the update below is not reached.
                requestJson.delete();
                osdLogger.log(Level.INFO, "Successfully Processed driver request from client "+ clientId+" from remote office "+ remoteOfficeId);
        }
            else
            {
                osdLogger.log(Level.WARNING, "Diver request from client "+ clientId+" from remote office "+ remoteOfficeId+"cannot be processed as driver request file id not fount on server:"+ requestJson.toString());
            }
            driverRequestDoClone.deleteRow(driverRequestDetails);
        }
        OSDUtil.getInstance().getPersistence().update(driverRequestDoClone);
    }    
   
    /**
     * Writes the timestamp into the office config before replication is started; a failure to
     * start is only logged, not thrown.
     */
    private void invokeNSForRemoeOfficeReplication(Long remoteOfficeRepoId, Long currentTimeStamp) throws Exception 
    {
        osdLogger.log(Level.INFO, "Invoking DS for driver replication to remote office: " + remoteOfficeRepoId);
        OSDRemoteOfficeUtil.getInstance().modifyROConfigJSON(remoteOfficeRepoId, "DriverReplicationTimestamp", currentTimeStamp);
        boolean isReplicationInitiated = DCOSDUtil.getInstance().initiateOnDemandImageReplication(remoteOfficeRepoId);
        if(!isReplicationInitiated)
        {
            osdLogger.log(Level.WARNING, "Failed to initiate DS for driver replication to remote office: " + remoteOfficeRepoId);
        }
        else
        {
            osdLogger.log(Level.INFO, "Successfully initiated DS for driver replication to remote office: " + remoteOfficeRepoId);            
        }
    }

    /**
     * Segments are numbered up to TOTAL_SEGMENT, and each one up to the total is stored as its own
     * file. The segment whose number equals the total starts processing of everything stored under
     * that TIMESTAMP, whether or not the earlier segments arrived. A segment number above the
     * total is neither stored nor processed.
     */
    public void procesRemoteOfficeDriverScan(JSONObject jsonObject) throws Exception
    {
        Long timeStamp = jsonObject.getLong("TIMESTAMP");
        int totalSegemets = jsonObject.getInt("TOTAL_SEGMENT");
        int currentSegement = jsonObject.getInt("CURRENT_SEGMENT");
        Long remoteOfficeId = jsonObject.getLong("REMOTE_OFFICE_ID");
        osdLogger.log(Level.INFO,"Received "+currentSegement+" of "+ totalSegemets+" driver scan details from remote office " + remoteOfficeId);
        if(currentSegement <= totalSegemets)
        {
            this.writeScanDetailsToLocalServer(jsonObject,timeStamp,currentSegement);
        }
        if(currentSegement == totalSegemets)
        {
            osdLogger.log(Level.INFO,"Processing driver scan details from remote office " + remoteOfficeId);
            this.processRemoteOfficeScan(timeStamp,remoteOfficeId);
            osdLogger.log(Level.INFO,"Successfully updated driver scan details from remote office " + remoteOfficeId);            
        }
    }

    /**
     * Deletes all HardwareTargetOSMapping rows of the office's repositories before replaying the
     * stored segments, so the mappings are rebuilt from this scan alone; the deletion runs even
     * when no segment folder exists. Each file is deleted after it is processed, then the folder
     * is deleted. Pending requests whose replication succeeded are handled last, against the
     * rebuilt mappings.
     */
    private void processRemoteOfficeScan(Long timeStamp, Long remoteOfficeId) throws Exception
    {
        this.removeExistingTargetHardwareOSMapping(remoteOfficeId);
        String folderPath = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "RemoteOfficeScanDetails" + File.separator +timeStamp;
        File folder = new File(folderPath);
        if(folder.exists() && folder.isDirectory())
        {
            // listFiles returns null on an I/O error, and that case is skipped.
            File[] driverScanFiles= folder.listFiles();
            if(driverScanFiles != null)
            {
                for(File file: driverScanFiles)
                {
                    this.processRemoteOfficeScanDetailsFile(file);
                    file.delete();                    
                }
            }
            folder.delete();
        }
        processRemoteOfficeDriverRequest(remoteOfficeId);
        
    }
    
    /**
     * Groups the file's scan entries by SHARE_REPOSITORY_ID and stamps each repository's
     * LAST_SCANNED_TIME. It then hands that repository's entries to
     * OSDDriverLibraryUtil.updateDriverScanDetailsInDB, with null and -1 for the remaining
     * arguments.
     */
    private void processRemoteOfficeScanDetailsFile(File file) throws JSONException, DataAccessException, Exception 
    {
     JSONObject scanJson = new JSONObject(new String(Files.readAllBytes(file.toPath())));
        JSONArray driverScanDetails = scanJson.getJSONArray("DRIVER_SCAN_DETAILS");
        Map<Long,JSONArray> shareRepoScanDetailsMap = new HashMap<>();
        for(int index = 0; index < driverScanDetails.length(); index++)
        {
            JSONObject scanDetails = (JSONObject) driverScanDetails.get(index);
            if(shareRepoScanDetailsMap.get(scanDetails.getLong("SHARE_REPOSITORY_ID")) == null)
            {
                shareRepoScanDetailsMap.put(scanDetails.getLong("SHARE_REPOSITORY_ID"), new JSONArray());
            }
            shareRepoScanDetailsMap.get(scanDetails.getLong("SHARE_REPOSITORY_ID")).put(scanDetails);
        }        
        for(Map.Entry<Long, JSONArray> entrySet : shareRepoScanDetailsMap.entrySet())
        {
            //Update last scanned time.
            UpdateQuery updateQuery = new UpdateQueryImpl("ShareRepository");
            updateQuery.setCriteria(new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), entrySet.getKey(), QueryConstants.EQUAL));
            // Each repository is stamped with the time of processing, not the time of the scan.
            updateQuery.setUpdateColumn("LAST_SCANNED_TIME", System.currentTimeMillis());
            OSDUtil.getInstance().getPersistence().update(updateQuery);           
               
            OSDDriverLibraryUtil.getInstance().updateDriverScanDetailsInDB(entrySet.getValue(), entrySet.getKey(),null,-1L,-1L);
          }
    }

    /**
     * Collects the IDs of the repositories linked to the office and deletes every mapping whose
     * LIBRARY_ID is one of them.
     */
    private void removeExistingTargetHardwareOSMapping(Long remoteOfficeId) throws Exception
    {
        SelectQuery shareRepoQuery = new SelectQueryImpl(Table.getTable("ShareRepository"));
        shareRepoQuery.addJoin(new Join("ShareRepository","ShareRepoToBranchOfficeRel",new String[]{"SHARE_REPOSITORY_ID"},new String[]{"SHARE_REPOSITORY_ID"},Join.INNER_JOIN));
        shareRepoQuery.addSelectColumn(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"));
        shareRepoQuery.setCriteria(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeId,QueryConstants.EQUAL));
        DataObject shareRepoDO = OSDUtil.getInstance().getPersistence().get(shareRepoQuery);
        Iterator shareRepoItr = shareRepoDO.getRows("ShareRepository");
        List<Long> shareRepoIDList = new ArrayList<>();
        while (shareRepoItr.hasNext())
        {
            Row shareRepoRow = (Row)shareRepoItr.next();
            shareRepoIDList.add((Long) shareRepoRow.get("SHARE_REPOSITORY_ID"));            
        }
        
        DeleteQuery deleteQuery = new DeleteQueryImpl("HardwareTargetOSMapping");
        deleteQuery.setCriteria(new Criteria(Column.getColumn("HardwareTargetOSMapping", "LIBRARY_ID"), shareRepoIDList.toArray(new Long[shareRepoIDList.size()]) ,QueryConstants.IN));
        OSDUtil.getInstance().getPersistence().delete(deleteQuery);
    }

    /**
     * Returns the error message of a failed zip replication to the deployment's branch office that
     * covers any of the given hardware or compatible IDs. It returns null when there is no such
     * failure or when the office ID is 1.
     */
    public String getReplicationFailedMsgIfFailed(ArrayList hardwareIDList, ArrayList compatibleIDList, Long deploymentId) throws Exception
    {
        Long remoteOfficeId = (Long) OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(deploymentId).getFirstRow("DeploymentToBranchOfficeRel").get("BRANCH_OFFICE_ID");
        if(remoteOfficeId.longValue() == 1L)
        {
            return null;
        }
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ZipFileROReplicationStatus"));
        selectQuery.addJoin(new Join("ZipFileROReplicationStatus","ZipFileDriverFolderRel",new String[]{"ZIP_FILE_ID"},new String[]{"ZIP_FILE_ID"},Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ZipFileDriverFolderRel","HardwareTargetOSMapping",new String[]{"DRIVER_PATH_ID","SHARE_REPOSITORY_ID"},new String[]{"DRIVER_PATH","LIBRARY_ID"},Join.INNER_JOIN));
        selectQuery.addJoin(new Join("HardwareTargetOSMapping","HardwareIDList",new String[]{"HARDWARE_ID"},new String[]{"HARDWARE_ID_LIST_ID"},Join.INNER_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("ZipFileROReplicationStatus", "ZIP_FILE_RO_REPL_STATUS_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ZipFileROReplicationStatus", "ERROR_MSG"));
        Criteria filter = new Criteria(Column.getColumn("ZipFileROReplicationStatus", "BRANCH_OFFICE_ID"), remoteOfficeId,QueryConstants.EQUAL);
        filter = filter.and(new Criteria(Column.getColumn("ZipFileROReplicationStatus", "ZIP_FILE_REPLICATION_STATUS"), STATUS_FAILED,QueryConstants.EQUAL));
        ArrayList consolidatedHardwareIdList = new ArrayList();
        if(null != hardwareIDList)
        {
            consolidatedHardwareIdList.addAll(hardwareIDList);
        }
        if(null != compatibleIDList)
        {
            consolidatedHardwareIdList.addAll(compatibleIDList);
        }
        filter = filter.and(new Criteria(Column.getColumn("HardwareIDList", "HARDWARE_ID"), consolidatedHardwareIdList.toArray(new String[consolidatedHardwareIdList.size()]) ,QueryConstants.IN));
        selectQuery.setCriteria(filter);
        selectQuery.setDistinct(true);
        
        DataObject zipFileReplStatusDo = OSDUtil.getInstance().getPersistence().get(selectQuery);
        if(zipFileReplStatusDo.isEmpty())
        {
            return null;
        }
        // When several rows match, the first row's message is used, and a null ERROR_MSG comes
        // back as the text "null" from String.valueOf.
        Row zipFileReplStatus = zipFileReplStatusDo.getFirstRow("ZipFileROReplicationStatus");
        return String.valueOf(zipFileReplStatus.get("ERROR_MSG"));
    }
    
    /**
     * Writes one segment of the remote office driver scan details to a local file.
     * @param jsonObject
     * @param timeStamp
     * @param currentSegement
     * @throws Exception 
     */
    private void writeScanDetailsToLocalServer(JSONObject jsonObject, Long timeStamp, int currentSegement) throws Exception
    {
        // Example: timestamp 1700 and segment 2 give
        // RemoteOfficeScanDetails/1700/RemoteOfficeScanDetails_2.json under the client data
        // directory, and a resent segment overwrites its file.
        String folderPath = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "RemoteOfficeScanDetails" + File.separator +timeStamp;
        OSDUtil.getInstance().createDirs(folderPath);
        String filePath = folderPath+File.separator+"RemoteOfficeScanDetails_"+currentSegement+".json";
        writeJsonStringToFile(jsonObject, filePath);
    }
    
    /**
     * An unknown code is logged as "Un defined" instead of failing.
     */
    private String getStatus(int status)
    {
        switch(status)
        {
            case 0 :
                return "In Progress";
            case 1 : 
                return "Success";
            case 2 : 
                return "Failed";
            default :
                return "Un defined";
        }
    }
    
    /**
     * Called many times, including once per emitted folder; each call goes through
     * OSDUtil.createDir for HttpBaseDir/DriverReplication and returns that directory's absolute
     * path.
     */
    private String getHTTPRepoAbsPathForRoReplication() throws Exception
    {
        return OSDUtil.getInstance().createDir(OSDHttpRepositoryUtil.getInstance().getOSDHttpBaseDir()+ File.separator+"DriverReplication").getAbsolutePath();
    }

    /**
     * Null-safe, so finally blocks can call it when the query never ran.
     */
    private void CloseDataSet(DataSet dataSet) throws SQLException
    {
        if (dataSet != null)
        {
            dataSet.close();
        }
    }

    /**
     * Null-safe for the case where getConnection failed before assignment.
     */
    private void closeConnection(Connection conn) throws SQLException
    {
        if (conn != null)
        {
            conn.close();
        }
    }
    
    /**
     * Runs only for the first deployment with a qualifying status. It gathers the deployment's
     * additional driver IDs into one driver entry and zips every matching folder not yet zipped,
     * with no OS filter (null settings) and no office exclusion (-1). It writes no metadata and
     * starts no replication; the zip rows are recorded so later requests find them already built.
     */
    public void handlePreBundleForRemoteOfficeDriverReplication(Long deploymentID) throws Exception
    {
        if(isFirstSuccessfulDeplyemnt(deploymentID))
        {
            osdLogger.log(Level.INFO, "Starting pre-bundle for remote office replication");
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PDDriverInstallation"));
            selectQuery.addJoin(new Join("PDDriverInstallation","AdditionalDriverDetails",new String[]{"DRIVER_ID"},new String[]{"DRIVER_ID"},Join.INNER_JOIN));
            selectQuery.setCriteria(new Criteria(Column.getColumn("PDDriverInstallation", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL));
            selectQuery.addSelectColumn(Column.getColumn("AdditionalDriverDetails", "ID"));
            DataObject hardwareIdListDO = OSDUtil.getInstance().getPersistence().get(selectQuery);
            JSONArray hardwareIdArray = new JSONArray();
            Iterator hardwareIdItr = hardwareIdListDO.getRows("AdditionalDriverDetails");
            while (hardwareIdItr.hasNext())
            {
                Row hardwareId = (Row) hardwareIdItr.next();
                // The AdditionalDriverDetails ID values are used as hardware IDs.
                hardwareIdArray.put(hardwareId.get("ID"));
            }
            JSONObject hardwareIdJsonObj = new JSONObject();
            hardwareIdJsonObj.put("HARDWARE_ID_LIST", hardwareIdArray);
            // COMPATIBLE_ID_LIST must be present, as JSON null, because
            // getConsolidatedHardwareIDList reads both keys with get.
            hardwareIdJsonObj.put("COMPATIBLE_ID_LIST", JSONObject.NULL);
            JSONArray driverlist = new JSONArray();
            driverlist.put(hardwareIdJsonObj);            
            Long remoteOfficeId = -1L;
            // An office ID of -1 skips the already-replicated filter in
            // frameSelectQueryForDriverPathFetchForRoReplication.
            ArrayList driverPathList = getDriverPathDetailsForRoReplication(null, driverlist,null, remoteOfficeId);
            if (driverPathList != null && !driverPathList.isEmpty())
            {
                this.processDriverPathListForReplication(driverPathList);
            }
            osdLogger.log(Level.INFO, "Pre-bundling successful for remote office replication");
        }
    }
    
    /**
     * Returns true only when exactly one deployment has status 1 or one of the listed codes, and
     * that deployment is this one. Example: if deployments 42 and 17 both qualify, 42 gets false.
     */
    private boolean isFirstSuccessfulDeplyemnt(Long deploymentID) throws DataAccessException
    {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DeploymentDetails"));
        Criteria filter = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), 1, QueryConstants.EQUAL);
        filter = filter.or(new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), new Integer[]
                            {6, 7, 8, 9, 10, 11, 12, 18, 19, 20}, QueryConstants.IN));
        selectQuery.setCriteria(filter);
        selectQuery.addSelectColumn(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"));
        DataObject deployementDetaisDo = OSDUtil.getInstance().getPersistence().get(selectQuery);
        if(deployementDetaisDo.isEmpty()){
            return false;
        }
        if(!(deployementDetaisDo.size("DeploymentDetails") == 1 && Objects.equals(deployementDetaisDo.getFirstRow("DeploymentDetails").get("DEPLOYMENT_ID"), deploymentID)))
        {
            return false;
        }
        return true;
    }   
}
