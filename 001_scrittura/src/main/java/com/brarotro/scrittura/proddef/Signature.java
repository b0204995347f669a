/*
 * Holds the role, level and type attributes of a signature element, with defaults of an empty
 * role, level a and type user; any child element is rejected.
 */
package com.brarotro.scrittura.proddef;

import org.w3c.dom.Element;

/**
 * This class represents signatures within product definitions
 *
 */
public final class Signature extends AbstractParserNode {
    private String level;
    private String type;
    private String role;

    public String getLevel() {
        return this.level;
    }

    public boolean isGroupSignature()
    {
        // True only for type group; any other value, including the default user, means an
        // individual signature.
        if (type.equals("group"))
        {
            return true;
        }
        return false;
    }
    
    public String getRole() {
        return this.role;
    }

    protected void processAttributes(Element element) throws Exception {
        this.role = getAttributeWithDefault(element, "role", "");
        this.level = getAttributeWithDefault(element, "level", "a");
        this.type = getAttributeWithDefault(element, "type", "user");
    }

    protected void processElement(String name, Element element)
            throws Exception {
        throw new ParserException("Unexpected node " + name + " in Signature");
    }

	protected void processExclusion(String name, Element element) throws Exception {
		
	}
}
