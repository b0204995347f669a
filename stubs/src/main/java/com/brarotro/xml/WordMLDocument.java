/*
 * Stands in for the maker's WordML document engine (com.brarotro.xml.WordMLDocument).
 * A template is Word 2003 XML (w:wordDocument, w:body, w:p, w:r, w:t). The engine acts on marker
 * elements of the prefix "s:" (declare xmlns:s="urn:scrittura" so Word keeps them):
 *   <s:field name="Var" format="#,##0.00">runs</s:field>  filled through the helper's setNewValue
 *       (which also reads valuetype="image", width, height); the element stays, so refresh(pi)
 *       can fill it again
 *   <s:if condition="TradeType = 'Swap'">...</s:if>  its content stays if the helper's evaluate
 *       is true, else it is removed
 *   <s:tool classname="bsh" attributes="content">script</s:tool>  run through the helper's
 *       runClassTool; the element stays with what the tool wrote
 *   <s:include template="/path/sub.xml"/>  replaced by the body of the template the finder gives
 * cleanup() unwraps the markers that stay and drops styles no paragraph or run uses.
 * The DOM is read without namespaces, so node names carry their prefixes ("w:r").
 */
package com.brarotro.xml;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Category;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class WordMLDocument {
	private static Category log = Category.getInstance(WordMLDocument.class);
	private static final WordMLFactory factory = new WordMLFactory();
	private static WordMLDocumentHelper helper;

	private String name;
	private long timestamp;
	private Document document;
	private HashMap traversalContext = new HashMap();

	/** Supplies values, conditions, class tools and templates; util.WordMLDocumentHelper implements it. */
	public interface WordMLDocumentHelper {
		boolean evaluate(HashMap attributes, String condition, Object pi, WordMLDocument doc);
		String setNewValue(WordMLDocument doc, Element e, Object pi, WordMLContext.PiGeneration context, String format);
		boolean runClassTool(Object pi, Element e, WordMLDocument doc);
		WordMLDocument getTemplate(String path);
	}

	public interface TemplateFinder {
		WordMLDocument getTemplate(String name);
	}

	public static boolean isWordML(String xml) {
		return xml.contains("<w:wordDocument");
	}

	public static WordMLDocumentHelper getHelper() {
		return helper;
	}

	public static void setHelper(WordMLDocumentHelper h) {
		helper = h;
	}

	/** An empty document, used for its traversal context. */
	public WordMLDocument() {
		this("<w:wordDocument xmlns:w=\"http://schemas.microsoft.com/office/word/2003/wordml\"><w:body/></w:wordDocument>");
	}

	public WordMLDocument(String xml) {
		this(xml, false);
	}

	/** clean: run cleanTemplate() on the text read. */
	public WordMLDocument(String xml, boolean clean) {
		try {
			document = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			throw new RuntimeException("Not a WordML document: " + e.getMessage(), e);
		}
		if (clean) {
			cleanTemplate();
		}
	}

	public WordMLDocument(String name, File file, boolean clean, long timestamp) throws IOException {
		this(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), clean);
		this.name = name;
		this.timestamp = timestamp;
	}

	private WordMLDocument(String name, Document document, long timestamp) {
		this.name = name;
		this.document = document;
		this.timestamp = timestamp;
	}

	public HashMap getTraversalContext() {
		return traversalContext;
	}

	public void setTraversalContext(HashMap traversalContext) {
		this.traversalContext = traversalContext;
	}

	public WordMLFactory getFactory() {
		return factory;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public WordMLDocument cloneTemplate() {
		return new WordMLDocument(name, (Document) document.cloneNode(true), timestamp);
	}

	/** Drops Word's proofing marks and the whitespace between elements (text in w:t is kept). */
	public void cleanTemplate() {
		clean(document.getDocumentElement());
	}

	private void clean(Node node) {
		Node child = node.getFirstChild();
		while (child != null) {
			Node next = child.getNextSibling();
			if (child.getNodeName().equals("w:proofErr")
					|| child.getNodeType() == Node.TEXT_NODE && !node.getNodeName().equals("w:t") && child.getNodeValue().trim().isEmpty()) {
				node.removeChild(child);
			} else {
				clean(child);
			}
			child = next;
		}
	}

	/** Fills the document for a product instance; templates to include come from the helper. */
	public void generateDocument(Object pi, boolean checkForErrors, boolean cleanup) {
		generate(pi, helper::getTemplate, checkForErrors, cleanup);
	}

	/** Fills the document from a map of values. */
	public void generateDocument(HashMap values, TemplateFinder finder, boolean checkForErrors, boolean cleanup) {
		generate(values, finder, checkForErrors, cleanup);
	}

	/** Fills the fields again with the instance's current values. */
	public void refresh(Object pi) {
		generate(pi, helper::getTemplate, false, false);
	}

	private void generate(Object pi, TemplateFinder finder, boolean checkForErrors, boolean cleanup) {
		WordMLContext.PiGeneration context = new WordMLContext.PiGeneration(pi, finder, checkForErrors);
		traverse(document.getDocumentElement(), context);
		if (!context.errors.isEmpty()) {
			throw new RuntimeException("Errors in document " + name + ": " + context.errors);
		}
		if (cleanup) {
			cleanup();
		}
	}

	private void traverse(Element parent, WordMLContext.PiGeneration context) {
		Node child = parent.getFirstChild();
		while (child != null) {
			Node next = child.getNextSibling();
			if (child instanceof Element) {
				Element e = (Element) child;
				String tag = e.getTagName();
				if (tag.equals("s:field")) {
					helper.setNewValue(this, e, context.pi, context, e.getAttribute("format"));
				} else if (tag.equals("s:if")) {
					if (helper.evaluate(context.attributes, e.getAttribute("condition"), context.pi, this)) {
						next = unwrap(e);
					} else {
						parent.removeChild(e);
					}
				} else if (tag.equals("s:tool")) {
					if (!helper.runClassTool(context.pi, e, this)) {
						log.warn("Class tool " + e.getAttribute("classname") + " failed in " + name);
					}
				} else if (tag.equals("s:include")) {
					WordMLDocument sub = context.finder.getTemplate(e.getAttribute("template"));
					Node body = sub.document.getElementsByTagName("w:body").item(0);
					for (Node n = body.getFirstChild(); n != null; n = n.getNextSibling()) {
						if (!n.getNodeName().equals("w:sectPr")) {
							e.appendChild(document.importNode(n, true));
						}
					}
					next = unwrap(e);
				} else {
					traverse(e, context);
				}
			}
			child = next;
		}
	}

	/** Moves the children of e in its place and returns the first of them (or what followed e). */
	private Node unwrap(Element e) {
		Node parent = e.getParentNode();
		Node first = e.getFirstChild() != null ? e.getFirstChild() : e.getNextSibling();
		while (e.getFirstChild() != null) {
			parent.insertBefore(e.getFirstChild(), e);
		}
		parent.removeChild(e);
		return first;
	}

	/** Unwraps the markers that stay after generation and drops the styles nothing refers to. */
	public void cleanup() {
		NodeList markers = document.getElementsByTagName("*");
		for (int i = markers.getLength() - 1; i >= 0; i--) {
			if (markers.item(i).getNodeName().startsWith("s:")) {
				unwrap((Element) markers.item(i));
			}
		}
		HashSet used = new HashSet();
		for (String ref : new String[] {"w:pStyle", "w:rStyle", "w:tblStyle", "w:basedOn", "w:link"}) {
			NodeList refs = document.getElementsByTagName(ref);
			for (int i = 0; i < refs.getLength(); i++) {
				used.add(((Element) refs.item(i)).getAttribute("w:val"));
			}
		}
		NodeList styles = document.getElementsByTagName("w:style");
		for (int i = styles.getLength() - 1; i >= 0; i--) {
			Element style = (Element) styles.item(i);
			if (!used.contains(style.getAttribute("w:styleId")) && !"on".equals(style.getAttribute("w:default"))) {
				style.getParentNode().removeChild(style);
			}
		}
	}

	public byte[] getBytes() {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Transformer t = TransformerFactory.newDefaultInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.transform(new DOMSource(document), new StreamResult(out));
			return out.toByteArray();
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	public String toString() {
		return new String(getBytes(), StandardCharsets.UTF_8);
	}

	/** True if both documents hold the same elements, attributes and text. */
	public boolean junitDiff(WordMLDocument other) {
		boolean same = document.getDocumentElement().isEqualNode(other.document.getDocumentElement());
		if (!same) {
			log.info("Documents differ:\n" + this + "\n" + other);
		}
		return same;
	}
}
