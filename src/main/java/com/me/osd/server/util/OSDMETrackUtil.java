/*
 * Records product-usage tracking events and counters for the OSD server. Each invoke...Listener
 * helper builds a fresh Properties object keyed by names such as STATUS, then passes it with an
 * operation code from 1 to 9 to invokeOSDMETrackListeners. That method starts a new thread and
 * routes the properties to the matching OSDMETrackListenerImpl method, using a listener held on
 * the singleton. Separately, incrementDataCount, addOrUpdateDataCount and decrementDataCount keep
 * a COUNT column in a persisted table, finding the row through an AND of equality criteria that
 * getCombinedAndCriteria builds from a column-to-value map. Failures inside these methods are
 * caught and logged to the OSDLogger logger, not rethrown.
 */
package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.listeners.OSDMETrackListenerImpl;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Callers reach this class through getInstance; the helpers below also dispatch through
 * getInstance(), so events always use the singleton's listener field, even when a helper is called
 * on another instance.
 */
public class OSDMETrackUtil {
    /**
     * Lazily created shared instance; stays null until the first getInstance call.
     */
    private static OSDMETrackUtil osdMETrackUtil = null;
    /**
     * Listener that receives every dispatched event; it is null until the first background
     * dispatch creates it, and later dispatches reuse it.
     */
    private OSDMETrackListenerImpl osdMETrackListener = null;
    /**
     * Logger used by every catch block in the class to record failures at WARNING level.
     */
    private Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * Synchronized so that concurrent first calls all see one instance and do not each create
     * their own.
     */
    public static synchronized OSDMETrackUtil getInstance() {
        if (osdMETrackUtil == null) {
            osdMETrackUtil = new OSDMETrackUtil();
        }
        return osdMETrackUtil;
    }

    /**
     * Dispatches one tracking event asynchronously. The operation code selects the listener
     * method: 1 agent installation, 2 imaging, 3 template, 4 deployment, 5 deployment task, 6
     * WinPE media, 7 driver repository, 8 remote office, 9 remote office driver replication. The
     * properties object is handed to the worker thread, so callers should not change it after this
     * call.
     */
    public void invokeOSDMETrackListeners(Properties listenerProperties, int operation) throws Exception {
        // A new thread is started for each event, so the caller returns before the listener runs,
        // and two events sent back to back may be processed in either order.
        new Thread() {
            @Override
            public void run() {
                try {
                    // Creates the listener on first use, inside the worker thread rather than in
                    // the constructor.
                    if (osdMETrackListener == null) {
                        osdMETrackListener = new OSDMETrackListenerImpl();
                    }
                    switch (operation) {
                        case 1:
                            osdMETrackListener.processAgentInstallationStatus(listenerProperties);
                            break;
                        case 2:
                            osdMETrackListener.processImagingStatus(listenerProperties);
                            break;
                        case 3:
                            osdMETrackListener.processTemplateStatus(listenerProperties);
                            break;
                        case 4:
                            osdMETrackListener.processDeploymentStatus(listenerProperties);
                            break;
                        case 5:
                            osdMETrackListener.processDeploymentTaskStatus(listenerProperties);
                            break;
                        case 6:
                            osdMETrackListener.processWinPEMEdiaStatus(listenerProperties);
                            break;
                        case 7:
                            osdMETrackListener.processDriverRepositoryStatus(listenerProperties);
                            break;
                        case 8:
                            osdMETrackListener.processRemoteOfficeStatus(listenerProperties);
                            break;
                        case 9:
                            osdMETrackListener.processRemoteOfficeDriverReplStatus(listenerProperties);
                            break;
                        // Any code outside 1 to 9, for example 0 or 10, is ignored and no listener
                        // method runs.
                        default:
                            break;
                    }
                } catch (Exception e) {
                    // Listener failures are logged on the worker thread; they cannot reach the
                    // caller, which has already returned.
                    osdLogger.log(Level.WARNING, "Exception occurred in invokeOSDMETrackListeners : ", e);
                }
            }
        }.start();
    }

    /**
     * Adds one to the COUNT of the row that matches every column/value pair in criteriaHash, or
     * inserts that row with COUNT 1 when none matches. For example, with an empty table, two calls
     * with the same map leave one row with COUNT 2.
     */
    public void incrementDataCount(String tableName, Hashtable<String, Object> criteriaHash) throws Exception {
        try {
            // The same map serves both as the lookup filter and as the column values of a newly
            // inserted row.
            Criteria criteria = getCombinedAndCriteria(tableName, criteriaHash);
            DataObject meTrackDataDO = OSDUtil.getInstance().getPersistence().get(tableName, criteria);
            // No matching row yet, so a new one is built in the same DataObject and persisted with
            // add.
            if (meTrackDataDO.isEmpty()) {
                Row meTrackData = new Row(tableName);
                // Copies every criteria column into the new row so the next call with the same map
                // finds this row instead of inserting a second one.
                Enumeration key = criteriaHash.keys();
                while (key.hasMoreElements()) {
                    String columnName = key.nextElement().toString();
                    meTrackData.set(columnName, criteriaHash.get(columnName));
                }
                // A new row always starts at 1, counting the current event.
                meTrackData.set("COUNT", 1);
                meTrackDataDO.addRow(meTrackData);
                OSDUtil.getInstance().getPersistence().add(meTrackDataDO);
            } else {
                // If several rows match, only the first one is changed.
                Row meTrackData = meTrackDataDO.getFirstRow(tableName);
                // COUNT is read through toString and parsed, so this works whether the stored
                // number comes back as an Integer or a Long.
                int count = Integer.parseInt(meTrackData.get("COUNT").toString());
                meTrackData.set("COUNT", count + 1);
                // The row is marked as updated in the DataObject before the DataObject is written
                // back with update.
                meTrackDataDO.updateRow(meTrackData);
                OSDUtil.getInstance().getPersistence().update(meTrackDataDO);
            }
        } catch (Exception e) {
            // Errors, including a COUNT value that fails to parse, are logged here; the caller
            // sees no exception even though the method declares one.
            osdLogger.log(Level.WARNING, "Exception occurred in incrementDataCount : ", e);
        }
    }

    /**
     * Inserts or adjusts a COUNT row by an arbitrary amount. With an existing COUNT of 3 and data
     * 2, isIncrement true stores 5, while false replaces the value and stores 2.
     */
    public void addOrUpdateDataCount(String tableName, Hashtable<String, Object> criteriaHash, int data, boolean isIncrement) throws Exception {
        try {
            Criteria criteria = getCombinedAndCriteria(tableName, criteriaHash);
            DataObject meTrackDataDO = OSDUtil.getInstance().getPersistence().get(tableName, criteria);
            // No matching row: a new row is inserted whatever isIncrement is.
            if (meTrackDataDO.isEmpty()) {
                Row meTrackData = new Row(tableName);
                Enumeration key = criteriaHash.keys();
                // Criteria columns are copied into the row, as in incrementDataCount, so later
                // lookups with the same map match it.
                while (key.hasMoreElements()) {
                    String columnName = key.nextElement().toString();
                    meTrackData.set(columnName, criteriaHash.get(columnName));
                }
                // Only for the OSDMETrackOSDataCount table, matched without regard to case, does
                // the new row receive data as its COUNT. New rows in other tables carry only the
                // criteria columns, so the data value is not stored on the first call.
                if (tableName.equalsIgnoreCase("OSDMETrackOSDataCount")) {
                    meTrackData.set("COUNT",data);
                }
                meTrackDataDO.addRow(meTrackData);
                OSDUtil.getInstance().getPersistence().add(meTrackDataDO);
            } else {
                Row meTrackData = meTrackDataDO.getFirstRow(tableName);
                // Replace mode: the stored COUNT becomes data, whatever it was before.
                if (!isIncrement) {
                    meTrackData.set("COUNT",data);
                }else {
                    // Increment mode reads COUNT with getFirstValue and a cast to Integer, unlike
                    // the parse used in incrementDataCount. A stored value of another type throws
                    // ClassCastException, and a null value throws NullPointerException on
                    // unboxing; both are logged below and nothing is written.
                    int count = (Integer) meTrackDataDO.getFirstValue(tableName, "COUNT");
                    meTrackData.set("COUNT", count + data);

                }
                meTrackDataDO.updateRow(meTrackData);
                OSDUtil.getInstance().getPersistence().update(meTrackDataDO);
            }

        } catch (Exception e) {
            // Failures are logged and not rethrown, so a failed update leaves the stored COUNT
            // unchanged and the caller is not told.
            osdLogger.log(Level.WARNING, "Exception occurred in addOrUpdateDataCount : ", e);
        }
    }

    /**
     * Lowers by one the COUNT of the row that matches every pair in criteriaHash, for example 4
     * becomes 3.
     */
    public void decrementDataCount(String tableName, Hashtable<String, Object> criteriaHash) throws Exception {
        try {
            Criteria criteria = getCombinedAndCriteria(tableName, criteriaHash);
            DataObject meTrackDataDO = OSDUtil.getInstance().getPersistence().get(tableName, criteria);
            // When no row matches, nothing is inserted or changed.
            if (!meTrackDataDO.isEmpty()) {
                Row meTrackData = meTrackDataDO.getFirstRow(tableName);
                // COUNT is parsed from its string form, as in incrementDataCount.
                int count = Integer.parseInt(meTrackData.get("COUNT").toString());
                meTrackData.set("COUNT", count - 1);
                meTrackDataDO.updateRow(meTrackData);
                OSDUtil.getInstance().getPersistence().update(meTrackDataDO);
            }
        } catch (Exception e) {
            // Errors are logged here and not passed on to the caller.
            osdLogger.log(Level.WARNING, "Exception occurred in decrementDataCount : ", e);
        }
    }

    /**
     * Builds one Criteria that requires each key of the map, taken as a column of tableName, to
     * equal its value. For example {OS_NAME=X, ARCH=Y} becomes OS_NAME = X AND ARCH = Y. It
     * returns null for an empty map.
     */
    public Criteria getCombinedAndCriteria(String tableName, Hashtable<String, Object> criteriaHash) {
        Criteria criteria = null;
        try {
            // Hashtable gives keys in no fixed order, but since every term is joined with AND the
            // resulting filter is the same whatever the order.
            Enumeration key = criteriaHash.keys();
            while (key.hasMoreElements()) {
                String columnName = key.nextElement().toString();
                // comparator 0 is the equality comparison
                if (criteria == null) {
                    // The first key starts the chain, because there is no earlier criteria to join
                    // to.
                    criteria = new Criteria(Column.getColumn(tableName, columnName), criteriaHash.get(columnName), QueryConstants.EQUAL);
                } else {
                    // Each later key is added with and(), and the returned combined Criteria
                    // replaces the variable.
                    criteria = criteria.and(new Criteria(Column.getColumn(tableName, columnName), criteriaHash.get(columnName), QueryConstants.EQUAL));
                }
            }
        } catch (Exception e) {
            // If building fails partway, the criteria built so far, or null, is still returned
            // after logging.
            osdLogger.log(Level.WARNING, "Exception occurred in getCombinedAndCriteria : ", e);
        }
        return criteria;
    }

    /**
     * Sends an agent installation success event (operation 1) with the OS name and installation
     * status. Properties cannot hold null values, so a null osName or status throws
     * NullPointerException, which is logged, and no event is sent.
     */
    public void invokeAgentInstallationSuccessMETrackListener(String osName, String agentInstalledStatus) {
        try {
            Properties listenerProperties = new Properties();
            listenerProperties.put("STATUS", "SUCCESS");
            listenerProperties.put("OS_NAME", osName);
            listenerProperties.put("AGENT_INSTALLATION_STATUS", agentInstalledStatus);
            OSDMETrackUtil.getInstance().invokeOSDMETrackListeners(listenerProperties, 1);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred in invokeAgentInstallationSuccessMETrackListener : ", e);
        }
    }

    /**
     * Sends an agent installation failure event (operation 1). Unlike the success case, STATUS is
     * supplied by the caller, and INTERNAL_ERROR_CODE is always 0 here.
     */
    public void invokeAgentInstallationFailedMETrackListener(String status, int errorCode) {
        try {
            Properties listenerProperties = new Properties();
            listenerProperties.put("STATUS", status);
            // The int error code is autoboxed to an Integer when stored.
            listenerProperties.put("SYSTEM_ERROR_CODE", errorCode);
            listenerProperties.put("INTERNAL_ERROR_CODE", 0);
            OSDMETrackUtil.getInstance().invokeOSDMETrackListeners(listenerProperties, 1);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred in invokeAgentInstallationFailedMETrackListener : ", e);
        }
    }

    /**
     * Sends a WinPE media creation success event (operation 6) describing the media and its driver
     * count; a null media ID, tool value, type or architecture makes put throw, so the event is
     * dropped after logging.
     */
    public void invokeMediaCreationSuccessMETrackListener(Long winPEMediaID, String winPEToolVersion, String mediaType, String mediaArchitecture, int driversCount) {
        try {
            Properties listenerProperties = new Properties();
            listenerProperties.put("STATUS", "SUCCESS");
            listenerProperties.put("PE_MEDIA_ID", winPEMediaID);
            listenerProperties.put("PE_TOOL_PATH", winPEToolVersion);
            listenerProperties.put("PE_MEDIA_TYPE", mediaType);
            listenerProperties.put("PE_MEDIA_ARCHITECTURE", mediaArchitecture);
            listenerProperties.put("WINPE_DRIVERS_COUNT_", driversCount);
            OSDMETrackUtil.getInstance().invokeOSDMETrackListeners(listenerProperties, 6);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred in invokeMediaCreationSuccessMETrackListener : ", e);
        }
    }

    /**
     * Failure variant of the media creation event, also operation 6, with the same media details
     * plus the system and internal error codes.
     */
    public void invokeMediaCreationFailedMETrackListener(Long winPEMediaID, String winPEToolVersion, String mediaType, String mediaArchitecture, int driversCount, int systemErrorCode, int internalErrorCode) {
        try {
            Properties listenerProperties = new Properties();
            listenerProperties.put("STATUS", "FAILED");
            listenerProperties.put("PE_MEDIA_ID", winPEMediaID);
            listenerProperties.put("PE_TOOL_PATH", winPEToolVersion);
            listenerProperties.put("PE_MEDIA_TYPE", mediaType);
            listenerProperties.put("PE_MEDIA_ARCHITECTURE", mediaArchitecture);
            listenerProperties.put("WINPE_DRIVERS_COUNT_", driversCount);
            listenerProperties.put("SYSTEM_ERROR_CODE", systemErrorCode);
            listenerProperties.put("INTERNAL_ERROR_CODE", internalErrorCode);
            OSDMETrackUtil.getInstance().invokeOSDMETrackListeners(listenerProperties, 6);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred in invokeMediaCreationSuccessMETrackListener : ", e);
        }
    }

    /**
     * Reports that the WinPE tool step succeeded (operation 6); the int version is stored under
     * the TOOL_ key.
     */
    public void invokePEToolSuccessMETrackListener(int winPEToolVersion) {
        try {
            Properties listenerProperties = new Properties();
            listenerProperties.put("STATUS", "TOOL_SUCCESS");
            listenerProperties.put("TOOL_", winPEToolVersion);
            OSDMETrackUtil.getInstance().invokeOSDMETrackListeners(listenerProperties, 6);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred in invokeMediaCreationSuccessMETrackListener : ", e);
        }
    }

    /**
     * Reports that the WinPE tool step failed (operation 6). FAILED carries DOWNLOAD_ when
     * isDownloadFailed is true and INSTALL_ otherwise.
     */
    public void invokePEToolFailedMETrackListener(int winPEToolVersion, boolean isDownloadFailed, long systemErrorCode, int internalErrorCode) {
        try {
            String failedCase = isDownloadFailed ? "DOWNLOAD_" : "INSTALL_";
            Properties listenerProperties = new Properties();
            listenerProperties.put("STATUS", "TOOL_FAILED");
            listenerProperties.put("FAILED", failedCase);
            listenerProperties.put("TOOL_", winPEToolVersion);
            // The system error code here is a long, so it is stored as a Long, while the internal
            // code is stored as an Integer.
            listenerProperties.put("SYSTEM_ERROR_CODE", systemErrorCode);
            listenerProperties.put("INTERNAL_ERROR_CODE", internalErrorCode);
            OSDMETrackUtil.getInstance().invokeOSDMETrackListeners(listenerProperties, 6);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred in invokeMediaCreationSuccessMETrackListener : ", e);
        }
    }

    /**
     * Sends a deployment-family event (operation 4) whose STATUS is the caller's prefix followed
     * by SUCCESS, for example a prefix of X_ gives X_SUCCESS.
     */
    public void invokePDSuccessMETrackListener(String successCase) {
        try {
            Properties listenerProperties = new Properties();
            listenerProperties.put("STATUS", successCase + "SUCCESS");
            OSDMETrackUtil.getInstance().invokeOSDMETrackListeners(listenerProperties, 4);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred in invokePDSuccessMETrackListener : ", e);
        }
    }

    /**
     * Failure counterpart: STATUS is the caller's prefix followed by FAILED, together with both
     * error codes.
     */
    public void invokePDFailedMETrackListener(String failedCase, long systemErrorCode, int internalErrorCode) {
        try {
            Properties listenerProperties = new Properties();
            listenerProperties.put("STATUS", failedCase + "FAILED");
            listenerProperties.put("SYSTEM_ERROR_CODE", systemErrorCode);
            listenerProperties.put("INTERNAL_ERROR_CODE", internalErrorCode);
            OSDMETrackUtil.getInstance().invokeOSDMETrackListeners(listenerProperties, 4);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred in invokePDSuccessMETrackListener : ", e);
        }
    }

    /**
     * Sends an image creation success event (operation 2) describing the captured system. The
     * extra IMAGE_SIZE and IMAGE_COUNT fields are added only when the image details lookup returns
     * a non-empty JSON object.
     */
    public void invokeImageCreationSuccessMETrackListener(String osType, String architecture, Long repositoryID, String osName, String biosMode, String diskDriveType, String secureBoot, Long hardDiskSize) {
        try {
            Properties listenerProperties = new Properties();
            listenerProperties.put("STATUS", "SUCCESS");
            listenerProperties.put("OS_TYPE", osType);
            listenerProperties.put("ARCHITECTURE", architecture);
            // The repository ID is turned into text with a fixed prefix, for example ID 5 gives
            // REPOSITORY_5; a null ID gives REPOSITORY_null through string concatenation rather
            // than an exception.
            listenerProperties.put("REPOSITORY_", "REPOSITORY_"+repositoryID);
            listenerProperties.put("OS_NAME", osName);
            listenerProperties.put("BIOS_MODE", biosMode);
            listenerProperties.put("DISK_DRIVE_TYPE", diskDriveType);
            listenerProperties.put("SECURE_BOOT", secureBoot);
            listenerProperties.put("HARD_DISK_SIZE", hardDiskSize);
            // The details object must contain both IMAGE_SIZE and COUNT as integers when it is
            // non-empty; if either is missing, getInt throws JSONException, the catch below logs
            // it, and the whole event is dropped.
            JSONObject imageDetailsJSON = OSDUtil.getInstance().getImageDetailsForMETrack(1L);
            if (imageDetailsJSON.length() > 0) {
                listenerProperties.put("IMAGE_SIZE", imageDetailsJSON.getInt("IMAGE_SIZE"));
                listenerProperties.put("IMAGE_COUNT", imageDetailsJSON.getInt("COUNT"));
            }
            OSDMETrackUtil.getInstance().invokeOSDMETrackListeners(listenerProperties, 2);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred in invokeImageCreationSuccessMETrackListener : ", e);
        }
    }

    /**
     * Failure variant of the image creation event (operation 2); it carries the error codes and
     * the same system details, but no image size or count lookup.
     */
    public void invokeImageCreationFailedMETrackListener(String osType, String architecture, Long repositoryID, String osName, int systemErrorCode, int internalErrorCode, String biosMode, String diskDriveType, String secureBoot, Long hardDiskSize) {
        try {
            Properties listenerProperties = new Properties();
            listenerProperties.put("STATUS", "FAILED");
            listenerProperties.put("OS_TYPE", osType);
            listenerProperties.put("ARCHITECTURE", architecture);
            listenerProperties.put("REPOSITORY_", "REPOSITORY_"+repositoryID);
            listenerProperties.put("SYSTEM_ERROR_CODE", systemErrorCode);
            listenerProperties.put("INTERNAL_ERROR_CODE", internalErrorCode);
            listenerProperties.put("OS_NAME", osName);
            listenerProperties.put("BIOS_MODE", biosMode);
            listenerProperties.put("DISK_DRIVE_TYPE", diskDriveType);
            listenerProperties.put("SECURE_BOOT", secureBoot);
            listenerProperties.put("HARD_DISK_SIZE", hardDiskSize);
            OSDMETrackUtil.getInstance().invokeOSDMETrackListeners(listenerProperties, 2);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred in invokeImageCreationFailedMETrackListener : ", e);
        }
    }

    /**
     * Sends a STATUS-only imaging event (operation 2) for a successful partition shrink.
     */
    public void invokeShrinkPartitionSuccessMETrackListener() {
        try {
            Properties listenerProperties = new Properties();
            listenerProperties.put("STATUS", "SHRINK_SUCCESS");
            OSDMETrackUtil.getInstance().invokeOSDMETrackListeners(listenerProperties, 2);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred in invokeShrinkPartitionSuccessMETrackListener : ", e);
        }
    }

    /**
     * Imaging event (operation 2) for a failed partition shrink, with both error codes.
     */
    public void invokeShrinkPartitionFailedMETrackListener(int systemErrorCode, int internalErrorCode) {
        try {
            Properties listenerProperties = new Properties();
            listenerProperties.put("STATUS", "SHRINK_FAILED");
            listenerProperties.put("SYSTEM_ERROR_CODE", systemErrorCode);
            listenerProperties.put("INTERNAL_ERROR_CODE", internalErrorCode);
            OSDMETrackUtil.getInstance().invokeOSDMETrackListeners(listenerProperties, 2);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred in invokeShrinkPartitionFailedMETrackListener : ", e);
        }
    }

    /**
     * STATUS-only imaging event (operation 2) for a successful shrink revert.
     */
    public void invokeShrinkPartitionRevertSuccessMETrackListener() {
        try {
            Properties listenerProperties = new Properties();
            listenerProperties.put("STATUS", "SHRINK_REVERT_SUCCESS");
            OSDMETrackUtil.getInstance().invokeOSDMETrackListeners(listenerProperties, 2);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred in invokeShrinkPartitionRevertSuccessMETrackListener : ", e);
        }
    }

    /**
     * Imaging event (operation 2) for a failed shrink revert, with both error codes.
     */
    public void invokeShrinkPartitionRevertFailedMETrackListener(int systemErrorCode, int internalErrorCode) {
        try {
            Properties listenerProperties = new Properties();
            listenerProperties.put("STATUS", "SHRINK_REVERT_FAILED");
            listenerProperties.put("SYSTEM_ERROR_CODE", systemErrorCode);
            listenerProperties.put("INTERNAL_ERROR_CODE", internalErrorCode);
            OSDMETrackUtil.getInstance().invokeOSDMETrackListeners(listenerProperties, 2);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred in invokeShrinkPartitionRevertFailedMETrackListener : ", e);
        }
    }

    /**
     * Sends a deployment failure event (operation 4) with the target system details, error codes,
     * a shrink flag and the remote office ID; the boolean and long values are stored boxed.
     */
    public void invokeDeploymentFailedMETrackListener(String osType, String architecture, Long repositoryID, String osName, int systemErrorCode, int internalErrorCode, String biosMode, String diskDriveType, String secureBoot, Long hardDiskSize, boolean isShrinkDeployment, long remoteOfficeID) {
        try {
            Properties listenerProperties = new Properties();
            listenerProperties.put("STATUS", "FAILED");
            listenerProperties.put("OS_TYPE", osType);
            listenerProperties.put("ARCHITECTURE", architecture);
            listenerProperties.put("REPOSITORY_", "REPOSITORY_"+repositoryID);
            listenerProperties.put("SYSTEM_ERROR_CODE", systemErrorCode);
            listenerProperties.put("INTERNAL_ERROR_CODE", internalErrorCode);
            listenerProperties.put("OS_NAME", osName);
            listenerProperties.put("BIOS_MODE", biosMode);
            listenerProperties.put("DISK_DRIVE_TYPE", diskDriveType);
            listenerProperties.put("SECURE_BOOT", secureBoot);
            // Writing BIOS_MODE again stores the same value under the same key, so the properties
            // end up with one BIOS_MODE entry.
            listenerProperties.put("BIOS_MODE", biosMode);
            listenerProperties.put("HARD_DISK_SIZE", hardDiskSize);
            listenerProperties.put("SHRINK_DEPLOYMENT", isShrinkDeployment);
            listenerProperties.put("REMOTE_OFFICE_ID", remoteOfficeID);
            OSDMETrackUtil.getInstance().invokeOSDMETrackListeners(listenerProperties, 4);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred in invokeDeploymentFailedMETrackListener : ", e);
        }

    }

    /**
     * Sends a deployment success event (operation 4). It carries the same system details as the
     * failure event, without error codes but with the transfer mode.
     */
    public void invokeDeploymentSuccessMETrackListener(String osType, String architecture, Long repositoryID, String osName, String biosMode, String diskDriveType, String secureBoot, Long hardDiskSize, int transferMode, boolean isShrinkDeployment, long remoteOfficeID) {
        try {
            Properties listenerProperties = new Properties();
            listenerProperties.put("STATUS", "SUCCESS");
            listenerProperties.put("OS_TYPE", osType);
            listenerProperties.put("ARCHITECTURE", architecture);
            listenerProperties.put("REPOSITORY_", "REPOSITORY_"+repositoryID);
            listenerProperties.put("OS_NAME", osName);
            listenerProperties.put("BIOS_MODE", biosMode);
            listenerProperties.put("DISK_DRIVE_TYPE", diskDriveType);
            listenerProperties.put("SECURE_BOOT", secureBoot);
            listenerProperties.put("BIOS_MODE", biosMode);
            listenerProperties.put("HARD_DISK_SIZE", hardDiskSize);
            listenerProperties.put("TRANSFER_MODE", transferMode);
            listenerProperties.put("SHRINK_DEPLOYMENT", isShrinkDeployment);
            listenerProperties.put("REMOTE_OFFICE_ID", remoteOfficeID);
            OSDMETrackUtil.getInstance().invokeOSDMETrackListeners(listenerProperties, 4);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred in invokeDeploymentSuccessMETrackListener : ", e);
        }

    }

    /**
     * Sends an event (operation 4) only when transferMode is 2; any other mode builds nothing and
     * sends nothing.
     */
    public void invokeDeploymentStartMETrackListener(int transferMode) {
        try {
            Properties listenerProperties = new Properties();
            if (transferMode == 2) {
                listenerProperties.put("STATUS", "MUTLICAST_DEPLOYMENT_START");
                OSDMETrackUtil.getInstance().invokeOSDMETrackListeners(listenerProperties, 4);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred in invokeDeploymentSuccessMETrackListener : ", e);
        }

    }

    /**
     * Sends a deployment event (operation 4) whose STATUS is exactly the stopType string given by
     * the caller.
     */
    public void invokeDeploymentStopMETrackListener(String stopType) {
        try {
            Properties listenerProperties = new Properties();
            listenerProperties.put("STATUS", stopType);
            OSDMETrackUtil.getInstance().invokeOSDMETrackListeners(listenerProperties, 4);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred in invokeDeploymentSuccessMETrackListener : ", e);
        }

    }

    /**
     * Sends a post-deployment success event (operation 4) with the OS type, architecture, prefixed
     * repository ID and OS name.
     */
    public void invokePostDeploymentSuccessMETrackListener(String osType, String architecture, Long repositoryID, String osName) {
        try {
            Properties listenerProperties = new Properties();
            listenerProperties.put("STATUS", "POST_DEPLOYMENT_SUCCESS");
            listenerProperties.put("OS_TYPE", osType);
            listenerProperties.put("ARCHITECTURE", architecture);
            listenerProperties.put("REPOSITORY_", "REPOSITORY_"+repositoryID);
            listenerProperties.put("OS_NAME", osName);
            OSDMETrackUtil.getInstance().invokeOSDMETrackListeners(listenerProperties, 4);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred in invokePostDeploymentSuccessMETrackListener : ", e);
        }
    }

    /**
     * Sends a deployment task creation event (operation 5) holding the three flags as Boolean
     * values. INSTANT_TASK_CREATED_COUNT is always the opposite of SCHEDULED_TASK_CREATED_COUNT. A
     * null flag throws NullPointerException, either in put or when !isScheduled unboxes it, and
     * the event is dropped after logging.
     */
    public void invokeDeploymentTaskMETrackListener(Boolean isWOLTask, Boolean isScheduled, Boolean isUnicast) {
        try {
            Properties listenerProperties = new Properties();
            listenerProperties.put("STATUS", "DEPLOYMENT_TASK_CREATED");
            listenerProperties.put("WOL_ENABLED_TASK_CREATED_COUNT", isWOLTask);
            listenerProperties.put("UNICAST_TASK_COUNT", isUnicast);
            listenerProperties.put("SCHEDULED_TASK_CREATED_COUNT", isScheduled);
            listenerProperties.put("INSTANT_TASK_CREATED_COUNT", !isScheduled);
            OSDMETrackUtil.getInstance().invokeOSDMETrackListeners(listenerProperties, 5);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred in invokeDeploymentTaskMETrackListener : ", e);
        }
    }

    /**
     * Sends a STATUS-only event on the deployment task channel (operation 5) when the extended
     * trial license is applied.
     */
    public void invokeExtendedTrialLicenseListener() {
        try {
            Properties listenerProperties = new Properties();
            listenerProperties.put("STATUS", "EXTENDED_TRIAL_LICENSE_APPLIED");
            OSDMETrackUtil.getInstance().invokeOSDMETrackListeners(listenerProperties, 5);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred in invokeDeploymentTaskMETrackListener : ", e);
        }
    }

    /**
     * Sends the number of Wake-on-LAN enabled targets on the deployment task channel (operation
     * 5).
     */
    public void invokeWOLEnabledTargetMETrackListener(int targetCount) {
        try {
            Properties listenerProperties = new Properties();
            listenerProperties.put("STATUS", "WOL_ENABLED_TARGET");
            listenerProperties.put("WOL_ENABLED_TARGET_COUNT",targetCount);
            OSDMETrackUtil.getInstance().invokeOSDMETrackListeners(listenerProperties, 5);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred in invokeWOLEnabledTargetMETrackListener : ", e);
        }
    }

    /**
     * Sends a deployment task event (operation 5) whose STATUS is the caller's string as given.
     */
    public void invokeInstantTaskListener(String propertyValue) {
        try {
            Properties listenerProperties = new Properties();
            listenerProperties.put("STATUS", propertyValue);
            OSDMETrackUtil.getInstance().invokeOSDMETrackListeners(listenerProperties, 5);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred in invokeDeploymentTaskMETrackListener : ", e);
        }
    }

    /**
     * Maps a machine setting operation to a STATUS and sends it on the deployment task channel
     * (operation 5).
     */
    public void invokeMachineSettingsListener(int operation) {
        try{
            Properties listenerProperties = new Properties();
            if(operation == OSDConstants.MACHINE_SETTING_ADDED){
                listenerProperties.put("STATUS","MACHINE_SETTING_ADDED");
            }else if(operation == OSDConstants.MACHINE_SETTING_DEPLOYMENT_STARTED) {
                listenerProperties.put("STATUS", "MACHINE_SETTING_DEPLOYMENT_STARTED");
            }else{
                listenerProperties.put("STATUS","MACHINE_SETTING_DEPLOYMENT_SUCCESSFUL");
            }
            OSDMETrackUtil.getInstance().invokeOSDMETrackListeners(listenerProperties,5);

        }catch(Exception e){
            osdLogger.log(Level.WARNING,"Exception occurred in invokeDeploymentTaskMETrackListener : ",e);
        }
    }

    /**
     * Turns a deployment request result into a success or failure STATUS and sends it on the
     * deployment channel (operation 4). TASK_AUTH_CODE, and any request type not named here, count
     * as successful only when status is 6; MANUAL_DEPLOYMENT and SHRINK_DEPLOYMENT count as
     * successful only when status is 1.
     */
    public void invokeDeploymentRequestListener(String requestType, int status){
        try{
            Properties listenerProperties = new Properties();
            // A null requestType throws NullPointerException at this equals call; the exception is
            // logged and no event is sent.
            if(requestType.equals("TASK_AUTH_CODE")){
                if(status == 6){
                    listenerProperties.put("STATUS","PASSCODE_SUCCESS");
                }else{
                    listenerProperties.put("STATUS","PASSCODE_FAILED");
                }
            }else if(requestType.equals("MANUAL_DEPLOYMENT")){
                if(status == 1){
                    listenerProperties.put("STATUS","DIRECT_DEPLOYMENT_SUCCESS");
                }else{
                    listenerProperties.put("STATUS","DIRECT_DEPLOYMENT_FAILED");
                }
            }else if(requestType.equals("SHRINK_DEPLOYMENT")){
                if(status == 1){
                    listenerProperties.put("STATUS","SHRINK_DEPLOYMENT_SUCCESS");
                }else{
                    listenerProperties.put("STATUS","SHRINK_DEPLOYMENT_FAILED");
                }
            }else{
                if(status == 6){
                    listenerProperties.put("STATUS","USER_CRED_SUCCESS");
                }else{
                    listenerProperties.put("STATUS","USER_CRED_FAILED");
                }
            }
            OSDMETrackUtil.getInstance().invokeOSDMETrackListeners(listenerProperties,4);
        }catch(Exception e){
            osdLogger.log(Level.WARNING,"Exception occurred in invokeDeploymentRequestListener : ",e);
        }

    }

    /**
     * Sends a template event (operation 3): STATUS is MODIFIED when modify is true and SUCCESS
     * otherwise, together with the SID handling choice and the partition deployment flag.
     */
    public void invokeTemplateCreationMETrackListener(boolean modify, int sidChange, boolean isPartitionDep) {
        try {
            Properties listenerProperties = new Properties();
            String status = modify ? "MODIFIED" : "SUCCESS";
            String sidChangeStr = "";
            // Codes 0, 1 and 2 map to RETAIN_SID, GENERATE_UNIQUE_SID and USER_INPUT_SID; any
            // other code keeps the empty string, which is still sent under SID_CHANGE_.
            switch (sidChange) {
                case 0:
                    sidChangeStr = "RETAIN_SID";
                    break;
                case 1:
                    sidChangeStr = "GENERATE_UNIQUE_SID";
                    break;
                case 2:
                    sidChangeStr = "USER_INPUT_SID";
                    break;
                default:
                    break;
            }
            listenerProperties.put("STATUS", status);
            listenerProperties.put("SID_CHANGE_", sidChangeStr);
            listenerProperties.put("PARTITION_DEPLOYMENT", isPartitionDep);
            OSDMETrackUtil.getInstance().invokeOSDMETrackListeners(listenerProperties, 3);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred in invokeTemplateCreationMETrackListener : ", e);
        }
    }

    /**
     * Sends a driver repository event (operation 7). For a manual repository with ID 12,
     * REPOSITORY_ holds MANUAL_ and an extra entry keyed MANUAL_ holds MANUAL_12; an automated one
     * uses AUTOMATED_ in the same way.
     */
    public void invokeDriverRepositoryMETrackListener(boolean isManualRepository, boolean isUpdate, Long repositoryID, int driverCount) {
        try {
            Properties listenerProperties = new Properties();
            String repositoryType = isManualRepository ? "MANUAL_" : "AUTOMATED_";
            String status = isUpdate ? "MODIFIED" : "SUCCESS";
            listenerProperties.put("STATUS", status);
            listenerProperties.put("REPOSITORY_", repositoryType);
            listenerProperties.put("DRIVER_COUNT", driverCount);
            // The key of this entry is the repository type string itself, so the key name changes
            // with isManualRepository.
            listenerProperties.put(repositoryType, repositoryType+repositoryID);
            OSDMETrackUtil.getInstance().invokeOSDMETrackListeners(listenerProperties, 7);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred in invokeDriverRepositoryMETrackListener : ", e);
        }
    }

    /**
     * Sends a driver collection event (operation 7) with STATUS COMPUTER_COUNT; the MODEL_COUNT
     * entry carries the model name string, not a number.
     */
    public void invokeDriverCollectionMETrackListener(String modelName, int driverCount) {
        try {
            Properties listenerProperties = new Properties();
            String status = "COMPUTER_COUNT";
            listenerProperties.put("STATUS", status);
            listenerProperties.put("MODEL_COUNT", modelName);
            listenerProperties.put("DRIVER_COUNT", driverCount);
            OSDMETrackUtil.getInstance().invokeOSDMETrackListeners(listenerProperties, 7);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred in invokeDriverRepositoryMETrackListener : ", e);
        }
    }

    /**
     * Sends a WinPE event (operation 6) reporting that PE media booted, with the media type and
     * version.
     */
    public void invokePeMediaBootedMETrackListener(String peMediaType, Long peMediaVersion) {
        try {
            Properties listenerProperties = new Properties();
            listenerProperties.put("STATUS","PE_MEDIA_BOOTED");
            listenerProperties.put("PE_MEDIA_TYPE",peMediaType);
            listenerProperties.put("MEDIA_VERSION",peMediaVersion);
            OSDMETrackUtil.getInstance().invokeOSDMETrackListeners(listenerProperties,6);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred in invokeMediaCreationSuccessMETrackListener : ", e);
        }
    }

    /**
     * Sends a remote office event (operation 8) when OSD is enabled for a branch office; the
     * repoSize argument is stored under the ShareRepository key.
     */
    public void invokeOSDROEnabledMETrackListener(Long roID ,int repoSize) {
        try {
            Properties listenerProperties = new Properties();
            listenerProperties.put("STATUS", "OSD_RO_ENABLED");
            listenerProperties.put("BRANCH_OFFICE_ID", roID);
            listenerProperties.put("ShareRepository", repoSize);
            OSDMETrackUtil.getInstance().invokeOSDMETrackListeners(listenerProperties, 8);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred in invokeOSDROEnabledMETrackListener : ", e);
        }
    }

    /**
     * STATUS-only remote office event (operation 8) for OSD being disabled.
     */
    public void invokeOSDRODisabledMETrackListener() {
        try {
            Properties listenerProperties = new Properties();
            listenerProperties.put("STATUS", "OSD_RO_DISABLED");
            OSDMETrackUtil.getInstance().invokeOSDMETrackListeners(listenerProperties, 8);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred in invokeOSDRODisabledMETrackListener : ", e);
        }
    }

    /**
     * Remote office event (operation 8) recording that an image repository was added for the given
     * branch office.
     */
    public void invokeImageRepoForROMETrackListener(Long roID) {
        try {
            Properties listenerProperties = new Properties();
            listenerProperties.put("STATUS", "IMAGE_REPO_ADDED");
            listenerProperties.put("BRANCH_OFFICE_ID", roID);
            OSDMETrackUtil.getInstance().invokeOSDMETrackListeners(listenerProperties, 8);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred in invokeImageRepoForROMETrackListener : ", e);
        }
    }

    /**
     * Remote office event (operation 8) for a successful install or uninstall, chosen by
     * isInstall.
     */
    public void invokeDSSuccessMETrackListener(boolean isInstall) {
        try {
            Properties listenerProperties = new Properties();
            String status = isInstall ? "DS_INSTALL_SUCCESS" : "DS_UNINSTALL_SUCCESS";
            listenerProperties.put("STATUS", status);
            OSDMETrackUtil.getInstance().invokeOSDMETrackListeners(listenerProperties, 8);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred in invokeDSSuccessMETrackListener : ", e);
        }
    }

    /**
     * Remote office event (operation 8) for a failed install or uninstall, chosen by isInstall,
     * with both error codes.
     */
    public void invokeDSFailedMETrackListener(boolean isInstall, int systemErrorCode, int internalErrorCode) {
        try {
            Properties listenerProperties = new Properties();
            String status = isInstall ? "DS_INSTALL_FAILED" : "DS_UNINSTALL_FAILED";
            listenerProperties.put("STATUS", status);
            listenerProperties.put("SYSTEM_ERROR_CODE", systemErrorCode);
            listenerProperties.put("INTERNAL_ERROR_CODE", internalErrorCode);
            OSDMETrackUtil.getInstance().invokeOSDMETrackListeners(listenerProperties, 8);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred in invokeDSFailedMETrackListener : ", e);
        }
    }

    /**
     * Sends an image replication event (operation 8) whose STATUS is the caller's replicationType.
     * It carries per-office and per-repository labels, for example office 3 gives
     * IMAGE_COUNT_BY_RO3, along with the branch office ID.
     */
    public void invokeImageReplicationSuccessMETrackListener(Long roID, Long repositoryID, String replicationType) {
        try {
            Properties listenerProperties = new Properties();
            listenerProperties.put("STATUS", replicationType);
            listenerProperties.put("IMAGE_COUNT_BY_RO", "IMAGE_COUNT_BY_RO" + roID);
            listenerProperties.put("IMAGE_COUNT_BY_REPO", "IMAGE_COUNT_BY_REPO" + repositoryID);
            listenerProperties.put("BRANCH_OFFICE_ID", roID);
            // The image details lookup is scoped to this office ID; as in image creation, the size
            // and count are added only when the object is non-empty, and a missing key aborts the
            // event.
            JSONObject imageDetailsJSON = OSDUtil.getInstance().getImageDetailsForMETrack(roID);
            if (imageDetailsJSON.length() > 0) {
                listenerProperties.put("IMAGE_SIZE", imageDetailsJSON.getInt("IMAGE_SIZE"));
                listenerProperties.put("IMAGE_COUNT", imageDetailsJSON.getInt("COUNT"));
            }
            // The consolidated bandwidth value is fetched with true here, while the failed variant
            // passes false; a null result would make put throw and drop the event.
            listenerProperties.put("BANDWIDTH_SUCCESS_BY_RO", OSDUtil.getInstance().getRemoteOfficeConsolidatedBandwidth(roID, true));
            OSDMETrackUtil.getInstance().invokeOSDMETrackListeners(listenerProperties, 8);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred in invokeImageReplicationSuccessMETrackListener : ", e);
        }
    }

    /**
     * Sends a replication failure event (operation 8) with the same office and repository labels
     * as the success event plus the error codes, but without the image size or count lookup.
     */
    public void invokeImageReplicationFailedMETrackListener(Long roID, Long repositoryID, int systemErrorCode, int internalErrorCode) {
        try {
            Properties listenerProperties = new Properties();
            listenerProperties.put("STATUS", "IMAGE_REPLICATION_FAILED");
            listenerProperties.put("IMAGE_COUNT_BY_RO", "IMAGE_COUNT_BY_RO" + roID);
            listenerProperties.put("IMAGE_COUNT_BY_REPO", "IMAGE_COUNT_BY_REPO" + repositoryID);
            listenerProperties.put("BRANCH_OFFICE_ID", roID);
            listenerProperties.put("BANDWIDTH_SUCCESS_BY_RO", OSDUtil.getInstance().getRemoteOfficeConsolidatedBandwidth(roID, false));
            listenerProperties.put("SYSTEM_ERROR_CODE", systemErrorCode);
            listenerProperties.put("INTERNAL_ERROR_CODE", internalErrorCode);
            OSDMETrackUtil.getInstance().invokeOSDMETrackListeners(listenerProperties, 8);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred in invokeImageReplicationFailedMETrackListener : ", e);
        }
    }

    /**
     * Sends a driver replication event (operation 9) whose STATUS is the caller's string, labelled
     * per office, for example office 7 gives DRIVER_REPL_COUNT_BY_RO_7. The error codes are Long
     * objects, so passing null for either one makes put throw, and the event is dropped after
     * logging.
     */
    public void invokeDriverReplicationStatusListener(Long roID, String status, Long systemErrorCode,Long internalErrorCode) {
        try {
            Properties listenerProperties = new Properties();
            listenerProperties.put("STATUS", status);
            listenerProperties.put("DRIVER_REPL_COUNT_BY_RO_", "DRIVER_REPL_COUNT_BY_RO_"+roID);
            listenerProperties.put("SYSTEM_ERROR_CODE",systemErrorCode);
            listenerProperties.put("INTERNAL_ERROR_CODE",internalErrorCode);
            OSDMETrackUtil.getInstance().invokeOSDMETrackListeners(listenerProperties, 9);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred in invokeImageReplicationFailedMETrackListener : ", e);
        }
    }
}
