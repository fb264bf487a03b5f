// Stand-in for the framework's getting-started pages: closed once the user closed them (user parameter).
package com.me.devicemanagement.framework.webclient.common;

import javax.servlet.http.HttpServletRequest;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;

public class GettingStartedUtil {

	public static boolean isGettingStartedClosed(HttpServletRequest request, String page) {
		return "true".equals(SyMUtil.getUserParameter(ApiFactoryProvider.getAuthUtilAccessAPI().getUserID(), page + "_CLOSED"));
	}
}
