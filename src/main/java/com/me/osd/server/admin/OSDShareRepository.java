/*
 * Manages network-share repositories stored as ShareRepository rows, each linked to a branch
 * office through a ShareRepoToBranchOfficeRel row. It inserts them, looks them up, updates
 * credentials and availability, and deletes them, either fully or by changing their status.
 * Reachability and free space come from native Windows helpers. Those calls share one setup:
 * decrypt the stored credential, resolve the computer, domain and user names from the UNC path
 * with getShareUserAndDomainName, then call the handler. Branch office id 1 is the office that
 * getShareRepositoryDO(String, int, boolean) treats as non-remote. For other offices, credential
 * changes and deletions also regenerate that office's repository JSON.
 */
package com.me.osd.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.osd.server.constants.OSDAgentConstants;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.winaccess.DriverRepositoryHandler;
import com.me.osd.winaccess.OSDWinAccessProvider;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Stateless apart from the lazily created singleton and the shared logger, so every method works
 * only from its arguments and the database.
 */
public class OSDShareRepository {

    /**
     * Created on the first call to getInstance and reused afterwards; several methods reach it
     * through getInstance instead of this.
     */
    private static OSDShareRepository osdShareRepository = null;
    private static Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * Lazy creation is synchronized so concurrent first callers cannot create two instances.
     */
    public static synchronized OSDShareRepository getInstance() {
        if (osdShareRepository == null) {
            osdShareRepository = new OSDShareRepository();
        }
        return osdShareRepository;
    }

    /**
     * Inserts the repository row and its branch-office mapping in one DataObject and returns the
     * new id. It returns null when a mandatory argument is missing or the insert fails with a
     * DataAccessException. Other exceptions, such as those from the free-space lookup, propagate
     * to the caller.
     */
    public Long addShareRepository(String shareRepositoryName, String shareLocation, Long credentialID, int shareType, Long remoteOfficeID) throws Exception {
        Long shareRepositoryID = null;
        try {
            DataObject shareRepositoryDO = OSDUtil.getInstance().getPersistence().constructDataObject();
            // The empty DataObject is already built at this point, but nothing is written when a
            // mandatory field is missing.
            if (shareRepositoryName == null || shareLocation == null || credentialID == null) {
                osdLogger.log(Level.WARNING, "Mandatory fields were missing to add Share Repository");
                return shareRepositoryID;
            }
            Row shareRepositoryRow = new Row("ShareRepository");
            shareRepositoryRow.set("SHARE_REPOSITORY_NAME", shareRepositoryName);
            shareRepositoryRow.set("STORAGE_LOCATION", shareLocation);
            shareRepositoryRow.set("SHARE_CREDENTIAL_ID", credentialID);
            shareRepositoryRow.set("STORAGE_TYPE", shareType);
            // Repositories of other remote offices are marked as not available and not active
            if (remoteOfficeID == 1 || remoteOfficeID == -1) {
                // Only office ids 1 and -1 get a live free-space reading, which contacts the share
                // with its credential; other offices keep the column's default.
                shareRepositoryRow.set("REPOSITORY_FREE_SIZE", getShareFreeSpace(shareRepositoryRow.get("STORAGE_LOCATION").toString(), Long.parseLong(shareRepositoryRow.get("SHARE_CREDENTIAL_ID")
                        .toString())));
            }
            else {
                shareRepositoryRow.set("IS_SHARE_AVAILABLE", false);
                shareRepositoryRow.set("STATUS", -2);
            }
            // Creation and update times come from two separate clock reads, so they can differ by
            // a millisecond.
            shareRepositoryRow.set("CREATED_TIME", System.currentTimeMillis());
            shareRepositoryRow.set("LAST_UPDATE_TIME", System.currentTimeMillis());
            shareRepositoryDO.addRow(shareRepositoryRow);
            Row shareRepoROMappingRow = new Row("ShareRepoToBranchOfficeRel");
            shareRepoROMappingRow.set("BRANCH_OFFICE_ID", remoteOfficeID);
            // The id is read from the repository row before the insert so that the mapping row
            // carries the same key value. The final generated id is read back only after add
            // completes.
            shareRepoROMappingRow.set("SHARE_REPOSITORY_ID", shareRepositoryRow.get("SHARE_REPOSITORY_ID"));

            shareRepositoryDO.addRow(shareRepoROMappingRow);
            OSDUtil.getInstance().getPersistence().add(shareRepositoryDO);
            shareRepositoryID = (Long) shareRepositoryRow.get("SHARE_REPOSITORY_ID");
        }
        catch (DataAccessException e) {
            // Only DataAccessException is caught here, and the method then returns the still-null
            // id.
            osdLogger.log(Level.WARNING, "Exception in adding ShareRepository : ", e);
        }
        return shareRepositoryID;
    }

    /**
     * A null id builds no criteria, so no id filter is applied and the lookup spans every mapped
     * repository.
     */
    public DataObject getShareRepositoryDO(Long shareRepositoryID) throws Exception {
        try {
            Criteria shareRepositoryCriteria = null;
            if (shareRepositoryID != null) {
                shareRepositoryCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), shareRepositoryID,
                        QueryConstants.EQUAL);
            }
            return getShareRepositoryDO(shareRepositoryCriteria);
        }
        catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception while getting ShareRepository DO : ", e);
            throw e;
        }
    }

    /**
     * The inner join with the branch-office mapping means a repository without a mapping row never
     * appears in any lookup that goes through this method. The DataObject holds rows of both
     * tables.
     */
    public DataObject getShareRepositoryDO(Criteria shareRepositoryCriteria) throws Exception {
        try {
            SelectQuery query = new SelectQueryImpl(new Table("ShareRepository"));
            query.addJoin(new Join("ShareRepository", "ShareRepoToBranchOfficeRel",
                    new String[] { "SHARE_REPOSITORY_ID" }, new String[] { "SHARE_REPOSITORY_ID" }, Join.INNER_JOIN));
            query.setCriteria(shareRepositoryCriteria);
            query.addSelectColumn(Column.getColumn(null, "*"));
            return OSDUtil.getInstance().getPersistence().get(query);
        }
        catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception while getting ShareRepository DO : ", e);
            throw e;
        }
    }

    /**
     * Also joins Credential on SHARE_CREDENTIAL_ID, so repositories whose credential row is
     * missing are excluded as well.
     */
    public DataObject getShareRepositoryCredentialDO(Criteria shareRepositoryCriteria) throws Exception {
        try {
            SelectQuery query = new SelectQueryImpl(new Table("ShareRepository"));
            query.addJoin(new Join("ShareRepository", "Credential", new String[] { "SHARE_CREDENTIAL_ID" }, new String[] { "CREDENTIAL_ID" },
                    Join.INNER_JOIN));
            query.addJoin(new Join("ShareRepository", "ShareRepoToBranchOfficeRel",
                    new String[] { "SHARE_REPOSITORY_ID" }, new String[] { "SHARE_REPOSITORY_ID" }, Join.INNER_JOIN));
            query.setCriteria(shareRepositoryCriteria);
            query.addSelectColumn(Column.getColumn(null, "*"));
            return OSDUtil.getInstance().getPersistence().get(query);
        }
        catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception while getting ShareRepository DO : ", e);
            throw e;
        }
    }

    /**
     * Picks repositories of one storage type in one office that have STATUS 0, which is the value
     * validateAllShareRepository treats as active. Credential rows are included.
     */
    public DataObject getShareRepositoryCredentialDO(int storageType, Long roID) throws Exception {
        try {
            Criteria shareRepoCriteria = new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), storageType, QueryConstants.EQUAL);
            shareRepoCriteria = shareRepoCriteria.and(new Criteria(Column.getColumn("ShareRepository", "STATUS"), 0, QueryConstants.EQUAL));
            shareRepoCriteria = shareRepoCriteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), roID, QueryConstants.EQUAL));
            return getShareRepositoryCredentialDO(shareRepoCriteria);
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while getting ShareRepository DO : ", e);
            throw e;
        }
    }

    /**
     * Switches the credential and records whether the share is reachable with it. A new free-size
     * value is fetched only when the share is reported available; otherwise the stored size is
     * left unchanged.
     */
    public boolean updateShareCredential(Long shareID, Long credentialID, boolean isShareAvailable, Long remoteOfficeId) throws Exception {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("ShareRepository");
            updateQuery.setCriteria(new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), shareID, QueryConstants.EQUAL));
            updateQuery.setUpdateColumn("SHARE_CREDENTIAL_ID", credentialID);
            if (isShareAvailable) {
                // The storage location is read from the database first, so the share is queried
                // with the new credential before the update is written.
                updateQuery.setUpdateColumn("REPOSITORY_FREE_SIZE", getShareFreeSpace(OSDShareRepository.getInstance().getStorageLocation(shareID), credentialID));
            }
            updateQuery.setUpdateColumn("LAST_UPDATE_TIME", System.currentTimeMillis());
            updateQuery.setUpdateColumn("IS_SHARE_AVAILABLE", isShareAvailable);
            OSDUtil.getInstance().getPersistence().update(updateQuery);
            // Office 1 needs no JSON regeneration; every other office id, including -1, gets its
            // repository JSON rebuilt after the update.
            if (remoteOfficeId != 1) {
                OSDRemoteOfficeUtil.getInstance().generateRORepositoryJSON(remoteOfficeId);
            }
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while updating ShareRepository Credential : ", e);
            throw e;
        }
        return true;
    }

    /**
     * Maps each matching repository id to its LAST_UPDATE_TIME, for example {5 -> 1700000000000}.
     * Hashtable rejects null values, so every matched row needs a last-update time.
     */
    public Hashtable<Long, Long> getShareRepositoryHash(Criteria criteria) throws Exception {
        Hashtable<Long, Long> shareRepositoryHash = new Hashtable();
        try {
            String sharedRepositoryID = "SHARE_REPOSITORY_ID";
            String lastUpdateTime = "LAST_UPDATE_TIME";
            Iterator<Row> shareRepositoryIte = getShareRepositoryDO(criteria).getRows("ShareRepository");
            while (shareRepositoryIte.hasNext()) {
                Row shareRepositoryRow = shareRepositoryIte.next();
                shareRepositoryHash.put((Long) shareRepositoryRow.get(sharedRepositoryID), (Long) shareRepositoryRow.get(lastUpdateTime));
            }
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while getting ShareRepository Hashtable : ", e);
            throw e;
        }
        return shareRepositoryHash;
    }

    /**
     * Returns the first matching row's location, or null when no mapped repository has this id.
     */
    public String getStorageLocation(Long shareRepositoryId) throws Exception {
        try {
            Criteria criteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), shareRepositoryId, QueryConstants.EQUAL);
            DataObject shareDO = getShareRepositoryDO(criteria);
            if (shareDO.isEmpty()) {
                return null;
            }
            return shareDO.getFirstRow("ShareRepository").get("STORAGE_LOCATION").toString();
        }
        catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception caught while getting storagelocation : ", ex);
            throw ex;
        }
    }

    /**
     * Builds the data for the UI: only enabled share-type repositories of the given office. Each
     * id maps to its name, path and free size, and the size goes through getSizeString with false,
     * so the raw byte count becomes a display string.
     */
    public Hashtable<Long, Hashtable> getShareRepositoryHashUI(Long roID) throws Exception {
        try {
            Hashtable<Long, Hashtable> shareRepositoryHash = new Hashtable();
            String sharedRepositoryID = "SHARE_REPOSITORY_ID";
            String shareRepositoryName = "SHARE_REPOSITORY_NAME";
            String shareRepositoryPath = "STORAGE_LOCATION";
            String freeSize = "REPOSITORY_FREE_SIZE";
            Criteria enabledImageRepoCri = new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), OSDConstants.STORAGE_TYPE_SHARE,
                    QueryConstants.EQUAL);
            enabledImageRepoCri = enabledImageRepoCri
                    .and(new Criteria(Column.getColumn("ShareRepository", "STATUS"), OSDConstants.STORAGE_STATUS_ENABLED, QueryConstants.EQUAL));
            enabledImageRepoCri = enabledImageRepoCri
                    .and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), roID, QueryConstants.EQUAL));
            Iterator<Row> shareRepositoryIte = getShareRepositoryDO(enabledImageRepoCri).getRows("ShareRepository");
            while (shareRepositoryIte.hasNext()) {
                Hashtable shareDetails = new Hashtable();
                Row shareRepositoryRow = shareRepositoryIte.next();
                shareDetails.put(shareRepositoryName, shareRepositoryRow.get(shareRepositoryName));
                shareDetails.put(shareRepositoryPath, shareRepositoryRow.get(shareRepositoryPath));
                // REPOSITORY_FREE_SIZE is parsed from its string form, so every listed row needs a
                // value here.
                shareDetails.put(freeSize, OSDUtil.getInstance().getSizeString(Long.parseLong(shareRepositoryRow.get(freeSize).toString()), false));
                shareRepositoryHash.put((Long) shareRepositoryRow.get(sharedRepositoryID), shareDetails);
            }
            return shareRepositoryHash;
        }
        catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception caught while getting completeShareHash : ", ex);
            throw ex;
        }
    }

    /**
     * Returns the string "true" when the share is reachable, otherwise a localized error text. A
     * SyMException message replaces that text, and credential error codes get an extra HTML hint.
     * A credentialID of -1 means no credential: the check runs unlocked with a null user and
     * password.
     */
    public String validateShare(String sharePath, Long credentialID, boolean isFilePath, boolean checkWriteAccess) throws Exception {
        String userName = null;
        String password = null;
        String computerName = null;
        String domainName = null;
        String userNameWithDomain = null;
        boolean isADDomain = false;
        boolean isLocked = false;
        String returnVal = "";
        // Any quote character causes the first and last characters to be dropped, so a quoted path
        // such as "\\host\share" becomes \\host\share.
        if (sharePath.indexOf("\"") != -1) {
            sharePath = sharePath.substring(1, sharePath.length() - 1);
        }
        if (credentialID != -1) {
            isLocked = true;
            String[] credentialDetails = OSDUtil.getInstance().getCredentialDetails(credentialID);
            if (credentialDetails != null) {
                userName = credentialDetails[0];
                password = ApiFactoryProvider.getCryptoAPI().decrypt(credentialDetails[1], Integer.parseInt(credentialDetails[2]));
            }
            Hashtable<String, String> userDomainNameHash = getShareUserAndDomainName(credentialID, sharePath, userName, true);
            userNameWithDomain = userDomainNameHash.get("UserName");
            domainName = userDomainNameHash.get("DOMAIN_NAME");
            computerName = userDomainNameHash.get("COMPUTER_NAME");
            isADDomain = Boolean.parseBoolean(userDomainNameHash.get("IS_AD_DOMAIN"));
            osdLogger.log(Level.INFO, "Username with domain : " + userNameWithDomain);
        }
        int validInt = -1;
        try {
            // The generic share error is the default result, and it stays the result when the
            // native call returns a code other than 0, 1 or 2.
            returnVal = I18N.getMsg("osd.common.NW_SHARE_ERROR", new Object[0]);
            if (sharePath != null) {
                // Result codes as handled below: 1 means accessible, 0 means access denied, and 2
                // means the path does not exist.
                validInt = OSDWinAccessProvider.getInstance().nativeIsShareAccessible(null, userNameWithDomain, password, sharePath, isLocked, isFilePath);
                osdLogger.log(Level.INFO, "Return share validation : " + validInt);
                if (1 == validInt) {
                    returnVal = "true";
                    // A write test is meaningful only for folders, so it is skipped for file
                    // paths. It creates a test item whose name is "ShareRepository" followed by a
                    // 4-character random code. Its outcome only reassigns validInt; the "true"
                    // result is kept.
                    if (!isFilePath && checkWriteAccess) {
                        validInt = DriverRepositoryHandler.getInstance()
                                .CheckWriteAccessOnShareFolder(sharePath, computerName, domainName, userName, password, isADDomain,
                                        "ShareRepository" + OSDDeploymentUtil.getInstance().generateRandomCode(4), true);
                    }
                }
                else if (0 == validInt) {
                    returnVal = I18N.getMsg("osd.common.NW_SHARE_NO_ACCESS", new Object[0]);
                }
                else if (2 == validInt) {
                    returnVal = I18N.getMsg("osd.common.NW_SHARE_NOT_EXIST", new Object[0]);
                }
            }
        }
        catch (SyMException ex) {
            osdLogger.log(Level.WARNING, "Exception in validateShare with checkShareAccessibility....", ex.getMessage());
            returnVal = ex.getMessage();
            validInt = ex.getErrorCode();
            // The error code is boxed to Integer for the contains check, so CREDENTIAL_ERROR_CODES
            // must hold Integer values for a match.
            if (Arrays.asList(OSDAgentConstants.CREDENTIAL_ERROR_CODES).contains(validInt)) {
                returnVal = returnVal + "<br><span class=\"bodytext\">"
                        + I18N.getMsg("osd.common.CREDENTIAL_ERROR", new Object[] { credentialID }) + "</span>";
            }
        }
        return returnVal;
    }

    /**
     * Returns JSON with FREE_SPACE in bytes and ERROR_MESSAGE. On success the message is the
     * localized available-space text. On a SyMException FREE_SPACE becomes -1 and the message is
     * the exception text, followed by a network or credential hint when the error code belongs to
     * one of those groups.
     */
    public JSONObject getShareFreeSpaceInfo(Long shareRepositoryID, boolean isImageRepo) throws Exception {
        JSONObject shareFreeSpaceJSON = new JSONObject();
        String shareFreeSpaceStr = "";
        long freeSpace = -1;
        try {
            freeSpace = getShareFreeSpace(shareRepositoryID);
            if (isImageRepo) {
                // For image repositories the space that in-progress images are expected to take is
                // subtracted, and the result is floored at zero.
                freeSpace = getImageInProgressSizes(freeSpace, shareRepositoryID);
            }
            shareFreeSpaceStr = I18N.getMsg("osd.common.AVAILABLE_SPACE", new Object[0]) + " : " + OSDUtil.getInstance().getSizeString(freeSpace, false);
        }
        catch (SyMException e) {
            freeSpace = -1;
            shareFreeSpaceStr = e.getMessage();
            int errorCode = e.getErrorCode();
            // The repository row is reloaded only to fill the hint message; a failure here escapes
            // the catch block and propagates.
            DataObject shareRepositoryDO = OSDUtil
                    .getInstance()
                    .getPersistence()
                    .get("ShareRepository",
                            new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), shareRepositoryID, QueryConstants.EQUAL));
            Row shareRepositoryRow = shareRepositoryDO.getRow("ShareRepository");

            String shareName = shareRepositoryRow.get("SHARE_REPOSITORY_NAME").toString();
            String sharePath = shareRepositoryRow.get("STORAGE_LOCATION").toString();
            Long credentialID = (Long) shareRepositoryRow.get("SHARE_CREDENTIAL_ID");
            int shareType = (Integer) shareRepositoryRow.get("STORAGE_TYPE");

            if (Arrays.asList(OSDAgentConstants.NETWORK_ERROR_CODES).contains(errorCode)) {
                shareFreeSpaceStr = shareFreeSpaceStr + "<br><span class=\"greytext\">"
                        + I18N.getMsg("osd.repository.share.SHARE_NETWORK_ERROR", new Object[0]) + "</span>";
            }
            else if (Arrays.asList(OSDAgentConstants.CREDENTIAL_ERROR_CODES).contains(errorCode)) {
                shareFreeSpaceStr = shareFreeSpaceStr
                        + "<br><span class=\"greytext\">"
                        + I18N.getMsg("osd.repository.share.SHARE_CREDENTIAL_ERROR", new Object[] { credentialID, shareName, sharePath.replace("\\", "\\\\"), shareRepositoryID, shareType })
                        + "</span>";
            }

        }
        shareFreeSpaceJSON.put("FREE_SPACE", freeSpace);
        shareFreeSpaceJSON.put("ERROR_MESSAGE", shareFreeSpaceStr);
        return shareFreeSpaceJSON;
    }

    /**
     * Sums the in-progress image sizes on one repository for images with IMAGE_STATUS 2 and
     * subtracts that sum from freeSpace. For example, free 100 with one row whose PARTITION_ID is
     * -1 and IMAGE_SIZE 30 gives 70. Any exception is logged, and the unadjusted value is still
     * returned after the floor.
     */
    public long getImageInProgressSizes(Long freeSpace, Long shareRepositoryId) {
        try {
            long imageInProgressSize = 0;
            SelectQuery imageDetailsQuery = new SelectQueryImpl(new Table("ImageDetails"));
            imageDetailsQuery.addJoin(new Join("ImageDetails", "ImageInProgress",
                    new String[] { "IMAGE_ID" }, new String[] { "IMAGE_ID" }, Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_LOCATION_ID"), shareRepositoryId, QueryConstants.EQUAL);
            // Only images in status 2 whose IMAGE_LOCATION_ID is this repository are counted, and
            // the inner join keeps only those that have an ImageInProgress row.
            criteria = criteria.and(Column.getColumn("ImageDetails", "IMAGE_STATUS"), Integer.valueOf(2), QueryConstants.EQUAL);
            imageDetailsQuery.setCriteria(criteria);
            imageDetailsQuery.addSelectColumn(new Column(null, "*"));
            DataObject dataObject = OSDUtil.getInstance().getPersistence().get(imageDetailsQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator<Row> rowIterator = dataObject.getRows("ImageInProgress");
                while (rowIterator.hasNext()) {
                    Row imageDetailsRow = rowIterator.next();
                    // Rows with PARTITION_ID -1 add their IMAGE_SIZE; other rows lower the total
                    // only when both their completed size and completed percent are positive, and
                    // otherwise change nothing.
                    if (((Long) imageDetailsRow.get("PARTITION_ID")) == -1) {
                        imageInProgressSize = imageInProgressSize + (Long) imageDetailsRow.get("IMAGE_SIZE");
                    }
                    else if (((Long) imageDetailsRow.get("COMPLETED_SIZE")) > 0 && ((Float) imageDetailsRow.get("COMPLETED_PERCENT")) > 0) {
                        imageInProgressSize = imageInProgressSize - (Long) imageDetailsRow.get("IMAGE_SIZE");
                    }
                }
                freeSpace = freeSpace - imageInProgressSize;
            }
        }
        catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Exception in getImageInProgressSizes:", e);
        }
        // The floor keeps callers from seeing a negative size, for example 20 free with 50 in
        // progress yields 0.
        if (freeSpace < 0) {
            freeSpace = 0L;
        }
        return freeSpace;
    }

    /**
     * Loads the repository's path and credential by id and delegates to the path-based overload.
     * Only SyMException is logged here; both it and other exceptions reach the caller.
     */
    public long getShareFreeSpace(Long shareRepositoryID) throws Exception {
        try {
            DataObject shareRepositoryDO = OSDUtil.getInstance().getPersistence()
                    .get("ShareRepository",
                            new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), shareRepositoryID, QueryConstants.EQUAL));
            Row shareRepositoryRow = shareRepositoryDO.getRow("ShareRepository");
            String saveLocation = shareRepositoryRow.get("STORAGE_LOCATION").toString();
            Long credentialID = (Long) shareRepositoryRow.get("SHARE_CREDENTIAL_ID");
            return getShareFreeSpace(saveLocation, credentialID);
        }
        catch (SyMException e) {
            osdLogger.log(Level.WARNING, "Exception in getShareFreeSpace....", e);
            throw e;
        }
    }

    /**
     * Returns the free bytes reported by the native handler, or 0 when the path is null. As in
     * validateShare, a path containing a quote loses its first and last characters, and -1 means
     * no credential.
     */
    public long getShareFreeSpace(String sharePath, Long credentialID) throws Exception {
        String userName = null;
        String password = null;
        String computerName = null;
        boolean isADDomain = false;
        String domainName = null;
        long freeSpace = 0;
        if (sharePath.indexOf("\"") != -1) {
            sharePath = sharePath.substring(1, sharePath.length() - 1);
        }
        if (credentialID != -1) {
            String[] credentialDetails = OSDUtil.getInstance().getCredentialDetails(credentialID);
            if (credentialDetails != null) {
                userName = credentialDetails[0];
                password = ApiFactoryProvider.getCryptoAPI().decrypt(credentialDetails[1], Integer.parseInt(credentialDetails[2]));
            }
            // The combined flag is false, so the user name stays plain and the domain is passed to
            // the native call as a separate argument.
            Hashtable<String, String> userDomainNameHash = getShareUserAndDomainName(credentialID, sharePath, userName, false);
            userName = userDomainNameHash.get("UserName");
            domainName = userDomainNameHash.get("DOMAIN_NAME");
            computerName = userDomainNameHash.get("COMPUTER_NAME");
            isADDomain = Boolean.parseBoolean(userDomainNameHash.get("IS_AD_DOMAIN"));
            osdLogger.log(Level.INFO, "Username with domain : " + userName);
        }
        try {
            if (sharePath != null) {
                freeSpace = DriverRepositoryHandler.getInstance().GetShareFolderFreeSpace(sharePath, computerName, domainName, userName, password, isADDomain);
                osdLogger.log(Level.INFO, "Free Space in Share {0} : {1}", new Object[] { sharePath, freeSpace });
            }
        }
        catch (SyMException ex) {
            osdLogger.log(Level.WARNING, "Exception in getShareFreeSpace....", ex);
            throw ex;
        }
        return freeSpace;
    }

    /**
     * Derives the connection details from the credential's managed domain and the UNC path. It
     * stores DOMAIN_NAME, UserName, COMPUTER_NAME and IS_AD_DOMAIN (as "true" or "false") in the
     * returned table. The credential must belong to a managed domain that has an IS_AD_DOMAIN
     * value, or unboxing it fails.
     */
    public Hashtable<String, String> getShareUserAndDomainName(Long credentialID, String sharePath, String userName, boolean combinedUserAndDomainName) throws Exception {
        Hashtable<String, String> shareUserDomainNameHash = new Hashtable<String, String>();
        try {
            String domainName = null;
            String computerName = null;
            Criteria credentialCri = new Criteria(Column.getColumn("ManagedDomainCredentialRel", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL);
            DataObject domainDO = SoMADUtil.getInstance().getManagedDomainsDO(credentialCri);
            Boolean isADDomain = (Boolean) domainDO.getFirstValue("ManagedDomain", "IS_AD_DOMAIN");
            // The search for a backslash starts at index 2, past the leading double backslash:
            // \\server yields "server" by itself. For \\server\share\dir the next backslash is at
            // index 8, so the text between index 2 and 8, "server", is the computer name.
            if (sharePath.indexOf("\\", 2) == -1) {
                computerName = sharePath.substring(sharePath.indexOf("\\\\") + 2);
            }
            else {
                computerName = sharePath.substring(sharePath.indexOf("\\\\") + 2, sharePath.indexOf("\\", 2));
            }
            // In an AD domain the domain's NetBIOS name is used. For a workgroup the share's host
            // acts as the domain, so \\server\share with user bob becomes server\bob when
            // combined.
            if (isADDomain) {
                domainName = domainDO.getFirstValue("Resource", "DOMAIN_NETBIOS_NAME").toString();
            }
            else {
                domainName = computerName;
            }
            if (combinedUserAndDomainName) {
                userName = domainName + "\\" + userName;
            }
            shareUserDomainNameHash.put("DOMAIN_NAME", domainName);
            shareUserDomainNameHash.put("UserName", userName);
            shareUserDomainNameHash.put("COMPUTER_NAME", computerName);
            shareUserDomainNameHash.put("IS_AD_DOMAIN", isADDomain.toString());
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getShareUserAndDomainName....", e);
            throw e;
        }
        return shareUserDomainNameHash;
    }

    public Hashtable<String, String> getShareUserAndDomainName(Long credentialID, String userName) throws Exception {
        Hashtable<String, String> shareUserDomainNameHash = new Hashtable<String, String>();
        try {
            String domainName = null;
            Criteria credentialCri = new Criteria(Column.getColumn("ManagedDomainCredentialRel", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL);
            DataObject domainDO = SoMADUtil.getInstance().getManagedDomainsDO(credentialCri);
            domainName = domainDO.getFirstValue("Resource", "DOMAIN_NETBIOS_NAME").toString();
            userName = domainName + "\\" + userName;

            shareUserDomainNameHash.put("DOMAIN_NAME", domainName);
            shareUserDomainNameHash.put("UserName", userName);
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getShareUserAndDomainName....", e);
            throw e;
        }
        return shareUserDomainNameHash;
    }

    /**
     * Rechecks every active repository of office 1 whose storage type is not 1, except the ids in
     * the list. Each check stores availability, a fresh free size when reachable, and the update
     * time. All rows are written in one update at the end, so an exception part way through
     * discards every change and is only logged.
     */
    public void validateAllShareRepository(List shareReposNotToValidate) throws Exception {
        try {
            Criteria shareRepositoryCriteria = new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), Integer.valueOf(1),
                    QueryConstants.NOT_EQUAL);
            shareRepositoryCriteria = shareRepositoryCriteria.and(new Criteria(Column.getColumn("ShareRepository", "STATUS"), Integer.valueOf(0), QueryConstants.EQUAL));
            shareRepositoryCriteria = shareRepositoryCriteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), Integer.valueOf(1), QueryConstants.EQUAL));
            // The exclusion list is passed as an array to NOT_IN; the list must be non-null.
            shareRepositoryCriteria = shareRepositoryCriteria.and(new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), shareReposNotToValidate.toArray(), QueryConstants.NOT_IN));
            DataObject shareRepositoryDO = getShareRepositoryDO(shareRepositoryCriteria);
            Iterator<Row> shareRepositoryRows = shareRepositoryDO.getRows("ShareRepository");
            while (shareRepositoryRows.hasNext()) {
                boolean checkWriteAccess = false;
                Row shareRepositoryRow = shareRepositoryRows.next();
                String sharePath = shareRepositoryRow.get("STORAGE_LOCATION").toString();
                Long credentialID = Long.valueOf(shareRepositoryRow.get("SHARE_CREDENTIAL_ID").toString());
                int storageType = Integer.parseInt(shareRepositoryRow.get("STORAGE_TYPE").toString());
                // Share and driver-library repositories must be writable, driver repositories need
                // only read access, and any other type keeps the default of no write test.
                if (storageType == OSDConstants.STORAGE_TYPE_SHARE || storageType == OSDConstants.STORAGE_TYPE_DRIVER_LIBRARY) {
                    checkWriteAccess = true;
                }
                else if (storageType == OSDConstants.STORAGE_TYPE_DRIVER) {
                    checkWriteAccess = false;
                }
                // Paths are validated as folders (isFilePath false), and only the exact string
                // "true", ignoring case, counts as available.
                String returnValue = validateShare(sharePath, credentialID, false, checkWriteAccess);
                if (returnValue.equalsIgnoreCase("true")) {
                    shareRepositoryRow.set("IS_SHARE_AVAILABLE", true);
                    shareRepositoryRow.set("REPOSITORY_FREE_SIZE", getShareFreeSpace(sharePath, credentialID));
                }
                else {
                    shareRepositoryRow.set("IS_SHARE_AVAILABLE", false);
                }
                shareRepositoryRow.set("LAST_UPDATE_TIME", System.currentTimeMillis());
                shareRepositoryDO.updateRow(shareRepositoryRow);
            }
            OSDUtil.getInstance().getPersistence().update(shareRepositoryDO);
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception caught while validating all Share Repository : ", e);
        }
    }

    /**
     * Finds active (STATUS 0) repositories with this exact location and type, either in office 1
     * or, for remote-office shares, in any other office. Callers use it to detect duplicate paths.
     */
    public DataObject getShareRepositoryDO(String sharePath, int shareType, boolean isRemoteOfficeShare) throws Exception {
        DataObject shareDO;
        try {
            Criteria shareCriteria = new Criteria(Column.getColumn("ShareRepository", "STORAGE_LOCATION"), sharePath, QueryConstants.EQUAL, false);
            shareCriteria = shareCriteria.and(Column.getColumn("ShareRepository", "STORAGE_TYPE"), shareType, QueryConstants.EQUAL);
            shareCriteria = shareCriteria.and(Column.getColumn("ShareRepository", "STATUS"), Integer.valueOf(0), QueryConstants.EQUAL);
            if (isRemoteOfficeShare) {
                shareCriteria = shareCriteria
                        .and(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), Integer.valueOf(1), QueryConstants.NOT_EQUAL);
            }
            else {
                shareCriteria = shareCriteria.and(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), Integer.valueOf(1), QueryConstants.EQUAL);
            }
            shareDO = getShareRepositoryDO(shareCriteria);
        }
        catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception caught while getting ShareRepository DO : ", ex);
            throw ex;
        }
        return shareDO;
    }

    /**
     * Returns true when no matching active repository exists, so true means the path is still free
     * to use.
     */
    public boolean validateSharePathAI(String sharePath, int shareType, boolean isRemoteOfficeShare) throws Exception {
        boolean validateSharePathAI;
        try {
            DataObject shareDO = getShareRepositoryDO(sharePath, shareType, isRemoteOfficeShare);
            validateSharePathAI = shareDO.isEmpty();
        }
        catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception caught while validating  sharePathAI  : ", ex);
            throw ex;
        }
        return validateSharePathAI;
    }

    /**
     * Looks only at office 1 repositories and returns the first match's name, or null when none
     * exists.
     */
    public String getShareName(String sharePath, int shareType) throws Exception {
        try {
            DataObject shareDO = getShareRepositoryDO(sharePath, shareType, false);
            if (shareDO.isEmpty()) {
                return null;
            }
            return shareDO.getFirstValue("ShareRepository", "SHARE_REPOSITORY_NAME").toString();
        }
        catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception caught in getting shareName : ", ex);
            throw ex;
        }
    }

    /**
     * If the repository still holds images, its row is kept with STATUS -1 and the images are
     * removed only when deleteImages is set. Otherwise the row is deleted outright. All failures
     * are logged and swallowed, so callers get no signal that the delete failed.
     */
    public void deleteShareRepository(Long repositoryID, Long roID, boolean deleteImages) {
        Criteria repoCri = new Criteria(new Column("ShareRepository", "SHARE_REPOSITORY_ID"), repositoryID, QueryConstants.EQUAL);
        try {
            if (OSDImagingUtil.getInstance().isImageExisting(repositoryID)) {
                UpdateQuery updateQuery = new UpdateQueryImpl("ShareRepository");
                updateQuery.setUpdateColumn("STATUS", -1);
                updateQuery.setCriteria(repoCri);
                OSDUtil.getInstance().getPersistence().update(updateQuery);
                if (deleteImages) {
                    OSDImagingUtil.getInstance().deleteAllImagesFromShare(repositoryID);
                }
            }
            else {
                OSDUtil.getInstance().getPersistence().delete(repoCri);
            }
            // Offices other than 1 get their repository JSON rebuilt after either kind of delete.
            if (roID != 1) {
                OSDRemoteOfficeUtil.getInstance().generateRORepositoryJSON(roID);
            }
        }
        catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception caught in deleting Image repository : ", ex);
        }
    }

    /**
     * Selects repositories by name from the given array and writes the new HTTP status through the
     * DataObject. A DataAccessException is only logged.
     */
    public void updateHTTPStatusOfShareRepositories(Object[] shareRepoNames, int httpStatus) throws Exception {
        try {
            Criteria httpStatusCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_NAME"), shareRepoNames, QueryConstants.IN, false);
            DataObject shareRepoDO = OSDUtil.getInstance().getPersistence().get("ShareRepository", httpStatusCriteria);
            shareRepoDO.set("ShareRepository", "HTTP_STATUS", httpStatus);
            OSDUtil.getInstance().getPersistence().update(shareRepoDO);
        }
        catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception while updating HTTP status of Share repositories.." + e);
        }
    }

    /**
     * Each repository is handled on its own: a failure is logged and the loop moves on. Every
     * entry needs STORAGE_LOCATION and a Long SHARE_CREDENTIAL_ID.
     */
    public void openNetworkConnectionForShareRepositories(Hashtable<Long, Hashtable<String, Object>> reposToOpenCon) {
        for (Long shareRepoID : reposToOpenCon.keySet()) {
            Hashtable<String, Object> repoHash = reposToOpenCon.get(shareRepoID);
            try {
                openNetworkConnectionForShareRepository(repoHash.get("STORAGE_LOCATION").toString(), (Long) repoHash.get("SHARE_CREDENTIAL_ID"));
            }
            catch (Exception e) {
                osdLogger.log(Level.WARNING, "Exception while opening Network connection for Share repositories...", e);
            }
        }
    }

    /**
     * Resolves computer, domain and AD flag from the path and credential, then opens a native
     * connection with the plain user name and separate domain. The handler's code is returned,
     * with 0 treated as success and any other value logged.
     */
    public int openNetworkConnectionForShareRepository(String sharePath, Long credentialID) throws Exception {
        int response;
        String userName = null;
        String password = null;
        try {
            String[] credentialDetails = OSDUtil.getInstance().getCredentialDetails(credentialID);
            if (credentialDetails != null) {
                userName = credentialDetails[0];
                password = ApiFactoryProvider.getCryptoAPI().decrypt(credentialDetails[1], Integer.parseInt(credentialDetails[2]));
            }
            Hashtable<String, String> userDomainNameHash = OSDShareRepository.getInstance().getShareUserAndDomainName(credentialID, sharePath, userName, true);
            response = DriverRepositoryHandler.getInstance().OpenNetworkConnection(sharePath, userDomainNameHash.get("COMPUTER_NAME"), userDomainNameHash.get("DOMAIN_NAME"), userName, password,
                    Boolean.parseBoolean(userDomainNameHash.get("IS_AD_DOMAIN")));
            if (response != 0) {
                osdLogger.log(Level.WARNING, "Share repository " + sharePath + " is not accessible with error code: " + response);
            }

        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while opening Network connection for Share repository.." + e);
            throw e;
        }
        return response;
    }

    /**
     * Returns the native close result, where any non-zero value is logged as a failure.
     */
    public int closeNetworkConnectionForShareRepository(String sharePath) throws Exception {
        int response = -1;
        try {

            response = DriverRepositoryHandler.getInstance().CloseNetworkConnection(sharePath);
            if (response != 0) {
                osdLogger.log(Level.WARNING, "Failed to close share path with share repository " + sharePath + " is not accessible with error code: " + response);
            }

        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while closing Network connection for Share repository.." + e);
            throw e;
        }
        return response;
    }

    /**
     * Lists id, name and location of repositories joined to images whose STATUS is 0, converted to
     * JSON, or null on any error.
     */
    public JSONObject getImageCreatedRepositoryDetails() {
        try {
            SelectQuery imageRepositoryQuery = new SelectQueryImpl(Table.getTable("ShareRepository"));
            imageRepositoryQuery.addJoin(new Join("ShareRepository", "ImageDetails",
                    new String[] { "SHARE_REPOSITORY_ID" }, new String[] { "IMAGE_LOCATION_ID" }, Join.INNER_JOIN));
            imageRepositoryQuery.addSelectColumn(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"));
            imageRepositoryQuery.addSelectColumn(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_NAME"));
            imageRepositoryQuery.addSelectColumn(Column.getColumn("ShareRepository", "STORAGE_LOCATION"));
            Criteria activeImageCriteria = new Criteria(Column.getColumn("ImageDetails", "STATUS"), Integer.valueOf(0), QueryConstants.EQUAL);
            imageRepositoryQuery.setCriteria(activeImageCriteria);
            DataObject imageRepositoryDO = OSDUtil.getInstance().getPersistence().get(imageRepositoryQuery);
            return Do2JsonConverter.getJsonObject(imageRepositoryDO);
        }
        catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception getImageRepositoryDetails() : ", ex);
            return null;
        }
    }

    /**
     * Returns true when no repository in the office already uses this path and type, regardless of
     * status. Any exception yields false, the same answer as a duplicate.
     */
    public boolean validateRemoteOfficeSharePath(String sharePath, long remoteOfficeId, int shareType) {
        try {
            Criteria sharePathCriteria = new Criteria(Column.getColumn("ShareRepository", "STORAGE_LOCATION"), sharePath, QueryConstants.EQUAL, false);
            sharePathCriteria = sharePathCriteria.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), shareType, QueryConstants.EQUAL));
            sharePathCriteria = sharePathCriteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeId, QueryConstants.EQUAL));
            return OSDShareRepository.getInstance().getShareRepositoryDO(sharePathCriteria).isEmpty();
        }
        catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in validating remote office share path, " + ex);
            return false;
        }
    }

    /**
     * Returns true when the repository is absent from the office or has STATUS -1, the value
     * written when a delete has to keep the row; errors are rethrown.
     */
    public boolean validateRemoteOfficeShareRepository(Long roID, Long repoID) throws Exception {
        try {
            Criteria sharePathCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), repoID, QueryConstants.EQUAL);
            sharePathCriteria = sharePathCriteria.and(new Criteria(Column.getColumn("ShareRepository", "STATUS"), Integer.valueOf(-1), QueryConstants.NOT_EQUAL));
            sharePathCriteria = sharePathCriteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), roID, QueryConstants.EQUAL));
            return OSDShareRepository.getInstance().getShareRepositoryDO(sharePathCriteria).isEmpty();
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while validating Remote Office Share repository...", e);
            throw e;
        }
    }

    /**
     * Returns repositories, with their office mapping, whose credential is linked to the given
     * domain resource. The inner joins drop repositories that lack either link.
     */
    public DataObject getShareRepoDomainDO(Long domainID) throws Exception {
        try {
            SelectQuery shareRepoQuery = new SelectQueryImpl(new Table("ShareRepository"));
            shareRepoQuery.addJoin(new Join("ShareRepository", "ShareRepoToBranchOfficeRel",
                    new String[] { "SHARE_REPOSITORY_ID" }, new String[] { "SHARE_REPOSITORY_ID" }, Join.INNER_JOIN));
            shareRepoQuery.addJoin(new Join("ShareRepository", "ManagedDomainCredentialRel",
                    new String[] { "SHARE_CREDENTIAL_ID" }, new String[] { "CREDENTIAL_ID" }, Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("ManagedDomainCredentialRel", "DOMAINRESOURCE_ID"), domainID, QueryConstants.EQUAL);
            shareRepoQuery.setCriteria(criteria);
            shareRepoQuery.addSelectColumn(new Column(null, "*"));
            return OSDUtil.getInstance().getPersistence().get(shareRepoQuery);
        }
        catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting Share repo Domain DO...", e);
            throw e;
        }
    }

}
