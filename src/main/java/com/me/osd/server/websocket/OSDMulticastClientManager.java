/*
 * Accepts WebSocket connections from agents taking part in multicast. Their binary response
 * packets are parsed with MulticastUtil, and the resulting fields are passed with the client id to
 * OSDAgentUtil. Text frames from the agent are ignored. Each ready socket is stored in a
 * class-wide map by client id and removed on close or error. The static send methods look up that
 * map to push binary or text frames to a registered client.
 */
package com.me.osd.server.websocket;

import com.me.devicemanagement.framework.server.websockets.AsyncClientManager;
import com.me.devicemanagement.framework.server.websockets.AsyncSocket;
import com.me.devicemanagement.framework.server.websockets.ClientDetails;
import com.me.devicemanagement.framework.server.websockets.ClientManager;
import com.me.osd.server.multicast.MulticastUtil;
import com.me.osd.server.util.OSDAgentUtil;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDMulticastClientManager extends AsyncClientManager {

	private String sessionID;
	private String uniqueID;
	private AsyncSocket clientSocket;
	/**
	 * Separate from the maps in the other client managers, so the senders here reach only
	 * multicast connections; it is shared by all instances of this class.
	 */
	protected static Map <Long, ClientManager> clientMap = new ConcurrentHashMap <Long, ClientManager>();
	private Logger osdLogger = Logger.getLogger("OSDLogger");
	
	public OSDMulticastClientManager(ClientDetails clientObj) 
	{
		super(clientObj);
		this.uniqueID = super.getClientType()+":"+super.getClientId();
		this.sessionID = super.getSessionId();
		this.clientSocket = (AsyncSocket)super.getClientSocket();
		
		osdLogger.log(Level.INFO, "######################################################################################################");
		osdLogger.log(Level.INFO, "OSDMulticastClientManager : Client connection received with uniqueID {0} and sessionID {1}",new Object[] {uniqueID, sessionID});
		osdLogger.log(Level.INFO, "######################################################################################################");

	}

	public void onSocketReady() {
		try{
			osdLogger.log(Level.INFO, "Inside onSocketReady() of OSDMulticastClientManager...");
			// A later connection with the same client id replaces this entry.
			this.clientMap.put(super.getClientId(), this);
		}
		catch(Exception e){
			osdLogger.log(Level.WARNING, "Caught exception while performing operations for onSocketReady()",e);
		}
	}

	public void onSocketClose(String closeReason) {
		try{
			osdLogger.log(Level.INFO, "Inside onSocketClose() of OSDMulticastClientManager...");
			// Removes the entry only while it maps to this instance, so a newer connection that
			// reused the id stays reachable.
			this.clientMap.remove(super.getClientId(), this);
		}
		catch(Exception e){
			osdLogger.log(Level.WARNING, "Caught exception while performing operations for onSocketClose()",e);
		}
	}

	/**
	 * Incoming text frames are dropped; text goes only from server to agent, through
	 * sendTextMessageToClient.
	 */
	public void onTextMessage(String textData) {
		
	}

	public void onBinaryMessage(byte[] binaryData) {
		try{
			osdLogger.log(Level.INFO, "Received binary data from agent with ClientID {0} : {1} ",new Object[] {super.getClientId(), binaryData});
			this.processIncomingBinaryData(binaryData);
		}
		catch(Exception e){
			osdLogger.log(Level.WARNING, "Caught exception while performing operations for onTextMessage()",e);
		}
	}

	public void onSocketError(Throwable error) {
		try{
			osdLogger.log(Level.INFO, "Inside onSocketError() of OSDMulticastClientManager...");
			this.clientMap.remove(super.getClientId(), this);
		}
		catch(Exception e){
			osdLogger.log(Level.WARNING, "Caught exception while performing operations for onSocketError()",e);
		}
	}
	
	private void processIncomingBinaryData(byte[] binaryData) throws Exception {
		try{
			for(byte b: binaryData){
				// Logs every byte of the packet as a signed value, one INFO line each, before
				// parsing.
				osdLogger.log(Level.INFO, "Byte : "+b);
			}
			// Parsing happens before the call into OSDAgentUtil, so a packet that fails to parse
			// is logged below and never delivered.
			Hashtable<String, Object> responseHash = MulticastUtil.getInstance().parseResponsePacket(binaryData);
			OSDAgentUtil.getInstance().processMulticastResponse(super.getClientId(),responseHash);
		}
		catch(Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in processIncomingBinaryData()",e);
		}
	}
	
	public static void sendBinaryMessageToClient(Long clientID, byte[] binaryMessage) throws Exception {
		try{
			// For an id that is not registered, get returns null and the send throws
			// NullPointerException, which reaches the caller.
			ClientManager clientManager = clientMap.get(clientID);
			clientManager.getClientSocket().sendBytes(binaryMessage, true);
		}catch(Exception e){
			throw e;
		}
	}
	
	public static void sendTextMessageToClient(Long clientID, String textData) throws Exception {
		try{
			ClientManager clientManager = clientMap.get(clientID);
			// The text is sent as given, with no UTF-8 round trip. An unregistered id fails the
			// same way as in the binary send.
			clientManager.getClientSocket().sendString(textData, true);
		}catch(Exception e){
			throw e;
		}
	}
}
