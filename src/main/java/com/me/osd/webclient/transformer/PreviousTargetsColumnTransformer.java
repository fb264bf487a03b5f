/*
 * Renders the cells and headers of a table of previous target machines. The ID column becomes a
 * selection checkbox, and when CustomerInfoUtil.isDC() holds, the IP and subnet columns become
 * disabled inline inputs with a modify icon. renderCell and renderHeader first let the base
 * transformer fill the rendered attributes, then replace the "VALUE" entry for the current column.
 * Checkbox values, checkbox classes and input ids all join the row's MAC, IP and subnet mask with
 * underscores, which lets client script match a row's checkbox to its IP input.
 * checkIfColumnRendererable hides the Action and ID columns on export and shows Action only to
 * users with either write role.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class PreviousTargetsColumnTransformer extends DefaultTransformer{
    /**
     * Shared by both render methods to record exceptions that they catch and do not rethrow.
     */
    static Logger osdLogger = Logger.getLogger("OSDLogger");
public void renderCell(TransformerContext tablecontext){
    try{
        // The base renderer runs first, so properties already holds the default VALUE that later
        // branches read or replace.
        super.renderCell(tablecontext);
        HttpServletRequest request = tablecontext.getRequest();
        // Any non-null isExport, not only "true", suppresses the checkbox here;
        // checkIfColumnRendererable instead tests for "true".
        String isExport = (String) request.getParameter("isExport");
        HashMap properties = tablecontext.getRenderedAttributes();
        String columnName = tablecontext.getPropertyName();
        Long targetID = (Long)tablecontext.getAssociatedPropertyValue("OSDTaskTargetMachines.TARGET_MACHINE_ID");
        // These toString calls throw when an associated value is null; the catch below then logs
        // it and the cell keeps whatever the base renderer produced.
        String ipAddress = tablecontext.getAssociatedPropertyValue("MACAddressToIPAddress.IP_ADDRESS").toString();
        String macAddress = tablecontext.getAssociatedPropertyValue("DeployedMACAddresses.MAC_ADDRESS").toString();
        String subnetMask = tablecontext.getAssociatedPropertyValue("MACAddressToIPAddress.SUBNET_MASK").toString();
        if(ipAddress.equals("--"))
        {
        	ipAddress = "";
        }	
        if(columnName.equals("OSDTaskTargetMachines.TARGET_MACHINE_ID")){
            // Roles are checked against the login ID through DMUserHandler, not against the
            // servlet request's roles.
            Long technicianID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            if( isExport == null && (DMUserHandler.isUserInRole(technicianID, "OSD_Deployment_Write") || DMUserHandler.isUserInRole(technicianID, "OSD_Imaging_Write") ) ){
                String checkBox = "";
                // The class is the row key plus "_IP", which is the same string as the id of that
                // row's IP input built further down.
                checkBox += "<input type=\"checkbox\" value=\""+macAddress+"_"+ipAddress+"_"+subnetMask+"\" name=\"target_list\" class=\""+macAddress+"_"+ipAddress+"_"+subnetMask+"_IP"+"\" onclick=\"javascript:selectDeselectGlobalCheckForPrevious(this)\">";
                properties.put("VALUE", checkBox);
            }
            else{
                // Exports and users without either write role get an empty cell instead of a
                // checkbox.
                properties.put("VALUE", "");
            }
        }
        else if(columnName.equals("OSDTaskTargetMachines.DESCRIPTION")){
            // A null or empty description is shown as "--".
            if(properties.get("VALUE") == null || properties.get("VALUE").toString().equals("")){
                properties.put("VALUE","--");
            }
        }else if(columnName.equals("MACAddressToIPAddress.IP_ADDRESS") && CustomerInfoUtil.isDC()){
                // The shown IP comes from the base-rendered VALUE, and "--" becomes an empty
                // input, while the id uses the already-cleared ipAddress.
                String ip = properties.get("VALUE").toString();
                if(ip.equals("--")) {
                	ip = "";
                }
                // The input starts disabled; the div carries the id key plus "_IP_DIV" and calls
                // addBorderIpDetails on click, and the input calls editIpDetails on blur.
                String input = "<table width=\"100%\"> <tbody><tr><td width=\"60%\">" + "<input id=\""+macAddress+"_"+ipAddress+"_"+subnetMask+"_IP"+"\" value=\""+ip+"\" "
                				+ "style=\"background-color: inherit;width: 110px !important;border: none !important;outline: none !important;\" "
                				+ "class=\"bodytext\" onblur=\"editIpDetails(this);\" disabled>" + "</td>"
                				+"<td width=\"40%\">"

                                +"<div id=\""+macAddress+"_"+ipAddress+"_"+subnetMask+"_IP"+"_DIV"+"\" "
                				+"style=\"background-image: url(/images/modify.png);height: 15px; background-repeat: no-repeat;\""
                				+ "onclick=\"addBorderIpDetails(this); \" "
                				+"</div>" 
                				+ "</td>"
                                +"</tr></tbody></table>";
                properties.put("VALUE", input);
            
        }else if(columnName.equals("MACAddressToIPAddress.SUBNET_MASK") && CustomerInfoUtil.isDC()){
                // Unlike the IP column, a "--" subnet is not cleared and appears as is in the
                // input.
                String subnet = properties.get("VALUE").toString();
                // Subnet ids order the parts MAC, mask, IP and end in "_SM", so the two inputs in
                // one row never share an id.
                String input = "<table width=\"100%\"> <tbody><tr><td width=\"60%\">" + "<input id=\""+macAddress+"_"+subnetMask+"_"+ipAddress+"_SM"+"\" value=\""+subnet+"\" "
                				+ "style=\"background-color: inherit;width: 110px !important;border: none !important;outline: none !important;\" "
                				+ "class=\"bodytext\" onblur=\"editSubnetDetails(this);\" disabled>" + "</td>"
                				+"<td width=\"40%\">"

                                +"<div id=\""+macAddress+"_"+subnetMask+"_"+ipAddress+"_SM_DIV"+"\" "
                				+"style=\"background-image: url(/images/modify.png);height: 15px; background-repeat: no-repeat;\""
                				+ "onclick=\"addBorderSubnetDetails(this); \" "
                				+"</div>" 
                				+ "</td>"
                				+"</tr></tbody></table>";
                properties.put("VALUE", input);
            
            
        }
    } catch(Exception e){
        // Any failure is logged at WARNING and swallowed, leaving VALUE as far as it was set.
        osdLogger.log(Level.WARNING, "Exception in PreviousTargetsColumnTransformer : renderCell"+e);
    }
}

public void renderHeader(TransformerContext tablecontext) throws Exception{
    try{
        super.renderHeader(tablecontext);
        HttpServletRequest request = tablecontext.getRequest();
        String isExport = (String) request.getParameter("isExport");
        HashMap properties = tablecontext.getRenderedAttributes();
        String displayName = tablecontext.getDisplayName();
        // The checkbox column is found by comparing the display name with the localized message,
        // so both must resolve in the same locale.
        if(displayName.equals(I18N.getMsg("osd.common.CHECKBOX_COLUMN"))){
            String checkAll = "";
            Long technicianID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            if( isExport == null && (DMUserHandler.isUserInRole(technicianID, "OSD_Deployment_Write") || DMUserHandler.isUserInRole(technicianID, "OSD_Imaging_Write") ) ){
                // Only exports and users without either write role get an empty header.
                checkAll += "<input type=\"checkbox\" id=\"selectAllPrevious\" value=\"SelectAll\" name=\"selectcheckbox\" onclick=\"javascript:selectAllObjectsPrevious(this.checked)\">";
            }
            properties.put("VALUE", checkAll);
        }
    }catch(Exception e){
        // Unlike renderCell, this message does not include the exception.
        osdLogger.log(Level.WARNING, "Exception in PreviousTargetsColumnTransformer : renderHeader");
    }
}

protected boolean checkIfColumnRendererable(TransformerContext transformercontext) throws Exception
{
	String columnAlias = transformercontext.getPropertyName();
	HttpServletRequest request = transformercontext.getRequest();
	String isExport = (String) request.getParameter("isExport");
	// With isExport "true" in any case, the Action and ID columns are dropped from the export.
	if( (isExport !=null && isExport.equalsIgnoreCase("true")) && (columnAlias.equalsIgnoreCase("Action") || columnAlias.equalsIgnoreCase("OSDTaskTargetMachines.TARGET_MACHINE_ID")) )
	{
			return false;
	}
    if(columnAlias.equalsIgnoreCase("Action"))
    {
    	// Outside export, Action is shown only if the servlet request reports either write role.
    	return (request.isUserInRole("OSD_Deployment_Write") || request.isUserInRole("OSD_Imaging_Write"));
    }
	// All other columns defer to the base rule.
	return super.checkIfColumnRendererable(transformercontext);
	

}
}
