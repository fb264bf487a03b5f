package com.me.osd.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Queries and helpers for remote office lists, template and deployment lookups, and status
 * updates for OSD deployments.
 */
public class OSDDeploymentUtil
{
    private Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * To fetch the names of the Remote Offices associated with the tasks matching the criteria
     *
     * @param criteria
     * @return remoteOfficeNameList
     * @throws Exception
     */
    public List<String> getTasksAssociatedRoDetails(Criteria criteria) throws Exception
    {
        List<String> remoteOfficeList = new ArrayList<>();
        Connection conn = null;
        DataSet dataSet = null;
        try {
            RelationalAPI relApi = RelationalAPI.getInstance();
            conn = relApi.getConnection();
            SelectQuery query = new SelectQueryImpl(Table.getTable("OSDDeploymentTaskInfo"));
            query.addJoin(new Join("OSDDeploymentTaskInfo", "OSDTaskToBranchOfficeRel", new String[]{"DEPLOYMENT_TASK_ID"}, new String[]{"DEPLOYMENT_TASK_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("OSDTaskToBranchOfficeRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"));
            query.setCriteria(criteria);
            query.setDistinct(true);
            dataSet = relApi.executeQuery(query, conn);
            while (dataSet.next()) {
                String remoteOffice = dataSet.getValue("BRANCH_OFFICE_NAME").toString();
                remoteOfficeList.add(remoteOffice);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting tasks associated remote offices list ", e);
        } finally {
            if(conn != null) {
                conn.close();
            }
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return remoteOfficeList;
    }

    /**
     * To fetch the IDs of the Remote Offices associated with the tasks matching the criteria
     *
     * @param criteria
     * @return remoteOfficeIDList
     * @throws Exception
     */
    public List getTasksAssociatedRoIDS(Criteria criteria) throws Exception
    {
        List<Long> remoteOfficeList = new ArrayList<>();
        Connection conn = null;
        DataSet dataSet = null;
        try {
            RelationalAPI relApi = RelationalAPI.getInstance();
            conn = relApi.getConnection();
            SelectQuery query = new SelectQueryImpl(Table.getTable("OSDDeploymentTaskInfo"));
            query.addJoin(new Join("OSDDeploymentTaskInfo", "OSDTaskToBranchOfficeRel", new String[]{"DEPLOYMENT_TASK_ID"}, new String[]{"DEPLOYMENT_TASK_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("OSDTaskToBranchOfficeRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
            query.setCriteria(criteria);
            query.setDistinct(true);
            dataSet = relApi.executeQuery(query, conn);
            while (dataSet.next()) {
                Long remoteOffice = ((Long) dataSet.getValue("BRANCH_OFFICE_ID")).longValue();
                remoteOfficeList.add(remoteOffice);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting tasks associated remote offices list ", e);
        } finally {
            if(conn != null) {
                conn.close();
            }
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return remoteOfficeList;
    }

    /**
     * To fetch the names of the Remote Offices holding replicated images of the templates matching the criteria
     *
     * @param criteria
     * @return remoteOfficeNameList
     * @throws Exception
     */
    public List<String> getTemplatesAssociatedRoDetails(Criteria criteria) throws Exception
    {
        List<String> remoteOfficeList = new ArrayList<>();
        Connection conn = null;
        DataSet dataSet = null;
        try {
            Criteria replicatedImages = new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), 1, QueryConstants.EQUAL);
            criteria = criteria != null ? criteria.and(replicatedImages) : replicatedImages;

            RelationalAPI relApi = RelationalAPI.getInstance();
            conn = relApi.getConnection();
            SelectQuery query = new SelectQueryImpl(Table.getTable("DeploymentTemplate"));
            query.addJoin(new Join("DeploymentTemplate", "ImageDetails", new String[]{"IMAGE_ID"}, new String[]{"IMAGE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ImageDetails", "ImageReplicationDetails", new String[]{"IMAGE_ID"}, new String[]{"IMAGE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ImageReplicationDetails", "ShareRepoToBranchOfficeRel", new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ShareRepoToBranchOfficeRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"));
            query.setDistinct(true);
            dataSet = relApi.executeQuery(query, conn);
            while (dataSet.next()) {
                String remoteOffice = dataSet.getValue("BRANCH_OFFICE_NAME").toString();
                remoteOfficeList.add(remoteOffice);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting templates associated remote offices list ", e);
        } finally {
            if(conn != null) {
                conn.close();
            }
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return remoteOfficeList;
    }

    /**
     * To fetch the List of Remote Offices used for the deployments configured
     *
     * @return remoteOfficeNameList
     * @throws Exception
     */
    public List<String> getDeploymentAssociatedRoDetails() throws Exception
    {
        List<String> remoteOfficeList = new ArrayList<>();
        Connection conn = null;
        DataSet dataSet = null;
        try {
            RelationalAPI relApi = RelationalAPI.getInstance();
            conn = relApi.getConnection();
            SelectQuery query = new SelectQueryImpl(Table.getTable("DeploymentDetails"));
            query.addJoin(new Join("DeploymentDetails", "DeploymentToBranchOfficeRel", new String[]{"DEPLOYMENT_ID"}, new String[]{"DEPLOYMENT_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("DeploymentToBranchOfficeRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"));
            query.setDistinct(true);
            dataSet = relApi.executeQuery(query, conn);
            while (dataSet.next()) {
                String remoteOffice = dataSet.getValue("BRANCH_OFFICE_NAME").toString();
                remoteOfficeList.add(remoteOffice);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting deployments associated remote offices list ", e);
        } finally {
            if(conn != null) {
                conn.close();
            }
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return remoteOfficeList;
    }

    /**
     * To get Associated Task count with Templates
     *
     * @param templateID
     * @return Task count
     */
    public long getTemplatesAssociatedTaskCount(long templateID)
    {
        try {
            Criteria templateCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL);
            templateCriteria = templateCriteria.and(new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), 0, QueryConstants.EQUAL));
            SelectQuery taskInfoSelectQuery = new SelectQueryImpl(Table.getTable("OSDDeploymentTaskInfo"));
            taskInfoSelectQuery.addSelectColumn(new Column(null, "*"));
            taskInfoSelectQuery.setCriteria(templateCriteria);
            DataObject taskInfoDO = OSDUtil.getInstance().getPersistence().get(taskInfoSelectQuery);
            if (taskInfoDO.isEmpty()) {
                return 0;
            }
            else {
                return taskInfoDO.size("OSDDeploymentTaskInfo");
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getTemplateAssociatedTaskCount() : ", ex);
        }
        return 0;
    }

    /**
     * To get Template Domain Credential Details
     *
     * @param domainCredentialCriteria
     * @return templateDomainDO
     */
    public DataObject getTemplateDomainCredentialDO(Criteria domainCredentialCriteria) throws Exception
    {
        try {
            SelectQuery templateDomainQuery = new SelectQueryImpl(Table.getTable("DeploymentTemplate"));
            templateDomainQuery.addJoin(new Join("DeploymentTemplate", "PostDeploymentActions", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.INNER_JOIN));
            templateDomainQuery.addJoin(new Join("PostDeploymentActions", "TargetComputerDetails", new String[]{"ACTIONS_ID"}, new String[]{"ACTIONS_ID"}, Join.INNER_JOIN));
            templateDomainQuery.addSelectColumn(Column.getColumn(null, "*"));
            templateDomainQuery.setCriteria(domainCredentialCriteria);
            return OSDUtil.getInstance().getPersistence().get(templateDomainQuery);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting TemplateDomainCredentialDO...", e);
            throw e;
        }
    }

    /**
     * To get Mac settings domain details
     *
     * @param domainName
     * @return MacSettingsDomains rows of the domain (case-insensitive match)
     */
    public DataObject getMacSettingsDomainDO(String domainName) throws Exception
    {
        try {
            Criteria macSettingsDomainCriteria = new Criteria(Column.getColumn("MacSettingsDomains", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false);
            return OSDUtil.getInstance().getPersistence().get("MacSettingsDomains", macSettingsDomainCriteria);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting MacSettingsDomainDO...", e);
            throw e;
        }
    }

    public void deleteTemplates(List templateIDList) throws Exception
    {
        try {
            List<Long> templatesToHide = new ArrayList<>();
            List<Long> templatesToDelete = new ArrayList<>();
            for (Object templateIDObj : templateIDList) {
                Long templateID = Long.parseLong(templateIDObj.toString());
                List<Long> previousVersions = getInstance().getAllTemplateVersions(templateID);
                int templateResponseCheck = getInstance().getTemplateConfiguredStatus(templateID, previousVersions);
                if (templateResponseCheck == 500) {
                    // Templates with tasks: the tasks are marked for deletion (COMMITTED -2) and the template versions are hidden.
                    Criteria taskInfoCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "TEMPLATE_ID"), templateID, QueryConstants.IN);
                    DataObject deleteTaskDO = OSDUtil.getInstance().getPersistence().get("OSDDeploymentTaskInfo", taskInfoCriteria);
                    if (!deleteTaskDO.isEmpty()) {
                        deleteTaskDO.set("OSDDeploymentTaskInfo", "COMMITTED", -2);
                    }
                    OSDUtil.getInstance().getPersistence().update(deleteTaskDO);
                    templatesToHide.addAll(previousVersions);
                } else if (templateResponseCheck == 501) {
                    // Templates with deployments: the template versions are only hidden.
                    templatesToHide.addAll(previousVersions);
                } else {
                    templatesToDelete.addAll(previousVersions);
                }
            }
            // Hiding the templates by setting their STATUS to 0
            DataObject hideTemplateDO = OSDUtil.getInstance().getPersistence().get("DeploymentTemplate", new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), templatesToHide.toArray(), QueryConstants.IN));
            hideTemplateDO.set("DeploymentTemplate", "STATUS", 0);
            OSDUtil.getInstance().getPersistence().update(hideTemplateDO);
            // Removing the tasks with COMMITTED -1 of the templates to be deleted
            OSDUtil.getInstance().getPersistence().delete(new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "TEMPLATE_ID"), templatesToDelete.toArray(), QueryConstants.IN).and(new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), -1, QueryConstants.EQUAL)));
            OSDUtil.getInstance().getPersistence().delete(new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), templatesToDelete.toArray(), QueryConstants.IN));
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occured while deleting the templates...", e);
        }
    }

    /**
     * To mark the deployments still waiting for the agent (DEPLOYMENT_STATUS 3) whose task
     * completion time has passed as not connected (DEPLOYMENT_STATUS -3).
     *
     * @param includePausedTasks whether tasks with TASK_COMPLETED_AT -2 are included or excluded
     */
    public void updateFailedToConnectTask(boolean includePausedTasks) {
        try {
            // SELECT * FROM DeploymentDetails
            // INNER JOIN OSDTaskToAuditMapping ON DeploymentDetails.DEPLOYMENT_ID=OSDTaskToAuditMapping.DEPLOYMENT_ID
            // INNER JOIN OSDDeploymentTaskStatus ON OSDTaskToAuditMapping.TASK_STATUS_ID=OSDDeploymentTaskStatus.TASK_STATUS_ID
            // WHERE DeploymentDetails.DEPLOYMENT_STATUS=3 AND (task criteria below)
            SelectQuery selectQuery = new SelectQueryImpl(new Table("DeploymentDetails"));
            selectQuery.addJoin(new Join("DeploymentDetails", "OSDTaskToAuditMapping", new String[]{"DEPLOYMENT_ID"}, new String[]{"DEPLOYMENT_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("OSDTaskToAuditMapping", "OSDDeploymentTaskStatus", new String[]{"TASK_STATUS_ID"}, new String[]{"TASK_STATUS_ID"}, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            Criteria taskCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "TASK_COMPLETED_AT"),
                                                 System.currentTimeMillis(), 7);
            if (includePausedTasks) {
                // NOTE: paused tasks will have TASK_COMPLETED_AT as -2
                // Also selects the rows with TASK_COMPLETED_AT -2.
                taskCriteria = taskCriteria.or(Column.getColumn("OSDDeploymentTaskStatus", "TASK_COMPLETED_AT"),
                                               -2, QueryConstants.EQUAL);
            } else {
                // Selects only the rows where TASK_COMPLETED_AT is not -2
                taskCriteria = taskCriteria.and(Column.getColumn("OSDDeploymentTaskStatus", "TASK_COMPLETED_AT"),
                                                -2, QueryConstants.NOT_EQUAL);
            }
            Criteria criteria = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"),
                                             3, QueryConstants.EQUAL);
            criteria = criteria.and(taskCriteria);
            selectQuery.setCriteria(criteria);

            DataObject dataObject = OSDUtil.getInstance().getPersistence().get(selectQuery);

            ArrayList<Long> deploymentIds = new ArrayList<>();
            if (!dataObject.isEmpty()) {
                Iterator<Row> rowIterator = dataObject.getRows("DeploymentDetails");
                while (rowIterator.hasNext()) {
                    Row row = rowIterator.next();
                    Long deploymentId = Long.parseLong(row.get("DEPLOYMENT_ID").toString());
                    deploymentIds.add(deploymentId);
                }
            }

            if (!deploymentIds.isEmpty()) {
                UpdateQuery updateQuery = new UpdateQueryImpl("DeploymentDetails");
                updateQuery.setCriteria(new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"),
                        deploymentIds.toArray(), QueryConstants.IN));
                updateQuery.setUpdateColumn("DEPLOYMENT_STATUS", -3);
                updateQuery.setUpdateColumn("COMPLETED_TIME", System.currentTimeMillis());
                OSDUtil.getInstance().getPersistence().update(updateQuery);
            }
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Exception in updateFailedToConnectTask:", e);
        }
    }

    /**
     * To get deployment id using MacAddress and timestamp
     *
     * @param timeStamp
     * @param macAddress
     * @return deployment id
     * @throws Exception
     */
    public long getDeploymentID(long timeStamp, String macAddress) throws Exception
    {
        try {
            Long macAddressId = OSDUtil.getInstance().getMACAddressID(macAddress);
            DataObject deploymentDO = getInstance().getDeploymentDetailsDO(macAddressId, timeStamp, -1L);
            return (Long) deploymentDO.getFirstValue("DeploymentDetails", "DEPLOYMENT_ID");
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getting deployment id using macAddress and timestamp : ", e);
            throw e;
        }
    }

    /**
     * To update deployment initiated by status
     *
     * @param deploymentTaskID
     * @param deploymentID
     * @param macAddress
     */
    public void updateDeploymentInitiatedByStatus(Long deploymentTaskID, Long deploymentID, String macAddress)
    {
        try {
            String user;
            if (deploymentTaskID != null) {
                user = getTaskCreatedBy(deploymentTaskID);
            } else {
                user = (ApiFactoryProvider.getCacheAccessAPI().getCache("DEPLOYMENT_INITIATED_BY_" + macAddress)).toString();
                ApiFactoryProvider.getCacheAccessAPI().removeCache("DEPLOYMENT_INITIATED_BY_" + macAddress);
            }
            DataObject deploymentDO = getDeploymentDetailsDO(deploymentID);
            if (user != null && !deploymentDO.isEmpty()) {
                Row deploymentRow = deploymentDO.getFirstRow("DeploymentDetails");
                String deploymentInitiatedBy = deploymentRow.get("DEPLOYMENT_INITIATED_BY").toString();
                // Deployments whose initiator is "--" are left unchanged
                if (!deploymentInitiatedBy.equalsIgnoreCase("--")) {
                    deploymentRow.set("DEPLOYMENT_INITIATED_BY", user);
                    deploymentDO.updateRow(deploymentRow);
                    OSDUtil.getInstance().getPersistence().update(deploymentDO);
                }
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in updating deployment Initiated by...", ex);
        }
    }

    /**
     * To get task created by user
     *
     * @param deploymentTaskID
     * @return user
     */
    public String getTaskCreatedBy(Long deploymentTaskID)
    {
        try {
            DataObject taskInfoDO = OSDTaskConfigUtil.getInstance().getTaskInfoDO(deploymentTaskID);
            if (!taskInfoDO.isEmpty()) {
                return taskInfoDO.getFirstValue("OSDDeploymentTaskInfo", "TASK_CREATED_BY").toString();
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting task created by...", ex);
        }
        return null;
    }

    /**
     * To add the deployment to remote office mapping if none exists for the deployment
     *
     * @param remoteOfficeID
     * @param deploymentID
     */
    public void addOrUpdateDeploymentROStatus(Long remoteOfficeID, Long deploymentID)
    {
        try {
            Criteria deploymentCriteria = new Criteria(Column.getColumn("DeploymentToBranchOfficeRel", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL);
            DataObject deploymentDO = OSDUtil.getInstance().getPersistence().get("DeploymentToBranchOfficeRel", deploymentCriteria);
            if (deploymentDO.isEmpty()) {
                Row roDeploymentRow = new Row("DeploymentToBranchOfficeRel");
                roDeploymentRow.set("BRANCH_OFFICE_ID", remoteOfficeID);
                roDeploymentRow.set("DEPLOYMENT_ID", deploymentID);
                deploymentDO.addRow(roDeploymentRow);
                OSDUtil.getInstance().getPersistence().add(deploymentDO);
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in addOrUpdateDeploymentROStatus(): ", ex);
        }
    }
}
