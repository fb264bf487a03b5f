/*
 * Runs the OS deployment module's setup and teardown work through the four service lifecycle
 * hooks. Each hook returns at once for MSP customers, and create and start also return at once
 * when the product type is TOOLSADDON. create runs the shared handler initialization and then
 * calls tftpBatCmd with " -i". start refreshes the stored server info, resets parameters left over
 * from the previous run, handles repositories that cannot be reached, and resets PE media
 * creation. stop calls tftpBatCmd with " -p" and destroy calls it with " -r", each only when OSD
 * is enabled.
 */
package com.me.osd.server.service;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.common.DMModuleHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;
import com.me.osd.server.license.OSDExtendedTrial;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDPEMediaUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;
import com.me.osd.server.util.OSDTaskConfigUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDService implements Service {
	private Logger logger = Logger.getLogger("OSDLogger");


	public OSDService() {
		logger.log(Level.INFO, "Entering constructor of " +OSDService.class.getSimpleName());
	}

	@Override
	public void create(DataObject d) throws Exception {	
		// The TOOLSADDON check compares case-insensitively. stop and destroy check only the MSP
		// flag, so a TOOLSADDON install still runs them.
		if(	CustomerInfoUtil.getInstance().isMSP() || (LicenseProvider.getInstance().getProductType().equalsIgnoreCase("TOOLSADDON")))
		{
			return;
		}
		logger.log(Level.INFO, "Inside create service of " + OSDService.class.getSimpleName());
		OSDServiceHandler.initialize();
		if(DMModuleHandler.isOSDEnabled()) {
			OSDUtil.getInstance().tftpBatCmd(" -i");
		}
	}

	@Override
	public void start() throws Exception {
		if( CustomerInfoUtil.getInstance().isMSP() || (LicenseProvider.getInstance().getProductType().equalsIgnoreCase("TOOLSADDON")))
		{
			return;
		}

		logger.log(Level.INFO, "Starting  " + OSDService.class.getSimpleName());

		if(CustomerInfoUtil.isOSDProduct())
		{
			System.setProperty("isMultiPdtSupported", "true");
		}

		// The server info is updated first, and its DataObject is then passed on to build the JSON
		// copy, so these two calls must stay in this order.
		DataObject serverInfoDO = OSDUtil.getInstance().updateServerInfo("OSDServerInfo");
		OSDUtil.getInstance().addOrUpdateServerInfoJSON(serverInfoDO);


		OSDUtil.getInstance().deleteScannedDriversFolder();

		// Clears flags that may be left from the previous run. MEDIA_CURRENT_STATUS is reset to
		// "0" and DRIVER_SCAN_DETAILS is reset to "false".
		OSDUtil.getInstance().deleteOSDParameter("IS_SERVER_RESTART_REQUIRED");
		OSDUtil.getInstance().deleteOSDParameter("http_repo_edit_in_progress");

		OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS", Integer.toString(0));
		OSDUtil.getInstance().updateOSDParameter("DRIVER_SCAN_DETAILS", Boolean.FALSE.toString());

		// The same array of unreachable paths goes to both the restart marking and the replication
		// JSON, so both act on the same set of repositories.
		String[] notAccessibleRepoNames = WebServerUtil.getNotReachableOSDPaths();
		OSDRemoteOfficeUtil.getInstance().markRestartRequiredShareRepositories(notAccessibleRepoNames);
		OSDRemoteOfficeUtil.getInstance().generateRestartMarkedImageReplicationJSON(notAccessibleRepoNames);
		OSDPEMediaUtil.getInstance().stopMediaCreationProgress();
		OSDPEMediaUtil.getInstance().triggerPeMediaRecreate();

		// " -t" is sent only when OSD is enabled, the PXE server is recorded as running, and
		// checkWindowsServiceState returns false for the PXE service. stop uses the opposite
		// result of the same check.
		if(DMModuleHandler.isOSDEnabled() && OSDUtil.getInstance().isPXEServerInRunningState() && !OSDUtil.getInstance().checkWindowsServiceState("ManageEngine OS Deployer PXE Server")) {
			OSDUtil.getInstance().tftpBatCmd(" -t");
		}

		OSDPEMediaUtil.getInstance().deleteToolInstallationFiles();
			logger.log(Level.INFO, "handleServerRestartTask:");
		OSDTaskConfigUtil.getInstance().handleServerRestartTask();
		OSDExtendedTrial.getInstance().checkAppliedLicenseCount();
		OSDExtendedTrial.getInstance().updateExtendedTrialLicense();
		OSDDeploymentUtil.getInstance().updateFailedToConnectTask(true);

	}		

	@Override
	public void stop() throws Exception {
		if( CustomerInfoUtil.getInstance().isMSP())
		{
			return;
		}
		logger.log(Level.INFO, "Stopping service " +  OSDService.class.getSimpleName() + "...");
		OSDUtil.getInstance().deleteMST();
		if(DMModuleHandler.isOSDEnabled() && OSDUtil.getInstance().checkWindowsServiceState("ManageEngine OS Deployer PXE Server")) {
			OSDUtil.getInstance().tftpBatCmd(" -p");
		}
	}

	@Override
	public void destroy() throws Exception{
		if( CustomerInfoUtil.getInstance().isMSP() )
		{
			return;
		}
		logger.log(Level.INFO, "Destroying service " +  OSDService.class.getSimpleName() + "...");
		if(DMModuleHandler.isOSDEnabled()) {
			OSDUtil.getInstance().tftpBatCmd(" -r");
		}
	}
}
