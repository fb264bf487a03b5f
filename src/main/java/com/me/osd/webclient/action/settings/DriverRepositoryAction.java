/*
 * Handles the driver-repository requests of the OS deployment web client by dispatching on the
 * actionToCall request parameter inside one execute method. Write actions (adding a share-backed
 * repository, deleting one, checking a name, browsing drivers or repository files) need a
 * Deployment or Imaging write role, while viewing and scanning need a read role. Each branch
 * either forwards to a named view or prints a plain or JSON reply and returns null. A new
 * repository is stored first as a share entry, and that entry's id then links the driver
 * repository row. Any exception is logged and sent to the osdError forward.
 */
package com.me.osd.webclient.action.settings;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.osd.server.admin.OSDDriverRepository;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.DCOSDUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.server.util.OSDWebClientUtil;
import com.me.osd.winaccess.OSDWinAccessProvider;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

public class DriverRepositoryAction extends Action {
    
    /**
     * Shared by execute and getRepositoryFiles for every warning and error written here.
     */
    private Logger osdlogger = Logger.getLogger("OSDLogger");
    /**
     * File type that the listRepositoryFiles branch hands to getRepositoryFiles.
     */
    private static final String INF_FILES = "inf";
    /**
     * Used both as the actionToCall value for the missing-drivers view and as the tree element
     * that view highlights.
     */
    private static final String LIST_MISSING_DRIVERS = "missedDrivers";

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                             HttpServletResponse response) throws Exception {
      try {
          // Each branch compares this value case-insensitively, and a null or unmatched value
          // falls through to WebViewAPI.sendResponse at the end.
          String actionToCall = request.getParameter("actionToCall");
          // Default tab and tree attributes are set before dispatch, and several branches
          // overwrite selectedTab afterwards.
          request.setAttribute("selectedTab", "OSDeployer");
          request.setAttribute("selectedTreeElem", "DriverRepository");
          // Chooses between the standalone forwards and the ones prefixed with dcOSD in the view
          // branches below.
          boolean isOSDProduct = CustomerInfoUtil.isOSDProduct();
          Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
          String treeElem = null;
          // Read only when the parameter is present, and used by addDriver to echo the new
          // repository back to a DeploymentTemplate caller.
          if(OSDUtil.getInstance().requestContains(request.getParameterNames(), "selectedTreeElem")) {
              treeElem = request.getParameter("selectedTreeElem");
          }

          if(actionToCall!=null && actionToCall.equalsIgnoreCase("addDriver")){ 
              // When neither write role is held, this branch does nothing and control reaches the
              // final sendResponse call.
              if(DMUserHandler.isUserInRole(loginID, "OSD_Deployment_Write") || DMUserHandler.isUserInRole(loginID, "OSD_Imaging_Write")) {
                  // A missing driverName or sharePath makes trim throw, which the outer catch
                  // turns into the osdError forward.
                  String driverName = request.getParameter("driverName").trim();
                  JSONObject jsonOut = new JSONObject();
                  String sharePath = request.getParameter("sharePath").trim();
                  // Long.valueOf throws NumberFormatException on a missing or non-numeric id,
                  // which ends in the same osdError forward.
                  Long credentialId = Long.valueOf(request.getParameter("credentialId"));
                  boolean isRemoteOfficeShare = OSDUtil.getInstance().requestContains(request.getParameterNames(), "RO");
                  // Defaults to 1 when no RO parameter is sent, and this id is still passed to
                  // addDriverRepository for local shares.
                  Long remoteOfficeId = 1L;
                  if (isRemoteOfficeShare) {
                      remoteOfficeId = Long.valueOf(request.getParameter("RO"));

                      // A remote-office path is first checked against that office's driver shares,
                      // and a false result returns an error naming the office before anything is
                      // stored.
                      boolean isNewPath = OSDShareRepository.getInstance().validateRemoteOfficeSharePath(sharePath, remoteOfficeId, OSDConstants.STORAGE_TYPE_DRIVER_REPOSITORY);
                      if (!isNewPath) {
                          jsonOut.put("ShareRepository", false);
                          jsonOut.put("Error", I18N.getMsg("osd.repository.share.EXISTS_IN_DRIVER", new Object[]{DCOSDUtil.getInstance().getRemoteOfficeName(remoteOfficeId)}));
                          // This early reply is printed without the JSON content-type header and
                          // skips event logging.
                          response.getWriter().print(jsonOut.toString());
                          return null;
                      }
                  }
                  // Label used only in the event text, and replaced below by the remote-office
                  // label followed by the office name.
                  String remoteOfficeName = I18N.getMsg("osd.common.LOCAL_OFFICE");
                  // The second validation covers the path itself, and on failure the error names
                  // the share that already uses this path.
                  if (OSDShareRepository.getInstance().validateSharePathAI(sharePath, OSDConstants.STORAGE_TYPE_DRIVER_REPOSITORY, isRemoteOfficeShare)) {
                      Long sharePathId;
                      if (isRemoteOfficeShare) {
                          // A remote-office share is recorded centrally under the office id and
                          // then also registered with the office through addRepositoryToRO.
                          sharePathId = OSDShareRepository.getInstance().addShareRepository(driverName, sharePath, credentialId, OSDConstants.STORAGE_TYPE_DRIVER_REPOSITORY, remoteOfficeId);
                          OSDRemoteOfficeUtil.getInstance().addRepositoryToRO(driverName, sharePath, credentialId, OSDConstants.STORAGE_TYPE_DRIVER_REPOSITORY, remoteOfficeId);
                          remoteOfficeName = I18N.getMsg("osd.common.REMOTE_OFFICE") + " - " + DCOSDUtil.getInstance().getRemoteOfficeName(remoteOfficeId);
                      } else {
                          // A local share is stored under OSDConstants.LONG_ONE as its office id.
                          sharePathId = OSDShareRepository.getInstance().addShareRepository(driverName, sharePath, credentialId, OSDConstants.STORAGE_TYPE_DRIVER_REPOSITORY, OSDConstants.LONG_ONE);
                      }
                      // The share id just returned links the new driver repository to its share.
                      Long driverID = OSDDriverRepository.getInstance().addDriverRepository(driverName, 1, null, sharePathId, remoteOfficeId);
                      // A null id adds an ERROR key set to false, while ShareRepository is still
                      // set to true below.
                      if (driverID == null) {
                          jsonOut.put("ERROR", false);
                      }
                      // A caller from the deployment template receives the new name and id, so it
                      // can select the repository without reloading.
                      if ((treeElem != null) && (treeElem.equalsIgnoreCase("DeploymentTemplate"))) {
                          jsonOut.put("selectedTreeElem", "DeploymentTemplate");
                          jsonOut.put("DRIVER_REPOSITORY_NAME", driverName);
                          jsonOut.put("DRIVER_REPOSITORY_ID", driverID);
                      }
                      jsonOut.put("ShareRepository", true);
                  } else {
                      jsonOut.put("ShareRepository", false);
                      jsonOut.put("Error", I18N.getMsg("osd.repository.share.EXISTS_IN_DRIVER", new Object[]{OSDShareRepository.getInstance().getShareName(sharePath, OSDConstants.STORAGE_TYPE_DRIVER_REPOSITORY.intValue())}));
                  }
                  // The header must be added before the body is written to the response.
                  response.addHeader("Content-Type", "application/json");
                  response.getWriter().print(jsonOut);
                  
                  // The credential name is fetched by CREDENTIAL_ID for the event text, after the
                  // reply is already printed and whatever the outcome.
                  String credentialName = OSDUtil.getInstance().getPersistence().get("Credential", new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), credentialId, QueryConstants.EQUAL)).getFirstValue("Credential","CREDENTIAL_NAME").toString();
                  String i18nKey = "osd.repository.driver.MANUAL_REPOSITORY_CREATED_EVENT";
                  // The arguments are joined with "@@@" in a fixed order, e.g. "Drv1@@@<office
                  // label>@@@<share path>@@@Cred1".
                  Object i18nArgs = driverName+"@@@"+remoteOfficeName+"@@@"+sharePath+"@@@"+credentialName;
                  // Event 10010 is recorded only when the share was added, which is when
                  // ShareRepository is true.
                  if (jsonOut.getBoolean("ShareRepository")) {
                      DCEventLogUtil.getInstance().addEvent(10010, SYMClientUtil.getCurrentlyLoggedInUserName(request), null, i18nKey, i18nArgs, false);
                  }
                  return null;
              }
          }else if(actionToCall!=null && actionToCall.equalsIgnoreCase("deleteDriverRepository")){ 
              if(DMUserHandler.isUserInRole(loginID, "OSD_Deployment_Write") || DMUserHandler.isUserInRole(loginID, "OSD_Imaging_Write")) {
                  // A missing or non-numeric repositoryID makes parseLong throw, which leads to
                  // osdError.
                  Long shareID = Long.parseLong(request.getParameter("repositoryID"));
                  // The row is removed from ShareRepository by its SHARE_REPOSITORY_ID.
                  OSDUtil.getInstance().getPersistence().delete(new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), shareID, QueryConstants.EQUAL));
                  // Replies with the literal text true once the delete call returns.
                  response.getWriter().write("true");
                  return null;
              }else{
                  // A caller without a write role gets an empty reply.
                  return null;
              }
          }else if(actionToCall!=null && actionToCall.equalsIgnoreCase("showDriverRepository")){ 

              if(DMUserHandler.isUserInRole(loginID, "OSD_Deployment_Read") || DMUserHandler.isUserInRole(loginID, "OSD_Imaging_Read")) {
                    OSDWebClientUtil.getInstance().showFeatureRequestMsgBox(request, CustomerInfoUtil.getInstance().getCustomerId());
                    request.setAttribute("innerTabComponent","manualDrivers");
                    // Holds isEmpty() of the driver-share query, so the attribute is true when no
                    // ShareRepository row of the driver storage type exists.
                    request.setAttribute("shareExists",OSDShareRepository.getInstance().getShareRepositoryDO(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), OSDConstants.STORAGE_TYPE_DRIVER_REPOSITORY,QueryConstants.EQUAL)).isEmpty());
                  // Exposes the flag that the rescanDrivers branch sets to true during a rescan
                  // and back to false afterwards.
                  request.setAttribute("DRIVER_SCAN_DETAILS", OSDUtil.getInstance().getOSDParameter("DRIVER_SCAN_DETAILS"));
                  Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
                  OSDUtil.getInstance().licenseCheck(request, customerId);
                  OSDUtil.getInstance().trialLicenseMsg(request, customerId);
                    
                  String tabComponent = request.getParameter("tab");
                  // With tab=admin the request forwards to the admin page before the module
                  // attributes below are set.
                  if(tabComponent!=null && tabComponent.equalsIgnoreCase("admin")) {
                        request.setAttribute("selectedTab", "Admin");
                        request.setAttribute("tab", "admin");
                        return mapping.findForward("AdminDriverRepo"); 
                  }
                  
                  request.setAttribute("module","OSDDrivers");
                  request.setAttribute("selectedTab",(isOSDProduct)? "OSDDrivers":"OSDeployer");
                  return mapping.findForward((isOSDProduct)? "showDriverRepository":"dcOSDshowDriverRepository"); 
              }else{
                  request.setAttribute("setFooter", "false");
                  return mapping.findForward("osdNotAuthorized");
              }
          }
          else if(actionToCall!=null && actionToCall.equalsIgnoreCase("showDrivers")){ 
              // The click is counted before the role check, so callers without a role are counted
              // too.
              OSDUtil.getInstance().addOrUpdatePageClickCount("OS_DEPLOYMENT","VIEW_INF_DRIVERS");
              if(DMUserHandler.isUserInRole(loginID, "OSD_Deployment_Read") || DMUserHandler.isUserInRole(loginID, "OSD_Imaging_Read")) {           
                  request.setAttribute("infID" , request.getParameter("infID"));
                  request.setAttribute("module","OSDDrivers");
                  request.setAttribute("selectedTab",(isOSDProduct)? "OSDDrivers":"OSDeployer");
                  return mapping.findForward((isOSDProduct)? "showDrivers":"dcOSDshowDrivers"); 
              }else{
                request.setAttribute("setFooter", "false");
                return mapping.findForward("osdNotAuthorized");
              }
          }
          else if(actionToCall!=null && actionToCall.equalsIgnoreCase("updateDrivers")) {
           if(DMUserHandler.isUserInRole(loginID, "OSD_Deployment_Read") || DMUserHandler.isUserInRole(loginID, "OSD_Imaging_Read")) { 
               // Prints the result of a non-rescan update, where rescanDrivers passes true instead
               // of false.
               response.getWriter().print(OSDDriverRepository.getInstance().updateAllDriversInDB(false,null));
               return null;
           }else{
               return null;
           }
         }else if(actionToCall!=null && actionToCall.equalsIgnoreCase("checkScanStatus")) {
            if(DMUserHandler.isUserInRole(loginID, "OSD_Deployment_Read") || DMUserHandler.isUserInRole(loginID, "OSD_Imaging_Read")) { 
               response.setContentType("application/json");
               // Prints the scan state as JSON so the page can poll it while a scan runs.
               response.getWriter().print(OSDDriverRepository.getInstance().getScanInProgress());
               return null;
            }else{
               return null;
            }
        }else if(actionToCall!= null && actionToCall.equalsIgnoreCase("rescanDrivers")) {
          OSDUtil.getInstance().addOrUpdatePageClickCount("OS_DEPLOYMENT","RE_SCAN_REPOSITORY");
          if(DMUserHandler.isUserInRole(loginID, "OSD_Deployment_Read") || DMUserHandler.isUserInRole(loginID, "OSD_Imaging_Read")) { 
              // The flag stays true for the length of the synchronous rescan and is reset once the
              // result has been printed.
              OSDUtil.getInstance().updateOSDParameter("DRIVER_SCAN_DETAILS","true");
              // selectedRepo is a comma-separated list, e.g. "3,7" becomes ["3","7"], and an
              // absent or empty value passes null, which rescans all repositories.
              if(request.getParameter("selectedRepo")!=null && !request.getParameter("selectedRepo").equalsIgnoreCase("")){
               response.getWriter().print(OSDDriverRepository.getInstance().updateAllDriversInDB(true,request.getParameter("selectedRepo").toString().split(",")));
              }
              else
               response.getWriter().print(OSDDriverRepository.getInstance().updateAllDriversInDB(true,null));
              OSDUtil.getInstance().updateOSDParameter("DRIVER_SCAN_DETAILS","false");
              return null;
          }else{
              return null;
          }
      }else if(actionToCall!=null && actionToCall.equalsIgnoreCase("validatedriverName")) {
                                    if(DMUserHandler.isUserInRole(loginID, "OSD_Deployment_Write") || DMUserHandler.isUserInRole(loginID, "OSD_Imaging_Write")) {
                                                String driverName = request.getParameter("driverName");
                                                PrintWriter out = response.getWriter();
                                                // Rejects only null, the empty string and a single
                                                // space, so other whitespace-only names still reach
                                                // the lookup.
                                                if(driverName==null || "".equals(driverName) || " ".equals(driverName)){
                                                       out.print("Empty Share Name"); 
                                                       return null;
                                                }
                                                
                                                // Looks up a repository with exactly this name, and
                                                // printing isEmpty() means true tells the client the
                                                // name is free.
                                                Criteria criteria = new Criteria(Column.getColumn("DriverRepository","DRIVER_REPOSITORY_NAME"),
        driverName,QueryConstants.EQUAL,false); 
                                                DataObject dObj = OSDDriverRepository.getInstance().getDriverRepositoryDO(criteria);
                                                out.print(dObj.isEmpty());
                                                return null;
                                                
                                    }
          }
          else if(actionToCall!=null && actionToCall.equalsIgnoreCase("listDrivers")){
              if(DMUserHandler.isUserInRole(loginID, "OSD_Deployment_Write") || DMUserHandler.isUserInRole(loginID, "OSD_Imaging_Write")) {           
                  // The full driver list and the caller's current selection and architecture are
                  // passed to the browse view.
                  request.setAttribute("driverList",OSDDriverRepository.getInstance().getDriverRepositosyUI());
                  request.setAttribute("selectedDrivers",request.getParameter("selectedDrivers"));
                  request.setAttribute("architecture",request.getParameter("architecture"));
                  
                  // If no share of storage type 1 or 2 exists, the alert view is shown with
                  // noRepository, and this is checked before driver availability.
                  if(OSDUtil.getInstance().getPersistence().get("ShareRepository",new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), 
                                                                                    new int[] {1, 2},QueryConstants.IN)).isEmpty()){
                      request.setAttribute("noRepository",true);
                      return mapping.findForward("driverRepoAlert");
                  }
                  // When repositories exist but none holds drivers usable for media, the same
                  // alert view is shown with noDriver.
                  if(!OSDDriverRepository.getInstance().isDriverAvailableForMedia()){
                      request.setAttribute("noDriver",true);
                      return mapping.findForward("driverRepoAlert");
                  }
                  return mapping.findForward("browseDriverRepo"); 
              }else{
                request.setAttribute("setFooter", "false");
                return mapping.findForward("osdNotAuthorized");
              }
          }else if(actionToCall!=null && actionToCall.equalsIgnoreCase("listRepositoryFiles")){
              if(DMUserHandler.isUserInRole(loginID, "OSD_Deployment_Write") || DMUserHandler.isUserInRole(loginID, "OSD_Imaging_Write")) {           
                 // The id is passed on as received, and getRepositoryFiles writes the reply
                 // itself.
                 String driverRepositoryId = request.getParameter("id"); 
                 getRepositoryFiles(driverRepositoryId, INF_FILES, request, response);
                 return null;
              }
          }
          else if (actionToCall != null && actionToCall.equalsIgnoreCase(LIST_MISSING_DRIVERS)) {
              // This branch runs without a role check, applying only the license check before
              // forwarding to the missing-drivers view.
              OSDWebClientUtil.getInstance().showFeatureRequestMsgBox(request, CustomerInfoUtil.getInstance().getCustomerId());
              request.setAttribute("innerTabComponent", "missingDrivers");
              request.setAttribute("selectedTreeElem", LIST_MISSING_DRIVERS);
              request.setAttribute("module", "OSDDrivers");
              request.setAttribute("selectedTab", (isOSDProduct) ? "OSDDrivers" : "OSDeployer");
              OSDUtil.getInstance().licenseCheck(request, CustomerInfoUtil.getInstance().getCustomerId());
              return mapping.findForward((isOSDProduct) ? "missingDrivers" : "dcOSDmissingDrivers");
          }
          // Reached when no branch returned, including unknown actions and write actions whose
          // role check failed.
          return WebViewAPI.sendResponse(request, response,false, "", null);
      }
      catch (Exception exp) {
            // Any exception from any branch, including parameter parsing, ends here, and the user
            // sees the osdError view.
            osdlogger.log(Level.WARNING, "Exception while showing OSD - DriverRepository tab...",exp);
            return mapping.findForward("osdError");
        }
    }
    
    	/**
    	 * Prints the drivers of one repository as a JSON array, e.g. a list of two entries becomes
    	 * ["a.inf","b.inf"]. The repository details are resolved first and then serialized for the
    	 * Windows access layer. A SyMException sends its message as the reply, and any other
    	 * exception is only logged.
    	 */
    	public void getRepositoryFiles(String driverRepositoryID, String fileExtension, HttpServletRequest request, HttpServletResponse response) throws Exception {
	
		try{
            JSONArray driverRepositoryDetailsJSON = new JSONArray();
	
			// Wraps the single id in an array, and the details are appended into the JSON array
			// passed in.
			OSDUtil.getInstance().getDriverRepositoryDetails(new String[]{driverRepositoryID}, driverRepositoryDetailsJSON);
			
            // The details go to the Windows access layer as one JSON string, and it returns the
            // driver names.
            ArrayList<String> driversList = OSDWinAccessProvider.getInstance().getDriverList(driverRepositoryDetailsJSON.toString());
			response.getWriter().print(new JSONArray(driversList));
		}
		catch( SyMException ex ){
			// The reply then carries only the error message, while the log records its key, code
			// and extra info.
			response.getWriter().print(ex.getMessage());
			osdlogger.log(Level.SEVERE, "ERROR MESSAGE : "+ex.getMessage()+" -- ERROE KEY : "+ex.getErrorKey()+" -- ERROR CODE : "+ex.getErrorCode()+" -- ERROR INFO : "+ex.getErrorInfo() );
		}
		catch( Exception ex ){
			// Only logged here, so the client receives an empty body.
			osdlogger.log(Level.SEVERE, "Exception in getting  Files from Repository", ex);
		}
	}

}
