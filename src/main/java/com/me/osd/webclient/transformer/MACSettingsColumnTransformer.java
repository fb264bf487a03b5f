/*
 * Renders the cells and headers of a table of per-MAC-address computer settings, producing
 * selection checkboxes, an action-menu link and a link to the user accounts mapped to each entry.
 * renderCell reads the row's settings id, MAC address and domain name up front and branches on the
 * column property name; the User Accounts branch runs its own database query for each row. As in
 * the task table, the isExport request parameter and two write roles decide which controls are
 * emitted, and checkIfColumnRendererable drops the Action, MAC address and User Accounts columns
 * from exports.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.osd.server.util.OSDUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class MACSettingsColumnTransformer extends DefaultTransformer{
	
	static Logger osdLogger=Logger.getLogger("OSDLogger");
	
	@Override
	public void renderCell(TransformerContext tableContext) {
		try {
			super.renderCell(tableContext);
			HttpServletRequest request= tableContext.getRequest();
			String isExport = request.getParameter("isExport");
			HashMap columnProperties = tableContext.getRenderedAttributes();
			String columnName = tableContext.getPropertyName();
			// These row values are read by bare column alias, with no table prefix.
			Long macSettingsId = (Long)tableContext.getAssociatedPropertyValue("MAC_SETTINGS_ID");	
			String macAddr = (String) tableContext.getAssociatedPropertyValue("MAC_ADDRESS");
			String domainName = (String) tableContext.getAssociatedPropertyValue("DOMAIN_NAME");
			
			if(columnName.equalsIgnoreCase("MAC_SETTINGS_ID")){
				Long technicianID=ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
				// Checkboxes follow the same rule as the task table: isExport must be absent and
				// the login must hold either write role, otherwise the cell is empty.
				if(isExport == null && (DMUserHandler.isUserInRole(technicianID,"OSD_Deployment_Write") || DMUserHandler.isUserInRole(technicianID,"OSD_Imaging_Write"))){
					String checkBox = "";
					checkBox="<input type=\"checkbox\" value=\""+macSettingsId+"\" "+
							"name=\"object_list\""+" onclick=\"javascript:selectDeselectGlobalCheckSettings(this)\">";
					columnProperties.put("VALUE", checkBox);
				}else{
					columnProperties.put("VALUE", "");
				}
			} else if(columnName.equalsIgnoreCase("Action")){
				// String.valueOf turns a null address into the text "null" before escaping, so
				// escapeJs never receives null.
				String actionStr="<div style=\"padding-left:10px\"><a  href=\"javascript:macSettingsAction('"+macSettingsId+"','"+escapeJs(String.valueOf(macAddr))+"')\"><img src=\"/images/action_dropdown.png\" width=\"20\" height=\"16\" hspace=\"3\" vspace=\"0\" align=\"absmiddle\"></a></div>";
				columnProperties.put("VALUE", actionStr);
			}
			else if(columnName.equalsIgnoreCase("User Accounts")){
				// Left-joins both user-mapping tables for this one settings id. A row in either
				// table counts as configured users.
				SelectQuery getUsersQuery = new SelectQueryImpl(new Table("MACToComputerSettings"));
				getUsersQuery.addJoin(new Join("MACToComputerSettings", "MacToUserMapping", new String[]{"MAC_SETTINGS_ID"},
						new String[]{"MAC_SETTINGS_ID"}, Join.LEFT_JOIN));
				getUsersQuery.addJoin(new Join("MACToComputerSettings", "MacToDomainUserMapping", new String[]{"MAC_SETTINGS_ID"},
						new String[]{"MAC_SETTINGS_ID"}, Join.LEFT_JOIN));
				getUsersQuery.addSelectColumn(Column.getColumn(null, "*"));
				getUsersQuery.setCriteria(new Criteria(Column.getColumn("MACToComputerSettings","MAC_SETTINGS_ID"), macSettingsId, QueryConstants.EQUAL));
				DataObject dataObject = OSDUtil.getInstance().getPersistence().get(getUsersQuery);
				int size1 = dataObject.size("MacToUserMapping");
				int size2 = dataObject.size("MacToDomainUserMapping");
				if(size1 > 0 || size2 > 0){
					// The domain name goes through the same null-to-text conversion and escaping
					// before it enters the showUsers call.
					String userStr = "<a href=\"javascript:showUsers('"+macSettingsId+"','"+escapeJs(String.valueOf(domainName))+"')\">"+I18N.getMsg("osd.task.target.TARGET_CONFIGURED")+"</a>";
					columnProperties.put("VALUE", userStr);
				}
				else{
					columnProperties.put("VALUE", I18N.getMsg("osd.task.target.TARGET_NOT_CONFIGURED"));
				}
			}
		} catch (Exception e) {
			// The exception object is not passed, so only this message is recorded and the cell
			// keeps the default rendering.
			osdLogger.log(Level.WARNING , "Exception in MACSettingsColumnTransformer : renderCell");
		}
	}

	private static String escapeJs(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			if (Character.isLetterOrDigit(c) || c == ' ') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04X", (int) c));
			}
		}
		return sb.toString();
	}
	
	@Override
	public void renderHeader(TransformerContext tableContext) throws Exception {
		try {
			super.renderHeader(tableContext);
			HttpServletRequest request= tableContext.getRequest();
			String isExport = request.getParameter("isExport");
			HashMap headerProperties = tableContext.getRenderedAttributes();
			String displayName = tableContext.getDisplayName();
			if(displayName.equals(I18N.getMsg("osd.common.CHECKBOX_COLUMN"))){
				String checkAll = "";
				Long technicianID=ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
				// Only the assignment depends on this condition, so VALUE is always written and
				// the header is empty in export mode or for users without a write role.
				if(isExport == null && (DMUserHandler.isUserInRole(technicianID,"OSD_Deployment_Write") || DMUserHandler.isUserInRole(technicianID,"OSD_Imaging_Write")))
					checkAll = "<input type=\"checkbox\" id=\"selectAll\" value=\"SelectAll\" "+
							"name=\"selectcheckbox\" onclick=\"javascript:selectAllObjectsSettings(this.checked)\">";
				headerProperties.put("VALUE", checkAll);
			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING,"Exception in MACSettingsColumnTransformer : renderHeader");
		}
	}
	
	@Override
	protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception
	{
		String columnAlias=tableContext.getPropertyName();
		HttpServletRequest request= tableContext.getRequest();
		String isExport = request.getParameter("isExport");
		// An explicit "true" export hides the action menu, the MAC address column and the
		// user-accounts column.
		if(isExport != null && isExport.equalsIgnoreCase("true") && (columnAlias.equalsIgnoreCase("Action") || columnAlias.equalsIgnoreCase("DeployedMACAddresses.MAC_ADDRESS") || columnAlias.equalsIgnoreCase("User Accounts"))){ 
			return false;
		}
		else if(columnAlias.equalsIgnoreCase("Action"))
		{    
			// Outside export, the action column appears only for requests whose servlet roles
			// include either write role.
			return request.isUserInRole("OSD_Deployment_Write") || request.isUserInRole("OSD_Imaging_Write");
		}
		return super.checkIfColumnRendererable(tableContext);
	}
}
