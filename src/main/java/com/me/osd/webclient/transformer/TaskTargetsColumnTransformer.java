/*
 * Renders the cells and headers of a table of task target machines. The ID column becomes a
 * checkbox carrying the target ID, and the Action column becomes a dropdown link that passes the
 * row's details to taskTargetAction. Each render method runs the base renderer first, then
 * replaces the "VALUE" attribute for the matching column. renderHeader puts a select-all checkbox
 * in the checkbox column, and checkIfColumnRendererable hides the Action and ID columns on export.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.osd.server.util.OSDUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class TaskTargetsColumnTransformer extends DefaultTransformer{
    static Logger osdLogger = Logger.getLogger("OSDLogger");
public void renderCell(TransformerContext tablecontext){
    try{
        super.renderCell(tablecontext);
        HttpServletRequest request = tablecontext.getRequest();
        String isExport = (String) request.getParameter("isExport");
        HashMap properties = tablecontext.getRenderedAttributes();
        String columnName = tablecontext.getPropertyName();
        // The target ID is read for every column because both the checkbox and the Action link use
        // it.
        Long targetID = (Long)tablecontext.getAssociatedPropertyValue("OSDTaskTargetMachines.TARGET_MACHINE_ID");
        if(columnName.equals("OSDTaskTargetMachines.TARGET_MACHINE_ID")){
            Long technicianID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            // Any non-null isExport suppresses the checkbox, as does lacking both write roles.
            if( isExport == null && (DMUserHandler.isUserInRole(technicianID, "OSD_Deployment_Write") || DMUserHandler.isUserInRole(technicianID, "OSD_Imaging_Write") ) ){
                String checkBox = "";
                // Unlike the previous-targets table, the checkbox value is the target ID alone,
                // and the checkbox uses the name "object_list".
                checkBox += "<input type=\"checkbox\" value=\""+targetID+"\" name=\"object_list\" onclick=\"javascript:selectDeselectGlobalCheck(this)\">";
                properties.put("VALUE", checkBox);
            }
            else{
                properties.put("VALUE", "");
            }
        }
        else if(columnName.equals("Action")){
            // Each value is cast to String and escaped because it goes into a single-quoted script
            // argument; a value that is not a String throws, and the catch logs it.
            String mac = OSDUtil.getInstance().escapeForScriptAttribute((String)tablecontext.getAssociatedPropertyValue("DeployedMACAddresses.MAC_ADDRESS"));
            String ip = OSDUtil.getInstance().escapeForScriptAttribute((String)tablecontext.getAssociatedPropertyValue("MACAddressToIPAddress.IP_ADDRESS"));
            String description = OSDUtil.getInstance().escapeForScriptAttribute((String)tablecontext.getAssociatedPropertyValue("OSDTaskTargetMachines.DESCRIPTION"));
            String subnetMask = OSDUtil.getInstance().escapeForScriptAttribute((String) tablecontext.getAssociatedPropertyValue("MACAddressToIPAddress.SUBNET_MASK"));
            String computerName = OSDUtil.getInstance().escapeForScriptAttribute((String) tablecontext.getAssociatedPropertyValue("OSDTaskTargetMachines.COMPUTER_NAME_ASSIGNED"));
            String actionStr = "<div style=\"padding-left:10px\"><img src=\"images/modify.png\" onclick=\"javascript:editTarget('"+mac+"','"+ip+"','"+description+"','"+computerName+"','"+subnetMask+"')\" width=\"20\" height=\"16\" hspace=\"3\" vspace=\"0\" align=\"absmiddle\">&nbsp;<img src=\"images/delete.png\" onclick=\"deleteTargetTransformer('"+targetID+"')\" , \"modal=yes,height=100,width=420,scrollbars=no,title=\""+I18N.getMsg("osd.task.target.DELETE_TARGET")+"\");' width=\"20\" height=\"16\" hspace=\"3\" vspace=\"0\" align=\"absmiddle\"></div>";
            // taskTargetAction receives the target ID, MAC, IP, description, computer name and
            // subnet mask in that order.
            actionStr = "<div style=\"padding-left:10px\" ><a href=\"javascript:taskTargetAction('"+targetID+"','"+mac+"','"+ip+"','"+description+"','"+computerName+"','"+subnetMask+"')\"><img src=\"/images/action_dropdown.png\" width=\"20\" height=\"16\" hspace=\"3\" vspace=\"0\" align=\"absmiddle\"></a></div>";
            properties.put("VALUE", actionStr);
        } else if(columnName.equals("MACAddressToIPAddress.IP_ADDRESS")){
			// A null or empty IP becomes an empty string.
			if(properties.get("VALUE") == null || properties.get("VALUE").toString().equals("")){
				properties.put("VALUE","");
			}
        }
    } catch(Exception e){
        osdLogger.log(Level.WARNING, "Exception in TaskTargetsColumnTransformer : renderCell");
    }
}

public void renderHeader(TransformerContext tablecontext) throws Exception{
    try{
        super.renderHeader(tablecontext);
        HttpServletRequest request = tablecontext.getRequest();
        String isExport = (String) request.getParameter("isExport");
        HashMap properties = tablecontext.getRenderedAttributes();
        String displayName = tablecontext.getDisplayName();
        // The checkbox column is found by its localized display name.
        if(displayName.equals(I18N.getMsg("osd.common.CHECKBOX_COLUMN"))){
            String checkAll = "";
            Long technicianID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            if( isExport == null && (DMUserHandler.isUserInRole(technicianID, "OSD_Deployment_Write") || DMUserHandler.isUserInRole(technicianID, "OSD_Imaging_Write") ) ){
                // The id "selectAll" and the handler selectAllObjects differ from the
                // previous-targets header, so both tables can appear on one page.
                checkAll += "<input type=\"checkbox\" id=\"selectAll\" value=\"SelectAll\" name=\"selectcheckbox\" onclick=\"javascript:selectAllObjects(this.checked)\">";
            }
            properties.put("VALUE", checkAll);
        }
    }catch(Exception e){
        // The exception is swallowed without its message, and the header keeps whatever was set.
        osdLogger.log(Level.WARNING, "Exception in TaskTargetsColumnTransformer : renderHeader");
    }
}

protected boolean checkIfColumnRendererable(TransformerContext transformercontext) throws Exception
{
	String columnAlias = transformercontext.getPropertyName();
	HttpServletRequest request = transformercontext.getRequest();
	String isExport = (String) request.getParameter("isExport");
	// With isExport "true" in any case, the Action and ID columns are left out of the export.
	if( (isExport !=null && isExport.equalsIgnoreCase("true")) && (columnAlias.equalsIgnoreCase("Action") || columnAlias.equalsIgnoreCase("OSDTaskTargetMachines.TARGET_MACHINE_ID")) )
	{
			return false;
	}
    if(columnAlias.equalsIgnoreCase("Action"))
    {
    	// Outside export, Action requires either write role on the servlet request.
    	return (request.isUserInRole("OSD_Deployment_Write") || request.isUserInRole("OSD_Imaging_Write"));
    }
	return super.checkIfColumnRendererable(transformercontext);
	

}
}
