/*
 * Reacts to a deployment status update by reading its numeric status. For three status codes it
 * passes the target's MAC address to OSDDeploymentUtil with the deployed status. Any failure is
 * logged and rethrown to the caller.
 */
package com.me.osd.server.listeners;

import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDDeploymentUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeploymentListenerImpl implements DeploymentListener {

    private static final int DEPLOYMENT_SUCCESSFUL = 1;

    private static final int POST_DEPLOYMENT_YET_TO_START = -2;

    private static final int POST_DEPLOYMENT_SUCCESSFUL = 7;

    private Logger osdLogger = Logger.getLogger("OSDLogger");

    @Override
    public void processDeploymentStatus(Properties deploymentProperties) throws Exception {
        try {
            // A missing DEPLOYMENT_STATUS key gives a NullPointerException, and a non-numeric
            // value gives a NumberFormatException; both land in the catch below.
            int deploymentStatus = Integer.parseInt(deploymentProperties.get("DEPLOYMENT_STATUS").toString());
            osdLogger.log(Level.INFO, "Inside processDeploymentStatus in DeploymentListener...");
            switch (deploymentStatus) {
                // Only status 1, -2 or 7 records the MAC address, and each of these needs
                // MAC_ADDRESS present; status 3, for example, falls to default and does nothing.
                case DEPLOYMENT_SUCCESSFUL:
                case POST_DEPLOYMENT_YET_TO_START:
                case POST_DEPLOYMENT_SUCCESSFUL:
                    OSDDeploymentUtil.getInstance().addDeployedMACAddress(deploymentProperties.get("MAC_ADDRESS").toString(), OSDConstants.TARGET_DEPLOYED_STATUS);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in processDeploymentStatus() : ", e);
            throw e;
        }
    }
}
