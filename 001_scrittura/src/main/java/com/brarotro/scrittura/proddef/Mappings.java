/*
 * Parses each ValueMapping child into its own ValueMapping, with this node as parent, and keeps
 * them in document order. Any other child stops the parse with a ParserException.
 */
package com.brarotro.scrittura.proddef;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * Parser which generates a list of ValueMapping parsers for a collection of Mappings.
 */
public final class Mappings extends AbstractParserNode {
    private final ArrayList maps = new ArrayList();

    Mappings() {
    }

    public ArrayList getMaps()	 {
        return maps;
    }

    protected void processAttributes(Element element) throws Exception {

    }

    protected void processElement(String name, Element element) throws Exception {
        if (name.equals("ValueMapping")) {
            // Each mapping is fully parsed before it is added, so a failure partway through leaves
            // it out of maps.
            ValueMapping map = new ValueMapping();
            map.parse(element, this);
            maps.add(map);
        } else { throw new ParserException("Expected ValueMapping found " + name);
        }
    }

    protected void processExclusion(String name, Element element) throws Exception {

    }
}
