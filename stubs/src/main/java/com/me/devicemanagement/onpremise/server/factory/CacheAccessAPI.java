// Stand-in for the on-premise cache API: the framework cache.
package com.me.devicemanagement.onpremise.server.factory;

public class CacheAccessAPI {

	private final com.me.devicemanagement.framework.server.factory.CacheAccessAPI cache = com.me.devicemanagement.framework.server.factory.ApiFactoryProvider.getCacheAccessAPI();

	public Object getCache(String name) {
		return cache.getCache(name);
	}

	public void putCache(String name, boolean value) {
		cache.putCache(name, value);
	}

	public void removeCache(String name) {
		cache.removeCache(name);
	}
}
