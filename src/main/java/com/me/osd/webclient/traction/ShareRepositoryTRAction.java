/*
 * Restricts the repository list to share-type storage whose status is 0 or -2, then hands the
 * query to the parent class.
 */
package com.me.osd.webclient.traction;

import com.adventnet.client.components.table.web.DCTableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.me.osd.server.constants.OSDConstants;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ShareRepositoryTRAction extends DCTableRetrieverAction{
	
	private Logger osdLogger = Logger.getLogger("OSDLogger");
	@Override
	public void setCriteria(SelectQuery query, ViewContext viewCtx) {
		try {
			int[] repositoryStatus = new int[]{0, -2};
			Criteria enabledRepoCriteria = new Criteria(Column.getColumn("ShareRepository", "STATUS"), repositoryStatus , QueryConstants.IN);
			enabledRepoCriteria = enabledRepoCriteria.and( new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), OSDConstants.STORAGE_TYPE_SHARE, QueryConstants.EQUAL));
			// Replaces any criteria the view defined instead of ANDing onto them, so view-level
			// filters on this table are discarded.
			query.setCriteria(enabledRepoCriteria);
		}catch(Exception e) {
			osdLogger.log(Level.WARNING,"Caught Exception in ShareRepositoryTRAction...",e);
		}
		super.setCriteria(query, viewCtx);
	}

}
