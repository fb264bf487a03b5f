/*
 * Reads and writes the records behind OS deployment: deployment runs and their post-deployment
 * results, deployment templates with their partitions, users, domain, drivers and packages,
 * deployed MAC addresses and their license states, and the tracking of live deployments. Most
 * methods build a query through OSDUtil's persistence or RelationalAPI, then either log and
 * rethrow or, for status and cleanup work, log and swallow the failure. Template data enters
 * through addOrModifyTemplate, spread over several tables keyed by TEMPLATE_ID and ACTIONS_ID, and
 * leaves through getTemplatesJSON, which nests disk, storage, image and post-deployment settings
 * into one JSON document per template. DEPLOYMENT_STATUS codes in DeploymentDetails drive
 * OSDCurrentDeploymentTargets tracking, the timeout sweeps and the HTML and export status
 * renderers. Callers share one instance from getInstance, whose only instance state is its logger.
 */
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
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import java.util.Hashtable;
import java.util.Iterator;
import org.json.JSONArray;
import org.json.JSONObject;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.admin.DomainHandler;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.osd.server.constants.OSDConstants;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.osd.server.admin.OSDPackage;
import com.me.osd.server.admin.OSDShareRepository;
import java.io.File;
import java.net.URLDecoder;
import java.util.List;
import java.util.Set;
import com.adventnet.persistence.json.Do2JsonConverter;
import javax.servlet.http.HttpServletResponse;
import com.me.osd.server.license.OSDLicenseUtil;
import java.security.SecureRandom;
import com.adventnet.client.components.web.TransformerContext;
import org.apache.commons.io.FileUtils;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;

/**
 * Lookup helpers that read deployment, driver, template and post-deployment records
 * through the persistence layer, each logging and rethrowing on failure.
 */
public class OSDDeploymentUtil {
    
    /**
     * Key under which each user entry of the template JSON carries its kind; addOrModifyTemplate
     * reads it and compares the value with imageUser, domainUser and localUser below.
     */
    public static String userType = "USER_TYPE";
    /**
     * USER_TYPE value for an image user entry: addOrModifyTemplate copies that entry's
     * DELETE_IMAGE_USERS flag into the template row's DELETE_EXISITING_USERS instead of adding a
     * mapping row.
     */
    public static String imageUser = "imageUser";
    /**
     * USER_TYPE value that makes addOrModifyTemplate create or reuse a DomainUserAccounts row
     * through addDomainUserAccount and map it to the template's post-deployment actions.
     */
    public static String domainUser = "domainUser";
    /**
     * USER_TYPE value for an entry that names an existing DEPLOYMENT_USER_ID; it is linked to the
     * template through a UsersToTemplateMapping row.
     */
    public static String localUser = "localUser";
    /**
     * Lazily created shared instance, assigned only inside the synchronized getInstance.
     */
    private static OSDDeploymentUtil osdDeploymentUtil = null;
    /**
     * Every method logs through this named logger, at WARNING or SEVERE, before it rethrows or
     * swallows a failure.
     */
    private Logger osdLogger = Logger.getLogger("OSDLogger");
    
    /**
     * Synchronizing the whole method makes the null check and the assignment atomic, so concurrent
     * first callers still end up with one instance.
     */
    public static synchronized OSDDeploymentUtil getInstance() {
        if (osdDeploymentUtil == null) {
            osdDeploymentUtil = new OSDDeploymentUtil();
        }
        return osdDeploymentUtil;
    }
    
    /**
     * Fetches deployment runs with their error codes and remote-office mapping. Both joins are
     * left joins, so a run with neither still comes back; a null criteria returns every run.
     * isDeploymentInProgress, getTemplateConfiguredStatus and deleteDeploymentAudit all go through
     * this overload.
     */
    public DataObject getDeploymentDetailsDO(Criteria deploymentCriteria) throws Exception {
        try{

            SelectQuery query= new SelectQueryImpl(Table.getTable("DeploymentDetails"));
            query.addJoin(new Join("DeploymentDetails", "DeploymentErrorCode", new String[] { "DEPLOYMENT_ID"}, new String[] { "DEPLOYMENT_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("DeploymentDetails", "DeploymentToBranchOfficeRel", new String[] { "DEPLOYMENT_ID"}, new String[] { "DEPLOYMENT_ID"}, Join.LEFT_JOIN));
            // A null table with "*" selects the columns of every joined table, so the returned
            // DataObject holds DeploymentErrorCode and DeploymentToBranchOfficeRel rows next to
            // the DeploymentDetails rows.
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
    
    /**
     * Same as the criteria overload above, with an added inner join to DeploymentTemplate. Runs
     * whose TEMPLATE_ID has no template row are dropped, and template columns can appear in the
     * criteria and be read from the result.
     */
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
    
    /**
     * Single-run variant keyed by DEPLOYMENT_ID. An unknown id yields an empty DataObject, not an
     * exception; stopDeployment and updateDeploymentInitiatedByStatus test that case with isEmpty.
     */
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

    /**
     * Fetches one run together with the machine it targeted. MacAddrComputerMapping, Manufacturer
     * and Model are inner joined, so the result is empty when the MAC has no computer mapping,
     * manufacturer or model row, even if the DeploymentDetails row exists.
     */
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
    /**
     * Reads every DeploymentTemplate row with no criteria, so hidden rows (STATUS 0) and older
     * versions that addOrModifyTemplate set to STATUS 2 are included.
     */
    public DataObject getAllDeploymentTemplates() throws Exception{
        try{
            return OSDUtil.getInstance().getPersistence().get("DeploymentTemplate", (Criteria) null);
        }catch(Exception ex){
            // This log call passes no exception, so the stack trace reaches the caller only
            // through the rethrow.
            osdLogger.log(Level.WARNING,"Caught exception in getAllDeploymentTemplates");
            throw ex;
        }
    }
    
    /**
     * Finds a run reported by a client. MAC_ADDRESS_ID is combined with DEPLOYMENT_ID when
     * deploymentId is not -1, and with TIMESTAMP otherwise; if that finds nothing, the same id or
     * timestamp is tried without the MAC filter. For example, (mac 7, timestamp 1700, id -1) first
     * asks for MAC 7 and TIMESTAMP 1700, then for TIMESTAMP 1700 alone. deploymentId is unboxed
     * for the -1 test, so it must not be null.
     */
    public DataObject getDeploymentDetailsDO(Long macAddressId,Long timestamp,Long deploymentId) throws Exception {
        try{
            Criteria deploymentCriteria = new Criteria(Column.getColumn("DeploymentDetails", "MAC_ADDRESS_ID"),macAddressId ,QueryConstants.EQUAL,false);
            if(deploymentId != -1){
                deploymentCriteria = deploymentCriteria.and(new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"),deploymentId ,QueryConstants.EQUAL));
            }else{
                deploymentCriteria = deploymentCriteria.and( new Criteria(Column.getColumn("DeploymentDetails", "TIMESTAMP"), timestamp, QueryConstants.EQUAL));
            }
            DataObject deploymentDO = getDeploymentDetailsDO(deploymentCriteria);
            // Second pass without MAC_ADDRESS_ID, so a run recorded against another MAC id is
            // still found by its id or timestamp alone.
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

    /**
     * Computer-rename results recorded for one run. A null deploymentID drops the filter and
     * returns the records of every run; the PD lookups below (domain change, users, domain users,
     * OUs, packages, driver progress) follow the same rule.
     */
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

  /**
   * Domain-change results for a run, read by getPDDomainChangeJSON, which reports only the first
   * row.
   */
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

   /**
    * Local user-account results for a run; getPDUserChangeJSON turns each row into an entry keyed
    * by DEPLOYMENT_USER_ID.
    */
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

   /**
    * Domain user-account results for a run, read by getPDDomainUserChangeJSON and keyed there by
    * DOMAIN_USER_ACCOUNT_ID.
    */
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

      /**
       * OU placement results for a run; getPDDomainOUJSON keys them by DOMAIN_OU_ID.
       */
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

   /**
    * Package installation results for a run; getPDPackageInstallationJSON keys them by
    * PACKAGE_MANAGEMENT_ID.
    */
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
   
   /**
    * Driver installation progress for a run; getPDDriverStatusJSON reports only the first row.
    */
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
   
   /**
    * Driver catalogue lookup by DRIVER_ID; a null id returns the whole DeploymentDriverDetails
    * table.
    */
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
   
   /**
    * Driver lookup by name, description or both. When both are given they are ANDed, when one is
    * given only that one filters, and when neither is given every driver is returned. The false
    * flag on each Criteria requests a case-insensitive match, so "Net Adapter" and "net adapter"
    * hit the same row.
    */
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
   
   /**
    * Counts AdditionalDriverDetails rows of a driver whose ID_TYPE equals idType and whose ID is
    * in idList, with a COUNT query run straight through RelationalAPI instead of loading rows. If
    * driverID or idList is null no filter is set and every row is counted. The connection is
    * closed in finally whether or not the query succeeds.
    */
   public int getAdditionalDriverDetailsDO(Long driverID,ArrayList idList,int idType) throws Exception {
        Connection connection = null;
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        try{
            int matchingCount = 0;
            SelectQuery query = new SelectQueryImpl(Table.getTable("AdditionalDriverDetails"));
            Column additionalDriverIDCol = new Column("AdditionalDriverDetails","DRIVER_DETAILS_ID");
            // count() turns the column into COUNT(DRIVER_DETAILS_ID), so the query returns a
            // single aggregate row.
            additionalDriverIDCol = additionalDriverIDCol.count();
            Criteria criteria = null;
            if( (driverID != null) && (idList != null) ){
                criteria = new Criteria(Column.getColumn("AdditionalDriverDetails", "DRIVER_ID"), driverID, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("AdditionalDriverDetails", "ID_TYPE"), idType, QueryConstants.EQUAL));
                // IN against the list's elements: for idList ["A","B"] the filter keeps rows whose
                // ID is A or B.
                criteria = criteria.and(new Criteria(Column.getColumn("AdditionalDriverDetails", "ID"), idList.toArray() ,QueryConstants.IN)); //8-QueryConstants.IN
            }
            if(criteria != null){
                query.setCriteria(criteria);
            }
            query.addSelectColumn(additionalDriverIDCol);
            connection = relationalAPI.getConnection();
            DataSet ds = relationalAPI.executeQuery(query,connection);
            // The aggregate yields one row; the loop keeps the last non-null value, so
            // matchingCount stays 0 only if that value is null. Three matching IDs give a result
            // of 3.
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
   
   
   /**
    * Loads the progress rows of one run with the image partition each one names. The left join
    * keeps progress rows whose PARTITION_ID matches no partition, such as -1, which
    * getDeploymentInProgressJSON files under ALL_DEPLOYMENT.
    */
   public DataObject getDeploymentInProgressDO(Long deploymentID) throws Exception{
      try {
          SelectQuery deploymentQuery = new SelectQueryImpl(Table.getTable("DeploymentInProgress"));
          deploymentQuery.addJoin(new Join("DeploymentInProgress", "ImagePartitions", new String[]{"PARTITION_ID"}, new String[]{"PARTITION_ID"}, Join.LEFT_JOIN));
          deploymentQuery.setCriteria(new Criteria(Column.getColumn("DeploymentInProgress", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL));
          // Columns are listed one by one instead of "*"; PARTITION_ID is selected from both
          // tables, so the join key is present on each side of the resulting DataObject.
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
   
    /**
     * Plain DeploymentTemplate read. A null criteria returns every template, which
     * getAllTemplateVersions relies on to search across versions.
     */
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
    
    /**
     * Loads a template's post-deployment actions with every optional section: target computer and
     * its credential, local users, domain users, OUs, drivers with their repositories, and package
     * mappings. All joins are left joins, so a section the template lacks is simply missing from
     * the DataObject; getPostDeploymentSettingsForTemplate, getTemplateDetailsUI and
     * processSIDChange call containsTable to see which sections exist. A null templateID loads the
     * actions of every template.
     */
    public DataObject getPostDeploymentDO(Long templateID) throws Exception {
        DataObject templateDeploymentDO = null;        
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("PostDeploymentActions"));
            query.addJoin(new Join("PostDeploymentActions", "TargetComputerDetails", new String[]{"ACTIONS_ID"}, new String[]{"ACTIONS_ID"}, Join.LEFT_JOIN));
            // Credential is joined through TargetComputerDetails.SET_CREDENTIAL_ID, so
            // getMachineSettingsForTemplate can take the admin name and password from it instead
            // of the domain defaults.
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
    


    /**
     * Like getPostDeploymentDO but rooted at DeploymentTemplate, and it also pulls the OSDPackage
     * rows behind each package mapping. The inner join to PostDeploymentActions drops templates
     * with no actions row. isValidTemplate reads IMAGE_ID and the DriverRepository section from
     * this result.
     */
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
                // The filter sits on PostDeploymentActions.TEMPLATE_ID; the inner join makes that
                // the same as filtering on the template itself.
                templateQuery.setCriteria(new Criteria(Column.getColumn("PostDeploymentActions", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL));
            }
            return OSDUtil.getInstance().getPersistence().get(templateQuery);
        } catch (final DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting Complete DeploymentTemplate DO : ", e);
            throw e;
        }
    }

    /**
     * Partitions a template deploys, each with its image partition (inner join, so the image
     * partition must exist) and its optional PartitionSettings.
     * getPostDeploymentSettingsForTemplate searches this result for a partition of PARTITION_TYPE
     * 1.
     */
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

    /**
     * Produces {"DeploymentTemplates":[{"Deployment":{...}}, ...]} with one entry per template,
     * built by getTemplateJSON. When roID is not 1, the set is narrowed to templates whose image
     * has a REPLICATION_STATUS 1 replica on a share linked to that remote office, and each
     * template's storage details point at that office's share. roID is unboxed for the comparison,
     * so it must not be null.
     */
    public String getTemplatesJSON(Criteria templateCriteria, Hashtable templateTaskHash, Long roID) throws Exception {
        try {
            // The false flag is the ascending flag of SortColumn, so templates are ordered by
            // LAST_UPDATED_TIME with the most recently updated first.
            SortColumn sortCol = new SortColumn("DeploymentTemplate", "LAST_UPDATED_TIME", false);
            // This result is used as is when roID is 1 and replaced by the joined query below for
            // any other office.
            DataObject templateDO = getDeploymentTemplateDO(templateCriteria);
            Criteria roCriteria = null;
            if (roID != 1L) {
                SelectQuery query = new SelectQueryImpl(Table.getTable("DeploymentTemplate"));
                query.addJoin(new Join("DeploymentTemplate", "ImageReplicationDetails", new String[] { "IMAGE_ID" }, new String[] { "IMAGE_ID" }, Join.INNER_JOIN));
                query.addJoin(new Join("ImageReplicationDetails", "ShareRepoToBranchOfficeRel", new String[] { "SHARE_REPOSITORY_ID" }, new String[] { "SHARE_REPOSITORY_ID" }, Join.INNER_JOIN));
                roCriteria = new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), roID, QueryConstants.EQUAL);
                roCriteria = roCriteria.and((new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), 1, QueryConstants.EQUAL)));
                // The office conditions are ANDed with the caller's template criteria, so both
                // filters apply to the replacement query.
                query.setCriteria(roCriteria.and(templateCriteria));
                // Only DeploymentTemplate columns are selected, so the replication and share
                // tables add no rows to templateDO.
                query.addSelectColumn(Column.getColumn("DeploymentTemplate", "*"));
                templateDO = OSDUtil.getInstance().getPersistence().get(query);
            }
            templateDO.sortRows("DeploymentTemplate", new SortColumn[] { sortCol });
            Row templateRow = null;
            JSONObject deploymentObj = null;
            JSONObject templatesObj = new JSONObject();
            JSONArray deploymentArray = new JSONArray();
            // An empty set still yields {"DeploymentTemplates":[]}, because the array is put after
            // this block either way.
            if (!templateDO.isEmpty()) {
                Iterator<Row> templateRows = templateDO.getRows("DeploymentTemplate");
                while (templateRows.hasNext()) {
                    templateRow = templateRows.next();
                    deploymentObj = new JSONObject();
                    Row shareRepoRow = null;
                    if (roID != 1) {
                        // Adds the template's IMAGE_ID to the office conditions and takes the
                        // first ShareRepository row of the matching replica, so
                        // getStorageDetailsForImage reports the office's copy instead of the
                        // image's own share.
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

    /**
     * Builds one template's JSON: id, name, image id, OS name, disk layout, storage location,
     * captured computer details and deployment settings. The complete image DataObject is loaded
     * once and handed to every helper. templateTaskHash is looked up with the string keys
     * DEPLOYMENT_ID and DEPLOYMENT_TASK_ID.
     */
    public JSONObject getTemplateJSON(Row templateRow, Hashtable<Long, Long> templateTaskHash, Row shareRepoRow) throws Exception {
        try {
            Long templateID = (Long) templateRow.get("TEMPLATE_ID");
            String templateName = templateRow.get("TEMPLATE_NAME").toString();
            Long imageID = (Long) templateRow.get("IMAGE_ID");
            // TARGET_DISK must be present on the row, since the cast unboxes it to an int.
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
            // 0 means no task: getDeploymentSettingsForTemplate then uses the fixed default
            // network preference instead of the task's saved settings.
            Long osdTaskId = 0L;
            if (!templateTaskHash.isEmpty()) {
                templateJSONObj.put("DEPLOYMENT_ID", templateTaskHash.get("DEPLOYMENT_ID"));
                // DEPLOYMENT_TASK_ID is parsed from its string form, so both a Long and a numeric
                // string are accepted.
                osdTaskId = Long.parseLong(templateTaskHash.get("DEPLOYMENT_TASK_ID").toString());
            }
            templateJSONObj.put("DeploymentSettings", getDeploymentSettingsForTemplate(templateID, templateRow, imageDO, osdTaskId));
            return templateJSONObj;
        } catch (final Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in getTemplateJSON", e);
            throw e;
        }
    }

    /**
     * Describes the image partitions a template deploys as [{"<targetDisk>": [partition, ...]}]:
     * one array holding one object whose single key is the target disk number. Partitions follow
     * the order in which DeploymentPartitions rows come back, each filled from imageDO (sizes,
     * offsets, encryption), shrink details and the template's per-partition settings. Disk 1 with
     * two partitions gives [{"1":[{...},{...}]}].
     */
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
                // imageDO must already hold the ImagePartitions row of every partition the
                // template lists; the row is read without a null check.
                partitionRow = imageDO.getRow("ImagePartitions", new Criteria(Column.getColumn("ImagePartitions", "PARTITION_ID"), partitionID, QueryConstants.EQUAL));
                partitionObj = new JSONObject();
                partitionObj.put("PARTITION_ID", partitionRow.get("PARTITION_ID"));
                partitionObj.put("DRIVE_NAME", partitionRow.get("PARTITION_NAME"));
                partitionObj.put("DRIVE_LETTER", partitionRow.get("PARTITION_LETTER"));
                partitionObj.put("FILE_SYSTEM", partitionRow.get("PARTITION_FILE_TYPE"));
                partitionObj.put("TOTAL_SIZE", partitionRow.get("PARTITION_CAPACITY"));
                partitionObj.put("USED_SPACE", partitionRow.get("PARTITION_USED_SPACE"));
                // FREE_SPACE is derived rather than stored: capacity minus used space, e.g. 500000
                // - 120000 = 380000 in whatever unit the columns use. Both values must be non-null
                // Longs.
                partitionObj.put("FREE_SPACE", (Long) partitionRow.get("PARTITION_CAPACITY") - (Long) partitionRow.get("PARTITION_USED_SPACE"));
                partitionObj.put("PARTITION_TYPE", partitionRow.get("PARTITION_TYPE"));
                partitionObj.put("IMAGE_PART_START_OFFSET", partitionRow.get("PARTITION_START_OFFSET"));
                partitionObj.put("IMAGE_PART_END_OFFSET", partitionRow.get("PARTITION_END_OFFSET"));
                partitionObj.put("IS_ENCRYPTED", partitionRow.get("IS_ENCRYPTED"));
                // partitionRow is reused for the shrink record; a partition with no
                // ShrinkPartitionDetails row is reported with SHRINK_STATUS -1 and
                // SIZE_AFTER_SHRINK 0.
                partitionRow = imageDO.getRow("ShrinkPartitionDetails", new Criteria(Column.getColumn("ShrinkPartitionDetails", "PARTITION_ID"), partitionID, QueryConstants.EQUAL));
                int isShrinkedPartition = -1;
                long sizeAfterShrink = 0;
                if (partitionRow != null) {
                    isShrinkedPartition = (int) partitionRow.get("SHRINK_STATUS");
                    sizeAfterShrink = (Long) partitionRow.get("SIZE_AFTER_SHRINK");
                }
                partitionObj.put("SHRINK_STATUS", isShrinkedPartition);
                partitionObj.put("SIZE_AFTER_SHRINK", sizeAfterShrink);

                // Per-partition deploy method and replacement number exist only for templates
                // saved with IS_DISK_ERASE "0" (see addOrModifyTemplate); otherwise these two keys
                // are left out.
                DataObject partitionSettingDo = getPartitionSettingsBuPartitionId((Long) deploymentPartitionRow.get("DEPLOYMENT_PARTITION_ID"));
                // containsTable tells whether any PartitionSettings row came back; getFirstRow is
                // only called when one did.
                if (partitionSettingDo.containsTable("PartitionSettings")) {
                    partitionSettingsRow = partitionSettingDo.getFirstRow("PartitionSettings");
                    partitionObj.put("PARTITION_DEPLOY_METHOD", partitionSettingsRow.get("PARTITION_TYPE"));
                    partitionObj.put("PARTITION_REPLACE_NUMBER", partitionSettingsRow.get("TARGET_PARTITION_NUMBER"));
                }

                partitionsArray.put(partitionObj);
            }
            physicalDiskObj = new JSONObject();
            // The disk number becomes a string key because JSON object keys are strings; disk 0
            // becomes "0".
            physicalDiskObj.put(String.valueOf(targetDisk), partitionsArray);
            return (new JSONArray()).put(physicalDiskObj);
        } catch (final Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in getDiskInfoForImage", e);
            throw e;
        }
    }

    /**
     * Reads the PartitionSettings rows of one DeploymentPartitions row and returns an empty
     * DataObject when there are none. Unlike most methods here it neither logs nor catches the
     * DataAccessException.
     */
    private DataObject getPartitionSettingsBuPartitionId(Long partitionId) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PartitionSettings"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("PartitionSettings", "DEPLOYMENT_PARTITION_ID"), partitionId, QueryConstants.EQUAL));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        return OSDUtil.getInstance().getPersistence().get(selectQuery);
    }

    /**
     * Describes where an image file lives and how to authenticate to it. A caller-supplied
     * shareRepoRow (a remote-office replica) wins; null falls back to the image's own
     * ShareRepository row. The credential's name, description and encryption type come from
     * getCredentialDetails at positions 0, 1 and 2, and DOMAIN_NAME from the managed domain linked
     * to the same credential.
     */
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
            // STORAGE_TYPE is fixed at 1 here, the same value getDriverSettingsForTemplate treats
            // as share-repository storage.
            storageDetailsObj.put("STORAGE_TYPE", 1);
            storageDetailsObj.put("SAVE_LOCATION", saveLocation);
            // The file name is the image name with .osdi appended: image Base01 gives Base01.osdi.
            storageDetailsObj.put("FILE_NAME", imageName + ".osdi");
            String[] credentialDetails = OSDUtil.getInstance().getCredentialDetails(credentialID);
            Criteria credentialCri = new Criteria(Column.getColumn("ManagedDomainCredentialRel", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL);
            DataObject domainDO = SoMADUtil.getInstance().getManagedDomainsDO(credentialCri);
            // Host name part of the UNC save location
            String computerName = "";
            // Worked example on the string value: for \\fs01\images the leading double backslash
            // is at index 0 and the next backslash from index 2 is at 6, so the host is
            // substring(2, 6), i.e. fs01; for \\fs01 alone there is no later backslash and
            // substring(2) gives fs01.
            if (saveLocation.indexOf("\\", 2) == -1) {
                computerName = saveLocation.substring(saveLocation.indexOf("\\\\") + 2);
            } else {
                computerName = saveLocation.substring(saveLocation.indexOf("\\\\") + 2, saveLocation.indexOf("\\", 2));
            }
            storageDetailsObj.put("ID", credentialID);
            // The credential must belong to a managed domain: the first Resource value is
            // converted with toString without a null check.
            storageDetailsObj.put("DOMAIN_NAME", domainDO.getFirstValue("Resource", "DOMAIN_NETBIOS_NAME").toString());
            storageDetailsObj.put("COMPUTER_NAME", computerName);
            storageDetailsObj.put("NAME", credentialDetails[0]);
            storageDetailsObj.put("DESCRIPTION", credentialDetails[1]);
            // The encryption type arrives as a string at position 2 and is parsed to an int.
            storageDetailsObj.put("ENC_TYPE", Integer.parseInt(credentialDetails[2]));
            return storageDetailsObj;
        } catch (final Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in getStorageDetailsForImage", e);
            throw e;
        }
    }

    /**
     * Copies processor and OS architecture, major and minor version, product type, suite mask and
     * build number of the captured machine, each taken from the first OSDResource row of the
     * image.
     */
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

    /**
     * Assembles DeploymentSettings from four helpers: target disk, network preference, image
     * settings and post-deployment settings. A positive osdTaskId takes the network preference
     * from that task's saved settings; 0 or less uses the fixed unicast default.
     */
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

    /**
     * Maps template columns to the target-disk JSON: TARGET_DISK_ADJUSTMENT true or false becomes
     * "yes" or "no", and DEPLOYMENT_TYPE is published as IS_DISK_ERASE, the reverse of the mapping
     * addOrModifyTemplate uses when saving.
     */
    public JSONObject getTargetSettingsForTemplate(Row templateRow) throws Exception {
        try {
            int targetDisk = (int) templateRow.get("TARGET_DISK");
            // TARGET_DISK_ADJUSTMENT must be set on the row, since the cast unboxes a Boolean;
            // addOrModifyTemplate sets it only when DISK_ADJUSTMENT matches the localized enable
            // or disable text.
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

    /**
     * Fixed fallback preference: unicast transfer with BANDWIDTH 1024. Used when no task is given
     * or the task has no saved settings.
     */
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


    
    
    /**
     * Reads the task's saved settings and maps BROADCAST to a transfer mode: 1 gives unicast, 2
     * multicast, any other value share. Multicast also carries the task's multicast IP, port
     * 20001, topic filter osd- and transfer rate 200000. An empty settings object falls back to
     * getNetworkPreferenceForTemplate.
     */
    public JSONObject getNetworkPreferenceForTaskTemplate(final Long osdTaskId) throws Exception {
        try {
            JSONObject networkPreferenceObj = new JSONObject();
            JSONObject taskSettingsJSON = OSDTaskConfigUtil.getInstance().getOSDTaskSettingsJson(osdTaskId);
            if (taskSettingsJSON.length() > 0) {
                // BROADCAST is parsed from its string form: "2" becomes 2 and selects multicast,
                // "3" selects share.
                int broadCastValue = Integer.parseInt(taskSettingsJSON.get("BROADCAST").toString());
                String transferMode = (broadCastValue == 1) ? "unicast" : ((broadCastValue == 2) ? "multicast" : "share");
                networkPreferenceObj.put("TRANSFER_MODE", (Object)transferMode);
                networkPreferenceObj.put("BANDWIDTH", taskSettingsJSON.get("BANDWIDTH"));
                if (broadCastValue == 2) {
                    networkPreferenceObj.put("IP_ADDRESS", (Object)OSDTaskProcessUtil.getInstance().getMulticastIP(osdTaskId));
                    networkPreferenceObj.put("PORT_NUMBER", 20001);
                    networkPreferenceObj.put("TOPIC_FILTER", (Object)"osd-");
                    networkPreferenceObj.put("TRANSFER_RATE", 200000);
                }
            }
            else {
                // Replaces the object built above, so the empty-settings case returns exactly the
                // default unicast preference.
                networkPreferenceObj = this.getNetworkPreferenceForTemplate();
            }
            return networkPreferenceObj;
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in getNetworkPreferenceForTemplate", e);
            throw e;
        }
    }
    
    /**
     * Turns the image's compression and CPU-priority codes into localized labels: 1 low, 2 medium
     * (compression) or normal (priority), 3 high. Without an OSImagingAttributes table, or for any
     * other code, the defaults medium compression and normal priority stay. IMAGE_PASSWORD is
     * always the empty string.
     */
    public JSONObject getImageSettingsForImage(final DataObject imageDO) throws Exception {
        try {
            final String protection = "";
            String compression = I18N.getMsg("osd.common.MEDIUM", new Object[0]);
            String cpuPriority = I18N.getMsg("osd.common.NORMAL", new Object[0]);
            if (imageDO.containsTable("OSImagingAttributes")) {
                // getRow with no criteria takes the first OSImagingAttributes row of the image.
                final Row imageSettingsRow = imageDO.getRow("OSImagingAttributes");
                final int compressionType = (int)imageSettingsRow.get("COMPRESSION_TYPE");
                if (compressionType == 1) {
                    compression = I18N.getMsg("osd.common.LOW", new Object[0]);
                }
                else if (compressionType == 2) {
                    compression = I18N.getMsg("osd.common.MEDIUM", new Object[0]);
                }
                else if (compressionType == 3) {
                    compression = I18N.getMsg("osd.common.HIGH", new Object[0]);
                }
                final int cpuPriorityType = (int)imageSettingsRow.get("CPU_PRIORITY");
                if (cpuPriorityType == 1) {
                    cpuPriority = I18N.getMsg("osd.common.LOW", new Object[0]);
                }
                else if (cpuPriorityType == 2) {
                    cpuPriority = I18N.getMsg("osd.common.NORMAL", new Object[0]);
                }
                else if (cpuPriorityType == 3) {
                    cpuPriority = I18N.getMsg("osd.common.HIGH", new Object[0]);
                }
            }
            final JSONObject imageSettingsObj = new JSONObject();
            imageSettingsObj.put("IMAGE_PASSWORD", (Object)protection);
            imageSettingsObj.put("IMAGE_COMPRESSION", (Object)compression);
            imageSettingsObj.put("IMAGE_CPU_PRIORITY", (Object)cpuPriority);
            return imageSettingsObj;
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in getImageSettingsForImage", e);
            throw e;
        }
    }
    
    /**
     * Builds the post-deployment block. Machine action, SID settings and the override flag come
     * from the first actions row of getPostDeploymentDO, then one key is added per section the
     * template has (MachineSettings, DomainOU, UserAccounts, DriverSettings, OSDPackages).
     * DO_POST_DEPLOYMENT is true only when at least one section exists and a deployed partition
     * has PARTITION_TYPE 1. DELETE_OLD_USERS comes from a separate template read.
     */
    public JSONObject getPostDeploymentSettingsForTemplate(final Long templateID, final DataObject imageDO) throws Exception {
        try {
            final DataObject postDeploymentDO = this.getPostDeploymentDO(templateID);
            // The first PostDeploymentActions row must exist; its MACHINE_ACTION is unboxed to
            // int.
            final int machineAction = (int)postDeploymentDO.getFirstValue("PostDeploymentActions", "MACHINE_ACTION");
            // SID_ACTION and COMPUTER_SETTING_OVERRIDE are parsed from their string form, and
            // SET_SID is read with toString, so none of the three may be null.
            final int generateSID = Integer.parseInt(postDeploymentDO.getFirstValue("PostDeploymentActions", "SID_ACTION").toString());
            final String sid = postDeploymentDO.getFirstValue("PostDeploymentActions", "SET_SID").toString();
            final int computerSettingOverride = Integer.parseInt(postDeploymentDO.getFirstValue("PostDeploymentActions", "COMPUTER_SETTING_OVERRIDE").toString());
            Boolean postDeploymentExists = false;
            JSONObject postDeploymentSettingsObj = new JSONObject();
            // MACHINE_ACTION 1 is sent as OSDConstants.LONG_TWO and 2 as LONG_ONE; any other value
            // leaves AFTER_DEPLOYMENT out of the object.
            if (machineAction == 1) {
                postDeploymentSettingsObj.put("AFTER_DEPLOYMENT", (Object)OSDConstants.LONG_TWO);
            }
            else if (machineAction == 2) {
                postDeploymentSettingsObj.put("AFTER_DEPLOYMENT", (Object)OSDConstants.LONG_ONE);
            }
            postDeploymentSettingsObj.put("COMP_SETTING_OVERRIDE", (Object)computerSettingOverride);
            postDeploymentSettingsObj.put("SecurityAttributes", (Object)this.getSecurityAttributesForTemplate(generateSID, sid));
            if (postDeploymentDO.containsTable("TargetComputerDetails")) {
                postDeploymentExists = true;
                // The null domainName tells getMachineSettingsForTemplate to take the computer
                // name and domain id from the TargetComputerDetails row.
                postDeploymentSettingsObj.put("MachineSettings", (Object)this.getMachineSettingsForTemplate(postDeploymentDO, imageDO, (String)null));
            }
            if (postDeploymentDO.containsTable("DomainOU")) {
                postDeploymentExists = true;
                postDeploymentSettingsObj.put("DomainOU", (Object)this.getOUDetailsForTemplate(postDeploymentDO));
            }
            // One UserAccounts array covers local and domain users, so either table alone is
            // enough to add it.
            if (postDeploymentDO.containsTable("DeploymentUsers") || postDeploymentDO.containsTable("DomainUserAccounts")) {
                postDeploymentExists = true;
                postDeploymentSettingsObj.put("UserAccounts", (Object)this.getUserAccountsForTemplate(postDeploymentDO));
            }
            if (postDeploymentDO.containsTable("DeploymentDrivers")) {
                postDeploymentExists = true;
                postDeploymentSettingsObj.put("DriverSettings", (Object)this.getDriverSettingsForTemplate(postDeploymentDO));
            }
            if (postDeploymentDO.containsTable("PackageToTemplateMapping")) {
                postDeploymentExists = true;
                // -1 asks getPackagesForTemplate for packages of every type.
                postDeploymentSettingsObj.put("OSDPackages", (Object)this.getPackagesForTemplate(postDeploymentDO, -1));
            }
            final DataObject deploymentPartitionDO = this.getDeploymentPartitionsDO(templateID);
            // Both conditions are required: a type-1 partition with no sections, or sections with
            // no type-1 partition, both give DO_POST_DEPLOYMENT false.
            if (deploymentPartitionDO.getRow("ImagePartitions", new Criteria(Column.getColumn("ImagePartitions", "PARTITION_TYPE"), 1, QueryConstants.EQUAL)) != null && postDeploymentExists) {
                postDeploymentSettingsObj.put("DO_POST_DEPLOYMENT", true);
            }
            else {
                postDeploymentSettingsObj.put("DO_POST_DEPLOYMENT", false);
            }
            postDeploymentSettingsObj.put("SATA_REGISTRY_MODE", postDeploymentDO.getFirstValue("PostDeploymentActions", "SATA_REGISTRY_MODE"));
            postDeploymentSettingsObj.put("FIRMWARE_UPDATION_MODE", postDeploymentDO.getFirstValue("PostDeploymentActions", "FIRMWARE_UPDATION_MODE"));
            postDeploymentSettingsObj.put("DELETE_OLD_USERS", (Object)this.deleteExistingUserAccounts(templateID));
            return postDeploymentSettingsObj;
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in getPostDeploymentSettingsForTemplate", e);
            throw e;
        }
    }
    
    /**
     * Reads the template's DELETE_EXISITING_USERS and parses it with Boolean.parseBoolean, so
     * anything other than a case-insensitive "true" gives false. A missing template or any other
     * error is logged and also gives false.
     */
    public boolean deleteExistingUserAccounts(final Long templateID) {
        try {
            final DataObject templateDetailsDO = OSDUtil.getInstance().getPersistence().get("DeploymentTemplate", new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL));
            return Boolean.parseBoolean(templateDetailsDO.getFirstValue("DeploymentTemplate", "DELETE_EXISITING_USERS").toString());
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in deleteExistingUserAccounts", e);
            return false;
        }
    }
    
    /**
     * Wraps SID_REQUEST, which receives the template's SID_ACTION, and SID into one object.
     */
    public JSONObject getSecurityAttributesForTemplate(final int generateSID, final String sid) throws Exception {
        try {
            final JSONObject securityAttributesObj = new JSONObject();
            securityAttributesObj.put("SID_REQUEST", generateSID);
            securityAttributesObj.put("SID", (Object)sid);
            return securityAttributesObj;
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in getSecurityAttributesForTemplate", e);
            throw e;
        }
    }
    
    /**
     * Builds the machine and domain section. With domainName null, the computer name and target
     * domain id come from the template's TargetComputerDetails; otherwise the domain is looked up
     * by name and no computer name is sent. OLD_* keys describe the domain the image was captured
     * in, and target-domain keys are added only when a domain id was resolved. Passwords taken
     * from domain properties are encrypted with type 8, which ENC_TYPE repeats.
     */
    public JSONObject getMachineSettingsForTemplate(final DataObject postDeploymentDO, final DataObject imageDO, final String domainName) throws Exception {
        try {
            String computerName = "";
            Long domainID = -1L;
            if (domainName == null) {
                final Row machineSettingsRow = postDeploymentDO.getFirstRow("TargetComputerDetails");
                computerName = machineSettingsRow.get("SET_COMPUTER_NAME").toString();
                // SET_DOMAIN_ID must be set on the row, since domainID is unboxed when compared
                // with -1 below.
                domainID = (Long)machineSettingsRow.get("SET_DOMAIN_ID");
            }
            else {
                final Properties domainProps = DomainHandler.getInstance().getDomainInfo(domainName);
                // An unknown domain name gives empty properties and leaves domainID at -1, so the
                // target-domain keys are skipped.
                if (!domainProps.isEmpty()) {
                    domainID = Long.parseLong(domainProps.get("RESOURCE_ID").toString());
                }
            }
            final JSONObject machineSettingsObj = new JSONObject();
            final String oldDomainName = imageDO.getFirstValue("OSDResource", "COMPUTER_DOMAIN_NAME").toString();
            final Properties oldDomainProps = DomainHandler.getInstance().getDomainInfo(oldDomainName);
            // A captured domain that DomainHandler does not know (null properties) is reported by
            // its raw name, as not an AD domain, with empty DC, admin name and password.
            if (oldDomainProps != null) {
                machineSettingsObj.put("OLD_DOMAIN_NETBIOS_NAME", (Object)oldDomainProps.getProperty("DOMAIN_NETBIOS_NAME"));
                machineSettingsObj.put("OLD_IS_AD_DOMAIN", oldDomainProps.get("IS_AD_DOMAIN"));
                // "--" marks a missing value in the domain properties and is sent as an empty
                // string; DC_NAME below follows the same rule.
                if (!oldDomainProps.getProperty("AD_DOMAIN_NAME").equalsIgnoreCase("--")) {
                    machineSettingsObj.put("OLD_DOMAIN_NAME", (Object)oldDomainProps.getProperty("AD_DOMAIN_NAME"));
                }
                else {
                    machineSettingsObj.put("OLD_DOMAIN_NAME", (Object)"");
                }
                if (!oldDomainProps.getProperty("DC_NAME").equalsIgnoreCase("--")) {
                    machineSettingsObj.put("OLD_DC_NAME", (Object)oldDomainProps.getProperty("DC_NAME"));
                }
                else {
                    machineSettingsObj.put("OLD_DC_NAME", (Object)"");
                }
                machineSettingsObj.put("OLD_ADMIN_NAME", (Object)oldDomainProps.getProperty("USER_NAME"));
                machineSettingsObj.put("OLD_PASSWORD", (Object)ApiFactoryProvider.getCryptoAPI().encrypt(oldDomainProps.getProperty("PASSWORD"), 8));
            }
            else {
                machineSettingsObj.put("OLD_DOMAIN_NETBIOS_NAME", (Object)oldDomainName);
                machineSettingsObj.put("OLD_IS_AD_DOMAIN", false);
                machineSettingsObj.put("OLD_DOMAIN_NAME", (Object)oldDomainName);
                machineSettingsObj.put("OLD_DC_NAME", (Object)"");
                machineSettingsObj.put("OLD_ADMIN_NAME", (Object)"");
                machineSettingsObj.put("OLD_PASSWORD", (Object)"");
            }
            machineSettingsObj.put("ENC_TYPE", 8);
            // The computer name is sent only in the template case and only when it is not "--";
            // both keys carry the same name.
            if (!computerName.equalsIgnoreCase("--") && domainName == null) {
                machineSettingsObj.put("COMPUTER_NAME", (Object)computerName);
                machineSettingsObj.put("COMPUTER_NETBIOS_NAME", (Object)computerName);
            }
            if (domainID != -1L) {
                final Properties domainProps = DomainHandler.getInstance().getDomainInfo(domainID);
                machineSettingsObj.put("DOMAIN_NETBIOS_NAME", (Object)domainProps.getProperty("DOMAIN_NETBIOS_NAME"));
                machineSettingsObj.put("IS_AD_DOMAIN", domainProps.get("IS_AD_DOMAIN"));
                if (!domainProps.getProperty("AD_DOMAIN_NAME").equalsIgnoreCase("--")) {
                    machineSettingsObj.put("DOMAIN_NAME", (Object)domainProps.getProperty("AD_DOMAIN_NAME"));
                }
                else {
                    machineSettingsObj.put("DOMAIN_NAME", (Object)"");
                }
                String dcName = "";
                String dnsServerIP = "";
                if (!domainProps.getProperty("DC_NAME").equalsIgnoreCase("--")) {
                    dcName = domainProps.getProperty("DC_NAME");
                    try {
                        // Resolves the domain controller's name to an address for DNS_SERVER_IP,
                        // which can involve a DNS lookup. An unresolvable name leaves the IP empty
                        // and the remaining settings are still built.
                        dnsServerIP = InetAddress.getByName(dcName).getHostAddress();
                    }
                    catch (UnknownHostException e) {
                        this.osdLogger.log(Level.WARNING, "Unable to reach DomainController...", e);
                        dnsServerIP = "";
                    }
                }
                machineSettingsObj.put("DC_NAME", (Object)dcName);
                machineSettingsObj.put("DNS_SERVER_IP", (Object)dnsServerIP);
                // A credential chosen on the template takes precedence and its password is sent as
                // stored; the domain's default password is encrypted here with type 8.
                if (postDeploymentDO != null && postDeploymentDO.containsTable("Credential")) {
                    machineSettingsObj.put("ADMIN_NAME", postDeploymentDO.getFirstValue("Credential", "CRD_USERNAME"));
                    machineSettingsObj.put("PASSWORD", postDeploymentDO.getFirstValue("Credential", "CRD_PASSWORD"));
                }
                else {
                    machineSettingsObj.put("ADMIN_NAME", (Object)domainProps.getProperty("USER_NAME"));
                    machineSettingsObj.put("PASSWORD", (Object)ApiFactoryProvider.getCryptoAPI().encrypt(domainProps.getProperty("PASSWORD"), 8));
                }
                // The template's OU is added only in the template case, not when a domain name was
                // passed in.
                if (postDeploymentDO != null && domainName == null && postDeploymentDO.containsTable("DomainOU")) {
                    final String ou = postDeploymentDO.getFirstValue("DomainOU", "OU_DISTINGUISHED_NAME").toString();
                    machineSettingsObj.put("DOMAIN_OU_INFO", (Object)ou);
                }
            }
            return machineSettingsObj;
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in getMachineSettingsForTemplate", e);
            throw e;
        }
    }
    
    /**
     * Lists the template's OUs as [{"OU":{"DOMAIN_OU_ID":..., "OU_LABEL_NAME":...}}] with both
     * values as strings; with no DomainOU rows the array is empty.
     */
    public JSONArray getOUDetailsForTemplate(final DataObject postDeploymentDO) throws Exception {
        try {
            final JSONArray ouArray = new JSONArray();
            final Iterator<Row> ouIte = postDeploymentDO.getRows("DomainOU");
            while (ouIte.hasNext()) {
                final Row ouRow = ouIte.next();
                final JSONObject ouObj = new JSONObject();
                final JSONObject ouDetailsObj = new JSONObject();
                ouDetailsObj.put("DOMAIN_OU_ID", (Object)ouRow.get("DOMAIN_OU_ID").toString());
                ouDetailsObj.put("OU_LABEL_NAME", (Object)ouRow.get("OU_LABEL_NAME").toString());
                ouObj.put("OU", (Object)ouDetailsObj);
                ouArray.put((Object)ouObj);
            }
            return ouArray;
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in getOUDetailsForTemplate", e);
            throw e;
        }
    }
    
    /**
     * Lists local users first, then domain users, each wrapped as {"UserAccount":{...}}. Local
     * users carry their stored password encrypted with type 8; domain users carry an encrypted
     * empty password plus DOMAIN_NAME and DOMAIN_DNS_NAME. Both kinds use the DEPLOYMENT_USER_ID
     * key, which for domain users holds DOMAIN_USER_ACCOUNT_ID.
     */
    public JSONArray getUserAccountsForTemplate(final DataObject postDeploymentDO) throws Exception {
        try {
            final JSONArray usersArray = new JSONArray();
            Iterator<Row> usersIte = postDeploymentDO.getRows("DeploymentUsers");
            while (usersIte.hasNext()) {
                final Row userRow = usersIte.next();
                final JSONObject userAccountObj = new JSONObject();
                final JSONObject userObj = new JSONObject();
                userObj.put("DEPLOYMENT_USER_ID", (Object)userRow.get("DEPLOYMENT_USER_ID").toString());
                userObj.put("USER_NAME", (Object)userRow.get("USER_NAME").toString());
                userObj.put("PASSWORD", (Object)ApiFactoryProvider.getCryptoAPI().encrypt(userRow.get("PASSWORD").toString(), 8));
                userObj.put("GROUP_NAME", (Object)userRow.get("GROUP_NAME").toString());
                userObj.put("ENC_TYPE", 8);
                userObj.put("IS_DOMAIN_USER", false);
                userAccountObj.put("UserAccount", (Object)userObj);
                usersArray.put((Object)userAccountObj);
            }
            // The same iterator variable is reused for the domain-user table, so both loops append
            // to one combined array.
            usersIte = postDeploymentDO.getRows("DomainUserAccounts");
            while (usersIte.hasNext()) {
                final Row userRow = usersIte.next();
                final JSONObject userAccountObj = new JSONObject();
                final JSONObject userObj = new JSONObject();
                userObj.put("DEPLOYMENT_USER_ID", (Object)userRow.get("DOMAIN_USER_ACCOUNT_ID").toString());
                userObj.put("USER_NAME", (Object)userRow.get("USER_ACCOUNT_NAME").toString());
                userObj.put("PASSWORD", (Object)ApiFactoryProvider.getCryptoAPI().encrypt("", 8));
                userObj.put("GROUP_NAME", (Object)userRow.get("USER_ACCOUNT_GROUP_NAME").toString());
                userObj.put("DOMAIN_NAME", (Object)userRow.get("DOMAIN_NAME").toString());
                userObj.put("DOMAIN_DNS_NAME", (Object)userRow.get("DOMAIN_DNS_NAME").toString());
                userObj.put("IS_DOMAIN_USER", true);
                userObj.put("ENC_TYPE", 8);
                userAccountObj.put("UserAccount", (Object)userObj);
                usersArray.put((Object)userAccountObj);
            }
            return usersArray;
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in getUserAccountsForTemplate", e);
            throw e;
        }
    }
    
    /**
     * Chooses the user list for a MAC: templateOverride 0 reads the template's
     * PostDeploymentActions rows, any other value reads the per-MAC computer settings through
     * getUserAccountsForTemplate(Long). Any error is logged and null is returned instead of an
     * array.
     */
    public JSONArray getUserAccountsForMAC(final Long macAddressId, final int templateOverride, final Long templateId) throws Exception {
        try {
            JSONArray usersArray = new JSONArray();
            if (templateOverride == 0) {
                final DataObject postDeploymentDO = OSDUtil.getInstance().getPersistence().get("PostDeploymentActions", new Criteria(Column.getColumn("PostDeploymentActions", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL));
                usersArray = this.getUserAccountsForTemplate(postDeploymentDO);
            }
            else {
                usersArray = this.getUserAccountsForTemplate(macAddressId);
            }
            return usersArray;
        }
        catch (Exception e) {
            this.osdLogger.log(Level.SEVERE, "Exception in getMACUserSettings : ", e);
            return null;
        }
    }
    
    /**
     * Per-MAC variant of the template user list with the same JSON shape. getSettingsUserAccounts
     * returns null when there are no settings, which here yields an empty array.
     */
    public JSONArray getUserAccountsForTemplate(final Long macAddressId) throws Exception {
        try {
            final JSONArray usersArray = new JSONArray();
            final DataObject dataObject = this.getSettingsUserAccounts(macAddressId);
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator<Row> usersIte = dataObject.getRows("DeploymentUsers");
                while (usersIte.hasNext()) {
                    final Row userRow = usersIte.next();
                    final JSONObject userAccountObj = new JSONObject();
                    final JSONObject userObj = new JSONObject();
                    userObj.put("DEPLOYMENT_USER_ID", (Object)userRow.get("DEPLOYMENT_USER_ID").toString());
                    userObj.put("USER_NAME", (Object)userRow.get("USER_NAME").toString());
                    userObj.put("PASSWORD", (Object)ApiFactoryProvider.getCryptoAPI().encrypt(userRow.get("PASSWORD").toString(), 8));
                    userObj.put("GROUP_NAME", (Object)userRow.get("GROUP_NAME").toString());
                    userObj.put("ENC_TYPE", 8);
                    userObj.put("IS_DOMAIN_USER", false);
                    userAccountObj.put("UserAccount", (Object)userObj);
                    usersArray.put((Object)userAccountObj);
                }
                usersIte = dataObject.getRows("DomainUserAccounts");
                while (usersIte.hasNext()) {
                    final Row userRow = usersIte.next();
                    final JSONObject userAccountObj = new JSONObject();
                    final JSONObject userObj = new JSONObject();
                    userObj.put("DEPLOYMENT_USER_ID", (Object)userRow.get("DOMAIN_USER_ACCOUNT_ID").toString());
                    userObj.put("USER_NAME", (Object)userRow.get("USER_ACCOUNT_NAME").toString());
                    userObj.put("PASSWORD", (Object)ApiFactoryProvider.getCryptoAPI().encrypt("", 8));
                    userObj.put("GROUP_NAME", (Object)userRow.get("USER_ACCOUNT_GROUP_NAME").toString());
                    userObj.put("DOMAIN_NAME", (Object)userRow.get("DOMAIN_NAME").toString());
                    userObj.put("DOMAIN_DNS_NAME", (Object)userRow.get("DOMAIN_DNS_NAME").toString());
                    userObj.put("IS_DOMAIN_USER", true);
                    userObj.put("ENC_TYPE", 8);
                    userAccountObj.put("UserAccount", (Object)userObj);
                    usersArray.put((Object)userAccountObj);
                }
            }
            return usersArray;
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in getUserAccountsForTemplate", e);
            throw e;
        }
    }
    



	/**
	 * Loads the MAC's computer-settings row with its local and domain user mappings and the user
	 * rows behind them, all through left joins. Returns null both when nothing matches and when
	 * the query fails, so callers need one null check.
	 */
	public DataObject getSettingsUserAccounts(Long macAddressId) {
		try {
			SelectQuery selectUserQuery = new SelectQueryImpl(new Table("MACToComputerSettings"));
			selectUserQuery.addJoin(new Join("MACToComputerSettings", "MacToUserMapping", new String[] { "MAC_SETTINGS_ID" }, new String[] { "MAC_SETTINGS_ID" }, Join.LEFT_JOIN));
			selectUserQuery.addJoin(new Join("MACToComputerSettings", "MacToDomainUserMapping", new String[] { "MAC_SETTINGS_ID" }, new String[] { "MAC_SETTINGS_ID" }, Join.LEFT_JOIN));
			selectUserQuery.addJoin(new Join("MacToUserMapping", "DeploymentUsers", new String[] { "DEPLOYMENT_USER_ID" }, new String[] { "DEPLOYMENT_USER_ID" }, Join.LEFT_JOIN));
			selectUserQuery.addJoin(new Join("MacToDomainUserMapping", "DomainUserAccounts", new String[] { "DOMAIN_USER_ACCOUNT_ID" }, new String[] { "DOMAIN_USER_ACCOUNT_ID" }, Join.LEFT_JOIN));
			selectUserQuery.setCriteria(new Criteria(Column.getColumn("MACToComputerSettings", "MAC_ADDRESS_ID"), macAddressId, QueryConstants.EQUAL, false));
			selectUserQuery.addSelectColumn(new Column(null, "*"));

			DataObject dataObject = OSDUtil.getInstance().getPersistence().get(selectUserQuery);

			if ((dataObject == null) || (dataObject.isEmpty())) {
				return null;
			}
			return dataObject;
		} catch (Exception e) {
			osdLogger.log(Level.SEVERE, "EXception in getSettingsUserAccounts:", e);
		}
		return null;
	}

	/**
	 * Lists the template's packages as [{"Packages":{...}}] with name, type, trimmed install
	 * command, download base URL, included file URLs and folder size. packageType -1 keeps every
	 * package; any other value keeps only packages whose PACKAGE_TYPE equals it.
	 */
	public JSONArray getPackagesForTemplate(DataObject postDeploymentDO, int packageType) throws Exception {
		JSONObject packageObj = new JSONObject();

		JSONArray packageInstances = new JSONArray();
		try {
			Iterator<Row> packageItr = postDeploymentDO.getRows("PackageToTemplateMapping");

			// Server host and port are read once, from the first OSDServerInfo row, and shared by
			// every package entry.
			DataObject serverInfoDO = OSDUtil.getInstance().getPersistence().get("OSDServerInfo", (Criteria) null);
			Row r = serverInfoDO.getFirstRow("OSDServerInfo");

			String baseURL = "http://" + r.get("SERVER_MAC_NAME") + ":" + r.get("SERVER_PORT");

			String baseDirectory = OSDHttpRepositoryUtil.getInstance().getOSDHttpBaseDir();
			while (packageItr.hasNext()) {
				Row mapRow = packageItr.next();
				Long packageId = Long.parseLong(mapRow.get("PACKAGE_ID").toString());

				// A fresh wrapper per package keeps earlier array entries from being overwritten
				// by later ones.
				packageObj = new JSONObject();
				JSONObject eachPackage = new JSONObject();

				eachPackage.put("PACKAGE_ID", packageId);
				DataObject packageDO = OSDPackage.getInstance().getOSDPackageDO(new Criteria(Column.getColumn("OSDPackage", "PACKAGE_ID"), packageId, QueryConstants.EQUAL));

				// Mappings whose package no longer exists are skipped, so the result can be
				// shorter than the mapping list.
				if ((packageDO == null) || (packageDO.isEmpty())) {
					continue;
				}

				Row packageRow = packageDO.getRow("OSDPackage");
				String packageName = packageRow.get("PACKAGE_NAME").toString();
				eachPackage.put("PACKAGE_NAME", packageName);
				eachPackage.put("PACKAGE_TYPE", packageRow.get("PACKAGE_TYPE"));
				eachPackage.put("INSTALL_COMMAND", packageRow.get("INSTALL_CMD").toString().trim());
				eachPackage.put("BASE_URL", baseURL);

				Iterator<Row> fileRows = OSDPackage.getInstance().getIncludedFilesForPackage(packageId).getRows("OSDPackageSourceURL");
				JSONArray filesIncluded = new JSONArray();
				while (fileRows.hasNext()) {
					try {
						Row fileRow = fileRows.next();
						// The regex argument matches a single backslash, so a\b\setup.msi becomes
						// a/b/setup.msi. A failing row is printed and skipped while the remaining
						// files are still listed.
						filesIncluded.put(fileRow.get("URL").toString().replaceAll("\\\\", "/"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				eachPackage.put("INSTALL_FILES", filesIncluded);

				// The package folder is the HTTP repository base directory joined to PACKAGE_PATH
				// with a backslash; folderSize measures it on every call.
				String path = (baseDirectory + "\\" + packageRow.get("PACKAGE_PATH").toString());

				File inputFile = new File(path);
				eachPackage.put("PACKAGE_SIZE", OSDUtil.getInstance().folderSize(inputFile));

				// -1 accepts packages of every type
				if (packageType == eachPackage.getInt("PACKAGE_TYPE") || packageType == -1) {
					// getInt re-reads the type stored above; a non-numeric PACKAGE_TYPE throws
					// there and ends the whole listing.
					osdLogger.log(Level.INFO, "found match:" + packageType + " check type:" + eachPackage.get("PACKAGE_TYPE"));
					packageObj.put("Packages", eachPackage);
					packageInstances.put(packageObj);
				} else {
					continue;
				}
			}
		} catch (Exception e) {
			throw e;
		}

		return packageInstances;
	}

	/**
	 * Lists the template's driver repositories as {"Drivers":[{"STORAGE_DETAILS":{...}}]}.
	 * STORAGE_TYPE 2 sends the repository PATH as SAVE_LOCATION; 1 resolves the share repository
	 * and adds its location, credential and domain the way getStorageDetailsForImage does, with an
	 * empty FILE_NAME; any other type sends STORAGE_TYPE alone.
	 */
	public JSONObject getDriverSettingsForTemplate(DataObject postDeploymentDO) throws Exception {
		try {
			JSONObject driverSettingsObj = new JSONObject();
			JSONObject driverObj;
			Row shareRepositoryRow;
			JSONObject storageDetails;
			JSONArray driverDetails = new JSONArray();
			String computerName;
			Iterator<Row> driversIte = postDeploymentDO.getRows("DriverRepository");

			while (driversIte.hasNext()) {
				Row driverRow = (Row) driversIte.next();
				// STORAGE_TYPE must be a non-null Integer; it is cast and unboxed.
				int storageType = ((Integer) driverRow.get("STORAGE_TYPE")).intValue();
				driverObj = new JSONObject();
				storageDetails = new JSONObject();
				storageDetails.put("STORAGE_TYPE", storageType);
				if (storageType == 2) {
					storageDetails.put("SAVE_LOCATION", driverRow.get("PATH"));
				} else if (storageType == 1) {
					Long shareRepositoryID = (Long) driverRow.get("SHARE_REPOSITORY_ID");
					shareRepositoryRow = OSDShareRepository.getInstance().getShareRepositoryDO(shareRepositoryID).getRow("ShareRepository");
					String saveLocation = shareRepositoryRow.get("STORAGE_LOCATION").toString();

					Long credentialID = (Long) shareRepositoryRow.get("SHARE_CREDENTIAL_ID");

					storageDetails.put("SHARE_REPOSITORY_ID", shareRepositoryID);
					storageDetails.put("SAVE_LOCATION", saveLocation);
					storageDetails.put("FILE_NAME", "");

					String[] credentialDetails = OSDUtil.getInstance().getCredentialDetails(credentialID);
					Criteria credentialCri = new Criteria(Column.getColumn("ManagedDomainCredentialRel", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL);

					DataObject domainDO = SoMADUtil.getInstance().getManagedDomainsDO(credentialCri);
					computerName = "";
					// Same host extraction as in getStorageDetailsForImage: the path
					// \\fs01\drivers yields fs01.
					if (saveLocation.indexOf("\\", 2) == -1) {
						computerName = saveLocation.substring(saveLocation.indexOf("\\\\") + 2);
					} else {
						computerName = saveLocation.substring(saveLocation.indexOf("\\\\") + 2, saveLocation.indexOf("\\", 2));
					}

					storageDetails.put("ID", credentialID);
					storageDetails.put("DOMAIN_NAME", domainDO.getFirstValue("Resource", "DOMAIN_NETBIOS_NAME").toString());
					storageDetails.put("COMPUTER_NAME", computerName);
					storageDetails.put("NAME", credentialDetails[0]);
					storageDetails.put("DESCRIPTION", credentialDetails[1]);
					storageDetails.put("ENC_TYPE", Integer.parseInt(credentialDetails[2]));
				}
				driverObj.put("STORAGE_DETAILS", storageDetails);
				driverDetails.put(driverObj);
			}
			driverSettingsObj.put("Drivers", driverDetails);

			return driverSettingsObj;
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in getDriverSettingsForTemplate", e);
			throw e;
		}
	}

	/**
	 * Saves a template from its JSON form. A new template gets a DeploymentTemplateVersion row at
	 * version 1; a modification loads the current version, sets the edited template row to STATUS
	 * 2, increments the version and keeps the new row under the same UNIQUE_TEMPLATE_ID. The
	 * DeploymentTemplate row is always newly created, and partitions, actions, target computer,
	 * OU, name pattern, users, packages and drivers are added to the same DataObject. After
	 * saving, tasks of the old version are moved to the new TEMPLATE_ID, an event is logged and
	 * usage tracking is notified.
	 */
	public void addOrModifyTemplate(String templateJSONStr, Long loginId, String loginName, boolean modify) throws Exception {
		try {
			// The JSON becomes nested Hashtables and ArrayLists. Keys read below with toString or
			// iterated (TEMPLATE_ID on modify, DISK_ADJUSTMENT, PARTITION_ID, IS_DISK_ERASE,
			// MACHINE_ACTION, SID_ACTION, POST_DEPLOYMENT_DISABLE) must be present.
			Hashtable<String, Object> templateJSONHash = JSONParser.getInstance().parseJson(JSONCreator.getInstance().getJson(templateJSONStr), new Hashtable<>());

			DataObject templateDO = OSDUtil.getInstance().getPersistence().constructDataObject();

			Row templateVersionRow = null;
			DataObject templateVersionDO = null;
			DataObject taskDO = null;
			if (!(modify)) {
				templateVersionRow = new Row("DeploymentTemplateVersion");
				// A new template starts at version 1. UNIQUE_TEMPLATE_ID is not set here; whatever
				// value this unsaved row holds is copied into the template row below and both rows
				// are added together.
				templateVersionRow.set("CURRENT_VERSION", Integer.valueOf(1));
				templateDO.addRow(templateVersionRow);
			} else {
				Long templateID = Long.valueOf(templateJSONHash.get("TEMPLATE_ID").toString());
				templateVersionDO = getTemplateVersionDO(templateID);
				// Sets the template row loaded with the version, the one being edited, to STATUS
				// 2; only STATUS 1 rows are counted by getDeploymentTemplateCount and checked by
				// isTemplateNameExists.
				templateVersionDO.set("DeploymentTemplate", "STATUS", Integer.valueOf(2));

				templateVersionRow = templateVersionDO.getFirstRow("DeploymentTemplateVersion");
				// Increments the shared counter: a template at CURRENT_VERSION 3 is saved as
				// version 4.
				templateVersionRow.set("CURRENT_VERSION", Integer.valueOf(((Integer) templateVersionRow.get("CURRENT_VERSION")).intValue() + 1));
				templateVersionDO.updateRow(templateVersionRow);

				// Tasks bound to the old TEMPLATE_ID are loaded now and moved to the new one after
				// the add below.
				taskDO = OSDTaskConfigUtil.getInstance().getTaskInfoDetails(new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL));
			}

			Row templateRow = new Row("DeploymentTemplate");
			// Copies identity and version from the version row, so every version of a template
			// shares the UNIQUE_TEMPLATE_ID that getAllTemplateVersions groups on.
			templateRow.set("UNIQUE_TEMPLATE_ID", templateVersionRow.get("UNIQUE_TEMPLATE_ID"));
			templateRow.set("VERSION", templateVersionRow.get("CURRENT_VERSION"));

			templateRow.set("TEMPLATE_NAME", templateJSONHash.get("TEMPLATE_NAME"));
			templateRow.set("IMAGE_ID", templateJSONHash.get("IMAGE_ID"));
			templateRow.set("TARGET_DISK", templateJSONHash.get("TARGET_DISK"));
			templateRow.set("DEPLOYMENT_TYPE", templateJSONHash.get("IS_DISK_ERASE"));

			String diskAdjustment = templateJSONHash.get("DISK_ADJUSTMENT").toString();
			// DISK_ADJUSTMENT must equal the localized enable or disable text, ignoring case, to
			// set TARGET_DISK_ADJUSTMENT; any other text leaves it unset.
			if (diskAdjustment.equalsIgnoreCase(I18N.getMsg("osd.common.ENABLE", new Object[0])))
				templateRow.set("TARGET_DISK_ADJUSTMENT", Boolean.valueOf(true));
			else if (diskAdjustment.equalsIgnoreCase(I18N.getMsg("osd.common.DISABLE", new Object[0]))) {
				templateRow.set("TARGET_DISK_ADJUSTMENT", Boolean.valueOf(false));
			}
			templateRow.set("CREATED_BY", loginId);
			templateRow.set("CREATED_TIME", Long.valueOf(System.currentTimeMillis()));
			templateRow.set("LAST_UPDATED_TIME", Long.valueOf(System.currentTimeMillis()));

			// A newly saved template row gets STATUS 1, the value the active-template checks look
			// for.
			templateRow.set("STATUS", Integer.valueOf(1));

			// PARTITION_ID is a list of hashtables, each naming one image partition and, for
			// non-erase templates, its deploy method and target partition number.
			List partitionIDArray = (ArrayList) templateJSONHash.get("PARTITION_ID");
			for (Iterator localIterator = partitionIDArray.iterator(); localIterator.hasNext();) {
				Object partitionID = localIterator.next();
				Hashtable partitionHash = (Hashtable) partitionID;
				Row partitionsRow = new Row("DeploymentPartitions");
				// Child rows take the TEMPLATE_ID value of the unsaved template row; parent and
				// children go into one DataObject and are saved together by the single add below.
				partitionsRow.set("TEMPLATE_ID", templateRow.get("TEMPLATE_ID"));
				partitionsRow.set("PARTITION_ID", partitionHash.get("PARTITION_ID"));
				templateDO.addRow(partitionsRow);

				// Partition settings are stored only when IS_DISK_ERASE is the string "0";
				// getDiskInfoForImage leaves the deploy-method keys out for other templates.
				if (templateJSONHash.get("IS_DISK_ERASE").toString().equals("0")) {
					Row partitionSettingsRow = new Row("PartitionSettings");
					partitionSettingsRow.set("DEPLOYMENT_PARTITION_ID", partitionsRow.get("DEPLOYMENT_PARTITION_ID"));
					partitionSettingsRow.set("PARTITION_TYPE", partitionHash.get("PARTITION_DEPLOY_METHOD"));
					partitionSettingsRow.set("TARGET_PARTITION_NUMBER", partitionHash.get("PARTITION_REPLACE_NUMBER"));

					templateDO.addRow(partitionSettingsRow);
				}
			}

			Row postDeploymentRow = new Row("PostDeploymentActions");
			postDeploymentRow.set("TEMPLATE_ID", templateRow.get("TEMPLATE_ID"));
			// retainTemplateSetting "true" is stored as COMPUTER_SETTING_OVERRIDE 0 and anything
			// else, an absent key included, as 1; getSettingPref reads it back.
			postDeploymentRow.set("COMPUTER_SETTING_OVERRIDE", "true".equals(String.valueOf(templateJSONHash.get("retainTemplateSetting"))) ? Integer.valueOf(0) : Integer.valueOf(1));

			String machineAction = templateJSONHash.get("MACHINE_ACTION").toString();
			// Localized shutdown text stores MACHINE_ACTION 1 and restart text stores 2, ignoring
			// case; any other text leaves it unset.
			if (machineAction.equalsIgnoreCase(I18N.getMsg("osd.common.SHUTDOWN", new Object[0])))
				postDeploymentRow.set("MACHINE_ACTION", Integer.valueOf(1));
			else if (machineAction.equalsIgnoreCase(I18N.getMsg("osd.common.RESTART", new Object[0]))) {
				postDeploymentRow.set("MACHINE_ACTION", Integer.valueOf(2));
			}

			// The parsed SID_ACTION is also passed to the tracking call at the end.
			int sidChange = Integer.parseInt(templateJSONHash.get("SID_ACTION").toString());
			postDeploymentRow.set("SID_ACTION", Integer.valueOf(sidChange));

			if (templateJSONHash.containsKey("SET_SID")) {
				postDeploymentRow.set("SET_SID", templateJSONHash.get("SET_SID"));
			}
			templateDO.addRow(postDeploymentRow);

			// A TargetComputerDetails row is created when either key is present, even with a null
			// value; only non-null values are copied into it.
			if ((templateJSONHash.containsKey("SET_COMPUTER_NAME")) || (templateJSONHash.containsKey("SET_DOMAIN_ID"))) {
				Row targetComputerRow = new Row("TargetComputerDetails");
				targetComputerRow.set("ACTIONS_ID", postDeploymentRow.get("ACTIONS_ID"));
				if (templateJSONHash.get("SET_COMPUTER_NAME") != null) {
					targetComputerRow.set("SET_COMPUTER_NAME", templateJSONHash.get("SET_COMPUTER_NAME"));
					targetComputerRow.set("COMPUTER_FULL_NAME", templateJSONHash.get("SET_COMPUTER_NAME"));
				}

				if (templateJSONHash.get("SET_DOMAIN_ID") != null) {
					targetComputerRow.set("SET_DOMAIN_ID", templateJSONHash.get("SET_DOMAIN_ID"));
				}

				if (templateJSONHash.get("SET_CREDENTIAL_ID") != null) {
					targetComputerRow.set("SET_CREDENTIAL_ID", templateJSONHash.get("SET_CREDENTIAL_ID"));
				}

				if (templateJSONHash.get("SET_OU_ID") != null) {
					// value is "label@@@distinguishedName", "--" meaning no OU
					String ouDetails = URLDecoder.decode(templateJSONHash.get("SET_OU_ID").toString(), "UTF-8");
					// The URL-decoded value is split on @@@: Sales@@@OU=Sales,DC=corp,DC=local
					// gives label Sales and distinguished name OU=Sales,DC=corp,DC=local. A value
					// without @@@ has no second part and throws.
					String ouLabel = ouDetails.split("@@@")[0];
					String ouValue = ouDetails.split("@@@")[1];

					if (!(ouValue.equals("--"))) {
						// The new DomainOU row is linked to the actions row through
						// DomainOUToTemplateMapping, the path getPostDeploymentDO follows back.
						Row ouRow = new Row("DomainOU");
						ouRow.set("OU_LABEL_NAME", ouLabel);
						ouRow.set("OU_DISTINGUISHED_NAME", ouValue);
						templateDO.addRow(ouRow);

						Row ouMappingRow = new Row("DomainOUToTemplateMapping");
						ouMappingRow.set("ACTIONS_ID", postDeploymentRow.get("ACTIONS_ID"));
						ouMappingRow.set("DOMAIN_OU_ID", ouRow.get("DOMAIN_OU_ID"));
						templateDO.addRow(ouMappingRow);
					}
				}

				templateDO.addRow(targetComputerRow);
			}
			// Stores the requested computer name as the template's MACHINE_PATTERN_NAME, with
			// LAST_MACHINE_NAME starting empty.
			if (templateJSONHash.containsKey("SET_COMPUTER_NAME")) {
				Row machineDynamicNameRow = new Row("DynamicMachinePattern");
				machineDynamicNameRow.set("MACHINE_PATTERN_NAME", templateJSONHash.get("SET_COMPUTER_NAME").toString());
				machineDynamicNameRow.set("LAST_MACHINE_NAME", "");
				machineDynamicNameRow.set("TEMPLATE_ID", templateRow.get("TEMPLATE_ID"));
				templateDO.addRow(machineDynamicNameRow);
			}

			if (templateJSONHash.containsKey("DeploymentUsers")) {
				List userArray = (ArrayList) templateJSONHash.get("DeploymentUsers");
				for (Object userObj : userArray) {
					Hashtable<String, Object> userHash = (Hashtable) userObj;

					// The local variable shadows the static field of the same name: the field
					// supplies the key and the local holds the entry's value.
					String userType = (String) userHash.get(OSDDeploymentUtil.userType);

					// Every entry must carry USER_TYPE; its value is compared with the three
					// static type names and an entry of any other type is ignored.
					if (userType.equals(localUser)) {
						Row userRow = new Row("UsersToTemplateMapping");
						userRow.set("ACTIONS_ID", postDeploymentRow.get("ACTIONS_ID"));
						userRow.set("DEPLOYMENT_USER_ID", userHash.get("DEPLOYMENT_USER_ID"));
						templateDO.addRow(userRow);
					} else if (userType.equals(domainUser)) {
						// Domain users require SET_DOMAIN_ID in the template JSON;
						// addDomainUserAccount reuses a stored account with the same domain and
						// user data or creates one.
						Long domainUserAccountID = getInstance().addDomainUserAccount(userHash, Long.parseLong(templateJSONHash.get("SET_DOMAIN_ID").toString()));
						Row userRow = new Row("DomainUsersToTemplateMapping");
						userRow.set("ACTIONS_ID", postDeploymentRow.get("ACTIONS_ID"));
						userRow.set("DOMAIN_USER_ACCOUNT_ID", domainUserAccountID);
						templateDO.addRow(userRow);
					} else if (userType.equals(imageUser)) {
						templateRow.set("DELETE_EXISITING_USERS", userHash.get("DELETE_IMAGE_USERS"));
					}

				}

			}

			// POST_DEPLOYMENT_DISABLE true overrides any image-user choice made above and sets
			// DELETE_EXISITING_USERS true.
			if (Boolean.valueOf(templateJSONHash.get("POST_DEPLOYMENT_DISABLE").toString()).booleanValue()) {
				templateRow.set("DELETE_EXISITING_USERS", Boolean.valueOf(true));
			}

			// The template row is added after the user loop because that loop can still set
			// DELETE_EXISITING_USERS on it.
			templateDO.addRow(templateRow);

			if (templateJSONHash.containsKey("OSDPackage")) {
				List<Hashtable> pacakageArray = (ArrayList) templateJSONHash.get("OSDPackage");

				for (Hashtable packageIdHash : pacakageArray) {
					Set packageID = packageIdHash.keySet();

					for (Object packageId : packageID) {
						// keys look like "<prefix>_<packageId>"
						Row userRow = new Row("PackageToTemplateMapping");
						userRow.set("ACTIONS_ID", postDeploymentRow.get("ACTIONS_ID"));
						// The part of each key after the first underscore is the package id: key
						// p_42 maps package 42. A key without an underscore throws.
						userRow.set("PACKAGE_ID", Long.valueOf(Long.parseLong(packageId.toString().split("_")[1])));
						templateDO.addRow(userRow);
					}
				}
			}

			if (templateJSONHash.containsKey("DRIVER_REPOSITORY_ID")) {
				List driverIDArray = (ArrayList) templateJSONHash.get("DRIVER_REPOSITORY_ID");
				for (Object driverID : driverIDArray) {
					Hashtable driverHash = (Hashtable) driverID;
					Row driversRow = new Row("DeploymentDrivers");
					driversRow.set("ACTIONS_ID", postDeploymentRow.get("ACTIONS_ID"));
					driversRow.set("DRIVER_REPOSITORY_ID", driverHash.get("DRIVER_REPOSITORY_ID"));
					templateDO.addRow(driversRow);
				}
			}
			// On modify the order is fixed: the version increment and the old template's STATUS 2
			// are written first, then the new rows are added, then tasks are moved, so tasks are
			// updated only after the new template row has been added.
			if (modify) {
				OSDUtil.getInstance().getPersistence().update(templateVersionDO);
			}

			OSDUtil.getInstance().getPersistence().add(templateDO);
			if (modify) {
				if (!(taskDO.isEmpty())) {
					// Every loaded task row gets templateRow's TEMPLATE_ID, read after the add.
					taskDO.set("OSDDeploymentTaskInfo", "TEMPLATE_ID", templateRow.get("TEMPLATE_ID"));

					OSDUtil.getInstance().getPersistence().update(taskDO);
				}

			}

			DataObject imageNameDO = OSDUtil.getInstance().getPersistence().get("ImageDetails", new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), templateJSONHash.get("IMAGE_ID"), QueryConstants.EQUAL));
			String imageName = imageNameDO.getFirstValue("ImageDetails", "IMAGE_NAME").toString();

			// Message key and event code depend on modify; the arguments are the template and
			// image names joined by @@@, e.g. Lab@@@Base01.
			String i18nKey = (modify) ? "osd.deployment.template.TEMPLATE_MODIFIED_EVENT" : "osd.deployment.template.TEMPLATE_CREATED_EVENT";

			Object i18nArgs = templateJSONHash.get("TEMPLATE_NAME") + "@@@" + imageName;

			int eventCode = (modify) ? 10030 : 10006;
			DCEventLogUtil.getInstance().addEvent(eventCode, loginName, null, i18nKey, i18nArgs, false);

			// IS_DISK_ERASE "1" is reported to tracking as a partition deployment of true, any
			// other value as false.
			Boolean partitionDep = templateJSONHash.get("IS_DISK_ERASE").toString().equals("1") ? Boolean.TRUE : Boolean.FALSE;
			OSDMETrackUtil.getInstance().invokeTemplateCreationMETrackListener(modify, sidChange, partitionDep.booleanValue());
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught Exception while adding Template details", e);
			throw e;
		}
	}





    /**
     * Returns the DomainUserAccounts id for a user in a managed domain. The row is filled with the
     * domain's name and AD domain name from the first managed-domain JSON entry plus the user's
     * name and group, then looked up; if no stored row matches it is added and the new id read
     * back, otherwise the stored id is reused. domainID must name a managed domain, since entry 0
     * is read unconditionally.
     */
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
                // add returns a DataObject whose row is then read for the generated
                // DOMAIN_USER_ACCOUNT_ID.
                domainAccountDO = OSDUtil.getInstance().getPersistence().add(domainAccountDO);
            }
            return (Long)domainAccountDO.getFirstValue("DomainUserAccounts","DOMAIN_USER_ACCOUNT_ID");
        }catch(Exception e)
        {
            osdLogger.log(Level.WARNING, "Caught exception while creating domain user account", e);
            throw e;
        }

    }

    /**
     * Loads a template's DeploymentTemplateVersion row together with that template row, joined on
     * UNIQUE_TEMPLATE_ID and filtered on the given TEMPLATE_ID. addOrModifyTemplate changes both
     * rows of this DataObject.
     */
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

    /**
     * Returns the TEMPLATE_ID of every version sharing the given template's UNIQUE_TEMPLATE_ID,
     * the given id included. All templates are loaded once and filtered in memory: if templates 5,
     * 9 and 12 share a unique id, asking for any of them returns all three.
     */
    public List<Long> getAllTemplateVersions(Long templateID) throws Exception {
        try {
            List<Long> previousTemplates = new ArrayList<Long>();
            DataObject templateDO = getDeploymentTemplateDO(null);
            // getValue with criteria picks the UNIQUE_TEMPLATE_ID from the given template's row in
            // the loaded set.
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
            // The false flag makes the name match case-insensitive, and STATUS 1 limits it to
            // active templates, so hidden (0) or superseded (2) versions do not block a name.
            Criteria criteria = new Criteria(Column.getColumn("DeploymentTemplate","TEMPLATE_NAME"), templateName, QueryConstants.EQUAL, false);
            criteria = criteria.and(new Criteria(Column.getColumn("DeploymentTemplate","STATUS"), 1, QueryConstants.EQUAL));
            DataObject dataObject = OSDDeploymentUtil.getInstance().getDeploymentTemplateDO(criteria);
            return dataObject.isEmpty();
        }catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught Exception while Validating TemplateName", ex);
            throw ex;
        }
    }
    
    /**
     * Collects what the template view needs into a Hashtable: post-deployment, storage, disk and
     * target-disk settings, each turned from JSON into nested Hashtables, plus name, type, image
     * facts and, when present, the driver repository name and packages. Storage uses the image's
     * own share (null share row) and the disk info is keyed under "0" because disk 0 is passed.
     */
    public Hashtable getTemplateDetailsUI(Long templateID) throws Exception{
        try {
            Criteria templateCriteria = new Criteria(Column.getColumn("DeploymentTemplate","TEMPLATE_ID"),templateID,QueryConstants.EQUAL);
            DataObject templateDO = OSDDeploymentUtil.getInstance().getDeploymentTemplateDO(templateCriteria);
            DataObject postDeploymentDO = OSDDeploymentUtil.getInstance().getPostDeploymentDO(templateID);
            Row templateRow = templateDO.getFirstRow("DeploymentTemplate");
            String templateName = templateRow.get("TEMPLATE_NAME").toString();
            // DELETE_EXISITING_USERS must be set on the template row; it is passed on in its
            // string form.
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
            // The duplicate check ignores deleted users (status 0), so a deleted user's name and
            // group can be added again as a new row.
            if (!isDeploymentUserExists(userName, groupName)) {
                DataObject userDO = OSDUtil.getInstance().getPersistence().constructDataObject();
                Row userRow = new Row("DeploymentUsers");
                userRow.set("USER_NAME", userName);
                userRow.set("PASSWORD", password);
                userRow.set("GROUP_NAME", groupName);
                // Status 1 marks an active user; deleteDeploymentUser sets 0 instead of removing
                // the row.
                userRow.set("DEPLOYMENT_USER_STATUS", 1);
                if(isComplexPassword) {
                    userRow.set("PASSWORD_COMLPEXITY",1);
                }
                else {
                    userRow.set("PASSWORD_COMLPEXITY",0);
                }
                userDO.addRow(userRow);
                OSDUtil.getInstance().getPersistence().add(userDO);
                // The id is read from the row after add, once the persistence layer has stored it.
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
            // Soft delete: the row stays in place for existing mappings and only
            // DEPLOYMENT_USER_STATUS changes to 0.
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
            // All three conditions must hold: name and group compared ignoring case, and status 1.
            Criteria userCriteria = new Criteria(Column.getColumn("DeploymentUsers", "USER_NAME"), userName, QueryConstants.EQUAL, false);
            userCriteria = userCriteria.and(new Criteria(Column.getColumn("DeploymentUsers", "GROUP_NAME"), groupName, QueryConstants.EQUAL, false));
            userCriteria = userCriteria.and(new Criteria(Column.getColumn("DeploymentUsers", "DEPLOYMENT_USER_STATUS"), 1, QueryConstants.EQUAL));
            // True when at least one active row matches.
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
        // Thin read of DeploymentUsers; a null criteria returns all users, deleted ones included.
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
        // Errors are logged, not thrown; the method then returns whatever it collected before the
        // failure, possibly an empty list.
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
                // PASSWORD_COMLPEXITY holds the 1 or 0 written by addDeploymentUser and is passed
                // on as a string.
                String passwordComplexity = userRow.get("PASSWORD_COMLPEXITY").toString();
                // Properties is a Hashtable and rejects null values, so a user with no name or
                // group ends the listing through the catch below.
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
            // Display name of an image partition with its drive letter appended when it has one:
            // name System and letter C give "System ( C :) ", no letter gives System. Returns null
            // for an unknown partition.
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
        // Returns PARTITION_FILE_TYPE as text, or null when the partition is unknown.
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

    /**
     * Turns progress rows into one object keyed by partition display name from getPartitionName,
     * each value holding sizes, percent, estimate, speed, PARTITION_ID and, for real partitions,
     * the file type. Rows with a null or -1 PARTITION_ID go under ALL_DEPLOYMENT. Two rows with
     * the same key leave only the later one.
     */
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
                // The null test comes first because the -1 comparison unboxes the Long.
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

    /**
     * Summarizes one run: the MAC text for its MAC_ADDRESS_ID, start and completion times, status,
     * remarks with kbUrl appended, and the template id and name. REMARKS "Failed" with kbUrl " see
     * KB" gives "Failed see KB".
     */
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

    /**
     * Converts the raw progress DataObject of a run with the generic converter, without the
     * per-partition keys that getDeploymentInProgressJSON builds.
     */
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

    /**
     * Name of a template by id; the template must exist, since its first row's name is converted
     * with toString.
     */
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

    /**
     * Reports id, remarks and status of the first PDSIDChange row of a run, or an empty object
     * when there is none.
     */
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

    /**
     * Same pattern for the computer-rename result, adding COMPUTER_NAME_CHANGE_ID.
     */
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

    /**
     * One entry per local user row, keyed by DEPLOYMENT_USER_ID as text and marked IS_DOMAIN_USER
     * false; two rows for the same user leave the later one.
     */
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


   
    
    /**
     * One entry per OU result row, keyed by DOMAIN_OU_ID as text; empty object when the run has
     * none.
     */
    public JSONObject getPDDomainOUJSON(Long deploymentID) throws Exception {
        JSONObject pdDomainOUJSON = new JSONObject();
        try {
            DataObject ouDO = getDomainOUDO(deploymentID);
            if (!ouDO.isEmpty()) {
                Iterator<Row> itr = ouDO.getRows("PDDomainOUManagement");
                while (itr.hasNext()) {
                    Row ouRow = itr.next();
                    JSONObject ouJSON = new JSONObject();
                    ouJSON.put("DEPLOYMENT_ID", ouRow.get("DEPLOYMENT_ID"));
                    ouJSON.put("DOMAIN_OU_ID", ouRow.get("DOMAIN_OU_ID"));
                    ouJSON.put("REMARKS", ouRow.get("REMARKS"));
                    ouJSON.put("STATUS", ouRow.get("STATUS"));

                    pdDomainOUJSON.put(ouRow.get("DOMAIN_OU_ID").toString(), ouJSON);
                }
            }
            return pdDomainOUJSON;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception in getPDDomainOUJSON : ", ex);
            throw ex;
        }
    }

    /**
     * One entry per domain user row, keyed by DOMAIN_USER_ACCOUNT_ID as text and marked
     * IS_DOMAIN_USER true.
     */
    public JSONObject getPDDomainUserChangeJSON(Long deploymentID) throws Exception {
        JSONObject pdUsersChangeJSON = new JSONObject();
        try {
            DataObject domainUserAccDO = getDomainUserAccountsDO(deploymentID);
            if (!domainUserAccDO.isEmpty()) {
                Iterator<Row> itr = domainUserAccDO.getRows("PDDomainUserManagement");
                while (itr.hasNext()) {
                    Row userRow = itr.next();
                    JSONObject userJSON = new JSONObject();
                    userJSON.put("DEPLOYMENT_ID", userRow.get("DEPLOYMENT_ID"));
                    userJSON.put("DOMAIN_USER_ACCOUNT_ID", userRow.get("DOMAIN_USER_ACCOUNT_ID"));
                    userJSON.put("REMARKS", userRow.get("REMARKS"));
                    userJSON.put("STATUS", userRow.get("STATUS"));
                    userJSON.put("IS_DOMAIN_USER", true);

                    pdUsersChangeJSON.put(userRow.get("DOMAIN_USER_ACCOUNT_ID").toString(), userJSON);
                }
            }
            return pdUsersChangeJSON;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception in getPDDomainUserChangeJSON : ", ex);
            throw ex;
        }
    }

    /**
     * One entry per package result row, keyed by PACKAGE_MANAGEMENT_ID as text.
     */
    public JSONObject getPDPackageInstallationJSON(Long deploymentID) throws Exception {
        JSONObject pdPackageChangeJSON = new JSONObject();
        try {
            DataObject userAccDO = getPackagesDO(deploymentID);
            if (!userAccDO.isEmpty()) {
                Iterator<Row> itr = userAccDO.getRows("PDPackageManagement");
                while (itr.hasNext()) {
                    Row packageRow = itr.next();
                    JSONObject packageJSON = new JSONObject();
                    packageJSON.put("DEPLOYMENT_ID", packageRow.get("DEPLOYMENT_ID"));
                    packageJSON.put("PACKAGE_MANAGEMENT_ID", packageRow.get("PACKAGE_MANAGEMENT_ID"));
                    packageJSON.put("DEPLOYMENT_PACKAGE_ID", packageRow.get("DEPLOYMENT_PACKAGE_ID"));
                    packageJSON.put("REMARKS", packageRow.get("REMARKS"));
                    packageJSON.put("STATUS", packageRow.get("STATUS"));
                    pdPackageChangeJSON.put(packageRow.get("PACKAGE_MANAGEMENT_ID").toString(), packageJSON);
                }
            }
            return pdPackageChangeJSON;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception while getting usernameChangeJSON : ", ex);
            throw ex;
        }
    }

    /**
     * Reports the first domain-change row of a run, or an empty object when there is none.
     */
    public JSONObject getPDDomainChangeJSON(Long deploymentID) throws Exception {
        JSONObject pdDomainChangeJSON = new JSONObject();
        try {
            DataObject domainChangeDO = getDomainChangeDO(deploymentID);
            if (!domainChangeDO.isEmpty()) {
                pdDomainChangeJSON.put("DEPLOYMENT_ID", domainChangeDO.getFirstValue("PDDomainChange", "DEPLOYMENT_ID"));
                pdDomainChangeJSON.put("DOMAIN_CHANGE_ID", domainChangeDO.getFirstValue("PDDomainChange", "DOMAIN_CHANGE_ID"));
                pdDomainChangeJSON.put("REMARKS", domainChangeDO.getFirstValue("PDDomainChange", "REMARKS"));
                pdDomainChangeJSON.put("STATUS", domainChangeDO.getFirstValue("PDDomainChange", "STATUS"));
            }
            return pdDomainChangeJSON;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception while getting domainChangeJSON : ", ex);
            throw ex;
        }
    }

    /**
     * Reports the first driver-progress row of a run, or an empty object when there is none.
     */
    public JSONObject getPDDriverStatusJSON(Long deploymentID) throws Exception {
        JSONObject pdDriverStatusJSON = new JSONObject();
        try {
            DataObject pdDriverStatusDO = getDriverInstallationInProgressDO(deploymentID);
            if (!pdDriverStatusDO.isEmpty()) {
                pdDriverStatusJSON.put("DEPLOYMENT_ID", pdDriverStatusDO.getFirstValue("PDDriverInProgress", "DEPLOYMENT_ID"));
                pdDriverStatusJSON.put("DRIVER_INPROGRESS_ID", pdDriverStatusDO.getFirstValue("PDDriverInProgress", "DRIVER_INPROGRESS_ID"));
                pdDriverStatusJSON.put("REMARKS", pdDriverStatusDO.getFirstValue("PDDriverInProgress", "REMARKS"));
                pdDriverStatusJSON.put("STATUS", pdDriverStatusDO.getFirstValue("PDDriverInProgress", "STATUS"));
            }
            return pdDriverStatusJSON;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception while getting driverInstallationJSON : ", ex);
            throw ex;
        }
    }

    /**
     * Lists the ID values of a driver's additional details of one ID_TYPE as strings; errors are
     * logged and an empty or partial list is returned.
     */
    public List<String> getIDForDriver(Long driverID, int idType) {
        List<String> idList = new ArrayList<>();
        try {
            Criteria criteria = new Criteria(Column.getColumn("AdditionalDriverDetails", "DRIVER_ID"), driverID, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("AdditionalDriverDetails", "ID_TYPE"), idType, QueryConstants.EQUAL));
            DataObject additionalDriverDetailsDO = OSDUtil.getInstance().getPersistence().get("AdditionalDriverDetails", criteria);
            Iterator<Row> additionalDriverDetailsRows = additionalDriverDetailsDO.getRows("AdditionalDriverDetails");
            while (additionalDriverDetailsRows.hasNext()) {
                Row additionalDriverDetailsRow = additionalDriverDetailsRows.next();
                idList.add(additionalDriverDetailsRow.get("ID").toString());
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in getIDForDriver", e);
        }
        return idList;
    }

 /**
  * Inverse of isDeploymentUserExists with the same filter (name and group ignoring case, status
  * 1): true means no active user would clash.
  */
 public boolean validateUserAccount(String userName, String groupName) throws Exception {
        try {
            Criteria userCriteria = new Criteria(Column.getColumn("DeploymentUsers", "GROUP_NAME"), groupName, QueryConstants.EQUAL, false);
            userCriteria = userCriteria.and(new Criteria(Column.getColumn("DeploymentUsers", "USER_NAME"), userName, QueryConstants.EQUAL, false));
            userCriteria = userCriteria.and(new Criteria(Column.getColumn("DeploymentUsers", "DEPLOYMENT_USER_STATUS"), 1, QueryConstants.EQUAL));
            return getDeploymentUsersDO(userCriteria).isEmpty();
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception in getting User DO : ", ex);
            throw ex;
        }
    }
    
    /**
     * Checks that a template can be deployed now: its image must be available and, if it uses a
     * driver repository, that share must be available too. Each failure prints a one-key JSON
     * message to the response and returns false; the success path writes nothing.
     */
    public boolean isValidTemplate(Long templateID, HttpServletResponse response) throws Exception {
        try {
            DataObject templateDO = getCompleteDeploymentTemplateDO(templateID);
            // The template must have an actions row, because the complete template query
            // inner-joins PostDeploymentActions.
            Long imageID = (Long) templateDO.getFirstValue("DeploymentTemplate", "IMAGE_ID");
            Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, QueryConstants.EQUAL);
            boolean imageAvail = (Boolean) OSDImagingUtil.getInstance().getImageDO(imageCriteria).getFirstValue("ImageDetails", "IS_IMAGE_AVAILABLE");
            if (!imageAvail) {
                JSONObject out = new JSONObject();
                out.put("IS_IMAGE_AVAILABLE", I18N.getMsg("osd.online.IMAGING.IMAGE_PATH_NOT_AVAILABLE", new Object[0]));
                response.getWriter().print(out);
                return false;
            }
            // Without a DriverRepository section there is nothing more to check.
            if (!templateDO.containsTable("DriverRepository")) {
                return true;
            }
            // The availability check uses the share of the first DriverRepository row.
            Long sharePathID = (Long) templateDO.getFirstValue("DriverRepository", "SHARE_REPOSITORY_ID");
            boolean driverAvail = (Boolean) OSDShareRepository.getInstance().getShareRepositoryDO(sharePathID).getFirstValue("ShareRepository", "IS_SHARE_AVAILABLE");
            if (driverAvail) {
                return true;
            } else {
                JSONObject out = new JSONObject();
                out.put("IS_SHARE_AVAILABLE", I18N.getMsg("osd.repository.driver.DRIVER_NOT_AVAILABLE", new Object[0]));
                response.getWriter().print(out);
                response.getWriter().print(I18N.getMsg("", new Object[0]));
                return false;
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception while validating Template : ", ex);
            throw ex;
        }
    }

    /**
     * Counts deployed MAC rows with LIVE_STATUS 1 and the given MACHINE_TYPE by loading the
     * matching rows and taking their number.
     */
    public int getDeployedMACCount(int machineType) throws Exception {
        Criteria deployedMACCrit = new Criteria(Column.getColumn("DeployedMACAddresses", "LIVE_STATUS"), 1, QueryConstants.EQUAL);
        deployedMACCrit = deployedMACCrit.and(Column.getColumn("DeployedMACAddresses", "MACHINE_TYPE"), machineType, QueryConstants.EQUAL);
        return OSDUtil.getInstance().getPersistence().get("DeployedMACAddresses", deployedMACCrit).size("DeployedMACAddresses");
    }
    
    /**
     * Returns the id of the DeployedMACAddresses row for a MAC, creating it first if needed. The
     * lookup ignores case, so aa:bb and AA:BB share one row. A new row starts with LIVE_STATUS -1
     * and stores the status argument as MACHINE_TYPE, and the cached DEPLOYED_MACHINES_COUNT is
     * dropped so later reads do not see the old count.
     */
    public Long addDeployedMACAddress(String deployedMAC, int status) throws Exception {
        Long macAddrId = 0L;
        try {
            osdLogger.log(Level.INFO, "Going to check and add MAC address : {0}", new Object[]{deployedMAC});
            DataObject deployedMACAddressDO = OSDUtil.getInstance().getPersistence().get("DeployedMACAddresses", new Criteria(Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS"), deployedMAC, QueryConstants.EQUAL, false));
            if (deployedMACAddressDO.isEmpty()) {
                osdLogger.log(Level.INFO, "Adding MAC address : {0}", new Object[]{deployedMAC});
                Row deployedMACAddress = new Row("DeployedMACAddresses");
                deployedMACAddress.set("MAC_ADDRESS", deployedMAC);
                deployedMACAddress.set("LIVE_STATUS", -1);
                deployedMACAddress.set("MACHINE_TYPE", status);
                DataObject dataObject = OSDUtil.getInstance().getPersistence().constructDataObject();
                dataObject.addRow(deployedMACAddress);
                OSDUtil.getInstance().getPersistence().add(dataObject);
                // The generated MAC_ADDRESS_ID is read from the DataObject after add.
                macAddrId = Long.parseLong(dataObject.getFirstValue("DeployedMACAddresses", "MAC_ADDRESS_ID").toString());
                OSDUtil.getInstance().dropCacheValue("DEPLOYED_MACHINES_COUNT");
            } else {
                macAddrId = Long.parseLong(deployedMACAddressDO.getFirstValue("DeployedMACAddresses", "MAC_ADDRESS_ID").toString());
            }
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception in addDeployedMACAddress() : ", e);
            throw e;
        }
        return macAddrId;
    }
     /**
      * Retires each id in turn. Parsing happens inside one try, so a non-numeric entry stops the
      * loop and later ids are left as they were.
      */
     public void retireLicenses(String[] selectedLicenseIds) {
        try {
            for (String licenseId : selectedLicenseIds) {
                Long deployedMAC = Long.parseLong(licenseId);
                retireLicenses(deployedMAC);
            }
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Exception in releaseLicense:", e);
        }
    }

    /**
     * Resolves the MAC text to its id and releases it; errors, an unknown MAC included, are logged
     * and not rethrown.
     */
    public void releaseLicenses(String macAddress) throws Exception {
        try {
            Long macAddressId = OSDUtil.getInstance().getMACAddressID(macAddress);
            releaseLicenses(macAddressId);
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Exception in releaseLicense:", e);
        }
    }

    /**
     * Moves a MAC to NON_COMMITTED_TARGETS unless it is retired, in which case it keeps
     * TARGET_RETIRED_STATUS; the update is issued either way. Errors are logged and not rethrown.
     */
    public void releaseLicenses(Long deployedMACId) throws Exception {
        try {
            DataObject dataObject = OSDUtil.getInstance().getDeployedMacAddressDO(new Criteria(Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS_ID"), deployedMACId, QueryConstants.EQUAL));
            if (!dataObject.isEmpty()) {
                Row deployedMACAddress = dataObject.getFirstRow("DeployedMACAddresses");
                if (Integer.parseInt(deployedMACAddress.get("LIVE_STATUS").toString()) != OSDConstants.TARGET_RETIRED_STATUS) {
                    deployedMACAddress.set("LIVE_STATUS", OSDConstants.NON_COMMITTED_TARGETS);
                }
                dataObject.updateRow(deployedMACAddress);
                OSDUtil.getInstance().getPersistence().update(dataObject);
            }
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Exception in releaseLicense:", e);
        }
    }

    /**
     * Marks a MAC as retired; a row already retired keeps its status. Errors are logged and not
     * rethrown.
     */
    public void retireLicenses(Long deployedMACId) throws Exception {
        try {
            DataObject dataObject = OSDUtil.getInstance().getDeployedMacAddressDO(new Criteria(Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS_ID"), deployedMACId, QueryConstants.EQUAL));
            if (!dataObject.isEmpty()) {
                Row deployedMACAddress = dataObject.getFirstRow("DeployedMACAddresses");
                if (Integer.parseInt(deployedMACAddress.get("LIVE_STATUS").toString()) != OSDConstants.TARGET_RETIRED_STATUS) {
                    deployedMACAddress.set("LIVE_STATUS", OSDConstants.TARGET_RETIRED_STATUS);
                }
                dataObject.updateRow(deployedMACAddress);
                OSDUtil.getInstance().getPersistence().update(dataObject);
            }
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Exception in releaseLicense:", e);
        }
    }

    /**
     * Sets LIVE_STATUS of an existing MAC row unless the row is retired; nothing is created for an
     * unknown MAC. Passing TARGET_DEPLOYED_STATUS also drops the cached deployed-machines count,
     * whether or not a row was found.
     */
    public void updateDeployedMACAddressStatus(String deployedMAC, int status) throws Exception {
        try {
            osdLogger.log(Level.INFO, "Going to check and add MAC address : {0}", new Object[]{deployedMAC});
            DataObject dataObject = OSDUtil.getInstance().getDeployedMacAddressDO(new Criteria(Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS"), deployedMAC, QueryConstants.EQUAL));
            if (!dataObject.isEmpty()) {
                Row deployedMACAddress = dataObject.getFirstRow("DeployedMACAddresses");
                if (Integer.parseInt(deployedMACAddress.get("LIVE_STATUS").toString()) != OSDConstants.TARGET_RETIRED_STATUS) {
                    deployedMACAddress.set("LIVE_STATUS", status);
                }
                dataObject.updateRow(deployedMACAddress);
                OSDUtil.getInstance().getPersistence().update(dataObject);
            }
            if (status == OSDConstants.TARGET_DEPLOYED_STATUS) {
                OSDUtil.getInstance().dropCacheValue("DEPLOYED_MACHINES_COUNT");
            }
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception in addDeployedMACAddress() : ", e);
            throw e;
        }
    }
    /**
     * Makes sure the MAC row exists through addDeployedMACAddress, then writes LIVE_STATUS and
     * MACHINE_TYPE from whichever arguments are non-null. Unlike updateDeployedMACAddressStatus,
     * this sets LIVE_STATUS even on a retired row.
     */
    public void updatedeployedMacAddress(String deployedMAC, Integer status,Integer machineType) throws Exception {
        try {
            osdLogger.log(Level.INFO, "Going to check and add MAC address : {0}", new Object[]{deployedMAC});
            // For a new MAC, addDeployedMACAddress stores status in MACHINE_TYPE; the update below
            // replaces it with machineType when that is non-null. status is unboxed for this call.
            Long macAddressId = OSDDeploymentUtil.getInstance().addDeployedMACAddress(deployedMAC,status);
            DataObject dataObject = OSDUtil.getInstance().getDeployedMacAddressDO(new Criteria(Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS_ID"), macAddressId, QueryConstants.EQUAL));
            if (!dataObject.isEmpty()) {
                Row deployedMACAddress = dataObject.getFirstRow("DeployedMACAddresses");
                if(status !=null) {
                    deployedMACAddress.set("LIVE_STATUS", status);
                }
                if(machineType !=null) {
                    deployedMACAddress.set("MACHINE_TYPE",machineType);
                }
                dataObject.updateRow(deployedMACAddress);
                OSDUtil.getInstance().getPersistence().update(dataObject);
            }
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception in addDeployedMACAddress() : ", e);
            throw e;
        }
    }
  
    /**
     * Counts a task's target machines whose deployed MAC row is in the NON_COMMITTED_TARGETS
     * state; spaceEnoughForTaskTargetSet compares this number with the deployments left. Returns 0
     * when none match.
     */
    public int getNewTargetsAddedCount(Long nonSavedTaskId) throws Exception {
        int newLicensePendingTarget = 0;
        try {
            SelectQuery nonLicensedTargetsQuery = new SelectQueryImpl(new Table("OSDTaskTargetMachines"));
            nonLicensedTargetsQuery.addJoin(new Join("OSDTaskTargetMachines", "DeployedMACAddresses", new String[]{"MAC_ADDRESS_ID"}, new String[]{"MAC_ADDRESS_ID"}, Join.LEFT_JOIN));
            nonLicensedTargetsQuery.addSelectColumn(new Column(null, "*"));
            Criteria committedTargets = new Criteria(Column.getColumn("OSDTaskTargetMachines", "DEPLOYMENT_TASK_ID"), nonSavedTaskId, QueryConstants.EQUAL);
            // Filtering on a column of the left-joined DeployedMACAddresses table leaves out
            // targets with no MAC row, since their LIVE_STATUS is null.
            committedTargets = committedTargets.and(Column.getColumn("DeployedMACAddresses", "LIVE_STATUS"), OSDConstants.NON_COMMITTED_TARGETS, QueryConstants.EQUAL);
            nonLicensedTargetsQuery.setCriteria(committedTargets);
            DataObject targetDO = OSDUtil.getInstance().getPersistence().get(nonLicensedTargetsQuery);
            if (!targetDO.isEmpty()) {
                newLicensePendingTarget = targetDO.size("OSDTaskTargetMachines");
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in addDeployedMACAddress() : ", e);
            throw e;
        }
        return newLicensePendingTarget;
    }

    /**
     * Decides whether adding this MAC to the task fits the license. A MAC not yet deployed, or
     * deployed under a MACHINE_TYPE other than the task's OS type, must pass the count check; a
     * MAC already deployed with the same type always fits. Any error gives false.
     */
    public boolean spaceEnoughForTaskTargetSet(Long nonSavedTaskId, String macAddress) throws Exception {
        try {
            int requestedOSType = OSDTaskProcessUtil.getInstance().getOSTypeForTask(nonSavedTaskId);
            DataObject deployedMacAddress = OSDUtil.getInstance().checkMACAddressDeployed(macAddress);
            if (deployedMacAddress.isEmpty()) {
                if (!spaceEnoughForTaskTargetSet(nonSavedTaskId, requestedOSType)) {
                    return false;
                }
            } else {
                int existingOSType = Integer.parseInt(deployedMacAddress.getFirstValue("DeployedMACAddresses", "MACHINE_TYPE").toString());
                if (!(existingOSType == requestedOSType) && (!spaceEnoughForTaskTargetSet(nonSavedTaskId, requestedOSType))) {
                    return false;
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in initial spaceEnoughForTaskTargetSet() : ", e);
            return false;
            
        }
        return true;
    }



    /**
     * Same decision as the String overload, keyed by MAC_ADDRESS_ID.
     */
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

    /**
     * Compares the deployments left for the OS type with targets already pending. A left value of
     * -1 always fits; otherwise left must exceed the pending count: with 3 left, 2 pending fits
     * and 3 pending does not. Errors give false.
     */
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

    /**
     * Keeps OSDCurrentDeploymentTargets in step with a run's status. Statuses -3, -2, 0, 1, 5, 7,
     * 15 and 17 delete the run's tracking row for that MAC; 2, 14 and 16 add one, or refresh
     * LAST_RESPONSE_TIME when isTargetDeploymentConflicted reports the MAC; other statuses change
     * nothing. License removal is checked for every status afterwards.
     */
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
                    // The delete filters on both DEPLOYMENT_ID and MAC_ADDRESS_ID, so other
                    // targets of the same run keep their rows.
                    Criteria deleteTargetFromLiveDeployment = new Criteria(Column.getColumn("OSDCurrentDeploymentTargets", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL);
                    deleteTargetFromLiveDeployment = deleteTargetFromLiveDeployment.and(Column.getColumn("OSDCurrentDeploymentTargets", "MAC_ADDRESS_ID"), macAddressId, QueryConstants.EQUAL);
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
                        taskDO = OSDUtil.getInstance().getPersistence().get("OSDCurrentDeploymentTargets", new Criteria(Column.getColumn("OSDCurrentDeploymentTargets", "MAC_ADDRESS_ID"), macAddressId, QueryConstants.EQUAL));
                        // The refresh looks up by MAC only and changes the first tracking row
                        // found for it.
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

    /**
     * Returns the template's IMAGE_ID; the template must exist, since the value is converted with
     * toString.
     */
    public Long getImageIDForTemplateID(Long templateID) throws Exception {
        try {
            DataObject templateDO = OSDUtil.getInstance().getPersistence().get("DeploymentTemplate", new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL));
            return Long.valueOf(templateDO.getFirstValue("DeploymentTemplate", "IMAGE_ID").toString());
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getImageIDForTemplateID : ", e);
            throw e;
        }
    }

    /**
     * Returns the run's TIMESTAMP column as the client id, or -1 when the run does not exist.
     */
    public Long getClientIDForDeploymentID(Long deploymentID) throws Exception {
        try {
            Long clientID = -1L;
            Criteria deploymentCriteria = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL);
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

    /**
     * Returns image offsets as a flat array of start/end pairs: the header pair (PARTITION_ID -1)
     * first, then one pair per template partition that has an offset row, in the order
     * DeploymentPartitions rows come back. Header 0 to 4095 and one partition 4096 to 90000 give
     * [0, 4095, 4096, 90000]. The header row must exist.
     */
    public Long[] getImageOffsetDetailsForTemplate(Long templateID, Long imageID) throws Exception {
        try {
            DataObject imageOffsetDO = OSDUtil.getInstance().getPersistence().get("ImageOffsetDetails", new Criteria(Column.getColumn("ImageOffsetDetails", "IMAGE_ID"), imageID, QueryConstants.EQUAL));
            ArrayList<Long> offsetArray = new ArrayList<Long>();

            //Adding Image Header offset details
            Row headerOffsetRow = imageOffsetDO.getRow("ImageOffsetDetails", new Criteria(Column.getColumn("ImageOffsetDetails", "PARTITION_ID"), -1, QueryConstants.EQUAL));
            offsetArray.add(Long.parseLong(headerOffsetRow.get("START_OFFSET").toString()));
            offsetArray.add(Long.parseLong(headerOffsetRow.get("END_OFFSET").toString()));

            //Adding Rest of the Partition Offsets
            Iterator<Row> partitionRows = OSDUtil.getInstance().getPersistence().get("DeploymentPartitions", new Criteria(Column.getColumn("DeploymentPartitions", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL)).getRows("DeploymentPartitions");
            while (partitionRows.hasNext()) {
                Row partitionRow = partitionRows.next();
                Row partitionOffsetRow = imageOffsetDO.getRow("ImageOffsetDetails", new Criteria(Column.getColumn("ImageOffsetDetails", "PARTITION_ID"), partitionRow.get("PARTITION_ID"), QueryConstants.EQUAL));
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

    /**
     * IP addresses of a task's targets, one per MACAddressToIPAddress row, so a machine with
     * several addresses contributes each of them.
     */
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

    /**
     * Joins task targets to their deployed MAC and IP rows with inner joins, so targets lacking
     * either are left out.
     */
    public DataObject getDeploymentComputerDetails(Long deploymentTaskID) throws Exception {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("OSDTaskTargetMachines"));
            query.addJoin(new Join("OSDTaskTargetMachines", "DeployedMACAddresses",
                    new String[]{"MAC_ADDRESS_ID"}, new String[]{"MAC_ADDRESS_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("DeployedMACAddresses", "MACAddressToIPAddress",
                    new String[]{"MAC_ADDRESS_ID"}, new String[]{"MAC_ADDRESS_ID"}, Join.INNER_JOIN));
            Criteria deploymentIDCriteria = new Criteria(Column.getColumn("OSDTaskTargetMachines", "DEPLOYMENT_TASK_ID"), deploymentTaskID, QueryConstants.EQUAL);

            query.setCriteria(deploymentIDCriteria); 
            query.addSelectColumn(new Column(null, "*")); 

            DataObject targetDetails =OSDUtil.getInstance().getPersistence().get(query);
            return targetDetails;
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception in getDeploymentComputerDetails : ", e);
            throw e;
        }
    }

    /**
     * DEPLOYMENT_ID of every tracking row; a run with several tracked targets appears once per
     * row.
     */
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

    /**
     * Sweep entry point: passes every tracked run id to terminateNonResponsiveTargets and logs
     * instead of rethrowing.
     */
    public void terminateNonResponsiveDeployments() throws Exception {
        try {
            terminateNonResponsiveTargets(getCurrentDeploymentIDs());
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in terminateNonResponsiveDeployments() ", e);
        }
    }

    /**
     * Checks tracked targets of the given runs against two cutoffs, now minus the non-responsive
     * timeout and now minus the slow-responsive timeout. A target whose LAST_RESPONSE_TIME is
     * before the non-responsive cutoff gets its run set to status 0 and its tracking row deleted;
     * a target before only the slow cutoff gets status 18 and stays tracked. Errors are logged and
     * swallowed.
     */
    public void terminateNonResponsiveTargets(List<Long> deploymentIds) throws Exception {
        try {
            Long minimumNonResponsiveTime = System.currentTimeMillis() - OSDConstants.TIME_OUT_NON_RESPONSIVE_TARGETS;
            Long slowResponsiveTime = System.currentTimeMillis() - OSDConstants.TIME_OUT_SLOW_RESPONSIVE_TARGETS;

            Criteria osdCurrentDeployment = new Criteria(Column.getColumn("OSDCurrentDeploymentTargets", "DEPLOYMENT_ID"), deploymentIds.toArray(), QueryConstants.IN);
            Criteria waitTimeCriteria = new Criteria(Column.getColumn("OSDCurrentDeploymentTargets", "LAST_RESPONSE_TIME"), minimumNonResponsiveTime, QueryConstants.LESS_THAN);

            // The OR selects every target older than either cutoff; the loop then decides which
            // case applies.
            waitTimeCriteria = waitTimeCriteria.or(Column.getColumn("OSDCurrentDeploymentTargets", "LAST_RESPONSE_TIME"), slowResponsiveTime, QueryConstants.LESS_THAN);
            osdCurrentDeployment = osdCurrentDeployment.and(waitTimeCriteria);

            DataObject nonResponsiveTargetDO = OSDUtil.getInstance().getPersistence().get("OSDCurrentDeploymentTargets", osdCurrentDeployment);
            if (!nonResponsiveTargetDO.isEmpty()) {
                Iterator<Row> rowIterator = nonResponsiveTargetDO.getRows("OSDCurrentDeploymentTargets");
                while (rowIterator.hasNext()) {
                    Row row = rowIterator.next();
                    Long deploymentID = Long.parseLong(row.get("DEPLOYMENT_ID").toString());

                    //Updating the status of the deployment
                    Long lastResponseTime = Long.parseLong(row.get("LAST_RESPONSE_TIME").toString());
                    // Tested first, so a target past both cutoffs is handled as non-responsive,
                    // not slow.
                    if (lastResponseTime < minimumNonResponsiveTime) {
                        //eliminating the entry
                        OSDTaskProcessUtil.getInstance().updateDeploymentStatus(deploymentID, 0);
                        Criteria nonResponsiveTarget = new Criteria(Column.getColumn("OSDCurrentDeploymentTargets", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL);
                        nonResponsiveTarget = nonResponsiveTarget.and(Column.getColumn("OSDCurrentDeploymentTargets", "MAC_ADDRESS_ID"), row.get("MAC_ADDRESS_ID"), QueryConstants.EQUAL);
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

    /**
     * Returns codeLength random digits drawn with SecureRandom; zero or a negative length gives an
     * empty string.
     */
    public String generateRandomCode(int codeLength) {
        String allowedCharacters = "1234567890";
        //Initialize a StringBuilder to store the generated code
        StringBuilder codeBuilder = new StringBuilder();
        //We want to generate a code of the specified length
        //We need to choose randomly from the set of allowed characters
        SecureRandom randomGenerator = new SecureRandom();
        while (codeBuilder.length() < codeLength) {
            // nextFloat lies in [0, 1), so index runs from 0 to 9: 0.37 times 10 is 3.7, truncated
            // to 3, which picks '4' from "1234567890".
            int index = (int) (randomGenerator.nextFloat() * allowedCharacters.length());
            codeBuilder.append(allowedCharacters.charAt(index));
        }
        return codeBuilder.toString();
    }

    /**
     * Sets STATUS and a fresh LAST_UPDATED_TIME on every template matching the criteria and writes
     * them back in one update; nothing happens when none match.
     */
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

    /**
     * Classifies a template for deletion: 500 when any of its tasks has COMMITTED 0, 501 when a
     * task has COMMITTED -2 or any run used one of previousVersions, otherwise 1. Tasks are looked
     * up for the given TEMPLATE_ID only, runs for every listed version. deleteTemplates acts on
     * these three results.
     */
    public int getTemplateConfiguredStatus(Long templateID, List<Long> previousVersions) throws Exception {
        try {
            Criteria taskCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL);
            DataObject deploymentTaskDO = OSDUtil.getInstance().getPersistence().get("OSDDeploymentTaskInfo", taskCriteria);
            if (deploymentTaskDO.getRows("OSDDeploymentTaskInfo", new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), Integer.valueOf(0), QueryConstants.EQUAL)).hasNext()) {
                return 500;
            }

            if (deploymentTaskDO.getRows("OSDDeploymentTaskInfo", new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), Integer.valueOf(-2), QueryConstants.EQUAL)).hasNext()) {
                return 501;
            }

            //Getting all deployments made with any of the given template versions
            Criteria deploymentCriteria = new Criteria(Column.getColumn("DeploymentDetails", "TEMPLATE_ID"), previousVersions.toArray(), QueryConstants.IN);
            if (!getDeploymentDetailsDO(deploymentCriteria).isEmpty()) {
                return 501;
            }

        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception getTemplateConfiguredStatus() " + ex);
            throw ex;
        }
        return 1;
    }

    /**
     * Counts templates created by loginId between messageViewTiming and now, using a COUNT query
     * through RelationalAPI. Both an error and a missing result row give 0.
     */
    public Long getTemplateCreatedCount(Long messageViewTiming, Long loginId) throws Exception {
        Connection connection = null;
        DataSet dataSet = null;

        try {
            RelationalAPI relationApi = RelationalAPI.getInstance();
            connection = relationApi.getConnection();

            SelectQuery templateSelectQuery = new SelectQueryImpl(Table.getTable("DeploymentTemplate"));
            templateSelectQuery.addSelectColumn(Column.getColumn("DeploymentTemplate", "TEMPLATE_NAME").count());
            templateSelectQuery.setCriteria(new Criteria(Column.getColumn("DeploymentTemplate", "CREATED_TIME"), messageViewTiming, QueryConstants.GREATER_EQUAL)
                    .and(new Criteria(Column.getColumn("DeploymentTemplate", "CREATED_TIME"), Long.valueOf(System.currentTimeMillis()), QueryConstants.LESS_EQUAL))
                    .and(new Criteria(Column.getColumn("DeploymentTemplate", "CREATED_BY"), loginId, QueryConstants.EQUAL)));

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

    /**
     * True when any run has one of the statuses -2, 2, 8, 9, 10, 11 or 12; errors give false.
     */
    public boolean isDeploymentInProgress() {
        try {
            Criteria deploymentCriteria = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), new int[]{-2, 2, 8, 9, 10, 11, 12}, QueryConstants.IN);
            return !getDeploymentDetailsDO(deploymentCriteria).isEmpty();
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in isImageCreationInProgress : ", ex);
        }
        return false;
    }

    /**
     * Same status set, restricted to runs of one TEMPLATE_ID.
     */
    public boolean isDeploymentInProgressForTemplate(Long templateID) {
        try {
            Criteria deploymentCriteria = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), new int[]{-2, 2, 8, 9, 10, 11, 12}, QueryConstants.IN);
            deploymentCriteria = deploymentCriteria.and(new Criteria(Column.getColumn("DeploymentDetails", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL));
            return !getDeploymentDetailsDO(deploymentCriteria).isEmpty();
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in isImageCreationInProgress : ", ex);
        }
        return false;
    }

    /**
     * For each run recorded against the MAC, removes <install>/logs/osDeployer/deploymentLogs/<id>
     * when it exists. The ids are copied into a list first, and the file work runs over that list.
     */
    public void deleteDeploymentLogs(long macAddressID) throws Exception {
        Iterator<Long> deploymentIDIterator = OSDUtil.getInstance().getPersistence().get("DeploymentDetails", new Criteria(Column.getColumn("DeploymentDetails", "MAC_ADDRESS_ID"), Long.valueOf(macAddressID), QueryConstants.EQUAL)).get("DeploymentDetails", "DEPLOYMENT_ID");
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
            // Ignores case in the MAC match and requires the retired status; true only when such a
            // row exists. Errors give false.
            Criteria retireCriteria = new Criteria(Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS"), macAddress, QueryConstants.EQUAL, false);
            retireCriteria = retireCriteria.and(Column.getColumn("DeployedMACAddresses", "LIVE_STATUS"), OSDConstants.TARGET_RETIRED_STATUS, QueryConstants.EQUAL);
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



    
    /**
     * True when any task status row has TASK_COMPLETED_AT at or after now, or equal to -2, the
     * value updateFailedToConnectTask notes for paused tasks; errors give false.
     */
    public boolean anyTaskAwaitingConn() {      
        try {
            Criteria awaitingConnCrit = new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "TASK_COMPLETED_AT"), System.currentTimeMillis(), QueryConstants.GREATER_EQUAL);
            awaitingConnCrit = awaitingConnCrit.or(Column.getColumn("OSDDeploymentTaskStatus", "TASK_COMPLETED_AT"), -2, QueryConstants.EQUAL);
            return OSDUtil.getInstance().getPersistence().get("OSDDeploymentTaskStatus", awaitingConnCrit).size("OSDDeploymentTaskStatus") > 0;
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Exception in checking tasks waiting to boot", e);
            return Boolean.FALSE;
        }
    }
    
    /**
     * Number of STATUS 1 templates; 0 when there are none or the read fails.
     */
    public int getDeploymentTemplateCount(){
            try{
            int count = 0;
            Criteria deploymentTemplateCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "STATUS"),1, QueryConstants.EQUAL);
            DataObject deploymentTemplateDO = getDeploymentTemplateDO(deploymentTemplateCriteria);
            if(deploymentTemplateDO.isEmpty()){
                return count;
            }else{
                return deploymentTemplateDO.size("DeploymentTemplate");
            }
        } catch(Exception ex){
            osdLogger.log(Level.WARNING, "Exception getDeploymentTemplateCount  : ", ex);
        }
        return 0;
    }
    
    /**
     * Renders a run's status cell as a span with a CSS class, icon and localized label. Status 2
     * shows the completion percentage with two decimals, so 45.678 becomes "45.68 %". Statuses
     * with no case give "<span class=''></span>".
     */
    public String getDeploymentStatusHTMLString(TransformerContext tableContext) throws Exception {
        String value = "<span class='";
        int deploymentStatus = Integer.parseInt(tableContext.getAssociatedPropertyValue("DeploymentDetails.DEPLOYMENT_STATUS").toString());
        switch (deploymentStatus) {
            case -3:
                 value += "bodyText' > <img src='/images/osdeployer/missedschedule.png' width='14' height='14' align='absmiddle' /> &nbsp;&nbsp;&nbsp;" + I18N.getMsg("osd.common.MISSEDSCHEDULE");
                break;
            case -2:
            case 1:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 19:
            case 20:
                value += "bodyText' > <img src='/images/sdp-blue/success.png' width='14' height='14' align='absmiddle' /> &nbsp;&nbsp;&nbsp;" + I18N.getMsg("osd.common.COMPLETED");
                break;
            case -1:
                value += "bodyText' > <img src='/images/alert-small.gif' width='14' height='14' align='absmiddle' /> &nbsp;&nbsp;&nbsp;" + I18N.getMsg("osd.common.NOT_STARTED");
                break;
            case 0:
                value += "bodyboldred' > <img src='/images/failed.png' width='14' height='14' align='absmiddle' /> &nbsp;&nbsp;&nbsp;" + I18N.getMsg("osd.common.FAILED");
                break;
            case 2:
                value += "bodyText' > <img src='/images/s_progressbar.gif' width='14' height='14' align='absmiddle' /> &nbsp;&nbsp;&nbsp;";
                // COMPLETED_PERCENT must be a Float, so the table context has to carry the
                // DeploymentInProgress column for runs in status 2.
                Float completedPercent = (Float) tableContext.getAssociatedPropertyValue("DeploymentInProgress.COMPLETED_PERCENT");
                String completedString = String.format("%.2f", completedPercent);
                value += completedString +" %";
                break;
            case 3:
                value += "bodyText' > <img src='/images/osdeployer/date-time.png' width='14' height='14' align='absmiddle' /> &nbsp;&nbsp;&nbsp;" + I18N.getMsg("osd.audit.deployment.DEPLOYMENT_SCHEDULED");
                break;
            case 4:
                break;
            case 5:
                value += "bodyboldred'><img src='/images/call_error.png' width='14' height='14' align='absmiddle' /> &nbsp;&nbsp;&nbsp;" + I18N.getMsg("osd.common.STOPPED");
                break;
            case 13:
                value += "bodyText' > <img src='/images/osdeployer/conflict_icon.png' width='14' height='14' align='absmiddle' /> &nbsp;&nbsp;&nbsp;" + I18N.getMsg("osd.audit.deployment.CONFLICT");
                break;
            case 14:
                value += "bodyText' > <img src='/images/tick_green.png' width='14' height='14' align='absmiddle' /> &nbsp;&nbsp;&nbsp;" + I18N.getMsg("osd.audit.deployment.CONNECTED");
                break;
            case 15:
                value += "bodyboldred' > <img src='/images/failed.png' width='14' height='14' align='absmiddle' /> &nbsp;&nbsp;&nbsp;" + I18N.getMsg("osd.common.LICENSE_LIMIT_EXCEEDED");
                break;
            case 16:
                value += "bodyboldred' > <img src='/images/critical.gif' width='14' height='14' align='absmiddle' /> &nbsp;&nbsp;&nbsp;" + I18N.getMsg("osd.common.LICENSE_DOWNGRADE_APPROVAL_PENDING");
                break;
            case 17:
                value += "bodyboldred' > <img src='/images/critical.gif' width='14' height='14' align='absmiddle' /> &nbsp;&nbsp;&nbsp;" + I18N.getMsg("osd.common.LICENSE_DOWNGRADE_DENIED");
                break;
            case 18:
                value += "bodyboldred' > <img src='/images/alert-small.gif' width='14' height='14' align='absmiddle' /> &nbsp;&nbsp;&nbsp;" + I18N.getMsg("osd.common.SLOW_RESPONSIVE_TARGET");
                break;
            default:
                value += "'>" ;
                break;
        }
        value += "</span>";
        return value;
    }
  
  
    /**
     * Plain-text counterpart of the HTML status renderer for exports, with the same
     * status-to-label mapping and an empty string for statuses without a case, 4 included.
     */
    public String getDeploymentStatusExportHTMLString(TransformerContext tableContext) throws Exception {
        String value = "";
        int deploymentStatus = Integer.parseInt(tableContext.getAssociatedPropertyValue("DeploymentDetails.DEPLOYMENT_STATUS").toString());
        switch (deploymentStatus) {
            case -3:
                 value = I18N.getMsg("osd.common.MISSEDSCHEDULE");
                break;
            case -2:
            case 1:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 19:
            case 20:
                value = I18N.getMsg("osd.common.COMPLETED");
                break;
            case -1:
                value = I18N.getMsg("osd.common.NOT_STARTED");
                break;
            case 0:
                value = I18N.getMsg("osd.common.FAILED");
                break;
            case 2:
                Float completedPercent = (Float) tableContext.getAssociatedPropertyValue("DeploymentInProgress.COMPLETED_PERCENT");
                value = String.format("%.2f", completedPercent)+" %";
                break;
            case 3:
                value = I18N.getMsg("osd.audit.deployment.DEPLOYMENT_SCHEDULED");
                break;
            case 5:
                value = I18N.getMsg("osd.common.STOPPED");
                break;
            case 13:
                value = I18N.getMsg("osd.audit.deployment.CONFLICT");
                break;
            case 14:
                value = I18N.getMsg("osd.audit.deployment.CONNECTED");
                break;
            case 15:
                value = I18N.getMsg("osd.common.LICENSE_LIMIT_EXCEEDED");
                break;
            case 16:
                value = I18N.getMsg("osd.common.LICENSE_DOWNGRADE_APPROVAL_PENDING");
                break;
            case 17:
                value = I18N.getMsg("osd.common.LICENSE_DOWNGRADE_DENIED");
                break;
            case 18:
                value = I18N.getMsg("osd.common.SLOW_RESPONSIVE_TARGET");
                break;
            default:
                value = "";
                break;
        }
        return value;
    }
    
    
    /**
     * Renders the post-deployment stage of a run. Statuses -2 and 1 read MACHINE_ACTION from the
     * table context: 1 shows shutdown initiated, 2 restart initiated, anything else no label.
     * Statuses 8 to 12 and 20 show the labels of the individual post-deployment steps.
     */
    public String getPostDeploymentStatusHTMLString(TransformerContext tableContext) throws Exception {
        String value = "<span class='";
        int deploymentStatus = Integer.parseInt(tableContext.getAssociatedPropertyValue("DeploymentDetails.DEPLOYMENT_STATUS").toString());
        switch (deploymentStatus) {
            case -3:
            case 0:
            case 13:
            case 15:
            case 17:
            case 19:
                value += "bodyboldred' > <img src='/images/failed.png' width='14' height='14' align='absmiddle' /> &nbsp;&nbsp;&nbsp;" + I18N.getMsg("osd.common.FAILED");
                break;
            case -2:
            case 1:
                int machineAction = Integer.parseInt(tableContext.getAssociatedPropertyValue("PostDeploymentActions.MACHINE_ACTION").toString());
                if (machineAction == 1) {
                    value += "bodytext' > <img src='/images/sdp-blue/success.png' width='14' height='14' align='absmiddle' /> &nbsp;&nbsp;&nbsp;" + I18N.getMsg("osd.audit.deployment.SHUTDOWN_INITIATED");
                } else if (machineAction == 2) {
                    value += "bodytext' > <img src='/images/sdp-blue/success.png' width='14' height='14' align='absmiddle' /> &nbsp;&nbsp;&nbsp;" + I18N.getMsg("osd.audit.deployment.RESTART_INITIATED");
                }
                break;
            case -1:
            case 3:
            case 4:
            case 14:
            case 16:
            case 18:
                value += "bodyText' > <img src='/images/alert-small.gif' width='14' height='14' align='absmiddle' /> &nbsp;&nbsp;&nbsp;" + I18N.getMsg("osd.common.NOT_STARTED");
                break;
            case 2:
                value += "bodytext' > <img src='/images/osdeployer/pending.png' width='16' height='16' align='absmiddle' /> &nbsp;&nbsp;&nbsp;" + I18N.getMsg("osd.common.PENDING");
                break;
            case 5:
                value += "bodyboldred'><img src='/images/call_error.png' width='14' height='14' align='absmiddle' /> &nbsp;&nbsp;&nbsp;" + I18N.getMsg("osd.common.STOPPED");
                break;
            case 6:
                 value += "bodyText' > <img src='/images/s_progressbar.gif' width='14' height='14' align='absmiddle' /> &nbsp;&nbsp;&nbsp;" + I18N.getMsg("osd.common.INPROGRESS");
                break;
            case 7:
                value += "bodyText' > <img src='/images/sdp-blue/success.png' width='14' height='14' align='absmiddle' /> &nbsp;&nbsp;&nbsp;" + I18N.getMsg("osd.common.COMPLETED");
                break;
            case 8:
                value += "bodyText' > <img src='/images/s_progressbar.gif' width='14' height='14' align='absmiddle' /> &nbsp;&nbsp;&nbsp;" + I18N.getMsg("osd.audit.deployment.CHANGING_COMPUTER_NAME");
                break;
            case 9:
                value += "bodyText' > <img src='/images/s_progressbar.gif' width='14' height='14' align='absmiddle' /> &nbsp;&nbsp;&nbsp;" + I18N.getMsg("osd.audit.deployment.CHANGING_DOMAIN");
                break;
            case 10:
                value += "bodyText' > <img src='/images/s_progressbar.gif' width='14' height='14' align='absmiddle' /> &nbsp;&nbsp;&nbsp;" + I18N.getMsg("osd.audit.deployment.ADDING_USER_ACCOUNTS");
                break;
            case 11:
                value += "bodyText' > <img src='/images/s_progressbar.gif' width='14' height='14' align='absmiddle' /> &nbsp;&nbsp;&nbsp;" + I18N.getMsg("osd.audit.deployment.INSTALLING_DRIVERS");
                break;
            case 12:
                value += "bodyText' > <img src='/images/s_progressbar.gif' width='14' height='14' align='absmiddle' /> &nbsp;&nbsp;&nbsp;" + I18N.getMsg("osd.audit.deployment.INSTALLING_PACKAGES");
                break;
            case 20:
                value += "bodyText' > <img src='/images/s_progressbar.gif' width='14' height='14' align='absmiddle' /> &nbsp;&nbsp;&nbsp;" + I18N.getMsg("osd.audit.deployment.CHANGING_SID");
                break;
            default:
                value += "'>";
                break;
        }
        value += "</span>";
        return value;
    }
    
    
    /**
     * Export text for the post-deployment stage, with the same mapping as the HTML renderer above
     * and an empty string for other statuses.
     */
    public String getPostDeploymentStatusExportHTMLString(TransformerContext tableContext) throws Exception {
        String value = "";
        int deploymentStatus = Integer.parseInt(tableContext.getAssociatedPropertyValue("DeploymentDetails.DEPLOYMENT_STATUS").toString());
        switch (deploymentStatus) {
            case -3:
            case 0:
            case 13:
            case 15:
            case 17:
            case 19:
                value = I18N.getMsg("osd.common.FAILED");
                break;
            case -2:
            case 1:
                int machineAction = Integer.parseInt(tableContext.getAssociatedPropertyValue("PostDeploymentActions.MACHINE_ACTION").toString());
                if (machineAction == 1) {
                    value = I18N.getMsg("osd.audit.deployment.SHUTDOWN_INITIATED");
                } else if (machineAction == 2) {
                    value = I18N.getMsg("osd.audit.deployment.RESTART_INITIATED");
                }
                break;
            case -1:
            case 3:
            case 4:
            case 14:
            case 16:
            case 18:
                value = I18N.getMsg("osd.common.NOT_STARTED");
                break;
            case 2:
                value = I18N.getMsg("osd.common.PENDING");
                break;
            case 5:
                value = I18N.getMsg("osd.common.STOPPED");
                break;
             case 6:
                value = I18N.getMsg("osd.common.INPROGRESS");
                break;
            case 7:
                value = I18N.getMsg("osd.common.COMPLETED");
                break;
            case 8:
                value = I18N.getMsg("osd.audit.deployment.CHANGING_COMPUTER_NAME");
                break;
            case 9:
                value = I18N.getMsg("osd.audit.deployment.CHANGING_DOMAIN");
                break;
            case 10:
                value = I18N.getMsg("osd.audit.deployment.ADDING_USER_ACCOUNTS");
                break;
            case 11:
                value = I18N.getMsg("osd.audit.deployment.INSTALLING_DRIVERS");
                break;
            case 12:
                value = I18N.getMsg("osd.audit.deployment.INSTALLING_PACKAGES");
                break;
            case 20:
                value = I18N.getMsg("osd.audit.deployment.CHANGING_SID");
                break;
            default:
                value = "";
                break;
        }
        return value;
    }
    /**
     * Deletes log folders for a comma-separated list of run ids. Each folder must resolve,
     * canonically, to a direct child of the deploymentLogs base directory; other entries are
     * skipped with a warning. A successful deletion is recorded with the folder size measured
     * beforehand. Errors are logged and swallowed.
     */
    public void deleteDeploymentLogs(String deploymentIds){
        try{
        String[] deploymentAuditIds = deploymentIds.split(",");
        File baseLogDirectory = new File(OSDUtil.getInstance().getServerInstallationPath()+File.separator+"logs"+File.separator+"osDeployer"+File.separator+"deploymentLogs").getCanonicalFile();
            for(String deploymentID: deploymentAuditIds){
                String deploymentLogDirectory = OSDUtil.getInstance().getServerInstallationPath()+File.separator+"logs"+File.separator+"osDeployer"+File.separator+"deploymentLogs"+File.separator+deploymentID;
                File fileLogDirectory = new File(deploymentLogDirectory);
                // Comparing canonical parents keeps separators or .. inside an id from reaching
                // outside the base: 42 resolves to base/42 and passes, while 12/../../conf
                // resolves elsewhere and is skipped.
                if(!baseLogDirectory.equals(fileLogDirectory.getCanonicalFile().getParentFile())){
                    osdLogger.log(Level.WARNING, "Invalid deployment log directory for Deployment ID " + deploymentID);
                    continue;
                }

                if(OSDLogUtil.getInstance().isFileAvailableEx(fileLogDirectory)){
                    // Size is measured before deletion because the folder is gone afterwards.
                    Long logFolderSize = FileUtils.sizeOfDirectory(fileLogDirectory);
                    OSDLogUtil.getInstance().deleteDirectory(fileLogDirectory);
                    // Success is judged by checking again whether the folder is still there.
                    if(OSDLogUtil.getInstance().isFileAvailableEx(fileLogDirectory))
                    {
                        osdLogger.log(Level.INFO, "Deployment log deletion failed for Deployment ID " + deploymentID);
                    }
                    else
                    {
                        OSDLogUtil.getInstance().addLogDeletionEntry( 2, Long.valueOf(deploymentID), 0L, 0L, logFolderSize);
                        osdLogger.log(Level.INFO, "Deployment log deleted successfully for Deployment ID " + deploymentID);
                    }
                }

                
        }
        }catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while deleting deployment logs : ", e);
        }
    }
    /**
     * Soft-deletes run audits by setting IS_REMOVED 1 on every DeploymentDetails row whose id is
     * in the comma-separated list; the ids are passed to IN as strings. Errors are logged and
     * swallowed.
     */
    public void deleteDeploymentAudit(String deploymentIds){
        try{
            String[] deploymentAuditIds = deploymentIds.split(",");
            Criteria deleteCrit = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"),deploymentAuditIds , QueryConstants.IN);
            DataObject auditDO = getDeploymentDetailsDO(deleteCrit);
            if(!auditDO.isEmpty()){
                auditDO.set("DeploymentDetails", "IS_REMOVED", 1);
                OSDUtil.getInstance().getPersistence().update(auditDO);
            }
        } catch(Exception ex){
          osdLogger.log(Level.SEVERE,"Exception in deleteDeploymentAudit: ",ex);
      }
    }


/**
 * Sweeps runs whose status is one of the post-deployment in-progress statuses and fails those that
 * have waited longer than the configured timeout, setting status 19 with a no-response remark. The
 * wait starts at COMPLETED_TIME when the template's MACHINE_ACTION is 2 and at PD_START_TIME
 * otherwise. All changes go out in one update call.
 */
public void checkAndUpdatePostDeploymentTimeOut() {
		try {
			Object postDeploymentTimeOut=OSDUtil.getInstance().getPostDeploymentTimeout();
			Long systemCurrentTimeInMillis=System.currentTimeMillis();
			SelectQuery deploymentDetailsSelectQuery=new SelectQueryImpl(Table.getTable("DeploymentDetails"));
			deploymentDetailsSelectQuery.addJoin(new Join("DeploymentDetails", "DeploymentTemplate", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.INNER_JOIN));
			deploymentDetailsSelectQuery.addJoin(new Join("DeploymentTemplate", "PostDeploymentActions", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.INNER_JOIN));
	        Criteria postDeploymentInProgress = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), OSDConstants.POST_DEPLOYMENT_IN_PROGRESS_STATUSSES, QueryConstants.IN);
			deploymentDetailsSelectQuery.addSelectColumn(Column.getColumn("DeploymentDetails","DEPLOYMENT_ID"));
			deploymentDetailsSelectQuery.addSelectColumn(Column.getColumn("DeploymentDetails","DEPLOYMENT_STATUS"));
			deploymentDetailsSelectQuery.addSelectColumn(Column.getColumn("DeploymentDetails","TEMPLATE_ID"));
			deploymentDetailsSelectQuery.addSelectColumn(Column.getColumn("DeploymentDetails","COMPLETED_TIME"));
			deploymentDetailsSelectQuery.addSelectColumn(Column.getColumn("DeploymentDetails","PD_START_TIME"));
			deploymentDetailsSelectQuery.addSelectColumn(Column.getColumn("PostDeploymentActions","ACTIONS_ID"));
			deploymentDetailsSelectQuery.addSelectColumn(Column.getColumn("PostDeploymentActions","TEMPLATE_ID"));
			deploymentDetailsSelectQuery.addSelectColumn(Column.getColumn("PostDeploymentActions","MACHINE_ACTION"));
			deploymentDetailsSelectQuery.setCriteria(postDeploymentInProgress);
			DataObject deploymentDetailsDO = OSDUtil.getInstance().getPersistence().get(deploymentDetailsSelectQuery);
	        if(!deploymentDetailsDO.isEmpty()) {
	        	 Iterator<Row> deploymentDetailsRows = deploymentDetailsDO.getRows("DeploymentDetails");
	        	 while(deploymentDetailsRows.hasNext()){
	        		 Row deploymentDetailsRow = deploymentDetailsRows.next();
	        		 Criteria postDeploymentActionsCriteria = new Criteria(Column.getColumn("PostDeploymentActions", "TEMPLATE_ID"),deploymentDetailsRow.get("TEMPLATE_ID"),QueryConstants.EQUAL);
	        		 // The actions row is found in the same joined DataObject by the run's
	        		 // TEMPLATE_ID; the inner joins mean every selected run has one.
	        		 Row postDeploymentActionsRow = deploymentDetailsDO.getRow("PostDeploymentActions", postDeploymentActionsCriteria);
	        		 int deploymentMachineAction = Integer.parseInt(postDeploymentActionsRow.get("MACHINE_ACTION").toString());
	        		 long postDeploymentStartedTime= deploymentMachineAction==2? (Long) deploymentDetailsRow.get("COMPLETED_TIME") : (Long) deploymentDetailsRow.get("PD_START_TIME");
	        		 // Elapsed time in milliseconds: now 1000000 minus start 400000 is 600000,
	        		 // which exceeds a timeout of 500000 and fails the run.
	        		 postDeploymentStartedTime= systemCurrentTimeInMillis-postDeploymentStartedTime;
	        		 if(postDeploymentStartedTime > Long.valueOf(postDeploymentTimeOut.toString())){
	        		 deploymentDetailsRow.set("DEPLOYMENT_STATUS", 19);
	        		 deploymentDetailsRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.POST_DEPLOY_FAILED_NO_RESPONSE", new Object[0]));
					 deploymentDetailsDO.updateRow(deploymentDetailsRow);
	        	 }
	        	 }
	        	 // One update call for the whole DataObject, after all rows have been checked.
	        	 OSDUtil.getInstance().getPersistence().update(deploymentDetailsDO);
	        }
		}catch (Exception e) {
			osdLogger.log(Level.WARNING,"Exception checkAndUpdatePostDeploymentTimeOut : ",e);
		}
	}
    
    /**
     * Finds runs on the given MAC ids whose status is a post-deployment in-progress status, marks
     * them ended through updatePostDeploymentStatusFromDO and saves them. Each array element must
     * be a number, since getLong reads it.
     */
    public void terminateTaskTargetsPreviousPostDeployment(JSONArray macAddressesJSONArray){
    	try {
    		Long[] macAddressesList = new Long[macAddressesJSONArray.length()];
    		for(int i=0;i<macAddressesJSONArray.length();i++){
    			macAddressesList[i]=macAddressesJSONArray.getLong(i);
    		}
    		Criteria deploymentTargetsCriteria  = new Criteria(Column.getColumn("DeploymentDetails","MAC_ADDRESS_ID"), macAddressesList, QueryConstants.IN);
    		Criteria postDeploymentInProgress =  new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), OSDConstants.POST_DEPLOYMENT_IN_PROGRESS_STATUSSES, QueryConstants.IN);
    		DataObject deploymentDetailsDO = OSDUtil.getInstance().getPersistence().get("DeploymentDetails", deploymentTargetsCriteria.and(postDeploymentInProgress));
    		if(!deploymentDetailsDO.isEmpty()) {
    			osdLogger.log(Level.WARNING, "Task targets previous postDeployment is in progress, going to end it.");
    			updatePostDeploymentStatusFromDO(deploymentDetailsDO);
    			OSDUtil.getInstance().getPersistence().update(deploymentDetailsDO);
    		}
    	} catch (Exception ex) {
    		osdLogger.log(Level.WARNING, "Exception terminateTaskTargetsPreviousPostDeployment() : ", ex);
    	}
    }
    
    /**
     * Single-MAC variant: resolves the MAC text to its id and does nothing when no id is found.
     */
    public void terminateTargetPreviousPostDeployment(String macAddress){
    	try {
    		Long macAddressId = OSDUtil.getInstance().getMACAddressID(macAddress);
    		if(macAddressId != null) {
    			Criteria postDeploymentInProgress =  new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), OSDConstants.POST_DEPLOYMENT_IN_PROGRESS_STATUSSES, QueryConstants.IN);
    			Criteria deploymentTargetCriteria  = new Criteria(Column.getColumn("DeploymentDetails","MAC_ADDRESS_ID"), macAddressId, QueryConstants.EQUAL);
    			DataObject deploymentDetailsDO = OSDUtil.getInstance().getPersistence().get("DeploymentDetails", deploymentTargetCriteria.and(postDeploymentInProgress));
    			if(!deploymentDetailsDO.isEmpty()) {
    				osdLogger.log(Level.WARNING, "Previous postDeployment is in progress, going to end it.");
    				updatePostDeploymentStatusFromDO(deploymentDetailsDO);
    				OSDUtil.getInstance().getPersistence().update(deploymentDetailsDO);
    			}
    		}
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception terminateTargetPreviousPostDeployment : ", ex);
		}
    }
    
    /**
     * Changes rows in memory only: status 19, the stopping-previous remark and PD_COMPLETED_TIME
     * set to now. Callers must persist the DataObject afterwards, as both terminate methods do.
     */
    private void updatePostDeploymentStatusFromDO(DataObject deploymentDetailsDO){
    	try {
    		Iterator<Row> deploymentDetailsRows = deploymentDetailsDO.getRows("DeploymentDetails");
			while(deploymentDetailsRows.hasNext()) {
				Row deploymentDetailsRow = deploymentDetailsRows.next();
				deploymentDetailsRow.set("DEPLOYMENT_STATUS", 19);
				deploymentDetailsRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.STOPPING_PREVIOUS_DEPLOYMENT", new Object[0]));
				deploymentDetailsRow.set("PD_COMPLETED_TIME", System.currentTimeMillis());
				deploymentDetailsDO.updateRow(deploymentDetailsRow);
			}
    	} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception in updatePostDeploymentStatusFromDO : ", ex);
		}
    }
    
    /**
     * Applies a SID-change report to the run and its PDSIDChange row. TASK_STATUS 1 sets SID
     * status 2 and run status 20 with a changing-SID remark. 3 and 4 set SID status 0 and 1,
     * record old and new SID and error codes, and set the run to -2 when the template has other
     * post-deployment sections, otherwise 1. Other task statuses record SID status -1 and the
     * message only. Errors are logged, not rethrown.
     */
    public void processSIDChange(Hashtable<String, Object> postDeploymentStatusHash, DataObject deploymentDO) throws Exception {
		try {
			if(!deploymentDO.isEmpty()) {
				Long deploymentID = (Long) deploymentDO.getFirstValue("DeploymentDetails", "DEPLOYMENT_ID");
				int taskStatus = Integer.parseInt(postDeploymentStatusHash.get("TASK_STATUS").toString());
				int sidStatus = -1;
				Hashtable<String,Object> sidHash = (Hashtable<String,Object>) postDeploymentStatusHash.get("SID_INFO");
				DataObject sidDO = getSIDChangeDOForDeployment(deploymentID);
				Row sidRow;
				// A missing PDSIDChange row is built here but added only at the end, so sidDO
				// stays empty until then and the later isEmpty test still chooses add over update.
				if(sidDO.isEmpty()) {
					sidRow = new Row("PDSIDChange");
					sidRow.set("DEPLOYMENT_ID", deploymentID);
				}
				else {
					sidRow = sidDO.getFirstRow("PDSIDChange");
				}
				switch (taskStatus) {
					case 1:
						sidStatus = 2;
						deploymentDO.set("DeploymentDetails", "DEPLOYMENT_STATUS", 20);
						deploymentDO.set("DeploymentDetails", "REMARKS", I18N.getMsg("osd.audit.deployment.COMPLETED_SUCCESSFULLY", new Object[0]) + ", " + I18N.getMsg("osd.audit.deployment.CHANGING_SID", new Object[0]));
						break;
					case 3:
					case 4:
						sidStatus = (taskStatus == 3) ? 0 : 1;
						DataObject postDeploymentDO = getPostDeploymentDO((Long) deploymentDO.getFirstValue("DeploymentDetails", "TEMPLATE_ID"));
						// Any of these sections sets the run to -2 with a
						// post-deployment-not-started remark instead of status 1.
						if(postDeploymentDO.containsTable("TargetComputerDetails") || postDeploymentDO.containsTable("UsersToTemplateMapping") || postDeploymentDO.containsTable("DeploymentDrivers") || postDeploymentDO.containsTable("PackageToTemplateMapping")) {
							deploymentDO.set("DeploymentDetails", "DEPLOYMENT_STATUS", -2);
							deploymentDO.set("DeploymentDetails", "REMARKS", I18N.getMsg("osd.audit.deployment.COMPLETED_SUCCESSFULLY", new Object[0]) + ", " + I18N.getMsg("osd.audit.deployment.POST_DEPLOYMENT_NOT_STARTED", new Object[0]));
						}
						else {
							deploymentDO.set("DeploymentDetails", "DEPLOYMENT_STATUS", 1); 
							deploymentDO.set("DeploymentDetails", "REMARKS", I18N.getMsg("osd.audit.deployment.COMPLETED_SUCCESSFULLY", new Object[0]));
						}
						// For task statuses 3 and 4 the report must carry both error codes and
						// SID_INFO with OLD_SID and NEW_SID.
						int internalErrorCode = Integer.parseInt(postDeploymentStatusHash.get("INTERNAL_ERROR_CODE").toString());
						int systemErrorCode = Integer.parseInt(postDeploymentStatusHash.get("SYSTEM_ERROR_CODE").toString());
						sidRow.set("SID_BEFORE_DEPLOYMENT", sidHash.get("OLD_SID").toString());
						sidRow.set("SID_AFTER_DEPLOYMENT", sidHash.get("NEW_SID").toString());
						sidRow.set("SYSTEM_ERROR_CODE", systemErrorCode);
						sidRow.set("INTERNAL_ERROR_CODE", internalErrorCode);
						// 4 is reported as success and 3 as failure to usage tracking, matching
						// SID status 1 and 0 set above.
						if(taskStatus == 4) {
							OSDMETrackUtil.getInstance().invokePDSuccessMETrackListener("SID_CHANGE_");
						}
						else if(taskStatus == 3) {
							OSDMETrackUtil.getInstance().invokePDFailedMETrackListener("SID_CHANGE_",systemErrorCode,internalErrorCode);
						}
						break;
					default:
						break;
				}
				sidRow.set("STATUS", sidStatus);
				sidRow.set("REMARKS", postDeploymentStatusHash.get("MESSAGE"));
				if(sidDO.isEmpty()) {
					sidDO.addRow(sidRow);
					OSDUtil.getInstance().getPersistence().add(sidDO);
				}
				else {
					sidDO.updateRow(sidRow);
					OSDUtil.getInstance().getPersistence().update(sidDO);
				}
				// The run row is saved after the SID row in both the add and the update path.
				OSDUtil.getInstance().getPersistence().update(deploymentDO);
			}
		}catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in processSIDChange : ",e);
		}
	}
	
	/**
	 * PDSIDChange rows of one run; empty when none exists.
	 */
	public DataObject getSIDChangeDOForDeployment(Long deploymentID) throws Exception{
		DataObject tempDO = null;
		try {
			tempDO = OSDUtil.getInstance().getPersistence().get("PDSIDChange", (new Criteria(Column.getColumn("PDSIDChange", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL)));
		}catch(Exception ex) {
			osdLogger.log(Level.WARNING,"Caught exception in getSIDChangeDOForDeployment");
			throw ex;
		}
		return tempDO;
	}

	/**
	 * Function to get user preference on user settings from PostDeploymentActions table
	 * @param templateId
	 * @return -1 if none got captured
	 */
	public Integer getSettingPref(Long templateId){
		try {
			Criteria templateCriteria =  new Criteria(Column.getColumn("PostDeploymentActions", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL);
			DataObject templateDO = OSDUtil.getInstance().getPersistence().get("PostDeploymentActions", templateCriteria);
			if(!templateDO.isEmpty()){
				// COMPUTER_SETTING_OVERRIDE as stored by addOrModifyTemplate: 0 when template
				// settings are retained, 1 otherwise.
				return Integer.parseInt(templateDO.getFirstValue("PostDeploymentActions", "COMPUTER_SETTING_OVERRIDE").toString());
			}
		} catch (Exception e) {
			osdLogger.log(Level.SEVERE,"Exception in getSettingPref:",e);
		}
		return -1;
	}

	/**
	 * With a positive timeStamp, sends a stop request to the agent and returns false, since
	 * nothing changes locally; otherwise stops the run locally and returns true. The request goes
	 * to the client id stored by addClientData, not to the timeStamp passed in. A null timeStamp
	 * fails the unboxing comparison, which is caught and gives false.
	 */
	public boolean stopDeploymentReq(Long deploymentId, Long timeStamp) throws Exception{
		try {
			if(timeStamp > 0){
				JSONObject osdRequest=new JSONObject();
				JSONObject jsonVals=new JSONObject();
				// ACTIVE_APPLICATION 5 and REQUEST_TYPE LONG_TWO are sent as given, wrapped as
				// {"OSDRequest":{...}}.
				jsonVals.put("ACTIVE_APPLICATION", 5);
				jsonVals.put("REQUEST_TYPE", OSDConstants.LONG_TWO);
				jsonVals.put("DEPLOYMENT_ID", deploymentId);
				osdRequest.put("OSDRequest", jsonVals);
				timeStamp = getClientData(deploymentId);
				OSDAgentUtil.getInstance().sendDataToAgent(timeStamp, osdRequest.toString());
			} else {
				stopDeployment(deploymentId);
				return true;
			}
		} catch (Exception e) {
			osdLogger.log(Level.SEVERE, "Exception in stopDeploymentReq:",e);
		}
		return false;
	}

	/**
	 * True when the run has status -3, -2, 0 or 5; an unknown run or an error gives false.
	 */
	public Boolean isDeploymentEnded(Long deploymentId) throws Exception{
		try {
			Integer terminateTargetStatuses[]= {-3, -2, 0, 5};
			Criteria taskDeploymentStatuses = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentId, QueryConstants.EQUAL);
			taskDeploymentStatuses = taskDeploymentStatuses.and(Column.getColumn("DeploymentDetails","DEPLOYMENT_STATUS"), terminateTargetStatuses , QueryConstants.IN);
			DataObject deploymentDetails = OSDUtil.getInstance().getPersistence().get("DeploymentDetails", taskDeploymentStatuses);
			if(!deploymentDetails.isEmpty()) {
				return true;
			}
		} catch(Exception e) {
			osdLogger.log(Level.SEVERE,"EXception in  checking isDeploymentEnded:",e);
		}
		return false;
	}

	/**
	 * Resolves the MAC text and checks for a tracked current deployment; errors give false.
	 */
	public Boolean isDeploymentInProgress(String macAddress) throws Exception {
		try {
			Long macAddressId = OSDUtil.getInstance().getMACAddressID(macAddress);
			return isDeploymentInProgress(macAddressId);
		} catch(Exception e){
			osdLogger.log(Level.SEVERE, "Exception in isDeploymentInProgress from fetching macAddress:",e);
		}
		return false;
	}

	/**
	 * True when OSDCurrentDeploymentTargets has a row for a run on this MAC; a null from
	 * getCurrentDeployments counts as false.
	 */
	public Boolean isDeploymentInProgress(Long macAddressId) throws Exception {
		try {
			DataObject dataObject = getCurrentDeployments(macAddressId);
			if(dataObject != null && !dataObject.isEmpty()){
				return true;
			}
		} catch(Exception e){
			osdLogger.log(Level.SEVERE, "Exception in isDeploymentInProgress from fetching macAddressId:",e);
		}
		return false;
	}

	/**
	 * Stops a run locally: status 5, completion time now and a stopped remark are saved and logged
	 * to the deployment log, then the row goes to addOrUpdateOSDCurrentDeploymentTargets, where
	 * status 5 deletes the tracking row and license removal is checked. Errors are logged and
	 * swallowed.
	 */
	public void stopDeployment(Long deploymentId) throws Exception {
		try {
			DataObject deploymentDO = getInstance().getDeploymentDetailsDO(deploymentId);
			if(!deploymentDO.isEmpty()){
				Row deploymentRow = deploymentDO.getFirstRow("DeploymentDetails");
				deploymentRow.set("DEPLOYMENT_STATUS", 5);
				deploymentRow.set("COMPLETED_TIME", System.currentTimeMillis());
				deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.DEPLOYMENT_STOPPED", new Object[0]));
				deploymentDO.updateRow(deploymentRow);
				OSDUtil.getInstance().getPersistence().update(deploymentDO);
				String macAddress = OSDUtil.getInstance().getMACAddressFromId(Long.parseLong(deploymentRow.get("MAC_ADDRESS_ID").toString()));
				OSDLogUtil.getInstance().logImageDeployment(deploymentId, macAddress, System.currentTimeMillis(), "STOPPED", null);
				// Must come after the status change above, because the tracking update branches on
				// the row's DEPLOYMENT_STATUS.
				addOrUpdateOSDCurrentDeploymentTargets(deploymentRow);
			}
		} catch(Exception e){
			osdLogger.log(Level.SEVERE,"Exception in stopDeployment:",e);
		}
	}

	/**
	 * Tracking rows joined to their runs and filtered on the run's MAC_ADDRESS_ID. Although the
	 * join is a left join, a filter on a DeploymentDetails column drops tracking rows with no run.
	 * Returns null on error.
	 */
	public DataObject getCurrentDeployments(Long macAddressId) throws Exception {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(new Table("OSDCurrentDeploymentTargets"));
			selectQuery.addJoin(new Join("OSDCurrentDeploymentTargets", "DeploymentDetails", new String[] {"DEPLOYMENT_ID"}, new String[] {"DEPLOYMENT_ID"}, Join.LEFT_JOIN));
			Criteria macDepCrit = new Criteria(Column.getColumn("DeploymentDetails", "MAC_ADDRESS_ID"), macAddressId, QueryConstants.EQUAL);
			selectQuery.setCriteria(macDepCrit);
			selectQuery.addSelectColumn(new Column(null,"*"));
			DataObject dataObject = OSDUtil.getInstance().getPersistence().get(selectQuery);
			return dataObject;
		} catch(Exception e){
			osdLogger.log(Level.SEVERE,"Exception in getCurrentDeployments:",e);
		}
		return null;
	}

	public void stopAllCurrentDeployment(String macAddress) throws Exception{
		try{
			Long macAddressId = OSDUtil.getInstance().getMACAddressID(macAddress);
			stopAllCurrentDeployment(macAddressId);
		}catch (Exception e){
			osdLogger.log(Level.SEVERE,"Exception in stopAllCurrentDeployment:",e);
		}
	}

	/**
	 * Stops every tracked run on the MAC one after another; stopDeployment logs its own failures,
	 * so the loop continues past them.
	 */
	public void stopAllCurrentDeployment(Long macAddressId) throws Exception{
		try {
			DataObject dataObject = getCurrentDeployments(macAddressId);
			if(dataObject != null && !dataObject.isEmpty()){
				Iterator<Row> iterator = dataObject.getRows("OSDCurrentDeploymentTargets");
				while(iterator.hasNext()){
					stopDeployment(Long.parseLong(iterator.next().get("DEPLOYMENT_ID").toString()));
				}
			}
		} catch(Exception e){
			osdLogger.log(Level.SEVERE,"Exception in stopAllCurrentDeployment:",e);
		}
	}

	/**
	 * Stores a run's client id in DeploymentClientId, adding a row the first time and changing the
	 * stored one later; in both cases the DataObject is handed to update. Errors are logged and
	 * swallowed.
	 */
	public void addClientData(Long deploymentId, Long clientId){
		try{
			DataObject dataObject = OSDUtil.getInstance().getPersistence().get("DeploymentClientId", new Criteria(Column.getColumn("DeploymentClientId", "DEPLOYMENT_ID"), deploymentId, QueryConstants.EQUAL));
			Row row = dataObject.isEmpty() ? new Row("DeploymentClientId") : dataObject.getFirstRow("DeploymentClientId");
			row.set("DEPLOYMENT_ID", deploymentId);
			row.set("TIMESTAMP", clientId);
			if (dataObject.isEmpty()) {
				dataObject.addRow(row);
			}
			OSDUtil.getInstance().getPersistence().update(dataObject);
		} catch(Exception e){
			osdLogger.log(Level.SEVERE,"EXception in addClientData:",e);
		}
	}

	/**
	 * Client id stored by addClientData for a run, or null when none was stored or the read fails;
	 * stopDeploymentReq sends its request to this id.
	 */
	public Long getClientData(Long deploymentId){
		try {
			Criteria depCrit = new Criteria(Column.getColumn("DeploymentClientId", "DEPLOYMENT_ID"), deploymentId, QueryConstants.EQUAL);
			DataObject dataObject = OSDUtil.getInstance().getPersistence().get("DeploymentClientId",depCrit);
			if(dataObject != null && !dataObject.isEmpty()){
				return Long.parseLong(dataObject.getFirstValue("DeploymentClientId", "TIMESTAMP").toString());
			}
		} catch(Exception e){
			osdLogger.log(Level.SEVERE,"EXception in addClientData:",e);
		}
		return null;
	}


/**
 * Queries and helpers for remote office lists, template and deployment lookups, and status
 * updates for OSD deployments.
 */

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
            // Distinct names only, so an office linked to several matching tasks is listed once.
            query.setDistinct(true);
            dataSet = relApi.executeQuery(query, conn);
            while (dataSet.next()) {
                String remoteOffice = dataSet.getValue("BRANCH_OFFICE_NAME").toString();
                remoteOfficeList.add(remoteOffice);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting tasks associated remote offices list ", e);
        } finally {
            // Both the connection and then the DataSet are closed in finally, also after an error
            // that was logged and swallowed.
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
            // Errors are logged and swallowed, so a failure returns whatever ids were read so far.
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
            // Replicated images only: REPLICATION_STATUS 1 is always required and is ANDed with
            // the caller's criteria when one is given.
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
            // Inner joins keep only runs mapped to a remote office.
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
            // Counts only tasks with COMMITTED 0, the state getTemplateConfiguredStatus reports as
            // 500.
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
            // Inner joins keep only templates that have target-computer details, so the criteria
            // can filter on credential or domain columns there.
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
            // The false flag makes the DOMAIN_NAME match ignore case.
            Criteria macSettingsDomainCriteria = new Criteria(Column.getColumn("MacSettingsDomains", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false);
            return OSDUtil.getInstance().getPersistence().get("MacSettingsDomains", macSettingsDomainCriteria);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting MacSettingsDomainDO...", e);
            throw e;
        }
    }

    /**
     * Deletes or hides the given templates together with all their versions, based on
     * getTemplateConfiguredStatus: 500 sets the template's tasks to COMMITTED -2 and hides its
     * versions, 501 only hides them, 1 deletes them. Hiding sets STATUS 0; deletion first removes
     * tasks with COMMITTED -1, then the template rows. Errors are logged and swallowed, so a
     * failure partway leaves the earlier changes in place.
     */
    public void deleteTemplates(List templateIDList) throws Exception
    {
        try {
            List<Long> templatesToHide = new ArrayList<>();
            List<Long> templatesToDelete = new ArrayList<>();
            for (Object templateIDObj : templateIDList) {
                Long templateID = Long.parseLong(templateIDObj.toString());
                // Versions are gathered per template, so acting on one version deletes or hides
                // its whole family.
                List<Long> previousVersions = getInstance().getAllTemplateVersions(templateID);
                int templateResponseCheck = getInstance().getTemplateConfiguredStatus(templateID, previousVersions);
                if (templateResponseCheck == 500) {
                    // Templates with tasks: the tasks are marked for deletion (COMMITTED -2) and the template versions are hidden.
                    Criteria taskInfoCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "TEMPLATE_ID"), templateID, QueryConstants.IN);
                    DataObject deleteTaskDO = OSDUtil.getInstance().getPersistence().get("OSDDeploymentTaskInfo", taskInfoCriteria);
                    if (!deleteTaskDO.isEmpty()) {
                        deleteTaskDO.set("OSDDeploymentTaskInfo", "COMMITTED", -2);
                    }
                    // update is called even when no task rows were found.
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
                                                 System.currentTimeMillis(), QueryConstants.LESS_THAN);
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

            // IDs are collected first and changed with a single UpdateQuery, so no loaded rows
            // have to be written back.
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
                // Every selected run gets the same COMPLETED_TIME, taken when the update is built.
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
            // -1 makes getDeploymentDetailsDO match on MAC and TIMESTAMP, falling back to
            // TIMESTAMP alone; the first run's DEPLOYMENT_ID is returned, and unboxing it to long
            // requires a match.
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
                // Without a task, the initiator comes from a cache entry keyed by the MAC, and the
                // entry is removed after reading so it is used once. A missing entry makes
                // toString throw, which is logged and leaves the run unchanged.
                user = (ApiFactoryProvider.getCacheAccessAPI().getCache("DEPLOYMENT_INITIATED_BY_" + macAddress)).toString();
                ApiFactoryProvider.getCacheAccessAPI().removeCache("DEPLOYMENT_INITIATED_BY_" + macAddress);
            }
            DataObject deploymentDO = getDeploymentDetailsDO(deploymentID);
            // Both a user and an existing run are required before the row is touched.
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
        // Creator of a task, or null when the task is missing or the read fails.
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
            // A run that already has an office mapping keeps it unchanged; only unmapped runs get
            // a new row.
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
