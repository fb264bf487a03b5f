package com.me.osd.server.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class OSDDeploymentUtil {
    private Logger osdLogger = Logger.getLogger("OSDLogger");

    public DataObject getCompleteDeploymentTemplateDO(Long templateID) throws Exception {
        try {
            SelectQuery templateQuery = new SelectQueryImpl(Table.getTable("DeploymentTemplate"));
            templateQuery.addJoin(new Join("DeploymentTemplate", "PostDeploymentActions", new String[] { "TEMPLATE_ID" }, new String[] { "TEMPLATE_ID" }, Join.INNER_JOIN));
            templateQuery.addJoin(new Join("PostDeploymentActions", "TargetComputerDetails", new String[] { "ACTIONS_ID" }, new String[] { "ACTIONS_ID" }, Join.LEFT_JOIN));
            templateQuery.addJoin(new Join("PostDeploymentActions", "UsersToTemplateMapping", new String[] { "ACTIONS_ID" }, new String[] { "ACTIONS_ID" }, Join.LEFT_JOIN));
            templateQuery.addJoin(new Join("UsersToTemplateMapping", "DeploymentUsers", new String[] { "DEPLOYMENT_USER_ID" }, new String[] { "DEPLOYMENT_USER_ID" }, Join.LEFT_JOIN));
            templateQuery.addJoin(new Join("PostDeploymentActions", "DomainUsersToTemplateMapping", new String[] { "ACTIONS_ID" }, new String[] { "ACTIONS_ID" }, Join.LEFT_JOIN));
            templateQuery.addJoin(new Join("DomainUsersToTemplateMapping", "DomainUserAccounts", new String[] { "DOMAIN_USER_ACCOUNT_ID" }, new String[] { "DOMAIN_USER_ACCOUNT_ID" }, Join.LEFT_JOIN));
            templateQuery.addJoin(new Join("PostDeploymentActions", "DomainOUToTemplateMapping", new String[] { "ACTIONS_ID" }, new String[] { "ACTIONS_ID" }, Join.LEFT_JOIN));
            templateQuery.addJoin(new Join("DomainOUToTemplateMapping", "DomainOU", new String[] { "DOMAIN_OU_ID" }, new String[] { "DOMAIN_OU_ID" }, Join.LEFT_JOIN));
            templateQuery.addJoin(new Join("PostDeploymentActions", "DeploymentDrivers", new String[] { "ACTIONS_ID" }, new String[] { "ACTIONS_ID" }, Join.LEFT_JOIN));
            templateQuery.addJoin(new Join("DeploymentDrivers", "DriverRepository", new String[] { "DRIVER_REPOSITORY_ID" }, new String[] { "DRIVER_REPOSITORY_ID" }, Join.LEFT_JOIN));
            templateQuery.addJoin(new Join("PostDeploymentActions", "PackageToTemplateMapping", new String[] { "ACTIONS_ID" }, new String[] { "ACTIONS_ID" }, Join.LEFT_JOIN));
            templateQuery.addJoin(new Join("PackageToTemplateMapping", "OSDPackage", new String[] { "PACKAGE_ID" }, new String[] { "PACKAGE_ID" }, Join.LEFT_JOIN));
            templateQuery.addSelectColumn(new Column(null, "*"));
            if (templateID != null) {
                templateQuery.setCriteria(new Criteria(Column.getColumn("PostDeploymentActions", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL));
            }
            return OSDUtil.getInstance().getPersistence().get(templateQuery);
        } catch (final DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting Complete DeploymentTemplate DO : ", e);
            throw e;
        }
    }

    public DataObject getDeploymentPartitionsDO(Long templateID) throws Exception {
        try {
            SelectQuery templateQuery = new SelectQueryImpl(Table.getTable("DeploymentPartitions"));
            templateQuery.addJoin(new Join("DeploymentPartitions", "ImagePartitions", new String[] { "PARTITION_ID" }, new String[] { "PARTITION_ID" }, Join.INNER_JOIN));
            templateQuery.addJoin(new Join("DeploymentPartitions", "PartitionSettings", new String[] { "DEPLOYMENT_PARTITION_ID" }, new String[] { "DEPLOYMENT_PARTITION_ID" }, Join.LEFT_JOIN));
            templateQuery.addSelectColumn(new Column(null, "*"));
            if (templateID != null) {
                templateQuery.setCriteria(new Criteria(Column.getColumn("DeploymentPartitions", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL));
            }
            return OSDUtil.getInstance().getPersistence().get(templateQuery);
        } catch (final DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting Complete getDeploymentPartitionsDO : ", e);
            throw e;
        }
    }

    public String getTemplatesJSON(Criteria templateCriteria, Hashtable templateTaskHash, Long roID) throws Exception {
        try {
            SortColumn sortCol = new SortColumn("DeploymentTemplate", "LAST_UPDATED_TIME", false);
            DataObject templateDO = getDeploymentTemplateDO(templateCriteria);
            Criteria roCriteria = null;
            if (roID != 1L) {
                SelectQuery query = new SelectQueryImpl(Table.getTable("DeploymentTemplate"));
                query.addJoin(new Join("DeploymentTemplate", "ImageReplicationDetails", new String[] { "IMAGE_ID" }, new String[] { "IMAGE_ID" }, Join.INNER_JOIN));
                query.addJoin(new Join("ImageReplicationDetails", "ShareRepoToBranchOfficeRel", new String[] { "SHARE_REPOSITORY_ID" }, new String[] { "SHARE_REPOSITORY_ID" }, Join.INNER_JOIN));
                roCriteria = new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), roID, QueryConstants.EQUAL);
                roCriteria = roCriteria.and((new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), 1, QueryConstants.EQUAL)));
                query.setCriteria(roCriteria.and(templateCriteria));
                query.addSelectColumn(Column.getColumn("DeploymentTemplate", "*"));
                templateDO = OSDUtil.getInstance().getPersistence().get(query);
            }
            templateDO.sortRows("DeploymentTemplate", new SortColumn[] { sortCol });
            Row templateRow = null;
            JSONObject deploymentObj = null;
            JSONObject templatesObj = new JSONObject();
            JSONArray deploymentArray = new JSONArray();
            if (!templateDO.isEmpty()) {
                Iterator<Row> templateRows = templateDO.getRows("DeploymentTemplate");
                while (templateRows.hasNext()) {
                    templateRow = templateRows.next();
                    deploymentObj = new JSONObject();
                    Row shareRepoRow = null;
                    if (roID != 1) {
                        Criteria roShareCriteria = roCriteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_ID"), templateRow.get("IMAGE_ID"), QueryConstants.EQUAL));
                        shareRepoRow = OSDRemoteOfficeUtil.getInstance().getImageReplicationStorageDO(roShareCriteria).getFirstRow("ShareRepository");
                    }
                    deploymentObj.put("Deployment", getTemplateJSON(templateRow, templateTaskHash, shareRepoRow));
                    deploymentArray.put(deploymentObj);
                }
            }
            templatesObj.put("DeploymentTemplates", deploymentArray);
            return templatesObj.toString();
        } catch (final Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in getTemplatesJSON", e);
            throw e;
        }
    }

    public JSONObject getTemplateJSON(Row templateRow, Hashtable<Long, Long> templateTaskHash, Row shareRepoRow) throws Exception {
        try {
            Long templateID = (Long) templateRow.get("TEMPLATE_ID");
            String templateName = templateRow.get("TEMPLATE_NAME").toString();
            Long imageID = (Long) templateRow.get("IMAGE_ID");
            int targetDisk = (int) templateRow.get("TARGET_DISK");
            JSONObject templateJSONObj = new JSONObject();
            templateJSONObj.put("TEMPLATE_ID", templateID);
            templateJSONObj.put("TEMPLATE_NAME", templateName);
            templateJSONObj.put("IMAGE_ID", imageID);
            Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, QueryConstants.EQUAL);
            DataObject imageDO = OSDImagingUtil.getInstance().getCompleteImageDO(imageCriteria);
            templateJSONObj.put("OS_NAME", imageDO.getFirstValue("ImageDetails", "CAPTURED_OS"));
            templateJSONObj.put("DISK_INFO", getDiskInfoForImage(imageDO, targetDisk, templateID));
            templateJSONObj.put("STORAGE_DETAILS", getStorageDetailsForImage(imageDO, shareRepoRow));
            templateJSONObj.put("ImagedComputerDetails", getImagedComputerDetailsForImage(imageDO));
            Long osdTaskId = 0L;
            if (!templateTaskHash.isEmpty()) {
                templateJSONObj.put("DEPLOYMENT_ID", templateTaskHash.get("DEPLOYMENT_ID"));
                osdTaskId = Long.parseLong(templateTaskHash.get("DEPLOYMENT_TASK_ID").toString());
            }
            templateJSONObj.put("DeploymentSettings", getDeploymentSettingsForTemplate(templateID, templateRow, imageDO, osdTaskId));
            return templateJSONObj;
        } catch (final Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in getTemplateJSON", e);
            throw e;
        }
    }

    public JSONArray getDiskInfoForImage(DataObject imageDO, int targetDisk, Long templateID) throws Exception {
        try {
            DataObject deployTemplatePartitionsDO=OSDUtil.getInstance().getPersistence().get("DeploymentPartitions",new Criteria(Column.getColumn("DeploymentPartitions", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL));
            Iterator partitionsIterator = deployTemplatePartitionsDO.getRows("DeploymentPartitions");
            Row deploymentPartitionRow, partitionRow, partitionSettingsRow;
            JSONObject partitionObj, physicalDiskObj;
            JSONArray partitionsArray = new JSONArray();
            while (partitionsIterator.hasNext()) {
                deploymentPartitionRow = (Row) partitionsIterator.next();
                Long partitionID = (Long) deploymentPartitionRow.get("PARTITION_ID");
                partitionRow = imageDO.getRow("ImagePartitions", new Criteria(Column.getColumn("ImagePartitions", "PARTITION_ID"), partitionID, QueryConstants.EQUAL));
                partitionObj = new JSONObject();
                partitionObj.put("PARTITION_ID", partitionRow.get("PARTITION_ID"));
                partitionObj.put("DRIVE_NAME", partitionRow.get("PARTITION_NAME"));
                partitionObj.put("DRIVE_LETTER", partitionRow.get("PARTITION_LETTER"));
                partitionObj.put("FILE_SYSTEM", partitionRow.get("PARTITION_FILE_TYPE"));
                partitionObj.put("TOTAL_SIZE", partitionRow.get("PARTITION_CAPACITY"));
                partitionObj.put("USED_SPACE", partitionRow.get("PARTITION_USED_SPACE"));
                partitionObj.put("FREE_SPACE", (Long) partitionRow.get("PARTITION_CAPACITY") - (Long) partitionRow.get("PARTITION_USED_SPACE"));
                partitionObj.put("PARTITION_TYPE", partitionRow.get("PARTITION_TYPE"));
                partitionObj.put("IMAGE_PART_START_OFFSET", partitionRow.get("PARTITION_START_OFFSET"));
                partitionObj.put("IMAGE_PART_END_OFFSET", partitionRow.get("PARTITION_END_OFFSET"));
                partitionObj.put("IS_ENCRYPTED", partitionRow.get("IS_ENCRYPTED"));
                partitionRow = imageDO.getRow("ShrinkPartitionDetails", new Criteria(Column.getColumn("ShrinkPartitionDetails", "PARTITION_ID"), partitionID, QueryConstants.EQUAL));
                int isShrinkedPartition = -1;
                long sizeAfterShrink = 0;
                if (partitionRow != null) {
                    isShrinkedPartition = (int) partitionRow.get("SHRINK_STATUS");
                    sizeAfterShrink = (Long) partitionRow.get("SIZE_AFTER_SHRINK");
                }
                partitionObj.put("SHRINK_STATUS", isShrinkedPartition);
                partitionObj.put("SIZE_AFTER_SHRINK", sizeAfterShrink);

                DataObject partitionSettingDo = getPartitionSettingsBuPartitionId((Long) deploymentPartitionRow.get("DEPLOYMENT_PARTITION_ID"));
                if (partitionSettingDo.containsTable("PartitionSettings")) {
                    partitionSettingsRow = partitionSettingDo.getFirstRow("PartitionSettings");
                    partitionObj.put("PARTITION_DEPLOY_METHOD", partitionSettingsRow.get("PARTITION_TYPE"));
                    partitionObj.put("PARTITION_REPLACE_NUMBER", partitionSettingsRow.get("TARGET_PARTITION_NUMBER"));
                }

                partitionsArray.put(partitionObj);
            }
            physicalDiskObj = new JSONObject();
            physicalDiskObj.put(String.valueOf(targetDisk), partitionsArray);
            return (new JSONArray()).put(physicalDiskObj);
        } catch (final Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in getDiskInfoForImage", e);
            throw e;
        }
    }

    private DataObject getPartitionSettingsBuPartitionId(Long partitionId) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PartitionSettings"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("PartitionSettings", "DEPLOYMENT_PARTITION_ID"), partitionId, QueryConstants.EQUAL));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        return OSDUtil.getInstance().getPersistence().get(selectQuery);
    }

    public JSONObject getStorageDetailsForImage(DataObject imageDO, Row shareRepoRow) throws Exception {
        try {
            String imageName = imageDO.getFirstValue("ImageDetails", "IMAGE_NAME").toString();
            if (shareRepoRow == null) {
                shareRepoRow = imageDO.getFirstRow("ShareRepository");
            }
            String saveLocation = shareRepoRow.get("STORAGE_LOCATION").toString();
            Long shareRepoID = (Long) shareRepoRow.get("SHARE_REPOSITORY_ID");
            Long credentialID = (Long) shareRepoRow.get("SHARE_CREDENTIAL_ID");
            JSONObject storageDetailsObj = new JSONObject();
            storageDetailsObj.put("SHARE_REPOSITORY_ID", shareRepoID);
            storageDetailsObj.put("STORAGE_TYPE", 1);
            storageDetailsObj.put("SAVE_LOCATION", saveLocation);
            storageDetailsObj.put("FILE_NAME", imageName + ".osdi");
            String[] credentialDetails = OSDUtil.getInstance().getCredentialDetails(credentialID);
            Criteria credentialCri = new Criteria(Column.getColumn("ManagedDomainCredentialRel", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL);
            DataObject domainDO = SoMADUtil.getInstance().getManagedDomainsDO(credentialCri);
            // Host name part of the UNC save location
            String computerName = "";
            if (saveLocation.indexOf("\\", 2) == -1) {
                computerName = saveLocation.substring(saveLocation.indexOf("\\\\") + 2);
            } else {
                computerName = saveLocation.substring(saveLocation.indexOf("\\\\") + 2, saveLocation.indexOf("\\", 2));
            }
            storageDetailsObj.put("ID", credentialID);
            storageDetailsObj.put("DOMAIN_NAME", domainDO.getFirstValue("Resource", "DOMAIN_NETBIOS_NAME").toString());
            storageDetailsObj.put("COMPUTER_NAME", computerName);
            storageDetailsObj.put("NAME", credentialDetails[0]);
            storageDetailsObj.put("DESCRIPTION", credentialDetails[1]);
            storageDetailsObj.put("ENC_TYPE", Integer.parseInt(credentialDetails[2]));
            return storageDetailsObj;
        } catch (final Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in getStorageDetailsForImage", e);
            throw e;
        }
    }

    public JSONObject getImagedComputerDetailsForImage(DataObject imageDO) throws Exception {
        try {
            JSONObject imagedComputerDetails = new JSONObject();
            imagedComputerDetails.put("PROCESSOR_ARCHITECTURE", imageDO.getFirstValue("OSDResource", "PROCESSOR_ARCHITECTURE"));
            imagedComputerDetails.put("OS_ARCHITECTURE", imageDO.getFirstValue("OSDResource", "OS_ARCHITECTURE"));
            imagedComputerDetails.put("MAJOR_VERSION", imageDO.getFirstValue("OSDResource", "MAJOR_VERSION"));
            imagedComputerDetails.put("MINOR_VERSION", imageDO.getFirstValue("OSDResource", "MINOR_VERSION"));
            imagedComputerDetails.put("PRODUCT_TYPE", imageDO.getFirstValue("OSDResource", "PRODUCT_TYPE"));
            imagedComputerDetails.put("SUITE_MASK", imageDO.getFirstValue("OSDResource", "SUITE_MASK"));
            imagedComputerDetails.put("BUILD_NUMBER", imageDO.getFirstValue("OSDResource", "BUILD_NUMBER"));
            return imagedComputerDetails;
        } catch (final Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in getImagedComputerDetailsForImage", e);
            throw e;
        }
    }

    public JSONObject getDeploymentSettingsForTemplate(Long templateID, Row templateRow, DataObject imageDO, Long osdTaskId) throws Exception {
        try {
            JSONObject deploymentSettingsObj = new JSONObject();
            deploymentSettingsObj.put("TargetDiskSettings", getTargetSettingsForTemplate(templateRow));
            if (osdTaskId > 0) {
                deploymentSettingsObj.put("NetworkPreference", getNetworkPreferenceForTaskTemplate(osdTaskId));
            } else {
                deploymentSettingsObj.put("NetworkPreference", getNetworkPreferenceForTemplate());
            }
            deploymentSettingsObj.put("ImageSettings", getImageSettingsForImage(imageDO));
            deploymentSettingsObj.put("PostDeploymentSettings", getPostDeploymentSettingsForTemplate(templateID, imageDO));
            return deploymentSettingsObj;
        } catch (final Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in getDeploymentSettingsForTemplate", e);
            throw e;
        }
    }

    public JSONObject getTargetSettingsForTemplate(Row templateRow) throws Exception {
        try {
            int targetDisk = (int) templateRow.get("TARGET_DISK");
            boolean targetDiskAdjustment = (boolean) templateRow.get("TARGET_DISK_ADJUSTMENT");
            String doDiskAdjustment = targetDiskAdjustment ? "yes" : "no";
            JSONObject targetSettingsObj = new JSONObject();
            targetSettingsObj.put("DISK_NUMBER", targetDisk);
            targetSettingsObj.put("DISK_ADJUSTMENT", doDiskAdjustment);
            targetSettingsObj.put("IS_DISK_ERASE", templateRow.get("DEPLOYMENT_TYPE"));
            return targetSettingsObj;
        } catch (final Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in getTargetSettingsFotTemplate", e);
            throw e;
        }
    }

    public JSONObject getNetworkPreferenceForTemplate() throws Exception {
        try {
            JSONObject networkPreferenceObj = new JSONObject();
            networkPreferenceObj.put("TRANSFER_MODE", "unicast");
            networkPreferenceObj.put("BANDWIDTH", 1024L);
            return networkPreferenceObj;
        } catch (final Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in getNetworkPreferenceForTemplate", e);
            throw e;
        }
    }

}
