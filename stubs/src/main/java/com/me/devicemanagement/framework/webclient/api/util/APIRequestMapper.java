// Stand-in for the framework's REST request mapper.
package com.me.devicemanagement.framework.webclient.api.util;

import com.me.devicemanagement.framework.webclient.api.mapper.RequestMapper;

public class APIRequestMapper {

	public static void createRequestMapper() {
	}

	public static RequestMapper.Entity.Request getRequestForUri(String module, String entity, String operation) {
		return new RequestMapper.Entity.Request(module, entity, operation);
	}
}
