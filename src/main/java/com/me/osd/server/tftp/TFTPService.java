package com.me.osd.server.tftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPAckPacket;
import org.apache.commons.net.tftp.TFTPDataPacket;
import org.apache.commons.net.tftp.TFTPErrorPacket;
import org.apache.commons.net.tftp.TFTPPacket;
import org.apache.commons.net.tftp.TFTPReadRequestPacket;

/**
 * Read-only TFTP server (RFC 1350) for the PXE boot files: serves the files under the TFTP root directory of the
 * TFTP settings on the TFTP port of the settings. Write requests are refused.
 */
public class TFTPService {

	private static final int RETRIES = 5;
	private static final int TIMEOUT_MILLIS = 3000;
	private Logger osdLogger = Logger.getLogger("OSDTFTPLogger");
	private TFTP tftp;

	public void start() throws Exception {
		tftp = new TFTP();
		tftp.setDefaultTimeout(0);
		int port = TFTPUtil.getInstance().getTFTPPort();
		tftp.open(port, InetAddress.getByName(System.getProperty("osd.tftp.address", "0.0.0.0")));
		osdLogger.log(Level.INFO, "TFTP server listening on port {0}", tftp.getLocalPort());
		Thread listener = new Thread(this::listen, "OSD-TFTP-Server"); // No I18N
		listener.start();
	}

	private void listen() {
		while (tftp.isOpen()) {
			try {
				final TFTPPacket request = tftp.receive();
				if (request instanceof TFTPReadRequestPacket) {
					new Thread(() -> sendFile((TFTPReadRequestPacket) request), "OSD-TFTP-Transfer").start(); // No I18N
				} else if (request.getType() == TFTPPacket.WRITE_REQUEST) {
					tftp.send(new TFTPErrorPacket(request.getAddress(), request.getPort(), TFTPErrorPacket.ILLEGAL_OPERATION, "Write not allowed")); // No I18N
				}
			} catch (Exception e) {
				if (tftp.isOpen()) {
					osdLogger.log(Level.WARNING, "Exception while receiving TFTP request : ", e);
				}
			}
		}
	}

	private File resolve(String fileName) throws Exception {
		String root = TFTPUtil.getInstance().getTFTPRootDirectory();
		if (root == null) {
			return null;
		}
		File rootDir = new File(root).getCanonicalFile();
		File file = new File(rootDir, fileName.replace('\\', '/')).getCanonicalFile();
		return file.toPath().startsWith(rootDir.toPath()) ? file : null;
	}

	private void sendFile(TFTPReadRequestPacket request) {
		TFTP transfer = new TFTP();
		try {
			transfer.open();
			transfer.setSoTimeout(TIMEOUT_MILLIS);
			File file = resolve(request.getFilename());
			if (file == null || !file.isFile()) {
				osdLogger.log(Level.INFO, "TFTP file not found : {0}", request.getFilename());
				transfer.send(new TFTPErrorPacket(request.getAddress(), request.getPort(), TFTPErrorPacket.FILE_NOT_FOUND, "File not found")); // No I18N
				return;
			}
			try (InputStream in = new FileInputStream(file)) {
				byte[] block = new byte[TFTPPacket.SEGMENT_SIZE];
				int blockNumber = 1;
				int read;
				do {
					read = Math.max(0, in.readNBytes(block, 0, block.length));
					if (!sendBlock(transfer, request, blockNumber, block, read)) {
						osdLogger.log(Level.WARNING, "TFTP transfer of {0} timed out", request.getFilename());
						return;
					}
					blockNumber = (blockNumber + 1) & 0xFFFF;
				} while (read == block.length);
			}
			osdLogger.log(Level.INFO, "TFTP sent {0} to {1}", new Object[] { request.getFilename(), request.getAddress() });
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in TFTP transfer : ", e);
		} finally {
			transfer.close();
		}
	}

	private boolean sendBlock(TFTP transfer, TFTPReadRequestPacket request, int blockNumber, byte[] block, int length) throws Exception {
		TFTPDataPacket data = new TFTPDataPacket(request.getAddress(), request.getPort(), blockNumber, block, 0, length);
		for (int attempt = 0; attempt < RETRIES; attempt++) {
			transfer.send(data);
			try {
				while (true) {
					TFTPPacket reply = transfer.receive();
					if (reply instanceof TFTPAckPacket && ((TFTPAckPacket) reply).getBlockNumber() == blockNumber) {
						return true;
					}
					if (reply instanceof TFTPErrorPacket) {
						return false;
					}
				}
			} catch (SocketTimeoutException e) {
				// resend the block
			}
		}
		return false;
	}
}
