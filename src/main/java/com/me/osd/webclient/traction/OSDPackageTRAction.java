/*
 * Lists packages not flagged deleted, one row per package, while still showing a template-mapping
 * action ID. The select column at position 4 is swapped for the maximum of
 * PackageToTemplateMapping.ACTIONS_ID under the same alias, and the query is grouped by the
 * package's own columns so joined template mappings collapse into one row. Errors are logged and
 * the view still loads through the parent class.
 */
package com.me.osd.webclient.traction;

import com.adventnet.client.components.table.web.DCTableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.me.osd.server.constants.OSDConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDPackageTRAction extends DCTableRetrieverAction {

	private Logger osdLogger = Logger.getLogger("OSDLogger");
	
	@Override
	public void setCriteria(SelectQuery query, ViewContext viewCtx) {
		try {
			viewCtx.getRequest();
			
			List<Column> colList = query.getSelectColumns();
			// Assumes the view's fifth select column is the ACTIONS_ID column; with fewer than
			// five columns get(4) throws and the catch leaves the criteria unchanged.
			query.removeSelectColumn(colList.get(4));
			Column maxCol = new Column("PackageToTemplateMapping",
					"ACTIONS_ID",
					"PackageToTemplateMapping.ACTIONS_ID").maximum();
			// Keeping the original alias lets the table still find the column under its former
			// name.
			maxCol.setColumnAlias("PackageToTemplateMapping.ACTIONS_ID");
			query.addSelectColumn(maxCol, 4);
			
			// SQL requires every non-aggregated selected column to appear in the GROUP BY, so
			// adding a package column to the view means adding it to this list.
			List groupList = new ArrayList();
			groupList.add(new Column("OSDPackage", "PACKAGE_ID"));
			groupList.add(new Column("OSDPackage", "PACKAGE_NAME"));
			groupList.add(new Column("OSDPackage", "PACKAGE_PATH"));
			groupList.add(new Column("OSDPackage", "INSTALL_CMD"));
			groupList.add(new Column("OSDPackage", "MODIFIED_TIME"));
			groupList.add(new Column("OSDPackage", "OS_PLATFORM"));
			
			GroupByClause groupByClause = new GroupByClause(groupList);
			query.setGroupByClause(groupByClause);

			Criteria deleteCriteria = query.getCriteria();
			
			if (deleteCriteria != null) {
				// ANDed with the view's criteria so the deleted-row filter adds to, rather than
				// replaces, existing conditions.
				deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("OSDPackage", "IS_DELETED"), OSDConstants.CONSTANT_ZERO, QueryConstants.EQUAL));
			} else {
				deleteCriteria = new Criteria(Column.getColumn("OSDPackage", "IS_DELETED"), OSDConstants.CONSTANT_ZERO, QueryConstants.EQUAL);
			}
			
			query.setCriteria(deleteCriteria);

		}
		catch(Exception e) {
			osdLogger.log(Level.WARNING,"Caught Exception in OSDPackageTRAction...",e);
		}
		super.setCriteria(query, viewCtx);
	}
}
