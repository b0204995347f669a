/*
 * Saves one external variable for trade 4711 with updateValues and reads it back with
 * queryForValues. Before the read, DBInterface caching is switched off and
 * BlobExternalData.testCon is pointed at the test connection. Both are static, so the finally
 * block resets them for later tests.
 */
package com.brarotro.scrittura.util;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.util.HashMap;

import org.junit.Test;

import com.brarotro.scrittura.TestDb;
import com.brarotro.scrittura.config.ScritturaConfig;
import com.brarotro.scrittura.remote.VariableData;
import com.brarotro.tools.cache.DBInterface;

public class BlobExternalDataTest {

	/** A trade's external variables saved under the config's database type (mssql) load back from SCRITTURA_VARS. */
	@Test
	public void savedVariablesLoadBack() throws Exception {
		try (Connection con = TestDb.start().getConnection()) {
			ScritturaConfig.testInit("src/main/home", null);
			BlobExternalData blobs = BlobExternalData.getInstance();
			VariableData d = new VariableData();
			d.variableName = "EmailBody";
			d.valueStr = "Dear counterparty";
			HashMap vars = new HashMap();
			vars.put("EmailBody", d);
			// updateValues takes a map from variable name to VariableData and must report true.
			assertTrue(blobs.updateValues(4711, vars));
			DBInterface.setCacheEnabled(false);
			BlobExternalData.testCon = con;
			HashMap loaded = blobs.queryForValues(4711);
			assertEquals("Dear counterparty", ((VariableData) loaded.get("EmailBody")).valueStr);
		} finally {
			BlobExternalData.testCon = null;
			DBInterface.setCacheEnabled(true);
		}
	}
}
