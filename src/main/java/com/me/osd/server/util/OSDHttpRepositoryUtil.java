/*
 * Manages the HTTP repository folder that holds OSD images. It reads the folder location from the
 * web server settings and stores a new location. It also deletes packages and files under that
 * folder, renames folders and asks a remote URL for its size. The delete methods build a path
 * under the base folder and refuse to touch anything whose canonical path falls outside it.
 * Failures in the base-folder, delete and rename helpers are logged or printed instead of thrown.
 */
package com.me.osd.server.util;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDHttpRepositoryUtil
{

	private static OSDHttpRepositoryUtil httpRepoUtil = null;
	private Logger osdLogger = Logger.getLogger("OSDLogger");

	public static synchronized OSDHttpRepositoryUtil getInstance() {

		if(httpRepoUtil == null)
		{
			httpRepoUtil = new OSDHttpRepositoryUtil();
		}
		return httpRepoUtil;
	}

	//Return OSD Image Repository context path
	public String getContextPath()
	{
		return "osdrepository";
	}

	//Return OSD Image Http Location
	public String getOSDHttpBaseDir(){
	    // Returned as is if reading the settings fails before it is set, so callers may get an
	    // empty path.
	    String baseDir = "";
	    try {
	        Properties webServerProps = WebServerUtil.getWebServerSettings();
	        // Settings hold forward slashes; converting to the platform separator lets the value
	        // be joined with File.separator below.
	        baseDir = webServerProps.getProperty("osdrepository.loc").replace("/", File.separator);
	        File targetLocation = new File(baseDir.toString()+File.separator+getContextPath());
	        // The repository folder is created on first use, and only then is the base location
	        // recorded as an OSD parameter.
	        if(!targetLocation.exists()) {
	            targetLocation.mkdirs();
	            OSDUtil.getInstance().updateOSDParameter("osdHttpRepo.loc", baseDir);
	        }
	    } catch (Exception e) {
	        osdLogger.log(Level.WARNING, "Exception while getting webserver properties.. ",e);
	    }
	    return baseDir;
	}

	public void updateWebServerSettings(String location) throws Exception
	{
		Properties webServerProps = new Properties();
		// Backslashes are stored as forward slashes, the reverse of the conversion
		// getOSDHttpBaseDir applies when reading the value.
		webServerProps.setProperty("osdrepository.loc", location.replaceAll("\\\\","/"));
		WebServerUtil.storeProperWebServerSettings(webServerProps);
		WebServerUtil.refreshWebServerSettings();
	}

	public Boolean deletePackage(String packageUrl){
		Boolean deleteStatus = Boolean.FALSE;
		try{
		    String baseDir = getOSDHttpBaseDir();
		    // The argument is taken as relative to the base folder; on Windows, base C:\repo and
		    // pkg1 give C:\repo\pkg1.
		    packageUrl = baseDir+File.separator+packageUrl;
		    // Paths such as ..\other that resolve outside the base folder are rejected and FALSE
		    // is returned without deleting anything.
		    if(!isInsideBaseDir(baseDir, packageUrl)){
		        osdLogger.log(Level.WARNING, "Path is outside the OSD repository : {0}", packageUrl);
		        return deleteStatus;
		    }
			deleteStatus = ApiFactoryProvider.getFileAccessAPI().deleteDirectory(packageUrl);
		}catch(Exception e){
			e.printStackTrace();
		}
		return deleteStatus;
	} 
	
	 public Boolean deleteFile(String fileUrl){
	        Boolean deleteStatus = Boolean.FALSE;
	        try{
	            String baseDir = getOSDHttpBaseDir();
	            fileUrl = baseDir+File.separator+fileUrl;
	            if(!isInsideBaseDir(baseDir, fileUrl)){
	                osdLogger.log(Level.WARNING, "Path is outside the OSD repository : {0}", fileUrl);
	                return deleteStatus;
	            }
	            deleteStatus = ApiFactoryProvider.getFileAccessAPI().deleteFile(fileUrl);
	        }catch(Exception e){
	            e.printStackTrace();
	        }
	        return deleteStatus;
	    }
	 
	 /**
	  * Both paths are made canonical so that .. segments and links are resolved before comparing.
	  * Path.startsWith compares whole name elements, so C:\repo2 is not inside C:\repo. A blank
	  * base yields false, which blocks deletes when no repository location is set.
	  */
	 private boolean isInsideBaseDir(String baseDir, String path) throws IOException {
	        if(baseDir == null || baseDir.trim().isEmpty()) {
	            return false;
	        }
	        File base = new File(baseDir+File.separator).getCanonicalFile();
	        File target = new File(path).getCanonicalFile();
	        return target.toPath().startsWith(base.toPath());
	    }
	 
	 public Boolean renameFolder(String oldFile, String newFile){
	        Boolean deleteStatus = Boolean.FALSE;
	        try{
	            deleteStatus = ApiFactoryProvider.getFileAccessAPI().renameFolder(oldFile,newFile);
	        }catch(Exception e){
	            e.printStackTrace();
	        }
	        return deleteStatus;
	    } 
	
	/**
     * @param httpURL
     * @throws Exception
     */
    public Long getContentLength(String httpURL) throws Exception{
    	URL url = new URL(httpURL);
    	URI uri = new URI(url.getProtocol(),url.getUserInfo(),url.getHost(),url.getPort(),url.getPath(),url.getQuery(),url.getRef()); // this is to fix wrong HTTP URL containing spaces
    	url = uri.toURL();
        URLConnection conn = null;
        Long contentLength = 0L;
        try {     
            conn = url.openConnection();
            // A HEAD request fetches only headers, so the length comes from Content-Length without
            // downloading the body.
            if(conn instanceof HttpURLConnection) {
                ((HttpURLConnection)conn).setRequestMethod("HEAD");
            }
            // getContentLengthLong gives -1 when the length is unknown, and that value is returned
            // unchanged.
            contentLength = conn.getContentLengthLong();
        }
        catch (IOException e) {
            osdLogger.log(Level.WARNING,"Exception while getting content length for http url : "+httpURL,e);
            // I/O failures are logged and rethrown unchecked; the finally block still disconnects
            // the connection.
            throw new RuntimeException(e);
        }
        finally {
            if(conn instanceof HttpURLConnection) {
                ((HttpURLConnection)conn).disconnect();
            }       
        }
        return contentLength;
    }
}
