/*
 * Shapes the query for a deployment template table. It selects the maximum COMMITTED value of each
 * template's tasks as an extra column, and groups rows by the template and its joined image,
 * action, computer-name and domain columns, so each template yields one row alongside that
 * aggregate. It then filters by status, image and branch office from request parameters; the
 * branch office filter adds its own joins. Selected values are stored as request attributes, and
 * the base class's setCriteria runs last.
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

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DeploymentTemplateTRAction extends DCTableRetrieverAction 
{
	private Logger osdLogger = Logger.getLogger("OSDLogger");

	@Override
	public void setCriteria(SelectQuery query, ViewContext viewCtx) 
	{
		try {
			// The alias keeps the table-qualified name, so the aggregate is read under the same
			// name as the plain COMMITTED column.
			Column taskStatusColumn = Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED").maximum();
			taskStatusColumn.setColumnAlias("OSDDeploymentTaskInfo.COMMITTED");
			query.addSelectColumn(taskStatusColumn);
			HttpServletRequest request = viewCtx.getRequest();

			String deploymentTemplateStatus = (String) request
				.getParameter("templateStatus");
			String imageID = (String) request
				.getParameter("imageID");
			String remoteOfficeList = request.getParameter("dTempRoList");
			String remoteOfficeName = request.getParameter("dTempRoName");

			Criteria templateIDCriteria = null;
			Criteria deploymentStatusCriteria = null;

			Criteria queryCriteria = query.getCriteria();

			//Add Group By Clause
			List groupList = new ArrayList();

			groupList.add(new Column("DeploymentTemplate", "TEMPLATE_ID"));
			groupList.add(new Column("DeploymentTemplate", "TEMPLATE_NAME"));
			groupList.add(new Column("DeploymentTemplate", "TARGET_DISK"));
			groupList.add(new Column("DeploymentTemplate", "STATUS"));
			groupList.add(new Column("DeploymentTemplate", "CREATED_BY"));
			groupList.add(new Column("DeploymentTemplate", "CREATED_TIME"));
			groupList.add(new Column("DeploymentTemplate", "LAST_UPDATED_TIME"));
			groupList.add(new Column("ImageDetails", "IMAGE_NAME"));
			groupList.add(new Column("ImageDetails", "CAPTURED_OS"));
			groupList.add(new Column("PostDeploymentActions", "MACHINE_ACTION"));
			groupList.add(new Column("TargetComputerDetails", "SET_COMPUTER_NAME"));
			groupList.add(new Column("Resource", "DOMAIN_NETBIOS_NAME"));
			groupList.add(new Column("DeploymentTemplate", "DEPLOYMENT_TYPE"));
            GroupByClause groupByClause = new GroupByClause(groupList);

            query.setGroupByClause(groupByClause);

			// A missing status or status 2 falls back to STATUS = 1, so templateStatus "" and "2"
			// both list STATUS 1 templates. Integer.parseInt throws on a non-numeric value, which
			// skips every filter; the grouping and the aggregate column stay, because they were
			// set first.
			if((deploymentTemplateStatus != null) && (!deploymentTemplateStatus.equals("")) 
				&& (Integer.parseInt(deploymentTemplateStatus) != 2)) 
			{
					deploymentStatusCriteria = new Criteria(Column.getColumn(
						"DeploymentTemplate", "STATUS"), deploymentTemplateStatus,
						QueryConstants.EQUAL);
			} else {
					deploymentStatusCriteria = new Criteria(Column.getColumn(
						"DeploymentTemplate", "STATUS"), Integer.valueOf(1),
						QueryConstants.EQUAL);
			}
			// The image filter is folded into the status criterion, so both reach the query
			// together.
			if((imageID != null) && (!imageID.equals(""))) {
				deploymentStatusCriteria = deploymentStatusCriteria.and(new Criteria(Column.getColumn(
						"DeploymentTemplate", "IMAGE_ID"), imageID,
						QueryConstants.EQUAL));
			}
			if (queryCriteria == null) {
				queryCriteria = deploymentStatusCriteria;
			} else {
				queryCriteria = queryCriteria.and(deploymentStatusCriteria);
			}

			// Besides "--" and empty, the literal string "null" is also treated as no selection.
			if (remoteOfficeName != null && !(remoteOfficeName).equals("--") && !(remoteOfficeName).isEmpty() && !remoteOfficeName.equalsIgnoreCase("null")) {
				// Three inner joins lead from the template's image to the branch offices linked to
				// its share repositories. Once this filter applies, templates whose image has no
				// ImageReplicationDetails row drop out.
				query.addJoin(new Join("DeploymentTemplate", "ImageReplicationDetails", new String[] { "IMAGE_ID" }, new String[] { "IMAGE_ID" }, Join.INNER_JOIN));
				query.addJoin(new Join("ImageReplicationDetails", "ShareRepoToBranchOfficeRel", new String[] { "SHARE_REPOSITORY_ID" }, new String[] { "SHARE_REPOSITORY_ID" }, Join.INNER_JOIN));
				query.addJoin(new Join("ShareRepoToBranchOfficeRel", "BranchOfficeDetails", new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" }, Join.INNER_JOIN));
				Criteria remoteOfficeCriteria = new Criteria(
						Column.getColumn("BranchOfficeDetails",
								"BRANCH_OFFICE_NAME"),
						remoteOfficeName,
						QueryConstants.EQUAL, false);
				queryCriteria = (queryCriteria != null) ? queryCriteria.and(remoteOfficeCriteria) : queryCriteria;
			}
			
			if (remoteOfficeList != null) {
				remoteOfficeList = remoteOfficeList.trim();
			}
			request.setAttribute("dTempRoName", remoteOfficeName);
			request.setAttribute("dTempRoList", remoteOfficeList);
			query.setCriteria(queryCriteria);
			// Only the template status is echoed back; imageID is not stored as an attribute.
			request.setAttribute("templateStatus", deploymentTemplateStatus);

		} catch (Exception e) 
		{
			osdLogger
					.log(Level.WARNING,
							"Caught Exception in DeploymentAuditTRAction...", e);
		}
		super.setCriteria(query, viewCtx);
	}
}
