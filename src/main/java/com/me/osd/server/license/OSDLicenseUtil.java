/*
 * Answers license questions for the OS deployment module: how many workstation and server
 * deployments are allowed, how many are used or left, and how many retirements fit. Limits come
 * from the "OSDeployer" module properties, the OSDDefaultLicenseCount table, free-edition
 * defaults, or trial values stored as OSD parameters, and getLicenseDetails chooses among these
 * sources. A trial is granted by setTrialLicense and checked by getTrialEligibility.
 * removeTrialLicense ends it and then moves machines above the regular limit back to not-deployed.
 * Limits travel as strings, with "unlimited" and -1 meaning no limit, and most failures are logged
 * and turned into null, -1, 0 or false.
 */
package com.me.osd.server.license;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.license.FreeEditionHandler;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDMETrackUtil;
import com.me.osd.server.util.OSDUtil;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stateless apart from the logger, so one shared instance serves every caller through getInstance.
 */
public class OSDLicenseUtil 
{
    private static OSDLicenseUtil osdLicenseUtil = null;
    private Logger osdLogger = Logger.getLogger("OSDLogger");
    private static final String OSD_LICENSE_DETAILS = "OSD_LICENSE_DETAILS";
    
    /**
     * Synchronized so that concurrent first calls cannot create two instances; later calls return
     * the same object.
     */
    public static synchronized OSDLicenseUtil getInstance() 
    {
        if (osdLicenseUtil == null) {
            osdLicenseUtil = new OSDLicenseUtil();
        }
        return osdLicenseUtil;
    }
    
    /**
     * Returns the limit for a property name such as "NumberOfWorkstationMachines", or null when
     * any step throws.
     */
    public String getLicenseDetails(String licenseProperty){
        // Read before the branches because both the empty-properties test and the final lookup use
        // it.
        Properties osdLicenseProperties = getOSDLicenseDetails();
        try {
            // With the endpoint service on, the endpoint workstation count is returned whatever
            // property was asked for, so server queries get the same number.
            if(LicenseProvider.getInstance().getLicenseType() != null && LicenseProvider.getInstance().isEndpointServiceEnabled()){
                return LicenseProvider.getInstance().getNoOfWorkstationEndpointLicense();
            }
            // No module properties: a license type of "T" reads the default table, an applied
            // trial uses the trial values, and anything else falls back to the free-edition count.
            if (osdLicenseProperties == null || osdLicenseProperties.isEmpty()) {
                String licenseType = LicenseProvider.getInstance().getLicenseType();
                if(licenseType != null && licenseType.equalsIgnoreCase("T")) {
                    return getDefaultLicenseDetails(licenseProperty);  
                } else if(Boolean.valueOf(OSDUtil.getInstance().getOSDParameter("TRIAL_APPLIED"))) {
                    return getTrialLicenseValue(licenseProperty);
                }
                return String.valueOf(FreeEditionHandler.getInstance().getFreeEditionOSDeployments(licenseProperty));
            }
            // Even with module properties present, an applied trial overrides them.
            Object isTrialLicense = OSDUtil.getInstance().getOSDParameter("TRIAL_APPLIED");
            if (isTrialLicense != null && Boolean.valueOf(isTrialLicense.toString())) {
                return getTrialLicenseValue(licenseProperty);
            }
            // A property missing from the set makes get return null, and toString throws; the
            // catch then turns this into a null result.
            return osdLicenseProperties.get(licenseProperty).toString();
        }catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getLicensedDeploymentCount : ",e);
        }
        return null;
    }
    
    /**
     * Returns the module properties registered under "OSDeployer"; null or empty means no module
     * license, which callers treat as the fallback case.
     */
    public Properties getOSDLicenseDetails(){
        Object cacheValue = OSDUtil.getInstance().getDetailsFromCache(OSD_LICENSE_DETAILS);
        Properties osdLicenseProperties = null;
        if(cacheValue != null)
        {
            osdLicenseProperties = LicenseProvider.getInstance().getModuleProperties("OSDeployer");
        } else {
            osdLicenseProperties = LicenseProvider.getInstance().getModuleProperties("OSDeployer");
        }
        return osdLicenseProperties;
    }
    
    /**
     * Fetches the OSDDefaultLicenseCount rows whose LICENSE_TYPE equals the property name; the
     * last Criteria argument is false, which turns off case sensitivity for the match. Data access
     * errors are logged and rethrown so callers see them.
     */
    public DataObject getOSDLicenseDO(String licenseProperty) throws Exception {
        DataObject licenseDO = null;
        try {
           licenseDO = OSDUtil.getInstance().getPersistence().get("OSDDefaultLicenseCount", new Criteria(Column.getColumn("OSDDefaultLicenseCount", "LICENSE_TYPE"),licenseProperty,QueryConstants.EQUAL,false));
        }catch(DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception in getOSDLicenseDO : ",e);
            throw e;
        }
        return licenseDO;
    }
    
    /**
     * Used when the license type is trial and there are no module properties: an applied trial
     * wins, otherwise LICENSE_COUNT is read from the first matching table row.
     */
    public String getDefaultLicenseDetails(String licenseProperty){
        try {
            Object isTrialLicense = OSDUtil.getInstance().getOSDParameter("TRIAL_APPLIED");
            if (isTrialLicense != null && Boolean.valueOf(isTrialLicense.toString())) {
                return getTrialLicenseValue(licenseProperty);
            }
            // If no row matches, getFirstValue yields nothing usable, and the resulting exception
            // ends in a null return.
            return getOSDLicenseDO(licenseProperty).getFirstValue("OSDDefaultLicenseCount", "LICENSE_COUNT").toString();
        }catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getDefaultLicenseDetails : ",e);
        }
        return null;
    }
    
    /**
     * Trial limits: workstations come from the TRIAL_WORKSTATIONS parameter written by
     * setTrialLicense, and servers are fixed at 10, matching TRIAL_SERVERS. Other properties fall
     * back to module properties, then to the default table.
     */
    public String getTrialLicenseValue(String licenseProperty) {
        try {
            if(licenseProperty.equalsIgnoreCase("NumberOfWorkstationMachines")) {
                return OSDUtil.getInstance().getOSDParameter("TRIAL_WORKSTATIONS");
            } else if (licenseProperty.equalsIgnoreCase("NumberOfServerMachines")) {
                return String.valueOf(10);
            }
            Properties osdLicenseProperties = getOSDLicenseDetails();
            if(osdLicenseProperties == null || osdLicenseProperties.isEmpty()) {
                return getOSDLicenseDO(licenseProperty).getFirstValue("OSDDefaultLicenseCount", "LICENSE_COUNT").toString();
            }
            return osdLicenseProperties.get(licenseProperty).toString();
        }catch(Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getDefaultLicenseDetails : ",e);
        }
        return null;
    }
    
    /**
     * Sum of deployed server and desktop machine counts; -1 stays when the first lookup throws.
     */
    public int getDeployedMachinesCount(){
        int deployedMachinesCount = -1;
        
        try{
            deployedMachinesCount = OSDDeploymentUtil.getInstance().getDeployedMACCount(OSDConstants.SERVER_OS_STATUS);
            deployedMachinesCount += OSDDeploymentUtil.getInstance().getDeployedMACCount(OSDConstants.DESKTOP_OS_STATUS);
             deployedMachinesCount = deployedMachinesCount != -1 ? deployedMachinesCount+1 : deployedMachinesCount;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getDeployedMachinesCount : ",e);
        }
        return deployedMachinesCount;
    }
    
    /**
     * Count of deployed machines for one type, or -1 when the lookup throws.
     */
    public int getDeployedMachinesCount(int machineType){
        int deployedMachinesCount = -1;
        getLicenseCacheName(machineType);
        
        try{
            deployedMachinesCount = OSDDeploymentUtil.getInstance().getDeployedMACCount(machineType);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getDeployedMachinesCount : ",e);
        }
        return deployedMachinesCount;
    }

    /**
     * Any type other than the server status maps to the desktop name.
     */
    public String getLicenseCacheName(int machineType) {
        return (machineType == OSDConstants.SERVER_OS_STATUS.intValue()) ? "DEPLOYED_SERVER_MACHINES_COUNT" : "DEPLOYED_DESKTOP_MACHINES_COUNT";
    }
    
    /**
     * Passes straight through to OSDUtil, which stores whether the named message is hidden.
     */
    public void hideOrShowLicenseMessages(String messageName,boolean hideMsg){
        OSDUtil.getInstance().updateMessageDisplayStatus(messageName, hideMsg);
    }
    
    /**
     * Example: limit "20" with 7 deployed gives 13. A count of -1 gives the full 20, and a null or
     * "unlimited" limit gives -1.
     */
    public int getMachineDeploymentLeft(int machineType) {
        int machineDeploymentLeft = getInstance().getDeployedMachinesCount(machineType);
        String limit = getLicenseLimit(machineType);
        if(limit!=null && !limit.equalsIgnoreCase("unlimited"))
        {
            if(machineDeploymentLeft!=-1){
                // parseInt throws NumberFormatException for any non-numeric limit other than
                // "unlimited", and this method does not catch it.
                machineDeploymentLeft = Integer.parseInt(limit)-machineDeploymentLeft;
            }
            else if(machineDeploymentLeft==-1)
            {
                machineDeploymentLeft = Integer.parseInt(limit);
            }
        }else
        {
            machineDeploymentLeft = -1;
        }
        return machineDeploymentLeft;
    }
   private String getLicenseLimit(int osType)
    {

        // The Integer constant is unboxed for the comparison, and any type other than desktop
        // reads the server property.
        String licensePropertyName = osType == OSDConstants.DESKTOP_OS_STATUS ? "NumberOfWorkstationMachines" : "NumberOfServerMachines";
        String limit = getLicenseDetails(licensePropertyName);
        return limit;
    }
  
 /**
  * Counts DeployedMACAddresses rows whose LIVE_STATUS is not-deployed; returns 0 when there are
  * none or when the query throws.
  */
 private int getNonDeployedLicensedMacCount()
    {
        int nonDeployedTargetCount = 0;
        DataObject targetDO = null;
        Criteria nonDeployedCrit = null;
        try {
             nonDeployedCrit = new Criteria(Column.getColumn("DeployedMACAddresses","LIVE_STATUS"), OSDConstants.TARGET_NOT_DEPLOYED_STATUS, QueryConstants.EQUAL);
           targetDO =  OSDUtil.getInstance().getDeployedMacAddressDO(nonDeployedCrit);
           if (targetDO.isEmpty()) {
               return nonDeployedTargetCount;
           }
           else {
               nonDeployedTargetCount = targetDO.size("DeployedMACAddresses");
               return nonDeployedTargetCount;
           }
       }
       catch (Exception e) {
           osdLogger.log(Level.SEVERE, "exception in getting non deployed mac addresses:",e);
       }
       return nonDeployedTargetCount;
   }
 
 /**
  * Checks the requested retirements against the licensed machine count.
  * @param retirementsRequired number of machines to be retired
  * @return -1 if the retirements fit within the license limit, otherwise the number of retirements still allowed
  */
 
 public int checkIfRetiredEnabled(int retirementsRequired)
 {
     // Example: a workstation limit of 50 and a server limit of 10 with the endpoint service off
     // give 60 allowed. With 55 already retired and 10 requested, 65 exceeds 60, so the method
     // returns 60 minus 55, which is 5.
     Criteria retiredCrit;
     int retiredMachines;
     int retiredEnabled;
     try{
         retiredCrit = new Criteria(Column.getColumn("DeployedMACAddresses","LIVE_STATUS"), OSDConstants.TARGET_RETIRED_STATUS, QueryConstants.EQUAL);
       retiredMachines =  OSDUtil.getInstance().getPersistence().get("DeployedMACAddresses",retiredCrit).size("DeployedMACAddresses");
       String workStationCount = getInstance().getLicenseLimit(OSDConstants.DESKTOP_OS_STATUS);
       String serverCount = getInstance().getLicenseLimit(OSDConstants.SERVER_OS_STATUS);
       int totalRetirements = retirementsRequired+retiredMachines;
       int allowedMachines;
       // A null limit makes equalsIgnoreCase throw, which lands in the catch and returns 0.
       if(workStationCount.equalsIgnoreCase("unlimited") || serverCount.equalsIgnoreCase("unlimited"))
         return -1;
       else {
           allowedMachines = Integer.parseInt(workStationCount);
           // With the endpoint service on, getLicenseDetails returns the endpoint count for both
           // properties, so adding the server limit would count it twice.
           if(!LicenseProvider.getInstance().isEndpointServiceEnabled())
               allowedMachines+=Integer.parseInt(serverCount);
       if(totalRetirements<=allowedMachines)
           return -1;
       else
       {
           // With nothing retired yet, the whole allowance is still available.
           if(retiredMachines<=0)
               return allowedMachines;
           else
           {
               retiredEnabled = allowedMachines-retiredMachines;
               return retiredEnabled;
           }
       }
       }
     }
      catch(Exception e)
     {
         osdLogger.log(Level.SEVERE, "Exception in checkIfRetiredEnabled:", e);
     }
     return 0;
 }
 
 /**
  * Eligible only when the endpoint service is off, no trial has been recorded, the current time is
  * before a fixed cutoff, the workstation limit is at most 5, at least 2 machines are deployed and
  * the license type is "R".
  */
 public Boolean getTrialEligibility() {
     Boolean isEligible = Boolean.FALSE;
     try{
         boolean isEndpointServiceEnabled = LicenseProvider.getInstance().isEndpointServiceEnabled();
         if(isEndpointServiceEnabled)
             return false;
         Object isAlreadyApplied = OSDUtil.getInstance().getOSDParameter("TRIAL_APPLIED");
         String trialExpiration ="2018/09/30 09:00:00"; 
         SimpleDateFormat sdf	= new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
         Date date = sdf.parse(trialExpiration);  
         long expirationMillis = date.getTime();
         if(isAlreadyApplied == null && System.currentTimeMillis() < expirationMillis) {
             // An "unlimited" limit makes parseInt throw; the catch then leaves the result false.
             int workstationLimit = Integer.parseInt(getInstance().getLicenseLimit(OSDConstants.DESKTOP_OS_STATUS.intValue()));
             if(workstationLimit <= 5){
                 String dcLicenseType = LicenseProvider.getInstance().getLicenseType();
                 int licensedMachine = getDeployedMachinesCount();
                 if(licensedMachine >= 2 && dcLicenseType.equalsIgnoreCase("R")) {
                     isEligible = Boolean.TRUE;
                 }
             }
         }
         else if( isAlreadyApplied != null && Boolean.valueOf(isAlreadyApplied.toString())) {
             removeTrialLicense();
         }
     }
     catch(Exception e)
     {
         osdLogger.log(Level.SEVERE, "exception in getting trial license ", e);
     }
     return isEligible;
 }
 
 /**
  * Writes the trial to the install properties ("etl", "es", "ew", "ete") and to the OSD
  * parameters, then notifies the listener. An exception part-way leaves earlier writes in place
  * and returns false.
  */
 public boolean setTrialLicense() {
     Boolean setVal = Boolean.TRUE;
     try{
         String currentTime = String.valueOf(System.currentTimeMillis());
         // Integer division already truncates, so floor changes nothing; 25 managed computers give
         // 12 trial workstations.
         int workstations = (int)Math.floor(Integer.parseInt(LicenseProvider.getInstance().getNoOfComutersManaged()) /2 );
         OSDExtendedTrial.getInstance().updateOSDInstallProperty("etl", String.valueOf(Boolean.TRUE));
         OSDExtendedTrial.getInstance().updateOSDInstallProperty("es", String.valueOf(10));
         OSDExtendedTrial.getInstance().updateOSDInstallProperty("ew",String.valueOf(workstations));
         OSDExtendedTrial.getInstance().updateOSDInstallProperty("ete",currentTime);
         // Both stores get the same timestamp string, and removeTrialLicense later measures the
         // trial period from TRIAL_APPLIED_TIMESTAMP.
         OSDUtil.getInstance().updateOSDParameter("TRIAL_APPLIED", String.valueOf(Boolean.TRUE));
         OSDUtil.getInstance().updateOSDParameter("TRIAL_APPLIED_TIMESTAMP", currentTime);
         OSDUtil.getInstance().updateOSDParameter("TRIAL_WORKSTATIONS", String.valueOf(workstations));
         OSDUtil.getInstance().updateOSDParameter("TRIAL_SERVERS", String.valueOf(10));
         OSDMETrackUtil.getInstance().invokeExtendedTrialLicenseListener();
     }
     catch(Exception e)
     {
         osdLogger.log(Level.SEVERE, "Exception set trial license :", e);
         setVal = Boolean.FALSE;
     }
     return setVal;
 }
 
 /**
  * Ends an applied trial once its period has passed. TRIAL_APPLIED is cleared first so that later
  * limit lookups no longer use trial values, then surplus machines are freed and "etl" is reset.
  */
 public Boolean removeTrialLicense() {
    Boolean isRemoved = Boolean.FALSE;
    try{
        Object isTrialApplied = OSDUtil.getInstance().getOSDParameter("TRIAL_APPLIED");
        if( isTrialApplied != null && Boolean.valueOf(isTrialApplied.toString())) {
            // A missing or non-numeric timestamp throws here, and the catch leaves the trial in
            // place.
            Long appliedTimeMillis = Long.parseLong(OSDUtil.getInstance().getOSDParameter("TRIAL_APPLIED_TIMESTAMP"));
            Long appliedDuration = System.currentTimeMillis()-appliedTimeMillis;
            // trial lasts 30 days
            if(appliedDuration > 2592000000L) {
                OSDUtil.getInstance().updateOSDParameter("TRIAL_APPLIED", String.valueOf(Boolean.FALSE));
                freeLicensesForTrialMachines();
                OSDExtendedTrial.getInstance().updateOSDInstallProperty("etl", String.valueOf(Boolean.FALSE));
            }
        }
    }
    catch(Exception e) {
        osdLogger.log(Level.SEVERE, "Exception in removeing trial license:", e);
    }
    return isRemoved;
 }
 
/**
 * Compares deployed counts per type with the regular limits: module properties if present,
 * otherwise free-edition values. A type over its limit has its deployed machines moved to
 * not-deployed. A count of -1 from a failed lookup never exceeds a limit.
 */
public void freeLicensesForTrialMachines()throws Exception
 {
     int deployedWorkstations, deployedServers, workstationLimit, serverLimit;  
     
     try{
         Properties osdLicenseProperties = null;
         workstationLimit = 0;
         serverLimit = 0;
         osdLicenseProperties = LicenseProvider.getInstance().getModuleProperties("OSDeployer");
         if (osdLicenseProperties != null) {
             workstationLimit =  Integer.parseInt(osdLicenseProperties.getProperty("NumberOfWorkstationMachines"));
             serverLimit =  Integer.parseInt(osdLicenseProperties.getProperty("NumberOfServerMachines"));
         }
         else {
             workstationLimit =  Integer.parseInt(String.valueOf(FreeEditionHandler.getInstance().getFreeEditionOSDeployments("NumberOfWorkstationMachines")));
             serverLimit =  Integer.parseInt(String.valueOf(FreeEditionHandler.getInstance().getFreeEditionOSDeployments("NumberOfServerMachines")));

         }
         deployedWorkstations = getDeployedMachinesCount(OSDConstants.DESKTOP_OS_STATUS.intValue());
         deployedServers = getDeployedMachinesCount(OSDConstants.SERVER_OS_STATUS.intValue());
         if(deployedWorkstations > workstationLimit) {
             moveToNonDeployedStatus(OSDConstants.DESKTOP_OS_STATUS, workstationLimit); 
          }
         if(serverLimit < deployedServers) {
             moveToNonDeployedStatus(OSDConstants.SERVER_OS_STATUS, serverLimit);
         }
     }    
     catch(Exception e)
     {
         osdLogger.log(Level.SEVERE, "Exception in freeing licenses for trial machines:", e);
     }
 }
 
/**
 * Sets LIVE_STATUS to not-deployed on every deployed row of the given machine type, then stores
 * all changes with one persistence update. Errors are logged and not rethrown.
 */
public void moveToNonDeployedStatus(int licenseType, int limit) throws Exception {
    try {
        Criteria trialLicenseCrit = new Criteria(Column.getColumn("DeployedMACAddresses", "MACHINE_TYPE"), Integer.valueOf(licenseType), QueryConstants.EQUAL);
        trialLicenseCrit = trialLicenseCrit.and(Column.getColumn("DeployedMACAddresses", "LIVE_STATUS"), OSDConstants.TARGET_DEPLOYED_STATUS, QueryConstants.EQUAL);
        DataObject dataObject = OSDUtil.getInstance().getPersistence().get("DeployedMACAddresses", trialLicenseCrit);
        if (!dataObject.isEmpty()) {
            Iterator rowIterator = dataObject.getRows("DeployedMACAddresses");
            while (rowIterator.hasNext()) {
                Row row = (Row) rowIterator.next();
                row.set("LIVE_STATUS", OSDConstants.TARGET_NOT_DEPLOYED_STATUS);
                dataObject.updateRow(row);
            }
            // Rows are only changed in memory until this update writes the whole DataObject back.
            OSDUtil.getInstance().getPersistence().update(dataObject);
        }
    } catch (Exception e) {
        osdLogger.log(Level.SEVERE, "Exception in moving licenses to non deployed statuses on removing trial period:", e);
    }
}

/**
 * For a terminating status from the first list, licenses are released only if DeploymentDetails
 * holds no row for this MAC address with a status from the second list.
 */
public void checkLicenseRemoval(int deploymentStatus, Long macAddressId) {
    try{
        osdLogger.log(Level.INFO, "checkLicenseRemoval:"+deploymentStatus);
        Integer[] terminateFailedStatuses = {-3,0,5,13,15,17};
        Integer[] terminateLicensedStatuses = {-2,1,6,7,8,9,10,11,12,19,20};
        // release the licenses only if the machine never reached a licensed status
        if(Arrays.asList(terminateFailedStatuses).contains(deploymentStatus)) {
            Criteria successCrit = new Criteria(Column.getColumn("DeploymentDetails", "MAC_ADDRESS_ID"), macAddressId, QueryConstants.EQUAL);
            // The Integer array is passed as the value of an IN condition, so it matches any of
            // those statuses.
            successCrit = successCrit.and(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"),terminateLicensedStatuses, QueryConstants.IN);
            DataObject dataObject = OSDUtil.getInstance().getPersistence().get("DeploymentDetails", successCrit);
            if (dataObject == null || dataObject.isEmpty())
            OSDDeploymentUtil.getInstance().releaseLicenses(macAddressId);
        }
    }catch(Exception e){
               osdLogger.log(Level.SEVERE," EXception in checkLicenseRemoval:",e);
    }
}
 
/**
 * Returns true only when retired machines exist and their count is below a fifth of the total
 * license count, rounded up. No retired rows, a count at or above that share, or an error all give
 * false.
 */
public boolean isRetirementLimitExceeded() {
    try{
        Criteria retireCrit = new Criteria(Column.getColumn("DeployedMACAddresses","LIVE_STATUS"), OSDConstants.TARGET_RETIRED_STATUS, QueryConstants.EQUAL);
        DataObject dataObject = OSDUtil.getInstance().getPersistence().get("DeployedMACAddresses", retireCrit);
        if(dataObject.isEmpty()) {
            return false;
        }        
        int allowedMachines = getTotalLicenseCount();
        // Example: 12 licenses give ceil(2.4), which is 3; with 2 retired the method returns true,
        // and with 3 it returns false.
        allowedMachines = (int)Math.ceil(allowedMachines/5.0);
        int retireCount = dataObject.size("DeployedMACAddresses");
        if(retireCount >= allowedMachines){
            return false;
        }
    }
    catch(Exception e)
    {
        osdLogger.log(Level.SEVERE,"Exception in isRetirementLimitExceeded:",e);
        return false;
    }
    return true;
}
 
/**
 * Sum of workstation and server limits, or the workstation limit alone when the endpoint service
 * is on. An "unlimited" or null limit throws inside the try, and the value reached so far, often
 * 0, is returned.
 */
public Integer getTotalLicenseCount(){
     Integer licenseCount = 0;
    try{
        String workStationCount = getInstance().getLicenseLimit(OSDConstants.DESKTOP_OS_STATUS);
        String serverCount = getInstance().getLicenseLimit(OSDConstants.SERVER_OS_STATUS);
        licenseCount = Integer.parseInt(workStationCount);
        if(!LicenseProvider.getInstance().isEndpointServiceEnabled())
            licenseCount += Integer.parseInt(serverCount);
    }catch(Exception e) {
        osdLogger.log(Level.SEVERE,"exception getTotalLicenseCount:",e);
    }
    return licenseCount;
}

/**
 * True only when the platform license type is "T", ignoring case; a null type or an error gives
 * false.
 */
public boolean isLicenseTypeTrial(){
    boolean isTrialLicense = false;
    try{
        String licenseType = LicenseProvider.getInstance().getLicenseType();
        if(licenseType!=null && licenseType.equalsIgnoreCase("T")) {
            isTrialLicense = true;
        }
    }catch(Exception e) {
        osdLogger.log(Level.SEVERE,"exception isLicenseTypeTrial:",e);
    }
    return isTrialLicense;
}
}
