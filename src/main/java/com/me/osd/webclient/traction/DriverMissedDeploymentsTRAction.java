/*
 * Limits the driver installation table to rows with STATUS 0, optionally for a single driver given
 * by the driverID parameter. Both filters are ANDed onto any criteria the view already carries.
 */
package com.me.osd.webclient.traction;

import com.adventnet.client.components.table.web.DCTableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DriverMissedDeploymentsTRAction extends DCTableRetrieverAction{
    private Logger osdLogger = Logger.getLogger("OSDLogger");
    
    @Override
    public void setCriteria(SelectQuery query, ViewContext viewCtx) {
    	try{
    	HttpServletRequest request = viewCtx.getRequest();
    	String driverID = request.getParameter("driverID");
    	Criteria driverIDCriteria = null;
    	Criteria queryCriteria = query.getCriteria();
    	// null, empty and "-1" all mean every driver; otherwise the raw string is compared for
    	// equality.
    	if((driverID != null) && (!driverID.equals("")) && (!driverID.equals("-1"))){
    		driverIDCriteria = new Criteria(Column.getColumn("PDDriverInstallation", "DRIVER_ID"), driverID,QueryConstants.EQUAL);
    		if(queryCriteria != null){
    			queryCriteria = queryCriteria.and(driverIDCriteria);
    		}
    		else{
    			queryCriteria = driverIDCriteria;
    		}
    	}
    	//In order to only get the clients which have been failed during the Driver Installation
    	Criteria statusCriteria = new Criteria(Column.getColumn("PDDriverInstallation", "STATUS"), 0, QueryConstants.EQUAL);
    	// The status filter is added whether or not a driver was chosen, either alone or ANDed
    	// onto existing criteria.
    	queryCriteria = (queryCriteria != null) ? queryCriteria.and(statusCriteria) : statusCriteria;
    	query.setCriteria(queryCriteria);
    	// The raw parameter, which may be null or "-1", goes back to the page.
    	request.setAttribute("driverID", driverID);
    	}
    	catch(Exception e){
            osdLogger.log(Level.WARNING, "Caught Exception in DriverMissedDeploymentsTRAction...", e);
        }
        // Runs even after a logged exception, in which case the query keeps its incoming criteria.
        super.setCriteria(query, viewCtx);
    }
}
