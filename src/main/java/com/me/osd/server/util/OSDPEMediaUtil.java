/*
 * Creates, changes, hosts, rebuilds and deletes deployment boot media, keeping each medium's
 * PEMediaDetails row, its child rows and its folder under the server's osdPEMedia directory in
 * step. Creation turns the client JSON into a PEMediaDetails row plus child rows, stores them with
 * the selected driver mappings, calls the native OSDWinAccessProvider to build the image, and then
 * copies it to USB or ISO or points TFTP at it for PXE, writing MEDIA_STATUS and REMARKS at each
 * step. The OSD parameter MEDIA_CURRENT_STATUS is set non-zero while a media job runs and set back
 * to 0 when it ends; the background tool-download loop pauses while it is non-zero. Other methods
 * download and install the deployment tool in a thread tracked through PEToolInstallationDetails,
 * compare stored media versions with the product's osdMediaVersion to flag or rebuild media, and
 * copy media out to remote offices.
 */
package com.me.osd.server.util;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.osd.server.tftp.TFTPUtil;
import com.me.osd.webclient.action.media.OSDMediaPluginAction;
import com.me.osd.winaccess.OSDWinAccessProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used through the single instance from getInstance; apart from the logger it holds no fields, so
 * its methods share state only through database rows, OSD parameters, the cache entry
 * DRIVER_REPOSITORY_KEY and files under osdPEMedia.
 */
public class OSDPEMediaUtil {

	 /**
	  * Used in two ways: appended to a media name to build the ISO destination
	  * osdPEMedia\<name>.iso, and checked by deleteMediaFiles, where a name containing it is
	  * removed as a single file instead of as a directory tree.
	  */
	 public static final String ISO_FILE_EXTENSION = ".iso";
	 /**
	  * Key of the share repository ID in the driver JSON built by getDriverRepositoryDetails and
	  * getINFDetailsJSONObject; that ID is later the key for the repository lookup in
	  * getDriverRepositoryDetailsFromCache.
	  */
	 private static final String ID = "ID";
	 /**
	  * Key of the full INF path that getINFPath builds; getDriverRepositoryDetails copies this
	  * value into STORAGE_LOCATION of the JSON sent to the native layer.
	  */
	 private static final String NETWORK_DRIVER_PATH = "NETWORK_DRIVER_PATH";
	 
	 /**
	  * Key of the object in a native create or modify response; when its value is JSONObject.NULL
	  * the job is treated as successful by handlePeMediaNativeResponse and modifyPeMedia.
	  */
	 private static final String PECREATOR = "PECreator";
	 /**
	  * Array inside the PECreator object listing drivers the native build could not add; each
	  * entry holds a DRIVER_LOCATION path that parseIncomingJSON maps back to its INF ID.
	  */
	 private static final String DRIVERLIST = "DriverList";
     public static final String MEDIA_FOLDER = "media";
     /**
      * Subfolder of a medium's TEMP_PATH that becomes the TFTP root when a PXE medium is hosted,
      * always with a trailing separator added.
      */
     public static final String PXE_BOOT_FOLDER = "PXE_BOOT";
     /**
      * Subfolder of a medium's working folder that stopMediaCreationProgress passes to the native
      * unmount call.
      */
     private static final String MOUNT_FOLDER = "mount";

     // OS values returned by the native layer
     private static final int WINDOWS_10 = 16;
     private static final int WINDOWS_SERVER_2016 = 15;
     private static final int WINDOWS_8_1 = 14;
     private static final int WINDOWS_SERVER_2012_R2 = 13;
     private static final int WINDOWS_8 = 12;
     private static final int WINDOWS_SERVER_2012 = 11;
     private static final int WINDOWS_7 = 10;
     private static final int WINDOWS_SERVER_2008_R2 = 9;
     private static final int WINDOWS_SERVER_2008 = 8;
     private static final int WINDOWS_VISTA = 7;
     private static final int WINDOWS_SERVER_2003_R2 = 6;
     private static final int WINDOWS_HOME_SERVER = 5;
     private static final int WINDOWS_SERVER_2003 = 4;
     private static final int WINDOWS_XP_PROFESSIONAL_64_BIT = 3;
     private static final int WINDOWS_XP = 2;
     private static final int WINDOWS_2000 = 1;
     /**
      * getWinPEHelpDocHashTag groups these values into three help anchors; UNKNOWN falls into the
      * same group as the oldest versions, and a value above 16 or below 0 gets an empty tag.
      */
     private static final int UNKNOWN = 0;

//   WinPEConstants
     public static final String IS_PE_USABLE = "IS_PE_USABLE";
     public static final String DEPLOYMENT_TOOLS = "DEPLOYMENT_TOOLS";
     public static final String USMT = "USMT";
     public static final String WINDOWS_PE = "WINDOWS_PE";
     public static final String FEATURES_INSTALLED = "FEATURES_INSTALLED";
     public static final String PE_TOOL_PATH = "PE_TOOL_PATH";
     public static final String PE_VERSION = "PE_VERSION";
     public static final String PE_TOOL_VERSION = "PE_TOOL_VERSION";
     
	/**
	 * Instance logger; every method logs through it, including the anonymous threads, which reach
	 * it through the enclosing instance.
	 */
	private Logger osdLogger = Logger.getLogger("OSDLogger");
	
	/**
	 * Created lazily on the first getInstance call and then reused for the whole process.
	 */
	private static OSDPEMediaUtil osdPEMediaUtil = null;
		
	/**
	 * Synchronized so that two threads making the first call cannot each create an instance; the
	 * other methods are not synchronized and depend on database state, not on this lock.
	 */
	public static synchronized OSDPEMediaUtil getInstance() {
        if (osdPEMediaUtil == null) {
            osdPEMediaUtil = new OSDPEMediaUtil();
        }
        return osdPEMediaUtil;
    }
	
    /**
     * Replaces a medium's driver selection in SelectedPEDrivers: rows for deleteDrivers are
     * removed first, then one row per addDrivers entry is inserted with STATUS 0. Because deletion
     * runs first, an ID given in both arrays ends up present, for example delete {"5"} and add
     * {"5","7"} leaves 5 and 7 with STATUS 0.
     */
    public void updateMediaDrivers(String mediaID, String[] addDrivers, String[] deleteDrivers) throws Exception
       {
    	// Restricting by PE_MEDIA_ID keeps the delete from touching the same driver IDs selected
    	// for other media.
    	Criteria deleteDriversCriteria = new Criteria(Column.getColumn("SelectedPEDrivers", "PE_MEDIA_ID"), mediaID, QueryConstants.EQUAL);
        deleteDriversCriteria = deleteDriversCriteria.and(Column.getColumn("SelectedPEDrivers", "PE_MEDIA_DRIVER_ID"), deleteDrivers, QueryConstants.IN);
        OSDUtil.getInstance().getPersistence().delete(deleteDriversCriteria);
        
        // All new rows go into one DataObject so they are written with a single add call after the
        // loop.
        DataObject driversDO = OSDUtil.getInstance().getPersistence().constructDataObject();
        for (int driverIndex = 0; driverIndex < addDrivers.length; driverIndex++)
        	{
           Row driverRow = new Row("SelectedPEDrivers");
           driverRow.set("PE_MEDIA_ID", mediaID);
           driverRow.set("PE_MEDIA_DRIVER_ID", addDrivers[driverIndex]);
           // New selections start at STATUS 0; updateMediaDriverStatus later sets 1 for drivers
           // the native build reports as not added.
           driverRow.set("STATUS", 0);
           driversDO.addRow(driverRow);
        	}
        OSDUtil.getInstance().getPersistence().add(driversDO);
    }
    
    /**
     * Returns the driver IDs selected for one medium as a comma-joined string, for example
     * "12,15", built from the PE_MEDIA_DRIVER_ID column of its SelectedPEDrivers rows; a medium
     * with no rows gives a StringJoiner with no elements.
     */
    public String getMediaSelectedDrivers(Long mediaID) throws Exception{
        StringJoiner drivers = new StringJoiner(",");
        // The column iterator is typed as Long, so the stored driver IDs come back as Long values
        // and are turned into text before joining.
        Iterator<Long> driverIDIterator = OSDUtil.getInstance().getPersistence().get("SelectedPEDrivers", new Criteria(Column.getColumn("SelectedPEDrivers", "PE_MEDIA_ID"), mediaID, QueryConstants.EQUAL)).get("SelectedPEDrivers", "PE_MEDIA_DRIVER_ID");
        while(driverIDIterator.hasNext())
        	{
            drivers.add(driverIDIterator.next().toString());
        	}
        return drivers.toString();
    }
    
    /**
     * Looks up the INF file names for the given driver IDs in DriverLibraryDetails; the result
     * follows the order rows come back from the query, not the order of infIDs, and an ID with no
     * row simply yields no name, so the array can be shorter than the input.
     */
    public String[] getINFFileNames(String[] infIDs) throws Exception{
    	ArrayList<String> fileNamesList = new ArrayList<>();
    	Iterator<String> iterator = OSDUtil.getInstance().getPersistence().get("DriverLibraryDetails", new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_DETAILS_ID"), infIDs, QueryConstants.IN)).get("DriverLibraryDetails", "DRIVER_INF_FILE_NAME");
    	while(iterator.hasNext())
    		{
    		fileNamesList.add(iterator.next());
    		}
    	Object[] fileNamesArray = fileNamesList.toArray();
    	// toArray gives Object[]; copying with String[].class produces a typed array of the same
    	// length for callers that need String[].
    	return Arrays.copyOf(fileNamesArray, fileNamesArray.length, String[].class);
    }
    
    /**
     * Entry point for media creation; it only delegates to parseIncomingJSON, logs any exception
     * at WARNING and rethrows it unchanged, so callers see the same exception and the same return
     * value.
     */
    public JSONArray createPEMedia(String peMediaJSON, Long customerID, Long loginID, Long peMediaType, String destinationPath, String mountOnUSB) throws Exception
        {
        try
        	{
            return this.parseIncomingJSON(peMediaJSON, customerID, loginID, peMediaType, destinationPath, mountOnUSB);
        	}
        catch (Exception e)
        	{
            osdLogger.log(Level.WARNING, "Exception in createPEMedia : ",e);
            throw e;
        	}
    }
    
    /**
     * Creates one medium end to end and returns either the DriverList entries the native build
     * could not add or an empty JSONArray on success. Order matters: the old row with the same
     * name is deleted, the new row and its children are stored, driver mappings are added, the
     * native build runs, and then the image is copied or hosted. MEDIA_STATUS ends at 2 on success
     * or 3 on driver or native failure, and the finally block resets MEDIA_CURRENT_STATUS on every
     * exit.
     */
    public JSONArray parseIncomingJSON(String peMediaJSON, Long customerID, Long loginID, Long peMediaType, String destinationPath, String mountOnUSB) throws Exception
    	{
    	osdLogger.log(Level.INFO, "Inside parseIncomingJSON for peMedia : {0}",new Object[]
                { peMediaJSON });
    	// Declared before the try so the SyMException handler can still mark the status, delete
    	// files and report tracking data; peMediaID stays 0 until the insert succeeds.
    	String peMediaName = null;
        Row peMediaRow = new Row("PEMediaDetails");
        Long peMediaID = 0L;
        // Starts as the label for the requested type; the USB and ISO branches overwrite it before
        // the tracking call at the end.
        String mediaType = getInstance().getMediaType(peMediaType);
    	JSONArray infIDArray = new JSONArray();
    	try
            {
        	// Only JSON keys that are real PEMediaDetails columns are copied onto the row; other
        	// plain keys are ignored.
        	ArrayList<String> tableColumns = new ArrayList( MetaDataUtil.getTableDefinitionByName("PEMediaDetails").getColumnNames());
		    Object json = JSONCreator.getInstance().getJson(peMediaJSON);
		    DataObject peMediaDO = OSDUtil.getInstance().getPersistence().constructDataObject();
		    DataObject childDO = OSDUtil.getInstance().getPersistence().constructDataObject();
		    DataObject peMediaDriverRepositoryDO = OSDUtil.getInstance().getPersistence().constructDataObject();		    
                    // Filled by getDriverRepositoryDetails with one repository object per selected
                    // driver whose STORAGE_LOCATION is the full INF path, and passed to the native
                    // build as text.
                    JSONArray selectedDriversListJSON = new JSONArray();
                    // Maps each built INF path back to its driver ID so that paths reported in
                    // DriverList can be turned back into IDs.
                    Hashtable<String, Long> infLocationMapping = new Hashtable();
                    
                    JSONObject mediaJSON = new JSONObject(json.toString());
                    peMediaName = mediaJSON.getString("PE_MEDIA_NAME");
                    
                    // Removes any existing PEMediaDetails row with the same name before the new
                    // one is stored, so creating a medium under an existing name replaces its
                    // record.
                    OSDUtil.getInstance().getPersistence().delete(new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_NAME"), peMediaName, QueryConstants.EQUAL,false));
		    // parseJson flattens the request into a table whose values are Hashtables for nested
		    // objects and plain values otherwise; the switch below chooses by the value's simple
		    // class name.
		    Hashtable<String, Object> parsedJson = JSONParser.getInstance().parseJson(json, new Hashtable<String, Object>());
		    Enumeration<String> headers = parsedJson.keys();
		    while(headers.hasMoreElements())
		    	{
		    	String incomingJSONHeader = (String) headers.nextElement();
		    	Object jsonValue = parsedJson.get(incomingJSONHeader);
		        switch (jsonValue.getClass().getSimpleName())
		        	{
		            case "Hashtable":
		            // Each nested object becomes a child row of USBPEMedia, ISOPEMedia or
		            // PXEPEMedia; it takes the PE_MEDIA_ID held by the unsaved parent row so
		            // parent and children are added together in one DataObject.
		            Row childRow = parseHashtableJSON(incomingJSONHeader, jsonValue, peMediaRow.get("PE_MEDIA_ID"), peMediaName, mountOnUSB);
		            childDO.addRow(childRow);
		            break;
		            case "String":
                            // Value is "<tool version>@@@<tool path>" or a bare path. For
                            // "10@@@C:\Tools\" the index is 2, so PE_TOOL_VERSION becomes "10" and
                            // PE_TOOL_PATH starts at index 5, giving "C:\Tools\"; the 3 skipped
                            // characters are the separator.
                            if (incomingJSONHeader.equals(PE_TOOL_PATH))
                               {
                                // value is "<tool version>@@@<tool path>" or just the path
                                int peToolVersionIndex = jsonValue.toString().indexOf("@@@");
                                if (peToolVersionIndex == -1) 
                                   {
		                    // Without the separator the version is stored as 0, and the native
		                    // build later receives 0 as the tool version.
		                    peMediaRow.set("PE_TOOL_VERSION", 0);
	                            peMediaRow.set("PE_TOOL_PATH", jsonValue.toString());
                                    }
                                else 
                                   {
		                    peMediaRow.set("PE_TOOL_VERSION", jsonValue.toString().substring(0, peToolVersionIndex));
	                            peMediaRow.set("PE_TOOL_PATH", jsonValue.toString().substring(peToolVersionIndex + 3));
                                    }
                               } 
                            else if (incomingJSONHeader.equals("DRIVER_REPOSITORY_ID")) 
                               {
                            	osdLogger.log(Level.INFO, jsonValue.toString());
                                // The value is a comma-separated list of JSON objects each
                                // carrying INF_ID; wrapping it in brackets turns it into a JSON
                                // array, so {"INF_ID":"5"},{"INF_ID":"7"} becomes an array of two.
                                // The call also fills selectedDriversListJSON and
                                // infLocationMapping.
                                Set<String> driverRepositoriesID = getDriverRepositoryDetails(new JSONArray("["+ jsonValue.toString() +"]"), null, selectedDriversListJSON, infLocationMapping);
		                peMediaDriverRepositoryDO = getDriverRepositoryDO(peMediaRow.get("PE_MEDIA_ID"), driverRepositoriesID);
                               } 
                            else if (tableColumns.contains(incomingJSONHeader)) 
                               {
                                peMediaRow.set(incomingJSONHeader, jsonValue);
                               }
                            break;
		            default:
		            // Non-string values such as numbers or booleans are copied only when the key
		            // is a PEMediaDetails column.
		            if (tableColumns.contains(incomingJSONHeader))
			    	{
			    	peMediaRow.set(incomingJSONHeader, jsonValue);
			    	}
		            break;
		        	}
		    	}
		    // Builds and creates osdPEMedia\<name>; a name whose canonical path falls outside
		    // osdPEMedia raises IllegalArgumentException, which reaches the generic handler after
		    // the earlier delete of the same-named row has already run.
		    String peMediaTemporaryDirectory = getPEMediaTemporaryDirectory(customerID, peMediaRow.get("PE_MEDIA_NAME").toString());
		    peMediaRow.set("PE_MEDIA_TYPE", peMediaType);
		    peMediaRow.set("TEMP_PATH", peMediaTemporaryDirectory);
		    peMediaRow.set("CUSTOMER_ID", customerID);
		    peMediaRow.set("LOGIN_ID", loginID);
		    // Status 1 with the create-in-progress remark marks the new row as being built;
		    // stopMediaCreationProgress turns rows left in status 1 into status 3.
		    peMediaRow.set("MEDIA_STATUS",1);
		    peMediaRow.set("REMARKS",I18N.getMsg("osd.media.common.CREATE_MEDIA_ALERT_PROGRESS"));
		    peMediaName =  peMediaRow.get("PE_MEDIA_NAME").toString();
		    peMediaDO.addRow(peMediaRow);
		    // Child rows and driver repository rows are merged into the parent DataObject so one
		    // add stores them all.
		    peMediaDO.merge(childDO);
		    peMediaDO.merge(peMediaDriverRepositoryDO);
                    // add returns the stored DataObject with the generated key, from which the new
                    // PE_MEDIA_ID is read; the driver mapping rows below need that ID.
                    peMediaID = Long.parseLong(OSDUtil.getInstance().getPersistence().add(peMediaDO).getFirstValue("PEMediaDetails","PE_MEDIA_ID").toString());

                    //INF & Media Mapping
                    DataObject mediaINFMappingDO = OSDUtil.getInstance().getPersistence().constructDataObject();
                    // The request must carry DRIVER_REPOSITORY_ID; it is read again here to write
                    // one SelectedPEDrivers row per INF_ID against the new media ID, each with
                    // STATUS 0.
                    infIDArray = new JSONArray("["+parsedJson.get("DRIVER_REPOSITORY_ID").toString()+"]");
                    for(int index = 0; index < infIDArray.length(); index ++)
                        {
                        String inf_ID = ((JSONObject)infIDArray.get(index)).getString("INF_ID");
                        Row mediaINFMapingRow = new Row("SelectedPEDrivers");
                        mediaINFMapingRow.set("PE_MEDIA_ID", peMediaID);
                        mediaINFMapingRow.set("PE_MEDIA_DRIVER_ID", inf_ID);
                        mediaINFMapingRow.set("STATUS", 0);
                        mediaINFMappingDO.addRow(mediaINFMapingRow);
                        }
                    OSDUtil.getInstance().getPersistence().add(mediaINFMappingDO);
                    
                    JSONObject peMediaInfoJSON = new JSONObject();
                    getPeMediaInfoJSON(peMediaInfoJSON, peMediaRow, null, null);
		    
                    // Marks a media job as running so that the tool-download loop in
                    // startToolDownload pauses; the finally block sets it back to 0.
                    OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS",Integer.toString(1));
                    updatePeMediaStatus(peMediaRow.get("PE_MEDIA_NAME").toString(), 1, I18N.getMsg("osd.media.common.CREATE_MEDIA_ALERT_PROGRESS"));

                    // The native build receives the working folder, tool path, tool version, the
                    // PE_MEDIA_FOR and architecture values, the selected driver list and the
                    // PE_TOOL_INFO JSON; parseInt throws if any of those row values is missing or
                    // not numeric.
                    String mediaCreationNativeResponseString = OSDWinAccessProvider.getInstance().createPEMedia(peMediaRow.get("TEMP_PATH").toString(),peMediaRow.get("PE_TOOL_PATH").toString(), Integer.parseInt(peMediaRow.get("PE_TOOL_VERSION").toString()),Integer.parseInt(peMediaRow.get("PE_MEDIA_FOR").toString()), Integer.parseInt(peMediaRow.get("PE_MEDIA_ARCHITECTURE").toString()), selectedDriversListJSON.toString(), peMediaInfoJSON.toString());
                    JSONObject mediaCreationMessageJSON = (JSONObject) JSONCreator.getInstance().getJson(mediaCreationNativeResponseString);
                    Object mediaCreationResponseObject = mediaCreationMessageJSON.get(PECREATOR);
                   // A non-null PECreator object is checked for failed drivers; when its
                   // DriverList is empty the medium is still copied and marked successful.
                   if(!JSONObject.NULL.equals(mediaCreationResponseObject))
                        {
                        mediaCreationMessageJSON = (JSONObject)mediaCreationMessageJSON.get(PECREATOR);
                        if(mediaCreationMessageJSON.getJSONArray(DRIVERLIST).length() != 0)	
                        {
                            JSONArray errorPaths = mediaCreationMessageJSON.getJSONArray(DRIVERLIST);
                            String[] failedToAddDrivers = new String[errorPaths.length()];
                            // Each failed DRIVER_LOCATION is looked up in infLocationMapping,
                            // which holds exactly the paths built by getINFPath, and the entry's
                            // DRIVER_LOCATION is replaced by that driver ID so the caller receives
                            // IDs, not paths.
                            for(int jsonArrayIndex=0; jsonArrayIndex < errorPaths.length(); jsonArrayIndex++)
                             {
                                String path = ((JSONObject)errorPaths.get(jsonArrayIndex)).getString("DRIVER_LOCATION");
                                Long infID= infLocationMapping.get(path);
                                failedToAddDrivers[jsonArrayIndex]= String.valueOf(infID);
                                ((JSONObject)errorPaths.get(jsonArrayIndex)).put("DRIVER_LOCATION", infID);
                                }
                                // Failed drivers get STATUS 1, the medium gets status 3 with the
                                // driver-not-added remark, a failure is reported to the METrack
                                // listener, and the list is returned before any copy or hosting
                                // step runs.
                                updateMediaDriverStatus(failedToAddDrivers, peMediaID, 1);
                                osdLogger.log(Level.INFO,"ERROR_PATH_S ;;;>  "+ errorPaths);
                                updatePeMediaStatus(peMediaRow.get("PE_MEDIA_NAME").toString(), 3, I18N.getMsg("osd.media.common.DRIVER_NOT_ADDED"));
                                // Architecture "1" is reported as 32bit and any other value as
                                // 64bit; the same rule is used for the success and SyMException
                                // reports.
                                OSDMETrackUtil.getInstance().invokeMediaCreationFailedMETrackListener( peMediaID, peMediaRow.get("PE_TOOL_PATH").toString(),mediaType, peMediaRow.get("PE_MEDIA_ARCHITECTURE").toString().equalsIgnoreCase("1") ? "32bit" : "64bit",infIDArray.length(),0,0);

                            return errorPaths;
                        }
                        Boolean formatDisk = false;
                        // Types 2 and 3 are USB and ISO as in getMediaType; USB is copied only
                        // when mountOnUSB is 0, and here mountOnUSB must parse as an integer.
                        if(peMediaType.longValue() == 3L || peMediaType.longValue() == 2L)
                            {
                        	if(peMediaType.longValue() == 2L && Integer.parseInt(mountOnUSB) == 0){
                        		updatePeMediaStatus(peMediaRow.get("PE_MEDIA_NAME").toString(), 1, I18N.getMsg("osd.media.common.COPYING_MEDIA"));
                        		mediaType="USB";
                        		// FORMAT_DISK comes from the USBPEMedia child row built by
                        		// parseHashtableJSON and is passed to the native copy.
                        		formatDisk = Boolean.parseBoolean(childDO.getFirstValue("USBPEMedia", "FORMAT_DISK").toString());
                        		OSDWinAccessProvider.getInstance().copyPEMedia(peMediaRow.get("TEMP_PATH").toString(), destinationPath, peMediaType.intValue(), formatDisk,peMediaRow.get("PE_TOOL_PATH").toString(), Integer.parseInt(peMediaRow.get("PE_TOOL_VERSION").toString()),Integer.parseInt(peMediaRow.get("PE_MEDIA_ARCHITECTURE").toString()));} //No I18N 
                        	if(peMediaType.longValue() == 3L){
                        		mediaType="ISO"; //No I18N
                        		// ISO output is always written to osdPEMedia\<media name>.iso
                        		// under the server install path, ignoring the destinationPath
                        		// passed in.
                        		destinationPath = new File(OSDUtil.getInstance().getServerInstallationPath()+File.separator+"osdPEMedia").getAbsolutePath()+File.separator+peMediaRow.get("PE_MEDIA_NAME").toString()+ISO_FILE_EXTENSION; //No I18N
                        		OSDWinAccessProvider.getInstance().copyPEMedia(peMediaRow.get("TEMP_PATH").toString(), destinationPath, peMediaType.intValue(), formatDisk,peMediaRow.get("PE_TOOL_PATH").toString(), Integer.parseInt(peMediaRow.get("PE_TOOL_VERSION").toString()),Integer.parseInt(peMediaRow.get("PE_MEDIA_ARCHITECTURE").toString()));
                        		
                        	}}
                        updatePeMediaStatus(peMediaRow.get("PE_MEDIA_NAME").toString(), 2, I18N.getMsg("osd.media.common.ADD_SUCCESS"));
                        }
                    else
                    	{
                        // Same copy rules as the branch above when the native response has no
                        // PECreator object; here mountOnUSB is compared as text with "0".
                        Boolean formatDisk = false;
                        if(peMediaType.longValue() == 3L || peMediaType.longValue() == 2L)
                        	{
                            if(peMediaType.longValue() == 2L)
                            	{
                        	mediaType="USB";
                        	formatDisk = Boolean.parseBoolean(childDO.getFirstValue("USBPEMedia", "FORMAT_DISK").toString());
                        	// The copying remark is written for every USB request, even when
                        	// mountOnUSB is not 0 and no copy follows.
                        	updatePeMediaStatus(peMediaRow.get("PE_MEDIA_NAME").toString(), 1, I18N.getMsg("osd.media.common.COPYING_MEDIA"));

                        	}
                        if(peMediaType.longValue() == 3L) 
                        	{
                        	mediaType="ISO";
                        	destinationPath = new File(OSDUtil.getInstance().getServerInstallationPath()+File.separator+"osdPEMedia").getAbsolutePath()+File.separator+peMediaRow.get("PE_MEDIA_NAME").toString()+ISO_FILE_EXTENSION;
                        	}
                            // Java evaluates && before ||, so the copy runs for USB with
                            // mountOnUSB "0" or for any ISO request.
                            if(peMediaType.longValue() == 2L && mountOnUSB.equalsIgnoreCase("0") || peMediaType.longValue() == 3L)
                            	{
                        	OSDWinAccessProvider.getInstance().copyPEMedia(peMediaRow.get("TEMP_PATH").toString(), destinationPath, peMediaType.intValue(), formatDisk,peMediaRow.get("PE_TOOL_PATH").toString(), Integer.parseInt(peMediaRow.get("PE_TOOL_VERSION").toString()),Integer.parseInt(peMediaRow.get("PE_MEDIA_ARCHITECTURE").toString()));
                            	}
                        	} 
                        else 
                        	{
                        	if(peMediaType.longValue() == 1L)
                            	{    
                        	updatePeMediaStatus(peMediaRow.get("PE_MEDIA_NAME").toString(), 1, I18N.getMsg("osd.media.pxe.HOSTING_MEDIA"));
                        	mediaType="PXE";
                        	// IS_HOSTED is read from the PXEPEMedia row merged into peMediaDO; PXE
                        	// media that are not hosted are only marked successful.
                        	Boolean isHosted = Boolean.parseBoolean(peMediaDO.getFirstValue("PXEPEMedia", "IS_HOSTED").toString());
                        	if(isHosted) 
                        		{
                        		// Clearing IS_HOSTED on every PXE row first leaves the new medium
                        		// as the only hosted one once hostPXEMedia sets its flag and TFTP
                        		// root.
                        		unMarkAllPXEMediaDefault();
        		        		hostPXEMedia(peMediaID);
                        		// Points the TFTP root at <working folder>\PXE_BOOT\, the same
                        		// folder hostPXEMedia has just set from the stored TEMP_PATH.
                        		TFTPUtil.getInstance().modifyTFTPSettings( "TFTP_ROOT_DIRECTORY", peMediaTemporaryDirectory + File.separator + PXE_BOOT_FOLDER + File.separator);
                        		} 
                            	}
                        	} 
                        updatePeMediaStatus(peMediaRow.get("PE_MEDIA_NAME").toString(), 2, I18N.getMsg("osd.media.common.ADD_SUCCESS"));
                        
                    	}
                    // Reached after either successful branch; the driver-failure path has already
                    // returned and the exception paths skip it.
                    OSDMETrackUtil.getInstance().invokeMediaCreationSuccessMETrackListener(peMediaID,peMediaRow.get("PE_TOOL_PATH").toString() ,mediaType,peMediaRow.get("PE_MEDIA_ARCHITECTURE").toString().equalsIgnoreCase("1") ? "32bit" : "64bit",infIDArray.length());
                
                    }
                    catch(SyMException e)
                    {
                        // A native SyMException leaves the medium at status 3 with the message
                        // getSyMExceptionMessage maps from its code, removes its files under
                        // osdPEMedia, reports the error code to METrack and is rethrown.
                        updatePeMediaStatus(peMediaName, 3, getInstance().getSyMExceptionMessage(e.getErrorCode()));
                        deleteMediaFiles(peMediaName);
                        OSDMETrackUtil.getInstance().invokeMediaCreationFailedMETrackListener(peMediaID, peMediaRow.get("PE_TOOL_PATH").toString(),mediaType, peMediaRow.get("PE_MEDIA_ARCHITECTURE").toString().equalsIgnoreCase("1") ? "32bit" : "64bit",infIDArray.length(),e.getErrorCode() ,0);
                        osdLogger.log(Level.WARNING, "Exception in parseIncomingJSON : ",e);
                        throw e;
                    }
    		catch(Exception e)
	            {
                    osdLogger.log(Level.WARNING, "Exception in parseIncomingJSON : ",e);
                    throw e;
        	}
    		finally
    		{
    		// Runs on every exit, including the early return of errorPaths and both rethrows, so
    		// MEDIA_CURRENT_STATUS returns to 0 even when creation fails.
    		OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS",Integer.toString(0));
                }
        // Reached after a successful creation; the caller gets an empty array to show that no
        // drivers failed.
        return new JSONArray();
       }
    
    /**
     * Maps a native SyMException error code to a localized message; for example 104 gives the
     * osd.media.error.OSD_ERROR_MOUNT text, and any code not listed, such as 110, gives the common
     * error text.
     */
    public String getSyMExceptionMessage(int errorCode) throws Exception {
        String exceptionMessage;
        switch (errorCode) {
            case 102:
                exceptionMessage = I18N.getMsg("osd.media.error.OSD_ERROR_COPY_FAILED"); //No I18N
                break;
            case 103:
                exceptionMessage = I18N.getMsg("osd.media.error.OSD_ERROR_DISM_INITIALIZATION"); //No I18N
                break;
            case 104:
                exceptionMessage = I18N.getMsg("osd.media.error.OSD_ERROR_MOUNT"); //No I18N
                break;
            case 105:
                exceptionMessage = I18N.getMsg("osd.media.error.OSD_ERROR_DISM_SESSION_CREATION"); //No I18N
                break;
            case 106:
                exceptionMessage = I18N.getMsg("osd.media.error.OSD_ERROR_UNMOUNT"); //No I18N
                break;
            case 107:
                exceptionMessage = I18N.getMsg("osd.media.error.OSD_ERROR_DLL_FUNC_ADDRESS_INVALID"); //No I18N
                break;
            case 108:
                exceptionMessage = I18N.getMsg("osd.media.error.OSD_ERROR_DLL_NOT_FOUND"); //No I18N
                break;
            case 109:
                exceptionMessage = I18N.getMsg("osd.media.error.OSD_ERROR_IN_FINDING_WINVER"); //No I18N
                break;
            case 111:
                exceptionMessage = I18N.getMsg("osd.media.error.OSD_ERROR_IN_DRIVE_FORMAT"); //No I18N
                break;
            case 125:
                exceptionMessage = I18N.getMsg("osd.media.error.OSD_OSD_ERROR_IN_USB_COPY"); //No I18N
                break;
            default:
                exceptionMessage = I18N.getMsg("osd.media.error.OSD_ERROR_COMMON"); //No I18N
                break;
        }
        return exceptionMessage;
	}
    
	/**
	 * Builds one child row for a nested JSON object keyed by USBPEMedia, ISOPEMedia or PXEPEMedia;
	 * any other key also produces a USBPEMedia row, because that is the starting table name. Only
	 * keys that are columns of the chosen table are copied.
	 */
	private Row parseHashtableJSON(String incomingJSONHeader, Object hashObject, Object peMediaID, String peMediaName ,String mountOnUsb) throws Exception
	    {
	    osdLogger.log(Level.INFO, "Inside parseHashtableJSON for Type {0} and Object {1}",new Object[]
                { incomingJSONHeader, hashObject });
	    try
	    	{
	        Row row;
	        String tableName = "USBPEMedia";
    		switch(incomingJSONHeader)
    			{
    			case "USBPEMedia": 
    				tableName = "USBPEMedia";
    				break;
    			case "ISOPEMedia": 
    				tableName = "ISOPEMedia";
    				break;
    			case "PXEPEMedia": 
    				tableName = "PXEPEMedia";
    				break;
    			default:break;
    			} 
    		row = new Row(tableName);
            // The parent's PE_MEDIA_ID is set before the JSON columns, so a PE_MEDIA_ID key inside
            // the nested object would overwrite it.
            row.set("PE_MEDIA_ID", peMediaID);
			ArrayList<String> tableColumns  = new ArrayList(MetaDataUtil.getTableDefinitionByName(tableName).getColumnNames());
	        Hashtable <String, Object> parsedJsonContent = (Hashtable)hashObject;
	        Set<String> columns = parsedJsonContent.keySet();
	        for(String column : columns)
	        	{
	            if(tableColumns.contains(column))
	            	{
	                row.set(column, parsedJsonContent.get(column));
	            	}
	        	}
	        if(tableName.equalsIgnoreCase("PXEPEMedia"))
	        	{
	            // PXE rows always store the server name from SyMUtil, replacing any
	            // PXE_SERVER_NAME sent in the JSON.
	            row.set("PXE_SERVER_NAME", SyMUtil.getServerName());
	        	}
	        if(tableName.equalsIgnoreCase("ISOPEMedia"))
	        	{
	            // ISO rows get ISO_FULL_PATH set to the server name, replacing any value from the
	            // JSON.
	            row.set("ISO_FULL_PATH" , SyMUtil.getServerName());
	        	}
	        // When the medium is mounted on USB ("1") no disk is prepared, so FORMAT_DISK is
	        // forced to false and DESTINATION_PATH to "--" whatever the JSON said.
	        if(tableName.equalsIgnoreCase("USBPEMedia") && mountOnUsb.equalsIgnoreCase("1"))
	        	{
	            row.set("FORMAT_DISK", false);
	            row.set("DESTINATION_PATH", "--");
	        	}
	        return row;
	    	}
	    catch(Exception e)
	    	{
	        osdLogger.log(Level.WARNING, "Exception in parseHashtableJSON : ",e);
	        throw e;
	    	}
	    }
	
	/**
	 * Resolves selected driver IDs into the per-driver repository JSON the native build needs. IDs
	 * come from the INF_ID field of selectedDriverPathJSON when it is given, otherwise from
	 * infIDSArray. For each driver found it builds the full INF path, records it in
	 * infLocationMapping, and appends the repository details with STORAGE_LOCATION replaced by
	 * that path to selectedDriversListJSON.
	 */
	public Set getDriverRepositoryDetails(JSONArray selectedDriverPathJSON, String[] infIDSArray, JSONArray selectedDriversListJSON, Hashtable<String, Long> infLocationMapping) 
             throws Exception
                {
                Set<String> driverRepositoriesID = new HashSet();
		try
			{
                        String[] infIDs;
                        if(selectedDriverPathJSON != null)
                            {
                            infIDs = new String[selectedDriverPathJSON.length()];
                            for(int i = 0; i<infIDs.length; i++)
                                {
                                infIDs[i] = ((JSONObject)selectedDriverPathJSON.get(i)).getString("INF_ID");
                                } 
                            }
                        else
                            {
                            infIDs = infIDSArray;
                            }
			// The joined query returns the DriverLibraryDetails, HardwareTargetOSMapping,
			// ShareRepository and DriverLibraryPath rows needed below; drivers missing any of
			// these joins are not returned and so are left out.
			DataObject infDetailsDO = getInstance().getDriversDetailsDO(infIDs);
			
                        // The parameter is reused as a scratch array of {ID, NETWORK_DRIVER_PATH}
                        // pairs; the caller's array is not changed because only the local
                        // reference is replaced.
                        selectedDriverPathJSON = new JSONArray();
			if(!infDetailsDO.isEmpty())
				{
				Iterator<Row> infDetailsRows = infDetailsDO.getRows("DriverLibraryDetails");
                                while (infDetailsRows.hasNext()) 
                                    {
                                    Row infRow = infDetailsRows.next();
                                    Long infID = Long.valueOf(infRow.get("DRIVER_DETAILS_ID").toString());
                                    Criteria infCriteria = new Criteria(Column.getColumn("HardwareTargetOSMapping","DRIVER_DETAILS_ID"), infID,QueryConstants.EQUAL);
                                    // The mapping row for this driver gives LIBRARY_ID, the share,
                                    // and DRIVER_PATH, the library path entry; both are then
                                    // resolved to text from the same DataObject.
                                    Row hwTargetMappingRow = infDetailsDO.getRow("HardwareTargetOSMapping",infCriteria);
                                    Long shareID = Long.valueOf(hwTargetMappingRow.get("LIBRARY_ID").toString());
                                    Long pathID = Long.valueOf(hwTargetMappingRow.get("DRIVER_PATH").toString());
                                    String shareLocation = infDetailsDO.getRow("ShareRepository", new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"),shareID, QueryConstants.EQUAL)).get("STORAGE_LOCATION").toString();
                                    String pathLocation = infDetailsDO.getRow("DriverLibraryPath", new Criteria(Column.getColumn("DriverLibraryPath", "DRIVER_LIBRARY_PATH_ID"),pathID, QueryConstants.EQUAL)).get("DRIVER_LIBRARY_PATH").toString();
                                    String infFileName = infRow.get("DRIVER_INF_FILE_NAME").toString();
                                    // For share "\\srv\drivers", path "net\x" and file "a.inf"
                                    // this gives "\\srv\drivers\net\x\a.inf" with a backslash
                                    // separator.
                                    shareLocation = getInstance().getINFPath(shareLocation,pathLocation,infFileName);
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put(ID, shareID);
                                    jsonObject.put(NETWORK_DRIVER_PATH, shareLocation);
                                    selectedDriverPathJSON.put(jsonObject);
                                    // Keyed by the full path, so two drivers resolving to the same
                                    // path keep the later ID.
                                    infLocationMapping.put(shareLocation, infID);
                                    }
				}
                                for(int i = 0; i < selectedDriverPathJSON.length(); i++)
                                    {
                                    JSONObject currentDriver = (JSONObject)selectedDriverPathJSON.get(i);
                                    // Repository details come from the cache keyed by share ID; a
                                    // fresh JSONObject is built from the cached one's text so the
                                    // STORAGE_LOCATION change below does not alter the cached
                                    // entry.
                                    JSONObject currentDataObject = new JSONObject(getDriverRepositoryDetailsFromCache(currentDriver.get(ID).toString()).toString());
                                    currentDataObject.remove("STORAGE_LOCATION");
                                    currentDataObject.put("STORAGE_LOCATION", currentDriver.getString(NETWORK_DRIVER_PATH));
                                    selectedDriversListJSON.put(currentDataObject);
                                    }
				
                }
		catch(Exception ex)
			{
			osdLogger.log(Level.WARNING, "Exception in getting getDriverRepositoryDetails : ",ex);
			throw ex;
			}
                return driverRepositoriesID;
	}
	/**
	 * Builds one PEMediaToDriverRepository row per repository ID against the given media ID; an
	 * empty set gives an empty DataObject that adds nothing when merged.
	 */
	private DataObject getDriverRepositoryDO(Object peMediaID, Set<String> driverRepositories) throws Exception
	    {
	    osdLogger.log(Level.INFO, "Inside getDriverRepositoryDO for Driver Repositories : {0}",new Object[]
                { driverRepositories });
	    try
	    	{
	        DataObject peMediaDriverRepositoryDO = OSDUtil.getInstance().getPersistence().constructDataObject();
	        new JSONArray(driverRepositories);
	        for(String driverRepositoryID : driverRepositories)
	        	{
	            Row row = new Row("PEMediaToDriverRepository");
	            row.set("PE_MEDIA_ID", peMediaID);
	            row.set("DRIVER_REPOSITORY_ID", driverRepositoryID);
	            peMediaDriverRepositoryDO.addRow(row);
	        	}
	        return peMediaDriverRepositoryDO;
	    	}
	    catch(DataAccessException e)
	    	{
	        osdLogger.log(Level.WARNING, "Exception in getDriverRepositoryDO : ",e);
	        throw e;
	    	}
	    }
	/**
	 * Returns the absolute path of osdPEMedia\<name> under the server install path, creating the
	 * folders when missing; names that resolve outside osdPEMedia are rejected with
	 * IllegalArgumentException before anything is created.
	 */
	private String getPEMediaTemporaryDirectory(Long customerID, String peMediaName) 
        {
		File osdDirectory = new File(OSDUtil.getInstance().getServerInstallationPath()+File.separator+"osdPEMedia"+File.separator+peMediaName);
		if (!isWithinMediaDirectory(osdDirectory))
		{
			throw new IllegalArgumentException("Invalid PE media name : " + peMediaName); //No I18N
		}
		if (!osdDirectory.exists())
		{
			osdDirectory.mkdirs();
		}
        return osdDirectory.getAbsolutePath();
	}

	/**
	 * True when the canonical form of the path lies strictly inside osdPEMedia. With base
	 * D:\inst\osdPEMedia, the name "boot" gives D:\inst\osdPEMedia\boot and passes, while ".."
	 * resolves to D:\inst and fails; the base itself also fails because of the appended separator.
	 * A path that cannot be canonicalized also counts as outside.
	 */
	private boolean isWithinMediaDirectory(File mediaFile)
		{
		try
			{
			String basePath = new File(OSDUtil.getInstance().getServerInstallationPath()+File.separator+"osdPEMedia").getCanonicalPath();
			return mediaFile.getCanonicalPath().startsWith(basePath + File.separator);
			}
		catch (IOException e)
			{
			return false;
			}
		}
	
    /**
     * Sets MEDIA_STATUS, REMARKS and UPDATED_TIME on the row with this exact name; a missing row
     * means nothing is written, and errors are logged, not thrown, so callers in failure paths are
     * not interrupted.
     */
    public void updatePeMediaStatus(String peMediaName, int peMediaStatus, String mediaRemarks)
        {
        try
            {
            Criteria peMediaCriteria = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_NAME"), peMediaName, QueryConstants.EQUAL);
            DataObject peMediaDetailsDO = OSDUtil.getInstance().getPersistence().get("PEMediaDetails", peMediaCriteria);
            if(!peMediaDetailsDO.isEmpty())
                {
                Row peMediaRow = peMediaDetailsDO.getRow("PEMediaDetails");
                peMediaRow.set("MEDIA_STATUS", peMediaStatus);
                // Statuses 2, 9, 5 and 1 also stamp MEDIA_VERSION with the product's
                // osdMediaVersion, so these media are not matched by the version-mismatch
                // criterion in updateStatusForPeMedias.
                if(peMediaStatus == 2 || peMediaStatus == 9  || peMediaStatus == 5 || peMediaStatus  == 1)
                       peMediaRow.set("MEDIA_VERSION", Long.valueOf(OSDUtil.getInstance().getOSDProductProperty("osdMediaVersion")));
                // A null remark keeps the existing REMARKS text; createPxeZipForRemoteOffices
                // relies on this when it changes only the status.
                if(mediaRemarks != null)
                        {
                        peMediaRow.set("REMARKS", mediaRemarks);
                        }
                peMediaRow.set("UPDATED_TIME", System.currentTimeMillis());
                peMediaDetailsDO.updateRow(peMediaRow);
                OSDUtil.getInstance().getPersistence().update(peMediaDetailsDO);
                }
            }
        catch(Exception ex)
            {
            osdLogger.log(Level.WARNING,"Excepotion in updatePeMediaStatus() : ", ex);
            }
        }
	/**
	 * Sets STATUS on the SelectedPEDrivers rows of one medium whose driver IDs are in infIds, in a
	 * single update query; failures are logged and swallowed.
	 */
	public void updateMediaDriverStatus(String[] infIds, Long mediaId, int driverStatus)
        {
       try
            {
            UpdateQuery mediaDriversUpateQry = new UpdateQueryImpl("SelectedPEDrivers");
            Criteria mediaDriversCriteria = 
                    new Criteria(Column.getColumn("SelectedPEDrivers","PE_MEDIA_ID"),mediaId,QueryConstants.EQUAL).
                            and(new Criteria(Column.getColumn("SelectedPEDrivers","PE_MEDIA_DRIVER_ID"),infIds, QueryConstants.IN));
            mediaDriversUpateQry.setCriteria(mediaDriversCriteria);
            mediaDriversUpateQry.setUpdateColumn("STATUS", driverStatus);
           OSDUtil.getInstance().getPersistence().update(mediaDriversUpateQry);
                        
            }
        catch(Exception ex)
            {
            osdLogger.log(Level.WARNING, "Exception in updateMediaDriverStatus() :",ex);
            }
        }
	
    /**
     * Clears IS_HOSTED on every PXEPEMedia row that has it set; callers then host one medium, so
     * at most one stays marked. Unlike most update helpers here it rethrows.
     */
    public void unMarkAllPXEMediaDefault() throws Exception 
        {
        try
            { 
            UpdateQuery pxeMediaUpdateQuery = new UpdateQueryImpl("PXEPEMedia");
            pxeMediaUpdateQuery.setUpdateColumn("IS_HOSTED", false);
            pxeMediaUpdateQuery.setCriteria(new Criteria(Column.getColumn("PXEPEMedia", "IS_HOSTED"), true, QueryConstants.EQUAL));
            OSDUtil.getInstance().getPersistence().update(pxeMediaUpdateQuery);
           } 
        catch(Exception ex) 
           {
            osdLogger.log(Level.SEVERE,"Exception in UnMarking Default PXE ", ex);
            throw ex;
           }
        }
	
	/**
	 * Deletes media files by a comma-separated name list, for example "boot1,boot1.iso" removes
	 * the folder osdPEMedia\boot1 and the file osdPEMedia\boot1.iso. Names resolving outside
	 * osdPEMedia are skipped with a warning; an exception stops the remaining names and is only
	 * logged.
	 */
	public void deleteMediaFiles(String peMediaNames) 
        {
        try 
            { 
            String[] peMedias = peMediaNames.split(",");
            for (String peMedia : peMedias) 
                {
                File peMediaFile = new File(OSDUtil.getInstance().getServerInstallationPath()+File.separator+"osdPEMedia"+File.separator+peMedia);
                if(!isWithinMediaDirectory(peMediaFile))
                	{
                    osdLogger.log(Level.WARNING, "Skipping invalid PE media name : {0}", new Object[] { peMedia });
                    continue;
                	}
                if(peMedia.contains(ISO_FILE_EXTENSION))
                	{
                    peMediaFile.delete();
                	}
                else
                	{
                    FileUtils.deleteDirectory(peMediaFile);
                	}
                }
           }
        catch(Exception ex)
            {
            osdLogger.log(Level.WARNING,"Exception in deleteMediaFiles() : ", ex);
            }
        }

	/**
	 * Queries every driver in infIDSArray joined with its OS mapping, share repository and library
	 * path, using inner joins. The MAX on DRIVER_CREATED_TIME requires grouping by every other
	 * selected column, which is why the group-by list repeats them.
	 */
	public DataObject getDriversDetailsDO(String[] infIDSArray) throws Exception {
		try {
			SelectQuery infQuery = new SelectQueryImpl(Table.getTable("DriverLibraryDetails"));
			infQuery.addJoin(new Join("DriverLibraryDetails", "HardwareTargetOSMapping", new String[] {"DRIVER_DETAILS_ID"}, new String[] {"DRIVER_DETAILS_ID"}, Join.INNER_JOIN));
			infQuery.addJoin(new Join("HardwareTargetOSMapping", "ShareRepository", new String[] {"LIBRARY_ID"}, new String[] {"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
			infQuery.addJoin(new Join("HardwareTargetOSMapping", "DriverLibraryPath", new String[] { "DRIVER_PATH" }, new String[] { "DRIVER_LIBRARY_PATH_ID" }, Join.INNER_JOIN));
			infQuery.addSelectColumn(Column.getColumn("DriverLibraryDetails", "DRIVER_DETAILS_ID"));
			infQuery.addSelectColumn(Column.getColumn("HardwareTargetOSMapping", "HW_TARGET_OS_MAPPING_ID"));
			infQuery.addSelectColumn(Column.getColumn("HardwareTargetOSMapping", "DRIVER_CREATED_TIME").maximum());
			infQuery.addSelectColumn(Column.getColumn("DriverLibraryPath", "DRIVER_LIBRARY_PATH"));
			infQuery.addSelectColumn(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"));
			infQuery.addSelectColumn(Column.getColumn("ShareRepository", "STORAGE_LOCATION"));
			infQuery.addSelectColumn(Column.getColumn("DriverLibraryDetails","DRIVER_INF_FILE_NAME"));
			infQuery.addSelectColumn(Column.getColumn("HardwareTargetOSMapping", "DRIVER_PATH"));
			infQuery.addSelectColumn(Column.getColumn("HardwareTargetOSMapping", "LIBRARY_ID"));
			infQuery.addSelectColumn(Column.getColumn("HardwareTargetOSMapping", "DRIVER_DETAILS_ID"));
			infQuery.addSelectColumn(Column.getColumn("DriverLibraryPath", "DRIVER_LIBRARY_PATH_ID"));

			infQuery.setCriteria(new Criteria(Column.getColumn("DriverLibraryDetails","DRIVER_DETAILS_ID"),infIDSArray, QueryConstants.IN));
			infQuery.setDistinct(true);
			List groupList = new ArrayList();
			groupList.add(new Column("DriverLibraryPath", "DRIVER_LIBRARY_PATH"));
			groupList.add(new Column("ShareRepository", "SHARE_REPOSITORY_ID"));
			groupList.add(new Column("ShareRepository", "STORAGE_LOCATION"));
			groupList.add(new Column("DriverLibraryDetails", "DRIVER_INF_FILE_NAME"));
			groupList.add(new Column("DriverLibraryDetails", "DRIVER_DETAILS_ID"));
			groupList.add(new Column("HardwareTargetOSMapping","HW_TARGET_OS_MAPPING_ID"));
			groupList.add(new Column("HardwareTargetOSMapping", "LIBRARY_ID"));
			groupList.add(new Column("HardwareTargetOSMapping", "DRIVER_PATH"));
			groupList.add(new Column("HardwareTargetOSMapping", "DRIVER_DETAILS_ID"));
			groupList.add(new Column("DriverLibraryPath","DRIVER_LIBRARY_PATH_ID"));
			GroupByClause groupByClause = new GroupByClause(groupList);
			infQuery.setGroupByClause(groupByClause);
			return OSDUtil.getInstance().getPersistence().get(infQuery);
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING,"Exception in getting getDriversDetailsDO : ",ex);
			throw ex;
		}
	}
	
/**
 * Joins share location, library path and INF file name with exactly one separator at each joint.
 * "D:\lib" and "x" get a separator added, "D:\lib\" and "\x" lose the leading one from the path,
 * and mixed cases are concatenated as they are; the file name then follows one separator, so
 * "D:\lib\" + "\x" + "a.inf" gives "D:\lib\x\a.inf".
 */
public String getINFPath(String shareLocation, String pathLocation, String infFileName)
	{
        if(!shareLocation.endsWith(File.separator) && !pathLocation.startsWith(File.separator))
        	{
            shareLocation = shareLocation + File.separator + pathLocation;
        	}
        else if(shareLocation.endsWith(File.separator) && pathLocation.startsWith(File.separator)) 
        	{
            // Pattern.quote is needed because the Windows separator is a backslash, which
            // replaceFirst would otherwise read as a regex escape.
            shareLocation = shareLocation + pathLocation.replaceFirst(Pattern.quote(File.separator), "");
        	}
        else
        	{
            shareLocation = shareLocation + pathLocation;
        	}
        if(!shareLocation.endsWith(File.separator))
        	{
            shareLocation = shareLocation + File.separator + infFileName;
        	}
        else
        	{
            shareLocation = shareLocation + infFileName;
        	}
        return shareLocation;
	}

	/**
	 * Returns the first repository detail object for a repository ID, using the cache entry
	 * DRIVER_REPOSITORY_KEY, a Hashtable from repository ID to a JSONArray. On a miss the details
	 * are loaded and stored through setDriverRepositoryDetailsInCache; if the loaded array is
	 * empty, get(0) throws, and the exception is logged and rethrown.
	 */
	private JSONObject getDriverRepositoryDetailsFromCache(String repositoryID) throws Exception
		{
	    try
	    	{
            Object cacheObject = ApiFactoryProvider.getCacheAccessAPI().getCache("DRIVER_REPOSITORY_KEY");
	    	Hashtable<String, JSONArray> driverRepositoryDetails = new Hashtable();
	    	JSONArray driverRepositoryDetailsJSON = new JSONArray();
            if(cacheObject != null)
	        	{
                driverRepositoryDetails = (Hashtable) cacheObject;
	            if(driverRepositoryDetails.containsKey(repositoryID)) 
	            	{
	                driverRepositoryDetailsJSON = (JSONArray)driverRepositoryDetails.get(repositoryID);
			}
	            else 
	            	{
	            	// Fills driverRepositoryDetailsJSON in place, so the same array object is the
	            	// one read at the end of the method.
	            	setDriverRepositoryDetailsInCache(repositoryID, driverRepositoryDetailsJSON);
	                driverRepositoryDetails.put(repositoryID, driverRepositoryDetailsJSON);
	            	}
	        	}
	        else 
	        	{
	            setDriverRepositoryDetailsInCache(repositoryID, driverRepositoryDetailsJSON);
	            driverRepositoryDetails.put(repositoryID, driverRepositoryDetailsJSON);
	        	}
	        return (JSONObject)driverRepositoryDetailsJSON.get(0);
	    	}
	    catch(Exception e)
	    	{
            osdLogger.log(Level.WARNING, "Exception in getDriverRepositoryDetailsFromCache : ",e);
            throw e;
	    	}
		}
	/**
	 * Loads one repository's details into the caller's array through OSDUtil and writes a new
	 * table holding just that ID under DRIVER_REPOSITORY_KEY, replacing whatever table was cached
	 * before.
	 */
	private JSONArray setDriverRepositoryDetailsInCache(String repositoryID, JSONArray driverRepositoryDetailsJSON) throws Exception
    {
        try
        {
        OSDUtil.getInstance().getDriverRepositoryDetails(new String[]{repositoryID}, driverRepositoryDetailsJSON);	    
        Hashtable<String, JSONArray> driverRepositoryDetails = new Hashtable();
	    driverRepositoryDetails.put(repositoryID, driverRepositoryDetailsJSON); 
        ApiFactoryProvider.getCacheAccessAPI().putCache("DRIVER_REPOSITORY_KEY",driverRepositoryDetails); 
        return driverRepositoryDetailsJSON; 
        } 
        catch(Exception ex)
        {
        osdLogger.log(Level.WARNING,"Exception in setDriverRepositoryDetailsInCache : ", ex);
        throw ex;
        }
	}
    
    /**
     * Returns true when no PEMediaDetails row has the given name, meaning the name is free; only
     * PE_MEDIA_ID is selected because just the presence of a row matters.
     */
    public boolean validatePEMediaName(String peMediaName) throws Exception
        {
        try 
            {
            SelectQuery peMediaSelectQuery = new SelectQueryImpl(Table.getTable("PEMediaDetails"));
            peMediaSelectQuery.setCriteria(new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_NAME"), peMediaName, QueryConstants.EQUAL,false));
            peMediaSelectQuery.addSelectColumn(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"));
            DataObject peMediaDetailsDO = OSDUtil.getInstance().getPersistence().get(peMediaSelectQuery); 
            return peMediaDetailsDO.isEmpty();
            } catch(Exception ex) 
            {
            osdLogger.log(Level.SEVERE,"Exception in validating PEMEDIA NAME ", ex);
            throw ex;
            }
        }
	
	/**
	 * Removes every medium by passing no criterion: deletePEMediaDirectory then deletes the whole
	 * osdPEMedia folder, and the same null criterion goes to the row delete.
	 */
	public void deleteAllPeMedia() throws Exception
          {
	   try {
	       deletePEMedia((Criteria) null);
	 	  } catch(Exception ex) 
		      {
	 	         osdLogger.log(Level.SEVERE,"Exception in delete all PeMedia ",ex);
	 	         throw ex;
	    	  }
	  }
	
	/**
	 * Files are removed before rows because deletePEMediaDirectory reads TEMP_PATH from the rows
	 * that the delete query then removes.
	 */
	private void deletePEMedia(Criteria criteria) throws Exception {
	    try {
		       deletePEMediaDirectory(criteria); 
		       DeleteQuery peMediaDeleteQuery = new DeleteQueryImpl("PEMediaDetails");
		       peMediaDeleteQuery.setCriteria(criteria);
			   OSDUtil.getInstance().getPersistence().delete(peMediaDeleteQuery);
	} catch(Exception ex) 
	   	   {
		   	      osdLogger.log(Level.SEVERE, "Exception while deletePEMedia ",ex);
		   	      throw ex;
	   	    }
	  }
	
	/**
	 * A null criterion deletes the entire osdPEMedia folder; otherwise the TEMP_PATH folder of
	 * each matching row is deleted. Errors are logged and not rethrown, so the row delete in
	 * deletePEMedia still runs when file removal fails.
	 */
	private void deletePEMediaDirectory(Criteria criteria) throws Exception {
		try {
		     if(criteria == null) 
		     { 
		    	FileUtils.deleteDirectory(new File(OSDUtil.getInstance().getServerInstallationPath()+File.separator+"osdPEMedia"));
		     } else 
		     	 {
		    	 Iterator<Row> peMediaIte = OSDUtil.getInstance().getPersistence().get("PEMediaDetails",criteria).getRows("PEMediaDetails");
			     while(peMediaIte.hasNext())
		 		    {
			    	 Row peMediaRow = peMediaIte.next();
			     	 FileUtils.deleteDirectory(new File(peMediaRow.get("TEMP_PATH").toString()));
		 		    } 
		 	 	 }
	 	} catch (Exception e) 
	   	   {
		   	      osdLogger.log(Level.SEVERE,"Exception in deletePEMediaDirectory ",e); 
		 	} 
	  }
	
	/**
	 * Deletes one medium's folder and row through the shared criterion path.
	 */
	public void deletePEMedia(Long peMediaID) throws Exception  
          {
        try {
        	Criteria peMediaDeleteCriteria = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), peMediaID, QueryConstants.EQUAL);
        	deletePEMedia(peMediaDeleteCriteria);
	       }  catch(Exception ex)
		 		  {
		 	 	      osdLogger.log(Level.SEVERE, "Exception while deletePEMedia ",ex);
		 	 	      throw ex;
		    	   }
         }
    
    /**
     * Builds PE_MEDIA_ID = a OR PE_MEDIA_ID = b ... from the array, so [4, 9] deletes media 4 and
     * 9 in one call; an empty array leaves the criterion null and deletes nothing, which keeps the
     * null-criterion delete-all path from being reached.
     */
    public void bulkDeletePeMedia(JSONArray peMediaIDJSONArray) throws Exception
         {
        try  {
        	Criteria peMediaBulkDeleteCriteria = null;
            for(int i=0;i<peMediaIDJSONArray.length();i++)
              {
               if(i==0) 
                  {
            	   peMediaBulkDeleteCriteria = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), peMediaIDJSONArray.get(i), QueryConstants.EQUAL);
                  } else
                	  {
                	   peMediaBulkDeleteCriteria = peMediaBulkDeleteCriteria.or(new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), peMediaIDJSONArray.get(i), QueryConstants.EQUAL));
            		  }
               }
            if(peMediaBulkDeleteCriteria != null)
               {
               deletePEMedia(peMediaBulkDeleteCriteria);
              }
            
	         } catch(Exception ex)
	    		        {
	    	               osdLogger.log(Level.SEVERE,"Exception in Bulk PEMedia Delete ",ex);
	    	               throw ex;
            		    }
	  	 }
    
    /**
     * Points the TFTP root at <TEMP_PATH>\PXE_BOOT\ of the given medium without touching
     * IS_HOSTED; returns false when no PEMediaDetails row exists, otherwise the result of the TFTP
     * update.
     */
    public boolean hostPXEMedia(Long peMediaID, Object obj) throws Exception {
    	try
    		{
            DataObject pxeMediaDetails = 
                    OSDUtil.getInstance().getPersistence().get("PEMediaDetails", new Criteria(Column.getColumn("PEMediaDetails","PE_MEDIA_ID"), peMediaID, QueryConstants.EQUAL));
            if(!pxeMediaDetails.isEmpty()) 
               {
                String mediaPath = pxeMediaDetails.getFirstValue("PEMediaDetails", "TEMP_PATH").toString();
				return TFTPUtil.getInstance().modifyTFTPSettings("TFTP_ROOT_DIRECTORY",mediaPath + File.separator + PXE_BOOT_FOLDER + File.separator);
		       } 
			else 
                 {
                osdLogger.log(Level.SEVERE,"No rows found for the given PXE Media ID : " + peMediaID); //No I18N
                return false ;
                 }
    		}
    	catch(Exception ex) 
			{
			osdLogger.log(Level.SEVERE,"Exception in hosting PXEMedia ",ex);
			throw ex;
    		} 
        }
    
    /**
     * Marks the PXE medium as hosted and points the TFTP root at its PXE_BOOT folder; returns
     * false when the medium has no PXEPEMedia row. It does not clear other hosted flags, so
     * callers such as parseIncomingJSON call unMarkAllPXEMediaDefault first.
     */
    public boolean hostPXEMedia(Long peMediaID) throws Exception
        {
    	try
            {
            SelectQuery pxePEMediaQuery = new SelectQueryImpl(Table.getTable("PXEPEMedia"));
            pxePEMediaQuery.addJoin(new Join("PXEPEMedia", "PEMediaDetails", new String[] { "PE_MEDIA_ID" }, new String[] { "PE_MEDIA_ID" }, Join.INNER_JOIN));
            pxePEMediaQuery.setCriteria(new Criteria(Column.getColumn("PXEPEMedia", "PE_MEDIA_ID"), peMediaID , QueryConstants.EQUAL));
            // Selecting all columns of both joined tables is what lets TEMP_PATH be read from
            // PEMediaDetails after the update.
            pxePEMediaQuery.addSelectColumn(Column.getColumn(null,"*"));
            DataObject pxeMediaDetails = OSDUtil.getInstance().getPersistence().get(pxePEMediaQuery);
            if(pxeMediaDetails.isEmpty())
            	{
                return false;
            	}
           Row peMediaRow = pxeMediaDetails.getFirstRow("PXEPEMedia");
           peMediaRow.set("IS_HOSTED", true);
           pxeMediaDetails.updateRow(peMediaRow);
            OSDUtil.getInstance().getPersistence().update(pxeMediaDetails);
            String mediaPath = pxeMediaDetails.getFirstValue("PEMediaDetails", "TEMP_PATH").toString(); 
             return TFTPUtil.getInstance().modifyTFTPSettings("TFTP_ROOT_DIRECTORY",mediaPath + File.separator + PXE_BOOT_FOLDER + File.separator);
            }
          catch(Exception ex) 
            {
            osdLogger.log(Level.SEVERE, "Exception in hosting PXEMedia ",ex);
            throw ex;
            }
        }	
	
	/**
	 * Reads TEMP_PATH through getPEMediaDetailsDO; a missing medium makes the value lookup fail,
	 * and that exception is logged and rethrown.
	 */
	public String getTemporaryPEMediaPath(Long peMediaId) throws Exception {
		try {
			return getPEMediaDetailsDO(peMediaId, "TEMP_PATH").getFirstValue("PEMediaDetails", "TEMP_PATH").toString();
		} catch (Exception ex) {
	    osdLogger.log(Level.SEVERE, "Exception in getting PEMedia Temp Path ",ex); 
		throw ex;
	    }
	  }
	
	public String getPEToolPath(Long peMediaID) throws Exception
        {
        try
            {
            return getPEMediaDetailsDO(peMediaID, "PE_TOOL_PATH").getFirstRow("PEMediaDetails").get("PE_TOOL_PATH").toString();
            }
        catch (Exception ex)
            {
            osdLogger.log(Level.SEVERE,"Exception in getting PETOOLPATH : ", ex);
            throw ex;
            }
        }
	/**
	 * Shared lookup for the single-value getters: selects PE_MEDIA_ID plus one named column of the
	 * given medium; the key column is included with the requested one.
	 */
	private DataObject getPEMediaDetailsDO(Long peMediaID,String selectColumnName) throws Exception
        {
        try
            {
            SelectQuery peMediaSelectQuery = new SelectQueryImpl(Table.getTable("PEMediaDetails"));
            peMediaSelectQuery.addSelectColumn(Column.getColumn("PEMediaDetails","PE_MEDIA_ID"));
            peMediaSelectQuery.addSelectColumn(Column.getColumn("PEMediaDetails",selectColumnName));
            peMediaSelectQuery.setCriteria(new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"),peMediaID, QueryConstants.EQUAL));
            return OSDUtil.getInstance().getPersistence().get(peMediaSelectQuery);
        	} 
        	catch (Exception ex)
                {
                osdLogger.log(Level.SEVERE,"Exception in getting PEMEDIADETAILS DO : ",ex);
                throw ex;
                }
        }
	
	/**
	 * Returns PE_MEDIA_ARCHITECTURE as an int; callers elsewhere treat 1 as 32-bit and other
	 * values as 64-bit.
	 */
	public int getPEMediaArchitecture(Long peMediaID) throws Exception
	    {
	    try
	    	{
            return Integer.parseInt(getPEMediaDetailsDO(peMediaID, "PE_MEDIA_ARCHITECTURE").getFirstValue("PEMediaDetails", "PE_MEDIA_ARCHITECTURE").toString());
	    	}
	    catch (Exception ex)
	        {
	        osdLogger.log(Level.SEVERE,"Exception in getting PEARCHITECTURE : ", ex);
	        throw ex;
	        }
	    }
	
	/**
	 * Returns whole PEMediaDetails rows matching the given criterion; several counting and lookup
	 * methods here build on it.
	 */
	public DataObject getMediaCreationDO(Criteria mediaCreationCriteria) throws Exception
	    {
	    try
	    	{
            SelectQuery peMediaDetailsSelectQuery = new SelectQueryImpl(Table.getTable("PEMediaDetails"));
            peMediaDetailsSelectQuery.addSelectColumn(Column.getColumn("PEMediaDetails", "*"));
            peMediaDetailsSelectQuery.setCriteria(mediaCreationCriteria);
            return OSDUtil.getInstance().getPersistence().get(peMediaDetailsSelectQuery);
        	}
        catch (Exception ex)
            {
            osdLogger.log(Level.SEVERE,"Exception in getting PEMEDIADETAILS DO : ", ex);
            throw ex;
            }
	    }
	
	/**
	 * Chooses a help anchor from the server OS value returned by the native layer: "sp", "vis" or
	 * "w8" for the three version groups, and an empty tag for other values or when the native call
	 * fails.
	 */
	public String getWinPEHelpDocHashTag()
	    {
	    String helpDocHashTag = "";
	    try
	    	{
            // get OS Version from server
            int osVersion = OSDWinAccessProvider.getInstance().getOSValue();
		osdLogger.log(Level.INFO, "osVersion : " + osVersion); //No I18N
		switch (osVersion)
			{
			case WINDOWS_2000 :
			case WINDOWS_HOME_SERVER :
			case WINDOWS_SERVER_2003 :
			case WINDOWS_SERVER_2003_R2 :
			case UNKNOWN :
			case WINDOWS_XP :
			case WINDOWS_XP_PROFESSIONAL_64_BIT :
			    {
			    helpDocHashTag = "sp";
			    }
				break;
			case WINDOWS_7 :
			case WINDOWS_SERVER_2008 :
			case WINDOWS_SERVER_2008_R2 :
			case WINDOWS_VISTA :
			    {
			    helpDocHashTag = "vis";
			    }
				break;
			case WINDOWS_8 :
			case WINDOWS_8_1 :
			case WINDOWS_10 :
			case WINDOWS_SERVER_2012_R2 :
			case WINDOWS_SERVER_2012 :
			case WINDOWS_SERVER_2016 :
			    {
			    helpDocHashTag = "w8";
			    }
				break;
			default:
				{
				helpDocHashTag = "";
				}
			}
            }
	    catch(Exception ex)
	    	{
            osdLogger.log(Level.SEVERE,"Exception in getWinPEHelpDocHashTag() : " + ex);
            }
	    return helpDocHashTag;
	    }
	
	/**
	 * Builds a JSON object of driver details keyed by share repository ID, adding the INF path,
	 * provider, class, version and date, plus manufacturer and model names from
	 * DriverModelMapping, or "--" for both when the mapping has no row.
	 */
	public JSONObject getINFDetailsJSONObject(String[] infIDSArray) throws Exception 
		{
		JSONObject infDetails = new JSONObject();
        try
	        {
        	DataObject infDetailsDO = getDriversDetailsDO(infIDSArray);
			if(!infDetailsDO.isEmpty())
				{
				Iterator<Row> infDetailsRows = infDetailsDO.getRows("DriverLibraryDetails");
                while (infDetailsRows.hasNext()) 
                    {
                	Row infRow = infDetailsRows.next();
                	Long infID = Long.valueOf(infRow.get("DRIVER_DETAILS_ID").toString());
                	Criteria infCriteria = new Criteria(Column.getColumn("HardwareTargetOSMapping", "DRIVER_DETAILS_ID"), infID, QueryConstants.EQUAL);
                	Row hwTargetMappingRow = infDetailsDO.getRow("HardwareTargetOSMapping", infCriteria);
                	Long shareID = Long.valueOf(hwTargetMappingRow.get("LIBRARY_ID").toString());
                	Long pathID = Long.valueOf(hwTargetMappingRow.get("DRIVER_PATH").toString());
                	String shareLocation = infDetailsDO.getRow("ShareRepository", new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"),shareID, QueryConstants.EQUAL)).get("STORAGE_LOCATION").toString();
                	String pathLocation = infDetailsDO.getRow("DriverLibraryPath", new Criteria(Column.getColumn("DriverLibraryPath", "DRIVER_LIBRARY_PATH_ID"),pathID, QueryConstants.EQUAL)).get("DRIVER_LIBRARY_PATH").toString();
                    String infFileName = infRow.get("DRIVER_INF_FILE_NAME").toString();
                	shareLocation = getInstance().getINFPath(shareLocation,pathLocation,infFileName);
                	JSONObject jsonObject = new JSONObject();
                	jsonObject.put(ID, shareID);
                	jsonObject.put(NETWORK_DRIVER_PATH, shareLocation);
                	jsonObject.put("DRIVER_INF_FILE_NAME",infRow.get("DRIVER_INF_FILE_NAME").toString());
                	jsonObject.put("DRIVER_PROVIDER",infRow.get("DRIVER_PROVIDER").toString());
                	jsonObject.put("DRIVER_CLASS",infRow.get("DRIVER_CLASS").toString());
                	jsonObject.put("DRIVER_VERSION",infRow.get("DRIVER_VERSION").toString());
                	jsonObject.put("DRIVER_DATE",infRow.get("DRIVER_DATE").toString());
                	long hwMappingID = Long.parseLong(hwTargetMappingRow.get("HW_TARGET_OS_MAPPING_ID").toString());
                	// One lookup per driver; the first mapping row supplies the IDs that are then
                	// resolved through Manufacturer and Model.
                	DataObject driverModelDetailsDO=OSDUtil.getInstance().getPersistence().get("DriverModelMapping", new Criteria(Column.getColumn("DriverModelMapping", "HW_TARGET_OS_MAPPING_ID"), hwMappingID, QueryConstants.EQUAL));
                	if(!driverModelDetailsDO.isEmpty())
                    	{
                    	long manufacturerID = Long.parseLong(driverModelDetailsDO.getFirstValue("DriverModelMapping", "MANUFACTURER_ID").toString());
                        long modelID = Long.parseLong(driverModelDetailsDO.getFirstValue("DriverModelMapping", "MODEL_ID").toString());
                        jsonObject.put("MANUFACTURER_NAME",OSDUtil.getInstance().getPersistence().get("Manufacturer", new Criteria(Column.getColumn("Manufacturer", "MANUFACTURER_ID"), manufacturerID, QueryConstants.EQUAL)).getFirstValue("Manufacturer", "MANUFACTURER_NAME"));
                        jsonObject.put("MODEL_NAME",OSDUtil.getInstance().getPersistence().get("Model", new Criteria(Column.getColumn("Model", "MODEL_ID"), modelID, QueryConstants.EQUAL)).getFirstValue("Model", "MODEL_NAME"));
                    	}else
                        	{
                    		jsonObject.put("MANUFACTURER_NAME","--");
                            jsonObject.put("MODEL_NAME","--");
                        	}
                	infDetails.put(shareID.toString(), jsonObject);
                    }
				}
        }
        catch(Exception e)
        	{
        	osdLogger.log(Level.WARNING, "Exception in getINFDetailsJSONObject : ",e);
            throw e;
        	}
        return infDetails;
	}
	
	/**
	 * Returns display details for the given drivers. Drivers found through the joined query get
	 * their share ID and library folder path added; the caller's infIds list is trimmed as drivers
	 * are found, and the remaining IDs are added with basic columns only by getINFDetails. Errors
	 * are logged and the details gathered so far are returned.
	 */
	public JSONArray getSelectedDriversDetails(ArrayList<String> infIds) 
        {
    	JSONArray driverDetailsJSON = new JSONArray();
        try 
            {
    	    SelectQuery infQuery = new SelectQueryImpl(Table.getTable("DriverLibraryDetails"));
    	    // LEFT JOIN from DriverLibraryDetails keeps drivers that lack a mapping row in the
    	    // query itself, which is why the mapping row is null-checked below.
    	    infQuery.addJoin(new Join("DriverLibraryDetails", "HardwareTargetOSMapping", new String[] {"DRIVER_DETAILS_ID"}, new String[] {"DRIVER_DETAILS_ID"}, Join.LEFT_JOIN));
    		infQuery.addJoin(new Join("HardwareTargetOSMapping", "ShareRepository", new String[] {"LIBRARY_ID"}, new String[] {"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
    	    infQuery.addJoin(new Join("HardwareTargetOSMapping", "DriverLibraryPath", new String[] { "DRIVER_PATH" }, new String[] { "DRIVER_LIBRARY_PATH_ID" }, Join.INNER_JOIN));
    		
    	    infQuery.addSelectColumn(Column.getColumn("DriverLibraryDetails", "DRIVER_DETAILS_ID"));
            infQuery.addSelectColumn(Column.getColumn("DriverLibraryDetails", "DRIVER_INF_FILE_NAME"));
            infQuery.addSelectColumn(Column.getColumn("DriverLibraryDetails", "DRIVER_CLASS"));
            infQuery.addSelectColumn(Column.getColumn("DriverLibraryDetails", "DRIVER_PROVIDER"));
            infQuery.addSelectColumn(Column.getColumn("DriverLibraryDetails", "DRIVER_DATE"));
          	infQuery.addSelectColumn(Column.getColumn("DriverLibraryDetails", "DRIVER_VERSION"));
          	infQuery.addSelectColumn(Column.getColumn("HardwareTargetOSMapping", "HW_TARGET_OS_MAPPING_ID"));
          	infQuery.addSelectColumn(Column.getColumn("HardwareTargetOSMapping", "DRIVER_CREATED_TIME").maximum());
    		infQuery.addSelectColumn(Column.getColumn("DriverLibraryPath", "DRIVER_LIBRARY_PATH"));
    	    infQuery.addSelectColumn(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"));
    	    infQuery.addSelectColumn(Column.getColumn("ShareRepository", "STORAGE_LOCATION"));
            infQuery.addSelectColumn(Column.getColumn("HardwareTargetOSMapping", "DRIVER_PATH"));
            infQuery.addSelectColumn(Column.getColumn("HardwareTargetOSMapping", "LIBRARY_ID"));
            infQuery.addSelectColumn(Column.getColumn("HardwareTargetOSMapping", "DRIVER_DETAILS_ID"));
            infQuery.addSelectColumn(Column.getColumn("DriverLibraryPath", "DRIVER_LIBRARY_PATH_ID"));
            infQuery.setCriteria(new Criteria(Column.getColumn("DriverLibraryDetails","DRIVER_DETAILS_ID"),infIds.toArray(new String[infIds.size()]), QueryConstants.IN));
            infQuery.setDistinct(true);
            List groupList = new ArrayList();
          	groupList.add(new Column("DriverLibraryPath", "DRIVER_LIBRARY_PATH"));
            groupList.add(new Column("ShareRepository", "SHARE_REPOSITORY_ID"));
            groupList.add(new Column("ShareRepository", "STORAGE_LOCATION"));
            groupList.add(new Column("DriverLibraryDetails", "DRIVER_INF_FILE_NAME"));
            groupList.add(new Column("DriverLibraryDetails", "DRIVER_CLASS"));
          	groupList.add(new Column("DriverLibraryDetails", "DRIVER_VERSION"));
          	groupList.add(new Column("DriverLibraryDetails", "DRIVER_PROVIDER"));
          	groupList.add(new Column("DriverLibraryDetails", "DRIVER_DATE"));
          	groupList.add(new Column("DriverLibraryDetails", "DRIVER_DETAILS_ID"));
          	groupList.add(new Column("HardwareTargetOSMapping","HW_TARGET_OS_MAPPING_ID"));
          	groupList.add(new Column("HardwareTargetOSMapping", "LIBRARY_ID"));
          	groupList.add(new Column("HardwareTargetOSMapping", "DRIVER_PATH"));
          	groupList.add(new Column("HardwareTargetOSMapping", "DRIVER_DETAILS_ID"));
          	groupList.add(new Column("DriverLibraryPath","DRIVER_LIBRARY_PATH_ID"));
    		GroupByClause groupByClause = new GroupByClause(groupList);
    		infQuery.setGroupByClause(groupByClause);
    		DataObject infDetailsDO = OSDUtil.getInstance().getPersistence().get(infQuery);
    		if(!infDetailsDO.isEmpty())
    			{
    			Iterator<Row> infDetailsRows = infDetailsDO.getRows("DriverLibraryDetails");
                while (infDetailsRows.hasNext()) 
                    {
            		Row infRow = infDetailsRows.next();
            		JSONObject jsonObject = new JSONObject();
            		Long infID = Long.valueOf(infRow.get("DRIVER_DETAILS_ID").toString());
            		// Removing each found ID from the caller's list leaves only the unmatched
            		// ones; with input ["3","8"] and only 3 found, ["8"] is left for
            		// getINFDetails.
            		infIds.remove(infID.toString());
            		jsonObject.put("DRIVER_INF_FILE_NAME", infRow.get("DRIVER_INF_FILE_NAME"));
            		jsonObject.put("DRIVER_CLASS", infRow.get("DRIVER_CLASS"));
					jsonObject.put("DRIVER_DATE", infRow.get("DRIVER_DATE"));
	            	jsonObject.put("DRIVER_PROVIDER", infRow.get("DRIVER_PROVIDER"));
	            	jsonObject.put("DRIVER_VERSION", infRow.get("DRIVER_VERSION"));
	            	jsonObject.put("DRIVER_DETAILS_ID", infRow.get("DRIVER_DETAILS_ID"));
                    Criteria infCriteria = new Criteria(Column.getColumn("HardwareTargetOSMapping","DRIVER_DETAILS_ID"), infID,QueryConstants.EQUAL);
                    Row hwTargetMappingRow = infDetailsDO.getRow("HardwareTargetOSMapping",infCriteria);
                    if(hwTargetMappingRow != null)
                        {
                        Long shareID = Long.valueOf(hwTargetMappingRow.get("LIBRARY_ID").toString());
                        Long pathID = Long.valueOf(hwTargetMappingRow.get("DRIVER_PATH").toString());
                        String shareLocation = infDetailsDO.getRow("ShareRepository", new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"),shareID, QueryConstants.EQUAL)).get("STORAGE_LOCATION").toString();
                        String pathLocation = infDetailsDO.getRow("DriverLibraryPath", new Criteria(Column.getColumn("DriverLibraryPath", "DRIVER_LIBRARY_PATH_ID"),pathID, QueryConstants.EQUAL)).get("DRIVER_LIBRARY_PATH").toString();
                        // Same share and path joining as getINFPath, but without the INF file
                        // name, so NETWORK_DRIVER_PATH here is the folder, not the file.
                        if(!shareLocation.endsWith(File.separator) && !pathLocation.startsWith(File.separator))
                            {
                            shareLocation = shareLocation + File.separator + pathLocation;
                            }
                        else if(shareLocation.endsWith(File.separator) && pathLocation.startsWith(File.separator))
                            {
                            shareLocation = shareLocation + pathLocation.replaceFirst(Pattern.quote(File.separator), "");
                            }
                        else
                            {
                            shareLocation = shareLocation + pathLocation;
                            }
                        jsonObject.put(ID, shareID);
                        jsonObject.put(NETWORK_DRIVER_PATH, shareLocation);
                    	}
                	driverDetailsJSON.put(jsonObject);}
                }
    		if(infIds.size() != 0)
    			{
                getInstance().getINFDetails(infIds, driverDetailsJSON);
    			}
        }
		catch(Exception ex)
			{
			osdLogger.log(Level.WARNING,"Exception in getSelectedDriversDetails() : " + ex);
			}
		return driverDetailsJSON;
	}
	
	/**
	 * Appends one basic detail object per matching DriverLibraryDetails row to infDetails; IDs
	 * with no row add nothing, and the caller's JSON array is changed in place.
	 */
	public void getINFDetails(ArrayList<String> infIds, JSONArray infDetails) throws Exception 
    {
    SelectQuery infQuery = new SelectQueryImpl(Table.getTable("DriverLibraryDetails"));
    infQuery.addSelectColumn(Column.getColumn("DriverLibraryDetails", "*"));
    infQuery.setCriteria(new Criteria(Column.getColumn("DriverLibraryDetails","DRIVER_DETAILS_ID"),infIds.toArray(new String[infIds.size()]), QueryConstants.IN));
		DataObject infDetailsDO = OSDUtil.getInstance().getPersistence().get(infQuery);
		if(!infDetailsDO.isEmpty())
			{
			Iterator<Row> infDetailsRows = infDetailsDO.getRows("DriverLibraryDetails");
            while (infDetailsRows.hasNext()) 
                {
            	Row infRow = infDetailsRows.next();
            	JSONObject jsonObject = new JSONObject();
            	jsonObject.put("DRIVER_INF_FILE_NAME", infRow.get("DRIVER_INF_FILE_NAME"));
        		jsonObject.put("DRIVER_CLASS", infRow.get("DRIVER_CLASS"));
				jsonObject.put("DRIVER_DATE", infRow.get("DRIVER_DATE"));
            	jsonObject.put("DRIVER_PROVIDER", infRow.get("DRIVER_PROVIDER"));
            	jsonObject.put("DRIVER_VERSION", infRow.get("DRIVER_VERSION"));
            	jsonObject.put("DRIVER_DETAILS_ID", infRow.get("DRIVER_DETAILS_ID"));
            	infDetails.put(jsonObject);
                }
			}
    }
	
	/**
	 * Returns the MEDIA_CURRENT_STATUS parameter as an int, writing 0 when the parameter does not
	 * exist yet; errors also give 0, so callers treat a failed read as no job running.
	 */
	public int getMediaInProgress() throws Exception
		{
        try 
			{
            Object mediaCurrentStatus = OSDUtil.getInstance().getOSDParameter("MEDIA_CURRENT_STATUS");
            if(mediaCurrentStatus == null)
            	{
                OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS", Integer.toString(0));
                return 0;
            	}
            return Integer.parseInt(mediaCurrentStatus.toString());
        	}
        catch(Exception ex)
        	{
            osdLogger.log(Level.SEVERE, "Exception in isMediaModifyInProgress : " + ex);
            return 0;
        	}
		}
	
    /**
     * Turns the native tool-detail array into a table keyed by PE_VERSION, each value holding the
     * three feature flags, IS_PE_USABLE and PE_TOOL_PATH. PE_VERSION must be an Integer in the
     * JSON or the cast throws, and an entry whose version repeats an earlier one replaces it.
     */
    public Hashtable<Integer, Hashtable> getPEToolsHashUI(JSONArray peToolsDetailsArray) throws Exception
	    {
	    try
	    	{   
	        Hashtable<Integer, Hashtable> peToolsHash = new Hashtable();
	        JSONObject peToolJSONObject;
	        for(int jsonArrayIndex = 0; jsonArrayIndex < peToolsDetailsArray.length(); jsonArrayIndex++)
	        	{
	            peToolJSONObject = (JSONObject)peToolsDetailsArray.get(jsonArrayIndex);
        	    JSONObject featuresInstalledJSONObject = peToolJSONObject.getJSONObject(FEATURES_INSTALLED);
	            Hashtable peToolDetails = new Hashtable();
	            peToolDetails.put(DEPLOYMENT_TOOLS, featuresInstalledJSONObject.get(DEPLOYMENT_TOOLS));
	            peToolDetails.put(USMT, featuresInstalledJSONObject.get(USMT));
	            peToolDetails.put(WINDOWS_PE, featuresInstalledJSONObject.get(WINDOWS_PE));
	            peToolDetails.put(IS_PE_USABLE, peToolJSONObject.get(IS_PE_USABLE));
	            peToolDetails.put(PE_TOOL_PATH, peToolJSONObject.get(PE_TOOL_PATH));
	            peToolsHash.put((Integer)peToolJSONObject.get(PE_VERSION), peToolDetails);
	        	}
	       return peToolsHash;
	    	}
	    catch(Exception ex)
	    	{
			osdLogger.log(Level.WARNING, "Exception caught while getting PEToolHashUI : ",ex);
			throw ex;
	    	} 
	    }
	
    /**
     * Returns the highest version whose IS_PE_USABLE equals the string "1", or -1 when none does;
     * with {4:"1", 5:"1", 10:"0"} it returns 5.
     */
    public int getLatestToolVersion(Hashtable<Integer, Hashtable> toolHashUI)
	    {
	    int maxVersion = -1;
		Set<Integer> versionSet = toolHashUI.keySet();	
		for(Integer version: versionSet)
			{
			Hashtable toolDetails = toolHashUI.get(version);
			if (toolDetails.get(IS_PE_USABLE).equals("1")){
				maxVersion = Integer.max(maxVersion, version);
			}
			}   
	    return maxVersion;
	    }
	
    /**
     * True when any PEToolInstallationDetails row has status 2 or 3, the values startToolDownload
     * writes while downloading and before running the installer.
     */
    public boolean isToolDownloadInProgress() throws DataAccessException
        {
        if(!OSDUtil.getInstance().getPersistence().get("PEToolInstallationDetails", new Criteria(Column.getColumn("PEToolInstallationDetails", "PE_TOOL_STATUS"), new int[]{2,3},QueryConstants.IN)).isEmpty())
            {
            return true;
            } else
                {
                return false;
                }
        }
	
    /**
     * Starts a background thread and returns at once. The thread records a
     * PEToolInstallationDetails row, starts the native download, polls progress, checks the
     * download log when the native status is 0, and then runs the setup executable, moving
     * PE_TOOL_STATUS from 2 through 3 to 1 on success, 4 when both install runs fail, or 0 on
     * download failure or exception.
     */
    public void startToolDownload(int toolVersion, String downloadPath, String installPath, boolean deleteDownload,boolean isDefaultInstall) throws MalformedURLException, JSONException
        {
        new Thread() 
            {        
                @Override
                public void run() 
                    {
                    Row toolDownloadRow = new Row("PEToolInstallationDetails");
                    DataObject toolInstallationDO = null;
                    try 
                        {
                        toolInstallationDO = OSDUtil.getInstance().getPersistence().constructDataObject();
                        } 
                    catch (DataAccessException e) 
                        {
                        osdLogger.log(Level.WARNING, "Caught exception while constructing data object :",e);
                        }
                    try 
                        {
                        // The folder suffix and the expected size used for the progress percentage
                        // depend on the version: 4 and 5 get their own values, and any other
                        // version, including 10, keeps these defaults.
                        String installFolderName= "10";
                        toolDownloadRow.set("PE_TOOL_VERSION", toolVersion);
                        toolDownloadRow.set("PE_TOOL_INSTALLATION_PATH", installPath);
                        toolDownloadRow.set("PE_TOOL_DELETE", deleteDownload);
                        long toolSize= 3273289168L;
                        switch(toolVersion)
                            {
                            case 4:
                                toolSize =2742838552L;
                                installFolderName= "8.0";
                                break;
                            case 5:
                                toolSize= 3193704940L;
                                installFolderName= "8.1";
                                break;
                            case 10:
                                toolSize =3273289168L;
                                break;
                            }
                        
                        // The native download call returns JSON whose
                        // PE_DOWNLOAD_RESULT.PROCESS_ID identifies the download for the status
                        // calls below.
                        String repsonseString = OSDWinAccessProvider.getInstance().downloadPEtool(downloadPath);
                        long processID = new JSONObject(repsonseString).getJSONObject("PE_DOWNLOAD_RESULT").getLong("PROCESS_ID");
                        toolDownloadRow.set("PROCESS_ID", processID);
                        toolDownloadRow.set("PE_TOOL_DOWNLOAD_PATH", downloadPath);
                        // Status 2 makes isToolDownloadInProgress report true while the download
                        // runs.
                        toolDownloadRow.set("PE_TOOL_STATUS", 2);
                        toolDownloadRow.set("INSTALL_DEPLOY_TOOL", true);
                        toolDownloadRow.set("INSTALL_USMT", true);
                        toolDownloadRow.set("INSTALL_WINDOWS_PE", true);
                        toolDownloadRow.set("COMPLETED_PERCENT", 0);
                        toolInstallationDO.addRow(toolDownloadRow);
                        OSDUtil.getInstance().getPersistence().add(toolInstallationDO);
                        long toolInstallationID = Long.parseLong(toolInstallationDO.getFirstValue("PEToolInstallationDetails", "PE_TOOL_ID").toString());
                        // Taking the row back from the DataObject after add gives the stored row
                        // with its generated PE_TOOL_ID, so later updateRow calls change that row.
                        toolDownloadRow = toolInstallationDO.getRow("PEToolInstallationDetails");
                        long downloadedSize = 0;
                        File downloadFolder = new File(downloadPath);
                        // poll progress until about 85% of the expected size, pausing while a media operation runs
                        while (downloadedSize * 100 / toolSize <= 85) 
                            {
                        	// While a media job runs, progress is not polled; the loop sleeps 10
                        	// seconds and checks again.
                        	if(!OSDUtil.getInstance().getOSDParameter("MEDIA_CURRENT_STATUS").trim().equals(Integer.toString(0).trim()))
                        		{
                        		Thread.sleep(1000 * 10);
                        		continue;
                        		}
                            int downloadStatus = new JSONObject(OSDWinAccessProvider.getInstance().getDownloadStatus(downloadPath, processID, false, false)).getJSONObject("PE_STATUS_RESULT").getInt("RETURN_STATUS");
                            if (downloadStatus != 1) 
                            	{
                                break;
                            	}
                            downloadedSize = FileUtils.sizeOfDirectory(downloadFolder);
                            // Progress is the downloaded folder size as a whole percentage of the
                            // expected size, saved on every poll.
                            toolDownloadRow.set("COMPLETED_PERCENT", new Long((downloadedSize * 100) / toolSize).intValue());
                            toolInstallationDO.updateRow(toolDownloadRow);
                            OSDUtil.getInstance().getPersistence().update(toolInstallationDO);	
                            Thread.sleep(1000 * 10);
                            }
                        // A final status query, with the last flag set, decides whether the
                        // download counts as finished.
                        JSONObject downloadStatusJSONObject = new JSONObject(OSDWinAccessProvider.getInstance().getDownloadStatus(downloadPath, processID, false, true));
                        int downloadStatus = downloadStatusJSONObject.getJSONObject("PE_STATUS_RESULT").getInt("RETURN_STATUS");
                        String peTools= new String();
                        boolean isWindowsPE= true;
                        boolean isDeployTools= true;
                        boolean isUSMT= true;
                        boolean isToolExist= false;
                        // Status 0 is rechecked against the last line of the download log; an exit
                        // code of 0x0 there turns it into success.
                        if(downloadStatus==0)
                            {
                            File logFile = new File(downloadPath+"Logs"+File.separator+"DownloadSetuplog.txt");
                            if(logFile.exists())
                                {
                                StringBuilder builder= new StringBuilder();
                                RandomAccessFile randomAccessFile = null;
                                try 
                                    {
                                    // read the last line of the setup log backwards to find the exit code
                                    randomAccessFile = new RandomAccessFile(logFile,"r");
                                    // Starting two bytes before the end skips the line ending
                                    // after the last line; bytes are then read backwards until a
                                    // newline, so the builder holds the last line in reverse. A
                                    // log under two bytes long gives a negative offset, and the
                                    // resulting IOException is logged.
                                    long fileLength = logFile.length() - 2;
                                    randomAccessFile.seek(fileLength);
                                    for(long pointer = fileLength; pointer >= 0; pointer--) 
                                        {
                                        randomAccessFile.seek(pointer);
                                        char c;
                                        c = (char)randomAccessFile.read();
                                        if(c == '\n') 
                                            { 
                                            break;
                                            }
                                        builder.append(c);
                                        }
                                    String exitCodeLine= builder.reverse().toString();
                                    if(exitCodeLine.indexOf(": Exit code: 0x0")!= -1)
                                        {
                                        downloadStatus=1;                                
                                        }
                                    else
                                        {
                                        // The 10 added to the index is the length of "Exit code:".
                                        // For a line ending "Exit code: 0x1a2b, done" the text
                                        // after it is split at the comma, trimmed to "0x1a2b",
                                        // stripped of "0x" and parsed as base 16, giving 6699.
                                        int exiCodeIndex = exitCodeLine.indexOf("Exit code:")+10;
                                        String exitCode = exitCodeLine.substring(exiCodeIndex).split(",")[0].trim().substring(2);
                                        String remarks = OSDWinAccessProvider.getInstance().getSystemErrorMsg(Long.parseLong(exitCode, 16));
                                        // A failed download sets status 0 with the system message
                                        // for the exit code and reports the code to METrack.
                                        toolDownloadRow.set("PE_TOOL_STATUS", 0);
                                        toolDownloadRow.set("REMARKS", remarks);
                                        toolInstallationDO.updateRow(toolDownloadRow);
                                        OSDUtil.getInstance().getPersistence().update(toolInstallationDO);
                                        OSDMETrackUtil.getInstance().invokePEToolFailedMETrackListener(toolVersion,true,Long.parseLong(exitCode, 16),1);
                                        }
                                    }
                                catch (FileNotFoundException e) 
                                    {
                                    osdLogger.log(Level.WARNING, "Log file not found :",e);
                                    } 
                                catch (IOException e) 
                                    {
                                    osdLogger.log(Level.WARNING, "Caught exception while opening tool download log file :",e);
                                    }
                                finally
                                    {
                                    if(randomAccessFile!=null)
                                        {
                                        try {
                                        	randomAccessFile.close();
                                            } catch (IOException e) 
                                                {
                                                osdLogger.log(Level.WARNING, "Caught exception while closing randomAccessFile :", e);
                                                }
                                        }
                                    }	
                                }
                            }
                        if(downloadStatus==1)
                            {
                        	try
                        		{
                        		// If the tool list cannot be read, peTools stays empty and all
                        		// three features are installed.
                        		peTools = OSDWinAccessProvider.getInstance().getPETools();
                        		}
	                        catch(SyMException symEx)
		                        {
		                        osdLogger.log(Level.INFO,"Exception in getPETools() : " + symEx.getMessage());	
		                        }
							if(!peTools.equals(""))
								{
	                            Hashtable<Integer,Hashtable> toolDetails = OSDPEMediaUtil.getInstance().getPEToolsHashUI(new JSONObject(peTools).getJSONArray("PEtoolDetail"));
                                // When this version is already present but not usable, the
                                // features it reports as installed are left out, and isToolExist
                                // makes the installer use its default location.
                                if(toolDetails.containsKey(toolVersion) && Integer.parseInt(toolDetails.get(toolVersion).get(IS_PE_USABLE).toString()) != 1)
                                    {
                                    if (Integer.parseInt(toolDetails.get(toolVersion).get(DEPLOYMENT_TOOLS).toString()) ==1 )    
                                        isDeployTools =false;
                                    if(Integer.parseInt(toolDetails.get(toolVersion).get(WINDOWS_PE).toString())==1)
                                        isWindowsPE =false;
                                    if(Integer.parseInt(toolDetails.get(toolVersion).get(USMT).toString())==1)
                                        isUSMT =false;
                                    isToolExist= true;
                                    }
								}
                            int installStatus;
                            String toolsToInstall= new String();
                            // Builds the /features argument; with all three flags true the result
                            // is the three option IDs separated by double spaces, since trim only
                            // removes spaces at the ends.
                            if(isDeployTools)
                                toolsToInstall=toolsToInstall.concat("OptionId.DeploymentTools ");
                            if(isWindowsPE)
                                toolsToInstall=toolsToInstall.concat(" OptionId.WindowsPreinstallationEnvironment ");
                            if(isUSMT)
                                toolsToInstall=toolsToInstall.concat(" OptionId.UserStateMigrationTool ");
                            toolsToInstall=toolsToInstall.trim();
                            	
                            // Status 3 at 100 percent marks the download as finished while the
                            // installer runs, which isToolDownloadInProgress still counts as in
                            // progress.
                            toolDownloadRow.set("PE_TOOL_STATUS", 3);
                            toolDownloadRow.set("INSTALL_DEPLOY_TOOL", isDeployTools);
                            toolDownloadRow.set("INSTALL_WINDOWS_PE", isWindowsPE);
                            toolDownloadRow.set("INSTALL_USMT", isUSMT);
                            toolDownloadRow.set("COMPLETED_PERCENT", 100);
                            toolInstallationDO.updateRow(toolDownloadRow);
                            OSDUtil.getInstance().getPersistence().update(toolInstallationDO);
                            Process process;
                            // A custom install folder, built from installPath, "Install WinPE
                            // Version " and the version folder name, is used only for a fresh
                            // install that was not requested as a default install.
                            if(!isToolExist && !isDefaultInstall)
                                {
                                process = new ProcessBuilder(downloadPath+File.separator+"InstallSetup"+File.separator+"adksetup.exe",
                                        "/features",toolsToInstall, "/installpath", "\"" +installPath+"Install WinPE Version "+installFolderName+"\"","/log","\""+downloadPath+"Logs"+File.separator+"InstallSetuplog.txt"+"\"", "/quiet").start();
                                }  
                            else
                                {
                                process = new ProcessBuilder(downloadPath+File.separator+"InstallSetup"+File.separator+"adksetup.exe",
                                        "/features",toolsToInstall, "/log","\""+downloadPath+"Logs"+File.separator+"InstallSetuplog.txt"+"\"", "/quiet").start();
                                }
                            // Blocks this thread until the installer exits; its exit code decides
                            // success.
                            process.waitFor();
                            installStatus=(int) process.exitValue();
                            if(installStatus==0)
                            	{
                            	toolDownloadRow.set("PE_TOOL_STATUS", 1);
                                toolDownloadRow.set("REMARKS", I18N.getMsg("osd.media.tool.TOOL_INSTALLED"));
                                toolInstallationDO.updateRow(toolDownloadRow);
                                OSDUtil.getInstance().getPersistence().update(toolInstallationDO);
                                OSDMETrackUtil.getInstance().invokePEToolSuccessMETrackListener(toolVersion);
                                }
                            else
                            	{
                                // retry with the default install location
                                process = new ProcessBuilder(downloadPath+File.separator+"InstallSetup"+File.separator+"adksetup.exe",
                                        "/features",toolsToInstall, "/log","\""+downloadPath+"Logs"+File.separator+"InstallSetuplog.txt"+"\"", "/quiet").start();
                                process.waitFor();
                                installStatus = process.exitValue();
                                if(installStatus==0)
                                	{
                                    toolDownloadRow.set("PE_TOOL_STATUS", 1); 
                                    toolDownloadRow.set("REMARKS", I18N.getMsg("osd.media.tool.TOOL_INSTALLED"));
                                    toolInstallationDO.updateRow(toolDownloadRow);
                                    OSDUtil.getInstance().getPersistence().update(toolInstallationDO);
                                    OSDMETrackUtil.getInstance().invokePEToolSuccessMETrackListener(toolVersion);
                                    OSDUtil.getInstance().updateOSDParameter("showMediaToolDownloadStatus",Long.toString(toolInstallationID));
                                    return;
                                   }
                                else
                                	{
                                    toolDownloadRow.set("PE_TOOL_STATUS", 4); 
                                    toolDownloadRow.set("REMARKS", OSDWinAccessProvider.getInstance().getSystemErrorMsg(installStatus));
                                    toolInstallationDO.updateRow(toolDownloadRow);
                                    OSDUtil.getInstance().getPersistence().update(toolInstallationDO);
                               		OSDMETrackUtil.getInstance().invokePEToolFailedMETrackListener(toolVersion,false,installStatus,0);
                                	}
                                OSDUtil.getInstance().updateOSDParameter("showMediaToolDownloadStatus",Long.toString(toolInstallationID));
                                }
                            }
                        }
                    catch (Exception e) 
                        {
                        // Any exception in the thread sets status 0, reports a failure with code 0
                        // to METrack and tries to save the row, logging a database failure.
                        osdLogger.log(Level.WARNING, "Caught exception while downloading WinPE tool:",e);
                        toolDownloadRow.set("PE_TOOL_STATUS", 0); 
                        OSDMETrackUtil.getInstance().invokePEToolFailedMETrackListener(toolVersion,true,0L, 2);
                        try 
                            {
                            toolInstallationDO.updateRow(toolDownloadRow);
                            OSDUtil.getInstance().getPersistence().update(toolInstallationDO);
                            } 
                        catch (DataAccessException e1) 
                            {
                            osdLogger.log(Level.WARNING, "Caught exception while updating download failure status :",e1);
                        	}
                         }
                     }
                 }.start();
        }
	
	/**
	 * For finished installs (status 0, 1 or 4) with PE_TOOL_DELETE true, removes the InstallSetup
	 * and Logs folders and adksetup.exe from the download path. The path is joined without a
	 * separator, so it must end with one; errors are logged at INFO and stop the remaining rows.
	 */
	public void deleteToolInstallationFiles() 
        {
        try 
            {
            DataObject toolInstallDO = OSDUtil.getInstance().getPersistence().get("PEToolInstallationDetails", new Criteria(Column.getColumn("PEToolInstallationDetails","PE_TOOL_STATUS"), new int[]{0,1,4},QueryConstants.IN));
            if(!toolInstallDO.isEmpty()) 
                {
                Iterator<Row> iterator = toolInstallDO.getRows("PEToolInstallationDetails");
                while(iterator.hasNext()) 
                    {
                    Row toolRow = iterator.next();
                    String downloadPath = toolRow.get("PE_TOOL_DOWNLOAD_PATH").toString();
                    boolean isDeleteEnabled = Boolean.parseBoolean(toolRow.get("PE_TOOL_DELETE").toString());
                    if(isDeleteEnabled)
                        {
                        FileUtils.deleteDirectory(new File(downloadPath+"InstallSetup"));
                        FileUtils.deleteDirectory(new File(downloadPath+"Logs"));
                        (new File(downloadPath+"adksetup.exe")).delete();
                        }
                    }
                }
            } 
        catch(Exception e) 
            {
            osdLogger.log(Level.INFO, "Caught exception while deleting tool download files",e);
            }
        }
	
    /**
     * Maps a type code to its label: 1 is PXE, 2 is USB, and any other value is ISO.
     */
    public String getMediaType(Long peMediaType)
        {
        if(peMediaType.longValue() == 1L)
            {
            return "PXE";
            }
        else if(peMediaType.longValue() == 2L)
            {
            return "USB";
            }
        else
            {
            return "ISO";
            }
        }
	 
	/**
	 * Runs in a new thread: when checkMediaVersionMismatch reports a newer product media version,
	 * the hosted PXE medium is rebuilt; errors are logged and not passed back.
	 */
	public void triggerPeMediaRecreate() 
        {
        new Thread()
            {
            @Override
            public void run() 
                {
                osdLogger.log(Level.INFO,"Inside triggerPeMediaRecreate()... ");
                if(checkMediaVersionMismatch())
                    {
                    try 
                        {
                        getInstance().triggerHostedPXEMediaRecreate();
                        } 
                    catch(Exception e)
                        {
                        osdLogger.log(Level.INFO,"Exception in triggerPeMediaRecreate : ",e);
                        }
                     }
                }
            }.start();
        }
		
    /**
     * Rebuilds the first hosted PXE medium whose status is not 9, 3 or 6, then starts its zip
     * creation for remote offices with no office given, so every office row supplies its own ID.
     * MEDIA_CURRENT_STATUS is reset to 0 in the finally block.
     */
    private void triggerHostedPXEMediaRecreate() throws Exception 
        {
		try
			{
			SelectQuery peMediaDetailsSelectQuery = new SelectQueryImpl(Table.getTable("PEMediaDetails"));
			peMediaDetailsSelectQuery.addJoin(new Join("PEMediaDetails", "PXEPEMedia", new String[] {"PE_MEDIA_ID" }, new String[] {"PE_MEDIA_ID" }, Join.INNER_JOIN));
			peMediaDetailsSelectQuery.addSelectColumn(new Column("PEMediaDetails", "*"));
			Criteria peMediaDetailsCriteria = new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"),new int[] { 9,3,6},QueryConstants.NOT_IN);
			peMediaDetailsCriteria = peMediaDetailsCriteria.and(new Criteria(Column.getColumn("PXEPEMedia", "IS_HOSTED"),true, QueryConstants.EQUAL));
			peMediaDetailsSelectQuery.setCriteria(peMediaDetailsCriteria);
			DataObject peMediaDetailsDO = OSDUtil.getInstance().getPersistence().get(peMediaDetailsSelectQuery);
			if(!peMediaDetailsDO.isEmpty())
				{
			    osdLogger.log(Level.INFO, "Hosted PX PeMedia Recreate triggered !"); //No I18N
			    Row peMediaDetailsRow = peMediaDetailsDO.getFirstRow("PEMediaDetails");
                recreatePEMedia(peMediaDetailsRow);
                createPxeZipForRemoteOffices((Long)peMediaDetailsRow.get("PE_MEDIA_ID"), null, "PXE");
				}
			else
				{
                osdLogger.log(Level.INFO, "No Hosted PXE PeMedia found !");
				}
			} 
		catch (Exception ex) 
			{
			osdLogger.log(Level.WARNING, "triggerHostedPXEMediaRecreate : ",ex);
			throw ex;
		  	}
		finally
			{
			OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS",Integer.toString(0));
			}
		}
	
   /**
    * Rebuilds one medium on a copy of its folder. Rows in status 7 or 9 are skipped. Otherwise
    * MEDIA_CURRENT_STATUS becomes 4 and the row status 7, the folder is copied to
    * <TEMP_PATH><media id>, the native modify runs on that copy with no drivers, ISO media are
    * copied out again, and handlePeMediaNativeResponse either swaps the copy in or removes it.
    */
   public void recreatePEMedia(Row peMediaDetailsRow) throws Exception 
        {
        try
            {
            int peMediaStatus = Integer.parseInt(peMediaDetailsRow.get("MEDIA_STATUS").toString());
            if (peMediaStatus != 7 && peMediaStatus != 9)
            	{
                String peMediatempStoragePath = peMediaDetailsRow.get("TEMP_PATH").toString();
                Long peMediaType = (Long) peMediaDetailsRow.get("PE_MEDIA_TYPE");
				OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS",Integer.toString(4));
				getInstance().updatePeMediaStatus(peMediaDetailsRow.get("PE_MEDIA_NAME").toString(),7, I18N.getMsg("osd.media.common.MODIFY_MEDIA_UPDATE_ALERT_PROGRESS"));
                String mediaModifyNativeResponseString = null;
                JSONObject peMediaInfoJSON = new JSONObject();
                getPeMediaInfoJSON(peMediaInfoJSON, peMediaDetailsRow, null, null);
                try {
                    // work on a copy named <temp path><media id>; it replaces the original on success
                    FileUtils.copyDirectory(new File(peMediatempStoragePath), new File(peMediatempStoragePath +peMediaDetailsRow.get("PE_MEDIA_ID").toString()));
                    mediaModifyNativeResponseString = OSDWinAccessProvider.getInstance().modifyPEMedia(peMediatempStoragePath +peMediaDetailsRow.get("PE_MEDIA_ID").toString(),peMediaDetailsRow.get("PE_TOOL_PATH").toString(),Integer.parseInt(peMediaDetailsRow.get("PE_TOOL_VERSION").toString()),Integer.parseInt(peMediaDetailsRow.get("PE_MEDIA_FOR").toString()), Integer.parseInt(peMediaDetailsRow.get("PE_MEDIA_ARCHITECTURE").toString()), new JSONArray().toString(), new String[0], peMediaInfoJSON.toString());
                    if(getMediaType(peMediaType).equalsIgnoreCase("ISO"))
                    {
                    // The old image at <TEMP_PATH>.iso is deleted before the plugin action writes
                    // a new one.
                    new File(peMediatempStoragePath +".iso").delete();
		    ((OSDMediaPluginAction)(OSDMediaPluginAction.class.newInstance())).copyPeMedia(peMediaType,peMediaDetailsRow,false,peMediatempStoragePath);
                    }
                    OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS",Integer.toString(0));
                    JSONObject mediaModifyMessageJSON = (JSONObject) JSONCreator.getInstance().getJson(mediaModifyNativeResponseString);
                    handlePeMediaNativeResponse(Long.valueOf(peMediaDetailsRow.get("PE_MEDIA_ID").toString()), peMediaDetailsRow.get("PE_MEDIA_NAME").toString(), peMediatempStoragePath,mediaModifyMessageJSON);
               
		    }
                catch(SyMException sym) 
                    {    
                    // A native SyMException sets status 8 with its mapped message and resets
                    // MEDIA_CURRENT_STATUS to 0; it is not rethrown.
                    osdLogger.log(Level.WARNING,"Exception triggerHostedPXEMediaRecreate : " + getSyMExceptionMessage(sym.getErrorCode()));
		    updatePeMediaStatus(peMediaDetailsRow.get("PE_MEDIA_NAME").toString(), 8, getSyMExceptionMessage(sym.getErrorCode()));
		    OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS",Integer.toString(0));
                    }}
            } catch(Exception ex) 
            {    
            osdLogger.log(Level.WARNING,"Exception in recreatePEMedia() : ",ex);
            throw ex;
            }
        }

	/**
	 * Applies a native modify result to the working copy <path><id>: a JSONObject.NULL PECreator
	 * sets status 9, deletes the original folder and renames the copy to its name, while anything
	 * else sets status 8 and deletes the copy. Errors are logged, and a SyMException also sets
	 * status 8 with its mapped message.
	 */
	private void handlePeMediaNativeResponse(Long peMediaId, String peMediaName, String peMediaStoragePath,JSONObject mediaModifyMessageJSON) throws Exception 
	    {
		 try 
		 	 { 
			 Object mediaCreationResponseObject = mediaModifyMessageJSON.get(PECREATOR);
			 if (JSONObject.NULL.equals(mediaCreationResponseObject)) 
			     { 
			     updatePeMediaStatus(peMediaName, 9, I18N.getMsg("osd.media.common.MODIFY_UPDATE_SUCCESS"));
			     // The original folder is removed first so the copy can be renamed into its place.
			     FileUtils.deleteDirectory(new File(peMediaStoragePath));
			     new File(peMediaStoragePath +peMediaId.toString()).renameTo(new File(peMediaStoragePath));   
			    } 
			 else 
			     { 
			     updatePeMediaStatus(peMediaName, 8, I18N.getMsg("osd.media.common.MODIFY_UPDATE_FAILED"));
			     FileUtils.deleteDirectory(new File(peMediaStoragePath + peMediaId.toString()));
			      }
			 // Called with no additions and no deletions.
			 updateMediaDrivers(peMediaId.toString(),new String[]{},new String[]{});
			} 
		 catch (SyMException symEx) 
		 	 {
		 	 osdLogger.log(Level.WARNING,"Exception in updatePEMedia : ", getSyMExceptionMessage(symEx.getErrorCode()));
		 	 updatePeMediaStatus(peMediaName,8, getSyMExceptionMessage(symEx.getErrorCode()));
			 } 
		 catch (Exception ex) 
		 	 {
			 osdLogger.log(Level.SEVERE,"Exception handlePeMediaNativeResponse : ", ex);
			 }
         }
	
    /**
     * Decides whether stored media need rebuilding by comparing the product's osdMediaVersion with
     * the stored OSD parameter. With no stored value, it stores the product value, flags outdated
     * media with status -2, and returns true only when the product version is above 1. Otherwise
     * stored "3" against product "4" flags media and returns true. Errors give false.
     */
    private boolean checkMediaVersionMismatch() 
        {
    	osdLogger.log(Level.INFO, "Checking PEMedia Versions"); //No I18N
    	try 
    		{
    		String newMediaVersion = OSDUtil.getInstance().getOSDProductProperty("osdMediaVersion"); //No I18N
    		String existingMediaVersion = OSDUtil.getInstance().getOSDParameter("osdMediaVersion"); //No I18N
    		if((existingMediaVersion == null || existingMediaVersion.isEmpty()) || existingMediaVersion.equalsIgnoreCase("")) //No I18N
    			{
                osdLogger.log(Level.INFO, "No PeMedia version found, updating peMedia version !"); //No I18N
                OSDUtil.getInstance().updateOSDParameter("osdMediaVersion", newMediaVersion); //No I18N
                updateStatusForPeMedias(-2, I18N.getMsg("osd.common.media.NEED_TO_UPDATE"));
                if(Integer.parseInt(newMediaVersion) > 1) 
                
                	{
                    
                    return true;
                	}
                return false;
    			}
			boolean mediaVersionChanged =  Long.valueOf(newMediaVersion) > Long.valueOf(existingMediaVersion);
    		if(mediaVersionChanged)
            	{
                updateStatusForPeMedias(-2, I18N.getMsg("osd.common.media.NEED_TO_UPDATE"));
            	}
    		return mediaVersionChanged;            
    		} 
    	catch (Exception ex) 
    		{
    		osdLogger.log(Level.SEVERE, "Exception in checkMediaVersionMismatch : ", ex);
    		return false;
    		}
        }
	
    /**
     * Sets MEDIA_VERSION to the given value on every PEMediaDetails row matching the criterion;
     * errors are logged and not rethrown.
     */
    public void updateVersionForExistingMedias(Long currentPeMediaVersion, Criteria peMediaUpdateCriteria) throws Exception 
        {
        try
            {
            osdLogger.log(Level.INFO, "Inside updateVersionForExistingMedias");
            UpdateQuery peMediaDetailsUpdateQuery = new UpdateQueryImpl("PEMediaDetails");
            peMediaDetailsUpdateQuery.setUpdateColumn("MEDIA_VERSION", currentPeMediaVersion);
            peMediaDetailsUpdateQuery.setCriteria(peMediaUpdateCriteria);
            OSDUtil.getInstance().getPersistence().update(peMediaDetailsUpdateQuery);
            } 
        catch(Exception ex)
            {
            osdLogger.log(Level.WARNING, "Exception in updateVersionForExistingMedias : ",ex);
            }
        }
	
	/**
	 * Sets MEDIA_STATUS and REMARKS on every medium not in status 3 or 6. Status -2 further limits
	 * this to media whose MEDIA_VERSION differs from the product's osdMediaVersion; -1 also skips
	 * status 9 and, when OSD_SERVER_IP_CHANGE_DETECTED_AT is stored, to media created or updated
	 * after that time. Errors are logged only.
	 */
	public void updateStatusForPeMedias(int peMediaStatus, String remarksI18NString) 
        {
        try 
            {
            UpdateQuery peMediaDetailsUpdateQuery = new UpdateQueryImpl("PEMediaDetails");
            peMediaDetailsUpdateQuery.setUpdateColumn("MEDIA_STATUS", peMediaStatus);
            peMediaDetailsUpdateQuery.setUpdateColumn("REMARKS", remarksI18NString);
            int[] statussesArray = new int[]{3, 6};	
            Criteria peMediaStatusUpdateCriteria = new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), statussesArray, QueryConstants.NOT_IN);
            if (peMediaStatus == -2) 
                {
                peMediaStatusUpdateCriteria =  peMediaStatusUpdateCriteria.and(new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_VERSION"),OSDUtil.getInstance().getOSDProductProperty("osdMediaVersion"), QueryConstants.NOT_EQUAL));	
                } 
            else if (peMediaStatus == -1) 
                {
                int[] peMediaUpdatedStatus = new int[]{9};
                peMediaStatusUpdateCriteria = peMediaStatusUpdateCriteria.and(new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), peMediaUpdatedStatus, QueryConstants.NOT_IN));
                String serverIpChangeDetectedAt = OSDUtil.getInstance().getOSDParameter("OSD_SERVER_IP_CHANGE_DETECTED_AT"); 
                if(serverIpChangeDetectedAt != null) 
                    {
                    peMediaStatusUpdateCriteria = peMediaStatusUpdateCriteria.and(new Criteria(Column.getColumn("PEMediaDetails", "CREATED_TIME"),Long.valueOf(serverIpChangeDetectedAt), QueryConstants.GREATER_THAN).or(new Criteria(Column.getColumn("PEMediaDetails", "UPDATED_TIME"),Long.valueOf(serverIpChangeDetectedAt), QueryConstants.GREATER_THAN)));
                	}
                }
	    	peMediaDetailsUpdateQuery.setCriteria(peMediaStatusUpdateCriteria);
		    OSDUtil.getInstance().getPersistence().update(peMediaDetailsUpdateQuery);
        	} 
	    catch (Exception ex) 
	        {
	    	osdLogger.log(Level.WARNING, "Exception in updateStatusForPeMedias : ",ex);
		    }
	    }
	
	/**
	 * In a new thread, closes out media left mid-job: status 1 becomes 3, 4 becomes 6, 7 becomes
	 * 8, and 13 or 14 become 2, each with a matching remark. The mount folder is unmounted, and
	 * except for creations (status 1, whose folder is TEMP_PATH itself) the working copy
	 * <TEMP_PATH><id> is deleted. All rows are saved with one update.
	 */
	public void stopMediaCreationProgress() 
	    {
        new Thread() 
		    {
            @Override
            public void run() 
                {
                osdLogger.log(Level.INFO, "Stopping media creation, Modification,updating processes...");
                try 
                    {
                    // Every status selected here is handled by the switch below, which assigns a
                    // mounted path for each.
                    Criteria peMediaDetailsCriteria = new Criteria(Column.getColumn("PEMediaDetails","MEDIA_STATUS"),new int[]{1,4,7,14,13},QueryConstants.IN);
                    DataObject peMediaDetailsDO = OSDUtil.getInstance().getPersistence().get("PEMediaDetails", peMediaDetailsCriteria);
                    if(!peMediaDetailsDO.isEmpty()) 
                        {
                        Iterator<Row> peMediaDetailsRows = peMediaDetailsDO.getRows("PEMediaDetails");
                        while(peMediaDetailsRows.hasNext()) 
                            {
                            Row peMediaDetailsRow = peMediaDetailsRows.next();
                            int existingPeMediaStatus = Integer.parseInt(peMediaDetailsRow.get("MEDIA_STATUS").toString());
                            String peMediaMountedPath = null;
                            switch(existingPeMediaStatus)
                                {
                                case 1:
                                    peMediaDetailsRow.set("MEDIA_STATUS",3);
                                    peMediaDetailsRow.set("REMARKS", I18N.getMsg("osd.media.common.CREATE_MEDIA_FAILED"));
                                    peMediaMountedPath = peMediaDetailsRow.get("TEMP_PATH").toString();
                                    break;
                            case 4:
                                peMediaDetailsRow.set("MEDIA_STATUS",6);
                                peMediaDetailsRow.set("REMARKS", I18N.getMsg("osd.media.common.MODIFY_MEDIA_FAILED"));
                                peMediaMountedPath = peMediaDetailsRow.get("TEMP_PATH").toString()+peMediaDetailsRow.get("PE_MEDIA_ID").toString();
                                break;                                        
                            case 7:
                                peMediaDetailsRow.set("MEDIA_STATUS",8);
                                peMediaDetailsRow.set("REMARKS", I18N.getMsg("osd.media.common.MODIFY_UPDATE_FAILED"));
                                peMediaMountedPath = peMediaDetailsRow.get("TEMP_PATH").toString()+peMediaDetailsRow.get("PE_MEDIA_ID").toString();   
                                break;
                            case 13 :
                            case 14 :                            	
                                // Cases 13 and 14 fall through to the default, whose break ends
                                // the switch, so the assignments above still apply.
                                peMediaDetailsRow.set("MEDIA_STATUS",2);
                                peMediaDetailsRow.set("REMARKS", I18N.getMsg("osd.media.common.ADD_SUCCESS"));
                                peMediaMountedPath = peMediaDetailsRow.get("TEMP_PATH").toString()+peMediaDetailsRow.get("PE_MEDIA_ID").toString();    
                            default:
                                break;                                        
                                    }
                            osdLogger.log(Level.INFO, "peMediaMountedPath  => " + peMediaMountedPath);
                            if(!peMediaMountedPath.isEmpty())
                            	{
                                try 
                                    {
                                    OSDWinAccessProvider.getInstance().unMountPEMedia(peMediaDetailsRow.get("PE_TOOL_PATH").toString(), peMediaMountedPath+File.separator+MOUNT_FOLDER);
                                    // A creation's mounted path is the medium's own folder, so
                                    // only the temporary copies made for modify and update jobs
                                    // are deleted.
                                    if(existingPeMediaStatus != 1) 
                                    	{
                                        FileUtils.deleteDirectory(new File(peMediaMountedPath));
                                    	}
                                    } 
                                catch(SyMException symEx)
                                    {
                                    // A failed unmount does not stop the loop; its message
                                    // replaces the remark just set, and the row is still saved.
                                    osdLogger.log(Level.WARNING,"Exception while unmounting PEMedia Folder : ", symEx.getMessage());
                                    peMediaDetailsRow.set("REMARKS", symEx.getMessage());
                                    }
                                }
                            peMediaDetailsDO.updateRow(peMediaDetailsRow);
                            }
                        OSDUtil.getInstance().getPersistence().update(peMediaDetailsDO);
                        }
                    } 
                catch(Exception ex) 
                    {
                    osdLogger.log(Level.WARNING,"Exception in stopping Media processes : ", ex);
                    }
                }
            }.start();
	    }
	
	/**
	 * True when the product's osdMediaVersion is numerically above the stored parameter. If no
	 * medium carries the stored version, the stored value is moved up to the product version and
	 * false is returned; with no stored value, the product version is stored and false is
	 * returned. For stored "2", product "3" and a medium at version 2, the result is true.
	 */
	public boolean isPeMediaVersionChanged() 
        {
    	try 
            {
            String newMediaVersion = OSDUtil.getInstance().getOSDProductProperty("osdMediaVersion");
            String existingMediaVersion = OSDUtil.getInstance().getOSDParameter("osdMediaVersion");
            if(existingMediaVersion != null)
            {
                Criteria needToUpadteMedia = new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_VERSION"), Long.valueOf(existingMediaVersion), QueryConstants.EQUAL);
                DataObject peMediaDetailsDO = getInstance().getMediaCreationDO(needToUpadteMedia);
                if(peMediaDetailsDO.isEmpty()) 
                    {
                    OSDUtil.getInstance().updateOSDParameter("osdMediaVersion", newMediaVersion);
                    return false;
                    }
                }
            if(existingMediaVersion != null && !existingMediaVersion.equalsIgnoreCase("")) 
                {
		        return Long.valueOf(newMediaVersion) > Long.valueOf(existingMediaVersion);
            	} 
		    else {
                OSDUtil.getInstance().updateOSDParameter("osdMediaVersion", newMediaVersion); //No I18N
            	}
            } 
        catch (Exception ex) 
		    {
		    osdLogger.log(Level.WARNING, "Exception isPeMediaVersionChanged : ",ex);
		    }
        return false;
	  }
	
	/**
	 * Writes a PE_TOOL_INFO object into peMediaInfoJSON carrying the medium's ID, type and name,
	 * the office ID (1 when none is given) and office name, the current customer and the product
	 * media version; the native create and modify calls receive it as text.
	 */
	public void getPeMediaInfoJSON(JSONObject peMediaInfoJSON, Row peMediaDetailsRow, Long remoteOfficeId, String remoteOfficeName) throws Exception
		{
            JSONObject  innerJsonObj =  new JSONObject();
            innerJsonObj.put("PE_MEDIA_ID", peMediaDetailsRow.get("PE_MEDIA_ID"));
            innerJsonObj.put("PE_MEDIA_TYPE", peMediaDetailsRow.get("PE_MEDIA_TYPE"));
            innerJsonObj.put("PE_MEDIA_NAME", peMediaDetailsRow.get("PE_MEDIA_NAME"));
            innerJsonObj.put("BRANCH_OFFICE_ID",remoteOfficeId != null ? remoteOfficeId : 1L);
            innerJsonObj.put("REMOTE_OFFICE_NAME",remoteOfficeName != null ? remoteOfficeName : "");
            innerJsonObj.put("CUSTOMER_ID", CustomerInfoUtil.getInstance().getCustomerId());
            innerJsonObj.put("MEDIA_VERSION", Integer.parseInt(OSDUtil.getInstance().getOSDProductProperty("osdMediaVersion")));
            peMediaInfoJSON.put("PE_TOOL_INFO", innerJsonObj);
		}
    
    /**
     * Counts media in status -1, -2 or 8 and sets the count as the request attribute
     * NO_OF_OUTDATED_MEDIAS, which is 0 when none exist.
     */
    public void checkForUpdatedMedias(HttpServletRequest request) throws Exception
        {
        int noOfOutdatedPeMedias = 0;
        OSDUtil osdUtil = OSDUtil.getInstance();
        Criteria mediasNeedsToUpdateCriteria = new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), new int[] { -1,-2,8 }, QueryConstants.IN);
        DataObject peMediaDetailsDO = osdUtil.getPersistence().get("PEMediaDetails",mediasNeedsToUpdateCriteria);
        if (!peMediaDetailsDO.isEmpty())
            {
            noOfOutdatedPeMedias = peMediaDetailsDO.size("PEMediaDetails");
            }
        request.setAttribute("NO_OF_OUTDATED_MEDIAS", noOfOutdatedPeMedias);
        }
	
	/**
	 * Inserts a PEToolPath row when no row has this path; an existing row is left unchanged.
	 * Errors are logged and not rethrown.
	 */
	public void addOrUpdatePEToolPath(String peToolPath) throws Exception 
	    {
		try 
			{
        	Persistence osdPersistence = OSDUtil.getInstance().getPersistence();
            Criteria peToolPathCriteria = new Criteria(Column.getColumn("PEToolPath", "PETOOL_PATH"), peToolPath, QueryConstants.EQUAL,false); 
            DataObject peToolsPathDO = osdPersistence.get("PEToolPath",peToolPathCriteria); 
            if(peToolsPathDO.isEmpty()) 
            	{
                Row peToolsPathRow = new Row("PEToolPath");
                peToolsPathRow.set("PETOOL_PATH", peToolPath);
                peToolsPathDO = new WritableDataObject();
                peToolsPathDO.addRow(peToolsPathRow);
                osdPersistence.add(peToolsPathDO);
            	} 
			}
    	catch(Exception ex)
	        {
			osdLogger.log(Level.WARNING,"Exception in addOrUpdatePEToolPath() : ", ex);
            }
	  }
    
    /**
     * Deletes PEToolPath rows whose directory is missing any of four expected tool files. Paths
     * are joined without a separator, so stored paths must end with one for the checks to find the
     * files; errors are logged and stop the scan.
     */
    public void checkAndUpdatePeToolsPath() 
	    {
		try
			{
			osdLogger.log(Level.INFO, "check and update PeToolsPath Scheduler");
            Persistence osdPersistence = OSDUtil.getInstance().getPersistence();
			
            SelectQuery peToolsPathSelectQuery = new SelectQueryImpl(Table.getTable("PEToolPath"));
            peToolsPathSelectQuery.addSelectColumn(Column.getColumn("PEToolPath","PETOOL_PATH"));
            peToolsPathSelectQuery.setCriteria((Criteria) null);
            DataObject peToolsPathDO = osdPersistence.get(peToolsPathSelectQuery); 
            if(!peToolsPathDO.isEmpty()) 
            	{
				String copyPeCmd = "Assessment and Deployment Kit"+File.separator+"Windows Preinstallation Environment"+File.separator+"copype.cmd";
                String dismExe = "Servicing"+File.separator+"dism.exe";
                String peImgExe = "PETools"+File.separator+"peimg.exe";
                String deploymentToolsFolder = "Assessment and Deployment Kit"+File.separator+"Deployment Tools"+File.separator+"amd64"+File.separator+"DISM"+File.separator+"dism.exe";
                Iterator<Row> peToolRows = peToolsPathDO.getRows("PEToolPath");
                while(peToolRows.hasNext())				
                	{
                	Row peToolRow = peToolRows.next();
					String peToolDirectory = peToolRow.get("PETOOL_PATH").toString();
                    // drop paths that no longer hold a complete tool installation
                    if (!(new File(peToolDirectory + copyPeCmd).exists() && new File(peToolDirectory + deploymentToolsFolder).exists() && new File(peToolDirectory + dismExe).exists() && new File(peToolDirectory + peImgExe).exists()))
                    	{
						osdPersistence.delete(peToolRow);				
                    	}
                	}		
            	}
        	} 
		catch (Exception ex)
			{
			osdLogger.log(Level.WARNING,"Exception in checkAndUpdatePeToolsPath : ", ex);
            }
        }
	
	/**
	 * Returns the PETOOL_PATH value of every PEToolPath row, or the paths read so far when an
	 * error is logged.
	 */
	public ArrayList getPeToolsPath() 
	    {
		ArrayList peToolsPathList = new ArrayList();
		try
			{
            SelectQuery peToolsPathSelectQuery = new SelectQueryImpl(Table.getTable("PEToolPath"));
            peToolsPathSelectQuery.addSelectColumn(Column.getColumn("PEToolPath","PETOOL_PATH"));
            peToolsPathSelectQuery.setCriteria((Criteria) null);
            DataObject peToolsPathDO = OSDUtil.getInstance().getPersistence().get("PEToolPath",(Criteria) null);
            if(!peToolsPathDO.isEmpty())
            	{
                Iterator<Row> peToolsPathRows = peToolsPathDO.getRows("PEToolPath");
                while(peToolsPathRows.hasNext())
                	{
                	Row peToolsPathRow = peToolsPathRows.next();
                    peToolsPathList.add(peToolsPathRow.get("PETOOL_PATH"));
                	}
            	}
        	}
        catch(Exception ex)
	        {
            osdLogger.log(Level.WARNING,"Exception in getPeToolsPath() : ", ex);
            }
		return peToolsPathList;
	  }
	
	/**
	 * True when any medium is in status -2, 8 or -1, the same set checkForUpdatedMedias counts;
	 * errors give false.
	 */
	public boolean isAnyMediaNeedsToUpdate() 
	    {
	    try
	    	{
            int[] mediaNeedsToUpdateStatus = new int[]{-2,8,-1};
            Criteria peMediaDetailsCriteria = new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), mediaNeedsToUpdateStatus, QueryConstants.IN); 
            return !getMediaCreationDO(peMediaDetailsCriteria).isEmpty();
	    	}
	    catch(Exception ex)
	    	{
            osdLogger.log(Level.WARNING,"Exception isAnyMediaNeedsToUpdate() : ",ex);
            return false;
	    	}
	    }
    
    /**
     * Counts media in status 9, 2 or 5, which updatePeMediaStatus also treats as version-stamping
     * statuses; errors and no rows both give 0.
     */
    public int getMediaSuccessCount()
        {
        try
            {
            int[] peMediaSuccessStatusses = {9, 2, 5};
            Criteria peMediaDetailsCriteria = new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), peMediaSuccessStatusses, QueryConstants.IN);
            DataObject mediaCreationDO = getMediaCreationDO(peMediaDetailsCriteria);
            if (mediaCreationDO.isEmpty())
                {
                return 0;
                }
            return mediaCreationDO.size("PEMediaDetails");
            }
        catch (Exception ex)
            {
            osdLogger.log(Level.WARNING, "Exception getDeploymentTemplateCount  : ", ex);
            return 0;
            }
        }

    /**
     * In a new thread, distributes a medium to remote offices listed by getDSDO. The medium is set
     * to status 14 and MEDIA_CURRENT_STATUS to 14. PXE media are zipped once and then hosted per
     * office, while ISO and USB media are rebuilt per office through modifyPeMedia. A null
     * remoteOffice means each office row supplies its own BRANCH_OFFICE_ID.
     */
    public void createPxeZipForRemoteOffices(Long peMediaId, Long remoteOffice, String peMediaType) 
            {
            new Thread()
                {
                @Override
                public void run()
                    {
                    try 
                        {
                        DataObject dsDO = OSDRemoteOfficeUtil.getInstance().getDSDO(remoteOffice);
                        if(!dsDO.isEmpty()) 
                            {
                            String peMediaPath = getTemporaryPEMediaPath(peMediaId);
                            String peMediaName = getPEMediaDetailsDO(peMediaId, "PE_MEDIA_NAME").getFirstValue("PEMediaDetails", "PE_MEDIA_NAME").toString();
                            updatePeMediaStatus(peMediaName, 14, null);
                            OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS",Integer.toString(14));
                            boolean pxeZipCreated = true;
                            if(peMediaType.equalsIgnoreCase("PXE"))
                                {
                                pxeZipCreated = OSDRemoteOfficeUtil.getInstance().createPXEZip(peMediaPath, peMediaName);
                                }
                            Iterator<Row> osdDSRows =  dsDO.getRows("OSDDSDetails");
                            while(osdDSRows.hasNext()) 
                                {
                                Row osdDSRow = osdDSRows.next();
                                // A given office ID is used for every row; otherwise each
                                // OSDDSDetails row's BRANCH_OFFICE_ID is used.
                                Long remoteOfficeId = remoteOffice != null ? remoteOffice : (Long)osdDSRow.get("BRANCH_OFFICE_ID");
                                OSDRemoteOfficeUtil.getInstance().addOrUpdatePeMediaToRO(remoteOfficeId,peMediaId);
                                if(peMediaType.equalsIgnoreCase("PXE"))
                                    {
                                    OSDRemoteOfficeUtil.getInstance().updatePXEMediaPublishStatus(remoteOfficeId, 3, null);
                                    }
                                if(peMediaType.equalsIgnoreCase("PXE")) 
                                    {
                                    // When the zip was created the office hosts the medium and the
                                    // medium returns to status 2; otherwise the office's publish
                                    // status is set to 0.
                                    if(pxeZipCreated) 
                                        {
                                        OSDRemoteOfficeUtil.getInstance().hostPXEMediaForRO(remoteOfficeId);
                                        updatePeMediaStatus(peMediaName, 2, null);
                                        } 
                                    else 
                                        {
                                        OSDRemoteOfficeUtil.getInstance().updatePXEMediaPublishStatus(remoteOfficeId, 0, null);
                                    	}
                                    } 
                                else if(peMediaType.equalsIgnoreCase("ISO") || peMediaType.equalsIgnoreCase("USB")) 
                                	{
                                    // Converts the label back to the numeric type that
                                    // modifyPeMedia and getMediaType expect: ISO 3, USB 2.
                                    Long mediaType = 1L;
                                    if(peMediaType.equalsIgnoreCase("ISO")) 
                                        {
                                        mediaType = 3L;
                                        }
                                    else if (peMediaType.equalsIgnoreCase("USB")) 
                                        {
                                        mediaType = 2L;
                                        }
                                    boolean peMediaModifedForRemoteOffice = modifyPeMedia(peMediaId, remoteOfficeId, mediaType);
                                    if(peMediaModifedForRemoteOffice) 
                                        {
                                        updatePeMediaStatus(peMediaName, 12,null);
                                    	}
                                    }
                                }
                            // Reset only when the loop completes; an exception is logged by the
                            // handler below without resetting it here.
                            OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS",Integer.toString(0));
                            } 
                        else 
                            {
                            osdLogger.log(Level.INFO, "No remote office created with OSD Enabled, quiting pxe media zip creation for remote office");
                            }
                        } 
                    catch(Exception ex)
                        {
                        osdLogger.log(Level.WARNING, "Exception while creating PXE zip file for remote offices...", ex);
                        }
                    }
                }.start();
            }
    
    /**
     * Returns the ID of the medium with this name, or null when none exists or the lookup fails.
     */
    public Long getPeMediaId(String peMediaName) 
        {
        try
            {
            Criteria peMediaCriteria = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_NAME"), peMediaName, QueryConstants.EQUAL,false); 
            DataObject peMediaDetailsDO =  getMediaCreationDO(peMediaCriteria);
            if(peMediaDetailsDO.isEmpty())
                {
                return null;
                }
            return (Long)peMediaDetailsDO.getFirstValue("PEMediaDetails","PE_MEDIA_ID");
            }
        catch(Exception e)
            {
            return null;
            }
        }
    
    /**
     * Rebuilds a copy of a medium for one remote office with that office's PE_TOOL_INFO and
     * returns true only when the native response's PECreator is JSONObject.NULL.
     * MEDIA_CURRENT_STATUS is 2 during the rebuild and 3 during an ISO copy. A failed native
     * response deletes the copy; a SyMException sets status 6 with its mapped message.
     */
    public boolean modifyPeMedia(Long peMediaId, Long remoteOfficeId, Long peMediaType) throws Exception
        {
        String peMediaName = null;
        try 
            {
            OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS",Integer.toString(2));
            JSONObject peMediaInfoJSON = new JSONObject();
            String remoteOfficeName = DCOSDUtil.getInstance().getRemoteOfficeName(remoteOfficeId);
            String peMediatempStoragePath = getTemporaryPEMediaPath(peMediaId);
            Criteria peMediaDetails = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), peMediaId, QueryConstants.EQUAL);
            Row peMediaDetailsRow = getMediaCreationDO(peMediaDetails).getRow("PEMediaDetails");
            peMediaName =  peMediaDetailsRow.get("PE_MEDIA_NAME").toString();
            osdLogger.log(Level.INFO, "Modifying " + peMediaName+" for remote office - "+remoteOfficeName);
	    getPeMediaInfoJSON(peMediaInfoJSON, peMediaDetailsRow, remoteOfficeId, remoteOfficeName);
            // The medium's folder is copied to <TEMP_PATH><media id> and only the copy is changed,
            // so the original stays usable by the main office.
            FileUtils.copyDirectory(new File(peMediatempStoragePath), new File(peMediatempStoragePath +peMediaId));
            String mediaModifyNativeResponseString = OSDWinAccessProvider.getInstance().modifyPEMedia(peMediatempStoragePath +peMediaId,
                            peMediaDetailsRow.get("PE_TOOL_PATH").toString(),
                            Integer.parseInt(peMediaDetailsRow.get("PE_TOOL_VERSION").toString()),
                            Integer.parseInt(peMediaDetailsRow.get("PE_MEDIA_FOR").toString()), 
                            Integer.parseInt(peMediaDetailsRow.get("PE_MEDIA_ARCHITECTURE").toString()), 
                            new JSONArray().toString(), 
                            new String[0],
                            peMediaInfoJSON.toString());
            if(getMediaType(peMediaType).equalsIgnoreCase("ISO")) 
                {
                // Office ID 1 is the default that getPeMediaInfoJSON uses when no office is given;
                // for it the earlier image <TEMP_PATH>.iso is deleted, for other offices
                // <TEMP_PATH><id>.iso.
                if(remoteOfficeId == 1) 
                    {
                    new File(peMediatempStoragePath +".iso").delete();
                    } 
                else 
					{
                	new File(peMediatempStoragePath +peMediaId+".iso").delete();
                	}
	            // The new image goes to <TEMP_PATH><media id>.iso, built from the modified copy,
	            // which is deleted once the copy finishes.
	            String copyToDirectoryPath = peMediatempStoragePath +peMediaId+".iso";
	            String sourcePath = peMediatempStoragePath +peMediaId;
	            OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS",Integer.toString(3));
	            if(OSDWinAccessProvider.getInstance().copyPEMedia(sourcePath, copyToDirectoryPath, peMediaType.intValue(), false,peMediaDetailsRow.get("PE_TOOL_PATH").toString(), Integer.parseInt(peMediaDetailsRow.get("PE_TOOL_VERSION").toString()),Integer.parseInt(peMediaDetailsRow.get("PE_MEDIA_ARCHITECTURE").toString()))) 
	                {
	                OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS",Integer.toString(0));
	                } 
	            else 
	                {
	                OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS",Integer.toString(0));
	                }
	        FileUtils.deleteDirectory(new File(peMediatempStoragePath +peMediaId));
        	}
            OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS",Integer.toString(0));
            JSONObject mediaModifyMessageJSON = (JSONObject) JSONCreator.getInstance().getJson(mediaModifyNativeResponseString);
            Object mediaCreationResponseObject = mediaModifyMessageJSON.get(PECREATOR);
            if(JSONObject.NULL.equals(mediaCreationResponseObject))
            	{
                osdLogger.log(Level.INFO, "Modified " + peMediaName+"  for remote office "+remoteOfficeName);
		        return true;
            	}
            FileUtils.deleteDirectory(new File(peMediatempStoragePath + peMediaId));
            osdLogger.log(Level.INFO, peMediaName + " modification failed for remote office "+remoteOfficeName);
            }
        catch (SyMException sym)
        	{
            osdLogger.log(Level.WARNING,"Exception modify media for remote office : "+getSyMExceptionMessage(sym.getErrorCode()));
            updatePeMediaStatus(peMediaName, 6, getSyMExceptionMessage(sym.getErrorCode()));
            OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS",Integer.toString(0));
        	}
        catch(Exception ex)
            {
            osdLogger.log(Level.WARNING, "Exception in modify media :",ex);
            }
        return false;
        }
    
    /**
     * Returns the PE_MEDIA_ID of a PXE medium with IS_HOSTED set, or null when none is hosted;
     * unMarkAllPXEMediaDefault before each hosting keeps this to one in the normal flow.
     */
    public Long getPublishedPxeMediaId() throws Exception 
        {
        try 
            {
            Criteria hostedPXE = new Criteria(Column.getColumn("PXEPEMedia", "IS_HOSTED"),true, QueryConstants.EQUAL);
            DataObject pxeMediaDO = OSDUtil.getInstance().getPersistence().get("PXEPEMedia",hostedPXE);
            if(pxeMediaDO.isEmpty()) 
                {
                return null;
                }
            return (Long)pxeMediaDO.getFirstValue("PXEPEMedia", "PE_MEDIA_ID");
            }
        catch(Exception ex)
            {
            osdLogger.log(Level.WARNING,"Exception in getting publish pxe media details");
            throw ex;
            }
         }
    
    /**
     * Rewrites TEMP_PATH of every medium to <current server install path>\osdPEMedia\<media name>,
     * the same layout getPEMediaTemporaryDirectory builds, and saves all rows with one update;
     * errors are logged only.
     */
    public void modifyPeMediaStoredLocationPath()
        {
        try
            {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PEMediaDetails"));
            selectQuery.addSelectColumn(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"));
            selectQuery.addSelectColumn(Column.getColumn("PEMediaDetails", "PE_MEDIA_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("PEMediaDetails", "TEMP_PATH"));
            DataObject peMediaDO =  OSDUtil.getInstance().getPersistence().get(selectQuery);
            if(!peMediaDO.isEmpty())
                {
                String osdPeMediaDir = OSDUtil.getInstance().getServerInstallationPath()+File.separator+"osdPEMedia";
                Iterator<Row> rowIterator = peMediaDO.getRows("PEMediaDetails");
                while(rowIterator.hasNext())
                    {
                    Row row =  rowIterator.next();
                    row.set("TEMP_PATH", osdPeMediaDir + File.separator + row.get("PE_MEDIA_NAME"));
                    peMediaDO.updateRow(row);
                    } 
                OSDUtil.getInstance().getPersistence().update(peMediaDO);
                } 
            } 
        catch(Exception ex)
            {
            osdLogger.log(Level.WARNING,"Exception in modifying media stored location path...", ex);
            }
        }
    }
