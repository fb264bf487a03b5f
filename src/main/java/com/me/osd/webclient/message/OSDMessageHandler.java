/*
 * Fills in placeholders in product messages before they are shown. modifyMsgProperty reads
 * MSG_NAME, MSG_CONTENT and MSG_TITLE and picks a branch by message name, compared
 * case-insensitively. In most branches it replaces literal {0}, {1} and {2} tokens with web server
 * ports, license figures, domain or credential details, or the product display name. Two branches
 * instead append localized HTML or rebuild the content. The same Properties object is updated and
 * returned, so callers see the change in place, and any exception is logged and rethrown.
 */
package com.me.osd.webclient.message;

import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.framework.webclient.message.MsgHandler;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.license.OSDLicenseImpl;
import com.me.osd.server.util.OSDRemoteOfficeUtil;
import com.me.osd.server.util.OSDWebClientUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class OSDMessageHandler implements MsgHandler {

    private Logger osdLogger = Logger.getLogger("OSDLogger");
    /**
     * Placeholders are substituted with String.replace, which matches the token text literally and
     * replaces every occurrence.
     */
    private static final String DELIMETER_0 = "{0}";
    private static final String DELIMETER_1 = "{1}";
    private static final String DELIMETER_2 = "{2}";
    public OSDMessageHandler() {
    }

    @Override
    public Properties modifyMsgProperty(Properties msgProperties, Properties userDefined, HttpServletRequest httpServletRequest) throws Exception {
        try {
            // MSG_NAME must be present: the branches call equalsIgnoreCase on it, so a null name
            // throws at the first comparison.
            String messageName = (String) msgProperties.get("MSG_NAME");
            String messageContent = (String) msgProperties.get("MSG_CONTENT");
            String messageTitle = (String) msgProperties.get("MSG_TITLE");
            // Looked up for every message, although only the port and server-restart branches use
            // it.
            String productDisplayName = ProductUrlLoader.getInstance().getValue("displayname");
            if (messageName.equalsIgnoreCase("WS_PORT_BLOCKED_WRITE") || messageName.equalsIgnoreCase("WS_PORT_BLOCKED_READ")) {
                Properties webSettingsProps = WebServerUtil.getWebServerSettings(Boolean.FALSE);
                // {0} becomes the ws.port setting, {1} the wss.port setting and {2} the product
                // display name.
                messageContent = messageContent.replace(DELIMETER_0, webSettingsProps.getProperty("ws.port"));
                messageContent = messageContent.replace(DELIMETER_1, webSettingsProps.getProperty("wss.port"));
                messageContent = messageContent.replace(DELIMETER_2, productDisplayName);
            } else if(messageName.equalsIgnoreCase("OSD_SERVER_LICENSE_REACHED_WRITE") || messageName.equalsIgnoreCase("OSD_SERVER_LICENSE_REACHED_READ")){
                // A license object is created by reflection for each check. Both reached gives the
                // combined server-and-workstation text, server alone gives the server text, and
                // every other case, including neither reached, gives the workstation text.
                Boolean serverLimit = ((OSDLicenseImpl)OSDLicenseImpl.class.newInstance()).isLicenseLimitReachedOrExceeded(OSDConstants.SERVER_OS_STATUS);
                Boolean workStationLimit = ((OSDLicenseImpl)OSDLicenseImpl.class.newInstance()).isLicenseLimitReachedOrExceeded(OSDConstants.DESKTOP_OS_STATUS);
                if(serverLimit && workStationLimit){
                    messageContent = messageContent.replace(DELIMETER_0, I18N.getMsg("osd.license.SERVER_WORKSTATION", new Object[0]));
                }else if(serverLimit){
                    messageContent = messageContent.replace(DELIMETER_0, I18N.getMsg("osd.license.SERVER", new Object[0]));
                }else{
                    messageContent = messageContent.replace(DELIMETER_0, I18N.getMsg("osd.license.WORKSTATION", new Object[0]));
                }
            }else if(messageName.equalsIgnoreCase("OSD_FEATURE_REQUEST_MESSAGE_BOX_WRITE")) {        	
                // Only this branch checks for missing content; elsewhere a null content makes
                // replace throw.
                if(messageContent != null) {
                    messageContent = messageContent.replace(DELIMETER_0, ProductUrlLoader.getInstance().getValue("trackingcode"));
                }
            } else if (messageName.equalsIgnoreCase("OSD_LICENSE_TRIAL_WRITE") || messageName.equalsIgnoreCase("OSD_LICENSE_TRIAL_READ")) {
                // Half the managed-computer count, rounded down by integer division, so 51 gives
                // 25; the count must be a numeric string or parseInt throws. {1} receives the
                // primary contact.
                String workStationLimit = String.valueOf((int)Math.floor(Integer.parseInt(LicenseProvider.getInstance().getNoOfComutersManaged())/2));
                messageContent = messageContent.replace(DELIMETER_0, workStationLimit);
                messageContent = messageContent.replace(DELIMETER_1, LicenseProvider.getInstance().getPrimaryContact());
            } else if(messageName.equalsIgnoreCase("OSD_LICENSE_TRIAL_WRITE") || messageName.equalsIgnoreCase("OSD_LICENSE_TRIAL_READ")) {
                String workStationLimit = LicenseProvider.getInstance().getNoOfComutersManaged();
                messageContent = messageContent.replace(DELIMETER_0, workStationLimit);
            } else if(messageName.equalsIgnoreCase("OSD_DOMAIN_PASSWORD_CHANGED_READ")) {
                messageContent = messageContent.replace(DELIMETER_0, OSDWebClientUtil.getInstance().getPasswordChangedDomain(false));
            } else if(messageName.equalsIgnoreCase("OSD_DOMAIN_PASSWORD_CHANGED_WRITE")) {
                messageContent = messageContent.replace(DELIMETER_0, OSDWebClientUtil.getInstance().getPasswordChangedDomain(true));
            }else if(messageName.equalsIgnoreCase("OSD_NO_DOMAIN_CREDENTIAL_SPECIFIED_WRITE")) {
                messageContent = messageContent.replace(DELIMETER_0, OSDWebClientUtil.getInstance().getCredentialNotSpecified(true));
            }else if(messageName.equalsIgnoreCase("OSD_NO_DOMAIN_CREDENTIAL_SPECIFIED_READ")) {
                messageContent = messageContent.replace(DELIMETER_0, OSDWebClientUtil.getInstance().getCredentialNotSpecified(false));
            }else if(messageName.equalsIgnoreCase("APACHE_SERVER_RESTART_REQUIRED_FOR_IMAGE_REPLICATION_WRITE")) {
                // In the write variant {0} is the display name in both title and content, and {1}
                // lists the images needing the server restart; the read variant below fills only
                // {0}.
                messageTitle = messageTitle.replace(DELIMETER_0, productDisplayName);
                messageContent = messageContent.replace(DELIMETER_0, productDisplayName);
                messageContent = messageContent.replace(DELIMETER_1, OSDRemoteOfficeUtil.getInstance().getServerRestartRequiredImages());
            }else if(messageName.equalsIgnoreCase("APACHE_SERVER_RESTART_REQUIRED_FOR_IMAGE_REPLICATION_READ")) {
                messageTitle = messageTitle.replace(DELIMETER_0, productDisplayName);
                messageContent = messageContent.replace(DELIMETER_0, productDisplayName);
            } else if(messageName.equalsIgnoreCase("RO_ANTIVIRUS_EXCLUSION")) {
                I18N.getMsg("osd.remoteOffice.antivirus.EXCLUSION_REMOVE", new Object[0]);
                // Appends a non-breaking space and a link that opens in a new tab, labelled with
                // the localized learn-more text.
                messageContent = messageContent + "&nbsp<a href=https://www.vendor.example/products/os-deployer/exclude-os-deployer-from-antivirus-scan.html target=\"_blank\">&nbsp;"+I18N.getMsg("osd.common.LEARN_MORE", new Object[0])+"</a>";
            } else if(messageName.equalsIgnoreCase("OSD_REQUEST_DEMO")) {
                // The stored content is discarded and replaced by the localized demo text,
                // followed by two clickable spans, for a demo request and a quote, separated by a
                // pipe; each passes a page address carrying the tracking code as parameter p to
                // the page's openVideo function.
                messageContent = I18N.getMsg("osd.demo.REQUEST_DEMO_CONTENT", new Object[0]);
                String trackingCode = ProductUrlLoader.getInstance().getValue("trackingcode");
                messageContent = messageContent + "&nbsp;&nbsp;<span class='blueTxt cursorPointer' onclick='openVideo(\"https://www.vendor.example/products/os-deployer/request-demo.html?p="+trackingCode+"\")'>"+I18N.getMsg("osd.demo.REQUEST_DEMO", new Object[0])+"</span>&nbsp;&nbsp;|&nbsp;&nbsp;";
                messageContent = messageContent + "<span class='blueTxt cursorPointer' onclick='openVideo(\"https://www.vendor.example/products/os-deployer/get-quote.html?p="+trackingCode+"\")'>"+I18N.getMsg("osd.demo.GET_QUOTE", new Object[0])+"</span>";
            }
            // Both keys are written back even when unchanged; Properties rejects null values, so a
            // message without a title or content fails here and is logged and rethrown.
            msgProperties.put("MSG_CONTENT", messageContent);
            msgProperties.put("MSG_TITLE", messageTitle);
            return msgProperties;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING,"Exception in OSDMessageHandler...", e);
            throw e;
        }
    }
}
