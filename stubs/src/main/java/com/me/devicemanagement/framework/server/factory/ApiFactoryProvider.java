// Stand-in for the framework's ApiFactoryProvider: hands out the host's service APIs.
package com.me.devicemanagement.framework.server.factory;

import com.me.devicemanagement.framework.server.api.EvaluatorAPI;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;

public class ApiFactoryProvider {

	private static final CacheAccessAPI CACHE_ACCESS_API = new CacheAccessAPI();
	private static final AuthUtilAccessAPI AUTH_UTIL_ACCESS_API = new AuthUtilAccessAPI();
	private static final CryptoAPI CRYPTO_API = new CryptoAPI();
	private static final EvaluatorAPI EVALUATOR_API = new EvaluatorAPI();
	private static final FileAccessAPI FILE_ACCESS_API = new FileAccessAPI();
	private static final MailSettingAPI MAIL_SETTING_API = new MailSettingAPI();
	private static final SchedulerAPI SCHEDULER_API = new SchedulerAPI();
	private static final WakeOnLANAPI WAKE_ON_LAN_API = new WakeOnLANAPI();

	public static CacheAccessAPI getCacheAccessAPI() {
		return CACHE_ACCESS_API;
	}

	public static AuthUtilAccessAPI getAuthUtilAccessAPI() {
		return AUTH_UTIL_ACCESS_API;
	}

	public static CryptoAPI getCryptoAPI() {
		return CRYPTO_API;
	}

	public static EvaluatorAPI getEvaluatorAPI() {
		return EVALUATOR_API;
	}

	public static FileAccessAPI getFileAccessAPI() {
		return FILE_ACCESS_API;
	}

	public static MailSettingAPI getMailSettingAPI() {
		return MAIL_SETTING_API;
	}

	public static SchedulerAPI getSchedulerAPI() {
		return SCHEDULER_API;
	}

	public static WakeOnLANAPI getWakeOnLANAPI() {
		return WAKE_ON_LAN_API;
	}
}
