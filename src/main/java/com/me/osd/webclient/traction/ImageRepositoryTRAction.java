/*
 * Lists the images held in one share repository and picks the tables to filter on by remote
 * office: RO 1 uses the share repository directly, any other office uses its replication records.
 * Both SHARE_REPOSITORY_ID and RO must be numeric. Otherwise parsing throws, the exception is
 * logged and the query keeps its incoming criteria before the superclass call.
 */
package com.me.osd.webclient.traction;

import com.adventnet.client.components.table.web.DCTableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ImageRepositoryTRAction extends DCTableRetrieverAction{
    private Logger osdLogger = Logger.getLogger("OSDLogger");

    public ImageRepositoryTRAction() {
        super();
    }

    public void setCriteria(SelectQuery query, ViewContext viewCtx) {
        try {
            HttpServletRequest request = viewCtx.getRequest();
            long imageRepositoryId = Long.valueOf(request.getParameter("SHARE_REPOSITORY_ID"));
            long remoteOfficeId = Long.valueOf(request.getParameter("RO"));
            
            Criteria imageRepositoryCriteria;
            // Any RO other than 1, for example 4, reads ImageReplicationDetails for that
            // repository and drops rows whose replication status is -2.
            if (remoteOfficeId != 1){
                imageRepositoryCriteria = new Criteria(Column.getColumn("ImageReplicationDetails", "SHARE_REPOSITORY_ID"), imageRepositoryId, QueryConstants.EQUAL);
                imageRepositoryCriteria = imageRepositoryCriteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), -2, QueryConstants.NOT_EQUAL));
            } else {
                // RO 1 matches the repository ID on ShareRepository and requires ImageDetails
                // STATUS 1 and ImageInProgress PARTITION_ID -1.
                imageRepositoryCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), imageRepositoryId, QueryConstants.EQUAL);
                imageRepositoryCriteria = imageRepositoryCriteria.and(new Criteria(Column.getColumn("ImageDetails", "STATUS"), 1, QueryConstants.EQUAL));
                imageRepositoryCriteria = imageRepositoryCriteria.and(new Criteria(Column.getColumn("ImageInProgress", "PARTITION_ID"), -1, QueryConstants.EQUAL));
            }
                       
            // Replaces, rather than extends, any criteria the query already had.
            query.setCriteria(imageRepositoryCriteria);
            
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught Exception in " +  "ImageRepositoryTRAction...", e);
        }
        super.setCriteria(query, viewCtx);
    }

}
