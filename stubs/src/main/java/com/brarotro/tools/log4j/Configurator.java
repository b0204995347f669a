// Stand-in for the maker's server log set-up (com.brarotro.tools.log4j): once after each config
// (re)load, log4j is configured from the file in -DlogConfig when one is given.
package com.brarotro.tools.log4j;

import org.apache.log4j.PropertyConfigurator;

public class Configurator {

	private static boolean dirty = true;

	public static synchronized void setDirty() {
		dirty = true;
	}

	public static synchronized void setLog() {
		if (!dirty)
			return;
		String file = System.getProperty("logConfig");
		if (file != null && file.length() > 0)
			PropertyConfigurator.configure(file);
		dirty = false;
	}
}
