/*
 * Times a fixed series of environment checks and reports each through CheckConfig's start and stop
 * monitor calls: a 128KB log write, two temporary-file writes, a 1MB blob insert that is rolled
 * back, and a row count query. runBenchmarks is the only public entry point and runs them in that
 * order. Each test opens a monitor under an application and key and then closes the same pair, in
 * a finally block for the file and JDBC tests, so a timing is still closed when the work fails.
 * Both JDBC tests look up the same JNDI data source and release their own connection and context.
 */
package com.brarotro.scrittura.util;

import com.brarotro.scrittura.config.ScritturaConfig;
import com.brarotro.tools.dbutil.DBConnectionUtil;
import com.brarotro.tools.util.CheckConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.Category;

public class CheckConfigBenchmarks {
	
	/**
	 * Shared log4j category; the logger benchmark writes its test message through it and the JDBC
	 * tests report their failures to it.
	 */
	static Category log = Category.getInstance(CheckConfigBenchmarks.class);
	private static final String DB_TEST_TABLE_NAME = "SCRITTURA_VARS";
	public static final String ORACLE_DB_TYPE = "oracle";
	public static final String SYBASE_DB_TYPE = "sybase";
	public static final String MSSQL_DB_TYPE = "mssql";
	
	/**
	 * Runs the benchmarks one after another; the file and JDBC tests catch their own failures, so
	 * one failing check does not stop the later ones.
	 */
	public static void runBenchmarks() {
		// Prepare 128K test message.
		StringBuffer testSB = new StringBuffer(128 * 1024);
		// Builds 131072 characters of repeating digits 0 to 9, so the logged message is exactly
		// 128KB of single-byte characters.
		for (int i = 0; i < 128 * 1024; i++) {
			testSB.append(i % 10);
		}
		
		// Logger test...
		CheckConfig.configStartMonitor(CheckConfig.APP_LOG, "write128KBtext", "Logs a 128KB test message.");
		log.info(testSB.toString());
		// The stop call names the same application and key as the start call; the two calls are
		// matched by these values.
		CheckConfig.configStopMonitor(CheckConfig.APP_LOG, "write128KBtext");
		
		write128KBbytesTest();
		write1MBblocksTest();
		
		write1MBlobTest();
		
		selectCountProdinstTest();
	}
	
	/**
	 * Creates and writes 128K of data (byte by byte) to a temporary file.
	 */
	private static void write128KBbytesTest() {
		try {
			CheckConfig.configStartMonitor(CheckConfig.APP_FILESYSTEM, "write128KBbytes", "Create and write 128KB of data (byte by byte) to a temporary file.");
			File tempFile = File.createTempFile("ScritturaPerfMonTest", ".txt");
			tempFile.deleteOnExit();
			FileOutputStream fos = new FileOutputStream(tempFile);
			
			// Write 128K to a temporary file.
			for (int i = 0; i < 128 * 1024; i++) {
				// i % 256 cycles through 0 to 255, and values from 128 to 255 become negative
				// bytes after the cast; write sends only the low eight bits, so the file holds the
				// same repeating 0 to 255 pattern.
				byte data = (byte) (i % 256);
				fos.write(data);
			}
			
			fos.flush();
			fos.close();
			
			// Delete the temporary file.
			tempFile.delete();
		} catch (IOException ioe) {
			// On an I/O failure the test ends quietly, and the finally block still closes the
			// timing, so the reported time covers only the work done before the error.
			return;
		} finally {
			CheckConfig.configStopMonitor(CheckConfig.APP_FILESYSTEM, "write128KBbytes");
		}
	}

	/**
	 * Creates and writes 1M of data (in 128K blocks) to a temporary file.
	 */
	private static void write1MBblocksTest() {
		try {
			CheckConfig.configStartMonitor(CheckConfig.APP_FILESYSTEM, "write1MBblocks", "Create and write 1MB of data (in 128KB blocks) to a temporary file.");
			File tempFile = File.createTempFile("ScritturaPerfMonTest", ".txt");
			tempFile.deleteOnExit();
			FileOutputStream fos = new FileOutputStream(tempFile);
			
			// Create the byte array for writing.
			byte[] block = new byte[128 * 1024];
			
			// Fill the byte array with data.  This emulates creating the "block" of data.
			for (int i = 0; i < 128 * 1024; i++) {
				// Filling the block is inside the timed section, so the measured time includes
				// building the data as well as writing it.
				byte b = (byte) (i % 256);
				block[i] = b;
			}
			
			// Now write the block of 128K eight times.
			for (int i = 0; i < 8; i++) {
				// Eight writes of 131072 bytes give 1048576 bytes, 1MB in total.
				fos.write(block);
			}
			
			fos.flush();
			fos.close();
			
			// Delete the temporary file.
			tempFile.delete();
		} catch (IOException ioe) {
			return;
		} finally {
			CheckConfig.configStopMonitor(CheckConfig.APP_FILESYSTEM, "write1MBblocks");
		}
	}
	
	/**
	 * Maps the configured database name case-insensitively onto one of the three constants, so
	 * "ORACLE" becomes "oracle"; any other name is returned unchanged, and a null setting throws
	 * at the first comparison.
	 */
	private static String getDatabaseType() {
		String dbType = ScritturaConfig.getInstance().getDb();
		
		if (dbType.equalsIgnoreCase(ORACLE_DB_TYPE)) {
			return ORACLE_DB_TYPE;
		} else if (dbType.equalsIgnoreCase(SYBASE_DB_TYPE)) {
			return SYBASE_DB_TYPE;
		} else if (dbType.equalsIgnoreCase(MSSQL_DB_TYPE)) {
			return MSSQL_DB_TYPE;
		} else {
			return dbType;
		}
	}
	
	/**
	 * Insert a 1M blob in SCRITTURA_VARS in a transaction that rolls back.
	 */
	private static void write1MBlobTest() {
		CheckConfig.configStartMonitor(CheckConfig.APP_JDBC, "write1MBblob", "Insert a 1MB blob in " + DB_TEST_TABLE_NAME + " in a transaction that rolls back.");
		Connection con = null;
		InitialContext ic = null;
		
		try {
			String dbType = getDatabaseType();
			
			ic = new InitialContext();
			// Same JNDI name as in selectCountProdinstTest.
			DataSource ds = (DataSource) ic.lookup("java:/comp/env/jdbc/scrittura");
			con = DBConnectionUtil.getConnection(ds);
			// With auto-commit off, the insert stays in an open transaction that the rollback
			// below discards, leaving the table unchanged.
			con.setAutoCommit(false);
			// A zero-filled 1MB array; only its size matters for the timing.
			byte[] testObj = new byte[1024 * 1024];
			boolean isInsert = false;
			
			if (dbType.equalsIgnoreCase(ORACLE_DB_TYPE)) {
				// Long.MAX_VALUE is the row id handed to the blob writer. Sybase and MSSQL both go
				// through MSSqlPersistBlob, and for any other database type no insert runs, so the
				// timing covers only the lookup and connection.
				isInsert = OraclePersistBlob.saveBlob(DB_TEST_TABLE_NAME,con,Long.MAX_VALUE,testObj);
			} else if (dbType.equalsIgnoreCase(SYBASE_DB_TYPE)) {
				isInsert = MSSqlPersistBlob.saveBlob(DB_TEST_TABLE_NAME,con,Long.MAX_VALUE,testObj);
			} else if (dbType.equalsIgnoreCase(MSSQL_DB_TYPE)) {
				isInsert = MSSqlPersistBlob.saveBlob(DB_TEST_TABLE_NAME,con,Long.MAX_VALUE,testObj);
			}
			
			boolean isUpdate = !isInsert;
			
			con.rollback();
		} catch (Exception e) {
			log.warn("Exception loading BLOB variables: " + e.getMessage(), e);
		} finally {
			// Each close swallows its own exception, so the monitor stop at the end is always
			// reached.
			if (con != null) {
				try { con.close(); } catch (Exception ignore) { /*ignore*/ }
			}
			if (ic != null) {
				try { ic.close(); } catch (Exception ignore) { /*ignore*/}
			}
			CheckConfig.configStopMonitor(CheckConfig.APP_JDBC, "write1MBblob");
		}
	}
	
	/**
	 * Time a basic SELECT from the Scrittura database
	 */
	private static void selectCountProdinstTest() {
		CheckConfig.configStartMonitor(CheckConfig.APP_JDBC, "selectCountProdinst", "SELECT COUNT(*) FROM SCRITTURA_PRODINST");
		Connection con = null;
		InitialContext ic = null;
		
		try {
			ic = new InitialContext();
			DataSource ds = (DataSource) ic.lookup("java:/comp/env/jdbc/scrittura");
			con = DBConnectionUtil.getConnection(ds);
			String sql = "SELECT COUNT(*) FROM SCRITTURA_PRODINST";
			
			PreparedStatement stmt = null;
			ResultSet rs = null;
			stmt = con.prepareStatement(sql);
			rs = stmt.executeQuery();
			
			// Moves to the single row that COUNT(*) returns; the count is not read, so only the
			// query round trip is timed.
			rs.next();
			
			rs.close();
		} catch (Exception e) {
			log.warn("Exception loading BLOB variables: " + e.getMessage(), e);
		} finally {
			if (con != null) {
				try { con.close(); } catch (Exception ignore) { /*ignore*/ }
			}
			if (ic != null) {
				try { ic.close(); } catch (Exception ignore) { /*ignore*/}
			}
			CheckConfig.configStopMonitor(CheckConfig.APP_JDBC, "selectCountProdinst");
		}
	}
}
