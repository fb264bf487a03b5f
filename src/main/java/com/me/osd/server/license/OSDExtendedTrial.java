/*
 * Keeps the extended-trial licence state for OS deployment in one installation property named
 * "osd", held as key-value pairs joined by "-" and separated by "|". getExistingProperties parses
 * that string into Properties, and propertyToString turns Properties back into it. The other
 * methods read, change and rewrite it through SyMUtil. checkAppliedLicenseCount rebuilds the whole
 * string from the current module licence counts plus the stored trial keys, while
 * updateOSDInstallProperty changes one key and calls checkAppliedLicenseCount first when nothing
 * is stored yet. updateExtendedTrialLicense copies the stored trial keys into OSD parameters, and
 * sendSupportMail mails a notice about a trial activation.
 */
package com.me.osd.server.license;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.FreeEditionHandler;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.mailmanager.MailDetails;
import com.me.devicemanagement.framework.server.mailmanager.MailProcessor;
import com.me.devicemanagement.framework.server.util.Encoder;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.webclient.settings.SettingsUtil;
import com.me.osd.server.util.OSDUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDExtendedTrial
{
    /**
     * Lazily created shared instance, assigned only inside the synchronized getInstance, so every
     * caller gets the same object.
     */
    private static OSDExtendedTrial osdExtendedTrial = null;
    private Logger osdLogger = Logger.getLogger("OSDLogger");
    private static final String OSD_LICENSE_DETAILS = "OSD_LICENSE_DETAILS";
    /**
     * Method to get instance OSDExtendedTrial instance
     * @return OSDExtendedTrial instance
     */
    public static synchronized OSDExtendedTrial getInstance()
    {
        if(osdExtendedTrial == null)
        {
            osdExtendedTrial =  new OSDExtendedTrial();
        }
        return osdExtendedTrial;
    }
    /**
     * Method to update the extended trial licenses. Fetch the OSD extended trial information and update the same in Database
     */
    public void updateExtendedTrialLicense()
    {
        try
        {
            // The raw stored string, for example "etl-true|ete-1000|es-2|ew-5", which the next
            // line turns into four keys.
            String osdLicenseProperty =SyMUtil.getInstallationProperty("osd");
            Properties licenseProperty=getExistingProperties(osdLicenseProperty);
            // The four trial keys are copied only when the trial flag "etl" is stored; getProperty
            // gives null for any of the other three keys that is absent.
            if(licenseProperty.containsKey("etl")){    
                OSDUtil.getInstance().updateOSDParameter("TRIAL_APPLIED",licenseProperty.getProperty("etl"));
                OSDUtil.getInstance().updateOSDParameter("TRIAL_APPLIED_TIMESTAMP",licenseProperty.getProperty("ete"));
                OSDUtil.getInstance().updateOSDParameter("TRIAL_SERVERS",licenseProperty.getProperty("es"));
                OSDUtil.getInstance().updateOSDParameter("TRIAL_WORKSTATIONS",licenseProperty.getProperty("ew"));
            }
        }
        catch(Exception e)
        {
            // Any failure, including a parse error in the stored string, is logged here and not
            // passed on to the caller.
            osdLogger.log(Level.SEVERE,"Exception in updateExtendedTrialLicense:",e);
        }
    }
    /**
     * Parses the OSD install property string (key-value pairs separated by '|') into properties.
     * @param osdLicenseProperty property string to be parsed
     * @return Properties
     */
    public Properties getExistingProperties(String osdLicenseProperty) {
        Properties licenseProperty = new Properties();
        try {
            // A null input throws on isEmpty and is caught below, so the caller gets empty
            // Properties; an empty string also gives empty Properties.
            if(!osdLicenseProperty.isEmpty()){
                String[] propertyArray=osdLicenseProperty.split("\\|");
                for(String property:propertyArray){
                    // The key is the text before the first "-" and the value the text up to the
                    // next "-"; for example "es-2|ew-5" gives es=2 and ew=5. A pair with no "-"
                    // throws on keyValue[1], and the catch keeps only the pairs read before it.
                    String[] keyValue=property.split("-");
                    licenseProperty.put(keyValue[0], keyValue[1]);
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE,"Exception in getExistingProperties:",e);
        }
        return licenseProperty;
    }
    /**
     * Check applied license count to verify whether workstation licenses are less than or equal to 5 and the extended trial has not expired.
     */
    public void checkAppliedLicenseCount()
    {
        try
        {
            Properties osdLicenseProperties = null;
        // A null result means there is no "OSDeployer" module licence, and the free-edition
        // deployment counts are used instead.
        osdLicenseProperties = LicenseProvider.getInstance().getModuleProperties("OSDeployer");
        Properties writeOSDLicenseProperties = new Properties();
        Properties osdLicenseProperty = new Properties();
        Properties existingProperties = getExistingProperties(SyMUtil.getInstallationProperty("osd"));
        Long workStationLicenses=0L;
        if(osdLicenseProperties != null){
            // parseLong throws on a missing or non-numeric count; the catch at the end then skips
            // the write, so the stored string stays unchanged.
            workStationLicenses=Long.parseLong(osdLicenseProperties.getProperty("NumberOfWorkstationMachines"));
            osdLicenseProperty.put("sl", osdLicenseProperties.getProperty("NumberOfServerMachines"));
            osdLicenseProperty.put("wl", workStationLicenses);
        }
        else{
            workStationLicenses=Long.parseLong(String.valueOf(FreeEditionHandler.getInstance().getFreeEditionOSDeployments("NumberOfWorkstationMachines")));
            osdLicenseProperty.put("sl", String.valueOf(FreeEditionHandler.getInstance().getFreeEditionOSDeployments("NumberOfServerMachines")));
            osdLicenseProperty.put("wl", workStationLicenses);
        }
           // Trial expiry is checked only when a trial start time "ete" was stored; without it, no
           // "etl" key is written.
           if(existingProperties.containsKey("ete")){ //No I18N
           // Adds 2,592,000,000 ms, which is 30 days, to the stored start time; for example,
           // ete=1,000,000,000,000 expires at 1,002,592,000,000.
           Long expirationDate=Long.parseLong(existingProperties.getProperty("ete"))+2592000000L; //No I18N
              // The trial stays active only while both conditions hold; for example, 6 workstation
              // licences end it even inside the 30 days.
              if(expirationDate>=System.currentTimeMillis()&&workStationLicenses<=5){
            osdLicenseProperty.setProperty("etl", String.valueOf(true)); //No I18N
            osdLicenseProperty.setProperty("ete", existingProperties.getProperty("ete"));
            } 
            else{
                // Trial machines are freed only when the stored flag was true, so a trial already
                // marked false does not release licences a second time.
                if(Boolean.valueOf(existingProperties.getProperty("etl"))){
                OSDLicenseUtil.getInstance().freeLicensesForTrialMachines();
                }
                    existingProperties.setProperty("etl", String.valueOf(false)); //No I18N
                    osdLicenseProperty.setProperty("etl", String.valueOf(false)); //No I18N
                    osdLicenseProperty.setProperty("ete", existingProperties.getProperty("ete"));
                }
           }    
           // The trial server and workstation counts are carried over only when "etl" was set
           // above and both counts were stored.
           if(osdLicenseProperty.containsKey("etl")&&(existingProperties.containsKey("es"))&&(existingProperties.containsKey("ew"))){ //No I18N
            osdLicenseProperty.put("es",existingProperties.getProperty("es"));
            osdLicenseProperty.put("ew",existingProperties.getProperty("ew"));
            } 
            if(existingProperties.containsKey("ete")){
            osdLicenseProperty.put("ete",existingProperties.getProperty("ete"));
           }
            // The whole "osd" value is replaced, so the written string holds only sl, wl, etl,
            // ete, es and ew, and any other stored key is dropped.
            final String osdProperties = propertyToString(osdLicenseProperty);
            writeOSDLicenseProperties.put("osd", osdProperties); //No I18N
            SyMUtil.writeInstallProps(writeOSDLicenseProperties);
        }
        catch(Exception e)
        {
            osdLogger.log(Level.SEVERE,"Exception in fetching the licenses in checkAppliedLicenseCount ",e);
        }
    }
    /**
     * Convert the properties to the '|' separated key-value string.
     * @param osdLicenceProperty Properties which have to be converted.
     * @return String
     */
    public String propertyToString(Properties osdLicenceProperty) {
        // The key order follows the Properties hash table, not insertion order; for example,
        // {es=2, ew=5} can give "es-2|ew-5" or "ew-5|es-2".
        String writeProperty = new String();
        Set<Object> keySet = osdLicenceProperty.keySet();
        for (Object key : keySet) {
            // "|" is put only before the second and later pairs, so the result has no leading or
            // trailing separator; empty Properties give "".
            if (!writeProperty.isEmpty()) {
                writeProperty +="|"+key+"-" + osdLicenceProperty.get(key.toString()); //No I18N
             }else {
                writeProperty +=key+"-" + osdLicenceProperty.getProperty(key.toString());//No I18N
            }
    }
        return writeProperty;
    }
    /**
     * Update OSD key and its value in the OSD install property in the formatted template.
     * @param property Key name 
     * @param value Value of the key in string format
     */
    public void updateOSDInstallProperty(String property, String value)
    {
        try
        {
            final Properties existingProperties = getExistingProperties(SyMUtil.getInstallationProperty("osd")); //No I18N
            // When the stored string yields at least one key, the key is added or its old value
            // replaced, and the whole string is written back.
            if(existingProperties.size()>0){
                Properties osdProperty = new Properties();
                existingProperties.put(property, value);
                final String osdProperties = propertyToString(existingProperties); //No I18N
                osdProperty.put("osd", osdProperties); //No I18N
                SyMUtil.writeInstallProps(osdProperty);
            }else{
                Properties osdLicenseProperties = null;
                // With nothing stored, an "OSDeployer" module licence lets
                // checkAppliedLicenseCount write a fresh string first, and the recursive call then
                // applies the change to it; without that licence the update is dropped.
                osdLicenseProperties = LicenseProvider.getInstance().getModuleProperties("OSDeployer");
                if(osdLicenseProperties!=null){
                    checkAppliedLicenseCount();
                    updateOSDInstallProperty(property, value);
                }
            }
        }
        catch(Exception e)
        {
            osdLogger.log(Level.SEVERE,"Exception in updateOSDInstallProperty",e);
        }
    }
    /**
     * Sends an alert mail about the customer's extended trial activation.
     */
    public void sendSupportMail(Long createdTime){
        try
        {
            // The configured sender address is used as the sender, the display name and the first
            // argument of MailDetails.
            String mailerConact = (String) ApiFactoryProvider.getMailSettingAPI().getMailSenderDetails().get("mail.fromAddress"); //No I18N
            String toAddress = "trial-alerts@vendor.example"; //No I18N
            MailDetails mailObj = new MailDetails(mailerConact, toAddress);
            mailObj.senderDisplayName = mailerConact;
            mailObj.subject = I18N.getMsg("osd.license.extended.mail.SUBJECT", new Object[0]); //No I18N
            // Integer division already rounds down, so this is half the managed-computer count;
            // for example, 21 gives 10.
            int workstations = (int) Math.floor(Integer.parseInt(LicenseProvider.getInstance().getNoOfComutersManaged())/2);
            // The message arguments are the workstation count, a fixed 10, the creation time in
            // 12-hour form with an AM/PM marker, and the primary contact.
            String bodyCont = I18N.getMsg("osd.license.extended.mail.BODY", new Object[] {workstations,10,new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a").format(new Date(createdTime)), LicenseProvider.getInstance().getPrimaryContact()}); //No I18N
            mailObj.bodyContent = bodyCont;
            mailObj.attachment = null;
            Properties mailProps = new Properties();
            DataObject smtpDO = SettingsUtil.getSmtpDO();
            // SMTP settings are copied only when a stored SMTP configuration exists; otherwise
            // empty properties go to MailProcessor.
            if(!smtpDO.isEmpty())
            {
                Row smtpRow = smtpDO.getRow("SmtpConfiguration"); //No I18N
                mailProps.put("mail.smtp.user", smtpRow.get("USERNAME")); //No I18N
                String password = (String) smtpRow.get("PASSWORD"); //No I18N
                String tempVal = Encoder.convertFromBase(password);
                mailProps.put("mail.smtp.password", tempVal); //No I18N
                mailProps.put("mail.debug", false); //No I18N
                mailProps.put("mail.smtp.auth", true); //No I18N
                mailProps.put("mail.smtp.host", "SMTP"); //No I18N
                mailProps.put("mail.smtp.starttls.enabale", false); //No I18N
                mailProps.put("mail.smtp.port", 25); //No I18N
                mailProps.put("mail.smtp.isSMTPSEnabled", false); //No I18N
                mailProps.put("mail.smtp.timeout", 60000); //No I18N
                mailProps.put("mail.smtp.connectiontimeout", 60000); //No I18N
            }
            MailProcessor.getInstance().sendMail(mailObj,mailProps).getBoolean("Status");
        }
        catch (Exception e)
        {
            // Any failure while building or sending the mail is logged and not rethrown.
            osdLogger.log(Level.SEVERE, "exception in handling support mail for retiring licenses:",e);
        }
    }
}
