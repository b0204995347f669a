/*
 * Starts one Scrittura server on a temporary copy of the sample home, with its own free ports and
 * database directory, and checks the reports served at /scrittura/controller over HTTP. Setup
 * creates three product instances through the remote factory home, then rewrites their workflow
 * rows directly in the database. Each test requests CSV, PDF or XLS output, sometimes with
 * engine=jasper, through the shared helpers get, text and isPdf. Those helpers fail the test on
 * any status other than 200.
 */
package com.brarotro.scrittura.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brarotro.scrittura.ScritturaServer;
import com.brarotro.scrittura.remote.IpiScritturaFactoryHome;
import com.brarotro.workflow.engine.WorkflowEngine;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.stream.Stream;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;

import weblogic.common.T3User;

/**
 * The reports of /scrittura/controller, asked for over HTTP from a server started in the test on a copy of the
 * sample home: RPT-1 waits in error on Confirmation.Generate, RPT-2 and RPT-3 in the queue Trades.Review.
 */
public class ReportsTest {

	/**
	 * Chosen by freePort and written into the copied config; get builds every request URL from it.
	 */
	private static int port;
	/**
	 * Looked up in server(); setup and auditTrailOfATrade create and find product instances
	 * through it.
	 */
	private static IpiScritturaFactoryHome fh;

	@BeforeClass
	public static void server() throws Exception {
		// Resolved against the working directory, so the test must run from a folder beside
		// 001_scrittura.
		Path from = new File("../001_scrittura/src/main/home").toPath();
		Path home = Files.createTempDirectory("scrittura-home");
		try (Stream<Path> files = Files.walk(from)) {
			// Only files are copied; createDirectories makes each parent on demand, so empty
			// source directories are not recreated.
			for (Path f : (Iterable<Path>) files::iterator)
				if (!Files.isDirectory(f))
					Files.copy(f, Files.createDirectories(home.resolve(from.relativize(f)).getParent()).resolve(f.getFileName()),
							StandardCopyOption.REPLACE_EXISTING);
		}
		port = freePort();
		Path config = home.resolve("config/scrittura3-config.xml");
		// Plain text replace: if the config lacks the exact attribute local-port="7001", the file
		// is written back unchanged and the server ignores port.
		Files.writeString(config, Files.readString(config).replace("local-port=\"7001\"", "local-port=\"" + port + "\""));
		// These properties are set before start(); the database port set here is read back below
		// to build the JDBC URL.
		System.setProperty("scrittura.home", home.toString());
		System.setProperty("scrittura.db.port", Integer.toString(freePort()));
		System.setProperty("scrittura.db.dir", Files.createTempDirectory("scrittura-db").toString());
		System.setProperty("java.awt.headless", "true");
		ScritturaServer.start();
		// The engine is stopped after start, before the trades are created and their workflow rows
		// rewritten below.
		WorkflowEngine.get().stop();

		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "weblogic.jndi.WLInitialContextFactory");
		env.put(Context.PROVIDER_URL, "t3://localhost:" + port);
		env.put(Context.SECURITY_CREDENTIALS, new T3User("admin", "admin"));
		fh = (IpiScritturaFactoryHome) new InitialContext(env).lookup("ejb/IpiScritturaFactoryRemote");
		// Creates RPT-1 to RPT-3; for example, i = 2 gives "USD " + 2 + "000" = "USD 2000", which
		// queueExport matches.
		for (int i = 1; i <= 3; i++) {
			HashMap values = new HashMap();
			values.put("CommonReferenceID", "RPT-" + i);
			values.put("ProductDefID", "IRS");
			values.put("Notional", "USD " + i + "000");
			fh.create().getProductInstanceHome().create(values);
		}
		try (Connection con = DriverManager.getConnection("jdbc:h2:tcp://127.0.0.1:" + System.getProperty("scrittura.db.port")
				+ "/./scrittura;MODE=MSSQLServer", "sa", ""); Statement st = con.createStatement()) {
			// Shared start of a WHERE clause selecting the work item of the product instance with
			// a given CRID; each use appends a quoted id and a closing parenthesis.
			String item = "WORKITEMID = (SELECT w.WORKITEMID FROM WF_WORKITEM w, SCRITTURA_PRODINST p WHERE w.REMOTEID = p.PIID AND p.CRID = ";
			st.execute("UPDATE WF_ACTIVITYITEM SET STATE = 'error' WHERE " + item + "'RPT-1')");
			// These two rows are what currentAndErrorStatus counts as the Grand Total of 2.
			st.execute("UPDATE WF_ACTIVITYITEM SET ACTIVITYID = 'Review', STATE = 'ready_manual' WHERE " + item + "'RPT-2') OR " + item + "'RPT-3')");
		}
	}

	/**
	 * Binds port 0 on loopback so the OS picks a free port, then closes the socket; nothing holds
	 * the port until the server or database takes it.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			return s.getLocalPort();
		}
	}

	private static byte[] get(String query) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/scrittura/controller?" + query).openConnection();
		assertEquals(query, 200, http.getResponseCode());
		try (InputStream in = http.getInputStream()) {
			return in.readAllBytes();
		}
	}

	private static String text(String query) throws Exception {
		return new String(get(query), "UTF-8");
	}

	/**
	 * ISO-8859-1 maps each byte to one char, so binary PDF content decodes without error before
	 * the prefix check.
	 */
	private static boolean isPdf(String query) throws Exception {
		return new String(get(query), "ISO-8859-1").startsWith("%PDF");
	}

	@Test
	public void auditTrailOfATrade() throws Exception {
		// Two t values ask for both create and workflow entries; the jasper request below sends
		// only create, and its CSV cells are unquoted.
		String style = text("reportType=asr&i=RPT-1&t=create&t=workflow&format=CSV");
		assertTrue(style, style.contains("\"create\",\"Created\"") && style.contains("\"Moved to state ready on Confirmation.Generate\""));
		String jasper = text("reportType=asr&i=RPT-1&t=create&format=CSV&engine=jasper");
		assertTrue(jasper, jasper.contains(",create,Created,") && !jasper.contains("Moved to state"));
		assertTrue(isPdf("reportType=asr&i=RPT-1&t=create&format=PDF") && isPdf("reportType=asr&i=RPT-1&t=create&format=PDF&engine=jasper"));
		// a new value holding '=' is split where the old value ends
		fh.create().getProductInstanceHome().findByCommonRefId("RPT-1").setValue("Party", "x=1 y=2");
		style = text("reportType=asr&i=RPT-1&t=edit-detail&format=CSV&showinit=1");
		// The empty old value shows as '' and the new value follows with a leading space.
		assertTrue(style, style.contains("\"Party\",\"''\",\" 'x=1 y=2'\""));
		jasper = text("reportType=asr&i=RPT-1&t=edit-detail&format=CSV&showinit=1&engine=jasper");
		assertTrue(jasper, jasper.contains(",Party,'',, 'x=1 y=2',"));
	}

	@Test
	public void currentAndErrorStatus() throws Exception {
		String current = text("reportType=ADMIN_cstat&format=CSV");
		// RPT-1, set to error, is absent; the two queued trades make the total 2.
		assertTrue(current, current.contains("\"RPT-2\"") && current.contains("\"RPT-3\"") && current.contains("\"Grand Total\",\"2\""));
		assertFalse(current, current.contains("RPT-1"));
		String errors = text("reportType=ADMIN_estat&format=CSV&engine=jasper");
		assertTrue(errors, errors.contains("Confirmation.Generate,RPT-1,") && !errors.contains("RPT-2"));
		assertTrue(isPdf("reportType=ADMIN_cstat&format=PDF") && isPdf("reportType=ADMIN_estat&format=PDF&engine=jasper"));
	}

	@Test
	public void queueExport() throws Exception {
		HSSFSheet sheet = new HSSFWorkbook(new ByteArrayInputStream(get("reportType=queue&q=Trades.Review&format=XLS"))).getSheetAt(0);
		StringBuilder cells = new StringBuilder();
		for (int r = 0; r <= sheet.getLastRowNum(); r++) {
			HSSFRow row = sheet.getRow(r);
			// getRow returns null for rows without cells, so such rows are skipped; only text
			// cells are joined, each followed by '|'.
			for (int c = 0; row != null && c < row.getLastCellNum(); c++)
				if (row.getCell((short) c) != null && row.getCell((short) c).getCellType() == 1)
					cells.append(row.getCell((short) c).getRichStringCellValue().getString()).append('|');
		}
		// Reference and notional must be adjacent text cells, as in RPT-2|USD 2000|.
		assertTrue(cells.toString(), cells.toString().contains("RPT-2|USD 2000|") && cells.toString().contains("RPT-3|USD 3000|"));
		assertTrue(isPdf("reportType=queue&q=Trades.Review&format=PDF"));
	}
}
