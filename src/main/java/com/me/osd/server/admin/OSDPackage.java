/*
 * Manages operating-system deployment packages. Each package has one OSDPackage row, one
 * OSDPackageSourceURL row per file and an OSDPackageVersion row, and its files are copied into a
 * per-customer osduploads folder under the HTTP repository base directory. A create request goes
 * from addPackageToRepository through updateUploadedFile and populateOSDPackageDO, which checks
 * the folder, builds the rows, copies the files and persists them, and then through
 * addOrUpdateOSDPackageVersion. A modify request goes from updatePackageToRepository, which works
 * out the new, kept and removed file names, into updatePackageDO, which deletes removed files,
 * renames the folder on a rename, copies new files and updates the rows. Most paths report results
 * to callers as JSONObject status codes rather than exceptions, and all callers share one instance
 * from getInstance.
 */
package com.me.osd.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.webclient.common.FileUploadUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.devicemanagement.onpremise.webclient.file.UploadedFile;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDHttpRepositoryUtil;
import com.me.osd.server.util.OSDUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Callers share the single instance from getInstance. The two synchronized add methods lock on it,
 * so concurrent package creations run one at a time, while the update and delete paths take no
 * lock.
 */
public class OSDPackage
{
	private static OSDPackage osdPackage = null;
	private Logger osdlogger = Logger.getLogger("OSDLogger");  

	/**
	 * Creates the shared instance lazily; it is synchronized so two first callers cannot each
	 * build one.
	 */
	public static synchronized OSDPackage getInstance()
	{
		if(osdPackage == null)
		{
			osdPackage = new OSDPackage();
		}
		return osdPackage;
	}

	/**
	 * Creates a package from a multipart request and returns a status JSON. On success it holds 1
	 * with packageId and packageName. It holds -1 when the uploads cannot be filtered or when
	 * populateOSDPackageDO rejects the name or a file copy. A missing or non-numeric packageType
	 * makes parseInt throw out of the method.
	 */
	public synchronized JSONObject addPackageToRepository(HttpServletRequest request) throws Exception
	{ 
		JSONObject status = new JSONObject();
		Long customerID = 1L;
		Long userID = 1L;
		String packageName = request.getParameter("PACKAGE_NAME");
		String installCommands = request.getParameter("EXECUTION_COMMANDS");
		int packageType = Integer.parseInt(request.getParameter("packageType"));
		ArrayList<UploadedFile> uploadedFiles  = (ArrayList<UploadedFile>)request.getAttribute("MULTIPART_FORM_REQUEST");
		// String.split always returns at least one element, so an empty removeFiles parameter
		// gives a list holding one empty string, and the branch below runs on every request.
		ArrayList<String> removeList = new ArrayList<String>(Arrays.asList(request.getParameter("removeFiles").split(",")));
		
		if (!removeList.isEmpty())
		{
				// updateUploadedFile returns null only when it catches an exception, for instance
				// when no multipart attribute was set and the list is null; that case is reported
				// as no files to upload.
				uploadedFiles =   updateUploadedFile(uploadedFiles,removeList);
				if(uploadedFiles == null)
				{
					status.put("status",-1);
					status.put("package_create_msg", "No files for upload");
					return status;
				}
		}
		
		    DataObject osdPackageDO = populateOSDPackageDO(userID, customerID, uploadedFiles, packageName, installCommands, packageType);
				if(osdPackageDO != null)
				{
				Row osdPackageRow = osdPackageDO.getRow("OSDPackage");
				// The key is read back from the package row after populateOSDPackageDO has
				// persisted it, and it ties the version row to the package.
				Long osdPackageID = Long.parseLong(osdPackageRow.get("PACKAGE_ID").toString());
				// Stamps or refreshes the version row. osdPackageDO is not written again after
				// this append.
				DataObject versionDO = OSDPackage.getInstance().addOrUpdateOSDPackageVersion(osdPackageID);
				osdPackageDO.append(versionDO);
				status.put("status",1);
				status.put("packageId",osdPackageID);
				status.put("packageName",osdPackageRow.get("PACKAGE_NAME"));
			String i18nKey = "osd.package.CREATE_PACKAGE_EVENT";
			Object i18nArgs=packageName;
			// Event 10015 is recorded under the logged-in user, with the package name as the
			// message argument.
			DCEventLogUtil.getInstance().addEvent(10015, SYMClientUtil.getCurrentlyLoggedInUserName(request), null, i18nKey,i18nArgs, false);
				}
				else
				{
					status.put("status",-1);
				}
  		 
		return status;
	}

	/**
	 * Builds the repository-relative folder as customer ID, then osuploads, then the package name.
	 * For example, customer 1 and name win10 give 1/osuploads/win10 on a slash platform, and -1
	 * drops the customer prefix. An empty name gives the parent osuploads folder, which callers
	 * use as the containment base.
	 */
	public String getOSDUploadDirRelative(Long customerID, String packageName)
	{
		String custIDPath = (customerID != -1) ? customerID + File.separator : "";
		String swuploadPath =  custIDPath+ "osduploads" +File.separator + packageName;
		return swuploadPath;
	}

	/**
	 * Resolves both paths canonically, so .. segments and symbolic links are followed, and accepts
	 * the child only when it ends up strictly below the base; the base itself is rejected. With
	 * base /r/1/osuploads, child win10 passes, ../x resolves to /r/1/x and fails, and an empty
	 * child resolves to the base and fails. Path.startsWith compares whole name elements, so
	 * /r/1/osuploads2 does not count as under /r/1/osuploads.
	 */
	private boolean isWithinDir(String baseDir, String child) throws IOException
	{
		File base = new File(baseDir).getCanonicalFile();
		File target = new File(base, child).getCanonicalFile();
		return target.toPath().startsWith(base.toPath()) && !target.equals(base);
	}
	
	/**
	 * Inserts the package's version row if none exists and otherwise overwrites the existing one.
	 * Either way PACKAGE_VERSION becomes the current time in whole seconds since the epoch, cast
	 * to int. Any failure, including the lookup's SyMException, is logged and not rethrown. The
	 * method then returns the DataObject it holds at that moment, which is null if the lookup
	 * failed.
	 */
	public synchronized DataObject addOrUpdateOSDPackageVersion(Long packageID) throws SyMException
	{
		DataObject resultDO = null;
		try
		{
			resultDO = getOSDPackageVersion(packageID);
			if (resultDO.isEmpty())
			{
				Row metaDataRow = new Row("OSDPackageVersion");
				metaDataRow.set("PACKAGE_ID", packageID);
				// For example, a clock reading of 1,700,000,000,123 ms becomes 1700000000.
				metaDataRow.set("PACKAGE_VERSION", (int) (System.currentTimeMillis() / 1000));
				resultDO.addRow(metaDataRow);
				OSDUtil.getInstance().getPersistence().add(resultDO);
			}
			else
			{
				Row metaDataRow = resultDO.getRow("OSDPackageVersion");
				metaDataRow.set("PACKAGE_ID", packageID);
				metaDataRow.set("PACKAGE_VERSION", (int) (System.currentTimeMillis() / 1000));
				resultDO.updateRow(metaDataRow);
				OSDUtil.getInstance().getPersistence().update(resultDO);
			}
		}
		catch (Exception ex)
		{
			osdlogger.log(Level.SEVERE, "Caught exception while add/updating repository meta data for given repository name : " + packageID, ex);
		}
		return resultDO;
	}

	/**
	 * Fetches the version rows for one package ID; lookup failures are logged and rethrown as
	 * SyMException code 1001.
	 */
	private DataObject getOSDPackageVersion(Long packageID) throws SyMException
	{
		DataObject packgeVersionDO = null;
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("OSDPackageVersion", "PACKAGE_ID"), packageID, QueryConstants.EQUAL, false);
			packgeVersionDO = OSDUtil.getInstance().getPersistence().get("OSDPackageVersion", criteria);
		}
		catch (Exception ex)
		{
			osdlogger.log(Level.SEVERE, "Caught exception while retrieving master meta data for given repository name : " + packageID, ex);
			throw new SyMException(1001, ex.getMessage(), ex.fillInStackTrace());
		}
		return packgeVersionDO;
	}

	/**
	 * Fills every column of a new package row. Creation and modified time share one millisecond
	 * reading, and the HTTP repository ID is whichever repository is current at creation.
	 */
	private void setOSDPackageRow(Row osdPackageRow, boolean isForAllCustomers, String packageName, String installCmd, String osUploadDir,Integer packageType) throws Exception
	{
		try
		{
			osdPackageRow.set("PACKAGE_TYPE", packageType);
			osdPackageRow.set("PACKAGE_PATH", osUploadDir);
			osdPackageRow.set("PACKAGE_NAME", packageName);
			Long currentTime = System.currentTimeMillis();
			osdPackageRow.set("CREATION_TIME", currentTime);
			osdPackageRow.set("MODIFIED_TIME", currentTime);
			osdPackageRow.set("HTTP_REPOSITORY_ID", OSDHttpRepository.getInstance().getCurrentHttpRepoId());
			osdPackageRow.set("IS_FOR_ALL_CUSTOMERS", isForAllCustomers);
			osdPackageRow.set("INSTALL_CMD", installCmd);
		}
		catch (Exception e)
		{
			osdlogger.log(Level.SEVERE,"osdpackage row",e);
			throw e;
			
		} 
	}

	/**
	 * Builds and persists a new package. It returns null, with nothing written to the database,
	 * when the name would leave the osuploads folder, when an upload name would leave the package
	 * folder, or when a copy fails. Files copied before a failing one stay on disk. Only the final
	 * add writes the package and its source URL rows, and it writes them together.
	 */
	private DataObject populateOSDPackageDO(long userID, long customerID, ArrayList<UploadedFile> uploadedFiles, String packageName, String installCommands,Integer packageType) throws Exception,DataAccessException
	{
		DataObject packageObject = null;
		packageObject = OSDUtil.getInstance().getPersistence().constructDataObject();
		boolean isForAllCustomers = customerID == -1 ? true : false;
		// Rejects names such as ../other, and an empty name, before any row or file is created.
		if (!isWithinDir(OSDHttpRepositoryUtil.getInstance().getOSDHttpBaseDir() + File.separator + getOSDUploadDirRelative(customerID, ""), packageName))
		{
			return null;
		}
		String osuploadsDir = getOSDUploadDirRelative(customerID, packageName);
		Row swPackageRow = new Row("OSDPackage");
		setOSDPackageRow(swPackageRow, isForAllCustomers, packageName, installCommands, osuploadsDir,packageType);
		packageObject.addRow(swPackageRow);

		String contextPath = OSDHttpRepositoryUtil.getInstance().getContextPath();
		if (uploadedFiles != null)
		{	
			// Duplicate names collapse to one source URL row, but the copy loop below still walks
			// every upload, so a repeated name is copied once per occurrence into the same target.
			ArrayList<String>uploadedFileNames=getFileNameArrayList(uploadedFiles);
			uploadedFileNames = removeDuplicateUploadedFiles(uploadedFileNames);
			for (String filname : uploadedFileNames)
			{
				// Each URL joins the context path, the package folder and the file name with the
				// platform separator. deleteDBForRemovedFiles and fetchModifyOSDPackage later
				// recover the file name as the segment after the last separator.
				String filePath = contextPath + File.separator + osuploadsDir + File.separator + filname;		
				Row sourceURLRow = new Row("OSDPackageSourceURL");
				// The package key is taken from the unsaved package row, so the source rows
				// reference it before the single add below persists both.
				sourceURLRow.set("PACKAGE_ID", swPackageRow.get("PACKAGE_ID"));
				sourceURLRow.set("URL", filePath);
				packageObject.addRow(sourceURLRow);
			}
		}
		
		boolean storeFile = Boolean.TRUE;
		if (uploadedFiles != null){
			for (UploadedFile uploadedFile : uploadedFiles)
			{
				// The check runs per file, so an upload named ../x stops the whole creation before
				// that file is copied.
				if (!isWithinDir(OSDHttpRepositoryUtil.getInstance().getOSDHttpBaseDir() + File.separator + osuploadsDir, uploadedFile.getFileName()))
				{
					return null;
				}
				InputStream inputStream = new FileInputStream(uploadedFile.getUploadedFile().getAbsoluteFile());
				storeFile = new FileUploadUtil().copyFileToServer(inputStream, uploadedFile.getFileName(), OSDHttpRepositoryUtil.getInstance().getOSDHttpBaseDir() + File.separator + osuploadsDir);
				if (storeFile == Boolean.FALSE)
				{
					return null;
				}
			}
		}
		OSDUtil.getInstance().getPersistence().add(packageObject);
		return packageObject;
	}
 
	/**
	 * Returns, in their original order, the uploads whose names are not in removeFileNames, do not
	 * contain .jsp and are not empty. Any exception, such as a null upload list, yields null
	 * rather than an empty list.
	 */
	public ArrayList<UploadedFile> updateUploadedFile(ArrayList<UploadedFile>uploadedFiles,ArrayList<String>removeFileNames)
	{
		ArrayList<UploadedFile> returnFiles = new ArrayList<UploadedFile>();
		try {
			for (UploadedFile uploadedFile :uploadedFiles)
			{
				String fileName = uploadedFile.getFileName();
				if(!removeFileNames.contains(fileName))
				{
					//ignore these files
					if(!(fileName.contains(".jsp")||"".equals(fileName)))
					returnFiles.add(uploadedFile);
				}
			}
		}
		catch(Exception e)
		{
			return null;
		}
		return returnFiles;
	}
	
	//keeps only the last occurrence of each entry
	public ArrayList<String> removeDuplicateUploadedFiles(ArrayList<String> list)
	{
		// For example, [a, b, a] checks a at index 0 against its last index 2 and drops it, keeps
		// b, then keeps a at index 2, giving [b, a]. The lastIndexOf call makes this quadratic in
		// the list length.
		ArrayList<String>returnArray = new ArrayList<String>();
		for(int index = 0; index < list.size() ; index++)
		{
			String listEntry = list.get(index);
			if(list.lastIndexOf(listEntry)==index){
					returnArray.add(listEntry);
			}
		} 
		
		return returnArray;
	}
	
	
	

	/**
	 * Applies a modify request. uploadedFilesRevise names the existing files the user keeps,
	 * oldFiles lists every existing file in bracketed form, and removeFiles names new uploads to
	 * drop. Returns -1 when the new uploads repeat a name and -2 when a new upload matches a kept
	 * existing file. Otherwise it returns whatever updatePackageDO returns. Missing parameters
	 * throw NullPointerException or NumberFormatException out of the method.
	 */
	public JSONObject updatePackageToRepository(HttpServletRequest request) throws Exception
	{
		Long customerID = 1L;
		Long userID = 1L;
		JSONObject status = new JSONObject();
		String packageName = request.getParameter("packageName");
		String installCommands = request.getParameter("EXECUTION_COMMANDS");
		int packageType = Integer.parseInt(request.getParameter("packageType"));
		Long packageId = Long.parseLong(request.getParameter("packageId"));
		ArrayList<UploadedFile> uploadedFiles = (ArrayList<UploadedFile>)request.getAttribute("MULTIPART_FORM_REQUEST"); 
		ArrayList<String> removeFileNamesForNewUploads = new ArrayList<String>(Arrays.asList(request.getParameter("removeFiles").split(",")));
		if(!removeFileNamesForNewUploads.isEmpty())
		{
			// A null result here is not rejected; newFileNames then stays empty, and
			// updatePackageDO skips all copying.
			uploadedFiles =   updateUploadedFile(uploadedFiles,removeFileNamesForNewUploads);
		}
		
		//to verify if reversion was done on old files
		ArrayList<String> newFileNames = new ArrayList<String>();
		if(uploadedFiles != null && !uploadedFiles.isEmpty())
		{
			newFileNames = getFileNameArrayList(uploadedFiles);
		}
		 // Removing the space after each comma lets the split below produce bare names, so "a.wim,
		 // b.txt" becomes [a.wim, b.txt].
		 String oldUploadsRev = (request.getParameter("uploadedFilesRevise")).replaceAll(", ", ",");
		 String oldUploads = (request.getParameter("oldFiles")).replaceAll(", ", ",");
		 ArrayList<String> revExistingSelected = new ArrayList<String>(Arrays.asList(oldUploadsRev.split(",")));
		 // The square brackets are stripped as well, so "[a.wim, b.txt]" also yields [a.wim,
		 // b.txt].
		 ArrayList<String> allExistingFiles = new ArrayList<String>(Arrays.asList((oldUploads.replaceAll("\\[", "").replaceAll("\\]", "")).split(",")));
		  
	 	if(!newFileNames.isEmpty())
		 {
	 		
	 		// This check runs before the intersection, so a repeated new name gives -1 even when
	 		// it also clashes with a kept file.
	 		if(findDuplicates(newFileNames))
				{
					status.put("status",-1);
					status.put("modify_package_error", "duplicate file uploaded in the new packages");
					return status;
				}
	 		
			 if(!revExistingSelected.isEmpty())
			 {
				 // Returning -2 stops an upload from silently overwriting a kept file of the same
				 // name in the package folder.
				 if(!(findIntersection(newFileNames, revExistingSelected).isEmpty()))
					{
						status.put("status",-2);
						status.put("modify_package_error", "Same file name already exists in the package.Select One");
						return status;
					}
			 }
		 }
		 
		 osdlogger.log(Level.INFO,"oldEvise"+oldUploads);
		 ArrayList<String> fileNamesToBeDeleted = new ArrayList<String>();
		 if(!allExistingFiles.isEmpty())
		 {
			  // The files to delete are every existing file not kept, so existing [a.wim, b.txt]
			  // with kept [a.wim] gives [b.txt]. An empty uploadedFilesRevise still splits into
			  // [""], so only the empty string is subtracted and every existing file is marked for
			  // deletion.
			  fileNamesToBeDeleted = OSDPackage.getInstance().subtractArrays(allExistingFiles,revExistingSelected);
		 }
		 
		 status = updatePackageDO( packageId, packageName, installCommands, packageType, uploadedFiles, customerID,fileNamesToBeDeleted);
		return status;
		
	}	
	
	/**
	 * Returns FALSE instead of throwing when the repository util fails. updatePackageDO passes a
	 * path built from the relative package folder and the file name.
	 */
	public Boolean removeFile(String fileToRemove)
	{
		Boolean val = Boolean.TRUE;
		try
		{
			OSDHttpRepositoryUtil.getInstance().deleteFile(fileToRemove);
		}catch(Exception e)
		{
			osdlogger.log(Level.SEVERE,"exception in removing file",e);
			val=Boolean.FALSE;
		}
		
		return val;
	}
	
	 
	/**
	 * Works on a copy, so neither argument changes. An element of ref1 is kept as many times as it
	 * appears there, as long as ref2 contains it at all.
	 */
	public ArrayList<String> findIntersection(ArrayList<String> ref1, ArrayList<String> ref2) throws Exception
	{ 
		ArrayList<String>intersection = new ArrayList<String>(ref1);
		intersection.retainAll(ref2);
		return intersection;
	}
	
	/**
	 * Compares every pair of distinct positions, so [a, b, a] is caught at i=0, j=2. Lists of zero
	 * or one element always give FALSE.
	 */
	public Boolean findDuplicates(ArrayList<String> listContainingDuplicates)
	{ 
		 if(listContainingDuplicates.size()>1)
		 {
			for (int i = 0; i < listContainingDuplicates.size(); i++)
				for (int j = 0; j < listContainingDuplicates.size(); j++)
					if (i != j && listContainingDuplicates.get(i).equals(listContainingDuplicates.get(j)))
					{
						return Boolean.TRUE;
					}
			return Boolean.FALSE;
		 }
		 return Boolean.FALSE;
	}
	
	/**
	 * Maps uploads to their names, in order. A null list raises NullPointerException inside, which
	 * is logged and becomes an empty list rather than an error.
	 */
	public ArrayList<String> getFileNameArrayList(ArrayList<UploadedFile>uploadedFiles) throws Exception
	{ 	
		ArrayList<String>returnArray = new ArrayList<String>();
		try
		{
			if(!uploadedFiles.isEmpty())
			{
				for (UploadedFile file : uploadedFiles)
				{
					returnArray.add(file.getFileName());
				}
			}
		}
		catch(NullPointerException ne)
		{
			osdlogger.log(Level.SEVERE,"null pointerException no files uploaded",ne);
		}
		catch(Exception e)
		{
			osdlogger.log(Level.SEVERE,"exception in getting filename aaray from uploaded file arraylist",e);
		}
		return returnArray;
	 }
	
	/**
	 * Overwrites the editable columns of the package row already held in the given DataObject and
	 * refreshes MODIFIED_TIME. Only the in-memory object changes, since the caller persists it.
	 * Any error is logged, and the object is returned as it is.
	 */
	public DataObject updateOsdPackageRow(Long packageId,String packageName,String installCommands,Integer packageType,DataObject updatePackageDo,boolean isForAllCustomers,String osuploadsDir)
	{
		try
		{
			Row oldRow = updatePackageDo.getRow("OSDPackage");
			oldRow.set("PACKAGE_NAME", packageName);
			oldRow.set("PACKAGE_TYPE", packageType);
			oldRow.set("PACKAGE_PATH", osuploadsDir);
			oldRow.set("INSTALL_CMD", installCommands);
			oldRow.set("IS_FOR_ALL_CUSTOMERS", isForAllCustomers);
			oldRow.set("MODIFIED_TIME",System.currentTimeMillis());
			updatePackageDo.updateRow(oldRow);
			
		}
		catch(Exception e)
		{
			osdlogger.log(Level.SEVERE,"error in updating osdPAckage",e);
		}
		return updatePackageDo;
	}
	
	/**
	 * Carries out a modify in a fixed order and returns a status JSON, or null if an exception is
	 * caught. The steps are: check the new name (-5); delete database rows, then files, for
	 * removed names (-4 or -8, then -3); on a rename, rewrite source URLs (-6) and rename the
	 * folder (-5); update the package row; add URL rows and copy uploads (-7); finally persist
	 * with status 1. Row deletions, file removals, URL rewrites and the folder rename take effect
	 * as they run, so a later failure returns with them already applied and the package row
	 * unchanged.
	 */
	public JSONObject updatePackageDO(Long packageId,String packageName, String installCommands, int packageType, ArrayList<UploadedFile> uploadedFiles, Long customerId,ArrayList<String> filesToDeleteFromPackage) throws Exception
	{
		JSONObject status = new JSONObject();
	try {
		DataObject resultDO = null;
		boolean isForAllCustomers = customerId.longValue() == -1 ? true : false;
		Column packageIDCol = new Column("OSDPackage", "PACKAGE_ID");
		resultDO = getOSDPackageDO((new Criteria(packageIDCol, packageId, QueryConstants.EQUAL)));
		String oldPackageName = resultDO.getFirstRow("OSDPackage").get("PACKAGE_NAME").toString();
		String contextPath = OSDHttpRepositoryUtil.getInstance().getContextPath();
		String osuploadsDir = getOSDUploadDirRelative(customerId, packageName);
		
		// Removed files are addressed in the old folder because the rename, if there is one,
		// happens only after they are gone.
		String oldOsUploadDir = getOSDUploadDirRelative(customerId, oldPackageName);
		String repoBaseDir = OSDHttpRepositoryUtil.getInstance().getOSDHttpBaseDir();
		if (!isWithinDir(repoBaseDir + File.separator + getOSDUploadDirRelative(customerId, ""), packageName))
		{
			status.put("status",-5);
			status.put("modify_package_error", "Invalid package name");
			return status;
		}
		
		if (!filesToDeleteFromPackage.isEmpty())
		{
			status = deleteDBForRemovedFiles(filesToDeleteFromPackage,packageId);
			if(Integer.parseInt(status.get("status").toString())==1){
				// Each removed name must resolve strictly inside the old package folder before its
				// file is deleted. The database rows for all of them are already gone when this
				// loop runs.
				for (String fileName : filesToDeleteFromPackage)
				{
					if (!isWithinDir(repoBaseDir + File.separator + oldOsUploadDir, fileName) || removeFile(oldOsUploadDir + File.separator + fileName)==Boolean.FALSE)
					{
						status.put("status",-3);
						status.put("modify_package_error", "Could not remove unwanted files from package");
						return status;
					}
				}
			}
			else
			return status;
		}
		//changing file names in the repository in case the package is renamed
		if(!oldPackageName.equalsIgnoreCase(packageName))
		{
			File oldFolder = new File(oldOsUploadDir).getAbsoluteFile();
			
			String baseDir = OSDHttpRepositoryUtil.getInstance().getOSDHttpBaseDir();
			
			 // The name comparison ignores case, so a change such as Win10 to win10 skips both the
			 // URL rewrite and the folder rename, while PACKAGE_PATH still takes the new spelling.
			 // URLs are rewritten before the folder is renamed, so a failed rename returns -5 with
			 // the URLs already pointing at the new name.
			 if (updateOsdPackageSourceUrl(oldPackageName,packageName,packageId)==Boolean.FALSE)
			 {
				 status.put("status",-6);
				 status.put("modify_package_error", "Counld not old file data of package");
				 return status;
			 }
			 else
			 {if(!OSDHttpRepositoryUtil.getInstance().renameFolder(baseDir+File.separator+oldOsUploadDir, baseDir+File.separator+osuploadsDir))
				{
				 	status.put("status",-5);
				 	status.put("modify_package_error", "could not rename package in repository");
					return status;
				}
			 }
		}
		
		// PACKAGE_PATH now holds the new folder, which after a rename matches the renamed
		// directory.
		resultDO = updateOsdPackageRow(packageId, packageName, installCommands, packageType, resultDO, isForAllCustomers, osuploadsDir);
		
		if (uploadedFiles != null)
		{
			ArrayList<String>uploadedFileNames=getFileNameArrayList(uploadedFiles);
			uploadedFileNames = removeDuplicateUploadedFiles(uploadedFileNames);
			for (String filename : uploadedFileNames)
			{
				// An empty name would produce a URL ending in the folder separator, so it gets no
				// row.
				if(!"".equals(filename))
				{
				String filePath = contextPath + File.separator + osuploadsDir + File.separator + filename;		
				Row sourceURLRow = new Row("OSDPackageSourceURL");
				sourceURLRow.set("PACKAGE_ID", packageId);
				sourceURLRow.set("URL", filePath);
				resultDO.addRow(sourceURLRow);
				}
			}
				
		}			
		String rootPath = contextPath + File.separator + osuploadsDir;
		boolean storeFile = Boolean.TRUE;
		if (uploadedFiles != null)
		{
			for (UploadedFile uploadedFile : uploadedFiles)
			{
				// Creation uses the same containment rule; a name that escapes the new folder
				// aborts with -7 before that file is copied.
				if (!isWithinDir(OSDHttpRepositoryUtil.getInstance().getOSDHttpBaseDir() + File.separator + osuploadsDir, uploadedFile.getFileName()))
				{
					status.put("status", -7);
					status.put("modify_package_error", "Could not copy the file" + uploadedFile);
					return status;
				}
				InputStream inputStream = new FileInputStream(uploadedFile.getUploadedFile().getAbsoluteFile());
				storeFile = new FileUploadUtil().copyFileToServer(inputStream,uploadedFile.getFileName(), OSDHttpRepositoryUtil.getInstance().getOSDHttpBaseDir() + File.separator + osuploadsDir);
				
				if (storeFile == Boolean.FALSE)
				{
					status.put("status", -7);
					status.put("modify_package_error", "Could not copy the file" + uploadedFile);
				return status;
				}
			}
			
		
		}
		// A single update writes the modified package row and the new source URL rows together.
		OSDUtil.getInstance().getPersistence().update(resultDO);
		status.put("status",1);
		status.put("modify_package_error","Succefully modified osd package");
		return status;
	} 
	catch (Exception e)
	{
		osdlogger.log(Level.SEVERE,"exception in updating package DO",e);
	}
	return null;
	}
	
	/**
	 * Rewrites each source URL of the package so that the folder segment just before the file name
	 * changes from the old package name to the new one. With a slash separator, old win10 and new
	 * win11, ctx/1/osuploads/win10/a.wim becomes ctx/1/osuploads/win11/a.wim. A URL whose last
	 * folder is not the old name is stored unchanged. Returns FALSE on any exception.
	 */
	public Boolean updateOsdPackageSourceUrl(String oldPackageName,String newPackageName,Long packageId)
	{
		try 
		{ 
			Criteria pckgsrcUrl = new Criteria(Column.getColumn("OSDPackageSourceURL", "PACKAGE_ID"), packageId, QueryConstants.EQUAL);
			DataObject dataObject = DataAccess.get("OSDPackageSourceURL", pckgsrcUrl);
			
			Iterator<Row> iterator = dataObject.getRows("OSDPackageSourceURL"); // one row per file in the package
			while (iterator.hasNext())
			{
				Row pckgSrcRow = iterator.next();
				String oldUrl = pckgSrcRow.get("URL").toString();
				int fileSep = oldUrl.lastIndexOf(File.separator);
				// nameStart is where the old name must begin for it to end exactly at the last
				// separator. A negative value means the URL is too short to contain it.
				int nameStart = fileSep - oldPackageName.length();
				String newUrl = oldUrl;
				if (nameStart >= 0 && oldUrl.startsWith(oldPackageName, nameStart))
				{
					newUrl = oldUrl.substring(0, nameStart) + newPackageName + oldUrl.substring(fileSep);
				}
				pckgSrcRow.set("URL", newUrl);
				dataObject.updateRow(pckgSrcRow);
			}
			OSDUtil.getInstance().getPersistence().update(dataObject);
			return Boolean.TRUE;
	 	}
		catch (DataAccessException e)
	 	{
	 		osdlogger.log(Level.SEVERE,"dataAccessException iin src url pkgs",e);
	 	} 
	 	catch (Exception e2)
		{
	 		osdlogger.log(Level.SEVERE,"dataAccessException iin src url pkgs",e2);
		}
	 	return Boolean.FALSE;	
	}
	
	
	/**
	 * Deletes, one row at a time through DataAccess, each source URL row of the package whose last
	 * path segment is in the list. It then reports status 1 even if nothing matched. It reports -4
	 * for a DataAccessException and -8 for any other failure, and rows deleted before the failure
	 * stay deleted.
	 */
	public JSONObject deleteDBForRemovedFiles(ArrayList<String> fileNamesToDelete, Long packageId) throws Exception
	{
		JSONObject status = new JSONObject();
		try
		{
			Criteria deleteCrit = new Criteria(Column.getColumn("OSDPackageSourceURL", "PACKAGE_ID"), packageId, QueryConstants.EQUAL);
			DataObject dataObject = DataAccess.get("OSDPackageSourceURL", deleteCrit);
			Iterator<Row> iterator = dataObject.getRows("OSDPackageSourceURL"); // one row per file in the package
			while (iterator.hasNext())
			{
				Row row = iterator.next();
				// Pattern.quote is needed because String.split takes a regular expression, and the
				// Windows separator, a backslash, would otherwise be read as an escape.
				String[] includedFile = row.get("URL").toString().split(Pattern.quote(File.separator));
				if (fileNamesToDelete.contains(includedFile[includedFile.length - 1]))
				{
					DataAccess.delete(row);
				}
			}
			status.put("status",1);
		}
		catch (DataAccessException de)
		{
			osdlogger.log(Level.SEVERE,"delete files from source",de);
			status.put("status",-4);
			status.put("modify_package_error", "could not delete already existing files from db");
		}
		catch (Exception e)
		{
			osdlogger.log(Level.SEVERE,"exception in deleteing files from db",e);
			status.put("status",-8);
			status.put("modify_package_error", "unexpected exception in deletion of file data from DB");
		} 
		return status;
	}
	
	/**
	 * Fetches OSDPackage rows for any criteria. Failures are logged and rethrown, so callers see
	 * the original exception.
	 */
	public DataObject getOSDPackageDO(Criteria criteria) throws Exception
	{
		try 
		{
			 DataObject dataObject = DataAccess.get("OSDPackage", criteria);
			 return dataObject; 
		}
		catch(Exception e)
		{
			osdlogger.log(Level.SEVERE,"exception in fetching all packages");
			throw e; 
		} 
	}
	
	/**
	 * Unlike getOSDPackageDO, this swallows failures and returns null, so callers must be ready
	 * for a null DataObject.
	 */
	public DataObject getOSDPackageSourceURLDO(Criteria pkgToSrouceCrit) throws Exception
	{
		DataObject packageFiles = null;
		try
		{
			packageFiles = DataAccess.get("OSDPackageSourceURL", pkgToSrouceCrit);
		}
		catch(Exception e)
		{
			osdlogger.log(Level.SEVERE,"exception in fetching osdpacktosourceurl",e);
		}
		return  packageFiles;
	} 
	
	/**
	 * Returns the source URL rows of one package, or null when the lookup fails.
	 */
	public DataObject getIncludedFilesForPackage(Long packageID) throws Exception
	{	
		DataObject packageFiles = null;
		try
		{
		  Criteria sourceFilesCrit = new Criteria(Column.getColumn("OSDPackageSourceURL", "PACKAGE_ID"), packageID, QueryConstants.EQUAL);
		  packageFiles = getOSDPackageSourceURLDO(sourceFilesCrit);
		}
		catch(Exception e)
		{
			osdlogger.log(Level.SEVERE,"exception in getting included files for the package",e);
		}
		return packageFiles;
	 }
	
	/**
	 * Maps package ID to name for every package whose IS_DELETED equals
	 * OSDConstants.CONSTANT_ZERO. An empty table means no package matched, and lookup failures are
	 * rethrown after logging.
	 */
	public Hashtable<Long,String> fetchAllOSDPackagesUI() throws Exception
	{
		Hashtable<Long,String> packages = new Hashtable<Long, String>(); 
		try
		{
			DataObject allpackages = getOSDPackageDO(new Criteria(Column.getColumn("OSDPackage", "IS_DELETED"), OSDConstants.CONSTANT_ZERO, QueryConstants.EQUAL));
			if(!allpackages.isEmpty())	
			{
				Row r;
				Iterator<Row> it = allpackages.getRows("OSDPackage");
				while(it.hasNext())
				{
					r = it.next();
					packages.put(Long.parseLong(r.get("PACKAGE_ID").toString()), r.get("PACKAGE_NAME").toString());
				}
			}	
		}
		catch(Exception e)
		{
			osdlogger.log(Level.SEVERE,"exception in creating packageStrucutre for UI ",e);
			throw e;
		}
		return packages;
	} 

	//DATABASE ITEMS ARE NOT  BEING DELETED only mark as is_deleted
	public JSONObject deletePackage(String packageId,String loginName) throws Exception
	{
		// Soft-deletes packages given as a comma-separated list of IDs. For each row found, the
		// repository folder is removed first; only on success is IS_DELETED set to 1 and event
		// 10016 logged. One update at the end persists all row changes. The status fields are
		// overwritten per package, so the returned status reflects the last package processed. An
		// empty JSON comes back when no ID matches or when an exception is caught before any
		// package is handled.
		osdlogger.log(Level.INFO,"package_ids to be deleted:"+packageId);
	JSONObject status = new JSONObject();
	try {   
		String[] packageIds = packageId.split(",");
		Criteria deleteCrit = new Criteria(Column.getColumn("OSDPackage", "PACKAGE_ID"), packageIds, QueryConstants.IN);
		DataObject deletePackageDO = getOSDPackageDO(deleteCrit);
		if (!deletePackageDO.isEmpty())
		{
			Iterator<Row> iterator = deletePackageDO.getRows("OSDPackage");
			while (iterator.hasNext())
			{
				Row packageRow = iterator.next();
				String packageName = packageRow.get("PACKAGE_NAME").toString();
				String packageUrl = "";
				Boolean forAllCustomers = Boolean.getBoolean(packageRow.get("IS_FOR_ALL_CUSTOMERS").toString());
				Long customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
				// The folder is built from the default customer's ID, not from a value stored on
				// the row.
				packageUrl = getOSDUploadDirRelative(customerId, packageName);
				 
				if (OSDHttpRepositoryUtil.getInstance().deletePackage(packageUrl))
				{
					status.put("status", 0);
					status.put("del_msg_error","successfully changed");
					String i18nKey = "osd.package.DELETE_PACKAGE_EVENT";
					Object i18nArgs=packageName;
					DCEventLogUtil.getInstance().addEvent(10016, loginName, null, i18nKey,i18nArgs, false);
					
				}
				else
				{
					status.put("status", -1);
					status.put("del_msg_error","could not Delete the package source");
				}
				// Reading back the status just written ties the soft delete to the folder removal
				// of this same package.
				if (status.getInt("status")==0)
				{
					packageRow.set("IS_DELETED", 1);
					deletePackageDO.updateRow(packageRow);
				}
			}
			OSDUtil.getInstance().getPersistence().update(deletePackageDO);
		}
	  
	} 
	catch (Exception e)
	{
		osdlogger.log(Level.SEVERE,"exception in deleting package",e);
	}
	return status;
}
	
	/**
	 * Returns status 1 with the package's name, install commands, type and file names, each name
	 * taken from the last segment of a source URL. When there are no files it returns a localized
	 * no-files message instead. Status is 0 when the ID is unknown or any exception occurs, and in
	 * that case fields already put stay in the object.
	 */
	public JSONObject fetchModifyOSDPackage(Long packageID) throws Exception
	{
		JSONObject packageProperties = new JSONObject();
		try
		{
			Criteria pkgIdCrit = new Criteria(Column.getColumn("OSDPackage", "PACKAGE_ID"), packageID, QueryConstants.EQUAL);
			DataObject osdPkgObj = getOSDPackageDO(pkgIdCrit);
			if (!osdPkgObj.isEmpty())
			{
				packageProperties.put("status", 1);
				Row pkgRow = osdPkgObj.getRow("OSDPackage");
				packageProperties.put("packageName", pkgRow.get("PACKAGE_NAME"));
				packageProperties.put("installCommands", pkgRow.get("INSTALL_CMD"));
				packageProperties.put("packageType", pkgRow.get("PACKAGE_TYPE"));

				DataObject installFilesDO = getOSDPackageSourceURLDO(new Criteria(Column.getColumn("OSDPackageSourceURL", "PACKAGE_ID"), packageID, QueryConstants.EQUAL));
				if (!installFilesDO.isEmpty())
				{
					Iterator<Row> iterator = installFilesDO.getRows("OSDPackageSourceURL");
					JSONArray installFileNames = new JSONArray();

					while (iterator.hasNext())
					{
						String[] sarr = iterator.next().get("URL").toString().split(Pattern.quote(File.separator));
						installFileNames.put(sarr[sarr.length - 1]);
					}
					packageProperties.put("uploadedFiles", installFileNames);
				}
				else
				{
					packageProperties.put("uploadedFiles", I18N.getMsg("osd.upload.NO_FILES_ADDED"));
				}

			}
			else
			{
				packageProperties.put("status", 0);
			}

		}
		catch (Exception e)
		{ 
			osdlogger.log(Level.SEVERE,"Exception ini fetching package properties for modification",e);
			packageProperties.put("status", 0);
		}
		return packageProperties;
	} 

	/**
	 * Returns ref1 minus every element found in ref2, so [a, b, c] minus [b] gives [a, c]. An
	 * empty ref2 returns ref1 itself rather than a copy, so changes to the result alter the
	 * caller's list. An empty ref1 with a non-empty ref2 gives null.
	 */
	public ArrayList subtractArrays(ArrayList ref1,ArrayList ref2) throws Exception
	{
		ArrayList returnArray = null;
		try
		{
			if(ref2.isEmpty())
			{
				return ref1;
			}
			else if(ref1.isEmpty())
			{
				return null;
			}
		
			else if(!ref1.isEmpty() && !ref2.isEmpty())
			{
				returnArray = new ArrayList(ref1);
				returnArray.removeAll(ref2);
				return returnArray;
			}

		}
		catch(Exception e)
		{  
			osdlogger.log(Level.SEVERE,"exception in subtracting",e);
		}
		return null;
	} 

	/**
	 * Looks up a package not marked deleted by its name and by the folder that name maps to for
	 * the customer. Returns its ID, or null when none matches or the query fails.
	 */
	public Long checkPackName(String packageName,Long customerID)
	{
		try 
		{
			Criteria crit = new Criteria(Column.getColumn("OSDPackage","PACKAGE_NAME"),packageName,QueryConstants.EQUAL);
			crit = crit.and(Column.getColumn("OSDPackage","PACKAGE_PATH"),getOSDUploadDirRelative(customerID, packageName),QueryConstants.EQUAL,false);
			crit = crit.and(Column.getColumn("OSDPackage", "IS_DELETED"),0,QueryConstants.EQUAL);
			DataObject osdPackageDO = getOSDPackageDO(crit);
			if(osdPackageDO.isEmpty())
			{
				return null;
			}
			else
			{
				return Long.parseLong(osdPackageDO.getFirstRow("OSDPackage").get("PACKAGE_ID").toString());				}
		}
		catch(NullPointerException e1) 
		{
			osdlogger.log(Level.SEVERE,"package Name does not exist",e1);
		}
		catch(Exception e)
		{
			osdlogger.log(Level.SEVERE,"exception in checking packageName",e);
		}
		return null;
	}
}
