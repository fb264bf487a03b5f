/*
 * Serves the imaging library screens and their AJAX calls by dispatching on the "actionToCall"
 * request parameter. The calls cover starting image creation, checking agents on a target
 * computer, and copying, installing or uninstalling them. They also poll for agent results, fetch
 * partition details and imaging logs, and drive partition shrinking. Page paths set request
 * attributes and return a forward. AJAX paths write JSON or plain text straight to the response
 * and return null, so no view is rendered. Polling handlers read cache entries keyed as the
 * resource ID, an underscore and a fixed suffix, and most remove the entry once it has been
 * reported. Some handlers fall back to copying a Report.json from the target within a
 * five-to-ten-second window of each minute. Most handlers log and rethrow, and execute turns any
 * exception into the "osdError" forward.
 */
package com.me.osd.webclient.action.imaging;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.osd.server.admin.OSDCredentialManager;
import com.me.osd.server.admin.OSDDriverLibrary;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.agent.AgentInstallServiceProvider;
import com.me.osd.server.constants.OSDAgentConstants;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.DCOSDUtil;
import com.me.osd.server.util.OSDAgentUtil;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDLogUtil;
import com.me.osd.server.util.OSDMETrackUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.server.util.OSDWebClientUtil;
import com.me.osd.server.websocket.ImageCreationClientManager;
import com.me.osd.winaccess.OSDWinAccessProvider;

import java.io.File;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class ImageLibraryAction extends Action {

    /**
     * Looked up by name, so this output follows the "OSDLogger" logging configuration rather than
     * one named after this class.
     */
    private Logger logger = Logger.getLogger("OSDLogger");

    /**
     * Sets the common navigation attributes first and then switches on "actionToCall", so every
     * page forward sees them. Imaging write permission is checked only where shown: for online
     * image creation and for the four shrink actions. Any other listed action runs for every
     * caller that reaches this action. An unknown action name, or a shrink action without
     * permission, ends at the "osdError" forward. Any exception is logged here and mapped to
     * "osdError" as well.
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        try {
            final String actionToCall = request.getParameter("actionToCall");
            logger.log(Level.INFO, "{0}::execute -> ActionToCall: {1}", new Object[] { "ImageLibraryAction", actionToCall });
            // Resolved once per request and handed to the handlers that need them, instead of each
            // handler looking them up again.
            final String trackingCode = ProductUrlLoader.getInstance().getValue("trackingcode");
            final Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            final Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            final boolean isOSDProduct = CustomerInfoUtil.isOSDProduct();
            // The same screen is shown under a different top tab depending on the product, while
            // "module" stays the same for both.
            request.setAttribute("selectedTab", isOSDProduct ? "OSDImages" : "OSDeployer");
            request.setAttribute("module", "OSDImages");
            request.setAttribute("selectedTreeElem", "ImagingLibrary");
            OSDUtil.getInstance().enableDisableAddRepositoryMsg(request, customerID);
            // "hideMainBox" is set only when no share is configured. When a share exists, the
            // attribute is left absent and the page's default applies.
            if (!OSDDriverLibrary.getInstance().isShareConfigured()) {
                request.setAttribute("hideMainBox", false);
            }
            // A switch on a String calls hashCode on it, so a request without "actionToCall"
            // throws NullPointerException here; the catch below turns that into the "osdError"
            // forward.
            switch (actionToCall) {

                case "createImage":
                    // A missing or non-numeric "imgType" throws NumberFormatException and ends at
                    // "osdError". Type 2 is the offline flow and is returned before the role
                    // check, so it needs no write permission; any other value needs the write
                    // role.
                    final int imgType = Integer.parseInt(request.getParameter("imgType"));
                    if (imgType == 2) {
                        request.setAttribute("imgType", imgType);
                        request.setAttribute("selectedTreeElem", "offlineImg");
                        return mapping.findForward(isOSDProduct ? "offlineImg" : "dcOSDofflineImg");

                    }
                    // Online image creation requires the "OSD_Imaging_Write" role. Without it, the
                    // not-authorized page is shown with the footer switched off.
                    if (DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Write")) {
                        return showPreImageCreation(request, response, trackingCode, customerID, isOSDProduct, mapping);
                    } else {
                        request.setAttribute("setFooter", "false");
                        return mapping.findForward("osdNotAuthorized");
                    }

                case "validateImageProgress":
                    return validateImageProgress(request, response);

                case "validateAgent":
                    return validateAgent(request, response);

                case "copyAgent":
                    return copyAgent(request, response);

                case "installOrUninstallAgent":
                    return toggleInstallation(request, response);

                case "installAgent":
                    return installAgent(request, response);

                case "getValidateAgentJSON":
                    return getValidateJSON(request, response);

                case "getInstallationJSON":
                    return getInstallationJSON(request, response);

                case "getUnInstallAgentJSON":
                    return getUnInstallAgentJSON(request, response, trackingCode);

                case "getComputerDetails":
                    return getComputerDetails(request, response);

                case "sendPartitionRequest":
                    // Only sends the disk-information request to the agent and returns null, so
                    // the HTTP response body stays empty. A missing "resID" throws
                    // NumberFormatException.
                    Long osdResourceID = Long.valueOf(request.getParameter("resID"));
                    OSDAgentUtil.getInstance().sendDiskInfoRequestDataToAgent(osdResourceID, null);
                    return null;

                case "getImagingLogFromAgent":
                    return getImagingLogs(request, response);

                case "viewImageLog":
                    request.setAttribute("imageId", request.getParameter("imageId"));
                    return mapping.findForward("viewImageLog");

                case "isImageCreationInProgress":
                    // PrintWriter.print(boolean) writes the text "true" or "false" with no content
                    // type set, so the client reads plain text rather than JSON.
                    response.getWriter().print(OSDImagingUtil.getInstance().isImageCreationInProgress());
                    return null;

                case "getResourceJSON":
                    final Long imageID = Long.valueOf(request.getParameter("imageID"));
                    // The content type is set before the writer is obtained, so it is applied to
                    // the response that carries the resource JSON.
                    response.setContentType("application/json");
                    response.getWriter().print(OSDUtil.getInstance().getOSDResourceJSONForImage(imageID));
                    return null;

                case "isWSReachable":
                    return isWebSocketConnectionReachable(request, response);

                case "checkForDCAgent":
                    return checkForDCAgent(request, response);

                case "downloadThroughDCAgent":
                    return downloadImageCreatorThroughDCAgent(request, response);

                // Every action name not matched above lands here, and the shrink actions are only
                // looked up after the role check. A caller without the role, or an unknown name,
                // therefore breaks out and receives "osdError".
                default:
                    // Shrink actions require imaging write permission
                    if (DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Write")) {
                        // Names that match none of these cases fall out of the inner switch to the
                        // break below.
                        switch (actionToCall) {
                            case "isShrinkAvailable":
                                return sendPartitionShrinkRequest(request, response);

                            case "showShrink":
                                return showShrinkPartitions(request, response, mapping);

                            case "initiateShrink":
                                return sendDoShrink(request, response);

                            case "shrinkStatus":
                                return checkPartitionShrinkStatus(request, response);
                        }
                    }
                    break;
            }
            // Reached only when the action name matched nothing, or a shrink action was asked for
            // without the write role.
            return mapping.findForward("osdError");
        } catch (Exception ex) {
            // Every handler failure that propagates ends here, so the client gets the error
            // forward rather than a servlet error.
            logger.log(Level.WARNING, "Exception in ImageLibraryAction execute method...", ex);
            return mapping.findForward("osdError");
        }
    }

    /**
     * Method to display initial Page for Imaging Tasks - either select computer(s) or select parameters like create Image/ Add as SoM.
     *
     * @param request
     * @param response
     * @param trackingCode
     * @param customerID
     * @param isOSDProduct
     * @param mapping
     * @return
     * @throws Exception
     */
    private ActionForward showPreImageCreation(HttpServletRequest request, HttpServletResponse response, String trackingCode,
            long customerID, final boolean isOSDProduct, final ActionMapping mapping) throws Exception {
        // Parses "imgType" again from the request because execute passes only the mapping inputs.
        // Type 1 either shows the computer selection page or the online image form. Type 2 goes to
        // the offline form. Any other value falls through to "osdError".
        try {
            final int imgType = Integer.parseInt(request.getParameter("imgType"));
            request.setAttribute("imgType", imgType);
            if (imgType == 1) {
                // Records one click for the create-image screen every time this branch runs,
                // including returns from the selection page.
                OSDUtil.getInstance().addOrUpdatePageClickCount("OS_DEPLOYMENT", "CREATE_IMAGE");
                request.setAttribute("SHOW_TREE_NAVIGATION", Boolean.valueOf(false));
                request.setAttribute("disableTreeNavigation", Boolean.valueOf(false));
                request.setAttribute("trackingCode", trackingCode);
                final List<Properties> osdResourceList = OSDUtil.getInstance().getOSDResourceDOProps();
                // The presence of "computerSelected", whatever its value, marks a request that
                // comes back from the selection page.
                boolean isFromComputerSelection = OSDUtil.getInstance().requestContains(request.getParameterNames(), "computerSelected");
                // The selection page is shown only when at least one resource exists and the user
                // has not yet come back from it. An empty resource list goes straight to the image
                // form with no computer chosen.
                if (!osdResourceList.isEmpty() && !isFromComputerSelection) {
                    // Held as a float so that dividing by 2 yields a fraction Math.round can round
                    // up. With 7 computers, round(3.5) is 4, so "ComputerList" gets indexes 0 to 3
                    // and "ComputerList1" gets 4 to 6. With 6 or fewer, everything goes into
                    // "ComputerList" and "ComputerList1" is not set.
                    float noOfComputers = osdResourceList.size();
                    if (noOfComputers > 6) {
                        request.setAttribute("ComputerList", osdResourceList.subList(0, Math.round(noOfComputers / 2)));
                        request.setAttribute("ComputerList1", osdResourceList.subList(Math.round(noOfComputers / 2), (int) noOfComputers));
                    } else {
                        request.setAttribute("ComputerList", osdResourceList);
                    }
                    return mapping.findForward(isOSDProduct ? "selectComputer" : "dcOSDselectComputer");
                } else {
                    // Defaults let the page tell a fresh image from a re-creation: "reCreateType"
                    // becomes 0 and "oldImageID" becomes -1 when the request does not carry them.
                    if (OSDUtil.getInstance().requestContains(request.getParameterNames(), "reCreateType")) {
                        request.setAttribute("reCreateType", request.getParameter("reCreateType"));
                    } else {
                        request.setAttribute("reCreateType", 0);
                    }

                    if (OSDUtil.getInstance().requestContains(request.getParameterNames(), "oldImageID")) {
                        request.setAttribute("oldImageID", request.getParameter("oldImageID"));
                    } else {
                        request.setAttribute("oldImageID", -1);
                    }
                    // Credentials are fetched for the current login ID, which is looked up again
                    // here rather than passed in from execute.
                    request.setAttribute("DomainCredential",
                            new OSDCredentialManager()
                                    .getDomainUserCredentialDOProps(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID()));
                    request.setAttribute("isLibraryConfigured", OSDDriverLibrary.getInstance().isShareConfigured());
                    if (isFromComputerSelection) {
                        // A value other than "true" (ignoring case) parses as false, and then the
                        // computer details and connection status are left unset.
                        boolean computerSelected = Boolean.parseBoolean(request.getParameter("computerSelected"));
                        request.setAttribute("computerSelected", computerSelected);
                        if (computerSelected) {
                            final String selectedComputerDetails = request.getParameter("computerDetails");
                            // The resource ID is the text before the first "/" in
                            // "computerDetails", trimmed. For example "1501 /PC01/WORKGROUP" gives
                            // 1501. A missing parameter throws NullPointerException and a
                            // non-numeric prefix throws NumberFormatException; both are rethrown
                            // below.
                            final Long osdResourceId = Long.parseLong(selectedComputerDetails.split("/")[0].trim());
                            // Tells the page whether the chosen computer already holds an open
                            // client connection, so it can decide how to continue without another
                            // round trip.
                            boolean isWebSocketConnectionALive = ImageCreationClientManager.isClientAvailable(osdResourceId);
                            request.setAttribute("webSocketConnectionStatus", isWebSocketConnectionALive);
                            request.setAttribute("computerDetails", selectedComputerDetails);
                        }
                    }
                    // The stored "image-suffix" numbers the default image label. When it is unset,
                    // "0" is used. A stored "4" gives the label "Image4" and is then saved as "5".
                    // The counter moves on every time this form is shown, even if no image is
                    // created. A non-numeric stored value throws NumberFormatException.
                    String imageNameSuffix = OSDUtil.getInstance().getOSDParameter("image-suffix");
                    if (imageNameSuffix == null) {
                        imageNameSuffix = "0";
                    }
                    request.setAttribute("LABEL", "Image" + imageNameSuffix);
                    // Adds the domain details the form needs for its add-to-SoM options for this
                    // customer.
                    OSDWebClientUtil.getInstance().setAddToSoMDomainDetails(request, customerID);
                    OSDUtil.getInstance().updateOSDParameter("image-suffix",
                            Integer.toString(Integer.parseInt(imageNameSuffix) + 1));
                    return mapping.findForward(isOSDProduct ? "onlineImg" : "dcOSDonlineImg");
                }
            } else if (imgType == 2) {
                request.setAttribute("selectedTreeElem", "offlineImg");
                return mapping.findForward(isOSDProduct ? "offlineImg" : "dcOSDofflineImg");
            }
        } catch (Exception e) {
            // Rethrown so that execute logs it again and returns "osdError".
            logger.log(Level.WARNING, "Exception in showing image pre creation...", e);
            throw e;
        }
        // Only an "imgType" other than 1 or 2 gets here.
        return mapping.findForward("osdError");
    }

    /**
     * Returns JSON for the image form before imaging starts. When validateImageName returns true,
     * "IMAGE_NAME_AVAILABLE" is false and the chosen computer is checked for an image with
     * IMAGE_STATUS 2, which this code treats as in progress. When it returns false,
     * "IMAGE_NAME_AVAILABLE" is true and comes with the name-exists message, so on the client true
     * goes with a name conflict.
     */
    private ActionForward validateImageProgress(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            OSDUtil.getInstance().updateServerInstallTime();
            JSONObject jsonObj = new JSONObject();
            final String imageName = request.getParameter("imageName");
            if (OSDImagingUtil.getInstance().validateImageName(imageName, -1L)) {
                jsonObj.put("IMAGE_NAME_AVAILABLE", false);
                final String resName = request.getParameter("resName");
                final String domainName = request.getParameter("domainName");
                // The resource is looked up by computer name and domain, and its OSD_RESOURCE_ID
                // is cast to Long for the criteria below.
                final Long resID = (Long) OSDUtil.getInstance().getOSDResourceRow(resName, domainName).get("OSD_RESOURCE_ID");
                // Two criteria are ANDed so that only images of this resource that also have
                // status 2 count. Any such row reports the computer as busy.
                Criteria imageInProgressCriteria = new Criteria(Column.getColumn("ImageDetails", "OSD_RESOURCE_ID"), resID, QueryConstants.EQUAL);
                imageInProgressCriteria = imageInProgressCriteria.and(new Criteria(Column.getColumn("ImageDetails", "IMAGE_STATUS"),
                        Integer.valueOf(2), QueryConstants.EQUAL));
                if (OSDImagingUtil.getInstance().getImageDO(imageInProgressCriteria).isEmpty()) {
                    jsonObj.put("IMAGE_INPROGRESS", false);
                    // The resource ID is returned only when the computer is free, so the client
                    // can continue to agent validation with it.
                    jsonObj.put("OSD_RESOURCE_ID", resID);
                } else {
                    jsonObj.put("IMAGE_INPROGRESS", true);
                }
            } else {
                jsonObj.put("IMAGE_NAME_AVAILABLE", true);
                jsonObj.put("OSD_ERROR_MESSAGE", I18N.getMsg("osd.imaging.online.IMAGE_NAME_EXISTS", new Object[0]));
            }
            // The JSON is written as UTF-8 bytes on the output stream and null is returned, so
            // Struts does not forward to a view after the body.
            response.addHeader("Content-Type", "application/json");
            response.getOutputStream().write(jsonObj.toString().getBytes("UTF-8"));
            response.getOutputStream().flush();
            return null;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in validating image progress...", ex);
            throw ex;
        }
    }

    /**
     * Checks the imaging agent on the target only when it has no image in progress; otherwise it
     * just reports "IMAGE_INPROGRESS" true. Install type 7 asks OSDAgentUtil to send a validation
     * request. Type 8 builds a fixed success result without contacting the computer. Every other
     * type goes through AgentInstallServiceProvider with the submitted credential and addresses.
     * "domainCredential" is parsed for every type, so a missing value fails even when the type
     * does not use it.
     */
    private ActionForward validateAgent(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            final String resName = request.getParameter("resName");
            final String domainName = request.getParameter("domainName");
            final Long credentialID = Long.valueOf(request.getParameter("domainCredential"));
            final String primaryIP = request.getParameter("primaryIP");
            final String secondaryIP = request.getParameter("secondaryIP");
            final String fqdn = request.getParameter("fqdn");
            int installType = Integer.parseInt(request.getParameter("installType"));
            Hashtable<String, Object> agentValidationResult;
            final Long resID = (Long) OSDUtil.getInstance().getOSDResourceRow(resName, domainName).get("OSD_RESOURCE_ID");
            // The signed-in user's name is passed to the install service provider; a request
            // without a principal would throw NullPointerException here.
            final String userName = request.getUserPrincipal().getName();
            final JSONObject jsonObj = new JSONObject();
            Criteria imageInProgressCriteria = new Criteria(Column.getColumn("ImageDetails", "OSD_RESOURCE_ID"), resID, QueryConstants.EQUAL);
            imageInProgressCriteria = imageInProgressCriteria.and(new Criteria(Column.getColumn("ImageDetails", "IMAGE_STATUS"),
                    Integer.valueOf(2), QueryConstants.EQUAL));
            if (OSDImagingUtil.getInstance().getImageDO(imageInProgressCriteria).isEmpty()) {
                jsonObj.put("IMAGE_INPROGRESS", false);
                if (installType == 7) {
                    agentValidationResult = OSDAgentUtil.getInstance().sendValidationRequest(resID);
                } else if (installType == 8) {
                    agentValidationResult = new Hashtable<String, Object>();
                    agentValidationResult.put("OSD_AGENT_TYPE", 8);
                    agentValidationResult.put("OSD_AGENT_VALIDATE_CODE", 0);
                    agentValidationResult.put("OSD_AGENT_VALIDATE_STATUS", true);
                    agentValidationResult.put("OSD_AGENT_VALIDATE_REMARKS", I18N.getMsg("osd.agent.install.AGENT_VALIDATION_SUCCESS", new Object[0]));
                } else {
                    final AgentInstallServiceProvider agentInstallServiceProvider = new AgentInstallServiceProvider(resID, credentialID, userName, primaryIP, secondaryIP, fqdn);
                    agentValidationResult = agentInstallServiceProvider.validateAgent(installType);
                }
                // Parsed through toString so the code works whether the result holds an Integer or
                // a String. The code also selects the KB link that is appended to the remarks.
                int agentValidateCode = Integer.parseInt(agentValidationResult.get("OSD_AGENT_VALIDATE_CODE").toString());
                final String kbUrl = OSDUtil.getInstance().getReadKBForErrorCode(agentValidateCode);
                jsonObj.put("OSD_AGENT_VALIDATE_STATUS", agentValidationResult.get("OSD_AGENT_VALIDATE_STATUS"));
                jsonObj.put("OSD_AGENT_VALIDATE_CODE", agentValidateCode);
                // The KB link is appended straight to the remarks. For example, remarks "Access
                // denied" plus a link become one string the page shows as-is.
                jsonObj.put("OSD_AGENT_VALIDATE_REMARKS", agentValidationResult.get("OSD_AGENT_VALIDATE_REMARKS") + kbUrl);
                jsonObj.put("OSD_RESOURCE_ID", resID);
                // Echoes the agent type from the result, which is 8 for the built-in success case,
                // so later calls can be made with the same install type.
                jsonObj.put("OSD_AGENT_TYPE", agentValidationResult.get("OSD_AGENT_TYPE"));
            } else {
                jsonObj.put("IMAGE_INPROGRESS", true);
            }
            response.addHeader("Content-Type", "application/json");
            response.getOutputStream().write(jsonObj.toString().getBytes("UTF-8"));
            response.getOutputStream().flush();
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in validating agent...", e);
            throw e;
        }
        return null;
    }

    /**
     * Copies agent files to the target through AgentInstallServiceProvider and answers with JSON
     * for the page. Unlike validateAgent, the KB link goes in its own "OSD_AGENT_COPY_READ_KB"
     * field rather than being appended to the remarks. A task ID is included only for copy code
     * 32. The error image and the extra message are chosen by whether the code is in the network
     * or credential error lists.
     */
    private ActionForward copyAgent(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            final String resName = request.getParameter("resName");
            final String domainName = request.getParameter("domainName");
            final Long credentialID = Long.valueOf(request.getParameter("domainCredential"));
            final String primaryIP = request.getParameter("primaryIP");
            final String secondaryIP = request.getParameter("secondaryIP");
            final String fqdn = request.getParameter("fqdn");
            final Long resID = (Long) OSDUtil.getInstance().getOSDResourceRow(resName, domainName).get("OSD_RESOURCE_ID");
            final String userName = request.getUserPrincipal().getName();
            final AgentInstallServiceProvider agentInstallServiceProvider = new AgentInstallServiceProvider(resID, credentialID, userName, primaryIP, secondaryIP, fqdn);
            Hashtable<String, Object> agentCopyResult = agentInstallServiceProvider.copyAgentFiles();
            int agentCopyCode = Integer.parseInt(agentCopyResult.get("OSD_AGENT_COPY_CODE").toString());
            final String kbUrl = OSDUtil.getInstance().getReadKBForErrorCode(agentCopyCode);
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("OSD_AGENT_COPY_STATUS", agentCopyResult.get("OSD_AGENT_COPY_STATUS"));
            jsonObj.put("OSD_AGENT_COPY_READ_KB", kbUrl);
            jsonObj.put("OSD_AGENT_COPY_CODE", agentCopyCode);
            // Only copy code 32 carries a task ID in the JSON; for every other code the key is
            // left out.
            if (agentCopyCode == 32) {
                jsonObj.put("OSD_TASK_ID", agentCopyResult.get("OSD_TASK_ID"));
            }
            jsonObj.put("OSD_RESOURCE_ID", resID);
            jsonObj.put("OSD_AGENT_TYPE", agentCopyResult.get("OSD_AGENT_TYPE"));
            // Always true here, so every copy response offers the download option whatever the
            // copy outcome.
            jsonObj.put("SHOW_DOWNLOAD_IMAGE_CREATOR", Boolean.valueOf(true));
            String errorImg = "", errorMsg = "";
            // Network errors get their own icon, but the extra explanation is added only when no
            // primary IP was submitted, since an IP gives the user nothing further to enter.
            if (Arrays.asList(OSDAgentConstants.NETWORK_ERROR_CODES).contains(agentCopyCode)) {
                errorImg = "<img src=\"/images/osdeployer/network-not-found.png\" width=\"30\" height=\"30\" align=\"absmiddle\">";
                // Null, empty and whitespace-only IPs all count as missing.
                if (primaryIP == null || primaryIP.trim().equalsIgnoreCase("")) {
                    errorMsg = "<br><br><span class=\"bodytext\">" + I18N.getMsg("osd.agent.install.NW_ERROR_WITHOUT_IP", new Object[0]) + "</span>";
                }
            } else if (Arrays.asList(OSDAgentConstants.CREDENTIAL_ERROR_CODES).contains(agentCopyCode)) {
                errorImg = "<img src=\"/images/osdeployer/wrong-credential.png\" width=\"30\" height=\"30\" align=\"absmiddle\">";
                // The credential message is formatted with the submitted credential ID as its
                // argument.
                errorMsg = "<br><br><span class=\"bodytext\">" + I18N.getMsg("osd.common.CREDENTIAL_ERROR", new Object[] { credentialID }) + "</span>";
            } else {
                // Any code in neither list gets the generic alert icon and no extra message.
                errorImg = "<img src=\"/images/alert-small.gif\" width=\"30\" height=\"30\" align=\"absmiddle\">";
            }
            jsonObj.put("OSD_ERROR_IMG", errorImg);
            // errorMsg stays empty unless one of the branches above set it, so the remarks are
            // then sent unchanged.
            jsonObj.put("OSD_AGENT_COPY_REMARKS", agentCopyResult.get("OSD_AGENT_COPY_REMARKS") + errorMsg);
            response.addHeader("Content-Type", "application/json");
            response.getOutputStream().write(jsonObj.toString().getBytes("UTF-8"));
            response.getOutputStream().flush();
            return null;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in copying agent...", e);
            throw e;
        }
    }

    /**
     * Installs or uninstalls the agent depending on "agentInstall". Boolean.parseBoolean turns a
     * missing or non-"true" value into false, which means uninstall. Type 7 sends a reinstall
     * request through OSDAgentUtil, and type 8 returns a built-in success with the matching
     * install or uninstall message. Other types use AgentInstallServiceProvider. Unlike
     * installAgent, the outcome is not written to the OSDResource table here.
     */
    private ActionForward toggleInstallation(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            final String resName = request.getParameter("resName");
            final String domainName = request.getParameter("domainName");
            final Long credentialID = Long.valueOf(request.getParameter("domainCredential"));
            final boolean installAgent = Boolean.parseBoolean(request.getParameter("agentInstall"));
            final String primaryIP = request.getParameter("primaryIP");
            final String secondaryIP = request.getParameter("secondaryIP");
            final String fqdn = request.getParameter("fqdn");
            int installType = Integer.parseInt(request.getParameter("installType"));
            final Long resID = (Long) OSDUtil.getInstance().getOSDResourceRow(resName, domainName).get("OSD_RESOURCE_ID");
            final String userName = request.getUserPrincipal().getName();
            Hashtable<String, Object> agentInstallationResult;
            if (installType == 7) {
                agentInstallationResult = OSDAgentUtil.getInstance().sendReInstallRequest(resID, installAgent);
            } else if (installType == 8) {
                agentInstallationResult = new Hashtable<String, Object>();
                agentInstallationResult.put("OSD_AGENT_TYPE", 8);
                agentInstallationResult.put("OSD_AGENT_INSTALL_CODE", 0);
                agentInstallationResult.put("OSD_AGENT_INSTALL_STATUS", true);
                if (installAgent) {
                    agentInstallationResult.put("OSD_AGENT_INSTALL_REMARKS", I18N.getMsg("osd.agent.install.AGENT_INSTALL_SUCCESS", new Object[0]));
                } else {
                    agentInstallationResult.put("OSD_AGENT_INSTALL_REMARKS", I18N.getMsg("osd.agent.install.AGENT_UNINSTALL_SUCCESS", new Object[0]));
                }
            } else {
                final AgentInstallServiceProvider agentInstallServiceProvider = new AgentInstallServiceProvider(resID, credentialID, userName, primaryIP, secondaryIP, fqdn);
                agentInstallationResult = agentInstallServiceProvider.installOrUninstallAgent(installType, installAgent);
            }
            // Unboxed from the result table, so the result must hold a Boolean under this key; a
            // missing value throws NullPointerException, which is logged and rethrown.
            final boolean installationStatusFromAgent = (Boolean) agentInstallationResult.get("OSD_AGENT_INSTALL_STATUS");
            final int installationCodeFromAgent = Integer.parseInt(agentInstallationResult.get("OSD_AGENT_INSTALL_CODE").toString());
            final String kbUrl = OSDUtil.getInstance().getReadKBForErrorCode(installationCodeFromAgent);
            // The KB link chosen by the install code is appended to the agent's remarks before
            // they are returned.
            final String installationRemarksFromAgent = agentInstallationResult.get("OSD_AGENT_INSTALL_REMARKS").toString() + kbUrl;
            final JSONObject jsonObj = new JSONObject();
            jsonObj.put("AGENT_INSTALLATION_STATUS", installationStatusFromAgent);
            jsonObj.put("AGENT_INSTALLATION_CODE", installationCodeFromAgent);
            jsonObj.put("AGENT_INSTALLATION_REMARKS", installationRemarksFromAgent);
            jsonObj.put("OSD_RESOURCE_ID", resID);
            response.addHeader("Content-Type", "application/json");
            response.getOutputStream().write(jsonObj.toString().getBytes("UTF-8"));
            response.getOutputStream().flush();
            return null;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in install/Uninstalltion...", e);
            throw e;
        }
    }

    /**
     * Installs the agent through AgentInstallServiceProvider and records the outcome on the
     * OSDResource row. On success the credential is mapped to the resource and
     * AGENT_INSTALLATION_STATUS becomes 1. On failure it becomes -1. Both cases store the agent's
     * remarks without a KB link. The JSON then also reports whether an image is in progress on
     * that computer.
     */
    private ActionForward installAgent(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            final String resName = request.getParameter("resName");
            final String domainName = request.getParameter("domainName");
            final String primaryIP = request.getParameter("primaryIP");
            final String secondaryIP = request.getParameter("secondaryIP");
            final String fqdn = request.getParameter("fqdn");
            final Long credentialID = Long.valueOf(request.getParameter("domainCredential"));
            final Long resID = (Long) OSDUtil.getInstance().getOSDResourceRow(resName, domainName).get("OSD_RESOURCE_ID");
            final String userName = request.getUserPrincipal().getName();
            final AgentInstallServiceProvider agentInstallServiceProvider = new AgentInstallServiceProvider(resID, credentialID, userName, primaryIP, secondaryIP, fqdn);
            final Hashtable<String, Object> agentInstallationResult = agentInstallServiceProvider.installAgent();
            final boolean installationStatusFromAgent = (Boolean) agentInstallationResult.get("OSD_AGENT_INSTALL_STATUS");
            final String installationRemarksFromAgent = agentInstallationResult.get("OSD_AGENT_INSTALL_REMARKS").toString();
            final UpdateQuery updateQuery = new UpdateQueryImpl("OSDResource");
            if (installationStatusFromAgent) {
                // The credential is linked to the resource only after a successful install, so a
                // failed attempt does not replace the stored mapping.
                OSDUtil.getInstance().updateResourceToCredentialMapping(resID, credentialID);
                updateQuery.setUpdateColumn("AGENT_INSTALLATION_STATUS", 1);
                updateQuery.setUpdateColumn("REMARKS", installationRemarksFromAgent);
            } else {
                updateQuery.setUpdateColumn("AGENT_INSTALLATION_STATUS", -1);
                updateQuery.setUpdateColumn("REMARKS", installationRemarksFromAgent);
            }
            // Limits the update to this one resource row; without the criteria, the update would
            // apply to every OSDResource row.
            final Criteria resCri = new Criteria(new Column("OSDResource", "OSD_RESOURCE_ID"), resID, QueryConstants.EQUAL);
            updateQuery.setCriteria(resCri);
            OSDUtil.getInstance().getPersistence().update(updateQuery);
            final JSONObject jsonObj = new JSONObject();
            jsonObj.put("AGENT_INSTALLATION_STATUS", installationStatusFromAgent);
            // Sent as a string here, while toggleInstallation sends the code as a number, so
            // clients must accept both forms.
            jsonObj.put("AGENT_INSTALLATION_CODE", agentInstallationResult.get("OSD_AGENT_INSTALL_CODE").toString());
            jsonObj.put("AGENT_INSTALLATION_REMARKS", installationRemarksFromAgent);
            jsonObj.put("OSD_RESOURCE_ID", resID);
            // Checked after the install so the page knows whether it can go straight on to imaging
            // or must wait.
            Criteria imageInProgressCriteria = new Criteria(Column.getColumn("ImageDetails", "OSD_RESOURCE_ID"), resID, QueryConstants.EQUAL);
            imageInProgressCriteria = imageInProgressCriteria.and(new Criteria(Column.getColumn("ImageDetails", "IMAGE_STATUS"),
                    Integer.valueOf(2), QueryConstants.EQUAL));
            if (OSDImagingUtil.getInstance().getImageDO(imageInProgressCriteria).isEmpty()) {
                jsonObj.put("IMAGE_INPROGRESS", false);
            } else {
                jsonObj.put("IMAGE_INPROGRESS", true);
            }
            response.addHeader("Content-Type", "application/json");
            response.getOutputStream().write(jsonObj.toString().getBytes("UTF-8"));
            response.getOutputStream().flush();
            return null;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in installing agent...", ex);
            throw ex;
        }
    }

    /**
     * This method gets the agent validation JSON from agent if received or error JSONs.
     */
    private ActionForward getValidateJSON(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Polled by the client after agent validation starts. A cache entry for the resource is
        // turned into the three flags by getAgentValidationJSON and then removed, so it is
        // reported once. With no entry, the client's start time decides whether to look for an
        // agent error report on the target. When the report cannot be copied,
        // "AGENT_ERROR_JSON_WRITTEN" is left out of the reply altogether.
        try {
            final Long osdResourceID = Long.valueOf(request.getParameter("resID"));
            final Long validateStartTime = Long.valueOf(request.getParameter("validateStartTime"));
            JSONObject jsonObj = new JSONObject();
            // The key is the resource ID, an underscore and the fixed suffix. For example,
            // resource 1501 gives "1501_OSD_AGENT_VALIDATION_CACHE".
            String agentValidationCacheName = osdResourceID + "_" + "OSD_AGENT_VALIDATION_CACHE";
            Object agentValidationCacheHash = ApiFactoryProvider.getCacheAccessAPI().getCache(agentValidationCacheName);
            logger.log(Level.INFO, "Cache : {0} : {1}", new Object[] { agentValidationCacheName, agentValidationCacheHash });
            if (agentValidationCacheHash != null) {
                final Hashtable<String, Object> agentVaidationHashtable = (Hashtable<String, Object>) agentValidationCacheHash;
                jsonObj.put("VALIDATE_AGENT_JSON_RECEIVED", true);
                Integer statusCode = Integer.valueOf(agentVaidationHashtable.get("OSD_ERROR_CODE").toString());
                jsonObj = getAgentValidationJSON(statusCode, agentVaidationHashtable.get("OSD_ERROR_MESSAGE").toString(), jsonObj);
                ApiFactoryProvider.getCacheAccessAPI().removeCache(agentValidationCacheName);
            } else {
                jsonObj.put("VALIDATE_AGENT_JSON_RECEIVED", false);
                // Elapsed time is taken modulo one minute, so the report is fetched only for polls
                // in the 5 to 10 second part of each minute. Started at 0 ms and polled at 67,500
                // ms gives 7,500, so it checks. Polled at 61,000 ms gives 1,000, so it does not. A
                // start time in the future gives a negative remainder, so no check is made.
                long time = (System.currentTimeMillis() - validateStartTime) % 60000;
                if (time >= 5000 && time < 10000) {
                    logger.log(Level.INFO, "Checking for Error JSON File from Agent... ");
                    final Long credentialID = Long.valueOf(request.getParameter("credentialID"));
                    // The report is copied into the client data directory under a folder named by
                    // the resource ID, as Report.json.
                    final String errorFilePath = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + osdResourceID + File.separator + "Report.json";
                    boolean errorFileWritten = OSDAgentUtil.getInstance().copyErrorReport(osdResourceID, credentialID, errorFilePath);
                    logger.log(Level.INFO, "Error JSON File written : {0}", new Object[] { errorFileWritten });
                    if (errorFileWritten) {
                        final Hashtable<String, Object> errorHash = OSDAgentUtil.getInstance().getErrorHashFromFileWritten(errorFilePath);
                        Integer errorCode = Integer.valueOf(errorHash.get("OSD_ERROR_CODE").toString());
                        int taskID = Integer.parseInt(errorHash.get("OSD_TASK_ID").toString());
                        String jsonString = errorHash.get("OSD_ERROR_MESSAGE").toString();
                        // Only task 3 with any code but 80007, or task 4 with any code but 80005,
                        // counts as a validation error. Reports for other tasks, and those two
                        // pairs, are ignored as not relevant to validation.
                        if ((taskID == 3 && errorCode != 80007) || (taskID == 4 && errorCode != 80005)) {
                            jsonObj.put("AGENT_ERROR_JSON_WRITTEN", true);
                            jsonObj = getAgentValidationJSON(errorCode, jsonString, jsonObj);
                        } else {
                            jsonObj.put("AGENT_ERROR_JSON_WRITTEN", false);
                        }
                    }
                } else {
                    jsonObj.put("AGENT_ERROR_JSON_WRITTEN", false);
                }
            }
            response.addHeader("Content-Type", "application/json");
            response.getOutputStream().write(jsonObj.toString().getBytes("UTF-8"));
            response.getOutputStream().flush();
            return null;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in getValidateJSON...", ex);
            throw ex;
        }
    }

    /**
     * Maps an agent code to three flags and fills the given object in place, returning the same
     * object. Codes 0, 2, 80004 and 1638 mean validated with nothing more to do. 80002 and 80003
     * mean validated and the disk request should be sent. 80001 means validated but the agent must
     * be installed. Any other code is a failure. In that case the message plus its KB link is
     * added and a validation-failed tracking event is raised. jsonString is used only in that
     * failure case.
     */
    public JSONObject getAgentValidationJSON(int errorCode, String jsonString, JSONObject jsonObj) throws Exception {
        try {
            if (errorCode == 0 || errorCode == 2 || errorCode == 80004 || errorCode == 1638) {
                jsonObj.put("VALIDATE_AGENT_SUCCESS", true);
                jsonObj.put("INSTALL_AGENT", false);
                jsonObj.put("SEND_DISK_REQUEST", false);
            } else if (errorCode == 80003 || errorCode == 80002) {
                jsonObj.put("VALIDATE_AGENT_SUCCESS", true);
                jsonObj.put("INSTALL_AGENT", false);
                jsonObj.put("SEND_DISK_REQUEST", true);
            } else if (errorCode == 80001) {
                jsonObj.put("VALIDATE_AGENT_SUCCESS", true);
                jsonObj.put("INSTALL_AGENT", true);
                jsonObj.put("SEND_DISK_REQUEST", false);
            } else {
                jsonObj.put("VALIDATE_AGENT_SUCCESS", false);
                jsonObj.put("INSTALL_AGENT", false);
                jsonObj.put("SEND_DISK_REQUEST", false);
                String kbUrl = OSDUtil.getInstance().getReadKBForErrorCode(errorCode);
                jsonObj.put("VALIDATE_AGENT_MESSAGE", jsonString + kbUrl);
                OSDMETrackUtil.getInstance().invokeAgentInstallationFailedMETrackListener("VALIDATION_FAILED", errorCode);
            }
            return jsonObj;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getting Agent Validation JSON...", e);
            throw e;
        }
    }

    /**
     * This method gets the installation JSON from agent if received or error JSONs.
     */
    private ActionForward getInstallationJSON(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Polled after an agent install starts, and answers from the first source that has news.
        // First come AgentCommunicationError rows for the resource with status 1 or 2 recorded
        // after the start time. Next the install-received flag in the cache, then the cached
        // install result, and last the Report.json on the target within the 5 to 10 second window
        // of each minute. A cached result with code 0 is recorded as a successful install, and
        // that reply then holds neither the received nor the error key.
        try {
            final Long osdResourceID = Long.valueOf(request.getParameter("resID"));
            final Long agentStartTime = Long.valueOf(request.getParameter("agentStartTime"));
            JSONObject jsonObj = new JSONObject();
            // The two status values are ORed in their own Criteria before being ANDed in, so the
            // query reads resource AND (status 1 OR status 2) AND newer than the start time.
            Criteria statusCriteria = new Criteria(Column.getColumn("AgentCommunicationError", "STATUS_ID"), Integer.valueOf(1), QueryConstants.EQUAL);
            statusCriteria = statusCriteria.or(new Criteria(Column.getColumn("AgentCommunicationError", "STATUS_ID"), Integer.valueOf(2), QueryConstants.EQUAL));
            Criteria criteria = new Criteria(Column.getColumn("AgentCommunicationError", "OSD_RESOURCE_ID"), osdResourceID, QueryConstants.EQUAL);
            criteria = criteria.and(statusCriteria);
            // Only errors updated after the client's start time count, so errors from earlier
            // attempts on the same computer are not reported again.
            criteria = criteria.and(new Criteria(Column.getColumn("AgentCommunicationError", "UPDATED_TIME"), agentStartTime, QueryConstants.GREATER_THAN));
            final DataObject errorDO = OSDUtil.getInstance().getPersistence().get("AgentCommunicationError", criteria);
            if (!errorDO.isEmpty()) {
                jsonObj.put("AGENT_ERROR_JSON_WRITTEN", true);
                // Only the first matching row's message is sent, even if several errors were
                // recorded.
                jsonObj.put("AGENT_ERROR_JSON_MESSAGE", (Object) errorDO.getFirstValue("AgentCommunicationError", "ERROR_MESSAGE"));
            } else {
                String agentInstallationCacheName = osdResourceID + "_" + "OSD_AGENT_INSTALLATION_CACHE";
                final Boolean isAgentInstallationReceived = (Boolean) ApiFactoryProvider.getCacheAccessAPI().getCache(agentInstallationCacheName);
                String agentInstallationErrorCacheName = osdResourceID + "_" + "OSD_AGENT_INSTALLATION_ERROR_CACHE";
                Object agentInstallationCacheHash = ApiFactoryProvider.getCacheAccessAPI().getCache(agentInstallationErrorCacheName);
                logger.log(Level.INFO, "Cache : {0} : {1}", new Object[] { agentInstallationErrorCacheName, agentInstallationCacheHash });
                // getComputerDetails stores false under this key, so only a later true value marks
                // the install as received.
                if (isAgentInstallationReceived != null && isAgentInstallationReceived) {
                    jsonObj.put("AGENT_INSTALLATION_JSON_RECEIVED", true);
                } else if (agentInstallationCacheHash != null) {
                    final Hashtable<String, Object> agentInstallationHashtable = (Hashtable<String, Object>) agentInstallationCacheHash;
                    Integer statusCode = Integer.valueOf(agentInstallationHashtable.get("OSD_ERROR_CODE").toString());
                    // Any non-zero code is an install error, reported with its KB link and a
                    // tracking event. Code 0 updates the stored agent status as installed, using
                    // the agent's message as remarks.
                    if (statusCode != 0) {
                        jsonObj.put("AGENT_ERROR_JSON_WRITTEN", true);
                        String kbUrl = OSDUtil.getInstance().getReadKBForErrorCode(statusCode);
                        jsonObj.put("AGENT_ERROR_JSON_MESSAGE", agentInstallationHashtable.get("OSD_ERROR_MESSAGE").toString() + kbUrl);
                        OSDMETrackUtil.getInstance().invokeAgentInstallationFailedMETrackListener("INSTALLATION_FAILED", statusCode);
                    } else {
                        OSDUtil.getInstance().updateAgentInstallUninstallSuccess(true, osdResourceID, agentInstallationHashtable.get("OSD_ERROR_MESSAGE").toString());
                    }
                    // Removed in both the error and success cases so the same result is not
                    // handled twice on the next poll.
                    ApiFactoryProvider.getCacheAccessAPI().removeCache(agentInstallationErrorCacheName);
                } else {
                    jsonObj.put("AGENT_INSTALLATION_JSON_RECEIVED", false);
                    // Same once-a-minute window as in getValidateJSON: polls between 5 and 10
                    // seconds past each whole minute since the start look for the report.
                    long time = (System.currentTimeMillis() - agentStartTime) % 60000;
                    if (time >= 5000 && time < 10000) {
                        logger.log(Level.INFO, "Checking for Error JSON File from Agent... ");
                        final Long credentialID = Long.valueOf(request.getParameter("credentialID"));
                        final String errorFilePath = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + osdResourceID + File.separator + "Report.json";
                        // Unlike the validation and uninstall paths, the report is copied directly
                        // through OSDWinAccessProvider. The computer and domain names come from
                        // the resource row, and the stored credential is decrypted on the spot.
                        final Row osdResourceRow = OSDUtil.getInstance().getOSDResourceDO(osdResourceID).getFirstRow("OSDResource");
                        final String osdResourceName = osdResourceRow.get("COMPUTER_NAME").toString();
                        final String domainName = osdResourceRow.get("COMPUTER_DOMAIN_NAME").toString();
                        final String[] credentialDetails = OSDUtil.getInstance().getCredentialDetails(credentialID);
                        // credentialDetails supplies the user name in index 0. Index 1 is
                        // decrypted using index 2 parsed as an int, and the result is passed as
                        // the password.
                        boolean errorFileWritten = OSDWinAccessProvider.getInstance().copyReport(osdResourceName, errorFilePath, credentialDetails[0], domainName,
                                ApiFactoryProvider.getCryptoAPI().decrypt(credentialDetails[1], Integer.parseInt(credentialDetails[2])));
                        logger.log(Level.INFO, "Error JSON File written : {0}", new Object[] { errorFileWritten });
                        if (errorFileWritten) {
                            final Hashtable<String, Object> errorHash = OSDAgentUtil.getInstance().getErrorHashFromFileWritten(errorFilePath);
                            Integer errorCode = Integer.valueOf(errorHash.get("OSD_ERROR_CODE").toString());
                            int taskID = Integer.parseInt(errorHash.get("OSD_TASK_ID").toString());
                            String jsonString = errorHash.get("OSD_ERROR_MESSAGE").toString();
                            // Only task 1 with code 0 or 80007 is treated as not an error. Every
                            // other combination, including reports from other tasks, is shown as
                            // an install failure with its KB link.
                            if ((taskID == 1 && (errorCode == 0 || errorCode == 80007))) {
                                jsonObj.put("AGENT_ERROR_JSON_WRITTEN", false);
                            } else {
                                jsonObj.put("AGENT_ERROR_JSON_WRITTEN", true);
                                String kbUrl = OSDUtil.getInstance().getReadKBForErrorCode(errorCode);
                                jsonObj.put("AGENT_ERROR_JSON_MESSAGE", jsonString + kbUrl);
                                OSDMETrackUtil.getInstance().invokeAgentInstallationFailedMETrackListener("INSTALLATION_FAILED", errorCode);
                            }
                        }
                    } else {
                        jsonObj.put("AGENT_ERROR_JSON_WRITTEN", false);
                    }
                }
            }
            response.addHeader("Content-Type", "application/json");
            response.getOutputStream().write(jsonObj.toString().getBytes("UTF-8"));
            response.getOutputStream().flush();
            return null;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getting insallation JSON...", e);
            throw e;
        }
    }

    /**
     * This method gets the uninstallation JSON from agent if received or error JSONs.
     */
    private ActionForward getUnInstallAgentJSON(HttpServletRequest request, HttpServletResponse response, String trackingCode) throws Exception {
        // Polled after an agent uninstall starts. A cached result with code 0 or 1605 counts as
        // success and updates the stored agent status as uninstalled. Any other code is reported
        // as a failure with its KB link and a tracking event. The cache entry is removed after
        // either case. With no cached result, the report file on the target is checked within the
        // same 5 to 10 second window of each minute. Every reply also carries the tracking code
        // from execute.
        try {
            final Long osdResourceID = Long.valueOf(request.getParameter("resID"));
            final Long uninstallStartTime = Long.valueOf(request.getParameter("uninstallStartTime"));
            JSONObject jsonObj = new JSONObject();
            String agentUninstallationCacheName = osdResourceID + "_" + "OSD_AGENT_UNINSTALLATION_CACHE";
            Object agentUninstallationCacheHash = ApiFactoryProvider.getCacheAccessAPI().getCache(agentUninstallationCacheName);
            logger.log(Level.INFO, "Cache : {0} : {1}", new Object[] { agentUninstallationCacheName, agentUninstallationCacheHash });
            if (agentUninstallationCacheHash != null) {
                final Hashtable<String, Object> agentUninstallationHashtable = (Hashtable<String, Object>) agentUninstallationCacheHash;
                jsonObj.put("UNINSTALL_AGENT_JSON_RECEIVED", true);
                Integer statusCode = Integer.valueOf(agentUninstallationHashtable.get("OSD_ERROR_CODE").toString());
                // 1605 is handled exactly like 0, so the stored agent status is updated as
                // uninstalled for both.
                if (statusCode != 0 && statusCode != 1605) {
                    jsonObj.put("UNINSTALL_AGENT_SUCCESS", false);
                    String kbUrl = OSDUtil.getInstance().getReadKBForErrorCode(statusCode);
                    jsonObj.put("UNINSTALL_AGENT_MESSAGE", agentUninstallationHashtable.get("OSD_ERROR_MESSAGE").toString() + kbUrl);
                    OSDMETrackUtil.getInstance().invokeAgentInstallationFailedMETrackListener("UNINSTALLATION_FAILED", statusCode);
                } else {
                    jsonObj.put("UNINSTALL_AGENT_SUCCESS", true);
                    OSDUtil.getInstance().updateAgentInstallUninstallSuccess(false, osdResourceID, agentUninstallationHashtable.get("OSD_ERROR_MESSAGE").toString());
                }
                ApiFactoryProvider.getCacheAccessAPI().removeCache(agentUninstallationCacheName);
            } else {
                jsonObj.put("UNINSTALL_AGENT_JSON_RECEIVED", false);
                long time = (System.currentTimeMillis() - uninstallStartTime) % 60000;
                // Polls between 5 and 10 seconds past each whole minute since "uninstallStartTime"
                // look for the report; all other polls just report no error.
                if (time >= 5000 && time < 10000) {
                    logger.log(Level.INFO, "Checking for Error JSON File from Agent... ");
                    final Long credentialID = Long.valueOf(request.getParameter("credentialID"));
                    final String errorFilePath = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + osdResourceID + File.separator + "Report.json";
                    boolean errorFileWritten = OSDAgentUtil.getInstance().copyErrorReport(osdResourceID, credentialID, errorFilePath);
                    logger.log(Level.INFO, "Error JSON File written : {0}", new Object[] { errorFileWritten });
                    if (errorFileWritten) {
                        final Hashtable<String, Object> errorHash = OSDAgentUtil.getInstance().getErrorHashFromFileWritten(errorFilePath);
                        Integer errorCode = Integer.valueOf(errorHash.get("OSD_ERROR_CODE").toString());
                        int taskID = Integer.parseInt(errorHash.get("OSD_TASK_ID").toString());
                        String jsonString = errorHash.get("OSD_ERROR_MESSAGE").toString();
                        // Only uninstall task 2 with a code other than 0, 1605 or 80007 is
                        // reported. Reports from other tasks, and those codes, leave
                        // "AGENT_ERROR_JSON_WRITTEN" false.
                        if (taskID == 2 && (errorCode != 0 && errorCode != 1605 && errorCode != 80007)) {
                            jsonObj.put("AGENT_ERROR_JSON_WRITTEN", true);
                            String kbUrl = OSDUtil.getInstance().getReadKBForErrorCode(errorCode);
                            jsonObj.put("AGENT_ERROR_JSON_MESSAGE", jsonString + kbUrl);
                            OSDMETrackUtil.getInstance().invokeAgentInstallationFailedMETrackListener("UNINSTALLATION_FAILED", errorCode);
                        } else {
                            jsonObj.put("AGENT_ERROR_JSON_WRITTEN", false);
                        }
                    }
                } else {
                    jsonObj.put("AGENT_ERROR_JSON_WRITTEN", false);
                }
            }
            // Added after every branch, so the client gets the tracking code whether or not a
            // result has arrived.
            jsonObj.put("trackingCode", trackingCode);
            response.addHeader("Content-Type", "application/json");
            response.getOutputStream().write(jsonObj.toString().getBytes("UTF-8"));
            response.getOutputStream().flush();
            return null;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in getting unInstall agent JSON...", ex);
            throw ex;
        }
    }

    /**
     * Method to fetch the computer details from Agent/UI
     *
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    private ActionForward getComputerDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Polled for the partition layout sent by the agent. It first resets the install-received
        // flag to false for this resource. When the partition-details flag is true, it returns
        // that resource's JSON string from the shared partition table. Otherwise it looks for an
        // AgentCommunicationError row with status 3 recorded after "startTime" and reports its
        // message with a KB link. Neither cache entry is removed here.
        try {
            String jsonStr = "";
            final Long osdResourceID = Long.valueOf(request.getParameter("resID"));
            final Long startTime = Long.valueOf(request.getParameter("startTime"));
            String agentInstallationCacheName = osdResourceID + "_" + "OSD_AGENT_INSTALLATION_CACHE";
            // Writing false clears any earlier install-received signal, so getInstallationJSON
            // will not report an old install as received.
            ApiFactoryProvider.getCacheAccessAPI().putCache(agentInstallationCacheName, false);
            String partitionDetailsCacheName = osdResourceID + "_" + "PARTITION_DETAILS_CACHE";
            Boolean isPartitionDetailsReceived = (Boolean) ApiFactoryProvider.getCacheAccessAPI().getCache(partitionDetailsCacheName);
            JSONObject jsonObj = new JSONObject();
            // Counted on every poll, so one screen visit can add several clicks.
            OSDUtil.getInstance().addOrUpdatePageClickCount("OS_DEPLOYMENT", "GET_COMPUTER_DETAILS");
            if (isPartitionDetailsReceived != null && isPartitionDetailsReceived) {
                jsonObj.put("COMPUTER_DETAILS_FROM_AGENT_STATUS", true);
                // The shared table is expected to be present whenever the flag is true; a missing
                // table throws NullPointerException, which is logged and rethrown.
                Hashtable<Long, String> partitionDetailsHashtable = (Hashtable<Long, String>) ApiFactoryProvider.getCacheAccessAPI().getCache("PARTITION_DETAILS_HASHTABLE_CACHE");
                jsonStr = partitionDetailsHashtable.get(osdResourceID);
                // A resource with no entry gives a null string. JSONObject.put with a null value
                // removes the key, so the reply then lacks "COMPUTER_DETAILS_FROM_AGENT_JSON".
                jsonObj.put("COMPUTER_DETAILS_FROM_AGENT_JSON", jsonStr);
            } else {
                jsonObj.put("COMPUTER_DETAILS_FROM_AGENT_STATUS", false);
                Criteria criteria = new Criteria(Column.getColumn("AgentCommunicationError", "OSD_RESOURCE_ID"), osdResourceID,
                        QueryConstants.EQUAL);
                criteria = criteria
                        .and(new Criteria(Column.getColumn("AgentCommunicationError", "STATUS_ID"), Integer.valueOf(3), QueryConstants.EQUAL));
                // Only errors newer than the client's start time are considered, so an old failure
                // does not end a new request.
                criteria = criteria.and(new Criteria(Column.getColumn("AgentCommunicationError", "UPDATED_TIME"), startTime, QueryConstants.GREATER_THAN));
                final DataObject errorDO = OSDUtil.getInstance().getPersistence().get("AgentCommunicationError", criteria);
                if (errorDO.isEmpty()) {
                    jsonObj.put("COMPUTER_DETAILS_FROM_AGENT_FAILED", false);
                } else {
                    // The stored error code is read as text and parsed, so it selects the KB link
                    // whatever numeric type the column returns.
                    int errorCode = Integer.parseInt(errorDO.getFirstValue("AgentCommunicationError", "ERROR_CODE").toString());
                    String kbUrl = OSDUtil.getInstance().getReadKBForErrorCode(errorCode);
                    jsonObj.put("COMPUTER_DETAILS_FROM_AGENT_FAILED", true);
                    jsonObj.put("COMPUTER_DETAILS_FROM_AGENT_REMARKS", errorDO.getFirstValue("AgentCommunicationError", "ERROR_MESSAGE") + kbUrl);
                }
            }
            response.addHeader("Content-Type", "application/json");
            response.getOutputStream().write(jsonObj.toString().getBytes("UTF-8"));
            response.getOutputStream().flush();
            return null;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getting Computer details...", e);
            throw e;
        }
    }

    /**
     * Reads the log file from logs/osDeployer/imagingLogs/<imageId>/imaging0.log under the server
     * installation path. The text is sent as-is, although the content type says JSON. A missing
     * "imageId" throws NullPointerException at toString.
     */
    private ActionForward getImagingLogs(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            final String imageID = request.getParameter("imageId").toString();
            final String logFilePath = OSDUtil.getInstance().getServerInstallationPath() + File.separator + "logs" + File.separator + "osDeployer"
                    + File.separator + "imagingLogs" + File.separator + imageID + File.separator + "imaging" + "0" + ".log";
            String logString = OSDLogUtil.getInstance().getStringFromFileWritten(logFilePath);
            response.addHeader("Content-Type", "application/json");
            response.getOutputStream().write(logString.getBytes("UTF-8"));
            response.getOutputStream().flush();
            return null;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getting imagging logs from agent...", e);
            throw e;
        }
    }

    /**
     * Replies with JSON holding the agent reachability and, under "OSD_AGENT_VERSION", a boolean
     * that is true when the installed version is below 2.6 rather than the version itself. The
     * flag stays true when no resource row matches. It is false when the stored version is "--" or
     * empty. Otherwise the version is parsed as a double: "2.5" gives true and "3.0" gives false.
     * The JSON is printed with no content type set.
     */
    private ActionForward isWebSocketConnectionReachable(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            final Long osdResourceID = Long.valueOf(request.getParameter("resID"));
            final Criteria resourceCriteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), osdResourceID, QueryConstants.EQUAL);
            final DataObject osdResourceDO = OSDUtil.getInstance().getOSDresourceDO(resourceCriteria);
            boolean isOldOsdAgentVersionInstalled = true;
            if (!osdResourceDO.isEmpty()) {
                final String osdAgentInstalledVersion = osdResourceDO.getFirstValue("OSDResource", "OSD_AGENT_VERSION").toString().trim();
                if (osdAgentInstalledVersion == null || osdAgentInstalledVersion.equalsIgnoreCase("--") || osdAgentInstalledVersion.isEmpty()) {
                    isOldOsdAgentVersionInstalled = false;
                } else {
                    // Double.valueOf throws NumberFormatException for versions with more than one
                    // dot, such as "2.6.1", and that is rethrown below.
                    isOldOsdAgentVersionInstalled = (Double.valueOf(osdAgentInstalledVersion) < 2.6);
                }
            }
            JSONObject responseJSONObject = new JSONObject();
            responseJSONObject.put("webSocketConnectionStatus", OSDAgentUtil.getInstance().isAgentReachable(osdResourceID));
            responseJSONObject.put("OSD_AGENT_VERSION", isOldOsdAgentVersionInstalled);
            response.getWriter().print(responseJSONObject);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in checking web socket connection reachability...", e);
            throw e;
        }
        return null;
    }

    /**
     * Asks DC to install the image creator on the named computer, only when the product is DC;
     * other products always get "false". Exceptions are logged and not rethrown, so execute never
     * shows "osdError" for this action. If the failure comes before printing, the body is empty.
     */
    private ActionForward checkForDCAgent(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            final String resName = request.getParameter("resName");
            final String domainName = request.getParameter("domainName");
            boolean isDCAgentAvailable = false;
            if (CustomerInfoUtil.isDC()) {
                isDCAgentAvailable = DCOSDUtil.getInstance().installImageCreator(resName, domainName);
                if (isDCAgentAvailable) {
                    logger.log(Level.INFO, "Image creator installation initiated through DC Agent.");
                } else {
                    logger.log(Level.INFO, "Image creator installation cannot be initiated through DC Agent.");
                }
            }
            response.getWriter().print(isDCAgentAvailable);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in checking for DC Agent in imageCreation machine...", ex);
        }
        return null;
    }

    /**
     * Polled while the image creator is fetched through the DC agent. A cached result for the
     * resource is relayed with its code and message and then removed, so it is reported once.
     * Until it arrives, only "DOWNLOAD_AGENT_JSON_RECEIVED" false is sent.
     */
    private ActionForward downloadImageCreatorThroughDCAgent(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            final Long osdResourceID = Long.valueOf(request.getParameter("resID"));
            final JSONObject jsonObj = new JSONObject();
            String downloadThroughDCAgentCacheName = osdResourceID + "_" + "DC_AGENT_TASK_CACHE";
            Object downloadThroughDCAgentCacheHash = ApiFactoryProvider.getCacheAccessAPI().getCache(downloadThroughDCAgentCacheName);
            logger.log(Level.INFO, "Cache : {0} : {1}", new Object[] { downloadThroughDCAgentCacheName, downloadThroughDCAgentCacheHash });
            if (downloadThroughDCAgentCacheHash != null) {
                final Hashtable<String, Object> downloadThroughDCAgentHashtable = (Hashtable<String, Object>) downloadThroughDCAgentCacheHash;
                jsonObj.put("DOWNLOAD_AGENT_JSON_RECEIVED", true);
                Integer statusCode = Integer.valueOf(downloadThroughDCAgentHashtable.get("OSD_ERROR_CODE").toString());
                jsonObj.put("OSD_ERROR_CODE", statusCode);
                jsonObj.put("OSD_ERROR_MESSAGE", downloadThroughDCAgentHashtable.get("OSD_ERROR_MESSAGE").toString());
                ApiFactoryProvider.getCacheAccessAPI().removeCache(downloadThroughDCAgentCacheName);
            } else {
                jsonObj.put("DOWNLOAD_AGENT_JSON_RECEIVED", false);
            }
            response.addHeader("Content-Type", "application/json");
            response.getOutputStream().write(jsonObj.toString().getBytes("UTF-8"));
            response.getOutputStream().flush();
            return null;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in downloading image creator through DC Agent...", e);
            throw e;
        }
    }

    /**
     * Sends the "get shrink data" request for the partitions described in the "SHRINK" JSON. It
     * writes nothing on success, and the answer is fetched later through the shrinkStatus action.
     * The writer is obtained before the try so the catch can send an error JSON to the client
     * before rethrowing. A missing "res" throws NumberFormatException before "SHRINK" is checked.
     */
    private ActionForward sendPartitionShrinkRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
        final PrintWriter out = response.getWriter();
        try {
            OSDUtil.getInstance().addOrUpdatePageClickCount("OS_DEPLOYMENT", "SHOW_SHRINK_IMAGE");
            final String imageDetails = request.getParameter("SHRINK");
            final Long resID = Long.valueOf(request.getParameter("res"));
            if (imageDetails != null && !imageDetails.isEmpty()) {
                final JSONObject shrinkDetails = new JSONObject(imageDetails);
                // The old shrink result is removed before the new request goes out. This way a
                // status poll cannot return a reply left from an earlier request.
                ApiFactoryProvider.getCacheAccessAPI().removeCache(resID + "_" + "SHRINK_PARTITION_CACHE");
                OSDImagingUtil.getInstance().sendGetShrinkDataRequest(resID, shrinkDetails);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in initiating image shrink...", ex);
            out.print(new JSONObject().put("ERROR", I18N.getMsg("osd.imaging.online.shrink.UNABLE_TO_SEND_REQUEST", new Object[0])));
            throw ex;
        }
        return null;
    }

    /**
     * Answers shrink status polls from the cache. When the request has a "type" parameter, the
     * partition-details JSON for the resource is printed, but only once the details flag is true.
     * Otherwise the cached shrink reply is printed. PrintWriter prints a missing entry as the text
     * "null". The shrink cache entry is removed after either branch, so each reply is delivered
     * once.
     */
    private ActionForward checkPartitionShrinkStatus(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            final Object osdResourceID = request.getParameter("res");
            final String shrinkCacheName = osdResourceID + "_" + "SHRINK_PARTITION_CACHE";
            if (OSDUtil.getInstance().requestContains(request.getParameterNames(), "type")) {
                final String partitionDetailsCacheName = osdResourceID + "_" + "PARTITION_DETAILS_CACHE";
                final Boolean isPartitionDetailsReceived = (Boolean) ApiFactoryProvider.getCacheAccessAPI().getCache(partitionDetailsCacheName);
                if (isPartitionDetailsReceived != null && isPartitionDetailsReceived) {
                    Hashtable<Long, String> partitionDetailsHashtable = (Hashtable<Long, String>) ApiFactoryProvider.getCacheAccessAPI()
                            .getCache("PARTITION_DETAILS_HASHTABLE_CACHE");
                    // The resource ID arrives as a string, so it is converted to Long to match the
                    // table's keys. A missing entry passes null to the JSONObject constructor,
                    // which throws; that is logged and rethrown.
                    final String jsonStr = partitionDetailsHashtable.get(Long.valueOf(osdResourceID.toString()));
                    response.getWriter().print(new JSONObject(jsonStr));
                }
            } else {
                Object shrinkResponse = ApiFactoryProvider.getCacheAccessAPI().getCache(shrinkCacheName);
                response.getWriter().print(shrinkResponse);
            }
            // Removed even in the "type" branch, which never reads it, so a pending shrink reply
            // is dropped when partition details are polled.
            ApiFactoryProvider.getCacheAccessAPI().removeCache(shrinkCacheName);
            return null;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in getting partition shrink status...", ex);
            throw ex;
        }
    }

    /**
     * Sends the shrink-and-image request for the JSON in "shrink" to the agent of "resID". An
     * absent or empty "shrink" does nothing, and "resID" is not read then. The response body is
     * always left empty.
     */
    private ActionForward sendDoShrink(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            final Object doShrink = request.getParameter("shrink");
            if (doShrink != null && !doShrink.toString().isEmpty()) {
                OSDUtil.getInstance().addOrUpdatePageClickCount("OS_DEPLOYMENT", "SHRINK_AND_START_IMAGING");
                // Malformed JSON throws from the JSONObject constructor, which is logged here and
                // rethrown.
                final JSONObject shrinkDetails = new JSONObject(doShrink.toString());
                final Long osdResourceID = Long.valueOf(request.getParameter("resID"));
                OSDImagingUtil.getInstance().sendDoShrinkRequest(osdResourceID, shrinkDetails);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in sending doShrink request...", ex);
            throw ex;
        }
        return null;
    }

    /**
     * Passes the chosen partitions, the shrink selection and the driver-collection choice to the
     * shrink page along with the share repository details. Boolean.valueOf gives false for a
     * missing "configureDriver". The partition strings are forwarded unchecked, as they were sent.
     */
    private ActionForward showShrinkPartitions(HttpServletRequest request, HttpServletResponse response, ActionMapping mapping) throws Exception {
        try {
            final String patitionsToImage = request.getParameter("partitions");
            final String patitionsToShrink = request.getParameter("shrink");
            final boolean configureDriverCollection = Boolean.valueOf(request.getParameter("configureDriver"));
            request.setAttribute("partitions", patitionsToImage);
            request.setAttribute("shrink", patitionsToShrink);
            request.setAttribute("configureDriver", configureDriverCollection);
            request.setAttribute("shareDetailsHash", OSDShareRepository.getInstance().getShareRepositoryHashUI(OSDConstants.LONG_ONE));
            return mapping.findForward("shrinkPartition");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in showing shrink partitions UI", ex);
            throw ex;
        }
    }
}
