// Stand-in for the framework's WebViewAPI: writes an action's answer (JSON or text) to the response.
package com.adventnet.client.view.web;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class WebViewAPI {

	public static ActionForward sendResponse(HttpServletRequest request, HttpServletResponse response, boolean isJson, String contentType, Object data) throws IOException {
		response.setContentType(isJson ? "application/json;charset=UTF-8" : (contentType != null ? contentType : "text/plain;charset=UTF-8"));
		response.getWriter().print(data == null ? "" : data.toString());
		response.getWriter().flush();
		return null;
	}
}
