// Stand-in for the on-premise UploadedFile: a file a user uploaded, saved on this machine.
package com.me.devicemanagement.onpremise.webclient.file;

import java.io.File;

public class UploadedFile {

	private final File file;

	public UploadedFile(File file) {
		this.file = file;
	}

	public String getFileName() {
		return file.getName();
	}

	public File getUploadedFile() {
		return file;
	}
}
