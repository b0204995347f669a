package com.brarotro.scrittura.proddef;

import org.w3c.dom.Element;

/*
 InclusionCondition

 Holds the condition and iteration settings of an element: the condition script,
 the iteration condition, the iteration value and the iteration variable.
 Missing attributes are read as empty strings.
 */
public final class InclusionCondition extends AbstractParserNode {
    private String condition = "";
    private String iterationValue = "";
    private String iterationCondition = "";
    private String iterationVariable = "";
    InclusionCondition() {

    }
    /**
     * Each attribute defaults to an empty string, so getters never return null for absent
     * attributes.
     */
    protected void processAttributes(Element element) throws Exception {
        condition = getAttributeWithDefault(element, "condition", "");
        iterationVariable = getAttributeWithDefault(element, "iterationVariable", "");
        iterationValue = getAttributeWithDefault(element, "iterationValue", "");
        iterationCondition = getAttributeWithDefault(element, "iterationCondition", "");
    }
    protected void processElement(String name, Element element) throws Exception {
        throw new ParserException("Unexpected element in InclusionCondition, found " + name);
    }

    protected void processExclusion(String name, Element element) throws Exception {

    }

    public String getIterationCondition() {
        return iterationCondition;
    }

    public String getIterationValue() {
        return iterationValue;
    }
    public String getCondition() {
        return condition;
    }
    public String getIterationVariable() {
        return iterationVariable;
    }
}
