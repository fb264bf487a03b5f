// Stand-in for the framework's DCQueueDataProcessor: handles the items of one queue.
package com.me.devicemanagement.framework.server.queue;

public abstract class DCQueueDataProcessor {

	public abstract void processData(DCQueueData data);
}
