// Stand-in for the framework's evaluator tracking of trial users: counts clicks per feature in memory.
package com.me.devicemanagement.framework.server.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EvaluatorAPI {

	private final Map<String, Integer> clickCounts = new ConcurrentHashMap<String, Integer>();

	public void addOrIncrementClickCountForTrialUsers(String module, String feature) {
		clickCounts.merge(module + ":" + feature, 1, Integer::sum);
	}
}
