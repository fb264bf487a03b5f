/*
 * Starts an agent install on a list of devices taken from a Properties bag. It marks the overall
 * task as RUNNING once, then queues one asynchronous OSDAgentInstallTask per resource ID through
 * the scheduler. Each queued job gets its own task info and its own properties, which copy the
 * shared task, user and credential values.
 */
package com.me.osd.server.agent;

import com.adventnet.persistence.DataAccessException;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.task.DeviceMgmtTaskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDAgentDistributor {

	private ArrayList<Long> resourceIDs;
	private Properties agentDistributionProps;
	private Logger osdLogger = Logger.getLogger("OSDLogger");
	

	private static final int TIMEOUT = 600*1000;

	public OSDAgentDistributor(Properties agentDistributionProps) {
		this.agentDistributionProps = agentDistributionProps;
	}

	/**
	* Installs agent onto multiple computers.
	* 
	**/
	public void installAgent(){
		osdLogger.log(Level.INFO , "Install agent method called ");
		try{
			// If "devices" is missing, isEmpty throws NullPointerException, which the outer catch
			// only logs.
			resourceIDs = (ArrayList<Long>)agentDistributionProps.get("devices");
			if(resourceIDs.isEmpty()){
				osdLogger.log(Level.INFO , "The computer list for processing agent installation is empty : ");
				return;
			}
			
			// The scheduler loads this class by name, so a renamed task class breaks scheduling
			// without a compile error.
			String className 	= 	"com.me.osd.server.agent.task.OSDAgentInstallTask";
			
			Object userNameValue = agentDistributionProps.get("userName");
			String userName = (userNameValue==null)? "OSD_USER":userNameValue.toString();
			
			// If this update throws, no device is scheduled. If a later scheduling call throws,
			// the devices already queued stay queued.
			updateTaskDetails();
			
			for(Long resourceID : resourceIDs){
				ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(className,getTaskInfoForScheduler(Boolean.TRUE),getTaskPropertiesForScheduler(resourceID, userName));
			}
		}
		catch(Exception ex){
			osdLogger.log(Level.WARNING , "Exception in installAgent : ", ex);
		}
	}

	/**
	* This method updates the task status when installation begins
	* 
	**/
	private void updateTaskDetails() throws Exception{
		try{
			Properties taskProperties = new Properties();
			
			taskProperties.put("STATUS", "RUNNING");
			taskProperties.put("STARTTIME", new Long(System.currentTimeMillis()));
			// "taskID" must be present and parse as a long. Otherwise the resulting
			// NullPointerException or NumberFormatException is not caught here and reaches
			// installAgent.
			DeviceMgmtTaskUtil.getInstance().updateTaskDetails(Long.valueOf((agentDistributionProps.get("taskID")).toString()), taskProperties);
		}
		catch(DataAccessException ex){
			osdLogger.log(Level.WARNING , "Exception in updateTaskDetails : ", ex);
			throw ex;
		}
	}
	
	
	/**
	 * Builds the scheduler task properties for one resource.
	 */
	private Properties getTaskPropertiesForScheduler(Long resourceID, String userName) throws Exception{
		Properties taskProperties = new Properties();
		taskProperties.put("resourceID", resourceID);
		// Properties rejects null values, so a missing taskID or credentialID throws here.
		taskProperties.put("taskID",(agentDistributionProps.get("taskID")));
		taskProperties.put("userName",userName);
		taskProperties.put("credentialID",(agentDistributionProps.get("credentialID")));
		// Absent addresses default to "" because the install task calls toString on these values.
		taskProperties.put("primaryIP", agentDistributionProps.getOrDefault("primaryIP", ""));
		taskProperties.put("secondaryIP", agentDistributionProps.getOrDefault("secondaryIP", ""));
		taskProperties.put("fqdn", agentDistributionProps.getOrDefault("fqdn", ""));
		return taskProperties;
	}
	
	private HashMap<String, Object> getTaskInfoForScheduler(boolean installFlag) throws Exception{
		HashMap<String, Object> taskInfoMap = new HashMap<String, Object> ();
		taskInfoMap.put("taskName", installFlag?"OSDAgentInstallTask":"OSDAgentUnInstallTask");
		taskInfoMap.put("schedulerTime", System.currentTimeMillis());
		// A pool name is set only when the product is not OSD. Otherwise the scheduler's default
		// handling applies.
		if(!CustomerInfoUtil.isOSDProduct()){
			taskInfoMap.put("poolName", "osdPool");
		}
		return taskInfoMap;
	}
}
