// Stand-in for the framework's SyMException: an error with a numeric code.
package com.me.devicemanagement.framework.server.exception;

public class SyMException extends Exception {

	private final int errorCode;

	public SyMException(int errorCode, Exception cause) {
		this(errorCode, cause == null ? null : cause.getMessage(), cause);
	}

	public SyMException(int errorCode, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public Object getErrorInfo() {
		return getMessage();
	}

	public String getErrorKey() {
		return getMessage();
	}
}
