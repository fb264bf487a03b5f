/*
 * Renders the cells and headers of an OSD packages table as HTML, adapting each column to the
 * login's write roles and to whether the request is an export. renderCell and renderHeader first
 * let DefaultTransformer fill the rendered attributes, then overwrite their "VALUE" entry per
 * column. checkIfColumnRendererable decides beforehand which columns appear at all. The checkbox
 * column, its select-all header and the action menu follow OSDUtil template checks, and package
 * names pass through escapeHtml except in exports.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class OsdPackagesColumnTransformer extends DefaultTransformer {
    /**
     * Shared static logger; both render methods report failures here at WARNING.
     */
    static Logger osdLogger = Logger.getLogger("OSDLogger");

    public void renderCell(TransformerContext tableContext) {
        try {
            // Runs first so its attributes act as the default; the branches below only replace
            // VALUE, so unmatched columns, or a MODIFIED_TIME of -1, keep what the parent
            // rendered.
            super.renderCell(tableContext);
            HttpServletRequest request = tableContext.getRequest();
            String isExport = request.getParameter("isExport");
            HashMap columnProperties = tableContext.getRenderedAttributes();
            String columnName = tableContext.getPropertyName();
            // Login ID used for every role check below; the same two write roles gate both the
            // checkbox and the name link.
            Long technicianID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            Long packageId = (Long) tableContext.getAssociatedPropertyValue("OSDPackage.PACKAGE_ID");
            String msg;
            if (columnName.equals("OSDPackage.PACKAGE_ID")) {
                // The checkbox is emitted only when isExport is absent and the user holds either
                // write role; otherwise the cell is blanked.
                if (isExport == null && (DMUserHandler.isUserInRole(technicianID, "OSD_Deployment_Write") || DMUserHandler.isUserInRole(technicianID, "OSD_Imaging_Write"))) {
                    String checkBox = "";
                    boolean status = OSDUtil.getInstance().isPackageFreeTemplateFree(packageId);
                    // A false result gives a disabled checkbox inside a div whose hover shows the
                    // localized template-mapped message; a true result gives an enabled box wired
                    // to selectDeselectGlobalCheck.
                    if (!status) {
                        msg = I18N.getMsg("osd.package.TEMPLATE_MAPPED_MESSAGE", new Object[0]);
                        checkBox = "<div onmouseover=\"showCustomMessage('" + msg + "',this,'" + msg + "');\" onmouseout=\"hideCustomMessage();\"><input type=\"checkbox\" value=\"" + packageId + "\" name=\"object_list\"  disabled></div>";
                    } else {
                        checkBox = "<input type=\"checkbox\" value=\"" + packageId + "\" name=\"object_list\" onclick=\"javascript:selectDeselectGlobalCheck(this)\" >";
                    }

                    columnProperties.put("VALUE", checkBox);
                } else {
                    columnProperties.put("VALUE", "");
                }
            } else if (columnName.equalsIgnoreCase("OSDPackage.PACKAGE_NAME")) {
                String value = tableContext.getAssociatedPropertyValue(columnName).toString();
                // Unlike the checkbox branch, an isExport value of "false" counts as not
                // exporting, so that request still renders links.
                boolean exporting = isExport != null && !isExport.equals("false");
                // Exports get the raw name, and read-only users get the escaped name with no link;
                // for example Win&Mac shows as Win&amp;Mac in HTML but stays Win&Mac in an export.
                if (exporting || !DMUserHandler.isUserInRole(technicianID, "OSD_Deployment_Write") && !DMUserHandler.isUserInRole(technicianID, "OSD_Imaging_Write")) {
                    columnProperties.put("VALUE", exporting ? value : escapeHtml(value));
                    return;
                }

                // Link target is the modify action for this package ID.
                String url = "packageProcess.do?actionToCall=modifyPackage&packageId=" + packageId;
                value = "<a href=\"" + url + "\">" + escapeHtml(value) + "</a>";
                columnProperties.put("VALUE", value);
            } else if (columnName.equals("Action")) {
                packageId = (Long) tableContext.getAssociatedPropertyValue("OSDPackage.PACKAGE_ID");
                boolean status = OSDUtil.getInstance().isPackageFreeTemplateFree(packageId);
                msg = "<div style=\"padding-left:10px\"><a href=\"javascript:packageAction('" + packageId + "',false)\"><img src=\"/images/action_dropdown.png\" width=\"20\" height=\"16\" hspace=\"3\" vspace=\"0\" align=\"absmiddle\"></a></div>";
                // The second packageAction argument becomes true when the template check fails,
                // letting the client-side menu tell these packages apart.
                if (!status) {
                    msg = "<div style=\"padding-left:10px\"><a href=\"javascript:packageAction('" + packageId + "',true)\"><img src=\"/images/action_dropdown.png\" width=\"20\" height=\"16\" hspace=\"3\" vspace=\"0\" align=\"absmiddle\"></a></div>";
                }

                columnProperties.put("VALUE", msg);
            } else if (columnName.equals("OSDPackage.MODIFIED_TIME")) {
                // A value of -1 is skipped and keeps the parent's VALUE; any other value is
                // formatted by OSDUtil.getDateString.
                Long modifiedTime = (Long) tableContext.getAssociatedPropertyValue(columnName);
                if (modifiedTime != -1L) {
                    columnProperties.put("VALUE", OSDUtil.getInstance().getDateString(modifiedTime));
                }


            } else if (columnName.equals("OSDPackage.OS_PLATFORM")) {
                // Parsed through toString so numeric and text values both work; LONG_ONE, LONG_TWO
                // and LONG_THREE map to localized Windows, Mac and Linux names, and any other code
                // shows "--".
                Long osPlatform = Long.parseLong(tableContext.getAssociatedPropertyValue(columnName).toString());
                String os = "--";
                if (osPlatform == OSDConstants.LONG_ONE) {
                    os = I18N.getMsg("osd.common.WINDOWS", new Object[0]);
                } else if (osPlatform == OSDConstants.LONG_TWO) {
                    os = I18N.getMsg("osd.common.MAC", new Object[0]);
                } else if (osPlatform == OSDConstants.LONG_THREE) {
                    os = I18N.getMsg("osd.common.LINUX", new Object[0]);
                }

                columnProperties.put("VALUE", os);
            }
        } catch (Exception e) {
            // Only a fixed message is logged, not the exception; the cell keeps whatever VALUE was
            // set before the failure, for example when a null property reaches toString.
            osdLogger.log(Level.WARNING, "Exception in OsdPackagesColumnTransformer : renderCell");
        }

    }

    public void renderHeader(TransformerContext tableContext) throws Exception {
        try {
            super.renderHeader(tableContext);
            HttpServletRequest request = tableContext.getRequest();
            String isExport = request.getParameter("isExport");
            HashMap headerProperties = tableContext.getRenderedAttributes();
            String displayName = tableContext.getDisplayName();
            // The checkbox column is found by its localized display name, so the match follows the
            // active locale's text for that key.
            if (displayName.equals(I18N.getMsg("osd.common.CHECKBOX_COLUMN", new Object[0]))) {
                String checkAll = "";
                Long technicianID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
                String msg;
                if (isExport == null && (DMUserHandler.isUserInRole(technicianID, "OSD_Deployment_Write") || DMUserHandler.isUserInRole(technicianID, "OSD_Imaging_Write"))) {
                    // Select-all is enabled when at least one package passes the template check;
                    // otherwise a disabled box with the hover message is shown. Exports and
                    // read-only users leave checkAll empty, blanking the header.
                    if (OSDUtil.getInstance().isAnyPackageFreeTemplateFree()) {
                        checkAll = "<input type=\"checkbox\" id=\"selectAll\" value=\"SelectAll\" name=\"selectAllPackages\" onclick=\"javascript:selectAllObjects(this.checked)\">";
                    } else {
                        msg = I18N.getMsg("osd.package.TEMPLATE_MAPPED_MESSAGE", new Object[0]);
                        checkAll = "<div onmouseover=\"showCustomMessage('" + msg + "',this,'" + msg + "');\" onmouseout=\"hideCustomMessage();\"> <input type=\"checkbox\" id=\"selectAll\" value=\"SelectAll\" name=\"selectAllPackages\" disabled></div>";
                    }
                }

                headerProperties.put("VALUE", checkAll);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in OsdPackagesColumnTransformer : renderHeader");
        }

    }

    /**
     * Replaces the five HTML-special characters with entities one char at a time; for example
     * a<b"c becomes a&lt;b&quot;c. A null text throws, which the calling renderCell catches.
     */
    private static String escapeHtml(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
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

    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
        String columnAlias = tableContext.getPropertyName();
        HttpServletRequest request = tableContext.getRequest();
        String isExport = request.getParameter("isExport");
        // When isExport equals "true" in any letter case, the action and checkbox columns are
        // dropped entirely.
        if (isExport != null && isExport.equalsIgnoreCase("true") && (columnAlias.equalsIgnoreCase("Action") || columnAlias.equalsIgnoreCase("OSDPackage.PACKAGE_ID"))) {
            return false;
        } else {
            // Otherwise the action column shows only if the servlet request's user has either
            // write role, checked through the container rather than DMUserHandler; every other
            // column defers to the parent.
            return columnAlias.equalsIgnoreCase("Action") ? request.isUserInRole("OSD_Deployment_Write") || request.isUserInRole("OSD_Imaging_Write") : super.checkIfColumnRendererable(tableContext);
        }
    }
}
