package com.me.osd.webclient.traction;

import com.adventnet.client.components.table.web.DCTableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;

import java.util.logging.Logger;

public class DriverLibraryLocationsTRAction extends DCTableRetrieverAction{
    private Logger osdLogger = Logger.getLogger("OSDLogger");
    
    /**
     * Replaces any criteria the query already has instead of combining with it, so only rows with
     * LIBRARY_USE 0 are listed.
     */
    @Override
    public void setCriteria(SelectQuery query, ViewContext viewCtx) {
    	// Driver Library Details should always consist of those of type shared drive
    	// LIBRARY_USE is 0 for shared drive
    	query.setCriteria(new Criteria(Column.getColumn("DriverLibrary", "LIBRARY_USE"),0,QueryConstants.EQUAL));
    	super.setCriteria(query, viewCtx);
    }
}
