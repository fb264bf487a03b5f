/*
 * Limits the licensed-machine table to deployed MAC address rows whose LIVE_STATUS is neither the
 * not-deployed status nor the non-committed-targets value from OSDConstants, then passes the query
 * on to DCTableRetrieverAction.setCriteria.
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

import javax.servlet.http.HttpServletRequest;

public class LicenseMachineTRAction extends DCTableRetrieverAction{
    private Logger osdLogger = Logger.getLogger("OSDLogger");
    public void setCriteria(SelectQuery query, ViewContext viewCtx) {
        try{
            HttpServletRequest request = viewCtx.getRequest();
            request.getParameter("macAddress");
            // Both constants are turned into strings, so NOT_IN compares LIVE_STATUS against their
            // string forms.
            String []queryConstant={OSDConstants.TARGET_NOT_DEPLOYED_STATUS.toString(),OSDConstants.NON_COMMITTED_TARGETS.toString()};
            Criteria licensedMachineCrit = new Criteria(Column.getColumn("DeployedMACAddresses", "LIVE_STATUS"),queryConstant, QueryConstants.NOT_IN);            
            // Replaces any criteria the query came with instead of adding to them.
            query.setCriteria(licensedMachineCrit); 
        }catch(Exception e){
            osdLogger.log(Level.WARNING,"Caught Exception in LicenseMachineTRAction...",e);
        }
        super.setCriteria(query, viewCtx);
    }
}
