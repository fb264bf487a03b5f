// Stand-in for the framework's download manager: fetches a URL into a file.
package com.me.devicemanagement.framework.server.downloadmgr;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class DownloadManager {

	private static final DownloadManager MANAGER = new DownloadManager();

	public static DownloadManager getInstance() {
		return MANAGER;
	}

	public DownloadStatus downloadFile(String url, String filePath, SSLValidationType[] validation) {
		try (InputStream in = new URL(url).openStream()) {
			new File(filePath).getAbsoluteFile().getParentFile().mkdirs();
			Files.copy(in, new File(filePath).toPath(), StandardCopyOption.REPLACE_EXISTING);
			return new DownloadStatus(0, null);
		} catch (Exception e) {
			return new DownloadStatus(1, e.toString());
		}
	}
}
