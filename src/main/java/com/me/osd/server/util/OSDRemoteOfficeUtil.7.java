package com.me.osd.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class OSDRemoteOfficeUtil
{
    private Logger osdLogger = Logger.getLogger("OSDLogger");
    
    /**
     * Method to get run time replication status For Image and RO ID's
     * @param imageId : long - Image ID who's replication status required
     * @param remoteOfficeId : long - RO ID's using which replication status should query
     * @param replicationCriteria : criteria used to get replication details 
     * @return imageReplicationStatus : JSON Array containing image Replication status 
     */
    public JSONArray getImageReplicationStatus(Long imageId, Long remoteOfficeId, Criteria replicationCriteria)
    {
        JSONArray replications = new JSONArray();
        try {
            Criteria remoteOfficeCriteria = null;
            if (imageId != null) {
                remoteOfficeCriteria = new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_ID"), imageId, QueryConstants.EQUAL);
            } else if (remoteOfficeId != null) {
                remoteOfficeCriteria = new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeId, QueryConstants.EQUAL);
            }

            if (replicationCriteria != null && remoteOfficeCriteria != null) {
                remoteOfficeCriteria = remoteOfficeCriteria.and(replicationCriteria);
            } else if (replicationCriteria != null && remoteOfficeCriteria == null) {
                remoteOfficeCriteria = replicationCriteria;
            }
            // -2 marks a deleted replication
            Criteria notDeletedImageReplications = new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), Integer.valueOf(-2), QueryConstants.NOT_EQUAL);
            if (remoteOfficeCriteria != null) {
                remoteOfficeCriteria = remoteOfficeCriteria.and(notDeletedImageReplications);
            } else {
                remoteOfficeCriteria = notDeletedImageReplications;
            }
            DataObject imageReplicationDO = getImageReplicationDO(remoteOfficeCriteria);
            SortColumn sortCol = new SortColumn("ImageReplicationDetails", "IMAGE_REPLICATION_ID", false);
            imageReplicationDO.sortRows("ImageReplicationDetails", new SortColumn[]{sortCol});
            if (!imageReplicationDO.isEmpty()) {
                Iterator<Row> imageReplications = imageReplicationDO.getRows("ImageReplicationDetails");
                while (imageReplications.hasNext()) {
                    Row imageReplicateRow = imageReplications.next();
                    Long shareRepositoryId = (long) imageReplicateRow.get("SHARE_REPOSITORY_ID");
                    Long replicationId = (long) imageReplicateRow.get("IMAGE_REPLICATION_ID");
                    int replicationStatus = (int) imageReplicateRow.get("REPLICATION_STATUS");
                    Criteria remoteOffice = new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "SHARE_REPOSITORY_ID"), shareRepositoryId, QueryConstants.EQUAL);
                    Row remoteOfficeRow = imageReplicationDO.getRow("ShareRepoToBranchOfficeRel", remoteOffice);
                    Row replicationErrorRow = imageReplicationDO.getRow("ImageReplicationErrorCode", new Criteria(Column.getColumn("ImageReplicationErrorCode", "IMAGE_REPLICATION_ID"), replicationId, QueryConstants.EQUAL));
                    String kbUrl = "";
                    if (replicationStatus == 0 && replicationErrorRow != null) {
                        int errorCode = Integer.parseInt(replicationErrorRow.get("SYSTEM_ERROR_CODE").toString());
                        kbUrl = OSDUtil.getInstance().getReadKBForErrorCode(errorCode);
                    }
                    Long roId = (long) remoteOfficeRow.get("BRANCH_OFFICE_ID");
                    remoteOffice = new Criteria(Column.getColumn("OSDPolicyToBranchOfficeRel", "BRANCH_OFFICE_ID"), roId, QueryConstants.EQUAL);
                    Long policyID = (long) DCOSDUtil.getInstance().getOSDRemoteOfficeDetailsDO(remoteOffice).getFirstValue("OSDPolicyToBranchOfficeRel", "POLICY_ID");
                    Long dataTransferRate = (Long) imageReplicateRow.get("DATA_TRANSFER_RATE");

                    Hashtable<String, Object> replicationPolicyHash = DCOSDUtil.getInstance().getReplicationPolicyDetails(policyID);
                    JSONObject imageReplication = new JSONObject();
                    imageReplication.put("RO_ID", roId);
                    imageReplication.put("RO_NAME", DCOSDUtil.getInstance().getRemoteOfficeName(roId));
                    imageReplication.put("SCHEDULE", getInstance().getNextReplicationPeriod(replicationPolicyHash.get("REP_DAYS_OF_WEEK").toString(), replicationPolicyHash.get("REP_WINDOW_START_TIME").toString()));
                    imageReplication.put("IMAGE_REPLICATION_ID", replicationId);
                    imageReplication.put("DATA_TRANSFER_RATE", (dataTransferRate > 0 ? dataTransferRate + I18N.getMsg("osd.common.KB", new Object[0]) : I18N.getMsg("osd.common.UNLIMITED", new Object[0])));
                    imageReplication.put("REPLICATION_STATUS", replicationStatus);
                    imageReplication.put("REPLICATION_TYPE", imageReplicateRow.get("REPLICATION_TYPE"));
                    imageReplication.put("REMARKS", imageReplicateRow.get("REMARKS") + kbUrl);
                    imageReplication.put("IS_ON_DEMAND", imageReplicateRow.get("IS_ON_DEMAND"));
                    imageReplication.put("IMAGE_STATUS", imageReplicateRow.get("IMAGE_STATUS"));

                    if (replicationStatus != -1) {
                        imageReplication.put("REPLICATION_INITIATED_TIME", imageReplicateRow.get("REPLICATION_INITIATED_TIME"));
                        imageReplication.put("REPLICATION_COMPLETED_TIME", imageReplicateRow.get("REPLICATION_COMPLETED_TIME"));
                        this.addImageReplicationStatus(replicationId, imageReplicationDO, imageReplication);
                    }

                    Long image = (imageId == null) ? (long) imageReplicateRow.get("IMAGE_ID") : imageId;
                    this.addImageDetails(image, imageReplicationDO, imageReplication);
                    this.addRepositoryDetails(shareRepositoryId, imageReplicationDO, imageReplication);

                    replications.put(imageReplication);
                }
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception getImageReplicationStatus : ", ex);
        }
        return replications;
    }
    
    /**
     * Method to add Image details in image Replication Status JSON's
     * @param imageId : Image ID
     * @param imageDetailsDO : DataObject containing image and resource details
     * @param imageReplication : JSON containing image replication details
     */
    private void addImageDetails(Long imageId, DataObject imageDetailsDO, JSONObject imageReplication)
    {
        try {
            Criteria criteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageId, QueryConstants.EQUAL);
            Row imageDetailsRow = imageDetailsDO.getRow("ImageDetails", criteria);
            Long osdResourceId = (long) imageDetailsRow.get("OSD_RESOURCE_ID");
            criteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), osdResourceId, QueryConstants.EQUAL);
            Row resourceDetails = imageDetailsDO.getRow("OSDResource", criteria);
            String resourceArchitecture = resourceDetails.get("OS_ARCHITECTURE").toString();
            imageReplication.put("IMAGE_NAME", imageDetailsRow.get("IMAGE_NAME"));
            imageReplication.put("CAPTURED_OS", imageDetailsRow.get("CAPTURED_OS"));
            imageReplication.put("OS_ARCHITECTURE", resourceArchitecture);
            imageReplication.put("IMAGE_SIZE", OSDUtil.getInstance().getSizeString(((long) imageDetailsRow.get("IMAGE_SIZE")), false));
            imageReplication.put("IMAGE_ID", imageDetailsRow.get("IMAGE_ID"));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception addImageDetails : ", ex);
        }
    }
    
    /**
     * Method to add Shared Repository Details in image Replication status JSON
     * @param shareRepositoryId : Share Repository ID
     * @param shareRepositoryDO : Share Repository DataObject
     * @param imageReplication : Replication status Details 
     */
    private void addRepositoryDetails(Long shareRepositoryId, DataObject shareRepositoryDO, JSONObject imageReplication)
    {
        try {
            Criteria shareRepository = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), shareRepositoryId, QueryConstants.EQUAL);
            Row shareRepositoryRow = shareRepositoryDO.getRow("ShareRepository", shareRepository);
            imageReplication.put("SHARE_REPOSITORY_ID", shareRepositoryId);
            imageReplication.put("SHARE_REPOSITORY_NAME", shareRepositoryRow.get("SHARE_REPOSITORY_NAME"));
            imageReplication.put("STORAGE_LOCATION", shareRepositoryRow.get("STORAGE_LOCATION"));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception addRepositoryDetails : ", ex);
        }
    }
    
    /**
     * Method to add Image replication Status in JSON's
     * @param imageReplicationId : Image Replication ID
     * @param imageReplicationDO : ImageReplication DO 
     * @param imageReplication : JSON containing image replication details
     */
    private void addImageReplicationStatus(Long imageReplicationId, DataObject imageReplicationDO, JSONObject imageReplication)
    {
        try {
            Criteria replicationStatus = new Criteria(Column.getColumn("ImageReplicationProgress", "IMAGE_REPLICATION_ID"), imageReplicationId, QueryConstants.EQUAL);
            Row replicationRow = imageReplicationDO.getRow("ImageReplicationProgress", replicationStatus);
            if (replicationRow != null) {
                imageReplication.put("TOTAL_SIZE", OSDUtil.getInstance().getSizeString(((long) replicationRow.get("TOTAL_SIZE")), false));
                imageReplication.put("COMPLETED_SIZE", OSDUtil.getInstance().getSizeString(((long) replicationRow.get("COMPLETED_SIZE")), false));
                imageReplication.put("COMPLETED_PERCENT", replicationRow.get("COMPLETED_PERCENT"));
                imageReplication.put("ESTIMATED_TIME", replicationRow.get("ESTIMATED_TIME"));
                imageReplication.put("TOTAL_SPEED", OSDUtil.getInstance().getSizeString(((long) replicationRow.get("TOTAL_SPEED")), true));
            } else {
                imageReplication.put("TOTAL_SIZE", OSDUtil.getInstance().getSizeString(0L, false));
                imageReplication.put("COMPLETED_SIZE", OSDUtil.getInstance().getSizeString(0L, false));
                imageReplication.put("COMPLETED_PERCENT", 0);
                imageReplication.put("ESTIMATED_TIME", 0);
                imageReplication.put("TOTAL_SPEED", OSDUtil.getInstance().getSizeString(0L, true));
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception addImageReplicationStatus ", ex);
        }
    }
    
    /**
     * Method to get every Image replication details for each remote office
     * @param remoteOfficeId : Remote Office ID
     * @return imageReplicationDetails : JSON containing no.of Image replication for each state
     * @throws Exception 
     */
    public JSONObject getImageReplicationCount(Long remoteOfficeId) throws Exception
    {
        JSONObject imageReplicationDetails = new JSONObject();
        Connection connection = null;
        DataSet ds = null;
        try {
            Criteria remoteOffice = new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeId, QueryConstants.EQUAL);
            Column replicationStatus = Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS");
            Join shareRepoRemoteOfficeRel = new Join("ImageReplicationDetails", "ShareRepoToBranchOfficeRel", new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN);
            List groupByColumns = new ArrayList();
            groupByColumns.add(new GroupByColumn(replicationStatus, false));
            GroupByClause groupBy = new GroupByClause(groupByColumns);

            SelectQuery imageReplicationSelectQuery = new SelectQueryImpl(Table.getTable("ImageReplicationDetails"));
            imageReplicationSelectQuery.addSelectColumn(replicationStatus);
            imageReplicationSelectQuery.addSelectColumn(replicationStatus.count());
            imageReplicationSelectQuery.addJoin(shareRepoRemoteOfficeRel);
            imageReplicationSelectQuery.setCriteria(remoteOffice);
            imageReplicationSelectQuery.setGroupByClause(groupBy);
            connection = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(imageReplicationSelectQuery, connection);
            if (ds != null) {
                while (ds.next()) {
                    imageReplicationDetails.put(String.valueOf(ds.getValue(1)), ds.getValue(2));
                }
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getImageReplications : ", ex);
            throw ex;
        } finally {
            if (connection != null) {
                connection.close();
            }
            if (ds != null) {
                ds.close();
            }
        }
        return imageReplicationDetails;
    }
    
    /**
     * Method to get the DS status in a Remote-Office
     * @param remoteOfficeId : Remote Office ID
     * @return DS status, or -1 when no DS is found
     * @throws Exception 
     */
    public int getOSDDsStatus(Long remoteOfficeId) throws Exception{
        try{  
            DataObject osdDsDo = getDSDO(remoteOfficeId);
            if(osdDsDo.isEmpty()){
                return -1;
            }
            return (int)osdDsDo.getFirstValue("OSDDSDetails", "DS_STATUS");            
        }
        catch(Exception ex){
            osdLogger.log(Level.WARNING,"Exception getOSDDsStatus() : ", ex);
            throw ex;
        }   
    }
    
    /**
     * Method to get current image replication status
     * @param replicationCountDetails : JSON of replication count keyed by replication status
     * @return current replication status of the remote office
     */
    public int getImageReplicationStatus(JSONObject replicationCountDetails) 
    {           
        try 
        {
            
            if (replicationCountDetails.length() == 0){
                return -2;
            }
            else if (replicationCountDetails.has(String.valueOf(2)) &&
                replicationCountDetails.getLong(String.valueOf(2)) > 0){
                return 2;
            }
            else if(replicationCountDetails.has(String.valueOf(-1)) &&
                replicationCountDetails.getLong(String.valueOf(-1)) >0 ){
                return -1;
            }
            else if(replicationCountDetails.has(String.valueOf(3)) &&
                replicationCountDetails.getLong(String.valueOf(3)) > 0){
                return 3;
            }
        } 
        catch (Exception e) 
        {
            osdLogger.log(Level.WARNING, "Exception in get current replication status for remoteOffice...", e);
        }
        return 0;
    }    
    
    /**
     * Method to modify Image Replication Details JSON's
     * @param roID : Remote Office ID
     * @param replicationID : Image Replication ID
     * @param replicationTask : Replication Task which needs to be performed
     * @param removeReplication : Replication removed from JSON ? True : False
     */
    public void modifyImageReplicationDetailsJSON(Long roID, Long replicationID, int replicationTask, boolean removeReplication)  throws Exception
    {
        try {
            String roFolderDir = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "remoteOffice" + File.separator + roID;
            DataObject replicationDO = OSDUtil.getInstance().getPersistence().get("ImageReplicationDetails", new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_REPLICATION_ID"), replicationID, QueryConstants.EQUAL));
            boolean isReplicationModifiedInJSON = false;
            boolean isOnDemand = true;
            if (!replicationDO.isEmpty()) {
                isOnDemand = Boolean.parseBoolean(replicationDO.getFirstValue("ImageReplicationDetails", "IS_ON_DEMAND").toString());
            }
            String replicationFileName;
            String replicationVersionToBeChanged;
            if (isOnDemand) {
                replicationFileName = "OndemandImageReplicationInfo.json";
                replicationVersionToBeChanged = "OndemandImageReplicationVersion";
            } else {
                replicationFileName = "ScheduledImageReplicationInfo.json";
                replicationVersionToBeChanged = "ScheduledImageReplicationVersion";
            }
            osdLogger.log(Level.INFO, "Modifying {0} for Remote Office : {1}", new Object[]{replicationFileName, roID});
            String replicationFilePath = roFolderDir + File.separator + replicationFileName;
            if (OSDUtil.getInstance().isFileExists(replicationFilePath)) {
                JSONObject imageReplicationJSONFromFile = OSDUtil.getInstance().getJSONFromFile(replicationFilePath);
                JSONArray imageReplicationDetailsArray = imageReplicationJSONFromFile.getJSONArray("ImageReplicationDetails");
                for (int i = 0; i < imageReplicationDetailsArray.length(); i++) {
                    JSONObject imageReplicationDetails = imageReplicationDetailsArray.getJSONObject(i);
                    if (imageReplicationDetails.getLong("IMAGE_REPLICATION_ID") == replicationID) {
                        if (isReplicationModifiedInJSON || removeReplication) {
                            imageReplicationDetailsArray.remove(i);
                        } else {
                            imageReplicationDetails.put("REPLICATION_TASK", replicationTask);
                            imageReplicationDetailsArray.put(i, imageReplicationDetails);
                            isReplicationModifiedInJSON = true;
                        }
                    }
                }
                imageReplicationJSONFromFile.put("ImageReplicationDetails", imageReplicationDetailsArray);
                OSDUtil.getInstance().writeJSONToFile(roFolderDir, replicationFileName, imageReplicationJSONFromFile.toString());
                modifyROConfigJSON(roID, replicationVersionToBeChanged, String.valueOf(System.currentTimeMillis()));
                if (isOnDemand) {
                    sendOnDemandRequestToRO(roID);
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while modifying Image replication details in JSON : ", e);
        }
    }
    
    /**
     * Method to stop Image replication in Remote-Office
     * @param roID : RO ID's for which Image Replication needs to be stopped.
     * @param replicationID : Image Replication ID
     * @throws Exception 
     */
    public void stopImageReplication(Long roID, Long replicationID)  throws Exception
    {
        try{            
            this.updateImageReplicationStatus(replicationID, 5, I18N.getMsg("osd.ro.imagereplication.STOPPING", new Object[0]));
            this.modifyImageReplicationDetailsJSON(roID, replicationID, 2, false);
        }
        catch(Exception e)
        {
            osdLogger.log(Level.WARNING, "Exception while stopping Image replication..", e);
        }
    }
    
    /**
     * Method to pause image replication in Remote-Office
     * @param roID : RO ID's for which Image Replication needs to be paused.
     * @param replicationID : Image Replication ID
     * @throws Exception 
     */
    public void pauseImageReplication(Long roID, Long replicationID)  throws Exception
    {
        try{            
            this.updateImageReplicationStatus(replicationID, 6, I18N.getMsg("osd.ro.imagereplication.PAUSING", new Object[0]));
            this.modifyImageReplicationDetailsJSON(roID, replicationID, 3, false);
        }
        catch(Exception e)
        {
            osdLogger.log(Level.WARNING, "Exception while pausing Image replication..", e);
        }
    }
    
    /**
     * Method to resume image replication in Remote-Office
     * @param roID : RO ID's for which Image Replication needs to be resumed.
     * @param replicationID : Image Replication ID
     * @throws Exception 
     */
    public void resumeImageReplication(Long roID, Long replicationID)  throws Exception
    {
        try{            
            this.updateImageReplicationStatus(replicationID, 7, I18N.getMsg("osd.ro.imagereplication.RESUMING", new Object[0]));
            this.modifyImageReplicationDetailsJSON(roID, replicationID, 4, false);
        }
        catch(Exception e)
        {
            osdLogger.log(Level.WARNING, "Exception while pausing Image replication..", e);
        }
    }
    
        /**
         * Method to Delete image replication in Remote-Office
         * @param roID : RO ID's for which Image Replication needs to be deleted.
         * @param replicationID : Image Replication ID
         * @throws Exception 
         */
        public void deleteImageReplication(Long roID, Long replicationID)  throws Exception
        {
            try{ 
                DataObject replicationDO = OSDUtil.getInstance().getPersistence().get("ImageReplicationDetails", new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_REPLICATION_ID"), replicationID, QueryConstants.EQUAL));
                int replicationStatus = Integer.parseInt(replicationDO.getFirstValue("ImageReplicationDetails", "REPLICATION_STATUS").toString());
                boolean isOnDemand = Boolean.parseBoolean(replicationDO.getFirstValue("ImageReplicationDetails", "IS_ON_DEMAND").toString());
                if (replicationStatus == 1) {
                    JSONArray imageReplicationJSONArray = new JSONArray();
                    JSONObject imageReplicationJSONObject = new JSONObject();
                    imageReplicationJSONObject.put("IMAGE_REPLICATION_ID", replicationID);
                    imageReplicationJSONObject.put("IMAGE_ID", replicationDO.getFirstValue("ImageReplicationDetails", "IMAGE_ID"));
                    imageReplicationJSONObject.put("SHARE_REPOSITORY_ID", replicationDO.getFirstValue("ImageReplicationDetails", "SHARE_REPOSITORY_ID"));
                    imageReplicationJSONObject.put("DATA_TRANSFER_RATE", replicationDO.getFirstValue("ImageReplicationDetails", "DATA_TRANSFER_RATE"));
                    imageReplicationJSONObject.put("REPLICATION_TASK", 7);
                    DataObject imageDO = OSDImagingUtil.getInstance().getImageDO((Long) replicationDO.getFirstValue("ImageReplicationDetails", "IMAGE_ID"));
                    imageReplicationJSONObject.put("IMAGE_NAME", imageDO.getFirstValue("ImageDetails", "IMAGE_NAME") + ".osdi");
                    imageReplicationJSONObject.put("IMAGE_SIZE", imageDO.getFirstValue("ImageDetails", "IMAGE_SIZE"));
                    imageReplicationJSONObject.put("HTTP_URL", "");
                    imageReplicationJSONArray.put(imageReplicationJSONObject);
                    this.generateImageReplicationJSON(roID, imageReplicationJSONArray, isOnDemand);
                } else if (replicationStatus == 4) {
                    this.modifyImageReplicationDetailsJSON(roID, replicationID, 8, false);
                }
                this.updateImageReplicationStatus(replicationID, -2, I18N.getMsg("osd.ro.imagereplication.DELETED", new Object[0]));
            } catch (Exception e) {
                osdLogger.log(Level.WARNING, "Exception while pausing Image replication..", e);
            }
    }
    
}
