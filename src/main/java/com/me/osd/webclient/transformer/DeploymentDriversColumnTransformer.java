/*
 * Renders the cells of a driver installation table. For each cell the base transformer renders
 * first, then, by property name, "VALUE" is replaced with a driver-details link, an
 * installed-or-missed status label, or a link opening a dialog of deployments that missed the
 * driver. The isExport request parameter turns links into plain text or an empty cell, and any
 * exception is logged and leaves the base rendering.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DeploymentDriversColumnTransformer extends DefaultTransformer {
    static Logger osdLogger = Logger.getLogger("OSDLogger");

    public DeploymentDriversColumnTransformer() {
        super();
    }
      @Override
    public void renderCell(TransformerContext tableContext) {
    try{
          super.renderCell(tableContext);
          HttpServletRequest request = tableContext.getRequest();
          String isExport = request.getParameter("isExport");
          HashMap columnProperties = tableContext.getRenderedAttributes();
          String columnName = tableContext.getPropertyName();
          // Read for every cell and embedded as-is in the showDriverDetails calls; the cast
          // requires a Long or null.
          Long driverID = (Long)tableContext.getAssociatedPropertyValue("PDDriverInstallation.DRIVER_ID");
              if (columnName.equalsIgnoreCase("AdditionalDriverDetails.ID")) {
                  String value = tableContext.getAssociatedPropertyValue(columnName).toString();
                  if (isExport == null || isExport.equals("false")) {
                    // Values over 25 characters show as their first 21 plus "...", with the full
                    // text in a nested span under the tool-tip class. For example, 40 characters
                    // display as 24.
                    if(value.length() > 25){
                         String trimValue = value.substring(0,21)+"...";
                         value = "<a class=\"tool-tip\" href=\"javascript:showDriverDetails("+driverID+")\">"+ escapeHtml(trimValue)+"<span><p>"+escapeHtml(value)+"</p></span></a>";
                    }
                    else{
                        value = "<a href=\"javascript:showDriverDetails("+driverID+");\">"+ escapeHtml(value) + "</a>";
                    }
                }
                columnProperties.put("VALUE", value);
              }
              else if (columnName.equalsIgnoreCase("PDDriverInstallation.STATUS")) {
                  String value="";
                  // The cast needs an Integer. 0 renders as missed, 1 as installed, and any other
                  // status leaves an empty cell.
                  int driverStatus = (int)tableContext.getAssociatedPropertyValue(columnName);
                  if(driverStatus==0){
                      value = "<span class=\"bodyboldred\"><img src=\"/images/alert-small.gif\" width=\"14\" height=\"14\" align=\"absmiddle\">&nbsp;" + I18N.getMsg("osd.drivers.missed.MISSED_DRIVER") + "</span>";
                  }
                  else if(driverStatus==1){
                      value = "<span class=\"bodytext\"><img src=\"/images/success.gif\" width=\"14\" height=\"14\" align=\"absmiddle\">&nbsp;" + I18N.getMsg("osd.audit.deployment.INSTALLED") + "</span>";
                  }
                  columnProperties.put("VALUE", value);
              }
             else if (columnName.equalsIgnoreCase("MissedDeployments")) {
                 // Reads the driver ID through toString, so a null ID throws and the base value
                 // stays.
                 String value = tableContext.getAssociatedPropertyValue("PDDriverInstallation.DRIVER_ID").toString();
                 if (isExport == null || isExport.equals("false")) {
                     // The driver ID and translated title go inside single-quoted arguments of
                     // showURLInDialog, which sits in a double-quoted onclick attribute.
                     String url = "showURLInDialog(\'/jsp/osdeployer/deployment/driverMissedDeployments.jsp?driverID="+value +"\' , \'modal=yes,width=700,scrollbars=no,height=100,title="+I18N.getMsg("osd.audit.deployment.DEPLOYMENT_DETAILS")+"\')";
                     value = "<a class=\'cursorpointer\' onclick=\""+url+"\">"+ I18N.getMsg("osd.audit.deployment.SHOW_DRIVERS_MISSED_DEPLOYMENTS") + "</a>";
                 }
                 else{
                     // Exports get an empty cell, since this column holds only a link.
                     value = "";
                 }
                 columnProperties.put("VALUE", value);
             }
    }
    catch(Exception e)
    {
       // The warning is logged without the exception; the cell keeps whatever the base transformer
       // set.
       osdLogger.log(Level.WARNING,"Exception in DeploymentDriversColumnTransformer : renderCell");
    }
    }

    /**
     * Replaces the five HTML-special characters with entities and returns null for null; for
     * example, "x" becomes &quot;x&quot;.
     */
    private static String escapeHtml(final String text) {
        if (text == null) {
            return null;
        }
        final StringBuilder sb = new StringBuilder(text.length());
        for (final char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
