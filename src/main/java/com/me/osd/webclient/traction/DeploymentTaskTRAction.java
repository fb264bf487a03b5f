/*
 * Builds the filter for a deployment task table from request parameters. Tasks are first limited
 * to uncommitted rows whose status marks the current execution, or has no execution flag. They are
 * then optionally limited to templates chosen by an ID list or by name, and to branch offices
 * whose name contains the given text. After the criteria are set, the narrowed query also builds
 * the template name list when none was passed in. All filter values are stored as request
 * attributes for the page.
 */
package com.me.osd.webclient.traction;

import com.adventnet.client.components.table.web.DCTableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDTaskConfigUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DeploymentTaskTRAction extends DCTableRetrieverAction
{
	private Logger osdLogger = Logger.getLogger("OSDLogger");

	@Override
	public void setCriteria(SelectQuery query, ViewContext viewCtx)
	{
		try
		{
			HttpServletRequest request = viewCtx.getRequest();

			String taskID = (String) request.getParameter("taskID");
			String taskStatus = (String) request.getParameter("taskStatus");
			String taskFrequency = (String) request
					.getParameter("taskFrequency");
			String templateName = (String) request.getParameter("templateName");
			String templateNameList = (String) request.getParameter("templateNameList");
			String templateIDs = request.getParameter("templateIDs");
			String remoteOfficeList = request.getParameter("taskRoList");
			String remoteOfficeName = request.getParameter("taskRoName");
			Criteria templateCriteria = null;
			Criteria queryCriteria = query.getCriteria();
			
			// The result is (CURRENT_EXECUTION true OR null) AND COMMITTED = 0. The OR is built
			// first and then ANDed, so a committed task is excluded whatever its execution flag.
			Criteria lastExecutionCrit = new Criteria(Column.getColumn("OSDDeploymentTaskStatus","CURRENT_EXECUTION"), Boolean.valueOf(true), QueryConstants.EQUAL);
			lastExecutionCrit = lastExecutionCrit.or(Column.getColumn("OSDDeploymentTaskStatus","CURRENT_EXECUTION"), null, QueryConstants.EQUAL);
			Criteria taskCommitCrit = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), Integer.valueOf(0), QueryConstants.EQUAL);
			lastExecutionCrit = lastExecutionCrit.and(taskCommitCrit);
			if (queryCriteria != null)
			{
				queryCriteria = queryCriteria.and(lastExecutionCrit);
			}
			else
			{
				queryCriteria = lastExecutionCrit;
			}

			// The ID list is used only when no templateName parameter was given, so a name takes
			// priority over IDs.
			if ((templateIDs != null) && (!templateIDs.equals("")) && (!templateIDs.equals("--")) && (templateName == null))
			{
				templateIDs = templateIDs.trim();
				// Splitting on commas gives one IN value per ID; for example, "4,9" becomes
				// {"4","9"}. Only the ends of the whole string are trimmed, so spaces after commas
				// stay in the values.
				templateCriteria = new Criteria(
						Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"),
						templateIDs.split(","), QueryConstants.IN);
				if (queryCriteria != null)
				{
					queryCriteria = queryCriteria.and(templateCriteria);
				}
				else
				{
					queryCriteria = templateCriteria;
				}

				// With a single ID, the template's name is looked up, so the name block below also
				// adds an equal-name criterion and the page can show the name. Long.parseLong
				// throws on a non-numeric ID; the exception is caught below and every remaining
				// filter is skipped.
				if (!templateIDs.contains(","))
				{
					templateName = OSDDeploymentUtil.getInstance().getTemplateName(Long.parseLong(templateIDs)).trim();
				}

				request.setAttribute("templateIDs", templateIDs);
				request.setAttribute("backToTemplates", true);
			}

			// Reached with either the templateName parameter or the name resolved above; "--"
			// means no template was chosen.
			if ((templateName != null) && (!templateName.equals("")) && (!templateName.equals("--")))
			{
				templateName = templateName.trim(); 
				templateCriteria = new Criteria(Column.getColumn(
						"DeploymentTemplate", "TEMPLATE_NAME"),
						templateName, QueryConstants.EQUAL);
				if (queryCriteria != null)
				{
					queryCriteria = queryCriteria.and(templateCriteria);
				}
				else
				{
					queryCriteria = templateCriteria;
				}
			}
			
			if (remoteOfficeName != null && !(remoteOfficeName).equals("--") && !(remoteOfficeName).isEmpty())
			{
				// The join to BranchOfficeDetails is added only with this filter, because the
				// compared name column lives in that table.
				query.addJoin(new Join("OSDTaskToBranchOfficeRel", "BranchOfficeDetails", new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" }, Join.INNER_JOIN));
				// CONTAINS makes this a substring match, unlike the exact name match in the audit
				// view.
				Criteria remoteOfficeCriteria = new Criteria(
						Column.getColumn("BranchOfficeDetails",
								"BRANCH_OFFICE_NAME"),
						remoteOfficeName,
						QueryConstants.CONTAINS, false);
				queryCriteria = (queryCriteria != null) ? queryCriteria.and(remoteOfficeCriteria) : queryCriteria;
			}

			query.setCriteria(queryCriteria);

			if (remoteOfficeList != null)
			{
				remoteOfficeList = remoteOfficeList.trim();
			}
			if(templateNameList != null)
			{
				templateNameList = templateNameList.trim();
			}
			else
			{
				// Called after setCriteria, so the name list reflects the fully narrowed query.
				templateNameList = OSDTaskConfigUtil.getInstance().getTemplateNameList(query).toString();
			}
			request.setAttribute("taskRoName", remoteOfficeName);
			request.setAttribute("taskRoList", remoteOfficeList);
			request.setAttribute("taskID", taskID);
			request.setAttribute("taskStatus", taskStatus);
			request.setAttribute("taskFrequency", taskFrequency);
			request.setAttribute("templateName", templateName);
			request.setAttribute("templateNameList", templateNameList);
			// The back-to-templates flag can also come from the request itself, not only from the
			// template ID path above.
			if(request.getParameter("backToTemplates")!=null && request.getParameter("backToTemplates").equalsIgnoreCase("true"))
			{
				// This is to add the back to Templates button
				request.setAttribute("backToTemplates", true);
			}
			
			//Multiple Execution
			request.setAttribute("isLiveTask", false);
		}
		catch (Exception e)
		{
			osdLogger.log(Level.WARNING,
					"Caught Exception in DeploymentAuditTRAction...", e);
		}
		super.setCriteria(query, viewCtx);
	}
}
