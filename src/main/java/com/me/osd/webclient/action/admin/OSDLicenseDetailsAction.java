/*
 * Handles two license requests chosen by actionToCall. showOSDLicense (in any case) checks the
 * read roles and gathers the licensed limits and deployed counts for server and desktop OS into
 * request attributes. It then sets session navigation and license messages and forwards to an
 * admin, OSD or non-OSD license view. releaseLicenses retires the comma-separated
 * selectedLicenseIds only when the retirement check returns a negative value, and writes that
 * value as a JSON status. An unmatched action, and the release path after writing, both end in
 * WebViewAPI.sendResponse, while exceptions are logged and forwarded to osdError.
 */
package com.me.osd.webclient.action.admin;

import com.adventnet.client.view.web.WebViewAPI;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.license.OSDLicenseImpl;
import com.me.osd.server.license.OSDLicenseUtil;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.server.util.OSDWebClientUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

/**
 * 
 *Action class to handle OSD License operations like showing the number of 
 *machine that is limited to be deployed and no of machines deployed.
 *
 */

public class OSDLicenseDetailsAction extends Action {
	
	private Logger osdlogger = Logger.getLogger("OSDLogger");

	/*
	 * Execute method deal with actions related to OSD License.
	 * It shows the result based on the actionToCall parmeter.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {

			String actionToCall = request.getParameter("actionToCall");
			Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
			if(actionToCall!=null && actionToCall.equalsIgnoreCase("showOSDLicense")){
				// Holding either read role is enough. Without both, the user is sent to
				// osdNotAuthorized before any click count, license lookup or session change.
				if(!DMUserHandler.isUserInRole(loginId, "OSD_Deployment_Read") && !DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Read")){
					request.setAttribute("setFooter","false");
					return mapping.findForward("osdNotAuthorized");
				}
				
				OSDWebClientUtil.getInstance().showFeatureRequestMsgBox(request, CustomerInfoUtil.getInstance().getCustomerId());
				OSDUtil.getInstance().addOrUpdatePageClickCount("OS_DEPLOYMENT", "OSD_LICENSE_DETAILS");
				Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
				// A null limit is shown the same as unlimited, so the view always receives a
				// non-null string. Any other returned value is passed on unchanged.
				String serverLimit = ((OSDLicenseImpl)OSDLicenseImpl.class.newInstance()).getLicensedMachineCount(OSDConstants.SERVER_OS_STATUS); 
				if(serverLimit==null || serverLimit.equalsIgnoreCase("unlimited")){
					serverLimit = "unlimited";
				}
				String workstationLimit = ((OSDLicenseImpl)OSDLicenseImpl.class.newInstance()).getLicensedMachineCount(OSDConstants.DESKTOP_OS_STATUS);
				if(workstationLimit==null || workstationLimit.equalsIgnoreCase("unlimited")){
					workstationLimit="unlimited";
				}
				int serverMachinesCount = OSDDeploymentUtil.getInstance().getDeployedMACCount(OSDConstants.SERVER_OS_STATUS);
				int workstationMachinesCount = OSDDeploymentUtil.getInstance().getDeployedMACCount(OSDConstants.DESKTOP_OS_STATUS);
				// A count of -1 from getDeployedMACCount is shown as 0. For example, a server
				// count of -1 becomes serverMachinesCount 0, and other values pass through as they
				// are.
				workstationMachinesCount = (workstationMachinesCount == -1)?0:workstationMachinesCount;
				serverMachinesCount = (serverMachinesCount == -1)?0: serverMachinesCount;
				request.setAttribute("serverLimit",serverLimit);
				request.setAttribute("workstationLimit",workstationLimit);
				request.setAttribute("serverMachinesCount",serverMachinesCount);
				request.setAttribute("workstationMachinesCount",workstationMachinesCount);
				boolean isOSDProduct = CustomerInfoUtil.isOSDProduct();
				request.getSession().setAttribute("selectedTab", isOSDProduct?"OSDReports":"OSDSettings");
				request.getSession().setAttribute("module", "OSDSettings");
				request.getSession().setAttribute("selectedTreeElem", "LicenseDetails");
				// customerId was read before the license lookups, and the same id feeds both the
				// license check and the trial message.
				OSDUtil.getInstance().licenseCheck(request,customerId);
				OSDUtil.getInstance().trialLicenseMsg(request,customerId);
				String tabComponent = request.getParameter("tab");
				// tab=admin replaces the selectedTab set above with Admin and takes precedence
				// over the product-based forward below.
				if(tabComponent!=null && tabComponent.equalsIgnoreCase("admin")){
					request.getSession().setAttribute("selectedTab", "Admin");
					request.setAttribute("tab","admin");
					return mapping.findForward("AdminOSDLicense");
				}
				return mapping.findForward(isOSDProduct?"showLicenseDetails": "dcOSDshowLicenseDetails");
			}
			else if ( actionToCall != null && actionToCall.equals("releaseLicenses")){
				
				// If selectedLicenseIds is absent, calling toString on null throws, and the catch
				// turns that into the osdError forward. Ids "3,7" give an array of length 2, which
				// is the count handed to the retirement check.
				String [] selectedLicenseIds = request.getParameter("selectedLicenseIds").toString().split(",");
				JSONObject responseJSON = new JSONObject();
				// Only a negative result lets the licenses be retired. The result is returned as
				// status either way, so a non-negative status means nothing was retired.
				int retirementsPending = OSDLicenseUtil.getInstance().checkIfRetiredEnabled(selectedLicenseIds.length);
				if(retirementsPending<0){
					OSDDeploymentUtil.getInstance().retireLicenses(selectedLicenseIds);
				}
				responseJSON.put("status",retirementsPending);
				response.getWriter().print(responseJSON.toString());
			}
		}catch (Exception e) {
			osdlogger.log(Level.SEVERE,"Exception in OSDLicenseDetailsAction ",e);
			return mapping.findForward("osdError");
		}
		return WebViewAPI.sendResponse(request, response,false,"", null);
	}
}
