/*
 * Manages OS imaging records and the files behind them. It builds persistence queries over
 * ImageDetails and its joined tables, changes image status and availability flags, and prepares
 * the JSON used to re-create an image. It also checks share repositories before and after capture,
 * removes image files and log folders, and sends partition-shrink requests to agents. One lazily
 * created instance is used, and most methods get their persistence handle from OSDUtil; the logger
 * is the only instance state. Read helpers such as getImageDO, getImageStorageDO and
 * getCompleteImageDO feed the status, validation and deletion methods, which mostly change rows
 * with updateRow and then write them back in a single update call. Some methods log and rethrow,
 * while others swallow every exception and return a fallback such as false, 0, -1, null or an
 * empty collection.
 */
package com.me.osd.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.winaccess.OSDWinAccessProvider;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class OSDImagingUtil
{
    /**
     * Shared instance, created on first use. Only getInstance assigns it, and it does so while
     * holding the class lock.
     */
    private static OSDImagingUtil osdImagingUtil = null;
    /**
     * Named logger used by every method here. Failures are logged at WARNING or SEVERE before
     * being rethrown or swallowed, so the log is often the only trace of a swallowed error.
     */
    private Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * Synchronized so that two threads calling it first cannot each build an instance. Every later
     * call returns the same object.
     */
    public static synchronized OSDImagingUtil getInstance()
    {
        if (osdImagingUtil == null)
        {
            osdImagingUtil = new OSDImagingUtil();
        }
        return osdImagingUtil;
    }

    /**
     * Stores an image request for a resource and forwards it to an agent. The JSON is parsed
     * first, the parsed form is written to osDeployer/<resourceID>/imageRequest.json under the
     * customer's client data directory, and then the caller's original string is sent to the agent
     * with clientID. Returns the absolute path of the written file.
     */
    public String processImageDetails(String jsonAsString, Long resourceID, Long clientID) throws Exception
    {
        try
        {
            // Parsing comes first, so malformed input fails here before any directory or file is
            // created.
            Object json = getJSONObject(jsonAsString);

            String osdClientDataDir = getOSDClientDataDir();
            osdLogger.log(Level.INFO, "osdClientDataDir : " + osdClientDataDir);
            // The file receives json.toString() of the parsed object, while the agent call below
            // receives the caller's untouched jsonAsString.
            String imageRequestFilePath = updateImageRequestJSONForResource(osdClientDataDir, resourceID, json.toString());
            // Sent only after the file is written. If sending fails, imageRequest.json stays on
            // disk and the exception still reaches the caller through the catch below.
            OSDAgentUtil.getInstance().sendDataToAgent(clientID, jsonAsString);
            return imageRequestFilePath;
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, new StringBuilder().append("Caught exception in processImageDetails() : ").toString(),
                    e);
            throw e;
        }
    }

    /**
     * Wraps JSONCreator parsing so that any parse failure is logged under this method's name
     * before it is rethrown unchanged.
     */
    private Object getJSONObject(String jsonAsString) throws Exception
    {
        try
        {
            return JSONCreator.getInstance().getJson(jsonAsString);
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, new StringBuilder().append("Caught exception in getJSONObject() : ").toString(), e);
            throw e;
        }
    }

    /**
     * Flattens a parsed JSON object into a fresh Hashtable through JSONParser.
     */
    private Hashtable<String, Object> getParsedJSON(Object json) throws Exception
    {
        return JSONParser.getInstance().parseJson(json, new Hashtable<String, Object>());
    }

    /**
     * Builds the osDeployer folder path under the current customer's client data directory and
     * returns its absolute form. The customer ID comes from CustomerInfoUtil, so the result
     * depends on which customer is current when this is called.
     */
    public String getOSDClientDataDir() throws Exception
    {
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        File osdDirectory = new File(DCMetaDataUtil.getInstance().getClientDataDir(customerID) + File.separator + "osDeployer");
        if (!osdDirectory.exists())
        {
            // mkdir creates only the last path level, and its boolean result is ignored. The path
            // is therefore returned whether or not the folder now exists.
            osdDirectory.mkdir();
        }
        return osdDirectory.getAbsolutePath();
    }

    /**
     * Writes the request JSON into a per-resource subfolder. For resource 42 the result is
     * <osdClientDataDir>/42/imageRequest.json, and any existing file of that name is handed to
     * OSDUtil.writeJSONToFile to write.
     */
    private String updateImageRequestJSONForResource(String osdClientDataDir, Long resourceID, String jsonAsString)
            throws Exception
    {
        try
        {
            File osdResourceDir = new File(osdClientDataDir + File.separator + resourceID);
            if (!osdResourceDir.exists())
            {
                // Creates only the resource level. The parent osdClientDataDir must already exist,
                // which getOSDClientDataDir tries to ensure.
                osdResourceDir.mkdir();
            }
            File osdImageRequestFile = OSDUtil.getInstance().writeJSONToFile(osdResourceDir.getAbsolutePath(),
                    "imageRequest.json", jsonAsString);
            return osdImageRequestFile.getAbsolutePath();
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING,
                    new StringBuilder().append("Caught exception in updateImageRequestJSONForResource() : ").toString(), e);
            throw e;
        }
    }

    /**
     * Reads all ImageDetails columns matching the criteria. A null criteria applies no filter and
     * returns every image row. Only DataAccessException is logged here; other exceptions pass
     * straight through.
     */
    public DataObject getImageDO(Criteria criteria) throws Exception
    {
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ImageDetails"));
            // The column named "*" with no table selects every column of the queried tables.
            query.addSelectColumn(new Column(null, "*"));
            if (criteria != null)
            {
                query.setCriteria(criteria);
            }
            return OSDUtil.getInstance().getPersistence().get(query);
        }
        catch (DataAccessException e)
        {
            osdLogger.log(Level.WARNING, "Caught exception while getting Image DO : ", e);
            throw e;
        }
    }

    /**
     * Convenience overload that matches a single IMAGE_ID. It logs and rethrows, so a failure
     * inside getImageDO(Criteria) is logged twice.
     */
    public DataObject getImageDO(Long imageID) throws Exception
    {
        try
        {
            Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, QueryConstants.EQUAL);
            return getImageDO(imageCriteria);
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Caught exception while getting Image DO : ", e);
            throw e;
        }
    }

    /**
     * Returns each distinct CAPTURED_OS value across all image rows, with no status filter. On any
     * error it logs and returns the names read so far, which may be an empty list, instead of
     * throwing.
     */
    public List<String> getOSList() throws Exception
    {
        List<String> osList = new ArrayList<>();
        Connection conn = null;
        DataSet dataSet = null;

        try
        {
            RelationalAPI relApi = RelationalAPI.getInstance();

            conn = relApi.getConnection();
            SelectQuery query = new SelectQueryImpl(Table.getTable("ImageDetails"));

            query.addSelectColumn(Column.getColumn("ImageDetails", "CAPTURED_OS"));
            // DISTINCT keeps one entry per operating system name even when many images were
            // captured from it.
            query.setDistinct(true);
            dataSet = relApi.executeQuery(query, conn);

            int i = 0;

            while (dataSet.next())
            {
                String osName = dataSet.getValue("CAPTURED_OS").toString();
                osList.add(osName);
            }
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Caught exception while getting os list ", e);
            // Returning from catch still runs the finally block, so the connection and data set
            // are closed on this path too.
            return osList;
        }
        finally
        {
            // The connection and data set are closed here on every path; conn.close() can itself
            // throw, which is why the method still declares Exception.
            if (conn != null)
            {
                conn.close();
            }

            if (dataSet != null)
            {
                dataSet.close();
            }
        }

        return osList;
    }

    /**
     * Loads an image with everything needed to re-create or describe it: partitions, storage
     * repository, imaging attributes, source resource with manufacturer and model, plus optional
     * error codes and shrink data.
     */
    public DataObject getCompleteImageDO(Criteria criteria) throws Exception
    {
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ImageDetails"));
            // These are inner joins, so an image lacking a partition, repository, attributes row,
            // resource, computer mapping, manufacturer or model yields no rows at all.
            query.addJoin(new Join("ImageDetails", "ImagePartitions", new String[] { "IMAGE_ID" }, new String[] { "IMAGE_ID" },
                    Join.INNER_JOIN));
            query.addJoin(new Join("ImageDetails", "ShareRepository", new String[] { "IMAGE_LOCATION_ID" },
                    new String[] { "SHARE_REPOSITORY_ID" }, Join.INNER_JOIN));
            query.addJoin(new Join("ImageDetails", "OSImagingAttributes", new String[] { "IMAGE_ID" },
                    new String[] { "IMAGE_ID" }, Join.INNER_JOIN));
            query.addJoin(new Join("ImageDetails", "OSDResource", new String[] { "OSD_RESOURCE_ID" },
                    new String[] { "OSD_RESOURCE_ID" }, Join.INNER_JOIN));
            query.addJoin(new Join("OSDResource", "OSDImageComputerMapping", new String[] { "OSD_RESOURCE_ID" },
                    new String[] { "OSD_RESOURCE_ID" }, Join.INNER_JOIN));
            query.addJoin(new Join("OSDImageComputerMapping", "Manufacturer", new String[] { "MANUFACTURER_ID" },
                    new String[] { "MANUFACTURER_ID" }, Join.INNER_JOIN));
            query.addJoin(new Join("OSDImageComputerMapping", "Model", new String[] { "MODEL_ID" },
                    new String[] { "MODEL_ID" }, Join.INNER_JOIN));
            // Left joins keep images and partitions that have no error code or shrink record,
            // leaving those tables' rows absent instead of dropping the image.
            query.addJoin(new Join("ImageDetails", "ImageErrorCode", new String[] { "IMAGE_ID" },
                    new String[] { "IMAGE_ID" }, Join.LEFT_JOIN));
            query.addJoin(new Join("ImagePartitions", "ShrinkPartitionDetails", new String[] { "PARTITION_ID" },
                    new String[] { "PARTITION_ID" }, Join.LEFT_JOIN));
            query.addJoin(new Join("ShrinkPartitionDetails", "ShrinkPartitionErrorCode",
                    new String[] { "PARTITION_ID" }, new String[] { "PARTITION_ID" }, Join.LEFT_JOIN));

            query.addSelectColumn(new Column(null, "*"));
            if (criteria != null)
            {
                query.setCriteria(criteria);
            }
            return OSDUtil.getInstance().getPersistence().get(query);
        }
        catch (DataAccessException e)
        {
            osdLogger.log(Level.WARNING, "Caught exception while getting Complete Image DO : ", e);
            throw e;
        }
    }

    /**
     * ImageDetails inner-joined with the resource the image was captured from. Images without an
     * OSDResource row are left out.
     */
    public DataObject getImageResourceDO(Criteria criteria) throws Exception
    {
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ImageDetails"));
            query.addJoin(new Join("ImageDetails", "OSDResource", new String[] { "OSD_RESOURCE_ID" },
                    new String[] { "OSD_RESOURCE_ID" }, Join.INNER_JOIN));
            query.addSelectColumn(new Column(null, "*"));
            if (criteria != null)
            {
                query.setCriteria(criteria);
            }
            return OSDUtil.getInstance().getPersistence().get(query);
        }
        catch (DataAccessException e)
        {
            osdLogger.log(Level.WARNING, "Caught exception while getting Image Resource DO : ", e);
            throw e;
        }
    }

    /**
     * ImageDetails inner-joined with its ShareRepository through IMAGE_LOCATION_ID, so callers can
     * read the storage path and credential alongside the image.
     */
    public DataObject getImageStorageDO(Criteria criteria) throws Exception
    {
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ImageDetails"));
            query.addJoin(new Join("ImageDetails", "ShareRepository", new String[] { "IMAGE_LOCATION_ID" },
                    new String[] { "SHARE_REPOSITORY_ID" }, Join.INNER_JOIN));
            query.addSelectColumn(new Column(null, "*"));
            if (criteria != null)
            {
                query.setCriteria(criteria);
            }
            return OSDUtil.getInstance().getPersistence().get(query);
        }
        catch (DataAccessException e)
        {
            osdLogger.log(Level.WARNING, "Caught exception while getting Image Storage DO : ", e);
            throw e;
        }
    }

    /**
     * Joins both the storage repository and the source resource. getImageHash relies on both
     * tables being present in the result.
     */
    public DataObject getImageStorageDOForTemplates(Criteria criteria) throws Exception
    {
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ImageDetails"));
            query.addJoin(new Join("ImageDetails", "ShareRepository", new String[] { "IMAGE_LOCATION_ID" },
                    new String[] { "SHARE_REPOSITORY_ID" }, Join.INNER_JOIN));
            query.addJoin(new Join("ImageDetails", "OSDResource", new String[] { "OSD_RESOURCE_ID" },
                    new String[] { "OSD_RESOURCE_ID" }, Join.INNER_JOIN));
            query.addSelectColumn(new Column(null, "*"));

            if (criteria != null)
            {
                query.setCriteria(criteria);
            }
            return OSDUtil.getInstance().getPersistence().get(query);
        }
        catch (DataAccessException e)
        {
            osdLogger.log(Level.WARNING, "Caught exception while getting Image Storage DO : ", e);
            throw e;
        }
    }

    /**
     * Removes image rows by ID, or only marks them when a deployment template still references
     * them. If any referencing template has STATUS 1, the method refuses by throwing. Otherwise
     * referenced images get STATUS 2 and unreferenced ones are deleted outright.
     */
    public void deleteImageFromDB(String[] imageIDs) throws Exception
    {
        try
        {
            Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageIDs, QueryConstants.IN);

            DataObject templateDO = OSDUtil.getInstance().getPersistence().get("DeploymentTemplate",
                    new Criteria(Column.getColumn("DeploymentTemplate", "IMAGE_ID"), imageIDs, QueryConstants.IN));

            // The template check covers every ID together. If even one image is referenced, all
            // listed images are marked rather than deleted, including those that no template uses.
            if (!templateDO.isEmpty())
            {
                if (templateDO.getRows(
                        "DeploymentTemplate",
                        new Criteria(Column.getColumn("DeploymentTemplate", "STATUS"), Integer.valueOf(1),
                                QueryConstants.EQUAL)).hasNext())
                {
                    // A plain Exception, not DataAccessException, so the catch below does not log
                    // it. It propagates to the caller with no message, and no row has been changed
                    // at that point.
                    throw new Exception();
                }
                DataObject imageDO = OSDUtil.getInstance().getPersistence().get("ImageDetails", imageCriteria);
                // set on the DataObject applies STATUS 2 to the ImageDetails rows it loaded for
                // the criteria; the rows are kept in place, not deleted.
                imageDO.set("ImageDetails", "STATUS", Integer.valueOf(2));
                OSDUtil.getInstance().getPersistence().update(imageDO);
            }
            else
            {
                // Deletes through criteria on ImageDetails alone, without loading the rows first.
                OSDUtil.getInstance().getPersistence().delete(imageCriteria);
            }
        }
        catch (DataAccessException e)
        {
            osdLogger.log(Level.WARNING, "Caught exception while deleting  : ", e);
            throw e;
        }
    }

    /**
     * Deletes the server-side imaging log folder of each image and records the freed size. Errors
     * are only logged, and an exception on one ID stops the loop, so later IDs are skipped.
     */
    public void deleteImagingLogs(String[] imageIDs)
    {
        try
        {
            for (String imageID : imageIDs)
            {
                // For ID 17 the folder is <install path>/logs/osDeployer/imagingLogs/17.
                String imagingLogDirectory = OSDUtil.getInstance().getServerInstallationPath() + File.separator + "logs"
                        + File.separator + "osDeployer" + File.separator + "imagingLogs" + File.separator + imageID;

                File fileLogDirectory = new File(imagingLogDirectory);
                if (OSDLogUtil.getInstance().isFileAvailableEx(fileLogDirectory))
                {
                    // The size must be taken before deletion, because afterwards the folder is
                    // gone and could not be measured for the deletion entry.
                    Long logFolderSize = FileUtils.sizeOfDirectory(fileLogDirectory);
                    OSDLogUtil.getInstance().deleteDirectory(fileLogDirectory);

                    // Checks the folder again instead of trusting deleteDirectory. A folder that
                    // still exists is logged as failed and no deletion entry is written.
                    if (OSDLogUtil.getInstance().isFileAvailableEx(fileLogDirectory))
                    {
                        osdLogger.log(Level.INFO, "Imaging log deletion failed for Image ID " + imageID);
                    }
                    else
                    {

                        // Long.valueOf throws for a non-numeric ID. The outer catch then ends the
                        // whole loop, not just this image.
                        OSDLogUtil.getInstance().addLogDeletionEntry(
                                1, Long.valueOf(imageID), Long.valueOf(0),
                                0L, logFolderSize);

                        osdLogger.log(Level.INFO, "Imaging log deleted successfully for Image ID " + imageID);
                    }
                }
            }
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Caught exception while deleting imaging logs : ", e);
        }
    }

    /**
     * Maps IMAGE_ID to a small table of name, type, storage location, domain and an isAD flag. It
     * covers every image whose IMAGE_STATUS and STATUS are both 1. The values are strings, so null
     * columns would fail in toString and be logged and rethrown.
     */
    public Hashtable<Long, Hashtable> getImageHash() throws Exception
    {
        Hashtable<Long, Hashtable> imageHash = new Hashtable<>();
        try
        {
            Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_STATUS"),
                    Integer.valueOf(1), QueryConstants.EQUAL);
            imageCriteria = imageCriteria.and(new Criteria(Column.getColumn("ImageDetails", "STATUS"), Integer.valueOf(1), QueryConstants.EQUAL));

            // One joined read brings ImageDetails, ShareRepository and OSDResource rows into a
            // single DataObject. The loop then matches them by ID instead of querying again for
            // each image.
            DataObject imageDO = getImageStorageDOForTemplates(imageCriteria);

            if (!imageDO.isEmpty())
            {
                Iterator<Row> imageRows = imageDO.getRows("ImageDetails");
                while (imageRows.hasNext())
                {
                    Row imageRow = imageRows.next();
                    Hashtable<String, String> imageDetails = new Hashtable<>();
                    imageDetails.put("IMAGE_NAME", imageRow.get("IMAGE_NAME").toString());
                    imageDetails.put("IMAGE_TYPE", imageRow.get("IMAGE_TYPE").toString());

                    // Picks, among all ShareRepository rows in the DataObject, the one whose ID
                    // equals this image's IMAGE_LOCATION_ID.
                    Criteria shareRepositoryCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"),
                            imageRow.get("IMAGE_LOCATION_ID"), QueryConstants.EQUAL);
                    imageDetails.put(
                            "STORAGE_LOCATION",
                            imageDO.getRow("ShareRepository", shareRepositoryCriteria).get("STORAGE_LOCATION").toString());

                    Criteria resourceCriteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"),
                            imageRow.get("OSD_RESOURCE_ID"), QueryConstants.EQUAL);
                    imageDetails.put(
                            "COMPUTER_DOMAIN_NAME",
                            imageDO.getRow("OSDResource", resourceCriteria).get("COMPUTER_DOMAIN_NAME").toString());

                    Object dnsNameValue = imageDO.getRow("OSDResource", resourceCriteria).get("COMPUTER_DNS_NAME");
                    String dnsName = dnsNameValue == null ? null : dnsNameValue.toString();
                    // A DNS name that is null or only whitespace gives isAD "false". For example,
                    // " " trims to "" and gives "false", while "host.corp.local" gives "true".
                    if (dnsName == null || dnsName.trim().equals(""))
                    {
                        imageDetails.put("isAD", "false");
                    }
                    else
                    {
                        imageDetails.put("isAD", "true");
                    }

                    // Keyed by IMAGE_ID, so each image appears once even though several joined
                    // rows were read.
                    imageHash.put((Long) imageRow.get("IMAGE_ID"), imageDetails);
                }
            }
            return imageHash;
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Caught in getting Image details Hash  : ", e);
            throw e;
        }
    }

    /**
     * Describes the source machine of one image: OS type label, architecture, OS name and storage
     * location ID. Returns an empty table when the image or its resource row is missing.
     */
    public Hashtable<String, Object> getImageDetailsHash(Long imageID) throws Exception
    {
        Hashtable<String, Object> imageHash = new Hashtable<>();
        try
        {
            DataObject imageDO = getImageResourceDO(new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, QueryConstants.EQUAL));
            if (!imageDO.isEmpty())
            {
                Row imageRow = imageDO.getFirstRow("ImageDetails");
                Row resourceRow = imageDO.getFirstRow("OSDResource");
                // OS_TYPE is parsed from its string form. A value that is neither the server nor
                // the desktop constant adds no OS_TYPE key at all.
                int osType = Integer.parseInt(resourceRow.get("OS_TYPE").toString());

                if (osType == OSDConstants.SERVER_OS_STATUS.intValue())
                {
                    imageHash.put("OS_TYPE", "SERVER");
                }
                else if (osType == OSDConstants.DESKTOP_OS_STATUS.intValue())
                {
                    imageHash.put("OS_TYPE", "WORKSTATION");
                }

                // String concatenation turns an OS_ARCHITECTURE of 64 into "64-bit".
                imageHash.put("OS_ARCHITECTURE", resourceRow.get("OS_ARCHITECTURE") + "-bit");
                imageHash.put("OS_NAME", resourceRow.get("OS_NAME"));
                // Kept as the raw row value, not a string, unlike the OS name label entries above.
                imageHash.put("IMAGE_LOCATION_ID", imageRow.get("IMAGE_LOCATION_ID"));
            }

            return imageHash;
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Caught in getting Image details Hash  : ", e);
            throw e;
        }
    }

    /**
     * Partitions matching the criteria, each with its shrink details through a left join. The
     * criteria is always applied and is never checked for null here.
     */
    public DataObject getImagePartitionDO(Criteria criteria) throws Exception
    {

        try
        {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ImagePartitions"));

            selectQuery.addJoin(new Join("ImagePartitions", "ShrinkPartitionDetails", new String[] { "PARTITION_ID" },
                    new String[] { "PARTITION_ID" }, Join.LEFT_JOIN));

            selectQuery.addSelectColumn(new Column(null, "*"));
            selectQuery.setCriteria(criteria);

            return OSDUtil.getInstance().getPersistence().get(selectQuery);
        }
        catch (Exception e)
        {
            osdLogger.log(Level.SEVERE, "Caught exception while getting Image Partition DO  : ", e);
            throw e;
        }
    }

    /**
     * Resets an image's stored results so it can be captured again, then persists the change and
     * returns what the update produced. Size, creation time, status and speed become -1, remarks
     * are emptied, and every ImageInProgress row goes back to zero progress.
     */
    public DataObject getReCreateImageDO(Long imageID) throws Exception
    {
        try
        {
            Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, QueryConstants.EQUAL);
            DataObject imageDO = getInstance().getCompleteImageDO(imageCriteria);
            // The join on ImageInProgress is added to the DataObject after the query ran. The loop
            // below reads whatever ImageInProgress rows that DataObject holds.
            imageDO.addJoin(new Join("ImageDetails", "ImageInProgress", new String[] { "IMAGE_ID" },
                new String[] { "IMAGE_ID" }, Join.INNER_JOIN));

            // getRow without criteria takes a single ImageDetails row; the IMAGE_ID criteria
            // limits the load to one image.
            Row imageDetailsRow = imageDO.getRow("ImageDetails");
            imageDetailsRow.set("IMAGE_SIZE", -1);
            // LAST_UPDATED_TIME gets the current time so checkForUnprocessedImages does not treat
            // the reset image as stale straight away.
            imageDetailsRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
            imageDetailsRow.set("IMAGE_CREATED_TIME", -1);
            imageDetailsRow.set("IMAGE_STATUS", -1);
            imageDetailsRow.set("REMARKS", "");
            imageDetailsRow.set("REMARKS_EN", "");
            imageDetailsRow.set("AVERAGE_SPEED", -1);
            imageDO.updateRow(imageDetailsRow);

            Iterator<Row> inProgressRows = imageDO.getRows("ImageInProgress");
            while (inProgressRows.hasNext())
            {
                Row inProgressRow = inProgressRows.next();
                inProgressRow.set("COMPLETED_SIZE", 0);
                inProgressRow.set("COMPLETED_PERCENT", Float.valueOf(0));
                inProgressRow.set("ESTIMATED_TIME", 0);
                inProgressRow.set("SPEED", 0);
                imageDO.updateRow(inProgressRow);
            }

            // One update call writes both the ImageDetails changes and the progress rows.
            return OSDUtil.getInstance().getPersistence().update(imageDO);
        }
        catch (Exception e)
        {
            osdLogger.log(Level.SEVERE, "Caught exception while getting ReCreateImage DO  : ", e);
            throw e;
        }
    }

    /**
     * Rebuilds the capture request for an image from a DataObject that already holds its
     * ImageDetails, ImagePartitions, ShrinkPartitionDetails and OSImagingAttributes rows, as
     * getCompleteImageDO loads them. The repository row and credentials are fetched fresh, not
     * taken from the DataObject.
     */
    public JSONObject getImageReCreationJSON(DataObject imageDO) throws Exception
    {
        try
        {
            Row imageDetailsRow = imageDO.getRow("ImageDetails");
            JSONObject selectedItems = new JSONObject();
            selectedItems.put("IMAGE_ID", imageDetailsRow.get("IMAGE_ID"));

            JSONObject physicalDiskObj = new JSONObject();

            JSONArray partitionsArray = new JSONArray();

            // Each partition becomes one JSON object. All partitions share a single disk entry
            // keyed by the image's DISK_NUMBER.
            Iterator partitionsIterator = imageDO.getRows("ImagePartitions");
            while (partitionsIterator.hasNext())
            {
                Row partitionRow = (Row) partitionsIterator.next();

                JSONObject partitionObj = new JSONObject();
                partitionObj.put("PARTITION_ID", partitionRow.get("PARTITION_ID"));
                partitionObj.put("DRIVE_NAME", partitionRow.get("PARTITION_NAME"));
                partitionObj.put("DRIVE_LETTER", partitionRow.get("PARTITION_LETTER"));
                partitionObj.put("IMAGE_PART_START_OFFSET", partitionRow.get("PARTITION_START_OFFSET"));
                partitionObj.put("IMAGE_PART_END_OFFSET", partitionRow.get("PARTITION_END_OFFSET"));

                // Shrink data counts only when this partition has a ShrinkPartitionDetails row
                // with SHRINK_STATUS 1. Otherwise IS_SHRINK_AVAILABLE is 0 and the size keys are
                // left out.
                Criteria shrinkCriteria = new Criteria(Column.getColumn("ShrinkPartitionDetails", "PARTITION_ID"),
                        partitionRow.get("PARTITION_ID"), QueryConstants.EQUAL);
                shrinkCriteria = shrinkCriteria.and(new Criteria(Column.getColumn("ShrinkPartitionDetails", "SHRINK_STATUS"),
                        Integer.valueOf(1), QueryConstants.EQUAL));
                Row shrinkPartitionRow = imageDO.getRow("ShrinkPartitionDetails", shrinkCriteria);

                if (shrinkPartitionRow != null)
                {
                    partitionObj.put("IS_SHRINK_AVAILABLE", Integer.valueOf(1));
                    partitionObj.put("MAX_SHRINK_SIZE", shrinkPartitionRow.get("MAX_SHRINK_SIZE"));
                    partitionObj.put("SIZE_AFTER_SHRINK", shrinkPartitionRow.get("SIZE_AFTER_SHRINK"));
                }
                else
                {
                    partitionObj.put("IS_SHRINK_AVAILABLE", Integer.valueOf(0));
                }

                partitionsArray.put(partitionObj);
            }

            // The disk number string is the key. For DISK_NUMBER 0 the result is DISK_INFO =
            // [{"0": [partition, ...]}].
            physicalDiskObj.put(imageDetailsRow.get("DISK_NUMBER").toString(), partitionsArray);

            selectedItems.put("DISK_INFO", new JSONArray().put(physicalDiskObj));

            // Fixed at 1, so the credential branch below always runs and STORAGE_TYPE is always 1.
            int storageType = 1;

            Row shareRepositoryRow = OSDUtil
                    .getInstance()
                    .getPersistence()
                    .get("ShareRepository",
                            new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"),
                                    imageDetailsRow.get("IMAGE_LOCATION_ID"), QueryConstants.EQUAL)).getRow("ShareRepository");

            String saveLocation = shareRepositoryRow.get("STORAGE_LOCATION").toString();

            Long shareRepoID = (Long) shareRepositoryRow.get("SHARE_REPOSITORY_ID");
            Long credentialID = (Long) shareRepositoryRow.get("SHARE_CREDENTIAL_ID");
            JSONObject storageDetails = new JSONObject();
            storageDetails.put("SHARE_REPOSITORY_ID", shareRepoID);
            storageDetails.put("STORAGE_TYPE", storageType);
            storageDetails.put("SAVE_LOCATION", saveLocation);
            // For IMAGE_NAME win10 the file name is win10.osdi.
            storageDetails.put("FILE_NAME", new StringBuilder().append(imageDetailsRow.get("IMAGE_NAME")).append(".osdi")
                    .toString());
            if (storageType == 1)
            {
                String[] credentialDetails = OSDUtil.getInstance().getCredentialDetails(credentialID);

                Criteria credentialCri = new Criteria(Column.getColumn("ManagedDomainCredentialRel", "CREDENTIAL_ID"),
                        credentialID, QueryConstants.EQUAL);
                DataObject domainDO = SoMADUtil.getInstance().getManagedDomainsDO(credentialCri);

                String computerName = "";
                // Takes the host out of a UNC path. For \\srv\share the first backslash at or
                // after index 2 is at index 5, so the name is substring(2, 5) = srv. For \\srv,
                // with no later backslash, substring(2) is also srv.
                if (saveLocation.indexOf("\\", 2) == -1)
                {
                    computerName = saveLocation.substring(saveLocation.indexOf("\\\\") + 2);
                }
                else
                {
                    computerName = saveLocation.substring(saveLocation.indexOf("\\\\") + 2, saveLocation.indexOf("\\", 2));
                }

                storageDetails.put("ID", credentialID);
                // The domain comes from the managed domain linked to the share credential. A
                // credential with no linked domain would fail on toString and be logged and
                // rethrown.
                storageDetails.put("DOMAIN_NAME", domainDO.getFirstValue("Resource", "DOMAIN_NETBIOS_NAME").toString());
                storageDetails.put("COMPUTER_NAME", computerName);
                storageDetails.put("NAME", credentialDetails[0]);
                storageDetails.put("DESCRIPTION", credentialDetails[1]);
                // credentialDetails is read by position: [0] is put as NAME, [1] as DESCRIPTION,
                // and [2] is parsed to an int as ENC_TYPE.
                storageDetails.put("ENC_TYPE", Integer.parseInt(credentialDetails[2]));
            }
            selectedItems.put("STORAGE_DETAILS", storageDetails);

            Row imagingAttributesRow = imageDO.getRow("OSImagingAttributes");
            selectedItems.put("COMPRESSION_LEVEL", imagingAttributesRow.get("COMPRESSION_TYPE"));
            selectedItems.put("MEMORY_USAGE_LEVEL", imagingAttributesRow.get("MEMORY_USAGE_LEVEL"));
            // COMPRESSION_LIBRARY is always 0, while the compression and memory levels come from
            // the image's OSImagingAttributes row.
            selectedItems.put("COMPRESSION_LIBRARY", Integer.valueOf(0));

            return selectedItems;
        }
        catch (Exception e)
        {
            osdLogger.log(Level.SEVERE, "Caught exception while getting ReCreateImage JSON  : ", e);
            throw e;
        }
    }

    /**
     * Marks one image as failed to re-create: IMAGE_STATUS 0, both timestamps set to now, remarks
     * from the osd.common.WS_NOT_CONNECTED message in both the current locale and English. It then
     * records error code 61001 through OSDAgentUtil.
     */
    public void updateImageReCreationFailed(Long imageID) throws Exception
    {
        try
        {
            Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, QueryConstants.EQUAL);
            DataObject imageDO = getInstance().getImageDO(imageCriteria);
            Row imageRow = imageDO.getFirstRow("ImageDetails");

            imageRow.set("IMAGE_STATUS", 0);
            imageRow.set("IMAGE_CREATED_TIME", System.currentTimeMillis());
            imageRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
            // REMARKS holds the localized text, and REMARKS_EN holds the same message passed
            // through I18NUtil for English.
            imageRow.set("REMARKS", I18N.getMsg("osd.common.WS_NOT_CONNECTED", new Object[0]));

            imageRow.set("REMARKS_EN",
                    I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.common.WS_NOT_CONNECTED", new Object[0]), null));

            imageDO.updateRow(imageRow);
            OSDUtil.getInstance().getPersistence().update(imageDO);

            // The error code is written only after the status update has been persisted. If that
            // update throws, no error code is recorded.
            OSDAgentUtil.getInstance().updateImageErrorCode(Long.valueOf(imageRow.get("IMAGE_ID").toString()),
                    61001, 0, -1, -1, -1, -1, -1);
        }
        catch (Exception e)
        {
            osdLogger.log(Level.SEVERE, "Caught exception while updating Image ReCreation Failed : ", e);
            throw e;
        }
    }

    /**
     * Turns a request code into an interim image status with its message key and stores both
     * through updateImageStatus.
     */
    public void updateImageStatusForRequestSent(Long imageID, int requestSent) throws Exception
    {
        try
        {
            int imageStatus = -1;
            String remarks = "";
            // Mapping: 3 gives status 6 with the pausing message, 4 gives 8 with resuming, 2 gives
            // 7 with stopping, and 17 gives 9 with retrying. Any other code falls through with
            // status -1 and empty remarks, and that is still written.
            switch (requestSent)
            {
            case 3:
                imageStatus = 6;
                remarks = I18N.getMsg("osd.imgLib.imaging.PAUSING_IMAGE", new Object[0]);
                break;

            case 4:
                imageStatus = 8;
                remarks = I18N.getMsg("osd.imgLib.imaging.RESUMING_IMAGE", new Object[0]);
                break;

            case 2:
                imageStatus = 7;
                remarks = I18N.getMsg("osd.imgLib.imaging.STOPPING_IMAGE", new Object[0]);
                break;
            case 17:
                imageStatus = 9;
                remarks = I18N.getMsg("osd.imgLib.imaging.RETRYING_IMAGE", new Object[0]);
                break;
            }

            updateImageStatus(imageID, imageStatus, remarks);
        }
        catch (Exception e)
        {
            osdLogger.log(Level.SEVERE, "Caught exception while updating Image status for request sent : ", e);
            throw e;
        }
    }

    /**
     * Sets status, remarks and an English copy of the remarks on one image and stamps
     * LAST_UPDATED_TIME. The remarks are stored as given, so callers pass already localized text.
     */
    public void updateImageStatus(Long imageID, int imageStatus, String remarks) throws Exception
    {
        try
        {
            Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, QueryConstants.EQUAL);
            DataObject imageDO = getInstance().getImageDO(imageCriteria);
            Row imageRow = imageDO.getFirstRow("ImageDetails");

            imageRow.set("IMAGE_STATUS", imageStatus);
            imageRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
            imageRow.set("REMARKS", remarks);
            imageRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(remarks, null));

            imageDO.updateRow(imageRow);
            OSDUtil.getInstance().getPersistence().update(imageDO);

        }
        catch (Exception e)
        {
            osdLogger.log(Level.SEVERE, "Caught exception while updating Image status : ", e);
            throw e;
        }
    }

    /**
     * Rechecks that each active image's file exists on its share and stores the result in
     * IS_IMAGE_AVAILABLE. Repositories in the given list are skipped. Errors are swallowed, and
     * nothing is persisted if any image throws before the final update.
     */
    public void validateAllImages(List shareReposNotToValidate) throws Exception
    {
        try
        {
            Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "STATUS"), Integer.valueOf(1), QueryConstants.EQUAL);

            // Excludes images stored in the listed repository IDs through NOT IN on
            // IMAGE_LOCATION_ID.
            imageCriteria = imageCriteria.and(new Criteria(Column.getColumn("ImageDetails", "IMAGE_LOCATION_ID"),
                    shareReposNotToValidate.toArray(), QueryConstants.NOT_IN));

            DataObject imageDO = getImageStorageDO(imageCriteria);
            Iterator<Row> imageRows = imageDO.getRows("ImageDetails");

            while (imageRows.hasNext())
            {
                Row imageRow = imageRows.next();

                Criteria shareRepositoryCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"),
                        imageRow.get("IMAGE_LOCATION_ID"), QueryConstants.EQUAL);
                Row shareRepositoryRow = imageDO.getRow("ShareRepository", shareRepositoryCriteria);

                String imageName = imageRow.get("IMAGE_NAME").toString();
                String sharePath = shareRepositoryRow.get("STORAGE_LOCATION").toString();
                // Adds a trailing backslash when missing. \\srv\share becomes \\srv\share\, and
                // the image file is then \\srv\share\win10.osdi for IMAGE_NAME win10.
                if (sharePath.lastIndexOf('\\') != sharePath.length() - 1)
                {
                    sharePath = new StringBuilder().append(sharePath).append('\\').toString();
                }
                String imageFilePath = new StringBuilder().append(sharePath).append(imageName).append(".osdi").toString();
                osdLogger.log(Level.INFO, new StringBuilder().append("Image File Path : ").append(imageFilePath).toString());
                Long credentialID = Long.valueOf(shareRepositoryRow.get("SHARE_CREDENTIAL_ID").toString());

                // Only the exact text "true", in any letter case, counts as available. Any other
                // returned text sets the flag to false.
                String returnValue = OSDShareRepository.getInstance()
                        .validateShare(imageFilePath, credentialID, true, false);

                if (returnValue.equalsIgnoreCase("true"))
                {
                    imageRow.set("IS_IMAGE_AVAILABLE", Boolean.valueOf(true));
                }
                else
                {
                    imageRow.set("IS_IMAGE_AVAILABLE", Boolean.valueOf(false));
                }
                imageDO.updateRow(imageRow);
            }

            // A single update writes all changed flags after the loop.
            OSDUtil.getInstance().getPersistence().update(imageDO);
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Exception caught while validating all Share Repository : ", e);
        }
    }

    /**
     * Moves an image's recorded location to another share, but only if the image file is found
     * there. The returned JSON has STATUS plus ERROR_MESSAGE, which on success carries the checked
     * file path and on failure carries the validation text.
     */
    public JSONObject validateImageRepository(Long imageID, Long shareID) throws Exception
    {
        try
        {
            JSONObject imgRepoValidationJSON = new JSONObject();

            DataObject imageDO = OSDUtil.getInstance().getPersistence().get("ImageDetails",
                    new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, QueryConstants.EQUAL));

            Row imageRow = imageDO.getFirstRow("ImageDetails");
            Long currentShareID = (Long) imageRow.get("IMAGE_LOCATION_ID");

            // Choosing the current share is rejected with a message, and nothing is read from the
            // share or written to the database.
            if (currentShareID.equals(shareID))
            {
                imgRepoValidationJSON.put("STATUS", false);
                imgRepoValidationJSON.put("ERROR_MESSAGE",
                        I18N.getMsg("osd.imgLib.imaging.IMAGE_REPOSITORY_NOT_UPDATED", new Object[0]));
            }
            else
            {
                Criteria shareRepositoryCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"),
                        shareID, QueryConstants.EQUAL);
                Row shareRepositoryRow = OSDUtil.getInstance().getPersistence().get("ShareRepository", shareRepositoryCriteria)
                        .getFirstRow("ShareRepository");

                String imageName = imageRow.get("IMAGE_NAME").toString();
                String sharePath = shareRepositoryRow.get("STORAGE_LOCATION").toString();
                if (sharePath.lastIndexOf('\\') != sharePath.length() - 1)
                {
                    sharePath = new StringBuilder().append(sharePath).append('\\').toString();
                }
                String imageFilePath = new StringBuilder().append(sharePath).append(imageName).append(".osdi").toString();

                osdLogger.log(Level.INFO,
                        new StringBuilder().append("Validating Image File Path : ").append(imageFilePath).toString());
                Long credentialID = Long.valueOf(shareRepositoryRow.get("SHARE_CREDENTIAL_ID").toString());

                String returnValue = OSDShareRepository.getInstance().validateShare(imageFilePath, credentialID, true, false);

                // IMAGE_LOCATION_ID changes only on success. On failure the row is still passed to
                // updateRow and persisted, but unchanged.
                if (returnValue.equalsIgnoreCase("true"))
                {
                    imageRow.set("IMAGE_LOCATION_ID", shareID);
                    imageRow.set("IS_IMAGE_AVAILABLE", Boolean.valueOf(true));
                    imgRepoValidationJSON.put("STATUS", true);
                    imgRepoValidationJSON.put("ERROR_MESSAGE", imageFilePath);
                }
                else
                {
                    imgRepoValidationJSON.put("STATUS", false);
                    imgRepoValidationJSON.put("ERROR_MESSAGE", returnValue);
                }

                imageDO.updateRow(imageRow);
                OSDUtil.getInstance().getPersistence().update(imageDO);
            }

            return imgRepoValidationJSON;
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Exception caught while validating Image Repository : ", e);
            throw e;
        }
    }

    /**
     * Deletes an image's .osdi file from its share using the share credential. Returns the remote
     * delete result, or -1 when the image is not found or any step throws.
     */
    public int deleteImageFromShare(Long imageID)
    {
        int deleteShareResult = -1;
        try
        {
            Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, QueryConstants.EQUAL);
            DataObject imageDO = getImageStorageDO(imageCriteria);

            if (!imageDO.isEmpty())
            {
                Row imageRow = imageDO.getFirstRow("ImageDetails");
                Row shareRepositoryRow = imageDO.getFirstRow("ShareRepository");

                String imageName = imageRow.get("IMAGE_NAME").toString();
                String sharePath = shareRepositoryRow.get("STORAGE_LOCATION").toString();

                // The trailing backslash is added before the host is parsed, so \\srv becomes
                // \\srv\ and the host is substring(2, 5) = srv.
                if (sharePath.lastIndexOf('\\') != sharePath.length() - 1)
                {
                    sharePath = new StringBuilder().append(sharePath).append('\\').toString();
                }

                String imageFilePath = new StringBuilder().append(sharePath).append(imageName).append(".osdi").toString();
                Long credentialID = Long.valueOf(shareRepositoryRow.get("SHARE_CREDENTIAL_ID").toString());

                String[] credentialDetails = OSDUtil.getInstance().getCredentialDetails(credentialID);

                Criteria credentialCri = new Criteria(Column.getColumn("ManagedDomainCredentialRel", "CREDENTIAL_ID"),
                        credentialID, QueryConstants.EQUAL);
                DataObject domainDO = SoMADUtil.getInstance().getManagedDomainsDO(credentialCri);

                String computerName = "";
                if (sharePath.indexOf("\\", 2) == -1)
                {
                    computerName = sharePath.substring(sharePath.indexOf("\\\\") + 2);
                }
                else
                {
                    computerName = sharePath.substring(sharePath.indexOf("\\\\") + 2, sharePath.indexOf("\\", 2));
                }
                String domainName = domainDO.getFirstValue("Resource", "DOMAIN_NETBIOS_NAME").toString();
                // IS_AD_DOMAIN is read as text and parsed, so only "true", in any letter case,
                // gives true.
                boolean isAD = Boolean.parseBoolean(domainDO.getFirstValue("ManagedDomain", "IS_AD_DOMAIN").toString());

                // credentialDetails[1] is decrypted using the type parsed from
                // credentialDetails[2] before the remote delete call.
                deleteShareResult = OSDWinAccessProvider.getInstance().DeleteFileFromRemote(
                        isAD,
                        computerName,
                        credentialDetails[0],
                        domainName,
                        ApiFactoryProvider.getCryptoAPI().decrypt(credentialDetails[1],
                                Integer.parseInt(credentialDetails[2])), imageFilePath);
            }
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Exception caught while deleting Image File from Share : ", e);
        }

        return deleteShareResult;
    }

    /**
     * Returns true when no image with STATUS 1 already uses this name, meaning the name is free.
     * The trailing false argument on the name criteria sets that criteria's case flag.
     */
    public boolean validateImageName(String imageName, Long shareRepoID) throws Exception
    {
        try
        {
            Criteria imageNameCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_NAME"), imageName, QueryConstants.EQUAL, false);
            imageNameCriteria = imageNameCriteria.and(new Criteria(Column.getColumn("ImageDetails", "STATUS"), Integer.valueOf(1), QueryConstants.EQUAL));
            DataObject imageDO = OSDUtil.getInstance().getPersistence().get("ImageDetails", imageNameCriteria);
            return imageDO.isEmpty();
        }
        catch (DataAccessException e)
        {
            osdLogger.log(Level.WARNING, "Exception caught while validating Image name : ", e);
            throw e;
        }
    }

    /**
     * Runs the checks before capture in a fixed order: name unused, share reachable, enough free
     * space, and optionally the share's imaging state. Returns "true", "false" or a message
     * describing the failed check. Exceptions are not thrown; the result is the exception's
     * message.
     */
    public String preValidateImageCreation(String sharePath, Long credentialID, Long requiredSpace, String imageName,
            Long shareRepositoryID, int doThread) throws Exception
    {
        String preValidationStr = "";
        try
        {
            if (validateImageName(imageName, shareRepositoryID))
            {
                // If the share check returns anything other than "true", that text is returned as
                // is and later checks are skipped.
                preValidationStr = OSDShareRepository.getInstance().validateShare(sharePath, credentialID, false, true);

                if (preValidationStr.equalsIgnoreCase("true"))
                {
                    long freeSpace = OSDShareRepository.getInstance().getShareFreeSpace(sharePath, credentialID);

                    // Free space must be strictly greater than requiredSpace. With 500 available
                    // and 500 required, the space message is returned.
                    if (freeSpace > requiredSpace.longValue())
                    {
                        // Only when doThread is 1 is the result replaced with "true" or "false"
                        // from isImagingProgressInShare. For any other value it stays "true" from
                        // the share check.
                        if (doThread == 1)
                        {
                            if (isImagingProgressInShare(shareRepositoryID))
                            {
                                preValidationStr = "true";
                            }
                            else
                            {
                                preValidationStr = "false";
                            }
                        }
                    }
                    else
                    {
                        preValidationStr = I18N.getMsg("osd.imgLib.imaging.SPACE_NOT_ENOUGH", new Object[0]);
                    }
                }
            }
            else
            {
                preValidationStr = I18N.getMsg("osd.imaging.online.IMAGE_NAME_EXISTS", new Object[0]);
            }
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Exception caught pre validating Image Creation : ", e);
            // getMessage can be null, so callers may receive null instead of a string.
            preValidationStr = e.getMessage();
        }
        return preValidationStr;
    }

    /**
     * Fails images that have stayed in an interim state too long. Images with IMAGE_STATUS -1, 2,
     * 6, 7, 8 or 9 whose last update is at least 15 minutes old get status 0 and the not-started
     * remarks. All matching rows are written in one update, and errors are only logged.
     */
    public void checkForUnprocessedImages() throws Exception
    {
        try
        {
            Criteria unprocessedImageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_STATUS"), new int[] {
                    -1, 2, 6, 7, 8, 9 },
                    QueryConstants.IN);
            // 900000 ms is 15 minutes. With the clock at T, a row last updated at T minus 20
            // minutes matches, while one updated at T minus 10 minutes does not.
            unprocessedImageCriteria = unprocessedImageCriteria.and(new Criteria(Column.getColumn("ImageDetails",
                    "LAST_UPDATED_TIME"), Long.valueOf(System.currentTimeMillis() - 900000L), QueryConstants.LESS_EQUAL));
            DataObject unprocessedImageDO = getImageDO(unprocessedImageCriteria);
            Iterator<Row> unprocessedImageRows = unprocessedImageDO.getRows("ImageDetails");
            while (unprocessedImageRows.hasNext())
            {
                Row unprocessedRow = unprocessedImageRows.next();
                unprocessedRow.set("IMAGE_STATUS", 0);
                unprocessedRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                unprocessedRow.set("IMAGE_CREATED_TIME", System.currentTimeMillis());
                unprocessedRow.set("REMARKS",
                        I18N.getMsg("osd.imgLib.imaging.IMAGE_NOT_STARTED_REMARKS_LONG", new Object[0]));
                unprocessedRow.set(
                        "REMARKS_EN",
                        I18NUtil.transformRemarksInEnglish(
                                I18N.getMsg("osd.imgLib.imaging.IMAGE_NOT_STARTED_REMARKS_LONG", new Object[0]), null));
                unprocessedImageDO.updateRow(unprocessedRow);
            }
            // The update runs even when no rows matched.
            OSDUtil.getInstance().getPersistence().update(unprocessedImageDO);
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Exception caught while checking for unprocessed images : ", e);
        }
    }

    /**
     * Returns true when the repository has no image with IMAGE_STATUS 2 and false when it has one.
     * preValidateImageCreation maps these to "true" and "false". Any exception also yields false.
     */
    public boolean isImagingProgressInShare(Long repositoryID)
    {
        try
        {
            Criteria imageDetailsCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_LOCATION_ID"), repositoryID, QueryConstants.EQUAL);
            imageDetailsCriteria = imageDetailsCriteria.and(new Criteria(Column.getColumn("ImageDetails", "IMAGE_STATUS"), Integer.valueOf(2), QueryConstants.EQUAL));
            DataObject imageDO = getImageDO(imageDetailsCriteria);

            return imageDO.isEmpty();
        }
        catch (Exception ex)
        {
            osdLogger.log(Level.WARNING, "Exception in isImagingProgressInShare : ", ex);
        }
        return false;
    }

    /**
     * True when any image anywhere has IMAGE_STATUS 2. Errors yield false.
     */
    public boolean isImageCreationInProgress()
    {
        try
        {
            Criteria imageDetailsCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_STATUS"), Integer.valueOf(2), QueryConstants.EQUAL);
            DataObject imageDO = getImageDO(imageDetailsCriteria);
            return !imageDO.isEmpty();
        }
        catch (Exception ex)
        {
            osdLogger.log(Level.WARNING, "Exception in isImageCreationInProgress : ", ex);
        }
        return false;
    }

    /**
     * Removes the imaging log folder of every image captured from the given resource, with a
     * File.delete call per existing folder. IDs are collected into a list first, and then each
     * path is built the same way as in deleteImagingLogs(String[]).
     */
    public void deleteImagingLogs(long resourceID) throws Exception
    {
        Iterator<Long> imageIDIterator = OSDUtil.getInstance().getPersistence().get("ImageDetails",
                new Criteria(Column.getColumn("ImageDetails", "OSD_RESOURCE_ID"), Long.valueOf(resourceID), QueryConstants.EQUAL)).get(
                "ImageDetails", "IMAGE_ID");
        ArrayList<Long> imageIDList = new ArrayList<>();
        while (imageIDIterator.hasNext())
        {
            imageIDList.add(imageIDIterator.next());
        }

        for (Long imageID : imageIDList)
        {
            File imageLogsFolder = new File(OSDUtil.getInstance().getServerInstallationPath() + File.separator + "logs"
                    + File.separator + "osDeployer" + File.separator + "imagingLogs" + File.separator + imageID);
            if (imageLogsFolder.exists())
            {
                imageLogsFolder.delete();
            }
        }
    }

    /**
     * True when any image row, whatever its STATUS, or any replication record points at the share.
     * False when neither does, and also on any error.
     */
    public boolean isImageExisting(Long shareID)
    {
        try
        {
            DataObject imagesDO = OSDUtil
                    .getInstance()
                    .getPersistence()
                    .get("ImageDetails",
                            new Criteria(Column.getColumn("ImageDetails", "IMAGE_LOCATION_ID"), shareID, QueryConstants.EQUAL));
            if (!imagesDO.isEmpty())
            {
                return true;
            }
            else
            {
                DataObject imageReplicationDO = OSDUtil.getInstance().getPersistence()
                        .get("ImageReplicationDetails",
                                new Criteria(Column.getColumn("ImageReplicationDetails", "SHARE_REPOSITORY_ID"), shareID, QueryConstants.EQUAL));

                if (imageReplicationDO.isEmpty())
                {
                    return false;
                }
                else
                {
                    return true;
                }
            }
        }
        catch (Exception ex)
        {
            osdLogger.log(Level.WARNING, "Exception in isImageExisting : ", ex);
        }
        return false;
    }

    /**
     * Removes the .osdi file of every image whose location is this share, one deleteImageFromShare
     * call at a time. The returned codes are ignored and no image rows are changed here.
     */
    public void deleteAllImagesFromShare(Long shareID)
    {
        try
        {
            DataObject imagesDO = OSDUtil
                    .getInstance()
                    .getPersistence()
                    .get("ImageDetails",
                            new Criteria(Column.getColumn("ImageDetails", "IMAGE_LOCATION_ID"), shareID, QueryConstants.EQUAL));
            Iterator<Row> imageRows = imagesDO.getRows("ImageDetails");
            while (imageRows.hasNext())
            {
                Row imageRow = imageRows.next();
                getInstance().deleteImageFromShare(Long.parseLong(imageRow.get("IMAGE_ID").toString()));
            }
        }
        catch (Exception ex)
        {
            osdLogger.log(Level.WARNING, "Exception in deleteAllImagesFromShare : ", ex);
        }
    }

    /**
     * Number of image rows with IMAGE_STATUS 1, or 0 when there are none or the query fails.
     */
    public int getImageSuccessCount()
    {
        try
        {
            Criteria imagDetailsCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_STATUS"), Integer.valueOf(1), QueryConstants.EQUAL);
            DataObject imageDetailsDO = getImageDO(imagDetailsCriteria);
            if (imageDetailsDO.isEmpty())
            {
                return 0;
            }
            return imageDetailsDO.size("ImageDetails");
        }
        catch (Exception ex)
        {
            osdLogger.log(Level.WARNING, "Exception getImageSuccessCount  : ", ex);
        }

        return 0;
    }

    /**
     * Sums IMAGE_SIZE for one repository. A repository of branch office 1 counts its own active,
     * available images; any other repository counts images successfully replicated to it. An empty
     * sum gives 0, and errors are logged and rethrown.
     */
    public long getConsumedSizeForImageRepository(Long imageRepositoryID)
            throws Exception
    {
        Connection conn = null;
        DataSet ds = null;
        long consumedSize = 0L;
        try
        {
            DataObject shareRepoDO = OSDShareRepository.getInstance().getShareRepositoryDO(imageRepositoryID);
            // The branch office ID comes from the repository's ShareRepoToBranchOfficeRel row. A
            // repository without one fails here with a NullPointerException, which is logged and
            // rethrown.
            long remoteOfficeId = ((Long) shareRepoDO.getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID")).longValue();
            SelectQuery query = new SelectQueryImpl(Table.getTable("ImageDetails"));
            if (remoteOfficeId == 1L)
            {
                query.addSelectColumn(Column.getColumn("ImageDetails", "IMAGE_SIZE").summation());
                Criteria criteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_LOCATION_ID"), imageRepositoryID,
                        QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("ImageDetails", "STATUS"),
                        Integer.valueOf(1),
                        QueryConstants.EQUAL));
                criteria = criteria.and(new Criteria(Column.getColumn("ImageDetails", "IS_IMAGE_AVAILABLE"),
                        Boolean.valueOf(true), QueryConstants.EQUAL));
                query.setCriteria(criteria);
            } else {
                // For repositories of any other branch office, the images are found through
                // ImageReplicationDetails, and the replication row's own REPLICATION_STATUS and
                // IMAGE_STATUS must both be 1.
                query.addJoin(new Join("ImageDetails", "ImageReplicationDetails", new String[] { "IMAGE_ID" }, new String[] { "IMAGE_ID" }, Join.INNER_JOIN));

                query.addSelectColumn(Column.getColumn("ImageDetails", "IMAGE_SIZE").summation());
                Criteria criteria = new Criteria(Column.getColumn("ImageReplicationDetails", "SHARE_REPOSITORY_ID"), imageRepositoryID, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), Integer.valueOf(1), QueryConstants.EQUAL));
                criteria = criteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_STATUS"), Integer.valueOf(1), QueryConstants.EQUAL));
                query.setCriteria(criteria);
            }
            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(query, conn);

            // SUM over no rows yields null, which leaves consumedSize at 0. Otherwise the value is
            // converted through its text form, so it must print as a whole number.
            if ((ds != null) && (ds.next()))
            {
                Object consumedSizeObj = ds.getValue(1);
                if (consumedSizeObj != null)
                {
                    consumedSize = Long.parseLong(consumedSizeObj.toString());
                }
            }
            return consumedSize;
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Exception in getConsumedSizeForImageRepository  : ", e);
            throw e;
        }
        finally
        {
            if (conn != null)
            {
                conn.close();
            }
            if (ds != null)
            {
                ds.close();
            }
        }
    }

    /**
     * Control set rows mapped to an image. A null imageID sets no criteria and returns every
     * mapped control set.
     */
    public DataObject getControlSetDOForImage(Long imageID) throws Exception
    {
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("SATAControlSetValues"));
            query.addJoin(new Join("SATAControlSetValues", "ImageControlSetMapping",
                    new String[] { "SATA_CONTROL_SET_ID" }, new String[] { "SATA_CONTROL_SET_ID" }, Join.INNER_JOIN));
            query.addSelectColumn(new Column(null, "*"));
            if (imageID != null)
            {
                query.setCriteria(new Criteria(Column.getColumn("ImageControlSetMapping", "IMAGE_ID"), imageID, QueryConstants.EQUAL));
            }
            return OSDUtil.getInstance().getPersistence().get(query);
        }
        catch (DataAccessException e)
        {
            osdLogger.log(Level.WARNING, "Exception in getControlSetDOForImage  : ", e);
            throw e;
        }
    }

    /**
     * Stores SATA details reported after a deployment. The control set values are saved for the
     * template's image, and SATA_REGISTRY_MODE is written to the deployment row. Every error is
     * swallowed, including a missing HDD_REGISTRY_INFO entry.
     */
    public void processSATAControlSetValues(Hashtable<String, Object> postDeploymentStatusHash, DataObject deploymentDO)
            throws Exception
    {
        try
        {
            if (!deploymentDO.isEmpty())
            {
                Hashtable<String, Object> controlSetHash = (Hashtable) postDeploymentStatusHash.get("HDD_REGISTRY_INFO");

                // The image is found through the template on the deployment, not through anything
                // in the status hash.
                Long imageID = OSDDeploymentUtil.getInstance().getImageIDForTemplateID(
                        (Long) deploymentDO.getFirstValue("DeploymentDetails", "TEMPLATE_ID"));

                setSATAControlSetValues(imageID, (ArrayList) controlSetHash.get("SATA_CONTROL_SET_VALUES"));

                // The deployment update runs even if setSATAControlSetValues skipped its insert
                // because values already existed.
                deploymentDO.set("DeploymentDetails", "SATA_REGISTRY_MODE", controlSetHash.get("SATA_REGISTRY_MODE"));
                OSDUtil.getInstance().getPersistence().update(deploymentDO);
            }
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Exception in processSATAControlSetValues : ", e);
        }
    }

    /**
     * Saves control set values for an image only once. When any mapping already exists, the new
     * values are ignored and only logged. Each hashtable becomes one row, with its keys used as
     * column names.
     */
    public void setSATAControlSetValues(Long imageID, ArrayList<Hashtable<String, Object>> controlSetValues)
            throws Exception
    {
        try
        {
            DataObject controlSetDO = getControlSetDOForImage(imageID);

            if (controlSetDO.isEmpty())
            {
                osdLogger.log(Level.INFO, new StringBuilder().append("Adding new ControlSet values for the image with ImageID : ")
                        .append(imageID).toString());
                for (Hashtable<String, Object> controlSetValue : controlSetValues)
                {
                    Row controlSetRow = new Row("SATAControlSetValues");
                    Set<String> columns = controlSetValue.keySet();
                    for (String column : columns)
                    {
                        // Keys are copied as column names without checking, so a key that is not a
                        // SATAControlSetValues column makes the add fail. That failure is logged
                        // and swallowed below.
                        controlSetRow.set(column, controlSetValue.get(column));
                    }
                    controlSetDO.addRow(controlSetRow);

                    Row controlSetMappingRow = new Row("ImageControlSetMapping");
                    controlSetMappingRow.set("IMAGE_ID", imageID);
                    // The mapping takes whatever SATA_CONTROL_SET_ID the new row holds, so each
                    // value row and its mapping row are added together in the same DataObject.
                    controlSetMappingRow.set("SATA_CONTROL_SET_ID", controlSetRow.get("SATA_CONTROL_SET_ID"));

                    controlSetDO.addRow(controlSetMappingRow);
                }

                // A single add persists all value rows and mapping rows at once.
                OSDUtil.getInstance().getPersistence().add(controlSetDO);
                osdLogger.log(Level.INFO, new StringBuilder().append("Added new ControlSet values for the image with ImageID : ")
                        .append(imageID).toString());
            }
            else
            {
                osdLogger.log(Level.INFO, new StringBuilder()
                        .append("ControlSet values already available for the image with ImageID : ").append(imageID).toString());
            }
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Exception in setSATAControlSetValues : ", e);
        }
    }

    /**
     * Templates with STATUS 1 that use the given image.
     */
    public DataObject getTemplateDOForImage(Long imageID) throws Exception
    {
        try
        {
            Criteria imageCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "IMAGE_ID"), imageID, QueryConstants.EQUAL);
            return getTemplateDOForImage(imageCriteria);
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Exception in getTemplateDOForImage : ", e);
            throw e;
        }
    }

    /**
     * Always restricted to STATUS 1 templates. The extra criteria is ANDed in when present, and a
     * null criteria returns every STATUS 1 template.
     */
    public DataObject getTemplateDOForImage(Criteria imageCriteria) throws Exception
    {
        try
        {
            Criteria templateCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "STATUS"),
                    Integer.valueOf(1), QueryConstants.EQUAL);
            if (imageCriteria != null)
            {
                templateCriteria = templateCriteria.and(imageCriteria);
            }
            return OSDUtil.getInstance().getPersistence().get("DeploymentTemplate", templateCriteria);
        }
        catch (DataAccessException e)
        {
            osdLogger.log(Level.WARNING, "Exception in getTemplateDOForImage : ", e);
            throw e;
        }
    }

    /**
     * Lists active, successfully captured images for a remote office as JSON, optionally filtered
     * by a name fragment. Images whose replication to that office has one of the listed
     * replication statuses are left out. Errors are logged and whatever was collected is returned.
     */
    public JSONArray getImages(Long remoteOfficeId, String imageName)
    {

        JSONArray images = new JSONArray();
        try
        {
            // Replication statuses whose images are excluded for this office. Status 1 is among
            // them, so images already replicated with status 1 are not offered again.
            int[] replicationSearchStatus = { 4, 6, 5, 7, 1, 2, -1, -3 };

            Criteria excludeReplicationStatus = new Criteria(Column.getColumn(
                    "ImageReplicationDetails", "REPLICATION_STATUS"),
                    replicationSearchStatus, QueryConstants.IN);

            Criteria remoteOffice = new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel",
                    "BRANCH_OFFICE_ID"), remoteOfficeId, QueryConstants.EQUAL);

            excludeReplicationStatus = excludeReplicationStatus.and(remoteOffice);
            DataObject replicationDO = OSDRemoteOfficeUtil.getInstance()
                    .getImageReplicationDO(excludeReplicationStatus);
            ArrayList<Long> excludeImages = new ArrayList<>();
            if (!replicationDO.isEmpty())
            {
                Iterator<Row> replications = replicationDO.getRows("ImageReplicationDetails");
                while (replications.hasNext())
                {
                    Row replication = replications.next();
                    excludeImages.add(((Long) replication.get("IMAGE_ID")).longValue()
                            );
                }
            }

            SelectQuery imageDetailsSelectQuery = new SelectQueryImpl(Table.getTable("ImageDetails"));

            imageDetailsSelectQuery.addSelectColumn(Column.getColumn(null, "*"));

            Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_STATUS"),
                    Integer.valueOf(1), QueryConstants.EQUAL);

            imageCriteria = imageCriteria.and(new Criteria(Column.getColumn("ImageDetails", "STATUS"),
                    Integer.valueOf(1), QueryConstants.EQUAL));

            if (!excludeImages.isEmpty())
            {
                imageCriteria = imageCriteria.and(new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"),
                        excludeImages.toArray(), QueryConstants.NOT_IN));
            }

            // A null name applies no filter. Otherwise IMAGE_NAME must contain the fragment, with
            // the criteria's case flag set to false.
            if (imageName != null)
            {
                imageCriteria = imageCriteria.and(new Criteria(Column.getColumn("ImageDetails", "IMAGE_NAME"),
                        imageName, QueryConstants.CONTAINS, false));
            }
            imageDetailsSelectQuery.setCriteria(imageCriteria);

            DataObject imageDetailsDO = OSDUtil.getInstance().getPersistence()
                    .get(imageDetailsSelectQuery);

            if (!imageDetailsDO.isEmpty())
            {
                Iterator imageRows = imageDetailsDO.getRows("ImageDetails");

                while (imageRows.hasNext())
                {
                    Row imageRow = (Row) imageRows.next();

                    // PROPS is positional: index 0 is the captured OS, 1 the formatted size, and 2
                    // the storage location of IMAGE_LOCATION_ID.
                    JSONArray imageProperties = new JSONArray();
                    imageProperties.put(imageRow.get("CAPTURED_OS"));
                    imageProperties.put(OSDUtil.getInstance().getSizeString(
                            (Long) imageRow.get("IMAGE_SIZE"), false));
                    imageProperties.put(OSDShareRepository.getInstance().getStorageLocation(
                            (Long) imageRow.get("IMAGE_LOCATION_ID")));

                    JSONObject imageDetails = new JSONObject();
                    imageDetails.put("IMAGE_ID", imageRow.get("IMAGE_ID"));
                    imageDetails.put("IMAGE_NAME", imageRow.get("IMAGE_NAME"));
                    imageDetails.put("PROPS", imageProperties);

                    images.put(imageDetails);
                }
            }
        }
        catch (Exception ex)
        {
            osdLogger.log(Level.WARNING, "Exception getImages() : ", ex);
        }

        return images;
    }

    /**
     * Checks whether an image's .osdi file is present on its share. Returns IS_IMAGE_AVAILABLE,
     * IS_SHARE_HIDDEN and IMAGE_NAME. The table is empty when the image is not found, and all
     * three keys are set to false or empty on any error.
     */
    public Hashtable<String, Object> getImageAvailableStatus(Long imageId) throws Exception
    {
        Hashtable<String, Object> imageAvailableHash = new Hashtable<>();
        try
        {
            Criteria image = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageId, QueryConstants.EQUAL);

            DataObject imageDetailsDO = getImageStorageDO(image);

            if (!imageDetailsDO.isEmpty())
            {
                Row imageRow = imageDetailsDO.getRow("ImageDetails");
                Criteria shareRepositoryCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"),
                        imageRow.get("IMAGE_LOCATION_ID"), QueryConstants.EQUAL);
                Row shareRepositoryRow = imageDetailsDO.getRow("ShareRepository", shareRepositoryCriteria);

                String imageName = imageRow.get("IMAGE_NAME").toString();
                String sharePath = shareRepositoryRow.get("STORAGE_LOCATION").toString();
                boolean isHiddenShare = false;
                // Any "$" anywhere in the stored path marks the share as hidden. For example,
                // \\srv\images$ is reported as hidden.
                if (sharePath.contains("$")) {
                  isHiddenShare = true;
                }
                if (sharePath.lastIndexOf('\\') != sharePath.length() - 1)
                {
                    sharePath = new StringBuilder().append(sharePath).append('\\').toString();
                }
                String imageFilePath = new StringBuilder().append(sharePath).append(imageName).append(".osdi").toString();
                osdLogger.log(Level.INFO, new StringBuilder().append("Image File Path : ").append(imageFilePath).toString());
                Long credentialID = Long.valueOf(shareRepositoryRow.get("SHARE_CREDENTIAL_ID").toString());

                String returnValue = OSDShareRepository.getInstance()
                        .validateShare(imageFilePath, credentialID, true, false);

                if (returnValue.equalsIgnoreCase("true"))
                {
                    imageRow.set("IS_IMAGE_AVAILABLE", Boolean.valueOf(true));
                }
                else
                {
                    imageRow.set("IS_IMAGE_AVAILABLE", Boolean.valueOf(false));
                }
                // The flag is set on the row and read back to fill the result. This method makes
                // no persistence update call.
                imageDetailsDO.updateRow(imageRow);
                imageAvailableHash.put("IS_IMAGE_AVAILABLE",
                        Boolean.parseBoolean(imageRow.get("IS_IMAGE_AVAILABLE").toString()));
                imageAvailableHash.put("IS_SHARE_HIDDEN",isHiddenShare);
                imageAvailableHash.put("IMAGE_NAME", imageName);
            }
        }
        catch (Exception ex)
        {
            osdLogger.log(Level.WARNING, "Exception getImageAvailableStatus() : ", ex);
            // Fallback values so callers always find the three keys after a failure, unlike the
            // not-found case, which returns an empty table.
            imageAvailableHash.put("IS_IMAGE_AVAILABLE", Boolean.FALSE);
            imageAvailableHash.put("IS_SHARE_HIDDEN", Boolean.FALSE);
            imageAvailableHash.put("IMAGE_NAME", "");
        }

        return imageAvailableHash;
    }

    /**
     * Name of the image, or null when no row matches or the lookup throws.
     */
    public String getImageName(Long imageId) throws Exception
    {
        try
        {
            DataObject imageDetailsDO = getInstance().getImageDO(imageId);

            if (imageDetailsDO.isEmpty())
            {
                return null;
            }

            return imageDetailsDO.getFirstValue("ImageDetails", "IMAGE_NAME").toString();
        }
        catch (Exception ex)
        {
            osdLogger.log(Level.WARNING, "Exception getImageName()  : ", ex);
        }

        return null;
    }

    /**
     * Counts the distinct branch offices an image has been replicated to. Rows with replication
     * status -2 are never counted, and with the flag set only status 1 rows are counted. Returns 0
     * on error after logging it.
     */
    public Long getImageReplicatedRoCount(Long imageId, boolean countOnlySuccessReplications)
            throws Exception
    {
        Connection connection = null;
        DataSet ds = null;

        Long imageCount = 0L;
        try
        {
            Criteria criteria = new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_ID"), imageId, QueryConstants.EQUAL);

            if (countOnlySuccessReplications)
            {
                criteria = criteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"),
                        Integer.valueOf(1), QueryConstants.EQUAL));
            }

            // Applied in both modes. With countOnlySuccessReplications, the status must be 1,
            // which already excludes -2.
            criteria = criteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"),
                    Integer.valueOf(-2), QueryConstants.NOT_EQUAL));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            SelectQuery replicationQuery = new SelectQueryImpl(Table.getTable("ImageReplicationDetails"));
            replicationQuery.addJoin(new Join("ImageReplicationDetails", "ShareRepoToBranchOfficeRel",
                    new String[] { "SHARE_REPOSITORY_ID" }, new String[] { "SHARE_REPOSITORY_ID" }, Join.INNER_JOIN));

            // COUNT(DISTINCT BRANCH_OFFICE_ID): two replicated repositories belonging to the same
            // office count as one.
            replicationQuery.addSelectColumn(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID").distinct()
                    .count());

            replicationQuery.setCriteria(criteria);
            connection = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(replicationQuery, connection);

            while (ds.next())
            {
                Object value = ds.getValue(1);

                if (value != null)
                {
                    // The count is cast to Integer. Any other numeric type raises an exception,
                    // which the catch turns into a logged 0.
                    imageCount = Long.valueOf(((Integer) value).longValue());
                }

            }

            ds.close();
        }
        catch (Exception ex)
        {
            osdLogger.log(Level.WARNING, "Exception in getting image replication's remote office count", ex);
        }
        finally
        {
            if (connection != null)
            {
                connection.close();
            }
        }

        return imageCount;
    }

    /**
     * Only partitions that have shrink details, because of the inner join, together with any
     * shrink error codes through a left join.
     */
    public DataObject getShrinkPartitionsDOForImage(Long imageID) throws Exception
    {
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ImagePartitions"));
            query.addJoin(new Join("ImagePartitions", "ShrinkPartitionDetails", new String[] { "PARTITION_ID" },
                    new String[] { "PARTITION_ID" }, Join.INNER_JOIN));

            query.addJoin(new Join("ShrinkPartitionDetails", "ShrinkPartitionErrorCode",
                    new String[] { "PARTITION_ID" }, new String[] { "PARTITION_ID" }, Join.LEFT_JOIN));

            query.addSelectColumn(new Column(null, "*"));

            query.setCriteria(new Criteria(Column.getColumn("ImagePartitions", "IMAGE_ID"), imageID, QueryConstants.EQUAL));
            return OSDUtil.getInstance().getPersistence().get(query);
        }
        catch (DataAccessException e)
        {
            osdLogger.log(Level.WARNING, "Caught exception while getting Shrink partition DO for Image : ", e);
            throw e;
        }
    }

    /**
     * Asks the agent for shrink data with request type 0. The resource ID is both the agent target
     * and a field in the payload. Errors are logged, not thrown.
     */
    public void sendGetShrinkDataRequest(Long osdResourceID, JSONObject partitionDetails)
            throws Exception
    {
        try
        {
            OSDAgentUtil.getInstance().sendDataToAgent(osdResourceID,
                    getShrinkJSONObjectToSend(osdResourceID, 0, partitionDetails).toString());
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Exception occurred while sending get shrink data request...", e);
        }
    }

    /**
     * Same payload as sendGetShrinkDataRequest but with request type 2, sent to the same resource.
     */
    public void sendDoShrinkRequest(Long osdResourceID, JSONObject partitionDetails) throws Exception
    {
        try
        {
            OSDAgentUtil.getInstance().sendDataToAgent(osdResourceID,
                    getShrinkJSONObjectToSend(osdResourceID, 2, partitionDetails).toString());
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Exception occurred while sending get shrink data request...", e);
        }
    }

    /**
     * Wraps one partition description as {"PartitionShrink": {"REQ_TYPE": reqType,
     * "OSD_RESOURCE_ID": id, "DISK_INFO": [partitionDetails]}}.
     */
    private JSONObject getShrinkJSONObjectToSend(Long osdResourceID, int reqType, JSONObject partitionDetails)
            throws Exception
    {
        try
        {
            JSONObject partitionShrinkDataJSON = new JSONObject();
            JSONObject partitionShrinkJSON = new JSONObject();

            partitionShrinkJSON.put("REQ_TYPE", reqType);
            partitionShrinkJSON.put("OSD_RESOURCE_ID", osdResourceID);

            JSONArray diskInfo = new JSONArray();
            diskInfo.put(partitionDetails);

            partitionShrinkJSON.put("DISK_INFO", diskInfo);

            partitionShrinkDataJSON.put("PartitionShrink", partitionShrinkJSON);

            return partitionShrinkDataJSON;
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Exception occurred getting shrink data JSON...", e);
            throw e;
        }
    }

    /**
     * Active images, with STATUS 1, captured from machines in the named domain. The domain
     * criteria's case flag is set to false.
     */
    public DataObject getImageDomainDO(String domainName) throws Exception
    {
        try
        {
            Criteria imageDomainCriteria = new Criteria(Column.getColumn("ImageDetails", "STATUS"), Integer.valueOf(1), QueryConstants.EQUAL);
            imageDomainCriteria = imageDomainCriteria.and(new Criteria(Column.getColumn("OSDResource", "COMPUTER_DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));

            return getImageResourceDO(imageDomainCriteria);
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Exception occurred while getting ImageDomainDO...", e);
            throw e;
        }
    }

    /**
     * Distinct names of the branch offices reached through image replication rows matching the
     * given criteria, which may refer to ImageReplicationDetails, ShareRepoToBranchOfficeRel or
     * BranchOfficeDetails columns. On error it logs and returns the names collected so far.
     */
    public List<String> getImagedRoList(Criteria criteria) throws Exception
    {
        List<String> remoteOfficeList = new ArrayList<>();
        Connection conn = null;
        DataSet dataSet = null;

        try
        {
            RelationalAPI relApi = RelationalAPI.getInstance();

            conn = relApi.getConnection();
            SelectQuery query = new SelectQueryImpl(Table.getTable("ImageReplicationDetails"));

            query.addJoin(new Join("ImageReplicationDetails", "ShareRepoToBranchOfficeRel",
                    new String[] { "SHARE_REPOSITORY_ID" }, new String[] { "SHARE_REPOSITORY_ID" }, Join.INNER_JOIN));
            query.addJoin(new Join("ShareRepoToBranchOfficeRel", "BranchOfficeDetails", new String[] { "BRANCH_OFFICE_ID" },
                    new String[] { "BRANCH_OFFICE_ID" }, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"));
            query.setCriteria(criteria);
            query.setDistinct(true);
            dataSet = relApi.executeQuery(query, conn);

            while (dataSet.next())
            {
                String remoteOffice = dataSet.getValue("BRANCH_OFFICE_NAME").toString();

                remoteOfficeList.add(remoteOffice);
            }
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Caught exception while getting os list ", e);
            return remoteOfficeList;
        }
        finally
        {
            if (conn != null)
            {
                conn.close();
            }

            if (dataSet != null)
            {
                dataSet.close();
            }
        }

        return remoteOfficeList;
    }

    /**
     * True when at least one of the listed partition IDs belongs to the image. It does not check
     * that every listed ID does.
     */
    public boolean isPartitionsOfSameImage(Long imageID, List partitionIDArray)
            throws Exception
    {
        try
        {
            Criteria criteria = new Criteria(Column.getColumn("ImagePartitions", "IMAGE_ID"), imageID, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ImagePartitions", "PARTITION_ID"), partitionIDArray
                    .toArray(), QueryConstants.IN));
            DataObject dataObject = getImagePartitionDO(criteria);
            return !dataObject.isEmpty();
        }
        catch (Exception ex)
        {
            osdLogger.log(Level.WARNING, "Caught Exception in isPartitionsOfSameImage...", ex);
            throw ex;
        }
    }

    /**
     * Storage repository IDs of the listed images, read from IMAGE_LOCATION_ID on each matching
     * row. Empty when none match or the lookup fails.
     */
    public List getShareRepoListForImages(List imageList)
    {
        List shareRepoList = new ArrayList();

        try
        {
            DataObject shareRepoDO = getImageDO(new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageList.toArray(), QueryConstants.IN));

            if (!shareRepoDO.isEmpty())
            {
                shareRepoList = DBUtil.getColumnValuesAsList(shareRepoDO.getRows("ImageDetails"),
                        "IMAGE_LOCATION_ID");
            }
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Exception occurred in getShareRepoListForImages", e);
        }
        return shareRepoList;
    }
}
