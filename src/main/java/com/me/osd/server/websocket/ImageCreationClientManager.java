/*
 * Accepts WebSocket connections from image-creation agents and forwards their JSON text messages
 * to OSDAgentUtil. Each live connection is kept in a class-wide map keyed by client id. The socket
 * callbacks keep that map current: onSocketReady adds the instance, and onSocketClose or
 * onSocketError removes it. Incoming text is checked with JSONParser before it is handed on, so
 * malformed messages are logged and dropped. Other server code reaches a client only through the
 * static sendMessageToClient and isClientAvailable, which see a client only between its ready and
 * close or error callbacks.
 */
package com.me.osd.server.websocket;

import com.me.devicemanagement.framework.server.websockets.AsyncClientManager;
import com.me.devicemanagement.framework.server.websockets.AsyncSocket;
import com.me.devicemanagement.framework.server.websockets.ClientDetails;
import com.me.devicemanagement.framework.server.websockets.ClientManager;
import com.me.osd.server.util.JSONParser;
import com.me.osd.server.util.OSDAgentUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ImageCreationClientManager extends AsyncClientManager {

	private String sessionID;
	private String uniqueID;
	private AsyncSocket clientSocket;
	/**
	 * Shared by every instance of this class and separate from the same-named maps in the other
	 * client managers. ConcurrentHashMap lets socket callbacks and the static senders use it from
	 * different threads, and it rejects null keys.
	 */
	protected static Map <Long, ClientManager> clientMap = new ConcurrentHashMap <Long, ClientManager>();
	private Logger osdLogger = Logger.getLogger("OSDLogger");
	
	public ImageCreationClientManager(ClientDetails clientObj) 
	{
		super(clientObj);
		// Built as the client type, a colon, then the client id; it is used only in the connection
		// log line below.
		this.uniqueID = super.getClientType()+":"+super.getClientId();
		this.sessionID = super.getSessionId();
		this.clientSocket = (AsyncSocket)super.getClientSocket();
		
		osdLogger.log(Level.INFO, "######################################################################################################");
		osdLogger.log(Level.INFO, "ImageCreationClientManager : Client connection received with uniqueID {0} and sessionID {1}",new Object[] {uniqueID, sessionID});
		osdLogger.log(Level.INFO, "######################################################################################################");

	}

	public void onSocketReady() {
		try{
			osdLogger.log(Level.INFO, "Inside onSocketReady() of ImageCreationClientManager...");
			// A later connection with the same client id replaces this entry, so sends then go to
			// the newest socket.
			this.clientMap.put(super.getClientId(), this);
		}
		catch(Exception e){
			osdLogger.log(Level.WARNING, "Caught exception while performing operations for onSocketReady()",e);
		}
	}

	public void onSocketClose(String closeReason) {
		try{
			osdLogger.log(Level.INFO, "Inside onSocketClose() of ImageCreationClientManager...");
			// The two-argument remove deletes the entry only while it still maps to this instance,
			// so closing an older socket does not unregister a newer connection that reused the
			// client id.
			this.clientMap.remove(super.getClientId(), this);
		}
		catch(Exception e){
			osdLogger.log(Level.WARNING, "Caught exception while performing operations for onSocketClose()",e);
		}
	}

	public void onTextMessage(String textData) {
		try{
			// Runs for every text message before validation, so even messages later rejected as
			// invalid JSON update it.
			OSDUtil.getInstance().updateServerInstallTime();
			osdLogger.log(Level.INFO, "Received text message from agent with ClientID {0} : {1} ",new Object[] {super.getClientId(), textData});
			// Re-encodes the text through UTF-8; well-formed text comes back unchanged.
			String msgReceived = new String(textData.getBytes("UTF-8"), "UTF-8");
			this.processIncomingTextData(msgReceived);
		}
		catch(Exception e){
			osdLogger.log(Level.WARNING, "Caught exception while performing operations for onTextMessage()",e);
		}
	}

	public void onBinaryMessage(byte[] binaryData) {
		
	}

	public void onSocketError(Throwable error) {
		try{
			osdLogger.log(Level.INFO, "Inside onSocketError() of ImageCreationClientManager...");
			this.clientMap.remove(super.getClientId(), this);
		}
		catch(Exception e){
			osdLogger.log(Level.WARNING, "Caught exception while performing operations for onSocketError()",e);
		}
	}
	
	private void processIncomingTextData(String textData) throws Exception {
		try{
			boolean validJSON = JSONParser.getInstance().isValidJSONString(textData);
			
			if(!validJSON){
				// Caught by the catch below, so an invalid message is only logged and never
				// reaches OSDAgentUtil.
				throw new Exception ("!!!!!!! JSON string given is not in the valid format !!!!!!!");
			}
			
			OSDAgentUtil.getInstance().processIncomingAgentData(textData, super.getClientId());
		}
		catch(Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in registerSocketSession()",e);
		}
	}
	
	public static void sendMessageToClient(Long clientID, String textMessage) throws Exception {
		try{
			// An id with no registered socket yields null here. The next call then throws
			// NullPointerException, which is rethrown to the caller like any other send failure.
			ClientManager clientManager = clientMap.get(clientID);
			String msgToSend = new String(textMessage.getBytes("UTF-8"), "UTF-8");
			clientManager.getClientSocket().sendString(msgToSend, true);
		}catch(Exception e){
			throw e;
		}
	}
	
	public static boolean isClientAvailable(Long clientID) throws Exception{
		try{
			// True only between onSocketReady and onSocketClose or onSocketError for that id.
			return clientMap.containsKey(clientID) ? true : false;
		}catch(Exception e){
			throw e;
		}
	}
}
