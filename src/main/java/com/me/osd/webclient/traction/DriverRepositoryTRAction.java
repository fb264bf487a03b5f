/*
 * Restricts the driver-repository table to share repositories of a chosen storage type and, for
 * some choices, to certain driver-library uses. It then publishes the selected type and a share
 * lookup result to the page. Exceptions are logged and DCTableRetrieverAction.setCriteria still
 * runs.
 */
package com.me.osd.webclient.traction;

import com.adventnet.client.components.table.web.DCTableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.constants.OSDConstants;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DriverRepositoryTRAction extends DCTableRetrieverAction  {

	private Logger osdLogger = Logger.getLogger("OSDLogger");
	
	public void setCriteria(SelectQuery query, ViewContext viewCtx) {
		try	{
			HttpServletRequest request = viewCtx.getRequest();
			String repositoryType = request.getParameter("repositoryType");
			Criteria queryCriteria = query.getCriteria();
			Criteria tmpCriteria = null;
			// An absent, empty or "-1" value means no specific type and lists storage types 1 and
			// 2. Otherwise STORAGE_TYPE must equal the trimmed value, and "2" also sets
			// DRIVER_SCAN_DETAILS.
			if (repositoryType != null && !repositoryType.equals("") && !repositoryType.equals("-1")) {
				repositoryType = repositoryType.trim();
				tmpCriteria = new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), repositoryType, QueryConstants.EQUAL);
				if(queryCriteria != null){
					queryCriteria = queryCriteria.and(tmpCriteria);
				}else{
					queryCriteria = tmpCriteria;
				}
				if(repositoryType.trim().equals("2"))
					request.setAttribute("DRIVER_SCAN_DETAILS","true");
			}
			else{
				tmpCriteria = new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), new int[] {1,2}, QueryConstants.IN);
				if(queryCriteria != null){
					queryCriteria = queryCriteria.and(tmpCriteria);
				}else{
					queryCriteria = tmpCriteria;
				}
			}
			// The LIBRARY_USE filter (0, 1 or null) applies only for an absent parameter, "-1" or
			// "2". An empty string or another type such as "1" gets no such filter. queryCriteria
			// is non-null here because both branches above set it.
			if(repositoryType==null || "-1".equals(repositoryType) || "2".equals(repositoryType)){
				Criteria libraryCriteria = new Criteria(Column.getColumn("DriverLibrary", "LIBRARY_USE"), new Long[]{ 0L,1L, null }, QueryConstants.IN);
				queryCriteria = queryCriteria.and(libraryCriteria);
			}
			query.setCriteria(queryCriteria);
			request.setAttribute("repositoryType",repositoryType);
			request.setAttribute("shareExists", OSDShareRepository.getInstance().getShareRepositoryDO(new Criteria(Column.getColumn("ShareRepository","STORAGE_TYPE"),OSDConstants.STORAGE_TYPE_DRIVER_REPOSITORY,QueryConstants.EQUAL)).isEmpty());
		} catch (Exception e) {
			osdLogger.log(Level.WARNING,"Caught Exception in DriverRepositoryTRAction...",e);
		}
		super.setCriteria(query, viewCtx);
	}
}
