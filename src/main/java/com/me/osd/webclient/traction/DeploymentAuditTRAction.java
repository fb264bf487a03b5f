/*
 * Builds the filter for a deployment audit table from request parameters. Removed deployment
 * records are excluded first. Template, status-group and branch office filters are then ANDed on,
 * each only when its parameter holds a real selection rather than null, empty, "-1" or "--". The
 * chosen values are echoed back as request attributes so the page can redisplay them. Any
 * exception is logged before the base class's setCriteria runs.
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

public class DeploymentAuditTRAction extends DCTableRetrieverAction {
	private Logger osdLogger = Logger.getLogger("OSDLogger");

	@Override
	public void setCriteria(SelectQuery query, ViewContext viewCtx) {
		try {
			HttpServletRequest request = viewCtx.getRequest();

			String templateID = (String) request.getParameter("templateID");
			String deploymentStatus = (String) request
					.getParameter("deploymentStatus");
			String remoteOfficeList = request.getParameter("roList");
			String remoteOfficeName = request.getParameter("roName");
			int[] deploymentStatusArray = new int[]{};
			Criteria templateIDCriteria = null;
			Criteria deploymentStatusCriteria = null;

			Criteria queryCriteria = query.getCriteria();
			// IS_REMOVED != 1 is applied unconditionally, so queryCriteria is never null after
			// this block; the later ANDs rely on that.
			Criteria statusRemovedCri = new Criteria(Column.getColumn("DeploymentDetails", "IS_REMOVED"), Integer.valueOf(1), QueryConstants.NOT_EQUAL);
			if (queryCriteria != null) {
				queryCriteria = queryCriteria.and(statusRemovedCri);
			} else {
				queryCriteria = statusRemovedCri;
			}

			if ((templateID != null) && (!templateID.equals(""))
					&& (!templateID.equals("-1"))) {
				templateIDCriteria = new Criteria(Column.getColumn(
						"DeploymentTemplate", "TEMPLATE_ID"), templateID,
						QueryConstants.EQUAL);
				queryCriteria = queryCriteria.and(templateIDCriteria);
			}

			// Empty or "-1" means no status filter, so every non-removed deployment is listed.
			if ((deploymentStatus != null) && (!deploymentStatus.equals(""))
					&& (!deploymentStatus.equals("-1"))) {
				// Each choice maps to a fixed set of DEPLOYMENT_STATUS codes matched with IN. For
				// example, "1" expands to eleven codes. An unlisted value such as "5" falls to the
				// default and produces an empty IN list.
				switch (deploymentStatus) {
				case "0":
					deploymentStatusArray = new int[]{0};
					break;
				case "1":
					deploymentStatusArray = new int[]{1, 7, -2, 6, 8, 9, 10, 11, 12, 19, 20};
					break;
				case "2":
					deploymentStatusArray = new int[]{2};
					break;
				default:
					deploymentStatusArray = new int[]{};
				}
				deploymentStatusCriteria = new Criteria(Column.getColumn(
						"DeploymentDetails", "DEPLOYMENT_STATUS"),
						deploymentStatusArray, QueryConstants.IN);
				queryCriteria = queryCriteria.and(deploymentStatusCriteria);
			}

			// Only a real branch office name narrows the results; "--" or empty leaves them
			// unfiltered.
			if (remoteOfficeName != null && !(remoteOfficeName).equals("--")
					&& !(remoteOfficeName).isEmpty()) {
				Criteria remoteOfficeCriteria = new Criteria(
						Column.getColumn("BranchOfficeDetails",
								"BRANCH_OFFICE_NAME"),
						remoteOfficeName,
						QueryConstants.EQUAL, false);
				queryCriteria = (queryCriteria != null) ? queryCriteria.and(remoteOfficeCriteria) : queryCriteria;
			}
			query.setCriteria(queryCriteria);

			// roList is only trimmed and echoed back; it never affects the query.
			if (remoteOfficeList != null) {
				remoteOfficeList = remoteOfficeList.trim();
			}
			query.setCriteria(queryCriteria);
			// Attributes carry the raw parameter values, including "-1" or null, so the page can
			// restore its filter controls.
			request.setAttribute("templateID", templateID);
			request.setAttribute("deploymentStatus", deploymentStatus);
			request.setAttribute("showRefreshView", request.getParameter("showRefreshView"));
			request.setAttribute("roName", remoteOfficeName);
			request.setAttribute("roList", remoteOfficeList);
		} catch (Exception e) {
			osdLogger
					.log(Level.WARNING,
							"Caught Exception in DeploymentAuditTRAction...", e);
		}
		super.setCriteria(query, viewCtx);
	}
}
