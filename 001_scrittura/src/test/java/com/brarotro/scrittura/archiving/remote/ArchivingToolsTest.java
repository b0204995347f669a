/*
 * Tests the archiving command-line tools end to end against the one server that ServerTestSupport
 * starts per JVM. Each test builds its own trade with trade(), then runs a tool. It checks
 * database rows, archive zips under the home's archives folder, or the activity the trade's work
 * item sits in. Rows are read and written over H2's TCP port. The workflow engine is kept stopped
 * while rows are edited, and it runs only where a test needs the item to move on.
 */
package com.brarotro.scrittura.archiving.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brarotro.docmgr.remote.ResourceLocal;
import com.brarotro.docmgr.util.DocMgrFactoryInternal;
import com.brarotro.docmgr.util.FileData;
import com.brarotro.scrittura.ServerTestSupport;
import com.brarotro.scrittura.archiving.Archive;
import com.brarotro.scrittura.commandline.ScritturaAdminHome;
import com.brarotro.scrittura.remote.IpiScritturaFactoryHome;
import com.brarotro.scrittura.remote.ProductInstance;
import com.brarotro.scrittura.remote.ProductInstanceHome;
import com.brarotro.scrittura.search.Search;
import com.brarotro.scrittura.search.SearchClause;
import com.brarotro.workflow.engine.WorkflowEngine;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.openejb.client.RemoteInitialContextFactory;
import org.junit.BeforeClass;
import org.junit.Test;

import weblogic.common.T3User;

/** The five archiving tools, each run as its usage says against a server started in the test. */
public class ArchivingToolsTest {

	/**
	 * The first argument the tools take: user/password@host:port.
	 */
	private static String login;
	private static File home;
	/**
	 * Counter that, together with System.nanoTime, keeps each trade's CommonReferenceID distinct.
	 */
	private static int trades;

	@BeforeClass
	public static void server() throws Exception {
		home = ServerTestSupport.start();
		login = "admin/admin@localhost:" + ServerTestSupport.port;
		// Default JNDI factory for the in-process lookups made without their own environment.
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.core.LocalInitialContextFactory");
	}

	private static Connection db() throws Exception {
		// Connects to the running server's H2 over TCP at the port ServerTestSupport chose, so the
		// test sees the server's own rows.
		return DriverManager.getConnection("jdbc:h2:tcp://127.0.0.1:" + System.getProperty("scrittura.db.port") + "/./scrittura;MODE=MSSQLServer", "sa", "");
	}

	/**
	 * Returns the first column of the first row. It serves both COUNT(*) queries and reads of a
	 * single id such as DMSFOLDER.
	 */
	private static int count(String sql) throws Exception {
		try (Connection con = db(); ResultSet rs = con.createStatement().executeQuery(sql)) {
			rs.next();
			return rs.getInt(1);
		}
	}

	/**
	 * Gives the item's WFPID and ACTIVITYID joined by a dot, e.g. "Archiving.Resurrected", or null
	 * when the trade has no activity item.
	 */
	private static String activity(int piid) throws Exception {
		try (Connection con = db(); ResultSet rs = con.createStatement().executeQuery("SELECT WFPID, ACTIVITYID FROM WF_ACTIVITYITEM"
				+ " WHERE WORKITEMID = (SELECT WORKITEMID FROM WF_WORKITEM WHERE REMOTEID = " + piid + " AND REMOTETYPE = 'prodinst')")) {
			return rs.next() ? rs.getString(1) + "." + rs.getString(2) : null;
		}
	}

	/** An IRS trade made through the remote factory, with an annotation and a document in its folder, waiting in WordML.Executed. */
	private static ProductInstanceHome remoteTrades() throws Exception {
		Hashtable env = new Hashtable();
		// A new remote lookup as admin on each call; every use gets a fresh home.
		env.put(Context.INITIAL_CONTEXT_FACTORY, "weblogic.jndi.WLInitialContextFactory");
		env.put(Context.PROVIDER_URL, "t3://localhost:" + ServerTestSupport.port);
		env.put(Context.SECURITY_CREDENTIALS, new T3User("admin", "admin"));
		return ((IpiScritturaFactoryHome) new InitialContext(env).lookup("ejb/IpiScritturaFactoryRemote")).create().getProductInstanceHome();
	}

	private static int trade() throws Exception {
		// Stops the engine first, so it cannot move the new item before its activity is forced
		// below.
		WorkflowEngine.get().stop();
		HashMap values = new HashMap();
		// The first trade of a run gets "ARCH-1-" followed by the nano time.
		values.put("CommonReferenceID", "ARCH-" + (++trades) + "-" + System.nanoTime());
		values.put("ProductDefID", "IRS");
		values.put("Notional", "5000000");
		ProductInstance pi = remoteTrades().create(values);
		pi.addAnnotation("Internal", "archive me");
		int piid = pi.getProdinstId().intValue();
		ResourceLocal folder = DocMgrFactoryInternal.getInstance().getLocalHome().createRootFolder(pi.getCommonRefId(), "prodinst");
		ResourceLocal doc = DocMgrFactoryInternal.getInstance().getLocalHome().createDocument(Integer.valueOf(folder.getId()), "Confirmation");
		doc.lockCurrentVersion();
		FileData file = new FileData();
		file.version = 1;
		file.extension = ".pdf";
		file.data = "%PDF".getBytes();
		doc.putFile(file);
		doc.unlockCurrentVersion();
		// Links the folder and the document to the trade; the later tests read these ids back from
		// DMSFOLDER and DMSDOC.
		pi.setDocmgrFolder(Integer.valueOf(folder.getId()));
		pi.setDocmgrDoc(Integer.valueOf(doc.getId()));
		try (Connection con = db(); Statement st = con.createStatement()) {
			// Rows keyed by -piid are unique per trade and can be found again by that key; piid 42
			// gives SERIAL and AUDITID -42.
			st.execute("INSERT INTO DOCMGR_RESOURCEFILETEXT VALUES (" + -piid + ", " + doc.getId() + ", 'confirmation text')");
			st.execute("INSERT INTO IPITOOLS_AUDIT VALUES (" + -piid + ", 'RESID', " + doc.getId() + ", CURRENT_TIMESTAMP, 'admin', 'docmgr', 'doc', 'Saved')");
			// Forces the item to wait in WordML.Executed as ready_manual, whatever activity
			// creating the trade left it in.
			st.execute("UPDATE WF_ACTIVITYITEM SET WFPID = 'WordML', ACTIVITYID = 'Executed', STATE = 'ready_manual'"
				+ " WHERE WORKITEMID = (SELECT WORKITEMID FROM WF_WORKITEM WHERE REMOTEID = " + piid + " AND REMOTETYPE = 'prodinst')");
		}
		return piid;
	}

	/**
	 * Zips are written to archives/out. The resurrection test copies them into archives/in.
	 */
	private static File zip(String dir, int piid) {
		return new File(home, "archives/" + dir + "/" + piid + ".zip");
	}

	/**
	 * The archive is created in-process first; RemoveFromLiveDatabase then runs through its
	 * constructor with login and piid.
	 */
	private static void archiveAndRemove(int piid) throws Exception {
		Archive.getInstance().createArchive(Integer.valueOf(piid));
		new RemoveFromLiveDatabase(new String[] {login, Integer.toString(piid)});
	}

	@Test
	public void moveToArchiveWritesTheZipAndParksTheTrade() throws Exception {
		int piid = trade();
		// Starts the engine only around the tool, so the item can move on to
		// Archiving.ArchiveGenerated. Polls up to 100 times, 100 ms apart, about 10 seconds in
		// all.
		WorkflowEngine.get().start();
		try {
			MoveToArchive.main(new String[] {login});
			for (int i = 0; i < 100 && !"Archiving.ArchiveGenerated".equals(activity(piid)); i++)
				Thread.sleep(100);
		} finally {
			WorkflowEngine.get().stop();
		}
		assertEquals("Archiving.ArchiveGenerated", activity(piid));
		assertTrue(zip("out", piid).length() > 0);
	}

	@Test
	public void removeFromLiveDatabaseLeavesOnlyTheArchiveRow() throws Exception {
		int piid = trade();
		// Here count reads a column value: the trade's folder and document ids, taken before
		// removal deletes the row.
		int folder = count("SELECT DMSFOLDER FROM SCRITTURA_PRODINST WHERE PIID = " + piid);
		int doc = count("SELECT DMSDOC FROM SCRITTURA_PRODINST WHERE PIID = " + piid);
		Search search = new Search();
		SearchClause sc = new SearchClause();
		// Reads the CommonRefId before archiveAndRemove, while the trade's live row still exists.
		sc.addInputValue(remoteTrades().findByPrimaryKey(Integer.valueOf(piid)).getCommonRefId());
		sc.addOperator("=");
		sc.addVariable("CRID");
		search.addClause(sc);
		archiveAndRemove(piid);
		// as TestArchiving's list mode searches
		search.setArchiveIncluded(true);
		// Found once with the archive included and not at all without it, so the trade now lives
		// only in SCRITTURA_ARCHIVE.
		assertEquals(1, remoteTrades().runSearch(search, 0, "stringmap", false, "admin").size());
		search.setArchiveIncluded(false);
		assertEquals(0, remoteTrades().runSearch(search, 0, "stringmap", false, "admin").size());
		assertEquals(0, count("SELECT COUNT(*) FROM SCRITTURA_PRODINST WHERE PIID = " + piid));
		assertEquals(0, count("SELECT COUNT(*) FROM SCRITTURA_ANNOTATION WHERE PIID = " + piid));
		assertEquals(0, count("SELECT COUNT(*) FROM SCRITTURA_VARS WHERE PIID = " + piid));
		assertEquals(0, count("SELECT COUNT(*) FROM FA_0 WHERE PIID = " + piid));
		assertEquals(0, count("SELECT COUNT(*) FROM DOCMGR_RESOURCE WHERE ID IN (" + folder + ", " + doc + ")"));
		// Audit rows are gone both for the trade (CRID with the piid) and for its document (RESID
		// with the document id).
		assertEquals(0, count("SELECT COUNT(*) FROM IPITOOLS_AUDIT WHERE (REFTYPE = 'CRID' AND REFID = " + piid + ") OR (REFTYPE = 'RESID' AND REFID = " + doc + ")"));
		// The archive row keeps the Notional of 5000000 set in trade().
		assertEquals(1, count("SELECT COUNT(*) FROM SCRITTURA_ARCHIVE WHERE PIID = " + piid + " AND NOTIONAL = '5000000'"));
	}

	@Test
	public void resurrectTradeBringsTheRowsBackWithTheirIds() throws Exception {
		int piid = trade();
		int folder = count("SELECT DMSFOLDER FROM SCRITTURA_PRODINST WHERE PIID = " + piid);
		int doc = count("SELECT DMSDOC FROM SCRITTURA_PRODINST WHERE PIID = " + piid);
		String before = "SELECT COUNT(*) FROM SCRITTURA_ANNOTATION WHERE PIID = " + piid;
		int annotations = count(before);
		int audits = count("SELECT COUNT(*) FROM IPITOOLS_AUDIT WHERE REFTYPE = 'CRID' AND REFID = " + piid);
		archiveAndRemove(piid);
		// The zip written to archives/out by archiving is copied to archives/in before
		// ResurrectTrade runs.
		Files.createDirectories(zip("in", piid).getParentFile().toPath());
		Files.copy(zip("out", piid).toPath(), zip("in", piid).toPath(), StandardCopyOption.REPLACE_EXISTING);
		ResurrectTrade.main(new String[] {login, Integer.toString(piid)});
		// The same DMSFOLDER and DMSDOC as before archiving show that the ids come back rather
		// than being reassigned.
		assertEquals(1, count("SELECT COUNT(*) FROM SCRITTURA_PRODINST WHERE PIID = " + piid + " AND DMSFOLDER = " + folder + " AND DMSDOC = " + doc));
		assertEquals(annotations, count(before));
		// At least one more CRID audit row than before: the resurrection audits on top of the
		// restored rows.
		assertTrue(count("SELECT COUNT(*) FROM IPITOOLS_AUDIT WHERE REFTYPE = 'CRID' AND REFID = " + piid) > audits);
		// The text and audit rows keyed by -piid in trade() come back too.
		assertEquals(1, count("SELECT COUNT(*) FROM DOCMGR_RESOURCEFILETEXT WHERE SERIAL = " + -piid + " AND ID = " + doc));
		assertEquals(1, count("SELECT COUNT(*) FROM IPITOOLS_AUDIT WHERE AUDITID = " + -piid + " AND REFID = " + doc));
		assertEquals(1, count("SELECT COUNT(*) FROM SCRITTURA_VARS WHERE PIID = " + piid));
		assertEquals(0, count("SELECT COUNT(*) FROM SCRITTURA_ARCHIVE WHERE PIID = " + piid));
		assertEquals("Archiving.Resurrected", activity(piid));
	}

	@Test
	public void removeOrphanedAuditKeepsTheLiveTradesRows() throws Exception {
		int piid = trade();
		int live = count("SELECT COUNT(*) FROM IPITOOLS_AUDIT WHERE REFTYPE = 'CRID' AND REFID = " + piid);
		try (Connection con = db(); Statement st = con.createStatement()) {
			// Orphans have ids below -100000 and refer to ids -5 and -6. The tool must delete them
			// while the live trade's audit count stays the same.
			st.execute("INSERT INTO IPITOOLS_AUDIT VALUES (-100001, 'CRID', -5, CURRENT_TIMESTAMP, 'admin', 'x', 'x', 'orphan')");
			st.execute("INSERT INTO IPITOOLS_AUDIT VALUES (-100002, 'RESID', -6, CURRENT_TIMESTAMP, 'admin', 'x', 'x', 'orphan')");
		}
		RemoveOrphanedAudit.main(new String[] {login});
		assertEquals(0, count("SELECT COUNT(*) FROM IPITOOLS_AUDIT WHERE AUDITID < -100000"));
		assertEquals(live, count("SELECT COUNT(*) FROM IPITOOLS_AUDIT WHERE REFTYPE = 'CRID' AND REFID = " + piid));
	}

	/** Every check of the run passes, the before/after snapshots included (UPDUSER too): it ends without error. */
	@Test
	public void testArchivingEndsWithoutError() throws Exception {
		int piid = trade();
		// Collects error-level messages and the success line. The last assertions expect exactly
		// the success line, so any error makes the test fail.
		final StringBuffer errors = new StringBuffer();
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent e) {
				if (e.getLevel().toInt() >= Level.ERROR_INT || e.getRenderedMessage().contains("without error"))
					errors.append(e.getRenderedMessage()).append('\n');
			}
			public void close() {
			}
			public boolean requiresLayout() {
				return false;
			}
		};
		Category.getInstance(TestArchiving.class).addAppender(appender);
		// started as Admin -wfenginestart starts it, by a remote call of the user who then runs the tool
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, RemoteInitialContextFactory.class.getName());
		env.put(Context.PROVIDER_URL, "http://localhost:" + ServerTestSupport.port + "/scrittura/ejb");
		env.put(Context.SECURITY_PRINCIPAL, "admin");
		env.put(Context.SECURITY_CREDENTIALS, "admin");
		((ScritturaAdminHome) new InitialContext(env).lookup("ejb.ScritturaAdmin")).create().wfEngineStart();
		try {
			// Arguments: login, piid, then the out and in archive folders.
			TestArchiving.main(new String[] {login, Integer.toString(piid), new File(home, "archives/out").getPath(), new File(home, "archives/in").getPath()});
		} finally {
			// The engine is stopped and the appender removed in finally, so a failing run leaves
			// neither behind for other tests.
			WorkflowEngine.get().stop();
			Category.getInstance(TestArchiving.class).removeAppender(appender);
		}
		assertEquals("This trade was archived and resurrected without error\n", errors.toString());
		assertEquals("Archiving.Resurrected", activity(piid));
		// The trade's row is back in the live table after the round trip.
		assertEquals(1, count("SELECT COUNT(*) FROM SCRITTURA_PRODINST WHERE PIID = " + piid));
	}
}
