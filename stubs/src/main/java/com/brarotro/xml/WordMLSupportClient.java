/*
 * Stands in for the maker's WordML-to-PDF client (com.brarotro.xml.WordMLSupportClient). The
 * remote WordML processors are not rebuilt: the configured ones are only recorded, and topdf
 * converts in this JVM with iText, writing the text of each paragraph (w:p) of the document,
 * tabs and line breaks included, one PDF paragraph each.
 */
package com.brarotro.xml;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Category;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

public class WordMLSupportClient {
	private static Category log = Category.getInstance(WordMLSupportClient.class);
	private static ArrayList remoteServers = new ArrayList();

	public static synchronized void addRemoteServer(String hostname, int port, boolean ssl) {
		remoteServers.add((ssl ? "https://" : "http://") + hostname + ":" + port);
	}

	public static synchronized void resetRemoteServer() {
		remoteServers.clear();
	}

	/** dir is the home folder the maker's converter worked in; this one needs no files. */
	public static byte[] topdf(String dir, String xml) {
		log.debug("WordML to PDF in this JVM (configured processors: " + remoteServers + ")");
		try {
			NodeList paras = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml))).getElementsByTagName("w:p");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Document pdf = new Document();
			PdfWriter.getInstance(pdf, out);
			pdf.open();
			for (int i = 0; i < paras.getLength(); i++) {
				StringBuffer text = new StringBuffer();
				appendText(paras.item(i), text);
				if (text.length() == 0) {
					pdf.add(Chunk.NEWLINE);
				} else {
					pdf.add(new Paragraph(text.toString()));
				}
			}
			pdf.close();
			return out.toByteArray();
		} catch (Exception e) {
			log.error("WordML to PDF failed: " + e.getMessage(), e);
			throw new RuntimeException("WordML to PDF failed: " + e.getMessage());
		}
	}

	/** The text of the runs below node, leaving out paragraphs nested in it (text boxes). */
	private static void appendText(Node node, StringBuffer text) {
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
			String name = n.getNodeName();
			if (name.equals("w:t")) {
				text.append(n.getTextContent());
			} else if (name.equals("w:tab")) {
				text.append('\t');
			} else if (name.equals("w:br")) {
				text.append('\n');
			} else if (!name.equals("w:p")) {
				appendText(n, text);
			}
		}
	}
}
