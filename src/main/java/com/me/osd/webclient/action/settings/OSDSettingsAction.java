/*
 * Serves the OS deployment settings requests of a Struts web client. execute reads the
 * actionToCall parameter and hands the request to one private handler per value. Most handlers
 * either write a plain-text or JSON body straight to the response and return null, so Struts
 * renders no page, or they put attributes on the request and return a named forward for a JSP to
 * render. Settings, credentials, domains and deployment users are read and written through
 * singleton utility classes, and the action keeps no state of its own beyond its logger. Some
 * handlers log and swallow failures, while others rethrow them so that execute can forward to the
 * osdError page.
 */
package com.me.osd.webclient.action.settings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.admin.CredentialManager;
import com.me.devicemanagement.framework.server.admin.DomainHandler;
import com.me.devicemanagement.framework.server.common.DMApplicationHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.devicemanagement.onpremise.server.metrack.METrackerUtil;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.winaccess.ADAccessProvider;
import com.me.osd.server.admin.OSDCredentialManager;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.license.OSDLicenseImpl;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDPEMediaUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;
import com.me.osd.server.util.OSDTaskConfigUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.server.util.OSDWebClientUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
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

/**
 * Struts shares one Action instance across many requests, so every handler keeps its per-request
 * data in local variables and request attributes, never in fields.
 */
public class OSDSettingsAction extends Action {

    /**
     * Named logger that every handler uses for its traces and warnings.
     */
    private Logger logger = Logger.getLogger("OSDLogger");

    /**
     * Single entry point for every request mapped to this action. The forward it returns picks the
     * JSP to render, and a null return means the handler has already written the response body
     * itself.
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            // A request without actionToCall makes the string switch throw NullPointerException,
            // which the catch below turns into the osdError forward.
            String actionToCall = request.getParameter("actionToCall");
            switch (actionToCall) {
                case "changeOSDSetting":
                    return updateOSDSettings(request);
                case "downloadImageCreatorZip":
                    return downloadImageCreatorComponentsZIP(request, response);
                case "downloadBranchOfficeZip":
                    return downloadBranchOfficeComponentsZIP(request, response);
                case "getMediaStatus":
                    return setIpPeMediaVersionMsgBox(request, response, mapping);
                case "getDomainDetails":
                    return setDomainDetails(request, response, mapping);
                case "getOSDDetails":
                    return getOSDInfoForCustomer(response);
                case "showCredentialDetails":
                    return showCredentials(request, response, mapping);
                case "addOrModifyCredential":
                    return addOrUpdateCredential(request, response);
                case "hideShareAccessMsg":
                    // hideShareAccessMessage returns nothing, so this case returns null and the
                    // client receives an empty body.
                    hideShareAccessMessage(request);
                    return null;
                case "logEvents":
                    return logEvents(request);
                case "showComputers":
                    return showComputers(request, response, mapping);
                case "unblockPort":
                    return unBlockPort(request, response);
                case "showAddUser":
                    return showAddUser(request, response, mapping);
                case "addNewUser":
                    return addNewUser(request, response, mapping);
                case "deleteUser":
                    return deleteUser(request, response);
                case "ListDomains":
                    response.setContentType("application/json");
                    // Writes the managed-domain JSON directly, passing null as the filter
                    // argument.
                    response.getWriter().print(OSDUtil.getInstance().getManagedDomainJson(null));
                    return null;
                case "getShareFreeSpace":
                    return getShareFreeSpace(request, response);
                case "changeServerIPAddress":
                    return updateServerIPAddress(request, response);
                case "updateCredentialsInComputersPage":
                    // A missing domainName throws at trim; the exception lands in the catch below,
                    // which returns osdError instead of JSON.
                    String domainName = request.getParameter("domainName").trim();
                    response.addHeader("Content-Type", "application/json");
                    response.getWriter().print(OSDUtil.getInstance().getRootCredentialDetailsForDomain(domainName));
                    return null;
                case "removeDomainFromOSD":
                    return removeDomainMappingsFromOSD(request, response);
                case "stopPXEService":
                    return togglePXEServerState(request, response);
                case "computerNameADAllow":
                    return toggleAdCheckState(request, response);
                case "changeAutoDriverCollectionSetting":
                    return updateAutoDriverCollectionStatus(request, response);
                case "showOSDSettings":
                    return showOSDSettings(request, response, mapping);
                case "featureRequest":
                    // The feature-request message box is filled for the current customer and then
                    // rendered through the same PE_MEDIA_MESSAGE_BOX forward that getMediaStatus
                    // uses.
                    OSDWebClientUtil.getInstance().showFeatureRequestMsgBox(request, CustomerInfoUtil.getInstance().getCustomerId());
                    return mapping.findForward("PE_MEDIA_MESSAGE_BOX");
                default:
                    // Any unknown actionToCall value ends on the error page.
                    return mapping.findForward("osdError");
            }
        } catch (Exception exp) {
            // Also catches the exceptions that the rethrowing handlers pass up.
            logger.log(Level.WARNING,"Exception while showing OSDeployer tab...",exp);
            return mapping.findForward("osdError");
        }
    }

    /**
     * Stores the raw status parameter under AUTOMATIC_DRIVER_COLLECTION and answers with the
     * literal text true. The value is passed on exactly as the client sent it, and a failure is
     * rethrown so execute returns osdError.
     */
    private ActionForward updateAutoDriverCollectionStatus(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            String status = request.getParameter("status");
            OSDUtil.getInstance().updateOSDParameter("AUTOMATIC_DRIVER_COLLECTION", status);
            response.getWriter().print("true");
            return null;
        }catch(Exception e) {
            logger.log(Level.WARNING, "Exception in updateAutoDriverCollectionStatus() : ", e);
            throw e;
        }
    }

    /**
     * Starts or stops the PXE server only when its Windows service is not already in the requested
     * state, then records the new state. Example: isStop=true with checkWindowsServiceState
     * returning true runs the tftp command with -p and stores PXE_SERVER_RUNNING_STATE=false.
     * isStop=true with the check returning false changes nothing. Either way the reply is true.
     */
    private ActionForward togglePXEServerState(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            // Boolean.valueOf yields true only for a case-insensitive "true", so a missing or
            // misspelt isStop is handled as a start request.
            boolean isStopOperation = Boolean.valueOf(request.getParameter("isStop"));
            if(isStopOperation && OSDUtil.getInstance().checkWindowsServiceState("ManageEngine OS Deployer PXE Server")) {
                OSDUtil.getInstance().tftpBatCmd(" -p");
                OSDUtil.getInstance().changeOSDSetting("PXE_SERVER_RUNNING_STATE","false",false);
            }
            else if(!isStopOperation && !OSDUtil.getInstance().checkWindowsServiceState("ManageEngine OS Deployer PXE Server")) {
                OSDUtil.getInstance().tftpBatCmd(" -t");
                OSDUtil.getInstance().changeOSDSetting("PXE_SERVER_RUNNING_STATE","true",false);
            }
            // This reply only means no exception was thrown; it says nothing about whether the
            // service actually changed state.
            response.getWriter().print("true");
            return null;
        }catch(Exception e) {
            logger.log(Level.WARNING, "Exception in togglePXEServerState() : ", e);
            throw e;
        }
    }
    /**
     * Normalises allowADCheck before storing COMPUTER_AD_CHECK. Any value other than a
     * case-insensitive "true", including a missing parameter, stores "false".
     */
    private ActionForward toggleAdCheckState(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            boolean allowADCheck = Boolean.valueOf(request.getParameter("allowADCheck"));
            if(allowADCheck) {
                OSDUtil.getInstance().updateOSDParameter("COMPUTER_AD_CHECK", "true");
            }else {
                OSDUtil.getInstance().updateOSDParameter("COMPUTER_AD_CHECK", "false");
            }
            response.getWriter().print("true");
            return null;
        }catch(Exception e) {
            logger.log(Level.WARNING, "Exception in togglePXEServerState() : ", e);
            throw e;
        }
    }

    /**
     * Writes whatever removeDomainFromOSD returns as the response body. A missing domainName
     * throws at trim, and the exception is rethrown to execute.
     */
    private ActionForward removeDomainMappingsFromOSD(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            String domainName = request.getParameter("domainName").trim();
            response.getWriter().print(OSDUtil.getInstance().removeDomainFromOSD(domainName));
            return null;
        }catch(Exception e) {
            logger.log(Level.WARNING, "Exception in removeDomainMappingsFromOSD() : ", e);
            throw e;
        }
    }

    /**
     * Streams a generated zip to the browser as a file attachment. The page-click update runs
     * before the archive is built, so it has already happened even when building the zip fails.
     */
    private ActionForward downloadImageCreatorComponentsZIP(HttpServletRequest request, HttpServletResponse response) {
        try {
            OSDUtil.getInstance().addOrUpdatePageClickCount("OS_DEPLOYMENT", "DOWNLOAD_IMAGE_CREATOR");
            // Taking the output stream does not commit the response, so the headers set below
            // still reach the client as long as they come before the first write.
            OutputStream out = response.getOutputStream();
            response.setHeader("Pragma", "public");
            response.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
            response.setHeader("Expires", "0");
            // setHeader replaces any earlier value under the same name, so the Cache-Control the
            // client receives is this later one, public.
            response.setHeader("Cache-Control", "public");
            response.setHeader("Content-Description:", "File Transfer");
            response.setContentType("application/zip");
            response.setHeader("Content-Transfer-Encoding", "binary");
            // The regex strips every character that is not an ASCII letter or digit; this constant
            // already passes unchanged, giving OSDImageCreator.zip.
            response.setHeader("Content-Disposition", "attachment; filename=" + "OSDImageCreator".replaceAll("[^A-Za-z0-9]", "") + ".zip");
            out.write(OSDUtil.getInstance().createDynamicImageCreatorZip());
            out.flush();
            out.close();
        } catch (IOException e) {
            logger.log(Level.WARNING, "Exception in downloading image creator components zip...", e);
        }
        return null;
    }

    /**
     * Same download as the image creator, but the archive is built for one branch office.
     * customerID and branchOfficeID must parse as longs; otherwise a NumberFormatException, which
     * is not an IOException, escapes to execute and the osdError forward is returned.
     */
    private ActionForward downloadBranchOfficeComponentsZIP(HttpServletRequest request, HttpServletResponse response) {
        try {
            Long customerID = Long.parseLong(request.getParameter("customerID"));
            Long branchOfficeID = Long.parseLong(request.getParameter("branchOfficeID"));
            String branchOfficeName = request.getParameter("branchOfficeName");
            OSDUtil.getInstance().addOrUpdatePageClickCount("OS_DEPLOYMENT", "DOWNLOAD_BRANCH_OFFICE");
            OutputStream out = response.getOutputStream();
            response.setHeader("Pragma", "public");
            response.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
            response.setHeader("Expires", "0");
            response.setHeader("Cache-Control", "public");
            response.setHeader("Content-Description:", "File Transfer");
            response.setContentType("application/zip");
            response.setHeader("Content-Transfer-Encoding", "binary");
            // Sanitises the client-supplied name for the header. Example: "Branch #1 (East)"
            // becomes Branch1East.zip. A missing branchOfficeName throws NullPointerException
            // here, after the stream has already been taken.
            response.setHeader("Content-Disposition", "attachment; filename=" + branchOfficeName.replaceAll("[^A-Za-z0-9]", "") + ".zip");
            out.write(OSDRemoteOfficeUtil.getInstance().createDynamicBranchOfficeZip(branchOfficeID, branchOfficeName, customerID));
            out.flush();
            out.close();
        } catch (IOException e) {
            logger.log(Level.WARNING, "Exception in downloading branch office components zip...", e);
        }
        return null;
    }

    /**
     * Passes settingType and settingValue unchecked to changeOSDSetting with its flag set to true.
     * No body is ever written, and failures are only logged, so the client gets the same empty
     * reply whether or not the change worked.
     */
    private ActionForward updateOSDSettings(HttpServletRequest request) {
        try {
            String settingType = request.getParameter("settingType");
            String settingValue = request.getParameter("settingValue");
            OSDUtil.getInstance().changeOSDSetting(settingType, settingValue, true);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in updating OSD settings...", e);
        }
        return null;
    }

    /**
     * Trims the client's IP text and writes whatever saveOSDServerIP returns. A missing parameter
     * fails at trim and is logged, leaving the body empty.
     */
    private ActionForward updateServerIPAddress(HttpServletRequest request, HttpServletResponse response) {
        try {
            String serverIPFromUI = request.getParameter("serverIPFromUI").trim();
            response.getWriter().print(OSDUtil.getInstance().saveOSDServerIP(serverIPFromUI));
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in updating OSD settings...", e);
        }
        return null;
    }

    /**
     * Copies the current secure-communication, PXE, server IP, driver collection and AD check
     * values into request attributes for the settings page. The forward is chosen as follows:
     * tab=admin in any case goes to adminOSDSettings; otherwise it goes to showOSDSettings for the
     * OSD product and to dcOSDshowOSDSettings for any other product.
     */
    private ActionForward showOSDSettings(HttpServletRequest request, HttpServletResponse response, ActionMapping mapping) throws Exception {
        logger.log(Level.INFO, "Entering showOSDSettings");
        try {
            OSDWebClientUtil.getInstance().showFeatureRequestMsgBox(request, CustomerInfoUtil.getInstance().getCustomerId());
            request.setAttribute("isSecureCommEnabled", OSDUtil.getInstance().getSecureCommunicationStatus());
            request.setAttribute("isPXERunning", OSDUtil.getInstance().checkWindowsServiceState("ManageEngine OS Deployer PXE Server"));
            request.setAttribute("serverIPFromDB", OSDUtil.getInstance().getServerIPFromDB());
            request.setAttribute("isAutoDriverCollectionEnabled", OSDUtil.getInstance().getAutomaticDriverCollection());
            request.setAttribute("isADAllowed", OSDUtil.getInstance().getAdCheckValue());
            String tabComponent = request.getParameter("tab");
            boolean isOSDProduct = CustomerInfoUtil.isOSDProduct();
            // This default is overwritten with Admin when the admin tab branch below is taken.
            request.setAttribute("selectedTab", isOSDProduct ? "Admin" : "OSDeployer");
            request.setAttribute("module", "OSDSettings");
            request.setAttribute("selectedTreeElem", "Settings");
            // The null check is needed because equalsIgnoreCase cannot be called on a missing tab
            // parameter.
            if (tabComponent != null && tabComponent.equalsIgnoreCase("admin")) {
                request.setAttribute("selectedTab", "Admin");
                request.setAttribute("tab", "admin");
                return mapping.findForward("adminOSDSettings");
            }
            return mapping.findForward(isOSDProduct ? "showOSDSettings" : "dcOSDshowOSDSettings");
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in showing OSD Settings...", e);
            throw e;
        }
    }

    /**
     * Writes the free-space information for one share. A missing or non-numeric shareID makes
     * Long.valueOf throw NumberFormatException, which is logged, and the body stays empty.
     */
    private ActionForward getShareFreeSpace(HttpServletRequest request, HttpServletResponse response) {
        try {
            Long shareID = Long.valueOf(request.getParameter("shareID"));
            String isImageRepo = request.getParameter("isImageRepo");
            // An absent isImageRepo is read as false, so the share is queried as a non-image
            // repository.
            if(isImageRepo == null) {
                isImageRepo = "false";
            }
            response.getWriter().print(OSDShareRepository.getInstance().getShareFreeSpaceInfo(shareID, Boolean.valueOf(isImageRepo)));
        } catch (Exception e) {
            logger.log(Level.WARNING,"Exception in getting share free space...", e);
        }
        return null;
    }

    /**
     * Replies true only when deleteDeploymentUser returns without throwing. On failure, including
     * a non-numeric userID, the exception is logged and nothing is written.
     */
    private ActionForward deleteUser(HttpServletRequest request, HttpServletResponse response) {
        try{
            Long userID = Long.parseLong(request.getParameter("userID"));
            OSDDeploymentUtil.getInstance().deleteDeploymentUser(userID);
            response.getWriter().print(true);
        }catch(Exception ex){
            logger.log(Level.WARNING, "Exception in deletinf user...",ex);
        }
        return null;
    }

    /**
     * Checks are applied in a fixed order and the first one that fails picks the reply:
     * validateUserAccount, then the user name length, then the password length; only then is
     * addDeploymentUser's result written. Every parameter, complexPassword included, must be
     * present, because a null fails at trim and is only logged.
     */
    private ActionForward addNewUser(HttpServletRequest request, HttpServletResponse response, ActionMapping mapping) {
        try{
            String userName = request.getParameter("userName").trim();
            String password = request.getParameter("password").trim();
            String groupName = request.getParameter("groupName").trim();
            boolean isComplexPassword = Boolean.parseBoolean(request.getParameter("complexPassword").trim());
            // Because validateUserAccount runs before the length checks, an empty or overlong name
            // is still passed to it first. Any false result is reported with the USERNAME_EXISTS
            // text.
            if (OSDDeploymentUtil.getInstance().validateUserAccount(userName, groupName)) {
                // User names must be 1 to 20 characters after trimming. Example: a 25-character
                // name that passes validation gets the VALID_USER_NAME_HINT text.
                if (userName.length() > 0 && userName.length() < 21) {
                    // Passwords must be 1 to 126 characters after trimming, so leading and
                    // trailing spaces are never part of the stored password.
                    if (password.length() > 0 && password.length() < 127) {
                        response.getWriter().print(OSDDeploymentUtil.getInstance().addDeploymentUser(userName, password, groupName, isComplexPassword));
                    } else {
                        response.getWriter().print(I18N.getMsg("osd.deployment.template.VALID_PASSWORD_HINT"));
                    }
                } else {
                    response.getWriter().print(I18N.getMsg("osd.deployment.template.VALID_USER_NAME_HINT"));
                }
            } else {
                response.getWriter().print(I18N.getMsg("osd.common.USERNAME_EXISTS"));
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in adding new user...", e);
        }
        return null;
    }

    /**
     * Fills the add-user dialog. The domain list is built only when macSettingsId is present, and
     * it keeps just the domains whose isADDomain property reads true. There is no catch here, so
     * any failure reaches execute and returns osdError.
     */
    private ActionForward showAddUser(HttpServletRequest request, HttpServletResponse response, ActionMapping mapping) {
        String macAddressId = request.getParameter("macSettingsId");
        if (macAddressId != null) {
            request.setAttribute("macSettingsId", macAddressId);
            List<Properties> domainList = OSDUtil.getInstance().getManagedDomainDOProps();
            List<Properties> adDomainList = new ArrayList();
            for (Properties domain : domainList) {
                // A domain without an isADDomain property gives Boolean.valueOf(null), which is
                // false, so that domain is left out.
                if(Boolean.valueOf(domain.getProperty("isADDomain"))){
                    adDomainList.add(domain);
                }
            }
            request.setAttribute("domainList", adDomainList);
        }
        request.setAttribute("UsersList", OSDDeploymentUtil.getInstance().getDeploymentUsersDOProps());
        return mapping.findForward("showAddUser");
    }

    /**
     * Opens the WebSocket port or the TFTP port, depending on the protocol parameter, which is
     * compared case-insensitively after trimming. Any other value writes nothing and returns null.
     * A missing protocol throws at trim and is rethrown.
     */
    private ActionForward unBlockPort(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            String protocol = request.getParameter("protocol");
            if ("webSocket".equalsIgnoreCase(protocol.trim())) {
                logger.log(Level.INFO, "Entering unblockWSPort...");
                response.getWriter().print(OSDUtil.getInstance().openWebSocketPort());
                // The writer is closed after the single print, which commits the response.
                response.getWriter().close();
            } else if ("tftpPort".equalsIgnoreCase(protocol.trim())) {
                logger.log(Level.INFO, "Entering unblockTFTPPort...");
                // Port 69 is the standard TFTP port.
                response.getWriter().print(OSDUtil.getInstance().openFirewallPort(69));
                response.getWriter().close();
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in unBlocking TFTP port...", e);
            throw e;
        }
        return null;
    }

    /**
     * Puts the resource list and the managed domain list on the request for the computer selector.
     * addedDomain is passed through as received and may be null.
     */
    private ActionForward showComputers(HttpServletRequest request, HttpServletResponse response, ActionMapping mapping) throws Exception {
        logger.log(Level.INFO, "Entering showComputers...");
        try {
            request.setAttribute("ComputerList", OSDUtil.getInstance().getOSDResourceDOProps());
            request.setAttribute("ManagedDomainList", OSDUtil.getInstance().getManagedDomainDOProps());
            request.setAttribute("addedDomain", request.getParameter("addedDomain"));
            return mapping.findForward("selectComputer");
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in showing computers...", e);
            throw e;
        }
    }

    /**
     * Records a domain event against the current customer. Failures are only logged, and no body
     * is written in any case.
     */
    private ActionForward logEvents(HttpServletRequest request) {
        try {
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            String domainName = request.getParameter("DOMAIN_NAME");
            String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
            // Falls back to the system user name when no login name is available, so the event
            // always carries some user.
            loginName = loginName == null ? ApiFactoryProvider.getAuthUtilAccessAPI().getSystemUserName() : loginName;
            // The domain and user are joined with @@@, for example "corp@@@admin", the same
            // joining that addOrUpdateCredential uses for its event.
            DCEventLogUtil.getInstance().addEvent(10028, loginName, null, "osd.domain.DOMAIN_LOG_EVENT", domainName + "@@@" + loginName, false, customerID);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in logging domain events...", e);
        }
        return null;
    }

    /**
     * Sets the per-user flag OSD_SHARE_ACCESS_MSG to "true" for the logged-in user. Nothing is
     * written back to the client.
     */
    private void hideShareAccessMessage(HttpServletRequest request) {
        try {
            Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
            SyMUtil.updateUserParameter(userID, "OSD_SHARE_ACCESS_MSG", "true");
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in updating share access message status...", e);
        }
    }

    /**
     * Parses the CredentialData JSON and builds a Properties set from it. An AD credential is
     * checked against its domain controller before saving, but only when a password is supplied or
     * an existing credential is being edited. The credential is then saved through
     * OSDCredentialManager, an event is logged on success, and the client receives a JSON object
     * with isSuccess, credentialID and displayMessage.
     */
    private ActionForward addOrUpdateCredential(HttpServletRequest request, HttpServletResponse response) {
        Object credentialData = request.getParameter("CredentialData");
        try {
            logger.log(Level.INFO, "Entering addOrModifyCredential...");
            // A missing parameter becomes the text "null"; JSONObject rejects it because it does
            // not start with a brace, and the catch below leaves the reply empty.
            JSONObject credJSON = new JSONObject(String.valueOf(credentialData));
            Map<String, Object> credMap = SyMUtil.jsonToMap(credJSON);
            // An empty object such as {} is logged and answered with no body.
            if (credMap.isEmpty()) {
                logger.log(Level.SEVERE, "Cannot add or modify credential data, Data received is empty..");
                return null;
            }
            // When CREDENTIALID is present the call is an edit, and the value is parsed through
            // toString, so both a JSON number and a numeric string work. When it is absent, the id
            // stays null and the credential is added.
            Long credentialID = credMap.get("CREDENTIALID") != null ? Long.valueOf(Long.parseLong(credMap.get("CREDENTIALID").toString())) : null;
            Properties credProps = new Properties();
            String credentialName = (String) credMap.get("CREDENTIALNAME");
            String userName = (String) credMap.get("USERNAME");
            String password = (String) credMap.get("PASSWORD");
            String credType = (String) credMap.get("CREDENTIALTYPE");
            String description = (String) credMap.get("DESCRIPTION");
            String domainName = (String) credMap.get("DOMAINNAME");
            // Properties, being a Hashtable, throws on null values, so a JSON object missing
            // CREDENTIALNAME, USERNAME or DOMAINNAME fails on these puts and gets no reply.
            credProps.put("CredentialName", credentialName);
            credProps.put("UserName", userName);
            // This guard is required for the same reason; an edit may legitimately leave the
            // password out.
            if (password != null) {
                credProps.put("PassWord", password);
            }
            // Maps the type case-insensitively: AD becomes "301", WG becomes "302", and any other
            // text becomes "303". A missing CREDENTIALTYPE throws NullPointerException here.
            credProps.put("CredentialType", String.valueOf(credType.equalsIgnoreCase("AD") ? 301 : credType.equalsIgnoreCase("WG") ? 302 : 303));
            credProps.put("DomainName", domainName);
            if (description != null && !description.equals("")) {
                credProps.put("Description", description);
            }
            credProps.put("CustomerID", CustomerInfoUtil.getInstance().getCustomerId());
            Long credId = null;
            // This add-problem text stays as the reply unless validation sets an error message or
            // a save replaces it with a success message.
            String displayMessage = I18N.getMsg("osd.common.CREDENTIAL_ADD_PROBLEM");
            Boolean verifyRes = Boolean.TRUE;
            // Example: a new AD credential without a password skips validation and is stopped
            // later by the password check in the add branch. An edit without a password is still
            // validated, using the stored password.
            if (credType.equalsIgnoreCase("AD") && (password != null  || credentialID != null)) {
                try {
                    // For an edit that sends no new password, the stored row is fetched by
                    // CREDENTIAL_ID and CRD_PASSWORD is decrypted using its CRD_ENC_TYPE. The
                    // decrypted value is used only for the check, because credProps was already
                    // built without it.
                    if(password == null){
                        DataObject credDO = new CredentialManager().getCredentialDO(new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL));
                        password=ApiFactoryProvider.getCryptoAPI().decrypt((String) credDO.getFirstValue("Credential", "CRD_PASSWORD"), Integer.parseInt(credDO.getFirstValue("Credential", "CRD_ENC_TYPE").toString()));
                    }
                    Properties domainProps = SoMADUtil.getInstance().getManagedDomainInfo(domainName);
                    // An unknown domain, where the props are null, or a non-AD domain skips the
                    // check and leaves verifyRes true. If IS_AD_DOMAIN is missing, the Boolean
                    // cast throws, and the catch below blocks the save.
                    if (domainProps != null && (Boolean) domainProps.get("IS_AD_DOMAIN")) {
                        String adDomainName = domainProps.getProperty("AD_DOMAIN_NAME");
                        String dcName = domainProps.getProperty("DC_NAME");
                        Boolean isSSL = (Boolean) domainProps.get("USE_SSL");
                        Integer portNo = (Integer) domainProps.get("PORT_NO");
                        int errorCode = ADAccessProvider.getInstance().validatePasswordWithErrorCode(domainName, adDomainName, dcName, userName, password, isSSL, portNo);
                        // A non-zero code from the domain controller check replaces the message
                        // with DomainHandler's text for that code and prevents the save.
                        if (errorCode != 0) {
                            displayMessage = DomainHandler.getInstance().getErrorMessageForErrorID(errorCode);
                            verifyRes = Boolean.FALSE;
                        }
                    }
                } catch (Exception ex) {
                    // Any exception during validation also prevents the save. displayMessage then
                    // stays at the add-problem text unless an error code had already replaced it.
                    verifyRes = Boolean.FALSE;
                    logger.log(Level.SEVERE, "Exception in validating the password for domain " + domainName, ex);
                }
            }
            if (verifyRes) {
                CredentialManager crMgr = new OSDCredentialManager();
                if (credentialID != null) {
                    logger.log(Level.INFO, "Updating credential of credential name " + credentialName + " with " + "userName " + userName + " and credential type " + credType);
                    credId = crMgr.addOrUpdateCredential(credProps);
                    // A null id from the save keeps the earlier message, so the client sees the
                    // add-problem text.
                    displayMessage = credId == null ? displayMessage : I18N.getMsg("osd.common.CREDENTIAL_UPDATE_SUCCESS", credentialName);
                } else {
                    logger.log(Level.INFO, "Adding credential of credential name " + credentialName + " with " + "userName " + userName + " and credential type " + credType);
                    // A new credential always needs a password; without one the request ends here
                    // with no reply body.
                    if (password == null) {
                        logger.log(Level.SEVERE, "Cannot add credential, since password is not given..");
                        return null;
                    }
                    credId = crMgr.addOrUpdateCredential(credProps);
                    displayMessage = credId == null ? displayMessage : I18N.getMsg("osd.common.CREDENTIAL_SUCCESS", credentialName);
                }
                // The audit event is written only when the save returned an id.
                if (credId != null) {
                    String loginName = SYMClientUtil.getCurrentlyLoggedInUserName(request);
                    DCEventLogUtil.getInstance().addEvent(4001, loginName, null, "osd.common.CREDENTIAL_MODIFIED_BY", credentialName + "@@@" + loginName, false, CustomerInfoUtil.getInstance().getCustomerId());
                }
            }
            JSONObject outputJSON = new JSONObject();
            outputJSON.put("isSuccess", credId != null);
            // Concatenation turns a null id into the text "null", so a failed save sends
            // credentialID "null" together with isSuccess false.
            outputJSON.put("credentialID", credId + "");
            outputJSON.put("displayMessage", displayMessage);
            response.getWriter().print(outputJSON);
        } catch (Exception ex) {
            // The credential data holds the password, so it is kept out of the log
            logger.log(Level.SEVERE, "IOException in addOrModifyCredential", ex);
        }
        return null;
    }

    /**
     * Prepares the credential dialog. In edit mode it loads the chosen credential row and its
     * domain mapping; it then copies a set of optional context parameters into attributes and
     * forwards to showcredentials, even after most failures.
     */
    private ActionForward showCredentials(HttpServletRequest request, HttpServletResponse response, ActionMapping mapping) throws Exception {
        logger.log(Level.INFO, "Entering showCredentialDetails...");
        Object credentialID = request.getParameter("credential_id");
        // This parse sits outside the try, so a non-numeric credential_id throws
        // NumberFormatException up to execute, which returns osdError.
        credentialID = credentialID != null ? Long.valueOf(Long.parseLong(credentialID.toString())) : credentialID;
        try {
            if (credentialID != null) {
                DataObject credentialDO = new OSDCredentialManager().getCredentialDO(new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL));
                // An id with no matching row returns null, so neither a page nor a body is sent.
                if (credentialDO.isEmpty()) {
                    logger.log(Level.SEVERE, "CredentialDO is empty for the credential ID " + credentialID);
                    return null;
                }
                Row credRow = credentialDO.getRow("Credential");
                // Looks up the domain mapping rows related to this credential row; a credential
                // with no domain simply skips the domain attributes.
                DataObject domainCredDO = SyMUtil.getPersistence().get("ManagedDomainCredentialRel", credRow);
                if (!domainCredDO.isEmpty()) {
                    Long domainId = (Long) domainCredDO.getFirstValue("ManagedDomainCredentialRel", "DOMAINRESOURCE_ID");
                    DataObject domainDO = SoMADUtil.getInstance().getManagedDomainsDO(new Criteria(Column.getColumn("ManagedDomain", "RESOURCE_ID"), domainId, QueryConstants.EQUAL));
                    request.setAttribute("SelectedDomain", (String) domainDO.getFirstValue("Resource", "NAME"));
                    // An IS_ROOT value of 1 marks the credential as the domain's root account.
                    request.setAttribute("rootAccCred", ((Integer) domainCredDO.getFirstValue("ManagedDomainCredentialRel", "IS_ROOT")) == 1);
                }
                Properties props = SyMUtil.getRowAsProp(credRow);
                // The "--" placeholder is dropped so that the form shows an empty remark. A row
                // without REMARKS throws here; the generic catch logs it and the page renders
                // without CredentialProps.
                if (props.get("REMARKS").equals("--")) {
                    props.remove("REMARKS");
                }
                request.setAttribute("CredentialProps", props);
            } else {
                logger.log(Level.INFO, "Showing Add Credential Window...");
            }
            request.setAttribute("allCredentials", new OSDCredentialManager().getCredentialDOProps());
            request.setAttribute("allDomains", SoMADUtil.getInstance().getAllManagedDomains(null));
            String reqFrom = null;
            String fromDomain = null;
            // Each of these parameters is trimmed only after requestContains confirms it is among
            // the parameter names, which guards the trim against a missing value.
            if (OSDUtil.getInstance().requestContains(request.getParameterNames(), "isFrom")) {
                reqFrom = request.getParameter("isFrom").trim();
            }
            if (OSDUtil.getInstance().requestContains(request.getParameterNames(), "fromDomain")) {
                fromDomain = request.getParameter("fromDomain").trim();
            }
            // The shareRepo, driverRepo and driverLibrary callers all get the same share and
            // driver attributes. Note that filePath is stored as isFilePath, and the three flags
            // read false when absent.
            if (reqFrom != null && (reqFrom.equalsIgnoreCase("shareRepo") || reqFrom.equalsIgnoreCase("driverRepo")
                    || reqFrom.equalsIgnoreCase("driverLibrary"))) {
                String driverName = request.getParameter("driverName");
                String sharePath = request.getParameter("sharePath");
                String shareName = request.getParameter("shareName");
                String fileType = request.getParameter("fileType");
                String filePath = request.getParameter("filePath");
                boolean isNew = Boolean.valueOf(request.getParameter("isNewShare"));
                boolean goback = Boolean.valueOf(request.getParameter("showgoBack"));
                boolean isDForm = Boolean.valueOf(request.getParameter("isDForm"));
                request.setAttribute("isDForm", isDForm);
                request.setAttribute("reqFrom", reqFrom);
                request.setAttribute("driverName", driverName);
                request.setAttribute("sharePath", sharePath);
                request.setAttribute("shareName", shareName);
                request.setAttribute("fileType", fileType);
                request.setAttribute("isFilePath", filePath);
                request.setAttribute("isNewShare", isNew);
                request.setAttribute("showgoback", goback);
            } else if (reqFrom != null && reqFrom.equalsIgnoreCase("editOU")) {
                request.setAttribute("reqFrom", reqFrom);
                boolean goback = Boolean.valueOf(request.getParameter("showgoBack"));
                request.setAttribute("showgoback", goback);
            }
            // With fromDomain=true, the values the user already typed, password included, are
            // handed back so that the form can be refilled.
            if (fromDomain != null && fromDomain.equalsIgnoreCase("true")) {
                request.setAttribute("credentialName", request.getParameter("credentialName"));
                request.setAttribute("domainTypeSelected", request.getParameter("domainTypeSelected"));
                request.setAttribute("domainNameSelected", request.getParameter("domainNameSelected"));
                request.setAttribute("userName", request.getParameter("userName"));
                request.setAttribute("password", request.getParameter("password"));
                request.setAttribute("description", request.getParameter("description"));
                request.setAttribute("fillCredentialInfo", true);
            }
            // The path is stored as sharepath in lower case here, unlike the sharePath attribute
            // set above, so the JSP reads the two under different names.
            if (request.getParameter("editShare") != null) {
                request.setAttribute("editShare", request.getParameter("editShare"));
                String sharePath = request.getParameter("sharePath");
                String shareName = request.getParameter("shareName");
                String credential = request.getParameter("shareCredential");
                String shareID = request.getParameter("shareID");
                String editShareType = request.getParameter("editShareType");
                request.setAttribute("editShareType", editShareType);
                request.setAttribute("shareName", shareName);
                request.setAttribute("sharepath", sharePath);
                request.setAttribute("shareCredential", credential);
                request.setAttribute("shareID", shareID);
            }


        } catch (DataAccessException ex) {
            logger.log(Level.SEVERE, "Exception in getting the managed credential DO of credential ID " + credentialID, ex);
        } catch (SyMException ex) {
            logger.log(Level.SEVERE, "Exception in converting the rows as properties for credential ID " + credentialID, ex);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in getting all the credentials for credential id" + credentialID, ex);
        }
        // Set outside the try so that shareType reaches the page even after a failure.
        if (request.getParameter("shareType") != null) {
            request.setAttribute("shareType", request.getParameter("shareType"));
        }
        return mapping.findForward("showcredentials");
    }

    /**
     * Writes one pipe-delimited usage summary with a leading pipe and no trailing pipe, for
     * example "|lwk-unlimited|lsr-10|img-3|dtmp-2|dimg-5|bm-1|dsr-0|dwk-4|meTr-" followed by the
     * tracker id. On failure the exception is logged and nothing is written.
     */
    private ActionForward getOSDInfoForCustomer(HttpServletResponse response) throws Exception{
        try {
            // Licensed Server Machines count
            String licensedServerCount = ((OSDLicenseImpl) OSDLicenseImpl.class.newInstance()).getLicensedMachineCount(OSDConstants.SERVER_OS_STATUS);
            if (licensedServerCount == null || licensedServerCount.equalsIgnoreCase("unlimited")) {
                licensedServerCount = "unlimited";
            }
            // Licensed WorkStation Machines count
            String licensedWorkStationCount = ((OSDLicenseImpl) OSDLicenseImpl.class.newInstance()).getLicensedMachineCount(OSDConstants.DESKTOP_OS_STATUS);
            if (licensedWorkStationCount == null || licensedWorkStationCount.equalsIgnoreCase("unlimited")) {
                licensedWorkStationCount = "unlimited";
            }
            // Deployed server Machines count
            int deployedServerMachineCount = OSDDeploymentUtil.getInstance().getDeployedMACCount(OSDConstants.SERVER_OS_STATUS);
            // Deployed WorkStation Machines count
            int deployedWorkStationCount = OSDDeploymentUtil.getInstance().getDeployedMACCount(OSDConstants.DESKTOP_OS_STATUS);
            // A -1 result from getDeployedMACCount is reported as 0 in the summary.
            deployedWorkStationCount = deployedWorkStationCount == -1 ? 0 : deployedWorkStationCount;
            deployedServerMachineCount = deployedServerMachineCount == -1 ? 0 : deployedServerMachineCount;
            // Image Success Count
            int createdImageCount = OSDImagingUtil.getInstance().getImageSuccessCount();
            // Deployment Template Count
            int createdDeploymentTemplateCount = OSDDeploymentUtil.getInstance().getDeploymentTemplateCount();
            // Deploy Image Count
            int createdDeployImageCount = OSDTaskConfigUtil.getInstance().getTaskCount();
            // Bootable Media Count
            int createdBootableMediaCount = OSDPEMediaUtil.getInstance().getMediaSuccessCount();
            String customerOSDUsedDetails = "|";
            customerOSDUsedDetails = customerOSDUsedDetails + "lwk-" + licensedWorkStationCount + "|";
            customerOSDUsedDetails = customerOSDUsedDetails + "lsr-" + licensedServerCount + "|";
            customerOSDUsedDetails = customerOSDUsedDetails + "img-" + createdImageCount + "|";
            customerOSDUsedDetails = customerOSDUsedDetails + "dtmp-" + createdDeploymentTemplateCount + "|";
            customerOSDUsedDetails = customerOSDUsedDetails + "dimg-" + createdDeployImageCount + "|";
            customerOSDUsedDetails = customerOSDUsedDetails + "bm-" + createdBootableMediaCount + "|";
            customerOSDUsedDetails = customerOSDUsedDetails + "dsr-" + deployedServerMachineCount + "|";
            customerOSDUsedDetails = customerOSDUsedDetails + "dwk-" + deployedWorkStationCount + "|";
            String meTrID = METrackerUtil.getMEDCTrackId();
            customerOSDUsedDetails = customerOSDUsedDetails + "meTr-" + meTrID;
            PrintWriter out = response.getWriter();
            out.print(customerOSDUsedDetails);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception getOSDInfoForCustomer() : " + e);
        }
        return null;
    }

    /**
     * Passes the request and the current customer id to setServerIPMediaVersionMessage, then
     * renders the PE_MEDIA_MESSAGE_BOX forward. Failures are rethrown to execute.
     */
    public ActionForward setIpPeMediaVersionMsgBox(HttpServletRequest request, HttpServletResponse response, ActionMapping actionMapping) throws Exception {
        try {
            OSDWebClientUtil.getInstance().setServerIPMediaVersionMessage(request, CustomerInfoUtil.getInstance().getCustomerId());
            return actionMapping.findForward("PE_MEDIA_MESSAGE_BOX");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in setIpPeMediaVersionMsgBox : ", ex);
            throw ex;
        }
    }

    /**
     * Loads one domain's details for the modify-domain page, looking it up by RESOURCE_ID first
     * and by domainName only when no id is given. With neither parameter, or after any failure,
     * the page is still forwarded, just without domainDetails.
     */
    public ActionForward setDomainDetails(HttpServletRequest request, HttpServletResponse response, ActionMapping mapping) throws Exception {
        try {
            String domainName = request.getParameter("domainName");
            String resID = request.getParameter("RESOURCE_ID");
            Properties props = null;
            if (resID != null) {
                // A non-numeric RESOURCE_ID throws NumberFormatException here, which the catch
                // below logs.
                Long resourceID = new Long(resID);
                props = constructDomainProps(resourceID);
            } else if (domainName != null) {
                props = constructDomainProps(domainName);
            }
            if (props != null) {
                // This overwrites the actionToPerform that constructDomainProps chose. It becomes
                // editAndSelectComputers when both USER_NAME and PASSWORD are non-empty.
                props.put("actionToPerform", "edit");
                props.put("currentPage", "editCredPage");
                if (props.get("USER_NAME") != null && !props.get("USER_NAME").equals("")
                        && props.get("PASSWORD") != null && !props.get("PASSWORD").equals("")) {
                    props.put("actionToPerform", "editAndSelectComputers");
                    String encodedUsrName = (String) props.get("USER_NAME");
                    props.setProperty("USER_NAME", encodedUsrName);
                }
                // For the MDM product the domain is always presented as AD, and isShowAD is set to
                // No.
                if (DMApplicationHandler.isMdmProduct()) {
                    props.put("IS_AD_DOMAIN", "true");
                    request.setAttribute("isShowAD", "No");
                }
                // Only the NetBIOS name and NAME are HTML-attribute encoded before they reach the
                // JSP; the other props are put on the request as loaded.
                if (props.get("DOMAIN_NETBIOS_NAME") != null) {
                    String encodedDomainName = DMIAMEncoder.encodeHTMLAttribute((String) props.get("DOMAIN_NETBIOS_NAME"));
                    props.put("DOMAIN_NETBIOS_NAME", encodedDomainName);
                }
                if (props.get("NAME") != null) {
                    String encodedName = DMIAMEncoder.encodeHTMLAttribute((String) props.get("NAME"));
                    props.put("NAME", encodedName);
                }
                request.setAttribute("domainDetails", props);
                String domParam = request.getParameter("domParam");
                // domParam is forwarded only when it is non-empty.
                if (domParam != null && !domParam.equals("")) {
                    request.setAttribute("domParam", domParam);
                }
            }
        } catch (Exception exp) {
            logger.log(Level.WARNING, "Exception in setDomainDetails : ", exp);
        }
        return mapping.findForward("modifyDomain");
    }

    /**
     * Loads a domain by resource id and classifies it. A value counts as set when it is non-null,
     * non-empty and not "--". DC name, user and password all set gives buildADTree and
     * IS_AD_DOMAIN true. No DC name but user and password set gives buildWGTree true and
     * IS_AD_DOMAIN false. Otherwise both tree flags stay false and IS_AD_DOMAIN is left as loaded.
     */
    private Properties constructDomainProps(Long resourceID) throws Exception {
        Properties props = DomainHandler.getInstance().getDomainInfo(resourceID);
        String adDomainName = (String) props.get("AD_DOMAIN_NAME");
        String dcName = (String) props.get("DC_NAME");
        String userName = (String) props.get("USER_NAME");
        String password = (String) props.get("PASSWORD");
        // setCurrentDomainDetails is called here, before the tree flags and actionToPerform are
        // added. It is called again below only in the branch where none of the four values is set.
        SoMADUtil.getInstance().setCurrentDomainDetails(props);
        props.put("buildADTree", "false");
        props.put("buildWGTree", "false");
        if (dcName != null && !dcName.equals("") && !dcName.equals("--")
                && userName != null && !userName.equals("") && !userName.equals("--")
                && password != null && !password.equals("") && !password.equals("--")) {
            props.put("buildADTree", "true");
            props.put("IS_AD_DOMAIN", "true");
        } else if ((dcName == null || dcName.equals("") || dcName.equals("--"))
                && userName != null && !userName.equals("") && !userName.equals("--")
                && password != null && !password.equals("") && !password.equals("--")) {
            props.put("buildWGTree", "true");
            props.put("IS_AD_DOMAIN", "false");
        }
        // actionToPerform is showComputerAndEditCred only when both user and password are set, and
        // showComputer otherwise. Example: AD name "corp.local", DC "--", user "admin", password
        // "" gives no tree flag and showComputer.
        if ((adDomainName != null && !adDomainName.equals("") && !adDomainName.equals("--"))
                || (dcName != null && !dcName.equals("") && !dcName.equals("--"))
                || (userName != null && !userName.equals("") && !userName.equals("--"))
                || (password != null && !password.equals("") && !password.equals("--"))) {
            if (userName != null && !userName.equals("") && !userName.equals("--")
                    && password != null && !password.equals("") && !password.equals("--")) {
                props.put("actionToPerform", "showComputerAndEditCred");
            } else {
                props.put("actionToPerform", "showComputer");
            }
        } else {
            props.put("actionToPerform", "showComputer");
            SoMADUtil.getInstance().setCurrentDomainDetails(props);
        }
        return props;
    }

    /**
     * Same classification as the resource-id overload, but here setCurrentDomainDetails is called
     * only once, before the flags are added. A domain name for which getDomainInfo returns null
     * throws at the first props.get.
     */
    private Properties constructDomainProps(String domainName) throws SyMException, Exception {
        Properties props = DomainHandler.getInstance().getDomainInfo(domainName);
        String adDomainName = (String) props.get("AD_DOMAIN_NAME");
        String dcName = (String) props.get("DC_NAME");
        String userName = (String) props.get("USER_NAME");
        String password = (String) props.get("PASSWORD");
        SoMADUtil.getInstance().setCurrentDomainDetails(props);
        props.put("buildADTree", "false");
        props.put("buildWGTree", "false");
        if (dcName != null && !dcName.equals("") && !dcName.equals("--")
                && userName != null && !userName.equals("") && !userName.equals("--")
                && password != null && !password.equals("") && !password.equals("--")) {
            props.put("buildADTree", "true");
            props.put("IS_AD_DOMAIN", "true");
        } else if ((dcName == null || dcName.equals("") || dcName.equals("--"))
                && userName != null && !userName.equals("") && !userName.equals("--")
                && password != null && !password.equals("") && !password.equals("--")) {
            props.put("buildWGTree", "true");
            props.put("IS_AD_DOMAIN", "false");
        }
        if ((adDomainName != null && !adDomainName.equals("") && !adDomainName.equals("--"))
                || (dcName != null && !dcName.equals("") && !dcName.equals("--"))
                || (userName != null && !userName.equals("") && !userName.equals("--"))
                || (password != null && !password.equals("") && !password.equals("--"))) {
            if (userName != null && !userName.equals("") && !userName.equals("--")
                    && password != null && !password.equals("") && !password.equals("--")) {
                props.put("actionToPerform", "showComputerAndEditCred");
            } else {
                props.put("actionToPerform", "showComputer");
            }
        } else {
            props.put("actionToPerform", "showComputer");
        }
        return props;
    }
}
