// Stand-in for the framework's NativeException: an error reported by native (Windows) code.
package com.me.devicemanagement.framework.server.exception;

public class NativeException extends Exception {

	public NativeException(String message) {
		super(message);
	}
}
