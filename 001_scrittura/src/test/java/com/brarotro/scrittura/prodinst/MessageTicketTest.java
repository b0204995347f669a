package com.brarotro.scrittura.prodinst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.brarotro.scrittura.ServerTestSupport;
import com.brarotro.scrittura.commandline.ScritturaAdmin;
import com.brarotro.scrittura.remote.IpiScritturaFactoryUtil;
import com.brarotro.scrittura.remote.ProductInstanceLocalHome;
import com.brarotro.workflow.engine.WorkflowEngine;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Test;

/**
 * The drop box: each .tag file of the monitor folder goes through the ticket queue into a message
 * ticket; the sample message logic turns the ticket's parsed variables into a trade. A file no
 * message type parses leaves its ticket in error at the message activity.
 */
public class MessageTicketTest {

	@Test
	public void tagFileBecomesTrade() throws Exception {
		// The monitor folder is "dropbox" under the server's home.
		File drop = new File(ServerTestSupport.start(), "dropbox");
		WorkflowEngine.get().start();
		// This content is not XML, so no message type parses it and its ticket must end in error.
		write(new File(drop, "bad.tag"), "CommonReferenceID=TKT-BAD");
		write(new File(drop, "irs.tag"), "<product-instance><variable name=\"CommonReferenceID\">TKT-1</variable>"
				+ "<variable name=\"ProductDefID\">IRS</variable><variable name=\"Test1\">from ticket</variable></product-instance>");

		String states = "";
		// Polls for at most 300 × 100 ms = 30 s. The wait ends when the only item left is the bad
		// ticket's, in error at Start; the good ticket's item has left the workflow.
		for (int i = 0; i < 300 && !states.equals("Start error "); i++) {
			Thread.sleep(100);
			states = ticketStates();
		}
		assertEquals("Start error ", states);
		// The file is taken from the folder even though its ticket failed.
		assertFalse(new File(drop, "bad.tag").exists());
		ProductInstanceLocalHome trades = IpiScritturaFactoryUtil.getFactory().getProductInstanceLocalHome();
		assertEquals("from ticket", String.valueOf(trades.findByCommonRefId("TKT-1").getValue("Test1")));

		// a restart of message processing (Admin -wfrestart) brings back no message whose ticket exists; one dropped after it is taken
		ScritturaAdmin admin = IpiScritturaFactoryUtil.getFactory().getScritturaAdminHome().create();
		// Stop then start, as Admin -wfrestart does, before another file is dropped.
		admin.wfStop();
		admin.wfStart();
		write(new File(drop, "irs2.tag"), "<product-instance><variable name=\"CommonReferenceID\">TKT-2</variable>"
				+ "<variable name=\"ProductDefID\">IRS</variable></product-instance>");
		// Polls for up to 30 s until the trade of the file dropped after the restart exists.
		for (int i = 0; i < 300 && count("SCRITTURA_PRODINST WHERE CRID = 'TKT-2'") == 0; i++)
			Thread.sleep(100);
		// bad, irs and irs2: the restart added no second ticket for a file already taken.
		assertEquals(3, count("SCRITTURA_MSGTICKET"));
	}

	private static int count(String rows) throws Exception {
		try (Connection con = db()) {
			ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM " + rows);
			rs.next();
			return rs.getInt(1);
		}
	}

	private static Connection db() throws Exception {
		// The server's H2 database over TCP, on the port given in scrittura.db.port.
		return DriverManager.getConnection("jdbc:h2:tcp://127.0.0.1:" + System.getProperty("scrittura.db.port") + "/./scrittura", "sa", "");
	}

	/**
	 * Activity and state of each message ticket's work item still in the workflow, once the engine
	 * has no item left to run ("" before).
	 */
	private static String ticketStates() throws Exception {
		String states = "";
		try (Connection con = db()) {
			// While any item is ready the engine is still working. "" keeps the caller polling.
			if (con.createStatement().executeQuery("SELECT 1 FROM WF_ACTIVITYITEM WHERE STATE = 'ready'").next())
				return "";
			ResultSet rs = con.createStatement().executeQuery("SELECT a.ACTIVITYID, a.STATE FROM WF_ACTIVITYITEM a, WF_WORKITEM w"
					+ " WHERE a.WORKITEMID = w.WORKITEMID AND w.REMOTETYPE = 'msgtkt'");
			while (rs.next())
				states += rs.getString(1) + " " + rs.getString(2) + " ";
		}
		return states;
	}

	private static void write(File f, String text) throws Exception {
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}
}
