/*
 * Saves and restores one Java-serialized object per PIID row in a table named by the caller, using
 * a connection the caller owns and that is never closed here. Saving updates an existing row and
 * inserts only when none matched; loading reads ROWDATA and deserializes it. Each call is timed by
 * a Monitor stopped in finally.
 */
package com.brarotro.scrittura.util;

import com.brarotro.tools.perf.Monitor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class MSSqlPersistBlob {

	/**
	 * Returns true only when a new row was inserted, and false when an existing row was
	 * overwritten.
	 */
	public static boolean saveBlob(String tableName, Connection con, long id, Object o) throws SQLException, IOException {
		// build and populate prepared statement
		boolean bInserted = false;
		String fsql = "SELECT PIID, ROWDATA FROM " + tableName + " WHERE PIID=?";
		String insertSql = "INSERT INTO " + tableName + " (PIID, ROWDATA) VALUES (?, ?) ";
		String sql = "UPDATE " + tableName + " SET ROWDATA = ? WHERE PIID=?";

		PreparedStatement stmt = null;
		ResultSet rs = null;
		Monitor.MonitorStop monitor = Monitor.start("MSSqlPersistBlob.saveBlob", "jdbc");
		try {
			stmt = con.prepareStatement(sql);

			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bout);

			out.writeObject(o);
			byte[] bytes = bout.toByteArray();
			bout.close();

			// In the UPDATE text ROWDATA is parameter 1 and PIID is parameter 2, the reverse of
			// the INSERT below.
			stmt.setLong(2, id);
			stmt.setBytes(1, bytes);

			int cnt = stmt.executeUpdate();

			// No updated row means id has no row yet; the UPDATE statement is closed before stmt
			// is reused for the insert.
			if (cnt == 0) {
				// insert a new row
				stmt.close();
				stmt = con.prepareStatement(insertSql);
				stmt.setLong(1, id);
				stmt.setBytes(2, bytes);

				if (stmt.executeUpdate() != 1) {
					throw new RuntimeException("Row inserted failed");
				}
				bInserted = true;
			}

			return bInserted;
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
			monitor.stop();
		}
	}

	/**
	 * Returns null when no row matches; the stored bytes must deserialize to a class that can be
	 * loaded.
	 */
	public static Object loadBlob(String tableName, Connection con, long id) throws SQLException, IOException, ClassNotFoundException {
		// build and populate prepared statement
		String sql = "SELECT PIID, ROWDATA FROM " + tableName + " WHERE PIID=?";
		ResultSet rs = null;
		PreparedStatement stmt = null;
		Monitor.MonitorStop monitor = Monitor.start("MSSqlPersistBlob.loadBlob", "jdbc");
		try {
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, id);

			// execute query
			rs = stmt.executeQuery();

			// retrieve results if any
			if (rs.next()) {
				// Column 2 is ROWDATA, following the SELECT column order.
				byte[] bytes = rs.getBytes(2);

				// obtain input stream
				ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
				// read Java object
				Object obj = in.readObject();

				in.close();

				return obj;
			}

			return null;
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
			monitor.stop();
		}
	}
}
