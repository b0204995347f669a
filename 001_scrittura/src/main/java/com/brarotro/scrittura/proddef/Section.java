package com.brarotro.scrittura.proddef;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * This class represents sections within product definitions
 *
 */
public final class Section extends AbstractParserNode {
    private String name;
    /**
     * An element without a "columns" attribute gets 0 from processAttributes, not this initial 1.
     */
    private int columns = 1;
    private String fileName;
    private final ArrayList sublabels = new ArrayList();
    private final ArrayList inclusionConditions = new ArrayList();
    /**
     * Holds a list of VariableEditSpec objects
     */
    private final ArrayList variableEditSpecs = new ArrayList();

    Section() {
        super();
    }

    /**
     * This method gets the value of the 'columns' attribute, which
     * specifies the number of columns to be used to display the
     * variables contained in the section.
     *
     * @return the value of the columns attribute.
     */
    public int getColumns() {
        return columns;
    }

    /**
     * This method retrieves the list of sublabels which are
     * to replace the default variable names in column labels for
     * an array of variables.
     *
     * @return an ArrayList of Strings
     */
    public ArrayList getSublabels() {
        return sublabels;
    }

    /**
     * This method gets the value of the fileName attribute, which is
     * either a file name to be included in place of the section content
     * or, the name for a new file an submit form is to be written into
     *
     * @return the value of the filename attribute.
     */
    public String getFileName() {
        return fileName;
    }

    public ArrayList getInclusionConditions() {
        return inclusionConditions;
    }

    public String getName() {
        return name;
    }

    public ArrayList getVariableEditSpecs() {
        return this.variableEditSpecs;
    }

    protected void processAttributes(Element element) throws Exception {
        this.name = getAttributeWithDefault(element, "name", "");
        // A non-numeric value throws NumberFormatException and fails the parse.
        this.columns =
            Integer.parseInt(getAttributeWithDefault(element, "columns", "0"));
        this.fileName = getAttributeWithDefault(element, "filename", "");
        String labels =
            getAttributeWithDefault(element, "sub-labels", "");
        // Splits the comma-separated list by hand. Empty entries between commas are kept, but a
        // trailing empty entry is dropped. Example: "a,,b," gives "a", "" and "b".
        int p2 = 0;
        String label;
        for (int p = labels.indexOf(",", p2);
             p >= 0;
             p = labels.indexOf(",", p2)) {
            label = labels.substring(p2, p);
            this.sublabels.add(label);
            log.debug("Adding: '"+label+"' to the sub-label list");
            p2 = p + 1;
        }
        // now get the last label
        if (p2 < labels.length()) {
            label = labels.substring(p2);
            this.sublabels.add(label);
            log.debug("Adding: '"+label+"' to the sub-label list");
        }
    }

    protected void processElement(String name, Element element)
        throws Exception {

        if (name.equals("InclusionCondition")) {
            InclusionCondition ic = new InclusionCondition();
            ic.parse(element, this);
            inclusionConditions.add(ic);
        } else if (name.equals("VariableEditSpec")) {
            VariableEditSpec ves = new VariableEditSpec();
            ves.parse(element, this);
            this.variableEditSpecs.add(ves);
        } else {
            throw new ParserException
                ("Unexpected node in Section, found " + name);
        }
    }

    /**
     * Exclusions are ignored for sections.
     */
    protected void processExclusion(String name, Element element) throws Exception {
    }

}
