/*
 * Round-trip tests for blob persistence of serializable values keyed by a long id in the
 * SCRITTURA_VARS table, run against three JDBC connections that are opened anew for every test.
 * setUp opens the connections with auto-commit off, so each test commits after every save and
 * load, and tearDown closes them. Each connection gets the same four cases: a nested map round
 * trip, insert after clearing the blob table, update of rows that already exist, and a large
 * string value. Fixtures come from makeTestMap and makeBigMap, and the loaded copies are checked
 * by verifyMap and verifyBigMap. The Oracle cases call OraclePersistBlob, while both the MS and
 * Sybase connections go through MSSqlPersistBlob.
 */
package com.brarotro.scrittura.util;

import com.sybase.jdbc2.jdbc.SybDriver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;

import junit.framework.TestCase;

public class TestPersistBlob extends TestCase {
	/**
	 * Passed as the table argument to every saveBlob and loadBlob call; the insert tests clear
	 * SCRITTURA_VARBLOB by literal name rather than through this field.
	 */
	String TABLE_NAME = "SCRITTURA_VARS";
	
	public TestPersistBlob(String name) {
		super(name);
	}

	/**
	 * One connection per database, replaced in every setUp and closed and set to null in tearDown.
	 */
	private Connection dbConOra = null;
    private Connection dbConMs = null;
    private Connection dbConSyb = null;
        
	public void setUp () throws SQLException {
        // Only this driver is registered here; the other two URLs need a driver already known to
        // DriverManager, or getConnection throws SQLException and the test errors before its body
        // runs.
        DriverManager.registerDriver(new SybDriver());
        dbConMs = DriverManager.getConnection("jdbc:weblogic:mssqlserver4:localhost:1433", "scrittura", "DB_PASSWORD");
        dbConSyb = DriverManager.getConnection("jdbc:sybase:Tds:localhost:2001", "scrittura", "DB_PASSWORD");
        dbConOra = DriverManager.getConnection("jdbc:oracle:thin:@oradb.example:1521:ORA9", "scrittura", "DB_PASSWORD");
        // With auto-commit off, the commit calls in each test are what end each save or load
        // transaction.
        dbConOra.setAutoCommit(false);
        dbConSyb.setAutoCommit(false);
        dbConMs.setAutoCommit(false);
	}
	
	/**
	 * Clearing the fields after closing means no later test can reuse a closed connection by
	 * accident.
	 */
	public void tearDown () throws SQLException {
	    dbConOra.close();
	    dbConOra = null;
	    dbConSyb.close();
	    dbConSyb = null;
	    dbConMs.close();
	    dbConMs = null;
	}
	
	/**
	 * Builds 20 entries: int0..int9 map to Integer 0..9, and string0..string9 map to the fixed
	 * text plus the index, e.g. string3 gives "Testing 1 2 3 4 - 3".
	 */
	private HashMap makeTestMap () {
	    HashMap map = new HashMap();
	    for (int i = 0; i < 10; i++) {
	        map.put("int" + i, new Integer(i));
	    }
	    for (int i = 0; i < 10; i++) {
	        map.put("string" + i, "Testing 1 2 3 4 - " + i);
	    }
	    return map;
	}
	
	/**
	 * Checks all 20 expected entries; a missing int key leaves val null, so intValue throws and
	 * the test errors instead of failing an assertion. Extra keys are not detected.
	 */
	private void verifyMap (HashMap map) {
	    for (int i = 0; i < 10; i++) {
	        Integer val = (Integer) map.get("int" + i);
	        assertEquals(val.intValue(), i);
	    }
	    for (int i = 0; i < 10; i++) {
	        String val = (String) map.get("string" + i);
	        assertEquals(val, "Testing 1 2 3 4 - " + i);
	    }
	}
	
	/**
	 * Adds map0..map9 to the 20 base entries, each holding its own fresh 20-entry map, giving 30
	 * top-level entries and a second level of nesting for the serializer.
	 */
	private HashMap makeBigMap () {
	    HashMap map = makeTestMap();
	    for (int i = 0; i < 10; i++) {
	        map.put("map" + i, makeTestMap());
	    }
	    return map;
	}
	
	/**
	 * Verifies the top-level entries first, then each of the ten nested maps with the same checks.
	 */
	private void verifyBigMap (HashMap map) {
	    verifyMap(map);
	    for (int i = 0; i < 10; i++) {
	        HashMap subMap = (HashMap) map.get("map" + i);
	        verifyMap(subMap);
	    }
	}
	
    /**
     * Saves under ids 123 and 56789 and loads both back; the saveBlob results are not checked, so
     * this passes whether each row was inserted or updated.
     */
    public void testDoBlobMapOra () throws Exception {
        OraclePersistBlob.saveBlob(TABLE_NAME, dbConOra, 123L, makeBigMap());
	    dbConOra.commit();
	    OraclePersistBlob.saveBlob(TABLE_NAME, dbConOra, 56789L, makeTestMap());
	    dbConOra.commit();
	    verifyBigMap((HashMap) OraclePersistBlob.loadBlob(TABLE_NAME, dbConOra, 123L));
	    dbConOra.commit();
	    verifyMap((HashMap) OraclePersistBlob.loadBlob(TABLE_NAME, dbConOra, 56789L));
	    dbConOra.commit();
    }
    
    /**
     * Removing every row with PIID > 0 first forces both saves down the insert path, for which
     * saveBlob is expected to return true.
     */
    public void testDoBlobInsertOra () throws Exception {
        PreparedStatement stmt = dbConOra.prepareStatement("DELETE FROM SCRITTURA_VARBLOB WHERE PIID > 0");
        stmt.executeUpdate();
        dbConOra.commit();
        assertTrue(OraclePersistBlob.saveBlob(TABLE_NAME, dbConOra, 123L, makeBigMap()));
	    dbConOra.commit();
	    assertTrue(OraclePersistBlob.saveBlob(TABLE_NAME, dbConOra, 56789L, makeTestMap()));
	    dbConOra.commit();
	    verifyBigMap((HashMap) OraclePersistBlob.loadBlob(TABLE_NAME, dbConOra, 123L));
	    dbConOra.commit();
	    verifyMap((HashMap) OraclePersistBlob.loadBlob(TABLE_NAME, dbConOra, 56789L));
	    dbConOra.commit();
    }
    
    /**
     * The first two saves make sure rows exist for both ids, so the repeated saves must update,
     * and saveBlob is expected to return false for an update.
     */
    public void testDoBlobUpdateOra () throws Exception {
        OraclePersistBlob.saveBlob(TABLE_NAME, dbConOra, 123L, makeBigMap());
	    dbConOra.commit();
	    OraclePersistBlob.saveBlob(TABLE_NAME, dbConOra, 56789L, makeTestMap());
	    dbConOra.commit();
        assertTrue(!OraclePersistBlob.saveBlob(TABLE_NAME, dbConOra, 123L, makeBigMap()));
	    dbConOra.commit();
	    assertTrue(!OraclePersistBlob.saveBlob(TABLE_NAME, dbConOra, 56789L, makeTestMap()));
	    dbConOra.commit();
	    verifyBigMap((HashMap) OraclePersistBlob.loadBlob(TABLE_NAME, dbConOra, 123L));
	    dbConOra.commit();
	    verifyMap((HashMap) OraclePersistBlob.loadBlob(TABLE_NAME, dbConOra, 56789L));
	    dbConOra.commit();
    }
    
    /**
     * 300 copies of a 46-character line give a 13,800-character string; assertEquals then compares
     * the loaded object with String.equals.
     */
    public void testHugeObjectOra () throws Exception {
        String str = "";
        for (int i = 0; i < 300; i ++) {
            str += "The queue brown fox jumped over the lazy dog.\n";
        }
        OraclePersistBlob.saveBlob(TABLE_NAME, dbConOra, 111L, str);
	    dbConOra.commit();
	    assertEquals(OraclePersistBlob.loadBlob(TABLE_NAME, dbConOra, 111L), str);
    }
    
    /**
     * Same map round trip as the Oracle case, through MSSqlPersistBlob on the MS connection.
     */
    public void testDoBlobMapMs () throws Exception {
        MSSqlPersistBlob.saveBlob(TABLE_NAME, dbConMs, 123L, makeBigMap());
	    dbConMs.commit();
	    MSSqlPersistBlob.saveBlob(TABLE_NAME, dbConMs, 56789L, makeTestMap());
	    dbConMs.commit();
	    verifyBigMap((HashMap) MSSqlPersistBlob.loadBlob(TABLE_NAME, dbConMs, 123L));
	    dbConMs.commit();
	    verifyMap((HashMap) MSSqlPersistBlob.loadBlob(TABLE_NAME, dbConMs, 56789L));
	    dbConMs.commit();
    }
    
    /**
     * Clears the blob table so both saves must insert and return true.
     */
    public void testDoBlobInsertMs () throws Exception {
        PreparedStatement stmt = dbConMs.prepareStatement("DELETE FROM SCRITTURA_VARBLOB WHERE PIID > 0");
        stmt.executeUpdate();
        dbConMs.commit();
        assertTrue(MSSqlPersistBlob.saveBlob(TABLE_NAME, dbConMs, 123L, makeBigMap()));
	    dbConMs.commit();
	    assertTrue(MSSqlPersistBlob.saveBlob(TABLE_NAME, dbConMs, 56789L, makeTestMap()));
	    dbConMs.commit();
	    verifyBigMap((HashMap) MSSqlPersistBlob.loadBlob(TABLE_NAME, dbConMs, 123L));
	    dbConMs.commit();
	    verifyMap((HashMap) MSSqlPersistBlob.loadBlob(TABLE_NAME, dbConMs, 56789L));
	    dbConMs.commit();
    }
    
    /**
     * Repeated saves on existing ids must take the update path and return false.
     */
    public void testDoBlobUpdateMs () throws Exception {
        MSSqlPersistBlob.saveBlob(TABLE_NAME, dbConMs, 123L, makeBigMap());
	    dbConMs.commit();
	    MSSqlPersistBlob.saveBlob(TABLE_NAME, dbConMs, 56789L, makeTestMap());
	    dbConMs.commit();
        assertTrue(!MSSqlPersistBlob.saveBlob(TABLE_NAME, dbConMs, 123L, makeBigMap()));
	    dbConMs.commit();
	    assertTrue(!MSSqlPersistBlob.saveBlob(TABLE_NAME, dbConMs, 56789L, makeTestMap()));
	    dbConMs.commit();
	    verifyBigMap((HashMap) MSSqlPersistBlob.loadBlob(TABLE_NAME, dbConMs, 123L));
	    dbConMs.commit();
	    verifyMap((HashMap) MSSqlPersistBlob.loadBlob(TABLE_NAME, dbConMs, 56789L));
	    dbConMs.commit();
    }
    
    /**
     * Same 13,800-character string round trip as the Oracle case.
     */
    public void testHugeObjectMs () throws Exception {
        String str = "";
        for (int i = 0; i < 300; i ++) {
            str += "The queue brown fox jumped over the lazy dog.\n";
        }
        MSSqlPersistBlob.saveBlob(TABLE_NAME, dbConMs, 111L, str);
	    dbConMs.commit();
	    assertEquals(MSSqlPersistBlob.loadBlob(TABLE_NAME, dbConMs, 111L), str);
    }

    /**
     * The Sybase connection uses MSSqlPersistBlob, the same helper as the MS tests.
     */
    public void testDoBlobMapSyb () throws Exception {
        MSSqlPersistBlob.saveBlob(TABLE_NAME, dbConSyb, 123L, makeBigMap());
	    dbConSyb.commit();
	    MSSqlPersistBlob.saveBlob(TABLE_NAME, dbConSyb, 56789L, makeTestMap());
	    dbConSyb.commit();
	    verifyBigMap((HashMap) MSSqlPersistBlob.loadBlob(TABLE_NAME, dbConSyb, 123L));
	    dbConSyb.commit();
	    verifyMap((HashMap) MSSqlPersistBlob.loadBlob(TABLE_NAME, dbConSyb, 56789L));
	    dbConSyb.commit();
    }
    
    /**
     * Clears the blob table so both saves must insert and return true.
     */
    public void testDoBlobInsertSyb () throws Exception {
        PreparedStatement stmt = dbConSyb.prepareStatement("DELETE FROM SCRITTURA_VARBLOB WHERE PIID > 0");
        stmt.executeUpdate();
        dbConSyb.commit();
        assertTrue(MSSqlPersistBlob.saveBlob(TABLE_NAME, dbConSyb, 123L, makeBigMap()));
	    dbConSyb.commit();
	    assertTrue(MSSqlPersistBlob.saveBlob(TABLE_NAME, dbConSyb, 56789L, makeTestMap()));
	    dbConSyb.commit();
	    verifyBigMap((HashMap) MSSqlPersistBlob.loadBlob(TABLE_NAME, dbConSyb, 123L));
	    dbConSyb.commit();
	    verifyMap((HashMap) MSSqlPersistBlob.loadBlob(TABLE_NAME, dbConSyb, 56789L));
	    dbConSyb.commit();
    }
    
    /**
     * Repeated saves on existing ids must take the update path and return false.
     */
    public void testDoBlobUpdateSyb () throws Exception {
        MSSqlPersistBlob.saveBlob(TABLE_NAME, dbConSyb, 123L, makeBigMap());
	    dbConSyb.commit();
	    MSSqlPersistBlob.saveBlob(TABLE_NAME, dbConSyb, 56789L, makeTestMap());
	    dbConSyb.commit();
        assertTrue(!MSSqlPersistBlob.saveBlob(TABLE_NAME, dbConSyb, 123L, makeBigMap()));
	    dbConSyb.commit();
	    assertTrue(!MSSqlPersistBlob.saveBlob(TABLE_NAME, dbConSyb, 56789L, makeTestMap()));
	    dbConSyb.commit();
	    verifyBigMap((HashMap) MSSqlPersistBlob.loadBlob(TABLE_NAME, dbConSyb, 123L));
	    dbConSyb.commit();
	    verifyMap((HashMap) MSSqlPersistBlob.loadBlob(TABLE_NAME, dbConSyb, 56789L));
	    dbConSyb.commit();
    }
    
    /**
     * Same 13,800-character string round trip, on the Sybase connection.
     */
    public void testHugeObjectSyb () throws Exception {
        String str = "";
        for (int i = 0; i < 300; i ++) {
            str += "The queue brown fox jumped over the lazy dog.\n";
        }
        MSSqlPersistBlob.saveBlob(TABLE_NAME, dbConSyb, 111L, str);
	    dbConSyb.commit();
	    assertEquals(MSSqlPersistBlob.loadBlob(TABLE_NAME, dbConSyb, 111L), str);
    }


}
