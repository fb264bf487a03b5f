// Stand-in for the framework's ClientManager: the server side of one websocket client.
package com.me.devicemanagement.framework.server.websockets;

public interface ClientManager {

	ClientSocket getClientSocket();
}
