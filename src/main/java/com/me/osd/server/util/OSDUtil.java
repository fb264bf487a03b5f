/*
 * Shared utility layer of the OS deployment server module. A lazily created singleton hands out
 * the module's persistence handles, which are kept in the framework cache, and many other methods
 * read or write OSD tables through them. Server identity flows from fetchServerInfo into the
 * OSDServerInfo table via updateServerInfo, then into the OSDConfig.json file that
 * addOrUpdateServerInfoJSON writes and copies into both agent bin folders; dcServerInfoModified,
 * changeOSDSetting and saveOSDServerIP rerun that chain and delete the agent MST files. Other
 * groups cover resource, credential, MAC address and parameter lookups, firewall and port checks,
 * console message toggles that set request attributes, and in-memory zip building for the image
 * creator package. A cached Boolean flag links getServerInfoServerObject, which sets it false when
 * no install time is known, to updateServerInstallTime, which rebuilds the JSON and sets it true.
 */
package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.tools.prevalent.ConsoleOut;
import com.me.devicemanagement.framework.server.api.EvaluatorAPI;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.util.SecurityUtil;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.devicemanagement.framework.webclient.api.util.APIRequest;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;
import com.me.devicemanagement.onpremise.winaccess.WinAccessProvider;
import com.me.devicemanagement.onpremise.winaccess.WmiAccessProvider;
import com.me.osd.server.admin.MacDeploymentSettings;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.api.UserAuthenticationAPI;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.license.OSDLicenseImpl;
import com.me.osd.server.license.OSDLicenseUtil;
import com.me.osd.server.tftp.TFTPService;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.apache.struts.mock.MockHttpServletRequest;
import org.apache.struts.mock.MockHttpSession;
import org.apache.struts.mock.MockServletContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reached through getInstance. The instance holds only the logger, so its methods keep their state
 * in the database, the framework cache, system properties and files.
 */
public class OSDUtil {

    /**
     * Set lazily by getInstance and not reassigned anywhere else here, so one instance serves the
     * whole JVM.
     */
    private static OSDUtil osdUtil = null;

    private Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * Synchronized so two threads cannot both see null and build separate instances; after the
     * first call it just returns the stored object.
     */
    public static synchronized OSDUtil getInstance() {
        if (osdUtil == null) {
            osdUtil = new OSDUtil();
        }
        return osdUtil;
    }

    /**
     * Resolves the writable OSD persistence bean once per cache lifetime: the cache entry is
     * checked first, and on a miss the bean is looked up by name and stored back so later calls
     * skip the lookup. Any failure, from the cache or the lookup, is logged and null is returned,
     * so callers that chain a call directly on the result fail with a NullPointerException in that
     * case.
     */
    public Persistence getPersistence() {
        Persistence persistence = null;
        try {
            persistence = getPersistenceFromCache();
            if (persistence == null) {
                persistence = (Persistence) BeanUtil
                        .lookup("OSDPersistence");
                putPersistenceToCache(persistence);
            }
            return persistence;
        } catch (Exception ex) {
            osdLogger.log(Level.SEVERE,
                    "Exception while looking up bean for OSD Persistence..", ex);
        }
        return null;
    }

    /**
     * Returns null when the cache holds no entry, which is what makes getPersistence fall back to
     * the bean lookup; exceptions are logged and rethrown.
     */
    public Persistence getPersistenceFromCache() {
        try {
            return (Persistence)ApiFactoryProvider.getCacheAccessAPI().getCache("OSD_PERSISTENCE_CACHE");
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Exception while getting OSD Persistence from Cache..", e);
            throw e;
        }
    }
    
    /**
     * Stores the handle under the same key that getPersistenceFromCache reads; a failure is logged
     * and rethrown to getPersistence, whose catch turns it into a null result.
     */
    public void putPersistenceToCache(Persistence osdPersistence) {
        try {
            ApiFactoryProvider.getCacheAccessAPI().putCache("OSD_PERSISTENCE_CACHE", osdPersistence);
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Exception while putting OSD Persistence to Cache..", e);
            throw e;
        }
    }

    /**
     * Same cache-then-lookup pattern as getPersistence, but for the read-only cached persistence
     * bean under its own cache key; getDiskDriveType reads through it. Any failure gives null.
     */
    public ReadOnlyPersistence getCachedPersistence() {
        ReadOnlyPersistence persistence = null;
        try {
            persistence = getCachedPersistenceFromCache();
            if (persistence == null) {
                persistence = (ReadOnlyPersistence) BeanUtil
                        .lookup("OSDCachedPersistence");
                putCachedPersistenceToCache(persistence);
            }
            return persistence;
        } catch (Exception ex) {
            osdLogger
                    .log(Level.SEVERE,
                            "Exception while looking up bean for OSD CachedPersistence..",
                            ex);
        }
        return null;
    }

    /**
     * Package-private reader for the read-only handle's cache slot; a null result triggers the
     * bean lookup in getCachedPersistence.
     */
    ReadOnlyPersistence getCachedPersistenceFromCache() {
        try {
            return (ReadOnlyPersistence) ApiFactoryProvider.getCacheAccessAPI().getCache(
                    "OSD_CACHEDPERSISTENCE_CACHE");
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE,
                    "Exception while getting OSD Cached Persistence from Cache..", e);
            throw e;
        }
    }
    
    /**
     * Writes under the key getCachedPersistenceFromCache reads; a failure is logged and rethrown,
     * and getCachedPersistence then returns null.
     */
    public void putCachedPersistenceToCache(ReadOnlyPersistence osdPersistence) {
        try {
            ApiFactoryProvider.getCacheAccessAPI().putCache("OSD_CACHEDPERSISTENCE_CACHE", osdPersistence);
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE,
                    "Exception while putting OSD Cached Persistence to Cache..", e);
            throw e;
        }
    }

    /**
     * Collects the current host details and writes them as the row of the named table, returning
     * the resulting data object. Null comes back when fetching fails or the write raises, with the
     * cause only in the log. Callers in this class pass "OSDServerInfo", the table the JSON
     * builders read.
     */
    public DataObject updateServerInfo(String serverTableName) {
        try {
            osdLogger.log(Level.INFO, "Going to update Server Info in table : "
                    + serverTableName);
            // fetchServerInfo has already swallowed its exception, so null here is the only sign
            // that host details could not be read.
            Hashtable<String, Object> serverInfoHash = fetchServerInfo();
            if (serverInfoHash == null) {
                return null;
            }
            return addOrUpdateServerInfo(serverTableName, serverInfoHash);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while updating server info : ", e);
        }
        return null;
    }

    /**
     * Builds the column-to-value map for the server info row. The address starts as the local host
     * name resolved to an IP, but when DCServerInfo has a row its primary address replaces it, so
     * the stored IP follows the DC configuration rather than name resolution.
     */
    public Hashtable<String, Object> fetchServerInfo() {
        try {
            Hashtable<String, Object> serverInfoHash = new Hashtable<>();
            String serverName = InetAddress.getLocalHost().getHostName();
            String hostAddress = InetAddress.getByName(serverName).getHostAddress();
            // Kept when DCServerInfo is empty; further down, "--" in any case is replaced by the
            // primary address, so the secondary column is not written as "--".
            String secAddress = "--";
            DataObject dcServerInfo = SyMUtil.getDCServerInfoDO();
            if (!dcServerInfo.isEmpty()) {
                String dcPrimaryAddress = dcServerInfo.getFirstValue("DCServerInfo", "SERVER_MAC_IPADDR").toString();
                // The case-insensitive test only decides whether to overwrite; either way
                // hostAddress ends up equal to the DC primary address.
                if (!(hostAddress.equalsIgnoreCase(dcPrimaryAddress))) {
                    hostAddress = dcPrimaryAddress;
                }
                secAddress = dcServerInfo.getFirstValue("DCServerInfo", "SERVER_SEC_IPADDR").toString();
                
            }
            // Loopback, link-local 169.254.x.x and the unspecified address get the IS_LOOPBACK_IP
            // entry; for any other address the map has no such key.
            if (hostAddress.equals("127.0.0.1") || hostAddress.startsWith("169.254.") || hostAddress.equals("0.0.0.0")){
                serverInfoHash.put("IS_LOOPBACK_IP", Boolean.TRUE);
            }
            
            serverInfoHash.put("SERVER_MAC_NAME", serverName);
            serverInfoHash.put("SERVER_PORT", SyMUtil.getWebServerPort());
            serverInfoHash.put("SERVER_FQDN",
                    InetAddress.getLocalHost().getCanonicalHostName());
            // The four version values come from osd-product.conf through getOSDProductProperty,
            // which gives "" for an absent key and null when reading fails; Hashtable.put rejects
            // a null value, which lands in the catch below and makes the method return null.
            serverInfoHash.put("AGENT_VERSION",OSDUtil.getInstance().getOSDProductProperty("osdagentversion"));
            serverInfoHash.put("DS_VERSION",OSDUtil.getInstance().getOSDProductProperty("osddsversion"));
            serverInfoHash.put("PXE_JAR_VERSION",OSDUtil.getInstance().getOSDProductProperty("osdpxejarversion"));
            serverInfoHash.put("PXE_COMPONENT_VERSION",OSDUtil.getInstance().getOSDProductProperty("osdpxecomponentversion"));

            serverInfoHash.put("HTTPS_PORT", SyMUtil.getSSLPort());
            serverInfoHash.put("OS_NAME", getServerOS());
            // Seconds since the epoch at the time of the call, by integer division: 12345 ms
            // becomes 12, so each refresh writes a new instance id.
            serverInfoHash.put("SERVER_INSTANCE_ID", System.currentTimeMillis() / 1000);
            serverInfoHash
                    .put("SERVER_SEC_IPADDR", secAddress.equalsIgnoreCase("--") ? hostAddress: secAddress);
            serverInfoHash.put("SERVER_MAC_IPADDR", hostAddress);
            return serverInfoHash;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while fetching server info : ", e);
        }
        return null;
    }

    /**
     * Treats the table as single-row: get with a null row loads every row, and when any exist only
     * the one getRow returns is overwritten with the map's values; otherwise a new row is added.
     * Only DataAccessException is caught here, so other runtime failures reach updateServerInfo's
     * catch.
     */
    private DataObject addOrUpdateServerInfo(String serverInfoTableName,
            Hashtable<String, Object> serverInfoHash) {
        try {
            DataObject serverInfoObject = OSDUtil.getInstance().getPersistence()
                    .get(serverInfoTableName, (Row) null);
            Row serverInfoRow = null;
            if (!serverInfoObject.isEmpty()) {
                serverInfoRow = serverInfoObject.getRow(serverInfoTableName);
                serverInfoRow.setAll(serverInfoHash);
                serverInfoObject.updateRow(serverInfoRow);
                OSDUtil.getInstance().getPersistence().update(serverInfoObject);

            } else {
                serverInfoRow = new Row(serverInfoTableName);
                serverInfoRow.setAll(serverInfoHash);
                serverInfoObject.addRow(serverInfoRow);
                OSDUtil.getInstance().getPersistence().add(serverInfoObject);
            }
            return serverInfoObject;
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception in addOrUpdateServerInfo : ", e);
        }
        return null;
    }

    /**
     * Formats the given time as "today"/"yesterday" with the clock time, or as an event time otherwise.
     *
     * @param initiatedTime - Long
     * @return String
     */
    public String getTimeForTransformer(Long initiatedTime) {
        // Both boundaries come from Utils.getStartAndEndDates and the comparisons are strict: with
        // today starting at T, T+1 gives the TODAY label with the clock time, T itself gives
        // YESTERDAY, and anything at or before yesterday's start goes to Utils.getEventTime. A
        // null argument fails the unboxing, is logged, and "--" is returned.
        String timeStr = "--";
        try {
            Long todayStart = (Long) Utils.getStartAndEndDates("today").get("startDate");
            Long yesterdayStart = (Long) Utils.getStartAndEndDates("yesterday").get("startDate");
            if (initiatedTime > todayStart) {
                timeStr = I18N.getMsg("osd.common.TODAY") + ", " + Utils.getTime(initiatedTime, "hh:mm a");

            } else if (initiatedTime > yesterdayStart) {
                timeStr = I18N.getMsg("osd.common.YESTERDAY") + ", " + Utils.getTime(initiatedTime, "hh:mm a");
            } else {
                timeStr = Utils.getEventTime(initiatedTime);
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception in getTimeForTransformer()", ex);
        }
        return timeStr;
    }

    /**
     * Resolves the OS name once per JVM: the dc.server.osname system property acts as the cache,
     * filled on the first successful pass. Without it, the JVM's os.name is the fallback, replaced
     * by the native WMI answer when not running as SAS, and any Vista variant is shortened to
     * "Windows Vista".
     */
    public String getServerOS() throws Exception {
        String serverNameProperty = "dc.server.osname";
        String osName = System.getProperty(serverNameProperty);
        if (osName != null) {
            return osName;
        }
        osName = System.getProperty("os.name");
        osdLogger.log(Level.INFO, "osName retrieved from system props: " + osName);
        try {
            if (!CustomerInfoUtil.isSAS) {
                // If the native call throws, the catch skips the setProperty below, so os.name is
                // returned uncached and the next call retries the native lookup.
                Hashtable osDetails = WmiAccessProvider.getInstance().getOSDetails();
                osName = osDetails.get("OS_NAME").toString();
                osdLogger.log(Level.INFO, "osName retrieved from Native: " + osName);
            }
            if (osName != null) {
                if (osName.toLowerCase().contains("vista")) {
                    osName = "Windows Vista";
                }
                // Once set, later calls return at the first check above while the property stays
                // set.
                System.setProperty("dc.server.osname", osName);
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception while getting OS Name using native API.", ex);
        }
        osdLogger.log(Level.INFO, "osName to return: " + osName);
        return osName;
    }

    /* Server Info JSON */
    public void addOrUpdateServerInfoJSON(DataObject serverInfoDO) {
        try {
            // Builds {"OSD":{"Server","Agent","MSP","RO"}} from the given OSDServerInfo data
            // object and the current customer, writes it as OSDConfig.json in the client data
            // folder, copies it into both agent bin folders and rebuilds the remote office
            // replication zips. Any failure is logged and swallowed, so callers cannot tell
            // whether the file was refreshed.
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            JSONObject osdObj = new JSONObject();
            JSONObject osdServerInfoObj = new JSONObject();

            // Runs before the MSP section reads customer info, so a null custom-logo flag on the
            // customer row is set to false first.
            updateDefaultCustomerIsLogoEnable(customerID);

            osdServerInfoObj.put("Server", getServerInfoServerObject(serverInfoDO));
            osdServerInfoObj.put("Agent", getServerInfoAgentObject(serverInfoDO));
            osdServerInfoObj.put("MSP", getServerInfoMSPObject(customerID));
            osdServerInfoObj.put("RO", getServerInfoROObject(customerID,serverInfoDO));

            osdObj.put("OSD", osdServerInfoObj);
            String osdClientDataDir = OSDImagingUtil.getInstance().getOSDClientDataDir();
            // The file is written before the two copies, so both agent folders receive the same
            // content, and the replication zips are generated last, after all three files exist.
            File serverInfoFile = OSDUtil.getInstance().writeServerInfoJSON(osdClientDataDir, osdObj.toString());
            FileUtils.copyFileToDirectory(serverInfoFile, OSDUtil.getInstance().getOSDAgent32bitDir()); // Copy into  Agent 32bit folder
            FileUtils.copyFileToDirectory(serverInfoFile, OSDUtil.getInstance().getOSDAgent64bitDir()); // Copy into  Agent 64bit folder
            OSDRemoteOfficeUtil.getInstance().generateROReplicationZips();
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in Server Info JSON Update : ", e);
        }
    }
    
    
    /**
     * Returns the 32bit agent osd bin folder under the client data parent, creating only its last
     * level when absent; the File is returned whether or not creation succeeded.
     */
    public File getOSDAgent32bitDir() throws Exception {        
        try {
            String winPE32bitDir = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "agent" + File.separator + "32bit" + File.separator + "osd" + File.separator + "bin";
            return createDir(winPE32bitDir);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getWinPE32bitDir() : ", e);
            throw e;
        }        
    }
    
    /**
     * Same as getOSDAgent32bitDir for the 64bit agent folder.
     */
    public File getOSDAgent64bitDir() throws Exception {        
        try {
            String winPE64bitDir = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "agent" + File.separator + "64bit" + File.separator + "osd" + File.separator + "bin";
            return createDir(winPE64bitDir);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getWinPE64bitDir() : ", e);
            throw e;
        }        
    }
    
    /**
     * Uses File.mkdir, which makes only the final directory, so the parent must already exist; the
     * boolean result is not checked.
     */
    public File createDir(String dirPath) throws Exception {     
        try {
            File osdDirectory = new File(dirPath);
            if (!osdDirectory.exists())//If OSD dir doesn't exist, create it.
            {
                osdDirectory.mkdir();
            }
            return osdDirectory;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in createDir() : ", e);
            throw e;
        }
    }
    
    /**
     * Like createDir but with File.mkdirs, which also creates absent parent directories.
     */
    public File createDirs(String dirPath) throws Exception {     
        try {
            File osdDirectory = new File(dirPath);
            if (!osdDirectory.exists())//If OSD dir doesn't exist, create it.
            {
                osdDirectory.mkdirs();
            }
            return osdDirectory;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in createDir() : ", e);
            throw e;
        }
    }
    
    public boolean isFileExists(String fileDir) throws Exception {     
        return new File(fileDir).exists();
    }
    
    /**
     * A read failure is logged and leaves the string empty, and new JSONObject("") then throws
     * JSONException, so an unreadable file reaches the caller as a parse error rather than an I/O
     * one.
     */
    public JSONObject getJSONFromFile(String fileDir) throws Exception {  
       String jsonString = "";
        try {
            jsonString = FileUtils.readFileToString(new File(fileDir), "UTF-8");
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getJSONFromFile() : ", e);
        }
       return new JSONObject(jsonString);
    }
    
    /**
     * Writes the JSON text as UTF-8 to dir/fileName and returns that File. An existing file is
     * deleted first and recreated by writeStringToFile; otherwise the directory chain is created
     * and an empty file made before the write. Errors are logged and rethrown.
     */
    public File writeJSONToFile(String dir, String fileName, String jsonAsString) throws Exception {
        File jsonFile;
        try {
            String fileNameWithDir = "";
            if(fileName != null && fileName != "")
            {
                fileNameWithDir =  dir + File.separator + fileName;
            }
            else
            {
                fileNameWithDir =  dir;
            }
            jsonFile = new File(fileNameWithDir);
            if (jsonFile.exists()) {
                jsonFile.delete();
            } else {
                File osdclientDir = new File(dir);
                if (!osdclientDir.exists()) {
                    osdclientDir.mkdirs();
                }
                jsonFile.createNewFile();
            }
            FileUtils.writeStringToFile(jsonFile, jsonAsString, "UTF-8");
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in writeJSONToFile() : ", e);
            throw e;
        }
        return jsonFile;
    }

    /**
     * Fixes the output name to OSDConfig.json; createDynamicImageCreatorZip reads the file under
     * that same name from the client data folder.
     */
    private File writeServerInfoJSON(String osdClientDataDir, String jsonAsString) throws Exception {
        try {
            return writeJSONToFile(osdClientDataDir, "OSDConfig.json", jsonAsString);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in writeServerInfoJSON() : ", e);
            throw e;
        }
    }

    /**
     * Builds the "Server" section: names, addresses and ports from the first OSDServerInfo row,
     * WebSocket ports from the web server settings, the time-zone offset in minutes, the install
     * time, the protocol and the two security values. Port columns go through toString, so a null
     * column throws and is rethrown after logging.
     */
    public JSONObject getServerInfoServerObject(DataObject serverInfoDO) throws Exception {
        JSONObject serverObj;
        try {
            Properties webSettingsProps = WebServerUtil.getWebServerSettings(false);
            Properties dcServerInfoProps = SyMUtil.getDCServerInfo();
            Properties authProps = getAuthProperties();
            
            serverObj = new JSONObject();
            serverObj.put("IsWSClientConnected", "0");
            serverObj.put("Name", (Object) serverInfoDO.getFirstValue("OSDServerInfo", "SERVER_FQDN"));
            serverObj.put("FlatName", (Object) serverInfoDO.getFirstValue("OSDServerInfo", "SERVER_MAC_NAME"));
            serverObj.put("IPAddress", (Object) serverInfoDO.getFirstValue("OSDServerInfo", "SERVER_MAC_IPADDR"));
            serverObj.put("SecIPAddress", (Object) serverInfoDO.getFirstValue("OSDServerInfo", "SERVER_SEC_IPADDR"));
            serverObj.put("Port", serverInfoDO.getFirstValue("OSDServerInfo", "SERVER_PORT").toString());
            serverObj.put("SecurePort", serverInfoDO.getFirstValue("OSDServerInfo", "HTTPS_PORT").toString());
            serverObj.put("WSPort", webSettingsProps.getProperty("ws.port"));
            serverObj.put("WSSPort", webSettingsProps.getProperty("wss.port"));
            serverObj.put("WSTimeout", "18000000");
            serverObj.put("WSPollTime", "15000");
            serverObj.put("ServerOffset", getServerOffsetTime());
            // When DCServerInfo has no SERVER_HASH_ID, the current epoch seconds are used instead
            // and the install-time cache flag is set false, which makes updateServerInstallTime
            // rebuild the JSON on its next call.
            if(dcServerInfoProps.get("SERVER_HASH_ID") != null) {
                serverObj.put("ServerInstallTime", dcServerInfoProps.get("SERVER_HASH_ID").toString());
            } else {
                serverObj.put("ServerInstallTime",""+(System.currentTimeMillis() / 1000));
                updateServerTimeBool(false);
            }
            // Protocol follows ENABLE_SECURE_COMM of the first OSDSettings row: true gives https,
            // false gives http.
            if(OSDUtil.getInstance().getSecureCommunicationStatus()) {
                serverObj.put("Protocol", "https");
            }
            else {
                serverObj.put("Protocol", "http");
            }
            
            // VALUE1 and VALUE2 carry the auth_token and dynamic_key security parameters gathered
            // by getAuthProperties.
            serverObj.put("VALUE1", authProps.get("VALUE1"));
            serverObj.put("VALUE2", authProps.get("VALUE2"));
            
        
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught Exception in getServerInfoServerObject : ", e);
            throw e;
        }
        return serverObj;
    }

    /**
     * Agent section: the two enable flags are constant strings and only Version comes from the
     * AGENT_VERSION column.
     */
    public JSONObject getServerInfoAgentObject(DataObject serverInfoDO) throws Exception {
        JSONObject agentObj;
        try {
            agentObj = new JSONObject();
            agentObj.put("IsEnableRO", "yes");
            agentObj.put("IsEnableDP", "no");
            agentObj.put("Version",(Object) serverInfoDO.getFirstValue("OSDServerInfo", "AGENT_VERSION"));
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught Exception in getServerInfoAgentObject : ", e);
            throw e;
        }
        return agentObj;
    }

    /**
     * MSP section for the given customer; the id is written as a string and the name comes from
     * CUSTOMER_NAME in the customer info properties.
     */
    public JSONObject getServerInfoMSPObject(Long customerID) throws Exception {
        JSONObject mspObj;
        try {
            Properties customerInfoProps = CustomerInfoUtil.getInstance().getCustomerInfo(customerID);
            mspObj = new JSONObject();
            mspObj.put("CustomerId", customerID.toString());
            mspObj.put("CustomerName", customerInfoProps.get("CUSTOMER_NAME"));
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught Exception in getServerInfoMSPObject : ", e);
            throw e;
        }
        return mspObj;
    }

    /**
     * RO section: three version columns from OSDServerInfo plus two relative paths, the fixed PXE
     * server zip path and the customer's replication policy folder.
     */
    public JSONObject getServerInfoROObject(Long customerID, DataObject serverInfoDO) throws Exception {
        JSONObject roObj;
        try {
            roObj = new JSONObject();
            roObj.put("DSVersion", (Object) serverInfoDO.getFirstValue("OSDServerInfo", "DS_VERSION"));
            roObj.put("PXEJarVersion", (Object) serverInfoDO.getFirstValue("OSDServerInfo", "PXE_JAR_VERSION"));
            roObj.put("PXEComponentVersion", (Object) serverInfoDO.getFirstValue("OSDServerInfo", "PXE_COMPONENT_VERSION"));
            roObj.put("PXEZipPath", getPXEServerZipPath());
            roObj.put("ReplicationPolicyPath", getReplicationPolicyPath(customerID));
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught Exception in getServerInfoROObject : ", e);
            throw e;
        }
        return roObj;
    }    

    /**
     * Returns a proxy block of empty strings with IsEnabled "no"; nothing in it depends on
     * settings.
     */
    public JSONObject getServerInfoProxyObject() throws Exception {
        JSONObject proxyObj;
        try {
            proxyObj = new JSONObject();
            proxyObj.put("ServerName", "");
            proxyObj.put("UserName", "");
            proxyObj.put("Password", "");
            proxyObj.put("ByPass", "");
            proxyObj.put("IsEnabled", "no");
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught Exception in getServerInfoProxyObject : ", e);
            throw e;
        }
        return proxyObj;
    }

    /**
     * Returns a distribution point block whose fields are all empty strings.
     */
    public JSONObject getServerInfoDPObject() throws Exception {
        JSONObject dpObj;
        try {
            dpObj = new JSONObject();
            dpObj.put("Name", "");
            dpObj.put("FlatName", "");
            dpObj.put("IPAddress", "");
            dpObj.put("SecIPAddress", "");
            dpObj.put("Port", "");
            dpObj.put("SecurePort","");
            dpObj.put("Protocol", "");
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught Exception in getServerInfoDPObject : ", e);
            throw e;
        }
        return dpObj;
    }

    /**
     * Find-or-create for a computer by name and domain: a match returns its first row untouched;
     * otherwise a row with name, full name and domain is added through the empty data object from
     * the lookup and returned.
     */
    public Row getOSDResourceRow(String resName, String domainName) throws Exception {
        DataObject resDO = getOSDResourceDO(resName, domainName);
        if (resDO.isEmpty()) {
            Row resRow = new Row("OSDResource");
            resRow.set("COMPUTER_NAME", resName);
            resRow.set("COMPUTER_FULL_NAME", resName);
            resRow.set("COMPUTER_DOMAIN_NAME", domainName);
            resDO.addRow(resRow);
            OSDUtil.getInstance().getPersistence().add(resDO);
            osdLogger.log(Level.INFO, "New Resource : " + resName + " added to OSDResource table");
            return resRow;
        } else {
            Row resRow = resDO.getFirstRow("OSDResource");
            osdLogger.log(Level.INFO, "Resource : " + resName + " already available");
            return resRow;
        }
    }

    /**
     * Find-or-create like the two-argument form, but also reconciles MAC addresses. When the
     * stored MAC differs ignoring case and is not "--", the comma-separated lists are compared; no
     * shared address means another machine, so a new row with the same name is inserted. If the
     * stored value is "--" or an address is shared, the existing row's MAC is overwritten.
     */
    public Row getOSDResourceRow(String resName, String domainName, String macAddress) throws Exception {
        DataObject resDO = getOSDResourceDO(resName, domainName);
        if (resDO.isEmpty()) {
            Row resRow = new Row("OSDResource");
            resRow.set("COMPUTER_NAME", resName);
            resRow.set("COMPUTER_FULL_NAME", resName);
            resRow.set("COMPUTER_DOMAIN_NAME", domainName);
            resRow.set("MAC_ADDRESS", macAddress);
            resDO.addRow(resRow);
            OSDUtil.getInstance().getPersistence().add(resDO);
            osdLogger.log(Level.INFO, "New Resource : " + resName + " added to OSDResource table");
            return resRow;
        } else {
            Row resRow = resDO.getFirstRow("OSDResource");
            // toString on the column throws when MAC_ADDRESS is null, so existing rows are
            // expected to hold "--" or a value.
            String macAddressFromDB = resRow.get("MAC_ADDRESS").toString();
            if (!macAddressFromDB.equalsIgnoreCase(macAddress)) {
                // Example: stored "AA:BB" and incoming "CC:DD,AA:BB" share AA:BB, so the row is
                // updated to the incoming list; incoming "EE:FF" shares nothing and a second row
                // for the same name is added.
                if (!macAddressFromDB.equals("--") && !isMacAddressFound(macAddressFromDB, macAddress)) {
                    resDO = OSDUtil.getInstance().getPersistence().constructDataObject();
                    resRow = new Row("OSDResource");
                    resRow.set("COMPUTER_NAME", resName);
                    resRow.set("COMPUTER_FULL_NAME", resName);
                    resRow.set("COMPUTER_DOMAIN_NAME", domainName);
                    resRow.set("MAC_ADDRESS", macAddress);
                    resDO.addRow(resRow);
                    OSDUtil.getInstance().getPersistence().add(resDO);
                    osdLogger.log(Level.INFO, "New Resource : {0} added to OSDResource table", new Object[]{resName});

                } else {
                    resRow.set("MAC_ADDRESS", macAddress);
                    resDO.updateRow(resRow);
                    OSDUtil.getInstance().getPersistence().update(resDO);
                    osdLogger.log(Level.INFO, "Resource : " + resName + " already available");
                }
            }
            return resRow;
        }
    }
    
    /**
     * Both strings are upper-cased and split on commas, and true is returned at the first incoming
     * address present in the stored list. Entries are not trimmed, so "AA:BB, CC:DD" yields "
     * CC:DD" with a leading space, which does not match "CC:DD".
     */
    public boolean isMacAddressFound(String macAddressFromDB, String macAddressFromJSON) throws Exception {
        String []macAddressFromDBArray = macAddressFromDB.toUpperCase().split(",");
        String []macAddressFromJSONArray = macAddressFromJSON.toUpperCase().split(",");

        List macFromDB = Arrays.asList(macAddressFromDBArray);

        for(String macFromJSON: macAddressFromJSONArray)
        {
            if(macFromDB.contains(macFromJSON))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Flattens the rows from getOSDResourceDOByRecentlyAdded into Properties objects, newest id
     * first; credentialID is found among the joined mapping rows by resource id and stays "" when
     * the resource has none. Any failure is logged and the list built so far is returned.
     */
    public List<Properties> getOSDResourceDOProps() {
        List<Properties> osdResourcePropsList = new ArrayList<>();
        try {
            DataObject osdResourceDO = getOSDResourceDOByRecentlyAdded();
            Iterator<Row> resourceItr = osdResourceDO.getRows("OSDResource");
            while (resourceItr.hasNext()) {
                Row computerRow = resourceItr.next();
                Properties resourceProp = new Properties();
                String resID = String.valueOf(computerRow.get("OSD_RESOURCE_ID"));
                String resName = (String) computerRow.get("COMPUTER_NAME");
                String domainName = (String) computerRow.get("COMPUTER_DOMAIN_NAME");
                String dnsName = (String) computerRow.get("COMPUTER_DNS_NAME");
                String ipAddress = (String) computerRow.get("IP_ADDRESS");
                String credentialID = "";
                // The left join means a mapping row may be absent, which the null check below
                // treats as no credential.
                Row credentialRow = osdResourceDO.getRow("ResourceCredentialMapping",new Criteria(Column.getColumn("ResourceCredentialMapping", "OSD_RESOURCE_ID"), resID, QueryConstants.EQUAL));
                if(credentialRow != null)
                {
                    credentialID = credentialRow.get("CREDENTIAL_ID").toString();
                }

                resourceProp.setProperty("resID", resID);
                resourceProp.setProperty("resName", resName);
                resourceProp.setProperty("domainName", domainName);
                resourceProp.setProperty("dnsName", dnsName);
                resourceProp.setProperty("ipAddress", ipAddress);
                resourceProp.setProperty("credentialID", credentialID);
                osdResourcePropsList.add(resourceProp);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting computer properties from db.", e);
        }
        return osdResourcePropsList;
    }
         
    /**
     * Returns the resource joined to the image plus its credential id, or an empty object when the
     * image id matches nothing or the lookup fails. Only the first OSDResource and mapping rows
     * are used.
     */
    public JSONObject getOSDResourceJSONForImage(Long imageID) {
        JSONObject resourceJSON = new JSONObject();
        try {
            DataObject osdResourceDO = getOSDImageResourceCredentialDO(imageID);
            if(!osdResourceDO.isEmpty())
            {
                Row computerRow = osdResourceDO.getRow("OSDResource");
                String resID = String.valueOf(computerRow.get("OSD_RESOURCE_ID"));
                String resName = (String) computerRow.get("COMPUTER_NAME");
                String domainName = (String) computerRow.get("COMPUTER_DOMAIN_NAME");
                String dnsName = (String) computerRow.get("COMPUTER_DNS_NAME");
                String ipAddress = (String) computerRow.get("IP_ADDRESS");
                String credentialID = "";
                Row credentialRow = osdResourceDO.getRow("ResourceCredentialMapping");
                if(credentialRow != null)
                {
                    credentialID = credentialRow.get("CREDENTIAL_ID").toString();
                }
                resourceJSON.put("resID", resID);
                resourceJSON.put("resName", resName);
                resourceJSON.put("domainName", domainName);
                resourceJSON.put("dnsName", dnsName);
                resourceJSON.put("ipAddress", ipAddress);
                resourceJSON.put("credentialID", credentialID);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting computer properties from db.", e);
        }
        return resourceJSON;
    }

    /**
     * Pairs the nth Resource row with the nth ManagedDomain row and stops at the shorter list, so
     * it relies on both row sets coming back in matching order; a null criteria is passed to
     * SoMADUtil.
     */
    public List<Properties> getManagedDomainDOProps() {
        List<Properties> managedDomainPropsList = new ArrayList<>();
        try {
            DataObject managedDomainDO = SoMADUtil.getInstance().getManagedDomainsDO(null);
            Iterator<Row> resourceItr = managedDomainDO.getRows("Resource");
            Iterator<Row> managedDomainItr = managedDomainDO.getRows("ManagedDomain");
            while (resourceItr.hasNext() && managedDomainItr.hasNext()) {
                Row resRow = resourceItr.next();
                Row mdRow = managedDomainItr.next();
                Properties resourceProp = new Properties();
                String domainID = String.valueOf(resRow.get("RESOURCE_ID"));
                String domainName = (String) resRow.get("NAME");
                String isADDomain = String.valueOf(mdRow.get("IS_AD_DOMAIN"));
                resourceProp.setProperty("domainID", domainID);
                resourceProp.setProperty("domainName", domainName);
                resourceProp.setProperty("isADDomain", isADDomain);
                managedDomainPropsList.add(resourceProp);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting managed domain properties from db.", e);
        }
        return managedDomainPropsList;
    }
    
    /**
     * Same pairing as getManagedDomainDOProps with the caller's criteria, also adding
     * AD_DOMAIN_NAME; String.valueOf turns a null column into the text "null".
     */
    public JSONArray getManagedDomainJson(Criteria criteria) {
        JSONArray managedDomainJson = new JSONArray();
        try {
            DataObject managedDomainDO = SoMADUtil.getInstance().getManagedDomainsDO(criteria);
            Iterator<Row> resourceItr = managedDomainDO.getRows("Resource");
            Iterator<Row> managedDomainItr = managedDomainDO.getRows("ManagedDomain");
            while (resourceItr.hasNext() && managedDomainItr.hasNext()) {
                Row resRow = resourceItr.next();
                Row mdRow = managedDomainItr.next();
                JSONObject resourceJsonObj = new JSONObject();
                String domainID = String.valueOf(resRow.get("RESOURCE_ID"));
                String domainName = (String) resRow.get("NAME");
                String isADDomain = String.valueOf(mdRow.get("IS_AD_DOMAIN"));
                String ADDomainName = String.valueOf(mdRow.get("AD_DOMAIN_NAME"));
                resourceJsonObj.put("domainID", domainID);
                resourceJsonObj.put("domainName", domainName);                
                resourceJsonObj.put("isADDomain", isADDomain);
                resourceJsonObj.put("ADDomainName", ADDomainName);
                managedDomainJson.put(resourceJsonObj);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting managed domain properties from db.", e);
        }
        return managedDomainJson;
    }

    /**
     * A null resourceID leaves the query without criteria, returning every OSDResource row.
     */
    public DataObject getOSDResourceDO(Long resourceID) throws Exception {
        try {
            SelectQuery query = new SelectQueryImpl(Table
                    .getTable("OSDResource"));
            query.addSelectColumn(new Column(null, "*"));
            if (resourceID != null) {
                Criteria resourceCriteria = new Criteria(Column.getColumn(
                        "OSDResource",
                        "OSD_RESOURCE_ID"), resourceID,
                        QueryConstants.EQUAL);
                query.setCriteria(resourceCriteria);
            }
            return OSDUtil.getInstance().getPersistence().get(query);
        } catch (DataAccessException e) {
            osdLogger.log(
                    Level.WARNING,
                    "Caught exception while getting resource DO for resource ID : "
                    + resourceID + " : ", e);
            throw (e);
        }

    }
    
    /**
     * The left join keeps resources without a credential mapping; rows are sorted by
     * OSD_RESOURCE_ID descending and limited to AGENT_TYPE 1 or 3.
     */
    public DataObject getOSDResourceDOByRecentlyAdded() throws Exception {
        try {
            SelectQuery query = new SelectQueryImpl(Table
                    .getTable("OSDResource"));
            query.addJoin(new Join("OSDResource", "ResourceCredentialMapping",
                    new String[]{"OSD_RESOURCE_ID"}, new String[]{"OSD_RESOURCE_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(new Column(null, "*"));
            query.addSortColumn(new SortColumn(Column.getColumn("OSDResource",
                    "OSD_RESOURCE_ID"), false));
            query.setCriteria(new Criteria(Column.getColumn("OSDResource","AGENT_TYPE"), new Integer[]{1, 3}, QueryConstants.IN));
            return OSDUtil.getInstance().getPersistence().get(query);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING,
                    "Caught exception while getting resource DO by recently added", e);
            throw (e);
        }

    }

    /**
     * Returns the first matching OSD_RESOURCE_ID, or -1 when nothing matches; a null name or
     * domain drops that part of the filter, so the first of several matches is returned.
     */
    public Long getOSDResourceID(String resourceName, String domainName) throws Exception {
        try {
            DataObject osdResourceDO = getOSDResourceDO(resourceName, domainName);
            if (osdResourceDO != null && !osdResourceDO.isEmpty()) {
                return Long.parseLong(osdResourceDO.getFirstRow("OSDResource").get("OSD_RESOURCE_ID").toString());
            }
            return -1L;
        } catch (Exception e) {
            osdLogger.log(
                    Level.WARNING,
                    "Caught exception while getting resource ID for resource name : " + resourceName +
                    " domain name : " + domainName + " : ", e);
            throw (e);
        }
    }

    /**
     * Each non-null argument adds an equality filter on its column, and both are ANDed when
     * present; both null returns the whole table.
     */
    public DataObject getOSDResourceDO(String resourceName, String domainName) throws Exception {
        try {
            SelectQuery query = new SelectQueryImpl(Table
                    .getTable("OSDResource"));
            query.addSelectColumn(new Column(null, "*"));

            Criteria resourceNameCriteria = null;
            Criteria domainNameCriteria = null;
            if (resourceName != null) {
                resourceNameCriteria = new Criteria(Column.getColumn(
                        "OSDResource",
                        "COMPUTER_NAME"), resourceName,
                        QueryConstants.EQUAL, false);

            }
            if (domainName != null) {
                domainNameCriteria = new Criteria(Column.getColumn(
                        "OSDResource",
                        "COMPUTER_DOMAIN_NAME"), domainName,
                        QueryConstants.EQUAL, false);
            }
            if ((resourceNameCriteria != null) && (domainNameCriteria != null)) {
                query.setCriteria(resourceNameCriteria.and(domainNameCriteria));
            } else if (resourceNameCriteria != null) {
                query.setCriteria(resourceNameCriteria);
            } else if (domainNameCriteria != null) {
                query.setCriteria(domainNameCriteria);
            }
            return OSDUtil.getInstance().getPersistence().get(query);
        } catch (DataAccessException e) {
            osdLogger.log(
                    Level.WARNING,
                    "Caught exception while getting resource DO for resource name : " + resourceName +
                    " domain name : " + domainName + " : ", e);
            throw (e);
        }
    }

    public DataObject getOSDresourceDO(Criteria resourceCriteria)
            throws Exception {
        try {
          return OSDUtil.getInstance().getPersistence().get("OSDResource", resourceCriteria);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception while getting resource DO  : ", ex);
            throw (ex);

        }

    }

    /**
     * Returns a five-slot array: user name, stored password, encryption type, the domain's NetBIOS
     * name and its AD flag. The inner joins require the credential to be linked to a managed
     * domain, so an unlinked or unknown credential leaves all five slots null.
     * getDriverRepositoryDetails decrypts slot 1 using the type in slot 2.
     */
    public String[] getCredentialDetails(Long credentialID) throws Exception {
        try {
            String[] credentialDetails = new String[5];
            SelectQuery query = new SelectQueryImpl(Table.getTable("Credential"));
            query.addJoin(new Join("Credential", "ManagedDomainCredentialRel", new String[]{"CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ManagedDomainCredentialRel", "ManagedDomain", new String[]{"DOMAINRESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ManagedDomain", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(new Column(null, "*"));

            Criteria credentialCriteria = new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL);
            query.setCriteria(credentialCriteria);
            DataObject credentialDO = OSDUtil.getInstance().getPersistence().get(query);
            if (!credentialDO.isEmpty()) {
                Row credentialRow = credentialDO.getFirstRow("Credential");
                Row domainRow = credentialDO.getFirstRow("ManagedDomain");
                Row resourceRow = credentialDO.getFirstRow("Resource");
                credentialDetails[0] = credentialRow.get("CRD_USERNAME").toString();
                credentialDetails[1] = credentialRow.get("CRD_PASSWORD").toString();
                credentialDetails[2] = credentialRow.get("CRD_ENC_TYPE").toString();
                credentialDetails[3] = resourceRow.get("DOMAIN_NETBIOS_NAME").toString();
                credentialDetails[4] = domainRow.get("IS_AD_DOMAIN").toString();

            }
            return credentialDetails;
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting Credential details for ID : " + credentialID, e);
            throw (e);
        }
    }
    
    /**
     * The inner join returns only resources that have a mapping; a null credentialID matches any
     * credential mapped to the resource.
     */
    public DataObject getOSDResourceCredentialDO(Long resourceID,
            Long credentialID) throws Exception {
        try {
            SelectQuery query = new SelectQueryImpl(Table
                    .getTable("OSDResource"));
            query.addJoin(new Join("OSDResource",
                    "ResourceCredentialMapping",
                    new String[]{"OSD_RESOURCE_ID"},
                    new String[]{"OSD_RESOURCE_ID"}, Join.INNER_JOIN));

            query.addSelectColumn(new Column(null, "*"));
            Criteria criteria = new Criteria(Column.getColumn(
                        "ResourceCredentialMapping",
                        "OSD_RESOURCE_ID"), resourceID, QueryConstants.EQUAL);                
            
             if(credentialID != null)
            {
                criteria = criteria.and(new Criteria(Column.getColumn(
                        "ResourceCredentialMapping",
                        "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL));
            }            
            query.setCriteria(criteria);
            return OSDUtil.getInstance().getPersistence().get(query);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception while getting resource DO  : ", ex);
            throw (ex);

        }
    }
    
    /**
     * Fetches the image, its resource through an inner join and any credential mapping through a
     * left join; an image without a resource yields an empty data object.
     */
    public DataObject getOSDImageResourceCredentialDO(Long imageID) throws Exception {
        try {    
            SelectQuery query = new SelectQueryImpl(Table.getTable("ImageDetails"));
            query.addJoin(new Join("ImageDetails",
                    "OSDResource",new String[]{"OSD_RESOURCE_ID"},
                    new String[]{"OSD_RESOURCE_ID"},Join.INNER_JOIN));
            query.addJoin(new Join("OSDResource",
                    "ResourceCredentialMapping",new String[]{"OSD_RESOURCE_ID"},
                    new String[]{"OSD_RESOURCE_ID"},Join.LEFT_JOIN));
            query.addSelectColumn(new Column(null,"*"));
            
            Criteria criteria = new Criteria(Column.getColumn("ImageDetails",
                        "IMAGE_ID"), imageID, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            return OSDUtil.getInstance().getPersistence().get(query);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception while getting resource DO  : ", ex);
            throw (ex);

        }
    }
    
    /**
     * Looks up the mapping for the exact resource and credential pair; when none exists a new
     * mapping row is inserted, otherwise the matched row's credential is set and saved. The log
     * and rethrow cover only DataAccessException.
     */
    public void updateResourceToCredentialMapping(Long resourceID,Long credentialID) throws Exception {
        try {
            DataObject resourceToCredentialDO = OSDUtil.getInstance().getOSDResourceCredentialDO(resourceID,credentialID);
            if(resourceToCredentialDO.isEmpty())
            {
                Row resourceToCredentialRow = new Row("ResourceCredentialMapping");
                resourceToCredentialRow.set("OSD_RESOURCE_ID", resourceID);
                resourceToCredentialRow.set("CREDENTIAL_ID", credentialID);
                resourceToCredentialDO.addRow(resourceToCredentialRow);
                OSDUtil.getInstance().getPersistence().add(resourceToCredentialDO);
            }
            else
            {
                Row resourceToCredentialRow = resourceToCredentialDO.getRow("ResourceCredentialMapping");
                resourceToCredentialRow.set("CREDENTIAL_ID", credentialID);
                resourceToCredentialDO.updateRow(resourceToCredentialRow);
                OSDUtil.getInstance().getPersistence().update(resourceToCredentialDO);
            }
            osdLogger.log(Level.INFO, "Resource : " + resourceID + " mapped to Credential : " + credentialID);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception while mapping Resource {0} to Credential {1} : {2}", new Object[]{resourceID, credentialID, e});
            throw e;
        }

    }

    /**
     * One update query sets both columns on the row with the given OSD_RESOURCE_ID without reading
     * it first; an unknown id updates nothing.
     */
    public void updateAgentInstallUninstallSuccess(boolean installAgent,Long resID, String installationRemarksFromAgent) throws Exception {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("OSDResource");
            //mark the agent as installed (1) or uninstalled (-1) and store the remarks from the agent
            if (installAgent) {
                updateQuery.setUpdateColumn("AGENT_INSTALLATION_STATUS", 1);
                updateQuery.setUpdateColumn("REMARKS", installationRemarksFromAgent);
            } else {
                updateQuery.setUpdateColumn("AGENT_INSTALLATION_STATUS", -1);
                updateQuery.setUpdateColumn("REMARKS", installationRemarksFromAgent);
            }
            Criteria resCri = new Criteria(new Column("OSDResource","OSD_RESOURCE_ID"),resID,QueryConstants.EQUAL);
            updateQuery.setCriteria(resCri);
            OSDUtil.getInstance().getPersistence().update(updateQuery);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception while updating resource status  : ", e);
            throw e;
        }

    }
    
    /**
     * Returns FIRST_NAME of the AaaUser row, not a login name; null when no user matches or the
     * read fails.
     */
    public String getUserNameforUserID (Long user_id) {
        String loginName = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), user_id, QueryConstants.EQUAL);
            DataObject dataObject = OSDUtil.getInstance().getPersistence().get("AaaUser", criteria);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getRow("AaaUser");
                loginName = (String) row.get("FIRST_NAME");
            }
        } catch (Exception ex) {

            osdLogger.log(Level.WARNING, "Exception occured in getting User name for the user id - " + ex);
        }
        return loginName;
    }

    // Returns 2 for a JSON array, 1 for a JSON object and 0 for invalid JSON.
    public int getJSONType(String jsonString) {
        // Array parsing is tried first and throws for an object, which then parses as 1. Example:
        // "[1,2]" gives 2, "{\"a\":1}" gives 1, "abc" gives 0.
        try {
            new JSONArray(jsonString);
            return 2;
        } catch (JSONException ex) {
            try {
                //Just to check the JSON string format.
                new JSONObject(jsonString);
                return 1;
            } catch (JSONException ex1) {
            }
        }
        return 0;
    }
    
    /**
     * Reads the whole Reader in 500-character chunks until read reports -1 and returns the
     * collected text; the reader is not closed here.
     */
    public StringBuilder getContent(Reader reader) throws Exception {
        
        StringBuilder strBuilder = new StringBuilder();
        try {
            int read = 0;
            char[] chBuf = new char[500];
            while ((read = reader.read(chBuf)) > -1)
                strBuilder.append(chBuf, 0, read);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getContent : ", e);
            throw e;
        }
        return strBuilder;
    }
    
    /**
     * Checks both WebSocket ports from the web server settings and encodes the result: -3 both
     * blocked, -2 only ws.port, -1 only wss.port, 0 neither. isWebSocketPortBlocked treats any
     * negative value as blocked.
     */
    public int getWebSocketFirewallSettings() throws Exception {
        try {
            Properties webSettingsProps = WebServerUtil.getWebServerSettings(false);
          
            // Integer.valueOf throws NumberFormatException when a port setting is absent or
            // non-numeric; the catch logs and rethrows it.
            int httpPort = Integer.valueOf(webSettingsProps.getProperty("ws.port"));
            boolean httpBlocked = isFirewallBlocked(httpPort);
            
            int httpsPort = Integer.valueOf(webSettingsProps.getProperty("wss.port"));
            boolean httpsBlocked = isFirewallBlocked(httpsPort);
            osdLogger.log(Level.INFO, "Http Port Blocked : {0} and Https port Blocked : {1}", new Object[]{httpBlocked, httpsBlocked});
            if (httpBlocked && httpsBlocked) {
                return -3;
            }
            if (httpBlocked && !httpsBlocked) {
                return -2;
            }
            if (!httpBlocked && httpsBlocked) {
                return -1;
            }
            if (httpBlocked || httpsBlocked) {
                return 1;
            }
            return 0;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getWebSocketFirewallSettings : ", e);
            throw e;
        }
    }
    
    /**
     * Delegates to the native firewall check on the DC server; only SyMException is logged before
     * being rethrown.
     */
    public boolean isFirewallBlocked(int portNo) throws Exception {        
        try {
            return WinAccessProvider.getInstance().isFirewallEnabledInDCServer(portNo);
        } catch (SyMException e) {
            osdLogger.log(Level.WARNING, "Exception in isFirewallBlocked : ", e);
            throw e;
        }
    }
    
    /**
     * With &&, wss.port is opened only if opening ws.port returned true, and true means both calls
     * returned true.
     */
    public boolean openWebSocketPort() throws Exception {
        try {
            Properties webSettingsProps = WebServerUtil.getWebServerSettings(false);
            int httpPort = Integer.valueOf(webSettingsProps.getProperty("ws.port"));
            int httpsPort = Integer.valueOf(webSettingsProps.getProperty("wss.port"));
            return openFirewallPort(httpPort) && openFirewallPort(httpsPort);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in openWebSocketPort : ", e);
            throw e;
        }
    }
    
    public boolean openFirewallPort(int portNo) throws Exception {        
        try {
            return WinAccessProvider.getInstance().openFirewallPort(portNo);
        } catch (SyMException e) {
            osdLogger.log(Level.WARNING, "Exception in openFirewallPort : ", e);
            throw e;
        }
    }
    
    /**
     * Case-insensitive match against parameter names. It consumes the enumeration, so the caller's
     * Enumeration ends up exhausted or positioned just after the match.
     */
    public boolean requestContains(Enumeration reqParameters,String toCheckString)
    {
        Enumeration paramters = reqParameters;
        while(paramters.hasMoreElements())
        {
            String parameter = paramters.nextElement().toString();
            if(parameter.equalsIgnoreCase(toCheckString))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Creates a fresh TFTPService on each call and starts it; the instance is not kept, so this
     * class holds no handle to it afterwards.
     */
    public void startTFTPServer() throws Exception
    {
        TFTPService tftpService = new TFTPService();
        tftpService.start();
    }
    
    /**
     * Always inserts a new OSDParams row without checking for the name, and whatever the insert
     * raises is logged at INFO; updateOSDParameter is the insert-or-update entry point.
     */
    public void setOSDParams(String paramName, String paramValue) {
        try {

            Row row = new Row("OSDParams");
            row.set("PARAM_NAME", paramName);
            row.set("PARAM_VALUE", paramValue);
            DataObject dataObject = new WritableDataObject();
            dataObject.addRow(row);
            OSDUtil.getInstance().getPersistence().add(dataObject);
            osdLogger.log(Level.INFO, "Param Set : " + paramName +" : " + paramValue);

        } catch (Exception e) {
            osdLogger.log(Level.INFO, "exception in setting osd parama value",e);
        }
    }
    
    /**
     * Upsert: inserts through setOSDParams when no row has the name, otherwise rewrites
     * PARAM_VALUE on the row getRow returns. Errors are logged, not rethrown.
     */
    public void updateOSDParameter(String paramName, String paramValue) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("OSDParams", "PARAM_NAME"),
                paramName, QueryConstants.EQUAL, false);
            DataObject osdParamDO = OSDUtil.getInstance().getPersistence().get("OSDParams", criteria);
            if (osdParamDO.isEmpty()) {
                setOSDParams(paramName, paramValue);
            } else {
                Row invParamRow = osdParamDO.getRow("OSDParams");
                invParamRow.set("PARAM_VALUE", paramValue);
                osdParamDO.updateRow(invParamRow);
                OSDUtil.getInstance().getPersistence().update(osdParamDO);
                osdLogger.log(Level.INFO, "Parameter updated : "+ paramName+ " : "+paramValue);
            }
        } catch (Exception ex) {
            osdLogger.log(Level.SEVERE,
                    "Exception while updating Parameter : " + paramName + " from DB.", ex);
        }
    }

    /**
     * Returns PARAM_VALUE as text, or null when the name is absent or the read fails, so callers
     * cannot tell the two apart.
     */
    public String getOSDParameter(String paramKey) {
        try {
            Column col = Column.getColumn("OSDParams", "PARAM_NAME");
            Criteria criteria = new Criteria(col,
                paramKey, QueryConstants.EQUAL, false);
            DataObject dataObject = OSDUtil.getInstance().getPersistence().get("OSDParams", criteria);
            if (dataObject.isEmpty()) {
                return null;
            } else {
                String paramValue = dataObject.getRow("OSDParams").get("PARAM_VALUE").toString();
                return paramValue;

            }
        } catch (Exception ex) {
            osdLogger.log(Level.SEVERE,
                    "Exception while retrieving Parameter : " + paramKey + " from DB.", ex);
        }
        return null;
    }

    /**
     * Deletes every OSDParams row matching the name; a name with no rows is not an error.
     */
    public void deleteOSDParameter(String paramKey) {
        try {
            Column col = Column.getColumn("OSDParams", "PARAM_NAME");
            Criteria crit = new Criteria(col,
                paramKey, QueryConstants.EQUAL, false);            
            OSDUtil.getInstance().getPersistence().delete(crit);
        } catch(NullPointerException ex){
            osdLogger.log(Level.SEVERE,
                "NullPointerException while retrieving Parameter : " + paramKey + " from DB.", ex);
        }
        catch (Exception ex) {
            osdLogger.log(Level.SEVERE,
                    "Exception while retrieving Parameter : " + paramKey + " from DB.", ex);
        }
    }
    
    /**
     * Returns every OSDErrorCode row for the code, possibly empty; the three remark helpers below
     * use only its first row.
     */
    public DataObject getErrorCodeDO(int errorCode) throws Exception {
        try {
            DataObject errorCodeDO = getPersistence().get("OSDErrorCode",
                    new Criteria(Column.getColumn("OSDErrorCode",
                    "ERROR_CODE"), errorCode, QueryConstants.EQUAL));
            return errorCodeDO;
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception in getErrorCodeDO : ", e);
            throw e;
        }
    }
    
    /**
     * Returns the code's description followed, unless KB_URL is "--", by an HTML link labelled
     * with the localized read-KB text; an unknown code returns "". The result contains HTML
     * markup.
     */
    public String getRemarksAndReadKBForErrorCode(int errorCode) throws Exception {
        try {
            DataObject errorDO = getErrorCodeDO(errorCode);
            String remarksKB = "";
            if(!errorDO.isEmpty())
            {
                Row errorCodeRow = errorDO.getFirstRow("OSDErrorCode");
                remarksKB += (String) errorCodeRow.get("DESCRIPTION");
                String kbURL = (String) errorCodeRow.get("KB_URL");
                if(!kbURL.equals("--"))
                {
                    String i18n = I18N.getMsg("osd.common.READ_KB");
                    remarksKB += "&nbsp;<a href=\"" + kbURL + "\" style=\"color: rgb(0, 0, 204);\" target=\"_blank\" >" + i18n + "</a>";
                }
            }
            return remarksKB;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getRemarksAndReadKBForErrorCode : ", e);
            throw e;
        }
    }
    
    /**
     * Like getRemarksAndReadKBForErrorCode without the description, and with the product tracking
     * code appended to the KB URL; "" when the code is unknown or has no link.
     */
    public String getReadKBForErrorCode(int errorCode) throws Exception {
        try {
            DataObject errorDO = getErrorCodeDO(errorCode);
            String kbStr = "";
            if(!errorDO.isEmpty())
            {
                Row errorCodeRow = errorDO.getFirstRow("OSDErrorCode");
                String kbURL = (String) errorCodeRow.get("KB_URL");
                if(!kbURL.equals("--"))
                {
                    kbURL = kbURL + ProductUrlLoader.getInstance().getValue("trackingcode");
                    String i18n = I18N.getMsg("osd.common.READ_KB");
                    kbStr = "&nbsp;<a href=\"" + kbURL + "\" target=\"_blank\" >" + i18n + "</a>";
                }
            }
            return kbStr;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getReadKBForErrorCode : ", e);
            throw e;
        }
    }
    
    /**
     * Returns DESCRIPTION of the first matching OSDErrorCode row, or "" when none exists.
     */
    public String getRemarksForErrorCode(int errorCode) throws Exception {
        try {
            DataObject errorDO = getErrorCodeDO(errorCode);
            String remarks = "";
            if(!errorDO.isEmpty())
            {
                Row errorCodeRow = errorDO.getFirstRow("OSDErrorCode");
                remarks = (String) errorCodeRow.get("DESCRIPTION");
            }
            return remarks;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getRemarksForErrorCode : ", e);
            throw e;
        }
    }
    
    /**
     * Tries to bind a TCP server socket and then a UDP socket on the port; true comes back only
     * when both binds succeed, false when either throws IOException. The finally block closes both
     * sockets, so the port is released again before returning.
     */
    public boolean isPortInUse(int portNo) throws Exception {
        ServerSocket serverSocket = null;
        DatagramSocket datagramSocket = null;
        try {
            serverSocket = new ServerSocket(portNo);
            serverSocket.setReuseAddress(true);
            datagramSocket = new DatagramSocket(portNo);
            datagramSocket.setReuseAddress(true);
            return true;
        } catch (IOException e) {
            osdLogger.log(Level.INFO, "IO Exception in port in use check");
        }finally {
            if (datagramSocket != null) {
                datagramSocket.close();
            }
            if (serverSocket != null) {
                serverSocket.close();
            }
        }
        return false;
    }

    /**
     * Its effects are a log entry, a stack trace of the calling thread on stderr and a console
     * message.
     */
    public void triggerServiceRestart() { 
            osdLogger.log(Level.INFO, "Re-starting service OSDService");
            Thread.currentThread();
            Thread.dumpStack();      
            ConsoleOut.println("Restart the SERVER Completely");
    }
    
    /**
     * The option is appended directly after the script name, so it must begin with a space, e.g. "
     * start" gives "cmd /c osd-tftp.bat start"; true only for exit code 0.
     */
    public Boolean tftpBatCmd(String option){
        String runCmd = "cmd /c osd-tftp.bat";
        runCmd = runCmd.concat(option);
        Process process = executeRuntimeCmd(runCmd);
        if(process.exitValue() != 0)
            return false;
        else
            return true;
    }
    
    /**
     * Runs the command line and blocks until the process ends, returning the finished Process;
     * null on IOException or interruption.
     */
    public Process executeRuntimeCmd(String cmd) {
        try {
            Process process = Runtime.getRuntime().exec(cmd);
            process.waitFor();
            return process;
        } catch (IOException e) {
            osdLogger.log(Level.INFO,"Exception in running command :{0}",cmd);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs sc query for the quoted service name and scans its output after the process has ended;
     * true as soon as a line starting with STATE contains both "4" and "RUNNING". A failed launch
     * or no such line returns false.
     */
    public boolean checkWindowsServiceState(String windowsServiceName)
    {
        try {
            Process process = OSDUtil.getInstance().executeRuntimeCmd("sc query \""+windowsServiceName+"\"");
            if (process != null) {
                BufferedReader commandInput = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String cmdDisplay = null;
                
                while ((cmdDisplay = commandInput.readLine()) != null) {
                    if(cmdDisplay.trim().startsWith("STATE") && cmdDisplay.contains("4") && cmdDisplay.contains("RUNNING"))
                    {
                        osdLogger.log(Level.INFO,"Service already running: {0}",windowsServiceName);
                        return true;
                    }
                }
            }
        } catch (IOException e) {
            osdLogger.log(Level.INFO,"Exception in checking windows Service State :", e);
        }
        
        return false;
    }
     
    /**
     * Returns whatever the framework cache holds under the name, null when there is no entry.
     */
    public Object getDetailsFromCache(String cacheName)
    {
        Object cacheObject = ApiFactoryProvider.getCacheAccessAPI().getCache(cacheName);
        if(cacheObject != null)
        {
            return cacheObject;
        }
        return null;
    }
    
    public void addToCache(String cacheName,Object cacheValue)
    {
        ApiFactoryProvider.getCacheAccessAPI().putCache(cacheName, cacheValue);
    }
    
    public void dropCacheValue(String cacheName)
    {
        ApiFactoryProvider.getCacheAccessAPI().removeCache(cacheName);
    }

    /**
     * Picks hideMessage or unhideMessage of MessageProvider by the flag, calling it without a
     * customer id.
     */
    public void updateMessageDisplayStatus(String actionName,boolean hideMessage)
    {
        if(hideMessage)
        {
            MessageProvider.getInstance().hideMessage(actionName);
        }
        else
        {
            MessageProvider.getInstance().unhideMessage(actionName);
        }
    }
    
    /**
     * A new SimpleDateFormat is made per call, so no formatter is shared between threads; an
     * invalid pattern throws IllegalArgumentException to the caller.
     */
    public String getServerCurrentTime(String pattern)
    {
        Format formatter = new SimpleDateFormat(pattern);
        return formatter.format(new Date());
    }
    
    public DataObject getMACAddrToIPAddr(Criteria criteria) throws Exception {
        try {
            DataObject macAddressToIPAddrDO = OSDUtil.getInstance().getPersistence().get("MACAddressToIPAddress", criteria);
            return macAddressToIPAddrDO;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception while getting MACADDRESSTOIPADDRESS DO  : ", ex);
            throw (ex);
        }
    }
    
    public DataObject getDeployedMacAddressDO(Criteria criteria) throws Exception {
        try {
            DataObject osdDeployedMacAddrDO = OSDUtil.getInstance().getPersistence().get("DeployedMACAddresses", criteria);
            return osdDeployedMacAddrDO;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception while getting DEPLOYEDMACADDRESSES DO  : ", ex);
            throw (ex);

        }
    }
    
    /**
     * Matches the MAC and requires LIVE_STATUS equal to TARGET_DEPLOYED_STATUS, so only rows in
     * that status are returned.
     */
    public DataObject checkMACAddressDeployed(String macAddress) throws Exception {
        try {
            Criteria macAddrCrit = new Criteria(Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS"), macAddress, QueryConstants.EQUAL, false);
            macAddrCrit = macAddrCrit.and(Column.getColumn("DeployedMACAddresses", "LIVE_STATUS"), OSDConstants.TARGET_DEPLOYED_STATUS, QueryConstants.EQUAL);
            return getDeployedMacAddressDO(macAddrCrit);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception while getting DEPLOYEDMACADDRESSES DO  : ", ex);
            throw (ex);

        }
    }
    
    /**
     * Same deployed-status check, keyed by MAC_ADDRESS_ID instead of the address.
     */
    public DataObject checkMACAddressDeployed(Long macAddressId) throws Exception {
        try {
            Criteria macAddrCrit = new Criteria(Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS_ID"), macAddressId, QueryConstants.EQUAL);
            macAddrCrit = macAddrCrit.and(Column.getColumn("DeployedMACAddresses", "LIVE_STATUS"), OSDConstants.TARGET_DEPLOYED_STATUS, QueryConstants.EQUAL);
            return getDeployedMacAddressDO(macAddrCrit);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception while getting DEPLOYEDMACADDRESSES DO  : ", ex);
            throw (ex);

        }
    }
    
    /**
     * Matches the MAC with LIVE_STATUS equal to either TARGET_NOT_DEPLOYED_STATUS or
     * TARGET_DEPLOYED_STATUS; the OR pair is built first and then ANDed with the MAC filter.
     */
    public DataObject checkLicenseMacAddresses(String macAddress) throws Exception {
        try {
            Criteria macAddrCrit = new Criteria(Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS"), macAddress, QueryConstants.EQUAL, false);
            Criteria statusCrit = new Criteria(Column.getColumn("DeployedMACAddresses", "LIVE_STATUS"), OSDConstants.TARGET_NOT_DEPLOYED_STATUS, QueryConstants.EQUAL);
            statusCrit = statusCrit.or(Column.getColumn("DeployedMACAddresses", "LIVE_STATUS"), OSDConstants.TARGET_DEPLOYED_STATUS, QueryConstants.EQUAL);
            macAddrCrit = macAddrCrit.and(statusCrit);
            return getDeployedMacAddressDO(macAddrCrit);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception while getting DEPLOYEDMACADDRESSES DO  : ", ex);
            throw (ex);

        }
    }
    
    /**
     * Returns the MAC of the first row with the id; any failure in the lookup or the toString is
     * logged and gives null.
     */
    public String getMACAddressFromId(Long macAddressId)
    {
        try { 
            return getDeployedMacAddressDO(new Criteria(Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS_ID"), macAddressId, QueryConstants.EQUAL))
                                    .getFirstValue("DeployedMACAddresses", "MAC_ADDRESS").toString();
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception getMACAddreFromId : ", ex);
        }
        return null;
    }
    
    /**
     * Returns the first MAC_ADDRESS_ID for the address regardless of LIVE_STATUS; null on any
     * failure.
     */
    public Long getMACAddressID(String macAddress)
    {
        try {
            return Long.parseLong(getDeployedMacAddressDO(new Criteria(Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS"), macAddress, QueryConstants.EQUAL, false))
                                    .getFirstValue("DeployedMACAddresses", "MAC_ADDRESS_ID").toString());
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception getMACAddressID : ", ex);
        }
        return null;
    }
    /**
     * Delegates unchanged to osdLicenseCheck.
     */
    public void licenseCheck(HttpServletRequest request,Long customerID) throws Exception{
        osdLicenseCheck(request,customerID);
        
    }
   
    /**
     * Shows OSD_SERVER_LICENSE_REACHED for the customer when the server or desktop license limit
     * is reached or exceeded, hides it otherwise, then stores the message properties in the
     * request as osdServerLicenseReached.
     */
    public void osdLicenseCheck(HttpServletRequest request,Long customerID) throws Exception {
        try {
            MessageProvider msgPro = MessageProvider.getInstance();
            // A new license checker is made by reflection for each test, and || skips the desktop
            // test when the server limit is already reached.
            if (((OSDLicenseImpl) OSDLicenseImpl.class.newInstance()).isLicenseLimitReachedOrExceeded(OSDConstants.SERVER_OS_STATUS) || ((OSDLicenseImpl) OSDLicenseImpl.class.newInstance()).isLicenseLimitReachedOrExceeded(OSDConstants.DESKTOP_OS_STATUS) ) {
                msgPro.unhideMessage("OSD_SERVER_LICENSE_REACHED",customerID);
            } else {
                msgPro.hideMessage("OSD_SERVER_LICENSE_REACHED",customerID);
            }
            Properties msgProperty = msgPro.getPropertiesList("OSD_SERVER_LICENSE_REACHED",null,customerID,request);
            request.setAttribute("osdServerLicenseReached", msgProperty);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in serverLicenseCheck : ", e);
            throw e;
        }
    }
    
    /**
     * Appends one JSON object per ShareRepository row in the ID list to the caller's array,
     * holding the share path, the credential user name, the user and domain split out by
     * OSDShareRepository and the decrypted password. A failure on any row stops the loop and is
     * logged and rethrown, leaving earlier rows already appended.
     */
    public void getDriverRepositoryDetails(String[] driverRepositoryIDs, JSONArray driverRepositoryDetailsJSON)
            throws Exception {
        try {
            SelectQuery driverRepositoryQuery = new SelectQueryImpl(Table.getTable("ShareRepository"));
            driverRepositoryQuery.addSelectColumn(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"));
            driverRepositoryQuery.addSelectColumn(Column.getColumn("ShareRepository", "SHARE_CREDENTIAL_ID"));
            driverRepositoryQuery.addSelectColumn(Column.getColumn("ShareRepository", "STORAGE_LOCATION"));

            driverRepositoryQuery.setCriteria(new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"),
                    driverRepositoryIDs, QueryConstants.IN));
            DataObject shareRepositoryDO = OSDUtil.getInstance().getPersistence().get(driverRepositoryQuery);
            Iterator<Row> shareRepositoryRows = shareRepositoryDO.getRows("ShareRepository");
            while (shareRepositoryRows.hasNext()) {
                Row shareRow = shareRepositoryRows.next();
                ArrayList<String> credentialDetails = new ArrayList<>(Arrays.asList(OSDUtil.getInstance()
                        .getCredentialDetails(Long.valueOf(shareRow.get("SHARE_CREDENTIAL_ID").toString()))));
                Hashtable<String, String> userDomainNameHash = OSDShareRepository.getInstance().getShareUserAndDomainName(Long.valueOf(shareRow.get("SHARE_CREDENTIAL_ID").toString()), shareRow.get("STORAGE_LOCATION").toString(), credentialDetails.get(0), true);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("UserName", userDomainNameHash.get("COMPUTER_NAME"));
                jsonObject.put("DOMAIN_NAME", userDomainNameHash.get("DOMAIN_NAME"));
                jsonObject.put("STORAGE_LOCATION", shareRow.get("STORAGE_LOCATION"));
                jsonObject.put("NAME", credentialDetails.get(0));
                // Slot 1 of the credential details is the stored password and slot 2 its
                // encryption type, which the crypto API needs to decrypt it.
                jsonObject.put("Password", ApiFactoryProvider.getCryptoAPI().decrypt(credentialDetails.get(1), Integer.valueOf(Integer.parseInt(credentialDetails.get(2)))));
                driverRepositoryDetailsJSON.put(jsonObject);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in gerDriverRepositoryDetails : ", e);
            throw e;
        }
    }
    
    /**
     * Reads the cached flag: null means nothing has set it and nothing happens; false, set by
     * getServerInfoServerObject when no install time was known, triggers a rebuild of
     * OSDConfig.json from OSDServerInfo. Setting true afterwards overrides any false written
     * during that rebuild.
     */
    public void updateServerInstallTime() throws Exception {
        Boolean isServerInstallTimeUptodate = getServerInstallTimeBool();
        if (isServerInstallTimeUptodate != null){
            if(isServerInstallTimeUptodate == false) {
                osdLogger.log(Level.INFO, "Updating Server Installation Time...");
                addOrUpdateServerInfoJSON((DataObject) OSDUtil.getInstance().getPersistence().get("OSDServerInfo", (Row) null));
                updateServerTimeBool(true);
            }
        }
    }

    /**
     * Same cache key as updateServerTimeBool; the cast assumes only Boolean values are stored
     * there.
     */
    public Boolean getServerInstallTimeBool() throws Exception{
        return (Boolean) ApiFactoryProvider.getCacheAccessAPI().getCache("OSD_SERVER_INSTALL_TIME_CACHE");
    }

    public void updateServerTimeBool(Boolean isServerTimeUpToDate) throws Exception {
        ApiFactoryProvider.getCacheAccessAPI().putCache("OSD_SERVER_INSTALL_TIME_CACHE", isServerTimeUpToDate);
    }
    
    /**
     * Same today, yesterday and event-time formatting as getTimeForTransformer, but "" is returned
     * on failure instead of "--".
     */
    public String getDateString(Long milliseconds) throws Exception {
        String timeStr = "";
        try {
            Long todayStart = (Long) Utils.getStartAndEndDates("today").get("startDate");
            Long yesterdayStart = (Long) Utils.getStartAndEndDates("yesterday").get("startDate");
            if (milliseconds > todayStart) {
                timeStr = I18N.getMsg("osd.common.TODAY") + ", " + Utils.getTime(milliseconds, "hh:mm a");

            } else if (milliseconds > yesterdayStart) {
                timeStr = I18N.getMsg("osd.common.YESTERDAY") + ", " + Utils.getTime(milliseconds, "hh:mm a");
            } else {
                timeStr = Utils.getEventTime(milliseconds);
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in parsing Date ", ex);
        }
        return timeStr;
    }
    
    /**
     * Shows OSD_MEDIA_CREATION only when no PEMediaDetails row has MEDIA_STATUS 2, 5, 9 or -2 and
     * hides it otherwise; failures are logged but not rethrown, unlike the sibling message
     * methods.
     */
    public void mediaCreatedCheck(HttpServletRequest request,Long customerID) throws Exception{
        try {
            MessageProvider msgProperties = MessageProvider.getInstance();
            DataObject mediaCreation = OSDPEMediaUtil.getInstance().getMediaCreationDO(new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), new Integer[]{2, 5, 9, -2}, QueryConstants.IN));
            if (mediaCreation.isEmpty()) {
                msgProperties.unhideMessage("OSD_MEDIA_CREATION",customerID);
            } else {
                msgProperties.hideMessage("OSD_MEDIA_CREATION",customerID);
            }
            Properties msgProperty = msgProperties.getPropertiesList("OSD_MEDIA_CREATION",null, customerID, request);
            request.setAttribute("noMediaCreatedMsg", msgProperty);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in mediaCreation MsgBox : ", e);
        }
    }
    
    /**
     * CREATE_IMAGE is shown when there is no image row at all; the properties come from
     * OSD_IMG_LIB_MSG, a different key from the one toggled.
     */
    public void enableDisableNoImageCreatedMsg(HttpServletRequest request,Long customerID) throws Exception {
        try {
            MessageProvider msgPro = MessageProvider.getInstance();
            
            if (OSDImagingUtil.getInstance().getImageDO((Criteria) null).isEmpty()) {
                msgPro.unhideMessage("CREATE_IMAGE",customerID);
            } else {
                msgPro.hideMessage("CREATE_IMAGE",customerID);
            }
            Properties msgProperty = msgPro.getPropertiesList("OSD_IMG_LIB_MSG", null, customerID, request);
            request.setAttribute("noImageMessageProperties", msgProperty);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in enableDisableNoImageCreatedMsg : ", e);
            throw e;
        }
    }
    
    /**
     * CREATE_TEMPLATE shows only when at least one image has IMAGE_STATUS 1 and there are no
     * deployment templates.
     */
    public void enableDisableNoTemplateCreatedMsg(HttpServletRequest request,Long customerID) throws Exception {
        try {
            MessageProvider msgPro = MessageProvider.getInstance();
            
            if (!OSDImagingUtil.getInstance().getImageDO((new Criteria(Column.getColumn("ImageDetails","IMAGE_STATUS"), 1, QueryConstants.EQUAL))).isEmpty() &&
                    OSDDeploymentUtil.getInstance().getAllDeploymentTemplates().isEmpty()) {
                msgPro.unhideMessage("CREATE_TEMPLATE",  customerID);
            } else {
                msgPro.hideMessage("CREATE_TEMPLATE",  customerID);
            }
            Properties msgProperty = msgPro.getPropertiesList("OSD_CREATE_TEMPLATE_MSG", null, customerID, request);
            request.setAttribute("noTemplateMessageProperties", msgProperty);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in enableDisableNoTemplateCreatedMsg : ", e);
            throw e;
        }
    }
    
    /**
     * SUCCESSFUL_IMAGE shows when images exist but none has IMAGE_STATUS 1; the second query runs
     * only when the first finds rows.
     */
    public void enableDisableNoSuccessfulImageMsg(HttpServletRequest request,Long customerID) throws Exception {
        try {
            MessageProvider msgPro = MessageProvider.getInstance();            
            if (!OSDImagingUtil.getInstance().getImageDO((Criteria) null).isEmpty() &&
                    OSDImagingUtil.getInstance().getImageDO(new Criteria(Column.getColumn("ImageDetails","IMAGE_STATUS"), 1, QueryConstants.EQUAL)).isEmpty()) {
                msgPro.unhideMessage("SUCCESSFUL_IMAGE",  customerID);
            } else {
                msgPro.hideMessage("SUCCESSFUL_IMAGE",  customerID);
            }
            Properties msgProperty = msgPro.getPropertiesList("OSD_SUCC_IMG_MSG", null, customerID, request);
            request.setAttribute("noSuccessfulImageMessageProperties", msgProperty);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in enableDisableNoSuccessfulImageMsg : ", e);
            throw e;
        }
    }
    
    /**
     * Going by the code, isPeMediaCreated is true when no media has MEDIA_STATUS 9, 2 or 5, and
     * isDeploymentTemplateCreated is true when the template table is empty. CREATE_MEDIA therefore
     * shows when templates exist and no media is in those statuses.
     */
    public void enableDisableCreateMediaMsg(HttpServletRequest request, Long customerID) throws Exception {
        try {
            MessageProvider msgPro = MessageProvider.getInstance();            
            Persistence osdPersistence = OSDUtil.getInstance().getPersistence();
            boolean isPeMediaCreated = osdPersistence.get("PEMediaDetails", new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), new int[]{9, 2, 5}, QueryConstants.IN)).isEmpty();
            boolean isDeploymentTemplateCreated = osdPersistence.get("DeploymentTemplate", (Criteria) null).isEmpty();                       

            if (!isDeploymentTemplateCreated && isPeMediaCreated) {
                msgPro.unhideMessage("CREATE_MEDIA",  customerID);
            } else {
                msgPro.hideMessage("CREATE_MEDIA",  customerID);
            }
            Properties msgProperty = msgPro.getPropertiesList("OSD_CREATE_MEDIA_MSG", null, customerID, request);
            request.setAttribute("createMediaMessageProperties", msgProperty);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in enableDisablecreateMediaMsg : ", e);
            throw e;
        }
    }
    
    /**
     * The two flags read as in enableDisableCreateMediaMsg, and isDeploymentTaskCreated is true
     * when no task has COMMITTED 0. CREATE_TASK shows when templates exist, some media is in
     * status 9, 2 or 5, and no task has COMMITTED 0.
     */
    public void enableDisableCreateTaskMsg(HttpServletRequest request,Long customerID) throws Exception {
        try {
            MessageProvider msgPro = MessageProvider.getInstance();
            Persistence osdPersistence = OSDUtil.getInstance().getPersistence();

            boolean isPeMediaCreated = osdPersistence.get("PEMediaDetails", new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), new int[]{9, 2, 5}, QueryConstants.IN)).isEmpty();
            boolean isDeploymentTemplateCreated = osdPersistence.get("DeploymentTemplate", (Criteria) null).isEmpty();
            boolean isDeploymentTaskCreated = osdPersistence.get("OSDDeploymentTaskInfo", new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), 0, QueryConstants.EQUAL)).isEmpty();

            if (!isDeploymentTemplateCreated && !isPeMediaCreated && isDeploymentTaskCreated) {
                msgPro.unhideMessage("CREATE_TASK",  customerID);
            } else {
                msgPro.hideMessage("CREATE_TASK",  customerID);
            }
            Properties msgProperty = msgPro.getPropertiesList("OSD_CREATE_TASK_MSG", null, customerID, request);
            request.setAttribute("createTaskMessageProperties", msgProperty);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in enableDisableCreateTaskMsg : ", e);
            throw e;
        }
    }
    
    /**
     * When trial is allowed the message is shown and the request also gets whether a mail server
     * is configured and the primary license contact.
     */
    public void trialLicenseMsg(HttpServletRequest request,Long customerID) throws Exception {
        try {
            MessageProvider msgPro = MessageProvider.getInstance();
            if (OSDLicenseUtil.getInstance().getTrialEligibility()){ 
                msgPro.unhideMessage("OSD_LICENSE_TRIAL",  customerID);
                request.setAttribute("MAIL_SERVER_CONFIGURED", ApiFactoryProvider.getMailSettingAPI().isMailServerConfigured());
                request.setAttribute("primaryContact",LicenseProvider.getInstance().getPrimaryContact());
            } else {
                msgPro.hideMessage("OSD_LICENSE_TRIAL",  customerID);
            }
            Properties msgProperty = msgPro.getPropertiesList("OSD_LICENSE_TRIAL", null, customerID, request);
            request.setAttribute("OSDTrialLicenseMessage", msgProperty);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in trialLicenseMsg : ", e);
            throw e;
        }
    }
    
    /**
     * ADD_REPOSITORY shows only when the share repository table has no rows.
     */
    public void enableDisableAddRepositoryMsg(HttpServletRequest request,Long customerID) throws Exception {
        try {
            MessageProvider msgPro = MessageProvider.getInstance();            
            if (OSDShareRepository.getInstance().getShareRepositoryDO((Criteria) null).isEmpty()) {
                msgPro.unhideMessage("ADD_REPOSITORY",  customerID);
            } else {
                msgPro.hideMessage("ADD_REPOSITORY",  customerID);
            }
            Properties msgProperty = msgPro.getPropertiesList("OSD_ADD_REPO_MSG", null, customerID, request);
            request.setAttribute("addRepositoryMessageProperties", msgProperty);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in enableDisableAddRepositoryMsg : ", e);
            throw e;
        }
    }
    
    /**
     * A running PXE service hides the message first. Otherwise isTftpPortInUse(69) reports whether
     * TCP and UDP port 69 could both be bound, and the message is shown when that binding failed.
     */
    public void enableDisableTFTPUSEMsg(HttpServletRequest request,Long customerID) throws Exception {
        try {
            MessageProvider msgPro = MessageProvider.getInstance();
            
            if (OSDUtil.getInstance().checkWindowsServiceState("ManageEngine OS Deployer PXE Server")) {
                msgPro.hideMessage("TFTP_PORT_IN_USE",  customerID);
            } else if(!isTftpPortInUse(69)) {
                msgPro.unhideMessage("TFTP_PORT_IN_USE",  customerID);
            } else {
                msgPro.hideMessage("TFTP_PORT_IN_USE",  customerID);
            }
            Properties msgProperty = msgPro.getPropertiesList("TFTP_PORT_IN_USE_MSG", null, customerID, request);
            request.setAttribute("tftpPortInUseMessage", msgProperty);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in enableDisableTFTPUSEMsg : ", e);
            throw e;
        }
    }
    
    /**
     * Shows TFTP_PORT_BLOCKED when the native firewall check reports port 69 blocked.
     */
    public void enableDisableTFTPBlockedMsg(HttpServletRequest request,Long customerID) throws Exception {
        try {
            MessageProvider msgPro = MessageProvider.getInstance();
            
            if (isTftpPortBlocked(69)) {
                msgPro.unhideMessage("TFTP_PORT_BLOCKED",  customerID);
            } else {
                msgPro.hideMessage("TFTP_PORT_BLOCKED",  customerID);
            }
            Properties msgProperty = msgPro.getPropertiesList("TFTP_PORT_BLOCKED_MSG", null, customerID, request);
            request.setAttribute("tftpPortBlockMessage", msgProperty);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in enableDisableTFTPBlockedMsg : ", e);
            throw e;
        }
    }
    
    /**
     * Wraps isFirewallBlocked to log the result; exceptions are logged and rethrown.
     */
    private boolean isTftpPortBlocked(int portNo) throws Exception {
        try {
            boolean blockStatus = OSDUtil.getInstance().isFirewallBlocked(portNo);
            osdLogger.log(Level.INFO, "TFTP Firewall Status : {0}", new Object[]{blockStatus});
            return blockStatus;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in checkPortBlock : ", e);
            throw e;
        }        
    }
    
    /**
     * Wraps isPortInUse to log the result, which is true when both sockets could be bound.
     */
    private boolean isTftpPortInUse(int portNo) throws Exception {
        try {
            boolean useStatus = OSDUtil.getInstance().isPortInUse(portNo);
            osdLogger.log(Level.INFO, "TFTP Use Status Status : {0}", new Object[]{useStatus});
            return useStatus;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in checkPortBlock : ", e);
            throw e;
        }
    }
    
    /**
     * PORT_BLOCKED shows when either WebSocket port is blocked, that is when
     * getWebSocketFirewallSettings returns a negative code.
     */
    public void enableDisableWebSocketPortBlockedMsg(HttpServletRequest request,Long customerID) throws Exception {
        try {
            MessageProvider msgPro = MessageProvider.getInstance();
            if (isWebSocketPortBlocked()) {
                msgPro.unhideMessage("PORT_BLOCKED",  customerID);
            } else {
                msgPro.hideMessage("PORT_BLOCKED",  customerID);
            }
            Properties msgProperty = msgPro.getPropertiesList("PORT_BLOCKED_MSG", null, customerID, request);
            request.setAttribute("portBlockMessageProperties", msgProperty);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in enableDisableWebSocketPortBlockedMsg : ", e);
            throw e;
        }
    }
    
    private boolean isWebSocketPortBlocked() throws Exception {        
        try {
            int firewallStatus = OSDUtil.getInstance().getWebSocketFirewallSettings();
            osdLogger.log(Level.INFO, "Firewall Status : {0}", new Object[]{firewallStatus});
            return (firewallStatus < 0);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in checkPortBlock : ", e);
            throw e;
        }
    }

    /**
     * Builds the status icon markup for a share: the ON or OFF image and tooltip follow
     * isShareAvailable. Only when the share's BRANCH_OFFICE_ID is 1 does the span get an onclick
     * that calls validateShareIcon with the id, the escaped path and the credential id. Any
     * exception is logged and "" returned.
     */
    public String getShareAvailableHTMLString(boolean isShareAvailable, Long shareID, String sharePath, Long credentialID) {
        String shareAvailableStr = "";
        try {
            Criteria shareRepositoryCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), shareID, QueryConstants.EQUAL);
            long remoteOfficeId = (Long) OSDShareRepository.getInstance().getShareRepositoryDO(shareRepositoryCriteria).getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID");
            if (remoteOfficeId == 1L) {
                if (isShareAvailable) {
                    // sharePath goes through escapeForScriptAttribute because it lands inside a
                    // single-quoted JavaScript string within a double-quoted HTML attribute; the
                    // numeric ids are concatenated as they are.
                    shareAvailableStr = "&nbsp;&nbsp;&nbsp;&nbsp;<span class=\"cursorPointer\" onmouseover=\"javascript:showCustomMessage('" + I18N.getMsg("osd.repository.share.SHARE_AVAILABLE") + "', this, 'shareNotAvailable')\" onmouseout=\"hideCustomMessage()\" onclick=\"validateShareIcon(" 
                        + shareID + ",'"
                        + escapeForScriptAttribute(sharePath) + "',"
                        + credentialID
                        + ", false, true, 'ShareRepository')\"><img id=\"shareIcon_" 
                        + shareID
                        + "\" src=\"/images/osdeployer/share1_ON.png\" height=\"13\" width=\"13\" border=\"0\" style=\"display: inline;\" class='shareAvailable'/></span>&nbsp;&nbsp;&nbsp;&nbsp;";
                } else {
                    shareAvailableStr = "&nbsp;&nbsp;&nbsp;&nbsp;<span class=\"cursorPointer\" onmouseover=\"javascript:showCustomMessage('" + I18N.getMsg("osd.repository.share.SHARE_NOT_AVAILABLE") + "', this, 'shareNotAvailable')\" onmouseout=\"hideCustomMessage()\" onclick=\"validateShareIcon(" 
                        + shareID + ",'"
                        + escapeForScriptAttribute(sharePath) + "',"
                        + credentialID
                        + ", false, true, 'ShareRepository')\"><img id=\"shareIcon_" 
                        + shareID
                        + "\" src=\"/images/osdeployer/share1_OFF.png\" height=\"13\" width=\"13\" border=\"0\" style=\"display: inline;\" class='shareAvailable' /></span>&nbsp;&nbsp;&nbsp;&nbsp;";
                }
            } else {
                if (isShareAvailable) {
                    shareAvailableStr = "&nbsp;&nbsp;&nbsp;&nbsp;<span class=\"cursorPointer\" onmouseover=\"javascript:showCustomMessage('" + I18N.getMsg("osd.repository.share.SHARE_AVAILABLE") + "', this, 'shareNotAvailable')\" onmouseout=\"hideCustomMessage()\" >"
                        + "<img id=\"shareIcon_" 
                        + shareID
                        + "\" src=\"/images/osdeployer/share1_ON.png\" height=\"13\" width=\"13\" border=\"0\" style=\"display: inline;\" class='shareAvailable'/></span>&nbsp;&nbsp;&nbsp;&nbsp;";
                } else {
                    shareAvailableStr = "&nbsp;&nbsp;&nbsp;&nbsp;<span class=\"cursorPointer\" onmouseover=\"javascript:showCustomMessage('" + I18N.getMsg("osd.repository.share.SHARE_NOT_AVAILABLE") + "', this, 'shareNotAvailable')\" onmouseout=\"hideCustomMessage()\" >"
                        + "<img id=\"shareIcon_" 
                        + shareID
                        + "\" src=\"/images/osdeployer/share1_OFF.png\" height=\"13\" width=\"13\" border=\"0\" style=\"display: inline;\" class='shareAvailable' /></span>&nbsp;&nbsp;&nbsp;&nbsp;";
                }
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in constructing getShareAvailableHTMLString : ", ex);
        }
        return shareAvailableStr;
    }
    
    /**
     * Escapes for a JavaScript string literal placed inside an HTML attribute: a backslash
     * doubles, quotes and the characters < > & become \xNN hex escapes, CR and LF become \r and
     * \n, and other characters pass through. Example: C:\it's becomes C:\\it\x27s. null returns
     * null.
     */
    public String escapeForScriptAttribute(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder(value.length());
        for (char ch : value.toCharArray()) {
            switch (ch) {
                case '\\': escaped.append("\\\\"); break;
                case '\'': escaped.append("\\x27"); break;
                case '"': escaped.append("\\x22"); break;
                case '<': escaped.append("\\x3C"); break;
                case '>': escaped.append("\\x3E"); break;
                case '&': escaped.append("\\x26"); break;
                case '\n': escaped.append("\\n"); break;
                case '\r': escaped.append("\\r"); break;
                default: escaped.append(ch);
            }
        }
        return escaped.toString();
    }

    /**
     * Picks the largest 1024-based unit the value reaches and prints two decimals after float
     * division; negative values give "--" and values under 1024 give the raw count with the bytes
     * label. hideInSec true selects the per-second labels. Example: 1536 gives 1.50 with the KB
     * label, 5368709120 gives 5.00 with GB; String.format uses the default locale's decimal
     * separator.
     */
    public String getSizeString(Long bytes,boolean hideInSec)
    {
        String value = "" ;
        try {
            long kbsize = 1024;
            long mbsize = kbsize*kbsize;
            long gbsize = kbsize*mbsize;
            long tbsize = kbsize*gbsize;

            if(bytes <= -1)
            {
                value = "--";
            }
                else if(bytes >= kbsize)
                {   
                        if (bytes >= tbsize)
                        {
                            value = String.format("%.2f", (float)((float)bytes/tbsize))+" "+(hideInSec?I18N.getMsg("osd.common.TB_PER_SEC"):I18N.getMsg("osd.common.TB"));
                        }
                        else if(bytes >= gbsize && bytes < tbsize)
                        {
                            value = String.format("%.2f", (float)((float)bytes/gbsize))+" "+(hideInSec?I18N.getMsg("osd.common.GB_PER_SEC"):I18N.getMsg("osd.common.GB"));
                        }
                        else if(bytes >= mbsize && bytes < gbsize)
                        {
                            value = String.format("%.2f", (float)((float)bytes/mbsize))+" "+(hideInSec?I18N.getMsg("osd.common.MB_PER_SEC"):I18N.getMsg("osd.common.MB"));
                        }
                        else if(bytes >= kbsize && bytes < mbsize)
                        {
                            value = String.format("%.2f", (float)((float)bytes/kbsize))+" "+(hideInSec?I18N.getMsg("osd.common.KB_PER_SEC"):I18N.getMsg("osd.common.KB"));
                        }
                }
                else
                {
                    value = bytes+" "+I18N.getMsg("osd.common.BYTES");
                }
            
        } catch(Exception ex) {
            osdLogger.log(Level.WARNING, "Exception");
        }
        return value;
    }
    
    /**
     * Returns the server.home system property, or null when it is not set.
     */
    public String getServerInstallationPath() {
        String serverInstallationPath = System.getProperty("server.home");
        return serverInstallationPath;
    }  
    
    /**
     * Shows the image-to-template message for the customer without any check and stores its
     * properties in the request as createTemplateMessage.
     */
    public void enableImagetoTemplateCreateMessage(HttpServletRequest request,Long customerID) throws Exception {
        try {
            MessageProvider msgPro = MessageProvider.getInstance();
            msgPro.unhideMessage("OSD_IMAGE_TO_TEMPLATE_CREATION",  customerID);            
            Properties msgProperty = msgPro.getPropertiesList("OSD_IMAGE_TO_TEMPLATE_CREATE_MSG", null, customerID, request);
            request.setAttribute("createTemplateMessage", msgProperty);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in enableDisableWebSocketPortBlockedMsg : ", e);
            throw e;
        }
    }
    
    /**
     * Authenticates through the user authentication API and maps the outcome to a code: 2 when the
     * API reports error_code or anything throws, 1 when the user holds the OSD_Deployment_Write
     * role, 5 when authenticated without it. A backslash in the name selects AD authentication
     * with the name split into domain and user; other names use local authentication with a null
     * domain.
     */
    public int validateUserAccount(String userName, String password) {
        try {
            HashMap paramterList = new HashMap();
            paramterList.put("username", userName);
            paramterList.put("password", password);
            MockHttpServletRequest request = new MockHttpServletRequest();
            if (userName.contains("\\")) {
                paramterList.put("auth_type", "ad_authentication");
                String domain = userName.split("\\\\")[0];
                String userNameRetreived = userName.split("\\\\")[1];
                // Only the AD path gets the mock session and the domainName request parameter; the
                // local path passes the bare mock request.
                request = getRequestForAgentLoginValidation(request);
                  
                request.addParameter("domainName",domain);

                paramterList.put("domainname", domain);
                paramterList.put("username", userNameRetreived);
            } else {
                paramterList.put("auth_type", "local_authentication");
                paramterList.put("domainname", null);

            }
            APIRequest apiRequest = new APIRequest();
            apiRequest.setParameterList(paramterList);
            apiRequest.setHttpServletRequest(request);
            JSONObject authenticationSummary = UserAuthenticationAPI.getInstance().apiAuthenticateUser(apiRequest);
            
            if (authenticationSummary.has("error_code")) {
                OSDMETrackUtil.getInstance().invokeDeploymentRequestListener("UserName",2);
                return 2;
            } else {
                Long loginId = 0L;
                // The login id lookup uses the possibly rewritten username, so for AD users it is
                // the part after the backslash together with the domain.
                if (paramterList.get("domainname") == null) {
                    loginId = DMUserHandler.getLoginIdForUser(paramterList.get("username").toString());
                } else {
                    loginId = DMUserHandler.getLoginIdForUser(paramterList.get("username").toString(), paramterList.get("domainname").toString());
                }
                if (DMUserHandler.isUserInRole(loginId, "OSD_Deployment_Write")) {
                    OSDMETrackUtil.getInstance().invokeDeploymentRequestListener("UserName",6);
                    return 1;
                } else {
                    return 5;
                }
            }
        } catch (NullPointerException e) {
            osdLogger.log(Level.SEVERE, "Exception in validating User Account", e);
            return 2;
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Exception in validating User Account", e);
            return 2;
        }
    }

    /**
     * Attaches a mock session whose servlet context has AUTO_IMPORT_USER set to "false" and
     * returns the same request object it was given.
     */
    public MockHttpServletRequest getRequestForAgentLoginValidation(MockHttpServletRequest request) {
        MockServletContext servletContext = new MockServletContext();
        servletContext.addInitParameter("AUTO_IMPORT_USER", "false");
        MockHttpSession session = new MockHttpSession();
        session.setServletContext(servletContext);
        request.setHttpSession(session);
        return request;
    }
    
    /**
     * Find-or-create: an existing Manufacturer with the name returns its id, otherwise a new row
     * is added and the id it carries afterwards is returned.
     */
    public Long getManufacturerID(String manufacturerName) throws Exception {
        try {
            osdLogger.log(Level.INFO, "getting Manufaturer details");
            DataObject manufacturerDO = OSDUtil.getInstance().getPersistence().get("Manufacturer",
                    new Criteria(Column.getColumn("Manufacturer", "MANUFACTURER_NAME"), manufacturerName, QueryConstants.EQUAL, false));

            if (manufacturerDO.isEmpty()) {
                osdLogger.log(Level.INFO, "MANUFACTURER not exists");
                return Long.parseLong(addManufacturer(manufacturerName).toString());
            } else {
                return Long.parseLong(manufacturerDO.getFirstValue("Manufacturer", "MANUFACTURER_ID").toString());
            }
        } catch (Exception ex) {
            osdLogger.log(Level.SEVERE, "Exception in getManufacturerID MANUFACTURER : " + manufacturerName, ex);
            throw ex;
        }
    }

    /**
     * Same find-or-create as getManufacturerID, for the Model table.
     */
    public Long getModelID(String modelName) throws Exception {
        try {
            osdLogger.log(Level.INFO, "getting model details");
            DataObject manufacturerDO = getPersistence().get("Model",
                    new Criteria(Column.getColumn("Model", "MODEL_NAME"), modelName, QueryConstants.EQUAL, false));

            if (manufacturerDO.isEmpty()) {
                osdLogger.log(Level.INFO, "MODEL not exists");
                return Long.parseLong(addModel(modelName).toString());
            } else {
                return Long.parseLong(manufacturerDO.getFirstValue("Model", "MODEL_ID").toString());
            }
        } catch (Exception ex) {
            osdLogger.log(Level.SEVERE, "Exception in getModelID MODEL : " + modelName, ex);
            throw ex;
        }
    }

    /**
     * The id is read back from the row once persistence.add returns, so this depends on add
     * filling in MODEL_ID on that same row object.
     */
    private Object addModel(String modelName) throws Exception {
        try {
            Row modelRow = new Row("Model");
            modelRow.set("MODEL_NAME", modelName);
            Persistence persistence = getPersistence();
            DataObject modelDO = persistence.constructDataObject();
            modelDO.addRow(modelRow);
            persistence.add(modelDO);
            return modelRow.get("MODEL_ID");
        } catch (Exception ex) {
            osdLogger.log(Level.SEVERE, "Exception in addModel :", ex);
            throw ex;
        }
    }

    /**
     * Same pattern as addModel for Manufacturer, reading MANUFACTURER_ID from the row after the
     * add.
     */
    private Object addManufacturer(String manufacturerName) throws Exception {
        try {
            Row manufacturerRow = new Row("Manufacturer");
            manufacturerRow.set("MANUFACTURER_NAME", manufacturerName);
            Persistence persistence = getPersistence();
            DataObject modelDO = persistence.constructDataObject();
            modelDO.addRow(manufacturerRow);
            persistence.add(modelDO);
            return manufacturerRow.get("MANUFACTURER_ID");
        } catch (Exception ex) {
            osdLogger.log(Level.SEVERE, "Exception in addManufacturer :", ex);
            throw ex;
        }
    }

    /**
     * Joins image-computer mappings to manufacturer and model and selects only those two tables'
     * columns; a null criteria returns every mapping.
     */
    public DataObject getResourceComputerDetails(Criteria criteria) throws Exception {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("OSDImageComputerMapping"));
            query.addJoin(new Join("OSDImageComputerMapping", "Manufacturer", new String[]{"MANUFACTURER_ID"}, new String[]{"MANUFACTURER_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("OSDImageComputerMapping", "Model", new String[]{"MODEL_ID"}, new String[]{"MODEL_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(new Column("Manufacturer", "*"));
            query.addSelectColumn(new Column("Model", "*"));
            if (criteria != null) {
                query.setCriteria(criteria);
            }
            return OSDUtil.getInstance().getPersistence().get(query);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getResourceComputerDetails() : ", ex);
            throw ex;
        }
    }
    
    /**
     * Reads through the read-only cached persistence rather than getPersistence.
     */
    public DataObject getDiskDriveType(Long diskDriveType) throws Exception {
        try {
            Criteria diskDriveTypeCriteria = new Criteria(Column.getColumn("DiskDriveType", "DISK_DRIVE_TYPE_ID"), diskDriveType, QueryConstants.EQUAL);            
            return OSDUtil.getInstance().getCachedPersistence().get("DiskDriveType", diskDriveTypeCriteria);
        } catch (Exception ex) {
            osdLogger.log(Level.INFO, "Exception in getDiskDriveType() : ", ex);
            throw ex;
        }
    }

    /**
     * Maps the architecture codes handled by the switch to their message keys; any other value
     * gives "--".
     */
    public String getProcessorArchitecture(int architecture) throws Exception {
        String processorArchitecture = "";
        switch (architecture) {
            case 0:
                processorArchitecture = I18N.getMsg("osd.media.common.X_86");
                break;
            case 5:
                processorArchitecture = I18N.getMsg("osd.common.ARM");
                break;
            case 6:
                processorArchitecture = I18N.getMsg("osd.common.INTEL_ITANIUM");
                break;
            case 9:
                processorArchitecture = I18N.getMsg("osd.media.common.AMD_64");
                break;
            case 65535:
                processorArchitecture = I18N.getMsg("osd.common.UNKNOWN");
                break;
            default:
                processorArchitecture = "--";
                break;
        }
        return processorArchitecture;
    }

    /**
     * Resolves the domain's resource id for the current customer, then its root credential, and
     * returns the domain name with the credential's id, name and user name.
     */
    public org.json.JSONObject getRootCredentialDetailsForDomain(String domainName) throws Exception {
        try
        {
            JSONObject credentialJSON = new JSONObject();
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            Long domainID = SoMADUtil.getInstance().getResourceIDForDomain(domainName, customerID);
            DataObject credentialDO = SoMADUtil.getInstance().getDomainRootCredentialDO(domainID);

            credentialJSON.put("DOMAIN_NAME", domainName);
            credentialJSON.put("CREDENTIAL_ID", credentialDO.getFirstValue("Credential", "CREDENTIAL_ID"));
            credentialJSON.put("CREDENTIAL_NAME", credentialDO.getFirstValue("Credential", "CREDENTIAL_NAME"));
            credentialJSON.put("CRD_USERNAME", credentialDO.getFirstValue("Credential", "CRD_USERNAME"));
            
            return credentialJSON;
    } catch (Exception e) {
            osdLogger.log(Level.INFO, "Exception in getRootCredentialDetailsForDomain() : ", e);
            throw e;
        }

    }
    
    /**
     * Sets IS_ENABLED on the DMModule row named OSDeployer; nothing happens when that row is
     * absent, and database errors are only logged.
     */
    public void updateOSDModuleState(boolean moduleState) throws Exception {
        try {
            DataObject moduleDO = OSDUtil.getInstance().getPersistence().get("DMModule", new Criteria(Column.getColumn("DMModule", "MODULE_NAME"), "OSDeployer", QueryConstants.EQUAL));
            if (!moduleDO.isEmpty()) {
                Row moduleRow = moduleDO.getRow("DMModule");
                moduleRow.set("IS_ENABLED", moduleState);
                moduleDO.updateRow(moduleRow);
                OSDUtil.getInstance().getPersistence().update(moduleDO);
            }
        } catch (DataAccessException e) {
            osdLogger.log(Level.INFO, "Exception in updating OSDeployer module state: ", e);

        }
    }

    /**
     * Counts a page visit for trial users when an evaluator API is available; a null API is
     * skipped without logging.
     */
    public void addOrUpdatePageClickCount(String module, String feature) {
        try {
            EvaluatorAPI evaluatorApi = ApiFactoryProvider.getEvaluatorAPI();
            if (evaluatorApi != null) {
                evaluatorApi.addOrIncrementClickCountForTrialUsers(module, feature);
            }
        } catch (Exception ex) {
            this.osdLogger.log(Level.WARNING, "Exception in addOrUpdatePageClickCount() " + ex);
        }
    }

    /**
     * True when there are no packages at all. Otherwise it runs the package-to-template query and
     * returns whether any row comes back; exceptions give false.
     */
    public Boolean isAnyPackageFreeTemplateFree() {
        try {
            DataObject anyPackageExistDO = this.getInstance().getPersistence().get("OSDPackage", (Criteria) null);
            if (!anyPackageExistDO.isEmpty()) {
                SelectQuery checkPackageTemplateMap = new SelectQueryImpl(new Table("OSDPackage"));
                checkPackageTemplateMap.addJoin(new Join("OSDPackage", "PackageToTemplateMapping", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.LEFT_JOIN));
                checkPackageTemplateMap.addJoin(new Join("PackageToTemplateMapping", "PostDeploymentActions", new String[]{"ACTIONS_ID"}, new String[]{"ACTIONS_ID"}, Join.LEFT_JOIN));
                checkPackageTemplateMap.addJoin(new Join("PostDeploymentActions", "DeploymentTemplate", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.LEFT_JOIN));
                // Resulting filter: IS_DELETED equals CONSTANT_ZERO OR (STATUS not LONG_ONE OR
                // STATUS equals LONG_TWO OR STATUS equals CONSTANT_ZERO), so one undeleted package
                // alone is enough to return rows.
                Criteria criteria = new Criteria(Column.getColumn("OSDPackage", "IS_DELETED"), OSDConstants.CONSTANT_ZERO, QueryConstants.EQUAL);
                Criteria templateCrit = new Criteria(Column.getColumn("DeploymentTemplate", "STATUS"), OSDConstants.LONG_ONE, QueryConstants.NOT_EQUAL);
                templateCrit = templateCrit.or(Column.getColumn("DeploymentTemplate", "STATUS"), OSDConstants.LONG_TWO, QueryConstants.EQUAL);
                templateCrit = templateCrit.or(Column.getColumn("DeploymentTemplate", "STATUS"), OSDConstants.CONSTANT_ZERO, QueryConstants.EQUAL);
                criteria = criteria.or(templateCrit);
                checkPackageTemplateMap.setCriteria(criteria);
                checkPackageTemplateMap.addSelectColumn(new Column((String)null, "*"));
                DataObject dataObject = this.getInstance().getPersistence().get(checkPackageTemplateMap);
                if (!dataObject.isEmpty()) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return true;
            }
        } catch (Exception e) {
            this.osdLogger.log(Level.SEVERE, "exception in isAnyPackageFreeTemplateFree", e);
            return false;
        }
    }

    /**
     * Two-step check for one package. First, an undeleted package with no template mapping, seen
     * as a null ACTIONS_ID after the left joins, returns true. Otherwise the query is rerun for
     * mapped rows whose template STATUS is not LONG_ONE; any row gives true, none gives false, and
     * exceptions give false.
     */
    public Boolean isPackageFreeTemplateFree(Long packageId) {
        try {
            SelectQuery checkPackageTemplateMap = new SelectQueryImpl(new Table("OSDPackage"));
            checkPackageTemplateMap.addJoin(new Join("OSDPackage", "PackageToTemplateMapping", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.LEFT_JOIN));
            checkPackageTemplateMap.addJoin(new Join("PackageToTemplateMapping", "PostDeploymentActions", new String[]{"ACTIONS_ID"}, new String[]{"ACTIONS_ID"}, Join.LEFT_JOIN));
            checkPackageTemplateMap.addJoin(new Join("PostDeploymentActions", "DeploymentTemplate", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.LEFT_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("OSDPackage", "PACKAGE_ID"), packageId, QueryConstants.EQUAL);
            criteria = criteria.and(Column.getColumn("PackageToTemplateMapping", "ACTIONS_ID"), null, QueryConstants.EQUAL);
            criteria = criteria.and(Column.getColumn("OSDPackage", "IS_DELETED"), 0, QueryConstants.EQUAL);
            checkPackageTemplateMap.setCriteria(criteria);
            checkPackageTemplateMap.addSelectColumn(new Column((String)null, "*"));
            DataObject dataObject = this.getInstance().getPersistence().get(checkPackageTemplateMap);
            if (!dataObject.isEmpty()) {
                return true;
            } else {
                // The second criteria replaces the first entirely, so this query no longer filters
                // on IS_DELETED.
                Criteria templateCrit = new Criteria(Column.getColumn("PackageToTemplateMapping", "ACTIONS_ID"), null, QueryConstants.NOT_EQUAL);
                templateCrit = templateCrit.and(Column.getColumn("DeploymentTemplate", "STATUS"), OSDConstants.LONG_ONE, QueryConstants.NOT_EQUAL);
                templateCrit = templateCrit.and(Column.getColumn("OSDPackage", "PACKAGE_ID"), packageId, QueryConstants.EQUAL);
                criteria = templateCrit;
                checkPackageTemplateMap.setCriteria(criteria);
                dataObject = this.getInstance().getPersistence().get(checkPackageTemplateMap);
                if (!dataObject.isEmpty()) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            this.osdLogger.log(Level.SEVERE, "exception in isAnyPackageFreeTemplateFree", e);
            return false;
        }
    }
    
    /**
     * Removes the six agent transform files, plain, offline and DC variants for 32bit and 64bit;
     * absent files are skipped by deleteFile.
     */
    public void deleteMST() {
        String agentDir = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator
                + "agent";
        String osdAgentMSTPath32 = agentDir + File.separator + "32bit" + File.separator + "OSDAgentSetup.mst";
        String osdAgentMSTPath64 = agentDir + File.separator + "64bit" + File.separator + "OSDAgentSetup.mst";
        String osdAgentMSTPath32_offline = agentDir + File.separator + "32bit" + File.separator + "OSDAgentSetup_offline.mst";
        String osdAgentMSTPath64_offline = agentDir + File.separator + "64bit" + File.separator + "OSDAgentSetup_offline.mst";
        String osdAgentMSTPath32_dc = agentDir + File.separator + "32bit" + File.separator + "OSDAgentSetup_DC.mst";
        String osdAgentMSTPath64_dc = agentDir + File.separator + "64bit" + File.separator + "OSDAgentSetup_DC.mst";
        deleteFile(osdAgentMSTPath32);
        deleteFile(osdAgentMSTPath32_offline);
        deleteFile(osdAgentMSTPath32_dc);
        deleteFile(osdAgentMSTPath64);
        deleteFile(osdAgentMSTPath64_offline);
        deleteFile(osdAgentMSTPath64_dc);
        osdLogger.log(Level.WARNING, "OSD mst file deleted sucessfully  : ");
    }    
    
    /**
     * The result of File.delete is ignored; only exceptions are logged.
     */
    public void deleteFile(String filePath) {  
        try {
            File file = new File(filePath);
            if(file.exists()) {
                file.delete();
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in deleteFile() : ", ex);
        }
    }
    
    /**
     * Reads ENABLE_SECURE_COMM from the first OSDSettings row; an empty table or null value fails
     * on the cast or unboxing and is rethrown.
     */
    public boolean getSecureCommunicationStatus() throws Exception   {
        try {
            return (Boolean) getPersistence().get("OSDSettings", (Criteria) null).getFirstValue("OSDSettings", "ENABLE_SECURE_COMM");
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getSecureCommunicationStatus() " + ex);
            throw ex;
        }
    }
    
    /**
     * Sets the named OSDSettings column on every row, since the update has no criteria;
     * Boolean.parseBoolean makes "true" in any case true and anything else, null included, false.
     * With regenerateConf the server info row and OSDConfig.json are rebuilt and the agent
     * transform files removed.
     */
    public void changeOSDSetting(String settingType, String settingValue, boolean regenerateConf) throws Exception {
        try {
            UpdateQuery settingsQuery = new UpdateQueryImpl("OSDSettings");
            settingsQuery.setUpdateColumn(settingType, Boolean.parseBoolean(settingValue));
            getPersistence().update(settingsQuery);
            if(regenerateConf){
                addOrUpdateServerInfoJSON(updateServerInfo("OSDServerInfo"));
                deleteMST();
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in changeOSDSetting() " + ex);
            throw ex;
        }
    }
    
    /**
     * Copies every column of the first OSDServerInfo row into a map keyed by column name. The read
     * goes through the framework's cached persistence; if that returns no rows, updateServerInfo
     * writes a fresh row and its result is used instead.
     */
    public HashMap<String, Object> getServerDetailsHash() throws Exception {
        try {
            HashMap serverDetailsHash = new HashMap();
            DataObject osdServerDetails = com.me.devicemanagement.framework.server.util.SyMUtil.getCachedPersistence().get("OSDServerInfo", (Criteria) null);
            if (osdServerDetails.isEmpty()) {
                osdServerDetails = getInstance().updateServerInfo("OSDServerInfo");
            }
            Row serverDetailsRow = osdServerDetails.getFirstRow("OSDServerInfo");
            List columns = serverDetailsRow.getColumns();
            for (Object column : columns) {
                String columnName = String.valueOf(column);
                serverDetailsHash.put(columnName, serverDetailsRow.get(columnName));
            }
            return serverDetailsHash;
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception while setting server details : ", e);
            throw e;
        }
    }
    
    /**
     * Builds the image creator package in memory. The offline MST for each architecture is checked
     * or generated from the server details first, and -1 from either makes the method return null.
     * The zip then holds setup.exe, renamed from OSManagerInstallerSetup.exe, and OSDConfig.json
     * at the root, plus OSDAgentSetup.msi and the offline MST renamed to OSDAgentSetup.mst in the
     * 32bit and 64bit folders.
     */
    public byte[] createDynamicImageCreatorZip() {
        try {
            String osdAgentPath = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "agent";
            String osdAgentMSTPath32_offline =  osdAgentPath + File.separator + "32bit" + File.separator + "OSDAgentSetup_offline.mst";
            String osdAgentMSTPath64_offline =  osdAgentPath + File.separator + "64bit" + File.separator + "OSDAgentSetup_offline.mst";
            String osdAgentMSIPath32 =  osdAgentPath + File.separator + "32bit" + File.separator + "OSDAgentSetup.msi";
            String osdAgentMSIPath64 =  osdAgentPath + File.separator + "64bit" + File.separator + "OSDAgentSetup.msi";
            HashMap<String, Object> serverDetailsHash = getServerDetailsHash();
            Long creationStatus32_offline = OSDAgentUtil.getInstance().checkAndGenerateAgentMST(serverDetailsHash, osdAgentMSIPath32, osdAgentMSTPath32_offline, "download");
            Long creationStatus64_offline = OSDAgentUtil.getInstance().checkAndGenerateAgentMST(serverDetailsHash, osdAgentMSIPath64, osdAgentMSTPath64_offline, "download");
            if (creationStatus32_offline == -1 || creationStatus64_offline == -1) {
                return null;
            }
            ArrayList<Hashtable<String, String>> filesToZip = new ArrayList<Hashtable<String, String>>();
            addFilesToZipList(filesToZip, osdAgentPath + File.separator + "OSManagerInstallerSetup.exe", "", "setup.exe");
            addFilesToZipList(filesToZip, OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "OSDConfig.json", "", "");
            addFilesToZipList(filesToZip, osdAgentMSIPath32, "32bit", "");
            addFilesToZipList(filesToZip, osdAgentMSTPath32_offline, "32bit", "OSDAgentSetup.mst");
            addFilesToZipList(filesToZip, osdAgentMSIPath64, "64bit", "");
            addFilesToZipList(filesToZip, osdAgentMSTPath64_offline, "64bit", "OSDAgentSetup.mst");
            ByteArrayOutputStream streamToWriteZip = new ByteArrayOutputStream();
            createFolderZip("", filesToZip, streamToWriteZip);
            // Closing a ByteArrayOutputStream leaves its buffer intact, so toByteArray still
            // returns what was written before createFolderZip closed the zip stream.
            return streamToWriteZip.toByteArray();
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in createDynamicImageCreatorZip", e);
            return null;
        }

    }

    /**
     * Queues one file description; an empty folder name puts it at the zip root and an empty
     * rename keeps the source file's name.
     */
    public void addFilesToZipList(ArrayList<Hashtable<String, String>> filesToZip, String filePath, String folderName, String renameFile) throws Exception {
        try {
            Hashtable<String, String> fileToZip = new Hashtable<>();
            fileToZip.put("ZIP_FILE_PATH", filePath);
            fileToZip.put("ZIP_FOLDER_NAME", folderName);
            fileToZip.put("ZIP_RENAME_FILE", renameFile);
            filesToZip.add(fileToZip);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in addFilesToZipList", e);
            throw e;
        }
    }

    //Creating Zip for given files with folder name    
    public void createFolderZip(String folderName, ArrayList<Hashtable<String, String>> filesToZip, OutputStream zipStream) {


        // Wraps the caller's stream and writes each queued file under folderName joined with the
        // entry's own folder. Closing the ZipOutputStream in finally writes the zip's central
        // directory and also closes the caller's stream. addFilesToZip catches its own failures,
        // so one bad file does not stop later entries.
        ZipOutputStream streamToWriteZip = new ZipOutputStream(zipStream);

        try {
            Iterator<Hashtable<String, String>> fileNameIter = filesToZip.iterator();
            osdLogger.log(Level.INFO, "Writing the following files to " + folderName + "\n " + filesToZip);
            while (fileNameIter.hasNext()) {
                Hashtable<String, String> fileToZip = fileNameIter.next();
                String filePath = fileToZip.get("ZIP_FILE_PATH");
                String innerFolderName = fileToZip.get("ZIP_FOLDER_NAME");
                String fileNameToBeWritten = fileToZip.get("ZIP_RENAME_FILE");
                String fullFolderPath = "";
                // Folder rules: an empty inner folder uses folderName, an empty outer folder uses
                // the inner one alone, otherwise the two are joined with File.separator.
                if (!innerFolderName.equalsIgnoreCase("")) {
                    if (folderName.equalsIgnoreCase("")) {
                        fullFolderPath = innerFolderName;
                    } else {
                        fullFolderPath = folderName + File.separator + innerFolderName;
                    }
                } else {
                    fullFolderPath = folderName;
                }
                addFilesToZip(fullFolderPath, filePath, fileNameToBeWritten, streamToWriteZip);
            }

        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in createFolderZip.....", e);
        } finally {
            try {
                if (streamToWriteZip != null) {
                    streamToWriteZip.close();
                }
            } catch (Exception e) {
                osdLogger.log(Level.WARNING, "Exception while closing the zip output stream", e);
            }
        }

    }

    /**
     * Writes one file as a zip entry, or recurses into a directory so each child lands under the
     * directory's name. A null or empty fileNameToWrite falls back to the source file's own name.
     * Example: folder "32bit" with name "OSDAgentSetup.mst" produces the entry
     * "32bit/OSDAgentSetup.mst".
     */
    public void addFilesToZip(String folderName, String filePathToRead, String fileNameToWrite, ZipOutputStream streamToWriteZip) {
        byte[] readBuffer = new byte[1024];
        int bytesIn = 0;

        if (fileNameToWrite == null || fileNameToWrite.equalsIgnoreCase("")) {
            fileNameToWrite = ApiFactoryProvider.getFileAccessAPI().getFileName(filePathToRead);
        }
        InputStream streamToReadFile = null;
        try {
            if (ApiFactoryProvider.getFileAccessAPI().isDirectory(filePathToRead)) {
                String[] fileList = new File(filePathToRead).list();
                if (fileList != null) {
                    for (String fileInDir : fileList) {
                        String fileNameInDir = ApiFactoryProvider.getFileAccessAPI().getFileName(fileInDir);
                        String fullFolderName = "";
                        if (folderName.equals("")) {
                            fullFolderName = fileNameToWrite;
                        } else {
                            fullFolderName = folderName + File.separator + fileNameToWrite;
                        }
                        // Children pass null as the name so each keeps its own file name.
                        addFilesToZip(fullFolderName, filePathToRead + File.separator + fileNameInDir, null, streamToWriteZip);

                    }
                }

            } else {
                streamToReadFile = ApiFactoryProvider.getFileAccessAPI().readFile(filePathToRead);

                String zipEntryName = "";
                if (folderName.equals("")) {
                    zipEntryName = fileNameToWrite;
                } else {
                    zipEntryName = folderName + "/" + fileNameToWrite;
                }
                ZipEntry anEntry = new ZipEntry(zipEntryName);
                streamToWriteZip.putNextEntry(anEntry);
                // Copies in 1024-byte chunks until read returns 0 or -1.
                while ((bytesIn = streamToReadFile.read(readBuffer)) > 0) {
                    streamToWriteZip.write(readBuffer, 0, bytesIn);
                }


            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception while adding file " + filePathToRead + " to zip....", ex);
        } finally {
            // closeEntry and the input close run in finally even when copying fails; their errors
            // are only logged.
            try {
                streamToWriteZip.closeEntry();
            } catch (Exception e) {
                osdLogger.log(Level.WARNING, "Exception while closing the zip output stream entry");
            }
            try {
                if (streamToReadFile != null) {
                    streamToReadFile.close();
                }
            } catch (IOException ie) {
                osdLogger.log(Level.WARNING, "Exception while closing the input stream");
            }
        }

    }
    
    /**
     * Sets IS_CUSTOM_LOGO_ENABLE to false only when the customer row has it null; non-null values
     * and an absent row are left alone, and errors are logged at INFO.
     */
    public void updateDefaultCustomerIsLogoEnable(Long customerID) {
        try{
           Criteria customerInfoCriteria = new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
           DataObject customerInfoDO = OSDUtil.getInstance().getPersistence().get("CustomerInfo", customerInfoCriteria);
           if (!customerInfoDO.isEmpty()) {
               Row customerInfoRow = customerInfoDO.getFirstRow("CustomerInfo");
               if (customerInfoRow.get("IS_CUSTOM_LOGO_ENABLE")==null) {
                   osdLogger.log(Level.INFO, "is logo is null for defaultCustomer updating it...");
                   customerInfoRow.set("IS_CUSTOM_LOGO_ENABLE", false);
                   customerInfoDO.updateRow(customerInfoRow);
                   OSDUtil.getInstance().getPersistence().update(customerInfoDO);
               }
            }
        }catch(Exception ex){
            osdLogger.log(Level.INFO, "Exception in updateDefaultCustomerIsLogoEnable() : ", ex);
        }
    }

    /**
     * Compares the stored SERVER_MAC_IPADDR with the local host's current address. A mismatch sets
     * OSD_SERVER_IP_CHANGED true with a detection time, marks PE media with status -1 and the
     * need-to-update message, and returns true; a match clears the flag and removes the time. An
     * empty OSDServerInfo table triggers the same change actions but returns false.
     */
    public boolean checkForOSDServerIPChange() {
            try {
                DataObject osdServerInfoDO = getPersistence().get("OSDServerInfo", (Criteria) null);
                if (!osdServerInfoDO.isEmpty()) {
                    String osdServerIpAddress = osdServerInfoDO.getFirstValue("OSDServerInfo", "SERVER_MAC_IPADDR").toString();
                    String detectedIpAddress = InetAddress.getLocalHost().getHostAddress();
                    if(!osdServerIpAddress.equalsIgnoreCase(detectedIpAddress)){
                        osdLogger.log(Level.WARNING, "OSD ServerIP and detectedIP mismatch!!!, triggering ipChange action...");
                        updateOSDParameter("OSD_SERVER_IP_CHANGED", String.valueOf(true));
                        updateOSDParameter("OSD_SERVER_IP_CHANGE_DETECTED_AT", String.valueOf(System.currentTimeMillis()));
                        OSDPEMediaUtil.getInstance().updateStatusForPeMedias(-1, I18N.getMsg("osd.common.media.NEED_TO_UPDATE"));
                        return true;
                    } else{
                        updateOSDParameter("OSD_SERVER_IP_CHANGED", String.valueOf(false));
                        deleteOSDParameter("OSD_SERVER_IP_CHANGE_DETECTED_AT");
                    }
                }
                else {
                    osdLogger.log(Level.WARNING, "!!! OSD SERVERINFO is Empty, triggering ipChange action...");
                    updateOSDParameter("OSD_SERVER_IP_CHANGED", String.valueOf(true));
                    updateOSDParameter("OSD_SERVER_IP_CHANGE_DETECTED_AT", String.valueOf(System.currentTimeMillis()));
                    OSDPEMediaUtil.getInstance().updateStatusForPeMedias(-1, I18N.getMsg("osd.common.media.NEED_TO_UPDATE"));
                }
            } catch (Exception ex) {
                osdLogger.log(Level.SEVERE, "Exception in checkForOSDServerIPChange : ", ex);
            }
            return false;
        }

    /**
     * Handles a media boot report whose PE_TOOL_INFO entry carries the media type, version, name,
     * id and branch office. It notifies the tracking listener, records an event whose arguments
     * are the MAC, media name and branch office joined with "@@@", then adds one to BOOTED_COUNT
     * of the matching PEMediaDetails row. The version check at the end runs only when all earlier
     * steps succeed.
     */
    public void processAgentBootInfoJSON(Hashtable agentBootInfoReqHash, Long clientId) throws Exception {
        boolean isLatestMediaVersion = true;
        try {
            Hashtable mediaBootInfoHash = (Hashtable) agentBootInfoReqHash.get("PE_TOOL_INFO");

            OSDMETrackUtil.getInstance().invokePeMediaBootedMETrackListener(mediaBootInfoHash.get("PE_MEDIA_TYPE").toString(), Long.valueOf(mediaBootInfoHash.get("MEDIA_VERSION").toString()));
            String i18nKey = "osd.media.common.TARGET_MEDIA_BOOTED_EVENT";
            Object i18nArgs = agentBootInfoReqHash.get("MAC_ADDRESS") + "@@@" + mediaBootInfoHash.get("PE_MEDIA_NAME") + "@@@" + mediaBootInfoHash.get("BRANCH_OFFICE_ID");
            String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
            // Falls back to the system user name when getLoginName returns null, so the event
            // always has a user name.
            loginName = (loginName == null) ? ApiFactoryProvider.getAuthUtilAccessAPI().getSystemUserName() : loginName;
            DCEventLogUtil.getInstance().addEvent(10029, loginName, null, i18nKey, i18nArgs, false);
            Persistence osdPersistence = OSDUtil.getInstance().getPersistence();
            SelectQuery peMediaDetailsSelectQuery = new SelectQueryImpl(Table.getTable("PEMediaDetails"));
            peMediaDetailsSelectQuery.addSelectColumn(Column.getColumn("PEMediaDetails", "MEDIA_IN_USE"));
            peMediaDetailsSelectQuery.addSelectColumn(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"));
            peMediaDetailsSelectQuery.addSelectColumn(Column.getColumn("PEMediaDetails", "BOOTED_COUNT"));
            peMediaDetailsSelectQuery.setCriteria(new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), Long.parseLong(mediaBootInfoHash.get("PE_MEDIA_ID").toString()), QueryConstants.EQUAL));
            DataObject peMediaDetailsDO = osdPersistence.get(peMediaDetailsSelectQuery);
            if (!peMediaDetailsDO.isEmpty()) {
                Row peMediaDetailsRow = peMediaDetailsDO.getRow("PEMediaDetails");
                Long bootedCount = Long.parseLong(peMediaDetailsRow.get("BOOTED_COUNT").toString());
                // Read, increment and write back through the data object: a count of 3 becomes 4;
                // the query selects only the three columns needed.
                peMediaDetailsRow.set("BOOTED_COUNT", bootedCount = bootedCount + 1);
                peMediaDetailsDO.updateRow(peMediaDetailsRow);
                osdPersistence.update(peMediaDetailsDO);
            }
            isLatestMediaVersion = OSDPEMediaUtil.getInstance().isPeMediaVersionChanged();
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception processAgentBootInfoJSON : ", ex);
            throw ex;
        }
    }
    
    /**
     * Decides whether live deployed MAC licenses are released: with license type "F", more than 4
     * desktop or more than 1 server deployments trigger it; otherwise OSDeployer module properties
     * being present or the endpoint service being enabled does. Releasing sets LIVE_STATUS -1 on
     * the data object fetched with LIVE_STATUS 1. Errors are logged, not rethrown.
     */
    public void freeTrialExpireLicense() throws Exception {
        try
        {
            osdLogger.log(Level.INFO, "Starting freeTrialExpireLicense");
            Properties osdLicenseProperties=null;
            osdLicenseProperties = LicenseProvider.getInstance().getModuleProperties("OSDeployer");
            boolean uemEnabled =LicenseProvider.getInstance().isEndpointServiceEnabled();
            String licenseType = LicenseProvider.getInstance().getLicenseType();
            int workStationLicenseDeployed = OSDLicenseUtil.getInstance().getDeployedMachinesCount(OSDConstants.DESKTOP_OS_STATUS);
            int serverLicenseDeployed = OSDLicenseUtil.getInstance().getDeployedMachinesCount(OSDConstants.SERVER_OS_STATUS);
            Boolean toFreeLicenses=Boolean.FALSE;
            // Example: type "F" with 5 desktops gives 5 > 4 and frees; 4 desktops and 1 server do
            // not pass this branch, but still free when module properties exist or the endpoint
            // service is on.
            if (licenseType.equals("F") && (workStationLicenseDeployed > 4 || serverLicenseDeployed > 1)) {
                toFreeLicenses = Boolean.TRUE;
            } else if (osdLicenseProperties != null || uemEnabled) {
                toFreeLicenses = Boolean.TRUE;
            }
            if(toFreeLicenses){
                osdLogger.log(Level.INFO, "updating freeTrialExpireLicense");
                DataObject existingLicensesDO =  OSDUtil.getInstance().getPersistence().get("DeployedMACAddresses", new Criteria(Column.getColumn("DeployedMACAddresses", "LIVE_STATUS"), 1, QueryConstants.EQUAL));
                if (!existingLicensesDO.isEmpty() ){
                    existingLicensesDO.set("DeployedMACAddresses","LIVE_STATUS",-1);
                    OSDUtil.getInstance().getPersistence().update(existingLicensesDO);
                    osdLogger.log(Level.INFO, "updated freeTrialExpireLicense successfully");
                }
            }
        }
        catch(Exception e){
            osdLogger.log(Level.WARNING, "Exception in freeTrialExpireLicense :", e);
        }
    }
    
     /**
      * Returns the stored POST_DEPLOYMENT_TIMEOUT as a String, or on first use stores 14400000 and
      * returns it as a Long, so callers must handle both types.
      */
     public Object getPostDeploymentTimeout() {    
        Object postDeploymentTimeOut = null;
        try {            
            postDeploymentTimeOut = getInstance().getOSDParameter("POST_DEPLOYMENT_TIMEOUT");
            if(postDeploymentTimeOut == null){
                Long defaultPostDeploymentTimeOut = 14400000L;
                updateOSDParameter("POST_DEPLOYMENT_TIMEOUT",String.valueOf(defaultPostDeploymentTimeOut));
                postDeploymentTimeOut = defaultPostDeploymentTimeOut;
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception getPostDeploymentTimeout() : ", ex);
        }
        return postDeploymentTimeOut;
     }
     
    /**
     * Empties and removes logs/osDeployer/scannedDrivers under server.home; it is emptied first
     * because File.delete cannot remove a non-empty directory.
     */
    public void deleteScannedDriversFolder() { 
        try {
        String folderPath = getInstance().getServerInstallationPath() + File.separator + "logs" + File.separator + "osDeployer" + File.separator + "scannedDrivers";
        File scannedFolder = new File(folderPath);
        if (scannedFolder.exists()) {
                FileUtils.cleanDirectory(scannedFolder);
                scannedFolder.delete();
            }
        } catch (Exception ex) {
            osdLogger.log(Level.INFO, "Caught exception while removing ScannedDrivers folder : ", ex);
        }
    }
    
    /**
     * modelDetails holds the manufacturer name at index 0 and the model name at index 1; a mapping
     * is created only when the resource has none, reusing or creating the manufacturer and model
     * ids.
     */
    public void populateManufacturerDetails(Long osdResourceID, ArrayList<String> modelDetails) throws Exception {
        try {
            Criteria osdResourceCriteria = new Criteria(Column.getColumn("OSDImageComputerMapping", "OSD_RESOURCE_ID"), osdResourceID, QueryConstants.EQUAL);
            DataObject dataObject = OSDUtil.getInstance().getPersistence().get("OSDImageComputerMapping", osdResourceCriteria);
            if (dataObject.isEmpty()) {
                Long manufacturerID = OSDUtil.getInstance().getManufacturerID(modelDetails.get(0));
                Long modelID = OSDUtil.getInstance().getModelID(modelDetails.get(1));
                Row computerMappingRow = new Row("OSDImageComputerMapping");
                computerMappingRow.set("MANUFACTURER_ID", manufacturerID);
                computerMappingRow.set("MODEL_ID", modelID);
                computerMappingRow.set("OSD_RESOURCE_ID", osdResourceID);
                dataObject.addRow(computerMappingRow);
                OSDUtil.getInstance().getPersistence().add(dataObject);
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * Current UTC offset of the default time zone in whole minutes, daylight saving included for
     * the present instant; e.g. 19800000 ms gives 19800 s and "330", and a negative offset keeps
     * its sign.
     */
    public String getServerOffsetTime() throws Exception {
        Calendar calendar = new GregorianCalendar();
        TimeZone timezone = calendar.getTimeZone();
        Date date = new Date();
        int offSet = timezone.getOffset(date.getTime());
        int offSetSec = offSet / 1000;
        int offSetMin = offSetSec / 60;
        return String.valueOf(offSetMin);
    }
    
    /**
     * Relative client path, e.g. customer 1 gives client-data/1/replication-policies/.
     */
    public String getReplicationPolicyPath(Long customerID){

        return "client-data"+"/"+customerID+"/"+"replication-policies"+"/";
    }
    
    /**
     * Relative path of a media's PXE boot zip, e.g. MediaA gives osdPEMedia/MediaA/PXE_BOOT.zip.
     */
    public String getOSDPEMediaPath(String peMediaName){

        return "osdPEMedia"+"/"+peMediaName+"/"+"PXE_BOOT.zip";
    }
    
    public String getPXEServerZipPath(){

        return "agent/PXE-Server.zip";
    }
    
    /**
     * Builds a plain http URL from server.ip and http.port; if reading the settings throws,
     * localhost and port 8020 are used instead.
     */
    public String getServerURL() throws Exception {
        String serverName;
        String httpPort;
        try {
            Properties serverProps = WebServerUtil.getWebServerSettings();
            serverName = serverProps.getProperty("server.ip");
            httpPort = serverProps.getProperty("http.port");
        } catch (Exception ex) {
            serverName = "localhost";
            httpPort = "8020";
            osdLogger.log(Level.WARNING, "Exception while getting server name..", ex);
        }
        return "http://" + serverName + ":" + httpPort;
    }
    
    /**
     * Loads a properties file when it exists; an absent file or a read error gives an empty or
     * partly filled Properties object, not null.
     */
    public Properties getProperties(String confFileName) {
        Properties properties = new Properties();
        FileInputStream fileInputStream = null;
        try {
            if (new File(confFileName).exists()) {
                fileInputStream = new FileInputStream(confFileName);
                properties.load(fileInputStream);
                fileInputStream.close();
            }
        } catch (Exception ex) {
            osdLogger.log(Level.SEVERE, "Caught exception: " + ex);
        } finally {
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (Exception ex) {
                osdLogger.log(Level.SEVERE, "Exception while closing Stream : " + ex);
            }
        }
        return properties;
    }
    
    /**
     * Recursively sums file lengths; an exception in any subtree is logged there and that subtree
     * counts as 0, and a nonexistent directory gives 0.
     */
    public long folderSize(File directory)
    {
        long length = 0;
        try {

            if (directory.exists()) {
            for (File file : directory.listFiles()) 
                {
                    if (file.isFile()) {
                        length += file.length();
                    } else {
                        length += folderSize(file);
                    }
                }
            }
            return length;
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "EXception in folderSize;", e);
        }
        return 0L;
    }
       

    /**
     * Reads PXE_SERVER_RUNNING_STATE of the first OSDSettings row; a DataAccessException is logged
     * and true is returned.
     */
    public Boolean isPXEServerInRunningState() {
        try {
            return (Boolean) OSDUtil.getInstance().getPersistence().get("OSDSettings", (Criteria) null).getFirstValue("OSDSettings", "PXE_SERVER_RUNNING_STATE");
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception while getting PXE server running state...", e);
        }
        return true;
    }
    
    /**
     * Averages DATA_TRANSFER_RATE over replications to shares of the given branch office, with
     * REPLICATION_STATUS 0 when isSuccess and 1 otherwise. Returns -2 when no row matches or an
     * error occurs before rows are read; integer division truncates, e.g. 100 and 250 average to
     * 175.
     */
    public long getRemoteOfficeConsolidatedBandwidth(long remoteOfficeID,boolean isSuccess){
        long dataTransferRate = -2L;
        try{
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ImageReplicationDetails"));
            selectQuery.addJoin(new Join("ImageReplicationDetails", "ShareRepoToBranchOfficeRel", new String[] { "SHARE_REPOSITORY_ID" }, new String[] { "SHARE_REPOSITORY_ID" }, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("ImageReplicationDetails", "IMAGE_REPLICATION_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ImageReplicationDetails", "DATA_TRANSFER_RATE"));       
            
            Criteria criteria = new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL);
            if(isSuccess)
            {
                criteria = criteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), 0, QueryConstants.EQUAL));
            }
            else
            {
                criteria = criteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), 1, QueryConstants.EQUAL));
            }
            selectQuery.setCriteria(criteria);
            DataObject replicationDO = OSDUtil.getInstance().getPersistence().get(selectQuery);            
            if(!replicationDO.isEmpty())
            {
                dataTransferRate = 0L;
                int index = 0;
                Iterator<Row> rowItr = replicationDO.getRows("ImageReplicationDetails");
                while (rowItr.hasNext()) {
                    Row row = rowItr.next();
                    index += 1;
                    dataTransferRate += (Long) row.get("DATA_TRANSFER_RATE");
                }
                dataTransferRate = dataTransferRate/index;
            }
        } catch(Exception ex){
            osdLogger.log(Level.INFO,"Exception in calculating remote office bandwidth", ex);
        }
        return dataTransferRate;
    }
    
     /**
      * With office id 0 it sums local images with IMAGE_STATUS 1; otherwise it sums images
      * replicated to that office with REPLICATION_STATUS 1. Total IMAGE_SIZE and the ImageDetails
      * row count go into the JSON, which stays without those keys on an early error.
      */
     public JSONObject getImageDetailsForMETrack(long remoteOfficeId) {
        JSONObject meTrackDetailsJSON = new JSONObject();
        try {
            Criteria criteria = null;
            DataObject imageDetailsDO;
            if (remoteOfficeId != 0) {
                criteria = new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeId, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), 1, QueryConstants.EQUAL));
                imageDetailsDO = OSDRemoteOfficeUtil.getInstance().getImageReplicationDO(criteria);
            } else {
                criteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_STATUS"), 1, QueryConstants.EQUAL);
                imageDetailsDO = OSDImagingUtil.getInstance().getImageDO(criteria);
            }
            long imageCount =0;
            long imageSize = 0;
            if(!imageDetailsDO.isEmpty()){
               Iterator<Row> rows = imageDetailsDO.getRows("ImageDetails");
               while (rows.hasNext()){
                   Row row = rows.next();
                   imageSize += (Long) row.get("IMAGE_SIZE");
                   imageCount += 1;
               }
            }
            meTrackDetailsJSON.put("IMAGE_SIZE", imageSize);
            meTrackDetailsJSON.put("COUNT", imageCount); 
        } catch(Exception ex){
            osdLogger.log(Level.WARNING, "Exception in getting imageSize : ", ex);
        }
        return meTrackDetailsJSON;
    }
    
    /**
     * Removes the domain from four places in order: MAC settings tied to it, templates with STATUS
     * 1 whose target uses that domain, templates built on images tied to it, and share
     * repositories of the domain. Each stage commits before the next, so false after an exception
     * can leave earlier stages done.
     */
    public Boolean removeDomainFromOSD(String domainName) {
        try {
            osdLogger.log(Level.INFO, "Removing domain mappings from OSDeployment for domain : " + domainName);

            DataObject macSettingsDomainDO = OSDDeploymentUtil.getInstance().getMacSettingsDomainDO(domainName);
            if (!macSettingsDomainDO.isEmpty()) {
                osdLogger.log(Level.INFO, "Removing MacSettings domain mapping for domain : " + domainName);
                Iterator<Row> macSettingsDomainIte = macSettingsDomainDO.getRows("MacSettingsDomains");
                while (macSettingsDomainIte.hasNext()) {
                    MacDeploymentSettings.getInstance().removeMacSettings((Long) macSettingsDomainIte.next().get("MAC_SETTINGS_ID"));
                }
            }
            
            Long domainID = SoMADUtil.getInstance().getResourceIDForDomain(domainName, CustomerInfoUtil.getInstance().getCustomerId());
            
            Criteria templateDomainCriteria = new Criteria(Column.getColumn("DeploymentTemplate","STATUS"),1,QueryConstants.EQUAL);
                    templateDomainCriteria = templateDomainCriteria.and(new Criteria(Column.getColumn("TargetComputerDetails", "SET_DOMAIN_ID"),domainID,QueryConstants.EQUAL));            
            DataObject templateDomainDO = OSDDeploymentUtil.getInstance().getTemplateDomainCredentialDO(templateDomainCriteria);
            if (!templateDomainDO.isEmpty()) {
                osdLogger.log(Level.INFO, "Removing template domain mapping for domain : " + domainName);
                // The target computer rows are deleted and saved before the templates themselves
                // are deleted by id.
                templateDomainDO.deleteRows("TargetComputerDetails", (Criteria) null);
                OSDUtil.getInstance().getPersistence().update(templateDomainDO);
                List templateIDList = DBUtil.getColumnValuesAsList(templateDomainDO.getRows("DeploymentTemplate"), "TEMPLATE_ID");
                OSDDeploymentUtil.getInstance().deleteTemplates(templateIDList);
            }
            
            DataObject imageDomainDO = OSDImagingUtil.getInstance().getImageDomainDO(domainName);
            if (!imageDomainDO.isEmpty()) {
                osdLogger.log(Level.INFO, "Removing image domain mapping for domain : " + domainName);
                List imageIDList = DBUtil.getColumnValuesAsList(imageDomainDO.getRows("ImageDetails"), "IMAGE_ID");
                DataObject templateDO = OSDDeploymentUtil.getInstance().getDeploymentTemplateDO(new Criteria(Column.getColumn("DeploymentTemplate", "IMAGE_ID"), imageIDList.toArray(), QueryConstants.IN));
                if (!templateDO.isEmpty()) {
                    List templateIDList = DBUtil.getColumnValuesAsList(templateDO.getRows("DeploymentTemplate"), "TEMPLATE_ID");
                    OSDDeploymentUtil.getInstance().deleteTemplates(templateIDList);
                }
            }
            
            DataObject shareRepoDomainDO = OSDShareRepository.getInstance().getShareRepoDomainDO(domainID);
            if (!shareRepoDomainDO.isEmpty()) {
                osdLogger.log(Level.INFO, "Removing share repository domain mapping for domain : " + domainName);
                List shareRepoIDList = DBUtil.getColumnValuesAsList(shareRepoDomainDO.getRows("ShareRepository"), "SHARE_REPOSITORY_ID");
                for (Object shareRepoID : shareRepoIDList) {
                    // Each repository's branch office id comes from its relation row in the same
                    // data object and is passed to the delete.
                    Long roID = (Long)shareRepoDomainDO.getRow("ShareRepoToBranchOfficeRel", new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "SHARE_REPOSITORY_ID"),shareRepoID,QueryConstants.EQUAL)).get("BRANCH_OFFICE_ID");
                    OSDShareRepository.getInstance().deleteShareRepository((Long) shareRepoID, roID, false);
                }
            }
            return true;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while removing domain mapping in OSDeployment for domain : " + domainName);
            return false;
        }
    }
    
    /**
     * Reads osd-product.conf under the installation's conf/OSDeployer folder on every call; an
     * absent key gives "" and a read failure gives null.
     */
    public String getOSDProductProperty(String key) {
        String value = null;
        try {
            String confname = SyMUtil.getInstallationDir() + File.separator + "conf" + File.separator + "OSDeployer" + File.separator + "osd-product.conf";
            osdLogger.log(Level.FINE, "***********getOSDProductProperty***********confname: " + confname);

            Properties props = FileAccessUtil.readProperties(confname);
            value = props.getProperty(key);
            if (value == null) {
                value = "";
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception while getting OSD product property: "+key, ex);
        }
        return value;
    }
    
    /**
     * Refreshes OSDServerInfo from the host and DC settings, rewrites OSDConfig.json from it, then
     * removes the agent transform files.
     */
    public void dcServerInfoModified() {
        try {
            DataObject serverInfoDO = updateServerInfo("OSDServerInfo");
            addOrUpdateServerInfoJSON(serverInfoDO);
            deleteMST();
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while updating Server info from DC...", e);
        }
    }
    
    /**
     * Applies an IPv4 address from the UI: invalid input or an address equal to the stored
     * OSDServerInfo IP changes nothing. Otherwise SERVER_MAC_IPADDR is set on DCServerInfo, the DC
     * server info cache is reloaded from the table, and dcServerInfoModified rebuilds the OSD
     * server row and files. Returns TRUE once that path completes; errors are logged and give
     * FALSE.
     */
    public Boolean saveOSDServerIP(String serverIPFromUI) throws Exception {
        Boolean isIPChanged = Boolean.FALSE;
        try {
            if (validateIP(serverIPFromUI)) {
                String serverIPFromDB = getServerIPFromDB();
                osdLogger.log(Level.INFO, "ServerIP from DB :" + serverIPFromDB);
                osdLogger.log(Level.INFO, "ServerIP from UI :" + serverIPFromUI);
                if (!serverIPFromDB.equals(serverIPFromUI)) {
                    // The update has no criteria, so every DCServerInfo row gets the address, and
                    // the cache reload runs before dcServerInfoModified rereads server info.
                    UpdateQuery dcServerInfo = new UpdateQueryImpl("DCServerInfo");
                    dcServerInfo.setUpdateColumn("SERVER_MAC_IPADDR", serverIPFromUI);
                    OSDUtil.getInstance().getPersistence().update(dcServerInfo);
                    SyMUtil.addOrUpdateDCServerInfoCache(SyMUtil.getDCServerInfoFromDB());
                    dcServerInfoModified();
                    isIPChanged = Boolean.TRUE;
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while updating Server Ip Address...", e);
        }
        return isIPChanged;
    }
    
    public String getServerIPFromDB() throws Exception {
        try {
            DataObject osdServerInfo = OSDUtil.getInstance().getPersistence().get("OSDServerInfo", (Criteria) null);
            return osdServerInfo.getFirstValue("OSDServerInfo", "SERVER_MAC_IPADDR").toString();
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception occurred while fetching Server IP from DB...", e);
            throw e;
        }
    }
    
    public boolean validateIP(String ipAddress) {
        if (!ipAddress.isEmpty()) {
            Pattern pattern = Pattern.compile("^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
            Matcher matcher = pattern.matcher(ipAddress);
            return matcher.matches();
        }
        return false;
    }

    /**
     * Returns COMPUTER_AD_CHECK, first inserting "true" when it is absent and then reading it
     * again through a recursive call.
     */
    public String getAdCheckValue() {
        String isADAllowed = OSDUtil.getInstance().getOSDParameter("COMPUTER_AD_CHECK");
        if (null == isADAllowed) {
            OSDUtil.getInstance().setOSDParams("COMPUTER_AD_CHECK", String.valueOf(true));
            isADAllowed = getAdCheckValue();
        }
        return isADAllowed;
    }

    /**
     * Holds the auth_token and dynamic_key security parameters under VALUE1 and VALUE2, the keys
     * getServerInfoServerObject copies into the JSON.
     */
    public Properties getAuthProperties() {
        Properties authProperties = new Properties();
        authProperties.put("VALUE1",SecurityUtil.getSecurityParameter("auth_token"));
        authProperties.put("VALUE2",SecurityUtil.getSecurityParameter("dynamic_key"));
        return authProperties;
    }
    
    /**
     * Defaults to enabled: only a stored "false" in any case returns "false"; an absent parameter
     * or any other value returns "true".
     */
    public String getAutomaticDriverCollection() {
        String isAutoDriverCollectionEnabled = OSDUtil.getInstance().getOSDParameter("AUTOMATIC_DRIVER_COLLECTION");
        if ( isAutoDriverCollectionEnabled != null && isAutoDriverCollectionEnabled.equalsIgnoreCase("false")) {
            isAutoDriverCollectionEnabled = "false";
        } else {
            isAutoDriverCollectionEnabled = "true";
        }
        return isAutoDriverCollectionEnabled;
    }
   
}
