/*
 * Queue consumer that passes the text form of type 1 payloads to OSDRemoteOfficeUtil as a
 * remote-office status JSON string.
 */
package com.me.osd.server.processor;

import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.osd.server.util.OSDRemoteOfficeUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDImgRepProgressProcessor extends DCQueueDataProcessor {
	private Logger osdLogger = Logger.getLogger("OSDLogger");    
	@Override
	public void processData(DCQueueData qData) {		
		try {
			switch(qData.queueDataType) {
			case 1:
				// A null payload throws here and is logged by the catch below, like any other
				// failure.
				OSDRemoteOfficeUtil.getInstance().processRemoteOfficeStatusJSON(qData.queueData.toString());
			}
		} catch(Exception ex) {
			osdLogger.log(Level.WARNING,"Exception occurred in OSDImgRepProgressProcessor...",ex);
		}
	}
}
