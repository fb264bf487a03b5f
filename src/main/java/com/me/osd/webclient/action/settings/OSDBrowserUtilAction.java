/*
 * Prepares the request attributes for the share and repository dialog when actionToCall is
 * showManageDomain, and hands any other action to WebViewAPI.sendResponse. Parameters are copied
 * into request attributes in a fixed order, and later steps overwrite earlier ones: a generated
 * default name can replace the share or driver library name, and the edit-share block runs last so
 * its values win. Default names come from persisted counters read with OSDUtil.getOSDParameter and
 * advanced with updateOSDParameter, so each showing of the dialog uses up a number. Every
 * exception is logged and leads to the osdError forward.
 */
package com.me.osd.webclient.action.settings;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.osd.server.admin.OSDCredentialManager;
import com.me.osd.server.admin.OSDDriverLibrary;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.util.OSDDriverLibraryUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class OSDBrowserUtilAction extends Action {

    private Logger logger = Logger.getLogger("OSDLogger");

    /**
     * The isFrom parameter values modifyImageRepo and Credential decide which submitted values are
     * echoed back and whether a new default name is generated.
     */
    public ActionForward execute(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) {
        try {
            String actionToCall = request.getParameter("actionToCall");
            this.logger.log(Level.INFO, "OSDBrowserUtilAction::execute -> ActionToCall: " + actionToCall);
            // Stored in the session rather than the request, so it lasts beyond this request.
            request.getSession().setAttribute("selectedTab", "OSDeployer");
            String reqFrom = null;
            // reqFrom stays null when isFrom is absent, and every later null check on it treats
            // that as a fresh open of the dialog.
            if (OSDUtil.getInstance().requestContains(request.getParameterNames(), "isFrom")) {
                reqFrom = request.getParameter("isFrom");
                request.setAttribute("reqFrom", reqFrom);
            }
            // The comparison ignores case, so showmanagedomain also reaches the dialog path; a
            // null actionToCall does not.
            if (actionToCall == null || !actionToCall.equalsIgnoreCase("showManageDomain")) {
                return WebViewAPI.sendResponse(request, response, false, "", null);
            }
            OSDUtil.getInstance().addOrUpdatePageClickCount("OS_DEPLOYMENT", "ADD_REPOSITORY");
            final Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
            // The stored per-user OSD_SHARE_ACCESS_MSG value is handed to the page as
            // showShareMsg.
            request.setAttribute("showShareMsg", SyMUtil.getUserParameter(userID, "OSD_SHARE_ACCESS_MSG"));
            // On a return from image repository editing or from the credential screen, the image
            // identifiers are passed through so the page keeps its context.
            if (reqFrom != null && (reqFrom.equalsIgnoreCase("modifyImageRepo") || reqFrom.equalsIgnoreCase("Credential"))) {
                request.setAttribute("imageID", request.getParameter("imageID"));
                request.setAttribute("imageLocationID", request.getParameter("imageLocationID"));
                request.setAttribute("imageName", request.getParameter("imageName"));
                // Only a return from the credential screen carries the share path, name and chosen
                // credential; the path attribute is named sharepath in lower case.
                if (reqFrom.equalsIgnoreCase("Credential")) {
                    final String sharePath = request.getParameter("sharePath");
                    final String shareName = request.getParameter("shareName");
                    final String credential = request.getParameter("selectCredential");
                    request.setAttribute("shareName", shareName);
                    request.setAttribute("sharepath", sharePath);
                    request.setAttribute("selectCredential", credential);
                }
            }
            // Boolean.valueOf gives true only for the text "true" in any case, so a missing or
            // other value makes isNewShare and isDForm false.
            final boolean newShare = Boolean.valueOf(request.getParameter("isNew"));
            final boolean goBack = Boolean.valueOf(request.getParameter("isDForm"));
            request.setAttribute("isDForm", goBack);
            if (goBack) {
                request.setAttribute("reqFrom", reqFrom);
            }
            if (newShare) {
                request.setAttribute("isNewShare", true);
            }
            else {
                request.setAttribute("isNewShare", false);
            }
            final String isFilePath = request.getParameter("isFilePath");
            String fileType = request.getParameter("fileType");
            String browseType = "File";
            String browseType_i18n = I18N.getMsg("osd.common.FILE", new Object[0]);
            // Missing or empty fileType becomes Script with File browsing, exactly "Folder"
            // (case-sensitive) switches browsing to Folder, and any other value is kept as given
            // with File browsing.
            if (fileType == null || fileType.equals("")) {
                fileType = "Script";
            }
            else if (fileType.equals("Folder")) {
                fileType = "Folder";
                browseType = "Folder";
                browseType_i18n = I18N.getMsg("osd.common.FOLDER", new Object[0]);
            }
            request.setAttribute("fileType", fileType);
            request.setAttribute("browseType", browseType);
            request.setAttribute("browseType_i18n", browseType_i18n);
            request.setAttribute("isFilePath", isFilePath);
            final String parameterName = request.getParameter("parameterName");
            // parameterName is only exposed when non-empty, so the page sees no attribute rather
            // than an empty string.
            if (parameterName != null && !parameterName.equals("")) {
                request.setAttribute("parameterName", parameterName);
            }
            // The credential list is fetched for the login ID, while the share message above used
            // the user ID.
            request.setAttribute("credentials", new OSDCredentialManager().getDomainUserCredentialDOProps(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID()));
            // With a shareType the dialog is for a driver library or another share kind; without
            // one the else branch below treats it as an image repository.
            if (request.getParameter("shareType") != null) {
                final String shareType = request.getParameter("shareType");
                request.setAttribute("shareType", request.getParameter("shareType"));
                if (request.getParameter("shareType").equalsIgnoreCase("driverLibrary")) {
                    request.setAttribute("isLibraryConfigured", OSDDriverLibrary.getInstance().isShareConfigured());
                    if (request.getParameter("imageValidation") != null) {
                        request.setAttribute("imageValidation", request.getParameter("imageValidation"));
                    }
                    // The driver library form is filled from the current share's name, storage
                    // location and credential ID, unless the user is coming back from the
                    // credential screen or no current share exists; then the submitted shareName,
                    // sharePath and selectCredential are echoed instead.
                    final DataObject currentLibraryDO = OSDDriverLibraryUtil.getInstance().getCurrentShareDO();
                    // The inner reqFrom != null test is always true where it is evaluated, so the
                    // condition reduces to reqFrom being null or not Credential.
                    if (currentLibraryDO != null && (reqFrom == null || (reqFrom != null && !reqFrom.equalsIgnoreCase("Credential")))) {
                        request.setAttribute("driverLibraryName", currentLibraryDO.getFirstValue("ShareRepository", "SHARE_REPOSITORY_NAME"));
                        request.setAttribute("driverLibraryPath", currentLibraryDO.getFirstValue("ShareRepository", "STORAGE_LOCATION"));
                        request.setAttribute("driverLibraryCred", currentLibraryDO.getFirstValue("ShareRepository", "SHARE_CREDENTIAL_ID"));
                    }
                    else {
                        request.setAttribute("driverLibraryName", request.getParameter("shareName"));
                        request.setAttribute("driverLibraryPath", request.getParameter("sharePath"));
                        request.setAttribute("driverLibraryCred", request.getParameter("selectCredential"));
                    }
                }
                if (reqFrom == null || !reqFrom.equalsIgnoreCase("Credential")) {
                    // Suggest a default name from a persisted counter and advance it
                    String repositoryName = null;
                    String repositorySuffix = null;
                    if (shareType.equalsIgnoreCase("driverLibrary")) {
                        repositoryName = "AutomaticCollection";
                        repositorySuffix = "automatic-repo-suffix";
                    }
                    else {
                        repositoryName = "ManualCollection";
                        repositorySuffix = "manual-repo-suffix";
                    }
                    // Example: a stored automatic-repo-suffix of "4" gives AutomaticCollection4
                    // and stores "5"; with nothing stored the name ends in 0 and "1" is stored. A
                    // stored value that is not an integer makes parseInt throw, which ends in
                    // osdError.
                    String repositoryNameSuffix = OSDUtil.getInstance().getOSDParameter(repositorySuffix);
                    if (repositoryNameSuffix == null) {
                        repositoryNameSuffix = "0";
                    }
                    // For driverLibrary this generated name replaces the driverLibraryName set
                    // from the current share above, since both run whenever reqFrom is not
                    // Credential.
                    if (shareType.equalsIgnoreCase("driverLibrary")) {
                        request.setAttribute("driverLibraryName", repositoryName + repositoryNameSuffix);
                    }
                    else {
                        request.setAttribute("shareName", repositoryName + repositoryNameSuffix);
                    }
                    // The counter advances as soon as the dialog is shown, whether or not the
                    // share is saved later.
                    OSDUtil.getInstance().updateOSDParameter(repositorySuffix, Integer.toString(Integer.parseInt(repositoryNameSuffix) + 1));
                }
            }
            else if (reqFrom == null || (!reqFrom.equalsIgnoreCase("modifyImageRepo") && !reqFrom.equalsIgnoreCase("Credential"))) {
                String imageRepoSuffix = OSDUtil.getInstance().getOSDParameter("image-repo-suffix");
                if (imageRepoSuffix == null) {
                    imageRepoSuffix = "0";
                }
                request.setAttribute("shareName", "ImageRepository" + imageRepoSuffix);
                // Same counter pattern: a stored image-repo-suffix of "2" yields ImageRepository2
                // and is stored as "3".
                OSDUtil.getInstance().updateOSDParameter("image-repo-suffix", Integer.toString(Integer.parseInt(imageRepoSuffix) + 1));
            }
            // Editing an existing share runs last, so its shareName overrides any generated
            // default, even though a counter may already have been advanced above.
            if (request.getParameter("editShare") != null) {
                request.setAttribute("editShare", request.getParameter("editShare"));
                final String sharePath2 = request.getParameter("sharePath");
                final String shareName2 = request.getParameter("shareName");
                final String credential2 = request.getParameter("credential");
                final String shareID = request.getParameter("shareID");
                // shareID must parse as a long; a missing or non-numeric value throws
                // NumberFormatException and ends in osdError.
                final DataObject shareDO = OSDShareRepository.getInstance().getShareRepositoryDO(Long.valueOf(shareID));
                final String editShareType = request.getParameter("editShareType");
                request.setAttribute("editShareType", editShareType);
                request.setAttribute("shareName", shareName2);
                request.setAttribute("sharepath", sharePath2);
                request.setAttribute("shareCredential", credential2);
                request.setAttribute("shareID", shareID);
                // ro receives the first branch office ID linked to the share through
                // ShareRepoToBranchOfficeRel.
                request.setAttribute("ro", shareDO.getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"));
            }
            return actionMapping.findForward("domainsLayout");
        }
        catch (Exception exp) {
            // Every failure above, including the parse errors, ends here with the stack trace
            // logged.
            this.logger.log(Level.WARNING, "Exception while showing OSDeployer tab...", exp);
            return actionMapping.findForward("osdError");
        }
    }

}
