// Stand-in for the framework's ApiFactoryProvider: hands out the host's service APIs.
package com.me.devicemanagement.framework.server.factory;

public class ApiFactoryProvider {

	private static final CacheAccessAPI CACHE_ACCESS_API = new CacheAccessAPI();
	private static final AuthUtilAccessAPI AUTH_UTIL_ACCESS_API = new AuthUtilAccessAPI();

	public static CacheAccessAPI getCacheAccessAPI() {
		return CACHE_ACCESS_API;
	}

	public static AuthUtilAccessAPI getAuthUtilAccessAPI() {
		return AUTH_UTIL_ACCESS_API;
	}
}
