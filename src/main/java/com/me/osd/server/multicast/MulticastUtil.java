package com.me.osd.server.multicast;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Queue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.UserAuthenticator;
import org.apache.commons.vfs2.VFS;
import org.apache.commons.vfs2.auth.StaticUserAuthenticator;
import org.apache.commons.vfs2.impl.DefaultFileSystemConfigBuilder;

public class MulticastUtil {
	
	private static MulticastUtil multicastUtil = null;
	private Logger osdLogger = Logger.getLogger("OSDLogger");

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized MulticastUtil getInstance() {
		if (multicastUtil == null) {
			multicastUtil = new MulticastUtil();
		}
		return multicastUtil;
	}

	
	/**
	 * Returns MulticastPacketTransfer instance for the configured Multicast Class in the OSD settings file
	 * 
	 * @return MulticastPacketTransfer
	 * @throws Exception
	 */
	public MulticastPacketTransfer getMulticastInstance() throws ClassNotFoundException, Exception {
		MulticastPacketTransfer multicastPacketTransfer = null;
		try {
			Class multicastClass = Class.forName(getMulticastClassName());
			// Fails with NoSuchMethodException when the class has no public no-argument
			// constructor.
			multicastClass.getConstructor(new Class[] {});
			Object multicastInstance = multicastClass.newInstance();
			multicastPacketTransfer = (MulticastPacketTransfer) multicastInstance;
			osdLogger.log(Level.INFO,"MulticastPacketTransfer instance created");
		} catch (ClassNotFoundException e) {
			osdLogger.log(Level.SEVERE,"ClassNotFoundException while creating the MulticastPacketTransfer instance",e);
		} catch (Exception e) {
			osdLogger.log(Level.SEVERE,"Exception while creating the MulticastPacketTransfer instance",e);
		}

		// Returns null on any failure instead of throwing. Callers here then fail at
		// createConnection and report the failure from their catch block.
		return multicastPacketTransfer;
	}

	
	/**
	 * Return Multicast Class Name from the OSD settings file
	 * 
	 * @return String 
	 * @throws Exception
	 */
	public String getMulticastClassName() throws Exception {
		try {
			Properties osdProperties = getProperties(MulticastConstants.OSD_SETTINGS_CONF_FILE_PATH);
			String multicastClassName = ((String) osdProperties.getProperty("MULTICAST_CLASS", "com.me.osd.server.multicast.JZMQPacketTransfer"))
							.trim();

			// A blank value also falls back to the default class.
			if (multicastClassName.equals("")) {
				multicastClassName = "com.me.osd.server.multicast.JZMQPacketTransfer";
			}
			return multicastClassName;
			
		} catch (Exception e) {
			osdLogger.log(Level.WARNING,"Exception while fetching Multicast Class Name : ", e);
			throw e;
		}

	}

	
	public Properties getProperties(String confFileName) {
		Properties properties = new Properties();
		FileInputStream fileInputStream = null;
		try {
			// A missing file gives empty Properties, so callers get their defaults.
			if (new File(confFileName).exists()) {
				fileInputStream = new FileInputStream(confFileName);
				properties.load(fileInputStream);
				fileInputStream.close();
			}
		} catch (Exception ex) {
			osdLogger.log(Level.SEVERE,"Caught exception while retrieving Properties : " + ex);
		} finally {
			try {
				if (fileInputStream != null) {
					// The second close after the one in the try is harmless for FileInputStream.
					fileInputStream.close();
				}
			} catch (Exception ex) {
				osdLogger.log(Level.SEVERE,"Exception while closing Stream : " + ex);
			}
		}
		return properties;
	}

	
	/**
	 * Creates Multicast request packet.
	 * 
	 * @return byte[]
	 */
	public byte[] constructMulticastRequestPacket() {
		// The type code is the first short of every packet, and changing a code changes what goes
		// on the wire.
		return constructRequestPacket((short) 1);
	}

	
	/**
	 * Creates Data Start packet.
	 * 
	 * @return byte[]
	 */
	public byte[] constructDataStartPacket() {
		return constructRequestPacket((short) 2);
	}

	
	/**
	 * Creates Data complete packet. 
	 * 
	 * @return byte[]
	 */
	public byte[] constructDataCompletePacket() {
		return constructRequestPacket((short) 4);
	}

	
	/**
	 * Creates Data Stop packet.
	 * 
	 * @return byte[]
	 */
	public byte[] constructDataStopPacket() {
		return constructRequestPacket((short) 3);
	}

	
	/**
	 * Creates Multicast data packet.
	 * 
	 * @param packetSize
	 * @param sequenceNo
	 * @param data
	 * @return byte[] 
	 */
	public byte[] constructMulticastDataPacket(int packetSize, long sequenceNo, byte[] data) {
		return constructDataPacket((short) 5, packetSize, sequenceNo, data);
	}

	
	/**
	 * Creates retransmission packet for lost data.
	 * 
	 * @param packetSize
	 * @param sequenceNo
	 * @param data
	 * @return byte[] 
	 */
	public byte[] constructMulticastRDataPacket(int packetSize, long sequenceNo, byte[] data) {
		return constructDataPacket(
				(short) 6, packetSize, sequenceNo, data);
	}

	
	/**
	 * Creates packet sent by Multicast Server on detection of Loss of packet. 
	 * 
	 * @param sequenceNo
	 * @return byte[]
	 */
	public byte[] constructMulticastLossErrorAckPacket(long sequenceNo) {
		return constructErrorAckPacket(
				(short) 8, sequenceNo);
	}

	
	/**
	 * Creates Multicast client error acknowledgement packet. 
	 * 
	 * @param sequenceNo
	 * @return byte[]
	 */
	public byte[] constructMulticastClientErrorAckPacket(long sequenceNo) {
		return constructErrorAckPacket(
				(short) 9,
				sequenceNo);
	}

	
	/**
	 * Returns the packet data in the byte array format
	 * This method is used to construct request packets.
	 * 
	 * @param requestType
	 * @return byte[] 
	 */
	private byte[] constructRequestPacket(short requestType) {
		// 2 bytes holding only the type.
		UDPData requestData = new UDPData(2);
		requestData.put(0,requestType);
		return requestData.bytes;
	}

	
	/**
	 * Returns the packet data in the byte array format
	 * This method is used to construct only error acknowledgement packets.
	 * 
	 * @param requestType
	 * @param sequenceNo
	 * @return
	 */
	private byte[] constructErrorAckPacket(short requestType, long sequenceNo) {
		// 10 bytes: the 2-byte type followed by the sequence at offset 2.
		UDPData requestData = new UDPData(10);
		requestData.put(0,requestType);
		requestData.put(2,sequenceNo);
		return requestData.bytes;
	}

	/**
	 * Layout: type at offset 0, sequence at 2, send time at 10, data length at 18, data from 22.
	 * With packetSize 1000, data is at most 986 bytes, so 22 + 986 = 1008 fits in the 1010-byte
	 * buffer.
	 */
	private byte[] constructDataPacket(short requestType, int packetSize, long sequenceNo, byte[] data) {
		UDPData requestData = new UDPData(packetSize+10);
		requestData.put(0,requestType);
		requestData.put(2,sequenceNo);
		requestData.put(10,System.currentTimeMillis());
		requestData.put(18,data.length);
		requestData.put(22,data);
		return requestData.bytes;
	}


	public Hashtable parseResponsePacket(byte[] data) {
		try {
			UDPData responseData = new UDPData(data);
			short responseType = responseData.getShort(0);
			Hashtable<String, Object> responseHash = new Hashtable<String, Object>();
			responseHash.put("RESPONSE_TYPE", (short)responseType);
			// Other types return only RESPONSE_TYPE.
			switch (responseType) {
				case 13:
					responseHash.put("SEQUENCE_NO", responseData.getLong(2));
					break;
	
				case 14:
					responseHash.put("SEQUENCE_NO", responseData.getLong(2));
					break;
	
				case 15:
					responseHash.put("SEQUENCE_NO", responseData.getLong(2));
					responseHash.put("DATA_RATE", responseData.getLong(10));
					break;
			}
			return responseHash;
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception while parsing Response Packet : ", e);
			// The rethrow compiles without a throws clause only while the try body throws no
			// checked exceptions.
			throw e;
		}
	}

	
	/**
	 * Sends file in Shared location to multicast clients completely. 
	 * If Negative acknowledgement received, it resends from the acknowledged sequence number
	 * 
	 * 
	 * @param serverIP
	 * @param multicastIP
	 * @param remoteFilePath
	 * @param domain
	 * @param userName
	 * @param password
	 * @param negativeAckCacheName
	 * @param dataRate
	 * @return
	 * @throws Exception
	 */
	public Hashtable<String, Object> multicastSharedFileCompletely(String serverIP, String multicastIP,String remoteFilePath, String domain, String userName, String password,String negativeAckCacheName, long dataRate) throws Exception {
		Hashtable<String, Object> multicastResultHash = new Hashtable<String, Object>();
		MulticastPacketTransfer multicast = null;
		
		try {
			multicast = getMulticastInstance();
			multicast.createConnection(serverIP, multicastIP,
					20001,
					2, true, dataRate);
			//Send packet indicating start of multicasting
			multicast.sendBytes(constructMulticastRequestPacket());

			FileObject fileObject = getSharedFileObject(remoteFilePath, domain,userName, password);
			
			//Check if file object exists
			if (fileObject.exists()) {
				InputStream inputStream = fileObject.getContent().getInputStream();
				inputStream.mark(0);
				Queue<byte[]> fileBufferQueue = new LinkedList<byte[]>();
				int packetDataSize = multicast.packetSize - 14;
				byte[] bytes = new byte[5242810];
				byte[] bytesToSend = null;
				
				//Start Number of the Datagram
				multicast.sequenceNumber = 1L;
				
				//Continue until no data available in file
				while (true) {
					
					//Check if cache is set with valid negative acknowledgement sequence number
					Long negAckSequenceNo = getSequenceNoFromCache(negativeAckCacheName);
					// Both null and -1 mean no pending negative acknowledgement.
					if ((negAckSequenceNo != null) && (negAckSequenceNo != -1L)) {
						osdLogger.log(Level.INFO, "Negative Acknowledgement found for Sequence No : "+ negAckSequenceNo);

						//Get a new inputstream
						inputStream.close();
						// Reopen the stream and skip the packets before the lost one. With
						// sequence 5 and packetDataSize 986, that is 4 * 986 = 3944 bytes.
						inputStream = fileObject.getContent().getInputStream();
						
						//Skip the data that was previously sent successfully
						inputStream.skipNBytes(getNoOfBytesToSkipInSegments(negAckSequenceNo - 1, packetDataSize));
						
						//Discard previously constructed Queue and create a new one to start again.
						fileBufferQueue = new LinkedList<byte[]>();
						
						//Reset sequence number cache
						resetSequenceNoInCache(negativeAckCacheName);
					}

					//Read data from file and construct data packets.
					int bytesRead;
					
					// readNBytes blocks until the buffer is full or the file ends, so every
					// segment but the last is exactly 5242810 bytes, which the skip arithmetic for
					// a negative acknowledgement depends on. A new segment is read only when fewer
					// than 25 packets are queued.
					if ((fileBufferQueue.size() < 25)&& (bytesRead = inputStream.readNBytes(bytes, 0, bytes.length)) > 0) {

						for (int i = 0; i < bytesRead; i += packetDataSize) {

							int dataSize = bytesRead > (i + packetDataSize)? packetDataSize : bytesRead - i;
							byte[] tmpBytes = new byte[dataSize];
							System.arraycopy(bytes, i, tmpBytes, 0, dataSize);
							fileBufferQueue.add(tmpBytes);
						}
						//Create a new Segment
						bytes = new byte[5242810];
						
					}
					
					//Poll For Messages to send
					byte[] tmpBytes = fileBufferQueue.poll();

					//File data over. Send Complete Packet and exit.
					if (tmpBytes == null) {
						// The queue can only be empty after a read was attempted, so a null poll
						// means readNBytes found no more data.
						multicast.sendBytes(constructDataCompletePacket());
						multicastResultHash.put("MULTICAST_SUCCESS", true);
						multicastResultHash.put("MULTICAST_REMARKS", "Multicast Completed Successfully");
						return multicastResultHash;
					}
					
					// The cache was reset above, so only the first packet after the rewind goes
					// out as a retransmission.
					if ((negAckSequenceNo != null) && (negAckSequenceNo != -1L)) {

						bytesToSend = constructMulticastRDataPacket(multicast.packetSize, negAckSequenceNo,tmpBytes);
						multicast.sequenceNumber = negAckSequenceNo + 1;
						
					} else {
						bytesToSend = constructMulticastDataPacket(multicast.packetSize, multicast.sequenceNumber,tmpBytes);
						multicast.sequenceNumber++;
					}
					multicast.sendBytes(bytesToSend);
				}
			} else {
				osdLogger.log(Level.WARNING,"Share file not available");
				multicastResultHash.put("MULTICAST_SUCCESS",false);
				multicastResultHash.put("MULTICAST_REMARKS","Share file not available");
			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING,"Exception occurred during Multicasting..." + e);
			multicastResultHash.put("MULTICAST_SUCCESS",false);
			multicastResultHash.put("MULTICAST_REMARKS",e.getMessage());
		} finally {
			// Runs on every exit, including the returns inside the try.
			if (multicast != null) {
				multicast.closeConnection();
			}

		}
		return multicastResultHash;
	}

	
	/**
	 * Sends file in Shared location to multicast clients partially. 
	 * If Negative acknowledgement received, it resends from the acknowledged sequence number
	 * 
	 * 
	 * @param serverIP
	 * @param multicastIP
	 * @param remoteFilePath
	 * @param domain
	 * @param userName
	 * @param password
	 * @param negativeAckCacheName
	 * @param dataRate
	 * @return
	 * @throws Exception
	 */
	public Hashtable<String, Object> multicastSharedFilePartially(String serverIP, String multicastIP,String remoteFilePath, String domain, String userName, String password,String negativeAckCacheName, Long[] bytesToRead, String dataCompletionCacheName, String dataAckCacheName, String dataRateCacheName, long dataRate) throws Exception {
		
		Hashtable<String, Object> multicastResultHash = new Hashtable<String, Object>();
		MulticastPacketTransfer multicast = null;
		InputStream inputStream = null;
		
		for(long offset: bytesToRead) {
			osdLogger.log(Level.INFO, "Long Array : "+ offset);
		}
		
		long count = 0; //Total Number of packet sent.

		long seqNoSent = 0;
		long sleepTime = 1;
		try {
			multicast = getMulticastInstance();
			multicast.createConnection(serverIP, multicastIP,
					20001,
					2, true, dataRate);
			//Send packet indicating start of multicasting
			osdLogger.log(Level.INFO, "Share : "+remoteFilePath+" : "+domain+" : "+userName);
			multicast.sendBytes(constructMulticastRequestPacket());
			osdLogger.log(Level.INFO,"Data Start Packet Sent");

			FileObject fileObject = getSharedFileObject(remoteFilePath, domain,userName, password);
			
			//Check if file object exists
			if (fileObject.exists()) {
				osdLogger.log(Level.INFO,"File size : "+ fileObject.getContent().getSize());

				//Get inputstream for the Shared File object
				inputStream = fileObject.getContent().getInputStream();
				inputStream.mark(-1);
				Queue<byte[]> fileBufferQueue = new LinkedList<byte[]>();
				// Packets are queued only at a full packetDataSize, and any remainder waits in
				// oldData until the queue runs dry. So sequence n starts (n - 1) * packetDataSize
				// bytes into the selected ranges, which getNoOfBytesToSkip depends on when a
				// negative acknowledgement arrives.
				int packetDataSize = multicast.packetSize - 14;
				byte[] bytes = new byte[5242810];
				byte[] bytesToSend = null;
				byte[] oldData= null;
				
				//Start Number of the Datagram
				multicast.sequenceNumber = 1L;
				
				long totalBytesRead = 0; //Total bytes read from the inputstream 
				int byteArrayPosition = 0; 	//Position in the Long Array containing Start byte and End byte 
				long bytesSent = 0;
				long bytesAddedToQ = 0;

				//Skip first set of initial bytes.
				if((bytesToRead != null) && (bytesToRead.length != 0) && (bytesToRead[0] != 0)) {
					// bytesToRead holds ascending pairs of inclusive start and end file offsets,
					// so its length must be even. totalBytesRead always holds the file offset of
					// the next byte to read.
					inputStream.skipNBytes(bytesToRead[0]);
					totalBytesRead = bytesToRead[0];
				}
				
				//Continue until no data available in file
				while (true) {
				
					//Check if cache is set with valid negative acknowledgement sequence number
					Long negAckSequenceNo = getSequenceNoFromCache(negativeAckCacheName);
					
					if ((negAckSequenceNo != null) && (negAckSequenceNo != -1L)) {
						osdLogger.log(Level.INFO, "Negative Acknowledgement found for Sequence No : "+ negAckSequenceNo);
						// Receivers are told about the loss before the resend starts.
						multicast.sendBytes(constructMulticastLossErrorAckPacket(negAckSequenceNo));
						
						//Get a new inputstream
						inputStream = fileObject.getContent().getInputStream();
						
						//Number of bytes to be skipped during negative ack.
						long bytesToSkip = getNoOfBytesToSkip(negAckSequenceNo - 1,packetDataSize);
						
						//Iterate over all the byte Ranges and skip the correct number of bytes 
						for(int i=1;i<bytesToRead.length;i+=2) {
							// Turns a byte count within the joined ranges into a file offset. With
							// ranges {0,99,200,299}, packetDataSize 50 and sequence 4, 150 bytes
							// are skipped: the first range takes 100, and the remaining 50 land at
							// offset 250 with byteArrayPosition 2.
							long bytesSkipped = bytesToRead[i-1];
							if((bytesSkipped + bytesToSkip) < bytesToRead[i]) {
								//Bytes To Skip falls within current iteration
								bytesToSkip = bytesSkipped + bytesToSkip;
								byteArrayPosition = i - 1;
								break;
							} else {
								//Not within current byte-range. Decrement and iterate for the next set
								bytesToSkip = bytesToSkip - (bytesToRead[i] - bytesToRead[i-1] + 1);
							}
						}
						osdLogger.log(Level.INFO,"Bytes skipped for Negative Acknowledgement : "+bytesToSkip);
						//Skip the correct number of bytes to start the loss transfer
						inputStream.skipNBytes(bytesToSkip);
						// The stream was reopened at the start of the file, so the skip is
						// absolute and totalBytesRead is set rather than added.
						totalBytesRead = bytesToSkip;
						//Discard previously constructed Queue and create a new one to start again.
						fileBufferQueue = new LinkedList<byte[]>();

						resetSequenceNoInCache(negativeAckCacheName);
						oldData= null;
					} 

					//Read data from file and construct data packets.
					int bytesRead;
							
					if((bytesToRead != null) && (bytesToRead.length != 0)) {
						//Check for changes in Byte Array position and skip if new stored range is detected
						if(((totalBytesRead - 1) == bytesToRead[byteArrayPosition+1]) && ((byteArrayPosition+2) < bytesToRead.length)) {
							// The last byte read was the end of the current range, so move to the
							// next pair. With {0,99,200,299}, when totalBytesRead is 100 this
							// skips 200 - 99 - 1 = 100 bytes and lands on offset 200.
							byteArrayPosition+=2;
					
							//Skip the gap between the previous range and the next one
								inputStream.skipNBytes((bytesToRead[byteArrayPosition]- bytesToRead[byteArrayPosition-1]-1));
								osdLogger.log(Level.INFO,"Bytes Skipped : "+ (bytesToRead[byteArrayPosition] - bytesToRead[byteArrayPosition-1] -1));
								totalBytesRead += (bytesToRead[byteArrayPosition] - bytesToRead[byteArrayPosition-1] - 1);
						}
						//Resize the Segment buffer to last segment if current range has lesser bytes
						if ((bytesToRead[byteArrayPosition+1] - totalBytesRead) <5242810L){				
							// The buffer is shrunk so that a read cannot cross the end of the
							// range. With end 99 and totalBytesRead 40, the buffer gets 60 bytes.
							bytes = new byte[(int) (bytesToRead[byteArrayPosition+1]+1 - totalBytesRead)];
						}
					}
					// Unlike readNBytes, read may return fewer bytes than asked, and oldData
					// carries the partial packet. Past the last range the buffer has zero length
					// and read returns 0, not -1, so from then on the loop ends through the
					// completion flag.
					if ((fileBufferQueue.size() < 25) && (bytesRead = inputStream.read(bytes)) != -1) {
						totalBytesRead = totalBytesRead + bytesRead;
						int i=0;
												
						// If previous pass left oversized oldData,then break that oldData into packets.
						if ((oldData != null) && (oldData.length > packetDataSize)) {
							byte[] tmpBytes = new byte[packetDataSize];
							System.arraycopy(oldData, 0, tmpBytes, 0, packetDataSize);
							fileBufferQueue.add(tmpBytes);
							bytesAddedToQ += tmpBytes.length;
							tmpBytes = new byte[oldData.length - packetDataSize];
							System.arraycopy(oldData, packetDataSize, tmpBytes, 0, oldData.length - packetDataSize);
							oldData = new byte[tmpBytes.length];
							System.arraycopy(tmpBytes, 0, oldData, 0, tmpBytes.length);
						}
						
						//Prepend oldData to the current bytes when together they fill a whole packet
						if((oldData != null) && (bytesRead >= (packetDataSize - oldData.length)) && (bytesRead != 0)) {
							byte[] tmpBytes = new byte[packetDataSize];
							//Append the old data to temp buffer
							System.arraycopy(oldData, 0, tmpBytes, 0, oldData.length);
							//Read the remaining number of bytes from new buffer
							System.arraycopy(bytes, 0, tmpBytes, oldData.length, (packetDataSize -oldData.length));
							fileBufferQueue.add(tmpBytes);
							bytesAddedToQ += tmpBytes.length;
							i = packetDataSize -oldData.length;
							oldData= null;
						} 
						
						for (; i < bytesRead; i += packetDataSize) {
							//First Compute the size of the new datagram packet to be sent
							int dataSize = bytesRead > (i + packetDataSize)? packetDataSize : bytesRead - i;
							
							//If Data Size is equal to packet data size, then send the datagram packet
							if(dataSize == packetDataSize) {
								byte[] tmpBytes = new byte[dataSize];
								System.arraycopy(bytes, i, tmpBytes, 0, dataSize);
								fileBufferQueue.add(tmpBytes);
								bytesAddedToQ += tmpBytes.length;
							} else {
							//If Data Size is less that packet data size, then dont send it.
								if(oldData == null) {
									//Append the current unsent buffer to old data
									oldData = new byte[dataSize];
									System.arraycopy(bytes, i, oldData, 0, dataSize);
								} else if ((dataSize + oldData.length) > packetDataSize) {
									//current data size and old data already in stored satisfies the criteria.
									byte[] tmpBytes = new byte[packetDataSize];
									//Append the old data to temp buffer
									System.arraycopy(oldData, 0, tmpBytes, 0, oldData.length);
									//Read the remaining number of bytes from new buffer
									System.arraycopy(bytes, 0, tmpBytes, oldData.length, (packetDataSize -oldData.length));
									fileBufferQueue.add(tmpBytes);
									bytesAddedToQ += tmpBytes.length;
									
									tmpBytes = new byte[(dataSize + oldData.length - packetDataSize)];
									//Set the old data to the remaining unsent buffer
									System.arraycopy(bytes, (packetDataSize-oldData.length), tmpBytes, 0, (dataSize + oldData.length - packetDataSize));
									oldData = new byte[tmpBytes.length];
									System.arraycopy(tmpBytes, 0, oldData, 0, tmpBytes.length);
								} else {
									//Merge the old data and current data set
									byte[] tmpBytes = new byte[dataSize + oldData.length];
								
									//Append the old data to temp buffer
									System.arraycopy(oldData, 0, tmpBytes, 0, oldData.length);
									//Read the remaining number of bytes from new buffer
									System.arraycopy(bytes, 0, tmpBytes, oldData.length, dataSize);
									oldData = new byte[tmpBytes.length];
									System.arraycopy(tmpBytes, 0, oldData, 0, tmpBytes.length);
								}
							}
						}
						
						if(bytesRead != 0) {
							osdLogger.log(Level.INFO,"Bytes read : " + bytesRead);
							osdLogger.log(Level.INFO,"Total Bytes read : " + totalBytesRead);
							osdLogger.log(Level.INFO,"Bytes added to Q : "+bytesAddedToQ);
							osdLogger.log(Level.INFO,"Old data : "+ (oldData==null?0:oldData.length));
						}
						 

						//Create a new Segment
						bytes = new byte[5242810];
					}	
					
					//Poll For Messages to send
					byte[] tmpBytes = fileBufferQueue.poll();
				
					//Send the polled packet if the Queue had data
					if (tmpBytes != null){
							
						if ((negAckSequenceNo != null) && (negAckSequenceNo != -1L)) {
							bytesToSend = constructMulticastRDataPacket(multicast.packetSize, negAckSequenceNo,tmpBytes);
							// A retransmitted packet also waits for an ack when its number is 1 or
							// a multiple of 1000. New packets continue from negAckSequenceNo + 1.
							seqNoSent = negAckSequenceNo;
							multicast.sequenceNumber = negAckSequenceNo + 1;
						} else {
							bytesToSend = constructMulticastDataPacket(multicast.packetSize, multicast.sequenceNumber,tmpBytes);
							seqNoSent++;
							multicast.sequenceNumber++;
						}
						// The packet is read back to log its sequence number (offset 2) and data
						// length (offset 18).
						UDPData data = new UDPData(bytesToSend);
						// A false return is only logged. The sequence number has already advanced,
						// so this packet is not resent here.
						if(multicast.sendBytes(bytesToSend)) {
							osdLogger.log(Level.INFO, "Success Sequence Number Sent : "+ data.getLong(2));
							osdLogger.log(Level.INFO, "Bytes Sent : "+ data.getInt(18));

							bytesSent += data.getInt(18);
							count++;
						} else {
							osdLogger.log(Level.INFO, "Failure Sequence Number Sent : "+ data.getLong(2));
						}
						//Sleep between packet transmissions
						Thread.sleep(sleepTime);
						
					} else if(oldData != null) {
						// The remainder goes out as a short packet only when nothing else is
						// queued.
						fileBufferQueue.add(oldData);
						bytesAddedToQ += oldData.length;
						oldData = null;
						
					} else if(getDataCompletionFromCache(dataCompletionCacheName)) {
						// Checked only once the queue and oldData are empty, so queued data is
						// sent first. The cache must hold a Boolean, because null throws on
						// unboxing and ends in the failure branch.
						break;
					}
					
					//Initialize the acknowledgement attempt counter
					int ackRetryCount = 0;
					// After seqNoSent 1 and every multiple of 1000, sending blocks until the ack
					// cache equals seqNoSent. The packet is resent every 5 seconds, at most 60
					// times (about 300 seconds), and then the transfer stops. A pass that sent
					// nothing does not wait.
					boolean ackRetryFailed = false;
					
					//Wait for data acknowledgement after the first packet and every 1000th packet
					while((tmpBytes != null) && ((seqNoSent == 1) ||(seqNoSent % 1000 == 0))) {
						negAckSequenceNo = getSequenceNoFromCache(negativeAckCacheName);
						
						//Break the loop if Acknowledgement received
						if(getDataAckFromCache(dataAckCacheName) == seqNoSent){
							sleepTime = sleepTime > 0 ? sleepTime : 1;
							//Reset the cache for next acknowledgement
							resetDataAckCache(dataAckCacheName);
							// Reset to 0 so that an old ack cannot match the next wait. seqNoSent
							// is at least 1 here, so 0 never matches.
							break;
						} else {
							// Check for Negative acknowledgement
							if((negAckSequenceNo != null) && (negAckSequenceNo != -1L)) {
								// A negative acknowledgement ends the wait so that the next pass
								// can rewind.
								break;
							} 
							//Acknowledgement not received. Give up when the retry limit is reached
							if(ackRetryCount >= 60) {
								ackRetryFailed= true;
								break;
							}
							//Wait for 5 secs for acknowledgement to be received from client
							Thread.sleep(5000);
							//Incement acknowledgement retry counter
							ackRetryCount++;
							multicast.sendBytes(bytesToSend);
							osdLogger.log(Level.INFO, "Retry Packet Sent. Retry count : "+ ackRetryCount);
						}
					}
					//Break the loop if Acknowledgement retry failed
					if(ackRetryFailed) {
						osdLogger.log(Level.INFO, "Acknowledgement failed for Sequence number : "+ seqNoSent);
						multicast.sendBytes(constructDataStopPacket());
						multicastResultHash.put("MULTICAST_SUCCESS", false);
						multicastResultHash.put("MULTICAST_REMARKS", "Acknowledgement failed for Sequence number : " + seqNoSent);
						return multicastResultHash;
					}
				}
				osdLogger.log(Level.INFO,"Count : " + count);
				osdLogger.log(Level.INFO,"Bytes Sent : " + bytesSent);
				
				bytesToSend = constructDataCompletePacket();
				osdLogger.log(Level.INFO,"Data Complete Packet Sent");
				// The result is set before the send. If the send throws, the catch below
				// overwrites it.
				multicastResultHash.put("MULTICAST_SUCCESS", true);
				multicastResultHash.put("MULTICAST_REMARKS", "Multicast Completed Successfully");
				multicast.sendBytes(bytesToSend);
				return multicastResultHash;
			} else {
				osdLogger.log(Level.WARNING,"Share file not available");
				//Send packet indicating stop of multicasting
				multicast.sendBytes(constructDataStopPacket());
				multicastResultHash.put("MULTICAST_SUCCESS",false);
				multicastResultHash.put("MULTICAST_REMARKS","Share file not available");
			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING,"Exception occurred during Multicasting..." + e);
			multicastResultHash.put("MULTICAST_SUCCESS",false);
			multicastResultHash.put("MULTICAST_REMARKS",e.getMessage());
		} finally {
			if (multicast != null) {
				multicast.closeConnection();
			}

		}
		return multicastResultHash;
	}

	
	/**
	 * Return file object of specified file in shared path
	 * 
	 * @param remoteFilePath
	 * @param domain
	 * @param userName
	 * @param password
	 */
	public FileObject getSharedFileObject(String remoteFilePath, String domain,String userName, String password) throws Exception{
		try {
			// Credentials go into fresh options on every call. Only FileSystemException is logged
			// here.
			UserAuthenticator auth = new StaticUserAuthenticator(domain,userName, password);
			FileSystemOptions opts = new FileSystemOptions();
			DefaultFileSystemConfigBuilder.getInstance().setUserAuthenticator(opts,auth);
			return (VFS.getManager().resolveFile(remoteFilePath,opts));
		} catch (FileSystemException e) {
			osdLogger.log(Level.WARNING,"Exception while getting Shared file Object : ",e);
			throw e;
		}

	}

	/**
	 * Returns  Sequence Number from cache
	 * 
	 * @param cacheName
	 * @return Long
	 * @throws Exception
	 * 
	 */
	public Long getSequenceNoFromCache(String cacheName) throws Exception {
		return (Long) ApiFactoryProvider.getCacheAccessAPI().getCache(cacheName);
	}

	
	/**
	 * Resets the Negative Acknowledgement Sequence Number to -1
	 * 
	 * @param cacheName
	 * @throws Exception
	 * 
	 */
	public void resetSequenceNoInCache(String cacheName) throws Exception {
		
		// -1 is the value meaning no pending negative acknowledgement.
		ApiFactoryProvider.getCacheAccessAPI().putCache(cacheName,new Long(-1));
	}
	
	/**
	 * Returns number of bytes to skip in File for 
	 * retransmission based on Sequence Number. 
	 * 
	 * eg: packetDataSize=986 and Sequence Number=5
	 * Then No. of Bytes to skip for retransmission= 4930 bytes.
	 * 
	 * @param sequenceNo
	 * @param packetSize
	 * @return
	 * @throws Exception
	 */
	public long getNoOfBytesToSkip(Long sequenceNo, int packetSize) throws Exception {
		return (sequenceNo * packetSize);
	}
	
	/**
	 * File offset where a packet starts, for files split the way multicastSharedFileCompletely
	 * splits them. This holds only while every segment but the last is exactly 5242810 bytes.
	 */
	private long getNoOfBytesToSkipInSegments(long packetsToSkip, int packetDataSize) {
		// Each 5242810-byte segment is split into packets separately, so it holds ceil(5242810 /
		// packetDataSize) packets and the last one is short. With packetDataSize 986 that is 5318
		// packets (5317 full plus one of 248 bytes), so skipping 5320 packets means 5242810 + 2 *
		// 986 = 5244782 bytes.
		long packetsPerSegment = (5242810L + packetDataSize - 1) / packetDataSize;
		return (packetsToSkip / packetsPerSegment) * 5242810L + (packetsToSkip % packetsPerSegment) * packetDataSize;
	}
	
	
	/**
	 * Returns Data Completion from cache
	 * 
	 * @param cacheName
	 * @return boolean
	 * @throws Exception
	 * 
	 */
	public boolean getDataCompletionFromCache(String cacheName) throws Exception {
		return (Boolean) ApiFactoryProvider.getCacheAccessAPI().getCache(cacheName);
	}
	
	/**
	 * Returns Data Acknowledgement Sequence Number from cache
	 * 
	 * @param cacheName
	 * @return Long
	 * @throws Exception
	 * 
	 */
	public Long getDataAckFromCache(String cacheName) throws Exception {
		// The caller compares this with a long, so a null value throws on unboxing.
		return (Long) ApiFactoryProvider.getCacheAccessAPI().getCache(cacheName);
	}
	
	/**
	 * Resets the value of cache to 0
	 * 
	 * @param cacheName
	 * @throws Exception
	 * 
	 */
	public void resetDataAckCache(String cacheName) throws Exception {
		
		ApiFactoryProvider.getCacheAccessAPI().putCache(cacheName,new Long(0));
	}
	
	/**
	 * Decide the sleep time between packet transmission based on
	 * data rate acknowledged by client
	 * 
	 * @param cacheName
	 * @return
	 * @throws Exception
	 */
	public long getSleepTimeFromDataRate(String cacheName) throws Exception {
		Long dataRate = (Long) ApiFactoryProvider.getCacheAccessAPI().getCache(cacheName);
		long sleepTime = 1;
		if(dataRate != 0) {
			// The sleep is in milliseconds: a rate of 1024 gives 100. A rate above 102400 gives 0,
			// and a null cache value throws on unboxing.
			sleepTime = 102400L / dataRate;
			osdLogger.log(Level.INFO, "Data Rate Received : "+dataRate);
			osdLogger.log(Level.INFO, "Sleep Time Changed to : "+ sleepTime);
		}
		return sleepTime;
	}
	/**
	 * Converts Bytes to Kilo bits
	 * 
	 * @param bytes
	 * @return
	 */
	public long convertBytesToKiloBits(long bytes) {
		// Decimal kilo: 1250 bytes gives 10.
		return ((bytes * 8 )/1000L);
	}
}
