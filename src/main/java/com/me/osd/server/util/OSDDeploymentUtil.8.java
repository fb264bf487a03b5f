package com.me.osd.server.util;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

public class OSDDeploymentUtil {

    private Logger osdLogger = Logger.getLogger("OSDLogger"); 
    
    public boolean anyTaskAwaitingConn() {      
        try {
            Criteria awaitingConnCrit = new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "TASK_COMPLETED_AT"), System.currentTimeMillis(), 4);
            awaitingConnCrit = awaitingConnCrit.or(Column.getColumn("OSDDeploymentTaskStatus", "TASK_COMPLETED_AT"), -2, 0);
            return OSDUtil.getInstance().getPersistence().get("OSDDeploymentTaskStatus", awaitingConnCrit).size("OSDDeploymentTaskStatus") > 0;
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Exception in checking tasks waiting to boot", e);
            return Boolean.FALSE;
        }
    }
    
    public int getDeploymentTemplateCount(){
            try{
            int count = 0;
            Criteria deploymentTemplateCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "STATUS"),1, 0);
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
    public void deleteDeploymentLogs(String deploymentIds){
        try{
        String[] deploymentAuditIds = deploymentIds.split(",");
        File baseLogDirectory = new File(OSDUtil.getInstance().getServerInstallationPath()+File.separator+"logs"+File.separator+"osDeployer"+File.separator+"deploymentLogs").getCanonicalFile();
            for(String deploymentID: deploymentAuditIds){
                String deploymentLogDirectory = OSDUtil.getInstance().getServerInstallationPath()+File.separator+"logs"+File.separator+"osDeployer"+File.separator+"deploymentLogs"+File.separator+deploymentID;
                File fileLogDirectory = new File(deploymentLogDirectory);
                if(!baseLogDirectory.equals(fileLogDirectory.getCanonicalFile().getParentFile())){
                    osdLogger.log(Level.WARNING, "Invalid deployment log directory for Deployment ID " + deploymentID);
                    continue;
                }

                if(OSDLogUtil.getInstance().isFileAvailableEx(fileLogDirectory)){
                    Long logFolderSize = FileUtils.sizeOfDirectory(fileLogDirectory);
                    OSDLogUtil.getInstance().deleteDirectory(fileLogDirectory);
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
    public void deleteDeploymentAudit(String deploymentIds){
        try{
            String[] deploymentAuditIds = deploymentIds.split(",");
            Criteria deleteCrit = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"),deploymentAuditIds , 8);
            DataObject auditDO = getDeploymentDetailsDO(deleteCrit);
            if(!auditDO.isEmpty()){
                auditDO.set("DeploymentDetails", "IS_REMOVED", 1);
                OSDUtil.getInstance().getPersistence().update(auditDO);
            }
        } catch(Exception ex){
          osdLogger.log(Level.SEVERE,"Exception in deleteDeploymentAudit: ",ex);
      }
    }
}
