/*
 * Fills the Action column of the driver library locations view with two icon links per library.
 * One calls setLibraryAlert and the other calls deleteLibraryAlert, each passing the row's library
 * ID. Other columns keep the parent's rendering, and any failure is logged without being rethrown.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;

import java.util.HashMap;
import java.util.logging.Level;

/**
 * This class is used for rendering the columns in the Driver library locations UI
 */


public class DriverLibraryLocationsColumnTransformer extends DefaultTransformer {
    
    static java.util.logging.Logger osdLogger = java.util.logging.Logger.getLogger("OSDLogger");
    
    @Override
    public void renderCell(TransformerContext tableContext) {
        try {
            super.renderCell(tableContext);
            HashMap columnProperties = tableContext.getRenderedAttributes();
            String columnName = tableContext.getPropertyName();
            
            
             if(columnName.equalsIgnoreCase("Action")){ //NO OI18N
                // Unboxed to a primitive long, so a null library ID throws, and the Action cell
                // keeps the parent's default.
                long libraryID = (Long)tableContext.getAssociatedPropertyValue("DriverLibrary.LIBRARY_ID");//NO OI18N
                // The library ID is quoted as a string argument to the page script. The modify
                // icon comes first in a div, and the delete icon is appended after it in a span.
                String actionStr = "<div style=\"padding-left:10px\"><a href=\"javascript:setLibraryAlert('"+libraryID+"')\"><img src=\"/images/modify.png\" value=\"Make it as current location\" width=\"20\" height=\"16\" hspace=\"3\" vspace=\"0\" align=\"absmiddle\"></a></div>";  //NO OI18N
                actionStr += "<span style=\"padding-left:10px\"><a href=\"javascript:deleteLibraryAlert('" + libraryID + "')\"><img src=\"/images/delete.png\" width=\"20\" height=\"16\" hspace=\"3\" vspace=\"0\" align=\"absmiddle\"></a></span>"; //NO OI18N
                columnProperties.put("VALUE", actionStr);//NO OI18N
            }
            
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in DriverLibraryLocationsColumnTransformer : renderCell"); //NO OI18N
        }
        
    }
}
