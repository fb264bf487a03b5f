/*
 * Handles image-library requests chosen by the actionToCall parameter, writing a plain-text status
 * token to the response and returning null instead of forwarding to a page. Two branches need no
 * single image: reading the delete-alert flag from the shared cache, and deleting a
 * comma-separated batch of images. Every other branch first loads one image record to find the
 * client to address, then deletes, retries, stops, pauses or resumes that image. Deletion runs in
 * a fixed order: replicated copies, share files, database rows, then imaging logs, with an
 * event-log entry recorded. Any exception not caught inside a branch forwards to osdError.
 */
package com.me.osd.webclient.action.imaging;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.osd.server.util.OSDAgentUtil;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;
import com.me.osd.server.util.OSDUtil;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class ImageProcessAction extends Action {

    private Logger osdLogger = Logger.getLogger("OSDLogger");
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            String actionToCall = request.getParameter("actionToCall");

            // Stored in the session rather than the request, so the tab choice outlives this call;
            // it is set before branching, so every action updates it, including ones that later
            // fail.
            request.getSession().setAttribute("selectedTab", "OSDeployer");

            osdLogger.log(Level.INFO, "ImageProcessAction::execute -> ActionToCall: "+actionToCall);
            
            PrintWriter out = response.getWriter();
            Boolean isDeleteAlertEnabled;
            
            // Only an explicit cached false prints false; a missing cache entry (null) or true
            // prints true, so the alert stays on until a user turns it off.
            if (actionToCall != null && actionToCall.equalsIgnoreCase("isDeleteAlertEnabled")) {
                isDeleteAlertEnabled = (Boolean)ApiFactoryProvider.getCacheAccessAPI().getCache("IMAGE_DELETE_ALERT_CACHE");
                if(isDeleteAlertEnabled != null && !isDeleteAlertEnabled){
                    out.print(false);
                } else {
                    out.print(true);
                }
                // Closing the writer and returning null stops Struts from forwarding, so the body
                // holds only the true/false token.
                response.getWriter().close();
                return null;
            } else if (actionToCall != null && actionToCall.equalsIgnoreCase("deleteMultipleImages")) {
                Boolean alertCheckBox = Boolean.parseBoolean(request.getParameter("checkBoxSelected"));

                // Ticking the checkbox turns the alert off for everyone; nothing here ever writes
                // true, so leaving the box unticked never turns it back on.
                if (alertCheckBox) {
                    ApiFactoryProvider.getCacheAccessAPI().putCache("IMAGE_DELETE_ALERT_CACHE", false);
                }
                // A value such as "12,15" gives ["12","15"]; this sits outside the inner try, so a
                // missing imageID parameter throws NullPointerException and reaches the outer
                // catch, which forwards to osdError.
                String[] imageIDs = request.getParameter("imageID").split(",");
                // Names are read before anything is deleted, because the rows they come from are
                // removed further down; the IN criteria takes the ID strings as they arrived.
                Iterator<String> imageNamesIterator = OSDUtil.getInstance().getPersistence().get("ImageDetails", new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageIDs, QueryConstants.IN)).get("ImageDetails", "IMAGE_NAME");
                try {
                    // Names become one event-log argument, e.g. images named A and B give "A,B".
                    StringJoiner imageNames = new StringJoiner(",");
                    while (imageNamesIterator.hasNext()) {
                        imageNames.add(imageNamesIterator.next());
                    }
                    // Replicated copies go first; if that fails, a separate token is returned
                    // before any share file or database row is touched.
                    try{
                        OSDRemoteOfficeUtil.getInstance().deleteReplicatedImages(imageIDs);
                    } catch (Exception e) {
                        out.print("multipleReplicatedImageDeletionFailed");
                        return null;
                    }
                    // Each ID is parsed on its own; a non-numeric one throws
                    // NumberFormatException, which the catch below reports as
                    // multipleImageDeletionFailed, after the IDs before it have already had their
                    // share files removed.
                    for (String imageIDStr : imageIDs) {
                        Long imageID = Long.parseLong(imageIDStr);
                        OSDImagingUtil.getInstance().deleteImageFromShare(imageID);
                    }
                    // Database rows and logs are removed in one call each for the whole batch, and
                    // only after every share file has been removed.
                    OSDImagingUtil.getInstance().deleteImageFromDB(imageIDs);
                    OSDImagingUtil.getInstance().deleteImagingLogs(imageIDs);
                    out.print("multipleImageDeletionSuccess");
                    String i18nKey = "osd.imgLib.imaging.IMAGE_DELETED_EVENT";
                    Object i18nArgs = imageNames.toString();
                    // Event code 10005 is the same one the single-image delete uses; here its
                    // argument is the joined name list.
                    DCEventLogUtil.getInstance().addEvent(10005,SYMClientUtil.getCurrentlyLoggedInUserName(request), null, i18nKey, i18nArgs,false);
                } catch (Exception ex) {
                    out.print("multipleImageDeletionFailed");
                    return null;
                }
                return null;
            }
            // Every remaining action needs one numeric imageID; a missing or non-numeric value
            // ends in the outer catch and the osdError forward. An unrecognised actionToCall still
            // loads the image, then returns null with an empty body.
            Long imageID = Long.parseLong(request.getParameter("imageID"));
            DataObject imageDO = OSDImagingUtil.getInstance().getImageDO(imageID);
            Long osdResourceID = (Long) imageDO.getFirstValue("ImageDetails", "OSD_RESOURCE_ID");
            Long clientID = null;
            // IMAGE_TYPE goes through toString and parseInt, so the comparison does not depend on
            // the column's Java type; type 1 addresses the client by OSD_RESOURCE_ID, and any
            // other type uses the IMAGE_INITIATED_TIME value.
            int imageType = Integer.parseInt(imageDO.getFirstValue("ImageDetails", "IMAGE_TYPE").toString());
            if (imageType == 1) {
                clientID = osdResourceID;
            } else {
                clientID = (Long) imageDO.getFirstValue("ImageDetails", "IMAGE_INITIATED_TIME");
            }
            if (actionToCall != null && actionToCall.equalsIgnoreCase("deleteImage")) {
                try {
                    Boolean alertCheckBox = Boolean.parseBoolean(request.getParameter("checkBoxSelected"));
                    //To update the system-wide Delete Alert cache key.
                    if (alertCheckBox) {
                        ApiFactoryProvider.getCacheAccessAPI().putCache("IMAGE_DELETE_ALERT_CACHE", false);
                    }

                    // The name is read before deletion, because the event logged afterwards needs
                    // it and the row is gone by then.
                    Criteria criteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, QueryConstants.EQUAL);
                    DataObject dataObj = OSDUtil.getInstance().getPersistence().get("ImageDetails", criteria);
                    String imageName  = dataObj.getFirstValue("ImageDetails","IMAGE_NAME").toString();
                    try{
                        // Same order as the batch delete: replicated copy, then share, database
                        // and logs; a replication failure returns before anything local is
                        // removed.
                        OSDRemoteOfficeUtil.getInstance().deleteReplicatedImages(new String[] {imageID.toString()});
                    } catch (Exception e) {
                        out.print("replicatedImageDeletionFailed");
                        return null;
                    }
                    OSDImagingUtil.getInstance().deleteImageFromShare(imageID);
                    OSDImagingUtil.getInstance().deleteImageFromDB(new String[] {imageID.toString()});
                    OSDImagingUtil.getInstance().deleteImagingLogs(new String[] {imageID.toString()});
                    String i18nKey = "osd.imgLib.imaging.IMAGE_DELETED_EVENT";
                    Object i18nArgs = imageName;
                    DCEventLogUtil.getInstance().addEvent(10005,SYMClientUtil.getCurrentlyLoggedInUserName(request), null, i18nKey, i18nArgs,false);
                    // Unlike the batch path, the success token is printed only after the event is
                    // logged.
                    out.print("imageDeletionSuccess");
                } catch (Exception e) {
                    out.print("imageDeletionFailed");
                    return null;
                }
            } else if (actionToCall != null && actionToCall.equalsIgnoreCase("retryImage")) {
                try {
                    // Request type 17 carries image recreation data and is handed to
                    // processImageDetails rather than sent straight to the agent.
                    String requestJSON = getRequestJSON(imageID, 17);
                    OSDImagingUtil.getInstance().processImageDetails(requestJSON, osdResourceID, clientID);
                    OSDImagingUtil.getInstance().updateImageStatusForRequestSent(imageID, 17);

                    Criteria criteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, QueryConstants.EQUAL);
                    DataObject dataObj = OSDUtil.getInstance().getPersistence().get("ImageDetails", criteria);
                    String imageName  = dataObj.getFirstValue("ImageDetails","IMAGE_NAME").toString();
                    String i18nKey = "osd.imgLib.imaging.IMAGE_RETRY_EVENT";
                    Object i18nArgs = imageName.toString();
                    DCEventLogUtil.getInstance().addEvent(10004, SYMClientUtil.getCurrentlyLoggedInUserName(request), null, i18nKey, i18nArgs,false);

                    out.print("imageRetrySuccess");
                } catch (Exception e) {
                    // A failed retry marks the image as recreation-failed before the failure token
                    // is printed.
                    OSDImagingUtil.getInstance().updateImageReCreationFailed(imageID);
                    out.print("imageRetryFailed");
                    return null;
                }
            } else if (actionToCall != null && actionToCall.equalsIgnoreCase("stopImage")) {
                // Stop has no inner try, so any failure here falls to the outer catch and forwards
                // to osdError; after the request is sent and logged, the image's share files are
                // deleted.
                String requestJSON = getRequestJSON(imageID, 2);
                OSDAgentUtil.getInstance().sendDataToAgent(clientID, requestJSON);
                OSDImagingUtil.getInstance().updateImageStatusForRequestSent(imageID, 2);
                Criteria criteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, QueryConstants.EQUAL);
                DataObject dataObj = OSDUtil.getInstance().getPersistence().get("ImageDetails", criteria);

                String imageName  = dataObj.getFirstValue("ImageDetails","IMAGE_NAME").toString();
                String i18nKey = "osd.imgLib.imaging.IMAGE_STOP_EVENT";
                Object i18nArgs = imageName.toString();
                DCEventLogUtil.getInstance().addEvent(10003, SYMClientUtil.getCurrentlyLoggedInUserName(request), null, i18nKey, i18nArgs,false);

                OSDImagingUtil.getInstance().deleteImageFromShare(imageID);
            } else if (actionToCall != null && actionToCall.equalsIgnoreCase("pauseImage")) {
                // Pause and resume only send the request and record the new status; they log no
                // event and write no response body.
                String requestJSON = getRequestJSON(imageID, 3);
                OSDAgentUtil.getInstance().sendDataToAgent(clientID, requestJSON);
                OSDImagingUtil.getInstance().updateImageStatusForRequestSent(imageID, 3);
            } else if (actionToCall != null && actionToCall.equalsIgnoreCase("resumeImage")) {
                String requestJSON = getRequestJSON(imageID, 4);
                OSDAgentUtil.getInstance().sendDataToAgent(clientID, requestJSON);
                OSDImagingUtil.getInstance().updateImageStatusForRequestSent(imageID, 4);
            }
            return null;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in ImageLibraryAction execute method...", e);
            return mapping.findForward("osdError");
        }
    }

    /**
     * Builds {"OSDRequest":{"ACTIVE_APPLICATION":4,"REQUEST_TYPE":n}}, e.g. n=3 for pause; only
     * n=17 adds an ImageCreation object built from the recreation DataObject. The exception is
     * logged and rethrown, so each caller's own catch decides which token the client gets.
     */
    private String getRequestJSON(Long imageID, int requestType) throws Exception {
        try {
            JSONObject requestObj = new JSONObject();
            JSONObject innerObj = new JSONObject();
            innerObj.put("ACTIVE_APPLICATION", 4);
            innerObj.put("REQUEST_TYPE", requestType);
            if (requestType == 17) {
                DataObject reCreateImageDO = OSDImagingUtil.getInstance().getReCreateImageDO(imageID);
                innerObj.put("ImageCreation", OSDImagingUtil.getInstance().getImageReCreationJSON(reCreateImageDO));
            }
            requestObj.put("OSDRequest", innerObj);
            return requestObj.toString();
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in JSON Formation...", e);
            throw e;
        }
    }

}
