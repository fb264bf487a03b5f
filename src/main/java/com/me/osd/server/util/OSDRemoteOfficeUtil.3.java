package com.me.osd.server.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.devicemanagement.onpremise.start.StartupUtil;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class OSDRemoteOfficeUtil {

    private Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * This method generates PXE Server zip
     *
     * @return void
     */
    public void generatePXEServerZip() throws Exception {
        FileOutputStream streamToWriteZip = null;
        try {
            OSDUtil osdUtilObj = OSDUtil.getInstance();
            String serverInstalledPath = osdUtilObj.getServerInstallationPath();
            String agentFolderPath = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "agent";
            File zipFile = new File(agentFolderPath + File.separator + "PXE-Server.zip");
            if (zipFile.exists()) {
                zipFile.delete();
            }
            ArrayList<Hashtable<String, String>> filesToZip = new ArrayList<Hashtable<String, String>>();
            addBinFolderToZip(serverInstalledPath, filesToZip);
            addConfFolderToZip(serverInstalledPath, filesToZip);
            addJREFolderToZip(serverInstalledPath, filesToZip);
            addLibFolderToZip(serverInstalledPath, filesToZip);
            streamToWriteZip = new FileOutputStream(zipFile);
            osdUtilObj.createFolderZip("", filesToZip, streamToWriteZip);

            new File(serverInstalledPath + File.separator + "conf" + File.separator + "OSDeployer" + File.separator + "tftpSettingsTemp.conf").delete();
            this.osdLogger.log(Level.INFO, "PXE Server zip created successfully...");
        } catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception in PXE server zip creation : ", e);
            return;
        } finally {
            if (streamToWriteZip != null) {
                streamToWriteZip.close();
            }
        }
    }

    /**
     * This method adds the files present in bin folder of Server
     * installation path to zip
     *
     * @return void
     */
    private void addBinFolderToZip(String serverInstalledPath, ArrayList<Hashtable<String, String>> filesToZip) throws Exception {
        OSDUtil osdUtilObj = OSDUtil.getInstance();
        String serverBinPath = serverInstalledPath + File.separator + "bin";
        osdUtilObj.addFilesToZipList(filesToZip, serverBinPath + File.separator + "osd-tftp.bat", "bin", "");
        osdUtilObj.addFilesToZipList(filesToZip, serverBinPath + File.separator + "wrapper.exe", "bin", "");
        osdUtilObj.addFilesToZipList(filesToZip, serverBinPath + File.separator + "run.jar", "bin", "");
        osdUtilObj.addFilesToZipList(filesToZip, serverBinPath + File.separator + "IPHandler.bat", "bin", "");
    }

    /**
     * This method adds the files present in conf Server installation path to
     * zip
     *
     * @return void
     */
    private void addConfFolderToZip(String serverInstalledPath, ArrayList<Hashtable<String, String>> filesToZip) throws Exception {
        OSDUtil osdUtilObj = OSDUtil.getInstance();
        String serverConfPath = serverInstalledPath + File.separator + "conf";
        osdUtilObj.addFilesToZipList(filesToZip, serverConfPath + File.separator + "wrapper-arch.conf", "conf", "");
        osdUtilObj.addFilesToZipList(filesToZip, serverConfPath + File.separator + "wrapper-license-tftp.conf", "conf", "");
        osdUtilObj.addFilesToZipList(filesToZip, serverConfPath + File.separator + "wrapper-license.conf", "conf", "");
        osdUtilObj.addFilesToZipList(filesToZip, serverConfPath + File.separator + "wrapper-prelaunch.conf", "conf", "");
        osdUtilObj.addFilesToZipList(filesToZip, serverConfPath + File.separator + "wrapper-user.conf", "conf", "");
        osdUtilObj.addFilesToZipList(filesToZip, serverConfPath + File.separator + "wrapper.conf", "conf", "");
        osdUtilObj.addFilesToZipList(filesToZip, serverConfPath + File.separator + "wrapper_linux.conf", "conf", "");
        osdUtilObj.addFilesToZipList(filesToZip, serverConfPath + File.separator + "wrapper_tftp.conf", "conf", "");
        osdUtilObj.addFilesToZipList(filesToZip, serverConfPath + File.separator + "osdTFTPLogging.properties", "conf", "");
        osdUtilObj.addFilesToZipList(filesToZip, serverConfPath + File.separator + "logging.properties", "conf", "");
        addTFTPSettingsConfToZip(filesToZip, serverConfPath);
    }

    /**
     * This method adds tftpsettings.conf file present in Server installation
     * path to zip
     *
     * @return void
     */
    private void addTFTPSettingsConfToZip(ArrayList<Hashtable<String, String>> filesToZip, String confPath) throws Exception {
        String tftpConfFilePath = confPath + File.separator + "OSDeployer" + File.separator + "tftpSettings.conf"; //NO I18N
        String tftpTempConfFilePath = confPath + File.separator + "OSDeployer" + File.separator + "tftpSettingsTemp.conf"; //NO I18N
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            File tftpConfFile = new File(tftpConfFilePath);
            File tftpTempConfFile = new File(tftpTempConfFilePath);
            FileUtils.copyFile(tftpConfFile, tftpTempConfFile);
            Properties prop = new Properties();
            fis = new FileInputStream(tftpTempConfFilePath);
            prop.load(fis);
            //Create temp conf for pxe server with rel path of pxe_boot folder location
            prop.setProperty("TFTP_ROOT_DIRECTORY", ".." + File.separator + ".." + File.separator + "PXE_BOOT" + File.separator + "PXE_BOOT" + File.separator);

            fos = new FileOutputStream(tftpTempConfFilePath);
            prop.store(fos, "# This file contains settings for TFTP Server hosting"); //NO I18N
        } catch (IOException e) {
            this.osdLogger.log(Level.WARNING, "Exception while adding tftpSettings.conf to PXE server zip..." + e);
        } finally {
            if (fis != null) {
                fis.close();
            }
            if (fos != null) {
                fos.close();
            }
        }
        OSDUtil.getInstance().addFilesToZipList(filesToZip, tftpTempConfFilePath, "conf" + File.separator + "OSDeployer", "tftpSettings.conf");
    }

    /**
     * This method adds the files present in JRE folder of Server installation
     * path to zip
     *
     * @return void
     */
    private void addJREFolderToZip(String serverInstalledPath, ArrayList<Hashtable<String, String>> filesToZip) throws Exception {
        OSDUtil osdUtilObj = OSDUtil.getInstance();
        String serverJREPath = serverInstalledPath + File.separator + "jre";
        addJREBinFolderToZip(serverJREPath, filesToZip);
        addJRELibFolderToZip(serverJREPath, filesToZip);
        osdUtilObj.addFilesToZipList(filesToZip, serverJREPath + File.separator + "COPYRIGHT", "jre", "");
        osdUtilObj.addFilesToZipList(filesToZip, serverJREPath + File.separator + "LICENSE", "jre", "");
        osdUtilObj.addFilesToZipList(filesToZip, serverJREPath + File.separator + "Welcome.html", "jre", "");
        osdUtilObj.addFilesToZipList(filesToZip, serverJREPath + File.separator + "README.txt", "jre", "");
        osdUtilObj.addFilesToZipList(filesToZip, serverJREPath + File.separator + "THIRDPARTYLICENSEREADME.txt", "jre", "");
    }

    /**
     * This method adds the files present in JRE/bin folder of Server
     * installation path to zip
     *
     * @return void
     */
    private void addJREBinFolderToZip(String serverJREPath, ArrayList<Hashtable<String, String>> filesToZip) throws Exception {
        OSDUtil osdUtilObj = OSDUtil.getInstance();
        String serverJREBinPath = serverJREPath + File.separator + "bin";
        String jreBinFolder = "jre" + File.separator + "bin";
        osdUtilObj.addFilesToZipList(filesToZip, serverJREBinPath + File.separator + "server" + File.separator + "Xusage.txt", jreBinFolder + File.separator + "server", "");
        osdUtilObj.addFilesToZipList(filesToZip, serverJREBinPath + File.separator + "server" + File.separator + "jvm.dll", jreBinFolder + File.separator + "server", "");
        osdUtilObj.addFilesToZipList(filesToZip, serverJREBinPath + File.separator + "java.dll", jreBinFolder, "");
        osdUtilObj.addFilesToZipList(filesToZip, serverJREBinPath + File.separator + "java.exe", jreBinFolder, "");
        osdUtilObj.addFilesToZipList(filesToZip, serverJREBinPath + File.separator + "management.dll", jreBinFolder, "");
        osdUtilObj.addFilesToZipList(filesToZip, serverJREBinPath + File.separator + "msvcr100.dll", jreBinFolder, "");
        osdUtilObj.addFilesToZipList(filesToZip, serverJREBinPath + File.separator + "net.dll", jreBinFolder, "");
        osdUtilObj.addFilesToZipList(filesToZip, serverJREBinPath + File.separator + "nio.dll", jreBinFolder, "");
        osdUtilObj.addFilesToZipList(filesToZip, serverJREBinPath + File.separator + "verify.dll", jreBinFolder, "");
        osdUtilObj.addFilesToZipList(filesToZip, serverJREBinPath + File.separator + "zip.dll", jreBinFolder, "");
    }

    /**
     * This method adds the files present in JRE/lib folder of Server
     * installation path to zip
     *
     * @return void
     */
    private void addJRELibFolderToZip(String serverJREPath, ArrayList<Hashtable<String, String>> filesToZip) throws Exception {
        OSDUtil osdUtilObj = OSDUtil.getInstance();
        String serverJRELibPath = serverJREPath + File.separator + "lib";
        String jreLibFolder = "jre" + File.separator + "lib";
        String jreArchFolderName = "i386";
        if (StartupUtil.isDCProduct64bit()) {
            jreArchFolderName = "amd64";
        }
        osdUtilObj.addFilesToZipList(filesToZip, serverJRELibPath + File.separator + jreArchFolderName + File.separator + "jvm.cfg", jreLibFolder + File.separator + jreArchFolderName, "");
        osdUtilObj.addFilesToZipList(filesToZip, serverJRELibPath + File.separator + "meta-index", jreLibFolder, "");
        osdUtilObj.addFilesToZipList(filesToZip, serverJRELibPath + File.separator + "management-agent.jar", jreLibFolder, "");
        osdUtilObj.addFilesToZipList(filesToZip, serverJRELibPath + File.separator + "rt.jar", jreLibFolder, "");
        osdUtilObj.addFilesToZipList(filesToZip, serverJRELibPath + File.separator + "jsse.jar", jreLibFolder, "");
        osdUtilObj.addFilesToZipList(filesToZip, serverJRELibPath + File.separator + "jvm.hprof.txt", jreLibFolder, "");
        osdUtilObj.addFilesToZipList(filesToZip, serverJRELibPath + File.separator + "fontconfig.bfc", jreLibFolder, "");
        osdUtilObj.addFilesToZipList(filesToZip, serverJRELibPath + File.separator + "tzdb.dat", jreLibFolder, "");
        osdUtilObj.addFilesToZipList(filesToZip, serverJRELibPath + File.separator + "tzmappings", jreLibFolder, "");
        osdUtilObj.addFilesToZipList(filesToZip, serverJRELibPath + File.separator + "currency.data", jreLibFolder, "");
        osdUtilObj.addFilesToZipList(filesToZip, serverJRELibPath + File.separator + "flavormap.properties", jreLibFolder, "");
        osdUtilObj.addFilesToZipList(filesToZip, serverJRELibPath + File.separator + "hijrah-config-umalqura.properties", jreLibFolder, "");
        osdUtilObj.addFilesToZipList(filesToZip, serverJRELibPath + File.separator + "logging.properties", jreLibFolder, "");
        osdUtilObj.addFilesToZipList(filesToZip, serverJRELibPath + File.separator + "net.properties", jreLibFolder, "");
        osdUtilObj.addFilesToZipList(filesToZip, serverJRELibPath + File.separator + "fontconfig.properties.src", jreLibFolder, "");

    }

    /**
     * This method adds the files present in lib folder of Server installation
     * path to zip
     *
     * @return void
     */
    private void addLibFolderToZip(String serverInstalledPath, ArrayList<Hashtable<String, String>> filesToZip) throws Exception {
        OSDUtil osdUtilObj = OSDUtil.getInstance();
        String serverLibPath = serverInstalledPath + File.separator + "lib";
        String native32BitFolder = "native" + File.separator + "32bit";
        String native64BitFolder = "native" + File.separator + "64bit";
        osdUtilObj.addFilesToZipList(filesToZip, serverLibPath + File.separator + "OSDeployer.jar", "lib", "");
        osdUtilObj.addFilesToZipList(filesToZip, serverLibPath + File.separator + "TFTP.jar", "lib", "");
        osdUtilObj.addFilesToZipList(filesToZip, serverLibPath + File.separator + "wrapper.jar", "lib", "");
        osdUtilObj.addFilesToZipList(filesToZip, serverLibPath + File.separator + "DMFramework.jar", "lib", "");
        osdUtilObj.addFilesToZipList(filesToZip, serverLibPath + File.separator + native32BitFolder + File.separator + "wrapper.dll", "lib" + File.separator + native32BitFolder, "");
        osdUtilObj.addFilesToZipList(filesToZip, serverLibPath + File.separator + native64BitFolder + File.separator + "wrapper.dll", "lib" + File.separator + native64BitFolder, "");
        osdUtilObj.addFilesToZipList(filesToZip, serverLibPath + File.separator + "tomcat" + File.separator + "tomcat-juli.jar", "lib" + File.separator + "tomcat", "");

    }

    /**
     * This method hosts the PE media of the given RO for PXE by updating its
     * ROConfig and the PXE media publish status
     *
     * @param roID The remote Office ID
     */
    public void hostPXEMediaForRO(Long roID) throws Exception {
        try {
            osdLogger.log(Level.INFO, "Hosting PXE media for RemoteOffice : " + roID);
            JSONObject mediaDetailsJSON = getPeMediaForRO(roID);
            String peMediaName = "";
            if (mediaDetailsJSON.has("PE_MEDIA_NAME")) {
                peMediaName = mediaDetailsJSON.get("PE_MEDIA_NAME").toString();
            }
            modifyROConfigJSON(roID, "PXEMediaZipPath", peMediaName.isEmpty() ? "" : OSDUtil.getInstance().getOSDPEMediaPath(peMediaName));
            modifyROConfigJSON(roID, "PXEPublishVersion", String.valueOf(System.currentTimeMillis()));
            OSDRemoteOfficeUtil.getInstance().updatePXEMediaPublishStatus(roID, -1, null);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in hosting PXE media for Remote Office : ", e);
            OSDRemoteOfficeUtil.getInstance().updatePXEMediaPublishStatus(roID, 0, null);
        }
    }

    /**
     * This method creates PXE_BOOT.zip from the PXE_BOOT folder of the given
     * media path, if the zip does not exist yet
     *
     * @return false if the zip could not be created
     */
    public boolean createPXEZip(String modifiedMediaPath, String peMediaName) throws Exception {
        String mediaPath = modifiedMediaPath + File.separator + "PXE_BOOT.zip"; //NO I18N
        FileOutputStream streamToWriteZip = null;
        try {
            osdLogger.log(Level.INFO, "Creating PXE_BOOT zip for remote Office...");
            File zipFile = new File(mediaPath);
            if (!zipFile.exists()) {
                ArrayList<Hashtable<String, String>> filesToZip = new ArrayList<Hashtable<String, String>>();
                OSDUtil.getInstance().addFilesToZipList(filesToZip, modifiedMediaPath + File.separator + "PXE_BOOT", "", "");
                streamToWriteZip = new FileOutputStream(zipFile);
                OSDUtil.getInstance().createFolderZip("", filesToZip, streamToWriteZip);
            }
            osdLogger.log(Level.INFO, "PXE_BOOT zip created for remote Office...");
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in hosting PXE media for Remote Office : ", e);
            new File(mediaPath).delete();
            return false;
        } finally {
            if (streamToWriteZip != null) {
                streamToWriteZip.close();
            }
        }
        return true;
    }

    /**
     * This method modifies the OSDROConfig for all available RO based on the
     * roIDs If roIDs is null, it will change the OSDROConfig of all RO
     * available
     *
     * @param roIDs The roIDs of ROs
     * @param paramName The param name
     * @param paramValue The ROConfigJSON param value
     * @Return void
     *
     */
    public void modifyOSDROConfigForAllRO(Object[] roIDs, String paramName, Object paramValue) throws Exception {
        try {
            Criteria roCriteria = null;
            if (roIDs != null && roIDs.length > 0) {
                roCriteria = new Criteria(Column.getColumn("OSDPolicyToBranchOfficeRel", "BRANCH_OFFICE_ID"), roIDs, 8);
            }
            modifyOSDROConfigForAllRO(roCriteria, paramName, paramValue);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while modifying ROConfig JSON for all Remote Office : ", e);
        }
    }

    /**
     * This method modifies the OSDROConfig for all available RO based on the
     * roCriteria If roCriteria is null, it will change the OSDROConfig of all
     * RO available
     *
     * @param roCriteria The roCriteria
     * @param paramName The param name
     * @param paramValue The ROConfigJSON param value
     * @Return void
     *
     */
    public void modifyOSDROConfigForAllRO(Criteria roCriteria, String paramName, Object paramValue) throws Exception {
        try {
            DataObject roDO = getROPolicyDO(roCriteria);
            Iterator<Row> roIterator = roDO.getRows("OSDPolicyToBranchOfficeRel");
            while (roIterator.hasNext()) {
                Long roID = (Long) roIterator.next().get("BRANCH_OFFICE_ID");
                modifyROConfigJSON(roID, paramName, paramValue);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while modifying ROConfig JSOn for all Remote Office : ", e);
        }
    }

    /**
     * This method gets ROPolicy DO for a ROID specifies If roID is null, it
     * will return DO of all RO available
     *
     * @param roID The remote Office ID
     * @Return ROPolicyDO The DO of ROPolicy
     *
     */
    public DataObject getROPolicyDO(Long roID) throws Exception {
        try {
            Criteria roCriteria = null;
            if (roID != null) {
                roCriteria = new Criteria(Column.getColumn("OSDPolicyToBranchOfficeRel", "BRANCH_OFFICE_ID"), roID, 0);
            }
            return getROPolicyDO(roCriteria);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception while getting ROPolicyDO : " + e);
            throw e;
        }
    }

    /**
     * This method gets ROPolicy DO for the given criteria If roCriteria is
     * null, it will return DO of all RO available
     *
     * @param roCriteria The roCriteria
     * @Return ROPolicyDO The DO of ROPolicy
     *
     */
    public DataObject getROPolicyDO(Criteria roCriteria) throws Exception {
        try {
            return OSDUtil.getInstance().getPersistence().get("OSDPolicyToBranchOfficeRel", roCriteria);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception while getting ROPolicyDO : " + e);
            throw e;
        }
    }

    /**
     * This method will return remote Officce details to be excluded form image
     * replication based on image id
     *
     * @param imageId The imageId of the image to be replicated
     * @Return excludeRemoteOffices The remote offices to be excluded from image
     * replication
     *
     */
    public ArrayList getExcludeRemoteOfficeFromReplication(Long imageId) throws Exception {
        ArrayList excludeRemoteOffices = new ArrayList();
        try {
            int[] imageReplicationSuccessStatuses = {2, 1, 7, 6, 4, -1, -3};
            Criteria notYetReplicated = new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), imageReplicationSuccessStatuses, 8);
            Criteria dsInstalled = new Criteria(Column.getColumn("OSDDSDetails", "DS_STATUS"), Integer.valueOf(-1), 0);
            notYetReplicated = notYetReplicated.and(new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_ID"), imageId, 0));
            notYetReplicated = notYetReplicated.or(dsInstalled);
            SelectQuery osdDsSelectQuery = new SelectQueryImpl(Table.getTable("OSDDSDetails"));
            osdDsSelectQuery.addJoin(new Join("OSDDSDetails", "ShareRepoToBranchOfficeRel", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, 2));
            osdDsSelectQuery.addJoin(new Join("ShareRepoToBranchOfficeRel", "ImageReplicationDetails", new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, 1));
            osdDsSelectQuery.setCriteria(notYetReplicated);
            osdDsSelectQuery.addSelectColumn(new Column(null, "*"));
            DataObject osdDsDO = OSDUtil.getInstance().getPersistence().get(osdDsSelectQuery);
            if (!osdDsDO.isEmpty()) {
                Iterator<Row> rows = osdDsDO.getRows("OSDDSDetails");
                while (rows.hasNext()) {
                    excludeRemoteOffices.add(((Long) rows.next().get("BRANCH_OFFICE_ID")).longValue());
                }
            }
        } catch (Exception ex) {
            this.osdLogger.log(Level.WARNING, "Excpetion in getting to exclude remote office details from replication..", ex);
        }
        return excludeRemoteOffices;
    }
    
}
