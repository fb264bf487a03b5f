/*
 * Holds a byte array for UDP payloads and reads or writes numbers and strings at offsets the
 * caller gives. Numbers go through a little-endian ByteBuffer in both directions, so a value
 * written by a put is read back by the matching getShort, getInt or getLong at the same offset. No
 * bounds are checked here; an offset or length past the array makes System.arraycopy throw
 * IndexOutOfBoundsException.
 */
package com.me.osd.server.multicast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class UDPData {

	byte[] bytes;

	/**
	 * Keeps the caller's array itself, so later writes through either reference show up in both.
	 */
	public UDPData(byte[] bytes) {
		this.bytes = bytes;
	}

	/**
	 * Copies only the first length bytes, e.g. a 1500-byte array with length 42 yields a 42-byte
	 * copy; a length above the source size throws.
	 */
	public UDPData(byte[] bytes, int length) {
		this.bytes = new byte[length];
		System.arraycopy(bytes, 0, this.bytes, 0, length);
	}

	public UDPData(int length) {
		bytes = new byte[length];
	}

	private static short byteToShort(byte b) {
		if (b < 0) {
			return (short) (0x100 + (short) b);
		} else {
			return (short) b;
		}
	}

	/**
	 * Stores the low byte first: 0x1234 becomes 0x34 at position and 0x12 at position+1.
	 */
	public void put(int position, short data) {
		ByteBuffer bb = ByteBuffer.allocate(2);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.putShort(data);
		put(position, bb.array());
	}

	public void put(int position, int data) {
		ByteBuffer bb = ByteBuffer.allocate(4);
		// values are written in Little Endian byte order
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.putInt(data);
		put(position, bb.array());
	}

	public void put(int position, long data) {
		ByteBuffer bb = ByteBuffer.allocate(8);
		// values are written in Little Endian byte order
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.putLong(data);
		put(position, bb.array());
	}

	public void put(int position, byte[] data) {
		System.arraycopy(data, 0, bytes, position, data.length);
	}

	/**
	 * Writes the string's bytes in the platform default charset with no length or terminator, so a
	 * reader needs a delimiter or a known size.
	 */
	public void put(int position, String data) {
		byte[] source = data.getBytes();
		System.arraycopy(source, 0, bytes, position, source.length);
	}

	/**
	 * Copies bytes at their own indexes, so the slots before position stay zero; trim then strips
	 * those zero characters and any edge whitespace, leaving the text from position up to the
	 * delimiter or the array end.
	 */
	public String get(int position, byte delimByte) {
		byte[] tmpByte = new byte[bytes.length];
		int i = position;
		while ((i < bytes.length) && (bytes[i] != delimByte)) { // check for delimiter in its position. if found break
			tmpByte[i] = bytes[i];
			i++;
		}
		return new String(tmpByte).trim();
	}

	private byte[] getDataInBytes(int startPosition, int endPosition) {
		byte[] tmpBytes = new byte[(endPosition - startPosition)];
		System.arraycopy(bytes, (0 + startPosition), tmpBytes, 0, (endPosition - startPosition));
		return tmpBytes;
	}
	
	public byte[] getDataInBytes(int startPosition){
		return getDataInBytes(startPosition, bytes.length);
	}

	public String getData(int position) {
		byte[] tmpByte = new byte[(bytes.length - position)];
		System.arraycopy(bytes, (0 + position), tmpByte, 0, (bytes.length - position));
		return new String(tmpByte);
	}

	public short getShort(int position) {
		ByteBuffer buffer = ByteBuffer.allocate(2);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(getDataInBytes(position, position + 2));
		buffer.flip();// need flip
		return buffer.getShort();
	}

	public int getInt(int position) {
		ByteBuffer buffer = ByteBuffer.allocate(4);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(getDataInBytes(position, position + 4));
		buffer.flip();// need flip
		return buffer.getInt();
	}

	public long getLong(int position) {
		ByteBuffer buffer = ByteBuffer.allocate(8);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(getDataInBytes(position, position + 8));
		buffer.flip();// need flip
		return buffer.getLong();
	}
}
