/*
 * Filters the deployment audit table by task and by status group taken from request parameters. A
 * task ID is turned into that task's latest status ID, and a status code is expanded into a set of
 * DEPLOYMENT_STATUS values; both are ANDed onto the view's criteria. The parameters, plus
 * "showRefreshView", are echoed back as request attributes, and errors are logged before the
 * parent class runs.
 */
package com.me.osd.webclient.traction;

import com.adventnet.client.components.table.web.DCTableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.me.osd.server.util.OSDTaskConfigUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class TaskAuditTRAction extends DCTableRetrieverAction {
	private Logger osdLogger = Logger.getLogger("OSDLogger");
	
	@Override
	public void setCriteria(SelectQuery query, ViewContext viewCtx) {
		try {
			HttpServletRequest request = viewCtx.getRequest();
			String deploymentTaskId = request.getParameter("deploymentTaskId");
			String deploymentStatus = request.getParameter("deploymentStatus");
			int[] deploymentStatusArray = new int[0];
			Criteria deploymentTaskIdCriteria = null;
			Criteria deploymentStatusCriteria = null;
			
			Criteria queryCriteria = query.getCriteria();
			
			// Empty or "-1" means no task filter.
			if (deploymentTaskId != null && !deploymentTaskId.equals("") && !deploymentTaskId.equals("-1")) {
    			
				Long taskStatusId = OSDTaskConfigUtil.getInstance().getLatestTaskStatusID(Long.parseLong(deploymentTaskId));
				
				if (taskStatusId != null) {
					deploymentTaskIdCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "TASK_STATUS_ID"), taskStatusId, QueryConstants.EQUAL);
				} else {
					// With no status record the filter asks for ID -1 instead of being dropped, so
					// it does not fall back to showing every task's rows.
					deploymentTaskIdCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "TASK_STATUS_ID"), -1, QueryConstants.EQUAL);
				}
				
				// Precondition: the view must already define criteria, because and is called on
				// them directly here and below.
				queryCriteria = queryCriteria.and(deploymentTaskIdCriteria);
			}
			
			if (deploymentStatus != null && !deploymentStatus.equals("") && !deploymentStatus.equals("-1")) {
				// Group "1" expands to eleven codes, e.g. a row with status 7 or -2 counts as
				// failed. Any code outside 0, 1 and 2 gives an empty IN list.
				switch(deploymentStatus) {
					case "0": //Pending Tasks
						deploymentStatusArray = new int[]{0};
						break;
					case "1": //Failed Tasks
					    int [] failedStatusArray = {1, 7, -2, 6, 8, 9, 10, 11, 12, 19, 20};
					    deploymentStatusArray = failedStatusArray;
						break;
					case "2": //Completed Tasks
						deploymentStatusArray = new int[]{2};
						break;
					default:
						deploymentStatusArray = new int[0];
						break;
				}
				
				deploymentStatusCriteria = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), deploymentStatusArray, QueryConstants.IN);
				queryCriteria = queryCriteria.and(deploymentStatusCriteria);
			}
			
			query.setCriteria(queryCriteria);
			request.setAttribute("deploymentTaskId", deploymentTaskId);
			request.setAttribute("deploymentStatus", deploymentStatus);
			request.setAttribute("showRefreshView", request.getParameter("showRefreshView"));
		}catch(Exception e) {
			osdLogger.log(Level.WARNING,"Caught Exception in TaskAuditTRAction...",e);
		}
		super.setCriteria(query, viewCtx);
	}

}
