/*
 * Runs two license steps in order as a scheduled task: it checks the applied license count, then
 * updates the extended trial license, both through the OSDExtendedTrial singleton. One catch
 * covers both steps, so an exception from the first means the second does not run.
 */
package com.me.osd.server.scheduler;

import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.osd.server.license.OSDExtendedTrial;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDGeneralTask implements SchedulerExecutionInterface {

	 private static Logger logger = Logger.getLogger("OSDLogger");
	 
	@Override
	public void executeTask(Properties props) {
		 logger.log(Level.INFO, "OSD overall general Task started...");
	        try {
	            
	            OSDExtendedTrial.getInstance().checkAppliedLicenseCount();
	            OSDExtendedTrial.getInstance().updateExtendedTrialLicense();
	        } catch (Exception e) {
	            logger.log(Level.SEVERE, "Exception occurred while overall general Task ", e);
	        }
	        logger.log(Level.INFO, "Successfully executed OSD overall general Task k...");
		
	}

}
