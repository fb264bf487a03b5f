// Stand-in for the framework's AsyncClientManager: base of the product's websocket client managers.
package com.me.devicemanagement.framework.server.websockets;

public abstract class AsyncClientManager implements ClientManager {

	private final ClientDetails clientDetails;

	public AsyncClientManager(ClientDetails clientDetails) {
		this.clientDetails = clientDetails;
	}

	public Long getClientId() {
		return clientDetails.clientId;
	}

	public Object getClientType() {
		return clientDetails.clientType;
	}

	public String getSessionId() {
		return clientDetails.sessionId;
	}

	public ClientSocket getClientSocket() {
		return clientDetails.socket;
	}

	public abstract void onSocketReady();

	public abstract void onTextMessage(String text);

	public abstract void onBinaryMessage(byte[] data);

	public abstract void onSocketClose(String reason);

	public abstract void onSocketError(Throwable error);
}
