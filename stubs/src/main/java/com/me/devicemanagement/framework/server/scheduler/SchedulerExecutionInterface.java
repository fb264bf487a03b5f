// Stand-in for the framework's SchedulerExecutionInterface: a task the scheduler runs.
package com.me.devicemanagement.framework.server.scheduler;

import java.util.Properties;

import com.adventnet.taskengine.TaskExecutionException;

public interface SchedulerExecutionInterface {

	void executeTask(Properties properties);

	default void stopTask() throws TaskExecutionException {
	}
}
