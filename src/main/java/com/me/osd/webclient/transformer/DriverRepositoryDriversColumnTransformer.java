/*
 * Renders two columns of a drivers table, the driver creation time formatted through OSDUtil and
 * the full location formed by appending the driver library folder path to the share path, after
 * the parent has filled the cell's rendered attributes.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.me.osd.server.util.OSDUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DriverRepositoryDriversColumnTransformer extends DefaultTransformer
{
    static Logger osdLogger = Logger.getLogger("OSDLogger");
    
    public void renderCell(TransformerContext tableContext)
    {
        try {
        super.renderCell(tableContext);
        HashMap columnProperties = tableContext.getRenderedAttributes();
        String columnName = tableContext.getPropertyName();
        
        
        
        if (columnName.equalsIgnoreCase("HardwareTargetOSMapping.DRIVER_CREATED_TIME"))
        {
            Long initiatedTime = (Long)tableContext.getAssociatedPropertyValue("HardwareTargetOSMapping.DRIVER_CREATED_TIME");

            // The creation time is read as a Long from the row and passed to
            // getTimeForTransformer.
            columnProperties.put("VALUE", OSDUtil.getInstance().getTimeForTransformer(initiatedTime));
        }
        else if (columnName.equalsIgnoreCase("ShareRepository.STORAGE_LOCATION"))
        {
            String sharePath = (String)tableContext.getAssociatedPropertyValue("ShareRepository.STORAGE_LOCATION");
            String folderPath = (String)tableContext.getAssociatedPropertyValue("DriverLibraryPath.DRIVER_LIBRARY_PATH");
            // Plain concatenation adds no separator, so "A" and "/B" give "A/B" and any separator
            // must already be in one of the stored paths.
            columnProperties.put("VALUE", sharePath+folderPath);
        }
        }
        catch(Exception e) {
            // Failures are logged and swallowed, so the cell keeps the parent's rendering.
            osdLogger.log(Level.WARNING, "Exception in DriverRepositoryDriversColumnTransformer : renderCell");
          }
    }
}
