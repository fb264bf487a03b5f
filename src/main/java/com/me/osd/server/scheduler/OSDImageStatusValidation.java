/*
 * Runs four status checks in sequence as a scheduled task. It looks for images and image
 * replications that have not been processed, terminates deployments that are not responding, and
 * checks and updates the PE tools path. Each check goes through its own utility singleton. All
 * four share one try block, so an exception in any step skips the steps after it, and the closing
 * message is still logged.
 */
package com.me.osd.server.scheduler;

import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDPEMediaUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDImageStatusValidation implements SchedulerExecutionInterface
{
    private static Logger logger;
    
    public OSDImageStatusValidation() {
    }
    
    public void executeTask(final Properties props) {
        OSDImageStatusValidation.logger.log(Level.INFO, "OSD Image Status validation Task started...");
        try {
            // Step order matters for failures: if the image check throws, replication, deployment
            // and PE path checks are not reached in this run.
            OSDImagingUtil.getInstance().checkForUnprocessedImages();
            OSDRemoteOfficeUtil.getInstance().checkForUnprocessedImageReplications();
            OSDDeploymentUtil.getInstance().terminateNonResponsiveDeployments();
            OSDPEMediaUtil.getInstance().checkAndUpdatePeToolsPath();
        }
        catch (final Exception e) {
            OSDImageStatusValidation.logger.log(Level.SEVERE, "Exception occurred while validating Image Status Task", e);
        }
        OSDImageStatusValidation.logger.log(Level.INFO, "Successfully executed OSD Image status validation Task...");
    }
    
    static {
        OSDImageStatusValidation.logger = Logger.getLogger("OSDLogger");
    }
}
