package com.me.osd.server.listeners;

import java.util.Properties;

/**
 * Receivers of deployment status updates. The constant below is 0, separate from
 * OSDMETrackListener's DEPLOYMENT_STATUS_UPDATE, which is 4.
 */
public interface DeploymentListener {

    /**
     * Used to notify deployment status updates to the listeners.
     *
     */
    static final int DEPLOYMENT_STATUS_UPDATE = 0;

    /**
     * <code> processDeploymentStatus(Properties deploymentDetails)</code> method used to process the
     * Deployment Status details.
     *
     * @param deploymentDetails deploymentDetails contains the deployment details information in a Properties
     */
    void processDeploymentStatus(Properties deploymentDetails) throws Exception;
}
