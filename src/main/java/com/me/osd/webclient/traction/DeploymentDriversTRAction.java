/*
 * Filters a driver installation table by deployment and by installation status, both taken from
 * request parameters. Each filter is added only when its parameter is non-null and non-empty;
 * status also skips "-1". A filter is ANDed onto the existing criteria, or becomes the criteria if
 * there were none. The raw parameters are echoed back as request attributes. The base class's
 * setCriteria runs last, even after a logged exception.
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

public class DeploymentDriversTRAction extends DCTableRetrieverAction
{
	private Logger osdLogger = Logger.getLogger("OSDLogger");

	@Override
	public void setCriteria(SelectQuery query, ViewContext viewCtx)
	{
		try
		{
			HttpServletRequest request = viewCtx.getRequest();

			String deploymentID = (String) request
					.getParameter("deploymentID");
			String driverStatus = (String) request
					.getParameter("driverStatus");
			Criteria deploymentIDCriteria = null;
			Criteria driverStatusCriteria = null;

			Criteria queryCriteria = query.getCriteria();

			// Logged at INFO on every request, so the filter values behind a given table can be
			// traced.
			osdLogger.log(Level.INFO, "DRIVER_STATUS : " + driverStatus + " : DEPLOYMENT : " + deploymentID);

			if ((deploymentID != null) && (!deploymentID.equals("")))
			{

				deploymentIDCriteria = new Criteria(Column.getColumn(
						"PDDriverInstallation", "DEPLOYMENT_ID"), deploymentID,
						QueryConstants.EQUAL);
				if (queryCriteria != null)
				{
					queryCriteria = queryCriteria.and(deploymentIDCriteria);
				}
				else
				{
					queryCriteria = deploymentIDCriteria;
				}
			}

			// "-1" means all statuses, so no STATUS criterion is added and every installation of
			// the deployment is listed.
			if ((driverStatus != null) && (!driverStatus.equals("")) && (!driverStatus.equals("-1")))
			{
				driverStatusCriteria = new Criteria(Column.getColumn(
						"PDDriverInstallation", "STATUS"), driverStatus,
						QueryConstants.EQUAL);
				if (queryCriteria != null)
				{
					queryCriteria = queryCriteria.and(driverStatusCriteria);
				}
				else
				{
					queryCriteria = driverStatusCriteria;
				}
			}

			// If neither parameter applied, this writes back the original criteria, which may be
			// null.
			query.setCriteria(queryCriteria);
			request.setAttribute("deploymentID", deploymentID);
			request.setAttribute("driverStatus", driverStatus);
		}
		catch (Exception e)
		{
			osdLogger.log(Level.WARNING,
					"Caught Exception in DeploymentDriversTRAction...", e);
		}
		super.setCriteria(query, viewCtx);
	}
}
