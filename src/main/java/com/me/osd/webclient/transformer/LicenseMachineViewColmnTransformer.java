/*
 * Formats the cells and headers of a table of deployed machines keyed by MAC address. renderCell
 * lets the default transformer fill each cell first, then rewrites the "VALUE" entry of the
 * rendered attributes. Status and machine-type codes become localized labels, blanks become "--",
 * and the checkBox column becomes selection HTML. That checkbox is disabled with a tooltip when a
 * license or retirement condition applies. renderHeader adds a select-all box, and
 * checkIfColumnRendererable decides which columns appear at all. Both render methods show controls
 * only when the request has no isExport parameter and the logged-in user holds
 * OSD_Deployment_Write or OSD_Imaging_Write.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.license.OSDLicenseUtil;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class LicenseMachineViewColmnTransformer extends DefaultTransformer {

    /**
     * Shared by all instances; both render methods log failures here instead of throwing them.
     */
    static Logger osdLogger = Logger.getLogger("OSDLogger");

    public void renderCell(TransformerContext tableContext) {
        try {
	    // Runs first so the rendered attributes already hold the default VALUE that the branches
	    // below read and overwrite.
	    super.renderCell(tableContext);
            HttpServletRequest request = tableContext.getRequest();
            String isExport = request.getParameter("isExport");
            HashMap columnProperties = tableContext.getRenderedAttributes();
            String columnName = tableContext.getPropertyName();
            // Read for every cell from the row's MAC column; the MAC branch and the checkBox
            // lookups both use it.
            String mac = (String) tableContext.getAssociatedPropertyValue("DeployedMACAddresses.MAC_ADDRESS");
            // Evaluated on every cell but only read by the checkBox branch; a result of 0 or more
            // means true, so 0 gives true and -1 gives false.
            boolean isRetireLimitExceeded = ((OSDLicenseUtil.getInstance().checkIfRetiredEnabled(1) < 0) ? Boolean.FALSE : Boolean.TRUE);
            if (columnName.equals("DeployedMACAddresses.MAC_ADDRESS")) {
                columnProperties.put("VALUE", mac);
            } else if (columnName.equals("DeployedMACAddresses.LIVE_STATUS")) {
                if (columnProperties.get("VALUE") != null && !(columnProperties.get("VALUE").toString().equals(""))) {
                    // A non-numeric value makes parseInt throw, which the catch below logs,
                    // leaving the cell as the default render; a number matching neither constant
                    // is shown unchanged.
                    if (Integer.parseInt(columnProperties.get("VALUE").toString()) == OSDConstants.TARGET_DEPLOYED_STATUS) {
                        columnProperties.put("VALUE", I18N.getMsg("osd.license.DEPLOYED"));
                    } else if(Integer.parseInt(columnProperties.get("VALUE").toString()) == OSDConstants.TARGET_RETIRED_STATUS) {
                        columnProperties.put("VALUE", I18N.getMsg("osd.license.RETIRED"));
                    }
                } else {
                    // Null or empty status is shown as "--"; the machine-type column below does
                    // the same.
                    columnProperties.put("VALUE", "--");
                }
            } else if (columnName.equals("DeployedMACAddresses.MACHINE_TYPE")) {
                if (columnProperties.get("VALUE") != null && !(columnProperties.get("VALUE").toString().equals(""))) {
                    if(Integer.parseInt(columnProperties.get("VALUE").toString())== OSDConstants.SERVER_OS_STATUS) {
                        columnProperties.put("VALUE", I18N.getMsg("osd.license.SERVER"));
                    }else if(Integer.parseInt(columnProperties.get("VALUE").toString())== OSDConstants.DESKTOP_OS_STATUS) {
                        columnProperties.put("VALUE", I18N.getMsg("osd.license.WORKSTATION"));
                    }
                } else {
                    columnProperties.put("VALUE", "--");
                }
            } else if (columnName.equals("checkBox")) {
                // The login ID feeds the role checks, and the MAC's ID becomes the checkbox value
                // submitted as object_list.
                Long technicianID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
                Long macAddressId = OSDUtil.getInstance().getMACAddressID(mac);
                // Any isExport value, even "false", counts as export here and yields an empty
                // cell, unlike checkIfColumnRendererable, which only reacts to "true".
                if (isExport == null && (DMUserHandler.isUserInRole(technicianID, "OSD_Deployment_Write") || DMUserHandler.isUserInRole(technicianID, "OSD_Imaging_Write"))) {
                    String checkBox = "<input type=\"checkbox\" value=\"" + macAddressId + "\" name=\"object_list\" onclick=\"javascript:selectDeselectGlobalCheck(this)\">";
                    // Each later check replaces the earlier markup, so a retired MAC outranks a
                    // managed one, which outranks the retire-limit case; every variant is disabled
                    // and wrapped in a div with a hover message.
                    if (isRetireLimitExceeded) {
                        String msg = I18N.getMsg("osd.license.RETIRE_LIMIT_REACHED");
                        checkBox = "<div onmouseover=\"showCustomMessage('"+msg+"',this,'"+msg+"');\" onmouseout=\"hideCustomMessage();\"><input type=\"checkbox\" value=\"" + macAddressId + "\" name=\"object_list\" disabled onclick=\"javascript:selectDeselectGlobalCheck(this)\"></div>";
                    }
                    // Checks whether the MAC belongs to a managed computer of the current
                    // customer.
                    if ((LicenseProvider.getInstance().getDCLicenseAPI()).isManagedMacAddress(mac, CustomerInfoUtil.getInstance().getCustomerId())) {
                        String msg = I18N.getMsg("osd.license.MANAGED_COMPUTERS");
                        checkBox = "<div onmouseover=\"showCustomMessage('"+msg+"',this,'"+msg+"');\" onmouseout=\"hideCustomMessage();\"><input type=\"checkbox\" value=\"" + macAddressId + "\" name=\"object_list\" disabled onclick=\"javascript:selectDeselectGlobalCheck(this)\"></div>";
                    }
                    if(OSDDeploymentUtil.getInstance().isMACAddressesRetired(mac)) {
                        String msg = I18N.getMsg("osd.license.RETIRED");
                        checkBox = "<div onmouseover=\"showCustomMessage('"+msg+"',this,'"+msg+"');\" onmouseout=\"hideCustomMessage();\"><input type=\"checkbox\" value=\"" + macAddressId + "\" name=\"object_list\" disabled onclick=\"javascript:selectDeselectGlobalCheck(this)\"></div>";
                    }
                    columnProperties.put("VALUE", checkBox);
                } else {
                    columnProperties.put("VALUE", "");
                }
            }
        } catch(Exception e) {
            // Whatever VALUE was set before the failure stays in place.
            osdLogger.log(Level.WARNING,"Exception in LicenseMachineViewColmnTransformer : renderCell",e);
        }
    }

    public void renderHeader(TransformerContext tableContext) throws Exception {
        try {
	    super.renderHeader(tableContext);
            HttpServletRequest request = tableContext.getRequest();
            String isExport = request.getParameter("isExport");
            HashMap headerProperties = tableContext.getRenderedAttributes();
            String displayName = tableContext.getDisplayName();
            // The header is matched by its localized display name, so the match depends on the
            // message for the current locale.
            if (displayName.equals(I18N.getMsg("osd.common.CHECKBOX_COLUMN"))) {
                String checkAll = "";
                Long technicianID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
                if(isExport == null && (DMUserHandler.isUserInRole(technicianID, "OSD_Deployment_Write") || DMUserHandler.isUserInRole(technicianID, "OSD_Imaging_Write"))) { 
                    checkAll = "<input type=\"checkbox\" id=\"selectAll\" value=\"SelectAll\" name=\"selectcheckbox\" onclick=\"javascript:selectAllObjects(this.checked)\">";
                }
                // The header is blanked when the user may not select, which replaces the default
                // header text.
                headerProperties.put("VALUE", checkAll);
            }
        } catch(Exception e) {
             // Only the message is logged; the exception object is not passed to the logger.
             osdLogger.log(Level.WARNING,"Exception in LicenseMachineViewColmnTransformer : renderHeader");
        }
    }
	
    /**
     * Checks run in order: export rules, then the endpoint service, then the Action role check,
     * then the default.
     */
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
	String columnAlias = tableContext.getPropertyName();
        HttpServletRequest request = tableContext.getRequest();
        String isExport = request.getParameter("isExport");
        // Only isExport equal to "true" in any case drops the Action and MAC columns from exports.
        if (isExport != null && isExport.equalsIgnoreCase("true") && (columnAlias.equalsIgnoreCase("Action") || columnAlias.equalsIgnoreCase("DeployedMACAddresses.MAC_ADDRESS"))) {
            return false;
        }
	boolean isEndpointServiceEnabled = LicenseProvider.getInstance().isEndpointServiceEnabled();
        // The selection column is removed entirely when the endpoint service is not enabled.
        if (columnAlias.equalsIgnoreCase("checkBox") && (!isEndpointServiceEnabled)) {
            return false;
        }
        if (columnAlias.equalsIgnoreCase("Action")) {
            // Action visibility uses the servlet request's roles, whereas the render methods ask
            // DMUserHandler with the login ID.
            return request.isUserInRole("OSD_Deployment_Write") || request.isUserInRole("OSD_Imaging_Write");
	} else {
	    return super.checkIfColumnRendererable(tableContext);
	}
    }
}
