/*
 * Renders two columns of the driver-missed deployments view. The target MAC address becomes a link
 * to that deployment's audit page, and the deployment type is shown as scheduled, with its task
 * name, or as manual. Each cell first lets the parent render, then replaces the VALUE attribute.
 * Links and HTML encoding apply only when the request is not an export.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;

import java.util.HashMap;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;


public class DriverMissedDeploymentsColumnTransformer extends DefaultTransformer {
    
    static java.util.logging.Logger osdLogger = java.util.logging.Logger.getLogger("OSDLogger");
    
    /**
     * Column aliases, used to look up the row's deployment ID and to match the MAC address column.
     */
    public static final String DEPLOYMENT_ID="DeploymentDetails.DEPLOYMENT_ID";//NO OI18N
    public static final String DEPLOYMENT_MAC_ADDRESS="DeployedMACAddresses.MAC_ADDRESS";//NO OI18N
  
    /*
     * Finding the deployment type and its corresponding name
     */
    @Override
    public void renderCell(TransformerContext tableContext) {
        try {
            super.renderCell(tableContext);
            HttpServletRequest request  = tableContext.getRequest();
            String isExport = request.getParameter("isExport");//NO OI18N
            HashMap columnProperties = tableContext.getRenderedAttributes();
            String columnName = tableContext.getPropertyName();
            // Read for every column, but used only in the audit link.
            Long deploymentID = (Long)tableContext.getAssociatedPropertyValue(DriverMissedDeploymentsColumnTransformer.DEPLOYMENT_ID);
            Object objectValue;
            if(columnName.equalsIgnoreCase(DriverMissedDeploymentsColumnTransformer.DEPLOYMENT_MAC_ADDRESS)){
                
                String value = (String) tableContext.getAssociatedPropertyValue(columnName).toString();
                // A null or "false" isExport means on-screen, so the MAC address becomes a link to
                // viewDeploymentAudit for this deployment. Exports get the plain text.
                if(isExport == null || isExport.equals("false")) {
                    String url = "osdDeploymentAudit.do?actionToCall=viewDeploymentAudit&isF=true&auditID="+deploymentID;//NO OI18N
                    value = "<a href=\"" + url + "\">" + value + "</a>";
                }
                columnProperties.put("VALUE",value);
            }
            else if(columnName.equalsIgnoreCase("OSDDeploymentTaskInfo.TASK_NAME")){//NO OI18N
                objectValue = tableContext.getAssociatedPropertyValue(columnName);
                String value;
                // A null task name gets the manual-deployment label. Otherwise the scheduled label
                // is followed by the name in parentheses; for example, a task named Nightly gives
                // the scheduled label followed by (Nightly).
                if(objectValue != null){
                    String taskName = objectValue.toString();
                    if(isExport == null || isExport.equals("false")) {
                        // The name is HTML-encoded only on screen; exports keep the raw text.
                        taskName = DMIAMEncoder.encodeHTMLAttribute(taskName);
                    }
                    value = I18N.getMsg("osd.deployment.type.SCHEDULED_DEPLOYMENT") + " (" + taskName + ")";//NO OI18N
                } else {
                    value = I18N.getMsg("osd.deployment.type.MANUAL_DEPLOYMENT");//NO OI18N
                }
                columnProperties.put("VALUE",value);
            }
        }
        catch(Exception e){
            // Unlike the sibling transformers, this passes the exception object to the logger, so
            // its stack trace is recorded.
            osdLogger.log(Level.WARNING, "Exception in DriverMissedDeploymentsColumnTransformer : renderCell",e);//NO OI18N
        }
    }
    
}
