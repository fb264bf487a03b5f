/*
 * Lists HardwareTargetOSMapping rows for one driver, given by the infID parameter, and works out
 * the folders that hold it. When no infPath is supplied, a separate query joins the driver's
 * details to its mappings, library paths and share repositories. Each mapping's storage location
 * and library path are combined into one path, repeats are dropped and the paths are joined with
 * commas. Both values go to the request, and the table query is made distinct and filtered on the
 * driver ID.
 */
package com.me.osd.webclient.traction;

import com.adventnet.client.components.table.web.DCTableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.osd.server.util.OSDUtil;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DriverRepositoryDriversTRAction extends DCTableRetrieverAction {
	private Logger osdLogger = Logger.getLogger("OSDLogger");
	@Override
	public void setCriteria(SelectQuery query, ViewContext viewCtx) {
		try {
			HttpServletRequest request = viewCtx.getRequest();
			String driverDetailsID = request.getParameter("infID");
			String infPath = request.getParameter("infPath");
			Criteria queryCriteria = null;
			// Without an infID, queryCriteria stays null, and setting it below clears any criteria
			// the view already had.
			if (driverDetailsID != null && !driverDetailsID.trim().equals("")) {
				if(query.getCriteria()==null){
					queryCriteria = new Criteria(Column.getColumn("HardwareTargetOSMapping", "DRIVER_DETAILS_ID"), driverDetailsID, QueryConstants.EQUAL);
				}
				else{
					queryCriteria = query.getCriteria().and(new Criteria(Column.getColumn("HardwareTargetOSMapping", "DRIVER_DETAILS_ID"), driverDetailsID, QueryConstants.EQUAL));
					}
			}
			
			StringJoiner locationPathsJoined = new StringJoiner(",");
			if(infPath == null || infPath.trim().equals(""))
			{
				Iterator<Row> iterator;
				Set<String> driverRepositoriesID = new HashSet<String>();
		        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DriverLibraryDetails"));
		        selectQuery.addJoin(new Join("DriverLibraryDetails","HardwareTargetOSMapping",new String[]{"DRIVER_DETAILS_ID"},new String[]{"DRIVER_DETAILS_ID"},Join.INNER_JOIN));
		        selectQuery.addJoin(new Join("HardwareTargetOSMapping", "DriverLibraryPath", new String[]{"DRIVER_PATH"}, new String[]{"DRIVER_LIBRARY_PATH_ID"}, Join.INNER_JOIN));
		        selectQuery.addJoin(new Join("HardwareTargetOSMapping","ShareRepository",new String[]{"LIBRARY_ID"},new String[]{"SHARE_REPOSITORY_ID"},Join.INNER_JOIN));
		        // Parses the untrimmed infID. If both infID and infPath are missing, parsing null
		        // throws; the catch logs it, and no attributes or query changes are made.
		        selectQuery.setCriteria(new Criteria(Column.getColumn("DriverLibraryDetails","DRIVER_DETAILS_ID"),Long.parseLong(driverDetailsID),QueryConstants.EQUAL));
		        selectQuery.addSelectColumn(Column.getColumn("DriverLibraryPath","*"));
		        selectQuery.addSelectColumn(Column.getColumn("ShareRepository","SHARE_REPOSITORY_ID"));
		        selectQuery.addSelectColumn(Column.getColumn("ShareRepository","STORAGE_LOCATION"));
		        selectQuery.addSelectColumn(Column.getColumn("HardwareTargetOSMapping","*"));
				// All four tables come back in one DataObject, so the loop below searches it in
				// memory instead of querying again.
				DataObject infPathDO = OSDUtil.getInstance().getPersistence().get(selectQuery);
		        if(infPathDO!=null)
		        {
		        	iterator = infPathDO.getRows("HardwareTargetOSMapping");	
			        while(iterator.hasNext()){
			        	Row hwMappingRow = iterator.next();
		            	// Each mapping row's LIBRARY_ID and DRIVER_PATH pick its ShareRepository
		            	// and DriverLibraryPath rows out of the same DataObject.
		            	Criteria shareRepsoitoryCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), hwMappingRow.get("LIBRARY_ID"), QueryConstants.EQUAL);
			            Row shareRepositoryRow = infPathDO.getRow("ShareRepository", shareRepsoitoryCriteria);
			        	Criteria driverLibraryPathCriteria = new Criteria(Column.getColumn("DriverLibraryPath", "DRIVER_LIBRARY_PATH_ID"), hwMappingRow.get("DRIVER_PATH"), QueryConstants.EQUAL);
			            Row libraryPathRow = infPathDO.getRow("DriverLibraryPath", driverLibraryPathCriteria);
			            String shareLocation = shareRepositoryRow.get("STORAGE_LOCATION").toString();
			            String pathLocation = libraryPathRow.get("DRIVER_LIBRARY_PATH").toString();
			            // A separator is added only when the storage location lacks one. On a
			            // system whose separator is /, /data/repo with intel/net and /data/repo/
			            // with intel/net both give /data/repo/intel/net.
			            if (!shareLocation.endsWith(File.separator)){
			               shareLocation = shareLocation + File.separator;
			               shareLocation = shareLocation + pathLocation;
			            }
			            else{
			               shareLocation = shareLocation + pathLocation;
			            }
			            // The set drops repeats when several mappings share one folder; its
			            // iteration order, and so the order in the joined string, is not fixed.
			            driverRepositoriesID.add(shareLocation);
			        }
		        }
		        Iterator<String> pathIterator = driverRepositoriesID.iterator();
		        while (pathIterator.hasNext()) {
		           locationPathsJoined.add(pathIterator.next());
		        }
		        // With no matching rows, the result is the empty string.
		        infPath = locationPathsJoined.toString();
			}
            request.setAttribute("infID", driverDetailsID);
            request.setAttribute("infPath", infPath);
			// Applied even when no infID was given, together with a criteria that may be null.
			query.setDistinct(true);
			query.setCriteria(queryCriteria);
		} catch (Exception e) {
				osdLogger.log(Level.WARNING, "Caught Exception in DriverRepositoryDriversTRAction...", e);
		}
		super.setCriteria(query, viewCtx);
	}
}
