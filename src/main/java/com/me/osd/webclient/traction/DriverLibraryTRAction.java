/*
 * Makes the table's first select column DISTINCT, sorts by hardware ID and puts the driver library
 * path in a request attribute before the superclass runs.
 */
package com.me.osd.webclient.traction;

import com.adventnet.client.components.table.web.DCTableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.me.osd.server.admin.OSDDriverLibrary;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DriverLibraryTRAction extends DCTableRetrieverAction{
    private Logger osdLogger = Logger.getLogger("OSDLogger");

    @Override
    public void setCriteria(SelectQuery query, ViewContext viewCtx) {
        HttpServletRequest request = viewCtx.getRequest();
        // The distinct copy inserted at index 0 pushes the original column to index 1, which is
        // then removed, so the first column is replaced in place. The query needs at least one
        // select column.
        Column c = (Column)query.getSelectColumns().get(0);
        query.addSelectColumn(c.distinct(),0);
        query.removeSelectColumn(1);
        query.addSortColumn(new SortColumn("HardwareTargetOSMapping","HARDWARE_ID",true));
        try{
           request.setAttribute("shareLocation", OSDDriverLibrary.getInstance().getLibraryPath());
        }
        catch(Exception e){
            // A failed path lookup is only logged; the column and sort changes stay in effect.
            osdLogger.log(Level.WARNING, "Caught Exception in DriverLibraryTRAction...", e);
        }
        super.setCriteria(query, viewCtx);
    }
}
