/*
 * Serves a Struts action that lets a page walk a Windows network tree and an Active Directory or
 * workgroup resource tree, answering each level as a small XML document. execute dispatches on the
 * actionToCall parameter. networkBrowser only copies request parameters into request attributes
 * and forwards to the browser page, getManageDomainTree and getNetworkTree answer with a
 * networkbrowser XML of a parent node and its children, and the other tree actions build a
 * resourcetree XML through createXML. Network nodes come from OSDWinAccessProvider and are
 * filtered by browse mode and file type before serialisation, while directory nodes come from
 * ADAccessProvider. getRootElementOfTree must run before getTree in the same session, because it
 * stores the chosen domain in the session attribute that getTree reads.
 */
package com.me.osd.webclient.action.settings;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.admin.DomainHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.NativeException;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.devicemanagement.framework.winaccess.DomainInfo;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.onpremise.winaccess.ADAccessProvider;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.winaccess.OSDNetworkElementProvider;
import com.me.osd.winaccess.OSDWinAccessProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class OSDNetworkBrowserAction extends Action {
	private static Logger logger=Logger.getLogger("OSDLogger");
	
	/**
	 * Administrative shares that filterDefaultFolder hides from folder browsing; the name match
	 * ignores letter case.
	 */
	private static final String DEFAULT_SHARE_FOLDER_IPC = "IPC$";
	private static final String DEFAULT_SHARE_FOLDER_ADMIN = "ADMIN$";
	private static final String DEFAULT_SHARE_FOLDER_PRINT = "PRINT$";

	/**
	 * Node type codes written into the resourcetree Type attribute; OU and CONTAINER also choose
	 * which directory objects getTree requests, and DOMAIN and NAMESPACE choose the empty-list
	 * messages in the XML builders.
	 */
	public static final int OU = 6;

	public static final int CONTAINER = 9;
	public static final int NAMESPACE = 100;
	public static final int DOMAIN = 5;
	

	    private DomainInfo domainInfoObj = new DomainInfo();
	    
	    /**
	     * Assigned by the static createXMLObject with the name of each child it writes; the locals
	     * named domainName in other methods shadow it.
	     */
	    private static String domainName="null";
	    
	/**
	 * The first three actionToCall comparisons ignore case and check for null, while the rest use
	 * exact equals. Branches that produce XML write straight to the response and return null, so
	 * Struts forwards nowhere. Any exception that escapes a branch is logged and turned into the
	 * osdError forward.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try{
		String actionToCall = request.getParameter("actionToCall");
		logger.log(Level.INFO, "OSDNetworkBrowserAction::execute -> ActionToCall: "+actionToCall);
		// Marks the OSDeployer tab as selected in the session on every call, whatever action
		// follows.
		request.getSession().setAttribute( "selectedTab", "OSDeployer");
		
		// Only prepares the browser page: each non-empty parameter is copied to a request
		// attribute of the same name, and nothing is fetched from the network here.
		if(actionToCall!=null && actionToCall.equalsIgnoreCase("networkBrowser")){
		    String browseType = request.getParameter("browseType");
		    if(browseType!=null && !browseType.equals("")){
		    	request.setAttribute("browseType",browseType);
		    }
		    logger.log(Level.FINEST, "browseType",browseType);
		    String parameterName = request.getParameter("parameterName");
		    if(parameterName!=null && !parameterName.equals("")){
		    	request.setAttribute("parameterName",parameterName);
		    }
		    String fileType=request.getParameter("fileType");
		    if(fileType!=null && !fileType.equals("")){
		    	request.setAttribute("fileType",fileType);
		    }
		    logger.log(Level.FINEST, "FileType",fileType);
		    String flatName = "Microsoft Windows Network";
		    String basePath = request.getParameter("basePath");
		    String domainName = request.getParameter("domainName");
		    String startType = request.getParameter("startType");
		    String credentialId = request.getParameter("credentialId");
		    if(credentialId!=null && !credentialId.equals("")){
		    	request.setAttribute("credentialId",credentialId);
		    }
		    // basePath, domainName and startType are honoured only together. If any one is missing
		    // or empty, none of them is set and flatName falls back to the fixed network root
		    // label; for example, a basePath with an empty startType takes the else branch.
		    if(basePath!=null && !basePath.equals("") && domainName!=null && !domainName.equals("")
		    		&& startType !=null && !startType.equals("")){
		    	request.setAttribute("flatName", basePath);
		    	request.setAttribute("basePath",basePath);
		    	request.setAttribute("domainName",domainName);
		    	request.setAttribute("startType",startType);
		    }else{
		    	request.setAttribute("flatName", flatName);
		    }
		    String managedDomains=request.getParameter("managedDomains");
		    // The flag is set for any present value except the literal string managedDomains,
		    // including an empty string.
		    if(managedDomains!=null && !managedDomains.equals("managedDomains")){
		    	request.setAttribute("managedDomains", "true");
		    }
		    String isInLayer = request.getParameter("isInLayer");
		    // Any non-empty isInLayer value is normalised to the string true.
		    if(isInLayer!=null && !isInLayer.equals("")){
		    	request.setAttribute("isInLayer", "true");
		    }
		    return mapping.findForward("networkPage");
		    }else if(actionToCall!=null && actionToCall.equalsIgnoreCase("getManageDomainTree")){
		    	ByteArrayOutputStream outNode = null;
				try {
					// An empty managed-domain list is answered with the domains_not_defined error
					// XML and no tree.
					List namesList = SoMADUtil.getInstance().getManagedDomainNames(null);
					if(namesList.size()<1)
					{
						handleException(response,outNode,"domains_not_defined");	
						return null;
					}
					// The root is type 1, and every managed domain becomes a type 2 child named
					// and pathed by its NetBIOS name. Each child is marked as having children so
					// the client can expand it.
					OSDNetworkElementProvider parent = new OSDNetworkElementProvider("Microsoft Windows Network", "Microsoft Windows Network", 1, true);
					Iterator iter = namesList.iterator();
					ArrayList nwElementList = new ArrayList();
					while(iter.hasNext()) {
					String domainNetBios=(String)iter.next();
					OSDNetworkElementProvider child = new OSDNetworkElementProvider(domainNetBios, domainNetBios, 2, true);
					nwElementList.add(child);
					}
					PrintWriter out = response.getWriter();
					response.setContentType("text/xml");
					// Index 2 is passed as is, unlike getNetworkTree, which increments the index
					// it receives before writing.
					outNode = (ByteArrayOutputStream) createXMLObject(nwElementList, parent, "2");
				out.print(outNode.toString());
					}catch(Exception e){
						try{
							handleException(response,outNode,"data_not_obtained");
							logger.log(Level.WARNING, "Exception has occured in getManageDomainTree...",e);
						}
						catch(Exception ex){
							logger.log(Level.WARNING, "Exception while creating error response...",ex);
						}
					}
					return null;
		    }else if(actionToCall!=null && actionToCall.equalsIgnoreCase("getNetworkTree")){
		    	ByteArrayOutputStream outNode = null;
		    	try{
		    		String domainName = request.getParameter("domainName");
		    		String name = request.getParameter("name");
		    		String path = request.getParameter("path");
		    		String type = request.getParameter("type");
		    		String index = request.getParameter("index"); 
		    		request.getParameter("hasChildren");
		    		String stringCredentialID =  request.getParameter("credentialId");
		    		String browse = request.getParameter("browseType");
		    		// browseVal is the deepest node type whose children are fetched: 4 for File,
		    		// Folder or a missing browseType, and 2 for COMPUTER. For example, with
		    		// COMPUTER a type 3 node gets an empty child list, while with File it is
		    		// expanded.
		    		int browseVal= 4;

		    		if(browse==null || browse.equals("")){
		    			browse = "File";
		    		}
		    		if(browse.equals("File")){
		    			browseVal = 4;
		    		}else if(browse.equals("Folder")){
		    			browseVal = 4;
		    		}
		    		if(browse.equals("COMPUTER")){
		    		    browseVal = 2;
		    		}
		    		
		    		//Below is used to obtain the Managed Domain Tree for the first time when browse is pressed
		    		// If user wants to browse the computer and files under a ManagedDomain from OSDShareConfigPage.
		    		//Hence name, path, type will be null.
		    		
		    		if(name==null )
		    		{
		    			name = "Microsoft Windows Network";
		    		}
		    		if(path==null)
		    		{
		    			path = "Microsoft Windows Network";
		    		}
		    		if(type==null)
		    		{
		    			type = "1";
		    		}
		    		// Stays empty when the node type is deeper than browseVal, which produces an
		    		// XML parent with no child elements.
		    		List networkElementList = new ArrayList();
		    		
		    		//Obtain the NetworkElementList to be constructed as an XML
		    		try
		    		{
		    			// A non-numeric type makes parseInt throw NumberFormatException. That is
		    			// neither a NativeException nor a SyMException, so the generic catch
		    			// further down turns it into error XML.
		    			if(Integer.parseInt(type)<= browseVal){
		    				// With a stored credential, the listing runs with that credential's
		    				// user name and decrypted password; otherwise it is requested with the
		    				// domainName parameter instead.
		    				if(stringCredentialID!=null && !stringCredentialID.isEmpty()){

		    					Long credentialID = Long.valueOf(stringCredentialID);
		    					// The credential details are used by position: the first entry
		    					// feeds the share user lookup, and the second is decrypted with
		    					// the third parsed as an int.
		    					String dCs[] = OSDUtil.getInstance().getCredentialDetails(credentialID);
		    					Hashtable<String,String> userDomainNameHash = OSDShareRepository.getInstance().getShareUserAndDomainName(credentialID, dCs[0]);
		    					String userName = userDomainNameHash.get("UserName");
		    					String password = ApiFactoryProvider.getCryptoAPI().decrypt(dCs[1], Integer.valueOf(Integer.parseInt(dCs[2])));
		    					// Each child is an OSDNetworkElementProvider whose name, path,
		    					// type and hasChildren are later copied straight into the XML.
		    					networkElementList =  OSDWinAccessProvider.getInstance().addNEChildren(userName, password, name, path, Integer.valueOf(type).intValue());
		    				}else{
		    					networkElementList =  OSDWinAccessProvider.getInstance().addNEChildren(domainName,name,path,Integer.valueOf(type).intValue());
		    				}
		    				// In Folder mode, a type 4 listing keeps only type 4 entries and a
		    				// type 3 listing drops the IPC$, ADMIN$ and PRINT$ shares. File mode
		    				// skips both filters.
		    				if(browse.equals("Folder") && type.equals("4")){
		    					filterFiles(networkElementList);
		    				}
		    				if(browse.equals("Folder") && type.equals("3")){
		    					filterDefaultFolder(networkElementList);
		    				}
		    				logger.log(Level.INFO,"networkElementList in getNetworkTree : "+ networkElementList);
		    			}

		    		}catch(NativeException se)
		    		{	//In case of access denied or wrong username/password or no managed domain, an error XML with appropriate message is returned
		    			logger.log(Level.WARNING, "NativeException has occured while getting the networkElementList in getNetworkTree"+se.getMessage());
		    			try{
		    				handleException(response,outNode,se.getMessage());
		    			}
		    			catch(Exception ex){
		    				logger.log(Level.WARNING, "Exception while constructing error XML", ex);
		    				return SYMClientUtil.handleException(new SyMException(1002,ex), request, mapping, "configFailure");
		    			}
		    			// Returning null skips the normal XML below, because the error XML has
		    			// already been written to the response.
		    			return null;
		    		}catch(SyMException se)
		    		{
		    			logger.log(Level.WARNING, "Exception has occured while getting the networkElementList in getNetworkTree"+se.getMessage());
		    			try{
		    				String errorStr = se.getMessage();
		    				// The message is cut from its [i18n] marker onward so I18NUtil can
		    				// split it into the two parts that transformRemarks combines before
		    				// I18N.getMsg looks up the text. A message without the marker makes
		    				// substring throw, and the catch below then answers with the
		    				// configFailure forward.
		    				errorStr = errorStr.substring(errorStr.indexOf("[i18n]"));
		    				String I18nString[] = I18NUtil.parseI18NString(errorStr);				
		    				errorStr = I18NUtil.transformRemarks(I18nString[0], I18nString[1]);
		    				handleException(response,outNode,I18N.getMsg(errorStr,new Object[0]));
		    			}
		    			catch(Exception ex){
		    				logger.log(Level.WARNING, "Exception while constructing error XML", ex);
		    				return SYMClientUtil.handleException(new SyMException(1002,ex), request, mapping, "configFailure");
		    			}
		    			return null;
		    		}
		    		//construct the XML from the NetworkElementList obtained
		    		OSDNetworkElementProvider elementProvider = null;
		    		logger.log(Level.FINEST, "The NetworkElementProvider Size is  : ", networkElementList.size());
			
		    		// The parent's hasChildren flag is written as false when children were found
		    		// and true when the list is empty.
		    		if(networkElementList.size()>0){
		    			elementProvider = new OSDNetworkElementProvider(name, path, new Integer(type), false);
		    		}else{
		    			elementProvider = new OSDNetworkElementProvider(name, path, new Integer(type), true);
		    		}
		    		// Extension filtering applies only when a type 4 node is listed in File or
		    		// Folder mode and a non-empty fileType was sent. It removes type 5 entries
		    		// whose extension is not in that type's list.
		    		if(type.equals("4") && browseVal==4){
		    			String fileType = request.getParameter("fileType");
		    			if(fileType!=null && !fileType.equals("")){
		    				filterFiles(networkElementList,fileType);
		    			}
		    		}
	
		    		//changing the hierarchy level of the element, when new child elements are being sent
		    		int elementHierarchy = new Integer(index);
		    		// The children sent back sit one level below the requesting node, so the index
		    		// is bumped by one; for example, 3 becomes 4. A missing or non-numeric index
		    		// throws here and ends in the generic error XML.
		    		elementHierarchy++;
		    		index = new Integer(elementHierarchy).toString();
		    		response.setContentType("text/xml");
		    		outNode = (ByteArrayOutputStream) createXMLObject(networkElementList, elementProvider, index);
		    		PrintWriter out = response.getWriter();
		    		out.print(outNode.toString());
		    	} catch (SyMException e) {
		    		logger.log(Level.WARNING, "SYMException occured in getNetworkTree", e);
		    		try{
		    			handleException(response,outNode,e.getMessage());
		    		}
		    		catch(Exception ex){
		    			logger.log(Level.WARNING, "Exception while constructing error XML", ex);
				    	return SYMClientUtil.handleException(new SyMException(1002,ex), request, mapping, "configFailure");
		    		}
		    		return null;
		    	} catch(java.io.IOException e) {
		    		logger.log(Level.WARNING, "IOException occured in getNetworkTree",e);
		    		try{
		    			handleException(response,outNode,e.getMessage());
		    		}
		    		catch(Exception ex){
		    			logger.log(Level.WARNING, "Exception while constructing error XML", ex);
		    			return SYMClientUtil.handleException(new SyMException(1002,ex), request, mapping, "configFailure");
				    }
		    		return null;
		    	} catch (Exception e) {
		    		logger.log(Level.WARNING, "Exception occured in getNetworkTree", e);
		    		try{
		    			handleException(response,outNode,e.getMessage());
		    		}
		    		catch(Exception ex){
		    			logger.log(Level.WARNING, "Exception while constructing error XML", ex);
		    			return SYMClientUtil.handleException(new SyMException(1002,ex), request, mapping, "configFailure");
				    }
		    		return null;
		    	} finally {
		    		// Runs after the XML has already been printed; closing a ByteArrayOutputStream
		    		// does not affect its contents.
		    		try {
		    			if (outNode != null)
		    				outNode.close();
		    		} catch(IOException e) {
		    			logger.log(Level.WARNING, "Exception has occured while closing the streams in getNetworkTree", e );
		    		}
		    	}
		    	return null;
		    }else if(actionToCall.equals("getRootElementOfTree")){
		    	getRootElementOfTree(mapping, form, request, response);
			    return null;
		    }
		    else if(actionToCall.equals("getRootElementOfWGTree")){
		    	getRootElementOfWGTree(mapping, form, request, response);
		    	return null;
		    }
		    else if(actionToCall.equals("getWGTree"))
		    {
		    	getWGTree(mapping,form,request,response);
		    	return null;
		    }

		    else if(actionToCall.equals("getTree")){
		    	getTree(mapping,form,request,response);
		    	return null;
		    }

		    else if(actionToCall.equals("getAndShowComputersOfDomain")){	    
		    	// Unlike the other tree actions, this one renders a page: domain details are
		    	// placed on the request and Struts forwards to ouTreeList. An exception from it
		    	// reaches the outer catch and yields osdError.
		    	getAndShowComputersOfDomain(mapping,form,request,response);
		    	logger.log(Level.INFO, "forwarding to ouTreeList");
		    	return mapping.findForward("ouTreeList");
		    }
		    else
		    {
		    	// Any other actionToCall value is answered through WebViewAPI.sendResponse with an
		    	// empty string instead of a forward.
		    	return WebViewAPI.sendResponse(request, response, false, "", null);


		    }
		}catch(Exception exp){
			// Catches failures from the networkBrowser branch, the dispatch itself and
			// getAndShowComputersOfDomain, whose rethrown exceptions land here.
			logger.log(Level.WARNING, "Exception while showing OSDeployer tab...",exp);
			return mapping.findForward("osdError");
		}

	}


	//This method is used for displaying the domain and the computers present in it.
 public void getAndShowComputersOfDomain(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)throws Exception
 {
	 // A resourceID parameter takes precedence over domainName. With neither present, no
	 // domainDetails attribute is set and the page receives only the branch list.
	 String domainName = null;
	 try 
	 {
		 domainName = request.getParameter("domainName");
		 String resID = request.getParameter("resourceID");
		 String actionToPerform = request.getParameter("actionToPerform");
		 Properties props = null;	 
		 if(resID != null)
		 {
			 //Domain details based on resourceID
			 Long resourceID = new Long(resID);
			 props = constructDomainProps(resourceID);
		 }
		 else if(domainName != null)
		 {
			 props = constructDomainProps(domainName);
		 }
		 if(props != null ){
			 // A caller-supplied actionToPerform replaces the one constructDomainProps chose and
			 // also marks the page as showComputersPage.
			 if((actionToPerform != null) && (!actionToPerform.equals("")))
			 {
				 props.put("actionToPerform", actionToPerform);
				 props.put("currentPage", "showComputersPage");
			 }
			 // These values end up in HTML attributes and are encoded in place, so domainDetails
			 // holds the encoded DOMAIN_NETBIOS_NAME, NAME and USER_NAME, not the raw values.
			 if(props.get("DOMAIN_NETBIOS_NAME") != null)
			 {
				 String encodedDomainName = DMIAMEncoder.encodeHTMLAttribute((String)props.get("DOMAIN_NETBIOS_NAME"));
				 props.put("DOMAIN_NETBIOS_NAME", encodedDomainName);
			 }
			 if(props.get("NAME") != null)
			 {
				 String encodedName = DMIAMEncoder.encodeHTMLAttribute((String)props.get("NAME"));
				 props.put("NAME", encodedName);
			 }
			 if(props.get("USER_NAME") != null)
			 {
				 String encodedName = DMIAMEncoder.encodeHTMLAttribute((String)props.get("USER_NAME"));
				 props.put("USER_NAME", encodedName);
			 } 


			 request.setAttribute("domainDetails",props);
		 }	
		 com.me.devicemanagement.framework.server.factory.ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
		 java.util.List branchNameList = null;
		 // branchNameList starts as null, so the page always receives a new empty list.
		 branchNameList = ((branchNameList == null) ? new ArrayList() : branchNameList);		

		 request.setAttribute("branchNameList", branchNameList);
	 }catch (Exception ex) {
		 logger.log(Level.WARNING, "Exception while getting domain details of " + domainName,ex);
		 // Rethrown after logging so that execute's outer catch answers with the osdError forward.
		 throw ex;
	 }
 }

 //This method is used to construct domain properties from the domain name
 private Properties constructDomainProps(String domainName) throws SyMException, Exception
 {
	 // Reads the domain's stored properties and adds the flags the page needs; a value that is
	 // null, empty or the placeholder -- counts as absent. buildADTree and IS_AD_DOMAIN=true need
	 // DC, user and password all present. buildWGTree and IS_AD_DOMAIN=false need the DC absent
	 // with user and password present. Otherwise both build flags stay false and IS_AD_DOMAIN is
	 // not set.
	 Properties props = DomainHandler.getInstance().getDomainInfo(domainName);	
	 
	 String adDomainName = (String)props.get("AD_DOMAIN_NAME");
	 String dcName = (String)props.get("DC_NAME");	
	 String userName = (String)props.get("USER_NAME");	
	 String password = (String)props.get("PASSWORD");
		// The same Properties object is handed to SoMADUtil before the build and action flags
		// below are added to it.
		com.me.devicemanagement.onpremise.server.util.SoMADUtil.getInstance().setCurrentDomainDetails(props);
		 props.put("buildADTree", "false");
		 props.put("buildWGTree", "false");
		 // For example, DC_NAME set to -- plus a user name and password gives buildWGTree true and
		 // IS_AD_DOMAIN false, while a DC with no password leaves both flags false.
		 if(dcName != null && !dcName.equals("") && !dcName.equals("--") && userName != null && !userName.equals("") && !userName.equals("--") && password != null && !password.equals("") && !password.equals("--")){
			 props.put("buildADTree", "true");//No I18N
			 props.put("IS_AD_DOMAIN", "true");//No I18N
		 }
		 else if((dcName == null || dcName.equals("")|| dcName.equals("--")) && (userName != null && !userName.equals("") && !userName.equals("--") && password != null && !password.equals("")&& !password.equals("--"))){
			 props.put("buildWGTree", "true");//No I18N
			 props.put("IS_AD_DOMAIN", "false");//No I18N
		 }
		 
		 // Both branches of this test lead to the same result: showComputerAndEditCred exactly
		 // when user name and password are both present, and showComputer otherwise.
		 if(((adDomainName != null && !adDomainName.equals("")&& !adDomainName.equals("--")) || (dcName != null && !dcName.equals("") && !dcName.equals("--"))|| (userName != null && !userName.equals("") && !userName.equals("--"))) || (password != null && !password.equals("")&& !password.equals("--")))
		 {
			 if(userName != null && !userName.equals("") && !userName.equals("--") && password != null && !password.equals("")&& !password.equals("--"))
			 {
				 props.put("actionToPerform", "showComputerAndEditCred");
			 }
			 else
			 {
				 props.put("actionToPerform", "showComputer");
			 }
		 }
		 else
		 {
			 props.put("actionToPerform", "showComputer");				
		 }		 
		 return props;
 }

 //Overload of above method to accept resourceID
 private Properties constructDomainProps(Long resourceID) throws SyMException, Exception
 {
	 // Same flag and actionToPerform rules as the name-based overload, but the properties are
	 // looked up by resource ID.
	 Properties props = DomainHandler.getInstance().getDomainInfo(resourceID);	
	 
	 String adDomainName = (String)props.get("AD_DOMAIN_NAME");
	 String dcName = (String)props.get("DC_NAME");	
	 String userName = (String)props.get("USER_NAME");	
	 String password = (String)props.get("PASSWORD");
	 com.me.devicemanagement.onpremise.server.util.SoMADUtil.getInstance().setCurrentDomainDetails(props);
		 props.put("buildADTree", "false");
		 props.put("buildWGTree", "false");
		 if(dcName != null && !dcName.equals("") && !dcName.equals("--") && userName != null && !userName.equals("") && !userName.equals("--") && password != null && !password.equals("") && !password.equals("--")){
			 props.put("buildADTree", "true");//No I18N
			 props.put("IS_AD_DOMAIN", "true");//No I18N
		 }
		 else if((dcName == null || dcName.equals("")|| dcName.equals("--")) && (userName != null && !userName.equals("") && !userName.equals("--") && password != null && !password.equals("")&& !password.equals("--"))){
			 props.put("buildWGTree", "true");//No I18N
			 props.put("IS_AD_DOMAIN", "false");//No I18N
		 }
		 if(((adDomainName != null && !adDomainName.equals("")&& !adDomainName.equals("--")) || (dcName != null && !dcName.equals("") && !dcName.equals("--"))|| (userName != null && !userName.equals("") && !userName.equals("--"))) || (password != null && !password.equals("")&& !password.equals("--")))
		 {
			 if(userName != null && !userName.equals("") && !userName.equals("--") && password != null && !password.equals("")&& !password.equals("--"))
			 {
				 props.put("actionToPerform", "showComputerAndEditCred");
			 }
			 else
			 {
				 props.put("actionToPerform", "showComputer");
			 }
		 }
		 else
		 {
			 props.put("actionToPerform", "showComputer");				
			 // In this branch, the properties, now carrying the flags and actionToPerform, are
			 // handed to SoMADUtil a second time.
			 com.me.devicemanagement.onpremise.server.util.SoMADUtil.getInstance().setCurrentDomainDetails(props);

		 }		 
		 return props;
 }
 
 /**
  * Answers a request to expand one directory node by listing the OUs and then the containers
  * directly under the given distinguished name, written as resourcetree XML. It needs the session
  * attribute osdNetworkBrowserDomainName set by getRootElementOfTree. On failure, the exception
  * text is translated through I18NUtil and written as the parent's Exception with no children.
  */
 public void getTree(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
 {
	 Exception ex = null;
	 List valueList = new ArrayList();
	 Hashtable parentHash = null;
	 String type = null;
	 String index = null;
	 try {
		 request.getParameter("name");
		 String dnName = request.getParameter("distinguishedName");
		 index = request.getParameter("index");
		 type = request.getParameter("type");

		 String name = null;
		 List computerList = null;

		 parentHash = new Hashtable();
		 if(dnName != null && !dnName.equals("")){
			 // The display name is the value of the first RDN. For OU=Sales,DC=corp,DC=local the
			 // first piece is OU=Sales, lastIndexOf('=') is 2, and the name becomes Sales.
			 String dcArr[] = dnName.split(",");
			 int i = dcArr[0].lastIndexOf("=");
			 name = dcArr[0].substring(i+1);
		 }
		 parentHash.put("name",name);
		 // The XML distinguishedName attribute is taken from objectGUID, so it carries the DN
		 // itself. The empty distinguishedName key routes createXML to createXMLObjectUtil, which
		 // also writes a dN attribute.
		 parentHash.put("objectGUID", dnName);
		 parentHash.put("type",type);
		 parentHash.put("distinguishedName","");

		 parentHash.put("hasChildren", Boolean.FALSE);

		 if(dnName != null && dnName != "" )
		 {
			 String domainNetBIOSName = (String) request.getSession().getAttribute("osdNetworkBrowserDomainName");
			 Properties domainProps = com.me.devicemanagement.onpremise.server.util.SoMADUtil.getInstance().getManagedDomainInfo(domainNetBIOSName);
			 Long domainID = (Long) domainProps.get("RESOURCE_ID");
			 List listAttr = new ArrayList();

			 listAttr.add("name");
			 listAttr.add("objectGUID");
			 listAttr.add("distinguishedName");
			 

			 // OU objects come first and containers are appended after them, both requested with
			 // the same three attributes and the same last argument. Each result is cast to a
			 // Hashtable and read by name, objectGUID and distinguishedName when the XML is built.
			 valueList = ADAccessProvider.getInstance().getADObjects(domainNetBIOSName,OU, dnName, listAttr, 1);
			 List containerList = ADAccessProvider.getInstance().getADObjects(domainNetBIOSName,CONTAINER, dnName, listAttr, 1);
			 valueList.addAll(containerList);
		 }
		 else
		 {
			 valueList = new ArrayList();
		 }
		 createXML(type,valueList, computerList, parentHash,index, response);
	 } catch (NativeException e) {
		 logger.log(Level.WARNING, "NativeException occured in getTree", e);
		 ex=e;
	 } catch (SyMException e) {
		 logger.log(Level.WARNING, "SYMException occured in getTree", e);
		 ex=e;
	 } catch (Exception e) {
		 logger.log(Level.WARNING, "Exception occured in getTree", e);
		 ex=e;
	 }
	 // Placed after the try so that every caught exception type produces the same reply: the
	 // message is split by I18NUtil, turned into a remark and written as the parent's Exception
	 // with an empty child list.
	 if(ex != null)
	 {
		 String[] i18n = I18NUtil.parseI18NString(ex.getMessage());
		 String remark = I18NUtil.transformRemarks(i18n[0], i18n[1]);
		 parentHash.put("Exception",remark);
		 createXML(type, new ArrayList(), null, parentHash, index, response);
	 }
 }
 /**
  * Writes a networkbrowser document holding a single error element that carries the message. The
  * outNode argument is only reassigned locally, so the caller's variable keeps its old value.
  */
 private void handleException(HttpServletResponse response,ByteArrayOutputStream outNode,String message) throws Exception {
	response.setContentType("text/xml");
	try {
		outNode = (ByteArrayOutputStream) createXMLObject(message);
		PrintWriter out = response.getWriter();
		out.print(outNode.toString());
	} catch (Exception ex) {
		logger.log(Level.WARNING, "Exception while creating error XML document", ex);
		throw ex;
	}
}

 /**
  * Serialises the element into an in-memory buffer with a default Transformer, which performs an
  * identity copy, and returns that buffer. Closing a ByteArrayOutputStream has no effect, so
  * callers still read the text with toString. Transformer failures become SyMException 1002, and a
  * close failure becomes 1001.
  */
 private OutputStream createXMLDocument(Element data) throws SyMException {
     //write the document to output stream
     ByteArrayOutputStream outNode = null;
 	try {
     	DOMSource source =  new DOMSource(data);
     	Transformer transformer = TransformerFactory.newInstance().newTransformer();
     	outNode = new ByteArrayOutputStream();
     	StreamResult result = new StreamResult(outNode); 
     	transformer.transform(source, result);
     } catch(TransformerConfigurationException ee) {
     	logger.log(Level.WARNING, "Exception occured while creating the xml output", ee);
     	throw new SyMException(1002, "Exception occured while creating the xml output", ee);
     } catch(TransformerException ee) {
     	logger.log(Level.WARNING, "Exception occured while creating the xml output", ee);
     	throw new SyMException(1002, "Exception occured while creating the xml output", ee);
     } finally {
     	try {
     		if (outNode != null) 
     			outNode.close();
     	} catch(IOException e) {
     		logger.log(Level.WARNING, "Exception has occured while closing the streams in createXMLObject", e );
     		throw new SyMException(1001, "Exception has occured while closing the streams in createXMLObject", e);
     	}
     }
    	 return outNode;
	}

/**
 * Builds the error-only networkbrowser document that handleException sends, with the message
 * stored in the Message attribute of one error element.
 */
private OutputStream createXMLObject(String message) throws SyMException {
	//create the XML object and sends it as stream
	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	try {
		factory.setValidating(true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document document = builder.newDocument();
		Element data = document.createElement("networkbrowser");
		document.appendChild(data);
		Element parent;
		parent = document.createElement("error");
		parent.setAttribute("Message", message);
		data.appendChild(parent);
		return createXMLDocument(data);
	} catch (ParserConfigurationException ee) {
		logger.log(Level.WARNING, "Exception occured while creating the xml output", ee);
		throw new SyMException(1002, "Exception occured while creating the xml output", ee);
	}
}

 /**
  * Builds the networkbrowser document: a parent element for elementProvider and one child per list
  * entry, all sharing the given index. Entries of type 5 are held back and appended after all
  * others in their original order, and they always report hasChildren false. For example, [a.txt
  * (5), Docs (4), b.msi (5)] comes out as Docs, a.txt, b.msi.
  */
 private OutputStream createXMLObject(List networkElementList,OSDNetworkElementProvider elementProvider, String index) throws SyMException {
 		//create the XML object and sends it as stream
 		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
 		try {
 			String receivedPath=elementProvider.path;
 			factory.setValidating(true);
 			DocumentBuilder builder = factory.newDocumentBuilder();
 			Document document = builder.newDocument();
 			Element data = document.createElement("networkbrowser");
 			document.appendChild(data);
 			Element parent;
 			parent = document.createElement("parent");
 			parent.setAttribute("Name", elementProvider.name);
 			parent.setAttribute("Path", elementProvider.path);
 			parent.setAttribute("Type", Integer.toString(elementProvider.type));
 			parent.setAttribute("hasChildren", Boolean.toString(elementProvider.hasChildren));
 			// The parent and every child carry the same index; callers decide whether it has
 			// already been incremented.
 			parent.setAttribute("Index", index);
 			OSDNetworkElementProvider provider = null;
 			List filesList = new ArrayList();
 			for (int i = 0; i < networkElementList.size(); i++) {
 				Element child;
 				provider = (OSDNetworkElementProvider) networkElementList.get(i);
 				child = document.createElement("child");
 				child.setAttribute("Name", provider.name);
 				child.setAttribute("Path", provider.path);
 				child.setAttribute("Type", Integer.toString(provider.type));
 				child.setAttribute("Index", index);
 				// type 5 elements are files; they are appended after the other children
 				if (provider.type==5) {
 					child.setAttribute("hasChildren", Boolean.FALSE.toString());
 					filesList.add(child);
 				}
 				else{
 					child.setAttribute("hasChildren", Boolean.toString(provider.hasChildren));
 					parent.appendChild(child);
 				}
 			}
 			for(int i=0;i<filesList.size();i++){
 				Element child = (Element)filesList.get(i);
 				parent.appendChild(child);
 			}
 			data.appendChild(parent);
 			return createXMLDocument(data);
 		} catch (ParserConfigurationException ee) {
 			logger.log(Level.WARNING, "Exception occured while creating the xml output", ee);
 			throw new SyMException(1002, "Exception occured while creating the xml output", ee);
 		}
 	}



/**
 * Keeps only type 4 entries. Removals are collected first and applied with one removeAll so the
 * index loop never sees the list shrink; removeAll drops every element equal to a collected one.
 */
private void filterFiles(List networkElementList){
	OSDNetworkElementProvider provider = null;
	List elementsToDelete = new ArrayList();
	for(int i=0;i<networkElementList.size();i++){
		provider = (OSDNetworkElementProvider) networkElementList.get(i);
		int type = provider.type;
		// keeps only the type 4 elements
		if(type!=4){
			elementsToDelete.add(provider);
		}
	}
	networkElementList.removeAll(elementsToDelete);
}

/**
 * Drops entries named IPC$, ADMIN$ or PRINT$ in any letter case; for example, admin$ is removed
 * too.
 */
private void filterDefaultFolder(List networkElementList){
	OSDNetworkElementProvider provider = null;
	List elementsToDelete = new ArrayList();
	for(int i=0;i<networkElementList.size();i++){
		provider = (OSDNetworkElementProvider) networkElementList.get(i);
		String name = provider.name;
		if(name.equalsIgnoreCase(DEFAULT_SHARE_FOLDER_IPC) || name.equalsIgnoreCase(DEFAULT_SHARE_FOLDER_ADMIN) || name.equalsIgnoreCase(DEFAULT_SHARE_FOLDER_PRINT)){
			elementsToDelete.add(provider); 
		}
	}
	networkElementList.removeAll(elementsToDelete);
}

/**
 * Keeps every non-file entry and each type 5 entry whose extension is in the list for fileType;
 * the extension is taken from the last dot and lower-cased. For example, with MSI, Setup.MSI gives
 * .msi and stays, while notes.txt and a name with no dot are removed.
 */
private void filterFiles(List networkElementList, String fileType){
	String[] fileExtns = null;
	if(fileType.equals("Image")){
	    fileExtns = new String[] {".jpg",".png",".bmp"};
	}
	else if(fileType.equals("MSI")){
		fileExtns = new String[] {".msi"};
	}
	else if(fileType.equals("Script")){
		fileExtns = new String[] {".bat",".cmd",".vbs",".vbe",".wsf",".js",".exe",".vb",".wsc",".wsh",".jse",".reg",".ps1"};
	}
	else if(fileType.equals("Icon")){
		fileExtns = new String[]{".ico"};
	}
	else if(fileType.equals("APPLICATION")){
		fileExtns = new String[]{".exe"};
	}
	else if(fileType.equals("Log")){
		fileExtns = new String[]{".log"};
	}
	
	else if(fileType.equals("MST")){
		fileExtns = new String[]{".mst"};
	}
	
	else if(fileType.equals("Screensaver")){
		fileExtns = new String[]{".scr"};
	}
	else if(fileType.equals("Font")){
		fileExtns = new String[]{".ttf",".ttc",".otf",".fon"};
	}
	else if(fileType.equals("RegistryFile")){
		fileExtns = new String[]{".reg"};
	}
	else if(fileType.equals("OSDI")){
		fileExtns = new String[]{".osdi"};
		
	}

		OSDNetworkElementProvider provider = null;
		List elementsToDelete = new ArrayList();
		for(int i=0;i<networkElementList.size();i++){
			provider = (OSDNetworkElementProvider) networkElementList.get(i);
			String fileName = provider.name;
			//	Hierarchy Level or Type
			int type = provider.type;
			if(type==5){
				boolean filePresent = false;
				
			// The extension is recomputed for each candidate, and the loop stops at the first
			// match.
			for(int j=0;j<fileExtns.length;j++){
				int index = fileName.lastIndexOf(".");
				if(index != -1){
					String substr = fileName.substring(index);
					substr = substr.toLowerCase();
					if(substr.equals(fileExtns[j])){
						filePresent = true;
						break;
					}
				}
			}
			if(!filePresent){
				elementsToDelete.add(provider);
			}
		}
	}
	networkElementList.removeAll(elementsToDelete);
}


/**
 * Builds the resourcetree document for directory trees: a parent element from parentHash and one
 * child per Hashtable in the list, each with Name, distinguishedName (from objectGUID) and dN
 * (from distinguishedName). parentHash must hold type as a numeric string plus name, objectGUID,
 * distinguishedName and hasChildren, and each child needs name, objectGUID and distinguishedName,
 * because toString is called on them.
 */
public static OutputStream createXMLObjectUtil(String type, List networkElementList,Hashtable parentHash, String index) throws SyMException {
	//create the XML object and sends it as stream
	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	ByteArrayOutputStream outNode = null;
	String domainName = "null";
	try {
		factory.setValidating(true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document document = builder.newDocument();
		Element data = document.createElement("resourcetree");
		document.appendChild(data);
		Element parent= document.createElement("parent");
		String parentType = (String) parentHash.get("type");                                            
		int parType = Integer.parseInt(parentType); 
		String parentName = (String)parentHash.get("name");
		parent.setAttribute("Name", parentName);
  		parent.setAttribute("distinguishedName",parentHash.get("objectGUID").toString());
  		parent.setAttribute("dN",parentHash.get("distinguishedName").toString());
		parent.setAttribute("Type", parentType);
		parent.setAttribute("Index",index);
		parent.setAttribute("hasChildren",parentHash.get("hasChildren").toString());


		
		// The count attributes are optional and copied only when present.
		if(parentHash.get("userCount") != null)
		{
		parent.setAttribute("userCount",parentHash.get("userCount").toString());
		}
		if(parentHash.get("computerCount") != null)
		{
		parent.setAttribute("computerCount",parentHash.get("computerCount").toString());
		}
		if(parentHash.get("ouCount") != null)
		{
		parent.setAttribute("ouCount",parentHash.get("ouCount").toString());
		}
		
		
		Hashtable childHash = null;
		if(networkElementList!=null && networkElementList.size()>0)
		{
			for (int i = 0; i < networkElementList.size(); i++)
			{
				childHash = (Hashtable) networkElementList.get(i);
				Element child = document.createElement("child");
				domainName = childHash.get("name").toString();
				child.setAttribute("Name", childHash.get("name").toString());
				child.setAttribute("distinguishedName",childHash.get("objectGUID").toString());
				child.setAttribute("dN", childHash.get("distinguishedName").toString());
				String childType = (String)childHash.get("type");
				// A child keeps its own non-empty type; otherwise the else branch gives DOMAIN
				// when the parent is the rootElement placeholder and OU for any other parent.
				if(childType != null && !childType.equals(""))
				{
					child.setAttribute("Type", childType);
				}
				else if(!parentType.equals(NAMESPACE))
				{
				if(parentName.equals("rootElement"))
				{
				child.setAttribute("Type", String.valueOf(DOMAIN));
				}
				else
				{
				child.setAttribute("Type", String.valueOf(OU));
				}
				}
				child.setAttribute("Index", index);
				parent.appendChild(child);
			}
		}
		else if(type!=null)
		{
			// With no children and a non-null type, an inProgressMsg takes priority and produces
			// only a treestatus element. Otherwise a stored Exception produces both an Exception
			// element and an error element with the same text.
			String inProgressMsg = (String)parentHash.get("inProgressMsg");
			if(inProgressMsg != null) {
				Element child = document.createElement("treestatus");
				child.setAttribute("inProgressMsg",inProgressMsg);
			 	parent.appendChild(child);
			}
			else {
				String errorMsg = (String)parentHash.get("Exception");
				Element child = null;
				if(errorMsg !=null) {
					child = document.createElement("Exception");
				 	child.setAttribute("ExMsg",errorMsg);
				 	parent.appendChild(child);
				} 
				// Without a stored exception, the message depends on the parent type: DOMAIN (5)
				// reports no containers and NAMESPACE (100) reports no computers. Any other type
				// adds no element, so an empty OU answer is a bare parent.
				if(errorMsg == null) {
					if(parType == DOMAIN) {
						errorMsg = "No containers present in this domain.";
					}
					else if(parType == NAMESPACE) {
						errorMsg = "No computers present in this domain.";
					}
				}
				if(errorMsg != null) {
					child = document.createElement("error");
					child.setAttribute("ErrMsg", errorMsg);
					parent.appendChild(child);
				}
			}
		}
		data.appendChild(parent);

		//write the document to output stream
		DOMSource source =  new DOMSource(data);
		// Serialised inline with an identity Transformer, in the same way as createXMLDocument;
		// closing the buffer in finally leaves its bytes readable.
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		outNode = new ByteArrayOutputStream();
		StreamResult result = new StreamResult(outNode); 
		transformer.transform(source, result);
	} catch(ParserConfigurationException parserEx) {
		logger.log(Level.WARNING, "Exception occured while creating the xml output", parserEx);
		throw new SyMException(1002, "Exception occured while creating the xml output", parserEx);
	} catch(TransformerConfigurationException transformerConfigEx) {
		logger.log(Level.WARNING, "Exception occured while creating the xml output", transformerConfigEx);
		throw new SyMException(1002, "Exception occured while creating the xml output", transformerConfigEx);
	} catch(TransformerException transformerEx) {
		logger.log(Level.WARNING, "Exception occured while creating the xml output", transformerEx);
		throw new SyMException(1002, "Exception occured while creating the xml output", transformerEx);
	} finally {
		try {
			if (outNode != null) 
				outNode.close();
		} catch(IOException ioEx) {
			logger.log(Level.WARNING, "Exception has occured while closing the streams in createXMLObject", ioEx );
			throw new SyMException(1001, "Exception has occured while closing the streams in createXMLObject", ioEx);
		}
	}
	return outNode;
}

/**
 * Shared writer for the resourcetree actions. It bumps the index by one (1 becomes 2), then uses
 * createXMLObjectUtil when parentHash has a distinguishedName key and createXMLObject otherwise,
 * the latter omitting dN attributes. Failures, including a null or non-numeric index, are only
 * logged, so the client may receive no body.
 */
private void createXML(String type, List valueList, List computerList, Hashtable parentHash,String index, HttpServletResponse response)
{
	ByteArrayOutputStream outNode = null;
	try {
		int elementHierarchy = new Integer(index);
		elementHierarchy++;
		index = new Integer(elementHierarchy).toString();
		response.setContentType("text/xml");
		outNode = (ByteArrayOutputStream) (parentHash.containsKey("distinguishedName") ? createXMLObjectUtil(type,valueList, parentHash, index) : createXMLObject(type, valueList, computerList, parentHash, index));
		PrintWriter out = response.getWriter();
		out.print(outNode.toString());
	} catch(java.io.IOException ioEx) {
		logger.log(Level.WARNING, "IOException occured in getTree", ioEx);
	} catch (Exception ex) {
		logger.log(Level.WARNING, "Exception occured in getTree", ex);
	} finally {
		try {
			if (outNode != null)
				outNode.close();
		} catch(IOException ioEx) {
			logger.log(Level.WARNING, "Exception has occured while closing the streams in getNetworkTree", ioEx );
		}
	}
}

/**
 * Starts a directory tree for one domain. It resolves the domain's GUID from the stored connection
 * settings and answers with a rootElement parent holding that domain as its single DOMAIN child at
 * index 2. When domainName is missing or empty, no GUID is resolved and nothing is written.
 */
public void getRootElementOfTree(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
{
	List valueList = new ArrayList();
	String index = "1";
	String type = String.valueOf(DOMAIN);
	String domainName = request.getParameter("domainName");
	String distinguishedName = null;
	String dN = null;
	Hashtable parentHash = null;
	List scopeDNList = new ArrayList();

	try{
		parentHash = new Hashtable();
		parentHash.put("name","rootElement");
		parentHash.put("objectGUID","rootElement");
		parentHash.put("type",type);
		parentHash.put("hasChildren", Boolean.TRUE);

		if(domainName != null && !domainName.equals("")){
			// getTree later reads this session attribute to know which domain to query, so this
			// call must come first.
			request.getSession().setAttribute("osdNetworkBrowserDomainName", domainName);
			Properties domainInfo = DomainHandler.getInstance().getDomainInfo(domainName);
			String adDomainName = domainInfo.getProperty("AD_DOMAIN_NAME");
			String userName = domainInfo.getProperty("USER_NAME");
			String password = domainInfo.getProperty("PASSWORD");
			String dcName = domainInfo.getProperty("DC_NAME");
			Boolean isSSL =  (Boolean)domainInfo.get("USE_SSL");
			Integer portNo = (Integer)domainInfo.get("PORT_NO");
			// USE_SSL and PORT_NO are read as Boolean and Integer objects and passed along with
			// the other stored connection settings; the returned value becomes the child's
			// objectGUID.
			distinguishedName = ADAccessProvider.getInstance().getDomainGUID(domainName,adDomainName,dcName,userName,password,isSSL,portNo);
			scopeDNList.add(distinguishedName);
		}

		Hashtable hash = new Hashtable();
		hash.put("type", type);
		if(distinguishedName !=null ){
			hash.put("name",domainName);
			hash.put("objectGUID",distinguishedName);
			// Adding the distinguishedName key to parentHash is what makes createXML use
			// createXMLObjectUtil; the error path below lacks that key and falls back to
			// createXMLObject.
			parentHash.put("distinguishedName","");
			hash.put("distinguishedName","");
			valueList.add(hash);
			createXML(type,valueList, (List)null, parentHash,index, response);
		}
	}catch(Exception ex){
		logger.log(Level.WARNING, "Exception in getRootElementOfTree in TreeAction :",ex);
		parentHash.put("Exception",ex.getMessage());
		createXML(type, new ArrayList(), (List)null, parentHash, index, response);
	}
}

/**
 * Starts a workgroup tree without any lookup. The single child is named after domainName, with
 * objectGUID set to domainName plus _DOMAIN_DN (for example, WORKGROUP gives WORKGROUP_DOMAIN_DN),
 * and both nodes have type NAMESPACE. No distinguishedName key is set, so createXMLObject writes
 * the XML.
 */
public void getRootElementOfWGTree(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
{
	List valueList = new ArrayList();
	String index = "1";
	String type = String.valueOf(NAMESPACE);
	String domainName = request.getParameter("domainName");
	Hashtable parentHash = null;
	try{	
		parentHash = new Hashtable();
		parentHash.put("name","rootElement");
		parentHash.put("objectGUID","rootElement");
		parentHash.put("type",type);
		parentHash.put("hasChildren", Boolean.TRUE);

		Hashtable hash = new Hashtable();
		hash.put("name",domainName);
		hash.put("objectGUID",domainName+"_DOMAIN_DN");
		hash.put("type", type);
		valueList.add(hash);

		createXML(type,valueList, (List)null, parentHash,index, response);
	}catch(Exception ex){
		logger.log(Level.WARNING, "Exception in getRootElementOfWGTree in TreeAction :",ex);
		parentHash.put("Exception",ex.getMessage());
		createXML(type, new ArrayList(), (List)null, parentHash, index, response);
	}
}

/**
 * Answers the expansion of a workgroup node with an empty child list. Under an MSP setup with a
 * distinguished name given, an Exception message is stored. Otherwise the empty list makes the
 * builder report no computers for a NAMESPACE parent and add nothing for other types.
 */
public void getWGTree(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
{
	Exception ex = null;
	Hashtable parentHash = null;
	String index = null;
	String type = null;
	try {
		List valueList = new ArrayList();

		String nameOfElem = request.getParameter("name");
		String dnName = request.getParameter("distinguishedName");
		 index = request.getParameter("index");
		 type = request.getParameter("type");

		parentHash = new Hashtable();
		parentHash.put("name",nameOfElem);
		parentHash.put("objectGUID",dnName);
		parentHash.put("type",type);
		parentHash.put("hasChildren", Boolean.TRUE);

		 List computerList = null;

		if(dnName!=null && dnName!="" && CustomerInfoUtil.getInstance().isMSP())
		{
			parentHash.put("Exception","Discovering WG Computers is not supported!");
		}

		createXML(type,valueList, computerList, parentHash,index, response);
	} catch (Exception ex2) {
		logger.log(Level.WARNING, "Exception occured in getTree", ex2);
		ex=ex2;
	} 
	if(ex != null)
	{
		parentHash.put("Exception",ex.getMessage());
		createXML(type, new ArrayList(), (List)null, parentHash, index, response);
	}
}

/**
 * Same resourcetree layout as createXMLObjectUtil but without dN attributes on the parent and
 * children, so parentHash and the entries need no distinguishedName key. Each child name it writes
 * is also assigned to the static domainName field.
 */
public static OutputStream createXMLObject(String type,List networkElementList,List computerList,Hashtable parentHash, String index) throws SyMException {
	 DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
     ByteArrayOutputStream outNode = null;

	 try {
		 factory.setValidating(true);
		 DocumentBuilder builder = factory.newDocumentBuilder();
		 Document document = builder.newDocument();
		 Element data = document.createElement("resourcetree");
		 document.appendChild(data);
		 Element parent= document.createElement("parent");
		 String parentType = (String) parentHash.get("type");                                            
		 int parType = Integer.parseInt(parentType); 
		 String parentName = (String)parentHash.get("name");
		 parent.setAttribute("Name", parentName);
		 parent.setAttribute("distinguishedName",parentHash.get("objectGUID").toString());
		 parent.setAttribute("Type", parentType);
		 parent.setAttribute("Index",index);
		 parent.setAttribute("hasChildren",parentHash.get("hasChildren").toString());



		 if(parentHash.get("userCount") != null)
		 {
			 parent.setAttribute("userCount",parentHash.get("userCount").toString());
		 }
		 if(parentHash.get("computerCount") != null)
		 {
			 parent.setAttribute("computerCount",parentHash.get("computerCount").toString());
		 }
		 if(parentHash.get("ouCount") != null)
		 {
			 parent.setAttribute("ouCount",parentHash.get("ouCount").toString());
		 }


		 Hashtable childHash = null;
		 if(networkElementList!=null && networkElementList.size()>0){
			 for (int i = 0; i < networkElementList.size(); i++) {
				 childHash = (Hashtable) networkElementList.get(i);
				 Element child = document.createElement("child");
				 domainName = childHash.get("name").toString();
				 child.setAttribute("Name", childHash.get("name").toString());
				 child.setAttribute("distinguishedName",childHash.get("objectGUID").toString());
				 String childType = (String)childHash.get("type");
				 if(childType != null && !childType.equals(""))
				 {
					 child.setAttribute("Type", childType);
				 }
				 else if(!parentType.equals(NAMESPACE))
				 {
					 if(parentName.equals("rootElement"))
					 {
						 child.setAttribute("Type", String.valueOf(DOMAIN));
					 }
					 else
					 {
						 child.setAttribute("Type", String.valueOf(OU));
					 }
						  
				 }
				 child.setAttribute("Index", index);
				 parent.appendChild(child);
			 }
		 }
		 else if(type!=null){
			 String inProgressMsg = (String)parentHash.get("inProgressMsg");
			 if(inProgressMsg != null) {
				 Element child = document.createElement("treestatus");
				 child.setAttribute("inProgressMsg",inProgressMsg);
				 parent.appendChild(child);
			 } else {
				 String errorMsg = (String)parentHash.get("Exception");
				 Element child = null;
				 if(errorMsg !=null ) {
					 child = document.createElement("Exception");
					 child.setAttribute("ExMsg",errorMsg);
					 parent.appendChild(child);
				 } 
				 // Same empty-list messages as createXMLObjectUtil: DOMAIN and NAMESPACE parents
				 // get an error element, and other types get none.
				 if(errorMsg == null) {
					 if(parType == DOMAIN)
						 errorMsg = "No containers present in this domain.";
					 else if(parType == NAMESPACE)
						 errorMsg = "No computers present in this domain.";
				 }
				 if(errorMsg != null) {
					 child = document.createElement("error");
					 child.setAttribute("ErrMsg", errorMsg);
					 parent.appendChild(child);
				 }
			 }
		 }
		 data.appendChild(parent);
		 DOMSource source =  new DOMSource(data);
		 // Serialised with an identity Transformer; closing the buffer in finally leaves its bytes
		 // readable for the caller's toString.
		 Transformer transformer = TransformerFactory.newInstance().newTransformer();
		 outNode = new ByteArrayOutputStream();
		 StreamResult result = new StreamResult(outNode);
		 transformer.transform(source, result); 

	} catch(ParserConfigurationException ee) {
		logger.log(Level.WARNING, "Exception occured while creating the xml output", ee);
		throw new SyMException(1002, "Exception occured while creating the xml output", ee);
	} catch(TransformerConfigurationException ee) {
		logger.log(Level.WARNING, "Exception occured while creating the xml output", ee);
		throw new SyMException(1002, "Exception occured while creating the xml output", ee);
	} catch(TransformerException ee) {
		logger.log(Level.WARNING, "Exception occured while creating the xml output", ee);
		throw new SyMException(1002, "Exception occured while creating the xml output", ee);
	} finally {
		try {
			if (outNode != null) 
				outNode.close();
		} catch(IOException e) {
			logger.log(Level.WARNING, "Exception has occured while closing the streams in createXMLObject", e );
			throw new SyMException(1001, "Exception has occured while closing the streams in createXMLObject", e);
		}
	}
	return outNode;
}

}
