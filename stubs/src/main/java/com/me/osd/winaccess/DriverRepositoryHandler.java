// Stand-in for the product's native (JNI) driver-repository handler, Windows code that is not on this machine.
// Share paths are folders here (backslashes read as separators); the file work is done for real on them.
package com.me.osd.winaccess;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

import com.me.devicemanagement.framework.server.exception.SyMException;

public class DriverRepositoryHandler {

	private static final DriverRepositoryHandler HANDLER = new DriverRepositoryHandler();

	public static DriverRepositoryHandler getInstance() {
		return HANDLER;
	}

	static File file(String sharePath) {
		return new File(sharePath.replace('\\', '/'));
	}

	public int OpenNetworkConnection(String sharePath, String computerName, String domainName, String userName, String password, boolean isADDomain) {
		return file(sharePath).isDirectory() ? 0 : 53;
	}

	public int CloseNetworkConnection(String sharePath) {
		return 0;
	}

	public int CheckWriteAccessOnShareFolder(String sharePath, String computerName, String domainName, String userName, String password, boolean isADDomain,
			String testFolderName, boolean delete) throws SyMException {
		File testFolder = new File(file(sharePath), testFolderName);
		if (!testFolder.mkdirs()) {
			throw new SyMException(5, "Access is denied to " + sharePath, null);
		}
		if (delete) {
			testFolder.delete();
		}
		return 1;
	}

	public void CreateFolderOnShare(String sharePath, String computerName, String domainName, String userName, String password, boolean isADDomain, String folderName) {
		new File(file(sharePath), folderName).mkdirs();
	}

	public long GetShareFolderFreeSpace(String sharePath, String computerName, String domainName, String userName, String password, boolean isADDomain) throws SyMException {
		if (!file(sharePath).exists()) {
			throw new SyMException(53, "The network path was not found: " + sharePath, null);
		}
		return file(sharePath).getUsableSpace();
	}

	public long GetShareFolderSize(String sharePath, String computerName, String domainName, String userName, String password, boolean isADDomain) {
		return file(sharePath).exists() ? FileUtils.sizeOf(file(sharePath)) : 0L;
	}

	public int MoveDirectory(String fromPath, String fromComputer, String fromDomain, String fromUser, String fromPassword, boolean fromIsAD, String toPath,
			String toComputer, String toDomain, String toUser, String toPassword, boolean toIsAD) {
		try {
			File to = file(toPath);
			if (to.exists()) {
				FileUtils.copyDirectory(file(fromPath), to);
				FileUtils.deleteDirectory(file(fromPath));
			} else {
				FileUtils.moveDirectory(file(fromPath), to);
			}
			return 0;
		} catch (Exception e) {
			return 1;
		}
	}

	/** The .inf files under folderPath of the share (all when folderPath is empty), as full share paths. */
	public ArrayList<String> ScanDriverRepository(String sharePath, String computerName, String domainName, String userName, String password, boolean isADDomain,
			String folderPath, Integer scanType, String modifiedAfter) {
		ArrayList<String> infFiles = new ArrayList<String>();
		File root = folderPath == null || folderPath.isEmpty() ? file(sharePath) : file(folderPath);
		long after = modifiedAfter == null || modifiedAfter.isEmpty() ? 0L : Long.parseLong(modifiedAfter);
		if (root.isDirectory()) {
			try {
				Files.walk(root.toPath()).filter(p -> p.toString().toLowerCase().endsWith(".inf")).filter(p -> p.toFile().lastModified() > after)
						.forEach(p -> infFiles.add(p.toString()));
			} catch (Exception e) {
				// an unreadable folder has no drivers to list
			}
		}
		return infFiles;
	}
}
