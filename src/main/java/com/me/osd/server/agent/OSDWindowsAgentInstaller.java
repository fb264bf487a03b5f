package com.me.osd.server.agent;

import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.admin.DomainHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;
import com.me.osd.server.util.OSDAgentUtil;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDLogUtil;
import com.me.osd.server.util.OSDMETrackUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.winaccess.OSDWMIAccessProvider;
import com.me.osd.winaccess.OSDWinAccessProvider;

import java.io.File;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Each public method overwrites the instance fields from the service provider, so two operations
 * running at once on one instance would read each other's target values; only the domain cache is
 * shared between instances.
 */
public class OSDWindowsAgentInstaller implements AgentInstaller {

    /**
     * Logger named "OSDLogger", obtained in the constructor; steps, native return codes and caught
     * exceptions are written here.
     */
    private Logger osdLogger;
    /**
     * Source of the target and credential values; its fields are read again on each public call,
     * so changes made to the provider between calls take effect on the next call.
     */
    private AgentInstallServiceProvider serviceProvider;

    /**
     * Credential record id; only initiateAgentCopy uses it, to map the resource to this credential
     * after a successful copy and to fetch the agent's error report after a failed one.
     */
    private Long credentialID;
    private String domainCredentialUserName;
    private String domainCredentialPassword;
    /**
     * Domain of the credential account, passed to the native and WMI calls with the user name and
     * password; domainName, by contrast, keys the domain cache and the managed-domain and agent
     * records.
     */
    private String credentialDomainName;
    private String resourceName;
    private String domainName;
    /**
     * Read from the provider's server details under AGENT_VERSION; a missing entry makes
     * setAttributesFromServiceProvider throw, and the public method's catch then returns an empty
     * or partial hash.
     */
    private String agentVersion;
    private String primaryIPAddress;
    private String secondaryIPAddress;
    /**
     * Suffix appended to the resource name or an IP address in attempt types 2, 4 and 6; when it
     * is null or empty the public fallback chains skip those types.
     */
    private String fullyQualifiedDomainName;
    /**
     * Assigned only by checkAndUpdateResolvedByStatus, which runs only from installAgent; the
     * flags persist across calls on the same instance, so type 1 attempts in later validate, copy
     * or install-or-uninstall calls target resourceDns only if an earlier installAgent found the
     * FQDN reachable.
     */
    private boolean resolvedByFQDN = false;
    private boolean resolvedByName = false;
    /**
     * Resource name joined with the domain DNS suffix, e.g. resourceName "pc01" and dnsName
     * "corp.local" give "pc01.corp.local"; it is not reset when the suffix is empty or "--", so it
     * stays null on a fresh instance.
     */
    private String resourceDns;

    /**
     * Per-domain settings (resolvedBy, dnsName, isADDomain) keyed by domain name, shared by all
     * instances, and only ever added to here. Every initiate method reads isADDomain from it, so
     * getDomainProperties must have run for the domain first. Hashtable makes each get and put
     * atomic, but the check-then-put in getDomainProperties is not, so two threads may both build
     * an entry and the later put stays.
     */
    private static Hashtable<String, Properties> domainDetails = new Hashtable<String, Properties>();

    /**
     * Only stores the provider; no value is read from it until a public operation calls
     * setAttributesFromServiceProvider.
     */
    public OSDWindowsAgentInstaller(AgentInstallServiceProvider installProvider) {
        this.osdLogger = Logger.getLogger("OSDLogger");
        serviceProvider = installProvider;
    }

    /**
     * Runs one installation attempt. After copying attributes and checking the required values, it
     * probes reachability to choose between resourceDns and the plain name. It records the agent
     * before the attempt and its metadata after, and returns the hash built by
     * initiateAgentInstallation. Unlike the other operations there is no outer chain over address
     * types; the name, primary IP and secondary IP fallbacks happen inside the private
     * installAgent.
     */
    @Override
    public Hashtable<String, Object> installAgent() {
        osdLogger.log(Level.INFO, "Inside Install Agent in OSDWindowsAgentInstaller!!! ");
        Hashtable<String, Object> agentInstallHash = new Hashtable<String, Object>();
        try {
            setAttributesFromServiceProvider();
            // Only null is tested here, so blank strings pass; when a value is null,
            // logAgentInstallErrorCase supplies the remark for the first missing one.
            if (this.domainName != null && this.domainCredentialUserName != null && this.domainCredentialPassword != null && this.resourceName != null && this.agentVersion != null) {
                Properties domainProperties = getDomainProperties();
                // Must run before initiateAgentInstallation, since it sets resourceDns and
                // resolvedByFQDN, which decide the host the private installAgent targets.
                checkAndUpdateResolvedByStatus(domainProperties);
                OSDAgentUtil.getInstance().updateAgentData(this.domainName, this.resourceName);
                agentInstallHash = initiateAgentInstallation();
                // Stores whatever hash came back, failed or not, against the domain and resource.
                OSDAgentUtil.getInstance().updateAgentMetaData(this.domainName, this.resourceName, agentInstallHash);
            } else {
                // No install is attempted. The hash carries status false and the remark but no
                // install code, unlike installOrUninstallAgent, which also adds code -1.
                String statusRemarks = logAgentInstallErrorCase();
                agentInstallHash.put("OSD_AGENT_INSTALL_STATUS", false);
                agentInstallHash.put("OSD_AGENT_INSTALL_REMARKS", statusRemarks);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while installing agent for computer : " + this.resourceName, e);
        }
        return agentInstallHash;
    }

    /**
     * Validates the agent by trying addresses in a fixed order. The first attempt uses the
     * caller's installType. Then come type 1 (resourceDns or name), type 2 (name plus FQDN), 3
     * (primary IP), 4 (primary IP plus FQDN), 5 (secondary IP) and 6 (secondary IP plus FQDN).
     * Each later attempt runs only while the latest result is not a success, and the hash of the
     * last attempt made is returned. Example: installType 3 fails, type 1 succeeds, so types 2 to
     * 6 are all skipped.
     */
    @Override
    public Hashtable<String, Object> validateAgent(int installType) {
        osdLogger.log(Level.INFO, "Inside Validate Agent in OSDWindowsAgentInstaller!!! ");
        Hashtable<String, Object> validateAgentHash = new Hashtable<String, Object>();
        try {
            setAttributesFromServiceProvider();
            if (this.domainName != null && this.domainCredentialUserName != null && this.domainCredentialPassword != null && this.resourceName != null && this.agentVersion != null) {
                // Loads the cache entry that initiateAgentValidation reads; reachability is not
                // probed here, so type 1 uses whatever resolvedByFQDN an earlier installAgent
                // left.
                getDomainProperties();
                validateAgentHash = initiateAgentValidation(installType);
                // Fall back through name, FQDN and IP addresses until a validation succeeds
                if (this.resourceName != null && !this.resourceName.isEmpty()) {
                    // A hash from initiateAgentValidation always holds the status key, so the get
                    // cannot return null here; the isEmpty test covers a hash with no attempt in
                    // it.
                    if (validateAgentHash.isEmpty() || !Boolean.parseBoolean((validateAgentHash.get("OSD_AGENT_VALIDATE_STATUS")).toString())) {
                        validateAgentHash = initiateAgentValidation(1);
                    }
                    if (this.fullyQualifiedDomainName != null && !this.fullyQualifiedDomainName.isEmpty() && (validateAgentHash.isEmpty() || !Boolean.parseBoolean((validateAgentHash.get("OSD_AGENT_VALIDATE_STATUS")).toString()))) {
                        validateAgentHash = initiateAgentValidation(2);
                    }
                }
                // Primary IP attempts run only if the earlier attempts left no success; a null or
                // empty IP skips both type 3 and type 4.
                if (this.primaryIPAddress != null && !this.primaryIPAddress.isEmpty()) {
                    if (validateAgentHash.isEmpty() || !Boolean.parseBoolean((validateAgentHash.get("OSD_AGENT_VALIDATE_STATUS")).toString())) {
                        validateAgentHash = initiateAgentValidation(3);
                    }
                    if (this.fullyQualifiedDomainName != null && !this.fullyQualifiedDomainName.isEmpty() && (validateAgentHash.isEmpty() || !Boolean.parseBoolean((validateAgentHash.get("OSD_AGENT_VALIDATE_STATUS")).toString()))) {
                        validateAgentHash = initiateAgentValidation(4);
                    }
                }
                // Secondary IP attempts come last; if all fail, the caller gets the last attempt's
                // hash, with its type under OSD_AGENT_TYPE.
                if (this.secondaryIPAddress != null && !this.secondaryIPAddress.isEmpty()) {
                    if (validateAgentHash.isEmpty() || !Boolean.parseBoolean((validateAgentHash.get("OSD_AGENT_VALIDATE_STATUS")).toString())) {
                        validateAgentHash = initiateAgentValidation(5);
                    }
                    if (this.fullyQualifiedDomainName != null && !this.fullyQualifiedDomainName.isEmpty() && (validateAgentHash.isEmpty() || !Boolean.parseBoolean((validateAgentHash.get("OSD_AGENT_VALIDATE_STATUS")).toString()))) {
                        validateAgentHash = initiateAgentValidation(6);
                    }
                }
            } else {
                // Adds code -1 so this path also fills all three validate keys even though nothing
                // was attempted.
                String statusRemarks = logAgentInstallErrorCase();
                validateAgentHash.put("OSD_AGENT_VALIDATE_STATUS", false);
                validateAgentHash.put("OSD_AGENT_VALIDATE_REMARKS", statusRemarks);
                validateAgentHash.put("OSD_AGENT_VALIDATE_CODE", -1);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while validating agent for computer : " + this.resourceName, e);
        }
        return validateAgentHash;
    }

    /**
     * Copies the agent setup files to the computer. It tries primary IP (types 3, 4) first, then
     * name (1, 2), then secondary IP (5, 6), with no caller-chosen first attempt. Each later
     * attempt runs only while the last result is not a success. The hash starts empty, so the
     * isEmpty test lets the first applicable attempt run.
     */
    @Override
    public Hashtable<String, Object> copyAgentFiles() {
        osdLogger.log(Level.INFO, "Inside Copy Agent Files in OSDWindowsAgentInstaller!!! ");
        Hashtable<String, Object> copyAgentHash = new Hashtable<String, Object>();
        try {
            setAttributesFromServiceProvider();
            if (this.domainName != null && this.domainCredentialUserName != null && this.domainCredentialPassword != null && this.resourceName != null && this.agentVersion != null) {
                // Only fills the domain cache; initiateAgentCopy reads isADDomain from it.
                getDomainProperties();
                if (this.primaryIPAddress != null && !this.primaryIPAddress.isEmpty()) {
                    if (copyAgentHash.isEmpty() || !Boolean.parseBoolean((copyAgentHash.get("OSD_AGENT_COPY_STATUS")).toString())) {
                        copyAgentHash = initiateAgentCopy(3);
                    }
                    if (this.fullyQualifiedDomainName != null && !this.fullyQualifiedDomainName.isEmpty() && (copyAgentHash.isEmpty() || !Boolean.parseBoolean((copyAgentHash.get("OSD_AGENT_COPY_STATUS")).toString()))) {
                        copyAgentHash = initiateAgentCopy(4);
                    }
                }
                // Reached after the primary IP attempts fail, or directly when there is no primary
                // IP.
                if (this.resourceName != null && !this.resourceName.isEmpty()) {
                    if (copyAgentHash.isEmpty() || !Boolean.parseBoolean((copyAgentHash.get("OSD_AGENT_COPY_STATUS")).toString())) {
                        copyAgentHash = initiateAgentCopy(1);
                    }
                    if (this.fullyQualifiedDomainName != null && !this.fullyQualifiedDomainName.isEmpty() && (copyAgentHash.isEmpty() || !Boolean.parseBoolean((copyAgentHash.get("OSD_AGENT_COPY_STATUS")).toString()))) {
                        copyAgentHash = initiateAgentCopy(2);
                    }
                }
                if (this.secondaryIPAddress != null && !this.secondaryIPAddress.isEmpty()) {
                    if (copyAgentHash.isEmpty() || !Boolean.parseBoolean((copyAgentHash.get("OSD_AGENT_COPY_STATUS")).toString())) {
                        copyAgentHash = initiateAgentCopy(5);
                    }
                    if (this.fullyQualifiedDomainName != null && !this.fullyQualifiedDomainName.isEmpty() && (copyAgentHash.isEmpty() || !Boolean.parseBoolean((copyAgentHash.get("OSD_AGENT_COPY_STATUS")).toString()))) {
                        copyAgentHash = initiateAgentCopy(6);
                    }
                }
            } else {
                // Same keys as a copy attempt, except OSD_AGENT_TYPE, which only initiateAgentCopy
                // adds.
                String statusRemarks = logAgentInstallErrorCase();
                copyAgentHash.put("OSD_AGENT_COPY_STATUS", false);
                copyAgentHash.put("OSD_AGENT_COPY_CODE", -1);
                copyAgentHash.put("OSD_AGENT_COPY_REMARKS", statusRemarks);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while copying agent files for computer : " + this.resourceName, e);
        }
        return copyAgentHash;
    }

    /**
     * Installs the agent when agentInstall is true and removes it when false. It uses the same
     * address order as validateAgent: the caller's installType, then types 1 to 6, each only while
     * the latest result is not a success. Agent data is recorded before the attempts, and the
     * final hash is stored as metadata after them.
     */
    @Override
    public Hashtable<String, Object> installOrUninstallAgent(int installType, boolean agentInstall) {
        osdLogger.log(Level.INFO, "Inside Install or UnInstall Agent in OSDWindowsAgentInstaller!!! ");
        Hashtable<String, Object> agentInstallHash = new Hashtable<String, Object>();
        try {
            setAttributesFromServiceProvider();
            if (this.domainName != null && this.domainCredentialUserName != null && this.domainCredentialPassword != null && this.resourceName != null && this.agentVersion != null) {
                // Runs before getDomainProperties, so the agent record is written even if the
                // domain lookup then throws.
                OSDAgentUtil.getInstance().updateAgentData(this.domainName, this.resourceName);
                getDomainProperties();
                agentInstallHash = initiateAgentInstallationOrUnInstallation(agentInstall, installType);
                if (this.resourceName != null && !this.resourceName.isEmpty()) {
                    if (agentInstallHash.isEmpty() || !Boolean.parseBoolean((agentInstallHash.get("OSD_AGENT_INSTALL_STATUS")).toString())) {
                        agentInstallHash = initiateAgentInstallationOrUnInstallation(agentInstall, 1);
                    }
                    if (this.fullyQualifiedDomainName != null && !this.fullyQualifiedDomainName.isEmpty() && (agentInstallHash.isEmpty() || !Boolean.parseBoolean((agentInstallHash.get("OSD_AGENT_INSTALL_STATUS")).toString()))) {
                        agentInstallHash = initiateAgentInstallationOrUnInstallation(agentInstall, 2);
                    }
                }
                if (this.primaryIPAddress != null && !this.primaryIPAddress.isEmpty()) {
                    if (agentInstallHash.isEmpty() || !Boolean.parseBoolean((agentInstallHash.get("OSD_AGENT_INSTALL_STATUS")).toString())) {
                        agentInstallHash = initiateAgentInstallationOrUnInstallation(agentInstall, 3);
                    }
                    if (this.fullyQualifiedDomainName != null && !this.fullyQualifiedDomainName.isEmpty() && (agentInstallHash.isEmpty() || !Boolean.parseBoolean((agentInstallHash.get("OSD_AGENT_INSTALL_STATUS")).toString()))) {
                        agentInstallHash = initiateAgentInstallationOrUnInstallation(agentInstall, 4);
                    }
                }
                if (this.secondaryIPAddress != null && !this.secondaryIPAddress.isEmpty()) {
                    if (agentInstallHash.isEmpty() || !Boolean.parseBoolean((agentInstallHash.get("OSD_AGENT_INSTALL_STATUS")).toString())) {
                        agentInstallHash = initiateAgentInstallationOrUnInstallation(agentInstall, 5);
                    }
                    if (this.fullyQualifiedDomainName != null && !this.fullyQualifiedDomainName.isEmpty() && (agentInstallHash.isEmpty() || !Boolean.parseBoolean((agentInstallHash.get("OSD_AGENT_INSTALL_STATUS")).toString()))) {
                        agentInstallHash = initiateAgentInstallationOrUnInstallation(agentInstall, 6);
                    }
                }
                // Runs once after the whole chain, so only the last attempt's hash is stored.
                OSDAgentUtil.getInstance().updateAgentMetaData(this.domainName, this.resourceName, agentInstallHash);
            } else {
                String statusRemarks = logAgentInstallErrorCase();
                agentInstallHash.put("OSD_AGENT_INSTALL_STATUS", false);
                agentInstallHash.put("OSD_AGENT_INSTALL_CODE", -1);
                agentInstallHash.put("OSD_AGENT_INSTALL_REMARKS", statusRemarks);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while installing/uninstalling agent for computer : " + this.resourceName, e);
        }
        return agentInstallHash;
    }

    /**
     * Returns null without doing anything; this class removes the agent through
     * installOrUninstallAgent with agentInstall false.
     */
    @Override
    public Hashtable unInstallAgent() {
        return null;
    }

    /**
     * Returns the version copied by the last setAttributesFromServiceProvider call, or null before
     * any operation has run.
     */
    @Override
    public String getServerAgentVersion() {
        return this.agentVersion;
    }

    /**
     * Returns null for every code without inspecting it.
     */
    @Override
    public String checkAgentInstallCode(int agentInstalled) {
        return null;
    }

    /**
     * Must run first in each public operation, since later steps read these fields. Server details
     * and serviceProvider.resourceID are still read from the provider directly. Only references
     * are copied and nothing is validated here.
     */
    private void setAttributesFromServiceProvider() throws Exception {
        this.credentialID = serviceProvider.credentialID;
        this.domainCredentialUserName = serviceProvider.domainCredentialUserName;
        this.domainCredentialPassword = serviceProvider.domainCredentialPassword;
        this.credentialDomainName = serviceProvider.credentialDomainName;
        this.resourceName = serviceProvider.resourceName;
        this.domainName = serviceProvider.domainName;
        // toString throws NullPointerException when AGENT_VERSION is absent, before agentVersion
        // is assigned; the public method's catch then handles it.
        this.agentVersion = (serviceProvider.serverDetailsHash.get("AGENT_VERSION")).toString();
        this.primaryIPAddress = serviceProvider.primaryIPAddress;
        this.secondaryIPAddress = serviceProvider.secondaryIPAddress;
        this.fullyQualifiedDomainName = serviceProvider.fullyQualifiedDomainName;
        osdLogger.log(Level.INFO, "Attributes from ServiceProvider updated...");
    }

    /**
     * Returns the cached settings for domainName, building them from DomainHandler's domain info
     * on first use. The entry holds resolvedBy (the stored resolution choice), dnsName and
     * isADDomain. dnsName is the DNS suffix, or the AD domain name for an AD domain without a
     * usable suffix. A SyMException from the lookup is logged and rethrown; other exceptions pass
     * up without logging here.
     */
    private Properties getDomainProperties() throws Exception {
        try {
            Properties domainProperties = domainDetails.get(this.domainName);
            if (domainProperties == null) {
                Properties domainInfo = DomainHandler.getInstance().getDomainInfo(this.domainName);
                int resolvedBy = (Integer) domainInfo.get("COMPUTER_RESOLVED_BY");
                String dnsName = domainInfo.get("DNS_SUFFIX").toString();
                boolean isADDomain = Boolean.valueOf(domainInfo.get("IS_AD_DOMAIN").toString());
                // Example: an AD domain whose DNS_SUFFIX is "--" gets AD_DOMAIN_NAME as dnsName,
                // so resourceDns can still be built; a non-AD domain keeps "--", which
                // checkAndUpdateResolvedByStatus treats as no suffix.
                if (isADDomain && (dnsName == null || dnsName.equals("") || dnsName.equals("--"))) {
                    dnsName = domainInfo.get("AD_DOMAIN_NAME").toString();
                }
                osdLogger.log(Level.INFO, "resolvedBy, dnsName, isADDomain of domain {0} is : {1}, {2}, {3}", new Object[]{this.domainName, resolvedBy, dnsName, isADDomain});
                domainProperties = new Properties();
                // Stored with put rather than setProperty, so the Integer and Boolean keep their
                // types; readers convert them with toString before parsing.
                domainProperties.put("resolvedBy", new Integer(resolvedBy));
                domainProperties.put("dnsName", dnsName);
                domainProperties.put("isADDomain", isADDomain);
                // The entry is kept as first read, so a resolution written back later by
                // checkAndUpdateResolvedByStatus does not change the cached resolvedBy.
                domainDetails.put(this.domainName, domainProperties);
            }
            return domainProperties;
        } catch (SyMException e) {
            osdLogger.log(Level.WARNING, "Caught exception in getDomainProperties() : ", e);
            throw e;
        }
    }

    /**
     * Decides whether the computer answers by resourceDns or by its plain name, trying the
     * domain's stored preference first. It writes COMPUTER_RESOLVED_BY back to the managed domain
     * only when the working method differs from the stored one. resolvedByFQDN and resolvedByName
     * are set as side effects, and the private installAgent and type 1 attempts rely on them.
     */
    private void checkAndUpdateResolvedByStatus(Properties domainProperties) throws Exception {
        boolean updateDomainStatus = false;
        int updateConstant = -1;
        try {
            String dnsName = (domainProperties.get("dnsName")).toString();
            int resolvedBy = Integer.parseInt((domainProperties.get("resolvedBy")).toString());
            // Same blank and "--" rule as in getDomainProperties; with no usable suffix,
            // resourceDns keeps its previous value.
            if (dnsName != null && !dnsName.equals("") && !dnsName.equals("--")) {
                this.resourceDns = this.resourceName + "." + dnsName;
            }
            // A resolvedBy other than -1, 1 or 2 probes nothing, leaving both flags as they were
            // and the domain row untouched.
            switch (resolvedBy) {
                // No stored choice yet: FQDN is tried first, then the name, and the first one that
                // answers is stored (2 for FQDN, 1 for name); if neither answers, updateConstant
                // stays -1 and nothing is written.
                case -1:
                    if (this.resourceDns != null) {
                        this.resolvedByFQDN = OSDWinAccessProvider.getInstance().isComputerReachable(this.resourceDns, this.domainName, this.domainCredentialUserName, this.domainCredentialPassword);
                        if (this.resolvedByFQDN) {
                            updateDomainStatus = true;
                            updateConstant = 2;
                        }
                    }
                    if (!resolvedByFQDN) {
                        this.resolvedByName = OSDWinAccessProvider.getInstance().isComputerReachable(this.resourceName, this.domainName, this.domainCredentialUserName, this.domainCredentialPassword);
                        if (this.resolvedByName) {
                            updateDomainStatus = true;
                            updateConstant = 1;
                        }
                    }
                    break;

                // Stored choice is the name, so a name that answers needs no update; only when the
                // name fails and resourceDns answers is the choice switched to 2.
                case 1:
                    if (this.resourceName != null) {
                        this.resolvedByName = OSDWinAccessProvider.getInstance().isComputerReachable(this.resourceName, this.domainName, this.domainCredentialUserName, this.domainCredentialPassword);
                    }
                    if (!resolvedByName && this.resourceDns != null) {
                        this.resolvedByFQDN = OSDWinAccessProvider.getInstance().isComputerReachable(this.resourceDns, this.domainName, this.domainCredentialUserName, this.domainCredentialPassword);
                        if (this.resolvedByFQDN) {
                            updateDomainStatus = true;
                            updateConstant = 2;
                        }
                    }
                    break;

                // Mirror of case 1 with FQDN preferred: a reachable resourceDns needs no update,
                // and the switch to 1 happens only when resourceDns fails and the name answers.
                case 2:
                    if (this.resourceDns != null) {
                        this.resolvedByFQDN = OSDWinAccessProvider.getInstance().isComputerReachable(this.resourceDns, this.domainName, this.domainCredentialUserName, this.domainCredentialPassword);
                    }
                    if (!resolvedByFQDN) {
                        this.resolvedByName = OSDWinAccessProvider.getInstance().isComputerReachable(this.resourceName, this.domainName, this.domainCredentialUserName, this.domainCredentialPassword);
                        if (this.resolvedByName) {
                            updateDomainStatus = true;
                            updateConstant = 1;
                        }
                    }
                    break;
            }
            // updateConstant is -1 whenever nothing is written back, including when the stored
            // method answered, so this line reflects the write-back decision rather than
            // reachability alone.
            osdLogger.log(Level.INFO, "!!!!!!!! The Computer {0} is Resolved by {1} !!!!!!!!", new Object[]{this.resourceName, resolvedByAsString(updateConstant)});
            if (updateDomainStatus) {
                // The managed-domain row is identified by the domain's NetBIOS name and written
                // for the default customer.
                Properties props = new Properties();
                props.setProperty("DOMAIN_NETBIOS_NAME", this.domainName);
                props.setProperty("COMPUTER_RESOLVED_BY", String.valueOf(updateConstant));
                props.put("CUSTOMER_ID",CustomerInfoUtil.getInstance().getDefaultCustomer() );
                // Holds the monitor of the shared Boolean.TRUE object, so concurrent installers
                // reaching this block update the managed domain one at a time.
                synchronized(Boolean.TRUE) {
                    DomainHandler.getInstance().addOrUpdateManagedDomain(props);
                    osdLogger.log(Level.INFO, "In the ManagedDomain row, COMPUTER_RESOLVED_BY column is updated with the value :" + updateConstant);
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in getDomainProperties() : ", e);
            throw e;
        }
    }

    /**
     * Maps a resolution value to log text; any value other than -1, 1 or 2 gives null.
     */
    private Object resolvedByAsString(int resolvedBy) throws Exception {
        switch (resolvedBy) {
            case -1:
                return "Not reachable by Name and DNS";
            case 1:
                return "Resolved by Name";
            case 2:
                return "Resolved by FQDN";
        }
        return null;
    }

    /**
     * Performs the installation used by installAgent. It ensures the 32-bit and 64-bit MST
     * transforms exist for the MSI packages under the client data "agent" directory, reads
     * resourceName's Windows directory over WMI, and runs the private installAgent. A SyMException
     * from either step leads to one retry with no Windows directory. The hash holds status, the
     * error code (-1 when none was captured) and remarks.
     */
    private Hashtable<String, Object> initiateAgentInstallation() throws Exception {
        boolean installSuccess = true;
        String statusRemarks = null;
        Hashtable<String, Object> statusHash = new Hashtable<String, Object>();
        int agentInstalled = -1;
        // Needs getDomainProperties to have cached this domain; without an entry the get returns
        // null and this line throws before the try.
        boolean isADDomain = Boolean.parseBoolean((domainDetails.get(this.domainName).get("isADDomain")).toString());
        // The agent directory is passed twice to the native install; its 32bit and 64bit
        // subfolders hold the MSI and MST pairs.
        String osdAgentPath = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "agent";
        String osdAgentMSIPath32 = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "agent" + File.separator + "32bit" + File.separator + "OSDAgentSetup.msi";
        String osdAgentMSTPath32 = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "agent" + File.separator + "32bit" + File.separator + "OSDAgentSetup.mst";
        String osdAgentMSIPath64 = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "agent" + File.separator + "64bit" + File.separator + "OSDAgentSetup.msi";
        String osdAgentMSTPath64 = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "agent" + File.separator + "64bit" + File.separator + "OSDAgentSetup.mst";
        // Server details come straight from the provider; a missing key makes toString throw
        // before any attempt.
        String serverName = (serviceProvider.serverDetailsHash.get("SERVER_MAC_NAME")).toString();
        String serverFQDN = (serviceProvider.serverDetailsHash.get("SERVER_FQDN")).toString();
        String ipAddress = (serviceProvider.serverDetailsHash.get("SERVER_MAC_IPADDR")).toString();
        int serverPort = Integer.parseInt((serviceProvider.serverDetailsHash.get("SERVER_PORT")).toString());
        String protocol = "http";
        int httpsPort = WebServerUtil.getHttpsPort();
        try {
            // Both transforms are checked or generated in "automatic" mode; installation runs only
            // when neither call returns -1.
            Long creationStatus32_online = OSDAgentUtil.getInstance().checkAndGenerateAgentMST(serviceProvider.serverDetailsHash, osdAgentMSIPath32, osdAgentMSTPath32, "automatic");
            Long creationStatus64_online = OSDAgentUtil.getInstance().checkAndGenerateAgentMST(serviceProvider.serverDetailsHash, osdAgentMSIPath64, osdAgentMSTPath64, "automatic");
            if (creationStatus32_online != -1 && creationStatus64_online != -1) {
                // The directory is always read by resourceName here, even when resolvedByFQDN
                // steers the install to resourceDns; a SyMException from the lookup skips the
                // first install and goes straight to the retry.
                String systemDirectory = getWindowsDirectory(this.resourceName, isADDomain);
                if (systemDirectory == null) {
                    osdLogger.log(Level.INFO, "Windows Directory fetch using WMI failed for : {0}", this.resourceName);
                }
                installAgent(systemDirectory, isADDomain, osdAgentPath, serverFQDN, ipAddress, serverPort, serverName, protocol, httpsPort);
                statusRemarks = I18N.getMsg("osd.agent.install.AGENT_INSTALL_SUCCESS", new Object[0]);
            }
        } catch (SyMException ex) {
            osdLogger.log(Level.WARNING, "SyMException occurred during agent installation " + this.resourceName, ex);
            installSuccess = false;
            statusRemarks = ex.getMessage();
            agentInstalled = ex.getErrorCode();
            osdLogger.log(Level.INFO, "Error Code captured in exception is {0} with remarks {1} : ", new Object[]{agentInstalled, statusRemarks});
            // Retry without the Windows directory
            try {
                // The retry targets the same host as the first attempt, because the private
                // installAgent reads resolvedByFQDN itself.
                installAgent(null, isADDomain, osdAgentPath, serverFQDN, ipAddress, serverPort, serverName, protocol, httpsPort);
                installSuccess = true;
                statusRemarks = I18N.getMsg("osd.agent.install.AGENT_INSTALL_SUCCESS", new Object[0]);
            } catch (SyMException e) {
                osdLogger.log(Level.WARNING, "SyMException occurred during agent installation " + this.resourceName, ex);
                installSuccess = false;
                statusRemarks = ex.getMessage();
                agentInstalled = ex.getErrorCode();
                osdLogger.log(Level.INFO, "Error Code captured in exception is {0} with remarks {1} : ", new Object[]{agentInstalled, statusRemarks});
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in initiateAgentInstallation() : ", e);
            installSuccess = false;
            statusRemarks = e.getMessage();
        }
        statusHash.put("OSD_AGENT_INSTALL_STATUS", installSuccess);
        statusHash.put("OSD_AGENT_INSTALL_CODE", agentInstalled);
        statusHash.put("OSD_AGENT_INSTALL_REMARKS", statusRemarks);
        return statusHash;
    }

    /**
     * Runs the native agent install and turns a non-zero return into a SyMException carrying that
     * code and its system message. With resolvedByFQDN it makes one attempt against resourceDns.
     * Otherwise it tries resourceName, then primaryIPAddress, then secondaryIPAddress, stopping at
     * the first return of 0. Example: the name returns non-zero and the primary IP returns 0, so
     * the secondary IP is not tried and nothing is thrown.
     */
    private void installAgent(String agentWindowsDirectory, boolean isADDomain, String osdAgentPath, String serverFQDN, String ipAddress, int serverPort, String serverName, String protocol, int httpsPort) throws SyMException {
        try {
            // No fallback on this path: a non-zero result from resourceDns is thrown at once.
            if (resolvedByFQDN) {
                int agentInstalled = OSDWinAccessProvider.getInstance().installAgent(isADDomain, true, 3, this.resourceDns, this.domainCredentialUserName, this.credentialDomainName, this.domainCredentialPassword, agentWindowsDirectory, osdAgentPath, osdAgentPath, serverFQDN, ipAddress, serverPort, this.agentVersion, serverName, protocol, httpsPort, 1L);
                osdLogger.log(Level.INFO, "Return code from Manage Agent Native in Resolved By FQDN : " + agentInstalled);
                if (agentInstalled != 0) {
                    throw new SyMException(agentInstalled, OSDWinAccessProvider.getInstance().getSystemErrorMsg(agentInstalled), null);
                }
            } else {
                int agentInstalled = OSDWinAccessProvider.getInstance().installAgent(isADDomain, true, 3, this.resourceName, this.domainCredentialUserName, this.credentialDomainName, this.domainCredentialPassword, agentWindowsDirectory, osdAgentPath, osdAgentPath, serverFQDN, ipAddress, serverPort, this.agentVersion, serverName, protocol, httpsPort, 1L);
                osdLogger.log(Level.INFO, "Return code from Manage Agent Native in Resolved By Name : " + agentInstalled);
                // Each fallback overwrites agentInstalled, so the code thrown below comes from the
                // last address tried.
                if (agentInstalled != 0) {
                    agentInstalled = OSDWinAccessProvider.getInstance().installAgent(isADDomain, true, 3, this.primaryIPAddress, this.domainCredentialUserName, this.credentialDomainName, this.domainCredentialPassword, agentWindowsDirectory, osdAgentPath, osdAgentPath, serverFQDN, ipAddress, serverPort, this.agentVersion, serverName, protocol, httpsPort, 1L);
                    osdLogger.log(Level.INFO, "Return code from Manage Agent Native in Resolved By Primary IP : " + agentInstalled);
                    if (agentInstalled != 0) {
                        agentInstalled = OSDWinAccessProvider.getInstance().installAgent(isADDomain, true, 3, this.secondaryIPAddress, this.domainCredentialUserName, this.credentialDomainName, this.domainCredentialPassword, agentWindowsDirectory, osdAgentPath, osdAgentPath, serverFQDN, ipAddress, serverPort, this.agentVersion, serverName, protocol, httpsPort, 1L);
                        osdLogger.log(Level.INFO, "Return code from Manage Agent Native in Resolved By Secondary IP : " + agentInstalled);
                    }
                }
                osdLogger.log(Level.INFO, "Return code from Manage Agent Native in Resolved By Name : " + agentInstalled);
                if (agentInstalled != 0) {
                    throw new SyMException(agentInstalled, OSDWinAccessProvider.getInstance().getSystemErrorMsg(agentInstalled), null);
                }
            }
        } catch (SyMException e) {
            // The stack trace also goes to standard error before the exception is passed back to
            // initiateAgentInstallation.
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Makes one native install against the given host and returns the native code, non-zero
     * included, or -1 after logging when the call throws SyMException.
     */
    private int installAgent(String pingUsing, String agentWindowsDirectory, boolean isADDomain, String osdAgentPath, String serverFQDN, String ipAddress, int serverPort, String serverName, String protocol, int httpsPort) {
        try {
            int agentInstalled = OSDWinAccessProvider.getInstance().installAgent(isADDomain, true, 3, pingUsing, this.domainCredentialUserName, this.credentialDomainName, this.domainCredentialPassword, agentWindowsDirectory, osdAgentPath, osdAgentPath, serverFQDN, ipAddress, serverPort, this.agentVersion, serverName, protocol, httpsPort, 1L);
            return agentInstalled;
        } catch (SyMException e) {
            osdLogger.log(Level.WARNING, "Caught exception in agent installation method.. : ", e);
        }
        return -1;
    }

    /**
     * Validates the agent through one address chosen by validateType. The first try uses the
     * Windows directory read over WMI; after a SyMException it tries once more with no directory.
     * Each stage is logged through OSDLogUtil as started or failed, and a failure of both stages
     * is reported to OSDMETrackUtil. The hash holds status, code, remarks and the type used, which
     * validateAgent's chain reads.
     */
    private Hashtable<String, Object> initiateAgentValidation(int validateType) throws Exception {
        boolean validationSuccess = true;
        String statusRemarks = null;
        Hashtable<String, Object> statusHash = new Hashtable<String, Object>();
        int agentValidated = -1;
        boolean isADDomain = Boolean.parseBoolean((domainDetails.get(this.domainName).get("isADDomain")).toString());
        String validateBy = null;
        String serverName = (serviceProvider.serverDetailsHash.get("SERVER_MAC_NAME")).toString();
        String serverFQDN = (serviceProvider.serverDetailsHash.get("SERVER_FQDN")).toString();
        String ipAddress = (serviceProvider.serverDetailsHash.get("SERVER_MAC_IPADDR")).toString();
        int serverPort = Integer.parseInt((serviceProvider.serverDetailsHash.get("SERVER_PORT")).toString());
        String protocol = "http";
        int httpsPort = WebServerUtil.getHttpsPort();
        // Runs outside the try, so an exception from this lookup ends the whole chain through
        // validateAgent's catch instead of producing a failed hash.
        Long resourceID = ((Long) OSDUtil.getInstance().getOSDResourceRow(this.resourceName, this.domainName).get("OSD_RESOURCE_ID"));
        // Type 1 follows the flag set by installAgent; on an instance where installAgent never
        // ran, resolvedByFQDN is false and the plain name is used.
        if (validateType == 1) {
            if (resolvedByFQDN) {
                validateBy = this.resourceDns;
                osdLogger.log(Level.INFO, "Validate Agent Native : Resolved By FQDN");
            } else {
                validateBy = this.resourceName;
                osdLogger.log(Level.INFO, "Validate Agent Native : Resolved By Name");
            }
        } else if (validateType == 2) {
            // Example: resourceName "pc01" with fullyQualifiedDomainName "corp.local" gives
            // "pc01.corp.local"; types 4 and 6 append the same suffix to an IP address, and any
            // type outside 1 to 6 leaves validateBy null.
            validateBy = this.resourceName + "." + this.fullyQualifiedDomainName;
            osdLogger.log(Level.INFO, "Validate Agent Native : Resolved By Name & FQDN");
        } else if (validateType == 3) {
            validateBy = this.primaryIPAddress;
            osdLogger.log(Level.INFO, "Validate Agent Native : Resolved By Primary IP");
        } else if (validateType == 4) {
            validateBy = this.primaryIPAddress + "." + this.fullyQualifiedDomainName;
            osdLogger.log(Level.INFO, "Validate Agent Native : Resolved By Primary IP & FQDN");
        } else if (validateType == 5) {
            validateBy = this.secondaryIPAddress;
            osdLogger.log(Level.INFO, "Validate Agent Native : Resolved By Secondary IP");
        } else if (validateType == 6) {
            validateBy = this.secondaryIPAddress + "." + this.fullyQualifiedDomainName;
            osdLogger.log(Level.INFO, "Validate Agent Native : Resolved By Secondary IP & FQDN");
        }
        try {
            // If the directory lookup throws SyMException, the first native call is skipped and
            // the retry runs, after a WMI - FAILED entry with no WMI - STARTED before it.
            String systemDirectory = getWindowsDirectory(validateBy, isADDomain);
            if (systemDirectory == null) {
                osdLogger.log(Level.INFO, "Windows Directory fetch using WMI failed for : {0}", validateBy);
            }
            // Entries here and below record the stages in order: WMI with the directory, then
            // PAEXEC without it.
            OSDLogUtil.getInstance().logValidateAgent(resourceID, this.resourceName, this.domainName, this.domainCredentialUserName, validateBy, System.currentTimeMillis(), "WMI - STARTED", null);
            // A return without exception counts as success whatever code comes back, and that code
            // is stored as OSD_AGENT_VALIDATE_CODE.
            agentValidated = OSDWinAccessProvider.getInstance().ValidateAgent(isADDomain, true, 3, validateBy, this.domainCredentialUserName, this.credentialDomainName, this.domainCredentialPassword, serverFQDN, ipAddress, serverPort, serverName, protocol, httpsPort, 1L, systemDirectory, agentVersion);
            osdLogger.log(Level.INFO, "Return code from Validate Agent Native : " + agentValidated);
            statusRemarks = I18N.getMsg("osd.agent.install.AGENT_VALIDATION_SUCCESS", new Object[0]);
        } catch (SyMException ex) {
            osdLogger.log(Level.WARNING, "SyMException occurred during agent validation " + validateBy, ex);
            validationSuccess = false;
            statusRemarks = ex.getMessage();
            agentValidated = ex.getErrorCode();
            osdLogger.log(Level.INFO, "Error Code captured in exception is {0} with remarks {1} : ", new Object[]{agentValidated, statusRemarks});
            OSDLogUtil.getInstance().logValidateAgent(resourceID, this.resourceName, this.domainName, this.domainCredentialUserName, validateBy, System.currentTimeMillis(), "WMI - FAILED", statusRemarks);
            // Retry without the system directory
            try {
                // The PAEXEC - STARTED entry marks the second stage; address, credentials and
                // agent version carry over unchanged.
                OSDLogUtil.getInstance().logValidateAgent(resourceID, this.resourceName, this.domainName, this.domainCredentialUserName, validateBy, System.currentTimeMillis(), "PAEXEC - STARTED", null);
                agentValidated = OSDWinAccessProvider.getInstance().ValidateAgent(isADDomain, true, 3, validateBy, this.domainCredentialUserName, this.credentialDomainName, this.domainCredentialPassword, serverFQDN, ipAddress, serverPort, serverName, protocol, httpsPort, 1L, null, agentVersion);
                osdLogger.log(Level.INFO, "Return code from Validate Agent Native without System Directory : " + agentValidated);
                validationSuccess = true;
                statusRemarks = I18N.getMsg("osd.agent.install.AGENT_VALIDATION_SUCCESS", new Object[0]);
            } catch (SyMException e) {
                osdLogger.log(Level.WARNING, "SyMException occurred during agent validation without System Directory " + validateBy, ex);
                validationSuccess = false;
                statusRemarks = ex.getMessage();
                agentValidated = ex.getErrorCode();
                osdLogger.log(Level.INFO, "Error Code captured in exception is {0} with remarks {1} : ", new Object[]{agentValidated, statusRemarks});
                OSDLogUtil.getInstance().logValidateAgent(resourceID, this.resourceName, this.domainName, this.domainCredentialUserName, validateBy, System.currentTimeMillis(), "PAEXEC - FAILED", statusRemarks);
                // Only a failure of both stages reaches the tracking listener, under
                // VALIDATION_FAILED with the captured code.
                OSDMETrackUtil.getInstance().invokeAgentInstallationFailedMETrackListener("VALIDATION_FAILED", agentValidated);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in initiateAgentValidation() : ", e);
            validationSuccess = false;
            statusRemarks = e.getMessage();
        }
        // OSD_AGENT_TYPE echoes validateType, so callers can tell which address produced the final
        // result.
        statusHash.put("OSD_AGENT_VALIDATE_STATUS", validationSuccess);
        statusHash.put("OSD_AGENT_VALIDATE_CODE", agentValidated);
        statusHash.put("OSD_AGENT_VALIDATE_REMARKS", statusRemarks);
        statusHash.put("OSD_AGENT_TYPE", validateType);
        return statusHash;
    }

    /**
     * Copies the agent setup files and configuration to the address chosen by copyType, after
     * making sure both MST transforms exist. On success it maps the resource to the credential and
     * logs COMPLETED. On a SyMException it logs FAILED and reports COPY_FAILED to tracking; for
     * code 32 it also reads the agent's Report.json for a task id. Unlike validation, there is no
     * second stage.
     */
    private Hashtable<String, Object> initiateAgentCopy(int copyType) throws Exception {
        boolean copySuccess = true;
        String statusRemarks = null;
        Hashtable<String, Object> statusHash = new Hashtable<String, Object>();
        int agentCopied = -1;
        boolean isADDomain = Boolean.parseBoolean((domainDetails.get(this.domainName).get("isADDomain")).toString());
        String copyBy = null;
        String osdAgentPath = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "agent";
        String osdAgentMSIPath32 = osdAgentPath + File.separator + "32bit" + File.separator + "OSDAgentSetup.msi";
        String osdAgentMSTPath32 = osdAgentPath + File.separator + "32bit" + File.separator + "OSDAgentSetup.mst";
        String osdAgentMSIPath64 = osdAgentPath + File.separator + "64bit" + File.separator + "OSDAgentSetup.msi";
        String osdAgentMSTPath64 = osdAgentPath + File.separator + "64bit" + File.separator + "OSDAgentSetup.mst";
        // OSD client data directory; it is passed to the native copy and is also the root of the
        // error report path below.
        String osdConfigPath = OSDImagingUtil.getInstance().getOSDClientDataDir();
        Long resourceID = ((Long) OSDUtil.getInstance().getOSDResourceRow(this.resourceName, this.domainName).get("OSD_RESOURCE_ID"));
        try {
            // Checked or generated on every call, so each attempt in copyAgentFiles' chain repeats
            // this step.
            Long creationStatus32_online = OSDAgentUtil.getInstance().checkAndGenerateAgentMST(serviceProvider.serverDetailsHash, osdAgentMSIPath32, osdAgentMSTPath32, "automatic");
            Long creationStatus64_online = OSDAgentUtil.getInstance().checkAndGenerateAgentMST(serviceProvider.serverDetailsHash, osdAgentMSIPath64, osdAgentMSTPath64, "automatic");
            if (creationStatus32_online != -1 && creationStatus64_online != -1) {
                if (copyType == 1) {
                    if (resolvedByFQDN) {
                        copyBy = this.resourceDns;
                        osdLogger.log(Level.INFO, "Copy Agent Native : Resolved By FQDN");
                    } else {
                        copyBy = this.resourceName;
                        osdLogger.log(Level.INFO, "Copy Agent Native : Resolved By Name");
                    }
                } else if (copyType == 2) {
                    copyBy = this.resourceName + "." + this.fullyQualifiedDomainName;
                    osdLogger.log(Level.INFO, "Copy Agent Native : Resolved By Name & FQDN");
                } else if (copyType == 3) {
                    copyBy = this.primaryIPAddress;
                    osdLogger.log(Level.INFO, "Copy Agent Native : Resolved By Primary IP");
                } else if (copyType == 4) {
                    copyBy = this.primaryIPAddress + "." + this.fullyQualifiedDomainName;
                    osdLogger.log(Level.INFO, "Copy Agent Native : Resolved By Primary IP & FQDN");
                } else if (copyType == 5) {
                    copyBy = this.secondaryIPAddress;
                    osdLogger.log(Level.INFO, "Copy Agent Native : Resolved By Secondary IP");
                } else if (copyType == 6) {
                    copyBy = this.secondaryIPAddress + "." + this.fullyQualifiedDomainName;
                    osdLogger.log(Level.INFO, "Copy Agent Native : Resolved By Secondary IP & FQDN");
                }
                OSDLogUtil.getInstance().logCopyAgent(resourceID, this.resourceName, this.domainName, this.domainCredentialUserName, copyBy, System.currentTimeMillis(), "STARTED", null);
                // Receives the agent directory twice plus the OSD config directory; a normal
                // return counts as success and its code is kept.
                agentCopied = OSDWinAccessProvider.getInstance().CopyAgentInstallFiles(isADDomain, 3, copyBy, this.domainCredentialUserName, this.credentialDomainName, this.domainCredentialPassword, osdAgentPath, osdAgentPath, osdConfigPath);
                osdLogger.log(Level.INFO, "Return code from Copy Agent Native : " + agentCopied);
                statusRemarks = I18N.getMsg("osd.agent.install.AGENT_COPY_SUCCESS", new Object[0]);
                // Runs before the COMPLETED entry; an exception here lands in the generic catch
                // with status false.
                OSDUtil.getInstance().updateResourceToCredentialMapping(resourceID, this.credentialID);
                OSDLogUtil.getInstance().logCopyAgent(resourceID, this.resourceName, this.domainName, this.domainCredentialUserName, copyBy, System.currentTimeMillis(), "COMPLETED", null);
            } else {
                copySuccess = false;
            }
        } catch (SyMException ex) {
            osdLogger.log(Level.WARNING, "SyMException occurred during agent copy " + this.resourceName, ex);
            copySuccess = false;
            statusRemarks = ex.getMessage();
            agentCopied = ex.getErrorCode();
            osdLogger.log(Level.INFO, "Error Code captured in exception is {0} with remarks {1} : ", new Object[]{agentCopied, statusRemarks});
            OSDLogUtil.getInstance().logCopyAgent(resourceID, this.resourceName, this.domainName, this.domainCredentialUserName, copyBy, System.currentTimeMillis(), "FAILED", statusRemarks);
            OSDMETrackUtil.getInstance().invokeAgentInstallationFailedMETrackListener("COPY_FAILED", agentCopied);
            // Example: code 32 with a report whose OSD_ERROR_CODE is 80005 puts that report's
            // OSD_TASK_ID into the hash; any other report code, or no report written, puts -1.
            if (agentCopied == 32) {
                osdLogger.log(Level.INFO, "Checking for Error JSON File from Agent... ");
                int taskID = -1;
                // Built as OSD client data dir, then the provider's resourceID, then Report.json;
                // it uses serviceProvider.resourceID rather than the OSD_RESOURCE_ID looked up
                // above.
                String errorFilePath = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + serviceProvider.resourceID + File.separator + "Report.json";
                boolean errorFileWritten = OSDAgentUtil.getInstance().copyErrorReport(serviceProvider.resourceID, this.credentialID, errorFilePath);
                osdLogger.log(Level.INFO, "Error JSON File written : {0}", errorFileWritten);
                if (errorFileWritten) {
                    Hashtable<String, Object> errorHash = OSDAgentUtil.getInstance().getErrorHashFromFileWritten(errorFilePath);
                    Integer errorCode = Integer.valueOf((errorHash.get("OSD_ERROR_CODE")).toString());
                    if (errorCode == 80007 || errorCode == 80005) {
                        taskID = Integer.parseInt((errorHash.get("OSD_TASK_ID")).toString());
                    }
                }
                // OSD_TASK_ID is present only after a code 32 failure.
                statusHash.put("OSD_TASK_ID", taskID);
            }
        } catch (Exception e) {
            // Other exceptions give status false with the exception message; the code stays -1
            // unless the native copy had already returned.
            osdLogger.log(Level.WARNING, "Caught exception in initiateAgentValidation() : ", e);
            copySuccess = false;
            statusRemarks = e.getMessage();
        }
        // These four keys are set on every return, plus OSD_TASK_ID after a code 32 failure.
        statusHash.put("OSD_AGENT_COPY_STATUS", copySuccess);
        statusHash.put("OSD_AGENT_COPY_CODE", agentCopied);
        statusHash.put("OSD_AGENT_COPY_REMARKS", statusRemarks);
        statusHash.put("OSD_AGENT_TYPE", copyType);
        return statusHash;
    }

    /**
     * Installs (agentInstall true) or removes (false) the agent on the address chosen by
     * installType, using the same two stages as initiateAgentValidation. The first stage uses the
     * WMI-read Windows directory, and one retry with no directory follows a SyMException. Each
     * stage is logged, and a failure of both is reported to tracking as INSTALLATION_FAILED or
     * UNINSTALLATION_FAILED. The hash holds status, code and remarks but no type key.
     */
    private Hashtable<String, Object> initiateAgentInstallationOrUnInstallation(boolean agentInstall, int installType) throws Exception {
        boolean installSuccess = true;
        String statusRemarks = null;
        Hashtable<String, Object> statusHash = new Hashtable<String, Object>();
        int agentInstalled = -1;
        // Needs the cache entry that installOrUninstallAgent loads before its first attempt.
        boolean isADDomain = Boolean.parseBoolean((domainDetails.get(this.domainName).get("isADDomain")).toString());
        String installBy = null;
        String serverName = (serviceProvider.serverDetailsHash.get("SERVER_MAC_NAME")).toString();
        String serverFQDN = (serviceProvider.serverDetailsHash.get("SERVER_FQDN")).toString();
        String ipAddress = (serviceProvider.serverDetailsHash.get("SERVER_MAC_IPADDR")).toString();
        int serverPort = Integer.parseInt((serviceProvider.serverDetailsHash.get("SERVER_PORT")).toString());
        String protocol = "http";
        int httpsPort = WebServerUtil.getHttpsPort();
        // Like the address choice below, this lookup is outside the try, so its failure escapes to
        // installOrUninstallAgent's catch and ends the chain.
        Long resourceID = ((Long) OSDUtil.getInstance().getOSDResourceRow(this.resourceName, this.domainName).get("OSD_RESOURCE_ID"));
        if (installType == 1) {
            if (resolvedByFQDN) {
                installBy = this.resourceDns;
                osdLogger.log(Level.INFO, "Install/UnInstall Agent Native : Resolved By FQDN");
            } else {
                installBy = this.resourceName;
                osdLogger.log(Level.INFO, "Install/UnInstall Agent Native : Resolved By Name");
            }
        } else if (installType == 2) {
            installBy = this.resourceName + "." + this.fullyQualifiedDomainName;
            osdLogger.log(Level.INFO, "Install/UnInstall Agent Native : Resolved By Name & FQDN");
        } else if (installType == 3) {
            installBy = this.primaryIPAddress;
            osdLogger.log(Level.INFO, "Install/UnInstall Agent Native : Resolved By Primary IP");
        } else if (installType == 4) {
            installBy = this.primaryIPAddress + "." + this.fullyQualifiedDomainName;
            osdLogger.log(Level.INFO, "Install/UnInstall Agent Native : Resolved By Primary IP & FQDN");
        } else if (installType == 5) {
            installBy = this.secondaryIPAddress;
            osdLogger.log(Level.INFO, "Install/UnInstall Agent Native : Resolved By Secondary IP");
        } else if (installType == 6) {
            installBy = this.secondaryIPAddress + "." + this.fullyQualifiedDomainName;
            osdLogger.log(Level.INFO, "Install/UnInstall Agent Native : Resolved By Secondary IP & FQDN");
        }
        try {
            // The directory is read from the same address the install will use, unlike
            // initiateAgentInstallation, which reads it by resourceName.
            String systemDirectory = getWindowsDirectory(installBy, isADDomain);
            if (systemDirectory == null) {
                osdLogger.log(Level.INFO, "Windows Directory fetch using WMI failed for : {0}", installBy);
            }
            OSDLogUtil.getInstance().logInstallOrUninstallAgent(agentInstall, resourceID, this.resourceName, this.domainName, this.domainCredentialUserName, installBy, System.currentTimeMillis(), "WMI - STARTED", null);
            // Receives the server IP and port; the success text is the install message for both
            // install and removal.
            agentInstalled = OSDWinAccessProvider.getInstance().InstallOrUninstallOSDAgent(isADDomain, agentInstall, installBy, this.domainCredentialUserName, this.credentialDomainName, this.domainCredentialPassword, systemDirectory, ipAddress, serverPort);
            osdLogger.log(Level.INFO, "Return code from Install/UnInstall Agent Native : " + agentInstalled);
            statusRemarks = I18N.getMsg("osd.agent.install.AGENT_INSTALL_SUCCESS", new Object[0]);
        } catch (SyMException ex) {
            osdLogger.log(Level.WARNING, "SyMException occurred during agent installation " + installBy, ex);
            installSuccess = false;
            statusRemarks = ex.getMessage();
            agentInstalled = ex.getErrorCode();
            osdLogger.log(Level.INFO, "Error Code captured in exception is {0} with remarks {1} : ", new Object[]{agentInstalled, statusRemarks});
            OSDLogUtil.getInstance().logInstallOrUninstallAgent(agentInstall, resourceID, this.resourceName, this.domainName, this.domainCredentialUserName, installBy, System.currentTimeMillis(), "WMI - FAILED", statusRemarks);
            // Retry without the system directory
            try {
                OSDLogUtil.getInstance().logInstallOrUninstallAgent(agentInstall, resourceID, this.resourceName, this.domainName, this.domainCredentialUserName, installBy, System.currentTimeMillis(), "PAEXEC - STARTED", null);
                // A success here replaces the first stage's code and remarks with the new return
                // code and the success text.
                agentInstalled = OSDWinAccessProvider.getInstance().InstallOrUninstallOSDAgent(isADDomain, agentInstall, installBy, this.domainCredentialUserName, this.credentialDomainName, this.domainCredentialPassword, null, ipAddress, serverPort);
                osdLogger.log(Level.INFO, "Return code from Install/UnInstall Agent Native without System Directory : " + agentInstalled);
                installSuccess = true;
                statusRemarks = I18N.getMsg("osd.agent.install.AGENT_INSTALL_SUCCESS", new Object[0]);
            } catch (SyMException e) {
                osdLogger.log(Level.WARNING, "SyMException occurred during agent installation without System Directory " + installBy, ex);
                installSuccess = false;
                statusRemarks = ex.getMessage();
                agentInstalled = ex.getErrorCode();
                osdLogger.log(Level.INFO, "Error Code captured in exception is {0} with remarks {1} : ", new Object[]{agentInstalled, statusRemarks});
                OSDLogUtil.getInstance().logInstallOrUninstallAgent(agentInstall, resourceID, this.resourceName, this.domainName, this.domainCredentialUserName, installBy, System.currentTimeMillis(), "PAEXEC - FAILED", statusRemarks);
                // The event name follows the operation, so removals are reported under their own
                // name.
                if (agentInstall) {
                    OSDMETrackUtil.getInstance().invokeAgentInstallationFailedMETrackListener("INSTALLATION_FAILED", agentInstalled);
                } else {
                    OSDMETrackUtil.getInstance().invokeAgentInstallationFailedMETrackListener("UNINSTALLATION_FAILED", agentInstalled);
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in initiateAgentInstallation() : ", e);
            installSuccess = false;
            statusRemarks = e.getMessage();
        }
        statusHash.put("OSD_AGENT_INSTALL_STATUS", installSuccess);
        statusHash.put("OSD_AGENT_INSTALL_CODE", agentInstalled);
        statusHash.put("OSD_AGENT_INSTALL_REMARKS", statusRemarks);
        return statusHash;
    }

    /**
     * Reads the WindowsDirectory value from the WMI provider for the given host, using the
     * credential domain, user and password. Any exception, including a missing entry, is logged
     * and rethrown with its type kept. Callers can therefore still catch SyMException and fall
     * back to an attempt without a directory.
     */
    private String getWindowsDirectory(String resourceNameOrIP, boolean isADDomain) throws Exception {
        try {
            Hashtable directoryHash = OSDWMIAccessProvider.getInstance().getWindowsDirectory(isADDomain, resourceNameOrIP, this.credentialDomainName, this.domainCredentialUserName, this.domainCredentialPassword);
            return directoryHash.get("WindowsDirectory").toString();
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in getWindowsDirectory() : ", e);
            throw e;
        }
    }

    /**
     * Returns the localized remark for the first invalid value, checked in the order credentials,
     * resource name, domain name, agent version, or null when all are valid. Blank values count as
     * invalid here, but the password only needs to be non-null. Example: a non-null password with
     * user name "  " gives the credentials failure text.
     */
    private String logAgentInstallErrorCase() throws Exception {
        if (this.domainCredentialUserName != null && this.domainCredentialPassword != null && this.domainCredentialUserName.trim().length() != 0) {
            if (this.resourceName != null && this.resourceName.trim().length() != 0) {
                if (this.domainName != null && this.domainName.trim().length() != 0) {
                    // The callers here reach this method only when at least one value is null, so
                    // they always get one of the failure remarks.
                    if (this.agentVersion != null && this.agentVersion.trim().length() != 0) {
                        return null;
                    } else {
                        osdLogger.log(Level.INFO, "!!!!!!!!!!!!!! Cannot proceed with Agent Install due to invalid Agent Version !!!!!!!!!!!!!!");
                        return I18N.getMsg("osd.agent.install.AGENT_INSTALL_AGENT_VERSION_FAILURE", new Object[0]);
                    }
                } else {
                    osdLogger.log(Level.INFO, "!!!!!!!!!!!!!! Cannot proceed with Agent Install due to invalid Domain Name !!!!!!!!!!!!!!");
                    return I18N.getMsg("osd.agent.install.AGENT_INSTALL_DOMAIN_NAME_FAILURE", new Object[0]);
                }
            } else {
                osdLogger.log(Level.INFO, "!!!!!!!!!!!!!! Cannot proceed with Agent Install due to invalid Resource Name !!!!!!!!!!!!!!");
                return I18N.getMsg("osd.agent.install.AGENT_INSTALL_RESOURCE_NAME_FAILURE", new Object[0]);
            }
        } else {
            osdLogger.log(Level.INFO, "!!!!!!!!!!!!!! Cannot proceed with Agent Install due to invalid Credentials !!!!!!!!!!!!!!");
            return I18N.getMsg("osd.agent.install.AGENT_INSTALL_CREDENTIALS_FAILURE", new Object[0]);
        }
    }
}
