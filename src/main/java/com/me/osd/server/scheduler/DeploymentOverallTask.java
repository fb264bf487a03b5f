/*
 * Scheduled task that calls OSDDeploymentUtil.updateFailedToConnectTask with false on each run,
 * logging the start and any exception instead of letting it reach the scheduler.
 */
package com.me.osd.server.scheduler;

import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.osd.server.util.OSDDeploymentUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeploymentOverallTask implements SchedulerExecutionInterface{

    private static Logger osdLogger = Logger.getLogger("OSDLogger");
    
	@Override
	public void executeTask(Properties props) {
		osdLogger.log(Level.INFO,"Deployment task overall Task started...");
		try {
			OSDDeploymentUtil.getInstance().updateFailedToConnectTask(false);
		} catch(Exception ex) {
			osdLogger.log(Level.SEVERE, "Exception in DeploymentOverallTask:", ex);
		}
	}
}
