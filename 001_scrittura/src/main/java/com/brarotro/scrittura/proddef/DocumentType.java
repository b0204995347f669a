/*
 * Holds one document type, read only from the type and baseTemplate attributes. Any child element
 * stops the parse.
 */
package com.brarotro.scrittura.proddef;

import org.w3c.dom.Element;

/*
 * The DocumentType element defines a type of document and its base template.
 */
public final class DocumentType extends AbstractParserNode {
    private String type;
    private String baseTemplate;
    DocumentType() {}
    public String getBaseTemplate() {
	return baseTemplate;
    }
    public String getType() {
	return type;
    }
    protected void processAttributes(Element element)
	throws Exception {
	type = element.getAttribute("type");
	// With a standard DOM, a missing attribute leaves these as "", not null.
	baseTemplate = element.getAttribute("baseTemplate");
    }

    protected void processElement(String name, Element element) throws Exception {
	throw new ParserException("Unexpeded node " + name + " in DocumentType");
    }

    protected void processExclusion(String name, Element element) throws Exception {

    }
}
