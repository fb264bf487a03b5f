package com.me.osd.server.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;
import com.me.osd.server.admin.OSDShareRepository;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class OSDRemoteOfficeUtil
{
    private Logger osdLogger = Logger.getLogger("OSDLogger");
    
    public Boolean generateReplicationListingForNGINXConfUpdate(final Properties replicationSettings, final Hashtable<String, String> aliasAndDirectoriesHash) {
        final StringBuilder locationList = new StringBuilder();
        try {
            final HashSet<String> aliases = new HashSet<String>(aliasAndDirectoriesHash.keySet());
            for (final String alias : aliases) {
                final String directory = aliasAndDirectoriesHash.get(alias);
                String locationString = replicationSettings.getProperty("nginx.http.location_listing_structure");
                locationString = new MessageFormat(locationString).format(new Object[] { alias, directory });
                locationList.append(locationString).append("\n");
            }
            this.generateNGINXReplicationFilesForOSD(locationList);
        }
        catch (Exception e) {
            this.osdLogger.log(Level.INFO, "Caught exception in generateReplicationListingForNGINXConfUpdate : ", e);
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }
    
    public void generateApacheReplicationFilesForOSD(final StringBuilder aliasList, final StringBuilder directoryList) throws IOException {
        try {
            final String osdAliasListingsFile = OSDUtil.getInstance().getServerInstallationPath() + File.separator + WebServerUtil.HTTPD_CONF_OSD_ALIAS_FILE;
            final String osdDirectoryListingsFile = OSDUtil.getInstance().getServerInstallationPath() + File.separator + WebServerUtil.HTTPD_CONF_OSD_DIRECTORIES_FILE;
            FileUtils.writeStringToFile(new File(osdAliasListingsFile), aliasList.toString(), "UTF-8");
            FileUtils.writeStringToFile(new File(osdDirectoryListingsFile), directoryList.toString(), "UTF-8");
        }
        catch (IOException e) {
            this.osdLogger.log(Level.INFO, "Caught exception in generateApacheReplicationFilesForOSD : ", e);
            throw e;
        }
    }
    
    public void generateNGINXReplicationFilesForOSD(final StringBuilder locationList) throws IOException {
        try {
            final String osdLocationListingsFile = OSDUtil.getInstance().getServerInstallationPath() + File.separator + WebServerUtil.NGINX_CONF_OSD_LOCATIONS_FILE;
            FileUtils.writeStringToFile(new File(osdLocationListingsFile), locationList.toString(), "UTF-8");
        }
        catch (IOException e) {
            this.osdLogger.log(Level.INFO, "Caught exception in generateNGINXReplicationFilesForOSD : ", e);
            throw e;
        }
    }
    
    public void generateRestartMarkedImageReplicationJSON(final String[] notAccessibleRepoNames) throws Exception {
        try {
            Criteria replicationCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_NAME"), (Object)notAccessibleRepoNames, 8, false);
            replicationCriteria = replicationCriteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), (Object)new Object[] { -3, -1 }, 8));
            DataObject replicationDO = this.getImageReplicationImageStorageDO(replicationCriteria);
            if (replicationDO == null || replicationDO.isEmpty()) {
                return;
            }
            replicationDO.set("ImageReplicationDetails", "REPLICATION_STATUS", (Object)0);
            Iterator<Row> replicationRows = replicationDO.getRows("ImageReplicationDetails");
            while (replicationRows.hasNext()) {
                final Row replicationRow = replicationRows.next();
                final String imageLocation = replicationDO.getRow("ShareRepository", new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), replicationRow.get("IMAGE_ID"), 0)).get("STORAGE_LOCATION").toString();
                replicationRow.set("REMARKS", (Object)(I18N.getMsg("osd.ro.imagereplication.FAILED", new Object[0]) + " - " + I18N.getMsg("osd.ro.imagereplication.FAILED_SHARE_NOT_REACHABLE", new Object[] { imageLocation })));
                replicationDO.updateRow(replicationRow);
            }
            OSDUtil.getInstance().getPersistence().update(replicationDO);
            JSONArray imageReplicationJSONArray = new JSONArray();
            replicationDO = this.getImageReplicationStorageDO(new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), (Object)(-3), 0));
            if (replicationDO == null || replicationDO.isEmpty()) {
                return;
            }
            replicationRows = replicationDO.getRows("ImageReplicationDetails");
            while (replicationRows.hasNext()) {
                final Row replicationRow = replicationRows.next();
                JSONObject imageReplicationJSON = new JSONObject();
                imageReplicationJSON.put("IMAGE_REPLICATION_ID", replicationRow.get("IMAGE_REPLICATION_ID"));
                imageReplicationJSON.put("IMAGE_ID", replicationRow.get("IMAGE_ID"));
                imageReplicationJSON.put("SHARE_REPOSITORY_ID", replicationRow.get("SHARE_REPOSITORY_ID"));
                imageReplicationJSON.put("DATA_TRANSFER_RATE", replicationRow.get("DATA_TRANSFER_RATE"));
                imageReplicationJSON.put("REPLICATION_TASK", 1);
                final Criteria imageStorageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), replicationRow.get("IMAGE_ID"), 0);
                final DataObject imageStorageDO = OSDImagingUtil.getInstance().getImageStorageDO(imageStorageCriteria);
                final Row repositoryRow = imageStorageDO.getFirstRow("ShareRepository");
                imageReplicationJSON.put("IMAGE_NAME", imageStorageDO.getFirstValue("ImageDetails", "IMAGE_NAME") + ".osdi");
                imageReplicationJSON.put("IMAGE_SIZE", imageStorageDO.getFirstValue("ImageDetails", "IMAGE_SIZE"));
                imageReplicationJSON.put("HTTP_URL", repositoryRow.get("SHARE_REPOSITORY_NAME") + "/" + imageStorageDO.getFirstValue("ImageDetails", "IMAGE_NAME") + ".osdi");
                imageReplicationJSONArray.put((Object)imageReplicationJSON);
                final Row roRelRow = replicationDO.getRow("ShareRepoToBranchOfficeRel", new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "SHARE_REPOSITORY_ID"), replicationRow.get("SHARE_REPOSITORY_ID"), 0));
                final boolean isOnDemand = (int)replicationRow.get("REPLICATION_TYPE") == 2;
                this.getContentLengthForHTTPRepositories(imageReplicationJSONArray);
                this.generateImageReplicationJSON((Long)roRelRow.get("BRANCH_OFFICE_ID"), imageReplicationJSONArray, isOnDemand);
                replicationRow.set("REPLICATION_STATUS", (Object)(-1));
                replicationRow.set("REMARKS", (Object)I18N.getMsg("osd.ro.imagereplication.YET_TO_START", new Object[0]));
                replicationDO.updateRow(replicationRow);
            }
            OSDUtil.getInstance().getPersistence().update(replicationDO);
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while generating replication JSON for restart marked Image replications...", e);
        }
    }
    
    public void markRestartRequiredShareRepositories(final String[] notAccessibleRepoNames) throws Exception {
        try {
            OSDShareRepository.getInstance().updateHTTPStatusOfShareRepositories(notAccessibleRepoNames, 0);
            final DataObject shareRepoDO = OSDShareRepository.getInstance().getShareRepositoryDO(new Criteria(Column.getColumn("ShareRepository", "HTTP_STATUS"), (Object)2, 0));
            final List shareRepoNames = DBUtil.getColumnValuesAsList(shareRepoDO.getRows("ShareRepository"), "SHARE_REPOSITORY_NAME");
            OSDShareRepository.getInstance().updateHTTPStatusOfShareRepositories(shareRepoNames.toArray(), 1);
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while updating HTTP status of Share repositories...", e);
        }
    }
    
    public void invokeReplicationPolicyModification(final Long policyID) throws Exception {
        try {
            final Criteria policyCriteria = new Criteria(Column.getColumn("OSDPolicyToBranchOfficeRel", "POLICY_ID"), (Object)policyID, 0);
            this.modifyOSDROConfigForAllRO(policyCriteria, "ReplicationPolicyVersion", String.valueOf(System.currentTimeMillis()));
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while modifying Policy version for Remote Office...", e);
        }
    }
    
    public void addRoToTaskRel(final JSONArray replicatedROs, final Long taskId) throws Exception {
        try {
            final DataObject taskToRORelDO = (DataObject)new WritableDataObject();
            for (int i = 0; i < replicatedROs.length(); ++i) {
                final Row row = new Row("OSDTaskToBranchOfficeRel");
                row.set("BRANCH_OFFICE_ID", replicatedROs.get(i));
                row.set("DEPLOYMENT_TASK_ID", (Object)taskId);
                taskToRORelDO.addRow(row);
            }
            OSDUtil.getInstance().getPersistence().add(taskToRORelDO);
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception in adding task with remoteOffice rel...", e);
            throw e;
        }
    }
    
    public void updateTaskToRORel(final ArrayList<Long> remoteOffices, final Long taskId) throws Exception {
        try {
            final Criteria taskCriteria = new Criteria(Column.getColumn("OSDTaskToBranchOfficeRel", "DEPLOYMENT_TASK_ID"), (Object)taskId, 0);
            OSDUtil.getInstance().getPersistence().delete(taskCriteria);
        }
        catch (Exception ex) {
            this.osdLogger.log(Level.WARNING, "Exception in updating task to remoteOffice rel...");
        }
    }
    
    public JSONArray getAllRemoteOffices() throws Exception {
        final JSONArray remoteOffices = new JSONArray();
        try {
            final SelectQuery osdRoSelectQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("OSDDSDetails"));
            osdRoSelectQuery.addJoin(new Join("OSDDSDetails", "BranchOfficeDetails", new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" }, 2));
            osdRoSelectQuery.addSelectColumn(new Column((String)null, "*"));
            final DataObject osdRoDO = OSDUtil.getInstance().getPersistence().get((SelectQuery)osdRoSelectQuery);
            if (!osdRoDO.isEmpty()) {
                final Iterator<Row> rowItr = osdRoDO.getRows("BranchOfficeDetails");
                while (rowItr.hasNext()) {
                    final JSONObject remoteOffice = new JSONObject();
                    final Row row = rowItr.next();
                    remoteOffice.put("RO", row.get("BRANCH_OFFICE_NAME"));
                    remoteOffice.put("RO_ID", row.get("BRANCH_OFFICE_ID"));
                    remoteOffices.put((Object)remoteOffice);
                }
            }
            return remoteOffices;
        }
        catch (Exception ex) {
            this.osdLogger.log(Level.WARNING, "Exception in gettting osd's all remote office details...", ex);
            throw ex;
        }
    }
    
    public JSONArray getTaskRemoteOfficeDetails(final Long imageId, final Long taskID) throws Exception {
        final JSONArray remoteOffices = new JSONArray();
        try {
            Criteria criteria = new Criteria(Column.getColumn("OSDTaskToBranchOfficeRel", "DEPLOYMENT_TASK_ID"), (Object)taskID, 0);
            criteria = criteria.and(Column.getColumn("ImageReplicationDetails", "IMAGE_ID"), (Object)imageId, 0);
            criteria = criteria.and(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), (Object)1, 2);
            final SelectQuery remoteOfficeSelectQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("OSDTaskToBranchOfficeRel"));
            remoteOfficeSelectQuery.addJoin(new Join("OSDTaskToBranchOfficeRel", "ShareRepoToBranchOfficeRel", new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" }, 2));
            remoteOfficeSelectQuery.addJoin(new Join("ShareRepoToBranchOfficeRel", "ImageReplicationDetails", new String[] { "SHARE_REPOSITORY_ID" }, new String[] { "SHARE_REPOSITORY_ID" }, 2));
            remoteOfficeSelectQuery.addJoin(new Join("ShareRepoToBranchOfficeRel", "ShareRepository", new String[] { "SHARE_REPOSITORY_ID" }, new String[] { "SHARE_REPOSITORY_ID" }, 2));
            remoteOfficeSelectQuery.addJoin(new Join("OSDTaskToBranchOfficeRel", "BranchOfficeDetails", new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" }, 2));
            remoteOfficeSelectQuery.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
            remoteOfficeSelectQuery.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"));
            remoteOfficeSelectQuery.addSelectColumn(Column.getColumn("ShareRepoToBranchOfficeRel", "SHARE_REPOSITORY_ID"));
            remoteOfficeSelectQuery.addSelectColumn(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"));
            remoteOfficeSelectQuery.addSelectColumn(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"));
            remoteOfficeSelectQuery.addSelectColumn(Column.getColumn("ShareRepository", "STORAGE_LOCATION"));
            remoteOfficeSelectQuery.setCriteria(criteria);
            final DataObject taskToRelDO = OSDUtil.getInstance().getPersistence().get((SelectQuery)remoteOfficeSelectQuery);
            if (!taskToRelDO.isEmpty()) {
                final Iterator<Row> rows = taskToRelDO.getRows("BranchOfficeDetails");
                while (rows.hasNext()) {
                    final JSONObject remoteOffice = new JSONObject();
                    Row row = rows.next();
                    final Long remoteOfficeId = ((Long)row.get("BRANCH_OFFICE_ID")).longValue();
                    remoteOffice.put("RO", row.get("BRANCH_OFFICE_NAME"));
                    remoteOffice.put("RO_ID", (Object)remoteOfficeId);
                    criteria = new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), (Object)remoteOfficeId, 0);
                    final Long shareRepositoryId = ((Long)taskToRelDO.getRow("ShareRepoToBranchOfficeRel", criteria).get("SHARE_REPOSITORY_ID")).longValue();
                    criteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), (Object)shareRepositoryId, 0);
                    row = taskToRelDO.getRow("ShareRepository", criteria);
                    remoteOffice.put("REPO", row.get("STORAGE_LOCATION"));
                    remoteOffices.put((Object)remoteOffice);
                }
            }
        }
        catch (Exception ex) {
            this.osdLogger.log(Level.WARNING, "Exception in getting remoteOffice details for task", ex);
        }
        return remoteOffices;
    }
    
    public String getServerRestartRequiredImages() {
        String images = "";
        try {
            final Criteria serverRestartRequiredImages = new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), (Object)(-3), 0);
            final DataObject replicationDO = this.getImageReplicationDO(serverRestartRequiredImages);
            if (!replicationDO.isEmpty()) {
                final Iterator<Row> imagesIterator = replicationDO.getRows("ImageDetails");
                while (imagesIterator.hasNext()) {
                    final Row imageRow = imagesIterator.next();
                    images = images + imageRow.get("IMAGE_NAME") + "&nbsp;,";
                }
            }
            if (images.endsWith(",")) {
                images = images.substring(0, images.length() - 1);
            }
        }
        catch (Exception ex) {
            this.osdLogger.log(Level.WARNING, "Exception in getting Server restart required image replications", ex);
        }
        return images;
    }
    
    public byte[] createDynamicBranchOfficeZip(final Long branchOfficeID, final String branchOfficeName, final Long customerID) {
        try {
            final String agentPath = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "agent";
            final String mstPath = DCMetaDataUtil.getInstance().getClientDataDir(customerID) + File.separator + "agent";
            final String dsMSIPath = agentPath + File.separator + "DCDistributionServer.msi";
            final String dsMSTPath = mstPath + File.separator + branchOfficeID + File.separator + branchOfficeID + "_" + "DCDistributionServer.mst";
            final ArrayList<Hashtable<String, String>> filesToZip = new ArrayList<Hashtable<String, String>>();
            OSDUtil.getInstance().addFilesToZipList(filesToZip, agentPath + File.separator + "OSManagerInstallerSetup.exe", "", "setup.exe");
            OSDUtil.getInstance().addFilesToZipList(filesToZip, dsMSIPath, "", "");
            OSDUtil.getInstance().addFilesToZipList(filesToZip, dsMSTPath, "", "DCDistributionServer.mst");
            final ByteArrayOutputStream streamToWriteZip = new ByteArrayOutputStream();
            OSDUtil.getInstance().createFolderZip("", filesToZip, streamToWriteZip);
            return streamToWriteZip.toByteArray();
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception in createDynamicBranchOfficeZip", e);
            return null;
        }
    }
    
    public void deleteRemoteOffice(final Long remoteOfficeID) throws Exception {
        try {
            final DataObject shareRepoDO = this.getShareRepoDOForRO(remoteOfficeID);
            if (!shareRepoDO.isEmpty()) {
                final ArrayList<Long> repositories = new ArrayList<Long>();
                final Iterator<Row> rowItr = shareRepoDO.getRows("ShareRepoToBranchOfficeRel");
                while (rowItr.hasNext()) {
                    final Row row = rowItr.next();
                    repositories.add((Long)row.get("SHARE_REPOSITORY_ID"));
                }
                final Criteria repositoryDeleteCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), (Object)repositories.toArray(), 8);
                OSDUtil.getInstance().getPersistence().delete(repositoryDeleteCriteria);
            }
            final String remoteOfficeDirectoryPath = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "remoteOffice" + File.separator + remoteOfficeID;
            final File remoteOfficeDirectory = new File(remoteOfficeDirectoryPath);
            if (remoteOfficeDirectory.exists()) {
                remoteOfficeDirectory.delete();
            }
        }
        catch (Exception ex) {
            this.osdLogger.log(Level.WARNING, "Exception in deleting OSD remote office {0}, ex {1}", new Object[] { remoteOfficeID, ex });
            throw ex;
        }
    }
    
    public List getImageListForRunningImageReplications() {
        List replicationRunningImageList = new ArrayList();
        try {
            final Criteria runningReplicationsCriteria = new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), (Object)new int[] { -1, 2, -3 }, 8);
            final DataObject replicationDO = OSDUtil.getInstance().getPersistence().get("ImageReplicationDetails", runningReplicationsCriteria);
            if (!replicationDO.isEmpty()) {
                replicationRunningImageList = DBUtil.getColumnValuesAsList(replicationDO.getRows("ImageReplicationDetails"), "IMAGE_ID");
            }
        }
        catch (DataAccessException e) {
            this.osdLogger.log(Level.WARNING, "Exception occurred in getImageListForRunningImageReplications", (Throwable)e);
        }
        return replicationRunningImageList;
    }
}
