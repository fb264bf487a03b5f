/*
 * Serves the MAC-based computer settings pages of OS deployment. It reads "actionToCall", checks
 * the current user's roles, and sends the request to a private helper. Each helper either fills
 * request attributes for a view forward or writes a reply straight to the response. Read-role
 * actions (user accounts, settings list) are tried first; any other value falls through to the
 * write-role actions (add, remove, CSV upload, bulk user assignment). Most helpers catch and log
 * their own failures. An exception that reaches execute ends at the "osdError" forward.
 */
package com.me.osd.webclient.action.settings;

import au.com.bytecode.opencsv.CSVReader;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.admin.DomainHandler;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.onpremise.webclient.file.UploadedFile;
import com.me.osd.server.admin.MacDeploymentSettings;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.server.util.OSDWebClientUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class CompSettingsAction extends Action {

    private Logger osdLogger = Logger.getLogger("OSDLogger");

    @Override
    public ActionForward execute(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) {
        try {
            // A missing actionToCall makes trim throw a NullPointerException, which the catch
            // below logs before forwarding to "osdError".
            String actionToCall = request.getParameter("actionToCall").trim();
            OSDWebClientUtil.getInstance().setNavigation("OSDeployer", "OSDMACSettings", request);
            Long userId = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
            final boolean isOSDProduct = CustomerInfoUtil.isOSDProduct();
            request.setAttribute("selectedTreeElem", "OSDMACSettings");
            // This block returns only for its two cases; for any other value a read-role user
            // still falls through to the write-role check.
            if (DMUserHandler.isUserInRole(userId, "OSD_Deployment_Read")) {
                switch (actionToCall) {

                    case "showUserAccounts":
                        showUserAccounts(request, response);
                        return mapping.findForward("userAccountsView");
                    
                    case "showMacSettings":
                        // The flag is true when the MACToComputerSettings table has no rows, and
                        // it reaches the view as "showMACSettings" in the empty-state table.
                        final boolean isMachineSettingsAdded = OSDUtil.getInstance().getPersistence().get("MACToComputerSettings", (Criteria)null).isEmpty();
                        Hashtable machineSettingsEmptyStateProperties = new Hashtable();
                        machineSettingsEmptyStateProperties.put("showMACSettings", isMachineSettingsAdded);
                        request.setAttribute("emptyState", machineSettingsEmptyStateProperties);
                        request.setAttribute("selectedTab", isOSDProduct ? "OSDImages" : "OSDeployer");
                        request.setAttribute("module", "OSDImages");
                        return mapping.findForward(isOSDProduct ? "showMacSettings" : "dcOSDshowMacSettings");
                }
            }
            // A user without either write role lands on "osdNotAuthorized" for every action not
            // already served above. A write-role user whose action matches no case falls out of
            // the switch to the "osdError" forward.
            if (DMUserHandler.isUserInRole(userId, "OSD_Deployment_Write") || DMUserHandler.isUserInRole(userId, "OSD_Imaging_Write")) {
                switch (actionToCall) {

                    // The single and bulk remove cases differ only in the flag, which picks the
                    // "macSettingsId" or the comma-separated "macSettingsIds" parameter; both then
                    // show the add-computer page again.
                    case "removeMACSetting":
                        removeMACSettings(request, false);
                        request.setAttribute("selectedTab", isOSDProduct ? "OSDImages" : "OSDeployer");
                        request.setAttribute("module", "OSDImages");
                        return mapping.findForward(isOSDProduct ? "showAddComputer" : "dcOSDshowAddComputer");
                    case "removeMACSettings":
                        removeMACSettings(request, true);
                        request.setAttribute("selectedTab", isOSDProduct ? "OSDImages" : "OSDeployer");
                        request.setAttribute("module", "OSDImages");
                        return mapping.findForward(isOSDProduct ? "showAddComputer" : "dcOSDshowAddComputer");

                    case "showAddComputer":
                        showAddComputer(request);
                        request.setAttribute("selectedTab", isOSDProduct ? "OSDImages" : "OSDeployer");
                        request.setAttribute("module", "OSDImages");
                        return mapping.findForward(isOSDProduct ? "showAddComputer" : "dcOSDshowAddComputer");
                    case "getExistingUser":
                        request.setAttribute("UsersList", OSDDeploymentUtil.getInstance().getDeploymentUsersDOProps());
                        return mapping.findForward("exitingList");
                    case "uploadMACNames":
                        uploadMACFromFile(request, response);
                        // Returning null tells Struts that the helper has already written the JSON
                        // reply, so no view is rendered.
                        return null;
                    case "addMacSetting":
                        MacDeploymentSettings.getInstance().addMACSettings(request);
                        // "true" is printed only after addMACSettings returns; if it throws, the
                        // outer catch forwards to "osdError" instead.
                        response.getWriter().print("true");
                        return null;
                    case "showUsers":
                        showUsers(request);
                        return mapping.findForward("macSettingsUsers");

                    case "bulkAdd":
                        addMacSettingUsers(request);
                        return mapping.findForward("macSettingsUsers");

                }
            }
            else {
                request.setAttribute("setFooter", "false");
                return mapping.findForward("osdNotAuthorized");
            }
        }
        catch (Exception e) {
            // Only the exception's string form is logged, at INFO level and without a stack trace.
            osdLogger.log(Level.INFO, "Exception in CompSettingsAction : "+e);
        }
        return mapping.findForward("osdError");
    }

    private void showAddComputer(final HttpServletRequest request) {
        try {
            OSDUtil.getInstance().addOrUpdatePageClickCount("OS_DEPLOYMENT", "ADD_COMPUTER_SETTINGS");
            request.setAttribute("domainList", OSDUtil.getInstance().getManagedDomainDOProps());
            request.setAttribute("UsersList", OSDDeploymentUtil.getInstance().getDeploymentUsersDOProps());
        }
        catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in showing add computer", ex);
        }
    }

    /**
     * A missing or non-numeric "macSettingId" throws NumberFormatException. The exception is
     * rethrown after logging so that execute ends at the "osdError" forward instead of the
     * user-accounts view.
     */
    private void showUserAccounts(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        try {
            final String domainName = request.getParameter("domainName");
            final Long macSettingsId = Long.parseLong(request.getParameter("macSettingId"));
            ArrayList<Hashtable< String, String>> localUsersList = MacDeploymentSettings.getInstance().localUsersList(macSettingsId);
            ArrayList<Hashtable< String, String>> domainUsersList = MacDeploymentSettings.getInstance().domainUsersList(macSettingsId);
            request.setAttribute("domainUsersList", domainUsersList);
            request.setAttribute("localUsersList", localUsersList);
            request.setAttribute("domainName", domainName);
        }
        catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in showing user account details", ex);
            throw ex;
        }
    }

    /**
     * Failures are logged and swallowed, so the caller still shows the add-computer page. In bulk
     * mode, a bad id stops the loop, and ids removed before it are not restored here.
     */
    private void removeMACSettings(final HttpServletRequest request, boolean isbulkRemove) {
        try {
            if (!isbulkRemove) {
                final String macSettingsId = request.getParameter("macSettingsId");
                MacDeploymentSettings.getInstance().removeMacSettings(Long.parseLong(macSettingsId));
            }
            else {
                final String[] macSettingsIds = request.getParameter("macSettingsIds").split(",");
                for (String macSettingsId : macSettingsIds) {
                    // Empty entries are skipped; for example "3,,7" splits into "3", "" and "7",
                    // and only settings 3 and 7 are removed.
                    if (!macSettingsId.equals("")) {
                        MacDeploymentSettings.getInstance().removeMacSettings(Long.parseLong(macSettingsId));
                    }

                }
            }
        }
        catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in removing MAC Settings", ex);
        }
    }

    /**
     * Reads the first uploaded multipart file as CSV, hands all rows to validateMacImport, and
     * replies with a JSON object holding a single "statusMessage". On success that is the
     * localized success text; on any failure it is the exception's message.
     */
    private void uploadMACFromFile(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        InputStreamReader is = null;
        BufferedReader br = null;
        String message = null;
        JSONObject responseJSON = new JSONObject();
        String actionToCall = request.getParameter("actionToCall");
        try {
            final ArrayList multiPartData = (ArrayList) request.getAttribute("MULTIPART_FORM_REQUEST");
            UploadedFile myFile = (UploadedFile) multiPartData.get(0);
            File csvTargetFile = myFile.getUploadedFile();
            is = new InputStreamReader(new FileInputStream(csvTargetFile.getAbsoluteFile()));
            br = new BufferedReader(is);
            final CSVReader csvReader = new CSVReader(br);
            List listOfValues = csvReader.readAll();
            // The success text is set before validation, but it is reported only if
            // validateMacImport returns normally; otherwise the catch replaces it with the error
            // message.
            message = I18N.getMsg("osd.mac.SUCCESSFULLY_ADDED_SETTINGS", new Object[0]);
            MacDeploymentSettings.getInstance().validateMacImport(listOfValues);
            responseJSON.put("statusMessage", message);
        }
        catch (Exception e) {
            message = e.getMessage();
            responseJSON.put("statusMessage", message);
        }
        finally {
            try {
                // The reply is written and the readers closed only when actionToCall is neither of
                // these values. execute calls this method only for "uploadMACNames", so both steps
                // happen there.
                if (!actionToCall.equalsIgnoreCase("getExistingUser") && !actionToCall.equalsIgnoreCase("showUsers")) {
                    response.getWriter().print(responseJSON.toString());
                    if (is != null) {
                        is.close();
                    }
                    if (br != null) {
                        br.close();
                    }
                }
            }
            catch (IOException ex) {
                osdLogger.log(Level.SEVERE, "Exception occured while closing connection...", ex);

            }
        }
    }

    /**
     * The incoming "macSettingsIds" are echoed back to the view so that its bulk-add form can post
     * them again with the chosen domain and users.
     */
    private void showUsers(final HttpServletRequest request) {
        try {
            final String macSettingIds = request.getParameter("macSettingsIds");
            request.setAttribute("macSettingsIds", macSettingIds);
            request.setAttribute("domainList", OSDUtil.getInstance().getManagedDomainDOProps());
            request.setAttribute("UsersList", OSDDeploymentUtil.getInstance().getDeploymentUsersDOProps());
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in showing users", e);
        }
    }

    /**
     * For each id in the comma-separated "macSettingsIds", this sets the target domain when the
     * selected domain's NAME is not blank. When "usersAdded" is not blank, it also replaces that
     * setting's user mappings. For example, ids "5,-1" update only setting 5. A non-numeric id or
     * domain selection throws and is logged, and ids already processed keep their changes.
     */
    private void addMacSettingUsers(final HttpServletRequest request) {
        try {
            final String[] macSettingIds = request.getParameter("macSettingsIds").split(",");
            final Long domainSelectId = Long.parseLong(request.getParameter("domainSelect"));
            final String usersAdded = request.getParameter("usersAdded");
            final String domainName = DomainHandler.getInstance().getDomainInfo(domainSelectId).getProperty("NAME");
            for (int i = 0; i < macSettingIds.length; i++) {
                final Long macSettingId = Long.parseLong(macSettingIds[i]);
                // The Long is unboxed here, so this is a value comparison; -1 entries are skipped.
                if (macSettingId != -1L) {
                    if (!domainName.trim().isEmpty()) {
                        MacDeploymentSettings.getInstance().addMACSettingsTargetDomain(domainName, macSettingId);
                    }
                    if (!usersAdded.trim().isEmpty()) {
                        Criteria macSettingCriteria = new Criteria(Column.getColumn("MacToDomainUserMapping", "MAC_SETTINGS_ID"), macSettingId, QueryConstants.EQUAL);
                        // Both the domain-user and the local-user mappings for this setting are
                        // deleted before the new users are added, so the list is replaced rather
                        // than appended to.
                        OSDUtil.getInstance().getPersistence().delete(macSettingCriteria);
                        macSettingCriteria = new Criteria(Column.getColumn("MacToUserMapping", "MAC_SETTINGS_ID"), macSettingId, QueryConstants.EQUAL);
                        OSDUtil.getInstance().getPersistence().delete(macSettingCriteria);
                        MacDeploymentSettings.getInstance().addMacSettingUsers(usersAdded, macSettingId, domainSelectId);
                    }
                }
            }
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in adding MAC Settings", e);
        }
    }
}
