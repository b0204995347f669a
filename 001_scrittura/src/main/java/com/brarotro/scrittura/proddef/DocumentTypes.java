/*
 * Collects DocumentType children into a map keyed by each type's type attribute. Any other child
 * stops the parse with a ParserException.
 */
package com.brarotro.scrittura.proddef;

import java.util.HashMap;

import org.w3c.dom.Element;

/*
 * The DocumentTypes element defines types of documents that can be produced, keyed by type.
 */
public final class DocumentTypes extends AbstractParserNode {
    private final HashMap types = new HashMap();

    DocumentTypes() {}

    protected void processAttributes(Element element) throws Exception {

    }

    protected void processElement(String name, Element element) throws Exception {
        if (name.equals("DocumentType")) {
            DocumentType dt = new DocumentType();
            dt.parse(element, this);
            // If two entries share a type, the later one replaces the earlier. A type with no type
            // attribute is stored under its getType value, which is "" with a standard DOM.
            types.put(dt.getType(), dt);
        } else  {
            throw new ParserException("Expected DocumentType");
        }
    }

    protected void processExclusion(String name, Element element) throws Exception {

    }
    public DocumentType getType(String name) {
        // Returns null when no type has this name.
        return (DocumentType)types.get(name);
    }

    public HashMap getTypes() {
        return types;
    }
}
