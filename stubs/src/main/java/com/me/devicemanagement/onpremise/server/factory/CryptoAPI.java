// Stand-in for the on-premise crypto API: the framework's.
package com.me.devicemanagement.onpremise.server.factory;

public class CryptoAPI {

	private final com.me.devicemanagement.framework.server.factory.CryptoAPI crypto = com.me.devicemanagement.framework.server.factory.ApiFactoryProvider.getCryptoAPI();

	public Object encrypt(String text, int type) {
		return crypto.encrypt(text, type);
	}

	public String decrypt(String text, int type) {
		return crypto.decrypt(text, type);
	}
}
