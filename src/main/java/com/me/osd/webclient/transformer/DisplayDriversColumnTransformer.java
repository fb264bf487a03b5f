/*
 * Renders the driver distribution library list: a formatted creation date, an INF file name with a
 * hover popup showing its storage path, and a selection checkbox for each driver. Each cell first
 * lets the parent render, then overwrites the VALUE attribute for the columns handled here. Other
 * columns keep the default output. The header renderer adds a select-all checkbox under the same
 * rule as the row checkboxes: only on non-export requests, and only for users holding
 * OSD_Deployment_Write or OSD_Imaging_Write.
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

import javax.servlet.http.HttpServletRequest;

/**
 * This class is used for rendering the columns in the list view in the
 * Driver Distribution library UI
 */


public class DisplayDriversColumnTransformer extends DefaultTransformer {
    
    /**
     * Shared logger. Exceptions in both render methods are logged here without the exception
     * itself and are not rethrown.
     */
    static java.util.logging.Logger osdLogger = java.util.logging.Logger.getLogger("OSDLogger");
    @Override
    public void renderCell(TransformerContext tableContext) {
        try {
            super.renderCell(tableContext);
            HttpServletRequest request = tableContext.getRequest();
            String isExport = request.getParameter("isExport"); //NO OI18N
            // Read for every column, since both the INF span id and the checkbox use the driver
            // details ID.
            Long driverID = (Long)tableContext.getAssociatedPropertyValue("DriverLibraryDetails.DRIVER_DETAILS_ID");
            HashMap columnProperties = tableContext.getRenderedAttributes();
            String columnName = tableContext.getPropertyName();
            if(columnName.equalsIgnoreCase("HardwareTargetOSMapping.DRIVER_CREATED_TIME")) {
                // The stored time is parsed to a long from its string form and formatted by
                // OSDUtil.getDateString.
                columnProperties.put("VALUE", OSDUtil.getInstance().getDateString(Long.parseLong(tableContext.getAssociatedPropertyValue("HardwareTargetOSMapping.DRIVER_CREATED_TIME").toString()))); //NO OI18N
            } else if(columnName.equalsIgnoreCase("DriverLibraryDetails.DRIVER_INF_FILE_NAME")){
               String infName = tableContext.getAssociatedPropertyValue("DriverLibraryDetails.DRIVER_INF_FILE_NAME").toString();
               // The popup path joins the share's storage location and the library path with a
               // backslash. For example, location X and library path Y become X\Y.
               String path = tableContext.getAssociatedPropertyValue("ShareRepository.STORAGE_LOCATION").toString() +"\\"+ tableContext.getAssociatedPropertyValue("DriverLibraryPath.DRIVER_LIBRARY_PATH").toString(); //NO OI18N
               // The path sits inside a JavaScript string in the onmouseover handler, so it is
               // HTML-encoded first and then escaped for a script attribute. The visible INF name
               // gets HTML encoding only. The id inf_name_ plus the driver ID makes each row's
               // span addressable.
               columnProperties.put("VALUE", "<span id='inf_name_" + driverID + "' class='bodytext'  onmouseout='return nd();' onmouseover=\"return overlib('<div class=overlib >" + OSDUtil.getInstance().escapeForScriptAttribute(DMIAMEncoder.encodeHTMLAttribute(path)) + "</div>', FULLHTML);\"  >" + DMIAMEncoder.encodeHTMLAttribute(infName) + "</span>"); //NO OI18N

            }
            else if (columnName.equalsIgnoreCase("DriverLibraryDetails.DRIVER_DETAILS_ID")) {//NO OI18N
                Long technicianID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
                // Here only a null isExport counts as on-screen; any value suppresses the
                // checkbox.
                if (isExport == null && (DMUserHandler.isUserInRole(technicianID, "OSD_Deployment_Write") || DMUserHandler.isUserInRole(technicianID, "OSD_Imaging_Write")) ) {
                    // The id driver_ plus the driver ID lets page scripts find one row's checkbox.
                    // The shared name object_list lets them collect all checked driver IDs.
                    String checkBox = "<input type=\"checkbox\" id=\"driver_" + driverID + "\" value=\""+driverID+"\" name=\"object_list\" onclick=\"javascript:selectDeselectGlobalCheck(this)\">";//NO OI18N
                    columnProperties.put("VALUE", checkBox);//NO OI18N
                }
                else{
                    columnProperties.put("VALUE", "");//NO OI18N
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in DisplayDriversColumnTransformer : renderCell");//NO OI18N
        }
        
    }
    
    @Override
    public void renderHeader(TransformerContext tableContext) throws Exception {
        try {
            super.renderHeader(tableContext);
            HttpServletRequest request = tableContext.getRequest();
            // isExport only gates the select-all checkbox. Header text for other columns stays as
            // the parent rendered it.
            String isExport = request.getParameter("isExport");
            HashMap headerProperties = tableContext.getRenderedAttributes();
            String displayName = tableContext.getDisplayName();            
            // The checkbox header is recognised by comparing its display name with the localized
            // checkbox-column label.
            if (displayName.equals(I18N.getMsg("osd.common.CHECKBOX_COLUMN"))) {
               String checkAll ="";
               Long technicianID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
                if (isExport == null && (DMUserHandler.isUserInRole(technicianID, "OSD_Deployment_Write") || DMUserHandler.isUserInRole(technicianID, "OSD_Imaging_Write")) ) {
                  checkAll = "<input type=\"checkbox\" id=\"selectAll\" value=\"SelectAll\" name=\"selectcheckbox\" onclick=\"javascript:selectAllObjects(this.checked)\">";//NO OI18N
                }
               headerProperties.put("VALUE", checkAll);//NO OI18N
           } 
        }catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in DisplayDriversColumnTransformer : renderHeader");//NO OI18N
        }
    }
    
}
