// Stand-in for the framework's DownloadStatus: 0 when the file was downloaded, else an error with its message.
package com.me.devicemanagement.framework.server.downloadmgr;

public class DownloadStatus {

	private final int status;
	private final String errorMessage;

	public DownloadStatus(int status, String errorMessage) {
		this.status = status;
		this.errorMessage = errorMessage;
	}

	public int getStatus() {
		return status;
	}

	public Object getErrorMessage() {
		return errorMessage;
	}
}
