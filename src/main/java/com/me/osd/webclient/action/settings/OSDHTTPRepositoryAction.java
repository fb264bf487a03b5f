/*
 * Serves the HTTP repository screens and actions, choosing a branch from actionToCall after the
 * license check and trial message have been applied for the current customer. Each branch checks
 * roles first: viewing needs OSD_Deployment_Read or OSD_Imaging_Read, while creating, restarting
 * the service and opening save settings need OSD_Deployment_Write or OSD_Imaging_Write. The
 * persisted http_repo_edit_in_progress parameter links the branches: while it is set, the view
 * redirects to save settings, and a non-zero create status deletes it. A null return tells Struts
 * that no forward follows.
 */
package com.me.osd.webclient.action.settings;

import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.osd.server.admin.OSDHttpRepository;
import com.me.osd.server.util.OSDHttpRepositoryUtil;
import com.me.osd.server.util.OSDUtil;

import java.io.File;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class OSDHTTPRepositoryAction extends Action {

    private Logger osdLogger;

    public OSDHTTPRepositoryAction() {
        this.osdLogger = Logger.getLogger("OSDLogger");
    }

    public ActionForward execute(final ActionMapping actionMapping, final ActionForm actionForm, HttpServletRequest request, final HttpServletResponse response) throws Exception {
        try {
            final String actionToCall = request.getParameter("actionToCall");
            final Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            final boolean isOSDProduct = CustomerInfoUtil.isOSDProduct();
            request.setAttribute("selectedTab", "OSDeployer");
            request.setAttribute("selectedTreeElem", "HTTPRepository");
            this.osdLogger.log(Level.INFO, "{0}::execute -> ActionToCall: {1}", new Object[] { "OSDHTTPRepositoryAction", actionToCall });
            // Without an action nothing is rendered, and the license check below is skipped too.
            if (actionToCall == null) {
                return null;
            }
            final Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            OSDUtil.getInstance().licenseCheck(request, customerId);
            OSDUtil.getInstance().trialLicenseMsg(request, customerId);
            if (actionToCall.equalsIgnoreCase("showHTTPRepository")) {
                // Either role is enough; only a user lacking both is sent to osdNotAuthorized.
                if (!DMUserHandler.isUserInRole(loginId, "OSD_Deployment_Read") && !DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Read")) {
                    request.setAttribute("setFooter", "false");
                    return actionMapping.findForward("osdNotAuthorized");
                }
                // getCanonicalPath resolves relative parts and "." or ".." segments so the page
                // shows an absolute location; it can throw IOException, which ends in osdError.
                final String osdHttpBaseDirectory = new File(OSDHttpRepositoryUtil.getInstance().getOSDHttpBaseDir()).getCanonicalPath();
                request.setAttribute("Current_location", osdHttpBaseDirectory);
                final String httpRepoEditInProgress = OSDUtil.getInstance().getOSDParameter("http_repo_edit_in_progress");
                // An unfinished repository change is resumed on the save-settings page
                if (httpRepoEditInProgress != null) {
                    // The redirect is sent before any forward, and returning null keeps Struts
                    // from writing a second response.
                    response.sendRedirect("/httpRepository.do?actionToCall=showHttpSaveSettings");
                    return null;
                }
                request.setAttribute("httpRepoEditInProgress", httpRepoEditInProgress);
                request.setAttribute("module", "OSDImages");
                request.setAttribute("selectedTab", isOSDProduct ? "OSDImages" : "OSDeployer");
                // OSD product installs and the other product variant use different views and tab
                // names.
                return actionMapping.findForward(isOSDProduct ? "osdHTTPRepository" : "dcOSDHTTPRepository");
            }
            else if (actionToCall.equalsIgnoreCase("createHTTPRepo")) {
                if (!DMUserHandler.isUserInRole(loginId, "OSD_Deployment_Write") && !DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Write")) {
                    request.setAttribute("setFooter", "false");
                    return actionMapping.findForward("osdNotAuthorized");
                }
                // The JSON status is printed straight to the response, and a forward is still
                // returned afterwards.
                final JSONObject status = OSDHttpRepository.getInstance().checkAndSaveHTTPStore(request);
                final PrintWriter output = response.getWriter();
                output.print(status);
                // status.get throws when the key is missing and parseInt throws when the value is
                // not an integer, both ending in osdError; any value other than 0 deletes the
                // edit-in-progress parameter.
                if (Integer.parseInt(status.get("status").toString()) != 0) {
                    OSDUtil.getInstance().deleteOSDParameter("http_repo_edit_in_progress");
                }
                return actionMapping.findForward("createHTTPRepository");
            }
            else {
                // Any action other than the four handled names falls through and returns null
                // without writing anything.
                if (!actionToCall.equalsIgnoreCase("showHttpSaveSettings")) {
                    if (actionToCall.equalsIgnoreCase("restartOsdService")) {
                        if (!DMUserHandler.isUserInRole(loginId, "OSD_Deployment_Write") && !DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Write")) {
                            request.setAttribute("setFooter", "false");
                            return actionMapping.findForward("osdNotAuthorized");
                        }
                        this.osdLogger.log(Level.INFO, "going to re-start osd service");
                        // The service restart needs a Write role and leaves the response body
                        // empty.
                        OSDUtil.getInstance().triggerServiceRestart();
                    }
                    return null;
                }
                if (!DMUserHandler.isUserInRole(loginId, "OSD_Deployment_Write") && !DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Write")) {
                    request.setAttribute("setFooter", "false");
                    return actionMapping.findForward("osdNotAuthorized");
                }
                // setHTTPSettings returns a request object, and the remaining attributes are set
                // on that returned object rather than the original.
                request = OSDHttpRepository.getInstance().setHTTPSettings(request);
                request.setAttribute("module", "OSDImages");
                request.setAttribute("selectedTab", isOSDProduct ? "OSDImages" : "OSDeployer");
                return actionMapping.findForward(isOSDProduct ? "osdHTTPRepository" : "dcOSDHTTPRepository");
            }
        }
        catch (Exception ex) {
            this.osdLogger.log(Level.WARNING, "Exception while showing HTTPRepository tab");
            return actionMapping.findForward("osdError");
        }
    }

}
