/*
 * Sends and receives raw UDP datagrams through a java.net.MulticastSocket. createConnection
 * resolves targetIP and opens a socket on targetPort; for a receiver with a multicast address it
 * also joins that group. localIP, protocolType and dataRateInBytes are not used. On failure, the
 * send methods return false and the receive methods return null instead of throwing.
 */
package com.me.osd.server.multicast;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JavaMulticastPacketTransfer extends MulticastPacketTransfer
{
	
	private MulticastSocket 	multicastSocket;
	private InetAddress 		inetAddress;
	
	private String 				targetIP;
	private int 				targetPort;
	private Logger osdLogger = Logger.getLogger("OSDLogger");
	@Override
	public void createConnection( String localIP , String targetIP, int targetPort, int protocolType, boolean isSender,long dataRateInBytes ) throws Exception
	{
		try
		{
			if( targetIP != null )
			{
				this.targetIP					= targetIP;
				this.targetPort					= targetPort;
			}
			else
			{
				throw new Exception("Target IP cannot be null");
			}
	
			inetAddress						= InetAddress.getByName(targetIP);

			// Both sender and receiver bind to targetPort, so the sender's datagrams also leave
			// from that port.
			multicastSocket 				= new MulticastSocket(targetPort);
			// For a unicast target the receiver just listens on the port without joining a group.
			if( !isSender && inetAddress.isMulticastAddress() )
			{
				multicastSocket.joinGroup(inetAddress);
			}
		}
		catch( Exception ex )
		{
			osdLogger.log( Level.WARNING , "Caught Exception while creating Connection : "+ex);
			throw ex;
		}
	}

	@Override
	public void closeConnection()  throws Exception
	{
		if( multicastSocket != null && !multicastSocket.isClosed() )
		{
			multicastSocket.close();
		}
	}

	@Override
	public boolean sendBytes( byte [] msg ) throws Exception 
	{
		try
		{
			DatagramPacket dp			= new DatagramPacket(msg,msg.length,inetAddress,targetPort);
			multicastSocket.send(dp);
		
			return true;
		}
		catch (Exception e) 
		{
			return false;
		}	
	}

	@Override
	public boolean sendString(String msg) throws Exception 
	{
		try
		{
			// getBytes uses the platform default charset, as receiveString does on the way back.
			DatagramPacket dp			= new DatagramPacket(msg.getBytes(),msg.getBytes().length,inetAddress,targetPort);
			multicastSocket.send(dp);
		
			return true;
		}
		catch (Exception e) 
		{
			return false;
		}	
	}

	@Override
	public byte[] receiveBytes() throws Exception 
	{
		try
		{
			// packetSize is read on each call, and under DatagramSocket rules any bytes past it in
			// a longer datagram are lost. copyOf then trims the buffer to the received length.
			DatagramPacket dp			= new DatagramPacket(new byte[this.packetSize],this.packetSize);
			multicastSocket.receive(dp);
			return Arrays.copyOf(dp.getData(), dp.getLength());
		}
		catch (Exception e) 
		{
			return null;
		}	
	}

	@Override
	public String receiveString() throws Exception 
	{
		try
		{
			DatagramPacket dp			= new DatagramPacket(new byte[this.packetSize],this.packetSize);
			multicastSocket.receive(dp);
			return new String(dp.getData(), 0, dp.getLength());
		}
		catch (Exception e) 
		{
			return null;
		}	
	}

	@Override
	public void setLoopBack(boolean loopback) throws Exception
	{
	}

	@Override
	public void setTTL(Object ttl) throws Exception 
	{
		// The value is parsed as an int; setTimeToLive accepts only 0 to 255.
		multicastSocket.setTimeToLive(Integer.valueOf(ttl.toString()));
	}
}
