// Stand-in for the framework's MemoryOnlyDCQueueDataProcessor: a processor of a queue kept in memory only.
package com.me.devicemanagement.framework.server.queue;

public class MemoryOnlyDCQueueDataProcessor extends DCQueueDataProcessor {

	public void processData(DCQueueData data) {
	}
}
