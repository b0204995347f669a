/*
 * Runs trades of the live server through workflow processes and checks what the class tools and
 * callbacks leave behind: documents, copied files, mail, audit rows and queue rows. A GreenMail
 * SMTP server listens on the port the server sends to. The helpers create IRS trades, attach a PDF
 * confirmation, start work items and poll the engine until an item leaves the ready state. stopped
 * starts the engine, and the class stops it at the end. A test that stops the mail server starts a
 * new one so later tests still receive mail.
 */
package com.brarotro.scrittura.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brarotro.docmgr.remote.ResourceLocal;
import com.brarotro.docmgr.remote.ResourceLocalHome;
import com.brarotro.docmgr.util.DocMgrFactoryInternal;
import com.brarotro.docmgr.util.FileData;
import com.brarotro.scrittura.ServerTestSupport;
import com.brarotro.scrittura.remote.DocmgrScritturaProxy;
import com.brarotro.scrittura.remote.IpiScritturaFactoryUtil;
import com.brarotro.scrittura.remote.ProdinstFactory;
import com.brarotro.scrittura.remote.ProductInstanceLocal;
import com.brarotro.workflow.engine.ActivityItemImpl;
import com.brarotro.workflow.engine.WorkflowEngine;
import com.brarotro.workflow.remote.IpiWorkflowFactoryUtil;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;

import javax.ejb.ObjectNotFoundException;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The class tools and callbacks of the workflow, run on trades of the running server. */
public class WorkflowToolsTest {
	/**
	 * Replaced by a new instance when a test stops it, so code must read this field rather than
	 * keep its own reference.
	 */
	static GreenMail mail;

	@BeforeClass
	public static void start() throws Exception {
		ServerTestSupport.start();
		mail = new GreenMail(new ServerSetup(ServerTestSupport.smtpPort, "127.0.0.1", "smtp"));
		mail.start();
	}

	@AfterClass
	public static void stop() {
		WorkflowEngine.get().stop();
		mail.stop();
	}

	/**
	 * Also used by SignatureTest to create its trades.
	 */
	static ProductInstanceLocal trade(String crid) throws Exception {
		HashMap values = new HashMap();
		values.put("CommonReferenceID", crid);
		values.put("ProductDefID", "IRS");
		return ProdinstFactory.getProductInstanceLocalHome().create(values);
	}

	/** the trade's confirmation as a PDF carrying its reference, made its default document */
	static void confirmation(ProductInstanceLocal pi, String reference) throws Exception {
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		Document doc = new Document();
		PdfWriter.getInstance(doc, pdf);
		doc.open();
		doc.add(new Paragraph("Transaction Reference Number:  " + reference));
		doc.close();
		DocmgrScritturaProxy proxy = IpiScritturaFactoryUtil.getFactory().getDocmgrScritturaProxyHome().create();
		// The id returned by saveDoc becomes the trade's default document.
		pi.setDocmgrDoc(proxy.saveDoc(pi, "Confirmation", pdf.toByteArray(), ".pdf", false, false));
	}

	/** starts a work item of the trade at the activity and lets the engine run it until it waits */
	static ActivityItemImpl run(ProductInstanceLocal pi, String process, String activity) throws Exception {
		// startWorkitem returns the new work item id, which narrows the poll to this work item
		// when the trade has others.
		int workitem = IpiWorkflowFactoryUtil.getFactory().getWorkflowClientLocalHome().create()
			.startWorkitem("prodinst", (Integer) pi.getPrimaryKey(), process, activity);
		return stopped(pi, process, workitem);
	}

	/** the trade's activity item in the process (of the work item, if not -1) once the running engine has stopped it */
	static ActivityItemImpl stopped(ProductInstanceLocal pi, String process, int workitem) throws Exception {
		WorkflowEngine.get().start();
		// Polls up to 300 times with 100 ms pauses, about 30 seconds. It waits for an item whose
		// work item points at this trade, whose work item id matches unless -1 was given, and
		// whose state has left ready.
		for (int i = 0; i < 300; i++) {
			for (Iterator it = WorkflowEngine.get().findItems(null, process, null).iterator(); it.hasNext();) {
				ActivityItemImpl item = (ActivityItemImpl) it.next();
				if (pi.getPrimaryKey().equals(item.getWorkitemLocal().getData().getRemoteId())
					&& (workitem == -1 || item.getData().workitemId == workitem) && !item.getState().equals("ready"))
					return item;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("the work item did not stop");
	}

	@Test
	public void tradeMovesThroughTheDocumentTools() throws Exception {
		// the new trade's work item waits in Confirmation.Generate until its WordML confirmation is made
		WorkflowEngine.get().stop();
		// With the engine stopped, the work item created with this trade cannot run before the
		// confirmation is generated and the old copy and mail are cleared. stopped() starts the
		// engine again.
		ProductInstanceLocal pi = trade("TOOLS1");
		pi.generateDocument("Confirmation.xml", false);
		File copy = new File("/tmp/TOOLS1_Confirmation.pdf");
		copy.delete();
		mail.reset();

		ActivityItemImpl item = stopped(pi, "Confirmation", -1);
		assertEquals("Review", item.getActivityId());
		assertEquals("ready_manual", item.getState());
		// WordMLGenPdf made the PDF the new version of the confirmation, which WordMLCheckPdf passed
		assertEquals(".pdf", current(pi, "Confirmation").extension);
		// CopyDoc
		assertEquals("%PDF", new String(Files.readAllBytes(copy.toPath()), 0, 4));
		copy.delete();
		// CopyDocUtil: a copy that cannot be written answers FALSE and writes no control file
		File control = new File("/tmp/TOOLS1.ctl");
		control.delete();
		assertEquals(Boolean.FALSE, CopyDocUtil.copyDocAndGenerateControlFile(pi, "Confirmation", "/nonexistent/TOOLS1.pdf", "TOOLS1", control.getPath()));
		assertFalse(control.exists());
		// Emailer, SendEmail, then the Notifier of the queue Review
		assertTrue(mail.waitForIncomingEmail(5000, 3));
		MimeMessage[] got = mail.getReceivedMessages();
		assertEquals("recipient@mail.example", got[0].getAllRecipients()[0].toString());
		assertTrue(((Multipart) got[0].getContent()).getBodyPart(0).getContent().toString().contains("reference: TOOLS1"));
		assertEquals("You have items in the Review Scrittura queue", got[2].getSubject());
		// ScritturaRemoteWorkitemFactory
		assertEquals("TOOLS1", ((ProductInstanceLocal) item.getWorkitemLocal().getRemoteItem()).getCommonRefId());
		// ScritturaWorkflowAudit: the trade's audit trail and its queue
		assertEquals(1, count("SELECT COUNT(*) FROM IPITOOLS_AUDIT WHERE REFID = ? AND ACTION = 'Moved to state ready_manual on Confirmation.Review'", pi));
		assertEquals(1, count("SELECT COUNT(*) FROM WF_QMEMBERS WHERE PIID = ? AND WFPID = 'Confirmation' AND ACTIVITYID = 'Review'", pi));

		// SendEmail: a mail that cannot be sent leaves the item in error at Mail
		mail.stop();
		try {
			// With no SMTP server listening, the item stops in error at Mail. The finally block
			// brings up a new mail server for the tests that follow.
			ActivityItemImpl unsent = run(trade("TOOLS5"), "Confirmation", "Mail");
			assertEquals("Mail error", unsent.getActivityId() + " " + unsent.getState());
		} finally {
			mail = new GreenMail(new ServerSetup(ServerTestSupport.smtpPort, "127.0.0.1", "smtp"));
			mail.start();
		}
	}

	@Test
	public void checkFailsWithoutTheReference() throws Exception {
		ProductInstanceLocal pi = trade("TOOLS2");
		// The PDF carries OTHER instead of the trade's CRID TOOLS2, so the Check activity ends in
		// error.
		confirmation(pi, "OTHER");
		ActivityItemImpl item = run(pi, "Confirmation", "Check");
		assertEquals("Check", item.getActivityId());
		assertEquals("error", item.getState());
	}

	@Test
	public void documentsGoOutAsAttachments() throws Exception {
		ProductInstanceLocal pi = trade("TOOLS3");
		confirmation(pi, "TOOLS3");
		mail.reset();
		Emailer.getInstance().emailDocument(pi, "Confirmation", "ops@bank.example", true, "http://localhost:7001", "Review",
			"scrittura@bank.example", "", "Confirmation TOOLS3", null, null);
		assertTrue(mail.waitForIncomingEmail(5000, 1));
		Multipart parts = (Multipart) mail.getReceivedMessages()[0].getContent();
		// Body part 0 is the message text and part 1 the attachment, named from the document title
		// and the .pdf extension.
		assertEquals("Confirmation.pdf", parts.getBodyPart(1).getFileName());
	}

	@Test
	public void fileIsImportedAsTheConfirmation() throws Exception {
		File file = File.createTempFile("import", ".pdf");
		file.deleteOnExit();
		Files.write(file.toPath(), "%PDF-1.4 imported".getBytes());
		ProductInstanceLocal pi = trade("TOOLS4");
		pi.setValue("importDocument", file.getPath());
		// After the import, Party is stored as ACME, without the font markup given here.
		pi.setValue("Party", "<FONT color=\"red\">ACME</font>");

		// The import sends the item on to Review, with the file's bytes, unchanged, as the trade's
		// Confirmation document.
		assertEquals("Review", run(pi, "Import", "Import").getActivityId());
		FileData imported = current(pi, "Confirmation");
		assertEquals(".pdf", imported.extension);
		assertEquals("%PDF-1.4 imported", new String(imported.data));
		assertEquals("ACME", ProdinstFactory.getProductInstanceLocalHome().findByCommonRefId("TOOLS4").getValue("Party"));
	}

	@Test
	public void inboundTradeTakesOverItsDocument() throws Exception {
		ResourceLocalHome docmgr = DocMgrFactoryInternal.getInstance().getLocalHome();
		// A document under a new root folder holds the received fax. Its version 1 is written
		// between locking and unlocking the current version.
		ResourceLocal fax = docmgr.createDocument(Integer.valueOf(docmgr.createRootFolder("Faxes", "Inbound").getId()), "Fax");
		FileData received = new FileData();
		received.version = 1;
		received.extension = ".tif";
		received.data = "II*fax".getBytes();
		fax.lockCurrentVersion();
		fax.putFile(received);
		fax.unlockCurrentVersion();
		HashMap values = new HashMap();
		values.put("CommonReferenceID", "IN1");
		values.put("ProductDefID", "Inbound");
		values.put("DocResId", Integer.valueOf(fax.getId()));
		values.put("Filename", "fax1.tif");

		ProductInstanceLocal pi = ProdinstFactory.getProductInstanceLocalHome().create(values);
		// The trade created with DocResId copies the fax into its own Fax document, and the
		// original resource is then gone.
		assertEquals("Review", stopped(pi, "Inbound", -1).getActivityId());
		assertEquals("II*fax", new String(current(pi, "Fax").data));
		try {
			docmgr.findByPrimaryKey(Integer.valueOf(fax.getId()));
			fail("the received document stays");
		} catch (ObjectNotFoundException removed) {
		}
	}

	static FileData current(ProductInstanceLocal pi, String title) throws Exception {
		// Takes the first resource of type 2 with the given title in the trade's folder. next()
		// throws NoSuchElementException when there is none.
		ResourceLocal doc = (ResourceLocal) DocMgrFactoryInternal.getInstance().getLocalHome()
			.findByParentIdResourceTypeAndIndex0(pi.getDocmgrFolder(), 2, title).iterator().next();
		return doc.getFileVersion(doc.getCurrentVersion(), false);
	}

	static int count(String sql, ProductInstanceLocal pi) throws Exception {
		// Reads through the server's "scrittura" DataSource. The query must return one row, whose
		// first column is the count.
		try (Connection con = ((DataSource) new InitialContext().lookup("scrittura")).getConnection();
				PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setObject(1, pi.getPrimaryKey());
			ResultSet rs = ps.executeQuery();
			rs.next();
			return rs.getInt(1);
		}
	}
}
