/*
 * Runs the one-time initialization called from the service's create hook: it generates the PXE
 * server zip and then removes and re-adds the multicast IP. It returns early for MSP customers.
 */
package com.me.osd.server.service;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;
import com.me.osd.server.util.OSDTaskProcessUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDServiceHandler {
	private static Logger logger = Logger.getLogger("OSDLogger");

	public static void initialize()
	{
		if( CustomerInfoUtil.getInstance().isMSP())
		{
			return;
		}
		// If the zip generation throws, the multicast step is skipped. Any exception is swallowed
		// and logged at INFO without its stack trace, so create goes on regardless.
		try {
			OSDRemoteOfficeUtil.getInstance().generatePXEServerZip();
			OSDTaskProcessUtil.getInstance().removeAndAddMulticastIP();
		} catch (Exception e) {
			logger.log(Level.INFO,"!!!!!!!!!!! Exception while initializing " +  OSDService.class.getSimpleName() + " !!!!!!!!!!!");
		}
	}


}
