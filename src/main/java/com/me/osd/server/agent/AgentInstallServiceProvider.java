/*
 * Sets up and runs an agent install for one OSD resource by gathering credentials, resource names,
 * client addresses and server information into fields, then handing itself to a Windows agent
 * installer. The constructor does all of this at once, and its order matters: the installer is
 * built only after the other setters have run. Any failure during setup is logged and rethrown as
 * IllegalStateException, so a constructed provider always has an installer. Each public operation
 * is forwarded unchanged to that installer.
 */
package com.me.osd.server.agent;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentInstallServiceProvider {

	String	domainCredentialUserName;
	String	domainCredentialPassword;
	String	credentialDomainName;
	Long	credentialID;
	Long	resourceID;
	String	resourceName;
	String	domainName;
	String loginName;
	String primaryIPAddress;
	String secondaryIPAddress;
	String fullyQualifiedDomainName;
	
	/**
	 * Filled with one entry per column of the first OSDServerInfo row, keyed by the column name.
	 */
	HashMap<String, Object> serverDetailsHash; 
	private AgentInstaller osdAgentInstaller;

	
	private Logger osdLogger = Logger.getLogger("OSDLogger");
	
	public AgentInstallServiceProvider(Long osdResourceID, Long credentialID, String userName, String primaryIP, String secondaryIP, String fqdn) {
		initialize(osdResourceID, credentialID,userName, primaryIP, secondaryIP, fqdn);
	}
	
	/**
	 * The installer is created after the credential, resource, client and server details are
	 * stored. At that point loginName is still null, because it is assigned last.
	 */
	private void initialize(Long osdResourceID, Long credentialID, String userName, String primaryIP, String secondaryIP, String fqdn){
		try {
			osdLogger.log(Level.INFO , "Request for Agent Installation for Resource ID : "+osdResourceID+", credential id : "+credentialID+", by user : "+userName);
			
			setCredentialDetails(credentialID);
			setResourceDetails(osdResourceID);
			setClientDetails(primaryIP, secondaryIP, fqdn);
			setServerDetailsHash();
			setAgentInstallerType();		
			// A null user name falls back to "OSD_USER".
			this.loginName = (userName==null)?"OSD_USER":userName;
		}
		catch (Exception ex) {
			osdLogger.log(Level.WARNING , "Caught exception while initializing Agent Service Provider : ", ex);
			throw new IllegalStateException("Agent Service Provider could not be initialized", ex);
		}
	}
	
	private void setCredentialDetails(Long credentialID) throws Exception{
		try{
			this.credentialID = credentialID;
			String[] credentialDetails = OSDUtil.getInstance().getCredentialDetails(credentialID);
			
			// A null lookup result leaves the three credential fields null instead of failing.
			if(credentialDetails!=null){
				domainCredentialUserName = credentialDetails[0];
				// Element 0 is the user name, element 1 the encrypted password, element 2 an
				// integer given to decrypt, and element 3 the domain. A non-numeric element 2
				// throws NumberFormatException.
				domainCredentialPassword = (ApiFactoryProvider.getCryptoAPI().decrypt(credentialDetails[1], Integer.parseInt(credentialDetails[2])));
				credentialDomainName = credentialDetails[3];
			}			
		}
		catch(Exception ex){
			osdLogger.log(Level.WARNING , "Caught exception while setting credentials : ", ex);
			throw ex;
		}
	}
	
	private void setResourceDetails(Long osdResourceID) throws Exception{
		try{
			DataObject osdComputerDO=(DataObject)OSDUtil.getInstance().getOSDResourceDO(osdResourceID);
			Row resourceRow = osdComputerDO.getRow("OSDResource");
			
			this.resourceID = osdResourceID;
			// A null column value makes toString throw, which fails the whole initialization.
			domainName = resourceRow.get("COMPUTER_DOMAIN_NAME").toString();
			resourceName = resourceRow.get("COMPUTER_NAME").toString();
		}
		catch(Exception ex){
			osdLogger.log(Level.WARNING , "Caught exception while setting resource details : ", ex);
			throw ex;
		}
	}
	
	private void setClientDetails(String primaryIP, String secondaryIP, String fqdn) throws Exception{
		try{
			this.primaryIPAddress = primaryIP;
			this.secondaryIPAddress = secondaryIP;
			this.fullyQualifiedDomainName = fqdn;
		}
		catch(Exception ex){
			osdLogger.log(Level.WARNING , "Caught exception while setting agent installer : ", ex);
			throw ex;
		}
	}
	
	private void setServerDetailsHash() throws Exception{
		try{
			serverDetailsHash = new HashMap<String, Object>();
			// If the cached table is empty, updateServerInfo is called and its result is read
			// instead.
			DataObject osdServerDetails = SyMUtil.getCachedPersistence().get("OSDServerInfo", (Criteria)null);
			if(osdServerDetails.isEmpty()){
				osdServerDetails = OSDUtil.getInstance().updateServerInfo("OSDServerInfo");
			}
			Row serverDetailsRow = osdServerDetails.getFirstRow("OSDServerInfo");
			List columns = serverDetailsRow.getColumns();
			Iterator iter = columns.iterator();
			while(iter.hasNext()){
				String columnName = String.valueOf(iter.next());
				serverDetailsHash.put(columnName, serverDetailsRow.get(columnName));
			}
		}
		catch(DataAccessException ex){
			osdLogger.log(Level.WARNING , "Caught exception while setting server details : ", ex);
			throw ex;
		}		
	}
	
	private void setAgentInstallerType() throws Exception{
		try{
			this.osdAgentInstaller = new OSDWindowsAgentInstaller(this);			
		}
		catch(Exception ex){
			osdLogger.log(Level.WARNING , "Caught exception while setting agent installer : ", ex);
			throw ex;
		}
	}
	
	public Hashtable<String, Object> installAgent(){
		// Returns the installer's result as is; the other public methods delegate the same way.
		return osdAgentInstaller.installAgent();
	}
	
	public Hashtable<String, Object> validateAgent(int testAgentType){
		return osdAgentInstaller.validateAgent(testAgentType);
	}
	
	public Hashtable<String, Object> copyAgentFiles(){
		return osdAgentInstaller.copyAgentFiles();
	}
	
	public Hashtable<String, Object> installOrUninstallAgent(int methodType, boolean oldAgentFlag){
		return osdAgentInstaller.installOrUninstallAgent(methodType, oldAgentFlag);
	}
}
