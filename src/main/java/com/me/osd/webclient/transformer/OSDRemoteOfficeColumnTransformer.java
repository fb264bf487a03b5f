/*
 * Renders the remote office table for OS deployment. This covers the OSD-enabled status, the
 * distribution server remarks, the image replication status, the office name with its download
 * icon, the action menu and the next replication schedule. Each renderCell call starts from the
 * superclass output and then overwrites VALUE according to the column's property name. A request
 * counts as export when isExport is present and not "false"; export produces plain localized text,
 * while the browser view gets HTML with icons and overlib or popover hovers. Whether the office
 * has a replication policy decides the content of several columns. Column visibility and the
 * header indent are adjusted separately. Failures are logged with their stack trace.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.osd.server.util.DCOSDUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * @Description : TableTransformer implementation for custom generation of columns in the table
 */
public class OSDRemoteOfficeColumnTransformer extends DefaultTransformer {

    /**
     * Get Osd logger object
     */
    static Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * Used to customize the columns
     */
    @Override
    public void renderCell(TransformerContext tableContext) {
        try {
            super.renderCell(tableContext);
            HttpServletRequest request = tableContext.getRequest();
            String osdReplicationPolicyIdColumn = "OSDPolicyToBranchOfficeRel.POLICY_ID";
            String remoteOfficeIdColumn = "BranchOfficeDetails.BRANCH_OFFICE_ID";
            String osdDsRemarksColumn = "OSDDSDetails.REMARKS";
            String remoteOfficeNameColumn = "BranchOfficeDetails.BRANCH_OFFICE_NAME";
            String imageReplicationStatus = "ImageReplicationStatus";
            String nextReplicationSchedule = "nextReplicationSchedule";
            String pxeServerStatus = "PXE_SERVER_STATUS";
            String pxeMediaStatus = "PXE_MEDIA_PUBLISH_STATUS";
            String columnName = tableContext.getPropertyName();
            String isExport = request.getParameter("isExport");
            String value = "--";
            // Codes compared against DisServerDetails.DS_STATUS: 27 means install in progress, and
            // 29 and 31 mean install or uninstall failure.
            int AGENT_INSTALLATION_FAILURE = 29;
            int AGENT_UNINSTALLATION_FAILURE = 31;
            int AGENT_INSTALL_INPROGRESS = 27;

            HashMap columnProperties = tableContext.getRenderedAttributes();
            Long remoteOfficeId = (Long) tableContext.getAssociatedPropertyValue(remoteOfficeIdColumn);
            // A null policy id means the office has no OSD replication policy, so it is "not
            // configured" for the status, name, action and schedule columns.
            Object osdReplicationPolicyId = tableContext.getAssociatedPropertyValue(osdReplicationPolicyIdColumn);

            if (columnName.equalsIgnoreCase(osdReplicationPolicyIdColumn)) {
                columnProperties.put("VALUE", getOSDEnabledStatus(isExport, osdReplicationPolicyId));
            } else if (columnName.equalsIgnoreCase(osdDsRemarksColumn)) {

                // The status may be null, so each comparison checks for null before unboxing.
                Integer status = (Integer) tableContext.getAssociatedPropertyValue("DisServerDetails.DS_STATUS");
                Object dcDSRemarks = tableContext.
                        getAssociatedPropertyValue("DisServerDetails.REMARKS");
                String dcDSRemarksString = null;
                if (dcDSRemarks != null) {
                    dcDSRemarksString = dcDSRemarks.toString();
                    // The stored remark is an i18n string parsed into a message key and an
                    // optional argument. Only the key and the first argument are used when the
                    // localized text is built.
                    String[] remarks = I18NUtil
                            .parseI18NString(dcDSRemarksString);
                    dcDSRemarksString = I18N.getMsg(remarks[0]);
                    if (remarks.length > 1) {
                        dcDSRemarksString = I18N.getMsg(remarks[0],
                                new Object[]{remarks[1]});
                    }
                }
                // Export precedence: install in progress, then the failure remarks, then "yet to
                // enable OSD", then the row's own REMARKS value.
                if (isExport != null && !isExport.equalsIgnoreCase("false")) {
                    if (status != null && status == AGENT_INSTALL_INPROGRESS) {
                        value = I18N.getMsg("dc.admin.RO.DS_Install_InProgress");
                    } else if (status != null && (status == AGENT_INSTALLATION_FAILURE || status == AGENT_UNINSTALLATION_FAILURE)) {
                        value = dcDSRemarksString;
                    } else if (osdReplicationPolicyId == null) {
                        value = I18N.getMsg("osd.ro.settings.YET_TO_ENABLE_OSD");
                    } else {
                        // A null REMARKS value throws here; the catch then leaves the cell as the
                        // superclass rendered it.
                        value = tableContext.getAssociatedPropertyValue(columnName).toString();
                    }

                } else {
                    if (status != null && status == AGENT_INSTALL_INPROGRESS) {
                        value = I18N.getMsg("dc.admin.RO.DS_Install_InProgress");
                    } else if (status != null && dcDSRemarksString != null && (status == AGENT_INSTALLATION_FAILURE || status == AGENT_UNINSTALLATION_FAILURE)) {
                        value = dcDSRemarksString;
                        // Text longer than 30 characters is cut to its first 29 plus "...", with
                        // the full text in an overlib tooltip. For example, a 40-character remark
                        // shows 29 characters and "...". Failures use the red text style.
                        if (value.length() > 30) {
                            value = "<span class='bodytextred' onmouseout='return nd();' onmouseover=\"return overlib('<div class=overlib >" + value + " </div>', FULLHTML);\" >" + value.substring(0, 29) + "..." + "</span>";
                        }
                    } else if (osdReplicationPolicyId == null) {
                        value = I18N.getMsg("osd.ro.settings.YET_TO_ENABLE_OSD");
                    } else {
                        value = tableContext.getAssociatedPropertyValue(columnName).toString();
                        if (value.length() > 30) {
                            value = "<span class='bodytext' onmouseout='return nd();' onmouseover=\"return overlib('<div class=overlib >" + value + "</div>', FULLHTML);\" >" + value.substring(0, 29) + "..." + "</span>";
                        }
                    }
                }
                columnProperties.put("VALUE", value);
            } else if (columnName.equalsIgnoreCase(imageReplicationStatus)) {
                columnProperties.put("VALUE", getImageReplicationStatus(remoteOfficeId, isExport));
            } else if (columnName.equalsIgnoreCase(remoteOfficeNameColumn)) {
                value = tableContext.getAssociatedPropertyValue(columnName).toString();
                // The customer id is parsed from the string form of the CUSTOMER_ID value and is
                // passed to the download call.
                Long customerID = Long.parseLong(tableContext.getAssociatedPropertyValue("BranchOfficeDetails.CUSTOMER_ID").toString());
                // showRODetails receives "Admin" as the tab in the OSD product and "OSD"
                // otherwise; the image replication cell uses the same rule.
                String tab = CustomerInfoUtil.isOSDProduct() ? "Admin" : "OSD";
                // In export the raw office name stays as the cell value.
                if ((isExport != null && !isExport.equalsIgnoreCase("false"))) {
                    //Do Nothing
                } else if (osdReplicationPolicyId != null) {
                    // For an office with a policy, the download icon calls downloadBranchOffice
                    // with the office id, the script-escaped name and the customer id. The
                    // HTML-encoded name opens the office details.
                    value = "&nbsp;&nbsp;&nbsp;&nbsp;<span class='cursorPointer' onmouseout='return nd();' onmouseover=\"return overlib('<div class=overlib >" + I18N.getMsg("osd.media.tool.DOWNLOAD_TOOL") + "</div>', FULLHTML);\" onclick=\"javascript:downloadBranchOffice(" + remoteOfficeId + ", '" + OSDUtil.getInstance().escapeForScriptAttribute(value) + "'," + customerID + ")\"><img src=\"/images/download1.png\" height=\"13\" width=\"13\" border=\"0\" style=\"display: inline;\" class='shareAvailable'/></span>"
                            + "<span class='blueTxt cursorPointer osdRoNameMC' onClick='showRODetails(" + remoteOfficeId + ",\"" + tab + "\")' style='padding-left:10px' id='branchName_" + remoteOfficeId + "'>" + DMIAMEncoder.encodeHTML(value) + "</span>";
                } else {
                    // Without a policy, the icon and the name get a not-allowed cursor and a fixed
                    // English tooltip, and have no click handlers.
                    value = "&nbsp;&nbsp;&nbsp;&nbsp;<span style='cursor:not-allowed' onmouseout='return nd();' onmouseover=\"return overlib('<div class=overlib >OS deployment is not configured</div>', FULLHTML);\" ><img src=\"/images/download1.png\" height=\"13\" width=\"13\" border=\"0\" style=\"display: inline;\" class='shareAvailable'/></span>"
                            + "<span class='osdRoNameMC'  style='cursor:not-allowed;padding-left:10px'"
                            + " onmouseout='return nd();' onmouseover=\"return overlib('<div class=overlib >OS deployment is not configured</div>', FULLHTML);\" "
                            + " id='branchName_" + remoteOfficeId + "'>" + DMIAMEncoder.encodeHTML(value) + "</span>";
                }
                columnProperties.put("VALUE", value);
            } else if (columnName.equalsIgnoreCase("Action")) {
                // The placeholder becomes a call such as osdRoAction(5,true ), where the second
                // argument reports whether the office has a policy.
                String actionStr = ("<div style=\"padding-left:10px\"><a href=\"<JS_ACTION_CALL>\"><img src=\"/images/action_dropdown.png\" width=\"20\" height=\"16\" hspace=\"3\" vspace=\"0\" align=\"absmiddle\"></a></div>").replace("<JS_ACTION_CALL>", "javascript:osdRoAction(" + remoteOfficeId + "," + (osdReplicationPolicyId != null) + " )");
                columnProperties.put("VALUE", actionStr);

            } else if (columnName.equalsIgnoreCase(nextReplicationSchedule)) {
                // Without a policy the cell keeps the default "--".
                if (osdReplicationPolicyId != null) {
                    // The policy's days of week and window start and end times are read from the
                    // returned table by key. A missing key throws, and the catch leaves the cell
                    // unchanged.
                    Hashtable<String, Object> replicationPolicyHash = DCOSDUtil.getInstance().getReplicationPolicyDetails((Long) osdReplicationPolicyId);
                    if (OSDRemoteOfficeUtil.getInstance().isReplicationPolicyWindowOpen(replicationPolicyHash.get("REP_DAYS_OF_WEEK").toString(),
                            replicationPolicyHash.get("REP_WINDOW_START_TIME").toString(), replicationPolicyHash.get("REP_WINDOW_END_TIME").toString())) {
                        value = I18N.getMsg("osd.ro.common.REPLICATION_WINDOW_OPEN");
                    } else {
                        // If the helper does not report the window as open, the next period is
                        // computed from the days of week and the start time.
                        value = OSDRemoteOfficeUtil.getInstance().getNextReplicationPeriod(replicationPolicyHash.get("REP_DAYS_OF_WEEK").toString(), replicationPolicyHash.get("REP_WINDOW_START_TIME").toString());
                    }
                }
                columnProperties.put("VALUE", value);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in OSDRemoteOfficeColumnTransformer : renderCell", e);
        }
    }

    /**
     * @Description : Method to render column to display the Image Replication
     * Status
     *
     * @param remoteOfficeId
     * @param isExport
     * @return
     */
    private Object getImageReplicationStatus(Long remoteOfficeId, String isExport) {
        // The empty string is returned if the lookup fails, or in export when the status matches
        // no case.
        String value = "";
        try {
            JSONObject popOverDetails = OSDRemoteOfficeUtil.getInstance().getImageReplicationCount(remoteOfficeId);
            // Status codes handled: -1 yet to start, 0 completed, 2 in progress, 3 stopped. The
            // export switch has no default, so any other code exports as empty. In the browser
            // view, -1 and any other code fall to the yet-to-start icon.
            int imageReplicationStatus = OSDRemoteOfficeUtil.getInstance().getImageReplicationStatus(popOverDetails);
            if (isExport != null && !isExport.equalsIgnoreCase("false")) {
                switch (imageReplicationStatus) {
                    case -1:
                        value = I18N.getMsg("osd.ro.imagereplication.YET_TO_START");
                        break;
                    case 0:
                        value = I18N.getMsg("osd.ro.imagereplication.COMPLETED");
                        break;
                    case 2:
                        value = I18N.getMsg("osd.ro.imagereplication.INPROGRESS");
                        break;
                    case 3:
                        value = I18N.getMsg("osd.ro.imagereplication.STOPPED");
                        break;
                }
            } else {
                switch (imageReplicationStatus) {
                    case 0: // completed
                        value = "<img src='/images/sdp-blue/success.png' width='14' height='14' align='absmiddle' />&nbsp;&nbsp;" + I18N.getMsg("osd.ro.imagereplication.REPLICATION_CYCLE_COMPLETED");
                        break;
                    case 2: // in progress
                        value = "<img src='/images/s_progressbar.gif' width='14' height='14' align='absmiddle' />&nbsp;&nbsp;" + I18N.getMsg("osd.ro.imagereplication.INPROGRESS");
                        break;
                    case 3: // stopped
                        value = "<img src='/images/call_error.png' width='14' height='14' align='absmiddle' />&nbsp;&nbsp;" + I18N.getMsg("osd.ro.imagereplication.STOPPED");
                        break;
                    default: // unknown or yet to start
                        value = "<img src='/images/alert-small.gif' width='14' height='14' align='absmiddle' />&nbsp;&nbsp;" + I18N.getMsg("osd.ro.imagereplication.YET_TO_START");
                }
                String progressPopOver = "";
                // The hover popover is added only when the count JSON has at least one key. The
                // JSON text is HTML-encoded before it goes into the showPopOverMsg argument.
                if (popOverDetails.length() > 0) {
                    progressPopOver = "onmouseover=\"javascript:showPopOverMsg('" + DMIAMEncoder.encodeHTML(popOverDetails.toString())
                            + "', this, 'osdPopOver')\" onmouseout='hideCustomMessage()'";
                }
                String tab = CustomerInfoUtil.isOSDProduct() ? "Admin" : "OSD";
                // The status text is wrapped in a clickable span that opens the office details.
                value = "<span class='blueTxt cursorPointer popOverlabel' " + progressPopOver + " onClick='showRODetails(" + remoteOfficeId + ",\"" + tab + "\")'>" + value + "</span>";
            }

        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in OSDRemoteOfficeColumnTransformer : getImageReplicationStatus", ex);
        }
        return value;
    }

    /**
     * Method used for customizing the Header Display
     */
    @Override
    public void renderHeader(TransformerContext tableContext) throws Exception {
        try {
            super.renderHeader(tableContext);
            HttpServletRequest request = tableContext.getRequest();
            String isExport = request.getParameter("isExport");
            HashMap headerProperties = tableContext.getRenderedAttributes();
            String displayName = tableContext.getDisplayName();

            // Outside export, the remote office name header gets the same four-space prefix that
            // the name cells carry before their download icon.
            if ((isExport == null || isExport.equalsIgnoreCase("false")) && displayName.equals(I18N.getMsg("osd.ro.common.REMOTE_OFFICE_NAME"))) {
                headerProperties.put("VALUE", "&nbsp;&nbsp;&nbsp;&nbsp;" + displayName);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in OSDRemoteOfficeColumnTransformer : renderHeader", e);
        }
    }

    /**
     * Method to enable or disable columns
     */
    @Override
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
        try {
            String columnAlias = tableContext.getPropertyName();
            HttpServletRequest request = tableContext.getRequest();
            String isExport = request.getParameter("isExport");
            // Here only an isExport of "true", in any case, hides the columns, whereas the other
            // methods treat any value except "false" as export. The alias comparison ignores case,
            // so "imageReplicationStatus" also matches the ImageReplicationStatus property.
            if (isExport != null && isExport.equalsIgnoreCase("true") && (columnAlias.equalsIgnoreCase("Action") || columnAlias.equalsIgnoreCase("imageReplicationStatus"))) {
                return false;
            } else if (columnAlias.equalsIgnoreCase("Action")) {
                // Outside export, the Action column is decided only by the servlet request's
                // OSD_Deployment_Write role check, without consulting the superclass.
                return (request.isUserInRole("OSD_Deployment_Write"));
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in OSDRemoteOfficeColumnTransformer : checkIfColumnRendererable ", ex);
        }
        // Reached for all other columns, and also after an exception.
        return super.checkIfColumnRendererable(tableContext);
    }

    /**
     * Get OSD Enabled status- whether OSD policy associated or not
     *
     * @param isExport
     * @param replicationPolicyId
     * @return
     */
    private String getOSDEnabledStatus(String isExport, Object replicationPolicyId) {
        String value = "--";
        try {
            // The localized configured or not-configured text is the whole export value; the
            // browser view adds a status icon in front of it.
            value = replicationPolicyId != null ? I18N.getMsg("osd.common.CONFIGURED") : I18N.getMsg("osd.common.NOT_CONFIGURED");
            if ((isExport != null && !isExport.equalsIgnoreCase("false"))) {
                // Do Nothing
            } else {
                if (replicationPolicyId != null) {
                    value = "<img src='/images/success.gif' align='absmiddle' />&nbsp;&nbsp;" + value;
                } else {
                    value = "<img src='/images/blacklist_app_disabled.png' align='absmiddle' />&nbsp;&nbsp;" + value;
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in OSDRemoteOfficeColumnTransformer : getOSDEnabledStatus ", e);
        }
        return value;
    }

}
