/*
 * Renders the cells and header of a deployment audit table, both for the web page and for export.
 * renderCell first lets the base transformer fill the rendered attributes. It then picks a branch
 * by the cell's property name and overwrites the "VALUE" entry with HTML (links, checkboxes,
 * tooltips, formatted durations), or with plain text when the request's isExport parameter asks
 * for export. Checkboxes and action links depend on the login ID holding one of the two OSD write
 * roles. renderHeader adds a select-all checkbox under the same rule, and
 * checkIfColumnRendererable hides the Action column from exports and from users without either
 * write role.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Holds no per-row state: each call reads everything it needs from the TransformerContext it is
 * given.
 */
public class DeploymentAuditColumnTransformer extends DefaultTransformer {
    static Logger osdLogger = Logger.getLogger("OSDLogger");
    /**
     * Qualified property names of the joined table. renderCell compares the cell's property name
     * against them and uses them to read other values of the same row.
     */
    public static final String DEPLOYMENT_STATUS = "DeploymentDetails.DEPLOYMENT_STATUS";
    public static final String POST_DEPLOYMENT_STATUS = "PostDeploymentStatus"; // No I18N
    public static final String DEPLOYMENT_MAC_ADDRESS = "DeployedMACAddresses.MAC_ADDRESS";
    public static final String DEPLOYMENT_ID = "DeploymentDetails.DEPLOYMENT_ID";
    public static final String DEPLOYMENT_START_TIME = "DeploymentDetails.START_TIME";
    public static final String DEPLOYMENT_COMPLETED_TIME = "DeploymentDetails.COMPLETED_TIME";
    public static final String DEPLOYMENT_REMARKS = "DeploymentDetails.REMARKS";
    public static final String OSD_TASK_STATUS_ID = "OSDTaskToAuditMapping.TASK_STATUS_ID";

    public DeploymentAuditColumnTransformer() {
        super();
    }

    @Override
    public void renderCell(TransformerContext tableContext) {
        try {
            // Runs first so the base transformer fills the rendered attributes; each branch below
            // only replaces "VALUE". Since the catch only logs, any exception leaves the base
            // rendering in place.
            super.renderCell(tableContext);

            final HttpServletRequest request = tableContext.getRequest();
            // isExport is null for normal page views. The checkbox and Action branches require it
            // to be null, the link branches accept null or "false", and the status branches treat
            // anything other than "true" as a page view.
            final String isExport = request.getParameter("isExport");
            final HashMap columnProperties = tableContext.getRenderedAttributes();
            final String columnName = tableContext.getPropertyName();
            // Read for every column because several branches embed it in links and checkbox
            // values; the cast requires the row value to be a Long or null.
            final Long deploymentID = (Long) tableContext.getAssociatedPropertyValue(DEPLOYMENT_ID);

            // Matches only a property named DEPLOYMENT_ID in any case. The qualified
            // DeploymentDetails.DEPLOYMENT_ID is handled by a later branch that adds a checkbox
            // without checking the status.
            if (columnName.equalsIgnoreCase("DEPLOYMENT_ID")) {
                final Long technicianID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
                if ((isExport == null) && (DMUserHandler.isUserInRole(technicianID, "OSD_Deployment_Write") || DMUserHandler.isUserInRole(technicianID, "OSD_Imaging_Write"))) {
                    // The status is parsed from its string form, so any number type works here,
                    // unlike the Remarks branch, which casts straight to int.
                    final int deploymentStatus = Integer.parseInt(tableContext.getAssociatedPropertyValue(DEPLOYMENT_STATUS).toString());
                    // A status in this list gets an active checkbox; any other gets a disabled one
                    // with a hover message. For example, status 3 is not listed and renders
                    // disabled.
                    ArrayList<Integer> terminateTargetStatuses = new ArrayList<Integer>(Arrays.asList(new Integer[] { -3, -2, 0, 1, 5, 6, 7, 8, 9, 10, 11, 12, 13, 15, 17, 19, 20 }));
                    String checkBox = "";
                    if (terminateTargetStatuses.contains(deploymentStatus)) {
                        checkBox = "<input type=\"checkbox\" value=\"" + deploymentID + "\" name=\"object_list\" onclick=\"javascript:selectDeselectGlobalCheck(this)\">";
                        columnProperties.put("VALUE", checkBox);
                    }
                    else {
                        String msg = I18N.getMsg("osd.audit.deployment.IN_PROGRESS");
                        // The disabled checkbox keeps the same name and value as the active one;
                        // the hover handlers sit on the wrapping div rather than on the input.
                        checkBox = "<div onmouseover=\"showCustomMessage('"+msg+"',this,'"+msg+"');\" onmouseout=\"hideCustomMessage();\"><input type=\"checkbox\" value=\"" + deploymentID + "\" name=\"object_list\"  disabled></div>";
                        columnProperties.put("VALUE", checkBox);
                    }
                }
                else {
                    // For exports, or users lacking both write roles, the cell is blanked rather
                    // than left with the base value.
                    columnProperties.put("VALUE", "");
                }
            }
   else if (columnName.equalsIgnoreCase(DEPLOYMENT_MAC_ADDRESS)) {
                // toString throws on a null address; that falls to the outer catch and leaves the
                // base rendering.
                String value = tableContext.getAssociatedPropertyValue(columnName).toString();
                if (isExport == null || isExport.equals("false")) {
                    // The link opens this deployment's audit view by its deployment ID, whatever
                    // address text is shown.
                    final String url = "osdDeploymentAudit.do?actionToCall=viewDeploymentAudit&isF=true&auditID=" + deploymentID;
                    value = "<a href=\""+url+"\">"+ escapeHtml(value) + "</a>";
                }
                columnProperties.put("VALUE", value);
            }
            else if (columnName.equalsIgnoreCase("DeploymentTemplate.TEMPLATE_NAME")) {
                String value = tableContext.getAssociatedPropertyValue(columnName).toString();
                final Long templateID = (Long) tableContext.getAssociatedPropertyValue("DeploymentDetails.TEMPLATE_ID");
                if (isExport == null || isExport.equals("false")) {
                    String url = "/osdDeployment.do?actionToCall=showDeploymentTemplate&templateID=" + templateID;
                    // Names longer than 25 characters are cut to 21 plus "...", so a 30-character
                    // name shows as 24 characters, with the full name in a nested span under the
                    // tool-tip class.
                    if(value.length() > 25){
                         String trimValue = value.substring(0,21)+"...";
                         value = "<a class=\"tool-tip\" href=\""+url+"\">"+ escapeHtml(trimValue)+"<span><p>"+escapeHtml(value)+"</p></span></a>";
                    }
                    else{
                        value = "<a href=\""+url+"\">"+ escapeHtml(value) + "</a>";
                    }
                }
                columnProperties.put("VALUE", value);
            }
 else if (columnName.equalsIgnoreCase(DEPLOYMENT_STATUS)) {
                // Only an explicit "true", in any case, selects the export string; both strings
                // are built by the deployment util from the same context.
                if (isExport != null && isExport.equalsIgnoreCase("true")) {
                    columnProperties.put("VALUE", OSDDeploymentUtil.getInstance().getDeploymentStatusExportHTMLString(tableContext));
                }
                else {
                    columnProperties.put("VALUE", OSDDeploymentUtil.getInstance().getDeploymentStatusHTMLString(tableContext));
                }
            }

 else if (columnName.equalsIgnoreCase(POST_DEPLOYMENT_STATUS)) {
                if (isExport != null && isExport.equalsIgnoreCase("true")) {
                    columnProperties.put("VALUE", OSDDeploymentUtil.getInstance().getPostDeploymentStatusExportHTMLString(tableContext));
                }       
                else {
                    columnProperties.put("VALUE", OSDDeploymentUtil.getInstance().getPostDeploymentStatusHTMLString(tableContext));
                }      
            }
			
          else if (columnName.equalsIgnoreCase(DEPLOYMENT_START_TIME)) {
                // The raw Long start time is handed to the util for display formatting; the cast
                // needs a Long or null.
                final Long initiatedTime = (Long) tableContext.getAssociatedPropertyValue(DEPLOYMENT_START_TIME);
                columnProperties.put("VALUE", OSDUtil.getInstance().getTimeForTransformer(initiatedTime));
            }
            else if (columnName.equalsIgnoreCase("Duration")) {
                final Long initiatedTime = (Long) tableContext.getAssociatedPropertyValue(DEPLOYMENT_START_TIME);
                final Long createdTime = (Long) tableContext.getAssociatedPropertyValue(DEPLOYMENT_COMPLETED_TIME);
                long duration;
                // A completed time of -1 means the deployment is still running
                if (createdTime == -1L) {
                    // For a running deployment the duration is measured against the server clock,
                    // so it grows with each render.
                    duration = System.currentTimeMillis() - initiatedTime;
                }
                else {
                    duration = createdTime - initiatedTime;
                }
                // Splits the milliseconds into whole units, each taken modulo the next larger
                // unit. For example, 90061000 ms gives 1 day, 1 hr, 1 min and 1 sec.
                final long days = duration / 86400000;
                final long hours = duration / 3600000 % 24;
                final long mins = duration / 60000 % 60;
                final long secs = duration / 1000 % 60;
                String durationStr = "";
                // Units with a zero count are skipped. Only days switch between a singular and a
                // plural key; hours and minutes use one key either way.
                if (days > 1) {
                    durationStr = durationStr + days + " " + I18N.getMsg("osd.common.DAYS") + " ";
                }
                else if (days == 1) {
                    durationStr = durationStr + days + " " + I18N.getMsg("osd.common.DAY") + " ";
                }if (hours > 0) {
                    if (hours == 1) {
                        durationStr = durationStr + hours + " " + I18N.getMsg("osd.common.HR") + " ";
                    }
                    else {
                        durationStr = durationStr + hours + " " + I18N.getMsg("osd.common.HR") + " ";
                    }
                }
                if (mins > 1) {
                    durationStr = durationStr + mins + " " + I18N.getMsg("osd.common.MIN") + " ";
                }
                else if (mins == 1) {
                    durationStr = durationStr + mins + " " + I18N.getMsg("osd.common.MIN") + " ";
                }
                if (secs > 0) {
                    durationStr = durationStr + secs + " " + I18N.getMsg("osd.common.SEC") + " ";
                }
                // Durations under one second, and negative ones (where every unit is zero or
                // below), fall back to "0" plus the seconds text.
                if (durationStr.isEmpty()) {
                    durationStr = "0 " + I18N.getMsg("osd.common.SEC");
                }
                columnProperties.put("VALUE", durationStr);
            }
            else if (columnName.equals("DeploymentDetails.DEPLOYMENT_ID")) {
                final Long technicianID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
                if ((isExport == null) && (DMUserHandler.isUserInRole(technicianID, "OSD_Deployment_Write") || DMUserHandler.isUserInRole(technicianID, "OSD_Imaging_Write"))) {
                    final String checkBox = "<input type=\"checkbox\" value=\"" + deploymentID + "\" name=\"object_list\" onclick=\"javascript:selectDeselectGlobalCheck(this)\">";
                    columnProperties.put("VALUE", checkBox);
                }
                else {
                    columnProperties.put("VALUE", "");
                }
            }
            else if (columnName.equals("DeploymentDetails.REMARKS")) {
                String value = tableContext.getAssociatedPropertyValue(columnName).toString();
                // A direct cast to int needs the status to be an Integer; otherwise the
                // ClassCastException is caught below and the base value stays.
                final int deploymentStatus = (int) tableContext.getAssociatedPropertyValue(DEPLOYMENT_STATUS);
                String kbUrl = "";
                if (isExport == null || isExport.equals("false")) {
                	final Object errorCodeObject = tableContext.getAssociatedPropertyValue("DeploymentErrorCode.SYSTEM_ERROR_CODE");
                	// A knowledge-base fragment is appended only on page views, and only for
                	// status 0 with a recorded system error code.
                	if (deploymentStatus == 0 && errorCodeObject != null) {
                    Integer errorCode = (int) errorCodeObject;
	                    	kbUrl = OSDUtil.getInstance().getReadKBForErrorCode(errorCode);
	                	}
               
                    // Layered escaping. The inner escapeHtml protects the text as HTML inside the
                    // overlib div, escapeJs keeps it within the single-quoted JavaScript string,
                    // and the outer escapeHtml keeps that within the double-quoted onmouseover
                    // attribute. The string also closes the span's start tag, so it is spliced
                    // right after "<span ".
                    String remarksJS = " onmouseout=\'return nd();\' onmouseover=\"return overlib('<div class=overlib >" + escapeHtml(escapeJs(escapeHtml(value))) + "</div>', FULLHTML);\" > ";
                    // Long remarks use the same 25/21 trimming as template names and show the full
                    // text on hover; short ones get no hover handler. kbUrl is appended as markup
                    // without escaping.
                    if(value.length() > 25){
                         String trimValue = value.substring(0,21)+"...";
                         value = "<span "+remarksJS+escapeHtml(trimValue)+kbUrl+"</span>";
                    }
                    else{
                        value = "<span>"+escapeHtml(value)+kbUrl+"</span>";
                    }
                }
                columnProperties.put("VALUE", value);
            } else if (columnName.equals("OSDDeploymentTaskStatus.TASK_COMPLETED_AT")){
                String value = "";
                try{ 
                    // A null value makes toString throw NullPointerException, which is caught
                    // below as a manual deployment. A non-numeric value throws
                    // NumberFormatException, which reaches the outer catch instead.
                    value = tableContext.getAssociatedPropertyValue(columnName).toString();
                    Long completedVal = Long.parseLong(value);
                    // -3 marks a live task; any other number counts as scheduled.
                    if (completedVal == -3L){
                        value = I18N.getMsg("osd.task.persistent.LIVE_TASK");
                    }
                    else{
                        value = I18N.getMsg("osd.deployment.type.SCHEDULED_DEPLOYMENT");
                    }

                }
                catch(NullPointerException nullEx){
                    value = I18N.getMsg("osd.deployment.type.MANUAL_DEPLOYMENT");
                }
                columnProperties.put("VALUE", value);
            }
	    else if (columnName.equals("Action")) {
                final Long technicianID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
                // toString needs a timestamp on every row; the ID and timestamp become the
                // arguments of the client-side auditAction.
                String timeStamp = tableContext.getAssociatedPropertyValue("DeploymentDetails.TIMESTAMP").toString();
                String actionStr = "<div style=\"padding-left:10px\"><a  href=\"javascript:auditAction('"+deploymentID+"','"+timeStamp+"')\"><img src=\"/images/action_dropdown.png\" width=\"20\" height=\"16\" hspace=\"3\" vspace=\"0\" align=\"absmiddle\"></a></div>";
                if ((isExport == null) && (DMUserHandler.isUserInRole(technicianID, "OSD_Deployment_Write") || DMUserHandler.isUserInRole(technicianID, "OSD_Imaging_Write"))) {
                    final int deploymentStatus = Integer.parseInt(tableContext.getAssociatedPropertyValue(DEPLOYMENT_STATUS).toString());
                    ArrayList<Integer> terminateTargetStatuses = new ArrayList<Integer>(Arrays.asList(new Integer[] { -3, -2, 0, 1, 5, 6, 7, 8, 9, 10, 11, 12, 13, 15, 17,19,20}));
                    // For statuses in the same list as the checkbox column, the link passes
                    // '0','0' instead of this row's ID and timestamp. Other statuses, exports and
                    // users without either write role keep the row's values.
                    if (terminateTargetStatuses.contains(deploymentStatus)) {
			
                        actionStr = "<div style=\"padding-left:10px\"><a  href=\"javascript:auditAction('0','0')\"><img src=\"/images/action_dropdown.png\" width=\"20\" height=\"16\" hspace=\"3\" vspace=\"0\" align=\"absmiddle\"></a></div>";
                    }
                }
                columnProperties.put("VALUE", actionStr);
            }
            else if(columnName.equalsIgnoreCase("DeploymentDetails.DEPLOYMENT_INITIATED_BY")){
                // The cast needs a String or null; null or empty falls back to the system-user
                // constant.
                String deploymentInitiatedBy = (String)tableContext.getAssociatedPropertyValue("DeploymentDetails.DEPLOYMENT_INITIATED_BY");
                String value =  OSDConstants.DC_SYSTEM_USER;
                if(deploymentInitiatedBy != null && !deploymentInitiatedBy.isEmpty() && !deploymentInitiatedBy.equalsIgnoreCase("")){
                    value = deploymentInitiatedBy;
                }
                // Escaped only for page views; exports receive the raw name.
                if (isExport == null || isExport.equals("false")) {
                    value = escapeHtml(value);
                }
                columnProperties.put("VALUE", value);
            }
        }
        catch (final Exception e) {
            // Catches every exception so one bad row does not stop the table; the cell keeps
            // whatever the base transformer rendered.
            osdLogger.log(Level.WARNING, "Exception in DeploymentAuditColumnTransformer : renderCell", e);
        }
    }
	
    /**
     * Finds the column by its translated display name, so the match depends on the current
     * locale's text for the checkbox column key.
     */
    @Override
    public void renderHeader(final TransformerContext tableContext) throws Exception {
        try {
            super.renderHeader(tableContext);
            final HttpServletRequest request = tableContext.getRequest();
            final String isExport = request.getParameter("isExport");
            final HashMap headerProperties = tableContext.getRenderedAttributes();
            final String displayName = tableContext.getDisplayName();

            if (displayName.equals(I18N.getMsg("osd.common.CHECKBOX_COLUMN"))) {
                String checkAll = "";
                final Long technicianID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
                // Same rule as the cell checkboxes: no isExport parameter and one of the two write
                // roles. Otherwise the header stays blank.
                if ((isExport == null) && (DMUserHandler.isUserInRole(technicianID, "OSD_Deployment_Write") || DMUserHandler.isUserInRole(technicianID, "OSD_Imaging_Write"))) {
                    checkAll = "<input type=\"checkbox\" id=\"selectAll\" value=\"SelectAll\" name=\"selectcheckbox\" onclick=\"javascript:selectAllObjects(this.checked)\">";
               }
                headerProperties.put("VALUE", checkAll);
            }
        }
        catch (final Exception e) {
            osdLogger.log(Level.WARNING, "Exception in DeploymentAuditColumnTransformer : renderHeader");
        }
    }

	/**
	 * Decides whether a column is rendered at all. Action is dropped on export and otherwise shown
	 * only to requests in a write role, checked through the servlet request rather than
	 * DMUserHandler; other columns defer to the base rule.
	 */
	@Override
    protected boolean checkIfColumnRendererable(final TransformerContext tableContext) throws Exception {		
        final String columnAlias = tableContext.getPropertyName();
        final HttpServletRequest request = tableContext.getRequest();
        final String isExport = request.getParameter("isExport");
        if (isExport != null && isExport.equalsIgnoreCase("true") && columnAlias.equalsIgnoreCase("Action")) {
            return false;
        }
		if(columnAlias.equalsIgnoreCase("Action")){
			return request.isUserInRole("OSD_Deployment_Write") || request.isUserInRole("OSD_Imaging_Write");
		}
		return super.checkIfColumnRendererable(tableContext);
    }

    /**
     * Replaces the five HTML-special characters with entities and passes every other character
     * through; null gives null. For example, a<b&'c becomes a&lt;b&amp;&#39;c.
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

    /**
     * Escapes backslash first, so the backslashes added for quotes and line breaks are not doubled
     * again; for example, it's becomes it\'s. Null gives null.
     */
    private static String escapeJs(final String text) {
        if (text == null) {
            return null;
        }
        return text.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n");
    }

}
