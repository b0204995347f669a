/*
 * Exercises template support in three ways. A TemplateManagerSupportServer is started on a free
 * port in a daemon thread and added to TemplateManagerSupportClient, which then fills a ${crid}
 * template and converts it to PDF through that server. topdf is also called with only a local HTML
 * file. LaTeXtoImage renders a formula to PNG bytes. After each test resetRemoteServer is called,
 * so the server added in one test is not left in the client for the next.
 */
package com.brarotro.scrittura.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brarotro.logic.adg.ErrorReport;
import com.brarotro.logic.adg.TemplateManager;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Test;

/** The template support server and client, htmldoc (HtmlToPdf) and the LaTeX image step. */
public class TemplateSupportTest {
	/**
	 * Compares the first four bytes with "%PDF". An array shorter than four bytes throws instead
	 * of returning false.
	 */
	private static boolean isPdf(byte[] b) {
		return new String(b, 0, 4).equals("%PDF");
	}

	@After
	public void noServers() {
		TemplateManagerSupportClient.resetRemoteServer();
	}

	@Test
	public void serverAnswersExecuteAndTopdf() throws Exception {
		int port;
		// Port 0 asks the system for any free port. The socket is closed again before the server
		// binds the port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		String[] args = { String.valueOf(port) };
		Thread server = new Thread(() -> TemplateManagerSupportServer.main(args));
		server.setDaemon(true);
		server.start();
		// Waits for the server for up to 50 tries 100 ms apart, about 5 seconds. If it never
		// accepts a connection, the loop ends without failing, and the calls below are the ones
		// that fail.
		for (int i = 0; i < 50; i++) {
			try (Socket probe = new Socket("localhost", port)) {
				break;
			} catch (Exception notYet) {
				Thread.sleep(100);
			}
		}
		TemplateManagerSupportClient.addRemoteServer("localhost", port, false);
		Hashtable values = new Hashtable();
		values.put("crid", "IRS1");
		String template = "<html><body><p>Trade ${crid}</p></body></html>";
		// The ${crid} placeholder is replaced with the value stored under "crid", giving "Trade
		// IRS1".
		assertEquals("<html><body><p>Trade IRS1</p></body></html>",
				TemplateManagerSupportClient.execute(template, values, new ErrorReport(), new TemplateManager()));
		// With a null path, the options and the template with its values are what topdf converts.
		assertTrue(isPdf(TemplateManagerSupportClient.topdf(null, "-t pdf13 --quiet", template, values, new ErrorReport())));
	}

	@Test
	public void localTopdfRunsHtmldoc() throws Exception {
		File html = File.createTempFile("trade", ".html");
		html.deleteOnExit();
		Files.write(html.toPath(), "<html><body><h1>Confirmation</h1></body></html>".getBytes());
		// Here only a file path is given, and the options, template and values are null.
		assertTrue(isPdf(TemplateManagerSupportClient.topdf(html.getPath(), null, null, null, new ErrorReport())));
	}

	@Test
	public void latexFormulaBecomesImage() throws Exception {
		byte[] image = LaTeXtoImage.toImage("x^2 + \\frac{1}{2}", "1", "100");
		// 0x89 followed by 'P' and 'N' is the start of the PNG signature.
		assertEquals((byte) 0x89, image[0]);
		assertEquals('P', image[1]);
		assertEquals('N', image[2]);
	}
}
