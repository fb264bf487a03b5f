// Stand-in for the framework's cache API: a process-wide map of named values.
package com.me.devicemanagement.framework.server.factory;

import java.util.concurrent.ConcurrentHashMap;

public class CacheAccessAPI {

	private final ConcurrentHashMap<String, Object> cache = new ConcurrentHashMap<String, Object>();

	public Object getCache(String name) {
		return cache.get(name);
	}

	public void putCache(String name, Object value) {
		if (value == null) {
			cache.remove(name);
		} else {
			cache.put(name, value);
		}
	}

	public void removeCache(String name) {
		cache.remove(name);
	}
}
