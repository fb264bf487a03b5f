// Stand-in for the framework's websocket server: a JSR-356 endpoint at /osdws/{clientType}/{clientId}. The client type
// names the client manager class registered for it (see register); each connection gets its own manager.
package com.me.devicemanagement.framework.server.websockets;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.CloseReason;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerEndpoint;

@ServerEndpoint("/osdws/{clientType}/{clientId}")
public class WebSocketEndpoint {

	private static final Map<String, Class<? extends AsyncClientManager>> MANAGERS = new ConcurrentHashMap<String, Class<? extends AsyncClientManager>>();
	private AsyncClientManager manager;

	public static void register(String clientType, Class<? extends AsyncClientManager> managerClass) {
		MANAGERS.put(clientType, managerClass);
	}

	@OnOpen
	public void onOpen(Session session, @PathParam("clientType") String clientType, @PathParam("clientId") String clientId) throws Exception {
		Class<? extends AsyncClientManager> managerClass = MANAGERS.get(clientType);
		if (managerClass == null) {
			session.close(new CloseReason(CloseReason.CloseCodes.CANNOT_ACCEPT, "Unknown client type " + clientType));
			return;
		}
		session.setMaxBinaryMessageBufferSize(16 * 1024 * 1024);
		ClientDetails details = new ClientDetails(Long.valueOf(clientId), clientType, session.getId(), new AsyncSocket(session));
		manager = managerClass.getConstructor(ClientDetails.class).newInstance(details);
		manager.onSocketReady();
	}

	@OnMessage
	public void onText(String text) {
		manager.onTextMessage(text);
	}

	@OnMessage
	public void onBinary(ByteBuffer data) {
		byte[] bytes = new byte[data.remaining()];
		data.get(bytes);
		manager.onBinaryMessage(bytes);
	}

	@OnClose
	public void onClose(CloseReason reason) {
		if (manager != null) {
			manager.onSocketClose(reason.getReasonPhrase());
		}
	}

	@OnError
	public void onError(Throwable error) {
		if (manager != null) {
			manager.onSocketError(error);
		}
	}
}
