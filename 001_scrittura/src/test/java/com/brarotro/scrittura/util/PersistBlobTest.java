/*
 * Saves a variable map as a BLOB and loads it back, through OraclePersistBlob on an in-memory H2
 * database in Oracle mode and through MSSqlPersistBlob on one in SQL Server mode. vars builds the
 * map that both tests save, and assertSameVars checks what comes back.
 */
package com.brarotro.scrittura.util;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;

import org.junit.Test;

import com.brarotro.scrittura.remote.VariableData;

public class PersistBlobTest {

	private static HashMap<String, Object> vars() {
		VariableData d = new VariableData();
		d.variableName = "EmailBody";
		// At 20000 characters the saved object is far larger than the short string saved first.
		d.valueStr = "x".repeat(20000);
		HashMap<String, Object> m = new HashMap<String, Object>();
		m.put("EmailBody", d);
		m.put("Counterparty", "ACME");
		return m;
	}

	/**
	 * The loaded object must be a HashMap, or the cast throws. The VariableData entry is compared
	 * by its valueStr alone, not by equals.
	 */
	private static void assertSameVars(HashMap<String, Object> expected, Object loaded) {
		HashMap<?, ?> m = (HashMap<?, ?>) loaded;
		assertEquals(expected.keySet(), m.keySet());
		assertEquals("ACME", m.get("Counterparty"));
		assertEquals(((VariableData) expected.get("EmailBody")).valueStr, ((VariableData) m.get("EmailBody")).valueStr);
	}

	/** A first save inserts, a second updates, and the BLOB loads back as saved; an absent PIID loads null. */
	@Test
	public void oracleBlobLoadsBackEqual() throws Exception {
		try (Connection con = DriverManager.getConnection("jdbc:h2:mem:ora;MODE=Oracle")) {
			con.createStatement().execute("CREATE TABLE SCRITTURA_VARS (PIID NUMBER PRIMARY KEY, ROWDATA BLOB)");
			// saveBlob returns true when it inserts the row for a PIID and false when it updates
			// an existing one. Here the string "first" is inserted and then replaced by the map.
			assertTrue(OraclePersistBlob.saveBlob("SCRITTURA_VARS", con, 123L, "first"));
			HashMap<String, Object> m = vars();
			assertFalse(OraclePersistBlob.saveBlob("SCRITTURA_VARS", con, 123L, m));
			assertSameVars(m, OraclePersistBlob.loadBlob("SCRITTURA_VARS", con, 123L));
			// PIID 124 was never saved, so loadBlob returns null.
			assertNull(OraclePersistBlob.loadBlob("SCRITTURA_VARS", con, 124L));
		}
	}

	@Test
	public void msSqlBlobLoadsBackEqual() throws Exception {
		try (Connection con = DriverManager.getConnection("jdbc:h2:mem:ms;MODE=MSSQLServer")) {
			con.createStatement().execute("CREATE TABLE SCRITTURA_VARS (PIID INT PRIMARY KEY, ROWDATA VARBINARY(MAX))");
			HashMap<String, Object> m = vars();
			// The table starts empty, so this first save is an insert and returns true.
			assertTrue(MSSqlPersistBlob.saveBlob("SCRITTURA_VARS", con, 123L, m));
			assertSameVars(m, MSSqlPersistBlob.loadBlob("SCRITTURA_VARS", con, 123L));
		}
	}
}
