/*
 * Common contract for the transfer classes: open with createConnection, exchange bytes or strings,
 * then closeConnection. packetSize and sequenceNumber are public fields shared by every subclass.
 */
package com.me.osd.server.multicast;

public abstract class MulticastPacketTransfer
{
	/**
	 * JavaMulticastPacketTransfer sizes each receive buffer from this value, so a change affects
	 * later receives.
	 */
	public  int 	packetSize			= MulticastConstants.MULTICAST_PACKET_SIZE;
	public	long	sequenceNumber		= 1;
	
	public abstract void createConnection( String localIP , String targetIP, int targetPort, int protocolType, boolean isSender ,long dataRateInBytes) throws Exception;
	
	public abstract void closeConnection() throws Exception;
	
	public abstract boolean sendBytes( byte[] msg ) throws Exception;

	public abstract boolean sendString( String msg ) throws Exception;

	public abstract byte[] receiveBytes() throws Exception;

	public abstract String receiveString() throws Exception;

	public abstract void setLoopBack( boolean loopback ) throws Exception;
	
	public abstract void setTTL( Object ttl ) throws Exception;
	
}
