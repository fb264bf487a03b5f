/*
 * Turns status events, delivered as Properties, into counter updates on the OSDMETrackUtil
 * singleton. Each process method builds a fresh Hashtable key with a fixed MODULE_ID. It then
 * swaps one attribute of that key (STATUS, OS_DATA or the pair of error codes) before each call to
 * incrementDataCount, decrementDataCount or addOrUpdateDataCount. Each call names one of three
 * counters: OSDMETrackDataCount, OSDMETrackOSDataCount or OSDMETrackErrorDataCount. The order of
 * put and remove calls decides which attributes each counted key holds, so reordering them changes
 * what is counted. In the methods that switch on STATUS, a status without a matching case records
 * nothing.
 */
package com.me.osd.server.listeners;

import com.me.osd.server.util.OSDMETrackUtil;

import java.util.Hashtable;
import java.util.Properties;

/**
 * Stateless listener: every method allocates its own Hashtable, so calls share nothing here.
 * Hashtable rejects null values, so putting a property that is absent throws NullPointerException
 * before the related counter call. The same happens for a value read with getProperty that is not
 * a String, because getProperty returns null for it. A null STATUS fails at the switch itself.
 */
public class OSDMETrackListenerImpl implements OSDMETrackListener{

	@Override
	public void processAgentInstallationStatus(Properties agentInstallationProperties) throws Exception {
		Hashtable<String,Object> agentInstallationHash = new Hashtable<>();
		String status = (String) agentInstallationProperties.getProperty("STATUS");
		agentInstallationHash.put("MODULE_ID",1);
		agentInstallationHash.put("STATUS",status);
		switch(status) {
		case "SUCCESS":
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount",agentInstallationHash);
			// STATUS must go before the OS_DATA counts so those keys hold only MODULE_ID and
			// OS_DATA; for example, OS_NAME X yields the key {MODULE_ID=1, OS_DATA=X}.
			agentInstallationHash.remove("STATUS");
			agentInstallationHash.put("OS_DATA",(String)agentInstallationProperties.getProperty("AGENT_INSTALLATION_STATUS"));
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount",agentInstallationHash);
			agentInstallationHash.remove("OS_DATA");
			agentInstallationHash.put("OS_DATA",(String)agentInstallationProperties.getProperty("OS_NAME"));
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount",agentInstallationHash);
			break;
		case "COPY_FAILED":
		case "VALIDATION_FAILED":
		case "INSTALLATION_FAILED":
		case "UNINSTALLATION_FAILED":
			// Error codes are read with get rather than getProperty, so non-String codes such as
			// Integers are kept. The error key still carries the specific failure STATUS, for
			// example COPY_FAILED.
			agentInstallationHash.put("SYSTEM_ERROR_CODE",agentInstallationProperties.get("SYSTEM_ERROR_CODE"));
			agentInstallationHash.put("INTERNAL_ERROR_CODE",agentInstallationProperties.get("INTERNAL_ERROR_CODE"));
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackErrorDataCount",agentInstallationHash);
			// Clearing the codes and overwriting STATUS with FAILED leaves the second key as
			// MODULE_ID plus FAILED. As a result COPY_FAILED and INSTALLATION_FAILED both add to
			// one shared FAILED total.
			agentInstallationHash.remove("SYSTEM_ERROR_CODE");
			agentInstallationHash.remove("INTERNAL_ERROR_CODE");
			agentInstallationHash.put("STATUS","FAILED");
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount",agentInstallationHash);
			break;
		}
	}

	@Override
	public void processImagingStatus(Properties imagingProperties) throws Exception {
		Hashtable<String,Object> imageCreationHash = new Hashtable<>();
		String status = (String) imagingProperties.getProperty("STATUS");
		imageCreationHash.put("MODULE_ID",2);
		imageCreationHash.put("STATUS",status);
		switch(status) {
		case "SUCCESS":
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount",imageCreationHash);
			// Overwriting STATUS instead of adding a field makes the OS type and architecture
			// counted as statuses; an OS_TYPE of W gives the key {MODULE_ID=2, STATUS=W}.
			imageCreationHash.put("STATUS",(String)imagingProperties.getProperty("OS_TYPE"));
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount",imageCreationHash);
			imageCreationHash.put("STATUS",(String)imagingProperties.getProperty("ARCHITECTURE"));
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount",imageCreationHash);
			// STATUS is removed before the OS_DATA run so these keys differ only in OS_DATA. Each
			// put replaces the previous value, leaving one OS_DATA per count.
			imageCreationHash.remove("STATUS");
			imageCreationHash.put("OS_DATA",(String)imagingProperties.getProperty("OS_NAME"));
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", imageCreationHash);
			imageCreationHash.put("OS_DATA",(String)imagingProperties.getProperty("REPOSITORY_"));
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", imageCreationHash);
			imageCreationHash.put("OS_DATA",(String)imagingProperties.getProperty("BIOS_MODE"));
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", imageCreationHash);
			// HARD_DISK_SIZE is read with get, so a numeric value survives; getProperty would
			// return null for a non-String and make put throw.
			imageCreationHash.put("OS_DATA",imagingProperties.get("HARD_DISK_SIZE"));
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", imageCreationHash);
			imageCreationHash.put("OS_DATA",(String)imagingProperties.getProperty("DISK_DRIVE_TYPE"));
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", imageCreationHash);
			imageCreationHash.put("OS_DATA",(String)imagingProperties.getProperty("SECURE_BOOT"));
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", imageCreationHash);
			// IMAGE_COUNT and IMAGE_SIZE are optional. When present, the value is both the OS_DATA
			// key and the amount passed to addOrUpdateDataCount. It must be stored as an Integer,
			// or the cast throws ClassCastException.
			if(imagingProperties.containsKey("IMAGE_COUNT")) {
				imageCreationHash.put("OS_DATA",imagingProperties.get("IMAGE_COUNT"));
				OSDMETrackUtil.getInstance().addOrUpdateDataCount("OSDMETrackOSDataCount", imageCreationHash, (Integer) imagingProperties.get("IMAGE_COUNT"),false);
			}
			if(imagingProperties.containsKey("IMAGE_SIZE")) {
				imageCreationHash.put("OS_DATA",imagingProperties.get("IMAGE_SIZE"));
				OSDMETrackUtil.getInstance().addOrUpdateDataCount("OSDMETrackOSDataCount", imageCreationHash, (Integer) imagingProperties.get("IMAGE_SIZE"),false);
			}
			break;
		case "FAILED":
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount",imageCreationHash);
			// The error key here carries STATUS=FAILED plus both codes, because STATUS still holds
			// the incoming status at this point.
			imageCreationHash.put("SYSTEM_ERROR_CODE",imagingProperties.get("SYSTEM_ERROR_CODE"));
			imageCreationHash.put("INTERNAL_ERROR_CODE",imagingProperties.get("INTERNAL_ERROR_CODE"));
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackErrorDataCount",imageCreationHash);
			imageCreationHash.remove("SYSTEM_ERROR_CODE");
			imageCreationHash.remove("INTERNAL_ERROR_CODE");
			imageCreationHash.put("STATUS",(String)imagingProperties.getProperty("OS_TYPE"));
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount",imageCreationHash);
			imageCreationHash.put("STATUS",(String)imagingProperties.getProperty("ARCHITECTURE"));
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount",imageCreationHash);
			imageCreationHash.remove("STATUS");
			imageCreationHash.put("OS_DATA",(String)imagingProperties.getProperty("OS_NAME"));
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", imageCreationHash);
			imageCreationHash.put("OS_DATA",(String)imagingProperties.getProperty("REPOSITORY_"));
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", imageCreationHash);
			imageCreationHash.put("OS_DATA",(String)imagingProperties.getProperty("BIOS_MODE"));
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", imageCreationHash);
			imageCreationHash.put("OS_DATA",imagingProperties.get("HARD_DISK_SIZE"));
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", imageCreationHash);
			imageCreationHash.put("OS_DATA",(String)imagingProperties.getProperty("DISK_DRIVE_TYPE"));
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", imageCreationHash);
			imageCreationHash.put("OS_DATA",(String)imagingProperties.getProperty("SECURE_BOOT"));
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", imageCreationHash);
			break;
		case "SHRINK_SUCCESS":
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount",imageCreationHash);
			break;
		case "SHRINK_FAILED":
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount",imageCreationHash);
			// The shrink failure paths count the status, then the error codes, and end at break
			// with no OS attribute counts.
			imageCreationHash.put("SYSTEM_ERROR_CODE",imagingProperties.get("SYSTEM_ERROR_CODE"));
			imageCreationHash.put("INTERNAL_ERROR_CODE",imagingProperties.get("INTERNAL_ERROR_CODE"));
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackErrorDataCount",imageCreationHash);
			break;
		case "SHRINK_REVERT_SUCCESS":
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount",imageCreationHash);
			break;
		case "SHRINK_REVERT_FAILED":
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount",imageCreationHash);
			imageCreationHash.put("SYSTEM_ERROR_CODE",imagingProperties.get("SYSTEM_ERROR_CODE"));
			imageCreationHash.put("INTERNAL_ERROR_CODE",imagingProperties.get("INTERNAL_ERROR_CODE"));
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackErrorDataCount",imageCreationHash);
			break;
		}	
	}

	@Override
	public void processTemplateStatus(Properties templateProperties) throws Exception {
		Hashtable<String,Object> templateHash = new Hashtable<>();
		templateHash.put("MODULE_ID",3);
		templateHash.put("STATUS",(String)templateProperties.getProperty("STATUS"));
		OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount",templateHash);
		templateHash.put("STATUS",(String)templateProperties.getProperty("SID_CHANGE_"));
		OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount",templateHash);
		// PARTITION_DEPLOYMENT must be present, or toString on the null from get throws.
		// Boolean.valueOf ignores case, so TRUE counts but yes does not.
		if(Boolean.valueOf(templateProperties.get("PARTITION_DEPLOYMENT").toString())) {
			templateHash.put("STATUS","PARTITION_DEPLOYMENT");
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount",templateHash);
		}
	}

	@Override
	public void processWinPEMEdiaStatus(Properties winPEMediaProperties) throws Exception {
		Hashtable<String,Object> winPEMediaHash = new Hashtable<>();
		String status = (String) winPEMediaProperties.getProperty("STATUS");
		winPEMediaHash.put("MODULE_ID",6);
		winPEMediaHash.put("STATUS",status);
		switch(status) {
		case "SUCCESS":
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount",winPEMediaHash);
			winPEMediaHash.remove("STATUS");
			winPEMediaHash.put("OS_DATA",(String)winPEMediaProperties.getProperty("PE_TOOL_PATH"));
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount",winPEMediaHash);
			winPEMediaHash.remove("PE_TOOL_PATH");
			winPEMediaHash.put("OS_DATA",(String)winPEMediaProperties.getProperty("PE_MEDIA_TYPE"));
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount",winPEMediaHash);
			winPEMediaHash.remove("PE_MEDIA_TYPE");
			winPEMediaHash.put("OS_DATA",(String)winPEMediaProperties.getProperty("PE_MEDIA_ARCHITECTURE"));
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount",winPEMediaHash);
			// The driver count goes under an OS_DATA label of the fixed prefix plus PE_MEDIA_ID,
			// so each media keeps its own figure; ID 4 gives WINPE_DRIVERS_COUNT_4. The amount is
			// WINPE_DRIVERS_COUNT_ parsed as an int, and non-numeric text throws
			// NumberFormatException.
			winPEMediaHash.put("OS_DATA","WINPE_DRIVERS_COUNT_"+winPEMediaProperties.get("PE_MEDIA_ID").toString());
			OSDMETrackUtil.getInstance().addOrUpdateDataCount("OSDMETrackOSDataCount",winPEMediaHash,Integer.parseInt(winPEMediaProperties.get("WINPE_DRIVERS_COUNT_").toString()),false);
			winPEMediaHash.remove("PE_MEDIA_ARCHITECTURE");
			break;
		case "FAILED":
			winPEMediaHash.remove("STATUS");
			// String concatenation does not fail on a missing PE_MEDIA_TYPE; the null is appended
			// as the text null, giving FAILED_null.
			winPEMediaHash.put("STATUS","FAILED_"+winPEMediaProperties.getProperty("PE_MEDIA_TYPE"));
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount",winPEMediaHash);
			// The error key keeps the composite FAILED_ label as its STATUS, so error records are
			// split by media type.
			winPEMediaHash.put("SYSTEM_ERROR_CODE",winPEMediaProperties.get("SYSTEM_ERROR_CODE"));
			winPEMediaHash.put("INTERNAL_ERROR_CODE",winPEMediaProperties.get("INTERNAL_ERROR_CODE"));
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackErrorDataCount",winPEMediaHash);
			winPEMediaHash.remove("SYSTEM_ERROR_CODE");
			winPEMediaHash.remove("INTERNAL_ERROR_CODE");
			winPEMediaHash.remove("STATUS");
			break;
		case "TOOL_SUCCESS":
			winPEMediaHash.remove("STATUS");
			// The label is TOOL_ followed by the TOOL_ property; a TOOL_ value of X gives STATUS
			// TOOL_X.
			winPEMediaHash.put("STATUS","TOOL_"+winPEMediaProperties.get("TOOL_"));
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount",winPEMediaHash);
			break;
		case "TOOL_FAILED":
			winPEMediaHash.remove("STATUS");
			// Tool failures reach only the error counter; this case makes no OSDMETrackDataCount
			// entry.
			winPEMediaHash.put("STATUS","TOOL_"+winPEMediaProperties.get("FAILED")+winPEMediaProperties.get("TOOL_"));
			winPEMediaHash.put("SYSTEM_ERROR_CODE",winPEMediaProperties.get("SYSTEM_ERROR_CODE"));
			winPEMediaHash.put("INTERNAL_ERROR_CODE",winPEMediaProperties.get("INTERNAL_ERROR_CODE"));
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackErrorDataCount",winPEMediaHash);
			break;
		case "PE_MEDIA_BOOTED":
			winPEMediaHash.remove("STATUS");
			// The media type leads the label, joined by a double underscore; type U gives
			// U__PE_MEDIA_BOOTED.
			winPEMediaHash.put("STATUS",winPEMediaProperties.get("PE_MEDIA_TYPE")+"__"+"PE_MEDIA_BOOTED");
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount",winPEMediaHash);
			break;
		}
	}

	@Override
	public void processDriverRepositoryStatus(Properties driverRepositoryProperties) throws Exception {
		Hashtable<String,Object> driverRepositoryHash = new Hashtable<>();
		String status = (String) driverRepositoryProperties.getProperty("STATUS");
		// REPOSITORY_ is read up front for two uses. SUCCESS uses it as a STATUS label, and both
		// SUCCESS and MODIFIED use it as the name of another property to look up.
		String repositoryType = (String) driverRepositoryProperties.getProperty("REPOSITORY_");
		driverRepositoryHash.put("MODULE_ID",7);
		switch(status) {
		case "COMPUTER_COUNT":
			driverRepositoryHash.put("STATUS",status);
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount",driverRepositoryHash);
			driverRepositoryHash.remove("STATUS");
			driverRepositoryHash.put("OS_DATA",driverRepositoryProperties.get("MODEL_COUNT"));
			// The MODEL_COUNT value is the OS_DATA key and DRIVER_COUNT is the amount. This call,
			// like the one in processDeploymentTaskStatus, passes true as the last argument, while
			// the rest pass false.
			OSDMETrackUtil.getInstance().addOrUpdateDataCount("OSDMETrackOSDataCount", driverRepositoryHash,Integer.parseInt(driverRepositoryProperties.get("DRIVER_COUNT").toString()),true);
			break;
		case "DRIVER_REPO_SIZE":
			// Each size is both the OS_DATA key and the parsed amount, so the local and remote
			// sizes form two separate entries; a size of 512 gives key OS_DATA=512 with amount
			// 512.
			driverRepositoryHash.put("OS_DATA",driverRepositoryProperties.get("LOCAL_OFFICE_DRIVER_SIZE"));
			OSDMETrackUtil.getInstance().addOrUpdateDataCount("OSDMETrackOSDataCount", driverRepositoryHash,Integer.parseInt(driverRepositoryProperties.get("LOCAL_OFFICE_DRIVER_SIZE").toString()),false);
			driverRepositoryHash.put("OS_DATA",driverRepositoryProperties.get("REMOTE_OFFICE_DRIVER_SIZE"));
			OSDMETrackUtil.getInstance().addOrUpdateDataCount("OSDMETrackOSDataCount", driverRepositoryHash,Integer.parseInt(driverRepositoryProperties.get("REMOTE_OFFICE_DRIVER_SIZE").toString()),false);
			break;
		case "SUCCESS":
			driverRepositoryHash.put("STATUS",repositoryType);
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount",driverRepositoryHash);
			driverRepositoryHash.remove("STATUS");
			// falls through to also record the driver count
		case "MODIFIED":
			// The OS_DATA key is the value of the property named by REPOSITORY_; REPOSITORY_=R
			// reads property R. The lookup uses getProperty, so a missing or non-String value
			// makes put throw.
			driverRepositoryHash.put("OS_DATA",driverRepositoryProperties.getProperty(repositoryType));
			OSDMETrackUtil.getInstance().addOrUpdateDataCount("OSDMETrackOSDataCount", driverRepositoryHash,Integer.parseInt(driverRepositoryProperties.get("DRIVER_COUNT").toString()),false);
			break;
		}
	}

	@Override
	public void processRemoteOfficeStatus(Properties remoteOfficeProperties) throws Exception {
		Hashtable<String,Object> remoteOfficeHash = new Hashtable<>();
		String status =(String) remoteOfficeProperties.getProperty("STATUS");
		remoteOfficeHash.put("MODULE_ID",8);

		switch(status){
		case "IMAGE_REPO_ADDED":
			// The branch office ID is folded into the label, so each office gets its own counter;
			// ID 3 gives IMAGE_REPO_COUNT_BY_RO_3.
			remoteOfficeHash.put("OS_DATA","IMAGE_REPO_COUNT_BY_RO_"+remoteOfficeProperties.get("BRANCH_OFFICE_ID"));
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount",remoteOfficeHash);
			break;
		case "OSD_RO_ENABLED":
			remoteOfficeHash.put("STATUS","OSD_RO_ENABLED");
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount",remoteOfficeHash);
			remoteOfficeHash.remove("STATUS");
			remoteOfficeHash.put("OS_DATA","IMAGE_REPO_COUNT_BY_RO_"+remoteOfficeProperties.get("BRANCH_OFFICE_ID"));
			// On enabling, the same per-office label is set to the ShareRepository figure, parsed
			// as an int.
			OSDMETrackUtil.getInstance().addOrUpdateDataCount("OSDMETrackOSDataCount",remoteOfficeHash,Integer.parseInt(remoteOfficeProperties.get("ShareRepository").toString()),false);
			break;
		case "OSD_RO_DISABLED":
			// Disabling reuses the OSD_RO_ENABLED label and decrements it, so enable and disable
			// events offset each other in one count.
			remoteOfficeHash.put("STATUS","OSD_RO_ENABLED");
			OSDMETrackUtil.getInstance().decrementDataCount("OSDMETrackDataCount",remoteOfficeHash);
			break;
		case "DS_INSTALL_FAILED":
		case "DS_UNINSTALL_FAILED":
			remoteOfficeHash.put("STATUS",status);
			remoteOfficeHash.put("SYSTEM_ERROR_CODE",remoteOfficeProperties.get("SYSTEM_ERROR_CODE"));
			remoteOfficeHash.put("INTERNAL_ERROR_CODE",remoteOfficeProperties.get("INTERNAL_ERROR_CODE"));
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackErrorDataCount",remoteOfficeHash);
			remoteOfficeHash.remove("SYSTEM_ERROR_CODE");
			remoteOfficeHash.remove("INTERNAL_ERROR_CODE");
			// STATUS is removed here so the fall-through case can put it back alone, leaving the
			// next key as MODULE_ID and STATUS only.
			remoteOfficeHash.remove("STATUS");
			// falls through to also count the status
		case "DS_INSTALL_SUCCESS":
		case "DS_UNINSTALL_SUCCESS":
			remoteOfficeHash.put("STATUS",status);
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount",remoteOfficeHash);
			break;
		case "IMAGE_REPLICATION_FAILED":
			remoteOfficeHash.put("STATUS",status);
			remoteOfficeHash.put("SYSTEM_ERROR_CODE",remoteOfficeProperties.get("SYSTEM_ERROR_CODE"));
			remoteOfficeHash.put("INTERNAL_ERROR_CODE",remoteOfficeProperties.get("INTERNAL_ERROR_CODE"));
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackErrorDataCount",remoteOfficeHash);
			remoteOfficeHash.remove("SYSTEM_ERROR_CODE");
			remoteOfficeHash.remove("INTERNAL_ERROR_CODE");
			remoteOfficeHash.remove("STATUS");
			remoteOfficeHash.put("OS_DATA","BANDWIDTH_SUCCESS_BY_RO"+remoteOfficeProperties.get("BRANCH_OFFICE_ID"));
			// BANDWIDTH_SUCCESS_BY_RO is parsed as a Long and narrowed with intValue, so values
			// above Integer.MAX_VALUE wrap; 2147483648 becomes -2147483648. The label has no
			// separator before the ID, so office 3 gives BANDWIDTH_SUCCESS_BY_RO3.
			OSDMETrackUtil.getInstance().addOrUpdateDataCount("OSDMETrackOSDataCount",remoteOfficeHash,Long.valueOf(remoteOfficeProperties.get("BANDWIDTH_SUCCESS_BY_RO").toString()).intValue(),false);
			// OS_DATA is cleared so the fall-through STATUS count is not keyed by the bandwidth
			// label.
			remoteOfficeHash.remove("OS_DATA");
			// falls through to also count the status and image data
		case "IMAGE_REPLICATION_SUCCESS":
		case "IMAGE_REPLICATION_SUCCESS_MANUALLY":
			remoteOfficeHash.put("STATUS",status);
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount",remoteOfficeHash);
			remoteOfficeHash.remove("STATUS");
			// The IMAGE_COUNT_BY_RO and IMAGE_COUNT_BY_REPO values are read with get and used as
			// OS_DATA keys. Between them, the fixed text IMAGE_COUNT_BY_REPO is counted as its own
			// entry.
			remoteOfficeHash.put("OS_DATA",remoteOfficeProperties.get("IMAGE_COUNT_BY_RO"));
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount",remoteOfficeHash);
			remoteOfficeHash.put("OS_DATA","IMAGE_COUNT_BY_REPO");
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount",remoteOfficeHash);
			remoteOfficeHash.put("OS_DATA",remoteOfficeProperties.get("IMAGE_COUNT_BY_REPO"));
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount",remoteOfficeHash);
			remoteOfficeHash.put("OS_DATA","BANDWIDTH_SUCCESS_BY_RO"+remoteOfficeProperties.get("BRANCH_OFFICE_ID"));
			OSDMETrackUtil.getInstance().addOrUpdateDataCount("OSDMETrackOSDataCount",remoteOfficeHash,Long.valueOf(remoteOfficeProperties.get("BANDWIDTH_SUCCESS_BY_RO").toString()).intValue(),false);
			// As in imaging, the optional IMAGE_SIZE and IMAGE_COUNT serve as both key and amount
			// and must be stored as Integers.
			if(remoteOfficeProperties.containsKey("IMAGE_SIZE")) {
				remoteOfficeHash.put("OS_DATA",remoteOfficeProperties.get("IMAGE_SIZE"));
				OSDMETrackUtil.getInstance().addOrUpdateDataCount("OSDMETrackOSDataCount",remoteOfficeHash,(Integer)remoteOfficeProperties.get("IMAGE_SIZE"),false);
			}
			if(remoteOfficeProperties.containsKey("IMAGE_COUNT")) {
				remoteOfficeHash.put("OS_DATA",remoteOfficeProperties.get("IMAGE_COUNT"));
				OSDMETrackUtil.getInstance().addOrUpdateDataCount("OSDMETrackOSDataCount",remoteOfficeHash,(Integer)remoteOfficeProperties.get("IMAGE_COUNT"),false);
			}
			break;
		}
	}

	@Override
	public void processDeploymentTaskStatus(Properties deploymentTaskProperties) throws Exception {
		Hashtable<String,Object> deploymentTaskHash = new Hashtable<>();
		deploymentTaskHash.put("MODULE_ID",5);
		if(deploymentTaskProperties.containsKey("WOL_ENABLED_TARGET_COUNT")) {
			deploymentTaskHash.put("OS_DATA","WOL_ENABLED_TARGET");
			// The count is taken via toString and parsed, so an Integer or a String property both
			// work; non-numeric text throws NumberFormatException.
			int count = Integer.parseInt(deploymentTaskProperties.get("WOL_ENABLED_TARGET_COUNT").toString());
			OSDMETrackUtil.getInstance().addOrUpdateDataCount("OSDMETrackOSDataCount",deploymentTaskHash,count,true);
			deploymentTaskHash.remove("STATUS");
		}else {
			deploymentTaskHash.put("STATUS",(String)deploymentTaskProperties.getProperty("STATUS"));
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount",deploymentTaskHash);
			deploymentTaskHash.remove("STATUS");
			// The presence of SCHEDULED_TASK_CREATED_COUNT gates all four flags, so the other
			// three must then exist too, or toString throws NullPointerException.
			// Boolean.parseBoolean is true only for the text true, in any case.
			if(deploymentTaskProperties.containsKey("SCHEDULED_TASK_CREATED_COUNT")) {
				if(Boolean.parseBoolean(deploymentTaskProperties.get("SCHEDULED_TASK_CREATED_COUNT").toString())) {
					deploymentTaskHash.put("STATUS","SCHEDULED_TASK_CREATED_COUNT");
					OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount",deploymentTaskHash);
					deploymentTaskHash.remove("STATUS");
				}
				if(Boolean.parseBoolean(deploymentTaskProperties.get("UNICAST_TASK_COUNT").toString())) {
					deploymentTaskHash.put("STATUS","UNICAST_TASK_COUNT");
					OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount",deploymentTaskHash);
					deploymentTaskHash.remove("STATUS");
				}
				if(Boolean.parseBoolean(deploymentTaskProperties.get("WOL_ENABLED_TASK_CREATED_COUNT").toString())) {
					deploymentTaskHash.put("STATUS","WOL_ENABLED_TASK_CREATED_COUNT");
					OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount",deploymentTaskHash);
					deploymentTaskHash.remove("STATUS");
				}
				if(Boolean.parseBoolean(deploymentTaskProperties.get("INSTANT_TASK_CREATED_COUNT").toString())) {
					deploymentTaskHash.put("STATUS","INSTANT_TASK_CREATED_COUNT");
					OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount",deploymentTaskHash);
					deploymentTaskHash.remove("STATUS");
				}
			}
		}
		

	}

	@Override
	public void processDeploymentStatus(Properties deploymentProperties) throws Exception {
		Hashtable<String,Object> imageDeploymentHash = new Hashtable<>();
		String status = (String) deploymentProperties.getProperty("STATUS");
		imageDeploymentHash.put("MODULE_ID",4);
		imageDeploymentHash.put("STATUS",status);
		switch(status) {
		case "PASSCODE_SUCCESS":
		case "PASSCODE_FAILED":
		case "USER_CRED_SUCCESS":
		case "USER_CRED_FAILED":
		case "DIRECT_DEPLOYMENT_SUCCESS":
		case "DIRECT_DEPLOYMENT_FAILED":
		case "DEPLOYMENT_RECONNECT_STOP":
		case "DEPLOYMENT_FORCE_STOP":
		case "DEPLOYMENT_STOP":
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount",imageDeploymentHash);
			break;
		case "SUCCESS":
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount",imageDeploymentHash);
			imageDeploymentHash.put("STATUS",(String)deploymentProperties.getProperty("OS_TYPE"));
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount",imageDeploymentHash);
			imageDeploymentHash.put("STATUS",(String)deploymentProperties.getProperty("ARCHITECTURE"));
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount",imageDeploymentHash);
			imageDeploymentHash.remove("STATUS");
			imageDeploymentHash.put("OS_DATA",(String)deploymentProperties.getProperty("OS_NAME"));
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", imageDeploymentHash);
			imageDeploymentHash.put("OS_DATA",(String)deploymentProperties.getProperty("REPOSITORY_"));
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", imageDeploymentHash);	
			imageDeploymentHash.put("OS_DATA",(String)deploymentProperties.getProperty("BIOS_MODE"));
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", imageDeploymentHash);
			imageDeploymentHash.put("OS_DATA",deploymentProperties.get("HARD_DISK_SIZE"));
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", imageDeploymentHash);
			imageDeploymentHash.put("OS_DATA",(String)deploymentProperties.getProperty("DISK_DRIVE_TYPE"));
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", imageDeploymentHash);
			imageDeploymentHash.put("OS_DATA",(String)deploymentProperties.getProperty("SECURE_BOOT"));
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", imageDeploymentHash);
			// TRANSFER_MODE is parsed from text, and only the value 2 adds the
			// MUTLICAST_DEPLOYMENT_SUCCESS label. OS_DATA is removed first so this count holds
			// only MODULE_ID and STATUS.
			if(Integer.parseInt(deploymentProperties.get("TRANSFER_MODE").toString()) == 2) {
				imageDeploymentHash.remove("OS_DATA");
				imageDeploymentHash.put("STATUS","MUTLICAST_DEPLOYMENT_SUCCESS");
				OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount",imageDeploymentHash);
			}
			// SHRINK_DEPLOYMENT must be stored as a Boolean, because the cast unboxes it. A
			// missing value throws NullPointerException, and a String throws ClassCastException.
			if((boolean)deploymentProperties.get("SHRINK_DEPLOYMENT")) {
				imageDeploymentHash.remove("OS_DATA");
				imageDeploymentHash.put("STATUS","SHRINK_DEPLOYMENT_SUCCESS");
				OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount",imageDeploymentHash);
			}
			// REMOTE_OFFICE_ID must be stored as a Long for this cast. The value 1 picks the local
			// office label and any other value the remote one, so each success counts exactly one
			// of the two.
			if((long)deploymentProperties.get("REMOTE_OFFICE_ID") == 1) {
				imageDeploymentHash.remove("OS_DATA");
				imageDeploymentHash.put("STATUS","LOCAL_OFFICE_DEPLOYMENT_SUCCESS");
				OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount",imageDeploymentHash);
			}else {
				imageDeploymentHash.remove("OS_DATA");
				imageDeploymentHash.put("STATUS","REMOTE_OFFICE_DEPLOYMENT_SUCCESS");
				OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount",imageDeploymentHash);
			}
			break;
		case "FAILED":
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount",imageDeploymentHash);
			// The error key keeps STATUS=FAILED, since STATUS is replaced by OS_TYPE only after
			// this count.
			imageDeploymentHash.put("SYSTEM_ERROR_CODE",deploymentProperties.get("SYSTEM_ERROR_CODE"));
			imageDeploymentHash.put("INTERNAL_ERROR_CODE",deploymentProperties.get("INTERNAL_ERROR_CODE"));
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackErrorDataCount",imageDeploymentHash);
			imageDeploymentHash.remove("SYSTEM_ERROR_CODE");
			imageDeploymentHash.remove("INTERNAL_ERROR_CODE");
			imageDeploymentHash.put("STATUS",(String)deploymentProperties.getProperty("OS_TYPE"));
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount",imageDeploymentHash);
			imageDeploymentHash.put("STATUS",(String)deploymentProperties.getProperty("ARCHITECTURE"));
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount",imageDeploymentHash);
			imageDeploymentHash.remove("STATUS");
			imageDeploymentHash.put("OS_DATA",(String)deploymentProperties.getProperty("OS_NAME"));
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", imageDeploymentHash);
			imageDeploymentHash.put("OS_DATA",(String)deploymentProperties.getProperty("REPOSITORY_"));
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", imageDeploymentHash);
			imageDeploymentHash.put("OS_DATA",(String)deploymentProperties.getProperty("BIOS_MODE"));
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", imageDeploymentHash);
			imageDeploymentHash.put("OS_DATA",deploymentProperties.get("HARD_DISK_SIZE"));
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", imageDeploymentHash);
			imageDeploymentHash.put("OS_DATA",(String)deploymentProperties.getProperty("DISK_DRIVE_TYPE"));
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", imageDeploymentHash);
			imageDeploymentHash.put("OS_DATA",(String)deploymentProperties.getProperty("SECURE_BOOT"));
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", imageDeploymentHash);
			// The failure path repeats the shrink and office labels with FAILED names but has no
			// transfer mode check.
			if((boolean)deploymentProperties.get("SHRINK_DEPLOYMENT")) {
				imageDeploymentHash.remove("OS_DATA");
				imageDeploymentHash.put("STATUS","SHRINK_DEPLOYMENT_FAILED");
				OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount",imageDeploymentHash);
			}
			if((long)deploymentProperties.get("REMOTE_OFFICE_ID") == 1) {
				imageDeploymentHash.remove("OS_DATA");
				imageDeploymentHash.put("STATUS","LOCAL_OFFICE_DEPLOYMENT_FAILED");
				OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount",imageDeploymentHash);
			}else {
				imageDeploymentHash.remove("OS_DATA");
				imageDeploymentHash.put("STATUS","REMOTE_OFFICE_DEPLOYMENT_FAILED");
				OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount",imageDeploymentHash);
			}
			break;
		case "MUTLICAST_DEPLOYMENT_START":
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount",imageDeploymentHash);
			break;
		// Post-deployment success counts the status, OS type, architecture, OS name and
		// repository, but not the disk and boot attributes.
		case "POST_DEPLOYMENT_SUCCESS":
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount",imageDeploymentHash);
			imageDeploymentHash.put("STATUS",(String)deploymentProperties.getProperty("OS_TYPE"));
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount",imageDeploymentHash);
			imageDeploymentHash.put("STATUS",(String)deploymentProperties.getProperty("ARCHITECTURE"));
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount",imageDeploymentHash);
			imageDeploymentHash.remove("STATUS");
			imageDeploymentHash.put("OS_DATA",(String)deploymentProperties.getProperty("OS_NAME"));
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", imageDeploymentHash);
			imageDeploymentHash.put("OS_DATA",(String)deploymentProperties.getProperty("REPOSITORY_"));
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount", imageDeploymentHash);			
			break;
		case "OU_SUCCESS":
		case "LOCAL_USER_SUCCESS":
		case "DOMAIN_USER_SUCCESS":
		case "DOMAIN_CHANGE_SUCCESS":
		case "COMPUTER_NAME_CHANGE_SUCCESS":
		case "PACKAGE_SUCCESS":
		case "SID_CHANGE_SUCCESS":
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount",imageDeploymentHash);
			break;
		case "OU_FAILED":
		case "LOCAL_USER_FAILED":
		case "DOMAIN_USER_FAILED":
		case "DOMAIN_CHANGE_FAILED":
		case "COMPUTER_NAME_CHANGE_FAILED":
		case "PACKAGE_FAILED":
		case "SID_CHANGE_FAILED":
			// These failures reach only the error counter, keyed by the specific status and both
			// codes, with no OSDMETrackDataCount entry.
			imageDeploymentHash.put("SYSTEM_ERROR_CODE",deploymentProperties.get("SYSTEM_ERROR_CODE"));
			imageDeploymentHash.put("INTERNAL_ERROR_CODE",deploymentProperties.get("INTERNAL_ERROR_CODE"));
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackErrorDataCount",imageDeploymentHash);
			break;
		}
		
	}

	@Override
	public void processRemoteOfficeDriverReplStatus(Properties remoteOfficeProperties) throws Exception {
		Hashtable<String,Object> remoteOfficeHash = new Hashtable<>();
		String status = (String) remoteOfficeProperties.getProperty("STATUS");
		remoteOfficeHash.put("MODULE_ID",9);
		switch(status) {

		case "DRIVER_REPLICATION_SUCCESS":
			remoteOfficeHash.put("STATUS",status);
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount",remoteOfficeHash);
			remoteOfficeHash.remove("STATUS");
			remoteOfficeHash.put("OS_DATA","DRIVER_REPL_COUNT_BY_RO_");
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackOSDataCount",remoteOfficeHash);
			break;
		case "DRIVER_REPLICATION_FAILED":
			remoteOfficeHash.put("STATUS",status);
			remoteOfficeHash.put("SYSTEM_ERROR_CODE",remoteOfficeProperties.get("SYSTEM_ERROR_CODE"));
			remoteOfficeHash.put("INTERNAL_ERROR_CODE",remoteOfficeProperties.get("INTERNAL_ERROR_CODE"));
			// This error key holds STATUS, both codes and the fixed OS_DATA label together,
			// because nothing is removed before the count.
			remoteOfficeHash.put("OS_DATA","DRIVER_REPL_COUNT_BY_RO_");
			OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackErrorDataCount",remoteOfficeHash);
			break;
		}
	}

}
