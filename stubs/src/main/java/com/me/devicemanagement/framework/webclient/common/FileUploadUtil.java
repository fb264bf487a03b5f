// Stand-in for the framework's upload helper: copies an uploaded stream into a folder of this machine.
package com.me.devicemanagement.framework.webclient.common;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUploadUtil {

	public boolean copyFileToServer(InputStream in, String fileName, String folder) {
		try {
			new File(folder).mkdirs();
			Files.copy(in, new File(folder, fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
