/*
 * Renders the cells and header of a driver table as HTML fragments in each cell's VALUE attribute.
 * The INF file name column becomes a span whose tooltip shows the library path, followed by an
 * initially hidden "driver not available" icon. The driver-id column becomes a selection checkbox,
 * and the Action column becomes a delete icon. The header gets a select-all checkbox. Both
 * checkboxes appear only outside export for users holding either OSD write role. Any exception is
 * logged and leaves whatever had already been rendered.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.osd.server.util.OSDUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class MediaDriversSelectedColumnTransformer extends DefaultTransformer {

    /**
     * Shared logger named "OSDLogger"; the remote office transformer obtains the same named
     * logger.
     */
    static Logger osdLogger = Logger.getLogger("OSDLogger");

    @Override
    public void renderCell(TransformerContext tableContext) {
        try {
            // The superclass renders first, so the attributes hold its default output; the
            // branches below only overwrite VALUE, and a column matching no branch keeps that
            // default.
            super.renderCell(tableContext);
            HttpServletRequest request = tableContext.getRequest();
            // Any value here, even "false", counts as export in this class, because only a null
            // parameter is treated as the browser view.
            String isExport = request.getParameter("isExport");
            HashMap columnProperties = tableContext.getRenderedAttributes();
            String columnName = tableContext.getPropertyName();
            // The driver id is the suffix that keeps element ids unique per row, e.g. driver 42
            // yields inf_error_42 and driver_selected_42.
            Long driverID = (Long) tableContext.getAssociatedPropertyValue("DriverLibraryDetails.DRIVER_DETAILS_ID");

            if (columnName.equalsIgnoreCase("DriverLibraryDetails.DRIVER_INF_FILE_NAME")) {
                // The regex "\\\\" matches one backslash and the replacement writes two, so a path
                // a\b becomes a\\b before attribute encoding.
                String name = "<span class='bodytext' title='\\" + DMIAMEncoder.encodeHTMLAttribute(tableContext.getAssociatedPropertyValue("DriverLibraryPath.DRIVER_LIBRARY_PATH").toString().replaceAll("\\\\", "\\\\\\\\")) + "'>" + DMIAMEncoder.encodeHTMLAttribute(String.valueOf(tableContext.getAssociatedPropertyValue("DriverLibraryDetails.DRIVER_INF_FILE_NAME"))) + "</span>";
                // The icon starts with class "hide". Its hover text joins the storage location and
                // the library path with a backslash, each escaped for use inside the script
                // attribute.
                String unavailableStr = "&nbsp;<img src=\"images/osdeployer/share1_OFF.png\" onmouseover=\"javascript:showCustomMessage('" + I18N.getMsg("osd.repository.driver.NO_DRIVER_AVAILABLE") + " : " + OSDUtil.getInstance().escapeForScriptAttribute(tableContext.getAssociatedPropertyValue("ShareRepository.STORAGE_LOCATION").toString()) + "\\" + OSDUtil.getInstance().escapeForScriptAttribute(tableContext.getAssociatedPropertyValue("DriverLibraryPath.DRIVER_LIBRARY_PATH").toString()) + "', this, 'pxeHosted')\" onmouseout=\"hideCustomMessage()\" name=\"infError\" class=\"hide\" width=\"13\" height=\"13\" id=\"inf_error_" + driverID + "\">";
                columnProperties.put("VALUE", name + unavailableStr);
            } else if (columnName.equalsIgnoreCase("DriverLibraryDetails.DRIVER_DETAILS_ID")) {
                Long technicianID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
                // Export requests and users lacking both write roles get an empty cell instead of
                // a checkbox.
                if (isExport == null && (DMUserHandler.isUserInRole(technicianID, "OSD_Deployment_Write") || DMUserHandler.isUserInRole(technicianID, "OSD_Imaging_Write"))) {
                    // All row checkboxes share the name object_list_selected and carry the driver
                    // id as their value, so they can be collected as a group.
                    String checkBox = "<input type=\"checkbox\" id=\"driver_selected_" + driverID + "\" value=\"" + driverID + "\" name=\"object_list_selected\" onclick=\"javascript:selectDeselectGlobalCheckDrivers(this)\">";
                    columnProperties.put("VALUE", checkBox);
                } else {
                    columnProperties.put("VALUE", "");
                }
            } else if (columnName.equalsIgnoreCase("Action")) {
                String mac = (String) tableContext.getAssociatedPropertyValue("DeployedMACAddresses.MAC_ADDRESS");
                String ip = (String) tableContext.getAssociatedPropertyValue("MACAddressToIPAddress.IP_ADDRESS");
                String description = (String) tableContext.getAssociatedPropertyValue("OSDTaskTargetMachines.DESCRIPTION");

                // The driver id is passed to removeFromSelectedDrivers as a quoted string
                // argument.
                String actionStr = ("<a style=\"padding-left:10px\"><img src=\"images/delete.png\" onclick=\"removeFromSelectedDrivers('" + driverID + "')\" , "
                        + "\"modal=yes,height=100,width=420,scrollbars=no,title=\"" + I18N.getMsg("osd.common.REMOVE_SELECTED") + "\");' width=\"20\" height=\"16\" hspace=\"3\" vspace=\"0\" align=\"absmiddle\"></a>");
                columnProperties.put("VALUE", actionStr);
            }
        } catch (Exception e) {
            // The exception object is not passed to the logger, so only this message is recorded.
            // VALUE keeps whatever was set before the failure.
            osdLogger.log(Level.WARNING, "Exception in MediaDriversSelectedColumnTransformer : renderCell");
        }
    }

    @Override
    public void renderHeader(TransformerContext tableContext) throws Exception {
        try {
            super.renderHeader(tableContext);
            HttpServletRequest request = tableContext.getRequest();
            String isExport = request.getParameter("isExport");
            HashMap headerProperties = tableContext.getRenderedAttributes();
            String displayName = tableContext.getDisplayName();
            // The header is matched by its localized display name, so the comparison uses the
            // message for the current locale.
            if (displayName.equals(I18N.getMsg("osd.common.CHECKBOX_COLUMN"))) {
                String checkAll = "";
                Long technicianID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
                if (isExport == null && (DMUserHandler.isUserInRole(technicianID, "OSD_Deployment_Write") || DMUserHandler.isUserInRole(technicianID, "OSD_Imaging_Write"))) {
                    checkAll = "<input type=\"checkbox\" id=\"selectAllForSelected\" value=\"SelectAll\" name=\"selectcheckbox\" onclick=\"javascript:selectAllObjectsDrivers(this.checked)\">";
                }
                // The header VALUE is always overwritten for this column; it becomes an empty
                // string when the role or export check fails.
                headerProperties.put("VALUE", checkAll);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in MediaDriversSelectedColumnTransformer : renderHeader");
        }
    }
}
