// Stand-in for the framework's user handler: one signed-in user (login id 1) whose roles come from the host setting
// osd.user.roles (comma separated; default: all OSD roles); its password is the host setting osd.user.password
// (default admin). The system user has login id 0.
package com.me.devicemanagement.framework.server.authentication;

import java.util.Arrays;
import java.util.List;

public class DMUserHandler {

	public static final Long USER_LOGIN_ID = 1L;
	public static final Long SYSTEM_LOGIN_ID = 0L;
	public static final String ALL_ROLES = "OSD_Imaging_Read,OSD_Imaging_Write,OSD_Deployment_Read,OSD_Deployment_Write";

	private static List<String> roles() {
		return Arrays.asList(System.getProperty("osd.user.roles", ALL_ROLES).split("\\s*,\\s*"));
	}

	public static boolean isUserInRole(long loginId, String role) {
		return (loginId == USER_LOGIN_ID || loginId == SYSTEM_LOGIN_ID) && (loginId == SYSTEM_LOGIN_ID || roles().contains(role));
	}

	public static boolean isUserInAdminRole(Long loginId) {
		return loginId != null && isUserInRole(loginId, "OSD_Imaging_Write") && isUserInRole(loginId, "OSD_Deployment_Write");
	}

	public static boolean isValidPassword(String userName, String password) {
		return getLoginIdForUser(userName) != null && System.getProperty("osd.user.password", "admin").equals(password);
	}

	public static Long getDCSystemUserId() {
		return SYSTEM_LOGIN_ID;
	}

	public static Object getDCUser(Long loginId) {
		return USER_LOGIN_ID.equals(loginId) ? System.getProperty("osd.user.name", "admin") : null;
	}

	public static Long getLoginIdForUser(String userName) {
		return System.getProperty("osd.user.name", "admin").equalsIgnoreCase(userName) ? USER_LOGIN_ID : null;
	}

	public static Long getLoginIdForUser(String userName, String domainName) {
		return getLoginIdForUser(userName);
	}

	public static Object getUserIdForLoginId(Long loginId) {
		return loginId;
	}
}
