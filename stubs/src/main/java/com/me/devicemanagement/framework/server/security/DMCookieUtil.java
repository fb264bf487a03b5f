// Stand-in for the framework's cookie helper: an HTTP-only cookie on the application's path.
package com.me.devicemanagement.framework.server.security;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class DMCookieUtil {

	public static Cookie generateDMCookies(HttpServletRequest request, String name, String value) {
		Cookie cookie = new Cookie(name, value);
		cookie.setPath(request.getContextPath().isEmpty() ? "/" : request.getContextPath());
		cookie.setHttpOnly(true);
		return cookie;
	}
}
