/*
 * Struts action that serves the deployment template screens and their AJAX calls, choosing a
 * handler from the "actionToCall" request parameter. Before any handler runs, execute sets the tab
 * and module attributes and runs license checks and banner-message checks for the current
 * customer. Page handlers fill request attributes and return a named forward. Data handlers write
 * plain text or JSON straight to the response writer and return null. Handlers log and rethrow
 * their exceptions, and execute turns any of them into the "osdError" forward.
 */
package com.me.osd.webclient.action.deployment;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.osd.server.admin.OSDCredentialManager;
import com.me.osd.server.admin.OSDDriverRepository;
import com.me.osd.server.admin.OSDPackage;
import com.me.osd.server.util.JSONCreator;
import com.me.osd.server.util.JSONParser;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.server.util.OSDWebClientUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class DeploymentTemplateAction extends Action
{
    /**
     * Every handler logs its warnings to this shared "OSDLogger" logger.
     */
    private Logger osdlogger = Logger.getLogger("OSDLogger");
    
    /**
     * Dispatches one request. A missing actionToCall parameter makes the string switch throw a
     * NullPointerException, which the catch below turns into the "osdError" forward like any other
     * failure.
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        try
        {
            final String actionToCall = request.getParameter("actionToCall");
                osdlogger.log(Level.INFO, "{0}::execute -> ActionToCall: {1}", new Object[]{"DeploymentTemplateAction", actionToCall});
            // Login and customer ids are read once here and passed on to the role checks and
            // banner checks. Some handlers read the login id again on their own.
            final Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            final Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            
            boolean isOSDProduct = CustomerInfoUtil.isOSDProduct();
            // The tab name depends on the product type. The page handlers set it again before
            // forwarding.
            request.setAttribute("selectedTab", isOSDProduct ? "OSDImages" : "OSDeployer");
            request.setAttribute("module", "OSDImages");
            request.setAttribute("selectedTreeElem", "DeploymentTemplate");
            
            // These license and banner checks run for every action, including the ones that only
            // write text or JSON.
            OSDUtil.getInstance().licenseCheck(request, customerId);
            OSDUtil.getInstance().trialLicenseMsg(request, customerId);
            OSDUtil.getInstance().enableDisableAddRepositoryMsg(request,customerId);
            // Casting null to Criteria selects the Criteria overload of getImageDO. When that
            // lookup returns no rows, the no-image message is enabled and hideMainBox is set to
            // false.
            if(OSDImagingUtil.getInstance().getImageDO((Criteria) null).isEmpty()){
                OSDUtil.getInstance().enableDisableNoImageCreatedMsg(request,customerId);
                request.setAttribute("hideMainBox", false);
            }
            OSDUtil.getInstance().enableDisableNoSuccessfulImageMsg(request,customerId);
            ActionForward forward;
            switch(actionToCall)
            {
                case "showTemplates":
                    return showDeploymentTemplates(request, response, loginId, customerId, isOSDProduct, mapping);
                case "addDeploymentTemplate":
                    return addDeploymentTemplate(request, loginId, mapping, isOSDProduct);
                case "ouDetailsEdit":
                    return getOUDetails(request, mapping);
                case "ListImagePartitions":
                    return getPartitionsForImage(request, response);
                case "createDeploymentTemplate":
                    return createDeploymentTemplate(request, response);
                case "modifyDeploymentTemplate":
                    return modifyDeploymentTemplate(request, response);
                case "validateTemplateName":
                    return validateTemplateName(request, response);
                case "validatePartitionsWithImage":
                    return validatePartitionsWithImage(request, response);
                case "showDeploymentTemplate":
                    return showDeploymentTemplate(request, mapping, isOSDProduct);
                case "isDeleteAlertEnabled":
                    return getDeploymentTemplateDeleteEnabledStatus(response);
                // updateTemplateStatus writes its own response, so null is returned and no forward
                // is followed.
                case "deleteTemplates":
                    updateTemplateStatus(request,response);
                    return null;
                case "getTemplateID":
                    return getTemplateId(request,response);
                // Any unrecognised action value falls through to the error page.
                default:
                    forward = mapping.findForward("osdError");
                    break;
            }
            return forward;
        }
        catch (Exception exp)
        {
            osdlogger.log(Level.WARNING, "Exception while showing osd-deployment tab...", exp);
            return mapping.findForward("osdError");
        }
    }

    /**
     * Writes the HTML-encoded TEMPLATE_ID of the template whose name matches the templateName
     * parameter. If no row matches, nothing is written. If several rows match, getFirstValue takes
     * the first one. Every failure is only logged, so the caller gets an empty body in that case
     * too.
     */
    private ActionForward getTemplateId(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            // The value is trimmed before the checks. A missing parameter throws a
            // NullPointerException here, and the catch below absorbs it.
            String templateName = request.getParameter("templateName").trim();
            if(!templateName.isEmpty() && templateName!=null && !templateName.equalsIgnoreCase(" ")){
                Criteria criteria = new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_NAME"), templateName, QueryConstants.EQUAL, false);
                DataObject dObj = OSDDeploymentUtil.getInstance().getDeploymentTemplateDO(criteria);
                if(!dObj.isEmpty()){
                    response.setContentType("text/html");
                    response.getWriter().print(DMIAMEncoder.encodeHTML(dObj.getFirstValue("DeploymentTemplate", "TEMPLATE_ID").toString()));
                }
            }
        }
        catch(Exception e)
        {
            osdlogger.log(Level.WARNING,"Exception in getting template Id...",e);
        }
        return null;
    }
    
    /**
     * Prints "true" when the TEMPLATE_DELETE_ALERT_CACHE entry is absent or true. It prints
     * "false" only when the entry is explicitly false. The writer is closed afterwards, and null
     * is returned because the body is already complete.
     */
    private ActionForward getDeploymentTemplateDeleteEnabledStatus(HttpServletResponse response)
    {
        try
        {
            PrintWriter out = response.getWriter();
            Boolean isDeleteAlertEnabled = (Boolean)ApiFactoryProvider.getCacheAccessAPI().getCache("TEMPLATE_DELETE_ALERT_CACHE");
            if(isDeleteAlertEnabled==null || isDeleteAlertEnabled){
               out.print(true);
            }else{
               out.print(false);
            }
            response.getWriter().close();
        }
        catch(Exception e)
        {
            osdlogger.log(Level.WARNING,"Exception in getting template delete enabled status : ",e);
        }
        return null;
    }
        
    /**
     * Loads one template's details for display. A missing or non-numeric templateID throws
     * NumberFormatException, which is logged and rethrown to execute. Each value in the details
     * table is copied into a request attribute of the same name, except "OSDPackages", which is
     * exposed as "OSDPackage". A key missing from the table gives a null value, and the Servlet
     * API treats setting a null attribute as removing it.
     */
    private ActionForward showDeploymentTemplate(HttpServletRequest request, ActionMapping mapping, boolean isOSDProduct) throws Exception
    {
        try{
            final Long templateID = Long.valueOf(request.getParameter("templateID"));
            try{
                Hashtable templateDetails = OSDDeploymentUtil.getInstance().getTemplateDetailsUI(templateID);
                request.setAttribute("PostDeploymentSettings",templateDetails.get("PostDeploymentSettings"));
                request.setAttribute("STORAGE_DETAILS",templateDetails.get("STORAGE_DETAILS"));
                request.setAttribute("DISK_INFO",templateDetails.get("DISK_INFO"));
                request.setAttribute("TargetDiskSettings",templateDetails.get("TargetDiskSettings"));
                request.setAttribute("DEPLOYMENT_TYPE",templateDetails.get("DEPLOYMENT_TYPE"));
                request.setAttribute("TEMPLATE_NAME",templateDetails.get("TEMPLATE_NAME"));
                request.setAttribute("DELETE_EXISITING_USERS",templateDetails.get("DELETE_EXISITING_USERS"));
                request.setAttribute("IMAGE_NAME",templateDetails.get("IMAGE_NAME"));
                request.setAttribute("CAPTURED_OS",templateDetails.get("CAPTURED_OS"));
                request.setAttribute("DRIVER_REPOSITORY_NAME",templateDetails.get("DRIVER_REPOSITORY_NAME"));
                request.setAttribute("OSDPackage",templateDetails.get("OSDPackages"));
                request.setAttribute("isImageAvailable",templateDetails.get("isImageAvailable"));
                request.setAttribute("templateID",templateID);
            }
            catch(Exception ex){
                // Only the exception message is logged here. The outer catch logs it a second time
                // with its stack trace.
                osdlogger.log(Level.WARNING,"Exception while fetching templateDetails  : "+ex);
                throw ex;
            }
            // isPop "0" selects the popup view, and "2" selects the task template view. Both set
            // the isPop attribute to 0. Any other value, or no value, selects the full view for
            // the current product.
            String isPop= request.getParameter("isPop");
            if(isPop != null && isPop.equalsIgnoreCase("0")){
                request.setAttribute("isPop", 0);
                return mapping.findForward("osdTemplatePop");
            }else if(isPop != null && isPop.equalsIgnoreCase("2")){
                request.setAttribute("isPop", 0);
                return mapping.findForward("taskTemplateView");
            }
            else{
                return mapping.findForward(isOSDProduct ? "osdTemplateView" : "dcOSDTemplateView");
            }
        }
        catch(Exception e)
        {
            osdlogger.log(Level.WARNING, "Exception in showDeploymentTemplate...", e);
            throw e;
        }
    } 
    
    /**
     * Prints the result of isTemplateNameExists for a non-blank name. For null, "" or a single
     * space it prints the localized empty-name message, so the client must tell a boolean reply
     * apart from a message.
     */
    private ActionForward validateTemplateName(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
            try{
                String templateName = request.getParameter("templateName");
                PrintWriter out = response.getWriter();
                if((templateName!=null)&&(!templateName.equals("")) && (!templateName.equals(" "))){
                    out.print(OSDDeploymentUtil.getInstance().isTemplateNameExists(templateName));
                }else{
                    out.print(I18N.getMsg("osd.deployment.template.EMPTY_TEMPLATE_NAME"));
                }
            }
            catch(Exception e){
                osdlogger.log(Level.WARNING,"Exception in validateTemplateName...",e);
                throw e;
            }
            return null;
    }
    
    /**
     * Checks that the chosen partitions belong to the chosen image. The deploymentDetails JSON is
     * parsed into a table whose PARTITION_ID entry is a list of tables, each holding its own
     * PARTITION_ID. For example, entries {PARTITION_ID=11} and {PARTITION_ID=12} give the list
     * [11, 12], which is checked against IMAGE_ID. An empty list prints the localized
     * select-partitions message instead.
     */
    private ActionForward validatePartitionsWithImage(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
            try{
                String jsonReq       =  request.getParameter("deploymentDetails");
                Hashtable<String, Object> templateJSONHash   =   JSONParser.getInstance().parseJson(JSONCreator.getInstance().getJson(jsonReq),new Hashtable<>());
                // A missing IMAGE_ID makes toString throw a NullPointerException, which is logged
                // and rethrown.
                Long imageID                =   Long.valueOf(templateJSONHash.get("IMAGE_ID").toString());
                List<Hashtable<String, Object>>  partitionIDHashArray           =   (ArrayList<Hashtable<String, Object>>)templateJSONHash.get("PARTITION_ID");
                List partitionIDArray = new ArrayList<>();
                for(Hashtable<String, Object> partitionIDHash : partitionIDHashArray){
                    partitionIDArray.add(partitionIDHash.get("PARTITION_ID"));
                }
                PrintWriter out         =   response.getWriter();
                
                if(!partitionIDArray.isEmpty())
                    out.print(OSDImagingUtil.getInstance().isPartitionsOfSameImage(imageID,partitionIDArray));
                else
                    out.print(I18N.getMsg("osd.deployment.template.SELECT_PARTITIONS"));
            }
            catch(Exception e)
            {
                osdlogger.log(Level.WARNING,"Exception in validatePartitionsWithImage...",e);
                throw e;
            }
            return null;
    } 
    
    /**
     * Saves changes to an existing template by passing true as the modify flag to
     * addOrModifyTemplate. On success the body is "true". On failure the exception reaches
     * execute, which returns the error forward rather than writing "false".
     */
    private ActionForward modifyDeploymentTemplate(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
            try{
                String jsonReq       =  request.getParameter("deploymentDetails");
                OSDDeploymentUtil.getInstance().addOrModifyTemplate(jsonReq,ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID(),SYMClientUtil.getCurrentlyLoggedInUserName(request),true);
                response.getWriter().print(true);
            }
            catch(Exception e)
            {
                osdlogger.log(Level.WARNING,"Exception in modifyDeploymentTemplate...",e);
                throw e;
            }
            return null;
    }
        
    /**
     * Same path as modifyDeploymentTemplate, but the flag is false, so a new template is created
     * from the deploymentDetails JSON.
     */
    private ActionForward createDeploymentTemplate(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
            try{
                String jsonReq       =  request.getParameter("deploymentDetails");
                OSDDeploymentUtil.getInstance().addOrModifyTemplate(jsonReq,ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID(),SYMClientUtil.getCurrentlyLoggedInUserName(request),false);
                response.getWriter().print(true);
            }
            catch(Exception e)
            {
                osdlogger.log(Level.WARNING,"Exception in creating deployment template...",e);
                throw e;
            }
            return null;
    }
    
    /**
     * Returns an image's partitions as JSON under the key ImagePartitions. The value is the
     * serialized DataObject as a string, so the client parses it a second time. When the image has
     * no partition rows, the value is the number 404, giving {"ImagePartitions":404}.
     */
    private ActionForward getPartitionsForImage(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
            try{
                // A missing or non-numeric imageID throws here, before anything is written.
                Long imageId = Long.valueOf(request.getParameter("imageID").trim());
                PrintWriter out = response.getWriter();
                if(imageId != null){
                    JSONObject imageDetailsJSON = new JSONObject();
                    DataObject dObj = OSDImagingUtil.getInstance().getImagePartitionDO(new Criteria(Column.getColumn("ImagePartitions","IMAGE_ID"), imageId, QueryConstants.EQUAL));
                    if(!dObj.isEmpty()){
                        imageDetailsJSON.put("ImagePartitions", Do2JsonConverter.getSerializedJsonString(dObj));
                    }else{
                        imageDetailsJSON.put("ImagePartitions",HttpServletResponse.SC_NOT_FOUND);
                    }
                    
                    out.print(imageDetailsJSON.toString());
                    
                }else{
                osdlogger.log(Level.WARNING,"INVALID IMAGE_ID FOUND : "+imageId);
                out.print(HttpServletResponse.SC_NOT_FOUND);
                }
            }
            catch(Exception ex)
            {
                osdlogger.log(Level.WARNING,"Exception in getting partition details for image...",ex);
                throw ex;
            }
            return null;
    }
    /**
     * Fills the managed domain list and the domain credential JSON for the current login, then
     * forwards to the OU editing view. It reads the login id itself rather than receiving it from
     * execute.
     */
    private ActionForward getOUDetails(HttpServletRequest request, ActionMapping mapping) throws Exception
    {
            try
            {
                request.setAttribute("domainList", OSDUtil.getInstance().getManagedDomainDOProps());
                request.setAttribute("DomainCredential",new OSDCredentialManager().getDomainUserCredentialDOJSON(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID()));
                return mapping.findForward("ouDetailsEdit");
            }catch(Exception e){
                osdlogger.log(Level.WARNING,"Exception in getting OU Details...",e);
                throw e;
            }
    }
    /**
     * Shows the create or modify template form. The user needs either the OSD_Deployment_Write
     * role or the OSD_Imaging_Write role, otherwise the not-authorized page is shown without a
     * footer. A templateID parameter switches the form to modify mode. Without one, the form opens
     * in create mode with a generated default name.
     */
    private ActionForward addDeploymentTemplate(HttpServletRequest request,long loginId, ActionMapping mapping, boolean isOSDProduct) throws Exception{
            try{
                if(DMUserHandler.isUserInRole(loginId,"OSD_Deployment_Write") || DMUserHandler.isUserInRole(loginId,"OSD_Imaging_Write")){
                    if(request.getParameter("templateID")!=null){
                        request.setAttribute("modify", true);
                        request.setAttribute("templateID", request.getParameter("templateID"));
                        // backslashes are doubled so the JSON survives being embedded in the page
                        request.setAttribute("templateDetails", Do2JsonConverter.getSerializedJsonString(OSDDeploymentUtil.getInstance().getCompleteDeploymentTemplateDO(Long.valueOf(request.getParameter("templateID")))).replaceAll("\\\\","\\\\\\\\"));
                        // Partition details are serialized and escaped in the same way as the
                        // template details above.
                        request.setAttribute("partitionDetails", Do2JsonConverter.getSerializedJsonString(OSDDeploymentUtil.getInstance().getDeploymentPartitionsDO(Long.valueOf(request.getParameter("templateID")))).replaceAll("\\\\","\\\\\\\\"));
                        OSDUtil.getInstance().addOrUpdatePageClickCount("OS_DEPLOYMENT", "MODIFY_TEMPLATE");
                    }else{
                        request.setAttribute("modify", false);
                        OSDUtil.getInstance().addOrUpdatePageClickCount("OS_DEPLOYMENT", "CREATE_TEMPLATE");
                        
                        // The default name comes from the stored "template-suffix" counter, which
                        // starts at "0" when it is unset. For example, a stored "4" gives the
                        // label Template4 and stores 5 for the next form. A non-numeric stored
                        // value makes parseInt throw, and the exception is rethrown.
                        String templateNameSuffix = OSDUtil.getInstance().getOSDParameter("template-suffix");
                        if(templateNameSuffix==null)
                            templateNameSuffix = "0";
                        request.setAttribute("LABEL", "Template"+templateNameSuffix);
                        OSDUtil.getInstance().updateOSDParameter("template-suffix",Integer.toString(Integer.parseInt(templateNameSuffix)+1));
                    }
                    String trackingCode = ProductUrlLoader.getInstance().getValue("trackingcode");
                    request.setAttribute("trackingCode", trackingCode);
                    request.setAttribute("imageID", request.getParameter("imageID"));
                    request.setAttribute("ImgList", OSDImagingUtil.getInstance().getImageHash());
                    request.setAttribute("domainList", OSDUtil.getInstance().getManagedDomainDOProps());
                    request.setAttribute("DomainCredential",new OSDCredentialManager().getDomainUserCredentialDOJSON(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID()));
                    request.setAttribute("driverList", OSDDriverRepository.getInstance().getDriverRepositosyUI());
                    request.setAttribute("packagesList", OSDPackage.getInstance().fetchAllOSDPackagesUI());
                    // taskName and description are passed back to the form only when both
                    // parameters are present.
                    if(request.getParameter("taskName")!=null && request.getParameter("description")!=null){
                        request.setAttribute("taskName", request.getParameter("taskName"));
                        request.setAttribute("description", request.getParameter("description"));
                    }
                    request.setAttribute("module", "OSDImages");
                    request.setAttribute("selectedTab", isOSDProduct ? "OSDImages" : "OSDeployer");
                    return mapping.findForward(isOSDProduct ? "addDeploymentTemplate" : "dcOSDaddDeploymentTemplate");
                }else{
                    request.setAttribute("setFooter", "false");
                    return mapping.findForward("osdNotAuthorized");
                }
            }catch(Exception e){
                osdlogger.log(Level.WARNING,"Exception in showing addDeploymentTemplate...",e);
                throw e;
            }
    }

    /**
     * Shows the template list to users holding the OSD_Deployment_Read or OSD_Imaging_Read role.
     * Otherwise it shows the not-authorized page. It repeats the license and message checks from
     * execute and adds list-specific banners before choosing the list view for the current
     * product.
     */
    private ActionForward showDeploymentTemplates(HttpServletRequest request, HttpServletResponse response, long loginId, long customerID, boolean isOSDProduct, ActionMapping mapping) throws Exception
    {
            try{
                if(DMUserHandler.isUserInRole(loginId,"OSD_Deployment_Read") || DMUserHandler.isUserInRole(loginId,"OSD_Imaging_Read")){
                    OSDUtil.getInstance().licenseCheck(request, customerID);
                    OSDUtil.getInstance().trialLicenseMsg(request, customerID);
                    OSDWebClientUtil.getInstance().showFeatureRequestMsgBox(request, customerID);
                    OSDWebClientUtil.getInstance().showDomainsWithoutCredentialMsgBox(request, customerID);
                    OSDUtil.getInstance().enableDisableNoTemplateCreatedMsg(request,customerID);
                    OSDUtil.getInstance().enableDisableCreateMediaMsg(request,customerID);
                    OSDUtil.getInstance().enableDisableCreateTaskMsg(request,customerID);
                    OSDUtil.getInstance().enableDisableAddRepositoryMsg(request,customerID);
                    if(OSDImagingUtil.getInstance().getImageDO((Criteria) null).isEmpty()){
                        OSDUtil.getInstance().enableDisableNoImageCreatedMsg(request,customerID);
                        request.setAttribute("hideMainBox", false);
                    }
                    OSDUtil.getInstance().enableDisableNoSuccessfulImageMsg(request,customerID);
                    // The success-message properties cover templates created by the current login
                    // within the one-line message view timing.
                    Long messageViewTiming                          =   OSDWebClientUtil.getInstance().getOneLineMessageBoxViewTiming();
                    request.setAttribute("SUCCESS_MESSAGE_PROPS", OSDDeploymentUtil.getInstance().getTemplateCreatedCount(messageViewTiming,ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID()));
                    request.setAttribute("templateStatus", 1);
                    // An imageID parameter means the list was opened from an image, so a
                    // back-to-images link is enabled.
                    if(request.getParameter("imageID")!=null){
                        request.setAttribute("imageID", request.getParameter("imageID"));
                        request.setAttribute("backToImages",true);
                    }
                    
                    // This flag is true when no template with STATUS 1 exists, so
                    // emptyState.showtemplate is true exactly in the empty-list case.
                    boolean isDeploymentTemplateCreated = OSDDeploymentUtil.getInstance().getDeploymentTemplateDO(new Criteria(Column.getColumn("DeploymentTemplate", "STATUS"),Integer.valueOf(1),QueryConstants.EQUAL)).isEmpty();
                    Hashtable templateEmptyStateProperties = new Hashtable();
                    templateEmptyStateProperties.put("showtemplate",isDeploymentTemplateCreated );
                    request.setAttribute("emptyState",templateEmptyStateProperties );
                    request.setAttribute("module", "OSDImages");
                    request.setAttribute("selectedTab", isOSDProduct ? "OSDImages" : "OSDeployer");
                    return mapping.findForward(isOSDProduct ? "showTemplates" : "dcOSDshowTemplates");
                }else{
                request.setAttribute("setFooter", "false");
                return mapping.findForward("osdNotAuthorized");
                }
            }
            catch(Exception ex){
                osdlogger.log(Level.WARNING,"Exception in showing deployment templates...",ex);
                throw ex;
            }
    }
    
    /**
     * Deletes or hides the templates in the comma-separated templateIDs parameter, together with
     * all versions of each. A status of 500 for any id stops the whole request: "500" is printed
     * and nothing is changed. Status 501 marks that id's versions to be hidden. Any other status
     * marks them for deletion. For example, "7,9" where 7 gets 501 and 9 gets 200 sets every
     * version of 7 to STATUS 0 and deletes every version of 9.
     */
    public void updateTemplateStatus(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // A missing parameter throws here, before the try block, so nothing is printed and execute
        // returns the error forward.
        String[] templateIDs = request.getParameter("templateIDs").split(",");
        PrintWriter out = response.getWriter();
        try
        {
            String outResponse = "";
            List<Long> templatesToHide = new ArrayList<>();
            List<Long> templatesToDelete = new ArrayList<>();
            for(String tempID : templateIDs)
            {
                // An empty token, such as the middle one in "7,,9", throws NumberFormatException.
                // The catch below then prints "false" and rethrows.
                Long templateID = Long.valueOf(tempID);
                List<Long> previousVersions = OSDDeploymentUtil.getInstance().getAllTemplateVersions(templateID);
                int templateResponseCheck = OSDDeploymentUtil.getInstance().getTemplateConfiguredStatus( templateID, previousVersions);
                if(templateResponseCheck== HttpServletResponse.SC_INTERNAL_SERVER_ERROR)
                {
                    outResponse = Long.toString(templateResponseCheck);
                    break;
                }
                else if(templateResponseCheck == HttpServletResponse.SC_NOT_IMPLEMENTED)
                {
                    templatesToHide.addAll(previousVersions);
                }
                else
                {
                    templatesToDelete.addAll(previousVersions);
                }
            }
            if(!outResponse.equalsIgnoreCase(""))
            {
                out.print(outResponse);
                return;
            }
            // Only the ids as sent are looked up here, not their older versions. Their names are
            // joined for the event log entry.
            Iterator templateRowsIterator = OSDUtil.getInstance().getPersistence().get("DeploymentTemplate", new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), templateIDs, QueryConstants.IN)).getRows("DeploymentTemplate");
            StringJoiner templateNames = new StringJoiner(",");
            while(templateRowsIterator.hasNext())
            {
                Row templateRow = (Row)templateRowsIterator.next();
                templateNames.add(templateRow.get("TEMPLATE_NAME").toString());
            }
            DataObject hideTemplateDO = OSDUtil.getInstance().getPersistence().get("DeploymentTemplate", new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), templatesToHide.toArray(), QueryConstants.IN));
            // Hidden versions stay in the table with STATUS 0 rather than being removed.
            hideTemplateDO.set("DeploymentTemplate", "STATUS", 0);
            OSDUtil.getInstance().getPersistence().update(hideTemplateDO);
            // Deployment task rows that reference deleted templates and have COMMITTED equal to -1
            // are deleted first, and then the template rows themselves.
            OSDUtil.getInstance().getPersistence().delete(new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "TEMPLATE_ID"), templatesToDelete.toArray(), QueryConstants.IN).and(new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), Integer.valueOf(-1), QueryConstants.EQUAL)));
            OSDUtil.getInstance().getPersistence().delete(new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), templatesToDelete.toArray(), QueryConstants.IN));
            String i18nKey = "osd.deployment.template.TEMPLATE_DELETED_EVENT";
            Object i18nArgs = templateNames.toString();
            // Event 10007 records every selected template name against the current user, whether
            // that template was hidden or deleted.
            DCEventLogUtil.getInstance().addEvent(10007, SYMClientUtil.getCurrentlyLoggedInUserName(request), null, i18nKey, i18nArgs, false);
            out.print(true);
            return;
        }
        catch(Exception ex)
        {
            // "false" is written before the exception is rethrown, and execute then also handles
            // it by returning the error forward.
            osdlogger.log(Level.WARNING, "Exception in updateTemplateStatus() : " + ex);
            out.print(false);
            throw ex;
        }
    }
}
