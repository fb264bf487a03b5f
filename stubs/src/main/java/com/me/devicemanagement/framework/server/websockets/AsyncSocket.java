// Stand-in for the framework's AsyncSocket: a JSR-356 websocket session.
package com.me.devicemanagement.framework.server.websockets;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.websocket.Session;

public class AsyncSocket implements ClientSocket {

	private final Session session;

	public AsyncSocket(Session session) {
		this.session = session;
	}

	public synchronized void sendBytes(byte[] data, boolean last) {
		try {
			session.getBasicRemote().sendBinary(ByteBuffer.wrap(data), last);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public synchronized void sendString(String data, boolean last) {
		try {
			session.getBasicRemote().sendText(data, last);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
