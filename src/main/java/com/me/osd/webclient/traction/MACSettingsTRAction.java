/*
 * Passes the MAC settings table query to DCTableRetrieverAction.setCriteria unchanged, adding no
 * filters; any exception from reading the request is logged first.
 */
package com.me.osd.webclient.traction;

import com.adventnet.client.components.table.web.DCTableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.SelectQuery;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MACSettingsTRAction extends DCTableRetrieverAction  {
	private Logger osdLogger = Logger.getLogger("OSDLogger");
	public void setCriteria(SelectQuery query, ViewContext viewCtx) {
		try	{
			viewCtx.getRequest();
		} catch (Exception e) {
			osdLogger.log(Level.WARNING,"Caught Exception in OSDPackageTRAction...",e);
		}
		super.setCriteria(query, viewCtx);
	}
}
