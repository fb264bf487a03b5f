/*
 * Answers requests from the add-computer page. It can list Active Directory computers or users,
 * list workgroup computers, or check whether a manually typed computer name exists in a domain.
 * List replies are plain text that starts with "obtainedProperResponse", followed by ";"-separated
 * "id,name" pairs and a closing ";". Any other actionToCall goes to WebViewAPI.sendResponse.
 * Exceptions are logged and lead to the "osdError" forward.
 */
package com.me.osd.webclient.action.settings;

import com.adventnet.client.view.web.WebViewAPI;
import com.me.devicemanagement.onpremise.winaccess.ADAccessProvider;
import com.me.osd.winaccess.OSDNetworkElementProvider;
import com.me.osd.winaccess.OSDWinAccessProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ComputersListAction extends Action{

    private Logger logger = Logger.getLogger("OSDLogger");

    @Override
    public ActionForward execute(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, 
		    HttpServletResponse response)
        throws Exception {
        try {
	        String actionToCall = request.getParameter("actionToCall");
	        logger.log(Level.INFO, "ComputersListAction::execute -> ActionToCall: "+actionToCall);
			request.getSession().setAttribute("selectedTab", "OSDeployer");
		    
		    if(actionToCall != null && actionToCall.equalsIgnoreCase("showADComputers")) {
			    // "isUser" must be present; without it, toString throws and the request ends at
			    // "osdError".
			    boolean isUser = Boolean.parseBoolean(request.getParameter("isUser").toString());
			    String returnString = getADComputersString(request, response, isUser);
			    response.getWriter().println(returnString);
				return null;
			    }
			else if(actionToCall != null && actionToCall.equalsIgnoreCase("showWGComputers")) {
			    Boolean.parseBoolean(request.getParameter("isUser").toString());
			    String returnString = getWGComputersString(request, response);
			    response.getWriter().println(returnString);
				return null;
			    }
			else if(actionToCall != null && actionToCall.equalsIgnoreCase("validateManualComputer")) {
			    String manualComputerName = request.getParameter("manualComputerName");
			    String domainName = request.getParameter("domainName");
			    boolean validateRes = false;
			    if(manualComputerName != null && domainName != null){
				    // This uses type code 1, the same code the AD search below uses when isUser is
				    // false.
				    validateRes = ADAccessProvider.getInstance().isValidADObjectName(domainName, manualComputerName, 1);
				    response.getOutputStream().print(validateRes);  
			    }
			    else {
				// Without both parameters, the reply is "false" and no directory lookup is made.
				response.getOutputStream().print(validateRes);  
			    }
			    response.getOutputStream().flush();  
			    return null;
			}
			else {
			    return WebViewAPI.sendResponse(request, response, false, "", null);
			}
        }
        catch (Exception exp) {
            logger.log(Level.WARNING, "Exception in ImageLibraryAction execute method...", exp);
        }
        return actionmapping.findForward("osdError");
    }
    /**
     * Returns the bare prefix unless callFor is "AddComputer" and isADDomain is "true". A missing
     * callFor or isADDomain throws. Matches are ordered by the sorted value of typeofName. For
     * example, entries named "b" then "a" give "obtainedProperResponse;guidA,a;guidB,b;".
     */
    public String getADComputersString(HttpServletRequest request, HttpServletResponse response, boolean isUser) throws Exception {
	String domainName = request.getParameter("domainName");
	String isADDomain = request.getParameter("isADDomain");
	String filterChar = request.getParameter("filterChar");
	String callFor = request.getParameter("callFor");
	String responseText = "obtainedProperResponse";
	List availableList = null;
	// The same key drives both sorting and output: sAMAccountName for users and name for
	// computers.
	String typeofName = isUser ? "sAMAccountName" : "name";
	if(callFor.equals("AddComputer") && isADDomain.equals("true")) {
	    List propList = new ArrayList();
	    propList.add("objectGUID");
	    propList.add("name");
	    propList.add("sAMAccountName");
	    propList.add("dNSHostName");
	    propList.add("mail");
	    propList.add("operatingSystem");
	    propList.add("userPrincipalName");
	    if(isUser) {
		availableList = ADAccessProvider.getInstance().searchAndFetchADObject(domainName, 2, propList, filterChar);
		}
	    else {
	        availableList = ADAccessProvider.getInstance().searchAndFetchADObject(domainName, 1, propList, filterChar);
	    	}
	    // doing the sorting
	    Iterator availIter = availableList.iterator();
	    List sortedAvailableList = new ArrayList();
	    List sortedNameList = new ArrayList();
	    while(availIter.hasNext()) {
		    Properties idAndName = (Properties)availIter.next();
		    sortedNameList.add(idAndName.get(typeofName));
		    }
		// Sorting happens on the names alone, because the Properties entries themselves are not
		// comparable. Each sorted name is then matched back to an entry.
		Collections.sort(sortedNameList);
		for(Object aSortedNameList : sortedNameList) {
			String name = (String) aSortedNameList;
			availIter = availableList.iterator();
			while(availIter.hasNext()) {
				Properties idAndName = (Properties)availIter.next();
				if(name.equals(((String)idAndName.get(typeofName)))) {
					sortedAvailableList.add(idAndName);
					// Removing the matched entry makes duplicate names map to distinct entries,
					// one per occurrence. This also empties availableList as the loop proceeds.
					availIter.remove();
					break;
					}
				}
			}
		for(Object aSortedAvailableList : sortedAvailableList) {
			Properties idAndName = (Properties)aSortedAvailableList;
			responseText = responseText + ";" + idAndName.get("objectGUID") + "," + (String)(idAndName.get(typeofName));
			}
	    responseText = responseText+";";
	    }
	
		return responseText;
    }
    /**
     * Returns the bare prefix unless callFor is "AddComputer" and isADDomain is "false". Otherwise
     * it lists the children of the named workgroup.
     */
    public String getWGComputersString(HttpServletRequest request, HttpServletResponse response) throws Exception {
	String workgroupName = request.getParameter("wgName");
	String isADDomain = request.getParameter("isADDomain");
	String callFor = request.getParameter("callFor");
	String responseText = "obtainedProperResponse";
	if(callFor.equals("AddComputer") && isADDomain.equals("false")) {
			List computerListNE = OSDWinAccessProvider.getInstance().addNEChildren(workgroupName, workgroupName, "", 2);
			Iterator checkExistingIter = computerListNE.iterator();
			while(checkExistingIter.hasNext()) {
			    OSDNetworkElementProvider nep = (OSDNetworkElementProvider)checkExistingIter.next();
			    // The first two characters of the element name are dropped. For example, "ABPC1"
			    // gives "PC1", and the pair written is "PC1_GUID,PC1", which uses the name plus
			    // "_GUID" as the id.
			    String computerName = nep.name.substring(2);
			    responseText = responseText + ";" + computerName + "_GUID" + "," + computerName;
			    }
	    	responseText=responseText+";";
	    }
	return responseText;
    }
    
}
