/*
 * Shows that VariableNameMap gives an id to an unknown name and returns the same id on a second
 * call. It also maps the id back to the name and writes the pair into SCRITTURA_VARNAME, which is
 * read back here with plain JDBC.
 */
package com.brarotro.scrittura.prodinst;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;

import com.brarotro.scrittura.TestDb;

public class VariableNameMapTest {
	/** A new name (one no sample product has) is registered in the database; asking again gives the same id. */
	@Test
	public void newNameKeepsItsId() throws Exception {
		TestDb.start();
		assertFalse(VariableNameMap.isExist("NameMapTestDate"));
		Integer id = VariableNameMap.getVariableId("NameMapTestDate");
		assertEquals(id, VariableNameMap.getVariableId("NameMapTestDate"));
		assertTrue(VariableNameMap.isExist("NameMapTestDate"));
		assertEquals("NameMapTestDate", VariableNameMap.getName(id));
		assertNotEquals(id, VariableNameMap.getVariableId("MaturityDate"));
		// TestDb.start() is called again for its data source. The row is read with JDBC, so the
		// check sees the database rather than the map.
		try (Connection con = TestDb.start().getConnection();
				PreparedStatement ps = con.prepareStatement("SELECT NAME FROM SCRITTURA_VARNAME WHERE ID = ?")) {
			ps.setInt(1, id);
			ResultSet rs = ps.executeQuery();
			assertTrue(rs.next());
			assertEquals("NameMapTestDate", rs.getString(1));
		}
	}
}
