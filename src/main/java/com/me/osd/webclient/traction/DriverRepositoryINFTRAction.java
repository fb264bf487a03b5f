/*
 * Narrows the driver-library table to driver records filtered by repository type, manufacturer,
 * model and remote office, and sends each filter back to the page as request attributes.
 * setCriteria groups and sorts the rows by INF file name, builds a Criteria chain from request
 * parameters, joins in the branch-office relation and sets the chain on the query. It then hands
 * off to DCTableRetrieverAction.setCriteria. Any exception is logged and the superclass call still
 * runs, with whatever query changes were made before the failure.
 */
package com.me.osd.webclient.traction;

import com.adventnet.client.components.table.web.DCTableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.me.osd.server.admin.OSDDriverLibrary;
import com.me.osd.server.util.OSDDriverLibraryUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DriverRepositoryINFTRAction extends DCTableRetrieverAction  {

	private Logger osdLogger = Logger.getLogger("OSDLogger");
	
	public void setCriteria(SelectQuery query, ViewContext viewCtx) {
		try	{
			HttpServletRequest request = viewCtx.getRequest();
			String manufacturerName = request.getParameter("manufacturerName");
			String manufacturerList = request.getParameter("manufacturerList");
			String modelName = request.getParameter("modelName");
			String modelList = request.getParameter("modelList");
			Object remoteOffice = request.getParameter("RemoteOffice");
			
			//add group by clause with DRIVER_INF_FILE_NAME
			List<Column> groupList = new ArrayList<Column>();
			groupList.add(new Column("DriverLibraryDetails","DRIVER_INF_FILE_NAME"));
			groupList.add(new Column("DriverLibraryDetails","DRIVER_DETAILS_ID"));
			groupList.add(new Column("DriverLibraryDetails","DRIVER_VERSION"));
			groupList.add(new Column("DriverLibraryDetails","DRIVER_PROVIDER"));
			groupList.add(new Column("DriverLibraryDetails","DRIVER_CLASS"));
			groupList.add(new Column("DriverLibraryDetails","DRIVER_DATE"));
			groupList.add(new Column("Manufacturer","MANUFACTURER_NAME"));
			groupList.add(new Column("Model","MODEL_NAME"));
			GroupByClause groupByClause = new GroupByClause(groupList);
			query.setGroupByClause(groupByClause);
			query.addSortColumn(new SortColumn(Column.getColumn("DriverLibraryDetails","DRIVER_INF_FILE_NAME"), true)); 
			query.setDistinct(true);
			// repositoryType stays null when the parameter is absent; a non-numeric value makes
			// Long.valueOf throw, which skips every later filter and attribute and goes to the
			// catch.
			Long repositoryType = null;
			if(request.getParameter("repositoryType") != null) {
				repositoryType = Long.valueOf(request.getParameter("repositoryType"));
			}
			Criteria queryCriteria = query.getCriteria();
			Criteria tmpCriteria = null;
			if(repositoryType != null){
				// Mapping: 0 or 1 match that exact type, 2 or an absent parameter match either 0
				// or 1, and any other number, for example 5, falls back to type 0.
				if(repositoryType == 0 || repositoryType == 1) {
					tmpCriteria = new Criteria(Column.getColumn("DriverLibraryDetails","DRIVER_REPOSITORY_TYPE"), repositoryType, QueryConstants.EQUAL);
				}
				else if (repositoryType == 2) {
					tmpCriteria = new Criteria(Column.getColumn("DriverLibraryDetails","DRIVER_REPOSITORY_TYPE"), new Integer[]{0,1}, QueryConstants.IN);
				} else
					tmpCriteria = new Criteria(Column.getColumn("DriverLibraryDetails","DRIVER_REPOSITORY_TYPE"), 0, QueryConstants.EQUAL);
			} else {
				tmpCriteria = new Criteria(Column.getColumn("DriverLibraryDetails","DRIVER_REPOSITORY_TYPE"), new Integer[]{0,1}, QueryConstants.IN);
			}
			// The incoming criteria may be null; tmpCriteria is set on every path above, so from
			// here on queryCriteria is non-null and the and() calls below can rely on it.
			if(queryCriteria == null){
				queryCriteria = tmpCriteria;
			} else {
				queryCriteria = queryCriteria.and(tmpCriteria);
			}
			
			// Empty and "--" mean no manufacturer was chosen; otherwise rows must equal the
			// trimmed name.
			if (manufacturerName != null && !manufacturerName.equals("") && !manufacturerName.equals("--")) {
				manufacturerName = manufacturerName.trim();
				queryCriteria = queryCriteria.and(new Criteria(Column.getColumn("Manufacturer", "MANUFACTURER_NAME"), manufacturerName, QueryConstants.EQUAL));
			}
			
			// An absent or "[]" list is rebuilt through OSDDriverLibraryUtil; the query it
			// receives still carries only its incoming criteria, because the filters built here
			// are set on it at the end.
			if(manufacturerList != null && !"[]".equals(manufacturerList)) {
				manufacturerList = manufacturerList.trim();
			}else {
				manufacturerList = OSDDriverLibraryUtil.getInstance().getManufacturerList(query).toString();
			}
			
			// Same rule as the manufacturer name: empty or "--" adds no model filter.
			if (modelName != null && !modelName.equals("") && !modelName.equals("--")) {
				modelName = modelName.trim();
				queryCriteria = queryCriteria.and(new Criteria(Column.getColumn("Model", "MODEL_NAME"), modelName, QueryConstants.EQUAL));
			}
			
			if(modelList != null && !"[]".equals(modelList)) {
				modelList = modelList.trim();
			}else {
				modelList = OSDDriverLibraryUtil.getInstance().getModelList(query).toString();
}
			
			// The inner join pairs LIBRARY_ID with SHARE_REPOSITORY_ID, so only libraries linked
			// to a branch office remain, and the branch-office column below becomes available.
			query.addJoin(new Join("HardwareTargetOSMapping", "ShareRepoToBranchOfficeRel",
	                new String[] {"LIBRARY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
			Criteria roCriteria;
			// With no RemoteOffice parameter the filter defaults to branch office ID 1.
			if(remoteOffice != null){
				roCriteria = new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOffice, QueryConstants.EQUAL);
			}else{
				roCriteria = new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"),1 , QueryConstants.EQUAL);
			}
			queryCriteria = (queryCriteria != null) ? queryCriteria.and(roCriteria) : roCriteria;

			query.setDistinct(true);
			query.setCriteria(queryCriteria);
			// The attributes hold the values after trimming or lookup, so the page can show the
			// current filter state; shareLocation comes from the driver library path.
			request.setAttribute("repositoryType",repositoryType);
			request.setAttribute("shareLocation",OSDDriverLibrary.getInstance().getLibraryPath());
			request.setAttribute("manufacturerName", manufacturerName);
			request.setAttribute("manufacturerList", manufacturerList);
			request.setAttribute("modelName", modelName);
			request.setAttribute("modelList", modelList);
			request.setAttribute("RemoteOffice", remoteOffice);
		} catch (Exception e) {
			osdLogger.log(Level.WARNING,"Exception in filtering drivers : ",e);
		}
		super.setCriteria(query, viewCtx);
	}
}
