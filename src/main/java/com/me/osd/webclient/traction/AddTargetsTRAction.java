/*
 * Narrows a table view's query to the target machines of one deployment task when the request
 * carries a taskID parameter. The task filter is ANDed onto whatever criteria the query already
 * has. The ID is echoed back as a request attribute for the page. The base class's setCriteria
 * runs afterwards, even if building the filter threw.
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

public class AddTargetsTRAction extends DCTableRetrieverAction {
	private Logger osdLogger = Logger.getLogger("OSDLogger");

	@Override
	public void setCriteria(SelectQuery query, ViewContext viewCtx) {
		try {
			HttpServletRequest request = viewCtx.getRequest();

			String taskID = (String) request.getParameter("taskID");

			// Without a taskID the query is passed on unchanged.
			if (taskID != null) {
				Criteria taskIdCriteria = null;
				Criteria queryCriteria = query.getCriteria();

				// The parameter is compared as given, with no trimming or numeric parsing.
				taskIdCriteria = new Criteria(Column.getColumn(
						"OSDTaskTargetMachines", "DEPLOYMENT_TASK_ID"), taskID,
						QueryConstants.EQUAL);

				if (queryCriteria != null) {
					queryCriteria = queryCriteria.and(taskIdCriteria);
				} else {
					queryCriteria = taskIdCriteria;
				}
				query.setCriteria(queryCriteria);
				request.setAttribute("taskID", taskID);

			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING,
					"Caught Exception in AddTargetsTRAction...", e);
		}
		// This call sits outside the try so the base handling still happens after a logged
		// failure.
		super.setCriteria(query, viewCtx);
	}
}
