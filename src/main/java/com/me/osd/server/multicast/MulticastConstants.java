/*
 * Shared constants: the settings file path, the default transfer class, string keys, sizes and
 * rates, the multicast port, and short codes for requests (1 to 9) and responses (10 to 15).
 */
package com.me.osd.server.multicast;

import java.io.File;

public class MulticastConstants
{
	/**
	 * Evaluated once when the class loads; if the server.home property is unset, the path starts
	 * with the text "null".
	 */
	public	static final 	String 	OSD_SETTINGS_CONF_FILE_PATH 				=  System.getProperty("server.home") + File.separator + "conf" + File.separator + "OSDeployer" + File.separator + "osdSettings.conf";
	/**
	 * Names JZMQPacketTransfer, the ZeroMQ-based implementation in this package.
	 */
	public	static final 	String	DEFAULT_MULTICAST_CLASS_NAME				= "com.me.osd.server.multicast.JZMQPacketTransfer";
	
	/**
	 * Each of these string constants holds its own name as its value.
	 */
	public	static final	String	MULTICAST_CLASS								= "MULTICAST_CLASS";
	public	static final	String	MULTICAST_IP_LIST							= "MULTICAST_IP_LIST";
	
	public	static final	String	RESPONSE_TYPE								= "RESPONSE_TYPE";
	
	public	static final	String	SEQUENCE_NO									= "SEQUENCE_NO";
	public	static final	String	DATA_RATE									= "DATA_RATE";
	
	public	static final	String	MULTICAST_SUCCESS							= "MULTICAST_SUCCESS";
	public	static final	String	MULTICAST_REMARKS							= "MULTICAST_REMARKS";
	
	/**
	 * 1024 * 100 = 102400 bytes, which is the default packetSize of every MulticastPacketTransfer.
	 */
	public	static final	int		MULTICAST_PACKET_SIZE						= 1024* 100;
	public	static final	int		MULTICAST_BYTES_READ_SIZE					= 5242810;
	public	static final	int		MULTICAST_TRANSFER_RATE						= 200000; //in kbits per second
	public	static final	int		MIN_PACKET_READ_LIMIT						= 25; //in terms of packets
	public	static final 	int		DATA_ACK_SEQUENCE_NO						= 1000;
	
	public	static final	int		MULTICAST_PORT								= 20001;
	
	//REQUEST_RESPONSE
	public static final		short	MULTICAST_REQUEST							= 1;
	/**
	 * Request codes 1 to 9 and response codes 10 to 15 are all distinct.
	 */
	public	static final	short	DATA_START_REQUEST							= 2;
	public	static final	short	DATA_STOP_REQUEST							= 3;
	public	static final	short	DATA_COMPLETE_REQUEST						= 4;
	public	static final	short	DATA_REQUEST								= 5;
	public	static final	short	R_DATA_REQUEST								= 6;
	public static final		short	TRANSFER_RATE_REQUEST						= 7;
	public	static final 	short	LOSS_ERROR_ACK								= 8;
	public	static final	short	CLIENT_ERROR_ACK							= 9;
	
	public	static final	short	GROUP_JOIN_RESPONSE							= 10;
	public	static final	short	GROUP_LEAVE_RESPONSE						= 11;
	public	static final	short	KEEP_ALIVE_RESPONSE							= 12;
	public 	static final	short	PACKET_LOSS_RESPONSE						= 13;
	public	static final 	short	CLIENT_ERROR_RESPONSE						= 14;
	public	static final	short	DATA_ACK_RESPONSE							= 15;
	
}
