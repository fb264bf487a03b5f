/*
 * Serves the OSD share-repository tab, choosing a handler from the "actionToCall" request
 * parameter. "showShareRepository" runs license checks and a read-role check, then forwards to the
 * list page with an empty-state flag taken from the database. Every other action is an
 * asynchronous handler. Each one writes plain text, a localized message or JSON straight to the
 * response and returns null, so Struts renders nothing further. The add, update and delete
 * handlers require the deployment-write or imaging-write role. Handlers catch and log their own
 * exceptions, so a failure can leave the response empty instead of producing an error page.
 */
package com.me.osd.webclient.action.settings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.constants.OSDWebConstants;
import com.me.osd.server.util.DCOSDUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.server.util.OSDWebClientUtil;

import java.io.PrintWriter;
import java.util.Arrays;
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
 * This action class is used to handle all the requests related to OSD Repository -> Share Tab web client operations
 */
public class ShareRepositoryAction extends Action {

    /**
     * Shares the "OSDLogger" logger with the other OSD actions.
     */
    private Logger osdlogger = Logger.getLogger("OSDLogger");
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try{
            ActionForward actionForward;
            String actionToCall = request.getParameter("actionToCall");
            String treeElem = null;

            // These defaults serve the asynchronous actions; the list page overwrites
            // "selectedTab" and adds "module" further down.
            request.setAttribute("selectedTab", "OSDeployer");
            request.setAttribute("selectedTreeElem", "shareRepository");
            request.setAttribute("innerTabComponent", "ImageRepository");
            actionForward = null;
            Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            boolean isOSDProduct = CustomerInfoUtil.isOSDProduct();
            // Looks the name up among the parameter names instead of checking the value for null.
            if(OSDUtil.getInstance().requestContains(request.getParameterNames(), "selectedTreeElem")){
                treeElem = request.getParameter("selectedTreeElem");
            }
            // A missing "actionToCall" makes this switch on a null String throw
            // NullPointerException, which the outer catch maps to "osdError".
            switch (actionToCall) {
                case "showShareRepository": {               // Show the Share repository list page
                    Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
                    // License and trial messages are set before the role check, so they are
                    // computed even for users who end up on the not-authorized page.
                    OSDUtil.getInstance().licenseCheck(request, customerId);
                    OSDUtil.getInstance().trialLicenseMsg(request, customerId);

                    // Access requires at least one of the two read roles; only a user lacking both
                    // is refused.
                    if (!DMUserHandler.isUserInRole(loginId, "OSD_Deployment_Read") && !DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Read")) {
                        request.setAttribute("setFooter", "false");
                        actionForward = mapping.findForward("osdNotAuthorized");
                    } else {
                        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
                        OSDWebClientUtil.getInstance().showFeatureRequestMsgBox(request, customerID);
                        OSDWebClientUtil.getInstance().showDomainsWithoutCredentialMsgBox(request, customerID);
                        String tabComponent = request.getParameter("tab");
                        // The admin-tab variant returns early, before the repository query, so it
                        // gets no "emptyState" attribute.
                        if(tabComponent != null && tabComponent.equalsIgnoreCase("admin")){
                            request.setAttribute("selectedTab","Admin");
                            request.setAttribute("tab", "admin");
                            return mapping.findForward("AdminImageRepo");
                        }

                        // Matches share-type repositories whose STATUS is 0; other statuses do not
                        // count toward the empty-state check.
                        Criteria imageRepositoryCriteria = new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), OSDConstants.STORAGE_TYPE_SHARE, QueryConstants.EQUAL);
                        imageRepositoryCriteria = imageRepositoryCriteria.and(new Criteria(Column.getColumn("ShareRepository", "STATUS"), Integer.valueOf(0), QueryConstants.EQUAL));

                        Hashtable imageRepoEmptyStateProperties = new Hashtable();
                        // The flag is true when no matching row exists, which tells the page to
                        // show its empty state instead of the list.
                        imageRepoEmptyStateProperties.put("showImageRepo", OSDShareRepository.getInstance().getShareRepositoryDO(imageRepositoryCriteria).isEmpty());
                        request.setAttribute("emptyState", imageRepoEmptyStateProperties);

                        request.setAttribute("module", "OSDImages");
                        request.setAttribute("selectedTab", isOSDProduct ? "OSDImages" : "OSDeployer");
                        // For the non-OSD product the concatenation gives the forward name
                        // "dcOSDshowShareRepository".
                        actionForward = mapping.findForward(isOSDProduct ? "showShareRepository" : "dcOSD" + "showShareRepository");
                    }
                    return actionForward;
                }
                case "addShareRepo": {
                    actionForward = addRepository(request, response, loginId);
                    break;
                }
                case "showImages": {
                    actionForward = showImages(request, response, loginId);
                    break;
                }
                case "validateshareName": {
                    actionForward = validateShareName(request, response, loginId);
                    break;
                }
                case "updateShareRepo": {
                    actionForward = updateRepository(request, response, loginId);
                    break;
                }
                case "deleteRepository": {
                    actionForward = deleteRepository(request, response, loginId);
                    break;
                }
                default:
                    actionForward = mapping.findForward("osdError");
            }
            // Every handler other than the list page returns null, because it has already written
            // its reply to the response.
            return actionForward;
        }
        catch(Exception exp){
            osdlogger.log(Level.WARNING,"Exception while showing OSD - shareRepository tab...",exp);
            // Any exception from the list-page path or a handler that escapes lands here and shows
            // the error page.
            return mapping.findForward("osdError");
        }
    }
    /**
     * This method returns the list of files present in the repository for adding to image's path fields
     * @param request
     * @param response
     * @param loginId
     * @return
     */
    private ActionForward showImages(HttpServletRequest request, HttpServletResponse response, Long loginId) {
        // With no "repository" parameter it prints a localized unknown-repository message instead
        // of JSON. A non-numeric id throws NumberFormatException, which is caught and logged,
        // leaving the response empty.
        try {
            String repositoryId = request.getParameter("repository");
            PrintWriter out = response.getWriter();
            if(repositoryId!= null){
                // Exposes the repository id to anything that reads request attributes later in
                // this request.
                request.setAttribute("SHARE_REPOSITORY_ID", repositoryId);
                response.setContentType("application/json");
                out.print(OSDWebClientUtil.getInstance().getRepositoryFiles(Long.valueOf(repositoryId)));
            }
            else{
                out.print(I18N.getMsg("osd.repository.UNKNOWN_REPOSITORY", new Object[0]));
            }
        }
        catch(Exception ex){
            osdlogger.log(Level.WARNING, "Exception in showImages() "+ex);
        }
        return null;
    }
    /**
     * @purpose : To delete the given repository, optionally along with its images
     * @param request
     * @param response
     * @param loginId
     * @return null
     */
    private ActionForward deleteRepository(HttpServletRequest request, HttpServletResponse response, Long loginId) {
        // A caller without either write role receives "false". After a successful delete the reply
        // is "true". If parsing "repositoryID" or "roID" fails, or the delete throws, the
        // exception is only logged and nothing is written.
        try {
            if(!DMUserHandler.isUserInRole(loginId, "OSD_Deployment_Write") && !DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Write")) {
                response.getWriter().write("false");
                return null;
            }
            Long repositoryId = Long.parseLong(request.getParameter("repositoryID"));
            Long roID = Long.parseLong(request.getParameter("roID"));
            // A missing or non-"true" value means the repository's images are kept.
            boolean deleteImages = Boolean.parseBoolean(request.getParameter("deleteImages"));
            PrintWriter out = response.getWriter();
            if(repositoryId != null){
                OSDShareRepository.getInstance().deleteShareRepository(repositoryId, roID, deleteImages);
            }
            // Reached only when the delete call returns normally, so "true" is written only after
            // the delete finished without an exception.
            out.write("true");
        }
        catch(Exception ex){
            osdlogger.log(Level.WARNING, "Exception in deleteRepository() "+ex);
        }
        return null;
    }
    /**
     * This method is used to check whether the share name is already taken by other repositories
     * @param request ..
     * @param response ..
     * @param loginId ..
     * @return null
     */
    private ActionForward validateShareName(HttpServletRequest request, HttpServletResponse response, Long loginId) {
        // Prints "true" when no repository of the requested type already uses the name, and
        // "false" when one does. It prints a localized message for an empty or disallowed name. A
        // missing "shareName" parameter throws NullPointerException on trim, which is only logged.
        try{
            String shareName = request.getParameter("shareName").trim();
            // Unknown or absent "shareType" values keep the image-share type; only "driverRepo"
            // and "driverLibrary" (case-insensitive) switch to the driver types.
            int shareType = OSDConstants.STORAGE_TYPE_SHARE;
            if(request.getParameter("shareType") != null) {
                if(request.getParameter("shareType").equalsIgnoreCase("driverRepo")){
                    shareType = OSDConstants.STORAGE_TYPE_DRIVER_REPOSITORY;
                }
                else if(request.getParameter("shareType").equalsIgnoreCase("driverLibrary")){
                    shareType = OSDConstants.STORAGE_TYPE_DRIVER_LIBRARY;
                }
            }
            PrintWriter out = response.getWriter();
            if(shareName!=null && !shareName.isEmpty()){
                // This is an exact, case-sensitive match against the disallowed list, run on the
                // trimmed name (for example "  Images " is checked as "Images").
                if(Arrays.asList(OSDWebConstants.DISALLOWED_SHARE_NAMES).contains(shareName)){
                    out.print(I18N.getMsg("osd.common.DISALLOWED_SHARE_NAME",new Object[]{shareName}));
                }
                else {
                    Criteria criteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_NAME"), shareName, QueryConstants.EQUAL, false);
                    criteria = criteria.and(Column.getColumn("ShareRepository", "STORAGE_TYPE"), Integer.valueOf(shareType), QueryConstants.EQUAL);
                    // Only active or validation-pending repositories reserve a name; repositories
                    // in any other status do not block reuse.
                    criteria = criteria.and(Column.getColumn("ShareRepository", "STATUS"), new int[]{OSDConstants.ACTIVE_SHARE_STATUS.intValue(), OSDConstants.VALIDATION_PENDING_SHARE_STATUS.intValue()}, QueryConstants.IN);
                    DataObject dObj = OSDShareRepository.getInstance().getShareRepositoryDO(criteria);
                    out.print(dObj.isEmpty());
                }
            }
            else {
                out.print(I18N.getMsg("osd.common.EMPTY_SHARE_NAME", new Object[0]));
            }
        }
        catch(Exception e){
            osdlogger.log(Level.WARNING, "Exception in validateShareName() "+e);
        }
        return null;
    }

    /**
     * This method is used to add a new repository to the DB
     * @param request ..
     * @param response ..
     * @param loginId ..
     * @return null
     */
    private ActionForward addRepository(HttpServletRequest request, HttpServletResponse response, Long loginId) throws Exception {
        // Replies with JSON holding a boolean "ShareRepository" and an "Error" field. On failure
        // "Error" carries a localized message; on success it carries the new repository id.
        // Exceptions, including a non-numeric "credentialId", are only logged, and the client may
        // then get no reply.
        try{
            JSONObject responseJSON = new JSONObject();
            if(!DMUserHandler.isUserInRole(loginId, "OSD_Deployment_Write") && !DMUserHandler.isUserInRole(loginId,"OSD_Imaging_Write")) {
                responseJSON.put("ShareRepository", false);
                responseJSON.put("Error", I18N.getMsg("osd.repository.share.UNAUTH_SHARE_ADD_REQ", new Object[0]));
                response.getWriter().print(responseJSON.toString());
            }
            else {
                String shareName = request.getParameter("shareName").trim();
                String sharePath = request.getParameter("sharePath").trim();
                Long credentialId = Long.valueOf(request.getParameter("credentialId"));
                // The presence of an "RO" parameter marks a remote-office share; its value is the
                // remote office id.
                boolean isRemoteOfficeShare = (OSDUtil.getInstance().requestContains(request.getParameterNames(), "RO"));
                // Keeps the value 1 for local shares; it is replaced only on the remote-office
                // branch.
                Long remoteOfficeId = 1L;

                //In remote office, the share paths should be unique for the whole repositories (including Drivers).
                boolean isShareAvailable = true;
                // For a remote office, the path must not already be used by any repository of that
                // office, drivers included; on a clash the reply names the office and stops.
                if(isRemoteOfficeShare) {
                    remoteOfficeId = Long.valueOf(request.getParameter("RO"));
                    //Check whether it's newly added or exists in driver.
                    isShareAvailable = OSDShareRepository.getInstance().validateRemoteOfficeSharePath(sharePath, remoteOfficeId,OSDConstants.STORAGE_TYPE_SHARE);
                    if (!isShareAvailable) {
                        responseJSON.put("ShareRepository", false);
                        responseJSON.put("Error", I18N.getMsg("osd.repository.share.EXISTS_IN_DRIVER", new Object[]{DCOSDUtil.getInstance().getRemoteOfficeName(remoteOfficeId)}));
                        response.getWriter().print(responseJSON.toString());
                        return null;
                    }
                }
                //check whether the same share is available in Driver Tab.
                boolean isNewPath = OSDShareRepository.getInstance().validateSharePathAI(sharePath,OSDConstants.STORAGE_TYPE_SHARE,isRemoteOfficeShare);
                if(isNewPath){
                    Long sharepathID;
                    String remoteOfficeName = I18N.getMsg("osd.common.LOCAL_OFFICE",new Object[0]);
                    if(isRemoteOfficeShare){
                        // A remote-office share is stored centrally and also registered with the
                        // remote office, and the event text names that office.
                        sharepathID = OSDShareRepository.getInstance().addShareRepository(shareName, sharePath, credentialId, OSDConstants.STORAGE_TYPE_SHARE, remoteOfficeId);
                        // For Remote Office Repository
                        OSDRemoteOfficeUtil.getInstance().addRepositoryToRO(shareName, sharePath, credentialId, OSDConstants.STORAGE_TYPE_SHARE, remoteOfficeId);
                        remoteOfficeName = I18N.getMsg("osd.common.REMOTE_OFFICE", new Object[0]) + " - " + DCOSDUtil.getInstance().getRemoteOfficeName(remoteOfficeId);
                    }
                    else{
                        sharepathID = OSDShareRepository.getInstance().addShareRepository(shareName, sharePath, credentialId, OSDConstants.STORAGE_TYPE_SHARE,OSDConstants.LONG_ONE);
                    }
                    responseJSON.put("ShareRepository", true);
                    // On success the "Error" key carries the new repository id rather than an
                    // error message.
                    responseJSON.put("Error",sharepathID);
                    // The reply is written before the credential lookup and event logging, so a
                    // failure in those steps is only logged and the client still sees success.
                    response.getWriter().print(responseJSON.toString());
                    String credentialName =  OSDUtil.getInstance().getPersistence().get("Credential", new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), credentialId, QueryConstants.EQUAL)).getFirstValue("Credential", "CREDENTIAL_NAME").toString();
                    String i18nKey = "osd.repository.share.IMAGE_REPO_CREATED_EVENT";
                    // The event arguments are joined with "@@@" in the fixed order name, path,
                    // office label, credential name, which the event message expects.
                    Object i18nArgs = shareName + "@@@" + sharePath + "@@@" + remoteOfficeName + "@@@" + credentialName;
                    DCEventLogUtil.getInstance().addEvent(10008, SYMClientUtil.getCurrentlyLoggedInUserName(request), null, i18nKey, i18nArgs, false);
                }
                else{
                    responseJSON.put("ShareRepository", false);
                    responseJSON.put("Error", I18N.getMsg("osd.repository.share.EXISTS_IN_DRIVER", new Object[]{OSDShareRepository.getInstance().getShareName(sharePath, OSDConstants.STORAGE_TYPE_SHARE.intValue())}));
                    response.getWriter().print(responseJSON.toString());
                }
            }
        }
        catch(Exception ex){
            osdlogger.log(Level.WARNING, "Exception in addRepository() "+ex);
        }
        return null;
    }

    /**
     * This method is used to update repository credentials into the database
     * @param request ..
     * @param response ..
     * @param loginId ..
     * @return null
     * @throws Exception
     */
    private ActionForward updateRepository(HttpServletRequest request, HttpServletResponse response, Long loginId) throws Exception{
        // Unauthorized users receive a localized message. A successful update prints "true"; an
        // update that reports failure prints a localized error. Missing or non-numeric "shareID"
        // or "credentialID" values throw NumberFormatException, which is only logged.
        try{
            if(!DMUserHandler.isUserInRole(loginId, "OSD_Deployment_Write") && !DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Write")) {
                response.getWriter().print(I18N.getMsg("osd.repository.share.UNAUTH_SHARE_UPDATE_REQ", new Object[0]));
            }
            else {
                Long shareID = Long.valueOf(request.getParameter("shareID"));
                Long credentialId = Long.valueOf(request.getParameter("credentialID"));
                boolean updateEvent = Boolean.parseBoolean(request.getParameter("updateEvent"));
                boolean isShareAvailable = Boolean.parseBoolean(request.getParameter("isShareAvailable"));
                boolean isRemoteOfficeRepository = (OSDUtil.getInstance().requestContains(request.getParameterNames(), "RO"));
                boolean shareUpated = false; 
                String remoteOfficeName = "";
                if(isRemoteOfficeRepository) {
                    Long remoteOfficeId = Long.valueOf(request.getParameter("RO"));
                    // For remote offices the client's "isShareAvailable" flag is ignored and false
                    // is passed instead.
                    shareUpated = OSDShareRepository.getInstance().updateShareCredential(shareID,credentialId,false,remoteOfficeId);
                    remoteOfficeName = DCOSDUtil.getInstance().getRemoteOfficeName(remoteOfficeId);
                }
                else{
                    shareUpated = OSDShareRepository.getInstance().updateShareCredential(shareID, credentialId, isShareAvailable, 1L);
                    // A local repository takes the office name of id 1 for the event text.
                    remoteOfficeName = DCOSDUtil.getInstance().getRemoteOfficeName(1L);
                }
                if(shareUpated) {
                    String credentialName =  OSDUtil.getInstance().getPersistence().get("Credential", new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), credentialId, QueryConstants.EQUAL)).getFirstValue("Credential", "CREDENTIAL_NAME").toString();
                    // The repository row is reloaded after the update to obtain its name, path and
                    // storage type for the event text.
                    DataObject shareDetailsDO = OSDUtil.getInstance().getPersistence().get("ShareRepository", new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), shareID, QueryConstants.EQUAL));
                    Object i18nArgs = shareDetailsDO.getFirstValue("ShareRepository", "SHARE_REPOSITORY_NAME").toString() +
                            "@@@" + shareDetailsDO.getFirstValue("ShareRepository", "STORAGE_LOCATION").toString() +
                            "@@@" + remoteOfficeName + "@@@" + credentialName;
                    // Events are logged only when the client sends "updateEvent=true"; a storage
                    // type of 0 gives the image-repository event and 1 the manual-repository
                    // event, while any other type logs nothing but still replies "true".
                    if(updateEvent){
                        long shareType = Long.parseLong(shareDetailsDO.getFirstValue("ShareRepository", "STORAGE_TYPE").toString());
                        if(shareType == 0L){
                        /*
                            When a share repository credential is modified it will log an event
                        */
                            String i18nKey = "osd.repository.share.IMAGE_REPO_MODIFIED_EVENT";
                            DCEventLogUtil.getInstance().addEvent(10009, SYMClientUtil.getCurrentlyLoggedInUserName(request), null, i18nKey, i18nArgs, false);
                        }
                        else if (shareType == 1L) {
                        /*
                            When a manual repository credential is modified it will log an event
                        */
                            String i18nKey = "osd.repository.driver.MANUAL_REPOSITORY_MODIFIED_EVENT";
                            DCEventLogUtil.getInstance().addEvent(10011, SYMClientUtil.getCurrentlyLoggedInUserName(request), null, i18nKey, i18nArgs, false);
                        }
                    }
                    response.getWriter().print("true");
                }
                else{
                    response.getWriter().print(I18N.getMsg("osd.repository.share.UPDATE_SHARE_CREDENTIAL_ERROR", new Object[0]));
                }
            }

        }
        catch(Exception e){
            osdlogger.log(Level.WARNING, "Exception in updateRepository() "+e);
        }
        return null;
    }

}
