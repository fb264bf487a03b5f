/*
 * Lists machines targeted by other deployment tasks that are not already targets of the task given
 * in "taskID" and are not retired. A subquery selects this task's MAC address IDs and a NOT IN
 * condition removes them; the query is grouped by MAC and IP details with the target machine ID
 * taken as a maximum, so each address yields one row. The task ID is echoed back as a request
 * attribute.
 */
package com.me.osd.webclient.traction;

import com.adventnet.client.components.table.web.DCTableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.me.osd.server.constants.OSDConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class PreviousTargetsTRAction extends DCTableRetrieverAction {
	private Logger osdLogger = Logger.getLogger("OSDLogger");
	
	@Override
	public void setCriteria(SelectQuery query, ViewContext viewCtx) {
		try {
			HttpServletRequest request = viewCtx.getRequest();

			String taskID = request.getParameter("taskID");
			Criteria macAddressCriteria = null;
			
			Criteria queryCriteria = query.getCriteria();

			List<Column> colList = query.getSelectColumns();
			// Assumes the second select column is TARGET_MACHINE_ID; it is swapped for its maximum
			// under the same alias so the grouped query stays valid.
			query.removeSelectColumn(colList.get(1));
			Column maxCol = new Column("OSDTaskTargetMachines",
					"TARGET_MACHINE_ID",
					"OSDTaskTargetMachines.TARGET_MACHINE_ID").maximum();
			maxCol.setColumnAlias("OSDTaskTargetMachines.TARGET_MACHINE_ID");
			query.addSelectColumn(maxCol, 1);

	
			SelectQuery subSQ = new SelectQueryImpl(Table.getTable("OSDTaskTargetMachines"));
			Column col = new Column("OSDTaskTargetMachines", "MAC_ADDRESS_ID" ,"macaddress");
			// taskID is compared as the raw string from the request.
			subSQ.setCriteria(new Criteria( Column.getColumn("OSDTaskTargetMachines", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL));
			subSQ.addSelectColumn(col);
			// The subquery column alias "macaddress" must match the name given to DerivedColumn.
			macAddressCriteria = new Criteria(Column.getColumn("OSDTaskTargetMachines", "MAC_ADDRESS_ID"), new DerivedColumn("macaddress",subSQ), QueryConstants.NOT_IN);
			// Retired addresses are dropped even if they never targeted this task.
			macAddressCriteria = macAddressCriteria.and(Column.getColumn("DeployedMACAddresses", "LIVE_STATUS"),OSDConstants.TARGET_RETIRED_STATUS,QueryConstants.NOT_EQUAL);
			if (queryCriteria != null) {
				queryCriteria = queryCriteria.and(macAddressCriteria);
			} else {
				queryCriteria = macAddressCriteria;
			}

			
			// Every non-aggregated selected column must be listed here for valid SQL, so adding a
			// column to the view means adding it to this list.
			List groupList = new ArrayList();
			groupList.add(new Column("OSDTaskTargetMachines", "MAC_ADDRESS_ID"));
			groupList.add(new Column("DeployedMACAddresses", "MAC_ADDRESS"));
			groupList.add(new Column("MACAddressToIPAddress", "IP_ADDRESS"));
			groupList.add(new Column("MACAddressToIPAddress", "SUBNET_MASK"));
			
			GroupByClause groupByClause = new GroupByClause(groupList);
			query.setGroupByClause(groupByClause);
			query.setCriteria(queryCriteria);
			request.setAttribute("taskID", taskID);
			
		} catch(Exception e) {
			osdLogger.log(Level.WARNING,"Caught Exception in PreviousTargetsTRAction...",e);
		}

		super.setCriteria(query, viewCtx);
	}

}
