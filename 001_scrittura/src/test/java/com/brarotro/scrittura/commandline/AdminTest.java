/*
 * Drives the Admin command line against a server started once for the class. Each test checks an
 * option group by its effect on server state, the database or the printed text. Every call goes
 * through admin(), which captures what an Admin built from the arguments prints. trade() creates
 * IRS product instances through the local home, so options have data to act on. All tests share
 * one server, its database and its workflow status, so each test uses its own common reference
 * ids. One test runs Admin in a child JVM to read its exit status.
 */
package com.brarotro.scrittura.commandline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brarotro.scrittura.ServerTestSupport;
import com.brarotro.scrittura.config.ScritturaConfig;
import com.brarotro.scrittura.proddef.ProductFactory;
import com.brarotro.scrittura.prodinst.VariableNameMap;
import com.brarotro.scrittura.remote.IpiScritturaFactoryUtil;
import com.brarotro.scrittura.remote.ProductInstanceLocalHome;
import com.brarotro.scrittura.scheduler.HeartbeatJob;
import com.brarotro.workflow.remote.WorkflowStatus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.BeforeClass;
import org.junit.Test;

import weblogic.common.T3User;

/** Admin's options, one test per group, against a server started in the test. */
public class AdminTest {

	/**
	 * Login passed as the first argument of every Admin call that talks to the server, in
	 * user/password@host:port form. It can only be built once the server's port is known.
	 */
	private static String LOGIN;

	@BeforeClass
	public static void server() throws Exception {
		// Starting the server first gives ServerTestSupport.port its value, which the login string
		// reads.
		ServerTestSupport.start();
		LOGIN = "admin/admin@localhost:" + ServerTestSupport.port;
	}

	/**
	 * Admin does its work in its constructor, so building one runs the option. System.out is
	 * pointed at an autoflushing stream over a buffer and restored in finally, so a failing option
	 * still leaves the console in place. The captured bytes are decoded with the platform charset.
	 */
	private static String admin(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		System.setOut(new PrintStream(text, true));
		try {
			new Admin(args);
		} finally {
			System.setOut(out);
		}
		return text.toString();
	}

	/**
	 * Creates an IRS product instance under the given common reference id and returns its
	 * generated id. Options such as migration, backfill and moving work items need such a trade to
	 * act on.
	 */
	private static Integer trade(String crid) throws Exception {
		HashMap values = new HashMap();
		values.put("CommonReferenceID", crid);
		values.put("ProductDefID", "IRS");
		return home().create(values).getProdinstId();
	}

	private static ProductInstanceLocalHome home() throws Exception {
		return IpiScritturaFactoryUtil.getFactory().getProductInstanceLocalHome();
	}

	@Test
	public void workflowControl() {
		// Message processing and the engine are switched separately: one pair of options toggles
		// isMessageProcessingRunning and the other toggles isWorkflowRunning. Message processing
		// is left running afterwards.
		admin(LOGIN, "-wfstop");
		assertFalse(WorkflowStatus.isMessageProcessingRunning());
		admin(LOGIN, "-wfstart");
		assertTrue(WorkflowStatus.isMessageProcessingRunning());
		admin(LOGIN, "-wfenginestart");
		assertTrue(WorkflowStatus.isWorkflowRunning());
		admin(LOGIN, "-wfenginestop");
		assertFalse(WorkflowStatus.isWorkflowRunning());
	}

	@Test
	public void setconfigStoresTheHomeAndReloadsTheConfig() throws Exception {
		// start() gives the server's home folder. The edit inserts a trade-throttle-secs attribute
		// just before the database attribute, so the throttle reads 30 only if -setconfig rereads
		// the file. The product check shows that the reload kept the product definitions.
		Path config = ServerTestSupport.start().toPath().resolve("config/scrittura3-config.xml");
		Files.writeString(config, Files.readString(config).replace("database=", "trade-throttle-secs=\"30\" database="));
		admin(LOGIN, "-setconfig=" + ServerTestSupport.start());
		assertEquals(30, ScritturaConfig.getInstance().getTradeThrottle());
		assertNotNull(ProductFactory.getProductDef("IRS"));
	}

	@Test
	public void checkConfigPrintsTheServersReport() {
		assertTrue(admin(LOGIN, "-checkConfig").contains("Check: Throttles"));
	}

	@Test
	public void migrateTo4IndivMovesPre4Variables() throws Exception {
		Integer piid = trade("MIGRATE-1");
		// The value goes straight into SCRITTURA_PRODVARS, the one-row-per-variable table, next to
		// the trade bean rather than through it. The later getValue therefore shows whether
		// -migrateTo4Indiv moved it.
		try (Connection con = ((DataSource) new InitialContext().lookup("scrittura")).getConnection();
				PreparedStatement ps = con.prepareStatement("INSERT INTO SCRITTURA_PRODVARS (PIID, VARID, \"VALUE\", PRODTYPE) VALUES (?, ?, 'Smith', 'IRS')")) {
			ps.setInt(1, piid.intValue());
			ps.setInt(2, VariableNameMap.getVariableId("Trader").intValue());
			ps.executeUpdate();
		}
		admin(LOGIN, "-migrateTo4Indiv", piid.toString());
		assertEquals("Smith", home().findByPrimaryKey(piid).getValue("Trader"));
	}

	@Test
	public void populateFATablesWritesTheVarColumnsFromTheStoredValues() throws Exception {
		Integer piid = trade("POPULATE-1");
		home().findByPrimaryKey(piid).setValue("Trader", "Jones");
		String column = "VAR" + VariableNameMap.getVariableId("Trader");
		try (Connection con = ((DataSource) new InitialContext().lookup("scrittura")).getConnection()) {
			// After setValue has stored the value, its VAR<id> column in FA_0 is blanked, for
			// example VAR12 if Trader has id 12. The query reads the value back only if
			// -populateFATables refills the column from the stored value.
			con.createStatement().executeUpdate("UPDATE FA_0 SET " + column + " = NULL WHERE PIID = " + piid);
			admin(LOGIN, "-populateFATables");
			ResultSet rs = con.createStatement().executeQuery("SELECT " + column + " FROM FA_0 WHERE PIID = " + piid);
			rs.next();
			assertEquals("Jones", rs.getString(1));
		}
	}

	@Test
	public void adminUtilsMovesAWorkitemByHand() throws Exception {
		home().findByPrimaryKey(trade("MOVE-1")).setValue("Trader", "Moved by hand");
		// The finally block uses this copy to put back, or remove, the three JNDI keys. Later
		// lookups through a default InitialContext then see the same system properties as before.
		Properties saved = (Properties) System.getProperties().clone();
		try {
			AdminUtils.connect(LOGIN);
			// Moves the first work item the search finds to activity Executed of process WordML.
			// The same search must then find exactly one item, now at WordML.Executed.
			AdminUtils.setWorkitemActivity(AdminUtils.searchWorkitems("Trader = 'Moved by hand'").get(0), "WordML", "Executed");
			List items = AdminUtils.searchWorkitems("Trader = 'Moved by hand'");
			assertEquals(1, items.size());
			assertEquals("WordML.Executed", AdminUtils.getProcessIdFromSearchResult(items.get(0)) + "." + AdminUtils.getActivityIdFromSearchResult(items.get(0)));
		} finally {
			AdminUtils.disconnect();
			for (String key : new String[] { Context.INITIAL_CONTEXT_FACTORY, Context.PROVIDER_URL, Context.SECURITY_CREDENTIALS })
				if (saved.get(key) == null)
					System.getProperties().remove(key);
				else
					System.getProperties().put(key, saved.get(key));
		}
	}

	@Test
	public void backfillSetsTheValuesOnEveryTradeOfTheProductInParallel() throws Exception {
		Integer[] piids = new Integer[8];
		for (int i = 0; i < piids.length; i++)
			piids[i] = trade("BACKFILL-" + i);
		// The backfill file names two variables of product IRS. With three threads over eight
		// trades, each trade must end up with both values, compared as one joined string.
		File xml = File.createTempFile("backfill", ".xml");
		Files.writeString(xml.toPath(), "<backfill><variable product=\"IRS\" name=\"TradeType\">Swap</variable>"
				+ "<variable product=\"IRS\" name=\"Trader\">Desk Nine</variable></backfill>");
		admin(LOGIN, "-nbThreads", "3", "-backfill", xml.getPath());
		for (Integer piid : piids)
			assertEquals("Swap Desk Nine", home().findByPrimaryKey(piid).getValue("TradeType") + " " + home().findByPrimaryKey(piid).getValue("Trader"));
	}

	@Test
	public void launchCronJobRunsTheJobAsItsUser() {
		StringWriter log = new StringWriter();
		// HeartbeatJob logs through log4j, so an INFO appender on its category captures what the
		// job writes when Admin launches it. The expected line names the user the job ran as.
		Category job = Category.getInstance(HeartbeatJob.class);
		job.setLevel(Level.INFO);
		job.addAppender(new WriterAppender(new SimpleLayout(), log));
		admin(LOGIN, "-launchCronJob=Heartbeat");
		assertTrue(log.toString(), log.toString().contains("Heartbeat: Scrittura is up (as admin)"));
	}

	@Test
	public void encrypt() {
		// -encrypt takes no login and prints the encrypted form of its argument, which is compared
		// as given.
		assertTrue(admin("-encrypt", "admin").contains("Encrypted password: WVxLrZDSVJhWXD65"));
	}

	@Test
	public void anUnknownOptionPrintsTheUsage() throws Exception {
		// Runs Admin in a separate JVM with this JVM's java binary and classpath, and merges
		// stderr into stdout. This lets the test read the exit status without ending the test JVM.
		// An unknown option must exit with 1 and print both the error and the usage.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				Admin.class.getName(), LOGIN, "-bogus").redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(1, p.waitFor());
		assertTrue(out, out.contains("Unrecognized option: -bogus") && out.contains("Usage: admin"));
	}

	@Test
	public void remoteHomeServesTheRightPasswordOnly() throws Exception {
		// Looks up the admin home over t3 to the server's port with a WebLogic initial context,
		// and checks that a remote wfStart reaches the server.
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "weblogic.jndi.WLInitialContextFactory");
		env.put(Context.PROVIDER_URL, "t3://localhost:" + ServerTestSupport.port);
		env.put(Context.SECURITY_CREDENTIALS, new T3User("admin", "admin"));
		ScritturaAdminHome home = (ScritturaAdminHome) new InitialContext(env).lookup("ejb.ScritturaAdmin");
		home.create().wfStart();
		assertTrue(WorkflowStatus.isMessageProcessingRunning());
		// With a wrong password, creating the InitialContext itself must throw
		// AuthenticationException, before any lookup.
		env.put(Context.SECURITY_CREDENTIALS, new T3User("admin", "wrong"));
		try {
			new InitialContext(env);
			throw new AssertionError("wrong password accepted");
		} catch (AuthenticationException expected) {
		}
	}
}
