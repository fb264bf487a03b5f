/*
 * Gathers operating-system-deployment usage counters from three persistence tables, filtered by
 * module ID, and returns them as a Properties map of JSON objects. getTrackerProperties starts a
 * new map, then calls each add method in turn. Each add method builds a fresh JSONObject and fills
 * it through up to three query helpers. It then stores that object under a key constant inherited
 * from MEOSDTracker. The helpers log their own exceptions and swallow them, so a failed query only
 * leaves that part of the JSON out.
 */
package com.me.osd.server.metracker;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.osd.server.listeners.OSDMETrackListener;
import com.me.osd.server.util.OSDUtil;

import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MEOSDTrackerCommonImpl implements MEOSDTracker {

    /**
     * Shared by every add method during one collection run and returned to the caller at the end.
     */
    private Properties osdTrackerProperties = new Properties();

    private Logger osdLogger = Logger.getLogger("OSDLogger");

    @Override
    public Properties getTrackerProperties() {
        try {
            osdLogger.log(Level.INFO, "!!!!!!! ME Tracking for OSD Common data started !!!!!!!");
            // A new instance is created instead of calling clear(), so a map returned by an
            // earlier call keeps its entries for whoever still holds it.
            if (!osdTrackerProperties.isEmpty()) {
                osdTrackerProperties = new Properties();
            }
            // Each add method writes its own key. If one of them throws, the remaining ones are
            // skipped, and the catch below still lets the partly filled map be returned.
            addAgentInstallationCount();
            addImageCounts();
            addTemplateCounts();
            addDeploymentCounts();
            addDeploymentTaskCounts();
            addWinPEMediaCount();
            addDriverRepositoryCount();
            addRemoteOfficeDataCount();
            osdLogger.log(Level.INFO, "Data Collected from OSD Common : {0}", new Object[]{osdTrackerProperties});
            osdLogger.log(Level.INFO, "!!!!!!! ME Tracking for OSD Common data ends !!!!!!!");
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in MEOSDTrackerCommonImpl.getTrackerProperties() : ", e);
        }
        // Returned even after an exception, holding whatever keys were stored before the failure.
        return osdTrackerProperties;
    }

    private void addAgentInstallationCount() throws Exception {
        try {
            JSONObject agentInstallationJSON = new JSONObject();
            // Order matters: getMETrackErrorDataCount reads the plain status counts written here
            // and nests them under COUNT, so swapping these calls would lose those counts.
            getMETrackDataCount(agentInstallationJSON, OSDMETrackListener.AGENT_INSTALLATION_STATUS_UPDATE);
            getMETrackErrorDataCount(agentInstallationJSON, OSDMETrackListener.AGENT_INSTALLATION_STATUS_UPDATE);
            getMETrackOSDataCount(agentInstallationJSON, OSDMETrackListener.AGENT_INSTALLATION_STATUS_UPDATE);
            osdTrackerProperties.put(AGENT_INSTALLATION_COUNT, agentInstallationJSON);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in addAgentInstallationCount() : ", e);
            // Rethrown so getTrackerProperties stops collecting. The helpers never rethrow, so
            // this only fires when building or storing the JSON fails.
            throw e;
        }
    }

    private void addImageCounts() throws Exception {
        try {
            JSONObject imageStatusJSON = new JSONObject();
            getMETrackDataCount(imageStatusJSON, OSDMETrackListener.IMAGING_STATUS_UPDATE);
            getMETrackErrorDataCount(imageStatusJSON, OSDMETrackListener.IMAGING_STATUS_UPDATE);
            getMETrackOSDataCount(imageStatusJSON, OSDMETrackListener.IMAGING_STATUS_UPDATE);
            osdTrackerProperties.put(IMAGES_COUNT, imageStatusJSON);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in addImageCounts() : ", e);
            throw e;
        }
    }

    private void addDeploymentCounts() throws Exception {
        try {
            JSONObject deploymentStatusJSON = new JSONObject();
            getMETrackDataCount(deploymentStatusJSON, OSDMETrackListener.DEPLOYMENT_STATUS_UPDATE);
            getMETrackErrorDataCount(deploymentStatusJSON, OSDMETrackListener.DEPLOYMENT_STATUS_UPDATE);
            getMETrackOSDataCount(deploymentStatusJSON, OSDMETrackListener.DEPLOYMENT_STATUS_UPDATE);
            osdTrackerProperties.put(DEPLOYMENT_COUNT, deploymentStatusJSON);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in addDeploymentCounts() : ", e);
            throw e;
        }
    }

    private void addTemplateCounts() throws Exception {
        try {
            JSONObject templateCreationJSON = new JSONObject();
            // Templates get plain per-status counts only, with no error or OS breakdown.
            getMETrackDataCount(templateCreationJSON, OSDMETrackListener.TEMPLATE_STATUS_UPDATE);
            osdTrackerProperties.put(TEMPLATES_COUNT, templateCreationJSON);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in addTemplateCounts() : ", e);
            throw e;
        }
    }

    private void addDeploymentTaskCounts() throws Exception {
        try {
            JSONObject deploymentTaskCreationJSON = new JSONObject();
            // Only the per-status counts are collected for deployment tasks.
            getMETrackDataCount(deploymentTaskCreationJSON, OSDMETrackListener.DEPLOYMENT_TASK_UPDATE);
            osdTrackerProperties.put(WOL_DEPLOYMENT_TASK_COUNT, deploymentTaskCreationJSON);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in addWOLDeploymentTaskCounts() : ", e);
            throw e;
        }
    }

    private void addWinPEMediaCount() throws Exception {
        try {
            JSONObject mediaJSON = new JSONObject();
            getMETrackDataCount(mediaJSON, OSDMETrackListener.WINPE_MEDIA_UPDATE);
            // No error breakdown for media: the status counts are followed directly by the
            // optional COUNT_BY object.
            getMETrackOSDataCount(mediaJSON, OSDMETrackListener.WINPE_MEDIA_UPDATE);
            osdTrackerProperties.put(WINPE_MEDIA_COUNT, mediaJSON);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in addWinPEMediaCount() : ", e);
            throw e;
        }
    }

    private void addDriverRepositoryCount() throws Exception {
        try {
            JSONObject driverRepositoryJSON = new JSONObject();
            getMETrackDataCount(driverRepositoryJSON, OSDMETrackListener.DRIVER_REPOSITORY_UPDATE);
            getMETrackOSDataCount(driverRepositoryJSON, OSDMETrackListener.DRIVER_REPOSITORY_UPDATE);
            osdTrackerProperties.put(DRIVER_REPOSITORY_COUNT, driverRepositoryJSON);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in addDriverRepositoryCount() : ", e);
            throw e;
        }
    }

    private void addRemoteOfficeDataCount() throws Exception {

        try {
            JSONObject remoteOfficeDataJSON = new JSONObject();
            getMETrackDataCount(remoteOfficeDataJSON, OSDMETrackListener.REMOTE_OFFICE_UPDATE);
            getMETrackErrorDataCount(remoteOfficeDataJSON, OSDMETrackListener.REMOTE_OFFICE_UPDATE);
            getMETrackOSDataCount(remoteOfficeDataJSON, OSDMETrackListener.REMOTE_OFFICE_UPDATE);
            osdTrackerProperties.put(REMOTE_OFFICE_DATA_COUNT, remoteOfficeDataJSON);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in addRemoteOfficeDataCount() : ", e);
            throw e;
        }
    }

    /**
     * Maps each STATUS to its COUNT for the module. For example, rows (STATUS 1, COUNT 5) and
     * (STATUS 2, COUNT 3) give {"1":5,"2":3}. If two rows share a status, the later row overwrites
     * the earlier one. No module rows leaves the JSON unchanged.
     */
    private void getMETrackDataCount(JSONObject meTrackJSON, int moduleID) throws Exception {
        try {
            Criteria meTrackDataCriteria = new Criteria(Column.getColumn("OSDMETrackDataCount", "MODULE_ID"), moduleID, QueryConstants.EQUAL);
            DataObject meTrackDataDO = OSDUtil.getInstance().getPersistence().get("OSDMETrackDataCount", meTrackDataCriteria);
            Iterator<Row> meTrackDataIte = meTrackDataDO.getRows("OSDMETrackDataCount");
            while (meTrackDataIte.hasNext()) {
                Row meTrackDataRow = meTrackDataIte.next();
                // A null STATUS makes toString throw, which ends the loop. Entries already added
                // remain.
                meTrackJSON.put(meTrackDataRow.get("STATUS").toString(), meTrackDataRow.get("COUNT"));
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in getMETrackDataCount() : ", e);
        }
    }

    /**
     * Replaces a status's plain count with an object that keeps that count under COUNT and adds
     * one key per error-code pair. Example: with {"2":3} and an error row (STATUS 2,
     * SYSTEM_ERROR_CODE 5, INTERNAL_ERROR_CODE 10, COUNT 2), the result is
     * {"2":{"COUNT":3,"SEC:5,IEC:10":2}}.
     */
    private void getMETrackErrorDataCount(JSONObject meTrackErrorJSON, int moduleID) throws Exception {
        try {
            Criteria meTrackErrorDataCriteria = new Criteria(Column.getColumn("OSDMETrackErrorDataCount", "MODULE_ID"), moduleID, QueryConstants.EQUAL);
            DataObject meTrackErrorDataDO = OSDUtil.getInstance().getPersistence().get("OSDMETrackErrorDataCount", meTrackErrorDataCriteria);
            Iterator<Row> meTrackErrorDataIte = meTrackErrorDataDO.getRows("OSDMETrackErrorDataCount");
            while (meTrackErrorDataIte.hasNext()) {
                Row meTrackErrorDataRow = meTrackErrorDataIte.next();
                String status = meTrackErrorDataRow.get("STATUS").toString();
                // For the first error row of a status, the stored value is still a number, or
                // missing, so this yields null and the else branch wraps it. Later rows for the
                // same status find the object and just add their key.
                JSONObject statusJSON = meTrackErrorJSON.optJSONObject(status);
                if (statusJSON != null) {
                    // Error keys combine both codes, so rows that differ in either code get
                    // separate entries, while a repeated pair overwrites the earlier one.
                    statusJSON.put("SEC:" + meTrackErrorDataRow.get("SYSTEM_ERROR_CODE").toString() + "," + "IEC:" + meTrackErrorDataRow.get("INTERNAL_ERROR_CODE").toString(), meTrackErrorDataRow.get("COUNT"));
                } else {
                    statusJSON = new JSONObject();
                    // If the status had no plain count, opt returns null, and org.json's put with
                    // a null value leaves COUNT out of the object.
                    statusJSON.put("COUNT", meTrackErrorJSON.opt(status));
                    statusJSON.put("SEC:" + meTrackErrorDataRow.get("SYSTEM_ERROR_CODE").toString() + "," + "IEC:" + meTrackErrorDataRow.get("INTERNAL_ERROR_CODE").toString(), meTrackErrorDataRow.get("COUNT"));
                    meTrackErrorJSON.put(status, statusJSON);
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in getMETrackErrorDataCount() : ", e);
        }
    }

    /**
     * Groups the module's counts by OS_DATA value into a separate object. For example, rows (A, 4)
     * and (B, 1) add "COUNT_BY":{"A":4,"B":1} next to the status keys.
     */
    private void getMETrackOSDataCount(JSONObject meTrackOSJSON, int moduleID) throws Exception {
        try {
            Criteria meTrackOSDataCriteria = new Criteria(Column.getColumn("OSDMETrackOSDataCount", "MODULE_ID"), moduleID, QueryConstants.EQUAL);
            DataObject meTrackOSDataDO = OSDUtil.getInstance().getPersistence().get("OSDMETrackOSDataCount", meTrackOSDataCriteria);
            Iterator<Row> meTrackOSDataIte = meTrackOSDataDO.getRows("OSDMETrackOSDataCount");
            JSONObject osJSON = new JSONObject();
            while (meTrackOSDataIte.hasNext()) {
                Row meTrackOSDataRow = meTrackOSDataIte.next();
                osJSON.put(meTrackOSDataRow.get("OS_DATA").toString(), meTrackOSDataRow.get("COUNT"));
            }
            // COUNT_BY is only added when at least one row matched, so modules without OS rows
            // carry no empty object.
            if (osJSON.length() != 0) {
                meTrackOSJSON.put("COUNT_BY", osJSON);
            }
        } catch (Exception e) {
            // Any failure here is logged and dropped. A COUNT_BY already filled in stays, and one
            // not yet added stays missing.
            osdLogger.log(Level.WARNING, "Caught exception in getMETrackOSDataCount() : ", e);
        }
    }
}
