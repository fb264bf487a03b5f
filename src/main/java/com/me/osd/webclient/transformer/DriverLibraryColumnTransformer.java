/*
 * Formats the driver created time column of the driver library list view, and leaves every other
 * column as the parent renders it.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.me.osd.server.util.OSDUtil;

import java.util.HashMap;
import java.util.logging.Level;

/**
 * This class is used for rendering the driver created time column
 * in the driver library list view
 */


public class DriverLibraryColumnTransformer extends DefaultTransformer {
    
    static java.util.logging.Logger osdLogger = java.util.logging.Logger.getLogger("OSDLogger");
    
    @Override
    public void renderCell(TransformerContext tableContext) {
        try {
            super.renderCell(tableContext);
            HashMap columnProperties = tableContext.getRenderedAttributes();
            String columnName = tableContext.getPropertyName();
            Long initiatedTime;
            if (columnName.equalsIgnoreCase("HardwareTargetOSMapping.DRIVER_CREATED_TIME")) {          //NO OI18N
                
                // The value is cast directly to Long. A stored value of another type throws
                // ClassCastException, which is caught and logged, and the cell stays as the parent
                // rendered it.
                initiatedTime = (Long) tableContext.getAssociatedPropertyValue("HardwareTargetOSMapping.DRIVER_CREATED_TIME");  //NO OI18N

                // Shown in OSDUtil's transformer time format, the same format the deployment
                // template list uses for its created and updated times.
                columnProperties.put("VALUE", OSDUtil.getInstance().getTimeForTransformer(initiatedTime)); //NO OI18N
            } 
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in DriverLibraryColumnTransformer : renderCell"); //NO OI18N
        }
        
    }
    
    
}
