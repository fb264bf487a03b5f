/*
 * Filters the branch office table by request parameters: an OSD-enabled flag, and either a
 * deployment task or a template whose image has been replicated. Each condition is ANDed onto
 * whatever criteria the query already has, and flags such as "BackToTask" or "BackToTemplate" are
 * stored on the request for the page. When both "task" and "template" are sent, only the task
 * filter applies.
 */
package com.me.osd.webclient.traction;

import com.adventnet.client.components.table.web.DCTableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDImagingUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class OSDRemoteOfficeTRAction extends DCTableRetrieverAction{
	private Logger osdLogger = Logger.getLogger("OSDLogger");
	@Override
	public void setCriteria(SelectQuery query, ViewContext viewCtx) {
		try {
			HttpServletRequest request = viewCtx.getRequest();
			Object osdEnabledStatus = request.getParameter("osdEnabled");
			Object hideOSDRO = request.getParameter("hideOSDRO");
			String template = request.getParameter("template");
			String task = request.getParameter("task");
			Criteria queryCriteria = query.getCriteria();

			// "osdEnabled" of -1 adds no filter; 0 keeps offices whose status is TRUE and any
			// other number keeps those whose status is FALSE, e.g. 1 selects FALSE. A non-numeric
			// value throws and the catch skips all criteria.
			if(osdEnabledStatus != null){
				Long osdEnabled = Long.valueOf(osdEnabledStatus.toString());
				if (osdEnabled != -1) {
					Criteria osdEnabledCriteria = null;
					if (osdEnabled == 0) {
						osdEnabledCriteria = new Criteria(Column.getColumn("BranchOfficeStatusForOSD", "OSD_ENABLED_STATUS"), Boolean.TRUE, QueryConstants.EQUAL);
					} else {
						osdEnabledCriteria = new Criteria(Column.getColumn("BranchOfficeStatusForOSD", "OSD_ENABLED_STATUS"), Boolean.FALSE, QueryConstants.EQUAL);
					}

					queryCriteria = queryCriteria != null ? queryCriteria.and(osdEnabledCriteria) : osdEnabledCriteria;

				}

				// The parsed Long is stored even for -1, so the page can restore the chosen
				// option.
				request.setAttribute("osdEnabled", osdEnabled);
			}
			request.setAttribute("hideOSDRO", hideOSDRO);

			if(task != null){
				Criteria deploymentTaskCriteria = new Criteria(Column.getColumn("OSDTaskToBranchOfficeRel", "DEPLOYMENT_TASK_ID"), Long.valueOf(task), QueryConstants.EQUAL);
				// Office IDs come back from the task lookup and are matched against
				// BRANCH_OFFICE_ID.
				List roNames = OSDDeploymentUtil.getInstance().getTasksAssociatedRoIDS(deploymentTaskCriteria);
				Object[] remoteOffices = roNames.toArray();
				Criteria roCriteria =  new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), remoteOffices, QueryConstants.IN);
				queryCriteria = queryCriteria != null ? queryCriteria.and(roCriteria) : roCriteria;
				request.setAttribute("BackToTask", true);
			}else if(template != null){
				// The template is resolved to its image first, and offices holding a replica of
				// that image are matched by BRANCH_OFFICE_NAME rather than by ID.
				long imageID = OSDDeploymentUtil.getInstance().getImageIDForTemplateID(Long.valueOf(template));

				Criteria replicatedImageCriteria = new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_ID"), Long.valueOf(imageID), QueryConstants.EQUAL);
				List roNames = OSDImagingUtil.getInstance().getImagedRoList(replicatedImageCriteria);

				Criteria roCriteria = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"), roNames.toArray(new String[roNames.size()]), QueryConstants.IN);

				queryCriteria = queryCriteria != null ? queryCriteria.and(roCriteria) : roCriteria;
				request.setAttribute("BackToTemplate", true);
			}
			// Runs even when no parameter is given, writing back the unchanged criteria.
			query.setCriteria(queryCriteria);

		}catch(Exception e) {
			osdLogger.log(Level.WARNING,"Caught Exception in OSDRemoteOfficeTRAction...",e);
		}
		super.setCriteria(query, viewCtx);
	}
}
