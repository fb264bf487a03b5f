/*
 * Adds two pool names, an OSD pool and an asynchronous thread pool, to the framework's scheduler
 * constants.
 */
package com.me.osd.server.scheduler;

public class SchedulerConstants extends com.me.devicemanagement.framework.server.scheduler.SchedulerConstants {
    public static final String OSD_POOL = "osdPool";
    public static final String ASYNCHRONOUS_THREAD_POOL = "asynchThreadPool";
}
