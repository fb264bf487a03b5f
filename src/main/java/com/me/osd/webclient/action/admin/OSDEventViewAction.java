/*
 * Serves the OSD event log page. When actionToCall is showOSDEvents (in any case), it checks the
 * read roles, counts a page click, sets the session navigation attributes and forwards to
 * showOSDEvents. Any other or absent action falls through to WebViewAPI.sendResponse. Any
 * exception is logged and forwarded to osdError.
 */
package com.me.osd.webclient.action.admin;

import com.adventnet.client.view.web.WebViewAPI;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.osd.server.util.OSDUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 *
 *Action Class to handle OSD Event log View.
 *
 */

public class OSDEventViewAction extends Action{
	
	private Logger osdlogger = Logger.getLogger("OSDLogger");

	/*
	 * Method to deal with OSD EventLog .It shows the results based on actionToCall.
	 * ie( showOSDEvents ).
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			String actionToCall = request.getParameter("actionToCall");
			Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
			if(actionToCall!=null && actionToCall.equalsIgnoreCase("showOSDEvents")){
				// Either OSD_Deployment_Read or OSD_Imaging_Read is enough. A user with neither
				// gets the osdNotAuthorized forward with the footer turned off, before any click
				// is counted or session state is changed.
				if(!DMUserHandler.isUserInRole(loginId, "OSD_Deployment_Read") && !DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Read")){
					request.setAttribute("setFooter","false");
					return mapping.findForward("osdNotAuthorized");
				}
				OSDUtil.getInstance().addOrUpdatePageClickCount("OS_DEPLOYMENT", "OSD_ACTION_LOG_VIEWER");
				boolean isOSDProduct = CustomerInfoUtil.isOSDProduct();
				// These session values pick the tab and tree node that the view highlights. The
				// tab depends on the product check: Admin when isOSDProduct is true, otherwise
				// OSDSettings.
				request.getSession().setAttribute("selectedTab", isOSDProduct?"Admin":"OSDSettings");
				request.getSession().setAttribute("module","OSDSettings");
				request.getSession().setAttribute("selectedTreeElem","OSDEventView");		
				return mapping.findForward("showOSDEvents");
			}
		}catch (Exception e) {
			osdlogger.log(Level.SEVERE,"Exception in OSDEventViewAction ",e);
			return mapping.findForward("osdError");
		}
		// Reached only when actionToCall is null or is not showOSDEvents.
		return WebViewAPI.sendResponse(request, response,false,"", null);
	}

}
