// Stand-in for the framework's ClientDetails: who connected (client id and type), on which session.
package com.me.devicemanagement.framework.server.websockets;

public class ClientDetails {

	final Long clientId;
	final String clientType;
	final String sessionId;
	final AsyncSocket socket;

	public ClientDetails(Long clientId, String clientType, String sessionId, AsyncSocket socket) {
		this.clientId = clientId;
		this.clientType = clientType;
		this.sessionId = sessionId;
		this.socket = socket;
	}
}
