/*
 * Stands in for the node factory of the maker's WordML engine (what WordMLDocument.getFactory()
 * returns): finds children and writes text and images into runs (w:r) of a WordML DOM.
 */
package com.brarotro.xml;

import java.util.ArrayList;
import java.util.Base64;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WordMLFactory {

	/** The direct children of e with this node name. */
	public NodeList getChildrenByNodeName(Element e, String nodeName) {
		final ArrayList found = new ArrayList();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeName().equals(nodeName)) {
				found.add(n);
			}
		}
		return new NodeList() {
			public Node item(int i) {
				return i < found.size() ? (Node) found.get(i) : null;
			}

			public int getLength() {
				return found.size();
			}
		};
	}

	public void setTextToR(String text, Node r) {
		Element t = r.getOwnerDocument().createElement("w:t");
		t.appendChild(r.getOwnerDocument().createTextNode(text));
		r.appendChild(t);
	}

	/** Appends a new run to e; outside a paragraph the run gets a paragraph of its own. Returns the run. */
	public Node createRorPR(Element e) {
		Document d = e.getOwnerDocument();
		Element r = d.createElement("w:r");
		Node p = e;
		while (p != null && !p.getNodeName().equals("w:p")) {
			p = p.getParentNode();
		}
		if (p != null) {
			e.appendChild(r);
		} else {
			Element para = d.createElement("w:p");
			para.appendChild(r);
			e.appendChild(para);
		}
		return r;
	}

	/** Appends the image to the run as WordML picture data, width and height in pixels. */
	public void setImageToR(byte[] image, String name, int width, int height, Node r) {
		Document d = r.getOwnerDocument();
		Element pict = d.createElement("w:pict");
		Element bin = d.createElement("w:binData");
		bin.setAttribute("w:name", "wordml://" + name);
		bin.appendChild(d.createTextNode(Base64.getEncoder().encodeToString(image)));
		Element shape = d.createElement("v:shape");
		shape.setAttribute("style", "width:" + width + "px;height:" + height + "px");
		Element data = d.createElement("v:imagedata");
		data.setAttribute("src", "wordml://" + name);
		shape.appendChild(data);
		pict.appendChild(bin);
		pict.appendChild(shape);
		r.appendChild(pict);
	}
}
