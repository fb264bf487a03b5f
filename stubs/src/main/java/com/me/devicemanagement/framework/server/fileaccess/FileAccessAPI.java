// Stand-in for the framework's file access API: plain file operations on this machine.
package com.me.devicemanagement.framework.server.fileaccess;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

public class FileAccessAPI {

	public Boolean deleteDirectory(String path) {
		try {
			FileUtils.deleteDirectory(new File(path));
			return Boolean.TRUE;
		} catch (IOException e) {
			return Boolean.FALSE;
		}
	}

	public Boolean deleteFile(String path) {
		return new File(path).delete();
	}

	public String getFileName(String path) {
		return new File(path).getName();
	}

	public boolean isDirectory(String path) {
		return new File(path).isDirectory();
	}

	public boolean isFileExists(String path) {
		return new File(path).exists();
	}

	public InputStream readFile(String path) throws IOException {
		return new FileInputStream(path);
	}

	public Boolean renameFolder(String from, String to) {
		return new File(from).renameTo(new File(to));
	}
}
