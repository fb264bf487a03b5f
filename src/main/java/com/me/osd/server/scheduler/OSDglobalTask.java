/*
 * Runs a share and image validation pass as a scheduled task. It first loads past multicast data
 * and checks post-deployment timeouts. Next it gathers the images used by running multicast tasks
 * and by running image replications, and maps them to a list of share repositories. That list is
 * passed to both the share repository validation and the image validation, each timed and logged.
 * Finally it records whether any managed domain lacks credentials. An exception from any step
 * before the credential check skips the rest of the pass.
 */
package com.me.osd.server.scheduler;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.onpremise.server.util.SoMADUtil;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;
import com.me.osd.server.util.OSDTaskConfigUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDglobalTask implements SchedulerExecutionInterface {

	private static Logger logger = Logger.getLogger("OSDLogger");

	@Override
	public void executeTask(Properties props) {
		logger.log(Level.INFO, "OSD Share validation Task started...");
		try {

			OSDTaskConfigUtil.getInstance().getPastMultiCastData();
			OSDDeploymentUtil.getInstance().checkAndUpdatePostDeploymentTimeOut();
			// addAll on the next line changes the list this call returns, so the list must be
			// modifiable, and both sources' images end up in one list.
			List imageListNotToValidate = OSDTaskConfigUtil.getInstance().getImageListForMulticastRunningTasks();
			imageListNotToValidate.addAll(OSDRemoteOfficeUtil.getInstance().getImageListForRunningImageReplications());
			// The same repository list is passed to both validations below, so they work from one
			// snapshot of the running-task images.
			List shareRepositoryList = OSDImagingUtil.getInstance().getShareRepoListForImages(imageListNotToValidate);
			long startTime = System.currentTimeMillis();
			OSDShareRepository.getInstance().validateAllShareRepository(shareRepositoryList);
			long endTime = System.currentTimeMillis();
			logger.log(Level.INFO, "Total Time Taken to validate Share Repositories : " + (endTime - startTime));
			startTime = System.currentTimeMillis();
			OSDImagingUtil.getInstance().validateAllImages(shareRepositoryList);
			endTime = System.currentTimeMillis();
			logger.log(Level.INFO, "Total Time Taken to validate Images : " + (endTime - startTime));
			// This call sits inside the try, so it does not run if any earlier step threw.
			checkAndUpdateDomainWithoutCredential();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred while validating OSD Share Task", e);
		}
		logger.log(Level.INFO, "Successfully executed OSD Share validation Task...");

	}

	/**
	 * Reads the current customer's managed domains that have no credential and sets
	 * NO_CREDENTIAL_SPECIFIED to "true" when there is at least one, for example two domains give
	 * "true", and to "false" when the list is empty. Only SyMException is caught here. Other
	 * exceptions reach the catch in executeTask.
	 */
	private void checkAndUpdateDomainWithoutCredential() {
		try {
			Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
			List domainWithOutCredential = SoMADUtil.getInstance().getManagedDomainNamesWithoutCredential(customerID);
			OSDUtil.getInstance().updateOSDParameter("NO_CREDENTIAL_SPECIFIED",
					domainWithOutCredential.size() > 0 ? String.valueOf(true) : String.valueOf(false));
		} catch (SyMException ex) {
			logger.log(Level.SEVERE, "Exception checkAndUpdateDomainWithoutCredential() : ", ex);
		}
	}
}
