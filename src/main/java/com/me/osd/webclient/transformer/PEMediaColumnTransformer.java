/*
 * Builds the HTML or plain-text content of each cell in a PE media table, and of the table's
 * checkbox header, then stores it under the VALUE key of the rendered-attributes map. Each hook
 * first lets DefaultTransformer render, then replaces VALUE according to the column alias and the
 * row's media id, type and status. The isExport request parameter selects between markup for the
 * page and plain text for export. Role checks on the current login decide whether selection
 * checkboxes and the Action column appear.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Overrides three DefaultTransformer hooks: cell rendering, header rendering and the per-column
 * visibility check.
 */
public class PEMediaColumnTransformer extends DefaultTransformer {

	/**
	 * One static logger shared by all instances; failures in either render hook are logged here at
	 * WARNING level.
	 */
	static Logger osdLogger = Logger.getLogger("OSDLogger");
	/**
	 * Key in the rendered-attributes map whose value becomes the displayed content of the cell or
	 * header.
	 */
	public static final String VALUE = "VALUE";

	@Override
	public void renderCell(TransformerContext tableContext) {
		try {
			// Super renders first, so any column not matched below, and any branch that puts
			// nothing, keeps the default output.
			super.renderCell(tableContext);
			HttpServletRequest request = tableContext.getRequest();
			// A null value or "false" means the page itself is being drawn. Columns test this
			// differently: the checkbox column treats only null as the page.
			String isExport = request.getParameter("isExport");
			HashMap columnProperties = tableContext.getRenderedAttributes();
			String columnName = tableContext.getPropertyName();
			// These three row values are read for every column before branching. If toString fails
			// on any of them, the catch below logs it and the cell keeps the super output.
			Long peMediaId = (Long) tableContext.getAssociatedPropertyValue("PeMediaDetails.PE_MEDIA_ID");
			Long peMediaType = Long.parseLong(tableContext.getAssociatedPropertyValue("PeMediaDetails.PE_MEDIA_TYPE").toString());
			int peMediaStatus = Integer.parseInt(tableContext.getAssociatedPropertyValue("PeMediaDetails.MEDIA_STATUS").toString());

			if (columnName.equalsIgnoreCase("PeMediaDetails.PE_MEDIA_NAME")) {
				String value = tableContext.getAssociatedPropertyValue(columnName).toString();
				if (isExport == null || isExport.equals("false")) {
					// The name is encoded before markup is added, so any tags in it show as text
					// rather than being interpreted.
					value = DMIAMEncoder.encodeHTMLAttribute(value);
					String url = "/peMedias.do?actionToCall=showMediaDetails&MEDIA_ID=" + peMediaId;
					// Statuses -1, -2, 7 and 8 get an alert icon with no link. All other statuses
					// link to the detail page, for example MEDIA_ID=5 gives
					// /peMedias.do?actionToCall=showMediaDetails&MEDIA_ID=5.
					if (peMediaStatus == -1 || peMediaStatus == 7 || peMediaStatus == 8 || peMediaStatus == -2) {
						value = "<img src=\"/images/alerts.png\" height=\"21\" width=\"22\" border=\"0\" align=\"absmiddle\" style=\"position:relative;top:-2px;margin-right:4px;\"> " + value;
					} else {
						value = "<a href=\"" + url + "\" >" + value + "</a>";
					}

					// Only hosted PXE media (type 1) get the extra icon. For statuses 2, 5 and 9,
					// which the status column shows as success, it uses fav.png with the hosted
					// message. Any other status uses fav_selected.png with the to-host message.
					if (peMediaType == OSDConstants.LONG_ONE && Boolean.parseBoolean(tableContext.getAssociatedPropertyValue("PXEPEMedia.IS_HOSTED").toString())) {
						if (peMediaStatus == 2 || peMediaStatus == 9 || peMediaStatus == 5) {
							value += "<span onmouseover=\"javascript:showCustomMessage('" + I18N.getMsg("osd.media.common.HOSTED_PE_MEDIA") + "', this, 'pxeHosted')\" onmouseout=\"hideCustomMessage()\">"
									+ "<img src=\"/images/osdeployer/fav.png\" height=\"10\" width=\"13\" border=\"0\" class='favMedia'  align=\"absmiddle\"></span> ";
						} else {
							value += "<span onmouseover=\"javascript:showCustomMessage('" + I18N.getMsg("osd.media.common.TO_HOST_PE_MEDIA") + "', this, 'pxeHosted')\" onmouseout=\"hideCustomMessage()\">"
									+ "<img src=\"/images/fav_selected.png\" height=\"10\" width=\"13\" border=\"0\" class='favMedia'  align=\"absmiddle\"></span> ";
						}
					}
				}
				// On export the name is stored as raw, unencoded text.
				columnProperties.put(VALUE, value);
			} else if (columnName.equalsIgnoreCase("PeMediaDetails.PE_MEDIA_ID")) {
				Long technicianID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
				String checkBox = "";
				// An explicit isExport=false still leaves this cell empty. Users without either
				// write role also get an empty cell.
				if (isExport == null) {
					if (DMUserHandler.isUserInRole(technicianID, "OSD_Deployment_Write") || DMUserHandler.isUserInRole(technicianID, "OSD_Imaging_Write")) {
						// Hosted PXE media and status-1 media get a disabled box. The value
						// carries the media id, and the object_list name groups all row boxes for
						// the select-all header.
						if ((peMediaType == OSDConstants.LONG_ONE
								&& Boolean.parseBoolean(tableContext.getAssociatedPropertyValue("PXEPEMedia.IS_HOSTED")
										.toString())) || peMediaStatus == 1) {
							checkBox = "<input type=\"checkbox\" disabled  style='cursor:not-allowed;' value=\"" + peMediaId + "\" name=\"object_list\" onclick=\"javascript:selectDeselectGlobalCheck(this)\" style='margin: 0px 0px 0px 9px;'>";
						} else{
							checkBox = "<input type=\"checkbox\" value=\"" + peMediaId + "\" name=\"object_list\" onclick=\"javascript:selectDeselectGlobalCheck(this)\" style='margin: 0px 0px 0px 9px;'>";
						}
					}
				}
				columnProperties.put(VALUE, checkBox);
			} else if (columnName.equalsIgnoreCase("PeMediaDetails.PE_MEDIA_FOR")) {
				// Process id 1 maps to image creation and 2 to deployment. Any other id shows
				// "--".
				Long peMediaProcessID = Long.parseLong(tableContext.getAssociatedPropertyValue(columnName).toString());
				String peMediaProcess = "--";
				if (peMediaProcessID == OSDConstants.LONG_ONE) {
					peMediaProcess = I18N.getMsg("osd.media.common.IMAGE_CREATION");
				} else if (peMediaProcessID == OSDConstants.LONG_TWO) {
					peMediaProcess = I18N.getMsg("osd.common.DEPLOYMENT");
				}
				columnProperties.put(VALUE, peMediaProcess);
			} else if (columnName.equalsIgnoreCase("PeMediaDetails.PE_MEDIA_ARCHITECTURE")) {
				// Architecture id 1 maps to x86 and 2 to AMD64. Other ids show "--".
				Long peMediaArchID = Long.parseLong(tableContext.getAssociatedPropertyValue(columnName).toString());
				String peMediaArchitecture = "--";
				if (peMediaArchID == OSDConstants.LONG_ONE) {
					peMediaArchitecture = I18N.getMsg("osd.media.common.X_86");
				} else if (peMediaArchID == OSDConstants.LONG_TWO) {
					peMediaArchitecture = I18N.getMsg("osd.media.common.AMD_64");
				}
				columnProperties.put(VALUE, peMediaArchitecture);
			} else if (columnName.equalsIgnoreCase("PeMediaDetails.CREATED_TIME")) {
				// Cast directly rather than parsed, so this value must already be a Long. A value
				// of -1 leaves the super output in place.
				Long createdTime = (Long) tableContext.getAssociatedPropertyValue(columnName);
				if (createdTime != -1) {
					columnProperties.put(VALUE, OSDUtil.getInstance().getDateString(createdTime));
				}
			} else if (columnName.equalsIgnoreCase("PeMediaDetails.LOGIN_ID")) {
				// The stored login id is parsed and shown as the user it belongs to.
				Long loginId = Long.parseLong(tableContext.getAssociatedPropertyValue(columnName).toString());
				columnProperties.put(VALUE, DMUserHandler.getDCUser(loginId));
			} else if (columnName.equalsIgnoreCase("DESTINATION_PATH")) {
				// The path source depends on media type: 1 reads the PXE server name, 2 the USB
				// destination, and 3 the ISO full path. Any other type shows "--".
				String value = "--";
				if(peMediaType == OSDConstants.LONG_ONE){
					value = tableContext.getAssociatedPropertyValue("PXEPEMedia.PXE_SERVER_NAME").toString();
				} else if(peMediaType == OSDConstants.LONG_TWO){
					value = tableContext.getAssociatedPropertyValue("USBPEMedia.DESTINATION_PATH").toString();
				} else if(peMediaType == OSDConstants.LONG_THREE) {
					value = tableContext.getAssociatedPropertyValue("ISOPEMedia.ISO_FULL_PATH").toString();
				}
				if (isExport == null || isExport.equals("false")) {
					value = DMIAMEncoder.encodeHTMLAttribute(value);
				}
				columnProperties.put(VALUE, value);
			} else if(columnName.equalsIgnoreCase("PeMediaDetails.PE_MEDIA_TYPE")) {
				// Types other than 1, 2 and 3 put nothing here and keep the super output.
				if (peMediaType == OSDConstants.LONG_ONE) {
					columnProperties.put(VALUE, I18N.getMsg("osd.media.common.PXE"));
				} else if (peMediaType == OSDConstants.LONG_TWO) {
					columnProperties.put(VALUE, I18N.getMsg("osd.media.common.USB"));
				} else if (peMediaType == OSDConstants.LONG_THREE) {
					columnProperties.put(VALUE, I18N.getMsg("osd.media.common.ISO"));
				}
			} else if (columnName.equals("Action")) {
				boolean isPXEHosted = false;
				// The tracking code is read from product URL settings and passed through to the
				// client-side action menu.
				String trackingCode = ProductUrlLoader.getInstance().getValue("trackingcode");
				if(peMediaType == OSDConstants.LONG_ONE && Boolean.parseBoolean(tableContext.getAssociatedPropertyValue("PXEPEMedia.IS_HOSTED").toString())) {
					isPXEHosted = true;
				}
				// For example, id 5, hosted PXE type 1 and status 2 produce
				// peMediaAction('5','1','true','<code>','2'). Every argument is quoted as a
				// string.
				String actionStr = "<div style=\"padding-left:10px\"><a href=\"javascript:peMediaAction('"+peMediaId+"','"+peMediaType+"','"+isPXEHosted+"','"+trackingCode+"','"+peMediaStatus+"')\"><img src=\"/images/action_dropdown.png\" width=\"20\" height=\"16\" hspace=\"3\" vspace=\"0\" align=\"absmiddle\"></a></div>";
				// Statuses 1, 4 and 7 replace the link with an inert, not-allowed icon, so no
				// action menu can open.
				if(peMediaStatus == 1 || peMediaStatus == 4 || peMediaStatus == 7){
					actionStr = "<div style=\"padding-left:10px;cursor: not-allowed;\"><a class=\"disableTable\"><img src=\"/images/action_dropdown.png\" width=\"20\" height=\"16\" hspace=\"3\" vspace=\"0\" align=\"absmiddle\"></a></div>";
				}

				columnProperties.put(VALUE, actionStr);
			}  else if(columnName.equalsIgnoreCase("PeMediaDetails.MEDIA_STATUS")) {
				String value = "";
				// Plain labels are used only when isExport is present and not "false". Statuses
				// not listed, such as 0 or 10, leave an empty string.
				if (isExport != null &&!isExport.equals("false")) {
					switch (peMediaStatus) {
					case -1:
					case -2:
						value = I18N.getMsg("osd.common.UPDATE");
						break;
					case 1:
					case 4:
					case 7:	value = I18N.getMsg("osd.common.IN_PROGRESS");
					    break;
					case 2:
					case 5:
					case 9:	value = I18N.getMsg("osd.common.SUCCESS");
					    break;
					case 3:
					case 6:
					case 8:	value = I18N.getMsg("osd.common.FAILED");
					    break;
					case 12:	value = I18N.getMsg("osd.media.usb.DOWNLOAD");
					    break;
					case 13:
					case 14:	value = I18N.getMsg("osd.ro.media.MODIFYING_FOR_RO");
						break;
					}
				} else {
					// The page view adds an icon before each label. Statuses 13 and 14 use the
					// CREATING_ZIP label here but MODIFYING_FOR_RO in export.
					switch (peMediaStatus) {
					case -1:
					case -2:
						value = "<img src=\"/images/alerts.png\" height=\"21\" width=\"22\" align=\"absmiddle\" style=\"position:relative;top:-2px;\">&nbsp;" + I18N.getMsg("osd.common.UPDATE");
						break;
					case 1:
					case 4:
					case 7:	value = "<img src=\"/images/s_progressbar.gif\" height=\"15\" width=\"14\" align=\"absmiddle\" style=\"position:relative;top:-2px;\">&nbsp;&nbsp;" + I18N.getMsg("osd.common.IN_PROGRESS");
					  	break;
					case 2:
					case 5:
					case 9:	value = "&nbsp;<img src=\"/images/sdp-blue/success.png\" height=\"14\" width=\"15\" align=\"absmiddle\" style=\"position:relative;top:-2px;\">&nbsp;&nbsp;&nbsp;" + I18N.getMsg("osd.common.SUCCESS");
					  	break;
					case 3:
					case 6:
					case 8:	value = "<img src=\"/images/failed.png\" height=\"15\" width=\"14\" align=\"absmiddle\" style=\"position:relative;top:-2px;\">&nbsp;" + I18N.getMsg("osd.common.FAILED");
					  	break;
					// For status 12, type 2 calls downloadUSBMedia, which also takes the tracking
					// code, and type 3 calls downloadISOMedia. Other types get a download label
					// with no click handler.
					case 12:	String trackingCode = ProductUrlLoader.getInstance().getValue("trackingcode");
								String onclick = "";
								if(peMediaType.longValue() == 2L){
									onclick = "onclick='downloadUSBMedia("+peMediaId+", "+peMediaType+", \""+trackingCode+"\", true)'";
								} else  if(peMediaType.longValue() == 3L){
									onclick = "onclick='downloadISOMedia("+peMediaId+", "+peMediaType+", true)'";
								}
					    		value = "<span class='cursorPointer' "+onclick+"><img src=\"/images/download_this.gif\" height=\"15\" width=\"14\" align=\"absmiddle\" style=\"position:relative;top:-2px;\">&nbsp;&nbsp;" + I18N.getMsg("osd.media.usb.DOWNLOAD") + "</span>";
					    	break;
					case 13:
					case 14:	value = "<img src=\"/images/s_progressbar.gif\" height=\"15\" width=\"14\" align=\"absmiddle\" style=\"position:relative;top:-2px;\">&nbsp;&nbsp;" + I18N.getMsg("osd.ro.pxemedia.CREATING_ZIP");
						break;
					}
				}
				columnProperties.put(VALUE,  value);
			} else if (columnName.equalsIgnoreCase("PeMediaDetails.REMARKS")) {
				String value = tableContext.getAssociatedPropertyValue("PeMediaDetails.REMARKS").toString();

				if (isExport == null || isExport.equals("false")) {
					// The full remark is HTML-encoded and then script-escaped, because it sits
					// inside a quoted JavaScript string inside an attribute. The fragment ends by
					// closing the opening span tag, which is why the truncating branches add no
					// '>' of their own.
					String remarksJS = " onmouseout='return nd();' onmouseover=\"return overlib('<div class=overlib >" + OSDUtil.getInstance().escapeForScriptAttribute(DMIAMEncoder.encodeHTMLAttribute(value)) + "</div>', FULLHTML);\" > ";
					switch (peMediaStatus) {
					case -1:
					case -2:
						// Remarks over 30 characters are cut to their first 30 plus "...", with
						// the hover tooltip holding the full text. A 45-character remark, for
						// example, shows 30 characters and "...". Shorter ones are shown whole
						// with no tooltip.
						if (value.length() > 30) {
							value = "<span class='bodyboldred' " + remarksJS + DMIAMEncoder.encodeHTMLAttribute(value.substring(0, 30)) + "..." + "</span>";
						} else {
							value = "<span class='bodyboldred' >" + DMIAMEncoder.encodeHTMLAttribute(value) + "</span>";
						}
						break;
					case 1:
					case 4:
					case 7:	if (value.length() > 30) {
							value = "<span class='bodytext' " + remarksJS + DMIAMEncoder.encodeHTMLAttribute(value.substring(0, 30)) + "..." + "</span>";
					} else {
						value = "<span class='bodytext'> " + DMIAMEncoder.encodeHTMLAttribute(value) + "</span>";
					}
					break;
					case 2:
					case 5:
					case 9:
					case 12:
					case 13:
					case 14:	if (value.length() > 30) {
							value = "<span class='bodytext' " + remarksJS + DMIAMEncoder.encodeHTMLAttribute(value.substring(0, 30)) + "..." + "</span>";
						} else {
							value = "<span class='bodytext' >" + DMIAMEncoder.encodeHTMLAttribute(value) + "</span>";
						}
						break;
					case 3:
					// Statuses 3 and 6 also append a recreate link to the modify page, with Er=1
					// and the media id. Status 8 gets the red style without this link.
					case 6:	if (value.length() > 30) {
							value = "<span class='bodyboldred' " + remarksJS + DMIAMEncoder.encodeHTMLAttribute(value.substring(0, 30)) + "..." + "<a href='/peMedias.do?actionToCall=showModifyMedia&Er=1&MEDIA_ID=" + peMediaId + "'>" + I18N.getMsg("osd.common.RECREATEMEDIA") + "</a></span>";
					} else {
						value = "<span class='bodyboldred'>" + DMIAMEncoder.encodeHTMLAttribute(value) + "<a href='/peMedias.do?actionToCall=showModifyMedia&Er=1&MEDIA_ID=" + peMediaId + "'>" + I18N.getMsg("osd.common.RECREATEMEDIA") + "</a></span>";
					}
					break;
					case 8:	if (value.length() > 30) {
							value = "<span class='bodyboldred' " + remarksJS + DMIAMEncoder.encodeHTMLAttribute(value.substring(0, 30)) + "..." + "</span>";
					} else {
						value = "<span class='bodyboldred' >" + DMIAMEncoder.encodeHTMLAttribute(value) + "</span>";
					}
					break;

					// Unlisted statuses get the plain bodytext style, like in-progress rows.
					default:
						if (value.length() > 30) {
							value = "<span class='bodytext' " + remarksJS + DMIAMEncoder.encodeHTMLAttribute(value.substring(0, 30)) + "..." + "</span>";
						} else {
							value = "<span class='bodytext'> " + DMIAMEncoder.encodeHTMLAttribute(value) + "</span>";
						}
						break;
					}
				}

				// On export the remark stays as raw, unencoded text.
				columnProperties.put(VALUE, value);
			}
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception in PEMediaColumnTransformer : renderCell", ex);
		}
	}

	@Override
	public void renderHeader(TransformerContext tableContext) throws Exception {
		try {
			super.renderHeader(tableContext);
			HttpServletRequest request = tableContext.getRequest();
			String isExport = request.getParameter("isExport");
			HashMap headerProperties = tableContext.getRenderedAttributes();
			String displayName = tableContext.getDisplayName();
			if (displayName.equals(I18N.getMsg("osd.common.CHECKBOX_COLUMN"))) {
				String checkAll = "";
				// The role check uses the same login id and roles as the row checkboxes, so the
				// header and the rows appear together.
				Long technicianID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
				if (isExport == null) {
					if (DMUserHandler.isUserInRole(technicianID, "OSD_Deployment_Write") || DMUserHandler.isUserInRole(technicianID, "OSD_Imaging_Write")) {
						checkAll = "<input type=\"checkbox\" id=\"selectAll\" value=\"SelectAll\" name=\"selectcheckbox\" onclick=\"javascript:selectAllObjects(this.checked)\" style='margin: 0px 0px 0px 9px;' >";
					}
				}
				headerProperties.put(VALUE, checkAll);
			}
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception in PEMediaColumnTransformer : renderHeader");
		}

	}

	@Override
	protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
		String columnAlias = tableContext.getPropertyName();
		HttpServletRequest request = tableContext.getRequest();
		String isExport = request.getParameter("isExport");

		if (isExport != null && isExport.equalsIgnoreCase("true")) {
			if ((columnAlias.equalsIgnoreCase("Action") || columnAlias.equalsIgnoreCase("PeMediaDetails.PE_MEDIA_ID"))) {
				return false;
			}
		}
		if (columnAlias.equalsIgnoreCase("Action")) {
			return request.isUserInRole("OSD_Deployment_Write") || request.isUserInRole("OSD_Imaging_Write");
		} else {
			return super.checkIfColumnRendererable(tableContext);
		}
	}
}
