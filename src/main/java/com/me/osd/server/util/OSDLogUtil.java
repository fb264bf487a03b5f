/*
 * Stores log text sent by OS deployment agents in per-image and per-deployment folders under the
 * server's logs/osDeployer directory, and later deletes those folders by age, status and total
 * size. Agent JSON reaches processLogData either directly or through processLogFileData for queued
 * data. processLogData picks the folder by task ID and hands the bytes to writeLogDataToFile,
 * which rotates files by size. cleanupOSDeployerLogs drives deletion: it loads settings into
 * static fields, deletes by database time windows, periodically scans folders for leftovers, then
 * trims by size, recording each removal through addLogDeletionEntry. The remaining methods write
 * one-line audit records to dedicated java.util.logging loggers.
 */
package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.osd.server.license.OSDLicenseUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

/**
 * Used as a lazily created singleton; the cleanup state below is static and is rewritten on each
 * cleanup run, so every instance sees the same values.
 */
public class OSDLogUtil {

    private static OSDLogUtil osdLogUtil = null;
    /**
     * Receives the warnings and info messages of every method here; the three loggers below only
     * get the one-line audit records.
     */
    private Logger osdLogger = Logger.getLogger("OSDClientLogger");
    private Logger osdAgentInstallationOneLineLogger = Logger.getLogger("OSDAgentInstallationLogger");
    private Logger osdImageCreationOneLineLogger = Logger.getLogger("OSDImageCreationLogger");
    private Logger osdImageDeploymentOneLineLogger = Logger.getLogger("OSDImageDeploymentLogger");
    /**
     * Epoch milliseconds of the previous cleanup run, read from the LAST_LOG_DELETION_TIME
     * parameter; 0 when the parameter is empty.
     */
    private static Long osdLastLogDeletedTime; 
    /**
     * Set to the current time at the start of each cleanup run and used as the reference time by
     * every deletion step of that run, including scanandDeleteOSDeployerLogs.
     */
    private static Long osdCurLogDeletionTime;
    /**
     * Epoch milliseconds of the last folder scan, read from LAST_LOG_SCAN_DELETE_TIME; 0 when the
     * parameter is empty.
     */
    private static Long osdLastLogScanandDeleteTime;


    /**
     * Despite the inDays names, the first three hold milliseconds (days times 86400000) and the
     * last holds bytes (megabytes times 1048576), as set in populateLogCleanupSettings.
     */
    private static Long successLogDeleteionTimeoutinDays;
    private static Long failureLogDeleteionTimeoutinDays;
    private static Long scanandDeleteLogsTimeoutinDays;
    private static Long logFolderSizePerResourceinMB;
    
    

    /**
     * Synchronized so that concurrent first calls create only one shared instance.
     */
    public static synchronized OSDLogUtil getInstance() {
        if (osdLogUtil == null) {
            osdLogUtil = new OSDLogUtil();
        }
        return osdLogUtil;
    }

    /**
     * Expects the parsed JSON to hold an AgentLog table whose TASK_ID chooses the target: 4 for
     * imaging logs, 5 for deployment logs, 6 for post-deployment logs under the deployment's
     * folder. Every exception, including a missing AgentLog or an unparsable number, is logged and
     * swallowed, so callers never see the declared Exception from this body.
     */
    public void processLogData(String incomingJSON) throws Exception {
        try {
            Object json = JSONCreator.getInstance().getJson(incomingJSON);
            Hashtable<String, Object> parsedJson = JSONParser.getInstance().parseJson(json, new Hashtable<>());
            Hashtable<String, Object> agentLogs = (Hashtable<String, Object>) parsedJson.get("AgentLog");
            int taskId = Integer.parseInt(agentLogs.get("TASK_ID").toString());
            switch (taskId) {
                case 4: {
                    Long imageID = Long.valueOf(agentLogs.get("IMAGE_ID").toString());
                    // An IMAGE_ID of -1 is replaced with the ID returned by getOfflineImageID for
                    // the same agent data, so the log lands in that image's folder.
                    if (imageID == -1L) {
                        imageID = OSDAgentUtil.getInstance().getOfflineImageID(agentLogs);
                    }
                    // Encoded as UTF-8 so the byte count used for rotation matches the bytes
                    // actually written.
                    byte[] log = agentLogs.get("LOG_MSG").toString().getBytes("UTF-8");
                    File directory = new File(OSDUtil.getInstance().getServerInstallationPath() + File.separator + "logs" + File.separator + "osDeployer" + File.separator + "imagingLogs" + File.separator + imageID);
                    // mkdirs creates the whole path, including logs/osDeployer/imagingLogs when no
                    // image log has been written yet.
                    if (!directory.exists()) {
                        directory.mkdirs();
                    }
                    getInstance().writeLogDataToFile(log, directory, "imaging");
                    break;
                }
                case 5: {
                    String macAddress = agentLogs.get("MAC_ADDRESS").toString();
                    Long macAddressId = OSDUtil.getInstance().getMACAddressID(macAddress);
                    Long timestamp = Long.valueOf(agentLogs.get("TIMESTAMP").toString());
                    // -1 is passed on to the lookup when the agent sends no DEPLOYMENT_ID.
                    Long deploymentId = -1L;
                    if (agentLogs.containsKey("DEPLOYMENT_ID")) {
                        deploymentId = Long.valueOf(agentLogs.get("DEPLOYMENT_ID").toString());
                    }
                    DataObject deploymentDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(macAddressId, timestamp, deploymentId);
                    // When no deployment row matches, the log text is dropped without any warning.
                    if (!deploymentDO.isEmpty()) {
                        // The folder is named by the ID from the database row, not by the value
                        // the agent sent.
                        Long deploymentID = (Long) deploymentDO.getFirstValue("DeploymentDetails", "DEPLOYMENT_ID");
                        byte[] log = agentLogs.get("LOG_MSG").toString().getBytes("UTF-8");
                        File directory = new File(OSDUtil.getInstance().getServerInstallationPath() + File.separator + "logs" + File.separator + "osDeployer" + File.separator + "deploymentLogs" + File.separator + deploymentID);
                        if (!directory.exists()) {
                            directory.mkdirs();
                        }
                        getInstance().writeLogDataToFile(log, directory, "deployment");
                    }
                    break;
                }
                // Same lookup as task 5, but the text goes to a postDeploymentLogs subfolder using
                // osdPatcher file names.
                case 6: {
                    String macAddress1 = agentLogs.get("MAC_ADDRESS").toString();
                    Long macAddressId1 = OSDUtil.getInstance().getMACAddressID(macAddress1);
                    Long timestamp1 = Long.valueOf(agentLogs.get("TIMESTAMP").toString());
                    Long deploymentId1 = -1L;
                    if (agentLogs.containsKey("DEPLOYMENT_ID")) {
                        deploymentId1 = Long.valueOf(agentLogs.get("DEPLOYMENT_ID").toString());
                    }
                    DataObject deploymentDO1 = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(macAddressId1, timestamp1, deploymentId1);
                    if (!deploymentDO1.isEmpty()) {
                        Long deploymentID = (Long) deploymentDO1.getFirstValue("DeploymentDetails", "DEPLOYMENT_ID");
                        byte[] log = agentLogs.get("LOG_MSG").toString().getBytes("UTF-8");
                        File directory = new File(OSDUtil.getInstance().getServerInstallationPath() + File.separator + "logs" + File.separator + "osDeployer" + File.separator + "deploymentLogs" + File.separator + deploymentID + File.separator + "postDeploymentLogs");
                        if (!directory.exists()) {
                            directory.mkdirs();
                        }
                        getInstance().writeLogDataToFile(log, directory, "osdPatcher");
                    }
                    break;
                }
                // Any other task ID is logged and its data discarded.
                default:
                    osdLogger.log(Level.WARNING, "Invalid OSD Application task ID in json received from agent");
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in processLogData()", e);
        }
    }

    /**
     * Posts the raw log text as a normal-priority entry on the osd-client-log-queue queue, tagged
     * with the file name, post time and current customer ID. Failures are only logged, so the
     * caller cannot tell whether queuing succeeded.
     */
    public void addLogDataToQueue(String logData, String fileName) {
        try {
            DCQueueData qData = new DCQueueData();
            qData.queueDataType = 1;
            qData.postTime = System.currentTimeMillis();
            qData.fileName = fileName;
            qData.customerID = CustomerInfoUtil.getInstance().getCustomerId();
            qData.priority = Boolean.FALSE;
            DCQueueHandler.addToQueue("osd-client-log-queue", qData, logData);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while adding data to queue for file : " + fileName, e);
        }
    }

    /**
     * The stream is opened in append mode, so the bytes are added after existing content and the
     * file is created if absent. Errors are logged and not rethrown, and the finally block closes
     * the stream even when the write fails.
     */
    public void writeByteArrayToFile(byte[] log, File file) {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file, true);
            fileOutputStream.write(log);
            fileOutputStream.flush();
            osdLogger.log(Level.INFO, "Log written to file");
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in writeByteArrayToFile()", e);
        } finally {
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                osdLogger.log(Level.WARNING, "Caught exception while closing streams in writeByteArrayToFile() ", e);
            }
        }
    }

    /**
     * Always writes to <name>0.log, the newest file; older data moves to <name>1.log through
     * <name>9.log. Example: with a 2,000,000-byte deployment0.log and a 200,000-byte message,
     * 2,200,000 exceeds 2,097,152 (2 MB), so deployment8 becomes deployment9, and so on down until
     * deployment0 becomes deployment1, and the message starts a new deployment0.log.
     */
    public void writeLogDataToFile(byte[] log, File directory, String logFileName) {
        try {
            // The 0 is concatenated as text, giving names such as imaging0.log.
            File file = new File(directory + File.separator + logFileName + 0 + ".log");
            if (!file.exists()) {
                // Created first so that the listFiles count below includes it.
                file.createNewFile();
            }
            int noOfFiles = directory.listFiles().length;
            // Rotate when the current file would exceed 2 MB, keeping at most 10 files
            if ((file.length() + log.length) > 2097152L) {
                // With ten entries present, the oldest slot is cleared before shifting so that
                // renaming slot 8 to slot 9 has a free target.
                if (noOfFiles == 10) {
                    new File(directory + File.separator + logFileName + 9 + ".log").delete();
                }
                // Runs from the highest index down so each rename moves into a slot that was
                // already vacated; renaming a file that does not exist simply returns false.
                for (int i = 9; i > 0; i--) {
                    File oldFile = new File(directory + File.separator + logFileName + (i - 1) + ".log");
                    File newFile = new File(directory + File.separator + logFileName + i + ".log");
                    oldFile.renameTo(newFile);
                }
                // After the shift, file 0 no longer exists, so the append stream creates a fresh
                // file 0 for this message.
                writeByteArrayToFile(log, file);
            } else {
                // Under the limit, the message is appended to the current file.
                writeByteArrayToFile(log, file);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in writeLogDataToFile()", e);
        }
    }

    /**
     * Skips trial licenses and runs only when ENABLE_OSD_LOG_CLEANUP is 1. Order matters: settings
     * must be loaded before the windows are computed. LAST_LOG_DELETION_TIME is saved last, so a
     * run that throws before the end keeps the old value and the next run covers its window again.
     */
    public void cleanupOSDeployerLogs() {
        try {
            if (OSDLicenseUtil.getInstance().isLicenseTypeTrial()) {
                osdLogger.log(Level.INFO, "Cleanup OSDeployer Logs skipped as the license type is trail");
                return;
            }
            if (!isOSDLogCleanupEnabled()) {
                osdLogger.log(Level.INFO, "Cleanup OSDeployer Logs skipped as OSD Log CleanUP is disabled");
                return;
            }
            populateLogCleanupSettings();
            Long lastLogDeletedTime = osdLastLogDeletedTime;
            osdCurLogDeletionTime = System.currentTimeMillis();
            // Each window covers rows that crossed the timeout since the previous run, from last
            // run minus timeout to now minus timeout. The start is clamped to 0 when the last run
            // time is smaller than the timeout, as on a first run where it is 0. Example: a last
            // run at T and now at T plus one day, with the 60-day failure default, give the window
            // T minus 60 days to T minus 59 days.
            Long startTime = lastLogDeletedTime < failureLogDeleteionTimeoutinDays ? 0L: (lastLogDeletedTime - failureLogDeleteionTimeoutinDays);
            Long endTime = (osdCurLogDeletionTime - failureLogDeleteionTimeoutinDays);
            // -1 means no byte limit, so every matching failed image and failed deployment folder
            // in the window is removed.
            checkandDeleteImagingLogs(startTime, endTime, -1L, true);
            checkandDeleteDeploymentLogs(startTime, endTime, -1L, true);
            
            // The success window uses its own timeout, 15 days by default, and is applied only to
            // deployments; images with a success status are not removed here.
            startTime = lastLogDeletedTime < successLogDeleteionTimeoutinDays ? 0L: (lastLogDeletedTime - successLogDeleteionTimeoutinDays);
            endTime = (osdCurLogDeletionTime - successLogDeleteionTimeoutinDays);
            checkandDeleteDeploymentLogs(startTime, endTime, -1L, false);
            // The folder scan runs at most once per scan interval (30 days by default,
            // 2,592,000,000 ms), measured from LAST_LOG_SCAN_DELETE_TIME, which is updated only
            // when the scan runs.
            if((osdCurLogDeletionTime - osdLastLogScanandDeleteTime) > scanandDeleteLogsTimeoutinDays) {
                scanandDeleteOSDeployerLogs(1);
                scanandDeleteOSDeployerLogs(2);
                OSDUtil.getInstance().updateOSDParameter("LAST_LOG_SCAN_DELETE_TIME", osdCurLogDeletionTime.toString());
            }
            // Runs after the time-based passes so that the size check sees the space they freed.
            checkSizeandDeleteOSDeployerLogs();
            OSDUtil.getInstance().updateOSDParameter("LAST_LOG_DELETION_TIME", osdCurLogDeletionTime.toString());

        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in deleteOSDeployerLogs()", e);
        }
    }

    /**
     * Returns false when the parameter read throws, including when the value is null, so cleanup
     * runs only when the value is 1.
     */
    private boolean isOSDLogCleanupEnabled() {
        boolean isLogCleanupEnabled = false;
        try {
            String osdParamsValue = OSDUtil.getInstance().getOSDParameter("ENABLE_OSD_LOG_CLEANUP");
            isLogCleanupEnabled = osdParamsValue.equalsIgnoreCase("1");
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in isOSDLogCleanupEnabled()", e);
        }
        return isLogCleanupEnabled;
    }

    /**
     * Converts each day count to milliseconds with 86400000 and the per-resource size to bytes
     * with 1048576, using defaults of 15, 60 and 30 days and 10 MB when a parameter is null or
     * empty; the 10 MB default becomes 10,485,760 bytes. The last-run times default to 0. A parse
     * failure stops at that parameter, leaving it and every later field with its previous value.
     */
    private void populateLogCleanupSettings() {
        try {
            String osdParamsValue = OSDUtil.getInstance().getOSDParameter("SUCCESS_LOG_TIMEOUT_IN_DAYS");
            successLogDeleteionTimeoutinDays = ((osdParamsValue == null || osdParamsValue.isEmpty()) ? 15 : Long.parseLong(osdParamsValue)) * 86400000L;
            
            osdParamsValue = OSDUtil.getInstance().getOSDParameter("FAILURE_LOG_TIMEOUT_IN_DAYS");
            failureLogDeleteionTimeoutinDays = ((osdParamsValue == null || osdParamsValue.isEmpty()) ? 60 : Long.parseLong(osdParamsValue)) * 86400000L;
            
            osdParamsValue = OSDUtil.getInstance().getOSDParameter("SCAN_DELETE_LOG_TIMEOUT_IN_DAYS");
            scanandDeleteLogsTimeoutinDays = ((osdParamsValue == null || osdParamsValue.isEmpty()) ? 30 : Long.parseLong(osdParamsValue)) * 86400000L;
            
            osdParamsValue = OSDUtil.getInstance().getOSDParameter("LOG_SIZE_PER_RESOURCE_IN_MB");
            logFolderSizePerResourceinMB = ((osdParamsValue == null || osdParamsValue.isEmpty()) ? 10 : Long.parseLong(osdParamsValue)) * 1048576L;

            osdParamsValue = OSDUtil.getInstance().getOSDParameter("LAST_LOG_DELETION_TIME");
            osdLastLogDeletedTime = ((osdParamsValue == null || osdParamsValue.isEmpty()) ?  0 : Long.parseLong(osdParamsValue));
            
            osdParamsValue = OSDUtil.getInstance().getOSDParameter("LAST_LOG_SCAN_DELETE_TIME");
            osdLastLogScanandDeleteTime = ((osdParamsValue == null || osdParamsValue.isEmpty()) ?  0 : Long.parseLong(osdParamsValue));
            
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in populateLogCleanupSettings()", e);
        }
    }

    /**
     * Deletes the imaging log folders of images whose IMAGE_CREATED_TIME lies in the inclusive
     * window. When isFailureLog is true it picks images whose IMAGE_STATUS is not 1, otherwise
     * those whose IMAGE_STATUS is 1. Returns the bytes freed, counting only folders that are
     * really gone. With a limit other than -1 it stops once the total reaches the limit, so it can
     * free more than asked by part of the last folder.
     */
    private Long checkandDeleteImagingLogs(  Long startTime, Long endTime,
            Long bytestobeDeleted, Boolean isFailureLog) {
        Long bytesDeleted = 0L;
        try {
            Criteria logDeleteCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_CREATED_TIME"), startTime, QueryConstants.GREATER_EQUAL);
            logDeleteCriteria = logDeleteCriteria.and(Column.getColumn("ImageDetails", "IMAGE_CREATED_TIME"), endTime, QueryConstants.LESS_EQUAL);
            if(isFailureLog) {
                logDeleteCriteria = logDeleteCriteria.and(Column.getColumn("ImageDetails", "IMAGE_STATUS"), Integer.valueOf(1), QueryConstants.NOT_EQUAL);
            } else {
                logDeleteCriteria = logDeleteCriteria.and(Column.getColumn("ImageDetails", "IMAGE_STATUS"), Integer.valueOf(1), QueryConstants.EQUAL);
            }
            DataObject imageDO = OSDImagingUtil.getInstance().getImageDO(logDeleteCriteria);
            // Rows are sorted oldest first only when a limit can stop the loop early, so the
            // oldest folders go first; without a limit every row is processed anyway.
            if(bytestobeDeleted != -1) {
                SortColumn sortCol = new SortColumn("ImageDetails", "IMAGE_CREATED_TIME", true);
                imageDO.sortRows("ImageDetails", new SortColumn[] {sortCol});
            }
            Iterator<Long> imageIDsItr = imageDO.get("ImageDetails", "IMAGE_ID");
            while (imageIDsItr.hasNext()) {
                Long imageID = imageIDsItr.next();
                String imagingLogDirectory = OSDUtil.getInstance().getServerInstallationPath() + File.separator + "logs" + File.separator + "osDeployer" + File.separator + "imagingLogs" + File.separator + imageID;
                File fileLogDirectory = new File(imagingLogDirectory);
                // Rows whose folder is already absent are skipped and add nothing to the total.
                if (!isFileAvailableEx(fileLogDirectory)) {
                    continue;
                }
                // The size is measured before deletion because the folder cannot be measured
                // afterwards.
                Long logFolderSize = FileUtils.sizeOfDirectory(fileLogDirectory);
                deleteDirectory(fileLogDirectory);
                // Success is checked by existence because deleteDirectory reports failure only
                // through its return value, which is not used here.
                if(isFileAvailableEx(fileLogDirectory)) {
                    osdLogger.log(Level.INFO, "Imaging log deletion failed for Image ID " + imageID);
                    continue;
                }
                // The entry records the window this pass used together with the freed size.
                addLogDeletionEntry(1, imageID, startTime, endTime, logFolderSize);
                osdLogger.log(Level.INFO, "Imaging log deleted successfully for Image ID " + imageID);
                bytesDeleted += logFolderSize;
                if(bytestobeDeleted != -1 && bytesDeleted >= bytestobeDeleted ) {
                    osdLogger.log(Level.INFO, "Imaging log deletion reached its limit  bytes deleted : " + bytesDeleted + " bytestobeDeleted : " + bytestobeDeleted);
                    return bytesDeleted;
                }
            }
        }catch(Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in checkDBandDeleteImagingLogs()", e);
        }
        return bytesDeleted;
    }

    /**
     * Same flow as checkandDeleteImagingLogs, keyed on DeploymentDetails COMPLETED_TIME.
     * isFailureLog false selects DEPLOYMENT_STATUS 1 or 7; true selects every other status.
     */
    private Long checkandDeleteDeploymentLogs(  Long startTime, Long endTime, Long bytestobeDeleted, Boolean isFailureLog) {
        Long bytesDeleted = 0L;
        try {
            Criteria logDeleteCriteria = new Criteria(Column.getColumn("DeploymentDetails", "COMPLETED_TIME"), startTime, QueryConstants.GREATER_EQUAL);
            logDeleteCriteria = logDeleteCriteria.and(Column.getColumn("DeploymentDetails", "COMPLETED_TIME"), endTime, QueryConstants.LESS_EQUAL);
            if(isFailureLog) {
                logDeleteCriteria = logDeleteCriteria.and(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), new int[]{1, 7}, QueryConstants.NOT_IN);
            } else {
                logDeleteCriteria = logDeleteCriteria.and(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), new int[]{1, 7}, QueryConstants.IN);
            }
            DataObject deploymentDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(logDeleteCriteria);
            if(bytestobeDeleted != -1) {
                SortColumn sortCol = new SortColumn("DeploymentDetails", "COMPLETED_TIME", true);
                deploymentDO.sortRows("DeploymentDetails", new SortColumn[] {sortCol});
            }
            Iterator<Long> deploymentIDsItr = deploymentDO.get("DeploymentDetails", "DEPLOYMENT_ID");
            while (deploymentIDsItr.hasNext()) {
                Long deploymentID = deploymentIDsItr.next();
                String deploymenytLogDirectory = OSDUtil.getInstance().getServerInstallationPath() + File.separator + "logs" + File.separator + "osDeployer" + File.separator + "deploymentLogs" + File.separator + deploymentID;
                File fileLogDirectory = new File(deploymenytLogDirectory);
                if (!isFileAvailableEx(fileLogDirectory)) {
                    continue;
                }
                Long logFolderSize = FileUtils.sizeOfDirectory(fileLogDirectory);
                // Deleting the whole folder also removes any postDeploymentLogs subfolder written
                // for task 6.
                deleteDirectory(fileLogDirectory);
                if(isFileAvailableEx(fileLogDirectory)) {
                    osdLogger.log(Level.INFO, "Deployment log deletion failed for Deployment ID " + deploymentID);
                    continue;
                }
                addLogDeletionEntry(2, deploymentID, startTime, endTime, logFolderSize);
                osdLogger.log(Level.INFO, "Deployment log deleted successfully for Deployment ID " + deploymentID);
                bytesDeleted += logFolderSize;
                if(bytestobeDeleted != -1 && bytesDeleted >= bytestobeDeleted) {
                    osdLogger.log(Level.INFO, "Deployment log deletion reached its limit  bytes deleted : " + bytesDeleted + " bytestobeDeleted : " + bytestobeDeleted);
                    return bytesDeleted;
                }
            }
        }catch(Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in checkDBandDeleteDeploymentLogs()", e);
        }
        return bytesDeleted;
    }


    /**
     * Walks every subfolder of imagingLogs (ID 1) or deploymentLogs (ID 2) and removes folders the
     * time windows can miss. These are names that are not numbers, IDs with no database row, and
     * rows that are marked removed or past their timeout. It reads osdCurLogDeletionTime and the
     * timeout fields, so a cleanup run must have set them before this is called.
     */
    public void scanandDeleteOSDeployerLogs(Integer osdScanLogID) {
        try {
            String logFolderName;
            switch(osdScanLogID) {
            case 1:
                logFolderName = "imagingLogs";
                break;
            case 2:
                logFolderName = "deploymentLogs";
                break;
            default:
                osdLogger.log(Level.WARNING, "Skipped scanOSDLogFolder due to invalid scan Log ID: " + osdScanLogID);
                return;
            }
            String logDirectory = OSDUtil.getInstance().getServerInstallationPath() + File.separator + "logs" + File.separator + "osDeployer" + File.separator + logFolderName;
            File fileLogDirectory = new File(logDirectory);
            // listFiles returns null when the folder is missing; the loop then throws and the
            // outer catch logs it.
            File[] logFolders = fileLogDirectory.listFiles();
            for(File fileItr : logFolders) {
                if(fileItr.isDirectory()) {
                    Long osdProcessID;
                    try {
                        // Folder names are expected to be the numeric IDs written by
                        // processLogData; any other name is deleted outright and gets no deletion
                        // entry.
                        osdProcessID = Long.parseLong(fileItr.getName());
                    } catch (NumberFormatException nfe) {
                        osdLogger.log(Level.WARNING, "Scan " + logFolderName +" : Invalid Log folder found while scanning Logs : " + fileItr.getName());
                        deleteDirectory(fileItr);
                        continue;
                    }
                    DataObject osdProcessDO;
                    switch(osdScanLogID) {
                    case 1:
                        osdProcessDO = OSDImagingUtil.getInstance().getImageDO(osdProcessID);
                        break;
                    case 2:
                        osdProcessDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(osdProcessID);
                        break;
                    default:
                        osdLogger.log(Level.WARNING, "Skipped scanOSDLogFolder due to invalid scan Log ID: " + osdScanLogID);
                        return;
                    }
                    // No matching row means the folder belongs to nothing in the database, so it
                    // is deleted; this case also writes no deletion entry.
                    if(osdProcessDO.isEmpty()) {
                        osdLogger.log(Level.WARNING, "Scan " + logFolderName +" : Invalid Log folder found while scanning Logs : " + fileItr.getName());
                        deleteDirectory(fileItr);
                    } else {
                        Boolean isDeleteLogFile = false;
                        Long completedTime;
                        switch(osdScanLogID) {
                        case 1:
                            completedTime = (Long)osdProcessDO.getFirstValue("ImageDetails", "IMAGE_CREATED_TIME");
                            Integer osdProcessStatus = (Integer)osdProcessDO.getFirstValue("ImageDetails", "IMAGE_STATUS");
                            Integer activeState = (Integer)osdProcessDO.getFirstValue("ImageDetails", "STATUS");
                            // An image STATUS of 2 forces deletion regardless of age.
                            if(activeState == 2) {
                                isDeleteLogFile = true;
                                break;
                            }
                            
                            // Only failed images age out here, using the failure timeout; images
                            // with IMAGE_STATUS 1 stay unless STATUS is 2. Example: with the
                            // 60-day default, an image created 61 days before this run with a
                            // failed status is deleted, and one created 59 days before is kept.
                            isDeleteLogFile = (osdProcessStatus != 1) &&
                                    (completedTime < (osdCurLogDeletionTime-failureLogDeleteionTimeoutinDays));
                            break;
                        case 2:
                            completedTime = (Long)osdProcessDO.getFirstValue("DeploymentDetails", "COMPLETED_TIME");
                            Integer osdProcessStatus1 = (Integer)osdProcessDO.getFirstValue("DeploymentDetails", "DEPLOYMENT_STATUS");
                            Integer removedState = (Integer)osdProcessDO.getFirstValue("DeploymentDetails", "IS_REMOVED");
                            // IS_REMOVED 1 forces deletion regardless of age.
                            if(removedState == 1) {
                                isDeleteLogFile = true;
                                break;
                            }
                            // Status 1 or 7 uses the success timeout and any other status uses the
                            // failure timeout, matching the status split in
                            // checkandDeleteDeploymentLogs.
                            Long logDeletetionTimeout = (osdProcessStatus1 != 1) &&
                                    (osdProcessStatus1 != 7)
                                            ? failureLogDeleteionTimeoutinDays : successLogDeleteionTimeoutinDays;
                            isDeleteLogFile = completedTime < (osdCurLogDeletionTime-logDeletetionTimeout);
                            break;
                        default:
                            osdLogger.log(Level.WARNING, "Skipped scanOSDLogFolder due to invalid scan Log ID: " + osdScanLogID);
                            return;
                            
                        }
                        if(isDeleteLogFile) {
                            osdLogger.log(Level.WARNING, "Scan " + logFolderName +" : Missed out Log found while scanning Logs : " + fileItr.getName());
                            Long logFoldreSize = FileUtils.sizeOfDirectory(fileItr);
                            deleteDirectory(fileItr);
                            // Recorded with a start of 0 and an end equal to the row's time, since
                            // no window applied.
                            addLogDeletionEntry(osdScanLogID, osdProcessID, 0L, completedTime, logFoldreSize);
                        }
                    }
                }
            }
        }catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception in scanandDeleteOSDeployerLogs()", ex);
        }
    }
    /**
     * Enforces a budget of license count times the per-resource size over osDeployer minus
     * imagingLogs, so imaging folders do not count toward the size, although failed ones can still
     * be deleted to meet it. When over budget it first runs the folder scan, unless cleanup
     * already ran it, then re-measures and deletes toward 75% of the budget.
     */
    private void checkSizeandDeleteOSDeployerLogs() {
        try {
            String osdLogDirectory = OSDUtil.getInstance().getServerInstallationPath() + File.separator + "logs" + File.separator + "osDeployer";
            String imagingLogDirectory = OSDUtil.getInstance().getServerInstallationPath() + File.separator + "logs" + File.separator + "osDeployer" + File.separator + "imagingLogs";
            File fileOSDLogDirectory = new File(osdLogDirectory);
            File fileImgLogDirectory = new File(imagingLogDirectory);
            // The measured total includes deploymentLogs and the deletion record files;
            // imagingLogs is subtracted out.
            Long logFolderSize = FileUtils.sizeOfDirectory(fileOSDLogDirectory) - FileUtils.sizeOfDirectory(fileImgLogDirectory);
            Long osdLicesnseCount = Long.parseLong(OSDLicenseUtil.getInstance().getTotalLicenseCount().toString());
            // Example: 20 licenses with the 10 MB default give a budget of 209,715,200 bytes; a
            // smaller total ends the check.
            if(logFolderSize < (osdLicesnseCount * logFolderSizePerResourceinMB) ) {
                osdLogger.log(Level.INFO, "Check size and delete OSDeployer Logs skipped. Log Folder size - " + logFolderSize + " License count - " + osdLicesnseCount );
                return;
            }
            
            // The scan is skipped here exactly when cleanupOSDeployerLogs already ran it in this
            // run, because both compare the same fields and this run does not reload them.
            if((osdCurLogDeletionTime - osdLastLogScanandDeleteTime) > scanandDeleteLogsTimeoutinDays) {
                osdLogger.log(Level.INFO, "Delete Invalid and missed out logs skipped as the process would be already finished");
            } else {
                scanandDeleteOSDeployerLogs(1);
                scanandDeleteOSDeployerLogs(2);
            }
            
            logFolderSize = FileUtils.sizeOfDirectory(fileOSDLogDirectory) - FileUtils.sizeOfDirectory(fileImgLogDirectory);
            if(logFolderSize < (osdLicesnseCount * logFolderSizePerResourceinMB) ) {
                osdLogger.log(Level.INFO, "Check size and delete OSDeployer Logs skipped. Log Folder size " + logFolderSize + " License count - " + osdLicesnseCount );
                return;
            }
            
            // Trim the log folder down to 75% of the allowed size
            Long bytestobeDeleted = logFolderSize - (osdLicesnseCount * logFolderSizePerResourceinMB * 75/100);
            // Example for the goal above: a 209,715,200-byte budget and 262,144,000 bytes in use
            // give a target of 157,286,400, so 104,857,600 bytes must go. Successful deployments
            // completed within the last success timeout are deleted first, oldest first.
            Long startTime = (osdCurLogDeletionTime - successLogDeleteionTimeoutinDays);
            Long endTime = osdCurLogDeletionTime;
            Long bytesDeleted = 0L;
            
            bytesDeleted = checkandDeleteDeploymentLogs(startTime, endTime, bytestobeDeleted, false);
            
            // Each later pass gets only the remaining goal; a pass that frees enough ends the
            // method.
            bytestobeDeleted -= bytesDeleted;
            if(bytestobeDeleted <= 0) return;
            // Failed images, then failed deployments, share the failure window that ends now.
            startTime = (osdCurLogDeletionTime - failureLogDeleteionTimeoutinDays);
            endTime = osdCurLogDeletionTime;
            bytesDeleted = checkandDeleteImagingLogs(startTime, endTime, bytestobeDeleted, true);
            
            bytestobeDeleted -= bytesDeleted;
            if(bytestobeDeleted <= 0) return;
            bytesDeleted = checkandDeleteDeploymentLogs(startTime, endTime, bytestobeDeleted, true);
            
            bytestobeDeleted -= bytesDeleted;
            if(bytestobeDeleted > 0) return;
            
        } catch(Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception in checkSizeandDeleteImagingLogs()", ex);
        }
    }

    /**
     * Appends a line to deletedImagingLogs.log (ID 1) or deletedDeploymentLogs.log (ID 2) in
     * logs/osDeployer; any other ID writes nothing. Each entry starts with a line separator, so
     * records land on separate lines and the file begins with an empty line.
     */
    public void addLogDeletionEntry(Integer osdScanLogID, Long osdProcessID, Long startTime, Long endTime, Long logFolderSize) {
        try {
            String deletedlogFilePath = OSDUtil.getInstance().getServerInstallationPath() + File.separator + "logs" + File.separator + "osDeployer";
            switch(osdScanLogID) {
                case 1:
                    deletedlogFilePath = deletedlogFilePath + File.separator +  "deletedImagingLogs" + ".log";
                    break;
                case 2:
                    deletedlogFilePath = deletedlogFilePath + File.separator +  "deletedDeploymentLogs" + ".log";
                    break;
                default:
                    osdLogger.log(Level.WARNING, "Skipped addLogDeletionEntry due to invalid scan Log ID: " + osdScanLogID);
                    return;
            }
            File logDeletionEntry = new File(deletedlogFilePath);
            if (!isFileAvailableEx(logDeletionEntry)) {
                logDeletionEntry.createNewFile();
            }
            String entryMsg;
            switch(osdScanLogID) {
                case 1:
                    entryMsg = System.lineSeparator() + LocalDateTime.now() + " [IMAGE_ID : " + osdProcessID + "] [startTime : " + startTime + "] [endTime : " + endTime + "] [size : " + logFolderSize + "]";
                    break;
                case 2:
                    entryMsg = System.lineSeparator() + LocalDateTime.now() + " [DEPLOYMENT_ID : " + osdProcessID + "] [startTime : " + startTime + "] [endTime : " + endTime + "] [size : " + logFolderSize + "]";
                    break;
                default:
                    osdLogger.log(Level.WARNING, "Skipped addLogDeletionEntry due to invalid scan Log ID: " + osdScanLogID);
                    return;
            }
            writeByteArrayToFile(entryMsg.getBytes("UTF-8"), logDeletionEntry);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in addLogDeletionEntry()", e);
        }
    }

    /**
     * Returns true only when the path is gone afterwards; an exception from the delete is logged
     * and gives false.
     */
    public boolean deleteDirectory(File file) {
        boolean isDirectoryDeleted = false;
        try {
            FileUtils.deleteDirectory(file);
            isDirectoryDeleted = !(isFileAvailableEx(file));
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in deleteDirectory()", e);
        }
        return isDirectoryDeleted;
    }

    /**
     * Turns the checked isFileAvailable into a plain boolean, reporting false when the check
     * throws.
     */
    public boolean isFileAvailableEx(File file) {
        boolean isfileExists = false;
        try {
            isfileExists = isFileAvailable(file);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in isFileExists()", e);
        }
        return isfileExists;
    }

    /**
     * Creates the parent folders and an empty file when the path does not exist, so a missing log
     * reads as empty content instead of failing. A null encoding makes commons-io use the platform
     * default charset. Errors are logged and rethrown.
     */
    public String getStringFromFileWritten(String logFilePath) throws  Exception {
        try {
            File logFile = new File(logFilePath);
            if (!logFile.exists()) {
                logFile.getParentFile().mkdirs();
                logFile.createNewFile();
            }
            String logString = FileUtils.readFileToString(new File(logFilePath), (String) null);
            return logString;
        }catch(Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in getStringFromFileWritten() : ", e);
            throw e;
        }
    }

    /**
     * Passes the string form of the queued payload to processLogData on the shared instance.
     * Because processLogData catches its own errors, only a failure here, such as a null payload,
     * reaches the rethrow.
     */
    public void processLogFileData( DCQueueData qData) throws Exception {
        try {
            getInstance().processLogData(qData.queueData.toString());
        } catch(Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in processLogFileData() : ", e);
            throw e;
        }
    }

    /**
     * Looks for imaging0.log, the file that writeLogDataToFile always writes to, so it reports
     * whether any imaging log was written for this image.
     */
    public boolean isImagingLogAvailable( Long imageID) throws  Exception {
        try {
            OSDUtil.getInstance().getServerInstallationPath();
            File imageLogFile = new File(OSDUtil.getInstance().getServerInstallationPath() + File.separator + "logs" + File.separator + "osDeployer" + File.separator + "imagingLogs" + File.separator + imageID + File.separator + "imaging" + 0 + ".log");
            return getInstance().isFileAvailable(imageLogFile);
        } catch(Exception e) {
            osdLogger.log(Level.WARNING, "Caught excecption in isImagingLogAvailable() : ", e);
            throw e;
        }
    }

    /**
     * Looks for deployment0.log, the file that task 5 logs always go to; post-deployment logs in
     * the subfolder are not considered.
     */
    public boolean isDeploymentLogAvailable( Long deploymentID) throws  Exception {
        try {
            File deploymentLogFile = new File(OSDUtil.getInstance().getServerInstallationPath() + File.separator + "logs" + File.separator + "osDeployer" + File.separator + "deploymentLogs" + File.separator + deploymentID + File.separator + "deployment" + 0 + ".log");
            return getInstance().isFileAvailable(deploymentLogFile);
        } catch(Exception e) {
            osdLogger.log(Level.WARNING, "Caught excecption in isDeploymentLogAvailable() : ", e);
            throw e;
        }
    }

    /**
     * Rethrows after logging; File.exists itself can throw only a SecurityException.
     */
    public boolean isFileAvailable(File file) throws  Exception {
        try {
            return  file.exists();
        } catch(Exception e) {
            osdLogger.log(Level.WARNING, "Caught excecption in isFileAvailable() : ", e);
            throw e;
        }
    }

    /**
     * The status gets an IMAGE_CREATION prefix and is followed by the remarks when they are not
     * empty. The {n} placeholders are filled from the array, and time is epoch milliseconds turned
     * into a Date.
     */
    public void logImageCreation(Long imageID, String imageName, String computerName, Long time, String status, String remarks) {
        status = "IMAGE_CREATION - " + status;
        if(remarks != null && !remarks.equals("")) {
            status = status + " | Remarks : " + remarks;
        }
        logOneLineLogger(osdImageCreationOneLineLogger, "ImageID : {0} | ImageName : {1} | ComputerName : {2} | Time : {3} | Status : {4}"
                , new Object[] {imageID, imageName, computerName, new Date(time), status});
    }

    /**
     * Same pattern as logImageCreation, with an IMAGE_DEPLOYMENT prefix and the MAC address in
     * place of the image name.
     */
    public void logImageDeployment(Long deploymentID, String macAddress, Long time, String status, String remarks) {
        status = "IMAGE_DEPLOYMENT - " + status;
        if(remarks != null && !remarks.equals("")) {
            status = status + " | Remarks : " + remarks;
        }
        logOneLineLogger(osdImageDeploymentOneLineLogger, "DeploymentID : {0} | MACAddress : {1} | Time : {2} | Status : {3}"
                , new Object[] {deploymentID, macAddress, new Date(time), status});
    }

    /**
     * Adds no prefix of its own; the wrappers below add COPY_AGENT, VALIDATE_AGENT, INSTALL_AGENT
     * or UNINSTALL_AGENT before calling it, so all agent steps share one logger and one format.
     */
    public void logAgentInstallation(Long osdResourceID, String computerName, String domainName, String userName, String doneBy, Long time, String status, String remarks) {
        if(remarks != null && !remarks.equals("")) {
            status = status + " | Remarks : " + remarks;
        }
        logOneLineLogger(osdAgentInstallationOneLineLogger, "OSDResourceID : {0} | ComputerName : {1} | DomainName : {2} | UserName : {3} | By : {4} | Time : {5} | Status : {6}"
                , new Object[] {osdResourceID, computerName, domainName, userName, doneBy, new Date(time), status});
    }

    public void logCopyAgent(Long osdResourceID, String computerName, String domainName, String userName, String doneBy, Long time, String status, String remarks) {
        status = "COPY_AGENT - " + status;
        logAgentInstallation(osdResourceID, computerName, domainName, userName, doneBy, time, status, remarks);
    }

    public void logValidateAgent(Long osdResourceID, String computerName, String domainName, String userName, String doneBy, Long time, String status, String remarks) {
        status = "VALIDATE_AGENT - " + status;
        logAgentInstallation(osdResourceID, computerName, domainName, userName, doneBy, time, status, remarks);
    }

    public void logInstallOrUninstallAgent(boolean installAgent, Long osdResourceID, String computerName, String domainName, String userName, String doneBy, Long time, String status, String remarks) {
        if(installAgent) {
            status = "INSTALL_AGENT - " + status;
        } else {
            status = "UNINSTALL_AGENT - " + status;
        }
        logAgentInstallation(osdResourceID, computerName, domainName, userName, doneBy, time, status, remarks);
    }

    /**
     * The placeholders are substituted only when the logger's formatter formats the record, after
     * the INFO level check passes.
     */
    public void logOneLineLogger(Logger oneLineLogger, String logMessage, Object[] logArguments) {
        oneLineLogger.log(Level.INFO, logMessage, logArguments);
    }
}
