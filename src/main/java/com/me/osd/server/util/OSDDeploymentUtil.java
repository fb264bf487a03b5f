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
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Lookup helpers that read deployment, driver, template and post-deployment records
 * through the persistence layer, each logging and rethrowing on failure.
 */
public class OSDDeploymentUtil {
    
    public static String userType = "USER_TYPE";
    public static String imageUser = "imageUser";
    public static String domainUser = "domainUser";
    public static String localUser = "localUser";
    private static OSDDeploymentUtil osdDeploymentUtil = null;
    private Logger osdLogger = Logger.getLogger("OSDLogger");
    
    public static synchronized OSDDeploymentUtil getInstance() {
        if (osdDeploymentUtil == null) {
            osdDeploymentUtil = new OSDDeploymentUtil();
        }
        return osdDeploymentUtil;
    }
    
    public DataObject getDeploymentDetailsDO(Criteria deploymentCriteria) throws Exception {
        try{

            SelectQuery query= new SelectQueryImpl(Table.getTable("DeploymentDetails"));
            query.addJoin(new Join("DeploymentDetails", "DeploymentErrorCode", new String[] { "DEPLOYMENT_ID"}, new String[] { "DEPLOYMENT_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("DeploymentDetails", "DeploymentToBranchOfficeRel", new String[] { "DEPLOYMENT_ID"}, new String[] { "DEPLOYMENT_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(new Column(null,"*"));
            if(deploymentCriteria != null){
                query.setCriteria(deploymentCriteria);
            }

            DataObject deploymentDO = OSDUtil.getInstance().getPersistence().get(query);
            return deploymentDO;

        }catch(DataAccessException e){
            osdLogger.log(Level.WARNING,"Caught exception in getDeploymentDetailsDO",e);
            throw e;
        }
    }
    
    public DataObject getDeploymentDetailsToTemplateDO(Criteria deploymentCriteria) throws Exception {
        try{

            SelectQuery query= new SelectQueryImpl(Table.getTable("DeploymentDetails"));
            query.addJoin(new Join("DeploymentDetails", "DeploymentTemplate", new String[] { "TEMPLATE_ID"}, new String[] { "TEMPLATE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("DeploymentDetails", "DeploymentErrorCode", new String[] { "DEPLOYMENT_ID"}, new String[] { "DEPLOYMENT_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("DeploymentDetails", "DeploymentToBranchOfficeRel", new String[] { "DEPLOYMENT_ID"}, new String[] { "DEPLOYMENT_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(new Column(null,"*"));
            if(deploymentCriteria != null){
                query.setCriteria(deploymentCriteria);
            }

            DataObject deploymentDO = OSDUtil.getInstance().getPersistence().get(query);
            return deploymentDO;

        }catch(DataAccessException e){
            osdLogger.log(Level.WARNING,"Caught exception in getDeploymentDetailsDO",e);
            throw e;
        }
    }
    
    public DataObject getDeploymentDetailsDO(Long deploymentID) throws Exception {
            try{

                SelectQuery query= new SelectQueryImpl(Table.getTable("DeploymentDetails"));
                query.addJoin(new Join("DeploymentDetails", "DeploymentErrorCode", new String[] { "DEPLOYMENT_ID"}, new String[] { "DEPLOYMENT_ID"}, Join.LEFT_JOIN));
                query.addJoin(new Join("DeploymentDetails", "DeploymentToBranchOfficeRel", new String[] { "DEPLOYMENT_ID"}, new String[] { "DEPLOYMENT_ID"}, Join.LEFT_JOIN));
                query.addSelectColumn(new Column(null,"*"));
                query.setCriteria(new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentID,QueryConstants.EQUAL));
                


                DataObject deploymentDO = OSDUtil.getInstance().getPersistence().get(query);
                return deploymentDO;

            }catch(DataAccessException e){
                osdLogger.log(Level.WARNING,"Caught exception in getDeploymentDetailsDO",e);
                throw e;
            }
    }

    public DataObject getCompleteDeploymentDetailsDO(Long deploymentID) throws Exception {
            try{

                SelectQuery query = new SelectQueryImpl(Table.getTable("DeploymentDetails"));
                query.addJoin(new Join("DeploymentDetails", "DeploymentErrorCode", new String[]{"DEPLOYMENT_ID"}, new String[]{"DEPLOYMENT_ID"}, Join.LEFT_JOIN));
                query.addJoin(new Join("DeploymentDetails", "MacAddrComputerMapping", new String[]{"MAC_ADDRESS_ID"}, new String[]{"MAC_ADDRESS_ID"}, Join.INNER_JOIN));
                query.addJoin(new Join("MacAddrComputerMapping", "Manufacturer", new String[]{"MANUFACTURER_ID"}, new String[]{"MANUFACTURER_ID"}, Join.INNER_JOIN));
                query.addJoin(new Join("MacAddrComputerMapping", "Model", new String[]{"MODEL_ID"}, new String[]{"MODEL_ID"}, Join.INNER_JOIN));
                query.addSelectColumn(new Column(null, "*"));
                query.setCriteria(new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL));

                DataObject deploymentDO = OSDUtil.getInstance().getPersistence().get(query);
                return deploymentDO;

            }catch(DataAccessException e){
                osdLogger.log(Level.WARNING,"Caught exception in getCompleteDeploymentDetailsDO",e);
                throw e;
            }
    }
    public DataObject getAllDeploymentTemplates() throws Exception{
        try{
            return OSDUtil.getInstance().getPersistence().get("DeploymentTemplate", (Criteria) null);
        }catch(Exception ex){
            osdLogger.log(Level.WARNING,"Caught exception in getAllDeploymentTemplates");
            throw ex;
        }
    }
    
    public DataObject getDeploymentDetailsDO(Long macAddressId,Long timestamp,Long deploymentId) throws Exception {
        try{
            Criteria deploymentCriteria = new Criteria(Column.getColumn("DeploymentDetails", "MAC_ADDRESS_ID"),macAddressId ,QueryConstants.EQUAL,false);
            if(deploymentId != -1){
                deploymentCriteria = deploymentCriteria.and(new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"),deploymentId ,QueryConstants.EQUAL));
            }else{
                deploymentCriteria = deploymentCriteria.and( new Criteria(Column.getColumn("DeploymentDetails", "TIMESTAMP"), timestamp, QueryConstants.EQUAL));
            }
            DataObject deploymentDO = getDeploymentDetailsDO(deploymentCriteria);
            if( (deploymentDO == null) || (deploymentDO.isEmpty()) ) {
                if(deploymentId != -1){
                    deploymentCriteria = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"),deploymentId ,QueryConstants.EQUAL);
                }else{
                    deploymentCriteria = new Criteria(Column.getColumn("DeploymentDetails", "TIMESTAMP"), timestamp, QueryConstants.EQUAL);
                }
                deploymentDO = getDeploymentDetailsDO(deploymentCriteria);
            }
            return deploymentDO;
        }catch(DataAccessException e){
            osdLogger.log(Level.WARNING,"Caught exception in getDeploymentDetailsDO",e);
            throw e;
        }
    }

    public DataObject getComputerNameChangeDO(Long deploymentID) throws Exception {
        try{
            Criteria criteria = null;
            if(deploymentID != null){
                criteria = new Criteria(Column.getColumn("PDComputerNameChange", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL);
            }
            return OSDUtil.getInstance().getPersistence().get("PDComputerNameChange", criteria);
         }catch(DataAccessException e){
            osdLogger.log(Level.WARNING,"Caught exception in getComputerNameChangeDO",e);
            throw e;
        }
    }

  public DataObject getDomainChangeDO(Long deploymentID) throws Exception {
        try{
            Criteria criteria = null;
            if(deploymentID != null){
                criteria = new Criteria(Column.getColumn("PDDomainChange", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL);
            }
            return OSDUtil.getInstance().getPersistence().get("PDDomainChange", criteria);
         }catch(DataAccessException e){
            osdLogger.log(Level.WARNING,"Caught exception in getDomainChangeDO",e);
            throw e;
        }
    }

   public DataObject getUserAccountsDO(Long deploymentID) throws Exception {
        try{
            Criteria criteria = null;
            if(deploymentID != null){
                criteria = new Criteria(Column.getColumn("PDUserManagement", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL);
            }
            return OSDUtil.getInstance().getPersistence().get("PDUserManagement", criteria);
         }catch(DataAccessException e){
            osdLogger.log(Level.WARNING,"Caught exception in getUserAccountsDO",e);
            throw e;
        }
    }

   public DataObject getDomainUserAccountsDO(Long deploymentID) throws Exception {
        try{
            Criteria criteria = null;
            if(deploymentID != null){
                criteria = new Criteria(Column.getColumn("PDDomainUserManagement", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL);
            }
            return OSDUtil.getInstance().getPersistence().get("PDDomainUserManagement", criteria);
         }catch(DataAccessException e){
            osdLogger.log(Level.WARNING,"Caught exception in getDomainUserAccountsDO",e);
            throw e;
        }
    }

      public DataObject getDomainOUDO(Long deploymentID) throws Exception {
        try{
            Criteria criteria = null;
            if(deploymentID != null){
                criteria = new Criteria(Column.getColumn("PDDomainOUManagement", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL);
            }
            return OSDUtil.getInstance().getPersistence().get("PDDomainOUManagement", criteria);
         }catch(DataAccessException e){
            osdLogger.log(Level.WARNING,"Caught exception in getDomainUserAccountsDO",e);
            throw e;
        }
    }

   public DataObject getPackagesDO(Long deploymentID) throws Exception {
        try{
            Criteria criteria = null;
            if(deploymentID != null){
                criteria = new Criteria(Column.getColumn("PDPackageManagement", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL);
            }
            return OSDUtil.getInstance().getPersistence().get("PDPackageManagement", criteria);
         }catch(DataAccessException e){
            osdLogger.log(Level.WARNING,"Caught exception in getUserAccountsDO",e);
            throw e;
        }
    }
   
   public DataObject getDriverInstallationInProgressDO(Long deploymentID) throws Exception {
        try{
            Criteria criteria = null;
            if(deploymentID != null){
                criteria = new Criteria(Column.getColumn("PDDriverInProgress", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL);
            }
            return OSDUtil.getInstance().getPersistence().get("PDDriverInProgress", criteria);
        }catch(DataAccessException e){
            osdLogger.log(Level.WARNING,"Caught exception in getDriverInstallationInProgressDO",e);
            throw e;
        }
    }
   
   public DataObject getDriverDetailsDO(Long driverID) throws Exception {
        try{
            Criteria criteria = null;
            if(driverID != null){
                criteria = new Criteria(Column.getColumn("DeploymentDriverDetails", "DRIVER_ID"), driverID, QueryConstants.EQUAL);
            }
            return OSDUtil.getInstance().getPersistence().get("DeploymentDriverDetails", criteria);
        }catch(DataAccessException e){
            osdLogger.log(Level.WARNING,"Caught exception in getDriverDetailsDO",e);
            throw e;
        }
    }
   
   public DataObject getDriverDetailsDO(String driverName,String driverDescription) throws Exception {
        try{
            Criteria criteria = null;
            if( (driverName != null) && (driverDescription != null) ){
                criteria = new Criteria(Column.getColumn("DeploymentDriverDetails", "DRIVER_NAME"), driverName, QueryConstants.EQUAL,false);
                criteria = criteria.and( new Criteria(Column.getColumn("DeploymentDriverDetails", "DESCRIPTION"), driverDescription, QueryConstants.EQUAL,false));
            }else if(driverName != null) {
                criteria = new Criteria(Column.getColumn("DeploymentDriverDetails", "DRIVER_NAME"), driverName, QueryConstants.EQUAL,false);
            }else if(driverDescription != null) {
                criteria = new Criteria(Column.getColumn("DeploymentDriverDetails", "DESCRIPTION"), driverDescription, QueryConstants.EQUAL,false);
            }
            return OSDUtil.getInstance().getPersistence().get("DeploymentDriverDetails", criteria);
        }catch(DataAccessException e){
            osdLogger.log(Level.WARNING,"Caught exception in getDriverInstallationInProgressDO",e);
            throw e;
        }
    }
   
   public int getAdditionalDriverDetailsDO(Long driverID,ArrayList idList,int idType) throws Exception {
        Connection connection = null;
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        try{
            int matchingCount = 0;
            SelectQuery query = new SelectQueryImpl(Table.getTable("AdditionalDriverDetails"));
            Column additionalDriverIDCol = new Column("AdditionalDriverDetails","DRIVER_DETAILS_ID");
            additionalDriverIDCol = additionalDriverIDCol.count();
            Criteria criteria = null;
            if( (driverID != null) && (idList != null) ){
                criteria = new Criteria(Column.getColumn("AdditionalDriverDetails", "DRIVER_ID"), driverID, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("AdditionalDriverDetails", "ID_TYPE"), idType, QueryConstants.EQUAL));
                criteria = criteria.and(new Criteria(Column.getColumn("AdditionalDriverDetails", "ID"), idList.toArray() ,8)); //8-QueryConstants.IN
            }
            if(criteria != null){
                query.setCriteria(criteria);
            }
            query.addSelectColumn(additionalDriverIDCol);
            connection = relationalAPI.getConnection();
            DataSet ds = relationalAPI.executeQuery(query,connection);
            while(ds.next()){
                Object value = ds.getValue(1);
                if(value != null){
                    matchingCount = (Integer)value;
                }
            }
            ds.close();
            return matchingCount;
        }catch(Exception e){
            osdLogger.log(Level.WARNING,"Caught exception in getAdditionalDriverDetailsDO",e);
            throw e;
        }finally{
            if ( connection != null ){
                connection.close();
            }
        }
    }
   
   
   public DataObject getDeploymentInProgressDO(Long deploymentID) throws Exception{
      try {
          SelectQuery deploymentQuery = new SelectQueryImpl(Table.getTable("DeploymentInProgress"));
          deploymentQuery.addJoin(new Join("DeploymentInProgress", "ImagePartitions", new String[]{"PARTITION_ID"}, new String[]{"PARTITION_ID"}, Join.LEFT_JOIN));
          deploymentQuery.setCriteria(new Criteria(Column.getColumn("DeploymentInProgress", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL));
          deploymentQuery.addSelectColumn(Column.getColumn("ImagePartitions", "PARTITION_ID"));
          deploymentQuery.addSelectColumn(Column.getColumn("ImagePartitions", "PARTITION_NAME"));
          deploymentQuery.addSelectColumn(Column.getColumn("ImagePartitions", "PARTITION_CAPACITY"));
          deploymentQuery.addSelectColumn(Column.getColumn("ImagePartitions", "PARTITION_FILE_TYPE"));
          deploymentQuery.addSelectColumn(Column.getColumn("ImagePartitions", "PARTITION_LETTER"));
          deploymentQuery.addSelectColumn(Column.getColumn("ImagePartitions", "PARTITION_USED_SPACE"));
          deploymentQuery.addSelectColumn(Column.getColumn("ImagePartitions", "IS_ENCRYPTED"));
          deploymentQuery.addSelectColumn(Column.getColumn("ImagePartitions", "PARTITION_TYPE"));
          deploymentQuery.addSelectColumn(Column.getColumn("DeploymentInProgress", "INPROGRESS_ID"));
          deploymentQuery.addSelectColumn(Column.getColumn("DeploymentInProgress", "PARTITION_ID"));
          deploymentQuery.addSelectColumn(Column.getColumn("DeploymentInProgress", "COMPLETED_PERCENT"));
          deploymentQuery.addSelectColumn(Column.getColumn("DeploymentInProgress", "COMPLETED_SIZE"));
          deploymentQuery.addSelectColumn(Column.getColumn("DeploymentInProgress", "ESTIMATED_TIME"));
          deploymentQuery.addSelectColumn(Column.getColumn("DeploymentInProgress", "SPEED"));
          deploymentQuery.addSelectColumn(Column.getColumn("DeploymentInProgress", "TOTAL_SIZE"));
          return OSDUtil.getInstance().getPersistence().get(deploymentQuery);
          
      } catch (DataAccessException e) {
          osdLogger.log(Level.WARNING, "Caught exception in getDeploymentInProgressDO", e);
          throw e;
      }
   }
   
    public DataObject getDeploymentTemplateDO(Criteria templateCriteria) throws Exception {
     DataObject requiredDO = null;
        try{
            requiredDO = OSDUtil.getInstance().getPersistence().get("DeploymentTemplate", templateCriteria);
        }catch(DataAccessException e){
            osdLogger.log(Level.WARNING,"Caught exception in getDeploymentTemplateDO",e);
            throw e;
        }
        return requiredDO;
    }
    
    public DataObject getPostDeploymentDO(Long templateID) throws Exception {
        DataObject templateDeploymentDO = null;        
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("PostDeploymentActions"));
            query.addJoin(new Join("PostDeploymentActions", "TargetComputerDetails", new String[]{"ACTIONS_ID"}, new String[]{"ACTIONS_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("TargetComputerDetails", "Credential", new String[]{"SET_CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("PostDeploymentActions", "UsersToTemplateMapping", new String[]{"ACTIONS_ID"}, new String[]{"ACTIONS_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("UsersToTemplateMapping", "DeploymentUsers", new String[]{"DEPLOYMENT_USER_ID"}, new String[]{"DEPLOYMENT_USER_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("PostDeploymentActions", "DomainUsersToTemplateMapping", new String[]{"ACTIONS_ID"}, new String[]{"ACTIONS_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("DomainUsersToTemplateMapping", "DomainUserAccounts", new String[]{"DOMAIN_USER_ACCOUNT_ID"}, new String[]{"DOMAIN_USER_ACCOUNT_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("PostDeploymentActions", "DomainOUToTemplateMapping", new String[]{"ACTIONS_ID"}, new String[]{"ACTIONS_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("DomainOUToTemplateMapping", "DomainOU", new String[]{"DOMAIN_OU_ID"}, new String[]{"DOMAIN_OU_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("PostDeploymentActions", "DeploymentDrivers", new String[]{"ACTIONS_ID"}, new String[]{"ACTIONS_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("DeploymentDrivers", "DriverRepository", new String[]{"DRIVER_REPOSITORY_ID"}, new String[]{"DRIVER_REPOSITORY_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("PostDeploymentActions", "PackageToTemplateMapping", new String[]{"ACTIONS_ID"}, new String[]{"ACTIONS_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(new Column(null, "*"));
            if( templateID != null ) {
                query.setCriteria( new Criteria(Column.getColumn("PostDeploymentActions","TEMPLATE_ID"), templateID, QueryConstants.EQUAL));
            }
            templateDeploymentDO = OSDUtil.getInstance().getPersistence().get(query);            
            return templateDeploymentDO;
        }catch(DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting Post Deployment DO : ", e);
            throw e;
        }
    }
    
}
