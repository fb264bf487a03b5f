// Stand-in for the framework's authentication utility API: names the framework's system user.
package com.me.devicemanagement.framework.server.factory;

public class AuthUtilAccessAPI {

	public static final String SYSTEM_USER_NAME = "DC-SYSTEM-USER";

	public String getSystemUserName() {
		return SYSTEM_USER_NAME;
	}
}
