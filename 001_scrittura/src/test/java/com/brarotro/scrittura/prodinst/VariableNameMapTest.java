package com.brarotro.scrittura.prodinst;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;

import com.brarotro.scrittura.TestDb;

public class VariableNameMapTest {
	/** A new name is registered in the database; asking again gives the same id. */
	@Test
	public void newNameKeepsItsId() throws Exception {
		TestDb.start();
		assertFalse(VariableNameMap.isExist("TradeDate"));
		Integer id = VariableNameMap.getVariableId("TradeDate");
		assertEquals(id, VariableNameMap.getVariableId("TradeDate"));
		assertTrue(VariableNameMap.isExist("TradeDate"));
		assertEquals("TradeDate", VariableNameMap.getName(id));
		assertNotEquals(id, VariableNameMap.getVariableId("MaturityDate"));
		try (Connection con = TestDb.start().getConnection();
				PreparedStatement ps = con.prepareStatement("SELECT NAME FROM SCRITTURA_VARNAME WHERE ID = ?")) {
			ps.setInt(1, id);
			ResultSet rs = ps.executeQuery();
			assertTrue(rs.next());
			assertEquals("TradeDate", rs.getString(1));
		}
	}
}
