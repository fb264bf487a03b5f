package com.me.osd.server.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.osd.server.constants.OSDConstants;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class OSDRemoteOfficeUtil {
    private Logger osdLogger = Logger.getLogger("OSDLogger");

    public boolean isReplicatedImageUsedForDeployment(final Long roID, final Long replicationID) throws Exception {
        try {
            Criteria replicationCriteria = new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_REPLICATION_ID"), replicationID, 0);
            DataObject replicationDO = OSDUtil.getInstance().getPersistence().get("ImageReplicationDetails", replicationCriteria);
            if (replicationDO.isEmpty()) {
                return false;
            }
            final Long imageID = Long.parseLong(replicationDO.getFirstValue("ImageReplicationDetails", "IMAGE_ID").toString());
            Criteria deploymentCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "IMAGE_ID"), imageID, 0);
            deploymentCriteria = deploymentCriteria.and(new Criteria(Column.getColumn("DeploymentToBranchOfficeRel", "BRANCH_OFFICE_ID"), roID, 0));
            deploymentCriteria = deploymentCriteria.and(new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), Integer.valueOf(2), 0));
            return !OSDDeploymentUtil.getInstance().getDeploymentDetailsToTemplateDO(deploymentCriteria).isEmpty();
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception caught in isReplicatedImageUsedForDeployment()", e);
            throw e;
        }
    }
 
    private void updateImageReplicationStatus(final Long replicationID, final int replicationStatus, final String remarks) throws Exception {
        try {
            final UpdateQuery updateQuery = new UpdateQueryImpl("ImageReplicationDetails");
            updateQuery.setCriteria(new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_REPLICATION_ID"), replicationID, 0));
            updateQuery.setUpdateColumn("REPLICATION_STATUS", replicationStatus);
            updateQuery.setUpdateColumn("REMARKS", remarks);
            updateQuery.setUpdateColumn("LAST_UPDATED_TIME", System.currentTimeMillis());
            OSDUtil.getInstance().getPersistence().update(updateQuery);
        }
        catch (DataAccessException e) {
            this.osdLogger.log(Level.WARNING, "Exception caught while updating Image replication status..", e);
        }
    }
    
    public void checkForUnprocessedImageReplications() throws Exception {
        try {
            final int[] unprocessedImgRepStatus = { 2, 5, 6, 7 };
            Criteria unprocessedImgRepCriteria = new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), (Object)unprocessedImgRepStatus, 8);
            unprocessedImgRepCriteria = unprocessedImgRepCriteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "LAST_UPDATED_TIME"), (Object)(System.currentTimeMillis() - 900000L), 6));
            final DataObject unprocessedImgRepDO = OSDUtil.getInstance().getPersistence().get("ImageReplicationDetails", unprocessedImgRepCriteria);
            final Iterator<Row> unprocessedImgRepRows = unprocessedImgRepDO.getRows("ImageReplicationDetails");
            while (unprocessedImgRepRows.hasNext()) {
                final Row unprocessedRow = unprocessedImgRepRows.next();
                unprocessedRow.set("REPLICATION_STATUS", (Object)0);
                unprocessedRow.set("LAST_UPDATED_TIME", (Object)System.currentTimeMillis());
                unprocessedRow.set("REPLICATION_COMPLETED_TIME", (Object)System.currentTimeMillis());
                unprocessedRow.set("REMARKS", (Object)I18N.getMsg("osd.ro.imagereplication.UNABLE_TO_REPLICATE", new Object[0]));
                unprocessedImgRepDO.updateRow(unprocessedRow);
            }
            OSDUtil.getInstance().getPersistence().update(unprocessedImgRepDO);
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception caught while checking for unprocessed image replications : ", e);
        }
    }

    public DataObject getRoPeMediaDO(final Long remoteOfficeId) throws Exception {
        try {
            final Criteria remoteOfficeCriteria = (remoteOfficeId != null) ? new Criteria(Column.getColumn("PeMediaToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeId, 0) : null;
            return OSDUtil.getInstance().getPersistence().get("PeMediaToBranchOfficeRel", remoteOfficeCriteria);
        }
        catch (Exception ex) {
            this.osdLogger.log(Level.WARNING, "Exception in getRoPeMediaDO : ", ex);
            throw ex;
        }
    }
    
    public void addOrUpdatePeMediaToRO(final Long remoteOfficeId, final Long peMediaId) throws Exception {
        try {
            DataObject remoteOfficePeMediaDO = this.getRoPeMediaDO(remoteOfficeId);
            Row row = null;
            if (!remoteOfficePeMediaDO.isEmpty()) {
                Criteria peMediaCriteria = new Criteria(Column.getColumn("PeMediaToBranchOfficeRel", "PE_MEDIA_ID"), peMediaId, 1);
                if (remoteOfficePeMediaDO.size("PeMediaToBranchOfficeRel") > 1) {
                    remoteOfficePeMediaDO.deleteRows("PeMediaToBranchOfficeRel", peMediaCriteria);
                }
                peMediaCriteria = new Criteria(Column.getColumn("PeMediaToBranchOfficeRel", "PE_MEDIA_ID"), peMediaId, 0);
                row = remoteOfficePeMediaDO.getRow("PeMediaToBranchOfficeRel", peMediaCriteria);
            }
            if (row != null) {
                this.osdLogger.log(Level.INFO, "Updating PeMedia for remote office");
                row.set("PE_MEDIA_ID", peMediaId);
                remoteOfficePeMediaDO.updateRow(row);
                OSDUtil.getInstance().getPersistence().update(remoteOfficePeMediaDO);
            }
            else {
                this.osdLogger.log(Level.INFO, "Adding PeMedia for remote office");
                remoteOfficePeMediaDO = new WritableDataObject();
                row = new Row("PeMediaToBranchOfficeRel");
                row.set("BRANCH_OFFICE_ID", remoteOfficeId);
                row.set("PE_MEDIA_ID", peMediaId);
                remoteOfficePeMediaDO.addRow(row);
                OSDUtil.getInstance().getPersistence().add(remoteOfficePeMediaDO);
            }
        }
        catch (Exception ex) {
            this.osdLogger.log(Level.WARNING, "Exception while updating media for remoteOffice...", ex);
            throw ex;
        }
    }
    
    public JSONObject getPeMediaForRO(final Long remoteOfficeId) {
        final JSONObject mediaDetails = new JSONObject();
        try {
            DataObject peMediaDO = this.getRoPeMediaDO(remoteOfficeId);
            if (!peMediaDO.isEmpty()) {
                final Long peMediaId = (Long)peMediaDO.getFirstValue("PeMediaToBranchOfficeRel", "PE_MEDIA_ID");
                peMediaDO = this.getDSDO(remoteOfficeId);
                Row row = peMediaDO.getRow("OSDDSDetails");
                mediaDetails.put("PE_MEDIA_ID", (Object)peMediaId);
                mediaDetails.put("BRANCH_OFFICE_ID", (Object)remoteOfficeId);
                mediaDetails.put("PXE_MEDIA_PUBLISH_STATUS", row.get("PXE_MEDIA_PUBLISH_STATUS"));
                mediaDetails.put("PXE_SERVER_STATUS", row.get("PXE_SERVER_STATUS"));
                mediaDetails.put("REMARKS", row.get("REMARKS"));
                Criteria peMediaCriteria = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), peMediaId, 0);
                peMediaCriteria = peMediaCriteria.and(new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_TYPE"), (Object)1, 0));
                peMediaDO = OSDPEMediaUtil.getInstance().getMediaCreationDO(peMediaCriteria);
                Object peMediaName = null;
                Object mediaStatus = null;
                if (!peMediaDO.isEmpty()) {
                    row = peMediaDO.getRow("PEMediaDetails");
                    peMediaName = row.get("PE_MEDIA_NAME");
                    mediaStatus = row.get("MEDIA_STATUS");
                }
                mediaDetails.put("PE_MEDIA_NAME", (peMediaName != null) ? peMediaName : "");
                mediaDetails.put("MEDIA_STATUS", (mediaStatus != null) ? mediaStatus : "");
            }
        }
        catch (Exception ex) {
            this.osdLogger.log(Level.WARNING, "Exception while fetching media details for remote office...", ex);
        }
        return mediaDetails;
    }
    
    public JSONArray getRoPeMediaStatus(final Long peMediaId) {
        final JSONArray remoteOfficeDetails = new JSONArray();
        try {
            DataObject peMediaDO = this.getRoPeMediaDO(null);
            if (!peMediaDO.isEmpty()) {
                Criteria peMediaCriteria = new Criteria(Column.getColumn("PeMediaToBranchOfficeRel", "PE_MEDIA_ID"), peMediaId, 0);
                final Iterator<Row> rows = peMediaDO.getRows("PeMediaToBranchOfficeRel", peMediaCriteria);
                while (rows.hasNext()) {
                    Row row = rows.next();
                    final Long remoteOfficeId = ((Long)row.get("BRANCH_OFFICE_ID")).longValue();
                    row = this.getDSDO(remoteOfficeId).getRow("OSDDSDetails");
                    peMediaCriteria = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), peMediaId, 0);
                    final JSONObject remoteOfficeJSON = new JSONObject();
                    remoteOfficeJSON.put("RO_NAME", (Object)DCOSDUtil.getInstance().getRemoteOfficeName(remoteOfficeId));
                    remoteOfficeJSON.put("RO_ID", (Object)remoteOfficeId);
                    remoteOfficeJSON.put("PXE_SERVER_STATUS", row.get("PXE_SERVER_STATUS"));
                    remoteOfficeJSON.put("PXE_MEDIA_PUBLISH_STATUS", row.get("PXE_MEDIA_PUBLISH_STATUS"));
                    remoteOfficeJSON.put("REMARKS", row.get("REMARKS"));
                    row = OSDPEMediaUtil.getInstance().getMediaCreationDO(peMediaCriteria).getRow("PEMediaDetails");
                    remoteOfficeJSON.put("MEDIA_STATUS", row.get("MEDIA_STATUS"));
                    remoteOfficeJSON.put("REMARKS", row.get("REMARKS"));
                    remoteOfficeDetails.put((Object)remoteOfficeJSON);
                }
            }
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception getRoPeMediaStatus : ", e);
        }
        return remoteOfficeDetails;
    }
    
    public void deleteReplicatedImages(final String[] imageIDs) throws Exception {
        try {
            final int[] nonTerminatedRepStatus = { -1, 2, 4, 5, 6, 7 };
            final Criteria replicateImageCriteria = new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_ID"), (Object)imageIDs, 8);
            final Criteria replicateStatusCriteria = new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), (Object)nonTerminatedRepStatus, 8);
            final DataObject replicationDO = OSDUtil.getInstance().getPersistence().get("ImageReplicationDetails", replicateImageCriteria.and(replicateStatusCriteria));
            if (!replicationDO.isEmpty()) {
                throw new Exception();
            }
            final DataObject replicationStorageDO = this.getImageReplicationStorageDO(replicateImageCriteria);
            final Iterator<Row> replicationRows = replicationStorageDO.getRows("ImageReplicationDetails");
            while (replicationRows.hasNext()) {
                final Row replicationRow = replicationRows.next();
                final Row shareRepoRow = replicationStorageDO.getRow("ShareRepoToBranchOfficeRel", new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "SHARE_REPOSITORY_ID"), replicationRow.get("SHARE_REPOSITORY_ID"), 0));
                this.deleteImageReplication((Long)shareRepoRow.get("BRANCH_OFFICE_ID"), (Long)replicationRow.get("IMAGE_REPLICATION_ID"));
            }
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while deleting replicated images...", e);
            throw e;
        }
    }
    
    public boolean isReplicatedImageAvailableInRepo(final String shareRepoName) throws Exception {
        try {
            Criteria criteria = new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), (Object)1, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_NAME"), (Object)shareRepoName, 0, false));
            criteria = criteria.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), (Object)OSDConstants.STORAGE_TYPE_SHARE, 0));
            return !this.getImageReplicationStorageDO(criteria).isEmpty();
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception in isReplicatedImageAvailableInRepo...", e);
            throw e;
        }
    }

    public DataObject getRoPXEMediaDO(final Long remoteOfficeId) throws Exception {
        try {
            final int[] peMediaSuccessStatusses = { 9, 2, 5 };
            Criteria successPXEMedia = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_TYPE"), (Object)1L, 0).and(new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), (Object)peMediaSuccessStatusses, 8));
            successPXEMedia = successPXEMedia.and(new Criteria(Column.getColumn("PeMediaToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeId, 0));
            final SelectQuery peMediaRoSelectQuery = new SelectQueryImpl(Table.getTable("PeMediaToBranchOfficeRel"));
            peMediaRoSelectQuery.addJoin(new Join("PeMediaToBranchOfficeRel", "PEMediaDetails", new String[] { "PE_MEDIA_ID" }, new String[] { "PE_MEDIA_ID" }, 2));
            peMediaRoSelectQuery.setCriteria(successPXEMedia);
            peMediaRoSelectQuery.addSelectColumn(new Column(null, "*"));
            return OSDUtil.getInstance().getPersistence().get(peMediaRoSelectQuery);
        }
        catch (Exception ex) {
            this.osdLogger.log(Level.WARNING, "Exception in getting pxe media details for remote office..", ex);
            throw ex;
        }
    }
    
   public void addOrUpdateTaskToRoMapping(Long taskId, JSONArray remoteOfficeDetails) throws Exception {
    try {
        if (remoteOfficeDetails.length() > 0) {
            Criteria taskToRo = new Criteria(Column.getColumn("OSDTaskToBranchOfficeRel", "DEPLOYMENT_TASK_ID"), taskId, 0);
            OSDUtil.getInstance().getPersistence().delete(taskToRo);
            DataObject taskToRoDO = new WritableDataObject();
            for (int i = 0; i < remoteOfficeDetails.length(); i++) {
                Row row = new Row("OSDTaskToBranchOfficeRel");
                row.set("DEPLOYMENT_TASK_ID", taskId);
                row.set("BRANCH_OFFICE_ID", Long.valueOf(String.valueOf(remoteOfficeDetails.getInt(i))));
                taskToRoDO.addRow(row);
            }
            OSDUtil.getInstance().getPersistence().add(taskToRoDO);
        }
    } catch (Exception ex) {
        osdLogger.log(Level.INFO, "Exception in add or update task to remote office rel..", ex);
        throw ex;
    }
}



    public void checkAndInitiateImageReplication(final JSONArray imageReplications) throws Exception {
    }

    private ArrayList getRemoteOfficeIds(final Criteria remoteOfficeCriteria) throws Exception {
        final ArrayList<Long> remoteOfficeIds = new ArrayList<Long>();
        try {
            final DataObject remoteOfficeDetailsDO = DCOSDUtil.getInstance().getOSDRemoteOfficeDetailsDO(remoteOfficeCriteria);
            if (!remoteOfficeDetailsDO.isEmpty()) {
                final Iterator<Row> branchOfficeRows = remoteOfficeDetailsDO.getRows("OSDPolicyToBranchOfficeRel");
                while (branchOfficeRows.hasNext()) {
                    remoteOfficeIds.add(((Long)branchOfficeRows.next().get("BRANCH_OFFICE_ID")).longValue());
                }
            }
            return remoteOfficeIds;
        }
        catch (Exception ex) {
            this.osdLogger.log(Level.WARNING, "Exception in getting remote office ids...", ex);
            throw ex;
        }
    }
    
    public void updateReplicationListingForConfTemplateFilesAddition(Hashtable httpShareRepositories, Hashtable mappedHTTPRepos) throws Exception {
	try {
	    mappedHTTPRepos.putAll(httpShareRepositories);
	    String settingsFilename = OSDUtil.getInstance().getServerInstallationPath() + File.separator + "conf" + File.separator + "OSDeployer" + File.separator + "replicationSettings.conf";
	    Properties replicationSettingsProps = OSDUtil.getInstance().getProperties(settingsFilename);
	    Hashtable<String, String> aliasAndDirectoriesHash = getAliasAndDirectories(mappedHTTPRepos);
	    this.generateReplicationListingForNGINXConfUpdate(replicationSettingsProps, aliasAndDirectoriesHash);
	    generateReplicationListingForApacheConfUpdate(replicationSettingsProps, aliasAndDirectoriesHash);
	} catch (Exception e) {
	    this.osdLogger.log(Level.INFO, "Caught exception in updateReplicationListingForConfTemplateFilesAddition : Conf template files for OSD are not updated..", e);
	    throw e;
	}
    }
    
    public void updateReplicationListingForConfTemplateFilesRemoval(String[] httpShareRepositoriesToBeRemoved, Hashtable mappedHTTPRepos) throws Exception {
	try {
	    for(String httpShareRepo : httpShareRepositoriesToBeRemoved) {
	    	mappedHTTPRepos.remove(httpShareRepo);
	    }
	    String settingsFilename = OSDUtil.getInstance().getServerInstallationPath() + File.separator + "conf" + File.separator + "OSDeployer" + File.separator + "replicationSettings.conf";
	    Properties replicationSettingsProps = OSDUtil.getInstance().getProperties(settingsFilename);
	    Hashtable<String, String> aliasAndDirectoriesHash = getAliasAndDirectories(mappedHTTPRepos);
	    this.generateReplicationListingForNGINXConfUpdate(replicationSettingsProps, aliasAndDirectoriesHash);
	    generateReplicationListingForApacheConfUpdate(replicationSettingsProps, aliasAndDirectoriesHash);
	} catch (Exception e) {
	    this.osdLogger.log(Level.INFO, "Caught exception in updateReplicationListingForConfTemplateFilesRemoval : Conf template files for OSD are not updated..", e);
	    throw e;
	}
    }

    public Hashtable<String, String> getAliasAndDirectories (Hashtable httpRepositories) throws Exception {
	Hashtable<String, String> aliasAndDirectoriesHash = new Hashtable<String, String>();
	try {
	    for (Object repoObject : httpRepositories.keySet()) {
		String repoName = repoObject.toString();
		String repoPath = httpRepositories.get(repoName).toString();
		repoPath = repoPath.replaceAll("\\\\", "/");
		repoPath = (repoPath.lastIndexOf("/") == (repoPath.length() - 1)) ? repoPath : repoPath + "/";
		aliasAndDirectoriesHash.put("/" + repoName, repoPath);
	    }
	    return aliasAndDirectoriesHash;
	} catch (Exception e) {
	    this.osdLogger.log(Level.INFO, "Caught exception in getAliasAndDirectories : ", e);
	    throw e;
	}
    }
    
    public Boolean generateReplicationListingForApacheConfUpdate(Properties replicationSettings, Hashtable<String, String> aliasAndDirectoriesHash) {
	StringBuilder aliasList = new StringBuilder();
	StringBuilder directoryList = new StringBuilder();
	try {
	    HashSet<String> aliases = new HashSet<String>(aliasAndDirectoriesHash.keySet());
	    for (String alias : aliases) {
		String directory = aliasAndDirectoriesHash.get(alias);
		String aliasString = replicationSettings.getProperty("apache.httpd.alias_structure");
		String directoryString = replicationSettings.getProperty("apache.httpd.directory_listing_structure");

		aliasString = new MessageFormat(aliasString).format(new Object[] { alias, directory });
		directoryString = new MessageFormat(directoryString).format(new Object[] { directory });

		aliasList.append(aliasString).append("\n");
		directoryList.append(directoryString).append("\n");
	    }

	    generateApacheReplicationFilesForOSD(aliasList, directoryList);
	} catch(Exception e) {
	    this.osdLogger.log(Level.INFO, "Caught exception in generateReplicationListingForApacheConfUpdate : ", e);
	    return Boolean.FALSE;
	}
	return Boolean.TRUE;
    }
    
    
}
