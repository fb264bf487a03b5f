/*
 * Serves the web pages and AJAX calls for WinPE boot media: listing, creating, modifying, viewing,
 * copying, deleting and downloading USB, ISO and PXE media, hosting PXE media locally or for
 * remote offices, and downloading the PE tool installer. execute reads the actionToCall parameter
 * and sends each request to one handler, after a common setup and a role check that splits read
 * actions from write actions. Page handlers fill request attributes and return a forward, with
 * "dcOSD" prepended to the view name when the product is not OSD. The other handlers write JSON or
 * plain text to the response and return null. Handlers share state only through persistence tables
 * and OSD parameters, such as MEDIA_CURRENT_STATUS, which the create, modify and copy paths set to
 * a non-zero value while they work and set back to 0 when they finish.
 */
package com.me.osd.webclient.action.media;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadStatus;
import com.me.devicemanagement.framework.server.downloadmgr.SSLValidationType;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.security.DMCookieUtil;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.osd.server.admin.OSDDriverLibrary;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.DCOSDUtil;
import com.me.osd.server.util.JSONCreator;
import com.me.osd.server.util.OSDMETrackUtil;
import com.me.osd.server.util.OSDPEMediaUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.server.util.OSDWebClientUtil;
import com.me.osd.winaccess.OSDWinAccessProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This is the default action for the PEmedia (PEcreator) plugin. It takes care of
 * any request that comes under the Media UI, like adding, listing, deleting etc.
 */
public class OSDMediaPluginAction extends Action
{

    /**
     * Values of the actionToCall parameter that execute dispatches on. They are compared with
     * equalsIgnoreCase, so "listmedias" and "ListMedias" reach the same handler. LIST_MEDIAS and
     * SHOW_ADD_MEDIA are also used as forward names.
     */
    public static final String LIST_MEDIAS = "ListMedias"; // No I18N
    public static final String ADD_MEDIA = "AddMedia"; // No I18N
    public static final String SHOW_ADD_MEDIA = "showAddMedia"; //No I18N
    /**
     * Name of the request parameter that carries USB, ISO or PXE. The switch statements in this
     * class compare it case-sensitively, so a lowercase value falls through to their default
     * branch, unlike the equalsIgnoreCase checks in execute.
     */
    public static final String MEDIA_TYPE = "mediaType"; //No I18N
    public static final String USB = "USB"; // No I18N
    public static final String ISO = "ISO"; // No I18N
    public static final String PXE = "PXE"; // No I18N
    public static final String MESSAGE = "Message"; // No I18N
    public static final String MODIFY_MEDIA = "ModifyMedia"; // No I18N
    public static final String SHOW_MODIFY_MEDIA = "showModifyMedia"; // No I18N
    public static final String DELETE_MEDIA = "DeleteMedia"; // No I18N
    public static final String HOST_PXE = "hostPXE";//No I18N
    public static final String HOST_RO_PXE = "hostRoPXE";//No I18N
    public static final String LIST_DRIVERS = "listDrivers"; // No I18N
    public static final String DRIVER_LIST = "DriverList"; // No I18N
    /**
     * Key in the JSON returned by the native modify call. When its value is not JSON null, it
     * holds an object whose DriverList array lists the drivers that could not be added.
     */
    public static final String MEDIA_CREATION_JSON_KEY = "PECreator"; // No I18N
    public static final String DOWNLOAD_MEDIA = "downloadMedia";//No I18N
    public static final String CHECK_PE_PATH = "checkPEPath";//No I18N
    public static final String OSD_USB_MEDIA_DOWNLOAD="OSD_USB_MEDIA_DOWNLOAD";//No I18N
    public static final String SHOW_TOOL_DOWNLOAD = "showToolDownload";//No I18N
    public static final String START_TOOL_DOWNLOAD = "startToolDownload";//No I18N
    public static final String STOP_TOOL_DOWNLOAD = "stopToolDownload";//No I18N
    public static final String DOWNLOAD = "download"; //No I18N
    /**
     * Request parameter for the remote office. hostPXEMedia, modifyMedia and
     * hostPXEForRemoteOffice parse it as a Long, with -1 as the no-remote-office value in
     * hostPXEMedia and createMedia. createPeMediaZipForDownload treats it as a remote office name.
     */
    public static final String RO = "RO"; //No I18N
    /**
     * Request parameter that createPeMediaZipForDownload parses as an int; -1 selects the local
     * office id OSDConstants.LONG_ONE instead of a lookup by name.
     */
    public static final String TYPE = "type"; //No I18N
    /**
     * Shared logger for every handler. Most handlers log failures here and then either rethrow or
     * write an error text, as noted per method.
     */
    private Logger osdLogger = Logger.getLogger("OSDLogger"); //No I18N

    /**
     * Runs for every request. A missing actionToCall makes trim throw a NullPointerException,
     * which the catch at the end logs and rethrows. The checkDriverLocation action is answered
     * before any role check. Read-role actions are tried next. Actions that match none of them
     * fall through to the LIST_MEDIAS test and then to the write-role branch.
     */
    @Override
    @SuppressWarnings("unchecked")
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception
            {
        try {
            request.setAttribute("trackingcode", ProductUrlLoader.getInstance().getValue("trackingcode")); //trackcode info added
            String actionToCall = request.getParameter("actionToCall").trim();
            // Kept for the whole request, because the page handlers use it to pick the view name
            // and the selectedTab attribute.
            boolean isOSDProduct = CustomerInfoUtil.isOSDProduct();
            Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            // Runs before dispatch for every action, so even JSON calls pay for this attribute
            // setup and the share check below.
            OSDUtil.getInstance().enableDisableAddRepositoryMsg(request, customerID);
            // When a driver share is configured, mediaCreatedCheck prepares its attributes;
            // otherwise hideMainBox is set to false so the page shows its main box.
            boolean driverShareConfigured = OSDDriverLibrary.getInstance().isShareConfigured();
            if(driverShareConfigured){
                OSDUtil.getInstance().mediaCreatedCheck(request, customerID);
            }
            if(!driverShareConfigured){
                request.setAttribute("hideMainBox", false);
            }
            // Checks whether the INF files of the selected drivers can be reached on their shares.
            // It writes {"Error":[ids]} listing each driver id whose path failed validation, and
            // the array is empty when all pass or no rows match.
            if (actionToCall != null && actionToCall.equalsIgnoreCase("checkDriverLocation")) {
                JSONObject jsonObject = new JSONObject();
                JSONArray errorINF = new JSONArray();
                String selectedDrivers = request.getParameter("selectedDrivers");
                // Splits on commas and strips the whitespace around them: "12, 15 ,20" becomes
                // ["12","15","20"]. A missing selectedDrivers parameter throws a
                // NullPointerException here.
                List<String> items = Arrays.asList(selectedDrivers.split("\\s*,\\s*"));
                // Joins each driver to its hardware-to-OS mapping, then the mapping to its share
                // (LIBRARY_ID to SHARE_REPOSITORY_ID) and to its library path row (DRIVER_PATH to
                // DRIVER_LIBRARY_PATH_ID). All joins are inner, so a driver lacking any of these
                // rows is left out and never reported as failing.
                SelectQuery infQuery = new SelectQueryImpl(Table.getTable("DriverLibraryDetails"));
                infQuery.addJoin(new Join("DriverLibraryDetails", "HardwareTargetOSMapping", new String[] {"DRIVER_DETAILS_ID"}, new String[] {"DRIVER_DETAILS_ID"}, Join.INNER_JOIN));
                infQuery.addJoin(new Join("HardwareTargetOSMapping", "ShareRepository", new String[] {"LIBRARY_ID"}, new String[] {"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
                infQuery.addJoin(new Join("HardwareTargetOSMapping", "DriverLibraryPath", new String[] {"DRIVER_PATH"}, new String[] {"DRIVER_LIBRARY_PATH_ID"}, Join.INNER_JOIN));
                infQuery.addSelectColumn(Column.getColumn("DriverLibraryDetails", "DRIVER_DETAILS_ID"));
                infQuery.addSelectColumn(Column.getColumn("HardwareTargetOSMapping", "HW_TARGET_OS_MAPPING_ID"));
                // The maximum is grouped by every other selected column, including
                // HW_TARGET_OS_MAPPING_ID, so each mapping row stays a separate group rather than
                // being merged to the latest one.
                infQuery.addSelectColumn(Column.getColumn("HardwareTargetOSMapping", "DRIVER_CREATED_TIME").maximum());
                infQuery.addSelectColumn(Column.getColumn("DriverLibraryPath", "DRIVER_LIBRARY_PATH"));
                infQuery.addSelectColumn(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"));
                infQuery.addSelectColumn(Column.getColumn("ShareRepository", "STORAGE_LOCATION"));
                infQuery.addSelectColumn(Column.getColumn("ShareRepository", "SHARE_CREDENTIAL_ID"));
                infQuery.addSelectColumn(Column.getColumn("DriverLibraryDetails", "DRIVER_INF_FILE_NAME"));
                infQuery.addSelectColumn(Column.getColumn("HardwareTargetOSMapping", "DRIVER_PATH"));
                infQuery.addSelectColumn(Column.getColumn("HardwareTargetOSMapping", "LIBRARY_ID"));
                infQuery.addSelectColumn(Column.getColumn("HardwareTargetOSMapping", "DRIVER_DETAILS_ID"));
                infQuery.addSelectColumn(Column.getColumn("DriverLibraryPath", "DRIVER_LIBRARY_PATH_ID"));
                // The ids are matched as the strings from the request, through an IN criteria over
                // the whole list.
                infQuery.setCriteria(new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_DETAILS_ID"), items.toArray(), QueryConstants.IN));
                infQuery.setDistinct(true);
                List groupList = new ArrayList();
                groupList.add(new Column("DriverLibraryPath","DRIVER_LIBRARY_PATH"));
                groupList.add(new Column("ShareRepository","SHARE_REPOSITORY_ID"));
                groupList.add(new Column("ShareRepository","STORAGE_LOCATION"));
                groupList.add(new Column("DriverLibraryDetails","DRIVER_INF_FILE_NAME"));
                groupList.add(new Column("DriverLibraryDetails","DRIVER_DETAILS_ID"));
                groupList.add(new Column("HardwareTargetOSMapping","HW_TARGET_OS_MAPPING_ID"));
                groupList.add(new Column("HardwareTargetOSMapping","LIBRARY_ID"));
                groupList.add(new Column("HardwareTargetOSMapping","DRIVER_PATH"));
                groupList.add(new Column("HardwareTargetOSMapping","DRIVER_DETAILS_ID"));
                groupList.add(new Column("DriverLibraryPath","DRIVER_LIBRARY_PATH_ID"));
                groupList.add(new Column("ShareRepository","SHARE_CREDENTIAL_ID"));
                GroupByClause groupByClause = new GroupByClause(groupList);
                infQuery.setGroupByClause(groupByClause);
                DataObject infDetailsDO = OSDUtil.getInstance().getPersistence().get(infQuery);
                if(!infDetailsDO.isEmpty()){
                    // The DataObject keeps rows per table, so for each driver row the related
                    // mapping, share and path rows are looked up again by id inside the fetched
                    // data. Only the single mapping row returned by getRow is validated for each
                    // driver.
                    Iterator<Row> infDetailsRows = infDetailsDO.getRows("DriverLibraryDetails");
                    while (infDetailsRows.hasNext()) {
                        Row infRow = infDetailsRows.next();
                        Long infID = Long.valueOf(infRow.get("DRIVER_DETAILS_ID").toString());
                        Criteria infCriteria = new Criteria(Column.getColumn("HardwareTargetOSMapping", "DRIVER_DETAILS_ID"), infID, QueryConstants.EQUAL);
                        Row hwTargetMappingRow = infDetailsDO.getRow("HardwareTargetOSMapping", infCriteria);
                        Long shareID = Long.valueOf(hwTargetMappingRow.get("LIBRARY_ID").toString());
                        Long pathID = Long.valueOf(hwTargetMappingRow.get("DRIVER_PATH").toString());
                        // The share row is fetched twice with the same criteria, once for the
                        // storage location and once for the credential id that validateShare
                        // needs.
                        String shareLocation = infDetailsDO.getRow("ShareRepository", new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), shareID, QueryConstants.EQUAL)).get("STORAGE_LOCATION").toString();
                        Long credentialID = Long.parseLong(infDetailsDO.getRow("ShareRepository", new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), shareID, QueryConstants.EQUAL)).get("SHARE_CREDENTIAL_ID").toString());
                        String pathLocation = infDetailsDO.getRow("DriverLibraryPath", new Criteria(Column.getColumn("DriverLibraryPath", "DRIVER_LIBRARY_PATH_ID"), pathID, QueryConstants.EQUAL)).get("DRIVER_LIBRARY_PATH").toString();
                        String infFileName = infRow.get("DRIVER_INF_FILE_NAME").toString();
                        // Joins the share and the library path with exactly one separator between
                        // them. On Windows, "\\srv\drv\" plus "\x86\net" drops one backslash and
                        // gives "\\srv\drv\x86\net". "\\srv\drv" plus "x86\net" inserts one. When
                        // only one side has a separator, the two are simply concatenated.
                        if(shareLocation.endsWith(File.separator) || pathLocation.startsWith(File.separator)){
                            if (shareLocation.endsWith(File.separator) && pathLocation.startsWith(File.separator)) {
                                shareLocation +=  pathLocation.substring(File.separator.length());
                            }
                            else{
                                shareLocation += pathLocation;
                            }
                        }
                        else{
                            shareLocation += File.separator+pathLocation;
                        }
                        // Appends the INF file name after a separator, so "\\srv\drv\x86\net" with
                        // "nic.inf" becomes "\\srv\drv\x86\net\nic.inf".
                        if(!shareLocation.endsWith(File.separator)){
                            shareLocation = shareLocation + File.separator + infFileName;
                        }
                        else{
                            shareLocation += infFileName;
                        }
                        // validateShare returns a string, and any value other than "true" (in any
                        // case) adds this driver id to the error array.
                        String validINF = OSDShareRepository.getInstance().validateShare(shareLocation, credentialID, true, false);
                        if(!validINF.equalsIgnoreCase("true")){
                            errorINF.put(infID);
                        }
                    }
                }
                jsonObject.put("Error",errorINF);
                response.getWriter().write(jsonObject.toString());
                return null;
            }
            // The read branch accepts either the OSD_Deployment_Read or the OSD_Imaging_Read role.
            // An action name not listed in it leaves the branch without returning and is tested
            // again below.
            if (DMUserHandler.isUserInRole(loginID, "OSD_Deployment_Read") || DMUserHandler.isUserInRole(loginID, "OSD_Imaging_Read")) {
                if (actionToCall.equalsIgnoreCase("howItWorks"))
                {
                    osdLogger.log(Level.INFO, "Inside HowItWorks...");
                    OSDWebClientUtil.getInstance().setPEMediaGettingStartedDetails(request);
                    String findForward = "PEMediaDetailshowItWorks";
                    return mapping.findForward(findForward);
                }
                else if (actionToCall.equalsIgnoreCase("updateGettingStarted"))
                {
                    // Stores whether the getting-started panel of a module was shown or closed,
                    // and writes an empty body. A missing IsUserClose parameter becomes false
                    // through Boolean.valueOf.
                    PrintWriter out = response.getWriter();
                    String module = request.getParameter("mod");
                    String isUserClose = request.getParameter("IsUserClose");
                    String gettingStartedDisplayed = request.getParameter("Gettingstarted");
                    OSDWebClientUtil.getInstance().setModuleGettingStartedStatus(module, gettingStartedDisplayed, Boolean.valueOf(isUserClose));
                    out.print("");
                    return null;
                }
                else if (actionToCall.equalsIgnoreCase("showMediaDetails")) {
                    return showMediaDetails(request, mapping, isOSDProduct);
                }
                else if (actionToCall.equalsIgnoreCase("driversInfDetails")) {

                    // Splits on bare commas without trimming, unlike checkDriverLocation, so " 15"
                    // keeps its space when passed to getINFDetails. getINFDetails fills the JSON
                    // array that is then printed.
                    ArrayList<String> infIds = new ArrayList<String>(Arrays.asList(request.getParameter("drivers").split(",")));
                    JSONArray infDetails = new JSONArray();
                    OSDPEMediaUtil.getInstance().getINFDetails(infIds,infDetails);
                    response.getWriter().print(infDetails);
                    return null;
                }
                else if(actionToCall.equalsIgnoreCase("mediaRoDetails")){
                   // A missing or non-numeric PE_MEDIA_ID throws NumberFormatException, which the
                   // outer catch logs and rethrows.
                   Long peMediaId = Long.valueOf(request.getParameter("PE_MEDIA_ID"));
                   response.setContentType("application/json");
                   response.getWriter().print(OSDRemoteOfficeUtil.getInstance().getRoPeMediaStatus(peMediaId));
                   return null;
                }
                else if(actionToCall.equalsIgnoreCase("hostedStatus")){
                    return hostedStatus(request, response);
                }
            }
            // Listing needs a read role as well. Before it forwards, the USB download message is
            // unhidden and its properties are loaded, and checkForUpdatedMedias and the
            // getting-started details run on the request.
            if (actionToCall != null && actionToCall.equalsIgnoreCase(LIST_MEDIAS) && (DMUserHandler.isUserInRole(loginID, "OSD_Deployment_Read") || DMUserHandler.isUserInRole(loginID, "OSD_Imaging_Read")))
            {
                MessageProvider msgProperties = MessageProvider.getInstance();
                msgProperties.unhideMessage("USB_MEDIA_DOWNLOAD", customerID);
                Properties msgProperty = msgProperties.getPropertiesList(OSD_USB_MEDIA_DOWNLOAD,null,customerID,request);
                request.setAttribute("usbMediaDownloadProps", msgProperty);
                String trackingCode = ProductUrlLoader.getInstance().getValue("trackingcode");
                request.setAttribute("trackingCode",trackingCode);
                OSDPEMediaUtil.getInstance().checkForUpdatedMedias(request);
                OSDWebClientUtil webclient = OSDWebClientUtil.getInstance();
                webclient.setPEMediaGettingStartedDetails(request);
                webclient.showFeatureRequestMsgBox(request, CustomerInfoUtil.getInstance().getCustomerId());
                return listMedias(request,mapping);
            }
            else if (actionToCall != null && DMUserHandler.isUserInRole(loginID, "OSD_Deployment_Write") || DMUserHandler.isUserInRole(loginID, "OSD_Imaging_Write"))
            {
                if (actionToCall.equalsIgnoreCase(SHOW_ADD_MEDIA))
                {
                    // The page click is counted before the form is built, even if building the
                    // form later fails.
                    OSDUtil.getInstance().addOrUpdatePageClickCount("OS_DEPLOYMENT", "CREATE_MEDIA");
                    return showCreateMediaForm(request,mapping, isOSDProduct);
                }
                else if (actionToCall.equalsIgnoreCase(SHOW_TOOL_DOWNLOAD))
                {
                    return showToolDownload(request,mapping);
                }
                else if (actionToCall.equalsIgnoreCase(SHOW_MODIFY_MEDIA))
                {
                    OSDUtil.getInstance().addOrUpdatePageClickCount("OS_DEPLOYMENT", "MODIFY_MEDIA");
                    return  showModifyMediaForm(request,mapping,isOSDProduct);
                }
                else if(actionToCall.equalsIgnoreCase(CHECK_PE_PATH)){
                    return checkPEPath(request,response);
                }
                else if (actionToCall.equalsIgnoreCase(ADD_MEDIA))
                {
                    return createMedia(request,response,mapping);
                }
                else if (actionToCall.equalsIgnoreCase(MODIFY_MEDIA))
                {
                    return modifyMedia(request,response,mapping);
                }
                else if (actionToCall.equalsIgnoreCase(DELETE_MEDIA)) {
                    return deleteMedia(request, response,mapping);
                }
                else if (actionToCall.equalsIgnoreCase(HOST_PXE))
                {
                   // peMediaID is parsed here, so a missing value throws before hostPXEMedia runs
                   // and is handled by the outer catch.
                   return hostPXEMedia(request,response,Long.parseLong(request.getParameter("peMediaID")));
                }
                else if(actionToCall.equalsIgnoreCase(HOST_RO_PXE)){
                    return hostPXEForRemoteOffice(request,response);
                }
                else if(actionToCall.equalsIgnoreCase("CopyMedia"))
                {
                    return copyMedia(request,response, mapping);
                }
                else if(actionToCall.equalsIgnoreCase("startPECopy"))
                {
                    return intiatePEMediaCopy(request,response);
                }
                else if(actionToCall.equalsIgnoreCase(LIST_DRIVERS))
                {
                    return getExternalDriversList(request,response,mapping);
                }
                else if (actionToCall.equalsIgnoreCase(DOWNLOAD_MEDIA))
                {
                    // A downloadMedia request that carries an "action" parameter is a status poll
                    // answered with JSON, not a file. Otherwise mediaType selects an ISO stream or
                    // a USB zip, and PXE or any other value forwards to osdError.
                    if(OSDUtil.getInstance().requestContains(request.getParameterNames(), "action")){   //No I18N
                        return getPeMediaDownloadStatus(request,response);
                    }
                    String mediaType = request.getParameter(MEDIA_TYPE);
                    // A null mediaType throws a NullPointerException here, which the outer catch
                    // logs and rethrows.
                    if(mediaType.equalsIgnoreCase(ISO)) {
                        return downloadISOMedia(request, response);
                    }
                    else if(mediaType.equalsIgnoreCase(USB)) {
                        return downloadUSBMedia(request, response);
                    }
                    else{
                        return mapping.findForward("osdError");
                    }
                }
                else if(actionToCall.equalsIgnoreCase(DOWNLOAD))
                {
                    return createPeMediaZipForDownload(request,response);
                }
                else if (actionToCall.equalsIgnoreCase("winpedrivers")) {

                    // Same comma split as driversInfDetails, but this returns the details of the
                    // selected drivers as JSON for the write role.
                    ArrayList<String> infIds = new ArrayList<String>(Arrays.asList(request.getParameter("drivers").split(",")));
                    response.setContentType("application/json");
                    response.getWriter().print(OSDPEMediaUtil.getInstance().getSelectedDriversDetails(infIds));
                    return null;
                }
                else if(actionToCall.equalsIgnoreCase("checkMediaStatus")){
                    return checkMediaStatus(request,response);
                }
                else if(actionToCall.equalsIgnoreCase(START_TOOL_DOWNLOAD)){
                    return startToolDownload(request,response);
                }
                else if(actionToCall.equalsIgnoreCase(STOP_TOOL_DOWNLOAD)){
                    return stopToolDownload(request,response);
                }
                else if (actionToCall.equalsIgnoreCase("checkToolDownloadStatus")) {
                   return checkToolDownloadStatus(request,response);

                }else if(actionToCall.equalsIgnoreCase("UPDATE_PE_MEDIA"))
                {
                    // A non-zero value from getMediaInProgress puts the code in showAlert and
                    // skips the rebuild. A zero value lets recreatePeMedia run. Both paths forward
                    // to the media list view.
                    int mediastatus = OSDPEMediaUtil.getInstance().getMediaInProgress();
                    if(mediastatus != 0){
                        Hashtable moduleGettingStartedStatus = new Hashtable();
                        moduleGettingStartedStatus.put("GETTING_STARTED_USER_CLOSED", false);  //No I18N
                        moduleGettingStartedStatus.put("GETTING_STARTED_DISPLAYED", true);     //No I18N
                         request.setAttribute("showAlert", mediastatus);      //No I18N
                    }else{
                        recreatePeMedia(request);
                    }
                    request.setAttribute("module", "OSDDeployment");      //No I18N
                    // Page handlers set the same three attributes before forwarding, so the shared
                    // layout marks the right tab and tree item.
                    request.setAttribute("selectedTab", isOSDProduct ?"OSDDeployment":"OSDeployer");      //No I18N
                    request.setAttribute("selectedTreeElem","Media"); //No I18N
                    return (mapping.findForward(isOSDProduct ? LIST_MEDIAS: "dcOSD".concat(LIST_MEDIAS)));        //No I18N
                }

                else
                {
                    return mapping.findForward("osdError");
                }
            }
            else
            {
                // setFooter is set to "false" on the not-authorized page.
                request.setAttribute("setFooter", "false");
                return mapping.findForward("osdNotAuthorized");
            }
        } catch (Exception ex) {
            // Exceptions are logged and rethrown so the servlet container handles them. Handlers
            // that catch their own errors never reach this point.
            osdLogger.log(Level.WARNING, "Exception in OSDMEDIAPLUGIN : ", ex);
            throw ex;
        }
        }

    /**
     * Prints the integer from getMediaInProgress as the whole response body, for the page to poll.
     * If that call fails, the error is only logged and the body stays empty.
     */
    public ActionForward checkMediaStatus(HttpServletRequest request,HttpServletResponse response)
            throws Exception
            {
        try {
            response.getWriter().print(OSDPEMediaUtil.getInstance().getMediaInProgress());
        }
        catch (Exception ex) {
            osdLogger.log(Level.SEVERE,"Exception in checking PeMedia Modify");        //No I18N
        }
        return null;
            }

    /**
     * Returns a {@link ActionForward} object to the media list view
     * @param request - {@link HttpServletRequest} object
     * @param mapping - the {@link ActionMapping} associated with the action servlet
     * @return a {@link ActionForward} object to the media list view
     * @throws Exception
     */
    public ActionForward listMedias(HttpServletRequest request,ActionMapping mapping) throws Exception
    {

        // Builds the media list page. It loads the success-message properties, checks the license,
        // reports the state of the PE tool download, marks whether any media exist, and forwards
        // to the list view. Any exception is logged and rethrown.
        try {
            //for Showing the success messages
            Long messageViewTiming = OSDWebClientUtil.getInstance().getOneLineMessageBoxViewTiming();
            // The message box view timing and the current login id decide which media-created
            // counts go into SUCCESS_MESSAGE_PROPS.
            request.setAttribute("SUCCESS_MESSAGE_PROPS", OSDWebClientUtil.getInstance().getMediaCreatedCount(messageViewTiming, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID()));

            /**
             * This will validate the
             * customer's license
             */
            OSDUtil.getInstance().licenseCheck(request, CustomerInfoUtil.getInstance().getCustomerId());

            // check whether the back ground tool download in progress
            boolean isToolDownloadInProgress = OSDPEMediaUtil.getInstance().isToolDownloadInProgress();
            // toolDownload tells the page whether to show the tool download panel; the else branch
            // below can force it to true.
            request.setAttribute("toolDownload", isToolDownloadInProgress);    //No I18N
            if(isToolDownloadInProgress){
                 // PE_TOOL_STATUS values 2 and 3 are the ones this class treats as an active
                 // download. The same pair is used in showCreateMediaForm, showToolDownload and
                 // startToolDownload.
                 DataObject currentToolDownloadDO = OSDUtil.getInstance().getPersistence().get("PEToolInstallationDetails",
                                                                         new Criteria(Column.getColumn("PEToolInstallationDetails", "PE_TOOL_STATUS"), new int[]{2,3}, Criteria.IN));
                                                                         if(!currentToolDownloadDO.isEmpty()){
                                                                             // Only the first matching row is reported, so the
                                                                             // page shows one active download.
                                                                             request.setAttribute("DOWNLOAD_PERCENT", currentToolDownloadDO.getFirstValue("PEToolInstallationDetails","COMPLETED_PERCENT"));    //No I18N
                                                                             request.setAttribute("DOWNLOAD_STATUS", currentToolDownloadDO.getFirstValue("PEToolInstallationDetails","PE_TOOL_STATUS"));    //No I18N
                                                                             request.setAttribute("toolID", currentToolDownloadDO.getFirstValue("PEToolInstallationDetails","PE_TOOL_ID"));  //No I18N
                                                                             int toolVersion = Integer.parseInt(currentToolDownloadDO.getFirstValue("PEToolInstallationDetails","PE_TOOL_VERSION").toString());    //No I18N
                                                                             // The byte size defaults to the version 10 figure,
                                                                             // so any version other than 10, 5 or 4 is shown with
                                                                             // that size.
                                                                             long toolSize = 3273289168L;
                                                                             if(toolVersion == 10){
                                                                                 toolSize = 3273289168L;
                                                                             }else if(toolVersion == 5){
                                                                                 toolSize = 3193704940L;
                                                                             }else if(toolVersion == 4){
                                                                                 toolSize = 2742838552L;
                                                                             }
                                                                             // Bytes are divided by 1073741824 and rounded
                                                                             // half-up to two decimals. Version 10 gives
                                                                             // 3273289168 / 1073741824 ≈ 3.0485, shown as 3.05.
                                                                             // Version 5 shows 2.97 and version 4 shows 2.55.
                                                                             request.setAttribute("toolSize", new BigDecimal(toolSize/1.073741824E09).setScale(2, RoundingMode.HALF_UP).doubleValue());    //No I18N
                                                                             request.setAttribute("toolVersion", toolVersion);    //No I18N
                                                                         }

                // updateToolDownload is true only while a download is active, and false on the
                // other path.
                request.setAttribute("updateToolDownload", true); //No I18N
            }else{
                // The showMediaToolDownloadStatus parameter holds the id of a finished tool
                // download whose result has not yet been shown. Its remarks are put on the
                // request, the parameter is deleted so they appear only once, and toolDownload is
                // forced to true so the panel renders them.
                if(OSDUtil.getInstance().getOSDParameter("showMediaToolDownloadStatus") != null){
                    // Long.parseLong throws if the stored value is not numeric, and the outer
                    // catch rethrows it.
                    long toolID = Long.parseLong(OSDUtil.getInstance().getOSDParameter("showMediaToolDownloadStatus"));
                    DataObject currentToolDownloadDO = OSDUtil.getInstance().getPersistence().get("PEToolInstallationDetails",
                                                                            new Criteria(Column.getColumn("PEToolInstallationDetails", "PE_TOOL_ID"), toolID, Criteria.EQUAL));    //No I18N
                    if(!currentToolDownloadDO.isEmpty()){
                        request.setAttribute("SHOW_DOWNLOAD_REMARKS", currentToolDownloadDO.getFirstValue("PEToolInstallationDetails","REMARKS"));    //No I18N
                    }
                    OSDUtil.getInstance().deleteOSDParameter("showMediaToolDownloadStatus");
                    request.setAttribute("toolDownload", true);    //No I18N
                }
                request.setAttribute("updateToolDownload", false); //No I18N
            }

            /**
             * Whether any media has been created; used for
             * the empty state of the media list in the UI.
             */
            Hashtable mediaEmptyStateProperties = new Hashtable();
            // mediaCreated is true when getMediaCreationDO with a null criteria returns any row.
            // The page uses it to choose between the list and its empty-state view.
            mediaEmptyStateProperties.put("mediaCreated", !(OSDPEMediaUtil.getInstance().getMediaCreationDO(null).isEmpty())); //No I18N

            boolean isOSDProduct = CustomerInfoUtil.isOSDProduct();
            request.setAttribute("module","OSDDeployment");      //No I18N
            request.setAttribute("selectedTab", isOSDProduct ?"OSDDeployment":"OSDeployer");      //No I18N
            request.setAttribute("selectedTreeElem","Media"); //No I18N
            request.setAttribute("emptyState", mediaEmptyStateProperties);
            // The same view name gets the "dcOSD" prefix when the product is not OSD.
            return (mapping.findForward(isOSDProduct ? "listMedias" : "dcOSD".concat("listMedias")));        //No I18N
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in ListMedias : {0}", ex); // No I18N
            throw ex;
        }
    }

    /**
     * Returns a {@link ActionForward} object to the add media form with data necessary for constructing the form
     * @param request - {@link HttpServletRequest} object
     * @param mapping - the {@link ActionMapping} associated with the action servlet
     * @return a {@link ActionForward} object to the add media form
     * @throws Exception
     */
    public ActionForward showCreateMediaForm(HttpServletRequest request, ActionMapping mapping, boolean isOSDProduct) throws Exception {
        // Builds the create-media form for the requested type. Errors are logged and swallowed, so
        // the form view is always returned with whatever attributes were set before the failure.
        try {
            // A non-zero in-progress value blocks the form. The request forwards straight to
            // "listMedias" with showAlert set, without the dcOSD prefix and without the attributes
            // that listMedias sets.
            int mediaStatus = OSDPEMediaUtil.getInstance().getMediaInProgress();
            if(mediaStatus != 0){
                request.setAttribute("showAlert", mediaStatus);   //No I18N
                return (mapping.findForward("listMedias")); ///No I18N
            }
            String mediaType = request.getParameter(MEDIA_TYPE);
            String table = "PXEPEMedia";
            String mediaName = null;
            String mediaSuffix = null;
            // Switching on a null mediaType throws a NullPointerException, which is caught below.
            // An unmatched value keeps the PXEPEMedia table and leaves mediaName and mediaSuffix
            // null.
            switch (mediaType) {
                case USB:
                    table = "USBPEMedia";    //No I18N
                    try {
                        // A failure to read the disk list is only logged, so the USB form then has
                        // no DiskList attribute.
                        ArrayList drive = OSDWinAccessProvider.getInstance().getDiskDrive();
                        request.setAttribute("DiskList",drive);  //No I18N
                    } catch (SyMException symEx) {
                        osdLogger.log(Level.WARNING,"GETDISKLIST : ",symEx); //No I18N
                    }
                    mediaName = "USBMedia";    //No I18N
                    // mediaSuffix names the OSD parameter used as a per-type counter for default
                    // media names.
                    mediaSuffix = "usb-suffix";
                    break;
                case ISO:
                    table = "ISOPEMedia";    //No I18N
                    request.setAttribute("ISO_FULL_PATH", " ");    //No I18N
                    mediaName = "ISOMedia";    //No I18N
                    mediaSuffix = "iso-suffix";
                    break;
                case PXE:
                    table = "PXEPEMedia";    //No I18N
                    // Media type 1 is PXE in this class (2 is USB and 3 is ISO). pxeHide is true
                    // when no PXE media exist yet.
                    Criteria firstPxe = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_TYPE"), OSDConstants.LONG_ONE, QueryConstants.EQUAL); //No I18N
                    Boolean pxeHide = OSDUtil.getInstance().getPersistence().get("PEMediaDetails", firstPxe).isEmpty(); //No I18N
                    request.setAttribute("pxeHide", pxeHide);    //No I18N
                    request.setAttribute("PXE_DEFAULT", false);    //No I18N
                    mediaName = "PXEMedia";  //No I18N
                    mediaSuffix = "pxe-suffix";
                    break;
                default:
                    break;
            }
            // The getting-started status is stored per media table, so each type tracks its own
            // panel.
            request.setAttribute("gettingStarted", OSDWebClientUtil.getInstance().getModuleGettingStartedStatus(table));    //No I18N

            // Fetching the tool path along with tool Versions
            String peTools = new String();
            try {
                // getPETools returns a JSON string. On SyMException peTools stays the empty
                // string, and the form then gets an empty PE_TOOL_PATH below.
                peTools = OSDWinAccessProvider.getInstance().getPETools();
            } catch (SyMException symEx) {
                osdLogger.log(Level.INFO,"Exception in getPETools() : "+symEx.getMessage());    //No I18N
            }

            // check whether the back ground tool download in progress
            boolean isToolDownloadInProgress = OSDPEMediaUtil.getInstance().isToolDownloadInProgress();
            // Same tool-download reporting as in listMedias, repeated so the form can show the
            // download panel too.
            request.setAttribute("toolDownload", isToolDownloadInProgress);    //No I18N
            if(isToolDownloadInProgress){
                 DataObject currentToolDownloadDO = OSDUtil.getInstance().getPersistence().get("PEToolInstallationDetails",
                                                                         new Criteria(Column.getColumn("PEToolInstallationDetails", "PE_TOOL_STATUS"), new int[]{2,3}, Criteria.IN));
                                                                         if(!currentToolDownloadDO.isEmpty()){
                                                                             request.setAttribute("DOWNLOAD_PERCENT", currentToolDownloadDO.getFirstValue("PEToolInstallationDetails","COMPLETED_PERCENT"));    //No I18N
                                                                             request.setAttribute("DOWNLOAD_STATUS", currentToolDownloadDO.getFirstValue("PEToolInstallationDetails","PE_TOOL_STATUS"));    //No I18N
                                                                             request.setAttribute("toolID", currentToolDownloadDO.getFirstValue("PEToolInstallationDetails","PE_TOOL_ID"));  //No I18N
                                                                             // The version stored on the download row picks the
                                                                             // size figure below.
                                                                             int toolVersion = Integer.parseInt(currentToolDownloadDO.getFirstValue("PEToolInstallationDetails","PE_TOOL_VERSION").toString());    //No I18N
                                                                             long toolSize = 3273289168L;
                                                                             if(toolVersion == 10){
                                                                                 toolSize = 3273289168L;
                                                                             }else if(toolVersion == 5){
                                                                                 toolSize = 3193704940L;
                                                                             }else if(toolVersion == 4){
                                                                                     toolSize = 2742838552L;
                                                                             }
                                                                             // Same bytes-to-gigabytes rounding as in listMedias,
                                                                             // for example 3.05 for version 10.
                                                                             request.setAttribute("toolSize", new BigDecimal(toolSize/1.073741824E09).setScale(2, RoundingMode.HALF_UP).doubleValue());    //No I18N
                                                                             request.setAttribute("toolVersion", toolVersion);    //No I18N
                                                                         }

                request.setAttribute("updateToolDownload", true); //No I18N
            }else{
                if(OSDUtil.getInstance().getOSDParameter("showMediaToolDownloadStatus") != null){
                    long toolID = Long.parseLong(OSDUtil.getInstance().getOSDParameter("showMediaToolDownloadStatus"));
                    DataObject currentToolDownloadDO = OSDUtil.getInstance().getPersistence().get("PEToolInstallationDetails",
                                                                            new Criteria(Column.getColumn("PEToolInstallationDetails", "PE_TOOL_ID"), toolID, Criteria.EQUAL));    //No I18N
                    if(!currentToolDownloadDO.isEmpty()){
                        request.setAttribute("SHOW_DOWNLOAD_REMARKS", currentToolDownloadDO.getFirstValue("PEToolInstallationDetails","REMARKS"));    //No I18N
                    }
                    // The one-shot status parameter is removed here as well, so whichever page
                    // shows it first consumes it.
                    OSDUtil.getInstance().deleteOSDParameter("showMediaToolDownloadStatus");
                    request.setAttribute("toolDownload", true);    //No I18N
                }
                request.setAttribute("updateToolDownload", false); //No I18N
            }
            // When tool details exist, the PEtoolDetail array is turned into a table keyed by tool
            // version for the page.
            if(!peTools.equals("")){
                request.setAttribute("PE_TOOL_PATH", OSDPEMediaUtil.getInstance().getPEToolsHashUI(new JSONObject(peTools).getJSONArray("PEtoolDetail"))); //No I18N
            }
            else{
                request.setAttribute("PE_TOOL_PATH",peTools);  //No I18N
            }
            request.setAttribute("mediaType",mediaType);    //No I18N
            String helpDocTag = OSDPEMediaUtil.getInstance().getWinPEHelpDocHashTag();
            request.setAttribute("HELP_DOC_HASH_TAG",helpDocTag); //No I18N
            ArrayList peToolsPathList = OSDPEMediaUtil.getInstance().getPeToolsPath();
            request.setAttribute("peToolManualPath",peToolsPathList);    //No I18N
            request.setAttribute("peToolManualPathCount",peToolsPathList.size());    //No I18N
            // The automatic download option is offered only when the help tag is "w8".
            if(helpDocTag.equals("w8")){ //No I18N
                request.setAttribute("showAutoDownload",true);   //No I18N
            }
            else{
                request.setAttribute("showAutoDownload",false);  //No I18N
            }
            // Default name counter. With no stored value, "USBMedia" plus "0" gives "USBMedia0"
            // and the parameter becomes "1", so the next form shows "USBMedia1". The counter
            // advances each time the form is shown, even if it is never submitted.
            String mediaNameSuffix = OSDUtil.getInstance().getOSDParameter(mediaSuffix);
            if (mediaNameSuffix == null) {
                mediaNameSuffix = "0";
            }
            request.setAttribute("PE_MEDIA_NAME", mediaName+mediaNameSuffix);   //No I18N
            request.setAttribute("RO_STATUS", DCOSDUtil.getInstance().getOSDRoCreatedStatus(null));  //No I18N
            // Integer.parseInt throws if the stored counter is not numeric. The catch below logs
            // it, the counter is then not advanced, and the form still opens.
            OSDUtil.getInstance().updateOSDParameter(mediaSuffix, Integer.toString((Integer.parseInt(mediaNameSuffix) + 1)));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Excepiton in showing mediaCreationForm : ", ex); // No I18N
        }
        request.setAttribute("module","OSDDeployment");      //No I18N
        request.setAttribute("selectedTab", isOSDProduct?"OSDDeployment":"OSDeployer");      //No I18N
        request.setAttribute("selectedTreeElem","Media");  //No I18N
        // The forward happens outside the try, so even a failed attribute setup renders the form.
        return (mapping.findForward(isOSDProduct ? SHOW_ADD_MEDIA : "dcOSD".concat(SHOW_ADD_MEDIA)));        //No I18N
    }


    /**
     * Shows the create form in edit mode, filled from the stored media row. Like
     * showCreateMediaForm, it blocks while media work is in progress and swallows other errors.
     */
    public ActionForward showModifyMediaForm(HttpServletRequest request, ActionMapping mapping, boolean isOSDProduct) throws Exception {
        try {
            int mediaStatus = OSDPEMediaUtil.getInstance().getMediaInProgress();
            // "Er" = "1" marks a redisplay after a failed change. Only then are the disk list and
            // the tool paths loaded again below.
            String showError = request.getParameter("Er");    //No I18N
            if(mediaStatus != 0){
                request.setAttribute("showAlert", mediaStatus);    //No I18N
                    return (mapping.findForward("listMedias")); ///No I18N
            }
            String mediaID = request.getParameter("MEDIA_ID");
            // getFirstRow takes the row whose id matches the MEDIA_ID string; an unknown id leads
            // to an exception that the catch below logs.
            Row mediaDetailsRow = OSDUtil.getInstance().getPersistence().get("PEMediaDetails", new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), mediaID, QueryConstants.EQUAL)).getFirstRow("PEMediaDetails");
            int mediaType = Integer.parseInt(mediaDetailsRow.get("PE_MEDIA_TYPE").toString());
            String table;
            ArrayList usbDrivers = new ArrayList();
            // Type codes map as 1 = PXE, 2 = USB, 3 = ISO. Each branch sets mediaType to the
            // string form that the shared form expects, plus the destination path for USB or the
            // ISO path for ISO.
            switch (mediaType) {
                case 1:
                    table = "PXEPEMedia";    //No I18N
                    request.setAttribute("gettingStarted", OSDWebClientUtil.getInstance().getModuleGettingStartedStatus(table));    //No I18N
                    request.setAttribute("mediaType",PXE); //No I18N
                    break;
                case 2:
                    table = "USBPEMedia";      //No I18N        
                    request.setAttribute("gettingStarted", OSDWebClientUtil.getInstance().getModuleGettingStartedStatus(table));    //No I18N
                    try {
                        usbDrivers = OSDWinAccessProvider.getInstance().getDiskDrive();
                    } catch (SyMException symEx) {
                        osdLogger.log(Level.WARNING, "GETDISKLIST : ", symEx);    //No I18N
                    }
                    // The USB destination recorded at creation is shown so the user sees where the
                    // media was written.
                    String usbPath = OSDUtil.getInstance().getPersistence().get("USBPEMedia", new Criteria(Column.getColumn("USBPEMedia", "PE_MEDIA_ID"), mediaID, QueryConstants.EQUAL)).getFirstValue("USBPEMedia", "DESTINATION_PATH").toString();    //No I18N
                    request.setAttribute("usbPath", usbPath);    //No I18N
                    request.setAttribute("mediaType",USB);  //No I18N
                    break;
                case 3:
                    table = "ISOPEMedia";      //No I18N        
                    request.setAttribute("gettingStarted", OSDWebClientUtil.getInstance().getModuleGettingStartedStatus(table));    //No I18N
                    String isoPath = OSDUtil.getInstance().getPersistence().get("ISOPEMedia", new Criteria(Column.getColumn("ISOPEMedia", "PE_MEDIA_ID"), mediaID, QueryConstants.EQUAL)).getFirstValue("ISOPEMedia", "ISO_FULL_PATH").toString();    //No I18N
                    request.setAttribute("isoPath", isoPath);    //No I18N
                    request.setAttribute("mediaType",ISO);  //No I18N
                    break;
            default:
                break;
            }

            // Only drivers whose STATUS is 1 go into SelectedPEDrivers, as their
            // PE_MEDIA_DRIVER_ID values.
            Iterator<Row> drivers = OSDUtil.getInstance().getPersistence().get("SelectedPEDrivers", new Criteria(Column.getColumn("SelectedPEDrivers", "PE_MEDIA_ID"), mediaID, QueryConstants.EQUAL)).getRows("SelectedPEDrivers");
            JSONArray mediaDriversJSONArray = new JSONArray();
            while (drivers.hasNext()) {
                Row driver = drivers.next();
                int driverStatus = Integer.parseInt(driver.get("STATUS").toString());
                if (driverStatus == 1) {
                    mediaDriversJSONArray.put(driver.get("PE_MEDIA_DRIVER_ID"));
                }
            }
            if (showError != null && showError.equalsIgnoreCase("1")) {
                request.setAttribute("DiskList", usbDrivers);  //No I18N
                // Fetching the tool path along with tool Versions
                String peTools = new String();
                try {
                    peTools = OSDWinAccessProvider.getInstance().getPETools();
                } catch (SyMException symEx) {
                    osdLogger.log(Level.INFO,"Exception in getPETools() : "+symEx.getMessage());    //No I18N
                }
                // Unlike the create form, peTools is parsed here without checking for an empty
                // string first.
                request.setAttribute("PE_TOOL_PATH", OSDPEMediaUtil.getInstance().getPEToolsHashUI(new JSONObject(peTools).getJSONArray("PEtoolDetail"))); //No I18N
            }
            // getMediaSelectedDrivers returns the comma-separated ids that modifyMedia later
            // compares with the edited list.
            request.setAttribute("addedDrivers", OSDPEMediaUtil.getInstance().getMediaSelectedDrivers(Long.parseLong(mediaID)));
            request.setAttribute("showError", showError);      //No I18N       
            request.setAttribute("SelectedPEDrivers", mediaDriversJSONArray);    //No I18N
            // ModifyMedia true switches the shared add form into edit mode; both forms forward to
            // the SHOW_ADD_MEDIA view.
            request.setAttribute("ModifyMedia", true);    //No I18N
            request.setAttribute("PE_MEDIA_ARCHITECTURE", mediaDetailsRow.get("PE_MEDIA_ARCHITECTURE"));    //No I18N
            request.setAttribute("PE_MEDIA_NAME", mediaDetailsRow.get("PE_MEDIA_NAME"));    //No I18N
            request.setAttribute("SELECTED_PE_TOOL_PATH", mediaDetailsRow.get("PE_TOOL_PATH"));    //No I18N
            request.setAttribute("PE_TOOL_VERSION", mediaDetailsRow.get("PE_TOOL_VERSION"));    //No I18N
            request.setAttribute("REMARKS", mediaDetailsRow.get("REMARKS")); //No I18N
            request.setAttribute("MEDIA_ID", mediaID);      //No I18N       
            request.setAttribute("PE_MEDIA_TYPE", mediaType);//No I18N

        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Excepiton in showing mediaModificationForm : ", ex); // No I18N
        }
        request.setAttribute("module","OSDDeployment");      //No I18N
        request.setAttribute("selectedTab", isOSDProduct ? "OSDDeployment" : "OSDeployer");      //No I18N
        request.setAttribute("selectedTreeElem", "Media");  //No I18N
        return (mapping.findForward((isOSDProduct ) ? SHOW_ADD_MEDIA : "dcOSD".concat(SHOW_ADD_MEDIA)));        //No I18N
    }

    /**
     * Read-only view of one media, available to read roles. It fills the same attributes as the
     * edit form, but gives a localized architecture label instead of the raw code.
     */
    public ActionForward showMediaDetails(HttpServletRequest request, ActionMapping mapping, boolean isOSDProduct) throws Exception {
        try {
            String showError = request.getParameter("Er");    //No I18N
            String mediaID = request.getParameter("MEDIA_ID");
            Row mediaDetailsRow = OSDUtil.getInstance().getPersistence().get("PEMediaDetails", new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), mediaID, QueryConstants.EQUAL)).getFirstRow("PEMediaDetails");
            int mediaType = Integer.parseInt(mediaDetailsRow.get("PE_MEDIA_TYPE").toString());
            // Same type codes as the edit form: 1 = PXE, 2 = USB with its destination path, 3 =
            // ISO with its ISO path.
            switch (mediaType) {
                case 1:
                    request.setAttribute("mediaType",PXE); //No I18N
                    break;
                case 2:
                    String usbPath = OSDUtil.getInstance().getPersistence().get("USBPEMedia", new Criteria(Column.getColumn("USBPEMedia", "PE_MEDIA_ID"), mediaID, QueryConstants.EQUAL)).getFirstValue("USBPEMedia", "DESTINATION_PATH").toString();    //No I18N
                    request.setAttribute("usbPath", usbPath);    //No I18N
                    request.setAttribute("mediaType",USB);  //No I18N
                    break;
                case 3:
                    String isoPath = OSDUtil.getInstance().getPersistence().get("ISOPEMedia", new Criteria(Column.getColumn("ISOPEMedia", "PE_MEDIA_ID"), mediaID, QueryConstants.EQUAL)).getFirstValue("ISOPEMedia", "ISO_FULL_PATH").toString();    //No I18N
                    request.setAttribute("isoPath", isoPath);    //No I18N
                    request.setAttribute("mediaType",ISO);  //No I18N
                    break;
                    default:
                    break;
            }

            Iterator<Row> drivers = OSDUtil.getInstance().getPersistence().get("SelectedPEDrivers", new Criteria(Column.getColumn("SelectedPEDrivers", "PE_MEDIA_ID"), mediaID, QueryConstants.EQUAL)).getRows("SelectedPEDrivers");
            JSONArray mediaDriversJSONArray = new JSONArray();
            while (drivers.hasNext()) {
                Row driver = drivers.next();
                int driverStatus = Integer.parseInt(driver.get("STATUS").toString());
                if (driverStatus == 1) {
                    mediaDriversJSONArray.put(driver.get("PE_MEDIA_DRIVER_ID"));
                }
            }
            // Architecture code 2 is labelled with the AMD_64 message, and every other code with
            // the X_86 message.
            if (Integer.parseInt(mediaDetailsRow.get("PE_MEDIA_ARCHITECTURE").toString()) == 2) {
                request.setAttribute("PE_MEDIA_ARCHITECTURE", I18N.getMsg("osd.media.common.AMD_64", new Object[0]));    //No I18N
            } else {
                request.setAttribute("PE_MEDIA_ARCHITECTURE",I18N.getMsg("osd.media.common.X_86", new Object[0]));    //No I18N
            }
            request.setAttribute("addedDrivers", OSDPEMediaUtil.getInstance().getMediaSelectedDrivers(Long.parseLong(mediaID)));
            request.setAttribute("showError", showError);      //No I18N       
            request.setAttribute("SelectedPEDrivers", mediaDriversJSONArray);    //No I18N
            // ModifyMedia is set here too, so views that share templates with the edit form see
            // the same flag.
            request.setAttribute("ModifyMedia", true);      //No I18N 
            request.setAttribute("PE_MEDIA_NAME", mediaDetailsRow.get("PE_MEDIA_NAME"));    //No I18N
            request.setAttribute("SELECTED_PE_TOOL_PATH", mediaDetailsRow.get("PE_TOOL_PATH"));    //No I18N
            request.setAttribute("PE_TOOL_VERSION", mediaDetailsRow.get("PE_TOOL_VERSION"));  //No I18N
            request.setAttribute("REMARKS", mediaDetailsRow.get("REMARKS")); //No I18N
            request.setAttribute("MEDIA_ID", mediaID);      //No I18N
            request.setAttribute("PE_MEDIA_TYPE", mediaType);//No I18N
        } catch (Exception ex) {
            // Errors are logged and swallowed, and the details view is still forwarded.
            osdLogger.log(Level.WARNING, "Excepiton in showMediaDetails : ", ex); // No I18N
        }
        request.setAttribute("module","OSDDeployment");      //No I18N
        request.setAttribute("selectedTab", isOSDProduct?"OSDDeployment":"OSDeployer");      //No I18N
        request.setAttribute("selectedTreeElem","Media");  //No I18N
        return (mapping.findForward((isOSDProduct ) ? "showMediaDetails" : "dcOSD".concat("showMediaDetails")));        //No I18N
    }
    /**
     * Opens the copy dialog. USB copies also need the disk list. On an error the method logs it
     * and returns null, so no view is forwarded.
     */
    public ActionForward copyMedia(HttpServletRequest request, HttpServletResponse response, ActionMapping mapping) throws Exception{
        try {
            osdLogger.log(Level.INFO, "Showing CopyMedia Details");
            String mediaType = request.getParameter(MEDIA_TYPE);
            if(USB.equals(mediaType)) {
                try {
                    osdLogger.log(Level.INFO,"Fetching Disk List");
                    ArrayList drive = OSDWinAccessProvider.getInstance().getDiskDrive();
                    request.setAttribute("DiskList",drive);
                } catch (SyMException symEx) {
                    osdLogger.log(Level.WARNING,"GETDISKLIST : ",symEx);
                }
            }
            request.setAttribute("mediaType",mediaType);
            request.setAttribute("PE_MEDIA_ID",request.getParameter("peMediaID"));
            return mapping.findForward("copyPeMedia");
        }
        catch (Exception ex) {
            osdLogger.log(Level.WARNING,"Exception in copyingMedis : ",ex);
        }
        return null;
    }
    /**
     * Copies existing media to a user-chosen place and writes a localized success or failure text.
     */
    public ActionForward intiatePEMediaCopy(HttpServletRequest request, HttpServletResponse response) throws Exception{
        try {
            Long peMediaId = Long.parseLong(request.getParameter("peMediaID"));
            String copyToDirectoryPath = request.getParameter("copyToDir");
            String mediaType = request.getParameter(MEDIA_TYPE);
            boolean formatDisk = false;
            Long peMediaType = 0L;
            // Maps the type string to its numeric code: USB 2, ISO 3, PXE 1, anything else 0.
            // formatDisk is read only for USB. A null mediaType throws here and is handled by the
            // outer catch.
            switch (mediaType) {
                case USB:
                    formatDisk = Boolean.parseBoolean(request.getParameter("formatDisk"));
                    peMediaType = 2L;
                    break;
                case ISO:
                    peMediaType = 3L;
                    break;
                case PXE:
                    peMediaType = 1L;
                    break;
                default:
                    break;
            }
            try {
                DataObject peMediaDO = OSDUtil.getInstance().getPersistence().get("PEMediaDetails", new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), peMediaId,Criteria.EQUAL));
                Row peMediaDetailsRow = peMediaDO.getFirstRow("PEMediaDetails");
                // copyPeMedia returns false when the native copy reports failure, and the failure
                // text is written then.
                if(copyPeMedia(peMediaType, peMediaDetailsRow, formatDisk, copyToDirectoryPath)){
                    response.getWriter().print(I18N.getMsg("osd.media.common.COPIED_SUCCESSFULLY", new Object[0]));    //No I18N
                }else{
                    response.getWriter().print(I18N.getMsg("osd.media.common.COPIED_EXCEPTION", new Object[0]));    //No I18N
                }
            } catch (SyMException symEx) {
                // On a SyMException the busy flag is set back to 0, and the message is looked up
                // by the exception's error key parsed as an int.
                OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS", Integer.toString(0));
                response.getWriter().print(OSDPEMediaUtil.getInstance().getSyMExceptionMessage(Integer.parseInt(symEx.getErrorKey())));
                return null;
            }
        }
        catch (Exception ex) {
            // Any other failure also sets the busy flag back to 0, but writes no text to the
            // response.
            OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS", Integer.toString(0));
            osdLogger.log(Level.SEVERE,"Exception in initiating PeMedia Copy"+ex);
        }
        return null;
    }
    /**
     * This will get selected media details from data base and delete the pe
     * media from the directory
     * @param request
     * @param response
     * @param mapping
     * @return null
     * @throws Exception
     */
    public ActionForward deleteMedia(HttpServletRequest request, HttpServletResponse response, ActionMapping mapping) throws Exception {
        // Deletes one media or several, removes their files, logs one event and writes a localized
        // result text. Any failure writes the failure text and is only logged.
        try {
            boolean isBulkDelete = Boolean.parseBoolean(request.getParameter("isBulk")); //No I18N
            String peMediaID = request.getParameter("peMediaID");
            String mediaNames;
            if(isBulkDelete){
                // A bulk id list arrives as a JSON-like array. '["3","7"]' loses its brackets and
                // quotes and becomes "3,7", then ["3","7"]. Spaces after commas are not removed.
                String[] peMediaIDArray = peMediaID.replace('[', ' ').replace(']', ' ').replaceAll("\"", "").trim().split(","); //No I18N
                Criteria bulkPeMediaDeleteCriteria = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), peMediaIDArray, Criteria.IN);
                // Rows are read before the delete so that their names and types are still
                // available for removing files.
                Iterator<Row> peMediaRows = OSDUtil.getInstance().getPersistence().get("PEMediaDetails", bulkPeMediaDeleteCriteria).getRows("PEMediaDetails");
                StringJoiner peMediaNames = new StringJoiner(",");    //No I18N
                while (peMediaRows.hasNext()) {
                    Row peMediaDetailsRow = peMediaRows.next();
                    String mediaType = OSDPEMediaUtil.getInstance().getMediaType((Long)peMediaDetailsRow.get("PE_MEDIA_TYPE"));
                    String mediaName = peMediaDetailsRow.get("PE_MEDIA_NAME").toString();
                    // The names list holds the name of each media, plus "name.iso" for ISO media.
                    // PXEMedia0 and ISOMedia1 give "PXEMedia0,ISOMedia1,ISOMedia1.iso".
                    peMediaNames.add(mediaName);
                    if(mediaType.equalsIgnoreCase("ISO")){    //No I18N
                        peMediaNames.add(mediaName+".iso");    //No I18N
                    }
                }
                mediaNames = peMediaNames.toString();
                // The bulk path deletes the rows by criteria directly, while the single path below
                // goes through deletePEMedia.
                OSDUtil.getInstance().getPersistence().delete(bulkPeMediaDeleteCriteria);
            }
            else{
                Row peMediaDetailsRow = OSDUtil.getInstance().getPersistence().get("PEMediaDetails", new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), peMediaID, Criteria.EQUAL)).getRow("PEMediaDetails");
                mediaNames = peMediaDetailsRow.get("PE_MEDIA_NAME").toString();
                if(OSDPEMediaUtil.getInstance().getMediaType((Long) peMediaDetailsRow.get("PE_MEDIA_TYPE")).equalsIgnoreCase("ISO")){ //No I18N
                    // A single ISO media "ISOMedia1" becomes "ISOMedia1,ISOMedia1.iso", the same
                    // format as the bulk list.
                    mediaNames = mediaNames + "," + mediaNames+".iso";    //No I18N
                }
                OSDPEMediaUtil.getInstance().deletePEMedia(Long.parseLong(peMediaID));
            }
            String i18nKey = "osd.media.common.DELETE_MEDIA_EVENT"; //No I18N
            Object i18nArgs = mediaNames.toString();
            // Files are removed after the rows are deleted, and the event (10018) records the same
            // comma-separated names.
            OSDPEMediaUtil.getInstance().deleteMediaFiles(mediaNames);
            DCEventLogUtil.getInstance().addEvent(10018, SYMClientUtil.getCurrentlyLoggedInUserName(request), null, i18nKey, i18nArgs, false);
            response.getWriter().print(I18N.getMsg("osd.media.common.DELETE_MEDIA_SUCCESSFULLY", new Object[0]));    //No I18N
        } catch (Exception ex) {
            response.getWriter().print(I18N.getMsg("osd.media.common.DELETE_MEDIA_EXCEPTION", new Object[0]));    //No I18N
            osdLogger.log(Level.SEVERE, "Exception in deletePeMediaAction ", ex); //No I18N 
        }
        return null;
    }

    /**
     * Host a PXE Media in the OS Deployer PXE Server
     * @param request - {@link HttpServletRequest} object
     * @param response - {@link HttpServletResponse} object
     * @param peMediaID
     * @return null
     * @throws Exception
     */
    public ActionForward hostPXEMedia(HttpServletRequest request,HttpServletResponse response, Long peMediaID) throws Exception
    {
        try {
            // A missing RO parameter makes Long.valueOf throw, so the failure text is written and
            // the exception rethrown.
            Long remoteOfficeType = Long.valueOf(request.getParameter(RO));
            // unMarkAllPXEMediaDefault runs before hostPXEMedia. createMedia uses the same order
            // when a new PXE media is created as hosted.
            OSDPEMediaUtil.getInstance().unMarkAllPXEMediaDefault();
            OSDPEMediaUtil.getInstance().hostPXEMedia(peMediaID);
            // -1 means no remote office. Any other value also rebuilds the PXE zip for remote
            // offices, with a null office id.
            if(remoteOfficeType != null && remoteOfficeType.longValue() != -1L){
                OSDPEMediaUtil.getInstance().createPxeZipForRemoteOffices(peMediaID,null,"PXE");   //No I18N
            }
            response.getWriter().print(I18N.getMsg("osd.media.PXE.HOSTED_SUCCESSFULLY", new Object[0])); // No I18N
            return null;
        }
        catch (Exception ex) {
            osdLogger.log(Level.SEVERE, "Exception in HostPXEMedia Action ", ex); // No I18N
            response.getWriter().print(I18N.getMsg("osd.media.PXE.HOST_EXCEPTION", new Object[0])); // No I18N
            throw ex;
        }
    }

    /**
     * This will read the form data in the form of a String and
     * Convert that string to JSON using {@link JSONObject}
     * @param request
     * @param response
     * @param mapping
     * @return null; the result (Success/Failed) is written to the response in JSON format
     * @throws Exception
     */
    public ActionForward createMedia(HttpServletRequest request,HttpServletResponse response,ActionMapping mapping) throws Exception
    {
        // Creates media from the JSON form data and writes JSON: {"Message":true} on success,
        // {"Message":[...]} with errors from createPEMedia, or {"ERROR":text} for failures caught
        // here. Other exceptions are logged and rethrown.
        try {
            // The ADD_MEDIA parameter carries the whole form as a JSON string, with type-specific
            // objects such as USBPEMedia and ISOPEMedia nested in it.
            String jsonString = request.getParameter(ADD_MEDIA);
            String mediaType = request.getParameter(MEDIA_TYPE);
            // "mount" = "0" on a USB request means the media is written to a drive, so that drive
            // is checked first. The raw value is also passed to createPEMedia.
            String mountOnUSB = request.getParameter("mount");    //No I18N
            // "Err" = "1" marks a rebuild after a failure: the name check is skipped and any media
            // with the same name is removed first. A missing Err parameter throws when it is
            // compared below.
            String isRecreate = request.getParameter("Err");
            String office = request.getParameter(RO);
            PrintWriter out = response.getWriter();
            response.addHeader("Content-Type", "application/json");
            String selectedDrive = "";
            JSONObject mediaJSON = new JSONObject();
            JSONObject peMediaJSON = new JSONObject(jsonString);
            // For USB written to a drive, the DESTINATION_PATH from the form must pass
            // checkDiskDrive before anything is created; otherwise INVALID_DRIVE is returned.
            if (mediaType.equalsIgnoreCase(USB) && mountOnUSB.equalsIgnoreCase("0")) {   //No I18N
                JSONObject usbPEMadiaJSON = (JSONObject) peMediaJSON.get("USBPEMedia");
                selectedDrive = usbPEMadiaJSON.get("DESTINATION_PATH").toString();
                try {
                    if (!OSDWinAccessProvider.getInstance().checkDiskDrive(selectedDrive)) {
                        mediaJSON.put("ERROR", I18N.getMsg("osd.media.common.INVALID_DRIVE", new Object[0])); //No I18N
                        out.print(mediaJSON);
                        return null;
                    }
                } catch (SyMException symEx) {
                    // Native errors are turned into text through the exception's error code.
                    mediaJSON.put("ERROR", OSDPEMediaUtil.getInstance().getSyMExceptionMessage(symEx.getErrorCode()));    //No I18N
                    out.print(mediaJSON);
                    return null;
                }
            } 
            else if(mediaType.equalsIgnoreCase(ISO)) {
                JSONObject isoPEMediaJSON = (JSONObject) peMediaJSON.get("ISOPEMedia");
                selectedDrive = isoPEMediaJSON.get("ISO_FULL_PATH").toString();
            }
            // For a new media the name must pass validatePEMediaName; a name that fails it is
            // returned as PE_MEDIA_NAME_EXISTS.
            if (!isRecreate.equalsIgnoreCase("1") && !OSDPEMediaUtil.getInstance().validatePEMediaName(peMediaJSON.get("PE_MEDIA_NAME").toString())) {
                mediaJSON.put("ERROR", I18N.getMsg("osd.media.common.PE_MEDIA_NAME_EXISTS", new Object[0])); //No I18N
                out.print(mediaJSON);
                return null;
            } 
            else if (isRecreate.equalsIgnoreCase("1")) {
                // During a rebuild, old files go first, then the stored row with that name.
                // Failures here are logged at INFO and creation goes ahead.
                try {
                    OSDPEMediaUtil.getInstance().deleteMediaFiles(peMediaJSON.get("PE_MEDIA_NAME").toString());
                    DataObject peMediaDetailsDO = OSDUtil.getInstance().getPersistence().get("PEMediaDetails", new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_NAME"), peMediaJSON.get("PE_MEDIA_NAME").toString(), Criteria.EQUAL, false));
                    if(!peMediaDetailsDO.isEmpty()){
                        OSDPEMediaUtil.getInstance().deletePEMedia(Long.valueOf(peMediaDetailsDO.getFirstValue("PEMediaDetails", "PE_MEDIA_ID").toString()));
                    }
                } catch (Exception ex) {
                    osdLogger.log(Level.INFO,"Exception in deleting existing details : "+ex);
                }
            }
            Long peMediaType = null;
            // Same numeric codes as elsewhere: PXE 1, USB 2, ISO 3. A PXE media created as hosted
            // clears the default flag on all PXE media first. An unmatched type leaves peMediaType
            // null.
            switch (mediaType) {
                case PXE:
                    peMediaType = 1L;
                    JSONObject pxeJSONObj = (JSONObject) peMediaJSON.get("PXEPEMedia");
                    if(Boolean.parseBoolean(pxeJSONObj.get("IS_HOSTED").toString())) {
                        OSDPEMediaUtil.getInstance().unMarkAllPXEMediaDefault();
                    }
                    break;
                case USB:
                    peMediaType = 2L;
                    break;
                case ISO:
                    peMediaType = 3L;
                    break;
                default:
                    break;
            }
            // The creation time is stamped on the server. JSONObject.put replaces any CREATED_TIME
            // sent by the client.
            peMediaJSON.put("CREATED_TIME", System.currentTimeMillis()); //No I18N
            try {
                // An empty array from createPEMedia means success. A non-empty array is returned
                // to the page as the Message value.
                JSONArray mediaCreateJSONArray = OSDPEMediaUtil.getInstance().createPEMedia(peMediaJSON.toString(), CustomerInfoUtil.getInstance().getCustomerId(), ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID(), peMediaType, selectedDrive, mountOnUSB);
                if (mediaCreateJSONArray.length() == 0) {
                    mediaJSON.put(MESSAGE, true);
                    String i18nKey = "osd.media.common.CREATE_MEDIA_EVENT"; //No I18N
                    // Event arguments join the type and the name with "@@@", for example
                    // "PXE@@@PXEMedia0".
                    Object i18nArgs = mediaType+"@@@"+peMediaJSON.getString("PE_MEDIA_NAME");
                    DCEventLogUtil.getInstance().addEvent(10017, SYMClientUtil.getCurrentlyLoggedInUserName(request), null, i18nKey, i18nArgs, false);
                    // For PXE with a remote office other than -1, the success JSON is written
                    // before the remote-office zip is built, so the client gets its answer without
                    // waiting for the zip.
                    if(office != null && Long.valueOf(office) != -1 && mediaType.equalsIgnoreCase("PXE")){
                        Long peMediaId = OSDPEMediaUtil.getInstance().getPeMediaId(peMediaJSON.getString("PE_MEDIA_NAME"));
                        out.print(mediaJSON);
                        OSDPEMediaUtil.getInstance().createPxeZipForRemoteOffices(peMediaId,null,"PXE");   //No I18N
                        return null;
                    }
                } 
                else {
                    mediaJSON.put(MESSAGE, mediaCreateJSONArray);
                    osdLogger.log(Level.INFO,mediaCreateJSONArray.toString());
                }
                out.print(mediaJSON);
                return null;
            } catch (SyMException symEx) {
                // A native failure during creation sets the busy flag back to 0 before the error
                // JSON is written.
                OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS", Integer.toString(0));
                mediaJSON.put("ERROR", OSDPEMediaUtil.getInstance().getSyMExceptionMessage(symEx.getErrorCode())); //No I18N
                out.print(mediaJSON);
                return null;
            }
        }
        catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Excepiton in creatingMedia : ", ex); // No I18N
            throw ex;
        }
    }

    /**
     * This will take care modifications like adding or removing drivers of existing media and it will ask PEcreator to
     * carry out these modifications in the source media, writing a message as a response after the completion of modification
     * @param request
     * @param response
     * @param mapping
     * @return null; a JSON with errors in case of errors during modification, otherwise a JSON with just message(boolean), is written to the response
     */
    public ActionForward modifyMedia(HttpServletRequest request,HttpServletResponse response,ActionMapping mapping) throws Exception {
        // Works out which drivers were added or removed, rebuilds the media on a copy of its
        // folder, and swaps the copy in only when the native call reports no failed drivers. It
        // writes JSON in the same form as createMedia.
        try {
            PrintWriter out = response.getWriter();
            response.addHeader("Content-Type", "application/json");
            String addedDrivers = request.getParameter("drivers");
            String mediaID = request.getParameter("MEDIA_ID");
            // The ids already on the media, as a comma-separated string to compare with the edited
            // list in "drivers".
            String exisitingDrivers = OSDPEMediaUtil.getInstance().getMediaSelectedDrivers(Long.parseLong(mediaID));
            // RO is parsed before any work, so a missing value throws before the media folder is
            // copied.
            Long remoteOffice = Long.valueOf(request.getParameter(RO));
            String[] addedDriversArray = addedDrivers.split(",");   //No I18N
            String[] exisitingDriversArray = exisitingDrivers.split(",");    //No I18N
            ArrayList<String> deletedDriverList = new ArrayList<>();
            ArrayList<String> newDriverList = new ArrayList<>();
            Row mediaDetailsRow = OSDUtil.getInstance().getPersistence().get("PEMediaDetails", new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), mediaID, Criteria.EQUAL)).getFirstRow("PEMediaDetails");
            Long peMediaType = Long.parseLong(mediaDetailsRow.get("PE_MEDIA_TYPE").toString());
            String mediaType = OSDPEMediaUtil.getInstance().getMediaType(peMediaType);
            // The stored tool version is passed to the native modify call along with the tool
            // path.
            int peToolVersion = Integer.parseInt(mediaDetailsRow.get("PE_TOOL_VERSION").toString());

            // Existing ids that are absent from the edited list are the ones to remove. With
            // existing "4,5,6" and edited "5,6,7", deletedDriverList is [4].
            for (int existingDriverIndex = 0; existingDriverIndex < exisitingDriversArray.length; existingDriverIndex++) {
                boolean driverFound = false;
                for (int addedDriverIndex = 0; addedDriverIndex < addedDriversArray.length; addedDriverIndex++) {
                    if (exisitingDriversArray[existingDriverIndex].equals(addedDriversArray[addedDriverIndex])) {
                        driverFound = true;
                        break;
                    }

                }
                if (!driverFound) {
                    deletedDriverList.add(exisitingDriversArray[existingDriverIndex]);
                }
            }
            // Edited ids that are absent from the existing list are the ones to add. In the same
            // example, newDriverList is [7]. Ids that appear in both lists are left alone.
            for (int addedDriverIndex = 0; addedDriverIndex < addedDriversArray.length; addedDriverIndex++) {
                boolean driverFound = false;
                for (int existingDriverIndex = 0; existingDriverIndex < exisitingDriversArray.length; existingDriverIndex++) {
                    if (exisitingDriversArray[existingDriverIndex].equals(addedDriversArray[addedDriverIndex])) {
                        driverFound = true;
                        break;
                    }
                }
                if (!driverFound) {
                    newDriverList.add(addedDriversArray[addedDriverIndex]);
                }
            }
            JSONObject mediaJSON = new JSONObject();
            JSONArray selectedDriversListJSON = new JSONArray();
            Hashtable<String, Long> infLocationMapping =  new Hashtable<>();
            Object[] newDriversArray = newDriverList.toArray();
            Object[] deletedDriversArray = deletedDriverList.toArray();
            // Removed drivers are passed to the native call as INF file names, not ids.
            String[] deletedFileNames = OSDPEMediaUtil.getInstance().getINFFileNames(Arrays.copyOf(deletedDriversArray, deletedDriversArray.length, String[].class));
            String[] newDrivers = Arrays.copyOf(newDriversArray, newDriversArray.length, String[].class);
            // Fills selectedDriversListJSON with the new drivers' repository details, and
            // infLocationMapping with driver path to id, which turns failed paths back into ids
            // below.
            OSDPEMediaUtil.getInstance().getDriverRepositoryDetails(null, newDrivers, selectedDriversListJSON, infLocationMapping);
            // The folder is copied to TEMP_PATH plus the media id, for example "...\PXEMedia0"
            // becomes "...\PXEMedia07" for id 7. The native call changes only this copy, so the
            // original stays intact if the change fails.
            FileUtils.copyDirectory(new File(mediaDetailsRow.get("TEMP_PATH").toString()), new File(mediaDetailsRow.get("TEMP_PATH").toString() + mediaID));
            try {
                // The busy flag is set to 2 during the native call. The finally block below sets
                // it back to 0 on every exit.
                OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS", Integer.toString(2));    //No I18N
                // The media row gets status 4 with the progress text. It moves to 5 with the
                // success text or to 6 with the failure text.
                OSDPEMediaUtil.getInstance().updatePeMediaStatus(mediaDetailsRow.get("PE_MEDIA_NAME").toString(), 4, I18N.getMsg("osd.media.common.MODIFY_MEDIA_ALERT_PROGRESS", new Object[0])); //No I18N
                JSONObject peMediaInfoJSON = new JSONObject();
                OSDPEMediaUtil.getInstance().getPeMediaInfoJSON(peMediaInfoJSON, mediaDetailsRow,null,null);
                String mediaModifyNativeResponseString = OSDWinAccessProvider.getInstance().modifyPEMedia(mediaDetailsRow.get("TEMP_PATH").toString() + mediaID, mediaDetailsRow.get("PE_TOOL_PATH").toString(), peToolVersion, Integer.parseInt(mediaDetailsRow.get("PE_MEDIA_FOR").toString()), Integer.parseInt(mediaDetailsRow.get("PE_MEDIA_ARCHITECTURE").toString()), selectedDriversListJSON.toString(), deletedFileNames, peMediaInfoJSON.toString());
                osdLogger.log(Level.INFO,"MEDIARESPONSE ==> "+mediaModifyNativeResponseString); //No I18N
                OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS", Integer.toString(0));
                // A JSON null under the PECreator key is handled like an empty DriverList: the
                // change is accepted.
                JSONObject mediaModifyMessageJSON = (JSONObject) JSONCreator.getInstance().getJson(mediaModifyNativeResponseString);
                Object mediaCreationResponseObject = mediaModifyMessageJSON.get(MEDIA_CREATION_JSON_KEY);
                JSONArray mediaModifyJSONArray = new JSONArray();
                if (!JSONObject.NULL.equals(mediaCreationResponseObject)) {
                    mediaModifyMessageJSON = (JSONObject) mediaModifyMessageJSON.get(MEDIA_CREATION_JSON_KEY);
                    // A non-empty DriverList means some drivers failed. Each DRIVER_LOCATION is
                    // replaced by its driver id (null if the path is not in the mapping), those
                    // ids get driver status 1, and the working copy is deleted while the original
                    // folder is kept.
                    if (mediaModifyMessageJSON.getJSONArray(DRIVER_LIST).length() != 0) {
                        OSDPEMediaUtil.getInstance().updatePeMediaStatus(mediaDetailsRow.get("PE_MEDIA_NAME").toString(), 6, I18N.getMsg("osd.media.common.MODIFY_MEDIA_FAILED", new Object[0])); // No I18N
                        JSONArray errorPaths = mediaModifyMessageJSON.getJSONArray(DRIVER_LIST);
                        String[] failedToAddDrivers = new String[errorPaths.length()];
                        for (int jsonArrayIndex = 0; jsonArrayIndex < errorPaths.length(); jsonArrayIndex++) {
                            String path = ((JSONObject) errorPaths.get(jsonArrayIndex)).getString("DRIVER_LOCATION");
                            Long infID = infLocationMapping.get(path);
                            failedToAddDrivers[jsonArrayIndex] = String.valueOf(infID);
                            ((JSONObject) errorPaths.get(jsonArrayIndex)).put("DRIVER_LOCATION", infID);
                        }
                        mediaModifyJSONArray = errorPaths;
                        OSDPEMediaUtil.getInstance().updateMediaDriverStatus(failedToAddDrivers, Long.valueOf(mediaID), 1);
                        FileUtils.deleteDirectory(new File(mediaDetailsRow.get("TEMP_PATH").toString() + mediaID));
                    } 
                    else {
                        // On success the original folder is deleted, the copy is renamed into its
                        // place, and the driver rows are updated. For ISO media the ISO is then
                        // rebuilt from the new folder, and copyPeMedia adds ".iso" to the path.
                        OSDPEMediaUtil.getInstance().updatePeMediaStatus(mediaDetailsRow.get("PE_MEDIA_NAME").toString(), 5, I18N.getMsg("osd.media.common.MODIFY_MEDIA_SUCCESS", new Object[0])); //No I18N
                        FileUtils.deleteDirectory(new File(mediaDetailsRow.get("TEMP_PATH").toString()));
                        new File(mediaDetailsRow.get("TEMP_PATH").toString() + mediaID).renameTo(new File(mediaDetailsRow.get("TEMP_PATH").toString()));
                        OSDPEMediaUtil.getInstance().updateMediaDrivers(mediaID, newDrivers, Arrays.copyOf(deletedDriverList.toArray(), (deletedDriverList.size()), String[].class));
                        if(mediaType.equalsIgnoreCase("ISO")) {    //No I18N
                            copyPeMedia(peMediaType, mediaDetailsRow, false, mediaDetailsRow.get("TEMP_PATH").toString());
                        }
                        mediaModifyJSONArray = new JSONArray();
                    }
                } 
                else {
                    // Same swap as above, except that for ISO media the old .iso file is also
                    // deleted before it is rebuilt.
                    OSDPEMediaUtil.getInstance().updatePeMediaStatus(mediaDetailsRow.get("PE_MEDIA_NAME").toString(), 5, I18N.getMsg("osd.media.common.MODIFY_MEDIA_SUCCESS", new Object[0])); //No I18N
                    FileUtils.deleteDirectory(new File(mediaDetailsRow.get("TEMP_PATH").toString()));
                    new File(mediaDetailsRow.get("TEMP_PATH").toString() + mediaID).renameTo(new File(mediaDetailsRow.get("TEMP_PATH").toString()));
                    if(mediaType.equalsIgnoreCase("ISO")) { //No I18N
                        new File(mediaDetailsRow.get("TEMP_PATH").toString()+".iso").delete(); //No I18N
                        copyPeMedia(peMediaType, mediaDetailsRow, false, mediaDetailsRow.get("TEMP_PATH").toString());
                    }
                    OSDPEMediaUtil.getInstance().updateMediaDrivers(mediaID, newDrivers, Arrays.copyOf(deletedDriverList.toArray(), (deletedDriverList.size()), String[].class));
                    mediaModifyJSONArray = new JSONArray();
                }
                // An empty error array logs event 10019 and returns {"Message":true}; otherwise
                // the failed drivers are returned.
                if (mediaModifyJSONArray.length() == 0) {
                    String i18nKey = "osd.media.common.MODIFY_MEDIA_EVENT"; //No I18N
                    Object i18nArgs = mediaType+"@@@"+mediaDetailsRow.get("PE_MEDIA_NAME").toString();
                    DCEventLogUtil.getInstance().addEvent(10019, SYMClientUtil.getCurrentlyLoggedInUserName(request), null, i18nKey, i18nArgs, false);
                    mediaJSON.put(MESSAGE, true);
                } 
                else {
                    mediaJSON.put(MESSAGE, mediaModifyJSONArray);
                    osdLogger.log(Level.INFO,mediaModifyJSONArray.toString());
                }
                // The JSON is written before the optional PXE zip rebuild, so the client is not
                // kept waiting for it.
                out.write(mediaJSON.toString());
                if(remoteOffice != OSDConstants.LONG_ONE && mediaType.equalsIgnoreCase("PXE")){ //No I18N
                    OSDPEMediaUtil.getInstance().createPxeZipForRemoteOffices(Long.valueOf(mediaID),null,"PXE");   //No I18N
                }
                return null;
            } catch (SyMException symEx) {
                // A native failure marks the media with status 6 and the mapped error text, and
                // returns that text as ERROR.
                osdLogger.log(Level.INFO,symEx.getMessage());
                OSDPEMediaUtil.getInstance().updatePeMediaStatus(mediaDetailsRow.get("PE_MEDIA_NAME").toString(), 6, OSDPEMediaUtil.getInstance().getSyMExceptionMessage(symEx.getErrorCode())); //No I18N
                mediaJSON.put("ERROR", OSDPEMediaUtil.getInstance().getSyMExceptionMessage(symEx.getErrorCode())); //No I18N
                out.print(mediaJSON);
                return null;
            } 
            catch (Exception ex) {
                osdLogger.log(Level.WARNING, "Exception in modifying Media : ", ex); // No I18N
                throw ex;
            }
            finally {
                // Runs after the success, SyMException and rethrow paths alike, so the busy flag
                // never stays at 2 after this method.
                OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS",Integer.toString(0)); 
            }
        } 
        catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in modifying Media : ", ex); // No I18N
            throw ex;
        }
    }

    /**
     * Writes the list of external disk drives to the response
     */
    public ActionForward getExternalDriversList(HttpServletRequest request, HttpServletResponse response, ActionMapping mapping) throws Exception
    {
        // Writes the disk drive list from the native layer as a JSON array and logs the same list.
        // Failures are logged and rethrown.
        try {
            JSONArray externalDriveList = new JSONArray(OSDWinAccessProvider.getInstance().getDiskDrive());
            response.getWriter().print(externalDriveList);
            osdLogger.log(Level.INFO, externalDriveList.toString());
            return null;
        }
        catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting External Drivers list ", ex); // No I18N
            throw ex;
        }
    }

    /**
     * Download the requested ISO file
     */
     public ActionForward downloadISOMedia(HttpServletRequest request,HttpServletResponse response)throws Exception
    {
        FileInputStream fileInputStream = null;        
        try {
            int b;
            String mediaIdStr = request.getParameter("peMediaID");
            String mediaNameStr = request.getParameter("PE_MEDIA_NAME");
            OutputStream out = response.getOutputStream();
            // These headers ask for a binary download with no caching. The second Cache-Control
            // call replaces the first, so the value sent is "public".
            response.setHeader("Pragma", "public");
            response.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
            response.setHeader("Expires", "0");
            response.setHeader("Cache-Control", "public");
            response.setHeader("Content-Description:", "File Transfer");
            response.setContentType("application/octet-stream");
            response.setHeader("Content-Transfer-Encoding", "binary");
            // A cookie built from the request and the mediaType parameter is added with a
            // 600-second lifetime before the body is written.
            Cookie cookie = DMCookieUtil.generateDMCookies(request,"OSDeployer",request.getParameter("mediaType"));
            cookie.setMaxAge(600);
            response.addCookie(cookie);     
            DataObject mediaDO;
            if(mediaIdStr != null){
                // The id takes priority; when it is absent the media is looked up by PE_MEDIA_NAME
                // instead.
                mediaDO = OSDUtil.getInstance().getPersistence().get("PEMediaDetails", new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), Integer.parseInt(mediaIdStr), Criteria.EQUAL));                
            }
            else{
                mediaDO = OSDUtil.getInstance().getPersistence().get("PEMediaDetails", new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_NAME"), mediaNameStr, Criteria.EQUAL, false));
            }
            response.setHeader("Content-Disposition", "attachment; filename=" + mediaDO.getFirstValue("PEMediaDetails", "PE_MEDIA_NAME").toString() + ".iso");
            String directoryPath = "";
            boolean isROMedia = false;
            // isModified=true selects the modified copy at TEMP_PATH plus the id and sets its
            // status to 2. That copy path is deleted once the file has been sent.
            if(OSDUtil.getInstance().requestContains(request.getParameterNames(), "isModified")   //No I18N
                    && request.getParameter("isModified").equalsIgnoreCase("true")){    //No I18N
                 directoryPath = mediaDO.getFirstValue("PEMediaDetails","TEMP_PATH")+String.valueOf(mediaDO.getFirstValue("PEMediaDetails", "PE_MEDIA_ID"));
                 mediaNameStr = (mediaNameStr != null) ? mediaNameStr : mediaDO.getFirstValue("PEMediaDetails","PE_MEDIA_NAME").toString();
                 isROMedia = true;
                 OSDPEMediaUtil.getInstance().updatePeMediaStatus(mediaNameStr, 2, null);
            }else{
                directoryPath = mediaDO.getFirstValue("PEMediaDetails","TEMP_PATH").toString();
            }
            // The file is the folder path plus ".iso", so TEMP_PATH "...\ISOMedia1" streams
            // "...\ISOMedia1.iso". A missing file raises the IOException that is logged below.
            fileInputStream = new FileInputStream(directoryPath+".iso");
            byte[] bytes = new byte[1024];
            // Copies in 1 KB blocks until read returns -1.
            while ((b = fileInputStream.read(bytes)) >= 0) {
                out.write(bytes, 0, b);
            }
            out.flush();
            out.close();
            if(isROMedia) {
                new File(directoryPath).delete();
            }
            // The download event (10020) is logged only after the whole file has been written and
            // the stream closed.
            String i18nKey = "osd.media.common.DOWNLOAD_MEDIA_EVENT"; //No I18N
            Object i18nArgs = "ISO"+"@@@"+mediaDO.getFirstValue("PEMediaDetails","PE_MEDIA_NAME").toString();
            DCEventLogUtil.getInstance().addEvent(10020, SYMClientUtil.getCurrentlyLoggedInUserName(request), null, i18nKey, i18nArgs, false);
        }
        catch(IOException ioEx)  {
                osdLogger.log(Level.WARNING, "Media files missing  : "+ioEx);
        }
        catch (Exception ex) {
            osdLogger.log(Level.INFO, "Exception in downloadISOMedia() :"+ex);
        }
        finally {
            // The input file is closed on every path. Errors from closing are only logged.
            try{
                if (fileInputStream != null){
                  fileInputStream.close();
                }
            }
            catch (IOException e) {
                osdLogger.log(Level.WARNING, "Exception in closing File stream : "+e);
            }
        }
        return null;

    }

    /**
     * Download the requested USB media as a zip file
     */
    public ActionForward downloadUSBMedia(HttpServletRequest request,HttpServletResponse response)throws Exception
    {
        // The output stream is taken before the try so the finally block can flush and close it on
        // every path.
        OutputStream out = response.getOutputStream();
        try {
            String mediaIdStr = request.getParameter("peMediaID");     
                response.setHeader("Pragma", "public");
                response.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
                response.setHeader("Expires", "0");
                response.setHeader("Cache-Control", "public");
                response.setHeader("Content-Description:", "File Transfer");
                response.setContentType("application/zip");
                response.setHeader("Content-Transfer-Encoding", "binary");
                // Same cookie as the ISO download, also with a 600-second lifetime.
                Cookie cookie = DMCookieUtil.generateDMCookies(request,"OSDeployer",request.getParameter("mediaType"));
                cookie.setMaxAge(600);
                response.addCookie(cookie);
                DataObject mediaDO;
                String mediaNameStr = request.getParameter("PE_MEDIA_NAME");
                if(mediaIdStr != null){
                    mediaDO = OSDUtil.getInstance().getPersistence().get("PEMediaDetails", new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), Integer.parseInt(mediaIdStr) , QueryConstants.EQUAL));
                }else{
                    mediaDO = OSDUtil.getInstance().getPersistence().get("PEMediaDetails", new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_NAME"), mediaNameStr , QueryConstants.EQUAL));
                }
                // The name is taken from the stored row, so the zip file name and the event use
                // the stored name even when the request gave only an id.
                mediaNameStr = mediaDO.getFirstValue("PEMediaDetails", "PE_MEDIA_NAME").toString();
                response.setHeader("Content-Disposition", "attachment; filename=" + mediaNameStr + ".zip");
                String directoryPath ="";
                boolean isROMedia = false;
                if(OSDUtil.getInstance().requestContains(request.getParameterNames(), "isModified")   //No I18N
                        && request.getParameter("isModified").equalsIgnoreCase("true")){    //No I18N
                    // The modified copy is read from TEMP_PATH plus the id plus "\media". Its
                    // status is set to 2 and the path is deleted after zipping, as in the ISO
                    // download.
                    directoryPath = mediaDO.getFirstValue("PEMediaDetails","TEMP_PATH") + String.valueOf(mediaDO.getFirstValue("PEMediaDetails", "PE_MEDIA_ID")) + File.separator + "media";
                    isROMedia = true;
                    OSDPEMediaUtil.getInstance().updatePeMediaStatus(mediaNameStr, 2, null);
                }else{
                    directoryPath = mediaDO.getFirstValue("PEMediaDetails", "TEMP_PATH") + File.separator + "media";
                }
                File directoryToZip = new File(directoryPath);
                List<File> fileList = new ArrayList();
                // Collects every file and folder under the media folder first, then streams them
                // as one zip.
                getAllFiles(directoryToZip, fileList);
                writeZipFile(directoryToZip, fileList, out);
                String mediaType ="USB";    //No I18N
                // The event label comes from the stored type: 1 = PXE, 2 = USB, anything else =
                // ISO.
                if (Long.parseLong((mediaDO.get("PEMediaDetails", "PE_MEDIA_TYPE").toString())) == 1L){
                    mediaType ="PXE";      //No I18N      
                }
                else if(Long.parseLong((mediaDO.get("PEMediaDetails", "PE_MEDIA_TYPE").toString())) == 2L){
                    mediaType ="USB";     //No I18N    
                }
                else{
                    mediaType ="ISO";   //No I18N
                }
                if(isROMedia) {
                    new File(directoryPath).delete();
                }
            String i18nKey = "osd.media.common.DOWNLOAD_MEDIA_EVENT"; //No I18N
            Object i18nArgs = mediaType+"@@@"+mediaNameStr;
            DCEventLogUtil.getInstance().addEvent(10020, SYMClientUtil.getCurrentlyLoggedInUserName(request), null, i18nKey, i18nArgs, false);
        }
        catch (Exception ex) {
            // Errors are logged at INFO only, so the browser may receive a cut-off zip.
            osdLogger.log(Level.INFO, "Exception downloadUSBMedia() : " + ex);
        }
        finally{
            try {
                out.flush();
                out.close();
            } catch (Exception ex) {
                osdLogger.log(Level.WARNING, "Exception in closing streams", ex); //No I18N
            }
        }
        return null;

    }

    /**
     * Walks the folder depth first and adds both files and folders to fileList. Any entry whose
     * path contains "PXE_BOOT" is skipped and not entered, so nothing below it is included.
     * listFiles returns null for a path that is not a folder, which ends in an exception that is
     * logged and rethrown.
     */
    public void getAllFiles(File dir, List<File> fileList) throws Exception {
        try {
            File[] files = dir.listFiles();
            for (File file : files) {
                if (file.toString().contains("PXE_BOOT")) {
                    continue;
                }
                fileList.add(file);
                if (file.isDirectory()) {
                    getAllFiles(file, fileList);
                }
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception getAllFiles() : ", ex);
            throw ex;
        }
    }

    /**
     * Writes USBCopy.bat as the first entry, then each non-folder from fileList through addToZip.
     * A missing batch file throws FileNotFoundException, which is rethrown. Closing the zip stream
     * in finally also closes the response stream it wraps.
     */
    public void writeZipFile(File directoryToZip, List<File> fileList, OutputStream fos) throws Exception {
        FileInputStream fis = null;
        ZipOutputStream zos = new ZipOutputStream(fos);
        try {
            File usbCopyBatFile = new File(OSDUtil.getInstance().getServerInstallationPath() + File.separator + "bin" + File.separator + "USBCopy.bat").getAbsoluteFile();
            fis = new FileInputStream(usbCopyBatFile);
            String zipFilePath = "USBCopy.bat";
            ZipEntry zipEntry = new ZipEntry(zipFilePath);
            zos.putNextEntry(zipEntry);
            byte[] bytes = new byte[1024];
            int length;
            // Copies the batch file in 1 KB blocks until read returns -1, then closes the entry.
            while ((length = fis.read(bytes)) >= 0) {
                zos.write(bytes, 0, length);
            }
            zos.closeEntry();
            fis.close();
            for (File file : fileList) {
                if (!file.isDirectory()) {
                    addToZip(directoryToZip, file, zos);
                }
            }

        } catch (FileNotFoundException e) {
            osdLogger.log(Level.WARNING, "File not found : " + e);
            throw e;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in writeZipFile()  : " + e);
            throw e;
        } finally {
            zos.close();
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    osdLogger.log(Level.WARNING, "Exception in closing File stream : " + e);
                }
            }
        }
    }

    /**
     * Adds one file under a name relative to the zipped folder. For folder "C:\m\media" and file
     * "C:\m\media\boot\bcd", the canonical prefix plus one separator is removed, which gives
     * "boot\bcd".
     */
    public void addToZip(File directoryToZip, File file, ZipOutputStream zos) throws Exception {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            String zipFilePath = file.getCanonicalPath().substring(directoryToZip.getCanonicalPath().length() + 1, file.getCanonicalPath().length());
            ZipEntry zipEntry = new ZipEntry(zipFilePath);
            zos.putNextEntry(zipEntry);
            byte[] bytes = new byte[1024];
            int length;
            while ((length = fis.read(bytes)) >= 0) {
                zos.write(bytes, 0, length);
            }
            zos.closeEntry();

        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in addToZip() : " + file.toString() + "\n" + e);
            throw e;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    osdLogger.log(Level.WARNING, "Exception in closing File stream : " + e);
                }
            }
        }
    }

    /**
     * Used to check the availability of Windows Assessment and Deployment Kit PE Tool in the User selected Path
     * @param request
     * @param response
     * @return null
     */
    public ActionForward checkPEPath(HttpServletRequest request,HttpServletResponse response) throws Exception {
        // Writes "true" and stores the path when a supported PE tool layout is found under it, and
        // "false" otherwise. An empty path makes charAt(-1) throw, which is only logged and leaves
        // the body empty.
        try {
            String pePath = request.getParameter("path");
            // Ensures a trailing backslash so the relative checks below join cleanly: "C:\Kits"
            // becomes "C:\Kits\".
            if (pePath.charAt(pePath.length()-1) != '\\') {
                pePath = pePath.concat(File.separator);
            }
            String windowsPeCheck = "Assessment and Deployment Kit"+File.separator+"Windows Preinstallation Environment"+File.separator+"copype.cmd";    //No I18N
            String deploymentCheck = "Assessment and Deployment Kit"+File.separator+"Deployment Tools"+File.separator+"amd64"+File.separator+"DISM"+File.separator+"dism.exe";    //No I18N
            String dismCheck = "Servicing"+File.separator+"dism.exe";    //No I18N
            String peimgCheck = "PETools"+File.separator+"peimg.exe";    //No I18N

            // A path is accepted when copype.cmd and the amd64 dism.exe are both present under the
            // Assessment and Deployment Kit folders. A path that has only Servicing\dism.exe or
            // only PETools\peimg.exe is also accepted.
            if((new File(pePath+windowsPeCheck).exists() && new File(pePath+deploymentCheck).exists()) || new File(pePath+dismCheck).exists() || new File(pePath+peimgCheck).exists()) {
                OSDPEMediaUtil.getInstance().addOrUpdatePEToolPath(pePath);
                response.getWriter().write("true"); //No I18N
            }
            else{
                response.getWriter().write("false"); //No I18N
            }
        } catch (Exception ex) {
            osdLogger.log(Level.SEVERE, "Exception in checking PE Tool Path");    //No I18N
        }
        return null;
    }
   /**
    * Builds the tool download page. It lists which tool versions are installed or only partly
    * installed, forwards elsewhere when at least two usable versions exist, and reports any active
    * download or recent stop. Errors are logged and the page is still shown.
    */
   public ActionForward showToolDownload(HttpServletRequest request,ActionMapping mapping) throws Exception
    {
                int latestToolVersion = -1;
        try {
                // The default download folder is the canonical form of osDeployer\osdPETool under
                // the server installation path.
                request.setAttribute("defaultDownloadPath",new File(OSDUtil.getInstance().getServerInstallationPath() + File.separator + "osDeployer" + File.separator + "osdPETool" + File.separator).getCanonicalPath());
                request.setAttribute("defaultInstallPath",OSDWinAccessProvider.getInstance().getPEInstallPath());
                String peTools = new String();
                try {
                    peTools = OSDWinAccessProvider.getInstance().getPETools();
                } catch (SyMException symEx) {
                    osdLogger.log(Level.INFO,"Exception in getPETools() : "+symEx.getMessage());    //No I18N
                }
                int versionsCount = 0;
                if(!peTools.equals("")){    //No I18N
                    // Tool details are keyed by version (10, 5, 4). An IS_PE_USABLE of 0 is
                    // reported through the "partial" attributes along with its path, and 1 counts
                    // toward versionsCount.
                    Hashtable<Integer, Hashtable> toolDetails =  OSDPEMediaUtil.getInstance().getPEToolsHashUI(new JSONObject(peTools).getJSONArray("PEtoolDetail")); //No I18N
                    if(toolDetails.containsKey(10)) {
                        if(Integer.parseInt(toolDetails.get(10).get("IS_PE_USABLE").toString()) == 0) {    //No I18N
                            // Each backslash is doubled for use inside page script strings:
                            // "C:\ADK" becomes "C:\\ADK". The regex "\\\\" matches one backslash
                            // and the replacement "\\\\\\\\" writes two.
                            request.setAttribute("partialToolVersion10Path",toolDetails.get(10).get("PE_TOOL_PATH").toString().replaceAll("\\\\", "\\\\\\\\"));    //No I18N
                            request.setAttribute("partialToolVersion10",true);   //No I18N
                        }
                        else{
                            request.setAttribute("partialToolVersion10", false);    //No I18N
                            request.setAttribute("toolVersion10", true);    //No I18N
                            versionsCount++;
                        }
                    }
                    else{
                        request.setAttribute("partialToolVersion10", false);    //No I18N
                    }
                    // Versions 5 and 4 set each other's flags. Whenever version 5 is present,
                    // toolVersion4 is set true. A partial version 5 also sets toolVersion5 when
                    // version 4 is present.
                    if(toolDetails.containsKey(5)) {
                        if(Integer.parseInt(toolDetails.get(5).get("IS_PE_USABLE").toString()) == 0){  //No I18N
                            request.setAttribute("partialToolVersion5", true);   //No I18N
                            request.setAttribute("partialToolVersion5Path", toolDetails.get(5).get("PE_TOOL_PATH").toString().replaceAll("\\\\", "\\\\\\\\")); //No I18N
                            if(toolDetails.containsKey(4)) {
                                request.setAttribute("toolVersion5",true);  //No I18N
                            }
                        }
                        else{
                            request.setAttribute("partialToolVersion5", false); //No I18N
                            request.setAttribute("toolVersion5", true); //No I18N
                            versionsCount++;
                        }
                        request.setAttribute("toolVersion4",true);  //No I18N
                    }
                    else{
                        request.setAttribute("partialToolVersion5", false); //No I18N
                    }
                    // The mirror of the version 5 block: whenever version 4 is present,
                    // toolVersion5 is set true, and a partial version 4 sets toolVersion4 when
                    // version 5 is present.
                    if(toolDetails.containsKey(4)) {    //No I18N
                        if(Integer.parseInt(toolDetails.get(4).get("IS_PE_USABLE").toString()) == 0){  //No I18N
                            request.setAttribute("partialToolVersion4", true);  //No I18N
                            request.setAttribute("partialToolVersion4Path", toolDetails.get(4).get("PE_TOOL_PATH").toString().replaceAll("\\\\", "\\\\\\\\")); //No I18N
                            if(toolDetails.containsKey(5)) {    //No I18N
                                request.setAttribute("toolVersion4",true);  //No I18N
                            }
                        }
                        else{
                            request.setAttribute("partialToolVersion4", false); //No I18N
                            request.setAttribute("toolVersion4", true); //No I18N
                            versionsCount++;
                        }
                        request.setAttribute("toolVersion5",true);  //No I18N
                    }
                    else{
                        request.setAttribute("partialToolVersion4", false); //No I18N
                    }
                }
                // Only usable versions are counted, so two partial installs still lead to the
                // download page.
                if(versionsCount >= 2){
                    request.setAttribute("actionStr", "allToolVersionsExist");    //No I18N
                    return mapping.findForward("toolVersionsExist");    //No I18N
                }
                // check whether the back ground tool download in progress
                DataObject currentToolDownloadDO = OSDUtil.getInstance().getPersistence().get("PEToolInstallationDetails", new Criteria(Column.getColumn("PEToolInstallationDetails", "PE_TOOL_STATUS"), new int[]{2,3}, Criteria.IN));
                if(!currentToolDownloadDO.isEmpty()){
                   request.setAttribute("toolDownloadInProgress", true);    //No I18N
                   request.setAttribute("toolDownloadVersion", currentToolDownloadDO.getFirstValue("PEToolInstallationDetails","PE_TOOL_VERSION").toString());    //No I18N
                   request.setAttribute("toolDownloadStatus", currentToolDownloadDO.getFirstValue("PEToolInstallationDetails","PE_TOOL_STATUS").toString());    //No I18N
                   request.setAttribute("toolDownloadPath", currentToolDownloadDO.getFirstValue("PEToolInstallationDetails","PE_TOOL_DOWNLOAD_PATH").toString());  //No I18N
                   request.setAttribute("toolInstallPath", currentToolDownloadDO.getFirstValue("PEToolInstallationDetails","PE_TOOL_INSTALLATION_PATH").toString());  //No I18N
                   request.setAttribute("toolDownloadDelete", currentToolDownloadDO.getFirstValue("PEToolInstallationDetails","PE_TOOL_DELETE").toString());    //No I18N
                }else{
                    request.setAttribute("toolDownloadInProgress", false); //No I18N
                }
                // A stop recorded less than 10000 ms ago sets waitForToolDownload. A stop at t
                // seen at t + 4000 ms sets it; at t + 12000 ms it is not set.
                if((OSDUtil.getInstance().getOSDParameter("lastToolDownloadStopped") != null)
                        && (System.currentTimeMillis() - Long.parseLong(OSDUtil.getInstance().getOSDParameter("lastToolDownloadStopped"))) < 10000){
                    request.setAttribute("waitForToolDownload",true);//No I18N
                }
                String helpDocTag = OSDPEMediaUtil.getInstance().getWinPEHelpDocHashTag();
                request.setAttribute("HELP_DOC_HASH_TAG",helpDocTag); //No I18N
        }
        catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in showToolDownload : ",ex);
        }
        return mapping.findForward("showToolDownload");
    }
    /**
     * Answers a polling call for one tool download with JSON status, percent and any non-empty
     * remarks, or {"DOWNLOAD_STATUS":-1} when no row has that id.
     */
    public ActionForward checkToolDownloadStatus(HttpServletRequest request,HttpServletResponse response) throws Exception {
        try {
            JSONObject responseJSON = new JSONObject();
            int toolInstallID = Integer.parseInt(request.getParameter("toolID"));
            DataObject currentToolDownloadDO = OSDUtil.getInstance().getPersistence().get("PEToolInstallationDetails", new Criteria(Column.getColumn("PEToolInstallationDetails", "PE_TOOL_ID"), toolInstallID, Criteria.EQUAL));
            if(!currentToolDownloadDO.isEmpty()){
               responseJSON.put("DOWNLOAD_STATUS",currentToolDownloadDO.getFirstValue("PEToolInstallationDetails","PE_TOOL_STATUS"));    //No I18N
               responseJSON.put("DOWNLOAD_PERCENT",currentToolDownloadDO.getFirstValue("PEToolInstallationDetails","COMPLETED_PERCENT"));    //No I18N
               if(currentToolDownloadDO.getFirstValue("PEToolInstallationDetails","REMARKS") != null && !currentToolDownloadDO.getFirstValue("PEToolInstallationDetails","REMARKS").toString().equals("")){
               responseJSON.put("DOWNLOAD_REMARKS",currentToolDownloadDO.getFirstValue("PEToolInstallationDetails","REMARKS"));  //No I18N
               }
            }else{
                responseJSON.put("DOWNLOAD_STATUS",-1);
            }
            response.setContentType("application/json");
            response.getWriter().write(responseJSON.toString());
            return null;
        }
        catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Excepiton in checking Tool Download Status : ",ex);
            throw ex;
        }
   }
    /**
     * Checks the version, paths, free space and any active download, then fetches the installer
     * and hands off to the background install. The result is written as JSON, with each problem
     * under its own key.
     */
    public ActionForward startToolDownload(HttpServletRequest request,HttpServletResponse response) throws Exception {
        JSONObject responseJSON = new JSONObject();
        try {
            int toolVersion = Integer.parseInt(request.getParameter("toolVersion"));
            String downloadPath = request.getParameter("downloadPath");
            String installPath = request.getParameter("installPath");
            Boolean isDefaultInstallPath = Boolean.parseBoolean(request.getParameter("isDefaultInstall"));
            Boolean isDefaultDownloadPath = Boolean.parseBoolean(request.getParameter("isDefaultDownload"));
            boolean deleteDownload = Boolean.parseBoolean(request.getParameter("deleteDownload"));
            File downloadLocation = new File(downloadPath);
            File installLocation = new File(installPath);
            String peTools = new String();
            boolean isInstallPathValid = false;
            boolean isDownloadPathValid = false;
            try {
                peTools = OSDWinAccessProvider.getInstance().getPETools();
            } catch (SyMException symEx) {
                osdLogger.log(Level.INFO,"Exception in getPETools() : "+symEx.getMessage());    //No I18N
            }
            if(!peTools.equals("")){    //No I18N
                Hashtable<Integer, Hashtable> toolDetails =  OSDPEMediaUtil.getInstance().getPEToolsHashUI(new JSONObject(peTools).getJSONArray("PEtoolDetail")); //No I18N
                // A version that is already installed and usable gets VERSION_ERR, but the other
                // checks still run so every problem is reported together.
                if(toolDetails.containsKey(toolVersion) && Integer.parseInt(toolDetails.get(toolVersion).get("IS_PE_USABLE").toString()) ==1){
                    responseJSON.put("VERSION_ERR",I18N.getMsg("osd.media.tool.VERSION_EXISTS", new Object[0])); // No I18N
                }
            }
            // Only the default download folder is created when missing; a user-chosen path must
            // already exist.
            if(isDefaultDownloadPath && !downloadLocation.exists()){
                downloadLocation.mkdirs();
            }
            // 4 GB of free space is needed at each location
            if(downloadLocation.exists() && !downloadLocation.isFile()){
               if(downloadLocation.getFreeSpace() < 4294967296L){
                    responseJSON.put("DOWNLOAD_ERR",I18N.getMsg("osd.media.tool.PATH_NO_SPACE", new Object[0])); // No I18N
                }else{
                    isDownloadPathValid = true;
                }
            }else{
               responseJSON.put("DOWNLOAD_ERR",I18N.getMsg("osd.common.PATH_NOT_EXIST", new Object[0])); // No I18N
            }
            // The default install path is accepted without any existence or space check.
            if(isDefaultInstallPath){
               isInstallPathValid = true;
            }else if(installLocation.exists() && !installLocation.isFile()){
                if(installLocation.getFreeSpace() < 4294967296L){
                    responseJSON.put("INSTALL_ERR",I18N.getMsg("osd.media.tool.PATH_NO_SPACE", new Object[0])); // No I18N
                }else{
                    isInstallPathValid = true;
                }
            }else{
               responseJSON.put("INSTALL_ERR",I18N.getMsg("osd.common.PATH_NOT_EXIST", new Object[0])); // No I18N
            }
            // 8 GB is needed when download and install share the same drive
            if(isDownloadPathValid && isInstallPathValid
                    && FilenameUtils.getPrefix(downloadPath).equals(FilenameUtils.getPrefix(installPath)) && downloadLocation.getFreeSpace() < 8589934592L){
                responseJSON.put("TOOL_ERR",I18N.getMsg("osd.media.tool.TOOL_NO_SPACE", new Object[0])); // No I18N
            }
            // A second download is refused while one is active with status 2 or 3.
            if(!OSDUtil.getInstance().getPersistence().get("PEToolInstallationDetails", 
                                                new Criteria(Column.getColumn("PEToolInstallationDetails", "PE_TOOL_STATUS"), new int[]{2,3}, Criteria.IN)).isEmpty()){
                responseJSON.put("TOOL_ERR",I18N.getMsg("osd.media.tool.TOOL_DOWNLOAD_IN_PROGRESS", new Object[0])); // No I18N
            }
            // Any error key written so far stops the method before anything is downloaded.
            if(responseJSON.length() != 0){
                response.getWriter().write(responseJSON.toString());
                return null;
            }
            if(!downloadPath.substring(downloadPath.length()-1).equals(File.separator)){
                downloadPath = downloadPath.concat(File.separator);
            }
            if(!installPath.substring(installPath.length()-1).equals(File.separator)){
                installPath = installPath.concat(File.separator);
            }
            // Each version gets its own subfolder, for example "D:\dl\" becomes "D:\dl\OSD WinPE
            // Tool 10\". An existing folder with that name is deleted so the download starts
            // clean.
            downloadPath = downloadPath.concat("OSD WinPE Tool"+" "+toolVersion+File.separator);
            if(new File(downloadPath).exists()){
                FileUtils.deleteDirectory(new File(downloadPath));
            }
            String adkDownloadURL = "https://download.microsoft.com/download/5/D/9/5D915042-FCAA-4859-A1C3-29E198690493/adk/adksetup.exe";
            // Versions 4, 5 and 10 each have their own installer address; any other version keeps
            // the version 10 address.
            switch(toolVersion){
                case 4:
                    adkDownloadURL = "https://download.microsoft.com/download/9/9/F/99F5E440-5EB5-4952-9935-B99662C3DF70/adk/adksetup.exe";
                    break;
                case 5:
                    adkDownloadURL = "https://download.microsoft.com/download/6/A/E/6AEA92B0-A412-4622-983E-5B305D2EBE56/adk/adksetup.exe";
                    break;
                case 10:
                    adkDownloadURL = "https://download.microsoft.com/download/5/D/9/5D915042-FCAA-4859-A1C3-29E198690493/adk/adksetup.exe";
                    break;
                default:
                    break;
            }
            DownloadManager downloadMgr = DownloadManager.getInstance();
            // Only the installer is fetched here, with an empty list of SSL validation types. A
            // status of 0 starts the background download and install through startToolDownload.
            // Any other status is returned as TOOL_ERR and reported to the failure tracking
            // listener.
            DownloadStatus downloadStatus = downloadMgr.downloadFile(adkDownloadURL, downloadPath+"adksetup.exe", new SSLValidationType[0]);    //No I18N
            int errorCode = downloadStatus.getStatus();
            if(errorCode == 0)
            {
                OSDPEMediaUtil.getInstance().startToolDownload(toolVersion, downloadPath, installPath, deleteDownload, isDefaultInstallPath);
                responseJSON.put("TOOL_SUCCESS",I18N.getMsg("osd.media.tool.TOOL_DOWNLOAD_NOT_STARTED", new Object[0])); // No I18N
            }
            else
            {
                responseJSON.put("TOOL_ERR",downloadStatus.getErrorMessage()); // No I18N
                OSDMETrackUtil.getInstance().invokePEToolFailedMETrackListener(toolVersion,true,downloadStatus.getStatus(),0);
            }
             response.getWriter().write(responseJSON.toString());
       }
       catch (Exception ex) {
            // Any exception is still answered with TOOL_ERR JSON, so the page always gets a reply.
            responseJSON.put("TOOL_ERR",I18N.getMsg("osd.media.tool.TOOL_DOWNLOAD_NOT_STARTED", new Object[0])); // No I18N
            response.getWriter().write(responseJSON.toString());
            osdLogger.log(Level.SEVERE,"Exception in startDownloadTool : ", ex); //No I18N
        }
        return null;
   }

    /**
     * Stops the active tool download (status 2). The native status call returns RETURN_STATUS, and
     * "true" is written when it is 1. The row's status is set to 0 and the stop time is recorded
     * for the 10-second wait in showToolDownload. With no active row, nothing is written.
     */
    public ActionForward stopToolDownload(HttpServletRequest request,HttpServletResponse response) throws Exception {
        try {
            DataObject toolDownloadDO = OSDUtil.getInstance().getPersistence().get("PEToolInstallationDetails", 
                                                new Criteria(Column.getColumn("PEToolInstallationDetails", "PE_TOOL_STATUS"), Integer.valueOf(2), Criteria.EQUAL));
            if(!toolDownloadDO.isEmpty()){
                long downloadProcessID = Long.parseLong(toolDownloadDO.getFirstValue("PEToolInstallationDetails", "PROCESS_ID").toString());
                String downloadPath = toolDownloadDO.getFirstValue("PEToolInstallationDetails", "PE_TOOL_DOWNLOAD_PATH").toString();
                int returnStatus = new JSONObject(OSDWinAccessProvider.getInstance().getDownloadStatus(downloadPath, downloadProcessID, true, false)).getJSONObject("PE_STATUS_RESULT").getInt("RETURN_STATUS");
                // The row is marked 0 and saved whatever the native call returned.
                toolDownloadDO.set("PEToolInstallationDetails", "PE_TOOL_STATUS", 0);
                OSDUtil.getInstance().getPersistence().update(toolDownloadDO);
                PrintWriter out = response.getWriter();
                if(returnStatus == 1) {
                    out.write("true"); //No I18N
                }
                else {
                    out.write("false"); //No I18N
                }
                OSDUtil.getInstance().updateOSDParameter("lastToolDownloadStopped", Long.toString(System.currentTimeMillis()));
            }
            return null;
        }
        catch (Exception ex) {
           osdLogger.log(Level.SEVERE,"Exception in stopToolDownload : ",ex); //No I18N
           return null;
       }
  }

     /**
      * Rebuilds one media only when its MEDIA_STATUS is 8, -1 or -2; any other status, or an
      * unknown id, does nothing. Errors are only logged.
      */
     public void recreatePeMedia(HttpServletRequest request)throws Exception
     {
        try {
            Long peMediaId = Long.parseLong(request.getParameter("PE_MEDIA_ID"));
            int[] peMediaNeedToUpdateStatuses = {8, -1, -2};
            SelectQuery peMediaDetailsSelectQuery = new SelectQueryImpl(Table.getTable("PEMediaDetails"));
            peMediaDetailsSelectQuery.addSelectColumn(new Column("PEMediaDetails","*"));
            Criteria peMediaDetailsCriteria = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), peMediaId, Criteria.EQUAL);
            Criteria peMediaStatusCriteria = new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), peMediaNeedToUpdateStatuses, Criteria.IN);
            peMediaDetailsCriteria = peMediaDetailsCriteria.and(peMediaStatusCriteria);
            peMediaDetailsSelectQuery.setCriteria(peMediaDetailsCriteria);
            DataObject peMediaDetailsDO = OSDUtil.getInstance().getPersistence().get(peMediaDetailsSelectQuery);
            if (!peMediaDetailsDO.isEmpty()) {
                Row row = peMediaDetailsDO.getRow("PEMediaDetails");
                OSDPEMediaUtil.getInstance().recreatePEMedia(row);
                // The PXE check uses the "type" request parameter, not the type stored on the row.
                Long peMediaType = Long.valueOf(request.getParameter("type"));
                if(OSDPEMediaUtil.getInstance().getMediaType(peMediaType) == "PXE")    //No I18N
                {
                     // The old PXE_BOOT.zip under osdPEMedia\<media name> is removed before the
                     // remote-office zip is built again.
                     File zipFile = new File(OSDUtil.getInstance().getServerInstallationPath() + File.separator + "osdPEMedia" + File.separator + row.get("PE_MEDIA_NAME") + File.separator + "PXE_BOOT"+".zip");     //No I18N
                     if(zipFile.exists()){
                         zipFile.delete();
                      }
                     OSDPEMediaUtil.getInstance().createPxeZipForRemoteOffices(peMediaId,null,"PXE");   //No I18N
                }
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception recreatePeMedia : ",ex);
        }
   }
    /**
     * Copies media through the native layer and returns its result. For ISO, ".iso" is added to
     * the destination. The busy flag is set to 3 during the copy and back to 0 when the copy
     * returns true or false. If the native call throws, the flag stays at 3, and
     * intiatePEMediaCopy's catch and modifyMedia's finally reset it.
     */
    public boolean copyPeMedia(Long peMediaType, Row peMediaDetailsRow, boolean formatDisk, String copyToDirectoryPath) throws Exception{
        try {
            if (OSDPEMediaUtil.getInstance().getMediaType(peMediaType).equalsIgnoreCase("ISO")) { //No I18N
                copyToDirectoryPath = copyToDirectoryPath + ".iso"; //No I18N
            }
            osdLogger.log(Level.INFO, "TEMP_PATH : "+copyToDirectoryPath);
            OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS", Integer.toString(3));
            if(OSDWinAccessProvider.getInstance().copyPEMedia(peMediaDetailsRow.get("TEMP_PATH").toString(), copyToDirectoryPath, peMediaType.intValue(), formatDisk, peMediaDetailsRow.get("PE_TOOL_PATH").toString(), Integer.parseInt(peMediaDetailsRow.get("PE_TOOL_VERSION").toString()), Integer.parseInt(peMediaDetailsRow.get("PE_MEDIA_ARCHITECTURE").toString()))){
                OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS", Integer.toString(0));
                return true;
            }
            OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS", Integer.toString(0));
            return false;
        }
        catch (Exception ex) {
            osdLogger.log(Level.INFO,"Exception in copyPeMedia() : ",ex);
            throw ex;
        }
    }
    
    /**
     * Creating PE Media Zip for Downloading corresponding remote offices.
     *
     * @param  request,response
     * @return null
     */
    private ActionForward createPeMediaZipForDownload(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Builds the PXE media zip for one remote office. TYPE -1 uses the local office id, and
        // any other value looks the office up by the RO name. An unknown name gives null, and
        // nothing is built. Nothing is written to the response.
        try {
            String mediaType = request.getParameter(MEDIA_TYPE);
            int remoteOfficeType = Integer.parseInt(request.getParameter(TYPE));
            Long peMediaId = Long.valueOf(request.getParameter("PE_MEDIA_ID"));
            String remoteOfficeName = request.getParameter(RO);
            Long remoteOfficeId ;
            if(remoteOfficeType != -1){
               remoteOfficeId = DCOSDUtil.getInstance().getRemoteOfficeId(remoteOfficeName);  
            } 
            else {
               remoteOfficeId = OSDConstants.LONG_ONE;
            }
            if(remoteOfficeId != null){
                OSDPEMediaUtil.getInstance().createPxeZipForRemoteOffices(peMediaId,remoteOfficeId,mediaType);
            }
            return null;
            }
        catch (Exception ex) {
           osdLogger.log(Level.WARNING, "Exception in createPeMediaZipForDownload : ", ex);  //No I18N
           throw ex;
        }
    }
    
    /**
     * Writes the details of the PE Media that is ready for download as JSON.
     *
     * @param  request,response
     * @return null
     */
    private ActionForward getPeMediaDownloadStatus(HttpServletRequest request, HttpServletResponse response) {
        // Reports the first media with MEDIA_STATUS 12 as JSON with isModified true, plus its id,
        // name and type (USB or ISO only). These match the parameters downloadISOMedia and
        // downloadUSBMedia read. With no such media, the body is "{}".
        try {
            Criteria peMediaReadyForDownload = new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), Integer.valueOf(12), Criteria.EQUAL);
            DataObject peMediaDetailsDO = OSDPEMediaUtil.getInstance().getMediaCreationDO(peMediaReadyForDownload);
            JSONObject peMediaDetailsJSON = new JSONObject();
            if (!peMediaDetailsDO.isEmpty()) {
                Row peMediaDetailsRow = peMediaDetailsDO.getFirstRow("PEMediaDetails");
                Long peMediaType = (Long) peMediaDetailsRow.get("PE_MEDIA_TYPE");
                peMediaDetailsJSON.put("isModified", true);    //No I18N
                peMediaDetailsJSON.put("PE_MEDIA_ID", peMediaDetailsRow.get("PE_MEDIA_ID"));
                peMediaDetailsJSON.put("PE_MEDIA_NAME", peMediaDetailsRow.get("PE_MEDIA_NAME"));
                if (peMediaType.longValue() == 2L) {
                    request.setAttribute("mediaType", "USB"); //No I18N
                    peMediaDetailsJSON.put("PE_MEDIA_TYPE", USB);  //No I18N
                }
                else if(peMediaType.longValue() == 3L) { //No I18N
                    request.setAttribute("mediaType", "ISO"); //No I18N
                    peMediaDetailsJSON.put("PE_MEDIA_TYPE", ISO);  //No I18N
                }
            }
            response.setContentType("application/json");    //No I18N
            response.getWriter().print(peMediaDetailsJSON);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting peMedia download status : ", ex); // No I18N
        }
        return null;
    }
    
   
    
    /**
     * Host the PXE Media in the Remote Office.
     *
     * @param  request,response
     * @return null
     */
    private ActionForward hostPXEForRemoteOffice(HttpServletRequest request, HttpServletResponse response) throws Exception{
       // Uses RO as a numeric remote office id and builds the zip for the currently published PXE
       // media. Errors are only logged, so a failed request gets an empty body.
       try {
            Long remoteOfficeId = Long.valueOf(request.getParameter(RO));
            Long hostedPXEPeMedia = OSDPEMediaUtil.getInstance().getPublishedPxeMediaId();
            OSDPEMediaUtil.getInstance().createPxeZipForRemoteOffices(hostedPXEPeMedia,remoteOfficeId,"PXE");   //No I18N
            response.getWriter().print(I18N.getMsg("osd.media.PXE.HOSTED_SUCCESSFULLY", new Object[0])); // No I18N
       }
       catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in hosting pxe media for remote office...", ex); // No I18N
       }
       return null;
   }
   
    
    /**
     * Works out whether a media is hosted locally (IS_HOSTED on its PXEPEMedia row, false when
     * there is none) and for any remote office (any PeMediaToBranchOfficeRel row). Only the
     * remote-office flag is written, as "true" or "false".
     */
    private ActionForward  hostedStatus(HttpServletRequest request, HttpServletResponse response) throws Exception{
        try {
            Long peMediaId = Long.valueOf(request.getParameter("PE_MEDIA_ID"));
            Criteria peMediaCriteria = new Criteria(Column.getColumn("PeMediaToBranchOfficeRel", "PE_MEDIA_ID"), peMediaId, Criteria.EQUAL); 
            DataObject roPeMediaDO = OSDUtil.getInstance().getPersistence().get("PeMediaToBranchOfficeRel", peMediaCriteria);
            peMediaCriteria = new Criteria(Column.getColumn("PXEPEMedia", "PE_MEDIA_ID"), peMediaId, Criteria.EQUAL);
            DataObject pxeMediaDO = OSDUtil.getInstance().getPersistence().get("PXEPEMedia", peMediaCriteria);
            boolean hostedInLocalOffice =  ((pxeMediaDO.isEmpty()) ? false : (boolean) pxeMediaDO.getFirstValue("PXEPEMedia", "IS_HOSTED"));
            boolean hostedInRemoteOffice =  (!roPeMediaDO.isEmpty());
            JSONObject mediaHostedStatus = new JSONObject();
            mediaHostedStatus.put("localOffice", hostedInLocalOffice);    //No I18N
            mediaHostedStatus.put("remoteOffice", hostedInRemoteOffice); //No I18N
            response.getWriter().print(hostedInRemoteOffice);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting hosted status for media...", ex); // No I18N
        }
        return null;
    }
  
}
