/*
 * saveBlob serializes the object up front, then writes the bytes by updating an existing row and
 * falling back to an insert, while loadBlob selects by PIID and deserializes the stored stream.
 * Each method times its JDBC work with a Monitor that is stopped in finally. Neither method closes
 * the connection, which stays the caller's.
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

/**
 * The Oracle form of MSSqlPersistBlob: one Java-serialized object per PIID in a caller-named
 * table with columns PIID and ROWDATA, ROWDATA being a BLOB written and read as a stream.
 */
public class OraclePersistBlob {

	/**
	 * Returns true when a new row was inserted, false when an existing row was updated.
	 */
	public static boolean saveBlob(String tableName, Connection con, long id, Object o) throws SQLException, IOException {
		// Serialized once before any SQL, so the update and the possible insert both read the same
		// byte array.
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bout);
		out.writeObject(o);
		out.close();
		byte[] bytes = bout.toByteArray();

		PreparedStatement stmt = null;
		Monitor.MonitorStop monitor = Monitor.start("OraclePersistBlob.saveBlob", "jdbc");
		try {
			stmt = con.prepareStatement("UPDATE " + tableName + " SET ROWDATA = ? WHERE PIID=?");
			// Each statement gets its own stream over the bytes, because a stream read by the
			// update cannot be read again by the insert.
			stmt.setBinaryStream(1, new ByteArrayInputStream(bytes), bytes.length);
			stmt.setLong(2, id);
			// Any updated row means the PIID already had a row; when none matched, control falls
			// through to the insert.
			if (stmt.executeUpdate() > 0) {
				return false;
			}
			// Closed here because stmt is reassigned below; the finally only closes the statement
			// stmt holds last.
			stmt.close();
			stmt = con.prepareStatement("INSERT INTO " + tableName + " (PIID, ROWDATA) VALUES (?, ?)");
			stmt.setLong(1, id);
			stmt.setBinaryStream(2, new ByteArrayInputStream(bytes), bytes.length);
			// Anything other than exactly one inserted row is treated as a failure.
			if (stmt.executeUpdate() != 1) {
				throw new RuntimeException("Row inserted failed");
			}
			return true;
		} finally {
			if (stmt != null) {
				stmt.close();
			}
			monitor.stop();
		}
	}

	/**
	 * Returns null when no row has this PIID.
	 */
	public static Object loadBlob(String tableName, Connection con, long id) throws SQLException, IOException, ClassNotFoundException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Monitor.MonitorStop monitor = Monitor.start("OraclePersistBlob.loadBlob", "jdbc");
		try {
			stmt = con.prepareStatement("SELECT PIID, ROWDATA FROM " + tableName + " WHERE PIID=?");
			stmt.setLong(1, id);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			// Only the first row for the PIID is read.
			ObjectInputStream in = new ObjectInputStream(rs.getBlob(2).getBinaryStream());
			try {
				return in.readObject();
			} finally {
				in.close();
			}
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
