// Stand-in for the maker's DOM parser entry (com.brarotro.tools.dom): parses a file or an XML text and
// fills the given object from the document element.
package com.brarotro.tools.dom;

import java.io.File;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class IpiDOMParser {

	public static void parse(File file, AbstractDomParserObject target) throws Exception {
		fill(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file), target);
	}

	public static void parse(String xmlText, AbstractDomParserObject target) throws Exception {
		fill(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xmlText))), target);
	}

	private static void fill(Document doc, AbstractDomParserObject target) throws Exception {
		target.parse(doc.getDocumentElement(), null);
	}
}
