package com.me.osd.server.util;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.license.OSDLicenseUtil;

import java.io.File;
import java.security.SecureRandom;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDDeploymentUtil {

    private Logger osdLogger = Logger.getLogger("OSDLogger");

    public boolean spaceEnoughForTaskTargetSet(Long nonSavedTaskId, Long macAddressId) throws Exception {
        try {
            int requestedOSType = OSDTaskProcessUtil.getInstance().getOSTypeForTask(nonSavedTaskId);
            /*Check given mac address is already in the deployed list or not.*/
            DataObject deployedMacAddress = OSDUtil.getInstance().checkMACAddressDeployed(macAddressId);
            if (deployedMacAddress.isEmpty()) {
                if (!spaceEnoughForTaskTargetSet(nonSavedTaskId, requestedOSType)) {
                    return false;
                }
            } else {
                int existingOSType = Integer.parseInt(deployedMacAddress.getFirstValue("DeployedMACAddresses", "MACHINE_TYPE").toString());
                if (existingOSType != requestedOSType) {
                    if (!spaceEnoughForTaskTargetSet(nonSavedTaskId, requestedOSType)) {
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in initial spaceEnoughForTaskTargetSet() : ", e);
            return false;
        }
        return true;
    }

    public boolean spaceEnoughForTaskTargetSet(Long nonSavedTaskId, int requestedOSType) throws Exception {
        try {
            int machineDeploymentLeft = OSDLicenseUtil.getInstance().getMachineDeploymentLeft(requestedOSType);
            int newTakTargetCount = this.getNewTargetsAddedCount(nonSavedTaskId);
            if (machineDeploymentLeft == -1 || machineDeploymentLeft > newTakTargetCount) {
                return true;
            }
            return false;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in spaceEnoughForTaskTargetSet() : ", e);
            return false;
        }
    }

    public void addOrUpdateOSDCurrentDeploymentTargets(Row deploymentRow) throws Exception {
        try {

            DataObject taskDO = OSDUtil.getInstance().getPersistence().constructDataObject();

            Long deploymentID = Long.parseLong(deploymentRow.get("DEPLOYMENT_ID").toString());
            int statusId = Integer.parseInt(deploymentRow.get("DEPLOYMENT_STATUS").toString());
            Long macAddressId = Long.parseLong(deploymentRow.get("MAC_ADDRESS_ID").toString());

            switch (statusId) {

                case -3:
                case -2:
                case 0:
                case 1:
                case 5:
                case 7:
                case 15:
                case 17:
                    Criteria deleteTargetFromLiveDeployment = new Criteria(Column.getColumn("OSDCurrentDeploymentTargets", "DEPLOYMENT_ID"), deploymentID, 0);
                    deleteTargetFromLiveDeployment = deleteTargetFromLiveDeployment.and(Column.getColumn("OSDCurrentDeploymentTargets", "MAC_ADDRESS_ID"), macAddressId, 0);
                    OSDUtil.getInstance().getPersistence().delete(deleteTargetFromLiveDeployment);
                    break;

                case 2:
                case 14:
                case 16:
                    if (!OSDTaskProcessUtil.getInstance().isTargetDeploymentConflicted(macAddressId)) {
                        Row newTargetRow = new Row("OSDCurrentDeploymentTargets");
                        newTargetRow.set("DEPLOYMENT_ID", deploymentID);
                        newTargetRow.set("MAC_ADDRESS_ID", macAddressId);
                        newTargetRow.set("LAST_RESPONSE_TIME", System.currentTimeMillis());
                        taskDO.addRow(newTargetRow);
                        OSDUtil.getInstance().getPersistence().add(taskDO);
                    } else {
                        //Target already tracked: refresh its last response time
                        taskDO = OSDUtil.getInstance().getPersistence().get("OSDCurrentDeploymentTargets", new Criteria(Column.getColumn("OSDCurrentDeploymentTargets", "MAC_ADDRESS_ID"), macAddressId, 0));
                        Row existingRow = taskDO.getFirstRow("OSDCurrentDeploymentTargets");
                        existingRow.set("LAST_RESPONSE_TIME", System.currentTimeMillis());
                        taskDO.updateRow(existingRow);
                        OSDUtil.getInstance().getPersistence().update(taskDO);
                    }
                    break;
                default:
                    break;
            }
            //Checking License removal
            OSDLicenseUtil.getInstance().checkLicenseRemoval(statusId, macAddressId);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getRemarksForErrorCode : ", e);
            throw e;
        }
    }

    public Long getImageIDForTemplateID(Long templateID) throws Exception {
        try {
            DataObject templateDO = OSDUtil.getInstance().getPersistence().get("DeploymentTemplate", new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), templateID, 0));
            return Long.valueOf(templateDO.getFirstValue("DeploymentTemplate", "IMAGE_ID").toString());
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getImageIDForTemplateID : ", e);
            throw e;
        }
    }

    public Long getClientIDForDeploymentID(Long deploymentID) throws Exception {
        try {
            Long clientID = -1L;
            Criteria deploymentCriteria = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentID, 0);
            DataObject deploymentDO = OSDUtil.getInstance().getPersistence().get("DeploymentDetails", deploymentCriteria);
            if (!deploymentDO.isEmpty()) {
                clientID = (Long) deploymentDO.getFirstValue("DeploymentDetails", "TIMESTAMP");
            }
            return clientID;
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception in getClientIDForDeploymentID : ", e);
            throw e;
        }
    }

    public Long[] getImageOffsetDetailsForTemplate(Long templateID, Long imageID) throws Exception {
        try {
            DataObject imageOffsetDO = OSDUtil.getInstance().getPersistence().get("ImageOffsetDetails", new Criteria(Column.getColumn("ImageOffsetDetails", "IMAGE_ID"), imageID, 0));
            ArrayList<Long> offsetArray = new ArrayList<Long>();

            //Adding Image Header offset details
            Row headerOffsetRow = imageOffsetDO.getRow("ImageOffsetDetails", new Criteria(Column.getColumn("ImageOffsetDetails", "PARTITION_ID"), -1, 0));
            offsetArray.add(Long.parseLong(headerOffsetRow.get("START_OFFSET").toString()));
            offsetArray.add(Long.parseLong(headerOffsetRow.get("END_OFFSET").toString()));

            //Adding Rest of the Partition Offsets
            Iterator<Row> partitionRows = OSDUtil.getInstance().getPersistence().get("DeploymentPartitions", new Criteria(Column.getColumn("DeploymentPartitions", "TEMPLATE_ID"), templateID, 0)).getRows("DeploymentPartitions");
            while (partitionRows.hasNext()) {
                Row partitionRow = partitionRows.next();
                Row partitionOffsetRow = imageOffsetDO.getRow("ImageOffsetDetails", new Criteria(Column.getColumn("ImageOffsetDetails", "PARTITION_ID"), partitionRow.get("PARTITION_ID"), 0));
                if (partitionOffsetRow != null) {
                    offsetArray.add(Long.parseLong(partitionOffsetRow.get("START_OFFSET").toString()));
                    offsetArray.add(Long.parseLong(partitionOffsetRow.get("END_OFFSET").toString()));
                }
            }
            return offsetArray.toArray(new Long[offsetArray.size()]);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getImageOffsetDetailsForTemplate : ", e);
            throw e;
        }
    }

    public ArrayList<String> getIPAddressesForAutoFilling(Long deploymentTaskID) throws Exception {
        try {
            ArrayList<String> ipAddresses = new ArrayList<String>();
            DataObject deploymentComputersDO = getDeploymentComputerDetails(deploymentTaskID);
            if (deploymentComputersDO.isEmpty() != true) {
                Iterator<Row> deploymentComputers = deploymentComputersDO.getRows("MACAddressToIPAddress");
                while (deploymentComputers.hasNext()) {
                    ipAddresses.add(deploymentComputers.next().get("IP_ADDRESS").toString());
                }
            }
            return ipAddresses;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getIPAddressesForAutoFilling : ", e);
            throw e;
        }
    }

    public DataObject getDeploymentComputerDetails(Long deploymentTaskID) throws Exception {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("OSDTaskTargetMachines"));
            query.addJoin(new Join("OSDTaskTargetMachines", "DeployedMACAddresses",
                    new String[]{"MAC_ADDRESS_ID"}, new String[]{"MAC_ADDRESS_ID"}, 2));
            query.addJoin(new Join("DeployedMACAddresses", "MACAddressToIPAddress",
                    new String[]{"MAC_ADDRESS_ID"}, new String[]{"MAC_ADDRESS_ID"}, 2));
            Criteria deploymentIDCriteria = new Criteria(Column.getColumn("OSDTaskTargetMachines", "DEPLOYMENT_TASK_ID"), deploymentTaskID, 0);

            query.setCriteria(deploymentIDCriteria); 
            query.addSelectColumn(new Column(null, "*")); 

            DataObject targetDetails =OSDUtil.getInstance().getPersistence().get(query);
            return targetDetails;
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception in getDeploymentComputerDetails : ", e);
            throw e;
        }
    }

    public List<Long> getCurrentDeploymentIDs() throws Exception {
        List<Long> deploymentIds = new ArrayList<Long>();
        try {
            DataObject osdDeploymentDO = OSDUtil.getInstance().getPersistence().get("OSDCurrentDeploymentTargets", (Criteria) null);

            if (!osdDeploymentDO.isEmpty()) {
                Iterator<Row> iterator = osdDeploymentDO.getRows("OSDCurrentDeploymentTargets");
                while (iterator.hasNext()) {
                    deploymentIds.add(Long.parseLong(iterator.next().get("DEPLOYMENT_ID").toString()));
                }
            }
            return deploymentIds;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in fetching the deployment ids : ", e);
            throw e;
        }
    }

    public void terminateNonResponsiveDeployments() throws Exception {
        try {
            terminateNonResponsiveTargets(getCurrentDeploymentIDs());
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in terminateNonResponsiveDeployments() ", e);
        }
    }

    public void terminateNonResponsiveTargets(List<Long> deploymentIds) throws Exception {
        try {
            Long minimumNonResponsiveTime = System.currentTimeMillis() - OSDConstants.TIME_OUT_NON_RESPONSIVE_TARGETS;
            Long slowResponsiveTime = System.currentTimeMillis() - OSDConstants.TIME_OUT_SLOW_RESPONSIVE_TARGETS;

            Criteria osdCurrentDeployment = new Criteria(Column.getColumn("OSDCurrentDeploymentTargets", "DEPLOYMENT_ID"), deploymentIds.toArray(), 8);
            Criteria waitTimeCriteria = new Criteria(Column.getColumn("OSDCurrentDeploymentTargets", "LAST_RESPONSE_TIME"), minimumNonResponsiveTime, 7);

            waitTimeCriteria = waitTimeCriteria.or(Column.getColumn("OSDCurrentDeploymentTargets", "LAST_RESPONSE_TIME"), slowResponsiveTime, 7);
            osdCurrentDeployment = osdCurrentDeployment.and(waitTimeCriteria);

            DataObject nonResponsiveTargetDO = OSDUtil.getInstance().getPersistence().get("OSDCurrentDeploymentTargets", osdCurrentDeployment);
            if (!nonResponsiveTargetDO.isEmpty()) {
                Iterator<Row> rowIterator = nonResponsiveTargetDO.getRows("OSDCurrentDeploymentTargets");
                while (rowIterator.hasNext()) {
                    Row row = rowIterator.next();
                    Long deploymentID = Long.parseLong(row.get("DEPLOYMENT_ID").toString());

                    //Updating the status of the deployment
                    Long lastResponseTime = Long.parseLong(row.get("LAST_RESPONSE_TIME").toString());
                    if (lastResponseTime < minimumNonResponsiveTime) {
                        //eliminating the entry
                        OSDTaskProcessUtil.getInstance().updateDeploymentStatus(deploymentID, 0);
                        Criteria nonResponsiveTarget = new Criteria(Column.getColumn("OSDCurrentDeploymentTargets", "DEPLOYMENT_ID"), deploymentID, 0);
                        nonResponsiveTarget = nonResponsiveTarget.and(Column.getColumn("OSDCurrentDeploymentTargets", "MAC_ADDRESS_ID"), row.get("MAC_ADDRESS_ID"), 0);
                        OSDUtil.getInstance().getPersistence().delete(nonResponsiveTarget);
                    } else {
                        //Checking the slow responses
                        OSDTaskProcessUtil.getInstance().updateDeploymentStatus(deploymentID, 18);
                    }

                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in removing non responsive targets", e);
        }
    }

    public String generateRandomCode(int codeLength) {
        String allowedCharacters = "1234567890";
        //Initialize a StringBuilder to store the generated code
        StringBuilder codeBuilder = new StringBuilder();
        //We want to generate a code of the specified length
        //We need to choose randomly from the set of allowed characters
        SecureRandom randomGenerator = new SecureRandom();
        while (codeBuilder.length() < codeLength) {
            int index = (int) (randomGenerator.nextFloat() * allowedCharacters.length());
            codeBuilder.append(allowedCharacters.charAt(index));
        }
        return codeBuilder.toString();
    }

    public void updateTemplateStatus(int templateStatus, Criteria deploymentTemplateCriteria) throws Exception {
        try {
            DataObject deploymentTemplateDO = OSDUtil.getInstance().getPersistence().get("DeploymentTemplate", deploymentTemplateCriteria);
            if (!deploymentTemplateDO.isEmpty()) {
                Iterator<Row> deploymentTemplateRows = deploymentTemplateDO.getRows("DeploymentTemplate");
                while (deploymentTemplateRows.hasNext()) {
                    Row deploymentTemplateRow = deploymentTemplateRows.next();
                    deploymentTemplateRow.set("STATUS", templateStatus);
                    deploymentTemplateRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());

                    deploymentTemplateDO.updateRow(deploymentTemplateRow);
                }
                OSDUtil.getInstance().getPersistence().update(deploymentTemplateDO);
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception updateTemplateStatus() : " + ex);
            throw ex;
        }
    }

    public int getTemplateConfiguredStatus(Long templateID, List<Long> previousVersions) throws Exception {
        try {
            Criteria taskCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "TEMPLATE_ID"), templateID, 0);
            DataObject deploymentTaskDO = OSDUtil.getInstance().getPersistence().get("OSDDeploymentTaskInfo", taskCriteria);
            if (deploymentTaskDO.getRows("OSDDeploymentTaskInfo", new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), Integer.valueOf(0), 0)).hasNext()) {
                return 500;
            }

            if (deploymentTaskDO.getRows("OSDDeploymentTaskInfo", new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), Integer.valueOf(-2), 0)).hasNext()) {
                return 501;
            }

            //Getting all deployments made with any of the given template versions
            Criteria deploymentCriteria = new Criteria(Column.getColumn("DeploymentDetails", "TEMPLATE_ID"), previousVersions.toArray(), 8);
            if (!getDeploymentDetailsDO(deploymentCriteria).isEmpty()) {
                return 501;
            }

        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception getTemplateConfiguredStatus() " + ex);
            throw ex;
        }
        return 1;
    }

    public Long getTemplateCreatedCount(Long messageViewTiming, Long loginId) throws Exception {
        Connection connection = null;
        DataSet dataSet = null;

        try {
            RelationalAPI relationApi = RelationalAPI.getInstance();
            connection = relationApi.getConnection();

            SelectQuery templateSelectQuery = new SelectQueryImpl(Table.getTable("DeploymentTemplate"));
            templateSelectQuery.addSelectColumn(Column.getColumn("DeploymentTemplate", "TEMPLATE_NAME").count());
            templateSelectQuery.setCriteria(new Criteria(Column.getColumn("DeploymentTemplate", "CREATED_TIME"), messageViewTiming, 4)
                    .and(new Criteria(Column.getColumn("DeploymentTemplate", "CREATED_TIME"), Long.valueOf(System.currentTimeMillis()), 6))
                    .and(new Criteria(Column.getColumn("DeploymentTemplate", "CREATED_BY"), loginId, 0)));

            dataSet = relationApi.executeQuery(templateSelectQuery, connection);

            if (dataSet.next()) {
                return dataSet.getAsLong(1);
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception getTemplateCreatedCount() : " + ex);
        } finally {
            if (connection != null) {
                connection.close();
                if (dataSet != null) {
                    dataSet.close();
                }
            }
        }
        return 0L;
    }

    public boolean isDeploymentInProgress() {
        try {
            Criteria deploymentCriteria = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), new int[]{-2, 2, 8, 9, 10, 11, 12}, 8);
            return !getDeploymentDetailsDO(deploymentCriteria).isEmpty();
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in isImageCreationInProgress : ", ex);
        }
        return false;
    }

    public boolean isDeploymentInProgressForTemplate(Long templateID) {
        try {
            Criteria deploymentCriteria = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), new int[]{-2, 2, 8, 9, 10, 11, 12}, 8);
            deploymentCriteria = deploymentCriteria.and(new Criteria(Column.getColumn("DeploymentDetails", "TEMPLATE_ID"), templateID, 0));
            return !getDeploymentDetailsDO(deploymentCriteria).isEmpty();
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in isImageCreationInProgress : ", ex);
        }
        return false;
    }

    public void deleteDeploymentLogs(long macAddressID) throws Exception {
        Iterator<Long> deploymentIDIterator = OSDUtil.getInstance().getPersistence().get("DeploymentDetails", new Criteria(Column.getColumn("DeploymentDetails", "MAC_ADDRESS_ID"), Long.valueOf(macAddressID), 0)).get("DeploymentDetails", "DEPLOYMENT_ID");
        ArrayList<Long> deploymentIDList = new ArrayList<Long>();
        while (deploymentIDIterator.hasNext()) {
            deploymentIDList.add(deploymentIDIterator.next());
        }
        for (Long deploymentID : deploymentIDList) {
            File deploymentLogsFolder = new File(OSDUtil.getInstance().getServerInstallationPath() + File.separator + "logs" + File.separator + "osDeployer" + File.separator + "deploymentLogs" + File.separator + deploymentID);
            if (deploymentLogsFolder.exists()) {
                deploymentLogsFolder.delete();
            }
        }
    }

    /*Checks if the MAC address provided is marked as retired among the deployed MAC addresses*/
    public boolean isMACAddressesRetired(String macAddress) {
        try {
            Criteria retireCriteria = new Criteria(Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS"), macAddress, 0, false);
            retireCriteria = retireCriteria.and(Column.getColumn("DeployedMACAddresses", "LIVE_STATUS"), OSDConstants.TARGET_RETIRED_STATUS, 0);
            DataObject retiredTargetDO = OSDUtil.getInstance().getPersistence().get("DeployedMACAddresses", retireCriteria);
            if (retiredTargetDO.isEmpty()) {
                return false;
            }
            return true;
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Exception in checking if MAC address is retired or not", e);
        }
        return false;
    }

}
