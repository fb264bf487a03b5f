/*
 * Runs under the scheduler for one resource. It reads the identifiers from the task properties,
 * builds an AgentInstallServiceProvider, and starts the install.
 */
package com.me.osd.server.agent.task;

import com.me.devicemanagement.framework.server.scheduler.DCTaskListener;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.osd.server.agent.AgentInstallServiceProvider;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
* Scheduler task that installs the OSD agent on a single resource.
* 
**/

public class OSDAgentInstallTask implements SchedulerExecutionInterface {
	
	private Logger logger = Logger.getLogger("OSDLogger");
	AgentInstallServiceProvider installProvider	=	null;
	private DCTaskListener listener = null;
	
	/**
	* Method called from Scheduler
	*	
	* @param	taskProperties  	Properties from the scheduler.
	* 
	**/
	public void executeTask(Properties taskProperties) {
		
		logger.log(Level.INFO, " ************* Executing the OSD AgentInstall Task **************** ");
		Long resourceId = Long.valueOf(taskProperties.get("resourceID").toString());
		// The parsed value is discarded, but a missing or non-numeric taskID still throws before
		// any install begins.
		Long.valueOf(taskProperties.get("taskID").toString());
		Long credentialID = Long.valueOf(taskProperties.get("credentialID").toString());
		String userName = taskProperties.get("userName").toString();
		String primaryIP = taskProperties.get("primaryIP").toString();
		String secondaryIP = taskProperties.get("secondaryIP").toString();
		String fqdn = taskProperties.get("fqdn").toString();
		
		if(resourceId==null)
		{
			logger.log(Level.INFO , "Resource ID for OSD Agent Installation is null..");
			return;
		}
		
		// The constructor performs all lookups and may throw IllegalStateException. The table
		// returned by installAgent is not used.
		installProvider	=	new AgentInstallServiceProvider(resourceId, credentialID, userName, primaryIP, secondaryIP, fqdn);
		installProvider.installAgent();
	}
}
