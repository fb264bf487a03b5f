/*
 * Renders the cells and headers of an image-library table. renderCell lets the default transformer
 * render first, then picks a branch by the column's property name and replaces the "VALUE" entry
 * of the rendered-attribute map with HTML, or with plain text when the request carries
 * isExport=true. Two private helpers escape text for HTML and for JavaScript string literals; they
 * are applied to image names and remarks. renderHeader puts a select-all checkbox in the checkbox
 * column, and checkIfColumnRendererable drops the action, checkbox and mapping columns from
 * exports and limits the action column by role.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ImageLibraryColumnTransformer extends DefaultTransformer  {
	
	/**
	 * Shared by all instances; the warnings logged from the catch blocks carry only the class and
	 * method name.
	 */
	static Logger osdLogger = Logger.getLogger ("OSDLogger");

	/**
	 * Runs once per cell. Any exception, such as a null row value unboxed by one of the casts, is
	 * caught and logged, so the cell keeps whatever super.renderCell put in the map.
	 */
	public void renderCell(TransformerContext tableContext) {
		try {
			super.renderCell(tableContext);
			HttpServletRequest request = tableContext.getRequest();
			// A missing parameter counts as on-screen rendering. Branches test it differently:
			// some accept null or "false", others anything but "true", and the checkbox branch
			// only null.
			String isExport = request.getParameter("isExport");
			// This is the live attribute map of the cell, so the put("VALUE", ...) calls below
			// overwrite the value the default render stored.
			java.util.HashMap columnProperties=(HashMap) tableContext.getRenderedAttributes();
			String columnName = tableContext.getPropertyName();
			// Read for every column because links, checkbox values and the template and
			// remote-office lookups all key on it.
			Long imageID  = (Long)tableContext.getAssociatedPropertyValue("ImageDetails.IMAGE_ID");
			
			if (columnName.equalsIgnoreCase("ImageDetails.IMAGE_NAME")) {
				String value = (tableContext.getAssociatedPropertyValue(columnName)).toString();
				// Exported rows keep the raw name with no markup.
				if(isExport == null || isExport.equals("false"))
				{
					// Chooses the share ON or OFF icon with a localized hover message placed
					// before the link.
					boolean isImageAvailable = (Boolean)tableContext.getAssociatedPropertyValue("ImageDetails.IS_IMAGE_AVAILABLE");
					
					String imageAvailableStr = "";
					if(isImageAvailable){
						imageAvailableStr = "<span onmouseover=\"javascript:showCustomMessage('"
								+ I18N.getMsg("osd.imgLib.imaging.IMAGE_AVAILABLE",new Object[]{})
								+ "', this, 'imageAvailable')\" onmouseout=\"hideCustomMessage()\"><img src=\"/images/osdeployer/share1_ON.png\" height=\"13\" width=\"13\" border=\"0\" style=\"display: inline;\" class='shareAvailable'/></span>&nbsp;&nbsp;&nbsp;&nbsp;";
					}else{
						imageAvailableStr = "<span onmouseover=\"javascript:showCustomMessage('"
								+ I18N.getMsg("osd.imgLib.imaging.IMAGE_NOT_AVAILABLE",new Object[]{})
								+ "', this, 'imageNotAvailable')\" onmouseout=\"hideCustomMessage()\"><img src=\"/images/osdeployer/share1_OFF.png\" height=\"13\" width=\"13\" border=\"0\" style=\"display: inline;\" class='shareAvailable' /></span>&nbsp;&nbsp;&nbsp;&nbsp;";
					}
					String url="/imageDetails.do?actionToCall=showImageDetails&tab=summary&imageID="+imageID;
					// Long names are cut for display: a 30-character name becomes its first 21
					// characters plus "...", and the full escaped name sits in the nested span
					// that the tool-tip class shows.
					if(value.length()>25)
					{
						String trimValue=value.substring(0,21)+"...";
						value = imageAvailableStr + "<a class=\"tool-tip\" href=\""+url+"\">" +escapeHtml(trimValue)+"<span><p>"+ escapeHtml(value) +"</p></span></a>";
					}
					else
					{
						value = imageAvailableStr + "<a href=\""+url+"\">" +escapeHtml(value)+"</a>";
					}
				}
				
				columnProperties.put("VALUE",value);
			}
			else if (columnName.equalsIgnoreCase("ImageDetails.IMAGE_TYPE")) {
				String value = "";
				// Type 1 is shown with the ONLINE message and 2 with OFFLINE; any other number
				// leaves the cell empty.
				int imgType = (Integer)tableContext.getAssociatedPropertyValue(columnName);
				if(imgType == 1){
					value = I18N.getMsg("osd.common.ONLINE", new Object[]{});
				}
				else if(imgType == 2){
					value = I18N.getMsg("osd.common.OFFLINE", new Object[]{});
				}
				columnProperties.put("VALUE",value);
			}
			else if (columnName.equalsIgnoreCase("ImageDetails.IMAGE_SIZE")) {
				String value = "";
				// Scales the byte count to the largest unit it reaches. For example, 1536 is at
				// least 1024 but under 1024*1024, so it prints 1536/1024 as "1.50 KB". -1 prints
				// "--". String.format here uses the default locale, so the decimal separator
				// follows it.
				long imgSize = (Long)tableContext.getAssociatedPropertyValue(columnName);
				long kbsize = 1024;
				long mbsize = 1024 * kbsize;
				long gbsize = 1024 * mbsize;
				long tbsize = 1024 * gbsize;
				// Checked first, so -1 never falls into the "Bytes" branch.
				if(imgSize == -1){
					value = "--";
				}
				else if(imgSize >= kbsize){
					if(imgSize >= tbsize){
						value = String.format("%.2f", ((float)imgSize/tbsize)) + " TB";
					}
					else if(imgSize >= gbsize && imgSize < tbsize){
						value = String.format("%.2f", ((float)imgSize/gbsize)) + " GB";
					}
					else if(imgSize >= mbsize && imgSize < gbsize){
						value = String.format("%.2f", ((float)imgSize/mbsize)) + " MB";
					}
					else if(imgSize >= kbsize && imgSize < mbsize){
						value = String.format("%.2f", ((float)imgSize/kbsize)) + " KB";
					}
				}
				else{
					// Sizes from 0 to 1023, and negatives other than -1, print as raw bytes.
					value = imgSize + " Bytes";
				}
				columnProperties.put("VALUE",value);
			}
			else if (columnName.equalsIgnoreCase("ImageDetails.IMAGE_STATUS")) {
				String value = "";
				// Each known status has two forms: the bare localized message for export, and an
				// icon span for screen. An unlisted number leaves the cell empty.
				int imgStatus = (Integer)tableContext.getAssociatedPropertyValue(columnName);
				if(imgStatus == -1){
					if(isExport != null && isExport.equalsIgnoreCase("true")){
						value = I18N.getMsg("osd.common.NOT_STARTED", new Object[]{});
					}
					else{
						value = "<span class=\"bodytext\"><img src=\"/images/alert-small.gif\" width=\"14\" height=\"14\" align=\"absmiddle\">&nbsp;"
								+ I18N.getMsg("osd.common.NOT_STARTED", new Object[]{}) + "</span>";
					}
				}
				else if(imgStatus == 0){
					if(isExport != null && isExport.equalsIgnoreCase("true")){
						value = I18N.getMsg("osd.common.FAILED", new Object[]{});
					}
					else{
						value = "<span class=\"bodyboldred\"><img src=\"/images/failed.png\" width=\"14\" height=\"14\" align=\"absmiddle\">&nbsp;&nbsp;&nbsp;"
											 + I18N.getMsg("osd.common.FAILED", new Object[]{})+"&nbsp;</span>";
					}
				}
				else if(imgStatus == 1){
					if(isExport != null && isExport.equalsIgnoreCase("true")){
						value = I18N.getMsg("osd.common.COMPLETED", new Object[]{});
					}
					else{
						value = "<span class=\"bodytext\"><img src=\"/images/sdp-blue/success.png\" width=\"14\" height=\"14\" align=\"absmiddle\">&nbsp;&nbsp;&nbsp;"
								+ I18N.getMsg("osd.common.COMPLETED", new Object[]{}) + "</span>";
					}
				}
				else if(imgStatus == 2){
					// Progress comes from the joined in-progress row, not from the image row.
					Float completedPercent = (Float)tableContext.getAssociatedPropertyValue("ImageInProgress.COMPLETED_PERCENT");
					// Locale.ROOT makes the rounded text use a dot, so Float.parseFloat can read
					// it back. For example, 45.678 becomes "45.68" and 45.68; 50 becomes "50.00",
					// which then prints as "50.0".
					String formattedPercent = String.format(Locale.ROOT, "%.2f", (completedPercent));
					completedPercent = Float.parseFloat(formattedPercent);
					if(isExport != null && isExport.equalsIgnoreCase("true")){
						value = completedPercent + " %";
					}
					else{
						value = "<span class=\"bodytext\"><img src=\"/images/s_progressbar.gif\" width=\"14\" height=\"14\" align=\"absmiddle\">&nbsp;&nbsp;&nbsp;"+completedPercent+"%&nbsp;</span>";
					}
				}
				else if(imgStatus == 3){
					if(isExport != null && isExport.equalsIgnoreCase("true")){
						value = I18N.getMsg("osd.common.INTERRUPTED", new Object[]{});
					}
					else{
						value = "<span class=\"bodyboldred\"><img src=\"/images/failed.png\" width=\"14\" height=\"14\" align=\"absmiddle\">&nbsp;&nbsp;&nbsp;"
										 + I18N.getMsg("osd.common.INTERRUPTED", new Object[]{})+"&nbsp;</span>";
					}
				}
				else if(imgStatus == 4){
					if(isExport != null && isExport.equalsIgnoreCase("true")){
						value = I18N.getMsg("osd.common.PAUSED", new Object[]{});
					}
					else{
						value = "<span class=\"bodytext\"><img src=\"/images/osdeployer/pause.png\" width=\"14\" height=\"14\" align=\"absmiddle\">&nbsp;&nbsp;&nbsp;"
								+ I18N.getMsg("osd.common.PAUSED", new Object[]{})+"&nbsp;</span>";
					}
				}
				else if(imgStatus == 5){
					if(isExport != null && isExport.equalsIgnoreCase("true")){
						value = I18N.getMsg("osd.common.STOPPED", new Object[]{});
					}
					else{
						value = "<span class=\"bodyboldred\"><img src=\"/images/call_error.png\" width=\"14\" height=\"14\" align=\"absmiddle\">&nbsp;&nbsp;&nbsp;"
								+ I18N.getMsg("osd.common.STOPPED", new Object[]{}) + "&nbsp;</span>";
					}
				}
				else if(imgStatus == 6){
					if(isExport != null && isExport.equalsIgnoreCase("true")){
						value = I18N.getMsg("osd.common.PAUSING", new Object[]{});
					}
					else{
						value = "<span class=\"bodytext\"><img src=\"/images/osdeployer/pause.png\" width=\"14\" height=\"14\" align=\"absmiddle\">&nbsp;&nbsp;&nbsp;"
								+ I18N.getMsg("osd.common.PAUSING", new Object[]{})+"&nbsp;</span>";
					}
				}
				else if(imgStatus == 7){
					if(isExport != null && isExport.equalsIgnoreCase("true")){
						value = I18N.getMsg("osd.common.STOPPING", new Object[]{});
					}
					else{
						value = "<span class=\"bodytext\"><img src=\"/images/call_error.png\" width=\"14\" height=\"14\" align=\"absmiddle\">&nbsp;&nbsp;&nbsp;"
								+ I18N.getMsg("osd.common.STOPPING", new Object[]{}) + "&nbsp;</span>";
					}
				}
				else if(imgStatus == 8){
					if(isExport != null && isExport.equalsIgnoreCase("true")){
						value = I18N.getMsg("osd.common.RESUMING", new Object[]{});
					}
					else{
						value = "<span class=\"bodytext\"><img src=\"/images/osdeployer/resume.png\" width=\"14\" height=\"14\" align=\"absmiddle\">&nbsp;&nbsp;&nbsp;"
								+ I18N.getMsg("osd.common.RESUMING", new Object[]{}) + "&nbsp;</span>";
					}
				}
				else if(imgStatus == 9){
					if(isExport != null && isExport.equalsIgnoreCase("true")){
						value = I18N.getMsg("osd.common.RETRYING", new Object[]{});
					}
					else{
						value = "<span class=\"bodytext\"><img src=\"/images/s_progressbar.gif\" width=\"14\" height=\"14\" align=\"absmiddle\">&nbsp;&nbsp;&nbsp;"
								+ I18N.getMsg("osd.common.RETRYING", new Object[]{}) + "&nbsp;</span>";
					}
				}
				columnProperties.put("VALUE",value);
			}
			else if (columnName.equalsIgnoreCase("ImageDetails.IMAGE_INITIATED_TIME")) {
				Long initiatedTime  = (Long)tableContext.getAssociatedPropertyValue("ImageDetails.IMAGE_INITIATED_TIME");
				// The formatting of the epoch-millisecond time is left entirely to OSDUtil.
				columnProperties.put("VALUE",OSDUtil.getInstance().getTimeForTransformer(initiatedTime));
			}
			else if (columnName.equalsIgnoreCase("Duration")) {
				// Measures from initiation to creation. A created time of -1 means there is no end
				// yet, so the span runs to the current time and the cell grows on each refresh.
				Long initiatedTime  = (Long)tableContext.getAssociatedPropertyValue("ImageDetails.IMAGE_INITIATED_TIME");
				Long createdTime  = (Long)tableContext.getAssociatedPropertyValue("ImageDetails.IMAGE_CREATED_TIME");
				long duration;
				if(createdTime==-1){
					duration = System.currentTimeMillis()-initiatedTime;
				}
				else{
					duration = createdTime-initiatedTime;
				}
				// Splits the milliseconds into units. For example, 93,784,000 gives 1 day, 2 hours
				// (26 % 24), 3 minutes (1563 % 60) and 4 seconds (93784 % 60), so the cell reads
				// as day, hr, min and sec messages each followed by a space.
				long days = duration / (1000 * 60 * 60 * 24);
				long hours = (duration / (1000 * 60 * 60)) % 24;
				long mins = (duration / (1000 * 60)) % 60;
				long secs = (duration / (1000)) % 60;
				String durationStr = "";
				if(days>1){
					durationStr = durationStr + days + " " + I18N.getMsg("osd.common.DAYS",new Object[]{}) + " ";
				}
				else if(days==1){
					durationStr = durationStr + days + " " + I18N.getMsg("osd.common.DAY",new Object[]{}) + " ";
				}
				if(hours>0){
					if(hours==1){
						durationStr = durationStr + hours + " " + I18N.getMsg("osd.common.HR",new Object[]{}) + " ";
					}
					else{
						durationStr = durationStr + hours + " " + I18N.getMsg("osd.common.HR",new Object[]{}) + " ";
					}
				}
				if(mins>1){
					durationStr = durationStr + mins + " " + I18N.getMsg("osd.common.MIN",new Object[]{}) + " ";
				}
				else if(mins==1){
					durationStr = durationStr + mins + " " + I18N.getMsg("osd.common.MIN",new Object[]{}) + " ";
				}
				if(secs>0){
					durationStr = durationStr + secs + " " + I18N.getMsg("osd.common.SEC",new Object[]{}) + " ";
				}
				// Zero parts are skipped, so a span under one second would leave the text empty;
				// it shows "0" with the SEC message instead.
				if(durationStr.isEmpty()){
					durationStr = 0 + " " + I18N.getMsg("osd.common.SEC",new Object[]{});
				}
				columnProperties.put("VALUE",durationStr);
			}
			else if (columnName.equals("ImageDetails.IMAGE_ID")) {
				// The checkbox column is filled only for users with the OSD_Imaging_Write role,
				// checked through DMUserHandler with the login ID of the current technician.
				Long technicianID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
				if (isExport == null && DMUserHandler.isUserInRole(technicianID, "OSD_Imaging_Write")) {
					int imgStatus = (Integer)tableContext.getAssociatedPropertyValue("ImageDetails.IMAGE_STATUS");
					String checkBox = "";
					// Selection is enabled only for statuses 1, 0 and 5, which the status column
					// shows as completed, failed and stopped. The name object_list groups these
					// boxes for the select-all header box.
					if(imgStatus == 1 || imgStatus == 0 || imgStatus == 5){ //Completed, Failed or Stopped Status
						checkBox =  "<input type=\"checkbox\" value=\"" + imageID +"\" name=\"object_list\" onclick=\"javascript:selectDeselectGlobalCheck(this)\">";
					}else{
						checkBox =  "<input type=\"checkbox\" value=\"" + imageID +"\" name=\"object_list\" onclick=\"javascript:selectDeselectGlobalCheck(this)\" disabled>";
					}
					columnProperties.put("VALUE", checkBox);
				} else {
					// Users without the role, and export requests, get an empty cell rather than
					// the default value.
					columnProperties.put("VALUE", "");
				}
			}
			else if (columnName.equals("Action")) {
				int imgStatus = (Integer)tableContext.getAssociatedPropertyValue("ImageDetails.IMAGE_STATUS");
				String actionStr = "";
				// Statuses -1 to 5 get the plain action dropdown. Others, such as 6 to 9, get the
				// disableTable class. The link and its arguments are identical in both cases.
				if(imgStatus >= -1 && imgStatus <= 5){ 
					actionStr =  "<div style=\"padding-left:10px\" ><a href=\"javascript:imageAction('"+ imageID+"','"+imgStatus+"')\"><img src=\"/images/action_dropdown.png\" width=\"20\" height=\"16\" hspace=\"3\" vspace=\"0\" align=\"absmiddle\"></a></div>";
				}else{
					actionStr =  "<div style=\"padding-left:10px\" class=\"disableTable\"><a href=\"javascript:imageAction('"+ imageID+"','"+imgStatus+"')\"><img src=\"/images/action_dropdown.png\" width=\"20\" height=\"16\" hspace=\"3\" vspace=\"0\" align=\"absmiddle\"></a></div>";
				}
				columnProperties.put("VALUE", actionStr);
			}
			
			else if (columnName.equals("ImageDetails.REMARKS")) {
				// The export path skips the block below and keeps this raw remark text.
				String value = (tableContext.getAssociatedPropertyValue(columnName)).toString();
				if(isExport == null || isExport.equalsIgnoreCase("false")){
					int imgStatus = (Integer)tableContext.getAssociatedPropertyValue("ImageDetails.IMAGE_STATUS");
					String kbUrl ="";
					Object errorCodeObject = tableContext.getAssociatedPropertyValue("ImageErrorCode.SYSTEM_ERROR_CODE");
					// A not-started image (-1) shows a localized remark in place of the stored
					// one.
					if(imgStatus == -1){
						value = I18N.getMsg("osd.imgLib.imaging.IMAGE_NOT_STARTED_REMARKS", new Object[]{});
					}
					else if((imgStatus == 0)&&(errorCodeObject!=null)){
						int errorCode = (Integer)errorCodeObject;
						kbUrl = OSDUtil.getInstance().getReadKBForErrorCode(errorCode);
					}
					// The remark is escaped three times because it sits in three layers. The inner
					// escapeHtml makes the tooltip HTML show it as text, escapeJsString keeps it
					// inside the single-quoted overlib argument, and the outer escapeHtml keeps it
					// inside the double-quoted attribute, which the browser decodes first. The
					// trailing " > " closes the span's opening tag.
					String remarksJS = " onmouseout='return nd();' "
									+ "onmouseover=\"return overlib('<div class=overlib >"
									+ escapeHtml(escapeJsString(escapeHtml(value)))
									+ "</div>', FULLHTML);\" > ";
					// Only remarks cut to 21 characters plus "..." carry the hover handlers; short
					// ones are plain spans.
					if(value.length()>25)
					{
						String trimValue=value.substring(0,21)+"...";
					
						value="<span "+remarksJS+escapeHtml(trimValue)+kbUrl+"</span>";
					}
					else
					{
						value="<span>"+escapeHtml(value)+kbUrl+"</span>";
					}
				}
				columnProperties.put("VALUE",value);
			}
			else if (columnName.equals("MappedTemplates")) {
				String value = "";
				// Export leaves this column empty; checkIfColumnRendererable drops it from exports
				// anyway.
				if(isExport == null || isExport.equalsIgnoreCase("false")){
					DataObject templateForImageDO = OSDImagingUtil.getInstance().getTemplateDOForImage(imageID);
					// The shown count is the number of DeploymentTemplate rows in the returned
					// data object, and clicking it opens the list for this image.
					if(!templateForImageDO.isEmpty()){
						value = "<span class='bluetxt cursorPointer' onmouseover=\"javascript:showCustomMessage('"
								+ I18N.getMsg("osd.deployment.template.VIEW_MAPPED_TEMPLATES",new Object[]{})
								+ "', this, 'imageAvailable')\" onmouseout=\"hideCustomMessage()\" onclick='showMappedTemplates("+imageID+")'>"+ templateForImageDO.size("DeploymentTemplate") +"</span>";
					}
					else{
						value = "<span onmouseover=\"javascript:showCustomMessage('"
								+ I18N.getMsg("osd.task.deployment.TEMPLATES_NOT_AVALIABLE",new Object[]{})
								+ "', this, 'imageAvailable')\" onmouseout=\"hideCustomMessage()\">"+ 0 +"</span>";
					}
				}
				columnProperties.put("VALUE",value);
			}
			else if (columnName.equalsIgnoreCase("MappedRemoteOffices")) {
				Long remoteOfficeCount = OSDImagingUtil.getInstance().getImageReplicatedRoCount(imageID, false);
				// A count of zero reads as the local-office label. Otherwise the count becomes a
				// clickable span that opens the mapped remote offices.
				if(remoteOfficeCount == 0){
					columnProperties.put("VALUE", I18N.getMsg("osd.common.LOCAL_OFFICE", new Object[]{}));
				}
				else{
					columnProperties.put("VALUE", "<span class='bluetxt cursorPointer' onmouseover=\"javascript:showCustomMessage('"
							+ I18N.getMsg("osd.common.VIEW_MAPPED_REMOTE_OFFICE",new Object[]{})
							+ "', this, 'imageAvailable')\" onmouseout=\"hideCustomMessage()\" onclick='showMappedRO("+imageID+")'>"+ remoteOfficeCount +"</span>");
				}
			}
			else if (columnName.equalsIgnoreCase("ImageReplicationDetails.REPLICATION_STATUS")) {
				// Goes through toString so any stored type whose text is an integer works; text
				// that is not an integer throws and is caught below.
				int value = (Integer)(Integer.valueOf(tableContext.getAssociatedPropertyValue(columnName).toString()));
				String columnValue = "--";
				switch (value) {
					case 0 :
					{
						columnValue = "<span class=\"bodyboldred\"><img src=\"/images/failed.png\" width=\"14\" height=\"14\" align=\"absmiddle\">&nbsp;&nbsp;&nbsp;"
								 		+ I18N.getMsg("osd.common.FAILED", new Object[]{})+"&nbsp;</span>";
						break;
					}
					case 1 :
					{
						columnValue = "<span class=\"bodytext\"><img src=\"/images/sdp-blue/success.png\" width=\"14\" height=\"14\" align=\"absmiddle\">&nbsp;&nbsp;&nbsp;"
								+ I18N.getMsg("osd.common.COMPLETED", new Object[]{}) + "</span>";
						break;
					}
					case 2 :
					{
						columnValue = "<span class=\"bodytext\"><img src=\"/images/s_progressbar.gif\" width=\"14\" height=\"14\" align=\"absmiddle\">&nbsp;&nbsp;&nbsp;"
								+ I18N.getMsg("osd.common.IN_PROGRESS", new Object[]{})+"&nbsp;</span>";
						break;
					}
					case 3 :
					{
						columnValue = "<span class=\"bodyboldred\"><img src=\"/images/call_error.png\" width=\"14\" height=\"14\" align=\"absmiddle\">&nbsp;&nbsp;&nbsp;"
								+ I18N.getMsg("osd.common.STOPPED", new Object[]{}) + "&nbsp;</span>";
						break;
					}
					case 4 :
					{
						columnValue = "<span class=\"bodytext\"><img src=\"/images/osdeployer/pause.png\" width=\"14\" height=\"14\" align=\"absmiddle\">&nbsp;&nbsp;&nbsp;"
								+ I18N.getMsg("osd.common.PAUSED", new Object[]{})+"&nbsp;</span>";
						break;
					}
					case 5 :
					{
						columnValue = "<span class=\"bodytext\"><img src=\"/images/call_error.png\" width=\"14\" height=\"14\" align=\"absmiddle\">&nbsp;&nbsp;&nbsp;"
								+ I18N.getMsg("osd.common.STOPPING", new Object[]{}) + "&nbsp;</span>";
						break;
					}
					case 6 :
					{
						columnValue = "<span class=\"bodytext\"><img src=\"/images/osdeployer/pause.png\" width=\"14\" height=\"14\" align=\"absmiddle\">&nbsp;&nbsp;&nbsp;"
								+ I18N.getMsg("osd.common.PAUSING", new Object[]{})+"&nbsp;</span>";
						break;
					}
					case 7 :
					{
						columnValue = "<span class=\"bodytext\"><img src=\"/images/osdeployer/resume.png\" width=\"14\" height=\"14\" align=\"absmiddle\">&nbsp;&nbsp;&nbsp;"
								+ I18N.getMsg("osd.common.RESUMING", new Object[]{}) + "&nbsp;</span>";
						break;
					}
					// Any number outside 0 to 7, negatives included, shows as not started, so the
					// initial "--" is always replaced.
					default :
					{
						columnValue = "<span class=\"bodytext\"><img src=\"/images/alert-small.gif\" width=\"14\" height=\"14\" align=\"absmiddle\">&nbsp;"
								+ I18N.getMsg("osd.common.NOT_STARTED", new Object[]{}) + "</span>";
						break;
					}
				}
				columnProperties.put("VALUE", columnValue);
			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in ImageLibraryColumnTransformer : renderCell");
		}
	}
	
	/**
	 * Replaces the five characters with special meaning in HTML text and quoted attributes and
	 * copies every other character unchanged. A null argument throws NullPointerException.
	 */
	private static String escapeHtml(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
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
	
	private static String escapeJsString(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '<': sb.append("\\u003C"); break;
				case '>': sb.append("\\u003E"); break;
				default:
					if (c < 0x20) {
						sb.append(String.format("\\u%04X", (int) c));
					} else {
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}
	
	/**
	 * Despite the throws clause, failures are caught and logged, leaving the header from
	 * super.renderHeader.
	 */
	public void renderHeader(TransformerContext tableContext) throws Exception {
		try {
			super.renderHeader(tableContext);
			HttpServletRequest request = tableContext.getRequest();
			String isExport = request.getParameter("isExport");
			java.util.HashMap headerProperties=(HashMap) tableContext.getRenderedAttributes();
			String displayName = tableContext.getDisplayName();
			// The checkbox column is found by comparing its display name with the localized
			// CHECKBOX_COLUMN message, so both must resolve to the same text.
			if(displayName.equals(I18N.getMsg("osd.common.CHECKBOX_COLUMN",new Object[]{}))){
				String checkAll = "";
				Long technicianID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
				// The select-all box appears under the same conditions as the row checkboxes;
				// otherwise the header is blank.
				if(isExport == null && DMUserHandler.isUserInRole(technicianID, "OSD_Imaging_Write")){
					checkAll = "<input type=\"checkbox\" id=\"selectAll\" value=\"SelectAll\" name=\"selectcheckbox\" onclick=\"javascript:selectAllObjects(this.checked)\">";
				}
				headerProperties.put("VALUE",checkAll);
			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in ImageLibraryColumnTransformer : renderHeader");
		}
	}
	
	@Override
	protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
		String columnAlias = tableContext.getPropertyName();
		HttpServletRequest request = tableContext.getRequest();
		String isExport = request.getParameter("isExport");
		// Export files omit the four interactive or lookup columns regardless of role.
		if(isExport != null && isExport.equalsIgnoreCase("true")){
			if(columnAlias.equalsIgnoreCase("Action") 
					|| columnAlias.equalsIgnoreCase("ImageDetails.IMAGE_ID")
					|| columnAlias.equalsIgnoreCase("MappedTemplates")
					|| columnAlias.equalsIgnoreCase("MappedRemoteOffices")){
				return false;
			}
		}
		if(columnAlias.equalsIgnoreCase("Action")){
			// This uses the servlet container's role check on the request, not DMUserHandler as
			// the checkbox column does.
			return request.isUserInRole("OSD_Imaging_Write");
		}
		else{
			return super.checkIfColumnRendererable(tableContext);	
		}
	}
}
