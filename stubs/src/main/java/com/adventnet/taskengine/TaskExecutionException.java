// Stand-in for the framework's TaskExecutionException: a scheduled task failed or could not stop.
package com.adventnet.taskengine;

public class TaskExecutionException extends Exception {

	public TaskExecutionException(String message) {
		super(message);
	}
}
