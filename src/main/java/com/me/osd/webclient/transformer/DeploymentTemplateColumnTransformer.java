/*
 * Renders each cell and header of the deployment template list view. It replaces the framework's
 * default output with HTML or localized text, chosen by column name. Each cell call first lets the
 * parent render, then reads the row's template ID and the request's isExport parameter, and
 * overwrites the VALUE entry of the rendered attributes map. Checkboxes, links and action icons
 * are built only when the request is not an export, and checkboxes only for users who hold either
 * OSD write role. checkIfColumnRendererable drops the selection, action and mapped-task columns
 * from exports, and hides the action column from users without those roles.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.HashMap;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

/**
 * This class is used for rendering the columns in the list view in the
 * deployment Templates UI
 */

public class DeploymentTemplateColumnTransformer extends DefaultTransformer {

    /**
     * Shared by all instances of this class. Every failure in this class is only logged here, at
     * warning level.
     */
    static java.util.logging.Logger osdLogger = java.util.logging.Logger.getLogger("OSDLogger");

    /**
     * Any exception from a lookup, cast or parse is caught and logged, so one bad row does not
     * stop the table. The cell keeps whatever VALUE was set before the failure.
     */
    @Override
    public void renderCell(TransformerContext tableContext) {
        try {
            super.renderCell(tableContext);
            HttpServletRequest request = tableContext.getRequest();
            // isExport is absent on normal page views. The branches below treat null, and in some
            // columns "false", as an on-screen render.
            String isExport = request.getParameter("isExport");//NO OI18N
            HashMap columnProperties = tableContext.getRenderedAttributes();
            String columnName = tableContext.getPropertyName();
            // The logged-in technician's ID, used only in the role check for the selection
            // checkbox.
            Long technicianID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            // Fetched for every column because the checkbox, link, mapped-task and remote-office
            // cells all depend on the template ID.
            Long templateID = (Long) tableContext.getAssociatedPropertyValue("DeploymentTemplate.TEMPLATE_ID");//NO OI18N

            if (columnName.equals("DeploymentTemplate.TEMPLATE_ID")) {//NO OI18N
                // The checkbox appears only when isExport is null (any value, even "false", hides
                // it) and the user holds OSD_Deployment_Write or OSD_Imaging_Write. Otherwise the
                // cell is blanked.
                if (isExport == null && (DMUserHandler.isUserInRole(technicianID, "OSD_Deployment_Write") || DMUserHandler.isUserInRole(technicianID, "OSD_Imaging_Write")) ) {
                    // The checkbox value carries the template ID, so the page's selection scripts
                    // can collect checked rows under the shared name object_list.
                    String checkBox = "<input type=\"checkbox\" value=\""+templateID+"\" name=\"object_list\" onclick=\"javascript:selectDeselectGlobalCheck(this)\">";//NO OI18N
                    columnProperties.put("VALUE", checkBox);//NO OI18N
                } else {
                    columnProperties.put("VALUE", "");//NO OI18N
                }
            } else if(columnName.equalsIgnoreCase("DeploymentTemplate.TEMPLATE_NAME")){
                String value = (String) tableContext.getAssociatedPropertyValue(columnName).toString();
                // Links are added when isExport is null or exactly "false". Otherwise the name is
                // written as plain text.
                if(isExport == null || isExport.equals("false")) {
                    String url = "/osdDeployment.do?actionToCall=showDeploymentTemplate&templateID="+templateID;
                    // Names longer than 25 characters are shortened. A 30-character name shows its
                    // first 21 characters plus "..." and carries the full name in a tool-tip span.
                    // A name of exactly 25 characters is linked whole.
                    if (value.length() > 25) {
                        // Only the visible substring is HTML-encoded, and the ellipsis is appended
                        // after encoding.
                        String trimValue = DMIAMEncoder.encodeHTMLAttribute(value.substring(0, 21)) + "..."; 
                        value = "<a class=\"tool-tip\" href=\"" + url + "\">" + trimValue+"<span><p>"+DMIAMEncoder.encodeHTMLAttribute(value)+"</p></span></a>";
                    }
                    else{
                        value = "<a href=\"" + url + "\">" + DMIAMEncoder.encodeHTMLAttribute(value) + "</a>";
                    }
                }
                
                columnProperties.put("VALUE",value);
            }
            else if (columnName.equalsIgnoreCase("PostDeploymentActions.MACHINE_ACTION")) {//NO OI18N
                String value="";
                // The stored action code maps 1 to the shutdown label and 2 to the restart label.
                // Any other code leaves the cell empty.
                int machineAction = (Integer) tableContext.getAssociatedPropertyValue(columnName);
                if(machineAction == 1){
                    value = I18N.getMsg("osd.common.SHUTDOWN");
                }
                else if (machineAction == 2){
                    value = I18N.getMsg("osd.common.RESTART");
                }
                columnProperties.put("VALUE", value);//NO OI18N
            } else if (columnName.equalsIgnoreCase("DeploymentTemplate.CREATED_BY")) {//NO OI18N
                // The stored user ID is parsed from its string form and turned into a user name by
                // OSDUtil.
                Long userID = Long.parseLong(tableContext.getAssociatedPropertyValue(columnName).toString());
                columnProperties.put("VALUE", OSDUtil.getInstance().getUserNameforUserID(userID));//NO OI18N
            } else if (columnName.equalsIgnoreCase("DeploymentTemplate.CREATED_TIME")) {//NO OI18N
                // Created and last-updated times are parsed to a long from their string form and
                // formatted by OSDUtil's transformer time format.
                Long createdTimeMillis = Long.parseLong(tableContext.getAssociatedPropertyValue(columnName).toString());
               columnProperties.put("VALUE",OSDUtil.getInstance().getTimeForTransformer(createdTimeMillis));
            } else if (columnName.equalsIgnoreCase("DeploymentTemplate.LAST_UPDATED_TIME")) {//NO OI18N
                Long lastupdatedTimeMillis = Long.parseLong(tableContext.getAssociatedPropertyValue(columnName).toString());
               columnProperties.put("VALUE", OSDUtil.getInstance().getTimeForTransformer(lastupdatedTimeMillis));
            } 
            else if (columnName.equalsIgnoreCase("MappedTasks")) {
                if (isExport == null) {
                    Object committed = tableContext.getAssociatedPropertyValue("OSDDeploymentTaskInfo.COMMITTED");
                    String mappedTaskString ="";
                    // The count comes from a separate lookup for each row, not from the table's
                    // own columns.
                    Long mappedTasksCount = OSDDeploymentUtil.getInstance().getTemplatesAssociatedTaskCount(templateID);
                    // Clamps a negative count to zero before the markup is chosen.
                    mappedTasksCount = (mappedTasksCount > 0) ? mappedTasksCount.longValue() : 0;
                    // A positive count is shown as a clickable number that opens the mapped tasks
                    // for this template. Zero shows a plain 0 with a no-tasks hover message.
                    if (mappedTasksCount > 0) {
                        mappedTaskString = "<span class='bluetxt cursorPointer' onmouseover='showCustomMessage(\"" + 
                                I18N.getMsg("osd.task.VIEW_MAPPED_TASK") + "\", this, \"template\")' onmouseout='hideCustomMessage()'  onclick='showMappedTasks("+templateID+")'>"+mappedTasksCount+"</span>";//NO OI18N                        
                    } else {
                        mappedTaskString = "<span onmouseover='showCustomMessage(\"" +I18N.getMsg("osd.task.NO_MAPPED_TASK") + 
                                "\", this, \"template\")' onmouseout='hideCustomMessage()' >0</span>";//NO OI18N
                    }
                    columnProperties.put("VALUE", mappedTaskString);
                    
                } else {
                    // In exports this cell is blank. checkIfColumnRendererable also drops the
                    // whole column when isExport is "true".
                    columnProperties.put("VALUE", "");
                }
            }
            else if(columnName.equals("Action")){
                    // The icon calls deploymentTemplateAction with the template ID quoted as a
                    // string. checkIfColumnRendererable lets this column render only for users
                    // with an OSD write role.
                    String actionStr = "<div style=\"padding-left:10px\" ><a href=\"javascript:deploymentTemplateAction(\'"+templateID+"\')\"><img src=\"/images/action_dropdown.png\" width=\"20\" height=\"16\" hspace=\"3\" vspace=\"0\" align=\"absmiddle\"></a></div>";//NO OI18N
                    columnProperties.put("VALUE", actionStr);//NO OI18N
            }
            else if (columnName.equalsIgnoreCase("MappedRemoteOffices")) {//NO OI18N
                // Remote offices are counted through the template's image. The template ID
                // resolves to an image ID, and then the image's replicated remote-office count is
                // read.
                Long imageID = OSDDeploymentUtil.getInstance().getImageIDForTemplateID(templateID);
                Long remoteOfficeCount = OSDImagingUtil.getInstance().getImageReplicatedRoCount(imageID, true);
                // A count of zero is shown as the local-office label instead of a number.
                if(remoteOfficeCount == 0) {
                    columnProperties.put("VALUE", I18N.getMsg("osd.common.LOCAL_OFFICE"));//NO OI18N
                }
                else {
                    columnProperties.put("VALUE", "<span class='blueTxt cursorPointer' onmouseover=\"javascript:showCustomMessage('" + I18N.getMsg("osd.common.VIEW_MAPPED_REMOTE_OFFICE") + "', this, 'imageAvailable')\" onmouseout=\"hideCustomMessage()\" onclick='showRoDetailsInMC(\"template\", "+imageID+")'>"+remoteOfficeCount+"</span>");//NO OI18N
                }
            }
            else if (columnName.equals("DeploymentTemplate.DEPLOYMENT_TYPE")) {
                // DEPLOYMENT_TYPE 1 is shown as the erase label. Every other value, including 0,
                // is shown as partition.
                int deploymentMethod = (int) tableContext.getAssociatedPropertyValue(columnName);
                String value = "";
                if(deploymentMethod == 1){//NO OI18N
                    value = I18N.getMsg("osd.common.ERASE");
                }
                else{
                    value = I18N.getMsg("osd.common.PARTITION");
                }
                columnProperties.put("VALUE", value);

            }
		
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in DeploymentTemplateColumnTransformer : renderCell" + e);//NO OI18N
        }
    }

    /**
     * Headers are matched by their localized display name, so each comparison uses the current
     * message for its key. Exceptions are logged without their details and are not rethrown,
     * despite the throws clause.
     */
    @Override
    public void renderHeader(TransformerContext tableContext) throws Exception {
        try {
            super.renderHeader(tableContext);
            HttpServletRequest request = tableContext.getRequest();
            String isExport = request.getParameter("isExport");//NO OI18N
            HashMap headerProperties = tableContext.getRenderedAttributes();
            String displayName = tableContext.getDisplayName();
            // The select-all checkbox follows the same rule as the row checkboxes: it appears only
            // on non-export requests for users holding an OSD write role. Otherwise the header is
            // blank.
            if (displayName.equals(I18N.getMsg("osd.common.CHECKBOX_COLUMN"))) {
               String checkAll ="";
               Long technicianID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
               if (isExport == null && (DMUserHandler.isUserInRole(technicianID, "OSD_Deployment_Write") || DMUserHandler.isUserInRole(technicianID, "OSD_Imaging_Write")) ) {
                   checkAll = "<input type=\"checkbox\" id=\"selectAll\" value=\"SelectAll\" name=\"selectcheckbox\" onclick=\"javascript:selectAllObjects(this.checked)\">";//NO OI18N
               }
               headerProperties.put("VALUE", checkAll);//NO OI18N
           }
            else if(displayName.equals(I18N.getMsg("osd.deployment.template.TARGET_DISK"))){//NO OI18N
                // The target-disk and machine-action headers are written as their plain display
                // name.
                headerProperties.put("VALUE", displayName);//NO OI18N
            }
            else if(displayName.equals(I18N.getMsg("osd.deployment.template.MACHINE_ACTION"))){//NO OI18N
                headerProperties.put("VALUE", displayName);//NO OI18N
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in DeploymentTemplateColumnTransformer : renderHeader");//NO OI18N
        }
    }

    /**
     * Decides per column whether the column is rendered at all. Columns not handled here fall
     * through to the parent's rule.
     */
    @Override
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
        String columnAlias = tableContext.getPropertyName();
        HttpServletRequest request = tableContext.getRequest();
        String isExport = request.getParameter("isExport");
        // Here an export means isExport equals "true", ignoring case. The cell branches instead
        // test only for null or "false".
        if (isExport != null && isExport.equalsIgnoreCase("true") && (columnAlias.equalsIgnoreCase("Action")|| columnAlias.equalsIgnoreCase("DeploymentTemplate.TEMPLATE_ID") || columnAlias.equalsIgnoreCase("MappedTasks"))) {
            return false;
        }
        else if(columnAlias.equalsIgnoreCase("Action")){//NO OI18N
            // Uses the servlet request's own role check, not DMUserHandler as the checkbox code
            // does.
            return request.isUserInRole("OSD_Imaging_Write") || request.isUserInRole("OSD_Deployment_Write");//NO OI18N
        }
        return super.checkIfColumnRendererable(tableContext);
    }
}
