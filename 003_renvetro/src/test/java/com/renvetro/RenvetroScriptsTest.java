/*
 * Runs the renvetro command-line scripts against an in-memory H2 database in Oracle mode. It
 * checks what they print, the rows they write and the files they leave in the working folder.
 * database points the renvetro.jdbc.* system properties at a named database and loads the schema
 * from the classpath. vars stores each PIID's VariableData map in scrittura_vars with
 * OraclePersistBlob. run captures stdout, and cleanUp restores it and deletes the files the
 * scripts wrote.
 */
package com.renvetro;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;

import com.brarotro.scrittura.remote.VariableData;
import com.brarotro.scrittura.util.OraclePersistBlob;

public class RenvetroScriptsTest {

	/**
	 * JUnit 4 creates a new instance for each test method, so this is System.out as each test
	 * begins.
	 */
	private final PrintStream stdout = System.out;
	/**
	 * The buffer is never reset, so a second run in the same test would return the first run's
	 * output as well.
	 */
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	/** An Oracle-mode database with the scripts' tables, named to them through the settings. */
	private Connection database(String name) throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database while the JVM runs, even after the
		// scripts close their own connections. Each test uses its own name, so the tests' data
		// never mixes.
		String url = "jdbc:h2:mem:" + name + ";MODE=Oracle;DB_CLOSE_DELAY=-1";
		System.setProperty("renvetro.jdbc.url", url);
		System.setProperty("renvetro.jdbc.user", "sa");
		System.setProperty("renvetro.jdbc.password", "");
		Connection con = DriverManager.getConnection(url, "sa", "");
		con.createStatement().execute("RUNSCRIPT FROM 'classpath:/renvetro-schema.sql'");
		return con;
	}

	/**
	 * Arguments come in name and value pairs. An odd count throws ArrayIndexOutOfBoundsException
	 * when the last name has no value. valueStr and valueStrRaw get the same text.
	 */
	private static void vars(Connection con, int piid, String... namesAndValues) throws Exception {
		HashMap<String, VariableData> m = new HashMap<String, VariableData>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			VariableData d = new VariableData();
			d.variableName = namesAndValues[i];
			d.prodinstId = piid;
			d.valueStr = namesAndValues[i + 1];
			d.valueStrRaw = namesAndValues[i + 1];
			m.put(namesAndValues[i], d);
		}
		OraclePersistBlob.saveBlob("scrittura_vars", con, piid, m);
	}

	private String run(Runnable main) {
		System.setOut(new PrintStream(printed, true));
		try {
			main.run();
		} finally {
			System.setOut(stdout);
		}
		// Carriage returns are removed, so "\n" expectations also hold where println writes
		// "\r\n".
		return printed.toString().replace("\r", "");
	}

	@After
	public void cleanUp() {
		System.setOut(stdout);
		// The names are relative to the working folder. delete returns false for a file that does
		// not exist, so cleanUp also works after a test that wrote none of them.
		for (String f : new String[] { "101.processed", "MissingPackets", "log" }) {
			new File(f).delete();
		}
	}

	@Test
	public void simpleDatePrintsCompactDate() {
		// The expected output is fixed, so SimpleDate must print this same date whenever the test
		// runs.
		assertEquals("20070628\n", run(() -> {
			try {
				SimpleDate.main(new String[0]);
			} catch (Exception e) {
				// Runnable.run cannot throw checked exceptions, so they are wrapped.
				throw new RuntimeException(e);
			}
		}));
	}

	/** The scan goes past a blob without EmailBody and stops at the trade naming the number. */
	@Test
	public void faxCheckFindsTradeByNumberInEmailBody() throws Exception {
		// The output shows the scan going from the highest PIID down and printing each one it
		// reads. 2259510 has no EmailBody and is printed anyway. 2259505 is the first body that
		// contains 2342333, so TRUE follows and 2259500 is never reached.
		try (Connection con = database("fax")) {
			vars(con, 2259510, "Borrower", "no email body");
			vars(con, 2259508, "EmailBody", "another fax");
			vars(con, 2259505, "EmailBody", "Re: fax 2342333 received");
			vars(con, 2259500, "EmailBody", "fax 2342333 again");
			assertEquals("2259510\n2259508\n2259505\nTRUE\n", run(() -> {
				try {
					FaxCheck.main(new String[0]);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}));
		}
	}

	@Test
	public void migrationScriptCopiesTradesIntoLoanData() throws Exception {
		try (Connection con = database("migration")) {
			Statement s = con.createStatement();
			// Trade 101 is complete. Its timestamp comes back as LOCKTIME, and the 3 in its FA_0
			// row comes back as VERSION.
			s.execute("INSERT INTO SCRITTURA_PRODINST VALUES (101, TIMESTAMP '2015-03-01 10:00:00', 'jsmith', 7001)");
			s.execute("INSERT INTO FA_0 VALUES (101, 3, 9001, 'jsmith')");
			// Of the two annotations, LATEST_INTERNAL_COMMENT gets 502, the later one.
			s.execute("INSERT INTO SCRITTURA_ANNOTATION VALUES (501, 101, TIMESTAMP '2015-02-01 09:00:00')");
			s.execute("INSERT INTO SCRITTURA_ANNOTATION VALUES (502, 101, TIMESTAMP '2015-02-03 09:00:00')");
			// The queue entry time loses its fraction: 08:30:00.25 becomes "2015-02-28 08:30:00".
			s.execute("INSERT INTO WF_QMEMBERS VALUES (101, TIMESTAMP '2015-02-28 08:30:00.25')");
			// These values come back converted. "To Be Indexed" becomes "Notices To Be Indexed",
			// "28 Jun 2007" becomes "20070628", "High" becomes "H", "To_Be_Actioned" becomes
			// "Notices To Be Processed" and "1,250.00" becomes "1250.00". The quote in "O'Neil" is
			// kept.
			vars(con, 101, "Borrower", "O'Neil", "EmailBody", "Book 2342333", "DocAction", "To Be Indexed",
					"EffectiveDate", "28 Jun 2007", "Risk", "High", "PaperTrades", "Y",
					"CurrentManualQueue", "To_Be_Actioned", "PrincipalAmount", "1,250.00");
			// Trade 102 has a null timestamp, a null last column in FA_0 and an empty
			// CurrentManualQueue.
			s.execute("INSERT INTO SCRITTURA_PRODINST VALUES (102, NULL, 'adoe', 7002)");
			s.execute("INSERT INTO FA_0 VALUES (102, 1, 9002, NULL)");
			s.execute("INSERT INTO SCRITTURA_ANNOTATION VALUES (503, 102, TIMESTAMP '2015-02-05 09:00:00')");
			vars(con, 102, "Borrower", "Acme", "CurrentManualQueue", "");

			// The run covers PIIDs 101 and 102, as the checks of 101.processed show below.
			MigrationScript.main(new String[] { "101", "103" });

			ResultSet rs = s.executeQuery("SELECT BORROWER, EMAIL_BODY, DOC_ACTION, EFFECTIVE_DATE, RISK, PAPER_TRADES,"
					+ " CURRENT_MANUAL_QUEUE, PRINCIPAL_AMOUNT, VERSION, LATEST_INTERNAL_COMMENT, LOCKTIME,"
					+ " WORKFLOW_STEP_ENTRY_TIMESTAMP FROM LOAN_DATA WHERE ID = 101");
			assertTrue(rs.next());
			assertEquals("O'Neil", rs.getString(1));
			assertEquals("Book 2342333", rs.getString(2));
			assertEquals("Notices To Be Indexed", rs.getString(3));
			assertEquals("20070628", rs.getString(4));
			assertEquals("H", rs.getString(5));
			assertEquals("Y", rs.getString(6));
			assertEquals("Notices To Be Processed", rs.getString(7));
			assertEquals("1250.00", rs.getString(8));
			assertEquals(3, rs.getInt(9));
			assertEquals("502", rs.getString(10));
			assertEquals("2015-03-01 10:00:00", rs.getString(11));
			assertEquals("2015-02-28 08:30:00", rs.getString(12));
			rs = s.executeQuery("SELECT BORROWER, CURRENT_MANUAL_QUEUE FROM LOAN_DATA WHERE ID = 102");
			assertTrue(rs.next());
			assertEquals("Acme", rs.getString(1));
			// The empty queue ends as NULL. In H2's Oracle mode an empty string is stored as NULL.
			assertNull(rs.getString(2));
			// The files checked here are 101.processed, listing both trades, MissingPackets,
			// naming 102, and an empty log.
			assertEquals("Processed :101\nProcessed :102", new String(Files.readAllBytes(new File("101.processed").toPath())).trim());
			assertEquals("102", new String(Files.readAllBytes(new File("MissingPackets").toPath())).trim());
			assertEquals("", new String(Files.readAllBytes(new File("log").toPath())));
		}
	}
}
