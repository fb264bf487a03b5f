/*
 * Protocol codes that JZMQPacketTransfer turns into epgm, pgm, udp or tcp endpoints.
 */
package com.me.osd.server.multicast;

public class JZMQConstants 
{
	public static final int			EPGM					= 1;
	public static final int			PGM						= 2;
	public static final int			UDP						= 3;
	public static final int			TCP						= 4;
	
}
