/*
 * Memory-only queue consumer that passes a Hashtable of in-progress details from type 1 entries to
 * OSDAgentUtil.
 */
package com.me.osd.server.processor;

import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.MemoryOnlyDCQueueDataProcessor;
import com.me.osd.server.util.OSDAgentUtil;

import java.util.Hashtable;
import java.util.logging.Logger;

public class OSDImageProgressProcessor extends MemoryOnlyDCQueueDataProcessor
{
    private Logger osdLogger = Logger.getLogger("OSDLogger");

    @Override
    public void processData(DCQueueData qData)
    {
        switch(qData.queueDataType) {
            case 1:
                // Unchecked cast: a payload of another type throws ClassCastException here, and
                // nothing in this method catches it.
                Hashtable<String, Object> inProgressHash = (Hashtable<String, Object>) qData.queueData;
                OSDAgentUtil.getInstance().processInProgressDetails(inProgressHash);
                break;
            default:
                break;
        }

    }
}
