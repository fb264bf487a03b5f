/*
 * Serves the driver library screens and their AJAX calls, choosing a branch by the
 * case-insensitive value of the actionToCall request parameter. Page branches put attributes on
 * the request and return a Struts forward by name; data branches print plain text or JSON straight
 * to the response writer and return null, so no view is rendered. Any exception that leaves a
 * branch is logged and turned into the osdError forward. A separate helper hides or shows the
 * driver library notice by whether a share is configured; execute never calls it.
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
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.osd.server.admin.OSDDriverLibrary;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.server.util.OSDWebClientUtil;

import java.io.PrintWriter;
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

public class DriverLibraryAction extends Action {

    private java.util.logging.Logger osdlogger = Logger.getLogger("OSDLogger");

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            String actionToCall = request.getParameter("actionToCall");
            // Resolved before the dispatch, though only the showLibrary branch uses it for role
            // checks.
            Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            boolean isOSDProduct = CustomerInfoUtil.isOSDProduct();
            // Set on every request, matched or not; showLibrary and showOldLibrary overwrite
            // selectedTab further down.
            request.setAttribute("selectedTab", "OSDeployer");
            request.setAttribute("selectedTreeElem", "DriverLibrary");
            osdlogger.log(Level.INFO, "{0}::execute -> ActionToCall: {1}", new Object[]{DriverLibraryAction.class.getSimpleName(), actionToCall});

            // Each branch tests actionToCall for null itself; a null or unknown value skips every
            // branch and reaches the final return null, leaving an empty response.
            if (actionToCall != null && actionToCall.equalsIgnoreCase("showLibrary")) {
                // Either read role is enough; without both, the user gets the osdNotAuthorized
                // page with the footer hidden.
                if (DMUserHandler.isUserInRole(loginId, "OSD_Deployment_Read") || DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Read")) {
                    Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
                    OSDWebClientUtil.getInstance().showFeatureRequestMsgBox(request, CustomerInfoUtil.getInstance().getCustomerId());
                    request.setAttribute("innerTabComponent", "automateDrivers");
                    OSDUtil.getInstance().enableDisableAddRepositoryMsg(request, customerID);
                    Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
                    OSDUtil.getInstance().licenseCheck(request, customerId);
                    OSDUtil.getInstance().trialLicenseMsg(request, customerId);
                    request.setAttribute("module", "OSDDrivers");
                    // In the standalone OSD product the tab is OSDDrivers, otherwise it stays
                    // OSDeployer; the forward name on the next line follows the same flag.
                    request.setAttribute("selectedTab" ,isOSDProduct ? "OSDDrivers" : "OSDeployer");
                    return mapping.findForward(isOSDProduct ? "showLibrary" : "dcOSDshowLibrary");
                } else {
                    request.setAttribute("setFooter", "false");
                    return mapping.findForward("osdNotAuthorized");
                }
            } else if (actionToCall != null && actionToCall.equalsIgnoreCase("showLibrarySettings")) {
                // Passed to the view unchanged, and null when the parameter is absent.
                request.setAttribute("hideShareValue", request.getParameter("hideShareValue"));
                request.setAttribute("sharePathList", OSDShareRepository.getInstance().getShareRepositoryHashUI(OSDConstants.LONG_ONE));
                return mapping.findForward("showLibrarySettings");
            } else if (actionToCall != null && actionToCall.equalsIgnoreCase("showLibraryDeleteAlert")) {
                request.setAttribute("libraryID", request.getParameter("libraryID"));
                // Long.valueOf throws on a missing or non-numeric libraryID, which the outer catch
                // turns into the osdError page instead of the alert.
                request.setAttribute("sharePathList", OSDDriverLibrary.getInstance().getDriverLibraryHashUI(Long.valueOf(request.getParameter("libraryID"))));
                return mapping.findForward("showLibraryDeleteAlert");
            } else if (actionToCall != null && actionToCall.equalsIgnoreCase("showLibrarySelectAlert")) {
                request.setAttribute("libraryID", request.getParameter("libraryID"));

                return mapping.findForward("showLibrarySelectAlert");
            } else if (actionToCall != null && actionToCall.equalsIgnoreCase("checkShare")) {
                // trim() throws when shareName or sharePath is absent, so a malformed AJAX call
                // ends in the osdError forward rather than a JSON reply.
                String shareName = request.getParameter("shareName").trim();
                String sharePath = request.getParameter("sharePath").trim();
                Long credentialId = Long.valueOf(request.getParameter("credentialId"));
                // Boolean.valueOf yields true only for "true" in any case; a missing parameter
                // means false.
                boolean checkWriteAccess = Boolean.valueOf(request.getParameter("checkWriteAccess")).booleanValue();
                // Only a path that passes this check reaches isShareValid; otherwise the reply
                // carries ShareRepository false and a localized error naming the share found for
                // that path.
                if (OSDShareRepository.getInstance().validateSharePathAI(sharePath, OSDConstants.STORAGE_TYPE_DRIVER_LIBRARY, true)) {
                    // The library in use now is sent as the old share, so the check can weigh the
                    // new path against it when migrate is set.
                    Long oldShareID = OSDDriverLibrary.getInstance().getCurrentDriverLibraryID();
                    boolean migrate = Boolean.valueOf(request.getParameter("migrate")).booleanValue();
                    JSONObject responseJSON = OSDDriverLibrary.getInstance().isShareValid(oldShareID, shareName, sharePath, credentialId, migrate, checkWriteAccess, SYMClientUtil.getCurrentlyLoggedInUserName(request));
                    // Marks the reply as having passed the path check, letting the client tell it
                    // apart from the error JSON below.
                    responseJSON.put("ShareRepository", true);                    
                    response.getWriter().print(responseJSON.toString());
                } else {
                    JSONObject errorResponse = new JSONObject();
                    errorResponse.put("ShareRepository", false);
                    errorResponse.put("Error", I18N.getMsg("osd.repository.share.EXISTS_IN_DRIVER", new Object[]{OSDShareRepository.getInstance().getShareName(sharePath, OSDConstants.STORAGE_TYPE_DRIVER_LIBRARY.intValue())}));
                    response.getWriter().print(errorResponse.toString());
                }
                // Null stops Struts from forwarding; the printed JSON is the whole response.
                return null;
            } else if (actionToCall != null && actionToCall.equalsIgnoreCase("moveDrivers")) {
                // Only this branch and getCurrentLibraryPath set a JSON content type; the other
                // data branches leave it unset.
                response.setContentType("application/json");
                response.getWriter().print(OSDDriverLibrary.getInstance().migrateDrivers(SYMClientUtil.getCurrentlyLoggedInUserName(request)));
                return null;
            } else if (actionToCall != null && actionToCall.equalsIgnoreCase("checkdriverShareConfigured")) {
                // Prints the boolean as the text true or false.
                response.getWriter().print(OSDDriverLibrary.getInstance().isShareConfigured());
                return null;
            } else if (actionToCall != null && actionToCall.equalsIgnoreCase("getCurrentLibraryPath")) {
                response.setContentType("application/json");
                response.getWriter().print(OSDDriverLibrary.getInstance().getLibraryPath());
                return null;
            } else if (actionToCall != null && actionToCall.equalsIgnoreCase("deleteLibrary")) {
                // Parsed outside the inner try, so a bad libraryID falls to the outer catch and
                // the osdError forward, not to a false reply.
                long libraryID = Long.valueOf(request.getParameter("libraryID"));
                // Taken before the inner try so its catch can still answer false.
                PrintWriter out = response.getWriter();
                try {
                    Criteria deleteLibraryCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), Long.valueOf(libraryID), QueryConstants.EQUAL);
                    // The row is read before deletion because its name and storage location are
                    // needed for the event entry after it is gone.
                    DataObject deleteLibraryDO = OSDUtil.getInstance().getPersistence().get("ShareRepository", deleteLibraryCriteria);
                    OSDUtil.getInstance().getPersistence().delete(deleteLibraryCriteria);
                    String i18nKey = "osd.drivers.library.AUTOMATIC_DRIVER_REPOSITORY_DELETED";
                    // Name and location travel as one argument string joined by @@@.
                    Object i18nArgs = deleteLibraryDO.getFirstValue("ShareRepository", "SHARE_REPOSITORY_NAME").toString() + "@@@" + deleteLibraryDO.getFirstValue("ShareRepository", "STORAGE_LOCATION").toString();
                    DCEventLogUtil.getInstance().addEvent(10014, SYMClientUtil.getCurrentlyLoggedInUserName(request), null, i18nKey, i18nArgs, false);
                    out.print(true);                    
                } catch (Exception ex) {
                    out.print(false);
                }
                return null;
            } else if (actionToCall != null && actionToCall.equalsIgnoreCase("migrateAndDelete")) {
                long libraryID = Long.valueOf(request.getParameter("libraryID"));
                // shareId names the library the drivers go to before libraryID is removed.
                long migrateToLibraryID = Long.valueOf(request.getParameter("shareId"));
                PrintWriter out = response.getWriter();
                out.write(OSDDriverLibrary.getInstance().migrateAndDelete(libraryID, migrateToLibraryID, SYMClientUtil.getCurrentlyLoggedInUserName(request)).toString());                
                return null;
            } else if (actionToCall != null && actionToCall.equalsIgnoreCase("showOldLibrary")) {
                request.setAttribute("module", "OSDDrivers");
                request.setAttribute("selectedTab" , isOSDProduct ? "OSDDrivers" : "OSDeployer");
                return mapping.findForward(isOSDProduct ? "showOldLibrary" : "dcOSDshowOldLibrary");
            } else if (actionToCall != null && actionToCall.equalsIgnoreCase("selectNewLibrary")) {
                long libraryID = Long.valueOf(request.getParameter("libraryID"));
                // The current library comes from the server, not the request, so the client only
                // names the new one.
                long currentLibraryID = OSDDriverLibrary.getInstance().getCurrentDriverLibraryID();
                PrintWriter out = response.getWriter();
                out.write(OSDDriverLibrary.getInstance().selectNewLibrary(libraryID, currentLibraryID, SYMClientUtil.getCurrentlyLoggedInUserName(request)).toString());
                return null;
            }
        } catch (Exception ex) {
            // Covers every branch, including number parsing and writer access, so the AJAX
            // branches can also answer with the error page.
            osdlogger.log(Level.WARNING, "Exception while showing Driver Library tab...", ex);
            return mapping.findForward("osdError");
        }
        // Reached only when actionToCall matched no branch.
        return null;
    }

    /**
     * Sets driverLibraryMessage on the request for the given customer, after hiding the
     * DRIVER_LIBRARY notice once a share is configured or showing it again when none is.
     */
    public void enableDisableDriverLibraryMsg(HttpServletRequest request, Long customerID) throws Exception {
        try {
            MessageProvider msgPro = MessageProvider.getInstance();
            if (OSDDriverLibrary.getInstance().isShareConfigured()) {
                msgPro.hideMessage("DRIVER_LIBRARY", customerID);
            } else {
                msgPro.unhideMessage("DRIVER_LIBRARY", customerID);
            }
            // Read after the hide or unhide, so the properties reflect the state just set.
            Properties msgProperty = msgPro.getPropertiesList("DRIVER_LIBRARY_MSG", null, customerID, request);
            request.setAttribute("driverLibraryMessage", msgProperty);
        } catch (Exception e) {
            osdlogger.log(Level.WARNING, "Exception in enableDisableDriverLibraryMsg : ", e);
            // Rethrown after logging so the caller still sees the failure and no half-set
            // attribute goes unnoticed.
            throw e;
        }
    }
}
