// Stand-in for the framework's download manager: fetches a URL of this machine (file:, or a loopback host) into a
// file; no download leaves this machine, so any other URL fails.
package com.me.devicemanagement.framework.server.downloadmgr;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class DownloadManager {

	private static final DownloadManager MANAGER = new DownloadManager();

	public static DownloadManager getInstance() {
		return MANAGER;
	}

	public DownloadStatus downloadFile(String url, String filePath, SSLValidationType[] validation) {
		try {
			URL source = new URL(url);
			if (!"file".equals(source.getProtocol()) && !isLoopback(source.getHost())) {
				return new DownloadStatus(1, "No download leaves this machine: " + url);
			}
			try (InputStream in = source.openStream()) {
				new File(filePath).getAbsoluteFile().getParentFile().mkdirs();
				Files.copy(in, new File(filePath).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			return new DownloadStatus(0, null);
		} catch (Exception e) {
			return new DownloadStatus(1, e.toString());
		}
	}

	private static boolean isLoopback(String host) {
		try {
			return InetAddress.getByName(host).isLoopbackAddress();
		} catch (Exception e) {
			return false;
		}
	}
}
