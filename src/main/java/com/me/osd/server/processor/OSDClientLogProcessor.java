/*
 * Queue consumer that hands log-file entries of data type 1 to OSDLogUtil for processing, after
 * logging the file name.
 */
package com.me.osd.server.processor;

import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.osd.server.util.OSDLogUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDClientLogProcessor extends DCQueueDataProcessor {
    private Logger osdLogger = Logger.getLogger("OSDClientLogger");    

    @Override
    public void processData(DCQueueData qData) {		
        try {
            // Only type 1 is handled; any other type is ignored with no log entry.
            switch(qData.queueDataType) {
            case 1:
                osdLogger.log(Level.INFO, "Processing started for : "+qData.fileName);
                OSDLogUtil.getInstance().processLogFileData(qData);
                break;
            }
        } catch (Exception e) {
            // Failures are logged and swallowed, so the queue call returns normally.
            osdLogger.log(Level.WARNING, "Caught exception in OSDClientLogProcessor.processData() : ", e);
        }
    }
}
