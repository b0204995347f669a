/*
 * Sets up one trade waiting for manual work at activity Review, then checks that
 * MenuTableGenerator.generateSql builds the Trades_Review table with that trade's row. The trade
 * is created through the remote factory over a t3 context, while the JVM-wide context factory is
 * the local OpenEJB one. The engine is stopped first so it does not move the work item after the
 * direct UPDATE has placed it.
 */
package com.brarotro.scrittura.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brarotro.scrittura.ServerTestSupport;
import com.brarotro.scrittura.remote.IpiScritturaFactoryHome;
import com.brarotro.workflow.engine.WorkflowEngine;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.Test;

import weblogic.common.T3User;

/** The wide table of the sample menu's queue Trades.Review, built from the trades waiting in Confirmation.Review. */
public class MenuTableGeneratorTest {

	@Test
	public void buildsTheQueueTableOfTheSampleMenu() throws Exception {
		ServerTestSupport.start();
		// The system property sets the default context factory; the explicit env below makes this
		// one lookup go over t3 to the server's port.
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.core.LocalInitialContextFactory");
		WorkflowEngine.get().stop();
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "weblogic.jndi.WLInitialContextFactory");
		env.put(Context.PROVIDER_URL, "t3://localhost:" + ServerTestSupport.port);
		env.put(Context.SECURITY_CREDENTIALS, new T3User("admin", "admin"));
		IpiScritturaFactoryHome fh = (IpiScritturaFactoryHome) new InitialContext(env).lookup("ejb/IpiScritturaFactoryRemote");
		HashMap values = new HashMap();
		values.put("CommonReferenceID", "MENU-1");
		values.put("ProductDefID", "IRS");
		int piid = fh.create().getProductInstanceHome().create(values).getProdinstId().intValue();
		int notional = VariableNameHelper.getVariableId("Notional").intValue();
		int test1 = VariableNameHelper.getVariableId("Test1").intValue();
		try (Connection con = DriverManager.getConnection("jdbc:h2:tcp://127.0.0.1:" + System.getProperty("scrittura.db.port")
				+ "/./scrittura;MODE=MSSQLServer", "sa", ""); Statement st = con.createStatement()) {
			// The trade's work item is found through WF_WORKITEM by REMOTEID and REMOTETYPE
			// 'prodinst', then set to activity Review in state ready_manual.
			st.execute("UPDATE WF_ACTIVITYITEM SET ACTIVITYID = 'Review', STATE = 'ready_manual'"
					+ " WHERE WORKITEMID = (SELECT WORKITEMID FROM WF_WORKITEM WHERE REMOTEID = " + piid + " AND REMOTETYPE = 'prodinst')");
			// the trade's variables in the old one-row-per-variable form; the missing Test1 is back-filled blank
			st.execute("INSERT INTO SCRITTURA_PRODVARS (PIID, VARID, \"VALUE\", PRODTYPE, ISCHANGED) VALUES (" + piid + ", " + notional + ", 'USD 5', 'IRS', 0)");

			// The generator returns an HTML report; a "Review<br>" entry with no ERROR in it
			// counts as success.
			String report = MenuTableGenerator.generateSql();
			assertTrue(report, report.contains("Review<br>") && !report.contains("ERROR"));
			try (ResultSet rs = st.executeQuery("SELECT CRID, ACTIVITYID, VAR" + notional + ", VAR" + test1 + " FROM Trades_Review")) {
				assertTrue(rs.next());
				// The expected row has the CRID, the activity Review, Notional as inserted, and
				// then Test1. The closing "|" keeps the back-filled blank Test1 inside the
				// compared text.
				assertEquals("MENU-1 Review USD 5  |", rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3) + " " + rs.getString(4) + "|");
			}
		}
	}
}
