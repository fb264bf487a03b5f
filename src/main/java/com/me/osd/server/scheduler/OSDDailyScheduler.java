/*
 * Daily scheduled task that runs the OSDeployer log cleanup in OSDLogUtil, logging the start, the
 * end and any exception.
 */
package com.me.osd.server.scheduler;

import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.osd.server.util.OSDLogUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDDailyScheduler implements SchedulerExecutionInterface 
{
    private static Logger logger = Logger.getLogger("OSDLogger");
    /**
     * Clean up the OSDeployer logs
     */
    public void executeTask(Properties taskProps)
    {
       logger.log(Level.INFO,"OSD Daily Scheduler started...");
       try 
       {
           // An exception is logged as severe and not rethrown, so the scheduler sees a normal
           // return.
           OSDLogUtil.getInstance().cleanupOSDeployerLogs();
       }
       catch (Exception e) 
       {
                   logger.log(Level.SEVERE, "Exception occurred during OSD Daily Scheduler Task", e);
       }
       // Sits after the try block, so this success line is written even when the cleanup threw.
       logger.log(Level.INFO,"Successfully executed OSD Daily Scheduler Task...");
    }
}
