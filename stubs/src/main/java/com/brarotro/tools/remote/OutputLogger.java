// Stand-in for the maker's console output helper (com.brarotro.tools.remote).
package com.brarotro.tools.remote;

public class OutputLogger {
	public static void println(String line) {
		System.out.println(line);
	}
}
