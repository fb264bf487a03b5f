/*
 * Turns each row of a driver repository table into display HTML, one cell or header at a time, by
 * overriding the table framework's default transformer. Each call first lets the parent fill the
 * rendered attributes, then replaces their VALUE entry according to the column's property name,
 * reading sibling columns of the same row through the context. The request parameter isExport
 * switches most columns to plain text and hides interactive controls, and the checkbox cell and
 * header also require the logged-in technician to hold the OSD_Imaging_Write role. An exception
 * inside a render method is logged and swallowed, so the cell keeps whatever was set before the
 * failure.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.osd.server.admin.OSDDriverLibrary;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DriverRepositoryColumnTransformer extends DefaultTransformer
{
    
    static Logger osdLogger = Logger.getLogger("OSDLogger");
    
    public void renderCell(TransformerContext tableContext)
    {
        try{
        // The parent must run first because it creates the rendered attributes map that every
        // branch below overwrites through its VALUE key.
        super.renderCell(tableContext);
        HttpServletRequest request = tableContext.getRequest();
        String isExport = request.getParameter("isExport");
        HashMap columnProperties = tableContext.getRenderedAttributes();
        String columnName = tableContext.getPropertyName();
        
        
        // The Action column has no property value of its own, so it keeps this empty string; every
        // other column reads its raw value here, and a null value makes toString throw into the
        // catch at the end.
        String value = "";
        
        if (!columnName.equalsIgnoreCase("Action") )
        {
            value = (tableContext.getAssociatedPropertyValue(columnName)).toString();
        }

        if (columnName.equals("ShareRepository.SHARE_REPOSITORY_ID"))
        {
            Long technicianID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            // The checkbox appears only when isExport is absent altogether; an isExport of "false"
            // still blanks this cell, unlike the columns below, which treat "false" the same as
            // absent.
            if(isExport==null && DMUserHandler.isUserInRole(technicianID, "OSD_Imaging_Write")){
            long shareID = (Long) tableContext.getAssociatedPropertyValue("ShareRepository.SHARE_REPOSITORY_ID");
            long remoteOfficeID = (Long) tableContext.getAssociatedPropertyValue("BranchOfficeDetails.BRANCH_OFFICE_ID");
            int shareType = (Integer) tableContext.getAssociatedPropertyValue("ShareRepository.STORAGE_TYPE");
            String checkBox = "";
            // A checkbox is selectable only for storage type 1 in the branch office whose ID
            // equals OSDConstants.LONG_ONE; every other row gets a disabled box named object_list
            // instead of object_list_repository.
            if(shareType==1 && remoteOfficeID==OSDConstants.LONG_ONE)
            {
                checkBox = "<input type=\"checkbox\" value=\"" + shareID + "\" name=\"object_list_repository\" onclick=\"javascript:selectDeselectGlobalCheckRepository(this)\">";
            }
            else
            {
                checkBox = "<input type=\"checkbox\" value=\"" + shareID + "\" name=\"object_list\" disabled style='cursor:not-allowed'>";
            }
            columnProperties.put("VALUE", checkBox);
            }
            else {
                columnProperties.put("VALUE","");
            }
        }
        
        else if (columnName.equalsIgnoreCase("ShareRepository.SHARE_REPOSITORY_NAME")){
            if(isExport==null || isExport.equals("false")){
            String currentLibrary=  "";
            int storageType = Integer.parseInt(tableContext.getAssociatedPropertyValue("ShareRepository.STORAGE_TYPE").toString());
            long repositoryID = (Long)tableContext.getAssociatedPropertyValue("ShareRepository.SHARE_REPOSITORY_ID");
            // Type 2 rows get an icon whose image and tooltip depend on whether this row is the
            // current driver library; other types get whitespace entities in the icon's place.
            if(storageType==2)
            {
              if(repositoryID==OSDDriverLibrary.getInstance().getCurrentDriverLibraryID())
              {
                  currentLibrary = "<img src=\"/images/osdeployer/fav.png\" height=\"10\" width=\"13\" border=\"0\" style=\"/* display: inline; */width: 16px;height: 17px;position: relative;top: -2px;margin-right: 4px;margin-left: -5px;\" align=\"absmiddle\" title='" + I18N.getMsg("osd.drivers.library.CURRENT_LIBRARY") +  "' /> ";
              }
              else{
                  currentLibrary = "<img src=\"/images/fav_selected.png\" height=\"10\" width=\"13\" border=\"0\" style=\"/* display: inline; */width: 13px;height: 14px;position: relative;top: -2px;margin-right: 5px;margin-left: -3px;\" align=\"absmiddle\" title='" + I18N.getMsg("osd.drivers.library.CONFIGURE_AS_CURRENT") +  "'/> ";
              }
            }
            else
            {
                currentLibrary = "&emsp;&nbsp;&nbsp;&nbsp;";
            }
            String name = value;

            // Names over 25 characters show their first 21 plus "...", so a 30-character name
            // shows 24 characters, with the full encoded name inside the tool-tip span; encoding
            // after cutting means an entity is never split.
            if(value.length()>25)
            {
                value = DMIAMEncoder.encodeHTMLAttribute(value.substring(0,21))+"...";
                value = currentLibrary+ "<a class=\"tool-tip\">"+value+"<span><p>"+DMIAMEncoder.encodeHTMLAttribute(name)+"</p></span></a>";
            }
            else
            {
                value = currentLibrary+ DMIAMEncoder.encodeHTMLAttribute(name);
            }
            
            }
            // During export the raw value read at the top is stored unchanged, with no icon and no
            // encoding.
            columnProperties.put("VALUE", value);
        }
        
        else if (columnName.equalsIgnoreCase("DriverRepository.PATH"))
        {
            
            int storageType = (Integer) tableContext.getAssociatedPropertyValue("DriverRepository.STORAGE_TYPE");
            // Type 1 shows the share's storage location, prefixed outside export with availability
            // HTML built from the share's ID, path and credential; type 2 shows the repository's
            // own path, and any other type keeps the value read at the top.
            if(storageType==1) {
                value = tableContext.getAssociatedPropertyValue("ShareRepository.STORAGE_LOCATION").toString();
                if(isExport==null || isExport.equals("false")){                    
                    boolean isShareAvailable = (Boolean) tableContext.getAssociatedPropertyValue("ShareRepository.IS_SHARE_AVAILABLE");
                    
                    Long shareID = Long.parseLong(tableContext.getAssociatedPropertyValue("ShareRepository.SHARE_REPOSITORY_ID").toString());
                    String sharePath = tableContext.getAssociatedPropertyValue("ShareRepository.STORAGE_LOCATION").toString();

                    Long credentialID = Long.parseLong(tableContext.getAssociatedPropertyValue("ShareRepository.SHARE_CREDENTIAL_ID").toString());
                    value = OSDUtil.getInstance().getShareAvailableHTMLString(isShareAvailable,shareID,sharePath,credentialID)+value;
                
                }
            }
            else if(storageType==2){
                value = tableContext.getAssociatedPropertyValue(columnName).toString();
            }
            
            columnProperties.put("VALUE", value);
        }
        
        else if (columnName.equalsIgnoreCase("Credential.CREDENTIAL_NAME"))
        {
            String userName = (tableContext.getAssociatedPropertyValue("Credential.CRD_USERNAME")).toString();;
            
            // Outside export the cell reads as the credential name, " / ", then the user name;
            // export keeps only the credential name.
            if(isExport==null || isExport.equals("false"))
                value = value +" / "+ userName;
            columnProperties.put("VALUE", value);
        }
        else if (columnName.equals("Action"))
        {
            Long shareID = Long.parseLong(tableContext.getAssociatedPropertyValue("ShareRepository.SHARE_REPOSITORY_ID").toString());
            Integer shareType = Integer.parseInt(tableContext.getAssociatedPropertyValue("ShareRepository.STORAGE_TYPE").toString());
            Long credentialID = Long.parseLong(tableContext.getAssociatedPropertyValue("ShareRepository.SHARE_CREDENTIAL_ID").toString());
            // Name and path are escaped because they are embedded inside single-quoted JavaScript
            // arguments; the IDs are numbers and go in as they are.
            String shareName = OSDUtil.getInstance().escapeForScriptAttribute(tableContext.getAssociatedPropertyValue("ShareRepository.SHARE_REPOSITORY_NAME").toString());
            String sharePath = tableContext.getAssociatedPropertyValue("ShareRepository.STORAGE_LOCATION").toString();
            sharePath = OSDUtil.getInstance().escapeForScriptAttribute(sharePath);
            Long currentDriverLibID = OSDDriverLibrary.getInstance().getCurrentDriverLibraryID();
            
            String actionStr = "<div style=\"padding-left:10px\" ><a href=\"javascript:driverRepoAction('"+shareID+"','"+shareType+"','"+shareName+"','"+sharePath+"','"+credentialID+"','"+currentDriverLibID+"')\"><img src=\"/images/action_dropdown.png\" width=\"20\" height=\"16\" hspace=\"3\" vspace=\"0\" align=\"absmiddle\"></a></div>"; 
            columnProperties.put("VALUE", actionStr);
        }
        else if (columnName.equalsIgnoreCase("ShareRepository.REPOSITORY_FREE_SIZE"))
            columnProperties.put("VALUE", OSDUtil.getInstance().getSizeString(Long.parseLong(value), false));
        
        else if (columnName.equalsIgnoreCase("ShareRepository.STORAGE_TYPE")){
            int storageType = Integer.parseInt(value);
            // Only type 1 is labelled as manual collection; every other value, not just 2, is
            // labelled automatic.
            if(storageType==1)
            {
                columnProperties.put("VALUE", I18N.getMsg("osd.common.MANUAL_DRIVER_COLLECTION"));
            }
            else
            {
                columnProperties.put("VALUE", I18N.getMsg("osd.common.AUTOMATIC_DRIVER_COLLECTION"));
            }
        }
        else if (columnName.equalsIgnoreCase("ShareRepository.LAST_SCANNED_TIME"))
        {
            columnProperties.put("VALUE", OSDUtil.getInstance().getTimeForTransformer(Long.valueOf(value)));
        }
        }
        catch(Exception e) {
            // Swallowing here keeps one bad row from propagating out of the cell renderer; the
            // cell keeps what the parent and any earlier put had set.
            osdLogger.log(Level.WARNING, "Exception in DriverRepositoryColumnTransformer : renderCell");
          }
    }
    
    public void renderHeader(TransformerContext tableContext) throws Exception {
        try {
        super.renderHeader(tableContext);
        HttpServletRequest request = tableContext.getRequest();
        String isExport = request.getParameter("isExport");        
        HashMap headerProperties = tableContext.getRenderedAttributes();
        String displayName = tableContext.getDisplayName();
        
        // The checkbox column is recognised by its localized display name, so the header matches
        // only when the column title is that exact message text.
        if (displayName.equals(I18N.getMsg("osd.common.CHECKBOX_COLUMN"))) {
            String checkAll ="";
            Long technicianID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            // Select-all follows the same rule as the row checkboxes: no isExport parameter and
            // the imaging write role; otherwise the header is empty.
            if(isExport==null && DMUserHandler.isUserInRole(technicianID, "OSD_Imaging_Write")){
             checkAll =
                    "<input type=\"checkbox\" id=\"selectAll\" value=\"SelectAll\" name=\"selectcheckbox\" onclick=\"javascript:selectAllObjectsRepository(this.checked)\">";
            }
            headerProperties.put("VALUE", checkAll);
        }
        
    }catch (Exception e) {
          osdLogger.log(Level.WARNING, "Exception in DriverRepositoryColumnTransformer : renderHeader");
      }
  }
    
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception
    {
        String columnAlias = tableContext.getPropertyName();
        HttpServletRequest request = tableContext.getRequest();
        String isExport = request.getParameter("isExport");
        // The Action column is dropped from exports when isExport is "true" in any letter case,
        // and otherwise shown only to users in the deployment or imaging write role, checked on
        // the request itself; other columns defer to the parent.
        if(isExport!=null && isExport.equalsIgnoreCase("true") && columnAlias.equalsIgnoreCase("Action")){
            return false;
        }
        if (columnAlias.equalsIgnoreCase("Action"))
        {
            return (request.isUserInRole("OSD_Deployment_Write") || request.isUserInRole("OSD_Imaging_Write"));
        }

        return super.checkIfColumnRendererable(tableContext);

    }
}
