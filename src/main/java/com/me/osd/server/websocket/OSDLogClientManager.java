/*
 * Accepts WebSocket connections from agents that upload OSD logs. Each valid JSON text message is
 * queued with OSDLogUtil under a file name built from the client id and arrival time. Instances
 * register themselves in a class-wide map on onSocketReady and remove themselves on close or
 * error. Binary frames are ignored. Every failure is logged to the OSDClientLogger rather than
 * passed back to the socket framework.
 */
package com.me.osd.server.websocket;

import com.me.devicemanagement.framework.server.websockets.AsyncClientManager;
import com.me.devicemanagement.framework.server.websockets.AsyncSocket;
import com.me.devicemanagement.framework.server.websockets.ClientDetails;
import com.me.devicemanagement.framework.server.websockets.ClientManager;
import com.me.osd.server.util.JSONParser;
import com.me.osd.server.util.OSDLogUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDLogClientManager extends AsyncClientManager {

	private String sessionID;
	private String uniqueID;
	private AsyncSocket clientSocket;
	/**
	 * Kept per class and shared by all its instances; the ConcurrentHashMap lets callbacks on
	 * different threads update it.
	 */
	protected static Map <Long, ClientManager> clientMap = new ConcurrentHashMap <Long, ClientManager>();
	private Logger osdLogger = Logger.getLogger("OSDClientLogger");
	
	public OSDLogClientManager(ClientDetails clientObj) 
	{
		super(clientObj);
		this.uniqueID = super.getClientType()+":"+super.getClientId();
		this.sessionID = super.getSessionId();
		this.clientSocket = (AsyncSocket)super.getClientSocket();
		
		osdLogger.log(Level.INFO, "######################################################################################################");
		osdLogger.log(Level.INFO, "OSDLogClientManager : Client connection received with uniqueID {0} and sessionID {1}",new Object[] {uniqueID, sessionID});
		osdLogger.log(Level.INFO, "######################################################################################################");

	}
	
	@Override
	public void onTextMessage(String textdata) {

		try{
			osdLogger.log(Level.INFO, "Received text message from agent with ClientID {0} : {1} ",new Object[] {super.getClientId(), textdata});
			// Re-encodes the text through UTF-8; well-formed text is unchanged.
			String msgReceived = new String(textdata.getBytes("UTF-8"), "UTF-8");
			this.processIncomingTextData(msgReceived);
		}
		catch(Exception e){
			osdLogger.log(Level.WARNING, "Caught exception while performing operations for onTextMessage()",e);
		}
	}
	
	private void processIncomingTextData(String textData) throws Exception {
		try{
			boolean validJSON = JSONParser.getInstance().isValidJSONString(textData);
			
			if(!validJSON){
				// Caught below, so the message is logged and dropped without being queued.
				throw new Exception ("!!!!!!! Incoming JSON string in OSDLogClientManager is not in the valid format !!!!!!!");
			}
			// Built as the client id, an underscore, then the current epoch milliseconds: client
			// 42 at 1700000000000 gives "42_1700000000000". Two messages from one client in the
			// same millisecond get the same name.
			String fileName = super.getClientId()+"_"+System.currentTimeMillis();
			OSDLogUtil.getInstance().addLogDataToQueue(textData,fileName);
		}
		catch(Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in processIncomingTextData()",e);
		}
	}
	
	/**
	 * Binary frames are accepted and discarded.
	 */
	@Override
	public void onBinaryMessage(byte[] bytes) {
		
	}

	@Override
	public void onSocketReady() {

		try{
			osdLogger.log(Level.INFO, "Inside onSocketReady() of OSDLogClientManager...");
			// Replaces any earlier entry for the same client id.
			this.clientMap.put(super.getClientId(), this);
		}
		catch(Exception e){
			osdLogger.log(Level.WARNING, "Caught exception while performing operations for onSocketReady()",e);
		}
	
	}

	@Override
	public void onSocketClose(String closeReason) {
		try{
			osdLogger.log(Level.INFO, "Inside onSocketClose() of OSDLogClientManager...");
			// Removes the entry only if it still maps to this instance, so a newer connection with
			// the same id stays registered.
			clientMap.remove(super.getClientId(), this);
		}
		catch(Exception e){
			osdLogger.log(Level.WARNING, "Caught exception while performing operations for onSocketClose()",e);
		}
	}

	@Override
	public void onSocketError(Throwable error) {

		try{
			osdLogger.log(Level.INFO, "Inside onSocketError() of OSDLogClientManager...");
			clientMap.remove(super.getClientId(), this);
		}
		catch(Exception e){
			osdLogger.log(Level.WARNING, "Caught exception while performing operations for onSocketError()",e);
		}
	}
}
