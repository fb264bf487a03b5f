// Stand-in for the framework's PersistenceUtil: sends the OSDLogger output of a command-line tool to its log file.
package com.adventnet.persistence;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

public class PersistenceUtil {

	public static void initLog(String logFilePath) throws FileNotFoundException {
		Logger.getLogger("OSDLogger").addHandler(new StreamHandler(new FileOutputStream(logFilePath, true), new SimpleFormatter()) {
			public synchronized void publish(java.util.logging.LogRecord record) {
				super.publish(record);
				flush();
			}
		});
	}
}
