// Stand-in for the framework's console output of command-line tools.
package com.adventnet.tools.prevalent;

public class ConsoleOut {

	public static void println(String text) {
		System.out.println(text);
	}
}
