// Stand-in for the framework's authentication utility API: the one signed-in user of this host (login and user id 1,
// name from the host setting osd.user.name) and the framework's system user.
package com.me.devicemanagement.framework.server.factory;

import com.me.devicemanagement.framework.server.authentication.DMUserHandler;

public class AuthUtilAccessAPI {

	public static final String SYSTEM_USER_NAME = "DC-SYSTEM-USER";

	public String getSystemUserName() {
		return SYSTEM_USER_NAME;
	}

	public Long getLoginID() {
		return DMUserHandler.USER_LOGIN_ID;
	}

	public Long getUserID() {
		return DMUserHandler.USER_LOGIN_ID;
	}

	public String getLoginName() {
		return System.getProperty("osd.user.name", "admin");
	}
}
