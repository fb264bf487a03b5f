// Stand-in for the framework's ClientSocket: sends to one connected client.
package com.me.devicemanagement.framework.server.websockets;

public interface ClientSocket {

	void sendBytes(byte[] data, boolean last);

	void sendString(String data, boolean last);
}
