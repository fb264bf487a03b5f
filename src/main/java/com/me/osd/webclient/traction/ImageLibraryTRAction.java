/*
 * Filters the image library table by always keeping ImageDetails rows with STATUS 1. It then adds
 * optional filters for image type, image status, captured OS and remote office name, each skipped
 * when its parameter holds the "all" value. Remote office filtering needs three inner joins from
 * ImageDetails to BranchOfficeDetails. The OS and remote-office lists are only trimmed and stored
 * as request attributes alongside the chosen filters. Exceptions are logged before the superclass
 * call.
 */
package com.me.osd.webclient.traction;

import com.adventnet.client.components.table.web.DCTableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ImageLibraryTRAction extends DCTableRetrieverAction {

	private Logger osdLogger = Logger.getLogger("OSDLogger");
	
	public void setCriteria(SelectQuery query, ViewContext viewCtx) {
		try	{
			HttpServletRequest request = viewCtx.getRequest();
			String imageType = request.getParameter("imageType");
			String imageStatus = request.getParameter("imageStatus");
			String osName = request.getParameter("osName");
			String osList = request.getParameter("osList");
			String remoteOfficeName = request.getParameter("imgRoName");
			String remoteOfficeList = request.getParameter("imgRoList");
			
			Criteria imageTypeCriteria = null;
			Criteria imageStatusCriteria = null;
			Criteria osCriteria = null;
			
			Criteria queryCriteria = query.getCriteria();
			// STATUS 1 is required for every listing, whatever the other filters are.
			queryCriteria = queryCriteria.and(new Criteria(Column.getColumn("ImageDetails", "STATUS"), 1, QueryConstants.EQUAL));
			
			// "-1" is the all-types value; the type is compared as a trimmed string.
			if (imageType != null && !imageType.equals("") && !imageType.equals("-1")) {
				imageType = imageType.trim();
				imageTypeCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_TYPE"), imageType, QueryConstants.EQUAL);
				queryCriteria = queryCriteria.and(imageTypeCriteria);
			}
			
			// "-2" is the all-statuses value here, unlike "-1" for the type.
			if (imageStatus != null && !imageStatus.equals("") && !imageStatus.equals("-2")) {
				imageStatus = imageStatus.trim();
				imageStatusCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_STATUS"), imageStatus, QueryConstants.EQUAL);
				queryCriteria = queryCriteria.and(imageStatusCriteria);
			}
			
			// Empty or "--" means any captured OS.
			if (osName != null && !osName.equals("") && !osName.equals("--")) {
				osName = osName.trim();
				osCriteria = new Criteria(Column.getColumn("ImageDetails", "CAPTURED_OS"),osName, QueryConstants.EQUAL);
				queryCriteria = queryCriteria.and(osCriteria);
			}
			
            Criteria remoteOfficeCriteria = null;
            // The joins are added only when a remote office is named, so an unfiltered listing is
            // not limited to images that have replication rows.
            if (remoteOfficeName != null && !remoteOfficeName.equals("--") && !remoteOfficeName.isEmpty()) {
            	
            	// The chain links IMAGE_ID, then SHARE_REPOSITORY_ID, then BRANCH_OFFICE_ID, so
            	// that an office name can be matched against an image.
            	query.addJoin(new Join("ImageDetails", "ImageReplicationDetails", new String[]{"IMAGE_ID"},
		                new String[]{"IMAGE_ID"}, Join.INNER_JOIN));
            	
            	query.addJoin(new Join("ImageReplicationDetails", "ShareRepoToBranchOfficeRel",
		                new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
            	
            	query.addJoin(new Join("ShareRepoToBranchOfficeRel", "BranchOfficeDetails",
		                new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
            	
                remoteOfficeCriteria = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"), remoteOfficeName, QueryConstants.EQUAL,false);
                queryCriteria = queryCriteria.and(remoteOfficeCriteria);
            }
			
			// The OS and remote-office lists take no part in the query; they are trimmed and sent
			// back to the page.
			if(osList != null ) {
				osList = osList.trim();
			}
			
			if(remoteOfficeList != null ) {
				remoteOfficeList = remoteOfficeList.trim();
			}
			
			query.setCriteria(queryCriteria);
			request.setAttribute("imageType",imageType);
			request.setAttribute("imageStatus",imageStatus);
			request.setAttribute("osName", osName);
			request.setAttribute("osList", osList);
			request.setAttribute("imgRoName", remoteOfficeName);
			request.setAttribute("imgRoList", remoteOfficeList);
			// showRefreshView is passed through unchanged from the request.
			request.setAttribute("showRefreshView", request.getParameter("showRefreshView"));
		} catch (Exception e) {
			osdLogger.log(Level.WARNING,"Caught Exception in ImageLibraryTRAction...",e);
		}
		super.setCriteria(query, viewCtx);
	}
}
