package com.me.osd.server.listeners;

import java.util.Properties;

/**
 * Listener for status updates from each OSD module. The constants 1 to 9 also serve as module ids:
 * MEOSDTrackerCommonImpl matches them against MODULE_ID in the OSDMETrackDataCount,
 * OSDMETrackErrorDataCount and OSDMETrackOSDataCount tables, so changing a value changes which
 * stored rows are reported for a module. DEPLOYMENT_STATUS_UPDATE here is 4, while
 * DeploymentListener's constant of the same name is 0, and the two are not interchangeable.
 * REMOTE_OFFICE_DRIVER_UPDATE (9) is not among the modules MEOSDTrackerCommonImpl reports.
 */
public interface OSDMETrackListener {

    /**
     * Used to notify Agent Installation status updates to the listeners.
     *
     */
    static final int AGENT_INSTALLATION_STATUS_UPDATE = 1;

    /**
     * Used to notify Imaging status updates to the listeners.
     *
     */
    static final int IMAGING_STATUS_UPDATE = 2;

    /**
     * Used to notify Template status updates to the listeners.
     *
     */
    static final int TEMPLATE_STATUS_UPDATE = 3;

    /**
     * Used to notify Deployment status updates to the listeners.
     *
     */
    static final int DEPLOYMENT_STATUS_UPDATE = 4;

    /**
     * Used to notify Deployment Task status updates to the listeners.
     *
     */
    static final int DEPLOYMENT_TASK_UPDATE = 5;

    /**
     * Used to notify WinPE Media status updates to the listeners.
     *
     */
    static final int WINPE_MEDIA_UPDATE = 6;

    /**
     * Used to notify Driver Repository status updates to the listeners.
     *
     */
    static final int DRIVER_REPOSITORY_UPDATE = 7;

    /**
     * Used to notify RemoteOffice status updates to the listeners.
     *
     */
    static final int REMOTE_OFFICE_UPDATE = 8;

    /**
     * Used to notify RemoteOfficeDriver status updates to the listeners.
     *
     */
    static final int REMOTE_OFFICE_DRIVER_UPDATE = 9;


    /**
     * <code> public void processAgentInstallationStatus(Properties agentProperties)</code> method used to process the Agent
     * Installation Status Updates.
     *
     * @param agentProperties agentProperties contains the agent update details information in a Properties
     */
    void processAgentInstallationStatus(Properties agentProperties) throws Exception;

    /**
     * <code> public void processImagingStatus(Properties imagingProperties)</code> method used to process the Imaging Status
     * Updates.
     *
     * @param imagingProperties imagingProperties contains the imaging details information in a Properties
     */
    void processImagingStatus(Properties imagingProperties) throws Exception;

    /**
     * <code> void processTemplateStatus(Properties templateProperties)</code> method used to process the Template Status
     * Details.
     *
     * @param templateProperties templateProperties contains the template details information in a Properties
     */
    void processTemplateStatus(Properties templateProperties) throws Exception;

    /**
     * <code> processDeploymentStatus(Properties deploymentProperties)</code> method used to process the
     * Deployment Status details.
     *
     * @param deploymentProperties deploymentProperties contains the deployment details information in a Properties
     */
    void processDeploymentStatus(Properties deploymentProperties) throws Exception;

    /**
     * <code> void processDeploymentTaskStatus(Properties deploymentTaskProperties)</code> method used to process the
     * DeploymentTask status details.
     *
     * @param deploymentTaskProperties deploymentTaskProperties contains the deploymentTask details information in a Properties
     */
    void processDeploymentTaskStatus(Properties deploymentTaskProperties) throws Exception;

    /**
     * <code> void processWinPEMEdiaStatus(Properties winPEMediaProperties)</code> method used to process the WinPE Media status
     * details.
     *
     * @param winPEMediaProperties winPEMediaProperties contains the WinPE Media details information in a Properties
     */
    void processWinPEMEdiaStatus(Properties winPEMediaProperties) throws Exception;

    /**
     * <code> void processDriverRepositoryStatus(Properties driverRepositoryProperties)</code> method used to process the Driver
     * Repository Insert status details.
     *
     * @param driverRepositoryProperties driverRepositoryProperties contains the DriverRepository details information in a Properties
     */
    void processDriverRepositoryStatus(Properties driverRepositoryProperties) throws Exception;

    /**
     * <code> void processRemoteOfficeStatus(Properties remoteOfficeProperties)</code> method used to process the RemoteOffice
     * Insert status details.
     *
     * @param remoteOfficeProperties remoteOfficeProperties contains the RemoteOffice details information in a Properties
     */
    void processRemoteOfficeStatus(Properties remoteOfficeProperties) throws Exception;

    /**
     * <code> void processRemoteOfficeDriverReplStatus(Properties remoteOfficeDriverProperties)</code> method used to process the RemoteOffice
     * Driver status details.
     *
     * @param remoteOfficeDriverProperties remoteOfficeDriverProperties contains the RemoteOffice Driver details information in a Properties
     */
    void processRemoteOfficeDriverReplStatus(Properties remoteOfficeDriverProperties) throws Exception;
}
