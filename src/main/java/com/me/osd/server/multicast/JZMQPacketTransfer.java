/*
 * Wraps a ZeroMQ publish/subscribe socket as a MulticastPacketTransfer. createConnection must run
 * first: it picks PUB for a sender or SUB for a receiver and sets the rate, recovery, timeout,
 * queue, buffer and hop options. Then bindOrConnectSocket builds the endpoint from protocolType,
 * localIP, targetIP and targetPort. The send, receive and setter methods all act on that one
 * socket, log any exception at WARNING and rethrow it. closeConnection closes the socket and then
 * terminates the context, which ends the instance's use.
 */
package com.me.osd.server.multicast;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.zeromq.ZMQ;

public class JZMQPacketTransfer extends MulticastPacketTransfer
{
	/**
	 * Runs once when the class is initialized, so the native library is loaded before any instance
	 * creates its context.
	 */
	static
	{
		System.loadLibrary("libzmq");
	}
	
	/**
	 * Created once per instance with one I/O thread; closeConnection terminates it, so a closed
	 * instance cannot open another socket.
	 */
	private ZMQ.Context 	context 	= ZMQ.context(1);
	private ZMQ.Socket 		socket;
	
	private int 			protocolType	= JZMQConstants.EPGM;
	/**
	 * Stays "" when createConnection gets a null localIP, which leaves the interface part of a pgm
	 * or epgm endpoint empty.
	 */
	private String 			localIP			= "";
	private String 			targetIP;
	private	int 			targetPort;
	
	private Logger osdLogger = Logger.getLogger("OSDLogger");
	
	
	public void createConnection( String localIP, String targetIP, int targetPort, int protocolType, boolean isSender,long dataRateInBytes ) throws Exception
	{
		this.protocolType			= protocolType;
		
		if( localIP != null )
		{
			this.localIP				= localIP;
		}
		
		if( targetIP != null )
		{
			this.targetIP				= targetIP;
			this.targetPort				= targetPort;
		}
		else
		{
			throw new Exception("Target IP cannot be null");
		}
		
		if( isSender )
		{
			socket					= context.socket(ZMQ.PUB);
		}
		else
		{
			socket					= context.socket(ZMQ.SUB);
			// An empty prefix matches every message, so the subscriber receives everything
			// published; a SUB socket without a subscription delivers nothing.
			socket.subscribe(new byte[0]);
		}

		//set the transfer rate
		//The transfer rate should be set in KBits
		socket.setRate(MulticastUtil.getInstance().convertBytesToKiloBits(dataRateInBytes));
		// Like the rate above, these options are set before bind or connect, because ZeroMQ
		// applies transport options such as rate and recovery only to endpoints created after they
		// are set.
		socket.setRecoveryInterval(3600l);
		// With -1, send blocks without limit when the queue is full instead of failing.
		socket.setSendTimeOut(-1);
		// Caps queued outgoing messages at 5000; once a PUB socket reaches this limit, it drops
		// messages.
		socket.setSndHWM(5000);
		//Set Send Buffer Size .. 300mb
		socket.setSendBufferSize(314572800l);
		
		//Set the TTL value to 100
		socket.setMulticastHops(100);
		
		// The sender binds and the receiver connects.
		bindOrConnectSocket(isSender);
	}
	
	//Bind or Connect based on Sender or Receiver
	private void bindOrConnectSocket(boolean isSender) throws Exception
	{
		try
		{
			String connectionStr = "";
			switch (protocolType)
			{
				case JZMQConstants.EPGM:
					connectionStr = "epgm://"+localIP+";"+targetIP+":"+targetPort;
					break;

				case JZMQConstants.PGM:
					connectionStr = "pgm://"+localIP+";"+targetIP+":"+targetPort;
					break;
				
				case JZMQConstants.UDP:
					connectionStr = "udp://"+targetIP+":"+targetPort;
					break;
				
				case JZMQConstants.TCP:
					connectionStr = "tcp://"+targetIP+":"+targetPort;
					break;
				
				default:
					break;
			}
			
			if(isSender)
			{
				socket.bind(connectionStr);
			}
			else
			{
				socket.connect(connectionStr);
			}
			// Reads the options back after the endpoint is set up, so the log shows the values in
			// effect.
			osdLogger.log( Level.INFO , "Transfer Rate : "+socket.getRate());
			osdLogger.log( Level.INFO , "Recovery Interval : "+socket.getRecoveryInterval());
			osdLogger.log( Level.INFO , "Time Out : "+socket.getSendTimeOut());
			osdLogger.log( Level.INFO , "HWM : "+socket.getSndHWM());
			osdLogger.log( Level.INFO , "Send Buffer Size : "+socket.getSendBufferSize());
			
		}
		catch (Exception ex)
		{
			osdLogger.log( Level.WARNING , "Caught Exception while creating Connection : "+ex);
			throw ex;
		}
	}
	

	
	public void closeConnection() throws Exception
	{
		try
		{
			// The socket is closed before term, because term waits until every socket of the
			// context is closed.
			socket.close();
			context.term();
		}
		catch (Exception ex)
		{
				osdLogger.log( Level.WARNING , "Caught Exception while closing Connection : "+ex);
			throw ex;
		}
	}
	
	public boolean sendString( String msg ) throws Exception 
	{
		try
		{
			// Sends the whole string as one message and returns what the binding reports.
			return socket.send( msg );
		}
		catch (Exception ex) 
		{
				osdLogger.log( Level.WARNING , "Caught Exception while sending Message : "+ex);
			throw ex;
		}
	}

	public boolean sendBytes( byte []msg ) throws Exception 
	{
		try
		{
			return socket.send( msg, 0 );
		}
		catch (Exception ex) 
		{
				osdLogger.log( Level.WARNING , "Caught Exception while sending Message : "+ex);
			throw ex;
		}
	}

	public boolean sendMore( String msg ) throws Exception 
	{
		try
		{
			// Marks this frame as having more parts; the message is delivered only once a later
			// send without this flag completes it.
			return socket.sendMore( msg );
		}
		catch (Exception ex) 
		{
				osdLogger.log( Level.WARNING , "Caught Exception while sending Message : "+ex);
			throw ex;
		}
	}
	
	public byte[] receiveBytes() throws Exception
	{
		try
		{
			// Blocks until a whole message arrives.
			return socket.recv();
		}
		catch (Exception ex) 
		{
			osdLogger.log( Level.WARNING , "Caught Exception while receiving Message : "+ex);
			throw ex;
		}
	}

	public String receiveString() throws Exception 
	{
		try
		{
			return socket.recvStr();
		}
		catch (Exception ex) 
		{
				osdLogger.log( Level.WARNING , "Caught Exception while receiving Message : "+ex);
			throw ex;
		}	
	}
	
	public void setTransferRate( long rate ) throws Exception 
	{
		try
		{
			socket.setRate( rate );
		}
		catch( Exception ex )
		{
			osdLogger.log( Level.WARNING , "Caught Exception while setting TransferRate : "+ex);
			throw ex;
		}
	}

	public void setLoopBack( boolean multicastLoopback ) throws Exception 
	{
		try
		{
			socket.setMulticastLoop(multicastLoopback);
		}
		catch( Exception ex )
		{
			osdLogger.log( Level.WARNING , "Caught Exception while setting Loopback : "+ex);
			throw ex;
		}
	}

	public void setTTL( Object ttl ) throws Exception 
	{
		try
		{
			// Accepts any object whose toString is a whole number, such as Integer 64 or "64".
			// Anything else throws NumberFormatException, which is logged and rethrown.
			socket.setMulticastHops(Long.valueOf(ttl.toString()));
		}
		catch( Exception ex )
		{
			osdLogger.log( Level.WARNING , "Caught Exception while setting TTL value : "+ex);
			throw ex;
		}
	}
	public void setRecoveryInterval( long recoveryInterval ) throws Exception 
	{
		try
		{
			socket.setRecoveryInterval(recoveryInterval);
		}
		catch( Exception ex )
		{
			osdLogger.log( Level.WARNING , "Caught Exception while setting Recovery Interval value : "+ex);
			throw ex;
		}
	}
	
	/**
	 * Sets the combined high-water-mark option, unlike the send-only value that createConnection
	 * sets.
	 */
	public void setHighWaterMark( long hwm ) throws Exception
	{
		try
		{
			socket.setHWM(hwm);
		}
		catch( Exception ex )
		{
			osdLogger.log( Level.WARNING , "Caught Exception while setting HighWaterMark value : "+ex);
			throw ex;
		}
	}
	
	public void setSwap( long swap ) throws Exception
	{
		try
		{
			socket.setSwap(swap);
		}
		catch( Exception ex )
		{
			osdLogger.log( Level.WARNING , "Caught Exception while setting Swap value : "+ex);
			throw ex;
		}
	}
}
