// Stand-in for the on-premise authentication API: the signed-in user of the framework's stand-in.
package com.me.devicemanagement.onpremise.server.factory;

public class AuthUtilAccessAPI {

	public Long getLoginID() {
		return com.me.devicemanagement.framework.server.factory.ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
	}

	public Long getUserID() {
		return com.me.devicemanagement.framework.server.factory.ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
	}
}
