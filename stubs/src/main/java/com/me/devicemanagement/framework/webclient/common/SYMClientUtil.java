// Stand-in for the framework's web-client helpers: the signed-in user's name, and the error page of an action.
package com.me.devicemanagement.framework.webclient.common;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

public class SYMClientUtil {

	public static String getCurrentlyLoggedInUserName(HttpServletRequest request) {
		return ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
	}

	public static ActionForward handleException(SyMException exception, HttpServletRequest request, ActionMapping mapping, String forward) {
		request.setAttribute("errorMessage", exception.getMessage());
		request.setAttribute("errorCode", exception.getErrorCode());
		ActionForward actionForward = mapping.findForward(forward);
		return actionForward != null ? actionForward : mapping.findForward("error");
	}
}
