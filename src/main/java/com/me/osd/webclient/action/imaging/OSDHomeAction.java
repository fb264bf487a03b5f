/*
 * Dispatches home, dashboard and image-library requests by the actionToCall parameter, setting
 * request and session attributes and forwarding to named Struts mappings. Each call first resolves
 * the isOSDProduct flag, the login and customer IDs and demo mode, then passes them to the helper
 * for that action. The flag picks between paired forwards (homepage or dcOSDhomepage, images or
 * dcOSDImages). The module-settings and trial-licence actions run only when the flag is false.
 * Most helpers log and rethrow, so execute's catch turns failures into the osdError forward;
 * changing chart order and loading dashboard messages instead swallow their errors.
 */
package com.me.osd.webclient.action.imaging;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.Encoder;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.framework.webclient.zohoCharts.DefaultChartThemeGenerator;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.license.OSDExtendedTrial;
import com.me.osd.server.license.OSDLicenseUtil;
import com.me.osd.server.util.OSDChartsUtil;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.server.util.OSDWebClientUtil;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.simple.JSONObject;

public class OSDHomeAction extends Action {

    private Logger logger = Logger.getLogger("OSDLogger");

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            String actionToCall = request.getParameter("actionToCall");
            boolean isOSDProduct = CustomerInfoUtil.isOSDProduct();
            Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            logger.log(Level.INFO, "OSDHomeAction::execute -> ActionToCall: "+actionToCall);
            // Demo mode is stored as a String, not a Boolean, for the page to read.
            request.setAttribute("isDemoMode", String.valueOf(ApiFactoryProvider.getDemoUtilAPI().isDemoMode()));
            // A switch on a null String throws NullPointerException, so a request without
            // actionToCall lands in the catch below and forwards to osdError; matching is
            // case-sensitive.
            switch (actionToCall) {
                case "gettingStarted":
                    return OSDWebClientUtil.getInstance().showGettingStarted(mapping, form, request, response);

                case "showOSDeployerTab":
                    return showImagingLibrary(request, response, loginId, customerId, isOSDProduct, mapping);

                case "dashboard":
                    return setDashboardContent(request, response, loginId, customerId, mapping, isOSDProduct);

                case "ConfigureOsd":
                    // When isOSDProduct is true these cases break out of the switch and reach the
                    // osdError forward after it.
                    if (!isOSDProduct) {
                        return showOSDModuleStatus(request, response, loginId, customerId, mapping);
                    }
                    break;

                case "saveOsdSettings":
                    if (!isOSDProduct) {
                        return toggleOSDModuleStatus(request, response, loginId, customerId, mapping);
                    }
                    break;

                case "setTrialLicense":
                    if (!isOSDProduct) {
                        // Boolean.valueOf returns false for a missing parameter, so no mail is
                        // sent unless allowFollowUp is exactly "true" in any case.
                        Boolean allowFollowUp = Boolean.valueOf(request.getParameter("allowFollowUp"));
                        if (allowFollowUp) {
                            OSDExtendedTrial.getInstance().sendSupportMail(System.currentTimeMillis());
                        }
                        OSDLicenseUtil.getInstance().setTrialLicense();
                        // The response is just the text true, and returning null stops Struts from
                        // forwarding afterwards.
                        response.getWriter().print("true");
                        return null;
                    }
                    break;

                case "changeDisplayOrder":
                    return changeDashboardChartDisplayOrder(request, loginId);

                case "dashboardMsg":
                    return setHomePageMessages(request, response, mapping, customerId, loginId, isOSDProduct);

                case "HomeMsg":
                    OSDWebClientUtil.getInstance().setOSDHomePageMessages(request, loginId, customerId);
                    return mapping.findForward("HomeMsg");
            }
            // Reached by unmatched action names and by the gated cases that break out of the
            // switch.
            return mapping.findForward("osdError");

        } catch (Exception exp) {
            logger.log(Level.WARNING, "Exception while showing OSDeployer tab...", exp);
            return mapping.findForward("osdError");
        }
    }

    private ActionForward setDashboardContent(HttpServletRequest request, HttpServletResponse response, Long loginId, Long customerId, ActionMapping mapping, boolean isOSDProduct) throws Exception {
        try {
            // The cast picks the Criteria overload of getImageDO; charts are built only if the
            // returned DataObject has any rows.
            boolean isImageCreated = !OSDImagingUtil.getInstance().getImageDO((Criteria) null).isEmpty();
            if (isImageCreated) { // Charts are shown only when images have been created.
                LinkedHashMap lkHashMap = OSDChartsUtil.getInstance().getDashboardCharts();
                request.setAttribute("homepageComponent", lkHashMap);
                request.setAttribute("showDragIcon", "true");
                DefaultChartThemeGenerator defaultChartTheme = new DefaultChartThemeGenerator();
                JSONObject userTheme = defaultChartTheme.constructChartData();
                // The chart theme JSON is encoded with Encoder.convertToNewBase before it becomes
                // a request attribute.
                request.setAttribute("userChartTheme", Encoder.convertToNewBase(userTheme.toString()));
            }
            // Set in both cases, so the page can tell whether to show charts or the empty view.
            request.setAttribute("isImageCreated", isImageCreated);
            OSDWebClientUtil.getInstance().setGettingStarted(request);
            if (isOSDProduct) {
                request.setAttribute("module", "Home");
                request.setAttribute("selectedTab", "Home");
                return mapping.findForward("homepage");
            } else {
                request.setAttribute("module", "dashboard");
                request.setAttribute("selectedTab", "OSDeployer");
                return mapping.findForward("dcOSDhomepage");
            }
        } catch (Exception ex) {
            // The label in the log message is OSDP when isOSDProduct is true and OSD otherwise.
            logger.log(Level.WARNING, "Exception while settings dashboard content for {0} : {1}", new Object[]{isOSDProduct ? "OSDP" : "OSD", ex});
            throw ex;
        }
    }

    /**
     * loginId and customerId are primitive long here, so a null Long passed from execute throws
     * NullPointerException on unboxing before the body runs.
     */
    private ActionForward showImagingLibrary(HttpServletRequest request, HttpServletResponse response, long loginId, long customerId, boolean isOSDProduct, ActionMapping mapping) throws Exception {
        try {
            // Users without the OSD_Imaging_Read role get the osdNotAuthorized forward with
            // setFooter set to false instead of the library page.
            if (DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Read")) {
                OSDUtil.getInstance().enableDisableAddRepositoryMsg(request, customerId);
                OSDUtil.getInstance().enableDisableNoTemplateCreatedMsg(request, customerId);
                request.setAttribute("osList", OSDImagingUtil.getInstance().getOSList());
                request.setAttribute("showRefreshView", OSDImagingUtil.getInstance().isImageCreationInProgress());
                request.setAttribute("trackingCode", ProductUrlLoader.getInstance().getValue("trackingcode"));
                request.setAttribute("innerTabComponent", "ImageDetails");
                request.setAttribute("selectedTreeElem", "ImagingLibrary");
                // The empty-state table holds three booleans the page reads: no image repository,
                // no driver library, and whether any image exists.
                request.setAttribute("emptyState", getImageLibraryEmptyState());

                if (isOSDProduct) {
                    request.setAttribute("module", "OSDImages");
                    request.setAttribute("selectedTab", "OSDImages");
                    return mapping.findForward("images");
                } else {
                    request.setAttribute("module", "OSDImages");
                    request.setAttribute("selectedTab", "OSDeployer");
                    return mapping.findForward("dcOSDImages");
                }
            }
            request.setAttribute("setFooter", "false");
            return mapping.findForward("osdNotAuthorized");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in showing image library...", ex);
            throw ex;
        }
    }

    private ActionForward showOSDModuleStatus(HttpServletRequest request, HttpServletResponse response, long loginId, long customerId, ActionMapping mapping) throws Exception {
        try {
            String tabComponent = request.getParameter("tab");
            // Only tab=admin, in any letter case, reaches ConfigureOsd; a missing or different tab
            // value falls through to the osdError forward.
            if (tabComponent != null) {
                if (tabComponent.equalsIgnoreCase("admin")) {
                    request.getSession().setAttribute("selectedTab", "Admin");
                    request.getSession().setAttribute("selectedTreeElem", "ConfigureOsd");
                    request.setAttribute("tab", "admin");
                    return mapping.findForward("ConfigureOsd");
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in showing OSD Module active status...", ex);
            throw ex;
        }
        return mapping.findForward("osdError");
    }

    private ActionForward toggleOSDModuleStatus(HttpServletRequest request, HttpServletResponse response, long loginId, long customerId, ActionMapping mapping) throws Exception {
        try {
            boolean enableOSD = Boolean.parseBoolean(request.getParameter("enableOSD"));
            OSDUtil.getInstance().updateOSDModuleState(enableOSD);
            // The session is dropped after the new state is saved, so the next request starts a
            // new session; the printed URL is where the client goes next.
            request.getSession().invalidate();
            if (enableOSD) {
                response.getWriter().print("/osDeployerTab.do?actionToCall=showOSDeployerTab");
                // Each state runs its two tftpBatCmd arguments in this order, after the redirect
                // URL has already been written to the response.
                OSDUtil.getInstance().tftpBatCmd(" -i");
                OSDUtil.getInstance().tftpBatCmd(" -t");
            } else {
                response.getWriter().print("/homePage.do?actionToCall=homePageDetails");
                OSDUtil.getInstance().tftpBatCmd(" -p");
                OSDUtil.getInstance().tftpBatCmd(" -r");
            }
            return null;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in saving OSD Module active status...", ex);
            throw ex;
        }
    }

    /**
     * Builds three entries: showImageRepo is true when no share-type repository has STATUS 0,
     * showDriverLib is true when no driver-library repository has STATUS 0, and imgCreated is true
     * when any image has STATUS 1.
     */
    private Hashtable getImageLibraryEmptyState() throws Exception {
        Hashtable onlineImgEmptyStateProperites = new Hashtable();
        try {
            Criteria activeRepositoryCriteria = new Criteria(Column.getColumn("ShareRepository", "STATUS"), Integer.valueOf(0), QueryConstants.EQUAL);
            Criteria imageRepositoryCriteria = new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), OSDConstants.STORAGE_TYPE_SHARE, QueryConstants.EQUAL);
            // The combined criteria comes back as the return value of and(), so it is assigned
            // back to the variable.
            imageRepositoryCriteria = imageRepositoryCriteria.and(activeRepositoryCriteria);
            Criteria automatedDriverRepository = new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), OSDConstants.STORAGE_TYPE_DRIVER_LIBRARY, QueryConstants.EQUAL);
            automatedDriverRepository = automatedDriverRepository.and(activeRepositoryCriteria);

            onlineImgEmptyStateProperites.put("showImageRepo", OSDShareRepository.getInstance().getShareRepositoryDO(imageRepositoryCriteria).isEmpty());
            onlineImgEmptyStateProperites.put("showDriverLib", OSDShareRepository.getInstance().getShareRepositoryDO(automatedDriverRepository).isEmpty());

            onlineImgEmptyStateProperites.put("imgCreated", !OSDImagingUtil.getInstance().getImageDO(new Criteria(Column.getColumn("ImageDetails", "STATUS"), Integer.valueOf(1), QueryConstants.EQUAL)).isEmpty());
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in getting empty state properties for image library...", ex);
            throw ex;
        }
        return onlineImgEmptyStateProperites;
    }

    private ActionForward changeDashboardChartDisplayOrder(HttpServletRequest request, Long loginId) throws Exception {
        try {
            String dragDivision = request.getParameter("dragDiv");
            String dropDivision = request.getParameter("dropDiv");
            String summaryList = request.getParameter("summaryList");
            // Only loginId and the drag and drop IDs are checked; summaryList may be null and is
            // passed on as it is.
            if (loginId == null || dragDivision == null || dropDivision == null) {
                throw new SyMException(1002, "Any of given input is null", null);
            }
            // The ID follows the first colon, e.g. "chart:12" gives 12; input without a colon
            // throws ArrayIndexOutOfBoundsException. Like every other error here, it is logged,
            // alertMessage is set, and the method still returns null.
            String[] dragDiv = dragDivision.split(":");
            Long dragID = Long.parseLong(dragDiv[1]);
            String[] dropDiv = dropDivision.split(":");
            Long dropID = Long.parseLong(dropDiv[1]);
            OSDChartsUtil.getInstance().updateChartDisplayOrder(loginId, summaryList, dragID, dropID);
        } catch (Exception exp) {
            logger.log(Level.WARNING, "Exception while updating order.......", exp);
            request.setAttribute("alertMessage", "Exception while updating order");
        }
        return null;
    }

    private ActionForward setHomePageMessages(HttpServletRequest request, HttpServletResponse response, ActionMapping mapping, Long customerId, Long loginId, boolean isOSDProduct) throws Exception {
        try {
            // Errors are logged and swallowed, so the osdMessages forward happens even when the
            // messages could not be set.
            OSDWebClientUtil.getInstance().setOSDDashboardMessages(request, loginId, customerId);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in setting HomePageMessages...", ex);
        }
        return mapping.findForward("osdMessages");
    }
}
