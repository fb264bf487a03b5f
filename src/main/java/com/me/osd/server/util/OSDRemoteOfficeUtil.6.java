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
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.osd.server.admin.OSDShareRepository;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class OSDRemoteOfficeUtil {

    private Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * Validates the reported image against the Local Office image details and
     * the Remote Office share repository before recording it. The image must
     * exist in the Local Office and be healthy there, its size must match the
     * reported size, and the Remote Office share repository must be valid.
     * After successful validation, the image replication details are added or
     * updated.
     *
     * @param roID : Remote Office ID
     * @param status : Image status reported by the Remote Office
     * @param imageValidationHash : Image validation status details
     */
    private void processImageValidationStatusJSON(Long roID, int status, Hashtable<String, Object> imageValidationHash) throws Exception {
        try {
            Long repoID = Long.parseLong(imageValidationHash.get("SHARE_REPOSITORY_ID").toString());
            String imageName = imageValidationHash.get("IMAGE_NAME").toString();
            imageName = imageName.substring(0, imageName.indexOf(".osdi"));
            Criteria imageNameCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_NAME"), imageName, 0, false);
            DataObject imageDO = OSDImagingUtil.getInstance().getImageDO(imageNameCriteria);
            //Local Office image validation
            boolean loImageValidation = false;
            if (!imageDO.isEmpty()) {
                loImageValidation = (Integer.parseInt(imageDO.getFirstValue("ImageDetails", "STATUS").toString()) == 1) && (Integer.parseInt(imageDO.getFirstValue("ImageDetails", "IMAGE_STATUS").toString()) == 1) && (Long.parseLong(imageDO.getFirstValue("ImageDetails", "IMAGE_SIZE").toString())) == (Long.parseLong(imageValidationHash.get("IMAGE_SIZE").toString()));
            }
            boolean roRepoValidation = !OSDShareRepository.getInstance().validateRemoteOfficeShareRepository(roID, repoID);
            osdLogger.log(Level.INFO, "Local Office Image validation status : " + loImageValidation);
            osdLogger.log(Level.INFO, "Remote Office Repository validation status : " + roRepoValidation);
            if (loImageValidation && roRepoValidation) {
                Criteria replicatedImageCriteria = imageNameCriteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), roID, 0));
                replicatedImageCriteria = replicatedImageCriteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), new Integer(1), 0));
                DataObject replicatedImageDO = getReplicatedImageDetailsDO(replicatedImageCriteria);
                if (replicatedImageDO.isEmpty()) {
                    osdLogger.log(Level.INFO, "New image found for the Remote Office with Image name : {0}, RemoteOffice ID : {1}, Share repository ID : {2}", new Object[]{imageName, roID, repoID});
                    Row replicationRow = new Row("ImageReplicationDetails");
                    replicationRow.set("IMAGE_ID", imageDO.getFirstValue("ImageDetails", "IMAGE_ID"));
                    replicationRow.set("SHARE_REPOSITORY_ID", repoID);
                    replicationRow.set("REPLICATION_TYPE", 3);
                    replicationRow.set("REPLICATION_STATUS", new Integer(1));
                    replicationRow.set("IMAGE_STATUS", status);
                    replicationRow.set("REMARKS", I18N.getMsg("osd.ro.imagereplication.COMPLETED_MANUALLY", new Object[0]));
                    replicationRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                    replicationRow.set("USER_ID", DMUserHandler.getDCSystemUserId());
                    replicatedImageDO.addRow(replicationRow);
                    OSDUtil.getInstance().getPersistence().add(replicatedImageDO);
                    //Send ME tracking details
                    OSDMETrackUtil.getInstance().invokeImageReplicationSuccessMETrackListener(roID, repoID, "IMAGE_REPLICATION_SUCCESS_MANUALLY");
                    String remoteOfficeName = DCOSDUtil.getInstance().getRemoteOfficeName(roID);
                    Object i18nArgs = imageName + "@@@" + remoteOfficeName;
                    DCEventLogUtil.getInstance().addEvent(10053, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null, "osd.ro.imagereplication.MANUAL_EVENT", i18nArgs, false);
                } else if (replicatedImageDO.getRow("ImageReplicationDetails", new Criteria(Column.getColumn("ImageReplicationDetails", "SHARE_REPOSITORY_ID"), repoID, 0)) != null) {
                    osdLogger.log(Level.INFO, "Updating Image availability status for the Image in Remote Office with Image name : {0}, RemoteOffice ID : {1}, Share repository ID : {2}, Status : {3}", new Object[]{imageName, roID, repoID, status});
                    replicatedImageDO.set("ImageReplicationDetails", "IMAGE_STATUS", status);
                    OSDUtil.getInstance().getPersistence().update(replicatedImageDO);
                } else {
                    Row replicatedImageRow = replicatedImageDO.getFirstRow("ImageReplicationDetails");
                    if (Integer.parseInt(replicatedImageRow.get("REPLICATION_TYPE").toString()) == 3 && Integer.parseInt(replicatedImageRow.get("IMAGE_STATUS").toString()) != 1) {//for manual replicated images
                        osdLogger.log(Level.INFO, "Already manually replicated image is not available in the Remote Office. Hence updating the image replication with new repository...");
                        replicatedImageRow.set("SHARE_REPOSITORY_ID", repoID);
                        replicatedImageDO.set("ImageReplicationDetails", "IMAGE_STATUS", status);
                        OSDUtil.getInstance().getPersistence().update(replicatedImageDO);
                    } else {
                        osdLogger.log(Level.INFO, "Same image is already available for the Remote Office in different repository...");
                    }
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception caught while processing Image validation status JSON...", e);
        }
    }

    /**
     * Removes the image's repository from the server configuration once no
     * image in that repository has a replication with status -1 or 2.
     *
     * @param imageID : Image ID
     */
    private void checkServerChangesForHTTPRepositories(Long imageID) throws Exception {
        Long imageRepoID = (Long) OSDImagingUtil.getInstance().getImageDO(imageID).getFirstValue("ImageDetails", "IMAGE_LOCATION_ID");
        DataObject imagesInRepoDO = OSDImagingUtil.getInstance().getImageDO(new Criteria(Column.getColumn("ImageDetails", "IMAGE_LOCATION_ID"), imageRepoID, 0));
        List imageIDs = DBUtil.getColumnValuesAsList(imagesInRepoDO.getRows("ImageDetails"), "IMAGE_ID");
        Criteria imageReplicationCriteria = new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_ID"), imageIDs.toArray(), 8);
        imageReplicationCriteria = imageReplicationCriteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), new int[]{-1, 2}, 8));
        DataObject imageReplicationDO = OSDUtil.getInstance().getPersistence().get("ImageReplicationDetails", imageReplicationCriteria);
        if (imageReplicationDO.isEmpty()) {
            Row repoRow = OSDShareRepository.getInstance().getShareRepositoryDO(imageRepoID).getFirstRow("ShareRepository");
            String repoName = repoRow.get("SHARE_REPOSITORY_NAME").toString();
            String sharePath = repoRow.get("STORAGE_LOCATION").toString();
            OSDShareRepository.getInstance().closeNetworkConnectionForShareRepository(sharePath);
            osdLogger.log(Level.INFO, "Going to remove repository from Server conf files : " + repoName);
            makeServerChangesForHTTPRepositoriesRemoval(new String[]{repoName});
        }
    }

    /**
     * This method is used to get all details about the particular Image
     * replication in a DataObject form
     *
     * @param replicationID : Image replication ID
     * @return DataObject - Image replication details
     * @throws Exception : DataAccessException
     */
    public DataObject getImageReplicationDO(Long replicationID) throws Exception {
        try {
            SelectQuery replicationQuery = new SelectQueryImpl(Table.getTable("ImageReplicationDetails"));
            replicationQuery.addJoin(new Join("ImageReplicationDetails", "ImageReplicationProgress", new String[]{"IMAGE_REPLICATION_ID"}, new String[]{"IMAGE_REPLICATION_ID"}, 1));
            replicationQuery.addJoin(new Join("ImageReplicationDetails", "ImageReplicationErrorCode", new String[]{"IMAGE_REPLICATION_ID"}, new String[]{"IMAGE_REPLICATION_ID"}, 1));
            replicationQuery.setCriteria(new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_REPLICATION_ID"), replicationID, 0));
            replicationQuery.addSelectColumn(Column.getColumn(null, "*"));
            return OSDUtil.getInstance().getPersistence().get(replicationQuery);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception caught while getting Image replication DO..." + e);
            throw e;
        }
    }

    /**
     * This method is used to get Image replication details along with the
     * Remote Office share repositories in a DataObject form
     *
     * @param criteria : Criteria
     * @return DataObject - Image replication and repository details
     * @throws Exception : DataAccessException
     */
    public DataObject getImageReplicationStorageDO(Criteria criteria) throws Exception {
        try {
            SelectQuery replicationQuery = new SelectQueryImpl(Table.getTable("ImageReplicationDetails"));
            replicationQuery.addJoin(new Join("ImageReplicationDetails", "ShareRepoToBranchOfficeRel", new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, 2));
            replicationQuery.addJoin(new Join("ShareRepoToBranchOfficeRel", "ShareRepository", new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, 2));
            replicationQuery.setCriteria(criteria);
            replicationQuery.addSelectColumn(Column.getColumn(null, "*"));
            return OSDUtil.getInstance().getPersistence().get(replicationQuery);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception caught while getting Image replication DO..." + e);
            throw e;
        }
    }

    /**
     * This method is used to get Image replication details along with the
     * image and the repository it is stored in, in a DataObject form
     *
     * @param criteria : Criteria
     * @return DataObject - Image replication and image repository details
     * @throws Exception : DataAccessException
     */
    public DataObject getImageReplicationImageStorageDO(Criteria criteria) throws Exception {
        try {
            SelectQuery replicationQuery = new SelectQueryImpl(Table.getTable("ImageReplicationDetails"));
            replicationQuery.addJoin(new Join("ImageReplicationDetails", "ImageDetails", new String[]{"IMAGE_ID"}, new String[]{"IMAGE_ID"}, 2));
            replicationQuery.addJoin(new Join("ImageDetails", "ShareRepository", new String[]{"IMAGE_LOCATION_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, 2));
            replicationQuery.setCriteria(criteria);
            replicationQuery.addSelectColumn(Column.getColumn(null, "*"));
            return OSDUtil.getInstance().getPersistence().get(replicationQuery);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception caught while getting Image replication DO..." + e);
            throw e;
        }
    }

    /**
     * This method is used to get details of replicated Images for Remote Office
     * or image in a DataObject based on criteria passed
     *
     * @param criteria : Criteria
     * @return DataObject - Image replication details
     * @throws Exception : DataAccessException
     */
    public DataObject getReplicatedImageDetailsDO(Criteria criteria) throws Exception {
        try {
            SelectQuery replicationQuery = new SelectQueryImpl(Table.getTable("ImageReplicationDetails"));
            replicationQuery.addJoin(new Join("ImageReplicationDetails", "ImageDetails", new String[]{"IMAGE_ID"}, new String[]{"IMAGE_ID"}, 2));
            replicationQuery.addJoin(new Join("ImageReplicationDetails", "ShareRepoToBranchOfficeRel", new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, 2));
            replicationQuery.setCriteria(criteria);
            replicationQuery.addSelectColumn(Column.getColumn(null, "*"));
            return OSDUtil.getInstance().getPersistence().get(replicationQuery);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception caught while getting replicated Image details DO..." + e);
            throw e;
        }
    }

    /**
     * This method is used to get details of the remote offices matching the
     * given name in JSON format
     *
     * @param remoteOfficeName : name of the Remote Office
     * @return JSONArray - Remote Office details
     */
    public JSONArray getRemoteOfficeDetailsJSON(String remoteOfficeName) {
        JSONArray remoteOfficeDetails = new JSONArray();
        try {
            Criteria remoteOfficeNameCriteria = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"), remoteOfficeName, 12, false);
            DataObject remoteOfficeDetailsDO = DCOSDUtil.getInstance().getOSDRemoteOfficeDetailsDO(remoteOfficeNameCriteria);
            if (!remoteOfficeDetailsDO.isEmpty()) {
                //there may be several policies for a single branch office.
                Iterator<Row> branchOfficeRows = remoteOfficeDetailsDO.getRows("OSDPolicyToBranchOfficeRel");
                while (branchOfficeRows.hasNext()) {
                    JSONObject remoteOfficeObject = new JSONObject();
                    Row branchOfficeRow = branchOfficeRows.next();
                    Long remoteOfficeID = (Long) branchOfficeRow.get("BRANCH_OFFICE_ID");
                    Long policyID = (Long) branchOfficeRow.get("POLICY_ID");
                    remoteOfficeObject.put("BRANCH_OFFICE_ID", remoteOfficeID);
                    Criteria branchOfficeCriteria = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), remoteOfficeID, 0);
                    branchOfficeRow = remoteOfficeDetailsDO.getRow("BranchOfficeDetails", branchOfficeCriteria);
                    remoteOfficeObject.put("BRANCH_OFFICE_NAME", branchOfficeRow.get("BRANCH_OFFICE_NAME"));
                    branchOfficeCriteria = new Criteria(Column.getColumn("ReplicationPolicyDetails", "POLICY_ID"), policyID, 0);
                    branchOfficeRow = remoteOfficeDetailsDO.getRow("ReplicationPolicyDetails", branchOfficeCriteria);
                    remoteOfficeObject.put("POLICY_NAME", branchOfficeRow.get("POLICY_NAME"));
                    remoteOfficeObject.put("DATA_TRANSFER_RATE", branchOfficeRow.get("DATA_TRANSFER_RATE"));
                    remoteOfficeObject.put("REPLICATION_DAY", getNextReplicationPeriod(branchOfficeRow.get("REP_DAYS_OF_WEEK").toString(), branchOfficeRow.get("REP_WINDOW_START_TIME").toString()));
                    remoteOfficeObject.put("REPLICATION_TIME", branchOfficeRow.get("REP_WINDOW_START_TIME"));
                    //Collect all the imported share repositories of particular remote office
                    JSONArray shareRepoArray = new JSONArray();
                    Iterator<Row> shareRepoIte = getShareRepoDOForRO(remoteOfficeID).getRows("ShareRepository");
                    while (shareRepoIte.hasNext()) {
                        JSONObject shareRepoObject = new JSONObject();
                        Row shareRepoRow = shareRepoIte.next();
                        shareRepoObject.put("SHARE_REPOSITORY_ID", shareRepoRow.get("SHARE_REPOSITORY_ID"));
                        shareRepoObject.put("SHARE_REPOSITORY_NAME", shareRepoRow.get("SHARE_REPOSITORY_NAME"));
                        shareRepoObject.put("REPOSITORY_FREE_SIZE", shareRepoRow.get("REPOSITORY_FREE_SIZE"));
                        shareRepoArray.put(shareRepoObject);
                    }
                    remoteOfficeObject.put("ShareRepository", shareRepoArray);
                    remoteOfficeDetails.put(remoteOfficeObject);
                }
            } else {
                osdLogger.log(Level.INFO, "!!! No remote office found for search term !!!");
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while creating OSD remote details JSON...", e);
        }
        return remoteOfficeDetails;
    }

    public DataObject getImageReplicationDO(Criteria imageReplicationCriteria) throws Exception {
        try {
            SelectQuery imageReplicationQuery = new SelectQueryImpl(Table.getTable("ImageReplicationDetails"));
            imageReplicationQuery.addJoin(new Join("ImageReplicationDetails", "ShareRepository", new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, 2));
            imageReplicationQuery.addJoin(new Join("ShareRepository", "ShareRepoToBranchOfficeRel", new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, 2));
            imageReplicationQuery.addJoin(new Join("ImageReplicationDetails", "ImageReplicationProgress", new String[]{"IMAGE_REPLICATION_ID"}, new String[]{"IMAGE_REPLICATION_ID"}, 1));
            imageReplicationQuery.addJoin(new Join("ImageReplicationDetails", "ImageReplicationErrorCode", new String[]{"IMAGE_REPLICATION_ID"}, new String[]{"IMAGE_REPLICATION_ID"}, 1));
            imageReplicationQuery.addJoin(new Join("ImageReplicationDetails", "ImageDetails", new String[]{"IMAGE_ID"}, new String[]{"IMAGE_ID"}, 2));
            imageReplicationQuery.addJoin(new Join("ImageDetails", "OSDResource", new String[]{"OSD_RESOURCE_ID"}, new String[]{"OSD_RESOURCE_ID"}, 2));
            imageReplicationQuery.addSelectColumn(Column.getColumn(null, "*"));
            imageReplicationQuery.setCriteria(imageReplicationCriteria);
            return OSDUtil.getInstance().getPersistence().get(imageReplicationQuery);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception getImageReplicationDO() : ", ex);
            throw ex;
        }
    }
}
