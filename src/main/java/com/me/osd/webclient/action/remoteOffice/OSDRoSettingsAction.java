/*
 * Serves remote-office operating-system-deployment requests by dispatching on the request's action
 * parameter to handlers that either write JSON to the response and return null, or set request
 * attributes and forward to a named Struts view. execute checks the read role first and tries its
 * actions, then checks for either write role and tries the write actions. Users with no matching
 * role are sent to the not-authorized view. Handlers read IDs from request parameters and take
 * their data from the OSD utility singletons. Most handlers log and rethrow failures, and
 * execute's catch turns them into the osdError forward.
 */
package com.me.osd.webclient.action.remoteOffice;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.resource.ResourceDataProvider;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.osd.server.util.DCOSDUtil;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDPEMediaUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;
import com.me.osd.server.util.OSDTaskConfigUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.server.util.OSDWebClientUtil;

import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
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

public class OSDRoSettingsAction extends Action{
    /**
     * Shared by every handler; failures are logged at WARNING with the exception before being
     * rethrown or turned into an error forward.
     */
    private Logger osdLogger = Logger.getLogger("OSDLogger");
    public ActionForward execute(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception{
        try 
        {
            // Set before any role check, so every outcome, including the not-authorized and error
            // views, receives the tracking code.
            request.setAttribute("trackingcode", ProductUrlLoader.getInstance().getValue("trackingcode"));
            // A missing action parameter makes trim throw a NullPointerException, which the outer
            // catch turns into the osdError forward.
            String actionToCall = request.getParameter("action").trim();
            Long userId = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            // Read-role actions are tried first; an action not listed here falls out of this
            // switch through the default break and is tried again against the write roles below.
            if (DMUserHandler.isUserInRole(userId, "OSD_Deployment_Read")) 
            {
                switch (actionToCall) {
                    // Unhides and loads the restart message, then writes the task's remote-office
                    // JSON. The message properties are only placed on the request, and nothing is
                    // forwarded because null is returned.
                    case "apacheMsg":
                        getServerRestartMessageBox(request);
                        getTaskRemoteOfficeDetails(request,response);
                        return null;
                    case "taskDetails":                        
                        getTaskRemoteOfficeDetails(request,response);
                        return null;
                    // Builds the listing page: it loads the antivirus-exclusion and restart
                    // messages and decides whether to hide the remote-office feature, then
                    // forwards to the admin or deployer view.
                    case "list":
                    {
                        MessageProvider msgPro = MessageProvider.getInstance();
                        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
                        Properties msgProperty = msgPro.getPropertiesList("RO_ANTIVIRUS_EXCLUSION", null, customerID, request);
                        request.setAttribute("roAntivirusExclusionMsg", msgProperty);
                        OSDWebClientUtil.getInstance().showApacheServerRestartMsgBox(request);
                        OSDWebClientUtil.getInstance().showOSDRemoteOfficeNotAvailMsg(request);
                        // Starts hidden and is cleared only on a standalone OSD product with an
                        // Enterprise product type and a license type other than F. Outside the OSD
                        // product it is always shown; e.g. Enterprise with license F stays hidden.
                        boolean hideOSDRemoteOffice = true;
                        if (CustomerInfoUtil.isOSDProduct()) {
                            String licenseType = LicenseProvider.getInstance().getLicenseType();
                            String productType = LicenseProvider.getInstance().getProductType();
                            if (productType.equalsIgnoreCase("Enterprise") && !licenseType.equalsIgnoreCase("F")) {
                                hideOSDRemoteOffice = false;
                            }
                        } else {
                            hideOSDRemoteOffice = false;
                        }
                        request.setAttribute("hideOSDRO", hideOSDRemoteOffice);
                        // && binds tighter than ||, so on the OSD product the admin view is always
                        // chosen. Otherwise the admin view is chosen only when a tab parameter
                        // equal to Admin is present.
                        if(OSDUtil.getInstance().requestContains(request.getParameterNames(), "tab") && request.getParameter("tab").equals("Admin") || CustomerInfoUtil.isOSDProduct()){
                            request.setAttribute("selectedTab", "Admin");
                            request.setAttribute("selectedTreeElem", "SOM");
                            return actionmapping.findForward("listOsdRoAdmin");
                        }else{
                            request.setAttribute("selectedTab", "OSDeployer");
                            request.setAttribute("selectedTreeElem", "OSD_RO");
                            return actionmapping.findForward("listOsdRo");
                        }
                    }
                    case "roDetails":
                        return getRemoteOfficeDetails(request, response, customerId, userId, actionmapping);
                    default:
                        break;
                }
            }
            // Either write role grants every action below. A user with only the read role whose
            // action was not handled above reaches the else branch and is shown the not-authorized
            // page.
            if (DMUserHandler.isUserInRole(userId, "OSD_Deployment_Write") || DMUserHandler.isUserInRole(userId, "OSD_Imaging_Write")) {
                switch (actionToCall) {
                    case "getOsdRo":
                        {
                            // The presence of a tab parameter, whatever its value, switches to the
                            // task search that filters by img and RO. Without it, all
                            // remote-office details are returned with both filters null.
                            if(OSDUtil.getInstance().requestContains(request.getParameterNames(), "tab") ){
                                getRemoteOfficeDetailsForTask(request, response);                               
                                return null;
                            }else{
                            response.setContentType("application/json");
                            response.getWriter().print(OSDRemoteOfficeUtil.getInstance().getRemoteOfficeDetails(null, null));
                            return null;
                            }                           
                        }
                    case "getImage":
                        return getImageDetails(request, response,actionmapping);
                    case "syncImage":
                        return showImageSyncToRO(request, response, customerId, userId, actionmapping);
                    case "syncImages":
                        return showSyncImages(request, response, customerId, userId, actionmapping);
                    case "roSettings":
                        getOSDROModifyDetails(request, response);
                        return null;
                    case "searchRO":
                        return getOSDRemoteOffices(request, response, customerId, userId, actionmapping);
                    case "searchImages":
                        return getOSDImagesToSync(request, response, customerId, userId, actionmapping);
                    case "DsStatus":
                        return getOSDDStatus(request, response, customerId, userId, actionmapping);
                    case "replicateImage":
                        return replicateToRO(request, response, customerId, userId, actionmapping);
                    case "replicateActions":
                        return invokeReplicationActions(request, response, customerId, userId, actionmapping);
                    case "osdRemoteOffices":
                        response.setContentType("application/json");
                        response.getWriter().print(OSDRemoteOfficeUtil.getInstance().getAllRemoteOffices());
                        return null;
                    // Unknown actions for write users go to the error view; the read switch's
                    // default does not, because it only breaks to reach this check.
                    default:
                        return actionmapping.findForward("osdError");
                }
            }
            else
            {
                // Turns off the footer for the not-authorized page.
                request.setAttribute("setFooter", "false");
                return actionmapping.findForward("osdNotAuthorized");
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in OSDROACTION : ", ex);
            return actionmapping.findForward("osdError");
        }
    }

    /**
     * Writes JSON describing whether an image can be synced to remote offices. The response is
     * built from the image's availability flags and from whether any distribution server has
     * DS_STATUS 1.
     */
    private ActionForward showImageSyncToRO(HttpServletRequest request, HttpServletResponse response, Long customerId, Long userId, ActionMapping mapping) throws Exception {
        try {
            PrintWriter out = response.getWriter();
            response.setContentType("application/json");
            Long imageId = Long.parseLong(request.getParameter("IMAGE_ID"));
            Hashtable<String, Object> imageAvailabilityHash = OSDImagingUtil.getInstance().getImageAvailableStatus(imageId);
            // The availability flags are stored as objects and parsed from their string form, so
            // only the text true, in any case, counts as true.
            if ((Boolean.parseBoolean(imageAvailabilityHash.get("IS_IMAGE_AVAILABLE").toString()))) {
                JSONObject osdImageToROSyncDetails = new JSONObject();
                // A hidden share yields only IMAGE_STATUS -1 with no IMAGE_ID. The client thus
                // tells three cases apart: this -1, the 0 for an unavailable image, and the
                // RO_STATUS object.
                if (Boolean.parseBoolean(imageAvailabilityHash.get("IS_SHARE_HIDDEN").toString())) {
                    osdImageToROSyncDetails.put("IMAGE_STATUS", -1);
                }
                else
                {
                    Criteria osdDSInstalledRO = new Criteria(Column.getColumn("OSDDSDetails", "DS_STATUS"), 1, QueryConstants.EQUAL);
                    DataObject dsDO = OSDRemoteOfficeUtil.getInstance().getDSDO(osdDSInstalledRO);
                    // When no distribution server row has DS_STATUS 1, RO_STATUS true and an empty
                    // OSD_RO are sent. Otherwise RO_STATUS is false and OSD_RO lists the remote
                    // offices filtered by this image ID.
                    if (dsDO.isEmpty()) {
                        osdImageToROSyncDetails.put("IMAGE_ID", imageId);
                        osdImageToROSyncDetails.put("OSD_RO", "");
                        osdImageToROSyncDetails.put("RO_STATUS", true);
                    } else {
                        osdImageToROSyncDetails.put("IMAGE_ID", imageId); 
                        osdImageToROSyncDetails.put("OSD_RO", OSDRemoteOfficeUtil.getInstance().getRemoteOfficeDetails(null, imageId));
                        osdImageToROSyncDetails.put("RO_STATUS", false);
                    }
                }
                out.print(osdImageToROSyncDetails);
            } else {
                String imageName = imageAvailabilityHash.get("IMAGE_NAME").toString();
                JSONObject imageAvailErr = new JSONObject();
                //Should not be hard coding.
                imageAvailErr.put("IMAGE_STATUS", 0);
                // The ternary guards only against a null name; the toString on the line above
                // already needs a non-null entry.
                imageAvailErr.put("IMAGE_NAME", imageName != null ? imageName : "");
                out.print(imageAvailErr);
            }            
            return null;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in showImageSyncToRO : ", ex);
        }
        // Reached only when an exception was caught and logged. The request is then forwarded to
        // the SyncImage view instead of being rethrown, unlike the other handlers.
        return mapping.findForward("SyncImage");
    }
    
    /**
     * Writes JSON for syncing images to one remote office, given by the RO parameter. IMG_SUCCESS
     * is true when no image has both IMAGE_STATUS 1 and STATUS 1. Otherwise it is false and the
     * office's details and its image list are attached.
     */
    private ActionForward showSyncImages(HttpServletRequest request, HttpServletResponse response, Long customerId, Long userId, ActionMapping mapping) throws Exception {
        try {
            Long remoteOfficeId = Long.parseLong(request.getParameter("RO"));
            Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_STATUS"), 1, QueryConstants.EQUAL);
            imageCriteria = imageCriteria.and(new Criteria(Column.getColumn("ImageDetails", "STATUS"), 1, QueryConstants.EQUAL));
            DataObject imagesDO = OSDImagingUtil.getInstance().getImageDO(imageCriteria);
            JSONObject roToImageSyncDetails = new JSONObject();
            if (imagesDO.isEmpty()) {
                roToImageSyncDetails.put("IMG_SUCCESS", true);
            } else {
                roToImageSyncDetails.put("IMG_SUCCESS", false);
                roToImageSyncDetails.put("OSD_RO", OSDRemoteOfficeUtil.getInstance().getRemoteOfficeDetails(remoteOfficeId, null));
                roToImageSyncDetails.put("ImageDetails", OSDImagingUtil.getInstance().getImages(remoteOfficeId, null));
            }
            response.setContentType("application/json");
            response.getWriter().print(roToImageSyncDetails);            
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in showImageSyncToRO : ", ex);
            throw ex;
        }
        return null;
    }

    /**
     * Returns the images for the remote office in RO, optionally narrowed by the IMAGE_NAME
     * parameter; a missing name is passed on as null.
     */
    private ActionForward getOSDImagesToSync(HttpServletRequest request, HttpServletResponse response, Long customerId, Long userId, ActionMapping mapping) throws Exception {
        try {
            String imageName = request.getParameter("IMAGE_NAME");
            Long remoteOfficeId = Long.parseLong(request.getParameter("RO"));
            response.setContentType("application/json");
            response.getWriter().print(OSDImagingUtil.getInstance().getImages(remoteOfficeId, imageName));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getOSDImagesToSync : ", ex);
            throw ex;
        }
        return null;
    }

    /**
     * Writes the remote-office search result for the name in the OSD_RO parameter, which may be
     * null when the parameter is absent.
     */
    private ActionForward getOSDRemoteOffices(HttpServletRequest request, HttpServletResponse response, Long customerId, Long userId, ActionMapping mapping) throws Exception {
        try {
            String remoteOfficeName = (String) request.getParameter("OSD_RO");
            response.setContentType("application/json");
            response.getWriter().print(OSDRemoteOfficeUtil.getInstance().getRemoteOfficeDetailsJSON(remoteOfficeName));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getOSDRemoteOffices : ", ex);
            throw ex;
        }
        return null;
    }

    /**
     * Checks every image in the posted replication plan before storing anything. The plan is a
     * JSON array of remote offices, each with an ImageReplicationDetails array of objects carrying
     * IMAGE_ID. Replication is stored only when no image is unavailable or hidden.
     */
    private ActionForward replicateToRO(HttpServletRequest request, HttpServletResponse response, Long customerId, Long userId, ActionMapping mapping) throws Exception {
        try {
            String replicationDetails = request.getParameter("REPLICATE_DETAILS");
            JSONArray remoteOffices = new JSONArray(replicationDetails);
            // Both lists are comma-joined image names, and the empty string means nothing has been
            // found yet. An image that is both unavailable and hidden is added to both lists.
            String notAvailableImages = "";
            String hiddenImages = "";
            for (int i = 0; i < remoteOffices.length(); i++) {
                JSONObject remoteOffice = remoteOffices.getJSONObject(i);
                JSONArray images = remoteOffice.getJSONArray("ImageReplicationDetails");
                for (int j = 0; j < images.length(); j++) {
                    JSONObject image = images.getJSONObject(j);
                    Long imageId = image.getLong("IMAGE_ID");
                    Hashtable<String, Object> imageAvailabilityHash = OSDImagingUtil.getInstance().getImageAvailableStatus(imageId);
                    if (!(Boolean.parseBoolean(imageAvailabilityHash.get("IS_IMAGE_AVAILABLE").toString()))) {
                        if (!notAvailableImages.equalsIgnoreCase("")) {
                            notAvailableImages += "," + imageAvailabilityHash.get("IMAGE_NAME").toString();
                        } else {
                            notAvailableImages = imageAvailabilityHash.get("IMAGE_NAME").toString();
                        }
                    }
                    if (Boolean.parseBoolean(imageAvailabilityHash.get("IS_SHARE_HIDDEN").toString())) {
                        if (!hiddenImages.equalsIgnoreCase("")) {
                            hiddenImages += "," + imageAvailabilityHash.get("IMAGE_NAME").toString();
                        } else {
                            hiddenImages = imageAvailabilityHash.get("IMAGE_NAME").toString();
                        }
                    }
                }
            }
            response.setContentType("application/json");
            // Success is written as the bare number 1, before the replication rows are added for
            // the current user.
            if (notAvailableImages.equalsIgnoreCase("") && hiddenImages.equalsIgnoreCase("")) {
                response.getWriter().print(1);
                OSDRemoteOfficeUtil.getInstance().addImageReplicationDetails(remoteOffices, userId);
            } 
            else if (notAvailableImages.equalsIgnoreCase("")) {
                response.getWriter().print(hiddenImages +" - "+I18N.getMsg("osd.imgLib.imaging.IMAGES_IN_HIDDEN_REPO", new Object[0]));
            }
            else {
                response.getWriter().print(notAvailableImages +" - "+I18N.getMsg("osd.imgLib.imaging.IMAGES_NOT_AVAILABLE", new Object[0]));
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in replicateToRO() : ", ex);
            throw ex;
        }
        return null;
    }

    /**
     * Reports three things for the remote office in RO. PEMediaDetails is true when any PE media
     * has type 1 and a status in the listed set, and this check is not limited to that office.
     * OSDDSDetails and PXE_SERVER_STATUS come from the office's distribution-server row.
     */
    private ActionForward getOSDDStatus(HttpServletRequest request, HttpServletResponse response, Long customerId, Long userId, ActionMapping mapping) throws Exception {
        try {
            Long remoteOfficeId = Long.valueOf(request.getParameter("RO"));
            Criteria pxeMedia = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_TYPE"), 1, QueryConstants.EQUAL);
            pxeMedia = pxeMedia.and(new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), new int[]{2, 5, 9, 14, 13}, QueryConstants.IN));
            DataObject peMediaDetailsDO = OSDPEMediaUtil.getInstance().getMediaCreationDO(pxeMedia);
            DataObject osdDsDO = OSDRemoteOfficeUtil.getInstance().getDSDO(remoteOfficeId);
            // The value -1 is sent for both when the office has no distribution-server row. When
            // there are several rows, getFirstValue reads only the first.
            int dsStatus = -1;
            int pxeServerStatus = -1;
            if (!osdDsDO.isEmpty()) {
                dsStatus = (Integer) osdDsDO.getFirstValue("OSDDSDetails", "DS_STATUS");
                pxeServerStatus = (Integer) osdDsDO.getFirstValue("OSDDSDetails", "PXE_SERVER_STATUS");
            }
            JSONObject responseJSON = new JSONObject();
            responseJSON.put("PEMediaDetails", !peMediaDetailsDO.isEmpty());
            responseJSON.put("OSDDSDetails", dsStatus);
            responseJSON.put("PXE_SERVER_STATUS", pxeServerStatus);
            response.setContentType("application/json");
            response.getWriter().print(responseJSON);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getOSDDStatus : ", ex);
            throw ex;
        }
        return null;
    }

    /**
     * Applies a delete, stop, pause, resume or replicate action, matched case-insensitively from
     * the type parameter, to one replication of one remote office. It then writes a JSON message
     * and, for the logged actions, adds an event-log entry.
     */
    private ActionForward invokeReplicationActions(HttpServletRequest request, HttpServletResponse response, Long customerId, Long userId, ActionMapping mapping) throws Exception {
        try {
            Long replicationId = Long.valueOf(request.getParameter("REPLICATION"));
            Long remoteOfficeId = Long.valueOf(request.getParameter("RO"));
            String action = request.getParameter("type");
            String i18nKey = "";
            int event = 0;
            JSONObject responseJSON = new JSONObject();
            if (action.equalsIgnoreCase("delete")) {
                // Deleting is refused while the replicated image is used by a deployment. In that
                // case only an ERROR message is returned and i18nKey stays empty, so no event is
                // logged.
                if (!OSDRemoteOfficeUtil.getInstance().isReplicatedImageUsedForDeployment(remoteOfficeId, replicationId)) {
                    OSDRemoteOfficeUtil.getInstance().deleteImageReplication(remoteOfficeId, replicationId);
                    responseJSON.put("MESSAGE", I18N.getMsg("osd.ro.imagereplication.DELETED", new Object[0]));
                    i18nKey = "osd.ro.imagereplication.DELETED_EVENT";
                    event = 10047;
                } else {
                    responseJSON.put("ERROR", I18N.getMsg("osd.ro.imagereplication.DEPLOYMENT", new Object[0]));
                }
            } else if (action.equalsIgnoreCase("stop")) {
                OSDRemoteOfficeUtil.getInstance().stopImageReplication(remoteOfficeId, replicationId);
                // For stop, pause and resume the MESSAGE is the type parameter as sent, not a
                // translated text.
                responseJSON.put("MESSAGE", action);
                i18nKey = "osd.ro.imagereplication.STOPPED_EVENT";
                event = 10043;
            } else if (action.equalsIgnoreCase("pause")) {
                OSDRemoteOfficeUtil.getInstance().pauseImageReplication(remoteOfficeId, replicationId);
                responseJSON.put("MESSAGE", action);
                i18nKey = "osd.ro.imagereplication.PAUSED_EVENT";
                event = 10045;
            } else if (action.equalsIgnoreCase("resume")) {
                OSDRemoteOfficeUtil.getInstance().resumeImageReplication(remoteOfficeId, replicationId);
                responseJSON.put("MESSAGE", action);
                i18nKey = "osd.ro.imagereplication.RESUME_EVENT";
                event = 10046;
            } else if (action.equalsIgnoreCase("replicate")) {
                // On-demand replication sets no message and no event key, so the response is an
                // empty JSON object and nothing is logged. An unrecognised type gives the same
                // result without calling anything.
                OSDRemoteOfficeUtil.getInstance().invokeOnDemandImageReplication(remoteOfficeId, replicationId);
            }
            // The event is logged only after the action call returns, so an action that throws
            // leaves no log entry.
            if (!i18nKey.equalsIgnoreCase("")) {
                // The replication row is read after the action has run. After a successful delete,
                // this lookup therefore depends on the row still being readable.
                Long imageID = (Long) OSDRemoteOfficeUtil.getInstance().getImageReplicationDO(replicationId).getFirstValue("ImageReplicationDetails", "IMAGE_ID");
                String imageName = OSDImagingUtil.getInstance().getImageName(imageID);
                String remoteOfficeName = DCOSDUtil.getInstance().getRemoteOfficeName(remoteOfficeId);

                // The two message arguments are joined with @@@, so image Win10 on office Branch1
                // gives Win10@@@Branch1.
                Object i18nArgs = imageName + "@@@" + remoteOfficeName;
                DCEventLogUtil.getInstance().addEvent(event, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null, i18nKey, i18nArgs, false);
            }
            // Uses addHeader rather than setContentType, unlike the other JSON handlers.
            response.addHeader("Content-Type", "application/json");
            response.getWriter().print(responseJSON);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception invokeReplicationActions : ", ex);
            throw ex;
        }
        return null;
    }

    /**
     * Fills request attributes for the remote-office details page and forwards to the admin or
     * deployer variant. The first two attributes set here are replaced by the tab choice at the
     * end.
     */
    private ActionForward getRemoteOfficeDetails(HttpServletRequest request, HttpServletResponse response, Long customerId, Long userId, ActionMapping mapping) throws Exception {
        try {
            request.setAttribute("selectedTreeElem", "OSD_RO");
            request.setAttribute("selectedTab", "OSDeployer");
            Long remoteOfficeId = Long.valueOf(request.getParameter("RO"));
            Long resoureId = DCOSDUtil.getInstance().getDSResourceIDForRemoteOffice(remoteOfficeId);
            // The office's display NAME is set only when a distribution-server resource ID exists
            // and is not -1, and the Resource row is found.
            if (resoureId != null && resoureId != -1) {
                Criteria somDomainCriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resoureId, QueryConstants.EQUAL);
                DataObject remoteOfficeDetailsDO = ResourceDataProvider.getResourceDO(somDomainCriteria);
                if (!remoteOfficeDetailsDO.isEmpty()) {
                    request.setAttribute("NAME", remoteOfficeDetailsDO.getFirstValue("Resource", "NAME"));
                }
            }
            // This name shadows nothing from the block above, because the earlier variable is
            // scoped to the if block. It holds the office's policy relation and is reused for
            // RO_OSD_ENABLED.
            DataObject remoteOfficeDetailsDO = OSDRemoteOfficeUtil.getInstance().getROPolicyDO(remoteOfficeId);
            if (!remoteOfficeDetailsDO.isEmpty()) {
                // The next replication time is worked out from the policy's REP_DAYS_OF_WEEK and
                // REP_WINDOW_START_TIME. Both must be present, because toString is called on them.
                Hashtable replicationPolicyDetails = DCOSDUtil.getInstance().getReplicationPolicyDetails((Long) remoteOfficeDetailsDO.getFirstValue("OSDPolicyToBranchOfficeRel", "POLICY_ID"));
                String nextReplicationPeriod = OSDRemoteOfficeUtil.getInstance().getNextReplicationPeriod(replicationPolicyDetails.get("REP_DAYS_OF_WEEK").toString(), replicationPolicyDetails.get("REP_WINDOW_START_TIME").toString());
                request.setAttribute("POLICY_NAME", replicationPolicyDetails.get("POLICY_NAME"));
                request.setAttribute("POLICY_ID", replicationPolicyDetails.get("POLICY_ID"));
                request.setAttribute("NEXT_REPLICATION", nextReplicationPeriod);
            }

            request.setAttribute("PXEPEMedia", OSDRemoteOfficeUtil.getInstance().getPeMediaForRO(remoteOfficeId));
            request.setAttribute("TYPE", "RO");
            request.setAttribute("RO_NAME", DCOSDUtil.getInstance().getRemoteOfficeName(remoteOfficeId));
            // True when no policy row exists for the office.
            request.setAttribute("RO_OSD_ENABLED", remoteOfficeDetailsDO.isEmpty());
            request.setAttribute("RO_ID", remoteOfficeId);
            request.setAttribute("OSD_RO", OSDRemoteOfficeUtil.getInstance().getImageReplicationStatus(null, remoteOfficeId, null));
	    // Uses the same tab and product rule as the list action, so the OSD product always gets
	    // the admin variant.
	    if(OSDUtil.getInstance().requestContains(request.getParameterNames(), "tab") && request.getParameter("tab").equals("Admin") || CustomerInfoUtil.isOSDProduct()){
                request.setAttribute("selectedTab", "Admin");
                request.setAttribute("selectedTreeElem", "SOM");
                return mapping.findForward("roDetailsAdmin");
            }else{
                request.setAttribute("selectedTab", "OSDeployer");
                request.setAttribute("selectedTreeElem", "OSD_RO");
                return mapping.findForward("roDetails");
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception getRemoteOfficeDetails : ", ex);
            throw ex;
        }
    }

    /**
     * Reports replication state for the image behind the deployment template in TEMPLATE_ID. If
     * the template is not found, nothing is written and null is returned, leaving an empty
     * response.
     */
    private ActionForward getImageDetails(HttpServletRequest request, HttpServletResponse response, ActionMapping actionMapping) throws Exception {
        try {
            osdLogger.log(Level.INFO, "Action ==> Get image details");
            Long templateID = Long.valueOf(request.getParameter("TEMPLATE_ID"));
            Criteria templateDO = new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL);
            DataObject deploymentTemplateDO = OSDDeploymentUtil.getInstance().getDeploymentTemplateDO(templateDO);
            if (!deploymentTemplateDO.isEmpty()) {
                Long imageID = (Long) deploymentTemplateDO.getFirstValue("DeploymentTemplate", "IMAGE_ID");
                Criteria imageReplicatedCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, QueryConstants.EQUAL);
                // This criterion matches rows with the image ID and REPLICATION_STATUS 1.
                // IMAGE_STATUS in the reply is true when at least one such row exists.
                imageReplicatedCriteria = imageReplicatedCriteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), 1, QueryConstants.EQUAL));
                DataObject imageReplicationDO = OSDRemoteOfficeUtil.getInstance().getImageReplicationDO(imageReplicatedCriteria);
                DataObject osdRemoteOfficeDO = OSDRemoteOfficeUtil.getInstance().getDSDO((Criteria) null);
                DataObject remoteOfficeDO = DCOSDUtil.getInstance().getRemoteOfficeDetailsDO((Criteria) null);
                // The DS_STATUS sent is chosen as follows. It is 1 when there are no remote
                // offices at all, and 0 when offices exist but no distribution-server rows do.
                // Otherwise it is 1 if any row has DS_STATUS other than -1, and 2 if all rows are
                // -1. The starting value 3 is replaced on every path.
                int osdRoStatus = 3;
                if (remoteOfficeDO.isEmpty()) {
                    osdRoStatus = 1;
                } else if (osdRemoteOfficeDO.isEmpty()) {
                    osdRoStatus = 0;
                } else {
                    // getRows filters the already loaded rows by DS_STATUS not equal to -1. The
                    // helper then counts what the iterator yields.
                    Iterator rows = osdRemoteOfficeDO.getRows("OSDDSDetails", new Criteria(Column.getColumn("OSDDSDetails", "DS_STATUS"), -1, QueryConstants.NOT_EQUAL));
                    int osdDSInstalledRO = OSDWebClientUtil.getInstance().getIteratorSize(rows);
                    if (osdDSInstalledRO > 0) {
                        osdRoStatus = 1;
                    }else{
                        osdRoStatus = 2;
                    }
                }
                JSONObject imageReplicatedStatus = new JSONObject();
                imageReplicatedStatus.put("DS_STATUS", osdRoStatus);
                imageReplicatedStatus.put("IMAGE_ID",imageID);
                imageReplicatedStatus.put("IMAGE_STATUS", !imageReplicationDO.isEmpty());
                response.setContentType("application/json");
                response.getWriter().print(imageReplicatedStatus);
            } else {
                osdLogger.log(Level.INFO, "Deployment template DO is empty");
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception getImageDetails : ", ex);
            throw ex;
        }
        return null;
    }

    
    /**
     * Searches remote offices for a task. It passes the image ID from img and the remote-office
     * text from RO, and leaves out whichever is missing.
     */
    private void getRemoteOfficeDetailsForTask(HttpServletRequest request, HttpServletResponse response) throws Exception{
        try{
            Object image = request.getParameter("img");
            String remoteOffice = request.getParameter("RO");
            // A non-numeric img makes Long.valueOf throw NumberFormatException, which is logged
            // and rethrown.
            Long imageId = image != null ?  Long.valueOf(image.toString()):null;
            response.setContentType("application/json");
            // A non-null RO takes this first branch even when it is empty, so the second branch is
            // reached only when RO is null. When neither parameter gives a value, nothing is
            // written.
            if(imageId != null && remoteOffice != null){
              response.getWriter().print(OSDRemoteOfficeUtil.getInstance().getRoDetailsForSearch(imageId, remoteOffice.toString()));
            }
            else if(imageId != null && (remoteOffice == null || remoteOffice.equalsIgnoreCase(""))){
              response.getWriter().print(OSDRemoteOfficeUtil.getInstance().getRoDetailsForSearch(imageId, null));              
            }
            else if(imageId == null && remoteOffice != null && !remoteOffice.equalsIgnoreCase("")){
                response.getWriter().print(OSDRemoteOfficeUtil.getInstance().getRoDetailsForSearch(null, remoteOffice));
            } 
        }
        catch(Exception ex){
          osdLogger.log(Level.WARNING, "Exception in getting remote office details for task : ", ex);
          throw ex; 
        }     
    } 
    
    /**
     * Writes the editable settings of the remote office given by RO as JSON.
     */
    private void getOSDROModifyDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            Long remoteOfficeID = Long.valueOf(request.getParameter("RO"));
            response.setContentType("application/json");
            response.getWriter().print(OSDWebClientUtil.getInstance().getOSDRODetailsForModify(remoteOfficeID));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting remote office details for modify : ", ex);
            throw ex;
        }
    }    
    
    /**
     * Unhides the restart-required message for the current customer, so a message the user
     * dismissed earlier appears again. It then loads the message's properties into the apacheMsg
     * attribute. Unhiding has to happen first so that the properties read afterwards reflect the
     * visible state.
     */
    private void getServerRestartMessageBox(HttpServletRequest request) throws Exception {
        try {
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();

            //Make the restart message visible again, even if the user had hidden it.
            MessageProvider messageProvider = MessageProvider.getInstance();
            messageProvider.unhideMessage("OSD_RO_APACHE_RESTART", customerId);

            Properties msgProperty = messageProvider.getPropertiesList("OSD_RO_APACHE_RESTART", null, customerId, request);
            request.setAttribute("apacheMsg", msgProperty);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in showing apache restart required message box", ex);
            throw ex;
        }
    } 
    /*get the remote office details that are available with deploy task*/
    private void getTaskRemoteOfficeDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Finds the task's deployment template, maps it to its image, and writes that image's
        // remote-office details for the task. Failures are logged without the exception and are
        // not rethrown, so the apacheMsg and taskDetails actions still return null, possibly with
        // an empty body.
        try {
            Long taskID = Long.valueOf(request.getParameter("task"));
            DataObject taskDO = OSDTaskConfigUtil.getInstance().getTaskInfoDO(taskID);
            // The template ID is read from the first OSDDeploymentTaskInfo row of the task and
            // cast to Long.
            Long imageId = OSDDeploymentUtil.getInstance().getImageIDForTemplateID((Long) taskDO.getFirstValue("OSDDeploymentTaskInfo", "TEMPLATE_ID"));
            response.setContentType("application/json");
            response.getWriter().print(OSDRemoteOfficeUtil.getInstance().getTaskRemoteOfficeDetails(imageId,taskID));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting task's remote office details");
        }
    }
}
