/*
 * Renders the INF file name and storage location columns of a driver library table. The INF name
 * becomes an HTML-encoded link that calls seeDrivers with the row's driver details ID, except
 * during export, when it stays plain text. The location is the share path with the library folder
 * path appended. The parent renders first, and any exception is logged and swallowed.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DriverRepositoryINFColumnTransformer extends DefaultTransformer
{
    static Logger osdLogger = Logger.getLogger("OSDLogger");
    
    public void renderCell(TransformerContext tableContext)
    {
        try {
        super.renderCell(tableContext);
        HttpServletRequest request = tableContext.getRequest();
        HashMap columnProperties = tableContext.getRenderedAttributes();
        String columnName = tableContext.getPropertyName();
        
        
        if (columnName.equalsIgnoreCase("DriverLibraryDetails.DRIVER_INF_FILE_NAME"))
        {
            String infName = (String)tableContext.getAssociatedPropertyValue("DriverLibraryDetails.DRIVER_INF_FILE_NAME");
            String isExport = request.getParameter("isExport");
            // Any isExport value other than "false" counts as export; an absent parameter or
            // "false" gives the link.
            if(isExport!=null && !isExport.equals("false")){
                columnProperties.put("VALUE", infName);
            }
            else {
                // The ID is parsed from its string form, so it reaches the script call as a bare
                // number.
                Long infID = Long.valueOf((tableContext.getAssociatedPropertyValue("DriverLibraryDetails.DRIVER_DETAILS_ID")).toString());
                String sharePath = (String)tableContext.getAssociatedPropertyValue("ShareRepository.STORAGE_LOCATION");
                String folderPath = (String)tableContext.getAssociatedPropertyValue("DriverLibraryPath.DRIVER_LIBRARY_PATH");
                columnProperties.put("VALUE", "<a href=\"javascript:seeDrivers("+infID+")\">"+DMIAMEncoder.encodeHTMLAttribute(infName)+"</a>");
            }              
        }
        else if (columnName.equalsIgnoreCase("ShareRepository.STORAGE_LOCATION"))
        {
            String sharePath = (String)tableContext.getAssociatedPropertyValue("ShareRepository.STORAGE_LOCATION");
            String folderPath = (String)tableContext.getAssociatedPropertyValue("DriverLibraryPath.DRIVER_LIBRARY_PATH");
            // No separator is inserted, so the two stored paths are joined exactly as they are.
            columnProperties.put("VALUE", sharePath+folderPath);
        }
        }
        catch(Exception e) {
            osdLogger.log(Level.WARNING, "Exception in DriverRepositoryDriversColumnTransformer : renderCell");
          }
    }
}
