/*
 * Narrows a driver-library table to five driver classes and to the driver IDs passed in the
 * comma-separated "selectedDrivers" request parameter, then orders the rows by INF file name. When
 * "errorDrivers" is given, a CASE column ranks those IDs ahead of the rest before the file-name
 * sort. Both parameters are echoed back as request attributes for the page. Any exception is
 * logged and the parent's setCriteria still runs, so a failure partway can leave the query
 * distinct and sorted but without the new criteria.
 */
package com.me.osd.webclient.traction;

import com.adventnet.client.components.table.web.DCTableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class MediaDriversSelectedTRAction extends DCTableRetrieverAction {

	private java.util.logging.Logger osdLogger = java.util.logging.Logger.getLogger("OSDLogger");
	@Override
	public void setCriteria(SelectQuery query, ViewContext viewCtx) {
		try {
			HttpServletRequest request = viewCtx.getRequest();
			
			String selectedDrivers = request.getParameter("selectedDrivers");
			String errorDrivers = request.getParameter("errorDrivers");
			query.setDistinct(true);
			
			Criteria queryCriteria = query.getCriteria();
			
			if (queryCriteria != null) {
				// The class filter is ANDed onto any criteria the view already defines rather than
				// replacing them.
				queryCriteria = queryCriteria.and(new Criteria(Column.getColumn("DriverLibraryDetails","DRIVER_CLASS"),new String[]{"NET","HDC","DiskDrive","HIDClass","SCSIAdapter"},QueryConstants.IN,false));
			} else {
				queryCriteria = new Criteria(Column.getColumn("DriverLibraryDetails","DRIVER_CLASS"),new String[]{"NET","HDC","DiskDrive","HIDClass","SCSIAdapter"},QueryConstants.IN,false);				
			}
			
			if (selectedDrivers != null && !selectedDrivers.trim().equals("")) {
				// Splitting "12, 15 ,20" on commas with surrounding spaces yields the IDs "12",
				// "15" and "20".
				List<String> items = Arrays.asList(selectedDrivers.split("\\s*,\\s*"));
				
				queryCriteria = queryCriteria.and(new Criteria(Column.getColumn("DriverLibraryDetails","DRIVER_DETAILS_ID"),items.toArray(),QueryConstants.IN,false));
			} else {
				// An empty or missing selection filters on the single ID -1 instead of dropping
				// the ID filter, which would otherwise list every driver of the five classes.
				long[] nullIDs = {-1};
				queryCriteria = queryCriteria.and(new Criteria(Column.getColumn("DriverLibraryDetails","DRIVER_DETAILS_ID"),nullIDs,QueryConstants.IN));
			}
			
			if (selectedDrivers != null) {
				request.setAttribute("selectedDrivers",selectedDrivers.trim());
			} else {
				request.setAttribute("selectedDrivers","");
			}
			
			if (errorDrivers != null && !errorDrivers.trim().equals("")) {
				String[] errorDriversList = errorDrivers.split("\\s*,\\s*");
			
				// Each listed error ID maps to 1 and every other ID to 2, so sorting this column
				// ascending (the true flag) puts error drivers first.
				CaseExpression ce = new CaseExpression("DriverLibraryDetails", "DRIVER_DETAILS_ID", "ErrorINFValue");
				for (int errorDriverIndex=0;errorDriverIndex < errorDriversList.length;errorDriverIndex++) {
					ce.addWhen(errorDriversList[errorDriverIndex], 1);
				}
				ce.elseVal(2);
				query.addSelectColumn(ce);
				query.addSortColumn(new SortColumn(ce,true));
				request.setAttribute("errorDrivers",errorDrivers.trim());
			}
			// Added after the CASE sort, so when errorDrivers is present the file name only orders
			// rows within the error and non-error groups.
			query.addSortColumn(new SortColumn(Column.getColumn("DriverLibraryDetails", "DRIVER_INF_FILE_NAME"), true));
			query.setCriteria(queryCriteria);
		}
		catch(Exception e) {
			osdLogger.log(Level.WARNING, "Caught Exception in MediaDriversSelectedTRAction...",e);
		}
		super.setCriteria(query, viewCtx);
	}

}
