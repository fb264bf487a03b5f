// Stand-in for the framework's queues: each named queue has one thread that hands its items, in order, to the
// processor registered for it. The item's data is the string given, or the item's own data when none is given.
package com.me.devicemanagement.framework.server.queue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DCQueueHandler {

	private static final Logger LOGGER = Logger.getLogger("OSDLogger");
	private static final Map<String, DCQueueDataProcessor> PROCESSORS = new ConcurrentHashMap<String, DCQueueDataProcessor>();
	private static final Map<String, ExecutorService> THREADS = new ConcurrentHashMap<String, ExecutorService>();

	public static void registerProcessor(String queueName, DCQueueDataProcessor processor) {
		PROCESSORS.put(queueName, processor);
		THREADS.computeIfAbsent(queueName, name -> Executors.newSingleThreadExecutor(r -> {
			Thread thread = new Thread(r, name);
			thread.setDaemon(true);
			return thread;
		}));
	}

	public static void addToQueue(String queueName, DCQueueData data, String queueData) {
		if (queueData != null) {
			data.queueData = queueData;
		}
		final DCQueueDataProcessor processor = PROCESSORS.get(queueName);
		if (processor == null) {
			LOGGER.log(Level.WARNING, "No processor registered for queue {0}; item dropped", queueName);
			return;
		}
		THREADS.get(queueName).execute(() -> {
			try {
				processor.processData(data);
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Queue " + queueName + " failed to process an item", e);
			}
		});
	}

	public static void shutdown() {
		for (ExecutorService thread : THREADS.values()) {
			thread.shutdownNow();
		}
		THREADS.clear();
		PROCESSORS.clear();
	}
}
