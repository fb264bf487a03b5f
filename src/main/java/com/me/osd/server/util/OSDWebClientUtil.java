/*
 * Prepares data for the OSD web pages: Struts-style handlers pick the getting-started forward, and
 * helper methods read stored settings and query tables through the shared persistence object to
 * fill request attributes, JSON objects and HTML fragments. Per-user getting-started flags are
 * kept as user parameters whose keys are a module name plus fixed suffixes, so the getter and
 * setter for a module must be given the same name. Most message-box methods first hide or unhide a
 * named message for the customer and then put its properties on the request for the page to
 * render. One lazily created instance is shared through getInstance, and most methods log and
 * swallow their exceptions instead of passing them on.
 */
package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.certificate.SSLCertificateUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.GettingStartedUtil;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.devicemanagement.onpremise.server.settings.nat.NATHandler;
import com.me.devicemanagement.onpremise.server.util.SoMADUtil;
import com.me.osd.server.admin.OSDCredentialManager;
import com.me.osd.server.constants.OSDWebConstants;
import com.me.osd.winaccess.OSDWinAccessProvider;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

public class OSDWebClientUtil 
{
    /**
     * Key of the OSD parameter that holds the look-back offset in milliseconds used by
     * getOneLineMessageBoxViewTiming.
     */
    public static final String OSD_ONE_LINE_MESSAGE_BOX_VIEW_TIMING = "OSD_ONE_LINE_MESSAGE_BOX_VIEW_TIMING";
    /**
     * Default offset, stored as a string because OSD parameters are strings; it is also written
     * back when the parameter is missing.
     */
    public static final String ONE_LINE_MESSAGE_BOX_TIMING = "1000";
    
    /**
     * Shared instance created on the first getInstance call; the class keeps no other static
     * state.
     */
    private static OSDWebClientUtil osdWebClient = null;
    private Logger logger = Logger.getLogger("OSDLogger");
    
    /**
     * Synchronized, so concurrent first calls cannot create two instances; later calls return the
     * same object.
     */
    public static synchronized OSDWebClientUtil getInstance() {
        if(osdWebClient == null)
            osdWebClient = new OSDWebClientUtil();
        return osdWebClient;
    }
    
    /**
     * Suffix appended to a module name to form the user-parameter key that records whether that
     * module's getting-started panel was shown.
     */
    private static final String GETTING_STARTED =  "_GETTING_STARTED";
    /**
     * Appended after GETTING_STARTED, giving keys such as
     * "PEMediaDetails_GETTING_STARTED_IS_USER_CLOSE" that record whether the user closed the
     * panel.
     */
    private static final String IS_USER_CLOSE =  "_IS_USER_CLOSE";
    /**
     * Name of the JSON array read from the PE tools string returned by OSDWinAccessProvider.
     */
    private static final String PE_TOOL_DETAILS = "PEtoolDetail";

    /**
     * Builds the forward name from the tab parameter plus "gettingStarted"; for example
     * selectedTab "OSDeployer" gives the forward "OSDeployergettingStarted". The request
     * attributes set here are always applied, even when the forward lookup fails.
     */
    public ActionForward showGettingStarted(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        String gettingStartedPage = "gettingStarted";
        request.setAttribute("selectedTab", "OSDeployer");
        request.setAttribute("SHOW_TREE_NAVIGATION", false);
        String trackingCode = ProductUrlLoader.getInstance().getValue("trackingcode");
        request.setAttribute("trackingCode", trackingCode);
        try
        {
            // When the parameter is present, both the forward and the selectedTab attribute follow
            // it, replacing the default set above.
            String selectedTab = request.getParameter("selectedTab");
            if(null != selectedTab)
            {                 
                gettingStartedPage = selectedTab + gettingStartedPage;
                request.setAttribute("selectedTab", selectedTab);
                return mapping.findForward(gettingStartedPage);
            }
        }
        catch(Exception ex)
        {
            logger.log(Level.WARNING,"Exception while forwarding to getting started page...",ex);
        }
        // Reached when no selectedTab parameter was sent or the lookup above threw; the page then
        // falls back to the default tab's forward.
        gettingStartedPage =  "OSDeployer" + gettingStartedPage;
        return mapping.findForward(gettingStartedPage);
    }
    
    /**
     * Returning null tells Struts that no forward follows, so the only effect is the stored user
     * preference.
     */
    public ActionForward hideGettingStarted(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        
        // Stored per user, so hiding the tab affects only the logged-in user; exceptions here
        // propagate to the caller.
        SyMUtil.updateUserParameter(ApiFactoryProvider.getAuthUtilAccessAPI().getUserID(),"hideEnrollGettingStartedTab", "true");
        return null;
    }
    
    /**
     * Flags the page to load the getting-started panel and hide tree navigation unless the user
     * has closed it; on an exception neither attribute is set, so the panel stays off.
     */
    public void setGettingStarted(HttpServletRequest request)
    {
        try
        {
            boolean close = GettingStartedUtil.isGettingStartedClosed(request, "OSD_GETTING_STARTED_CLOSE");
            if(!close)
            {
                request.setAttribute("loadGettingStarted", true);
                request.setAttribute("SHOW_TREE_NAVIGATION", false);
            }
        }
        catch(Exception e)
        {
            logger.log(Level.INFO,"Exception in loading gettingStarted  : " + e);   
        }
    }
    
    /**
     * Returns two Boolean flags read from the user's stored parameters; a missing parameter counts
     * as false, and any text other than "true" (case-insensitive) also gives false, so "yes"
     * yields false. On an exception the table is returned partly or wholly empty, so callers must
     * allow for missing keys.
     */
    public Hashtable getModuleGettingStartedStatus(String moduleName)
    {
        Hashtable moduleGettingStartedStatus = new Hashtable();
        try
        {
            Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
            String gettingStartedStatus = SyMUtil.getUserParameter(userID, moduleName+GETTING_STARTED);
            String gettingStartedStatusUserClose = SyMUtil.getUserParameter(userID, moduleName+GETTING_STARTED+IS_USER_CLOSE);
            // The close flag is put first, so if the second put fails the table holds only this
            // key.
            moduleGettingStartedStatus.put("GETTING_STARTED_USER_CLOSED", gettingStartedStatusUserClose != null ? Boolean.valueOf(gettingStartedStatusUserClose) : false);
            moduleGettingStartedStatus.put("GETTING_STARTED_DISPLAYED", gettingStartedStatus != null ?  Boolean.valueOf(gettingStartedStatus) : false);
        }
        catch(Exception ex)
        {
            logger.log(Level.WARNING, "Exception in getModuleGettingStartedStatus() : " + ex);
        }
        return moduleGettingStartedStatus;
    }  
    
    /**
     * Writes both flags for the current user; a null displayed value is stored as "true", so
     * calling with (name, null, false) marks the panel shown and not closed. Keys must match those
     * read by getModuleGettingStartedStatus.
     */
    public void setModuleGettingStartedStatus(String moduleName , String gettingStartedDisplayed , boolean isUserClose)
    {
        try
        {
            Long userID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
            SyMUtil.updateUserParameter(userID, moduleName+GETTING_STARTED,  gettingStartedDisplayed != null ? gettingStartedDisplayed : "true");
            SyMUtil.updateUserParameter(userID, moduleName+GETTING_STARTED+IS_USER_CLOSE, String.valueOf(isUserClose));
        }
        catch(Exception ex)
        {
            logger.log(Level.WARNING, "Exception in setModuleGettingStartedStatus() : " + ex);
        }
    }
    
    /**
     * Returns the current time in epoch milliseconds minus the stored offset; with the default
     * "1000" and a current time of 5000 the result is 4000. A missing parameter is first written
     * with the default, so later calls read it back. A non-numeric stored value makes Long.valueOf
     * throw, and nothing here catches it.
     */
    public Long getOneLineMessageBoxViewTiming()
    {
        Long currentTimeMillis = System.currentTimeMillis();
        String viewTiming = OSDUtil.getInstance().getOSDParameter(OSD_ONE_LINE_MESSAGE_BOX_VIEW_TIMING);
        if(viewTiming == null)
        {
            OSDUtil.getInstance().setOSDParams(OSD_ONE_LINE_MESSAGE_BOX_VIEW_TIMING, ONE_LINE_MESSAGE_BOX_TIMING);
            return (currentTimeMillis - Long.valueOf(ONE_LINE_MESSAGE_BOX_TIMING));
        }
        return (currentTimeMillis - Long.valueOf(viewTiming));
    }
    
    /**
     * Builds a JSON summary of one share repository: its own columns, the office name of its
     * branch-office relation, its credential's user and name, and an image count. The query
     * left-joins credential, image and branch-office tables so one fetch serves every part except
     * the replicated-image count.
     */
    public JSONObject getRepositoryFiles(Long repositoryId) throws Exception
    {
        try
        {
            SelectQuery shareRepositorySelQuery = new SelectQueryImpl(Table.getTable("ShareRepository"));
            shareRepositorySelQuery.addJoin(new Join("ShareRepository", "Credential", new String[] { "SHARE_CREDENTIAL_ID" }, new String[] { "CREDENTIAL_ID" }, Join.LEFT_JOIN));
            shareRepositorySelQuery.addJoin(new Join("ShareRepository", "ImageDetails", new String[] { "SHARE_REPOSITORY_ID" }, new String[] { "IMAGE_LOCATION_ID" }, Join.LEFT_JOIN));
            shareRepositorySelQuery.addJoin(new Join("ShareRepository", "ShareRepoToBranchOfficeRel", new String[] { "SHARE_REPOSITORY_ID" }, new String[] { "SHARE_REPOSITORY_ID" }, Join.LEFT_JOIN));
            Criteria shareRepositoryCri = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), repositoryId, QueryConstants.EQUAL);
            shareRepositorySelQuery.setCriteria(shareRepositoryCri);
            shareRepositorySelQuery.addSelectColumn(new Column(null, "*"));
            // The repository must exist and have both a branch-office relation row and a
            // credential row; otherwise a null row causes an exception, which is logged and then
            // rethrown to the caller.
            DataObject repositoryDetailsDO = OSDUtil.getInstance().getPersistence().get(shareRepositorySelQuery);
            JSONObject repositoryDetailsJSON = new JSONObject();
            JSONObject shareRepoJSON = new JSONObject();
            JSONObject credentialJSON = new JSONObject();
            JSONObject imageDetailsJSON = new JSONObject();
            Row shareRepositoryRow = repositoryDetailsDO.getFirstRow("ShareRepository");
            shareRepoJSON.put("SHARE_REPOSITORY_NAME",shareRepositoryRow.get("SHARE_REPOSITORY_NAME"));
            shareRepoJSON.put("STORAGE_LOCATION",shareRepositoryRow.get("STORAGE_LOCATION"));
            shareRepoJSON.put("IS_SHARE_AVAILABLE",shareRepositoryRow.get("IS_SHARE_AVAILABLE"));
            shareRepoJSON.put("REPOSITORY_FREE_SIZE",shareRepositoryRow.get("REPOSITORY_FREE_SIZE"));
            shareRepoJSON.put("SHARE_REPOSITORY_ID",shareRepositoryRow.get("SHARE_REPOSITORY_ID"));
            // The variable is reused for the relation row, so the repository columns must all be
            // read before this point.
            shareRepositoryRow=repositoryDetailsDO.getRow("ShareRepoToBranchOfficeRel");
            long remoteOfficeId=((Long)shareRepositoryRow.get("BRANCH_OFFICE_ID")).longValue();
            shareRepoJSON.put("RO",DCOSDUtil.getInstance().getRemoteOfficeName(Long.valueOf(remoteOfficeId)));
            Row credentialRow = repositoryDetailsDO.getRow("Credential");
            credentialJSON.put("CRD_USERNAME",credentialRow.get("CRD_USERNAME"));
            credentialJSON.put("CREDENTIAL_NAME",credentialRow.get("CREDENTIAL_NAME"));
            int noOfImages = 0;
            // For office id 1 the images are counted from the ImageDetails rows already fetched
            // with STATUS 1; for any other office a second query counts replication rows of this
            // repository with REPLICATION_STATUS 1.
            if(remoteOfficeId==1L){
            Iterator<Row> imageDetailsRows = repositoryDetailsDO.getRows("ImageDetails", new Criteria(Column.getColumn("ImageDetails", "STATUS"),Integer.valueOf(1),QueryConstants.EQUAL));
            // The iterator is consumed while counting.
            noOfImages = getIteratorSize(imageDetailsRows);
            }else{
                shareRepositoryCri = new Criteria(Column.getColumn("ImageReplicationDetails", "SHARE_REPOSITORY_ID"), repositoryId, QueryConstants.EQUAL);
                shareRepositoryCri = shareRepositoryCri.and(new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), Integer.valueOf(1),QueryConstants.EQUAL));
                noOfImages = OSDRemoteOfficeUtil.getInstance().getImageReplicationDO(shareRepositoryCri).size("ImageReplicationDetails");
            }
            repositoryDetailsJSON.put("ShareRepository",shareRepoJSON);
            repositoryDetailsJSON.put("Credential",credentialJSON);
            repositoryDetailsJSON.put("ImageDetails",imageDetailsJSON);
            // Clamps the count so the JSON never carries a negative value.
            repositoryDetailsJSON.put("TOTAL_IMAGES", noOfImages > 0 ? noOfImages : 0);
            return repositoryDetailsJSON;                        
        }
        catch(Exception ex)
        {
            logger.log(Level.WARNING,"Exception in getRepositoryFiles() " +ex);
            throw ex;
        }
        
    }
    
    /**
     * Counts PEMediaDetails rows for one login whose CREATED_TIME lies between messageViewTiming
     * and now, both ends included; messageViewTiming is in epoch milliseconds, like the value
     * getOneLineMessageBoxViewTiming returns. The count is read from column 1 of the single result
     * row, and any failure is logged and reported as 0.
     */
    public Long getMediaCreatedCount(Long messageViewTiming, Long loginId) throws Exception
    {
        try
        {
            SelectQuery peMediaSelectQuery = new SelectQueryImpl(Table.getTable("PEMediaDetails"));
            peMediaSelectQuery.addSelectColumn(Column.getColumn("PEMediaDetails", "CREATED_TIME").count());
            peMediaSelectQuery.setCriteria(new Criteria(Column.getColumn("PEMediaDetails", "CREATED_TIME"), messageViewTiming, QueryConstants.GREATER_EQUAL).and(new Criteria(Column.getColumn("PEMediaDetails", "CREATED_TIME"), System.currentTimeMillis(), QueryConstants.LESS_EQUAL)).and(new Criteria(Column.getColumn("PEMediaDetails", "LOGIN_ID"), loginId, QueryConstants.EQUAL)));
            DataObject peMediaDO = OSDUtil.getInstance().getPersistence().get(peMediaSelectQuery);
            if(!peMediaDO.isEmpty())
                return Long.parseLong(peMediaDO.getRow("PEMediaDetails").get(1).toString());
        }
        catch(Exception ex)
        {
            logger.log(Level.WARNING,"Exception getMediaCreatedCount() : " +ex);
        }
        return 0l;
    }
    
    /**
     * Unhides the media-version message and puts its properties on the request when the PE media
     * version changed or when any media row has status -2 or 8. Nothing is set when the
     * PEMediaDetails table is empty.
     */
    public void setServerIPMediaVersionMessage(HttpServletRequest request , Long customerID) throws Exception
    {
        try
        {
            boolean isOsdServerIpChanged = false;
            boolean isPeMediaVersionChanged = OSDPEMediaUtil.getInstance().isPeMediaVersionChanged();
            MessageProvider msgPro = MessageProvider.getInstance();
            // A null criteria fetches every PEMediaDetails row, and both status filters below then
            // run on this in-memory data object.
            DataObject peMediaDetailsDO = OSDUtil.getInstance().getPersistence().get("PEMediaDetails",(Criteria)null);
            if(!peMediaDetailsDO.isEmpty())
            {
                Criteria serverIpChangeCriteria = new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), -1, QueryConstants.EQUAL);
                Criteria outdatedMediaCriteria = new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), new int[] { -2, 8 }, QueryConstants.IN);
                Iterator<Row> peMediaRows = peMediaDetailsDO.getRows("PEMediaDetails",serverIpChangeCriteria);
                getIteratorSize(peMediaRows);
                peMediaRows = peMediaDetailsDO.getRows("PEMediaDetails",outdatedMediaCriteria);
                int peMediaVersionOutdatedChangedRows = getIteratorSize(peMediaRows);
                if(isPeMediaVersionChanged || peMediaVersionOutdatedChangedRows > 0)
                {
                    msgPro.unhideMessage("OSD_MEDIA_VERSION_CHANGE", customerID);
                    Properties msgProperty = msgPro.getPropertiesList("OSD_MEDIA_VERSION_CHANGE_MSG", null, customerID, request);
                    request.setAttribute("OSD_MEDIA_VERSION_CHANGE_MSG", msgProperty);
                }
                else  if(isOsdServerIpChanged)
                {
                    msgPro.unhideMessage("OSD_SERVER_IP_CHANGE", customerID);
                    Properties msgProperty = msgPro.getPropertiesList("OSD_SERVER_IP_CHANGE_MSG", null, customerID, request);
                    request.setAttribute("OSD_SERVER_IP_CHANGE_MSG", msgProperty);
                }
            }
        }
        catch(Exception ex)
        {
            logger.log(Level.WARNING,"Exception in setServerIPMediaVersionMessage : ", ex);
        }
    }
    
    /**
     * Counts the remaining rows by walking the iterator, so the iterator is exhausted afterwards
     * and cannot be reused; a fresh getRows call is needed to walk the rows again.
     */
    public int getIteratorSize(Iterator<Row> rows)
    {
        int size = 0;
        while(rows.hasNext())
        {
            rows.next();
            size++;
        }
        return size;
    }
    
    /**
     * Fills the request with what the PE media getting-started page needs: the PE tool list,
     * driver-repository state, whether any media exists, the panel flags and whether auto download
     * applies. A failure after this point skips every attribute not yet set.
     */
    public void setPEMediaGettingStartedDetails(HttpServletRequest request) throws Exception
    {
        try
        {
            // Stays empty when getPETools throws SyMException, which is only logged here, so the
            // page gets an empty tool path instead of the whole method failing; other exceptions
            // reach the outer catch.
            String winPeTools = "";
            try
            {
                winPeTools = OSDWinAccessProvider.getInstance().getPETools(); 
            }
            catch(SyMException symEx)
            {
                logger.log(Level.INFO , symEx.getMessage());
            }
            OSDPEMediaUtil peMediaUtil =  OSDPEMediaUtil.getInstance();
            Persistence osdPersistence =  OSDUtil.getInstance().getPersistence();
            // Looks for share repositories whose STORAGE_TYPE is 2 or 1.
            Criteria driverRepositoryCreatedcCriteria = new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), new int[]{ 2, 1 }, QueryConstants.IN);
            DataObject driverRepositoryDetailsDO = osdPersistence.get("ShareRepository", driverRepositoryCreatedcCriteria);
            // True when no such repository row was found.
            boolean isDriverRepositoryCreated = driverRepositoryDetailsDO.isEmpty();
            if(!isDriverRepositoryCreated)
            {
                // When such a repository exists, counts driver-library rows that have a target-OS
                // mapping (inner join) and whose class is in the network and hard-disk class
                // array; a result with no row puts 0 in DRIVER_CLASS.
                SelectQuery driverLibraryDetailsSelectQuery = new SelectQueryImpl(Table.getTable("DriverLibraryDetails"));
                Join hardwareOSMappingJoin = new Join("DriverLibraryDetails", "HardwareTargetOSMapping", new String[] { "DRIVER_DETAILS_ID" }, new String[] { "DRIVER_DETAILS_ID" }, Join.INNER_JOIN);
                driverLibraryDetailsSelectQuery.addJoin(hardwareOSMappingJoin);
                driverLibraryDetailsSelectQuery.addSelectColumn(Column.getColumn("DriverLibraryDetails", "DRIVER_CLASS").count());
                Criteria driverLibraryDetailsCriteria = new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_CLASS"), OSDWebConstants.NETWORK_HARDDISK_DRIVER_CLASS_ARRAY, QueryConstants.IN, false);
                driverLibraryDetailsSelectQuery.setCriteria(driverLibraryDetailsCriteria);
                driverRepositoryDetailsDO = osdPersistence.get(driverLibraryDetailsSelectQuery);
                request.setAttribute("DRIVER_CLASS",!driverRepositoryDetailsDO.isEmpty() ?  driverRepositoryDetailsDO.getFirstValue("DriverLibraryDetails", 1) : 0);
            }
            else
            {
                request.setAttribute("DriverRepository", isDriverRepositoryCreated);
            }
            // Only a non-empty tool string is parsed; it must be a JSON object holding the
            // PEtoolDetail array, or the parse throws and the attributes below are not set.
            request.setAttribute("PE_TOOL_PATH", !winPeTools.equals("") ? peMediaUtil.getPEToolsHashUI(new JSONObject(winPeTools).getJSONArray(PE_TOOL_DETAILS)) : winPeTools);
            // True when no media has been created yet, so the page can treat the media as still to
            // be made.
            request.setAttribute("PEMediaDetails", peMediaUtil.getMediaCreationDO(null).isEmpty());
            request.setAttribute("gettingStarted",getPeMediaModuleGettingStarted());
            String helpDocTag = OSDPEMediaUtil.getInstance().getWinPEHelpDocHashTag();
            request.setAttribute("showAutoDownload", helpDocTag.equals("w8"));
        }
        catch(Exception ex)
        {
            logger.log(Level.WARNING,"Exception setPEMediaGettingStartedDetails() : " , ex );
        }
    } 
    
    /**
     * Once any media exists, both flags are forced true so the panel counts as shown and closed;
     * otherwise the user's stored flags for the module "PEMediaDetails" are used. An exception
     * leaves an empty table.
     */
    private Hashtable getPeMediaModuleGettingStarted()
    {
        Hashtable peMediagettingStartedHash = new Hashtable();
        try
        {
            if(!OSDPEMediaUtil.getInstance().getMediaCreationDO(null).isEmpty())
            {
                peMediagettingStartedHash.put("GETTING_STARTED_USER_CLOSED", true);
                peMediagettingStartedHash.put("GETTING_STARTED_DISPLAYED",   true);
            }
            else
            {
               peMediagettingStartedHash = getModuleGettingStartedStatus("PEMediaDetails");
            }
        }
        catch(Exception ex)
        {
            logger.log(Level.WARNING,"Exception in getPeMediaModuleGettingStarted() : " , ex);
        }
        return peMediagettingStartedHash;
    }
    
    /**
     * Hides the feature-request message for the given customer.
     */
    public void showFeatureRequestMsgBox(HttpServletRequest request , Long customerId)
    {
        try
        {
            MessageProvider messageProvider = MessageProvider.getInstance();
            messageProvider.hideMessage("OSD_FEATURE_REQUEST_MESSAGE_BOX" , customerId );
            messageProvider.getPropertiesList("OSD_FEATURE_REQUEST_MESSAGE_BOX" , null , customerId , request);
        }
        catch(Exception ex)
        {
            logger.log(Level.WARNING,"Exception showFeatureRequestMsgBox() : " , ex);
        }
    }


    
    /**
     * Builds an inline "view more" link with a hidden drop-down table, one row per entry: the
     * value is placed inside the cell's opening tag as attribute text and the key as the cell's
     * text. An empty map, or an exception while building, gives an empty string.
     */
    public String getAlertDropDownUtil(Map<String, String> dropDownMap) {
        if(!dropDownMap.isEmpty()) {
            try{
            StringBuilder alertDropDownHtml =  new StringBuilder();
            alertDropDownHtml.append("<div style=\"display:inline-block;cursor:pointer;position:relative;\" onmouseout=\"hideAlertDropDown();\"><a style=\"display:inline-block;\" onclick=\"jQuery('#alertDropdown').removeClass('hide');\">view more</a>");
            alertDropDownHtml.append("<div id=\"alertDropdown\" style=\"width:200px;max-height:200px;position:absolute;\" class=\"hide filterDropDown\" onmouseover=\"jQuery(this).removeClass('hide');\">\n\t\t<table width=\"100%\" border=\"0\" cellpadding=\"2\" cellspacing=\"0\" class=\"comboValues\">"); 
            // The embedded script hides the drop-down when any of its cells is clicked, and the
            // onmouseout handler above hides it when the pointer leaves.
            alertDropDownHtml.append("<script>function hideAlertDropDown(){jQuery('#alertDropdown').addClass('hide');}jQuery(document).ready(function(){jQuery( \".alertDropTd\" ).bind( \"click\", function() {hideAlertDropDown();});});</script>");
            for (Map.Entry<String, String> entry : dropDownMap.entrySet())
            {
                alertDropDownHtml.append("<tr class=\"filterList bodytext\">");
                alertDropDownHtml.append("<td class=\"alertDropTd\" style=\"cursor:pointer;\"" + entry.getValue() + ">" + entry.getKey()+ "</td></tr>");
            }
            alertDropDownHtml.append("</table></div></div>");
                return alertDropDownHtml.toString();
                }
                catch(Exception ex)
                {
                    logger.log(Level.WARNING, "Exception in getAlertDropDownUtil - " , ex);
            }
        }
        return "";
    }
    
    /**
     * Renders the domains as links: the first after "&nbsp;", the second and third after
     * ",&nbsp;", and every domain from the fourth on in the drop-down. With five domains A to E,
     * A, B and C are inline and D and E are listed in the drop-down. An empty list gives an empty
     * string.
     */
    private String getModifyDomainListMessageBoxString(String fromMessageBox , List domains , boolean  hasWriteAccess) throws Exception
    {
        String messageBoxString = "";
        try
        {
            logger.log(Level.INFO,fromMessageBox+"  DOMAIND ==> "+  domains.size());
            if(domains.size() > 0) {
                // Number of domains shown inline before the rest move to the drop-down.
                int threshHold = 3;
                // A TreeMap sorts drop-down entries by encoded domain name, and two domains with
                // the same encoded name keep only the later one's attributes.
                Map dropDownMap = new TreeMap();
            for (int index = 0; index < domains.size(); index++) {
                    Properties props = (Properties) domains.get(index);
                    Long resourceID = (Long) props.get("RESOURCE_ID");
                    String domainName = (String) props.get("DOMAIN_NETBIOS_NAME");
                    String uiAttributes = "";
                    // Without write access the links carry no id or click handler; with it, prefix
                    // "osd_no_cred_" and resource 42 give the id "osd_no_cred_42" and a
                    // showModifyDomain call with the same pair.
                    if(hasWriteAccess)
                         uiAttributes = " id='"+fromMessageBox+resourceID+"' onclick=\"javascript:showModifyDomain('"+resourceID + "' , '"+fromMessageBox+"')\" ";
                    if (index == 0) {
                        messageBoxString = messageBoxString + "&nbsp;<a " + uiAttributes + ">" + DMIAMEncoder.encodeHTML(domainName) + "</a>";
                    }
                    else if (index >= threshHold) {
                        // Keys are rendered into the drop-down HTML as is
                        dropDownMap.put(DMIAMEncoder.encodeHTML(domainName), uiAttributes);
                    }
                    else
                        messageBoxString = messageBoxString + ",&nbsp;<a " + uiAttributes + ">" + DMIAMEncoder.encodeHTML(domainName) + "</a>";
                }
                logger.log(Level.INFO,messageBoxString);
            // The drop-down is appended after the inline links, and is empty when there are three
            // domains or fewer.
            messageBoxString = messageBoxString + getAlertDropDownUtil(dropDownMap);
            }
        }
        catch(Exception ex)
        {
            logger.log(Level.WARNING,"Exception getModifyDomainMessageBoxString() : " , ex);

        }
        return messageBoxString;
    }
    
    /**
     * Returns link HTML for managed domains that have no credential, or an empty string when there
     * are none or lookup fails.
     */
    public String getCredentialNotSpecified(boolean hasWriteAccess)
    {
        String credentialMsg = "";
        try
        {
            List domains = new OSDCredentialManager().getManagedDomainNamesWithoutCredential();
            credentialMsg = getModifyDomainListMessageBoxString("osd_no_cred_" , domains ,hasWriteAccess); 
        }
        catch(Exception ex)
        {
            logger.log(Level.WARNING , "Exception getCredentialNotSpecifiedRead() : " , ex );   
        }
        return credentialMsg;
    }
    
    /**
     * Same as the method above but for domains whose password changed, with link ids prefixed
     * "osd_pwd_change_".
     */
    public String getPasswordChangedDomain(boolean hasWriteAccess)
    {
        String credentialMessage  =  "";
        try
        {
            List domainList =  new OSDCredentialManager().getPasswordChangedDomain();
            credentialMessage = getModifyDomainListMessageBoxString("osd_pwd_change_" , domainList , hasWriteAccess);
        }
        catch(Exception ex)
        {
            logger.log(Level.WARNING , "Exception in getPasswordChangedDomain() : " ,ex );    
        }
        return credentialMessage;
    }
    
    /**
     * Shows the password-changed message when SoMADUtil reports at least one such domain for the
     * customer, hides it otherwise, then puts its properties under a separate request key. The
     * visibility is set before the properties are fetched.
     */
    public void showCredentialsChangedMsgBox(HttpServletRequest request , Long customerId)
    {
        try
        {
            List domainPwdChanged = SoMADUtil.getInstance().getPasswordChangedManagedDomainNames(customerId); 
            MessageProvider messageProvider = MessageProvider.getInstance();
            if(domainPwdChanged.size()>0) {
                messageProvider.unhideMessage("OSD_DOMAIN_PASSWORD_CHANGED", customerId);
            }
            else{
                messageProvider.hideMessage("OSD_DOMAIN_PASSWORD_CHANGED", customerId);
            }
            Properties msgProperty = messageProvider.getPropertiesList("OSD_DOMAIN_PASSWORD_CHANGED",null,customerId,request);
            request.setAttribute("OSD_DOMAIN_PASSWORD_CHANGED_READ",msgProperty);
        }
        catch(Exception ex)
        {
            logger.log(Level.WARNING , "Exception showCredentialsChangedMsgBox() : " , ex);
        }
    }
    
    /**
     * Same pattern as the method above, keyed on managed domains without a credential as reported
     * by OSDCredentialManager.
     */
    public void showDomainsWithoutCredentialMsgBox(HttpServletRequest request , Long customerId)
    {
        try
        {
            List domainWithOutCredential = new OSDCredentialManager().getManagedDomainNamesWithoutCredential();
            MessageProvider messageProvider = MessageProvider.getInstance();
            if(domainWithOutCredential.size()>0) {
                messageProvider.unhideMessage("OSD_NO_DOMAIN_CREDENTIAL_SPECIFIED", customerId);
            }
            else{
                messageProvider.hideMessage("OSD_NO_DOMAIN_CREDENTIAL_SPECIFIED", customerId);
            }
            Properties msgProperty = messageProvider.getPropertiesList("OSD_NO_DOMAIN_CREDENTIAL_SPECIFIED",null,customerId,request);
            request.setAttribute("OSD_NO_DOMAIN_CREDENTIAL_SPECIFIED",msgProperty);
        }
        catch(Exception ex)
        {
            logger.log(Level.WARNING , "Exception showDomainsWithoutCredentialMsgBox() : " , ex);   
        }
    }
    
    /**
     * Puts the OSD managed domains of the customer on the request; on failure the attribute is
     * left unset.
     */
    public void setAddToSoMDomainDetails(HttpServletRequest request, Long customerId)
    {
        try
        {
            List addToSoMDomains = new OSDCredentialManager().getOSDManagedDomains(customerId);
            request.setAttribute("addToSomDomain",addToSoMDomains);
        }
        catch(Exception ex)
        {
            logger.log(Level.WARNING,"Exception setAddToSoMDomainDetails() : " , ex );
        }
    }
    
    /**
     * Returns the policy id of a remote office and, when its office data exists, one JSON entry
     * per share repository with name, path, credential id, storage type and the result of
     * isReplicatedImageAvailableInRepo under DEL. Without office data only the policy is read from
     * the policy data object. Exceptions return whatever was filled so far.
     */
    public JSONObject getOSDRODetailsForModify(Long remoteOfficeID)
    {
       JSONObject remoteOfficeDetails = new JSONObject();
       try{
        DataObject remoteOfficeDO = OSDRemoteOfficeUtil.getInstance().getRODO(remoteOfficeID);
        if(!remoteOfficeDO.isEmpty())
        {
            Row row = remoteOfficeDO.getRow("OSDPolicyToBranchOfficeRel");
            remoteOfficeDetails.put("POLICY",row.get("POLICY_ID"));
            JSONArray imageRepositories = new JSONArray();
            Iterator<Row> rowItr = remoteOfficeDO.getRows("ShareRepository");
            while(rowItr.hasNext())
            {
                row = rowItr.next();
                // The repository name is required; a null name makes toString throw and stops the
                // loop.
                String shareRepo =  row.get("SHARE_REPOSITORY_NAME").toString();
                boolean enableDeleteForShareRepo = OSDRemoteOfficeUtil.getInstance().isReplicatedImageAvailableInRepo(shareRepo);
                JSONObject imageRepository = new JSONObject();
                imageRepository.put("REPO",shareRepo);
                imageRepository.put("PATH",row.get("STORAGE_LOCATION"));
                imageRepository.put("CRED",row.get("SHARE_CREDENTIAL_ID"));
                imageRepository.put("TYPE",row.get("STORAGE_TYPE"));
                imageRepository.put("DEL",enableDeleteForShareRepo);
                imageRepositories.put(imageRepository);
            }
            remoteOfficeDetails.put("IMAGE_REPO",imageRepositories);         
        }
        else{
            remoteOfficeDO = OSDRemoteOfficeUtil.getInstance().getPolicyDO(remoteOfficeID);
           Row row = remoteOfficeDO.getRow("OSDPolicyToBranchOfficeRel");
            remoteOfficeDetails.put("POLICY",row.get("POLICY_ID"));
        }
    }catch(Exception ex)
    {
        logger.log(Level.WARNING , "Exception in populating osd remote office details for modify", ex);
    }
        return remoteOfficeDetails;
    }
    
    /**
     * Shows the restart message only when the OSD parameter IS_SERVER_RESTART_REQUIRED parses as
     * true; a missing or other value hides it. The properties go on the request in both cases.
     */
    public void showApacheServerRestartMsgBox(HttpServletRequest request)
    {
        try
        {
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            Object isServerRestartRequired = OSDUtil.getInstance().getOSDParameter("IS_SERVER_RESTART_REQUIRED");
            MessageProvider msgPro = MessageProvider.getInstance();
            if(isServerRestartRequired != null && Boolean.parseBoolean(isServerRestartRequired.toString()))
            {
                msgPro.unhideMessage("APACHE_SERVER_RESTART_REQUIRED_FOR_IMAGE_REPLICATION",customerId);
            }
            else
            {
                msgPro.hideMessage("APACHE_SERVER_RESTART_REQUIRED_FOR_IMAGE_REPLICATION",customerId);
            }
            Properties msgProperty = msgPro.getPropertiesList("APACHE_SERVER_RESTART_REQUIRED_FOR_IMAGE_REPLICATION",null,customerId,request);
            request.setAttribute("serverRestartForImageReplication", msgProperty); 
        }
        catch(Exception ex)
        {
            logger.log(Level.WARNING,"Exception in showing server restart required for image replication message...",ex);
        }
    }
    
    /**
     * The edition message is first shown or hidden from the license JSON; an empty JSON hides it,
     * and a JSON without STATUS throws and is caught. The second check can then show it again, so
     * the product check wins over the license result.
     */
    public void showOSDRemoteOfficeNotAvailMsg(HttpServletRequest request)
    {
        try
        {
            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            MessageProvider msgPro = MessageProvider.getInstance();
            JSONObject isDSAvailJSON = OSDRemoteOfficeUtil.getInstance().licenseAvailabilityForDS();
            // Trimmed and lower-cased once; the comparison below ignores case as well.
            String productType = LicenseProvider.getInstance().getProductType().trim().toLowerCase();
            if(isDSAvailJSON.length() > 0 && !isDSAvailJSON.getBoolean("STATUS"))
            {
                msgPro.unhideMessage("OSD_RO_NOT_AVAIL_EDITION",customerId);
            }
            else
            {
                msgPro.hideMessage("OSD_RO_NOT_AVAIL_EDITION",customerId);
            }
            if(CustomerInfoUtil.isOSDProduct() && !productType.equalsIgnoreCase("EnterPrise"))
            {
                msgPro.unhideMessage("OSD_RO_NOT_AVAIL_EDITION",customerId);
            }
            Properties msgProperty = msgPro.getPropertiesList("OSD_RO_NOT_AVAIL_EDITION",null,customerId,request);
            request.setAttribute("osdRoNotAvail", msgProperty); 
        }
        catch(Exception ex)
        {
            logger.log(Level.WARNING,"Exception in showing remote office not available message", ex);
        }
    }
    
    /**
     * Stores both selections in the session, not the request, so they persist across later pages;
     * getSession creates a session if none exists.
     */
    public void setNavigation(String leftNavigation , String tabNavigation , HttpServletRequest request)
    {
        try
        {
            request.getSession().setAttribute("selectedTab", tabNavigation);
            request.getSession().setAttribute("selectedTreeElem", leftNavigation);
        }
        catch(Exception ex)
        {
            logger.log(Level.WARNING,"Exception in setting current navigation", ex);
        }
    }
    
    /**
     * Shows the demo message only when the license type equals "T", ignoring case, and hides it
     * otherwise; the properties go on the request either way.
     */
    public void setRequestOSDDemoMsg(HttpServletRequest request, Long customerId) {
        try {
            String licenseType = LicenseProvider.getInstance().getLicenseType();
            MessageProvider messageProvider = MessageProvider.getInstance();
            if (licenseType.equalsIgnoreCase("T")) {
                messageProvider.unhideMessage("OSD_REQUEST_DEMO");
            }
            else {
                messageProvider.hideMessage("OSD_REQUEST_DEMO");
            }
            Properties msgProperty = messageProvider.getPropertiesList("OSD_REQUEST_DEMO", null, customerId, request);
            request.setAttribute("requestDemoMsgProps", msgProperty);
        }
        catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in setting request OSD");
        }
    }
    
    /**
     * Runs only for the OSD product, setting AV, SSL, maintenance-window, license-expiry and demo
     * messages in turn. The AV exclude message is only hidden here, never unhidden. A failure at
     * any step skips all later steps.
     */
    public void setOSDHomePageMessages(HttpServletRequest request, Long loginId, Long customerId) {
        try {
            if (CustomerInfoUtil.isOSDProduct()) {
                MessageProvider messageProvider = MessageProvider.getInstance();
                if (com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider.getAvTestEligibilityAPI().isEligibleForAvTest()) {
                    messageProvider.hideMessage("AV_EXCLUDE_MSG");
                }
                // AVbannerDisplay must be a number; 0 hides the AV test banner and any other
                // number shows it, while a missing or non-numeric value throws and ends the method
                // early.
                final int currentBannerStatus = Integer.parseInt(SyMUtil.getSyMParameter("AVbannerDisplay"));
                if (currentBannerStatus == 0) {
                    messageProvider.hideMessage("AV_DETECTION_TEST");
                }
                else {
                    messageProvider.unhideMessage("AV_DETECTION_TEST");
                }
                request.setAttribute("AVDetectionTestMsgProps", messageProvider.getPropertiesList("OSDP_AV", null, customerId, request));
                final Properties natProps = NATHandler.getNATConfigurationProperties();
                // Stays null when no NAT settings exist, and the certificate check is then called
                // with null.
                String givenNATAddress = null;
                if (!natProps.isEmpty()) {
                    givenNATAddress = (String)natProps.get("NAT_ADDRESS");
                }
                final SSLCertificateUtil sslCertificateUtil = SSLCertificateUtil.getInstance();
                // The check runs before the SSL properties are fetched, so they are read after the
                // verification.
                sslCertificateUtil.verifyCertificate(givenNATAddress);
                request.setAttribute("SSLExpiredMsgProps", messageProvider.getPropertiesList("OSDP_SSL", null, customerId, request));
                request.setAttribute("SSLExpiryMsgProps", messageProvider.getPropertiesList("OSDP_SSL", null, customerId, request));
                request.setAttribute("CertChainNotVerifyMsgProps", messageProvider.getPropertiesList("CERT_CHAIN_NOT_VERIFIED", null, customerId, request));
                // The maintenance-window prompt is shown only until a schedule named
                // "MaintenanceWorkSchedule" exists.
                if (!ApiFactoryProvider.getSchedulerAPI().isScheduleCreated("MaintenanceWorkSchedule")) {
                    MessageProvider.getInstance().unhideMessage("CONFIGURE_MAINTENANCE_WINDOW");
                }
                else {
                    MessageProvider.getInstance().hideMessage("CONFIGURE_MAINTENANCE_WINDOW");
                }
                request.setAttribute("MaintanceWindowMsgProps", messageProvider.getPropertiesList("CONFIGURE_MAINTENANCE_WINDOW", null, customerId, request));
                request.setAttribute("LicenseExpiredMsgProps", messageProvider.getPropertiesList("OSDP_PRODUCT_EXPIRED", null, customerId, request));
                request.setAttribute("LicenseExpriyMsgProps", messageProvider.getPropertiesList("OSDP_PRODUCT_EXPIRE", null, customerId, request));
                this.setRequestOSDDemoMsg(request, customerId);
            }
        }
        catch (Exception e) {
            this.logger.log(Level.WARNING, "Exception in setting HomePageMsgBox...", e);
        }
    }
    
    /**
     * Sets the dashboard messages in a fixed order; an exception in one step skips all steps after
     * it.
     */
    public void setOSDDashboardMessages(HttpServletRequest request, Long loginId, Long customerId) {
        try {
            OSDUtil.getInstance().enableDisableNoImageCreatedMsg(request, customerId);
            OSDUtil.getInstance().trialLicenseMsg(request, customerId);
            OSDUtil.getInstance().licenseCheck(request, customerId);
            getInstance().showApacheServerRestartMsgBox(request);
            getInstance().showDomainsWithoutCredentialMsgBox(request, customerId);
            OSDUtil.getInstance().enableDisableWebSocketPortBlockedMsg(request, customerId);
            // The TFTP messages are checked only when a published PXE media id exists.
            if (OSDPEMediaUtil.getInstance().getPublishedPxeMediaId() != null) {
                OSDUtil.getInstance().enableDisableTFTPBlockedMsg(request, customerId);
                OSDUtil.getInstance().enableDisableTFTPUSEMsg(request, customerId);
            }
        }
        catch (Exception e) {
            this.logger.log(Level.WARNING, "Exception in setting mesage boxes in OSD Dashboard...", e);
        }
    }
    

}
