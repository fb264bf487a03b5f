// Stand-in for the on-premise ApiFactoryProvider: the same services as the framework's, by their on-premise names.
package com.me.devicemanagement.onpremise.server.factory;

public class ApiFactoryProvider {

	private static final AuthUtilAccessAPI AUTH_UTIL_ACCESS_API = new AuthUtilAccessAPI();
	private static final AvTestEligibilityAPI AV_TEST_ELIGIBILITY_API = new AvTestEligibilityAPI();
	private static final CacheAccessAPI CACHE_ACCESS_API = new CacheAccessAPI();
	private static final CryptoAPI CRYPTO_API = new CryptoAPI();
	private static final DemoUtilAPI DEMO_UTIL_API = new DemoUtilAPI();

	public static AuthUtilAccessAPI getAuthUtilAccessAPI() {
		return AUTH_UTIL_ACCESS_API;
	}

	public static AvTestEligibilityAPI getAvTestEligibilityAPI() {
		return AV_TEST_ELIGIBILITY_API;
	}

	public static CacheAccessAPI getCacheAccessAPI() {
		return CACHE_ACCESS_API;
	}

	public static CryptoAPI getCryptoAPI() {
		return CRYPTO_API;
	}

	public static DemoUtilAPI getDemoUtilAPI() {
		return DEMO_UTIL_API;
	}
}
