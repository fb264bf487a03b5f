// Stand-in for the product's native (JNI) Windows access. What is plain file work on a path is done for real on this
// machine (share paths are folders here). What only Windows can answer - remote PCs (agent push-install, reachability,
// network browsing), WinPE/ADK tools, USB disks, the OS version - is answered plainly in the shape the callers parse:
// the PCs of the host's directory description (ADAccessProvider) are the reachable ones, each a folder under the
// server home (computers/NAME) that agent copies and installs land in; no USB disk is attached, the OS is unknown.
// The installed WinPE tools are the ADK folders that the host settings name (osd.winpe.tools). The media builder lays
// out the folder of a medium as its callers read it: media/ holds the medium's PE_TOOL_INFO and its drivers, PXE_BOOT/
// the same files for PXE media, and an ISO medium is an archive of media/ in the place of a bootable image. No WinPE
// tool is downloaded. The network browser lists the directory description and this machine's folders as shares.
package com.me.osd.winaccess;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.onpremise.winaccess.ADAccessProvider;

public class OSDWinAccessProvider {

	/** The Windows error "The network path was not found", for calls that need a remote PC. */
	public static final int ERROR_BAD_NETPATH = 53;
	private static final OSDWinAccessProvider PROVIDER = new OSDWinAccessProvider();

	public static OSDWinAccessProvider getInstance() {
		return PROVIDER;
	}

	private static File file(String path) {
		return DriverRepositoryHandler.file(path);
	}

	/** 1: the share path is a folder (or file) that can be read; 2: it does not exist; 0: no access. */
	public int nativeIsShareAccessible(Object handle, String userName, String password, String sharePath, boolean isLocked, boolean isFilePath) {
		File share = file(sharePath);
		if (!share.exists() || share.isDirectory() == isFilePath) {
			return 2;
		}
		return share.canRead() ? 1 : 0;
	}

	public ArrayList<String> isFilesExisting(String computerName, String domainName, String userName, String password, boolean isADDomain, String[] paths) {
		ArrayList<String> missing = new ArrayList<String>();
		for (String path : paths) {
			if (!file(path).exists()) {
				missing.add(path);
			}
		}
		return missing;
	}

	public int DeleteFileFromRemote(boolean isADDomain, String computerName, String userName, String domainName, String password, String path) {
		File target = file(path);
		if (!target.exists()) {
			return 2;
		}
		return FileUtils.deleteQuietly(target) ? 0 : 5;
	}

	public boolean checkDiskDrive(String drive) throws SyMException {
		return file(drive).exists();
	}

	public ArrayList getDiskDrive() throws SyMException {
		return new ArrayList();
	}

	/** The .inf files of the repositories ([{STORAGE_LOCATION, ...}]). */
	public ArrayList<String> getDriverList(String repositoryDetails) throws SyMException {
		ArrayList<String> infFiles = new ArrayList<String>();
		JSONArray repositories = new JSONArray(repositoryDetails);
		for (int i = 0; i < repositories.length(); i++) {
			for (File inf : DriverRepositoryHandler.infFiles(repositories.getJSONObject(i).getString("STORAGE_LOCATION"), 0L)) {
				infFiles.add(inf.getPath());
			}
		}
		return infFiles;
	}

	/** The ADK folders of osd.winpe.tools that hold WinPE's copype.cmd, as usable tools of version 10. */
	public String getPETools() throws SyMException {
		JSONArray tools = new JSONArray();
		for (String path : ADAccessProvider.list(System.getProperty("osd.winpe.tools"))) {
			File tool = file(path).getAbsoluteFile();
			if (new File(tool, "Assessment and Deployment Kit/Windows Preinstallation Environment/copype.cmd").isFile()) {
				JSONObject features = new JSONObject().put("DEPLOYMENT_TOOLS", "1").put("USMT", "1").put("WINDOWS_PE", "1");
				tools.put(new JSONObject().put("PE_VERSION", 10).put("PE_TOOL_PATH", tool.getPath() + File.separator).put("IS_PE_USABLE", "1").put("FEATURES_INSTALLED", features));
			}
		}
		return tools.length() == 0 ? "" : new JSONObject().put("PEtoolDetail", tools).toString();
	}

	public Object getPEInstallPath() {
		return "";
	}

	public int getOSValue() {
		return 0;
	}

	public String getSystemErrorMsg(long errorCode) {
		return "Windows error " + errorCode;
	}

	public String createPEMedia(String tempPath, String toolPath, int toolVersion, int mediaFor, int architecture, String driverDetails, String mediaInfo) throws SyMException {
		return layOutMedia(tempPath, toolPath, driverDetails, new String[0], mediaInfo);
	}

	public String modifyPEMedia(String tempPath, String toolPath, int toolVersion, int mediaFor, int architecture, String driverDetails, String[] files, String mediaInfo) throws SyMException {
		return layOutMedia(tempPath, toolPath, driverDetails, files, mediaInfo);
	}

	/**
	 * The medium's folder: the drivers of the removed .inf files (files) taken out of media/Drivers, the folder of each
	 * selected .inf (STORAGE_LOCATION) copied in as media/Drivers/NAME, the PE_TOOL_INFO written, and for PXE media the
	 * files copied to PXE_BOOT. Answers {"PECreator": null}, or {"PECreator": {"DriverList": [{"DRIVER_LOCATION": .inf}]}}
	 * naming the .inf files not found; a tool path that is no folder here fails as a DLL not found (108).
	 */
	private String layOutMedia(String tempPath, String toolPath, String driverDetails, String[] files, String mediaInfo) throws SyMException {
		if (!file(toolPath).isDirectory()) {
			throw new SyMException(108, "No WinPE tool is installed at " + toolPath, null);
		}
		File media = new File(tempPath, "media");
		File drivers = new File(media, "Drivers");
		JSONArray notAdded = new JSONArray();
		try {
			for (String inf : files) {
				FileUtils.deleteQuietly(new File(drivers, FilenameUtils.getBaseName(inf)));
			}
			JSONArray selected = new JSONArray(driverDetails);
			for (int i = 0; i < selected.length(); i++) {
				String location = selected.getJSONObject(i).getString("STORAGE_LOCATION");
				File inf = file(location);
				if (inf.isFile()) {
					FileUtils.copyDirectory(inf.getParentFile(), new File(drivers, FilenameUtils.getBaseName(inf.getName())), File::isFile);
				} else {
					notAdded.put(new JSONObject().put("DRIVER_LOCATION", location));
				}
			}
			media.mkdirs();
			FileUtils.writeStringToFile(new File(media, "PE_TOOL_INFO.json"), mediaInfo, "UTF-8");
			File pxeBoot = new File(tempPath, "PXE_BOOT");
			FileUtils.deleteDirectory(pxeBoot);
			if (new JSONObject(mediaInfo).getJSONObject("PE_TOOL_INFO").getLong("PE_MEDIA_TYPE") == 1L) {
				FileUtils.copyDirectory(media, pxeBoot);
			}
		} catch (Exception e) {
			throw new SyMException(102, "The media files could not be written: " + e.getMessage(), e);
		}
		return new JSONObject().put("PECreator", notAdded.length() == 0 ? JSONObject.NULL : new JSONObject().put("DriverList", notAdded)).toString();
	}

	/**
	 * The medium copied out of its folder: an ISO medium (3) as the file destinationPath, other media as the files of
	 * media/ in the folder destinationPath, emptied first when formatDisk.
	 */
	public boolean copyPEMedia(String tempPath, String destinationPath, int mediaType, boolean formatDisk, String toolPath, int toolVersion, int architecture) {
		File media = new File(tempPath, "media");
		File destination = file(destinationPath);
		try {
			if (mediaType != 3) {
				if (formatDisk && destination.isDirectory()) {
					FileUtils.cleanDirectory(destination);
				}
				FileUtils.copyDirectory(media, destination);
				return true;
			}
			try (ZipOutputStream iso = new ZipOutputStream(new FileOutputStream(destination))) {
				for (File content : FileUtils.listFiles(media, null, true)) {
					iso.putNextEntry(new ZipEntry(media.toPath().relativize(content.toPath()).toString().replace('\\', '/')));
					FileUtils.copyFile(content, iso);
					iso.closeEntry();
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public void unMountPEMedia(String tempPath, String toolPath) throws SyMException {
	}

	public String downloadPEtool(String downloadPath) {
		return new JSONObject().put("PE_DOWNLOAD_RESULT", new JSONObject().put("PROCESS_ID", 0L)).toString();
	}

	/** RETURN_STATUS 2: the download did not run (no Windows ADK installer here). */
	public String getDownloadStatus(String downloadPath, long processId, boolean isInstall, boolean isDeleteDownload) {
		return new JSONObject().put("PE_STATUS_RESULT", new JSONObject().put("RETURN_STATUS", 2)).toString();
	}

	/**
	 * The folder under the server home (computers/NAME) that stands for a PC of the host's directory description, named
	 * by its name or DNS name; null for any other computer, which is not reachable.
	 */
	static File computerFolder(String computerName) {
		String name = computerName == null ? "" : computerName.replaceAll("^\\\\+", "").split("\\.")[0];
		for (String domain : ADAccessProvider.list(System.getProperty("osd.directory.domains"))) {
			for (String computer : ADAccessProvider.list(ADAccessProvider.describedDomain(domain).getProperty("computers"))) {
				if (computer.equalsIgnoreCase(name)) {
					return new File(System.getProperty("server.home"), "computers" + File.separator + computer.toUpperCase());
				}
			}
		}
		return null;
	}

	/** A described PC answers; any other is "The network path was not found". */
	static File reach(String computerName) throws SyMException {
		File folder = computerFolder(computerName);
		if (folder == null) {
			throw new SyMException(ERROR_BAD_NETPATH, "The network path was not found: " + computerName, null);
		}
		folder.mkdirs();
		return folder;
	}

	/** The agent's error report (admin$ share of the PC: its folder) copied to this machine. */
	public boolean copyReport(String computerName, String userName, String password, String sourcePath, String destinationPath) {
		File folder = computerFolder(computerName);
		File report = folder == null ? null : new File(folder, new File(sourcePath.replace('\\', '/')).getName());
		try {
			if (report == null || !report.isFile()) {
				return false;
			}
			FileUtils.copyFile(report, new File(destinationPath));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean isComputerReachable(String computerName, String domainName, String userName, String password) {
		return computerFolder(computerName) != null;
	}

	/**
	 * The network browser's children of an element of the given type: the described domains (type 2) of the network (1),
	 * the computers (3, named \\NAME) of a domain, the shares (4) of a computer - the folders of this machine's share
	 * folder (osd.directory.shares, default the server home's shares) - and the folders (4) and files (5) of a folder.
	 */
	public List addNEChildren(String domainName, String name, String path, int type) {
		List children = new ArrayList();
		if (type == 1) {
			for (String domain : ADAccessProvider.list(System.getProperty("osd.directory.domains"))) {
				children.add(new OSDNetworkElementProvider(domain, domain, 2, true));
			}
		} else if (type == 2) {
			Properties domain = ADAccessProvider.describedDomain(name);
			for (String computer : ADAccessProvider.list(domain == null ? null : domain.getProperty("computers"))) {
				children.add(new OSDNetworkElementProvider("\\\\" + computer, "\\\\" + computer, 3, true));
			}
		} else {
			File folder = type == 3 ? new File(System.getProperty("osd.directory.shares", new File(System.getProperty("server.home"), "shares").getPath())) : file(path);
			File[] files = folder.listFiles();
			for (File child : files == null ? new File[0] : files) {
				if (type == 4 || child.isDirectory()) {
					children.add(new OSDNetworkElementProvider(child.getName(), child.getAbsolutePath(), child.isDirectory() ? 4 : 5, child.isDirectory()));
				}
			}
		}
		return children;
	}

	/** The same, browsed with a credential's account. */
	public List addNEChildren(String userName, String password, String name, String path, int type) {
		return addNEChildren(null, name, path, type);
	}

	/** The desktop-management agent installed on a described PC (recorded in its folder). */
	public int installAgent(boolean isADDomain, boolean isInstall, int agentType, String computerName, String domainName, String userName, String password,
			String agentPath, String serverName, String serverIP, String serverPort, String protocol, int httpsPort, String systemDirectory, String arg15,
			String arg16, int arg17, long arg18) throws SyMException {
		return mark(reach(computerName), "dcagent.installed", isInstall);
	}

	/** The described PC validates its agent set-up. */
	public int ValidateAgent(boolean isADDomain, boolean arg2, int arg3, String computerName, String domainName, String userName, String password, String arg8,
			String arg9, int arg10, String arg11, String arg12, int arg13, long arg14, String arg15, String arg16) throws SyMException {
		reach(computerName);
		return 0;
	}

	/** The OSD agent installed on, or removed from, a described PC (recorded in its folder). */
	public int InstallOrUninstallOSDAgent(boolean isADDomain, boolean isInstall, String computerName, String domainName, String userName, String password,
			String systemDirectory, String arg8, int arg9) throws SyMException {
		return mark(reach(computerName), "osdagent.installed", isInstall);
	}

	private static int mark(File folder, String name, boolean present) throws SyMException {
		File marker = new File(folder, name);
		try {
			if (present) {
				marker.createNewFile();
			} else {
				marker.delete();
			}
			return 0;
		} catch (Exception e) {
			throw new SyMException(5, "Access is denied: " + marker, e);
		}
	}

	/** The agent's installer files and the server's configuration copied to the described PC's folder. */
	public int CopyAgentInstallFiles(boolean isADDomain, int arg2, String computerName, String domainName, String userName, String password, String sourcePath,
			String systemDirectory, String configPath) throws SyMException {
		File folder = reach(computerName);
		try {
			FileUtils.copyDirectory(file(sourcePath), new File(folder, "agent"));
			FileUtils.copyFileToDirectory(new File(file(configPath), "OSDConfig.json"), folder);
			return 0;
		} catch (Exception e) {
			throw new SyMException(5, "The agent could not be copied to " + computerName + ": " + e.getMessage(), e);
		}
	}
}
