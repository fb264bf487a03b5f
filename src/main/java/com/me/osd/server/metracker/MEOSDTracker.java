package com.me.osd.server.metracker;

import com.me.devicemanagement.onpremise.server.metrack.MEDMTracker;

/**
 * Keys under which MEOSDTrackerCommonImpl stores each module's JSON in the tracker Properties. The
 * output uses the literal strings, not the constant names. REMOTE_OFFICE_DATA_COUNT is written as
 * "RO_Details", so renaming a constant leaves the output unchanged.
 */
public interface MEOSDTracker extends MEDMTracker {

    /**
     * This constants holds the MEtracker information for AgentInstallation
     *
     */
    String AGENT_INSTALLATION_COUNT = "AGENT_INSTALLATION_COUNT";

    /**
     * This constants holds the MEtracker information for Images
     *
     */
    String IMAGES_COUNT = "IMAGES_COUNT";

    /**
     * This constants holds the MEtracker information for Templates
     *
     */
    String TEMPLATES_COUNT = "TEMPLATES_COUNT";

    /**
     * This constants holds the MEtracker information for Deployments
     *
     */
    String DEPLOYMENT_COUNT = "DEPLOYMENT_COUNT";

    /**
     * This constants holds the MEtracker information for DeploymentTasks
     *
     */
    String WOL_DEPLOYMENT_TASK_COUNT = "WOL_DEPLOYMENT_TASK_COUNT";

    /**
     * This constants holds the MEtracker information for WinPE Media
     *
     */
    String WINPE_MEDIA_COUNT = "WINPE_MEDIA_COUNT";

    /**
     * This constants holds the MEtracker information for DriverRepository
     *
     */
    String DRIVER_REPOSITORY_COUNT = "DRIVER_REPOSITORY_COUNT";

    /**
     * This constants holds the MEtracker information for Remote office
     *
     */
    String REMOTE_OFFICE_DATA_COUNT = "RO_Details";
}
