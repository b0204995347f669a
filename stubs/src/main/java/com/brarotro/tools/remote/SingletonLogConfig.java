// Stand-in for the maker's one-time log set-up of command-line programs (com.brarotro.tools.remote):
// log4j from the file in -DlogConfig, else to the console.
package com.brarotro.tools.remote;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.PropertyConfigurator;

public class SingletonLogConfig {

	private static SingletonLogConfig instance;

	private SingletonLogConfig() {
		String file = System.getProperty("logConfig");
		if (file != null && file.length() > 0)
			PropertyConfigurator.configure(file);
		else
			BasicConfigurator.configure();
	}

	public static synchronized SingletonLogConfig getInstance() {
		if (instance == null)
			instance = new SingletonLogConfig();
		return instance;
	}
}
