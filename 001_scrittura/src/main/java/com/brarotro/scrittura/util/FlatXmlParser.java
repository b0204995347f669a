/*
 * Parses a flat XML message with a product-instance root into a map from each child variable
 * element's name attribute to its text. parseMessage first does a cheap string search for the
 * closing root tag, then builds a DOM with a Xerces parser and walks only the root's direct
 * children. A wrong root or an unexpected child raises MessageException, while parse and I/O
 * errors are logged and yield null.
 */
package com.brarotro.scrittura.util;

import com.brarotro.scrittura.remote.MessageException;
import com.brarotro.scrittura.remote.MessageParser;
import com.brarotro.tools.dom.AbstractDomParserObject;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Category;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class FlatXmlParser implements MessageParser {
	private static final Category log =  Category.getInstance(FlatXmlParser.class);

	public Map parseMessage(String data) throws MessageException {
		try {
			// quick check that the message looks like a product-instance
			int keyTagPos = data.indexOf("</product-instance>");
			// indexOf gives -1 when the closing tag is absent, so such input returns null without
			// being parsed; a tag at position 0 is treated the same way.
			if (keyTagPos <=0) return null;
			Map result = new HashMap();
			StringReader s = new StringReader(data);
            DOMParser domParser = null;
            domParser = new DOMParser();
            // Turns off deferred node expansion, DTD validation and the loading of external DTDs
            // and external general and parameter entities, so a DOCTYPE does not make the parser
            // read outside resources.
            domParser.setFeature("http://apache.org/xml/features/dom/defer-node-expansion",false);
            domParser.setFeature("http://xml.org/sax/features/validation", false);
            domParser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            domParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            domParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            domParser.parse(new InputSource(s));
            Document doc = domParser.getDocument();

            if (doc == null) {
		        log.error("Doc is null! Parsing failed!");
		        throw new MessageException("Doc is null! Parsing failed!");
            }
			Element top = doc.getDocumentElement();
			log.debug("message top node: "+top.getNodeName());
			if (!top.getNodeName().equals("product-instance"))
				throw new MessageException("XML is not product-instance");

			NodeList children = top.getChildNodes();
			for (int c=0; c<children.getLength(); c++) {
				Node node = children.item(c);
				if (node.getNodeName().equals("variable")) {
					Element el = (Element)node;
					String name = el.getAttribute("name");
					String value = AbstractDomParserObject.getNodeText(el);
					// A repeated variable name overwrites the earlier entry, so the last one in
					// document order wins.
					result.put(name, value);
				} else { 
					// Whitespace between elements arrives as #text nodes and is skipped; a comment
					// or any other element throws MessageException, which the catches below do not
					// intercept.
					if (!node.getNodeName().equals("#text")) {
						throw new MessageException("Unexpected node in XML Message: "+node.getNodeName());
					}
				}
			}
			return result;
		} catch (IOException e) {
			log.warn(e.getMessage(), e);
		} catch (SAXException e) {
			log.warn(e.getMessage());
		}
		return null;
	}
}
