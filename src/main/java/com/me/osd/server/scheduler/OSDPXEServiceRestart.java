/*
 * Runs a TFTP batch command four times as a scheduled task, with the flags -p, -r, -i and -t in
 * that fixed order. It does this only when the deployment utility reports no deployment in
 * progress. Otherwise only the start and end messages are logged.
 */
package com.me.osd.server.scheduler;

import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDPXEServiceRestart implements SchedulerExecutionInterface {

	private static Logger logger = Logger.getLogger("OSDLogger");

	public OSDPXEServiceRestart() {
	}

	public void executeTask(Properties props) {
		logger.log(Level.INFO, "OSD PXE restart task started...");
		boolean inProgressDeployment = OSDDeploymentUtil.getInstance().isDeploymentInProgress();
		if (!inProgressDeployment) {
			// Each flag string carries a leading space and is passed as is to tftpBatCmd.
			OSDUtil.getInstance().tftpBatCmd(" -p");
			OSDUtil.getInstance().tftpBatCmd(" -r");
			OSDUtil.getInstance().tftpBatCmd(" -i");
			OSDUtil.getInstance().tftpBatCmd(" -t");
		}
		logger.log(Level.INFO, "OSD PXE restart task ended...");
	}

}
