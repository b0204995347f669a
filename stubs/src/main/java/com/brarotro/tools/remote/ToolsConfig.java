// Stand-in for the maker's tools settings (com.brarotro.tools.remote).
package com.brarotro.tools.remote;

public class ToolsConfig {

	private static boolean logSessionLocks = false;

	public static void setLogSessionLocks(boolean log) {
		logSessionLocks = log;
	}
}
