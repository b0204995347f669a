package com.brarotro.scrittura.proddef;

import org.w3c.dom.Element;

/**
 * This class defines the mapping of a validation match expression to
 * another value for a scrittura variable.
 *
 */
public final class ValueMapping extends AbstractParserNode {
    /**
     * Fields start as empty strings, so elements missing from the XML read as "" rather than null.
     */
    private String fromText = "";
    private String toExpression = "";
    private String toVar = "";
    private boolean interpretAsRegExp = false;

    ValueMapping() {
    }

    public String getFromText() {
        return fromText;
    }

    public String getToExpression() {
        return toExpression;
    }

    public String getToVar() {
        return toVar;
    }

    protected void processAttributes(Element element) throws Exception {
        // Only the exact string "true" enables regular expression handling.
        if (getAttributeWithDefault(element, "interpretAsRegExp", "false").equals("true"))
        {
            this.interpretAsRegExp = true;
        }
        else
        {
            this.interpretAsRegExp = false;
        }
    }

    protected void processElement(String name, Element element) throws Exception {
        if (name.equals("fromText")) {
            fromText = getNodeText(element);
        } else if (name.equals("toExpression")) {
            toExpression = getNodeText(element);
        } else if (name.equals("toVar")) {
            toVar = getNodeText(element);
        } else {
            throw new ParserException("Unexpected node " + name);
        }
    }

	protected void processExclusion(String name, Element element) throws Exception {
		
	}
    /**
     * @param newFromText The fromText to set.
     */
    void setFromText(String newFromText) {
        this.fromText = newFromText;
    }
    /**
     * @param newToExpression The toExpression to set.
     */
    void setToExpression(String newToExpression) {
        this.toExpression = newToExpression;
    }
    /**
     * @param newToVar The toVar to set.
     */
    void setToVar(String newToVar) {
        this.toVar = newToVar;
    }
    public boolean isInterpretAsRegExp()
    {
        return this.interpretAsRegExp;
    }
    /**
     * @param newInterpretAsRegExp The interpretAsRegExp to set.
     */
    void setInterpretAsRegExp(boolean newInterpretAsRegExp)
    {
        this.interpretAsRegExp = newInterpretAsRegExp;
    }
}
