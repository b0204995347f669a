// Stand-in for the maker's performance monitor (com.brarotro.tools.perf): times a named step and logs it.
package com.brarotro.tools.perf;

import org.apache.log4j.Category;

public class Monitor {

	private static Category log = Category.getInstance(Monitor.class);

	public static MonitorStop start(String name, String kind) {
		return new MonitorStop(name, kind);
	}

	public static class MonitorStop {
		private final String name;
		private final String kind;
		private final long start = System.currentTimeMillis();

		MonitorStop(String name, String kind) {
			this.name = name;
			this.kind = kind;
		}

		public void stop() {
			if (log.isDebugEnabled())
				log.debug(kind + " " + name + ": " + (System.currentTimeMillis() - start) + " ms");
		}
	}
}
