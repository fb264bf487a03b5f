/*
 * Finds device-management records that the OS deployment (OSD) feature needs and, through them,
 * starts agent-side installs and replication. It finds computer resources and checks their agent,
 * locates remote offices, their replication policies and proxy settings, and reports whether a
 * domain or credential is still used by OSD. The install and replication methods follow one path:
 * resolve a resource ID with a database query, check the agent or distribution server, then call a
 * method on a separately loaded RemoteResourceUtil class by reflection. Most lookups go through
 * the persistence layer returned by OSDUtil, and callers get the shared instance from getInstance.
 */
package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.util.Encoder;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.server.admin.OSDShareRepository;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DCOSDUtil {

	/**
	 * Shared instance, created on the first getInstance call and kept for the life of the class
	 * loader.
	 */
	private static DCOSDUtil dcOSDUtil = null;
	private Logger osdLogger = Logger.getLogger("OSDLogger");
	
	private static final int DRIVER_REPLICATION_DS_HANDLER_ID = 104;
	
	/**
	 * The synchronized lock keeps two threads calling at once from each building its own instance.
	 */
	public static synchronized DCOSDUtil getInstance() {
		if (dcOSDUtil == null) {
			dcOSDUtil = new DCOSDUtil();
		}
		return dcOSDUtil;
	}
	/**
	 * Matches computer and domain names with case sensitivity turned off, but matches resource
	 * type 1 and customer ID exactly. When several rows match, the first is used. Returns null
	 * when nothing matches or the query throws, so callers must null-check.
	 */
	public Long getDCResourceID(String computerName, String domainName, Long customerID) {
		Long dcResourceID = null;
		try {
			Criteria dcResourceCriteria = new Criteria(Column.getColumn("Resource", "NAME"), computerName, QueryConstants.EQUAL, false);
			dcResourceCriteria = dcResourceCriteria.and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL, false));
			dcResourceCriteria = dcResourceCriteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), 1, QueryConstants.EQUAL));
			dcResourceCriteria = dcResourceCriteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
			DataObject dcResourceDO = OSDUtil.getInstance().getPersistence().get("Resource", dcResourceCriteria);
			if (!dcResourceDO.isEmpty()) {
				dcResourceID = (Long) dcResourceDO.getFirstValue("Resource", "RESOURCE_ID");
			}
		} catch (Exception ex) {
			osdLogger.log(Level.SEVERE, "Caught exception while getting resource ID for customerID : " +  customerID + " computer: " + computerName + " in domain :" + domainName, ex);
		}
		return dcResourceID;
	}
	
	/**
	 * Fills in the customer ID from CustomerInfoUtil for callers that have none at hand.
	 */
	public Long getDCResourceID(String computerName, String domainName) {
		return getDCResourceID(computerName, domainName, CustomerInfoUtil.getInstance().getCustomerId());
	}
	
	/**
	 * Only INSTALLATION_STATUS 22 counts as installed. A missing ManagedComputer row or any
	 * exception gives false.
	 */
	public boolean isDCAgentInstalled(Long dcResourceID){
		boolean installed = true;
		Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), dcResourceID, QueryConstants.EQUAL);
	    try{
			DataObject dobj = OSDUtil.getInstance().getPersistence().get("ManagedComputer", criteria);
			if (!dobj.isEmpty()) {
				int status = (Integer) dobj.getFirstValue("ManagedComputer", "INSTALLATION_STATUS");
				if (status != 22) {
					installed = false;
				}
			} else {
				installed = false;
			}
		}catch(Exception e){
			installed = false;
		}
		return installed;
	}
	
	/**
	 * Applies the same status-22 test as isDCAgentInstalled and also needs the agent's
	 * AGENT_VERSION to equal the server's, ignoring case. A null version in either table throws
	 * inside the try, so it also yields false.
	 */
	public boolean isDCAgentInstalledWithSameAgentVersion(Long dcResourceID){
		boolean installed = true;
		Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), dcResourceID, QueryConstants.EQUAL);
	    try{
			DataObject dobj = OSDUtil.getInstance().getPersistence().get("ManagedComputer", criteria);
			if (!dobj.isEmpty()) {
				int status = (Integer) dobj.getFirstValue("ManagedComputer", "INSTALLATION_STATUS");
				if (status != 22) {
					installed = false;
				}
				else{
					String currentAgentVersion = dobj.getFirstValue("ManagedComputer", "AGENT_VERSION").toString();
					String originalAgentVersion = ((DataObject)SyMUtil.getDCServerInfoDO()).getFirstValue("DCServerInfo", "AGENT_VERSION").toString();
					if (!currentAgentVersion.equalsIgnoreCase(originalAgentVersion)) {
						installed = false;
					}
				}
			} else {
				installed = false;
			}
		}catch(Exception e){
			installed = false;
		}
		return installed;
	}
	
	/**
	 * The && short-circuits, so MST files are only generated once the agent version matches. A
	 * failed MST generation logs the same "different version" message as a version mismatch. Any
	 * failure ends in false and is never thrown.
	 */
	public boolean installImageCreator(String computerName, String domainName){
		try {
			Long dcResourceID = getDCResourceID(computerName, domainName);
			if(dcResourceID!=null){
				osdLogger.log(Level.INFO,"DC Agent found for "+domainName+"\\"+computerName+" with ResourceID : "+ dcResourceID);
				// Example: the versions match, but the 64-bit MST returns -1. generateMSTForDC
				// gives false, nothing is invoked, and the method returns false.
				if(isDCAgentInstalledWithSameAgentVersion(dcResourceID) && generateMSTForDC()){
					osdLogger.log(Level.INFO,"DC Agent with same version found.");
					return invokeRemoteResourceUtilClass("executeOSDImageCreatorInstall",dcResourceID);
				}else{
					osdLogger.log(Level.INFO,"DC Agent with different version found.");	
				}
			}else{
				osdLogger.log(Level.INFO,"DC Agent not found for "+domainName+"\\"+computerName);
			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught Exception while installing Image Creator through DC Agent..", e);
		}
		return false;
	}
	
	/**
	 * Takes a resource ID the caller has already resolved. Unlike installImageCreator, it does not
	 * regenerate the MST files before invoking the remote install.
	 */
	public boolean installDriverCollector(Long dcResourceID){
		try {
			if(dcResourceID!=null){
				if(isDCAgentInstalledWithSameAgentVersion(dcResourceID)){
					osdLogger.log(Level.INFO,"DC Agent with same version found.");
					return invokeRemoteResourceUtilClass("executeOSDDriverCollectorInstall",dcResourceID);
				}else{
					osdLogger.log(Level.INFO,"DC Agent with different version found.");	
				}
			}else{
				return false;
			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught Exception while installing Driver Collector through DC Agent..", e);
		}
		return false;
	}
	
	/**
	 * Loads RemoteResourceUtil by name on every call, creates it with its no-argument constructor,
	 * and calls the named method that takes one Long. Lookup, reflection and cast failures reach
	 * the caller, and each public caller catches them and returns false.
	 */
	private boolean invokeRemoteResourceUtilClass(String methodName,Long dcResourceID) throws Exception{
		Class<?> remoteResourceUtilClass =Class.forName("com.adventnet.sym.server.util.RemoteResourceUtil");
		// The cast requires the target method to return a Boolean. A null result would throw when
		// it is unboxed.
		return (Boolean)remoteResourceUtilClass.getMethod(methodName, new Class[] {Long.class}).invoke(remoteResourceUtilClass.newInstance(), new Object[] {dcResourceID});
	}
	
	/**
	 * Like the overload above, but it looks up a method that takes a Long and an Integer. The int
	 * handler ID is boxed to Integer to fit that signature.
	 */
	private boolean invokeRemoteResourceUtilClass(String methodName,Long dcResourceID, int dsHandlerId) throws Exception{
		Class<?> remoteResourceUtilClass =Class.forName("com.adventnet.sym.server.util.RemoteResourceUtil");
		return (Boolean)remoteResourceUtilClass.getMethod(methodName, new Class[] {Long.class,Integer.class}).invoke(remoteResourceUtilClass.newInstance(), new Object[] {dcResourceID,dsHandlerId});
	}
	
	/**
	 * Both architectures are processed before the result is checked, so the 64-bit MST is
	 * attempted even if the 32-bit one fails. Returns true only when neither call returns -1.
	 * Example: 0 and 0 gives true, while 0 and -1 gives false.
	 */
	public boolean generateMSTForDC(){
		try{
			// The agent directory sits under the client-data parent directory, with separate 32bit
			// and 64bit subfolders. Each MST is built next to its MSI.
			String osdAgentPath = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "agent";
			String osdAgentMSTPath32 = osdAgentPath + File.separator + "32bit"+ File.separator + "OSDAgentSetup_DC.mst";
			String osdAgentMSTPath64 = osdAgentPath + File.separator + "64bit"+ File.separator + "OSDAgentSetup_DC.mst";
			String osdAgentMSIPath32 = osdAgentPath + File.separator + "32bit"+ File.separator + "OSDAgentSetup.msi";
			String osdAgentMSIPath64 = osdAgentPath + File.separator + "64bit"+ File.separator + "OSDAgentSetup.msi";
			HashMap<String, Object> serverDetailsHash = OSDUtil.getInstance().getServerDetailsHash();
			Long creationStatus32 = OSDAgentUtil.getInstance().checkAndGenerateAgentMST(serverDetailsHash, osdAgentMSIPath32, osdAgentMSTPath32, "dcAgent");
			Long creationStatus64 = OSDAgentUtil.getInstance().checkAndGenerateAgentMST(serverDetailsHash, osdAgentMSIPath64, osdAgentMSTPath64, "dcAgent");
			return (creationStatus32!=-1L && creationStatus64!=-1L);
		}catch(Exception e){
			osdLogger.log(Level.WARNING, "Caught Exception while generating MST for DC Agent..", e);
		}
		return false;
	}
	
	
	/**
	 * Logs and rethrows only DataAccessException. Any other exception passes through without being
	 * logged.
	 */
	public DataObject getRemoteOfficeDetailsDO(Long roID) throws Exception{
		try {
			return OSDUtil.getInstance().getPersistence().get("BranchOfficeDetails", new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), roID, QueryConstants.EQUAL));
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception while getting Branch Office DO..." + e);
			throw e;
		}
	}
	
	public DataObject getRemoteOfficeDetailsDO(Criteria remoteOfficeCriteria) throws Exception{
		try {
			return OSDUtil.getInstance().getPersistence().get("BranchOfficeDetails", remoteOfficeCriteria);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception while getting Branch Office DO..." + e);
			throw e;
		}
	}
	
	public DataObject getReplicationPolicyDO(Long policyID) throws Exception{
		try {
			return OSDUtil.getInstance().getPersistence().get("ReplicationPolicyDetails", new Criteria(Column.getColumn("ReplicationPolicyDetails", "POLICY_ID"), policyID, QueryConstants.EQUAL));
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception while getting Replication Policy DO..." + e);
			throw e;
		}
	}
	
	/**
	 * toString on the first value throws when no office row exists. That error is logged and
	 * rethrown to the caller.
	 */
	public String getRemoteOfficeName(Long roID) throws Exception{
		try {
			return getRemoteOfficeDetailsDO(roID).getFirstValue("BranchOfficeDetails", "BRANCH_OFFICE_NAME").toString();
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception while getting Branch Office Name..." + e);
			throw e;
		}
	}
	
	/**
	 * Exceptions are swallowed. The caller gets an empty table, or one holding only the keys put
	 * before the failure. Hashtable refuses null values, so a null column stops filling at that
	 * key.
	 */
	public Hashtable<String, Object> getReplicationPolicyDetails(Long policyID) throws Exception{
		Hashtable<String, Object> policyDetails = new Hashtable<String, Object>();
		try {
			Row policyRow = getReplicationPolicyDO(policyID).getFirstRow("ReplicationPolicyDetails");
			policyDetails.put("POLICY_NAME", policyRow.get("POLICY_NAME"));
			policyDetails.put("DATA_TRANSFER_RATE", policyRow.get("DATA_TRANSFER_RATE"));
			policyDetails.put("REP_DAYS_OF_WEEK", policyRow.get("REP_DAYS_OF_WEEK"));
			policyDetails.put("REP_WINDOW_START_TIME", policyRow.get("REP_WINDOW_START_TIME"));
			policyDetails.put("REP_WINDOW_END_TIME", policyRow.get("REP_WINDOW_END_TIME"));
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception while getting Replication Policy details.." + e);
		}
		return policyDetails;
	}
	
	/**
	 * Returns -1, not null, when no distribution server is linked to the office or the query
	 * fails. initiateOnDemandImageReplication checks for both values.
	 */
	public Long getDSResourceIDForRemoteOffice(Long remoteOfficeID) {
		Long dsResourceID = -1L;
		Criteria criteria = new Criteria(Column.getColumn("DisServerResource", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL);
		try {
			DataObject dobj = OSDUtil.getInstance().getPersistence().get("DisServerResource", criteria);
			if (!dobj.isEmpty()) {
				dsResourceID = (Long) dobj.getFirstValue("DisServerResource", "RESOURCE_ID");
			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception while getting DS Resource ID for Remote Office..." + e);
		}
		return dsResourceID;
	}
	
	/**
	 * Replication is triggered on the distribution server's resource ID, not on the remote office
	 * ID.
	 */
	public boolean initiateOnDemandImageReplication(Long remoteOfficeID) {
		try {
			Long dsResourceID = getDSResourceIDForRemoteOffice(remoteOfficeID);
			if(dsResourceID!=null && dsResourceID!=-1L){
				osdLogger.log(Level.INFO,"Distribution Server found for Remote Office : "+ remoteOfficeID + " with DSResourceID : " + dsResourceID);
				return invokeRemoteResourceUtilClass("executeOSDImageReplication",dsResourceID);
			}else{
				osdLogger.log(Level.INFO,"Distribution Server not found for Remote Office : "+remoteOfficeID);
			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught Exception while initiating on demand Image replication..", e);
		}
		return false;
	}
	
	/**
	 * The inner joins keep only offices that have a policy mapping and an existing policy row. The
	 * selected columns decide which fields the returned DataObject holds. Returns null on any
	 * exception, so callers must check for null before reading rows.
	 */
	public DataObject getOSDRemoteOfficeDetailsDO(Criteria criteria){
		try {
			SelectQuery osdRemoteOfficeSelectQuery = new SelectQueryImpl(Table.getTable("OSDPolicyToBranchOfficeRel"));
			osdRemoteOfficeSelectQuery.addJoin(new Join("OSDPolicyToBranchOfficeRel", "BranchOfficeDetails", new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" }, Join.INNER_JOIN));
			osdRemoteOfficeSelectQuery.addJoin(new Join("OSDPolicyToBranchOfficeRel", "ReplicationPolicyDetails", new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" }, Join.INNER_JOIN));
			List selectColumns = new ArrayList();
			selectColumns.add(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"));
			selectColumns.add(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
			selectColumns.add(Column.getColumn("ReplicationPolicyDetails", "POLICY_NAME"));
			selectColumns.add(Column.getColumn("ReplicationPolicyDetails", "POLICY_ID"));
			selectColumns.add(Column.getColumn("ReplicationPolicyDetails", "DATA_TRANSFER_RATE"));
			selectColumns.add(Column.getColumn("ReplicationPolicyDetails", "REP_DAYS_OF_WEEK"));
			selectColumns.add(Column.getColumn("ReplicationPolicyDetails", "REP_WINDOW_START_TIME"));
			selectColumns.add(Column.getColumn("ReplicationPolicyDetails", "REP_WINDOW_END_TIME"));
			selectColumns.add(Column.getColumn("OSDPolicyToBranchOfficeRel", "BRANCH_OFFICE_ID"));
			selectColumns.add(Column.getColumn("OSDPolicyToBranchOfficeRel", "POLICY_ID"));
			osdRemoteOfficeSelectQuery.addSelectColumns(selectColumns);
			osdRemoteOfficeSelectQuery.setCriteria(criteria);
			return OSDUtil.getInstance().getPersistence().get(osdRemoteOfficeSelectQuery);
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING,"Exception while getting all OSD remote office details : ", ex);
		}
		return null;
	}
	
	/**
	 * A null ID leaves out the office filter and returns every OSD-enabled office. Errors are
	 * logged and rethrown.
	 */
	public DataObject getOSDEnabledRoDO(Long remoteOfficeId) throws Exception{
		try {
			Criteria osdEnabledRemoteOffice = new Criteria(Column.getColumn("BranchOfficeStatusForOSD", "OSD_ENABLED_STATUS"), true, QueryConstants.EQUAL);
			if (remoteOfficeId != null) {
				osdEnabledRemoteOffice = osdEnabledRemoteOffice.and(new Criteria(Column.getColumn("BranchOfficeStatusForOSD", "BRANCH_OFFICE_ID"), remoteOfficeId, QueryConstants.EQUAL));
			}
			return OSDUtil.getInstance().getPersistence().get("BranchOfficeStatusForOSD", osdEnabledRemoteOffice);
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING,"Exception while getting remote office with osd enabled status ", ex);
			throw ex;
		}
	}
	
	/**
	 * Returns true when the query finds no OSD-enabled row for the given office, or for any office
	 * when the ID is null.
	 */
	public boolean getOSDRoCreatedStatus(Long remoteOfficeId) throws Exception{
		try {
			DataObject osdEnabledRemoteOfficeDO = (remoteOfficeId!=null) ? getOSDEnabledRoDO(remoteOfficeId) : getOSDEnabledRoDO(null);
			if(osdEnabledRemoteOfficeDO==null)
				return false;
			return osdEnabledRemoteOfficeDO.isEmpty();
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING,"Exception in getting osd enabled remote office... ", ex);
			throw ex;
		}
	}
	
	/**
	 * Matches the office name with the case-sensitivity flag left at its default. Returns the
	 * first matching office's ID, or null when none matches. Exceptions are logged and become
	 * null, not thrown.
	 */
	public Long getRemoteOfficeId(String remoteOfficeName) throws Exception {
		try {
			Criteria remoteOfficeNameCriteia = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"),remoteOfficeName, QueryConstants.EQUAL);
			DataObject remoteOfficeDO = getRemoteOfficeDetailsDO(remoteOfficeNameCriteia);
			if (remoteOfficeDO.isEmpty()) {
				return null;
			}
			return (Long) remoteOfficeDO.getRow("BranchOfficeDetails").get("BRANCH_OFFICE_ID");
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING,"Exception getRemoteOfficeId : ", ex);
		}
		return null;
	}
	
	/**
	 * When a row exists, the table holds IsEnabled, ServerName, Port, UserName and a Password
	 * passed through Encoder.convertFromBase. Otherwise it holds only IsEnabled=false, so callers
	 * should check that key first. A null server name, user name or password makes toString throw
	 * an exception that is not a DataAccessException, so the catch here does not log it.
	 */
	public Hashtable getProxyDetailsForRO(Long roID) throws Exception {
		try {
			Hashtable roProxyHash = new Hashtable();
			DataObject roProxyDO = OSDUtil.getInstance().getPersistence().get("BranchOffProxyDetails", new Criteria(Column.getColumn("BranchOffProxyDetails", "BRANCH_OFFICE_ID"), roID, QueryConstants.EQUAL));
			if (!roProxyDO.isEmpty()) {
				Row roProxyRow = roProxyDO.getFirstRow("BranchOffProxyDetails");
				roProxyHash.put("IsEnabled", roProxyRow.get("IS_PROXY"));
				roProxyHash.put("ServerName", roProxyRow.get("PROXY_SERVER_NAME").toString());
				roProxyHash.put("Port", roProxyRow.get("PROXY_PORT_NUMBER"));
				roProxyHash.put("UserName", roProxyRow.get("PROXY_USERNAME").toString());
				roProxyHash.put("Password", Encoder.convertFromBase(roProxyRow.get("PROXY_PASSWORD").toString()));
			}
			else{
				roProxyHash.put("IsEnabled", false);
			}
			return roProxyHash;
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception while getting proxy details for Remote Office..." + e);
			throw e;
		}
	}
	/**
	 * Runs four checks in order and returns TRUE at the first match: share repository credentials,
	 * images, active deployment templates, then Mac settings. Only the template check uses
	 * domainID. The other three match on domainName.
	 */
	public Boolean isDomainUsedInOSD(Long domainID, String domainName) throws Exception {
		try {
			//checking the domain is used in share repository  
			Criteria activeShareRepoCriteria = new Criteria(Column.getColumn("ShareRepository", "STATUS"),new Object[]{0,-2}, QueryConstants.IN);
			// Gathers the credential IDs of share repositories with status 0 or -2. The domain
			// counts as used when it is managed with one of those credentials.
			List credentialIDList = DBUtil.getColumnValuesAsList(OSDShareRepository.getInstance().getShareRepositoryDO(activeShareRepoCriteria).getRows("ShareRepository"),"SHARE_CREDENTIAL_ID");
			Criteria credentialCri = new Criteria(Column.getColumn("ManagedDomainCredentialRel", "CREDENTIAL_ID"),credentialIDList.toArray(), QueryConstants.IN);
			Criteria domainCri = new Criteria(Column.getColumn("Resource", "NAME"), domainName, QueryConstants.EQUAL, false);
			DataObject domainDO = SoMADUtil.getInstance().getManagedDomainsDO(credentialCri.and(domainCri));
			if(!domainDO.isEmpty()){
				return Boolean.TRUE;
			}
			//checking the domain is used in images
			DataObject imageDomainDO = OSDImagingUtil.getInstance().getImageDomainDO(domainName);
			if(!imageDomainDO.isEmpty()){
				return Boolean.TRUE;
			}
			//checking the domain is used in DeploymentTemplate table target computer details table
			Criteria templateDomainCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "STATUS"), 1, QueryConstants.EQUAL);
			templateDomainCriteria = templateDomainCriteria.and(new Criteria(Column.getColumn("TargetComputerDetails", "SET_DOMAIN_ID"), domainID, QueryConstants.EQUAL));
			DataObject templateDomainDO = OSDDeploymentUtil.getInstance().getTemplateDomainCredentialDO(templateDomainCriteria);
			if(!templateDomainDO.isEmpty()){
				return Boolean.TRUE;
			}
			//checking the domain is used in mac settings
			DataObject macSettingsDomainDO = OSDDeploymentUtil.getInstance().getMacSettingsDomainDO(domainName);
			if(!macSettingsDomainDO.isEmpty()){
				return Boolean.TRUE;
			}
			return Boolean.FALSE;	
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred while checking whether domain '"+domainName+"' is used in OSD...", e);
			throw e; 
		}
	}

	/**
	 * Returns 1 if any template with status 1 or any share repository with status 0 or -2 uses the
	 * credential. Returns -1 if only templates or repositories outside those statuses use it, and
	 * 0 if nothing uses it.
	 */
	public int credentialStatusInOSD(Long credentialID) throws Exception {
		try {
			int credentialStatus = 0;
			//checking the credential status in target computer template.
			DataObject templateCredentialDO = OSDDeploymentUtil.getInstance().getTemplateDomainCredentialDO(new Criteria(Column.getColumn("TargetComputerDetails", "SET_CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL));
			Criteria activeTemplateCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "STATUS"), 1, QueryConstants.EQUAL);
			Criteria notActiveTemplateCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "STATUS"), 1, QueryConstants.NOT_EQUAL);
			// getRow with a criteria filters the rows already fetched, in memory, so one query
			// serves both the status-1 and the other-status checks.
			if(templateCredentialDO.getRow("DeploymentTemplate", activeTemplateCriteria)!=null){
				credentialStatus = 1;
			}
			else if(templateCredentialDO.getRow("DeploymentTemplate", notActiveTemplateCriteria)!=null){
				credentialStatus = -1;
			}
	
			Criteria activeShareRepoCriteria = new Criteria(Column.getColumn("ShareRepository", "STATUS"),new Object[]{0,-2}, QueryConstants.IN);
			Criteria notActiveShareRepoCriteria = new Criteria(Column.getColumn("ShareRepository", "STATUS"),new Object[]{0,-2}, QueryConstants.NOT_IN);
			DataObject shareRepoDO = OSDShareRepository.getInstance().getShareRepositoryDO(new Criteria(Column.getColumn("ShareRepository", "SHARE_CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL));
			// A matching share repository with status 0 or -2 sets 1 even when templates gave -1.
			// Example: a template with status 3 gives -1, then a repository with status 0 raises
			// it to 1.
			if(shareRepoDO.getRow("ShareRepository", activeShareRepoCriteria)!=null){
				credentialStatus = 1;
			}
			else if(credentialStatus != 1 && shareRepoDO.getRow("ShareRepository", notActiveShareRepoCriteria)!=null){
				credentialStatus = -1;
			}
			return credentialStatus;
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred while checking whether credential '"+credentialID+"' is used in OSD...", e);
			throw e; 
		}
	}
	
}
