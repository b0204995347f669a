// Stand-in for the workflow engine's ReportHelper: the switch and variable lookup for the engine's
// reporting tables. This stand-in writes no reporting tables, so it only keeps what it is given.
package com.brarotro.workflow.remote;

import java.util.HashMap;

public class ReportHelper {
	public interface VariableLookup {
		public void setStatement(HashMap map, Integer piid, String[] vars);
	}

	private static boolean reportEnabled;
	private static VariableLookup lookup;

	public static void setReportEnabled(boolean enabled) {
		reportEnabled = enabled;
	}

	public static void setVariableLookup(VariableLookup l) {
		lookup = l;
	}
}
