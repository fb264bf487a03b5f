/*
 * Handles the package screens plus package add, modify and name-check requests; as a Struts
 * DispatchAction it selects the method by name from a request parameter named in the action
 * mapping. listPackages and showAddSelectPackages need OSD_Deployment_Read or OSD_Imaging_Read,
 * while showAddPackages, addPackages and modifyPackages need a Write role. Role checks run before
 * each try block, so an exception there propagates out of the method instead of reaching osdError.
 * showAddPackages and showAddSelectPackages share the persisted application-suffix counter for
 * default names, and the JSON-returning methods write to the response and return null so no
 * forward happens.
 */
package com.me.osd.webclient.action.settings;

import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.osd.server.admin.OSDPackage;
import com.me.osd.server.util.OSDHttpRepositoryUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.server.util.OSDWebClientUtil;

import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class OSDPackagesAction extends DispatchAction {

    private Logger osdLogger;

    public OSDPackagesAction() {
        this.osdLogger = Logger.getLogger("OSDLogger");
    }

    /**
     * Order: role check, license and trial messages, a redirect to the HTTP repository screen when
     * no base directory is set, then the tab parameter picks the admin view or the
     * product-specific list view.
     */
    public ActionForward listPackages(final ActionMapping actionMapping, final ActionForm actionForm, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        if (!DMUserHandler.isUserInRole(loginID, "OSD_Deployment_Read") && !DMUserHandler.isUserInRole(loginID, "OSD_Imaging_Read")) {
            request.setAttribute("setFooter", "false");
            return actionMapping.findForward("osdNotAuthorized");
        }
        final boolean isOSDProduct = CustomerInfoUtil.isOSDProduct();
        try {
            OSDWebClientUtil.getInstance().showFeatureRequestMsgBox(request, CustomerInfoUtil.getInstance().getCustomerId());
            request.getSession().setAttribute("selectedTab", "OSDeployer");
            request.getSession().setAttribute("selectedTreeElem", "Packages");
            // Read before the license checks but exposed to the page only if no redirect happens.
            final String httpRepoEditInProgress = OSDUtil.getInstance().getOSDParameter("http_repo_edit_in_progress");
            final Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            OSDUtil.getInstance().licenseCheck(request, customerId);
            OSDUtil.getInstance().trialLicenseMsg(request, customerId);
            // Packages need an HTTP repository; send the user to set one up first
            if ("".equals(OSDHttpRepositoryUtil.getInstance().getOSDHttpBaseDir())) {
                response.sendRedirect("/httpRepository.do?actionToCall=showHTTPRepository");
                // The response is already redirected, so no forward may follow.
                return null;
            }
            request.setAttribute("httpRepoEditInProgress", httpRepoEditInProgress);
        }
        catch (Exception ex) {
            // Only failures in the setup block reach osdError; the tab handling below runs outside
            // the try.
            this.osdLogger.log(Level.WARNING, "Exception while showing OSDPackages tab");
            return actionMapping.findForward("osdError");
        }
        final String tabComponent = request.getParameter("tab");
        // tab=admin in any case switches the session tab to Admin and uses the admin layout,
        // skipping the module and selectedTab request attributes.
        if (tabComponent != null && tabComponent.equalsIgnoreCase("admin")) {
            request.getSession().setAttribute("selectedTab", "Admin");
            request.setAttribute("tab", "admin");
            return actionMapping.findForward("AdminOSDPackages");
        }
        request.setAttribute("module", "OSDImages");
        request.setAttribute("selectedTab", isOSDProduct ? "OSDImages" : "OSDeployer");
        return actionMapping.findForward(isOSDProduct ? "osdListPackages" : "dcOSDListPackages");
    }

    /**
     * Branch order matters: the page click is counted for every authorised call, then isPopup=true
     * wins over tab=admin, and only the plain page generates a default application name.
     */
    public ActionForward showAddPackages(final ActionMapping actionMapping, final ActionForm actionForm, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        if (!DMUserHandler.isUserInRole(loginID, "OSD_Deployment_Write") && !DMUserHandler.isUserInRole(loginID, "OSD_Imaging_Write")) {
            request.setAttribute("setFooter", "false");
            return actionMapping.findForward("osdNotAuthorized");
        }
        OSDUtil.getInstance().addOrUpdatePageClickCount("OS_DEPLOYMENT", "CREATE_PACKAGES");
        final boolean isOSDProduct = CustomerInfoUtil.isOSDProduct();
        try {
            request.getSession().setAttribute("selectedTreeElem", "Packages");
            request.setAttribute("isModified", false);
            final String tabComponent = request.getParameter("tab");
            // Boolean.valueOf is true only for "true" in any case, so any other isPopup value
            // falls through to the tab check.
            if (request.getParameter("isPopup") != null && Boolean.valueOf(request.getParameter("isPopup"))) {
                return actionMapping.findForward("showAddPackagesInPopup");
            }
            if (tabComponent != null && tabComponent.equalsIgnoreCase("admin")) {
                request.getSession().setAttribute("selectedTab", "Admin");
                request.setAttribute("tab", "admin");
                return actionMapping.findForward("OSDShowAddpackages");
            }
            // Example: a stored application-suffix of "7" labels the new package Application7 and
            // stores "8"; with nothing stored it gives Application0 and stores "1". A non-integer
            // stored value throws inside the try and forwards to osdError.
            String applicationNameSuffix = OSDUtil.getInstance().getOSDParameter("application-suffix");
            if (applicationNameSuffix == null) {
                applicationNameSuffix = "0";
            }
            request.setAttribute("LABEL", "Application" + applicationNameSuffix);
            OSDUtil.getInstance().updateOSDParameter("application-suffix", Integer.toString(Integer.parseInt(applicationNameSuffix) + 1));
        }
        catch (Exception ex) {
            this.osdLogger.log(Level.WARNING, "Exception while showing OSDPackages tab");
            return actionMapping.findForward("osdError");
        }
        // Reached only when neither the popup nor the admin branch returned early.
        request.setAttribute("module", "OSDImages");
        request.setAttribute("selectedTab", isOSDProduct ? "OSDImages" : "OSDeployer");
        return actionMapping.findForward(isOSDProduct ? "showAddPackages" : "dcOSDshowAddPackages");
    }

    public ActionForward showAddSelectPackages(final ActionMapping actionMapping, final ActionForm actionForm, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        if (!DMUserHandler.isUserInRole(loginID, "OSD_Deployment_Read") && !DMUserHandler.isUserInRole(loginID, "OSD_Imaging_Read")) {
            request.setAttribute("setFooter", "false");
            return actionMapping.findForward("osdNotAuthorized");
        }
        try {
            request.getSession().setAttribute("selectedTab", "OSDeployer");
            request.getSession().setAttribute("selectedTreeElem", "Packages");
            request.setAttribute("isModified", false);
            // The whole package map is handed to the popup as packagesList.
            final Hashtable<Long, String> packagesHash = OSDPackage.getInstance().fetchAllOSDPackagesUI();
            request.setAttribute("packagesList", packagesHash);
            // A default label is generated only when the map is empty, using and advancing the
            // same counter as showAddPackages.
            if (packagesHash.isEmpty()) {
                String applicationNameSuffix = OSDUtil.getInstance().getOSDParameter("application-suffix");
                if (applicationNameSuffix == null) {
                    applicationNameSuffix = "0";
                }
                request.setAttribute("LABEL", "Application" + applicationNameSuffix);
                OSDUtil.getInstance().updateOSDParameter("application-suffix", Integer.toString(Integer.parseInt(applicationNameSuffix) + 1));
            }
        }
        catch (Exception ex) {
            this.osdLogger.log(Level.WARNING, "Exception while showing OSDPackages tab");
            return actionMapping.findForward("osdError");
        }
        // Both the empty and non-empty cases use the popup view.
        return actionMapping.findForward("showAddPackagesInPopup");
    }

    public ActionForward addPackages(final ActionMapping actionMapping, final ActionForm actionForm, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        if (!DMUserHandler.isUserInRole(loginID, "OSD_Deployment_Write") && !DMUserHandler.isUserInRole(loginID, "OSD_Imaging_Write")) {
            request.setAttribute("setFooter", "false");
            return actionMapping.findForward("osdNotAuthorized");
        }
        try {
            request.getSession().setAttribute("selectedTab", "OSDeployer");
            request.getSession().setAttribute("selectedTreeElem", "Packages");
            // addPackageToRepository is given the whole request and returns a JSON status that is
            // written directly; returning null ends Struts handling without a forward.
            final JSONObject status = OSDPackage.getInstance().addPackageToRepository(request);
            final PrintWriter out = response.getWriter();
            out.print(status);
            return null;
        }
        catch (Exception ex) {
            this.osdLogger.log(Level.WARNING, "Exception while showing OSDPackages tab");
            return actionMapping.findForward("osdError");
        }
    }

    public ActionForward modifyPackages(final ActionMapping actionMapping, final ActionForm actionForm, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        if (!DMUserHandler.isUserInRole(loginID, "OSD_Deployment_Write") && !DMUserHandler.isUserInRole(loginID, "OSD_Imaging_Write")) {
            request.setAttribute("setFooter", "false");
            return actionMapping.findForward("osdNotAuthorized");
        }
        try {
            request.getSession().setAttribute("selectedTab", "OSDeployer");
            request.getSession().setAttribute("selectedTreeElem", "Packages");
            // Same pattern as addPackages with updatePackageToRepository; this path logs at SEVERE
            // with the stack trace.
            final JSONObject status = OSDPackage.getInstance().updatePackageToRepository(request);
            final PrintWriter out = response.getWriter();
            out.print(status);
            return null;
        }
        catch (Exception ex) {
            this.osdLogger.log(Level.SEVERE, "Exception while showing OSDPackages tab", ex);
            return actionMapping.findForward("osdError");
        }
    }

    /**
     * Writes true when OSDPackage.checkPackName returns a non-null result for the name and false
     * otherwise, so the caller gets a bare boolean text body.
     */
    public ActionForward checkPackName(final ActionMapping actionMapping, final ActionForm actionForm, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        try {
            final String packageName = request.getParameter("packageName");
            // The lookup is made with customer ID 1 for every request.
            final Long customerId = 1L;
            final PrintWriter out = response.getWriter();
            if (OSDPackage.getInstance().checkPackName(packageName, customerId) != null) {
                out.print(true);
            }
            else {
                out.print(false);
            }
            return null;
        }
        catch (Exception ex) {
            this.osdLogger.log(Level.SEVERE, "Exception while showing OSDPackages tab", ex);
            return actionMapping.findForward("osdError");
        }
    }

}
