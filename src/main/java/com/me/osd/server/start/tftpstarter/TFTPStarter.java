/*
 * Stand-alone entry point that logs a start message and starts a TFTPService created by
 * reflection. This needs TFTPService to have an accessible no-argument constructor.
 */
package com.me.osd.server.start.tftpstarter;

import com.me.osd.server.tftp.TFTPService;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TFTPStarter {
	

	private static Logger osdLogger = Logger.getLogger("OSDTFTPLogger");	

	public static void main(String[] args) throws Exception {
	
		osdLogger.log(Level.INFO, "...TFTP Starter..");
		((TFTPService)TFTPService.class.newInstance()).start();

	}
	
}
