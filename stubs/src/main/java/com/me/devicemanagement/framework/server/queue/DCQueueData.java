// Stand-in for the framework's DCQueueData: one item of a queue.
package com.me.devicemanagement.framework.server.queue;

public class DCQueueData {
	public int queueDataType;
	public long postTime;
	public String fileName;
	public Long customerID;
	public Boolean priority;
	public Object queueData;
}
