/*
 * Handles package actions for the OSD images area, choosing one of three handlers from the
 * "actionToCall" request parameter. Before dispatching, execute sets the tab, module and
 * tree-selection attributes that the rendered pages read. The delete-alert and delete handlers
 * write plain text or JSON straight to the response and return null, so Struts does not forward.
 * The modify handler fills request attributes and forwards to the add-packages page. Each handler
 * logs and rethrows its exception, and execute turns any exception, or an unknown action, into the
 * "osdError" forward.
 */
package com.me.osd.webclient.action.settings;

import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.osd.server.admin.OSDPackage;
import com.me.osd.server.util.JSONParser;

import java.util.ArrayList;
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

public class PackageProcessAction extends Action
{
    /**
     * Writes to the shared "OSDLogger" logger rather than a class-named logger.
     */
    private Logger osdLogger = Logger.getLogger("OSDLogger");
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        ActionForward forward;
        try
        {
            String actionToCall = request.getParameter("actionToCall");
            osdLogger.log(Level.INFO, "{0}::execute -> ActionToCall: {1}", new Object[]
            {
                "PackageProcessAction", actionToCall
            });
            Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            boolean isOSDProduct = CustomerInfoUtil.isOSDProduct();
            request.setAttribute("selectedTab", isOSDProduct ? "OSDImages" : "OSDeployer");
            request.setAttribute("module", "OSDImages");
            // Stored in the session, not the request, so the Packages tree node stays selected on
            // later requests.
            request.getSession().setAttribute("selectedTreeElem", "Packages");
            // A missing "actionToCall" parameter makes this switch on a null String throw
            // NullPointerException, which the catch below turns into the "osdError" forward.
            switch (actionToCall)
            {
                case "isDeleteAlertEnabled":
                    return getPackageDeleteEnabledStatus(request,response);

                case "deletePackage":
                    return deletePackage(request, response);

                case "modifyPackage":
                    return modifyPackage(request, response, loginID, mapping, isOSDProduct);

                default:
                    forward = mapping.findForward("osdError");
                    break;
            }

            return forward;
        }
        catch (Exception ex)
        {
            osdLogger.log(Level.WARNING, "Exception in PackageProcessAction execute method...", ex);
            forward = mapping.findForward("osdError");
        }
        return forward;
    }
    
    /**
     * Prints "true" unless the cache holds Boolean false, so an absent entry (null) counts as
     * enabled. The entry becomes false only through deletePackage when the user ticks the
     * checkbox.
     */
    private ActionForward getPackageDeleteEnabledStatus(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            Boolean isDeleteAlertEnabled = (Boolean) ApiFactoryProvider.getCacheAccessAPI().getCache("SOFTWARE_PACKAGE_ALERT_CACHE");
            if(isDeleteAlertEnabled == null){
                response.getWriter().print(true);
            } else if(isDeleteAlertEnabled) {
                response.getWriter().print(true);
            } else {
                response.getWriter().print(false);
            }
            response.getWriter().close();
            return null;
        } catch(Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting package's delete enabled status...", ex);
            throw ex;
        }
    }

    /**
     * Any value other than "true" (case-insensitive) for "checkBoxSelected", including a missing
     * parameter, leaves the alert setting unchanged. A ticked box stores false in the alert cache
     * before the delete runs, so later "isDeleteAlertEnabled" calls print false.
     */
    private ActionForward deletePackage(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            String packageId = request.getParameter("packageId");
            Boolean alertCheckBox = Boolean.parseBoolean(request.getParameter("checkBoxSelected"));
            if (alertCheckBox) {
                ApiFactoryProvider.getCacheAccessAPI().putCache("SOFTWARE_PACKAGE_ALERT_CACHE", false);
            }
            JSONObject status = OSDPackage.getInstance().deletePackage(packageId,SYMClientUtil.getCurrentlyLoggedInUserName(request));
            response.getWriter().print(status);
            return null;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in deleting package...", ex);
            throw ex;
        }
    }

    /**
     * Needs either the deployment-write or imaging-write role. The page is reused in edit mode:
     * "isModified" plus the package fields let it show the existing package instead of a blank
     * form.
     */
    private ActionForward modifyPackage(HttpServletRequest request, HttpServletResponse response, long loginID, ActionMapping mapping, boolean isOSDProduct) throws Exception {
        try {
            if(DMUserHandler.isUserInRole(loginID, "OSD_Deployment_Write") || DMUserHandler.isUserInRole(loginID, "OSD_Imaging_Write")){
                 String packageId = request.getParameter("packageId");
                 osdLogger.log(Level.INFO, "modify package request recieve for "+packageId);
                 // A missing or non-numeric "packageId" throws NumberFormatException, which is
                 // logged, rethrown and mapped to "osdError" by execute.
                 JSONObject packageProperties = OSDPackage.getInstance().fetchModifyOSDPackage(Long.parseLong(packageId));
                 Hashtable pckgProperties = new Hashtable<>();
                 pckgProperties = JSONParser.getInstance().parseJson(packageProperties, pckgProperties);
                 request.setAttribute("packageName", packageProperties.get("packageName"));
                 request.setAttribute("packageId", packageId);
                 request.setAttribute("installCommands", packageProperties.get("installCommands"));
                 request.setAttribute("packageType", packageProperties.get("packageType"));
                 // Turns the JSON array text into plain names by stripping the outer brackets and
                 // quotes and splitting on the quote-comma-quote separator. For example,
                 // ["a.iso","b.wim"] becomes a.iso","b.wim, which splits into a.iso and b.wim.
                 String[] files = packageProperties.get("uploadedFiles").toString().replaceAll("\\[\"","").replaceAll("\"\\]","").split("\",\"");
                 request.setAttribute("uploadedFiles", (new ArrayList<>(Arrays.asList(files))));
                 request.setAttribute("isModified", true); 
                 String tabComponent = request.getParameter("tab");
                 // When opened from the admin tab, the selected tab is set in the session and a
                 // separate forward is used.
                 if(tabComponent != null && tabComponent.equalsIgnoreCase("admin")){
                     request.getSession().setAttribute("selectedTab","Admin");
                     request.setAttribute("tab", "admin");
                     return mapping.findForward("OSDShowAddpackages");
                 }
                 return mapping.findForward(isOSDProduct ? "showAddPackages" : "dcOSDshowAddPackages");
            }
            else
            {
                // Hides the footer on the not-authorized page.
                request.setAttribute("setFooter","false"); 
                return mapping.findForward("osdNotAuthorized");
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in updating package...", e);
            throw e;
        }
    }
}
