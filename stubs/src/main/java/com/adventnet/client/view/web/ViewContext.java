// Stand-in for the framework's ViewContext: the request a table view is rendered for.
package com.adventnet.client.view.web;

import javax.servlet.http.HttpServletRequest;

public class ViewContext {

	private final HttpServletRequest request;

	public ViewContext(HttpServletRequest request) {
		this.request = request;
	}

	public HttpServletRequest getRequest() {
		return request;
	}
}
