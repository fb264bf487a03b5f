/*
 * Moves the OSD HTTP repository to a new folder named in an admin request and records the move.
 * checkAndSaveHTTPStore validates the location, then copies the common and per-customer osduploads
 * trees with xcopy, then saveHTTPStoreSettings stores the new path. Validation applies the
 * failover rule, checks write access, creates an OSDHttpRepository subfolder through cmd.exe mkdir
 * and compares free space with the size of the current upload folders. The new path goes into OSD
 * parameters, the HTTPRepositoryHistory table and the web server configuration. The parameters
 * http_repo_edit_in_progress and osdHttpRepo_temp hold the in-progress state, which
 * setHTTPSettings reads back for the settings page. Result statuses are 0 for success, -1 for a
 * rejected location, -2 for too little space and -3 for a copy failure.
 */
package com.me.osd.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.fos.FOS;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;
import com.me.osd.server.util.OSDHttpRepositoryUtil;
import com.me.osd.server.util.OSDUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class OSDHttpRepository {
    /**
     * Lazily created shared instance; getInstance is synchronized so concurrent first calls still
     * build only one object.
     */
    private static OSDHttpRepository osdHttpRepository = null;
    private static Logger osdLogger = Logger.getLogger("OSDLogger");

    public synchronized static OSDHttpRepository getInstance() {
        if (osdHttpRepository == null) {
            osdHttpRepository = new OSDHttpRepository();
        }

        return osdHttpRepository;
    }


    /**
     * Checks for right permissions and creates directory on target location,
     * if permissible.
     *
     * @return returns status to show whether validation success or not
     *         (0 for success, -1 for permission/creation failure, -2 for insufficient space)
     * @throws Exception throws exception
     */
    private JSONObject validateLocation(String location) throws Exception {
        // The raw request path is kept for the remote and write-access checks, while targetDir
        // below is the absolute path with the repository subfolder added.
        String sharePath =location;
        JSONObject validationStatus = new JSONObject();
        int status = 0;
        // Read before anything changes, because the upload folders under this base set the space
        // the new location must offer.
        String currentLocation = OSDHttpRepositoryUtil.getInstance().getOSDHttpBaseDir();
        osdLogger.log(Level.INFO, "Existing HTTP Store dir\t: {0}", currentLocation.replace("\\", "\\\\"));

        osdLogger.log(Level.INFO, "New  HTTP Store dir\t: {0}", location.replace("\\", "\\\\"));
        FileAccessAPI fileAPI = ApiFactoryProvider.getFileAccessAPI();

        File newLocation = new File(location);
        final boolean exists = fileAPI.isFileExists(location);
        osdLogger.log(Level.INFO, "New Location exists ?\t: {0}", exists);

        // Example: a location of D:\Store gives D:\Store\OSDHttpRepository as the folder that is
        // created and later filled.
        final String targetDir = newLocation.getAbsolutePath() + File.separator + "OSDHttpRepository";        // No I18N
        osdLogger.log(Level.INFO, "Target location :: {0}", targetDir.replace("\\", "\\\\"));                 // No I18N


        // The checks run in order, and the first one that fails returns -1 with mkdir_error_msg.
        // With failover enabled, any path that isRemote treats as local (a drive letter, "..", or
        // this host's UNC name) is refused.
        if (FOS.isEnabled() && !isRemote(sharePath)) {
            status = -1;
            validationStatus.put("mkdir_error_msg", I18N.getMsg("dc.common.fos.keep_remote"));
            validationStatus.put("status", status);
            return validationStatus;
        }
        else if (!WebServerUtil.hasWriteAccess(sharePath)) {
            status = -1;
            validationStatus.put("mkdir_error_msg", "Need Everyone permission for root folder");
            validationStatus.put("status", status);
            return validationStatus;
        }
        else if (!ApiFactoryProvider.getFileAccessAPI().isFileExists(targetDir)) {
            Properties execProperties = mkdir(targetDir);
            // EXIT_VALUE holds the cmd.exe exit code as text; a nonzero value means failure, and
            // ERROR_MSG then holds the first line that mkdir wrote to stderr.
            Integer mkdirStatus = Integer.parseInt(execProperties.getProperty("EXIT_VALUE"));

            if (mkdirStatus != 0) {
                status = -1;
                String errorMsg = execProperties.getProperty("ERROR_MSG");
                osdLogger.log(Level.INFO, "Could not create directory : {0}", errorMsg.replace("\\", "\\\\"));
                validationStatus.put("mkdir_error_msg", errorMsg);
                validationStatus.put("status", status);
                return validationStatus;
            }
        }

        osdLogger.log(Level.INFO, "{0} created/present.", targetDir.replace("\\", "\\\\"));

        // checking for current HTTP repository size
        long currentSize = getHTTPRepositorySize(currentLocation);
        String currentSizeInString = FileUtils.byteCountToDisplaySize(currentSize);
        osdLogger.log(Level.INFO, "Current HTTP Repository size\t= {0} Bytes ({1})",
                new Object[]{currentSize, currentSizeInString});
        // checking for the new location size.

        long newLocSize = newLocation.getUsableSpace();
        String newLocSizeInString = FileUtils.byteCountToDisplaySize(newLocSize);

        osdLogger.log(Level.INFO, "New location Size\t= {0} Bytes ({1})",
                new Object[]{newLocSize, newLocSizeInString});

        // Example: with 5 GB currently stored and 3 GB usable, status becomes -2 and reqd_space is
        // "5 GB". Equal sizes pass, and the target folder has already been created by this point.
        if (newLocSize < currentSize) {
            osdLogger.log(Level.INFO, "New location size is smaller than current location. Space not enough. Atleast {0} space required",
                    FileUtils.byteCountToDisplaySize(currentSize));
            status = -2;
            validationStatus.put("reqd_space", currentSizeInString);
        }
        validationStatus.put("status", status);
        return validationStatus;
    }
    /**
     * Returns false, meaning local, for a path that starts with "..", with two backslashes
     * followed by this host's name or IP address, or with a drive letter and colon. Every other
     * path, and any exception during the check, counts as remote. Example: C:\OSD gives false,
     * while a UNC path to another host gives true.
     */
    public static boolean isRemote(String path) {
            try {
                String ex = "([a-zA-Z]:.*)";

                Pattern pattern = Pattern.compile(ex);

                Matcher m = pattern.matcher(path);

                // matches() must cover the whole string, but ".*" lets any text follow the drive
                // letter and colon.
                if (path.startsWith("..") || path.startsWith("\\\\" + InetAddress.getLocalHost().getHostName()) || path.startsWith("\\\\" + InetAddress.getLocalHost().getHostAddress()) || m.matches())
                    return false;
            }catch(Exception e){
                osdLogger.log(Level.SEVERE, "Exception while checking Remote repository for FOS..",e);
            }
            return true;
    }



    /**
     * @param parentFolder which contains "osduploads" directory
     *
     * @return Calculates the entire HTTP repository content size
     *
     * @throws Exception
     */
    private long getHTTPRepositorySize(String parentFolder) throws Exception {
        long totalBytes = 0;

        // Common sw upload directory
        File commonSWUploadDir = new File(parentFolder, "osduploads");

        if (commonSWUploadDir.exists()) {
            totalBytes = FileUtils.sizeOfDirectory(commonSWUploadDir);
            osdLogger.log(Level.FINE, "Size of {0} :: {1} Bytes ({2})",
                    new Object[]{commonSWUploadDir.getAbsolutePath().replace("\\", "\\\\"), totalBytes,
                            FileUtils.byteCountToDisplaySize(totalBytes)});
        }

        // customer specific sw upload directory
        Long[] customerIDs = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
        for (Long customerID : customerIDs) {
            String swuploadDir = customerID + File.separator + "osduploads";
            File custSWUploadDir = new File(parentFolder, swuploadDir);
            if (custSWUploadDir.exists()) {
                long currentSize = FileUtils.sizeOfDirectory(custSWUploadDir);
                totalBytes += currentSize;
                osdLogger.log(Level.FINE, "Size of {0} :: {1} Bytes ({2})",
                        new Object[]{custSWUploadDir.getAbsolutePath().replace("\\", "\\\\"), currentSize,
                                FileUtils.byteCountToDisplaySize(currentSize)});
            }
        }

        return totalBytes;
    }

    /**
     * Checks location validity and properties. Copies existing HTTP Store to the
     * new location.
     *
     * @param request - {@link HttpServletRequest}
     *
     * @return returns status of the process. Success(0) or Failure(<0).
     */
    public JSONObject checkAndSaveHTTPStore(HttpServletRequest request) throws Exception {
        JSONObject status = null;
        try {
            String location=request.getParameter("location");
            status = validateLocation(location);
            if (status.getInt("status") == 0) {
                File newLocation = new File(location);

                // Derived the same way as in validateLocation, so the copy goes into the folder
                // that validation created.
                location = newLocation.getAbsolutePath() + File.separator + "OSDHttpRepository";
                // Location validated.
                // Copy files
                String currentLocation = OSDHttpRepositoryUtil.getInstance().getOSDHttpBaseDir();

                // Copying happens before the settings are saved, so the new folder already holds
                // the uploads when the web server is pointed at it.
                copyExecutables(currentLocation, location);

                // Update appln and web server confs.
                saveHTTPStoreSettings(request);
            }
        } catch (SyMException e) {
            osdLogger.log(Level.WARNING, "SyMException while copying executables", e);
            status = new JSONObject();
            status.put("status", -3);
            status.put("copy_error_msg", e.getMessage());
            OSDUtil.getInstance().deleteOSDParameter("http_repo_edit_in_progress");
        }
        return status;
    }

    /**
     * Saves HTTP Store settings. Updates web server conf and persistence.
     *
     * @param request - {@link HttpServletRequest}
     *
     * @throws Exception
     */
    public void saveHTTPStoreSettings(HttpServletRequest request) throws Exception {
        OSDUtil osdUtil = new OSDUtil();
        try{
            String location =request.getParameter("location");
            // Re-derived from the request parameter rather than passed in, so the caller's request
            // must still carry the same location.
            location = new File(location).getAbsolutePath() + File.separator + "OSDHttpRepository";
            String oldLocation = OSDHttpRepositoryUtil.getInstance().getOSDHttpBaseDir();
            osdUtil.updateOSDParameter("http_repo_edit_in_progress", "true");
            osdUtil.updateOSDParameter("osdHttpRepo_temp", oldLocation);
            osdLogger.log(Level.FINE, "Updated OSDParams for \"osdrepository_temp\" as \"{0}\"", oldLocation.replace("\\", "\\\\"));
            osdLogger.log(Level.INFO, "Updating web server settings...");
            osdUtil.updateOSDParameter("osdHttpRepo.loc", location);
            addNewHttpRepoHistory(location);
            // Updated in DB. Update in web server conf.
            OSDHttpRepositoryUtil.getInstance().updateWebServerSettings(location);
            osdUtil.updateOSDParameter("http_repo_edit_in_progress", "false");
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while saving new HTTP Store location ", e);
            osdUtil.deleteOSDParameter("http_repo_edit_in_progress");
            throw e;
        }
    }

    /**
     * Retrieves HTTP Store related settings to be displayed on Conf page and
     * checks the current status of http repo.
     *
     * @param request - {@link HttpServletRequest}
     *
     * @return returns the request with required attributes.
     */
    public HttpServletRequest setHTTPSettings(HttpServletRequest request) {
        try{
        String oldStore = OSDUtil.getInstance().getOSDParameter("osdHttpRepo_temp");
        String currentHTTPLoc = OSDHttpRepositoryUtil.getInstance().getOSDHttpBaseDir();
        if(oldStore != null)
        {
            request.setAttribute("RepoChange", currentHTTPLoc);
        }
        String RepoChangeStatus = OSDUtil.getInstance().getOSDParameter("http_repo_edit_in_progress");
        // Any stored value, including the "false" written after a successful save, sets the
        // attribute; only deleting the parameter clears it.
        if(RepoChangeStatus != null)
        {
            request.setAttribute("httpRepoEditInProgress", true);
        }
        currentHTTPLoc = new File(currentHTTPLoc).getCanonicalPath();
        request.setAttribute("Current_location", currentHTTPLoc);
        }catch(Exception e){
            osdLogger.log(Level.WARNING,"Failed to set HTTP Settings ", e);
        }
        return request;
    }
    /**
     * Updates the http repository history, marking every entry as not the current repository.
     *
     */
    private void updateHttpRepoHistory()
    {
        try
        {
            UpdateQuery updateHttpRepositoryQuery;
            updateHttpRepositoryQuery = new UpdateQueryImpl("HTTPRepositoryHistory");
            updateHttpRepositoryQuery.setCriteria((Criteria) null);
            updateHttpRepositoryQuery.setUpdateColumn("IS_CURRENT_REPO", Boolean.FALSE);
            final Persistence per = (Persistence)BeanUtil.lookup("Persistence");
            per.update(updateHttpRepositoryQuery);
        }
        catch(Exception e)
        {
            osdLogger.log(Level.SEVERE,"exception in update",e);
        }
    }
    /**
     * Copies the common and customer specific upload directories from source to destination.
     *
     * @param source - current HTTP repository directory
     * @param destination - new HTTP repository directory
     */
    private void copyExecutables(String source, String destination)throws SyMException {

        File sourceDir = new File(source);
        File destDir = new File(destination);

        // Common sw upload directory
        File commonSWUploadDir = new File(sourceDir, "osduploads");
        if (commonSWUploadDir.exists()) {
            File commonSWUploadDestDir = new File(destDir, "osduploads");
            copyFoldersRecursively(commonSWUploadDir, commonSWUploadDestDir);
        }

        // customer specific sw upload directory
        Long[] customerIDs = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
        for (Long customerID : customerIDs) {
            String swuploadDir = customerID + File.separator + "osduploads";
            File custSWUploadDir = new File(sourceDir, swuploadDir);
            if (custSWUploadDir.exists()) {
                File custSWUploadDestDir = new File(destDir, swuploadDir);
                copyFoldersRecursively(custSWUploadDir, custSWUploadDestDir);
            }
        }
    }

    /**
     * xcopy each sub folder recursively.
     *
     * @param sourceDir folder to be copied
     * @param destinationDir to which foler to be pasted
     */
    private void copyFoldersRecursively(File sourceDir, File destinationDir)throws SyMException {

        File[] files = sourceDir.listFiles();
        osdLogger.log(Level.INFO, "Copying folder :: {0}", sourceDir.getAbsolutePath().replace("\\", "\\\\"));
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    String folderName = file.getName();
                    String sourceFolder = file.getAbsolutePath();
                    String destFolder = new File(destinationDir, folderName).getAbsolutePath();

                    xcopy(sourceFolder, destFolder);
                }
            }
        }
    }

    /**
     * Uses xcopy command to copy folders.
     *
     * @param source folder to be copied
     * @param destination target folder
     */
    private void xcopy(String source, String destination)throws SyMException {

        int status = 0;
        String errorMessage = "";
        Exception exception = null;

        Process process = null;
        String[] command = {"xcopy", source, destination, "/V", "/I", "/H", "/R", "/Y", "/E", "/Q"};

        Runtime runTime = Runtime.getRuntime();
        InputStreamReader inputStreamReader = null;
        BufferedReader commandOutput = null;
        try {
            process = runTime.exec(command);
            // Output is read only after the process exits, from stdout on success and from stderr
            // otherwise, and every line is logged.
            process.waitFor();
            status = process.exitValue();
            InputStream stream = (status == 0 ) ? process.getInputStream() : process.getErrorStream();//No I18N
            String s = null;
            String lastLine = null;
            inputStreamReader = new InputStreamReader(stream);
            commandOutput = new BufferedReader(inputStreamReader);
            osdLogger.log(Level.INFO, "Copying {0} to {1}", new Object[]{source.replace("\\", "\\\\"), destination.replace("\\", "\\\\")});
            while ((s = commandOutput.readLine()) != null) {
                osdLogger.log(Level.INFO, s);
                lastLine = s;
            }
            if(status != 0){
                // The last stderr line becomes the SyMException message that checkAndSaveHTTPStore
                // passes on as copy_error_msg.
                errorMessage = lastLine;
                status = -3;
                osdLogger.log(Level.WARNING, "Exit code :: {0} ", status);
            }
        } catch (InterruptedException e) {
            osdLogger.log(Level.WARNING, "InterruptedException while performing x-copy", e);
            errorMessage = e.getMessage();
            status = -4;
            exception = e;
        } catch (IOException e) {
            osdLogger.log(Level.WARNING, "IOException while performing x-copy", e);
            errorMessage = e.getMessage();
            status = -5;
            exception = e;
        } finally {
            try {
                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }
                if (commandOutput != null) {
                    commandOutput.close();
                }
            } catch (IOException ex) {
                osdLogger.log(Level.SEVERE, "IOException while performing x-copy", ex);
            }

            // Thrown inside finally so the readers are closed first; the method returns normally
            // only when the status is still 0.
            if(status != 0){
                throw new SyMException(status,errorMessage,exception);
            }
        }
        osdLogger.log(Level.INFO, "Exit value :: {0}", status);
    }

    /**
     * Marks every existing history row as not current, then inserts one row for newLocation. Only
     * LOCATION is set here, and the other columns are left to the persistence layer. Failures are
     * logged and rethrown.
     */
    private void addNewHttpRepoHistory(String newLocation) throws Exception
    {
        try
        {
            //Mark all existing entries as not current because a new one is getting added
            updateHttpRepoHistory();
            final Row newHttpRepo = new Row("HTTPRepositoryHistory");
            //Add the new Location as the new Entry
            newHttpRepo.set("LOCATION", newLocation);
            final DataObject dataObject = new WritableDataObject();
            dataObject.addRow(newHttpRepo);
            OSDUtil.getInstance().getPersistence().add(dataObject);
        }
        catch (final Exception e) {
            osdLogger.log(Level.SEVERE, "exception in updating new http repository location in the history", e);
            throw e;
        }
    }

      /**
       * Runs cmd.exe /C mkdir with the path in quotes and returns EXIT_VALUE, plus ERROR_MSG when
       * the exit code is nonzero. A path containing a quote is refused with EXIT_VALUE 1 without
       * running anything. After an InterruptedException or IOException, the returned properties
       * hold neither key.
       */
      private Properties mkdir(String directory) {
        Process process = null;
        String cmdInterpreter = "cmd.exe";//No I18N

        Runtime runTime = Runtime.getRuntime();
        Properties execStatus = new Properties();
        int exitValue = 0;

        // A quote cannot appear in a valid Windows path and would allow breaking out of the quoted argument
        if (directory.indexOf('"') >= 0) {
            execStatus.setProperty("ERROR_MSG", "Invalid directory name");// No I18N
            execStatus.setProperty("EXIT_VALUE", "1");// No I18N
            return execStatus;
        }
        // Quoted so that cmd.exe does not interpret special characters in the path
        String[] command = {cmdInterpreter, "/C", "mkdir", "\"" + directory + "\""};// No I18N

        InputStreamReader errorReader = null;
        BufferedReader commandOutput = null;
        try {
            process = runTime.exec(command);
            process.waitFor();
            exitValue = process.exitValue();

            String errorMessage = "";
            if (exitValue != 0) {
                InputStream errorStream = process.getErrorStream();
                errorReader = new InputStreamReader(errorStream);
                commandOutput = new BufferedReader(errorReader);
                // Only the first stderr line is kept as the error message.
                errorMessage = commandOutput.readLine();
                execStatus.setProperty("ERROR_MSG", errorMessage);// No I18N
                osdLogger.log(Level.FINE, "Coud not create directory :: " + errorMessage.replace("\\", "\\\\"));
            }
            execStatus.setProperty("EXIT_VALUE", "" + exitValue);// No I18N
        } catch (InterruptedException e) {
            osdLogger.log(Level.WARNING, "Interrupted exception while executing 'mkdir' command", e);
        } catch (IOException e) {
            osdLogger.log(Level.WARNING, "IOException while executing 'mkdir' command", e);
        } finally {
            try {
                if (commandOutput != null) {
                    commandOutput.close();
                }
            } catch (IOException ex) {
                osdLogger.log(Level.SEVERE, null, ex);
            }
        }

        return execStatus;
    }

    /**
     * Looks up the history row whose IS_CURRENT_REPO is true and returns its HTTP_REPOSITORY_ID.
     * On a NullPointerException it adds the current base directory as a new history row and looks
     * up again. Other exceptions are logged and rethrown.
     */
    public Long getCurrentHttpRepoId() throws Exception {
        try {
            final Criteria criteria = new Criteria(Column.getColumn("HTTPRepositoryHistory", "IS_CURRENT_REPO"), Boolean.TRUE, QueryConstants.EQUAL);
            DataObject dataObject = OSDUtil.getInstance().getPersistence().get("HTTPRepositoryHistory", criteria);
            // for some reasons we have not added the default httpreposiotory in the table,so the null exception will trigger.
            //And hence defaults to add the default one.
            Row httpLatestRow= dataObject.getRow("HTTPRepositoryHistory");
            // The id is read through toString and parsed, so any numeric column type gives a Long.
            return Long.parseLong(httpLatestRow.get("HTTP_REPOSITORY_ID").toString());
        }
        catch(NullPointerException e)
        {
            osdLogger.log(Level.SEVERE, "exception in fetching id", e);
            addNewHttpRepoHistory(OSDHttpRepositoryUtil.getInstance().getOSDHttpBaseDir());
            return getCurrentHttpRepoId();
        }
        catch (Exception e1) {
            osdLogger.log(Level.SEVERE, "exception in feching current http id", e1);
            throw e1;
        }
    }

}
