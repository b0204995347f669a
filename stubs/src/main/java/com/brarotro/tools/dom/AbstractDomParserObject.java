// Stand-in for the maker's DOM tree reader base (com.brarotro.tools.dom): an object filled from one
// element, its attributes and then each child element in document order.
package com.brarotro.tools.dom;

import org.apache.log4j.Category;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class AbstractDomParserObject {

	protected Category log = Category.getInstance(getClass());

	/** Child elements named "exclusion" go to processExclusion, all others to processElement. */
	public void parse(Element element, AbstractDomParserObject parent) throws Exception {
		processAttributes(element);
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element child = (Element) children.item(i);
			String name = child.getNodeName();
			if (name.equals("exclusion"))
				processExclusion(name, child);
			else
				processElement(name, child);
		}
	}

	protected abstract void processAttributes(Element element) throws Exception;

	protected abstract void processElement(String name, Element element) throws Exception;

	protected abstract void processExclusion(String name, Element element) throws Exception;

	/** The text and CDATA directly inside the node. */
	public static String getNodeText(Node node) {
		StringBuffer text = new StringBuffer();
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
				text.append(child.getNodeValue());
		}
		return text.toString();
	}

	/** The trimmed text of the element, or the default when there is none. */
	public String getNodeTextWithDefault(Element element, String def) {
		String text = getNodeText(element).trim();
		return text.length() == 0 ? def : text;
	}

	public String getAttributeWithDefault(Element element, String name, String def) {
		return element.getAttributeNode(name) == null ? def : element.getAttribute(name);
	}
}
