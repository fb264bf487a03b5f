package com.me.osd.server.multicast;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

public class MulticastUtilTest {

	private final MulticastUtil multicastUtil = MulticastUtil.getInstance();

	@Test
	public void dataPacketCarriesTypeSequenceLengthAndAFullPayload() {
		int packetSize = new JavaMulticastPacketTransfer().packetSize;
		byte[] payload = new byte[packetSize - 14];
		Arrays.fill(payload, (byte) 7);
		UDPData packet = new UDPData(multicastUtil.constructMulticastRDataPacket(packetSize, 42L, payload));
		assertEquals(MulticastConstants.R_DATA_REQUEST, packet.getShort(0));
		assertEquals(42L, packet.getLong(2));
		assertEquals(payload.length, packet.getInt(18));
		assertArrayEquals(payload, Arrays.copyOfRange(packet.getDataInBytes(22), 0, payload.length));
		assertEquals(MulticastConstants.LOSS_ERROR_ACK, new UDPData(multicastUtil.constructMulticastLossErrorAckPacket(9L)).getShort(0));
	}

	@Test
	public void responsePacketsFromClientsAreDecodedByType() {
		UDPData ack = new UDPData(18);
		ack.put(0, MulticastConstants.DATA_ACK_RESPONSE);
		ack.put(2, 1000L);
		ack.put(10, 2048L);
		Hashtable parsed = multicastUtil.parseResponsePacket(ack.bytes);
		assertEquals(MulticastConstants.DATA_ACK_RESPONSE, parsed.get(MulticastConstants.RESPONSE_TYPE));
		assertEquals(1000L, parsed.get(MulticastConstants.SEQUENCE_NO));
		assertEquals(2048L, parsed.get(MulticastConstants.DATA_RATE));

		UDPData loss = new UDPData(18);
		loss.put(0, MulticastConstants.PACKET_LOSS_RESPONSE);
		loss.put(2, 17L);
		parsed = multicastUtil.parseResponsePacket(loss.bytes);
		assertEquals(17L, parsed.get(MulticastConstants.SEQUENCE_NO));
		assertEquals(null, parsed.get(MulticastConstants.DATA_RATE));
	}
}
