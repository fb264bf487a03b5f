/*
 * Renders the cells of a table of share repositories. The name becomes a clickable span preceded
 * by availability markup, the Action column becomes a dropdown link, and sizes and times become
 * display strings. renderCell runs the base renderer, reads the raw value of the current column,
 * and replaces the "VALUE" attribute according to the column. Action and ConsumedSize have no raw
 * value; ConsumedSize is computed per row by OSDImagingUtil from the repository ID.
 * checkIfColumnRendererable hides Action on export and otherwise shows it only to users with the
 * OSD_Imaging_Write role.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ShareRepositoryColumnTransformer extends DefaultTransformer{
    static Logger osdLogger = Logger.getLogger("OSDLogger");
public void renderCell(TransformerContext tablecontext){
    try{
        super.renderCell(tablecontext);
        HttpServletRequest request = tablecontext.getRequest();
        String isExport = (String) request.getParameter("isExport");
        HashMap properties = tablecontext.getRenderedAttributes();
        String columnName = tablecontext.getPropertyName();
        
        // Stays empty for Action and ConsumedSize; for other columns toString throws on a null
        // value and the catch logs it.
        String value = "";
        if(!columnName.equalsIgnoreCase("Action") && !columnName.equalsIgnoreCase("ConsumedSize")) {
            value= tablecontext.getAssociatedPropertyValue(columnName).toString();
        }
        if(columnName.equalsIgnoreCase("ShareRepository.SHARE_REPOSITORY_NAME")){
            // The request counts as non-export when the parameter is absent or exactly "false";
            // any other value keeps the plain name.
            if(isExport == null || isExport.equals("false")){
                long shareID = (Long)tablecontext.getAssociatedPropertyValue("ShareRepository.SHARE_REPOSITORY_ID");
                String sharePath = tablecontext.getAssociatedPropertyValue("ShareRepository.STORAGE_LOCATION").toString();
                Long remoteOfficeId=((Long)tablecontext.getAssociatedPropertyValue("BranchOfficeDetails.BRANCH_OFFICE_ID")).longValue();
                long credentialID = (Long)tablecontext.getAssociatedPropertyValue("ShareRepository.SHARE_CREDENTIAL_ID");
                boolean isShareAvailable = (Boolean)tablecontext.getAssociatedPropertyValue("ShareRepository.IS_SHARE_AVAILABLE");
                // The name is HTML-attribute encoded; the IMAGE attribute carries the repository
                // ID and getImages receives the branch office ID.
                value = "<span class='blueTxt CursorPointer' onclick='getImages(this,"+remoteOfficeId+")' IMAGE='"+tablecontext.getAssociatedPropertyValue("ShareRepository.SHARE_REPOSITORY_ID")+"'>"+DMIAMEncoder.encodeHTMLAttribute(value)+"</span>";
                // The availability markup is prepended, so it renders before the name span.
                value = OSDUtil.getInstance().getShareAvailableHTMLString(isShareAvailable,shareID,sharePath,credentialID)+value;
            }
            properties.put("VALUE", value);
        }
        else if(columnName.equalsIgnoreCase("Credential.CREDENTIAL_NAME")){
            String userName = tablecontext.getAssociatedPropertyValue("Credential.CRD_USERNAME").toString();
            if(isExport == null || isExport.equals("false")){
                // A credential "admin" with user "root" shows as "admin / root"; exports show only
                // "admin".
                value= value + " / "+userName;
            }
                properties.put("VALUE",value);
        } else if(columnName.equals("Action")){
            long shareID = (Long)tablecontext.getAssociatedPropertyValue("ShareRepository.SHARE_REPOSITORY_ID");
            long credentialID = (Long)tablecontext.getAssociatedPropertyValue("ShareRepository.SHARE_CREDENTIAL_ID");
            Long remoteOfficeId=((Long)tablecontext.getAssociatedPropertyValue("BranchOfficeDetails.BRANCH_OFFICE_ID")).longValue();
            String shareName = tablecontext.getAssociatedPropertyValue("ShareRepository.SHARE_REPOSITORY_NAME").toString();
            String sharePath = tablecontext.getAssociatedPropertyValue("ShareRepository.STORAGE_LOCATION").toString();
            // Path and name are escaped because they land inside single-quoted script arguments in
            // the href.
            sharePath = OSDUtil.getInstance().escapeForScriptAttribute(sharePath);
             
            // shareAction receives the ID, name, path, credential ID and branch office ID in that
            // order.
            String actionStr = "<div style=\"padding-left:10px\" ><a href=\"javascript:shareAction("+shareID+",'"+OSDUtil.getInstance().escapeForScriptAttribute(shareName)+"','"+sharePath+"',"+credentialID+","+remoteOfficeId+")\"><img src=\"/images/action_dropdown.png\" width=\"20\" height=\"16\" hspace=\"3\" vspace=\"0\" align=\"absmiddle\"></a></div>";
            
            properties.put("VALUE", actionStr);
            
        }else if(columnName.equalsIgnoreCase("ShareRepository.REPOSITORY_FREE_SIZE")){
            // A non-numeric free size makes parseLong throw, which is logged, and the cell keeps
            // the base-rendered value.
            properties.put("VALUE", OSDUtil.getInstance().getSizeString(Long.parseLong(value),false));
        }else if(columnName.equalsIgnoreCase("ConsumedSize")){
            long consumedSize =0L;
            Object shareRepoIDObj = tablecontext.getAssociatedPropertyValue("ShareRepository.SHARE_REPOSITORY_ID");
            // Without a repository ID the consumed size stays 0 and is still formatted.
            if(shareRepoIDObj != null ){
                    Long shareRepoID = Long.parseLong(shareRepoIDObj.toString());
                    consumedSize = OSDImagingUtil.getInstance().getConsumedSizeForImageRepository(shareRepoID);
            }
            properties.put("VALUE", OSDUtil.getInstance().getSizeString(consumedSize,false));
        }else if(columnName.equalsIgnoreCase("ShareRepository.CREATED_TIME")){
             // The creation time is read as a number of type long before formatting.
             properties.put("VALUE", OSDUtil.getInstance().getTimeForTransformer(Long.valueOf(value)));
        }
    } catch(Exception e){
        osdLogger.log(Level.WARNING, "Exception in ShareRepositoryColumnTransformer : renderCell"+e);
    }
}

protected boolean checkIfColumnRendererable(TransformerContext transformercontext) throws Exception
{
        String columnAlias = transformercontext.getPropertyName();
        HttpServletRequest request = transformercontext.getRequest();
        String isExport = (String) request.getParameter("isExport");
        // Exports with isExport "true" in any case never include the Action column.
        if( (isExport !=null && isExport.equalsIgnoreCase("true")) && columnAlias.equalsIgnoreCase("Action"))
        {
                        return false;
        }
    if(columnAlias.equalsIgnoreCase("Action"))
    {
                // Only OSD_Imaging_Write is accepted here, unlike the target tables, which also
                // accept OSD_Deployment_Write.
                return request.isUserInRole("OSD_Imaging_Write");
    }
        return super.checkIfColumnRendererable(transformercontext);
}
}
