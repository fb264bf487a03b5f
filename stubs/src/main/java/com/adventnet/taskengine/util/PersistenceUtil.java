// Stand-in for the framework's task engine thread pools, by pool name (pool sizes from host settings osd.pool.<name>).
package com.adventnet.taskengine.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class PersistenceUtil {

	private static final Map<String, ScheduledThreadPoolExecutor> EXECUTORS = new ConcurrentHashMap<String, ScheduledThreadPoolExecutor>();

	public static Object getExecutor(String poolName) {
		return EXECUTORS.computeIfAbsent(poolName, name -> new ScheduledThreadPoolExecutor(Integer.getInteger("osd.pool." + name, 5)));
	}

	public static void shutdown() {
		for (ScheduledThreadPoolExecutor executor : EXECUTORS.values()) {
			executor.shutdownNow();
		}
		EXECUTORS.clear();
	}
}
