/*
 * Runs as a scheduled task, and only when the automatic driver collection setting is on. It first
 * validates every driver repository through the repository singleton. Then, only on an install
 * where CustomerInfoUtil.isDC() is true, it asks the driver library to collect drivers through the
 * agent, provided its share is configured. Each phase's elapsed milliseconds are logged. One try
 * block covers both phases, so an exception during validation also skips collection.
 */
package com.me.osd.server.scheduler;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.osd.server.admin.OSDDriverLibrary;
import com.me.osd.server.admin.OSDDriverRepository;
import com.me.osd.server.util.OSDUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDDriverCollection implements SchedulerExecutionInterface
{
    private static Logger logger;
    
    public OSDDriverCollection() {
    }
    
    public void executeTask(final Properties props) {
        // The setting is compared to "true" ignoring case, so "TRUE" enables the task and any
        // other value takes the skip branch below.
        final boolean isBPCollectEnabled = OSDUtil.getInstance().getAutomaticDriverCollection().equalsIgnoreCase("true");
        if (isBPCollectEnabled) {
            OSDDriverCollection.logger.log(Level.INFO, "OSD Driver collection Task started...");
            try {
                long startTime = System.currentTimeMillis();
                OSDDriverRepository.getInstance().validateAllDriverRepository();
                long endTime = System.currentTimeMillis();
                OSDDriverCollection.logger.log(Level.INFO, "Total Time Taken to validate Driver Repositories : " + (endTime - startTime));
                // Repository validation above runs on every install, while collection is limited
                // to installs where this check passes.
                if (CustomerInfoUtil.isDC()) {
                    startTime = System.currentTimeMillis();
                    final boolean isConfigured = OSDDriverLibrary.getInstance().isShareConfigured();
                    if (isConfigured) {
                        OSDDriverLibrary.getInstance().collectDriversByDCAgent();
                    }
                    else {
                        OSDDriverCollection.logger.log(Level.INFO, "Skipping OSD Driver collection Task as Driver Library is not configured.");
                    }
                    // The elapsed time is logged even when collection was skipped, in which case
                    // it only covers the isShareConfigured check.
                    endTime = System.currentTimeMillis();
                    OSDDriverCollection.logger.log(Level.INFO, "Total Time Taken to collect Drivers : " + (endTime - startTime));
                }
            }
            catch (final Exception e) {
                OSDDriverCollection.logger.log(Level.SEVERE, "Exception occurred while validating OSD Driver Collection Task", e);
            }
            // This line sits after the catch, so it is logged whether or not a phase threw.
            OSDDriverCollection.logger.log(Level.INFO, "Successfully executed OSD Driver Collection Task...");
        }
        else {
            OSDDriverCollection.logger.log(Level.INFO, "Automatic Driver Collection through DC Agent is skipped. Automatic Driver Collection Status is Disabled");
        }
    }
    
    static {
        OSDDriverCollection.logger = Logger.getLogger("OSDLogger");
    }
}
