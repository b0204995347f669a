package com.brarotro.scrittura.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The class tools and callbacks of the workflow, run on trades of the running server. */
public class WorkflowToolsTest {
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
		pi.setDocmgrDoc(proxy.saveDoc(pi, "Confirmation", pdf.toByteArray(), ".pdf", false, false));
	}

	/** starts the trade's work item at the activity and lets the engine run it until it waits by hand */
	static ActivityItemImpl run(ProductInstanceLocal pi, String process, String activity) throws Exception {
		int workitem = IpiWorkflowFactoryUtil.getFactory().getWorkflowClientLocalHome().create()
			.startWorkitem("prodinst", (Integer) pi.getPrimaryKey(), process, activity);
		WorkflowEngine.get().start();
		for (int i = 0; i < 300; i++) {
			for (Iterator it = WorkflowEngine.get().findItems(null, process, null).iterator(); it.hasNext();) {
				ActivityItemImpl item = (ActivityItemImpl) it.next();
				if (item.getData().workitemId == workitem && !item.getState().equals("ready"))
					return item;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("the work item did not stop");
	}

	@Test
	public void tradeMovesThroughTheDocumentTools() throws Exception {
		ProductInstanceLocal pi = trade("TOOLS1");
		confirmation(pi, "TOOLS1");
		File copy = new File("/tmp/TOOLS1_Confirmation.pdf");
		copy.delete();
		mail.reset();

		ActivityItemImpl item = run(pi, "Documents", "Check");
		assertEquals("Review", item.getActivityId());
		assertEquals("ready_manual", item.getState());
		// CopyDoc
		assertTrue(new String(Files.readAllBytes(copy.toPath()), 0, 4).equals("%PDF"));
		copy.delete();
		// Emailer, SendEmail, then the Notifier of the queue Review
		assertTrue(mail.waitForIncomingEmail(5000, 3));
		MimeMessage[] got = mail.getReceivedMessages();
		assertEquals("recipient@mail.example", got[0].getAllRecipients()[0].toString());
		assertTrue(((Multipart) got[0].getContent()).getBodyPart(0).getContent().toString().contains("reference: TOOLS1"));
		assertEquals("You have items in the Review Scrittura queue", got[2].getSubject());
		// ScritturaRemoteWorkitemFactory
		assertEquals("TOOLS1", ((ProductInstanceLocal) item.getWorkitemLocal().getRemoteItem()).getCommonRefId());
		// ScritturaWorkflowAudit: the trade's audit trail and its queue
		assertEquals(1, count("SELECT COUNT(*) FROM IPITOOLS_AUDIT WHERE REFID = ? AND ACTION = 'Moved to state ready_manual on Documents.Review'", pi));
		assertEquals(1, count("SELECT COUNT(*) FROM WF_QMEMBERS WHERE PIID = ? AND WFPID = 'Documents' AND ACTIVITYID = 'Review'", pi));
	}

	@Test
	public void checkFailsWithoutTheReference() throws Exception {
		ProductInstanceLocal pi = trade("TOOLS2");
		confirmation(pi, "OTHER");
		ActivityItemImpl item = run(pi, "Documents", "Check");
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
		assertEquals("Confirmation.pdf", parts.getBodyPart(1).getFileName());
	}

	static int count(String sql, ProductInstanceLocal pi) throws Exception {
		try (Connection con = ((DataSource) new InitialContext().lookup("scrittura")).getConnection();
				PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setObject(1, pi.getPrimaryKey());
			ResultSet rs = ps.executeQuery();
			rs.next();
			return rs.getInt(1);
		}
	}
}
