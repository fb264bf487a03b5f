// Stand-in for the framework's APIRequest: one call of the framework's REST API.
package com.me.devicemanagement.framework.webclient.api.util;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import com.me.devicemanagement.framework.webclient.api.mapper.RequestMapper;

public class APIRequest {

	public HttpServletRequest httpServletRequest;
	public Object httpServletResponse;
	public HashMap parameterList;
	public RequestMapper.Entity.Request request;

	public void setHttpServletRequest(HttpServletRequest httpServletRequest) {
		this.httpServletRequest = httpServletRequest;
	}

	public void setHttpServletResponse(Object httpServletResponse) {
		this.httpServletResponse = httpServletResponse;
	}

	public void setParameterList(HashMap parameterList) {
		this.parameterList = parameterList;
	}

	public void setRequest(RequestMapper.Entity.Request request) {
		this.request = request;
	}
}
