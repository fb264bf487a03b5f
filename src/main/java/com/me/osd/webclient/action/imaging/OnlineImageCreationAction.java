/*
 * Serves the OS deployment image-creation screens through one Struts action that reads the
 * actionToCall parameter and branches to five handlers: loading the additional-attributes page,
 * validating a share, pre-validating an image, starting imaging, and naming a disk drive type. Any
 * other value falls through to WebViewAPI.sendResponse. The startImaging path builds one in-memory
 * DataObject holding the image, attribute, partition, progress and shrink rows. It checks the
 * target share, stores the rows, then sends a JSON request to the agent through OSDImagingUtil.
 * Partition data arrive as one string: records are split by "###", fields by "@@@", and field 8
 * flags encryption. Exceptions in every handler except the inner startImaging block end at the
 * osdError forward.
 */
package com.me.osd.webclient.action.imaging;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.osd.server.admin.OSDDriverLibrary;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.JSONCreator;
import com.me.osd.server.util.JSONParser;
import com.me.osd.server.util.OSDAgentUtil;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDLogUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The class keeps no per-request state in fields, only the logger. Values travel through request
 * attributes and the response body instead.
 */
public class OnlineImageCreationAction extends Action {

    /**
     * Logs under the shared "OSDLogger" name rather than this class name, so entries appear with
     * the rest of the OS deployment logging.
     */
    private Logger        logger = Logger.getLogger("OSDLogger");

    /**
     * @param mapping The Mapping.
     * @param actionform ActionForm.
     * @param request HttpServletRequest.
     * @param response HttpServletResponse.
     * @return Forward -  The ActionForward.
     */
    @Override
    public ActionForward execute(final ActionMapping mapping, final ActionForm actionform, final HttpServletRequest request, final HttpServletResponse response) {
        // The outer try turns any uncaught exception from a handler into a WARNING log and the
        // "osdError" forward: a bad number, a missing parameter or a rejected image name.
        // startImaging has its own inner catch that writes a JSON error instead.
        try {
            // A null or unknown actionToCall matches none of the branches below and reaches the
            // WebViewAPI.sendResponse call at the end.
            final String actionToCall = request.getParameter("actionToCall");
            logger.log(Level.INFO, "OnlineImageCreationAction::execute -> ActionToCall: " + actionToCall);
            // Both session attributes are set before dispatch on every call. The navigation tab
            // and tree selection therefore point at the imaging library even for handlers that
            // write the response directly and return null.
            request.getSession().setAttribute("selectedTab", "OSDeployer");
            request.getSession().setAttribute("selectedTreeElem", "ImagingLibrary");
            if (actionToCall != null && actionToCall.equalsIgnoreCase("getAdditionalAttributes")) {
                // Long.valueOf throws on a missing or non-numeric resID, which sends the request
                // to osdError before any attribute is set.
                Long osdResourceID = Long.valueOf(request.getParameter("resID"));
                // The cache key is the resource ID plus a fixed suffix; resource 1205 gives
                // "1205_PARTITION_DETAILS_CACHE". It is reset to false each time this page loads.
                final String partitionDetailsCacheName = osdResourceID +"_"+"PARTITION_DETAILS_CACHE";
                ApiFactoryProvider.getCacheAccessAPI().putCache(partitionDetailsCacheName, false);
                logger.log(Level.INFO,"Updated Partition details Cache as false for resourceID : " + osdResourceID);
                final String trackingCode = ProductUrlLoader.getInstance().getValue("trackingcode");
                request.setAttribute("trackingCode", trackingCode);
                request.setAttribute("imageName", request.getParameter("imageName"));
                request.setAttribute("imgType", request.getParameter("imgType"));
                request.setAttribute("resID", osdResourceID);
                request.setAttribute("resName", request.getParameter("resName"));
                request.setAttribute("domainName", request.getParameter("domainName"));
                request.setAttribute("reCreateType", request.getParameter("reCreateType"));
                request.setAttribute("oldImageID", request.getParameter("oldImageID"));
                request.setAttribute("isLibraryConfigured", OSDDriverLibrary.getInstance().isShareConfigured());
                
                // The compDetails JSON becomes a Hashtable. It must contain COMPUTER_NAME and
                // OS_NAME keys, because the equals calls below throw on a missing key and the
                // outer catch then returns osdError.
                Object jsonObj = JSONCreator.getInstance().getJson(request.getParameter("compDetails"));
                Hashtable<String, Object> parsedJson = JSONParser.getInstance().parseJson(jsonObj, new Hashtable<String, Object>());
                // Blank values are filled in. An empty computer name takes the resName parameter,
                // and an empty OS name is read from the stored OSDResource row. replace only
                // overwrites keys that already exist.
                if(parsedJson.get("COMPUTER_NAME").equals("")) {
                    parsedJson.replace("COMPUTER_NAME", request.getParameter("resName"));
                }
                if(parsedJson.get("OS_NAME").equals("")) {
                    parsedJson.replace("OS_NAME", OSDUtil.getInstance().getOSDResourceDO(osdResourceID).getFirstValue("OSDResource", "OS_NAME"));
                }
                // Manufacturer and model come from the computer details matched through
                // OSDImageComputerMapping for this resource. When nothing matches, both attributes
                // are set to empty strings, so the page always receives them.
                final Criteria imageComputerDetailsCriteria = new Criteria(Column.getColumn("OSDImageComputerMapping", "OSD_RESOURCE_ID"), osdResourceID, QueryConstants.EQUAL);
                final DataObject imageComputerDetailsDO = OSDUtil.getInstance().getResourceComputerDetails(imageComputerDetailsCriteria);
                // DISK_PROPS exposes only the DISK_PROPERTIES entry, while compDetailsHash carries
                // the whole parsed hash including the filled-in names.
                request.setAttribute("DISK_PROPS", parsedJson.get("DISK_PROPERTIES"));
                request.setAttribute("compDetailsHash",parsedJson);
                if(!imageComputerDetailsDO.isEmpty()) {
                    request.setAttribute("MANUFACTURER_NAME", imageComputerDetailsDO.getFirstValue("Manufacturer", "MANUFACTURER_NAME"));
                    request.setAttribute("MODEL_NAME", imageComputerDetailsDO.getFirstValue("Model", "MODEL_NAME"));
                }
                else {
                    request.setAttribute("MANUFACTURER_NAME", "");
                    request.setAttribute("MODEL_NAME", "");
                }
                // Share repository data are requested with OSDConstants.LONG_ONE and reach the
                // page under shareDetailsHash.
                request.setAttribute("shareDetailsHash", OSDShareRepository.getInstance().getShareRepositoryHashUI(OSDConstants.LONG_ONE));
                return mapping.findForward("additionalAttributes");
            }
            else if (actionToCall != null && actionToCall.equalsIgnoreCase("validateShare")) {
                // This branch writes the plain string from OSDShareRepository.validateShare
                // straight to the response body. It returns null so Struts renders no view.
                String sharePath = request.getParameter("sharePath");
                String isFilePathStr = request.getParameter("isFilePath");
                // Both flags default to false when the parameter is absent. Boolean.parseBoolean
                // also gives false for anything other than a case-insensitive "true".
                boolean isFilePath = false;
                if(isFilePathStr!=null && isFilePathStr!=""){
                    isFilePath = Boolean.parseBoolean(isFilePathStr);
                }
                String checkWriteAccessStr = request.getParameter("checkWriteAccess");
                boolean checkWriteAccess = false;
                if(checkWriteAccessStr!=null && checkWriteAccessStr!=""){
                    checkWriteAccess = Boolean.parseBoolean(checkWriteAccessStr);
                }
                // credentialID must be numeric. A missing value throws, and the caller gets the
                // osdError forward instead of a validation string.
                Long credentialID = Long.valueOf(request.getParameter("credentialID"));
                String returnVal = OSDShareRepository.getInstance().validateShare(sharePath, credentialID, isFilePath, checkWriteAccess);
                response.getOutputStream().print(returnVal);
                response.getOutputStream().flush();
                return null;
            }
            else if (actionToCall != null && actionToCall.equalsIgnoreCase("preValidateImageDetails")) {
                String imageName = request.getParameter("imageName");
                // Image names holding a path or drive separator are rejected before they reach the
                // share checks. The exception ends in the outer catch and the osdError forward.
                if (containsPathSeparator(imageName)) {
                    throw new IllegalArgumentException("Invalid image name");
                }
                Long shareRepositoryID = Long.valueOf(request.getParameter("shareRepositoryID"));
                // Save location and credential are read from the repository row selected by
                // shareRepositoryID, not from the request, so the client only names the
                // repository.
                DataObject shareRepositoryDO = OSDUtil.getInstance().getPersistence().get("ShareRepository", new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), shareRepositoryID, QueryConstants.EQUAL));
                Row shareRepositoryRow = shareRepositoryDO.getRow("ShareRepository");
                String saveLocation = shareRepositoryRow.get("STORAGE_LOCATION").toString();
                Long credentialID = (Long)shareRepositoryRow.get("SHARE_CREDENTIAL_ID");
                
                //Calculate overall image size from UI- Inorder to add an IN-Progress row for overall image creation
                String partitionsStr = request.getParameter("partitionsSelected");
                // Fields within a record are name, letter, file type, capacity, used space, type,
                // start offset, end offset and encrypted flag. Empty records from leading or
                // trailing separators are skipped.
                String[] partitions = partitionsStr.split("###");
                Long overallImageSize = 0L;
                for (String partition : partitions) {
                    if (partition != null && !partition.equals("")) {
                        String[] partitionValue = partition.split("@@@");
                        // Encrypted partitions count their full capacity (field 3), others only
                        // their used space (field 4). An encrypted partition with capacity 500 and
                        // used 120 plus a plain one with capacity 300 and used 90 gives 500 + 90 =
                        // 590.
                        if(partitionValue[8].equalsIgnoreCase("1"))//1 is for true - partition is encrypted
                        {
                            overallImageSize += Long.valueOf(partitionValue[3]);
                        } else {
                            overallImageSize += Long.valueOf(partitionValue[4]);
                        }
                    }
                }
                // The last argument here is always 1, whereas startImaging passes the
                // PreValidation request parameter. The returned string, "true" or a remark, goes
                // to the response writer as-is.
                String preValidationStr = OSDImagingUtil.getInstance().preValidateImageCreation(saveLocation, credentialID, 
                        overallImageSize, imageName, shareRepositoryID, Integer.parseInt("1"));
                response.getWriter().print(preValidationStr);
                return null;
            } 

            else if (actionToCall != null && actionToCall.equalsIgnoreCase("startImaging")) {
                // The click count is updated before any parameter is parsed, so it rises even when
                // the request later fails.
                OSDUtil.getInstance().addOrUpdatePageClickCount("OS_DEPLOYMENT", "START_IMAGING");  
                final Long resID = Long.valueOf(request.getParameter("resID"));
                // Each numeric parameter is parsed before the inner try. A missing or malformed
                // one throws to the outer catch, so the client gets the osdError forward rather
                // than the JSON error response.
                final int imgType = Integer.parseInt(request.getParameter("imgType"));
                String imageName = request.getParameter("imageName");              
                if (containsPathSeparator(imageName)) {
                    throw new IllegalArgumentException("Invalid image name");
                }
                String physicalDisk = request.getParameter("physicalDisk");
                final String partitionsStr = request.getParameter("partitionsSelected");
                final String osName = request.getParameter("osName");
                final Long shareRepositoryID = Long.valueOf(request.getParameter("shareRepositoryID"));
                final Long clientID = Long.valueOf(request.getParameter("clientID"));
                int compressionLevel = Integer.parseInt(request.getParameter("compressionLevel"));
                int memoryUsageLevel = Integer.parseInt(request.getParameter("memoryUsageLevel"));
                final String biosMode = request.getParameter("BIOS_MODE");
                final String hardDiskSize = request.getParameter("HARD_DISK_SIZE");
                final String diskStyle = request.getParameter("DISK_STYLE");
                final int diskDriverType = Integer.parseInt(request.getParameter("DISK_DRIVER_TYPE"));
                final int secureBoot = Integer.parseInt(request.getParameter("SECURED_BOOT_MODE"));
                final int reCreateType = Integer.parseInt(request.getParameter("reCreateType"));
                final Long oldImageID = Long.parseLong(request.getParameter("oldImageID"));
                // Shrink details are parsed only when the shrinkPartitionsJSON parameter is
                // present. The per-partition check below tests isShrinkAvailable first, so the
                // null object is never touched.
                final boolean isShrinkAvailable = OSDUtil.getInstance().requestContains(request.getParameterNames(), "shrinkPartitionsJSON");
                JSONObject shrinkPartitionsJSON = null;
                if(isShrinkAvailable)
                {
                    shrinkPartitionsJSON = new JSONObject(request.getParameter("shrinkPartitionsJSON"));
                }
                // All rows are gathered in one DataObject and written together later, only after
                // pre-validation returns "true". Until then nothing is persisted.
                final DataObject imageDO = OSDUtil.getInstance().getPersistence().constructDataObject();
                final Row imageDetailsRow = new Row("ImageDetails");
                final JSONObject responseJSON = new JSONObject();
                // isImageAdded records whether the DataObject reached the database. The catch
                // block uses it so that it updates only rows that were actually stored.
                boolean isImageAdded = false;
                try { 
                    imageDetailsRow.set("OSD_RESOURCE_ID", resID);
                    imageDetailsRow.set("IMAGE_NAME", imageName);
                    imageDetailsRow.set("IMAGE_TYPE", imgType);
                    imageDetailsRow.set("IMAGE_CREATED_BY", request.getUserPrincipal().getName());
                    // For imgType 1 this column holds the current time; for any other type it
                    // holds the clientID parameter. The same value is later passed to
                    // logImageCreation.
                    imageDetailsRow.set("IMAGE_INITIATED_TIME", imgType == 1 ? System.currentTimeMillis() : clientID); // an offline (WinPE) agent is known by its timestamp
                    imageDetailsRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                    imageDetailsRow.set("IMAGE_LOCATION_ID", shareRepositoryID);
                    imageDetailsRow.set("CAPTURED_OS", osName);
                    imageDetailsRow.set("IS_IMAGE_AVAILABLE", false);
                    // physicalDisk must parse as an integer here. The raw string is also used
                    // later as the key inside DISK_INFO.
                    imageDetailsRow.set("DISK_NUMBER", Integer.parseInt(physicalDisk));
                    imageDetailsRow.set("BIOS_MODE", biosMode);
                    imageDetailsRow.set("HARD_DISK_SIZE", hardDiskSize);
                    imageDetailsRow.set("DISK_DRIVE_TYPE", diskDriverType);
                    imageDetailsRow.set("SECURE_BOOT", secureBoot);
                    imageDetailsRow.set("DISK_STYLE", diskStyle);
                    imageDetailsRow.set("RECREATE_TYPE", reCreateType);
                    imageDO.addRow(imageDetailsRow);
                    //Insert a row in 'OSImagingAttributes' inorder to keep the compression level with ImageID.
                    final Row imagingAttributesRow = new Row("OSImagingAttributes");
                    // Child rows copy the IMAGE_ID value held by the new ImageDetails row, which
                    // ties them to that image within the same DataObject before anything is
                    // stored.
                    imagingAttributesRow.set("IMAGE_ID", imageDetailsRow.get("IMAGE_ID"));
                    imagingAttributesRow.set("COMPRESSION_TYPE", compressionLevel);
                    imagingAttributesRow.set("MEMORY_USAGE_LEVEL", memoryUsageLevel);
                    imageDO.addRow(imagingAttributesRow);

                    // A non-zero reCreateType marks a recreation. It adds an
                    // ImageRecreationDetails row linking the new image to oldImageID.
                    if (reCreateType != 0) {//For Image Recreation
                        final Row imageRecreationRow = new Row("ImageRecreationDetails");
                        imageRecreationRow.set("IMAGE_ID", imageDetailsRow.get("IMAGE_ID"));
                        imageRecreationRow.set("RECREATED_IMAGE_ID", oldImageID);
                        imageDO.addRow(imageRecreationRow);
                    }

                    // Records use the same layout as in preValidateImageDetails. Each one yields
                    // an ImagePartitions row, an ImageInProgress row and possibly shrink rows. A
                    // record with fewer than nine fields throws on array access, which the catch
                    // below handles.
                    String[] partitions = partitionsStr.split("###");
                    Long overallImageSize = 0L;
                    for (String partition : partitions) {
                        if (partition != null && !partition.equals("")) {
                            String[] partitionValue = partition.split("@@@");
                            final Row partitionRow = new Row("ImagePartitions");
                            partitionRow.set("IMAGE_ID", imageDetailsRow.get("IMAGE_ID"));
                            partitionRow.set("PARTITION_NAME", partitionValue[0]);
                            partitionRow.set("PARTITION_LETTER", partitionValue[1]);
                            partitionRow.set("PARTITION_FILE_TYPE", partitionValue[2]);
                            partitionRow.set("PARTITION_CAPACITY", Long.valueOf(partitionValue[3]));
                            partitionRow.set("PARTITION_USED_SPACE", Long.valueOf(partitionValue[4]));
                            partitionRow.set("PARTITION_TYPE", Integer.parseInt(partitionValue[5]));
                            partitionRow.set("PARTITION_START_OFFSET", Long.valueOf(partitionValue[6]));
                            partitionRow.set("PARTITION_END_OFFSET", Long.valueOf(partitionValue[7]));
                            // IS_ENCRYPTED is true only when field 8 is "1" ignoring case; any
                            // other text stores false.
                            partitionRow.set("IS_ENCRYPTED", partitionValue[8].equalsIgnoreCase("1"));

                            imageDO.addRow(partitionRow);

                            //Add code to insert a new row in 'ImageInProgress' table inorder to monitor the status of Imaging
                            final Row partitionInProgressRow = new Row("ImageInProgress");
                            partitionInProgressRow.set("IMAGE_ID", imageDetailsRow.get("IMAGE_ID"));
                            // Per-partition progress rows are keyed by the partition's own
                            // PARTITION_ID. They start with zero completed size, percent,
                            // estimated time and speed.
                            partitionInProgressRow.set("PARTITION_ID", partitionRow.get("PARTITION_ID"));
                            partitionInProgressRow.set("INPROGRESS_TYPE", 4);//4-ImageCreation as InProgress Type
                            // The sizing rule matches pre-validation: capacity for encrypted
                            // partitions, used space otherwise. overallImageSize therefore equals
                            // what preValidateImageDetails computes for the same partition string.
                            if(partitionValue[8].equalsIgnoreCase("1"))//1 is for true - partition is encrypted
                            {
                                partitionInProgressRow.set("IMAGE_SIZE", Long.valueOf(partitionValue[3]));
                                overallImageSize += Long.valueOf(partitionValue[3]);
                            } else {
                                partitionInProgressRow.set("IMAGE_SIZE", Long.valueOf(partitionValue[4]));
                                overallImageSize += Long.valueOf(partitionValue[4]);
                            }
                            partitionInProgressRow.set("COMPLETED_SIZE", 0);
                            partitionInProgressRow.set("COMPLETED_PERCENT", 0f);
                            partitionInProgressRow.set("ESTIMATED_TIME", 0);
                            partitionInProgressRow.set("SPEED", 0);
                            imageDO.addRow(partitionInProgressRow);

                            // Shrink data apply only to partitions that have a non-empty letter
                            // and whose letter is a key in shrinkPartitionsJSON. Partitions
                            // without a drive letter never get shrink rows.
                            if(isShrinkAvailable && !((partitionRow.get("PARTITION_LETTER")).toString()).equalsIgnoreCase("")
                                    && shrinkPartitionsJSON.has((partitionRow.get("PARTITION_LETTER")).toString()))
                            {
                                JSONObject shrinkPartitionJSON = shrinkPartitionsJSON.getJSONObject((partitionRow.get("PARTITION_LETTER")).toString());
                                int shrinkAvailable = Integer.parseInt(shrinkPartitionJSON.get("IS_SHRINK_AVAILABLE").toString());
                                // An IS_SHRINK_AVAILABLE of 0 skips the partition. Otherwise
                                // SHRINK_STATE decides: 2 stores status 1 with a localized success
                                // remark, and 3 stores status -1 with the agent's error message
                                // plus an error-code row. Any other state stores nothing.
                                if(shrinkAvailable != 0)
                                {
                                    int shrinkStatus = Integer.parseInt(shrinkPartitionJSON.get("SHRINK_STATE").toString());
                                    if(shrinkStatus==2)//2-SHRINK_SUCCESS
                                    {
                                        //Add Shrink data for partition in DB
                                        final Row shrinkPartitionRow = new Row("ShrinkPartitionDetails");
                                        shrinkPartitionRow.set("PARTITION_ID", partitionRow.get("PARTITION_ID"));
                                        shrinkPartitionRow.set("SHRINK_STATUS", 1);
                                        shrinkPartitionRow.set("MAX_SHRINK_SIZE", shrinkPartitionJSON.get("MAX_SHRINK_SIZE"));
                                        shrinkPartitionRow.set("SIZE_AFTER_SHRINK", shrinkPartitionJSON.get("SIZE_AFTER_SHRINK"));
                                        shrinkPartitionRow.set("REMARKS", I18N.getMsg("osd.imaging.shrink.SHRINK_SUCCESS", new Object[0]));
                                        imageDO.addRow(shrinkPartitionRow);
                                    }
                                    else if(shrinkStatus==3)//3-SHRINK_FAILED
                                    {
                                        //Add Shrink data for partition in DB
                                        final Row shrinkPartitionRow = new Row("ShrinkPartitionDetails");
                                        shrinkPartitionRow.set("PARTITION_ID", partitionRow.get("PARTITION_ID"));
                                        shrinkPartitionRow.set("SHRINK_STATUS", -1);
                                        shrinkPartitionRow.set("MAX_SHRINK_SIZE", shrinkPartitionJSON.get("MAX_SHRINK_SIZE"));
                                        shrinkPartitionRow.set("SIZE_AFTER_SHRINK", shrinkPartitionJSON.get("SIZE_AFTER_SHRINK"));
                                        shrinkPartitionRow.set("REMARKS", shrinkPartitionJSON.get("ERROR_MESSAGE"));
                                        imageDO.addRow(shrinkPartitionRow);

                                        //Add Shrink Error Details in DB
                                        final Row shrinkPartitionErrorRow = new Row("ShrinkPartitionErrorCode");
                                        shrinkPartitionErrorRow.set("PARTITION_ID", partitionRow.get("PARTITION_ID"));
                                        shrinkPartitionErrorRow.set("INTERNAL_ERROR_CODE", shrinkPartitionJSON.get("INTERNAL_ERROR_CODE"));
                                        shrinkPartitionErrorRow.set("INTERNAL_MODULE", shrinkPartitionJSON.get("INTERNAL_MODULE"));
                                        shrinkPartitionErrorRow.set("INTERNAL_LINE_NUMBER", shrinkPartitionJSON.get("INTERNAL_LINE_NUM"));
                                        shrinkPartitionErrorRow.set("SYSTEM_ERROR_CODE", shrinkPartitionJSON.get("SYSTEM_ERROR_CODE"));
                                        shrinkPartitionErrorRow.set("SYSTEM_MODULE", shrinkPartitionJSON.get("SYSTEM_MODULE"));
                                        shrinkPartitionErrorRow.set("SYSTEM_LINE_NUMBER", shrinkPartitionJSON.get("SYSTEM_LINE_NUM"));
                                        imageDO.addRow(shrinkPartitionErrorRow);
                                    }
                                }
                            }
                        }
                    }
                    //Add a DB row to keep track of overall imaging of partition
                    final Row overallInProgressRow = new Row("ImageInProgress");
                    overallInProgressRow.set("IMAGE_ID", imageDetailsRow.get("IMAGE_ID"));
                    overallInProgressRow.set("INPROGRESS_TYPE", 4);//4-ImageCreation as InProgress Type
                    overallInProgressRow.set("PARTITION_ID", -1);//inorder to detect the overall progress
                    overallInProgressRow.set("IMAGE_SIZE", overallImageSize);
                    overallInProgressRow.set("COMPLETED_SIZE", 0);
                    overallInProgressRow.set("COMPLETED_PERCENT", 0f);
                    overallInProgressRow.set("ESTIMATED_TIME", 0);
                    overallInProgressRow.set("SPEED", 0);
                    imageDO.addRow(overallInProgressRow);

                    //Validate the Image Creation before sending request to Client
                    final DataObject shareRepositoryDO = OSDUtil.getInstance().getPersistence().get("ShareRepository", new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), shareRepositoryID, QueryConstants.EQUAL));
                    Row shareRepositoryRow = shareRepositoryDO.getRow("ShareRepository");
                    String saveLocation = shareRepositoryRow.get("STORAGE_LOCATION").toString();
                    final Long credentialID = (Long)shareRepositoryRow.get("SHARE_CREDENTIAL_ID");

                    // preValidationStr starts as "true". It is recomputed only when postValidation
                    // is present and not "true", so an absent or "true" parameter skips the check
                    // and stores the image directly.
                    String preValidationStr = "true";
                    if(request.getParameter("postValidation") != null && !request.getParameter("postValidation").equalsIgnoreCase("true"))
                    {
                        preValidationStr = OSDImagingUtil.getInstance().preValidateImageCreation(saveLocation, credentialID, 
                                overallImageSize, imageName, shareRepositoryID, Integer.parseInt(request.getParameter("PreValidation")));
                    }
                    // Any result other than a case-insensitive "true" is a failure remark. It is
                    // returned with IMAGE_ID -1, and nothing has been written to the database.
                    if(preValidationStr.equalsIgnoreCase("true"))
                    {
                        //Update it into your DB
                        OSDUtil.getInstance().getPersistence().add(imageDO);
                        isImageAdded = true;

                        //Forming JSON for total image creation operation
                        final Iterator partitionsIterator = imageDO.getRows("ImagePartitions");
                        final JSONArray partitionsArray = new JSONArray();
                        while(partitionsIterator.hasNext())
                        {
                            Row partitionRow = (Row)partitionsIterator.next();
                            final JSONObject partitionObj = new JSONObject();
                            partitionObj.put("PARTITION_ID", partitionRow.get("PARTITION_ID"));
                            partitionObj.put("DRIVE_NAME", partitionRow.get("PARTITION_NAME"));
                            partitionObj.put("DRIVE_LETTER", partitionRow.get("PARTITION_LETTER"));
                            partitionObj.put("IMAGE_PART_START_OFFSET", partitionRow.get("PARTITION_START_OFFSET"));
                            partitionObj.put("IMAGE_PART_END_OFFSET", partitionRow.get("PARTITION_END_OFFSET"));
                            Criteria shrinkCriteria = new Criteria(Column.getColumn("ShrinkPartitionDetails", "PARTITION_ID"), partitionRow.get("PARTITION_ID"), QueryConstants.EQUAL);
                            shrinkCriteria =shrinkCriteria.and(new Criteria(Column.getColumn("ShrinkPartitionDetails", "SHRINK_STATUS"), 1, QueryConstants.EQUAL));
                            Row shrinkPartitionRow = imageDO.getRow("ShrinkPartitionDetails", shrinkCriteria);
                            if(shrinkPartitionRow!=null)//If shrink success row present, then assign IS_SHRINK_AVAILABLE TO 1
                            {
                                partitionObj.put("IS_SHRINK_AVAILABLE", 1);
                                partitionObj.put("MAX_SHRINK_SIZE", shrinkPartitionRow.get("MAX_SHRINK_SIZE"));
                                partitionObj.put("SIZE_AFTER_SHRINK", shrinkPartitionRow.get("SIZE_AFTER_SHRINK"));
                            }
                            else
                            {
                                partitionObj.put("IS_SHRINK_AVAILABLE", 0);
                            }
                            partitionsArray.put(partitionObj);
                        }
                        JSONObject requestObj = new JSONObject();
                        JSONObject imageCreationObj = new JSONObject();
                        JSONObject selectedItems = new JSONObject();                        
                        selectedItems.put("IMAGE_ID", imageDetailsRow.get("IMAGE_ID"));
                        JSONObject physicalDiskObj = new JSONObject();
                        // Partitions are grouped under the physical disk number as key, giving for
                        // disk 0 {"0": [...]} wrapped in a one-element DISK_INFO array.
                        physicalDiskObj.put((physicalDisk), partitionsArray);
                        selectedItems.put("DISK_INFO", new JSONArray().put(physicalDiskObj));

                        //Setting IS_SHARE_AVAILABLE of ShareRepository to true
                        int storageType = 1;//1-Network(Shared) Storage
                        // The share is marked available and saved at once, before the request is
                        // sent to the agent.
                        shareRepositoryRow.set("IS_SHARE_AVAILABLE", true);
                        shareRepositoryDO.updateRow(shareRepositoryRow);
                        OSDUtil.getInstance().getPersistence().update(shareRepositoryDO);

                        JSONObject storageDetails = new JSONObject();
                        storageDetails.put("SHARE_REPOSITORY_ID", shareRepositoryID);
                        storageDetails.put("STORAGE_TYPE", storageType);
                        storageDetails.put("SAVE_LOCATION", saveLocation);
                        // The agent receives the file name as the image name with ".osdi"
                        // appended; "win10" becomes "win10.osdi".
                        storageDetails.put("FILE_NAME", imageName + ".osdi");
                        if(storageType == 1)//1-NetworkStorage/SharedStorage
                        {
                            // credentialDetails supplies name, description and encoding type at
                            // indexes 0, 1 and 2. The third must parse as an integer for ENC_TYPE.
                            final String[] credentialDetails = OSDUtil.getInstance().getCredentialDetails(credentialID);
                        
                            Criteria credentialCri = new Criteria(Column.getColumn("ManagedDomainCredentialRel", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL);
                            final DataObject domainDO = SoMADUtil.getInstance().getManagedDomainsDO(credentialCri);
                            //Computer name is the host part of the UNC save location
                            String computerName = "";
                            // The host is taken from the UNC save location. For \\host\share\dir
                            // the search from index 2 finds the backslash after "host", so the
                            // substring is "host". For a bare \\host with no further backslash,
                            // everything after the leading pair is used.
                            if(saveLocation.indexOf("\\", 2) == -1)
                            {
                                computerName = saveLocation.substring(saveLocation.indexOf("\\\\") + 2);
                            }
                            else {
                                computerName = saveLocation.substring(saveLocation.indexOf("\\\\") + 2,
                                        saveLocation.indexOf("\\", 2));
                            }
                            storageDetails.put("ID", credentialID);
                            // The NetBIOS name comes from the managed domain linked to the same
                            // credential through ManagedDomainCredentialRel.
                            storageDetails.put("DOMAIN_NAME", domainDO.getFirstValue("Resource", "DOMAIN_NETBIOS_NAME").toString());
                            storageDetails.put("COMPUTER_NAME", computerName);
                            storageDetails.put("NAME", credentialDetails[0]);
                            storageDetails.put("DESCRIPTION", credentialDetails[1]);
                            storageDetails.put("ENC_TYPE", Integer.parseInt(credentialDetails[2]));
                        }
                        selectedItems.put("STORAGE_DETAILS", storageDetails);
                        selectedItems.put("MEMORY_USAGE_LEVEL", memoryUsageLevel);
                        selectedItems.put("COMPRESSION_LEVEL", compressionLevel);
                        // Compression library 0 is sent unconditionally, alongside the compression
                        // and memory levels chosen in the request.
                        selectedItems.put("COMPRESSION_LIBRARY", 0);//0-Native Library
                        // The result is true unless the stored setting equals "false" ignoring
                        // case, so any other value enables automatic driver collection.
                        selectedItems.put("AUTOMATIC_DRIVER_COLLECTION", !((OSDUtil.getInstance().getAutomaticDriverCollection()).equalsIgnoreCase("false")) ? true : false);

                        // ACTIVE_APPLICATION and REQUEST_TYPE are constant codes that tell the
                        // agent this is a server-originated image creation request.
                        imageCreationObj.put("ACTIVE_APPLICATION", 4);//4-Server
                        imageCreationObj.put("REQUEST_TYPE", 1);//1-Image Creation
                        imageCreationObj.put("ImageCreation", selectedItems);

                        requestObj.put("OSDRequest", imageCreationObj);

                        // The assembled OSDRequest JSON is handed over for this resource and
                        // clientID. A failure here or later reaches the catch with isImageAdded
                        // already true, so the stored image is marked failed.
                        OSDImagingUtil.getInstance().processImageDetails(requestObj.toString(), resID, clientID);

                        // The log entry uses the stored IMAGE_INITIATED_TIME, which for image
                        // types other than 1 is the clientID value.
                        OSDLogUtil.getInstance().logImageCreation((Long) imageDetailsRow.get("IMAGE_ID"), imageName, OSDUtil.getInstance().getOSDResourceDO(resID).getFirstValue("OSDResource", "COMPUTER_NAME").toString(), (Long) imageDetailsRow.get("IMAGE_INITIATED_TIME"), "REQUEST_SENT", null);

                        //Return ImageID to UI
                        responseJSON.put("IMAGE_ID",Long.valueOf(imageDetailsRow.get("IMAGE_ID").toString()));
                        response.getOutputStream().print(responseJSON.toString());
                        String i18nKey = "osd.imgLib.imaging.IMAGE_START_EVENT";
                        Object i18nArgs = imageName.toString();
                        DCEventLogUtil.getInstance().addEvent(10000, SYMClientUtil.getCurrentlyLoggedInUserName(request), null, i18nKey, i18nArgs, false);                        
                    }
                    else//PreValidation Failed
                    {
                        responseJSON.put("IMAGE_ID", -1);
                        responseJSON.put("REMARKS", preValidationStr);
                        response.getOutputStream().print(responseJSON.toString());
                    }
                } catch (Exception e) {
                    // For an image already stored, this sets status 0 with a not-connected remark
                    // in localized and English forms, saves the update and records error code
                    // 61001. An image never stored only gets the JSON error.
                    logger.log(Level.WARNING, "Exception while starting Image Creation...", e);
                    if (isImageAdded) {
                    imageDetailsRow.set("IMAGE_STATUS", 0);
                    imageDetailsRow.set("IMAGE_CREATED_TIME", System.currentTimeMillis());
                    imageDetailsRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                    imageDetailsRow.set("REMARKS", I18N.getMsg("osd.common.WS_NOT_CONNECTED", new Object[0]));
                    imageDetailsRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.common.WS_NOT_CONNECTED", new Object[0]), null));
                    imageDO.updateRow(imageDetailsRow);
                    OSDUtil.getInstance().getPersistence().update(imageDO);

                    //Could be a communication error.
                    OSDAgentUtil.getInstance().updateImageErrorCode(Long.valueOf(imageDetailsRow.get("IMAGE_ID").toString()), 61001, 0, -1, -1, -1, -1, -1);
                    }
                    // The client receives IMAGE_ID -1 and the not-connected message here whatever
                    // the exception was, including parse or validation errors.
                    responseJSON.put("IMAGE_ID",-1);
                    responseJSON.put("REMARKS",I18N.getMsg("osd.common.WS_NOT_CONNECTED", new Object[0]));
                    response.getOutputStream().print(responseJSON.toString());
                    return null;
                }
                finally{
                    // finally flushes the output stream on every path through the inner try,
                    // including the early return in the catch.
                    response.getOutputStream().flush();
                }
                return null;
            }
            else if(actionToCall != null && actionToCall.equalsIgnoreCase("diskDriveDetails"))
            {
                // The drive type row is looked up by the numeric parameter, and its
                // DISK_DRIVE_NAME is returned HTML-encoded as text/html.
                Long diskDriveType =  Long.valueOf(request.getParameter("DISK_DRIVE_TYPE"));
                response.setContentType("text/html");
                response.getWriter().print(DMIAMEncoder.encodeHTML(OSDUtil.getInstance().getDiskDriveType(diskDriveType).getFirstValue("DiskDriveType", "DISK_DRIVE_NAME").toString()));
                return null;
            }
            // Reached only when actionToCall is null or matches none of the five handlers.
            return WebViewAPI.sendResponse(request, response, false, "", null);
        } catch (Exception exp) {
            logger.log(Level.WARNING, "Exception in OnlineImageCreationAction execute method...", exp);
            return mapping.findForward("osdError");
        }
    } // end of execute method

    /**
     * Returns true when the name contains '/', '\\' or ':'. A null name returns false and so
     * passes this check. "win10:base" is rejected, and "win10_base" passes.
     */
    private static boolean containsPathSeparator(final String name) {
        return name != null && (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.indexOf(':') >= 0);
    }
} // end of OnlineImageCreationAction class
