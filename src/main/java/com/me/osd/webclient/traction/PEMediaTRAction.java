/*
 * Builds the PE media list filter from three optional request parameters: media type, architecture
 * and status. Each recognised value adds an equality or IN condition and each missing one adds a
 * catch-all condition, all ANDed through setQueryCriteria onto the view's existing criteria. The
 * parameters are then copied to request attributes and OSDPEMediaUtil.checkForUpdatedMedias is
 * given the request. A parse failure in any step jumps to the catch, skipping the remaining
 * criteria, the attributes and the media check.
 */
package com.me.osd.webclient.traction;

import com.adventnet.client.components.table.web.DCTableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.me.osd.server.util.OSDPEMediaUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class PEMediaTRAction extends DCTableRetrieverAction {
    private Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * Table name shared by every criterion in this class.
     */
    public static final String PEMEDIA_DETAILS = "PeMediaDetails";

    @Override
    public void setCriteria(SelectQuery query, ViewContext viewCtx) {
	try {
	    HttpServletRequest request = viewCtx.getRequest();

	    String mediaType = request.getParameter("mediaType");

	    Criteria mediaTypeCriteria = null;
	    Criteria mediaArchitectureCriteria = null;
	    Criteria mediaStatusCriteria = null;

	    Criteria queryCriteria = query.getCriteria();

	    // Only types 1 to 3 filter exactly; null, empty, "--", 0 or 4 and above fall back to
	    // excluding -1, e.g. "2" keeps type 2 while "7" keeps every type other than -1. Text such
	    // as "abc" throws NumberFormatException.
	    if (mediaType == null || mediaType.equals("") || mediaType.equals("--") || Integer.parseInt(mediaType) >= 4 || Integer.parseInt(mediaType) <= 0) {
	    	mediaTypeCriteria = new Criteria(Column.getColumn(PEMEDIA_DETAILS, "PE_MEDIA_TYPE"), -1, QueryConstants.NOT_EQUAL);
	    	queryCriteria = setQueryCriteria(queryCriteria, mediaTypeCriteria);
	    } else {
	    	mediaTypeCriteria = new Criteria(Column.getColumn(PEMEDIA_DETAILS, "PE_MEDIA_TYPE"), Integer.parseInt(mediaType), QueryConstants.EQUAL);
	    	queryCriteria = setQueryCriteria(queryCriteria, mediaTypeCriteria);
	    }
	    if (request.getParameter("mediaArchitecture") != null){
			String mediaArchitecture	= request.getParameter("mediaArchitecture").trim();
			// Only "1" or "2" add an architecture filter; a present but empty or "--" value adds
			// no condition at all, unlike an absent parameter, which excludes -1.
			if( mediaArchitecture != null && !mediaArchitecture.equals("") && !mediaArchitecture.equals("--") && (Integer.parseInt(mediaArchitecture) == 1
				|| Integer.parseInt(mediaArchitecture) == 2)) {
				mediaArchitectureCriteria = new Criteria(Column.getColumn(PEMEDIA_DETAILS, "PE_MEDIA_ARCHITECTURE"), mediaArchitecture, QueryConstants.EQUAL);
				queryCriteria = setQueryCriteria(queryCriteria, mediaArchitectureCriteria);
	    	}
			request.setAttribute("mediaArchitecture", mediaArchitecture);
	    } else {
	    	mediaArchitectureCriteria = new Criteria(Column.getColumn(PEMEDIA_DETAILS, "PE_MEDIA_ARCHITECTURE"), -1, QueryConstants.NOT_EQUAL);
	    	queryCriteria = setQueryCriteria(queryCriteria, mediaArchitectureCriteria);
	    }
	    if (request.getParameter("mediaStatus") != null) {
	    	String mediaStatus = request.getParameter("mediaStatus").trim();
	    	if (!mediaStatus.isEmpty() && !mediaStatus.equalsIgnoreCase("--")){
 				// Statuses are colon-separated, so "1:3" becomes MEDIA_STATUS IN ("1", "3").
 				mediaStatusCriteria = new Criteria(Column.getColumn(PEMEDIA_DETAILS, "MEDIA_STATUS"), mediaStatus.split(":"),QueryConstants.IN);	
 				queryCriteria = setQueryCriteria(queryCriteria, mediaStatusCriteria);
 			}
	    } else {
	    	// Without the parameter, rows with status 0 are left out by default.
	    	mediaStatusCriteria = new Criteria(Column.getColumn(PEMEDIA_DETAILS, "MEDIA_STATUS"), Integer.valueOf(0), QueryConstants.NOT_EQUAL);
	    	queryCriteria = setQueryCriteria(queryCriteria, mediaStatusCriteria);
	    }

	    if (queryCriteria != null) {
		query.setCriteria(queryCriteria);
	    }
	    request.setAttribute("mediaType", mediaType);
	    request.setAttribute("mediaStatus", request.getParameter("mediaStatus"));
	    // Replaces the trimmed value stored earlier with the raw parameter.
	    request.setAttribute("mediaArchitecture", request.getParameter("mediaArchitecture"));
	    OSDPEMediaUtil.getInstance().checkForUpdatedMedias(request);
	} catch (Exception e) {
	    osdLogger.log(Level.WARNING, "Caught Exception in PEMediaTRAction...");
	}
	super.setCriteria(query, viewCtx);
    }

    /**
     * Starts the chain with the new criterion when nothing exists yet, otherwise ANDs it on;
     * callers must reassign the returned value.
     */
    private Criteria setQueryCriteria(Criteria existingQueryCriteria, Criteria newCriteria) {
    	if (existingQueryCriteria != null) {
    		existingQueryCriteria = existingQueryCriteria.and(newCriteria);
    	} else {
    		existingQueryCriteria = newCriteria;
    	}
    	return existingQueryCriteria;
    }

}
