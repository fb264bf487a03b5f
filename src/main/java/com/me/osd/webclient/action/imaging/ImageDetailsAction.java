/*
 * Serves the detail views of a captured disk image and the JSON calls behind them, all through one
 * Struts action. The request parameter actionToCall picks the handler. Page handlers check the
 * user's role, put values into request attributes and return a forward for the page to render.
 * JSON handlers write their reply straight to the response and return null, so Struts does not
 * forward anywhere. The summary page and the refresh call build the same time and duration text
 * from the image's stored timestamps. The summary page reads its values from request attributes,
 * while the refresh call sends its values as JSON.
 */
package com.me.osd.webclient.action.imaging;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.JSONCreator;
import com.me.osd.server.util.JSONParser;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDLogUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

/**
 * Keeps no per-request state apart from the logger. Every handler works only from its parameters
 * and the request it is given.
 */
public class ImageDetailsAction extends Action {

    /**
     * Writes to the shared logger named "OSDLogger", so messages from this action appear alongside
     * those of any other code that uses the same name.
     */
    private Logger logger = Logger.getLogger("OSDLogger");

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            // If this parameter is missing, the string switch below throws, and the catch block
            // turns that into the error forward.
            String actionToCall = request.getParameter("actionToCall");
            logger.log(Level.INFO, "{0}::execute -> ActionToCall: {1}", new Object[]{"ImageDetailsAction", actionToCall});
            // The login id of the current user, used for the read role check in the show branch
            // and the write role check in the modify branch.
            Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            boolean isOSDProduct = CustomerInfoUtil.isOSDProduct();
            // Set before the switch, so every page a branch forwards to sees the same tab and
            // module, including the error page for an unknown action.
            request.setAttribute("selectedTab", ((isOSDProduct) ? "OSDImages" : "OSDeployer"));
            request.setAttribute("module", "OSDImages");
            switch (actionToCall) {
                case "showImageDetails":
                    return showImagingDetails(request, response, loginId, isOSDProduct, mapping);
                case "refreshImageDetails":
                    return refreshImageDetails(request, response);
                case "modifyImageRepository":
                    return updateRepositoryForImage(request, response, loginId, mapping);
                case "validateImageRepo":
                    return validateImageRepository(request, response);
                // Writes JSON through the response writer and then breaks out of the switch so the
                // method returns null.
                case "replicateStatus":
                    getReplicationStatus(request, response);
                    break;
                default:
                    // Any unrecognised actionToCall value goes to the generic error page.
                    return mapping.findForward("osdError");
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in ImageDetailsAction...", ex);
            return mapping.findForward("osdError");
        }
        // Null tells Struts the response is already complete, which is the case after the
        // replicateStatus branch.
        return null;
    }

    /**
     * Needs the read role. The tab parameter chooses the page content: "summary" fills the full
     * detail attributes and "Sync" fills the replication status. Both go to the same detail
     * forward, whose name depends on the product flag.
     */
    private ActionForward showImagingDetails(HttpServletRequest request, HttpServletResponse response, long loginId, boolean isOSDProduct, ActionMapping mapping) throws Exception {
        try {
            if (DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Read")) {
                String innertab = request.getParameter("tab");
                // A missing or non-numeric imageID throws NumberFormatException here, which ends
                // in the error forward in execute.
                Long imageID = Long.valueOf(request.getParameter("imageID"));
                request.setAttribute("tab", innertab);
                request.setAttribute("IMAGE_ID", imageID);
                request.setAttribute("selectedTreeElem", "ImagingLibrary");
                // The tab comparison ignores case, so "Summary" and "SUMMARY" also select this
                // branch.
                if (innertab.equalsIgnoreCase("summary")) {
                    showImageDetails(request);
                    return mapping.findForward((isOSDProduct) ? "imageDetails" : "dcOSDimageDetails");
                } else if (innertab.equalsIgnoreCase("Sync")) {
                    request.setAttribute("TYPE", "IMAGE");
                    // Passing the image id with two nulls asks for this image's replication status
                    // with no remote office and no status filter, the same call
                    // getReplicationStatus makes for its image branch.
                    request.setAttribute("OSD_RO", OSDRemoteOfficeUtil.getInstance().getImageReplicationStatus(imageID, null, null));
                    return mapping.findForward((isOSDProduct) ? "imageDetails" : "dcOSDimageDetails");

                } else {
                    // A tab other than summary or Sync gets the not-authorized page, the same
                    // result as a failed role check.
                    request.setAttribute("setFooter", "false");
                    return mapping.findForward("osdNotAuthorized");
                }

            } else {
                request.setAttribute("setFooter", "false");
                return mapping.findForward("osdNotAuthorized");
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in showing imaging details...", e);
            throw e;
        }
    }

    /**
     * Answers the detail page's refresh call with JSON holding the current timing, size, status
     * and progress of one image. For an unknown image it sends only a redirect flag.
     */
    private ActionForward refreshImageDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            Long imageID = Long.parseLong(request.getParameter("imageID"));
            DataObject imageDO = OSDImagingUtil.getInstance().getCompleteImageDO(new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, QueryConstants.EQUAL));
            JSONObject jsonObj = new JSONObject();
            // Without image data no timing values can be derived, so the client only gets
            // ErrorPageRedirect=true and the method returns early.
            if (imageDO == null || imageDO.isEmpty()) {
                jsonObj.put("ErrorPageRedirect", "true");
                response.getOutputStream().write(jsonObj.toString().getBytes("UTF-8"));
                response.getOutputStream().flush();
                return null;
            }
            // The start-date values of the "today" and "yesterday" ranges are the boundaries that
            // decide which relative label the initiated time receives.
            Long todayStart = (Long) Utils.getStartAndEndDates("today").get("startDate");
            Long yesterdayStart = (Long) Utils.getStartAndEndDates("yesterday").get("startDate");
            Long initTime = (Long) imageDO.getFirstValue("ImageDetails", "IMAGE_INITIATED_TIME");
            String timeStr = "";
            // A time after today's start gets the localized today label plus a 12-hour time in the
            // "hh:mm a" pattern. A time after yesterday's start gets the yesterday label. Anything
            // older is formatted by Utils.getEventTime.
            if (initTime > todayStart) {
                timeStr = I18N.getMsg("osd.common.TODAY", new Object[0]) + ", " + Utils.getTime(initTime, "hh:mm a");
            } else if (initTime > yesterdayStart) {
                timeStr = I18N.getMsg("osd.common.YESTERDAY", new Object[0]) + ", " + Utils.getTime(initTime, "hh:mm a");
            } else {
                timeStr = Utils.getEventTime(initTime);
            }
            jsonObj.put("imageID", imageID);
            jsonObj.put("initiatedTime", timeStr);
            jsonObj.put("imageFileSize", imageDO.getFirstValue("ImageDetails", "IMAGE_SIZE"));
            jsonObj.put("averageSpeed", imageDO.getFirstValue("ImageDetails", "AVERAGE_SPEED"));
            jsonObj.put("isImageAvailable", imageDO.getFirstValue("ImageDetails", "IS_IMAGE_AVAILABLE"));
            long duration;
            long days, hours, mins, secs;
            String durationStr;
            Long createdTime = (Long) imageDO.getFirstValue("ImageDetails", "IMAGE_CREATED_TIME");
            // A created time of -1 means the image is still being created
            if (createdTime == -1) {
                // For an image still being created, the duration is the time elapsed so far, so it
                // grows with each refresh.
                duration = System.currentTimeMillis() - initTime;
            } else {
                duration = createdTime - initTime;
            }
            // The minute and second parts are remainders within their unit. For example, 125000 ms
            // gives days 0, hours 0, mins 2 and secs 5, which produces the minutes text followed
            // by the seconds text.
            days = (duration / (1000 * 60 * 60 * 24));
            hours = (duration / (1000 * 60 * 60));
            mins = ((duration / (1000 * 60)) % 60);
            secs = ((duration / 1000) % 60);
            durationStr = "";
            if (days > 1) {
                durationStr += days + " " + I18N.getMsg("osd.common.DAYS", new Object[0]) + " ";
            } else if (days == 1) {
                durationStr += days + " " + I18N.getMsg("osd.common.DAY", new Object[0]) + " ";
            }
            if (hours > 0) {
                if (hours == 1) {
                    durationStr = hours + " " + I18N.getMsg("osd.common.HOUR", new Object[0]) + " ";
                } else {
                    durationStr = hours + " " + I18N.getMsg("osd.common.HOURS", new Object[0]) + " ";
                }
            }
            if (mins > 1) {
                durationStr += mins + " " + I18N.getMsg("osd.common.MINUTES", new Object[0]) + " ";
            } else if (mins == 1) {
                durationStr += mins + " " + I18N.getMsg("osd.common.MINUTE", new Object[0]) + " ";
            }
            if (secs > 1) {
                durationStr += secs + " " + I18N.getMsg("osd.common.SECONDS", new Object[0]) + " ";
            }
            // When no unit was appended, for example an 800 ms duration where every part is 0, the
            // text falls back to a zero-seconds label so the field is never blank.
            if (durationStr.isEmpty()) {
                durationStr = "0 " + I18N.getMsg("osd.common.SECOND", new Object[0]);
            }
            jsonObj.put("duration", durationStr);
            // The raw millisecond count goes out next to the formatted text.
            jsonObj.put("dur", duration);
            // The stored status must be an Integer for this unboxing cast to succeed.
            int imageStatus = (int) imageDO.getFirstValue("ImageDetails", "IMAGE_STATUS");
            Criteria imageCriteria;
            DataObject inProgressDO;
            jsonObj.put("imageStatus", imageStatus);
            jsonObj.put("isLogAvailable", OSDLogUtil.getInstance().isImagingLogAvailable(imageID));
            // With status -1 the reply carries only the image's partition rows. Every other status
            // gets the overall and per-partition progress figures built in the else branch.
            if (imageStatus == -1) {
                DataObject partitionsDO = OSDUtil.getInstance().getPersistence().get("ImagePartitions", new Criteria(Column.getColumn("ImagePartitions", "IMAGE_ID"), imageID, QueryConstants.EQUAL));
                jsonObj.put("imagePartitions", Do2JsonConverter.getJsonString(partitionsDO));
            } else {
                imageCriteria = new Criteria(Column.getColumn("ImageInProgress", "IMAGE_ID"), imageID, QueryConstants.EQUAL);
                // The ImageInProgress row for this image whose PARTITION_ID is -1 supplies the
                // values sent under the overall keys.
                inProgressDO = OSDUtil.getInstance().getPersistence().get("ImageInProgress", imageCriteria.and(new Criteria(Column.getColumn("ImageInProgress", "PARTITION_ID"), (-1), QueryConstants.EQUAL)));
                jsonObj.put("overallImageSize", inProgressDO.getFirstValue("ImageInProgress", "IMAGE_SIZE"));
                jsonObj.put("overallCompletedSize", inProgressDO.getFirstValue("ImageInProgress", "COMPLETED_SIZE"));
                jsonObj.put("overallCompletedPercent", inProgressDO.getFirstValue("ImageInProgress", "COMPLETED_PERCENT"));
                jsonObj.put("overallEstimatedTime", inProgressDO.getFirstValue("ImageInProgress", "ESTIMATED_TIME"));
                jsonObj.put("overallSpeed", inProgressDO.getFirstValue("ImageInProgress", "SPEED"));
                // Inner-joins the in-progress rows to their partitions, keeping only rows of
                // INPROGRESS_TYPE 4 for this image, and selects every column of both tables.
                SelectQuery query = new SelectQueryImpl(Table.getTable("ImageInProgress"));
                query.addJoin(new Join("ImageInProgress", "ImagePartitions", new String[]{"PARTITION_ID"}, new String[]{"PARTITION_ID"}, Join.INNER_JOIN));
                query.addSelectColumn(new Column(null, "*"));
                query.setCriteria(imageCriteria.and(new Criteria(Column.getColumn("ImageInProgress", "INPROGRESS_TYPE"), 4, QueryConstants.EQUAL)));
                inProgressDO = OSDUtil.getInstance().getPersistence().get(query);
                jsonObj.put("inProgressPartition", Do2JsonConverter.getJsonString(inProgressDO));
                String kbUrl = "";
                // A KB reference for the system error code is appended to the remarks only when
                // the status is 0 and the image data includes an ImageErrorCode table.
                if (imageStatus == 0 && imageDO.containsTable("ImageErrorCode")) {
                    // Going through toString lets the code parse the error code whatever numeric
                    // type the column returns.
                    int errorCode = (Integer.parseInt(imageDO.getFirstValue("ImageErrorCode", "SYSTEM_ERROR_CODE").toString()));
                    kbUrl = OSDUtil.getInstance().getReadKBForErrorCode(errorCode);
                }
                jsonObj.put("imageRemarks", imageDO.getFirstValue("ImageDetails", "REMARKS") + kbUrl);
            }
            // The content type header is added before the body is written, and the method then
            // returns null so Struts does not forward.
            response.addHeader("Content-Type", "application/json");
            response.getOutputStream().write(jsonObj.toString().getBytes("UTF-8"));
            response.getOutputStream().flush();

        } catch (Exception e) {
            logger.log(Level.WARNING, "Excpetion in refreshing image details...", e);
            throw e;
        }
        return null;
    }

    /**
     * Parses the image and share ids and passes them to OSDImagingUtil.validateImageRepository,
     * which produces the JSON that is written back unchanged. A missing or non-numeric id throws,
     * and the exception is logged and rethrown.
     */
    private ActionForward validateImageRepository(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            Long imageID = Long.valueOf(request.getParameter("imageID"));
            Long shareRepoID = Long.valueOf(request.getParameter("shareID"));

            JSONObject jsonObj = OSDImagingUtil.getInstance().validateImageRepository(imageID, shareRepoID);
            response.addHeader("Content-Type", "application/json");
            response.getOutputStream().write(jsonObj.toString().getBytes("UTF-8"));
            response.getOutputStream().flush();

        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in validating image repository...", e);
            throw e;
        }
        return null;
    }

    /**
     * Needs the write role. Copies the optional imageID, imageName and sharePathID values into
     * attributes, adds the list of share repositories, and forwards to the page for changing the
     * image's repository.
     */
    private ActionForward updateRepositoryForImage(HttpServletRequest request, HttpServletResponse response, long loginId, ActionMapping mapping) throws Exception {
        try {
            if (DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Write")) {
                // getParameterNames is called again for each check because an Enumeration can only
                // be walked once, and requestContains consumes it.
                if (OSDUtil.getInstance().requestContains(request.getParameterNames(), "imageID")) {
                    String imageID = request.getParameter("imageID");
                    // The displayed file name is the stored image name with ".osdi" appended.
                    request.setAttribute("imageName", OSDImagingUtil.getInstance().getImageName(Long.valueOf(imageID)) + ".osdi");
                    request.setAttribute("imageID", imageID);
                }
                // Runs after the imageID block, so an explicit imageName wins. For example,
                // imageID=7 with imageName=base leaves the attribute as "base.osdi".
                if (OSDUtil.getInstance().requestContains(request.getParameterNames(), "imageName")) {
                    String imageName = request.getParameter("imageName") + ".osdi";
                    request.setAttribute("imageName", imageName);
                }
                if (OSDUtil.getInstance().requestContains(request.getParameterNames(), "sharePathID")) {
                    String sharePathID = request.getParameter("sharePathID");
                    request.setAttribute("sharePathID", sharePathID);
                }
                // The share list always comes from getShareRepositoryHashUI called with
                // OSDConstants.LONG_ONE, whatever parameters the request carried.
                request.setAttribute("sharePathList", OSDShareRepository.getInstance().getShareRepositoryHashUI(OSDConstants.LONG_ONE));
                return mapping.findForward("modifyImageRepository");

            } else {
                request.setAttribute("setFooter", "false");
                return mapping.findForward("osdNotAuthorized");
            }

        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception updating repository path for existing image...", e);
            throw e;
        }
    }

    /**
     * Fills every attribute that the summary detail page reads. It catches and logs its own
     * exceptions without rethrowing, so the caller still forwards to the page with whatever
     * attributes were set before the failure.
     */
    private void showImageDetails(HttpServletRequest request) throws Exception {
        try {
            int imageType;
            int architecture;
            String imgLocation, imgName;
            DataObject imageDO, inProgressDO;
            Long imageID = Long.parseLong(request.getParameter("imageID"));
            imageDO = OSDImagingUtil.getInstance().getCompleteImageDO(new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, QueryConstants.EQUAL));
            request.setAttribute("imageID", imageID);
            // The machine, vendor and model values come from the joined tables inside the complete
            // image data object loaded above.
            request.setAttribute("computerName", imageDO.getFirstValue("OSDResource", "COMPUTER_NAME"));
            request.setAttribute("domainName", imageDO.getFirstValue("OSDResource", "COMPUTER_DOMAIN_NAME"));
            request.setAttribute("macAddress", imageDO.getFirstValue("OSDResource", "MAC_ADDRESS"));
            request.setAttribute("ipAddress", imageDO.getFirstValue("OSDResource", "IP_ADDRESS"));
            request.setAttribute("MANUFACTURER_NAME", imageDO.getFirstValue("Manufacturer", "MANUFACTURER_NAME"));
            request.setAttribute("MODEL_NAME", imageDO.getFirstValue("Model", "MODEL_NAME"));
            imgName = imageDO.getFirstValue("ImageDetails", "IMAGE_NAME").toString();
            request.setAttribute("imageName", imgName);
            request.setAttribute("osName", imageDO.getFirstValue("ImageDetails", "CAPTURED_OS"));
            // Type 1 maps to the online label and type 2 to the offline label. Any other value is
            // shown as "--".
            imageType = (Integer.parseInt(imageDO.getFirstValue("ImageDetails", "IMAGE_TYPE").toString()));
            if (imageType == 1) {
                request.setAttribute("imageType", I18N.getMsg("osd.common.ONLINE", new Object[0]));
            } else if (imageType == 2) {
                request.setAttribute("imageType", I18N.getMsg("osd.common.OFFLINE", new Object[0]));
            } else {
                request.setAttribute("imageType", "--");
            }
            architecture = Integer.parseInt(imageDO.getFirstValue("OSDResource", "OS_ARCHITECTURE").toString());
            // The stored architecture is compared with the 64-bit and 32-bit constants through
            // intValue. Any other value is shown as "--".
            if (architecture == OSDConstants.OS_ARCHITECTURE_64.intValue()) {
                request.setAttribute("architecture", I18N.getMsg("osd.media.common.AMD_64", new Object[0]));
            } else if (architecture == OSDConstants.OS_ARCHITECTURE_32.intValue()) {
                request.setAttribute("architecture", I18N.getMsg("osd.media.common.X_86", new Object[0]));
            } else {
                request.setAttribute("architecture", "--");
            }
            request.setAttribute("serviceTag", imageDO.getFirstValue("OSDResource", "SERIAL_NUMBER"));
            request.setAttribute("ramSize", imageDO.getFirstValue("OSDResource", "RAM_SIZE"));
            imgLocation = imageDO.getFirstValue("ShareRepository", "STORAGE_LOCATION").toString();
            // Joins the storage folder and the file name with one backslash. "D:\Images" and
            // "D:\Images\" both become "D:\Images\win10.osdi" for the name win10. An empty
            // location gives lastIndexOf -1, which equals length minus 1, so the result is just
            // "win10.osdi".
            if (imgLocation.lastIndexOf('\\') == imgLocation.length() - 1) {
                imgLocation += imgName + ".osdi";
            } else {
                imgLocation += '\\' + imgName + ".osdi";
            }
            request.setAttribute("imageLocation", imgLocation);
            request.setAttribute("imageLocationID", imageDO.getFirstValue("ImageDetails", "IMAGE_LOCATION_ID"));

            request.setAttribute("imageFileSize", imageDO.getFirstValue("ImageDetails", "IMAGE_SIZE"));
            request.setAttribute("averageSpeed", imageDO.getFirstValue("ImageDetails", "AVERAGE_SPEED"));
            request.setAttribute("createdBy", imageDO.getFirstValue("ImageDetails", "IMAGE_CREATED_BY"));
            request.setAttribute("isImageAvailable", imageDO.getFirstValue("ImageDetails", "IS_IMAGE_AVAILABLE"));
            request.setAttribute("compression", imageDO.getFirstValue("OSImagingAttributes", "COMPRESSION_TYPE"));
            request.setAttribute("memory", imageDO.getFirstValue("OSImagingAttributes", "MEMORY_USAGE_LEVEL"));

            request.setAttribute("isLogAvailable", OSDLogUtil.getInstance().isImagingLogAvailable(imageID));
            request.setAttribute("BIOS_MODE", imageDO.getFirstValue("ImageDetails", "BIOS_MODE"));
            request.setAttribute("HARD_DISK_SIZE", imageDO.getFirstValue("ImageDetails", "HARD_DISK_SIZE"));
            // The stored disk drive type id is resolved through getDiskDriveType to its
            // DISK_DRIVE_NAME, which is the value the page shows.
            request.setAttribute("DISK_DRIVE_TYPE", OSDUtil.getInstance().getDiskDriveType((Long) imageDO.getFirstValue("ImageDetails", "DISK_DRIVE_TYPE")).getFirstValue("DiskDriveType", "DISK_DRIVE_NAME").toString());
            request.setAttribute("SECURED_BOOT_MODE", imageDO.getFirstValue("ImageDetails", "SECURE_BOOT"));
            request.setAttribute("DISK_STYLE", imageDO.getFirstValue("ImageDetails", "DISK_STYLE"));
            request.setAttribute("PROCESSOR_NAME", imageDO.getFirstValue("OSDResource", "PROCESSOR_NAME"));

            // Same relative labelling as in refreshImageDetails: the today label, the yesterday
            // label, or the event-time format for older times.
            Long todayStart = (Long) Utils.getStartAndEndDates("today").get("startDate");
            Long yesterdayStart = (Long) Utils.getStartAndEndDates("yesterday").get("startDate");
            Long initTime = (Long) imageDO.getFirstValue("ImageDetails", "IMAGE_INITIATED_TIME");
            String timeStr = "";
            if (initTime > todayStart) {
                timeStr = I18N.getMsg("osd.common.TODAY", new Object[0]) + ", " + Utils.getTime(initTime, "hh:mm a");
            } else if (initTime > yesterdayStart) {
                timeStr = I18N.getMsg("osd.common.YESTERDAY", new Object[0]) + ", " + Utils.getTime(initTime, "hh:mm a");
            } else {
                timeStr = Utils.getEventTime(initTime);
            }
            request.setAttribute("initiatedTime", timeStr);
            long duration;
            long days, hours, mins, secs;
            String durationStr;
            Long createdTime = (Long) imageDO.getFirstValue("ImageDetails", "IMAGE_CREATED_TIME");
            // A created time of -1 means the image is still being created
            if (createdTime == -1) {
                duration = System.currentTimeMillis() - initTime;
            } else {
                duration = createdTime - initTime;
            }
            // For example, 3725000 ms gives hours 1, mins 2 and secs 5, which produces the
            // singular hour text, then the minutes text, then the seconds text.
            days = (duration / (1000 * 60 * 60 * 24));
            hours = (duration / (1000 * 60 * 60));
            mins = ((duration / (1000 * 60)) % 60);
            secs = ((duration / 1000) % 60);
            durationStr = "";
            if (days > 1) {
                durationStr += days + " " + I18N.getMsg("osd.common.DAYS", new Object[0]) + " ";
            } else if (days == 1) {
                durationStr += days + " " + I18N.getMsg("osd.common.DAY", new Object[0]) + " ";
            }
            if (hours > 0) {
                if (hours == 1) {
                    durationStr = hours + " " + I18N.getMsg("osd.common.HOUR", new Object[0]) + " ";
                } else {
                    durationStr = hours + " " + I18N.getMsg("osd.common.HOURS", new Object[0]) + " ";
                }
            }
            if (mins > 1) {
                durationStr += mins + " " + I18N.getMsg("osd.common.MINUTES", new Object[0]) + " ";
            } else if (mins == 1) {
                durationStr += mins + " " + I18N.getMsg("osd.common.MINUTE", new Object[0]) + " ";
            }
            // In this method any nonzero seconds part is appended.
            if (secs > 0) {
                durationStr += secs + " " + I18N.getMsg("osd.common.SECONDS", new Object[0]) + " ";
            }
            if (durationStr.isEmpty()) {
                durationStr = "0 " + I18N.getMsg("osd.common.SECOND", new Object[0]);
            }
            request.setAttribute("duration", durationStr);
            request.setAttribute("dur", duration);
            int imageStatus = (int) imageDO.getFirstValue("ImageDetails", "IMAGE_STATUS");
            request.setAttribute("imageStatus", imageStatus);
            // Only status 1 calls enableDisableNoTemplateCreatedMsg, with the current customer id
            // and the request.
            if (imageStatus == 1) {
                OSDUtil.getInstance().enableDisableNoTemplateCreatedMsg(request, CustomerInfoUtil.getInstance().getCustomerId());
            }
            Criteria imageCriteria = new Criteria(Column.getColumn("ImageInProgress", "IMAGE_ID"), imageID, QueryConstants.EQUAL);
            // As in the refresh call, the row with PARTITION_ID -1 supplies the overall progress
            // attributes.
            inProgressDO = OSDUtil.getInstance().getPersistence().get("ImageInProgress", imageCriteria.and(new Criteria(Column.getColumn("ImageInProgress", "PARTITION_ID"), (-1), QueryConstants.EQUAL)));
            request.setAttribute("overallImageSize", inProgressDO.getFirstValue("ImageInProgress", "IMAGE_SIZE"));
            request.setAttribute("overallCompletedSize", inProgressDO.getFirstValue("ImageInProgress", "COMPLETED_SIZE"));
            request.setAttribute("overallCompletedPercent", inProgressDO.getFirstValue("ImageInProgress", "COMPLETED_PERCENT"));
            request.setAttribute("overallEstimatedTime", inProgressDO.getFirstValue("ImageInProgress", "ESTIMATED_TIME"));
            request.setAttribute("overallSpeed", inProgressDO.getFirstValue("ImageInProgress", "SPEED"));
            SelectQuery query = new SelectQueryImpl(Table.getTable("ImageInProgress"));
            query.addJoin(new Join("ImageInProgress", "ImagePartitions", new String[]{"PARTITION_ID"}, new String[]{"PARTITION_ID"}, Join.INNER_JOIN));
            // A left join keeps partitions that have no ShrinkPartitionDetails row.
            query.addJoin(new Join("ImagePartitions", "ShrinkPartitionDetails", new String[]{"PARTITION_ID"}, new String[]{"PARTITION_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(new Column(null, "*"));
            query.setCriteria(imageCriteria.and(new Criteria(Column.getColumn("ImageInProgress", "INPROGRESS_TYPE"), 4, QueryConstants.EQUAL)));
            inProgressDO = OSDUtil.getInstance().getPersistence().get(query);
            // The joined rows are serialized to JSON, then passed through JSONCreator and
            // JSONParser with an empty Hashtable. The parsed value, not a JSON string, becomes the
            // attribute.
            request.setAttribute("inProgressPartition", JSONParser.getInstance().parseJson(JSONCreator.getInstance().getJson(Do2JsonConverter.getSerializedJsonString(inProgressDO)), new Hashtable()));
            String kbUrl = "";
            // Same KB lookup as the refresh call: only for status 0 when the image has an
            // ImageErrorCode table.
            if (imageStatus == 0 && imageDO.containsTable("ImageErrorCode")) {
                int errorCode = (Integer.parseInt(imageDO.getFirstValue("ImageErrorCode", "SYSTEM_ERROR_CODE").toString()));
                kbUrl = OSDUtil.getInstance().getReadKBForErrorCode(errorCode);
            }
            request.setAttribute("imageRemarks", imageDO.getFirstValue("ImageDetails", "REMARKS") + kbUrl);

        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in showImageDetails : ", ex);
        }
    }

    /**
     * Prints the replication status as JSON for one image, for one remote office, or for all of
     * them, with an optional filter on the replication status.
     */
    private void getReplicationStatus(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            Object image = request.getParameter("imageID");
            Object remoteOffice = request.getParameter("RO");
            Criteria replicationStatus = null;
            // A STATUS of "--" means no filter. Any other value must parse as a Long, or the
            // exception is logged and rethrown.
            if (OSDUtil.getInstance().requestContains(request.getParameterNames(), "STATUS")) {
                String status = request.getParameter("STATUS");
                if (!status.equalsIgnoreCase("--")) {
                    replicationStatus = new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), Long.valueOf(status), QueryConstants.EQUAL);
                }
            }
            // The content type is set before getWriter is first called, as the servlet API
            // requires for it to take effect on the writer.
            response.setContentType("application/json");
            // imageID takes precedence over RO. A request with imageID=5 and RO=2 gets only image
            // 5's status, and a request with neither gets the unscoped status list.
            if (image != null) {
                response.getWriter().print(OSDRemoteOfficeUtil.getInstance().getImageReplicationStatus(Long.valueOf(image.toString()), null, replicationStatus));
            } else if (remoteOffice != null) {
                response.getWriter().print(OSDRemoteOfficeUtil.getInstance().getImageReplicationStatus(null, Long.valueOf(remoteOffice.toString()), replicationStatus));
            } else {
                response.getWriter().print(OSDRemoteOfficeUtil.getInstance().getImageReplicationStatus(null, null, replicationStatus));
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in getReplicationDetails : ", ex);
            throw ex;
        }
    }

}
