// Stand-in for the on-premise scheduler provider: the framework scheduler's page values.
package com.me.devicemanagement.onpremise.server.scheduler;

import javax.servlet.http.HttpServletRequest;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

public class SchedulerProviderImpl {

	public void setScheduledValuesInJson(Object scheduleName, HttpServletRequest request, boolean once, boolean daily, boolean monthly) {
		ApiFactoryProvider.getSchedulerAPI().setScheduledValuesInJson((String) scheduleName, request, once, daily, monthly);
	}
}
