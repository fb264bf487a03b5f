package com.me.osd.server.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.json.Do2JsonConverter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class OSDDeploymentUtil {

    private Logger osdLogger = Logger.getLogger("OSDLogger");

    public Long addDomainUserAccount(Hashtable<String, Object> userHash,Long domainID) throws Exception{

        try{
            JSONArray domainDetails = OSDUtil.getInstance().getManagedDomainJson(new Criteria(Column.getColumn("ManagedDomain", "RESOURCE_ID"), domainID, QueryConstants.EQUAL));
            Row domainAccountRow = new Row("DomainUserAccounts");
            domainAccountRow.set("DOMAIN_NAME",((JSONObject)domainDetails.get(0)).get("domainName"));
            domainAccountRow.set("DOMAIN_DNS_NAME",((JSONObject)domainDetails.get(0)).get("ADDomainName"));
            domainAccountRow.set("USER_ACCOUNT_NAME",userHash.get("USER_NAME"));
            domainAccountRow.set("USER_ACCOUNT_GROUP_NAME",userHash.get("GROUP_NAME"));
            DataObject domainAccountDO = OSDUtil.getInstance().getPersistence().get("DomainUserAccounts", domainAccountRow);
            if(domainAccountDO.isEmpty())
            {
                domainAccountDO = OSDUtil.getInstance().getPersistence().constructDataObject();
                domainAccountDO.addRow(domainAccountRow);
                domainAccountDO = OSDUtil.getInstance().getPersistence().add(domainAccountDO);
            }
            return (Long)domainAccountDO.getFirstValue("DomainUserAccounts","DOMAIN_USER_ACCOUNT_ID");
        }catch(Exception e)
        {
            osdLogger.log(Level.WARNING, "Caught exception while creating domain user account", e);
            throw e;
        }

    }

    public DataObject getTemplateVersionDO(Long templateID) throws Exception {
        try {
            SelectQuery uniqueTemplateQuery = new SelectQueryImpl(Table.getTable("DeploymentTemplateVersion"));
            uniqueTemplateQuery.addJoin(new Join("DeploymentTemplateVersion", "DeploymentTemplate",
                    new String[] {"UNIQUE_TEMPLATE_ID"}, new String[] {"UNIQUE_TEMPLATE_ID"}, Join.INNER_JOIN));
            uniqueTemplateQuery.addSelectColumn(new Column(null, "*"));
            uniqueTemplateQuery.setCriteria(new Criteria(Column.getColumn(
                    "DeploymentTemplate", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL));
            return OSDUtil.getInstance().getPersistence().get(uniqueTemplateQuery);
        }
        catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught Exception in getTemplateVersionDO...",e);
            throw e;
        }
    }

    public List<Long> getAllTemplateVersions(Long templateID) throws Exception {
        try {
            List<Long> previousTemplates = new ArrayList<Long>();
            DataObject templateDO = getDeploymentTemplateDO(null);
            Long uniqueTemplateID = (Long) templateDO.getValue("DeploymentTemplate",
                    "UNIQUE_TEMPLATE_ID", new Criteria(Column.getColumn(
                    "DeploymentTemplate", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL));
            Criteria previousTemplateCriteria = new Criteria(Column.getColumn(
                    "DeploymentTemplate", "UNIQUE_TEMPLATE_ID"),
                    uniqueTemplateID, QueryConstants.EQUAL);
            Iterator previousTemplateIte = templateDO.getRows("DeploymentTemplate", previousTemplateCriteria);
            while (previousTemplateIte.hasNext()) {
                Row previousTemplateRow = (Row)previousTemplateIte.next();
                previousTemplates.add((Long)previousTemplateRow.get("TEMPLATE_ID"));
            }

            return previousTemplates;
        }

        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught Exception in getAllTemplateVersions...",e);
            throw e;
        }
    }

    // Returns true when no active template has the given name (case-insensitive).
    public boolean isTemplateNameExists(String templateName) throws Exception {
        try {
            Criteria criteria = new Criteria(Column.getColumn("DeploymentTemplate","TEMPLATE_NAME"), templateName, QueryConstants.EQUAL, false);
            criteria = criteria.and(new Criteria(Column.getColumn("DeploymentTemplate","STATUS"), 1, QueryConstants.EQUAL));
            DataObject dataObject = OSDDeploymentUtil.getInstance().getDeploymentTemplateDO(criteria);
            return dataObject.isEmpty();
        }catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught Exception while Validating TemplateName", ex);
            throw ex;
        }
    }
    
    public Hashtable getTemplateDetailsUI(Long templateID) throws Exception{
        try {
            Criteria templateCriteria = new Criteria(Column.getColumn("DeploymentTemplate","TEMPLATE_ID"),templateID,QueryConstants.EQUAL);
            DataObject templateDO = OSDDeploymentUtil.getInstance().getDeploymentTemplateDO(templateCriteria);
            DataObject postDeploymentDO = OSDDeploymentUtil.getInstance().getPostDeploymentDO(templateID);
            Row templateRow = templateDO.getFirstRow("DeploymentTemplate");
            String templateName = templateRow.get("TEMPLATE_NAME").toString();
            String deleteImageUsers = templateRow.get("DELETE_EXISITING_USERS").toString();
            Long imageID = (Long) templateRow.get("IMAGE_ID");
            Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, QueryConstants.EQUAL);
            DataObject imageDO = OSDImagingUtil.getInstance().getCompleteImageDO(imageCriteria);
            Hashtable templateDetails = new Hashtable();
            templateDetails.put("PostDeploymentSettings",JSONParser.getInstance().parseJson(getPostDeploymentSettingsForTemplate(templateID, imageDO), new Hashtable()));
            templateDetails.put("STORAGE_DETAILS",JSONParser.getInstance().parseJson(getStorageDetailsForImage(imageDO, null), new Hashtable()));
            templateDetails.put("DISK_INFO",JSONParser.getInstance().parseJson(getDiskInfoForImage(imageDO, 0,templateID), new Hashtable()));
            templateDetails.put("TargetDiskSettings",JSONParser.getInstance().parseJson(getTargetSettingsForTemplate(templateRow), new Hashtable()));
            templateDetails.put("TEMPLATE_NAME", templateName);
            templateDetails.put("DEPLOYMENT_TYPE",templateRow.get("DEPLOYMENT_TYPE"));
            templateDetails.put("DELETE_EXISITING_USERS", deleteImageUsers);
            templateDetails.put("CAPTURED_OS", imageDO.getFirstValue("ImageDetails", "CAPTURED_OS"));
            templateDetails.put("IMAGE_NAME", imageDO.getFirstValue("ImageDetails", "IMAGE_NAME"));
            templateDetails.put("isImageAvailable", imageDO.getFirstValue("ImageDetails", "IS_IMAGE_AVAILABLE"));

            if(postDeploymentDO.containsTable("DriverRepository")){
                templateDetails.put("DRIVER_REPOSITORY_NAME",postDeploymentDO.getFirstValue("DriverRepository", "DRIVER_REPOSITORY_NAME"));
            }
            if(postDeploymentDO.containsTable("PackageToTemplateMapping")){
                templateDetails.put("OSDPackages",JSONParser.getInstance().parseJson(getPackagesForTemplate(postDeploymentDO, -1), new Hashtable()));
            }

            return templateDetails;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in getTemplatesJSON",e);
            throw e;
        }
    }
    
    /**
     * Adds a new deployment user unless an active one with the same name and group exists.
     * 
     * @param userName
     * @param password
     * @param groupName
     * @param isComplexPassword
     * @return the new user's ID, or -1 if the user already exists
     * @throws Exception 
     *          message if any Exception occur
     */
    public Long addDeploymentUser(String userName, String password, String groupName, boolean isComplexPassword) throws Exception {
        try {
            if (!isDeploymentUserExists(userName, groupName)) {
                DataObject userDO = OSDUtil.getInstance().getPersistence().constructDataObject();
                Row userRow = new Row("DeploymentUsers");
                userRow.set("USER_NAME", userName);
                userRow.set("PASSWORD", password);
                userRow.set("GROUP_NAME", groupName);
                userRow.set("DEPLOYMENT_USER_STATUS", 1);
                if(isComplexPassword) {
                    userRow.set("PASSWORD_COMLPEXITY",1);
                }
                else {
                    userRow.set("PASSWORD_COMLPEXITY",0);
                }
                userDO.addRow(userRow);
                OSDUtil.getInstance().getPersistence().add(userDO);
                return ((Long) userRow.get("DEPLOYMENT_USER_ID"));
            } 
            else {
                return -1L;
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in addDeploymentUser", e);
            throw e;
        }
    }

    /**
     * Marks the deployment user as deleted by setting its status to 0.
     * 
     * @param userID
     * @throws Exception
     *          message if Exception occur
     */
    public void deleteDeploymentUser(Long userID) throws Exception {
        try {
            DataObject userDO = OSDUtil.getInstance().getPersistence().get("DeploymentUsers", new Criteria(Column.getColumn("DeploymentUsers", "DEPLOYMENT_USER_ID"), userID, QueryConstants.EQUAL));
            userDO.set("DeploymentUsers", "DEPLOYMENT_USER_STATUS", 0);
            OSDUtil.getInstance().getPersistence().update(userDO);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in deleteDeploymentUser", e);
            throw e;
        }
    }
    /**
     * check the DepUser already there in db with the Specified credential.
     * @param userName
     * @param groupName
     * @return true if an active user exists in Db, false if not
     * @throws Exception 
     *          message if Exception occur
     */
    public boolean isDeploymentUserExists(String userName, String groupName) throws Exception {
        try {
            Criteria userCriteria = new Criteria(Column.getColumn("DeploymentUsers", "USER_NAME"), userName, QueryConstants.EQUAL, false);
            userCriteria = userCriteria.and(new Criteria(Column.getColumn("DeploymentUsers", "GROUP_NAME"), groupName, QueryConstants.EQUAL, false));
            userCriteria = userCriteria.and(new Criteria(Column.getColumn("DeploymentUsers", "DEPLOYMENT_USER_STATUS"), 1, QueryConstants.EQUAL));
            return !OSDUtil.getInstance().getPersistence().get("DeploymentUsers", userCriteria).isEmpty();
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception in isDeploymentUserExists", e);
            throw e;
        }
    }
    /**
     * get the deployment user DO
     * @param userCriteria
     * @return deployment user do
     * @throws Exception 
     *          message if Exception occur
     */
    public DataObject getDeploymentUsersDO(Criteria userCriteria) throws Exception {
        try {
            return OSDUtil.getInstance().getPersistence().get("DeploymentUsers", userCriteria);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception in getDeploymentUsersDO",e);
            throw e;
        }
    }
    /**
     * get the properties of all active deployment users.
     * @return list of deployment user properties 
     */
    public List<Properties> getDeploymentUsersDOProps() {
        List<Properties> usersPropsList = new ArrayList<Properties>();
        try {
            DataObject usersDO = getDeploymentUsersDO(new Criteria(Column.getColumn("DeploymentUsers", "DEPLOYMENT_USER_STATUS"), Integer.valueOf(1), QueryConstants.EQUAL));
            Iterator<Row> usersItr = usersDO.getRows("DeploymentUsers");
            while (usersItr.hasNext()) {
                Row userRow = usersItr.next();
                Properties userProp = new Properties();
                String userID = String.valueOf(userRow.get("DEPLOYMENT_USER_ID"));
                String userName = (String) userRow.get("USER_NAME");
                String groupName = (String) userRow.get("GROUP_NAME");
                String passwordComplexity = userRow.get("PASSWORD_COMLPEXITY").toString();
                userProp.setProperty("userID", userID);
                userProp.setProperty("userName", userName);
                userProp.setProperty("groupName", groupName);
                userProp.setProperty("passwordComplexity", passwordComplexity);
                usersPropsList.add(userProp);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting Deployment User properties from db.",e);
        }
        return usersPropsList;
    }
    
    /**
     * Method to get the partition name
     * @param partitionID
     * @return partitionName
     */
    public String getPartitionName(Long partitionID) throws Exception {
        try {
            Criteria imageCriteria = new Criteria(Column.getColumn("ImagePartitions", "PARTITION_ID"), partitionID, QueryConstants.EQUAL);
            DataObject partitionsDO = OSDImagingUtil.getInstance().getImagePartitionDO(imageCriteria);
            if(partitionsDO.isEmpty()){
                return null;
            }
            String partitionName = partitionsDO.getFirstValue("ImagePartitions", "PARTITION_NAME").toString();
            Object partitionLetterValue = partitionsDO.getFirstValue("ImagePartitions", "PARTITION_LETTER");
            String partitionLetter = partitionLetterValue != null ? partitionLetterValue.toString() : null;
            if(partitionLetter != null && !partitionLetter.isEmpty()) {
                partitionName = partitionName+" ( "+partitionLetter+" :) ";
            }
            return partitionName;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "caught exception in getting partitionName  : ",ex);
            throw ex;
        }
    }

    /**
     * Method to get the partition file type
     * @param partitionID
     * @return fileType
     */
    public String getPartitionFileType(Long partitionID) throws Exception {
        try {
            Criteria imageCriteria = new Criteria(Column.getColumn("ImagePartitions", "PARTITION_ID"), partitionID, QueryConstants.EQUAL);
            DataObject partitionsDO = OSDImagingUtil.getInstance().getImagePartitionDO(imageCriteria);
            if (partitionsDO.isEmpty()) {
                return null;
            }
            return partitionsDO.getFirstValue("ImagePartitions", "PARTITION_FILE_TYPE").toString();
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "caught exception in getting fileType  : ",ex);
            throw ex;
        }
    }

    public JSONObject getDeploymentInProgressJSON(DataObject deploymentProgressDO) throws Exception {
        try {
            JSONObject deploymentProgressJSON = new JSONObject();
            Iterator<Row> deploymentProgressItr = deploymentProgressDO.getRows("DeploymentInProgress");
            while (deploymentProgressItr.hasNext()) {
                Row row = deploymentProgressItr.next();
                JSONObject progressJSON = new JSONObject();
                progressJSON.put("TOTAL_SIZE", row.get("TOTAL_SIZE"));
                progressJSON.put("COMPLETED_SIZE", row.get("COMPLETED_SIZE"));
                progressJSON.put("COMPLETED_PERCENT", row.get("COMPLETED_PERCENT"));
                progressJSON.put("ESTIMATED_TIME", row.get("ESTIMATED_TIME"));
                progressJSON.put("SPEED", row.get("SPEED"));
                Long partitionID = (Long) row.get("PARTITION_ID");
                progressJSON.put("PARTITION_ID", partitionID);
                if (partitionID != null && partitionID != -1){
                    progressJSON.put("PARTITION_FILE_TYPE",getPartitionFileType(partitionID));
                    deploymentProgressJSON.put(getPartitionName(partitionID), progressJSON);
                }
                else {
                    deploymentProgressJSON.put("ALL_DEPLOYMENT", progressJSON);
                }
            }
            return deploymentProgressJSON;
        }
        catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception while getting DeploymentProgress detail : ", ex);
            throw ex;
        }
    }

    public JSONObject getDeploymentDetailsJSON(DataObject deploymentDetailsDO, String kbUrl) throws Exception {
        try {
            JSONObject deploymentDetails = new JSONObject();
            deploymentDetails.put("MAC_ADDRESS", OSDUtil.getInstance().getMACAddressFromId(Long.parseLong(deploymentDetailsDO.getFirstValue("DeploymentDetails", "MAC_ADDRESS_ID").toString())));
            deploymentDetails.put("START_TIME", (Long) deploymentDetailsDO.getFirstValue("DeploymentDetails", "START_TIME"));
            deploymentDetails.put("COMPLETED_TIME", (Long) deploymentDetailsDO.getFirstValue("DeploymentDetails", "COMPLETED_TIME"));
            deploymentDetails.put("DEPLOYMENT_STATUS", deploymentDetailsDO.getFirstValue("DeploymentDetails", "DEPLOYMENT_STATUS"));
            deploymentDetails.put("REMARKS", deploymentDetailsDO.getFirstValue("DeploymentDetails", "REMARKS") + kbUrl);
            Long templateID = ((Long) deploymentDetailsDO.getFirstValue("DeploymentDetails", "TEMPLATE_ID"));
            String templateName = this.getTemplateName(templateID);
            deploymentDetails.put("TEMPLATE_ID", templateID);
            deploymentDetails.put("TEMPLATE_NAME", templateName);
            return deploymentDetails;
        }
        catch (Exception ex) {
            osdLogger.log(Level.WARNING, "caught Exception in getting deploymentAudit : ", ex);
            throw ex;
        }
    }

    public JSONObject getCompleteDeploymentAuditJSON(Long deploymentID) throws Exception {
        try {
            DataObject dAuditDO = this.getDeploymentInProgressDO(deploymentID);
            return Do2JsonConverter.getJsonObject(dAuditDO);
        }
        catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception while getting DeploymentProgress : " + ex);
            throw ex;
        }
    }

    public String getTemplateName(Long templateID) throws Exception {
        try {
            Criteria templateCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL);
            DataObject templateDO = OSDDeploymentUtil.getInstance().getDeploymentTemplateDO(templateCriteria);
            return templateDO.getFirstRow("DeploymentTemplate").get("TEMPLATE_NAME").toString();
        }
        catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception while getting templateName : " + ex);
            throw ex;
        }
    }

    public JSONObject getPDSIDChangeJSON(Long deploymentID) throws Exception {
        JSONObject pdSIDChangeJSON = new JSONObject();
        try {
            DataObject sidChangeDO = getSIDChangeDOForDeployment(deploymentID);
            if (!sidChangeDO.isEmpty()) {
                pdSIDChangeJSON.put("DEPLOYMENT_ID", sidChangeDO.getFirstValue("PDSIDChange", "DEPLOYMENT_ID"));
                pdSIDChangeJSON.put("REMARKS", sidChangeDO.getFirstValue("PDSIDChange", "REMARKS"));
                pdSIDChangeJSON.put("STATUS", sidChangeDO.getFirstValue("PDSIDChange", "STATUS"));
            }
            return pdSIDChangeJSON;
        }
        catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception while getting sidChangeJSON : ", ex);
            throw ex;
        }
    }

    public JSONObject getPDComputerChangeJSON(Long deploymentID) throws Exception {
        JSONObject pdCompChangeJSON = new JSONObject();
        try {
            DataObject compChangeDO = getComputerNameChangeDO(deploymentID);
            if (!compChangeDO.isEmpty()) {
                pdCompChangeJSON.put("COMPUTER_NAME_CHANGE_ID", compChangeDO.getFirstValue("PDComputerNameChange", "COMPUTER_NAME_CHANGE_ID"));
                pdCompChangeJSON.put("DEPLOYMENT_ID", compChangeDO.getFirstValue("PDComputerNameChange", "DEPLOYMENT_ID"));
                pdCompChangeJSON.put("REMARKS", compChangeDO.getFirstValue("PDComputerNameChange", "REMARKS"));
                pdCompChangeJSON.put("STATUS", compChangeDO.getFirstValue("PDComputerNameChange", "STATUS"));
            }
            return pdCompChangeJSON;
        }
        catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception while getting computerChangeJSON : ", ex);
            throw ex;
        }
    }

    public JSONObject getPDUserChangeJSON(Long deploymentID) throws Exception {
        JSONObject pdUsersChangeJSON = new JSONObject();
        try {
            DataObject userAccDO = getUserAccountsDO(deploymentID);
            if (!userAccDO.isEmpty()) {
                Iterator<Row> itr = (Iterator<Row>) userAccDO.getRows("PDUserManagement");
                while (itr.hasNext()) {
                    Row userRow = itr.next();
                    JSONObject userJSON = new JSONObject();
                    userJSON.put("DEPLOYMENT_ID", userRow.get("DEPLOYMENT_ID"));
                    userJSON.put("DEPLOYMENT_USER_ID", userRow.get("DEPLOYMENT_USER_ID"));
                    userJSON.put("REMARKS", userRow.get("REMARKS"));
                    userJSON.put("STATUS", userRow.get("STATUS"));
                    userJSON.put("IS_DOMAIN_USER", false);
                    pdUsersChangeJSON.put(userRow.get("DEPLOYMENT_USER_ID").toString(), userJSON);
                }
            }
            return pdUsersChangeJSON;
        }
        catch (Exception ex) {
            this.osdLogger.log(Level.WARNING, "Caught exception in getPDUserChangeJSON : ", ex);
            throw ex;
        }
    }

}
