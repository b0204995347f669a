// Stand-in for the maker's configuration check (com.brarotro.tools.util): a report of checks, each an
// application, a check name, a level and a comment. It holds what the config load logged, the timed
// benchmark steps, and what the registered Scrittura checker finds when the report is made.
package com.brarotro.tools.util;

import com.brarotro.tools.dbutil.DBConnectionUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class CheckConfig {

	public static final String APP_SCRITTURA = "Scrittura";
	public static final String APP_LOG = "Log";
	public static final String APP_FILESYSTEM = "FileSystem";
	public static final String APP_JDBC = "JDBC";

	/** Level 0, 1 and 2 as shown in the report. */
	private static final String[] LEVELS = { "ERROR", "WARNING", "OK" };

	public interface Checker {
		void doCheck(CheckConfig config);
	}

	private static Checker scrittura;
	private static final List<String[]> configLog = new ArrayList<String[]>();
	private static final Map<String, Object[]> monitors = new HashMap<String, Object[]>();

	private final List<String[]> entries = new ArrayList<String[]>();

	public static synchronized void setScrittura(Checker checker) {
		scrittura = checker;
	}

	public void log(String app, String key, int level, String message) {
		entries.add(new String[] { app, key, LEVELS[level], message });
	}

	/** oracle, mssql or sybase, read off the database the "scrittura" DataSource reaches (H2 by its compatibility mode). */
	public String getActualDatabase() {
		try {
			Connection con = DBConnectionUtil.getConnection();
			try {
				String db = con.getMetaData().getDatabaseProductName();
				if (db.equals("H2")) {
					ResultSet rs = con.createStatement().executeQuery(
						"SELECT SETTING_VALUE FROM INFORMATION_SCHEMA.SETTINGS WHERE SETTING_NAME = 'MODE'");
					if (rs.next())
						db = rs.getString(1);
				}
				db = db.toLowerCase();
				if (db.indexOf("oracle") != -1)
					return "oracle";
				if (db.indexOf("sql server") != -1 || db.indexOf("mssql") != -1)
					return "mssql";
				if (db.indexOf("sybase") != -1 || db.indexOf("adaptive server") != -1)
					return "sybase";
				return db;
			} finally {
				con.close();
			}
		} catch (Exception e) {
			return "unknown (" + e.getMessage() + ")";
		}
	}

	public static synchronized void configLog(String app, String key, int level, String message) {
		configLog.add(new String[] { app, key, LEVELS[level], message });
	}

	public static synchronized void resetConfigLog(String app) {
		configLog.removeIf(e -> e[0].equals(app));
	}

	public static synchronized void configStartMonitor(String app, String name, String description) {
		monitors.put(app + "/" + name, new Object[] { Long.valueOf(System.currentTimeMillis()), description });
	}

	/** Records the time since the start of the step, replacing the step's earlier result. */
	public static synchronized void configStopMonitor(String app, String name) {
		Object[] started = monitors.remove(app + "/" + name);
		long ms = System.currentTimeMillis() - ((Long) started[0]).longValue();
		configLog.removeIf(e -> e[0].equals(app) && e[1].equals(name));
		configLog.add(new String[] { app, name, LEVELS[2], started[1] + " Took " + ms + " ms." });
	}

	/** Fills the four vectors with one element per check. */
	public static void set(Vector apps, Vector names, Vector results, Vector comments) {
		CheckConfig check = new CheckConfig();
		Checker checker;
		synchronized (CheckConfig.class) {
			check.entries.addAll(configLog);
			checker = scrittura;
		}
		if (checker != null)
			checker.doCheck(check);
		for (String[] e : check.entries) {
			apps.add(e[0]);
			names.add(e[1]);
			results.add(e[2]);
			comments.add(e[3]);
		}
	}
}
