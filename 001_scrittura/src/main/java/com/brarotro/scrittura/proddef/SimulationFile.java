package com.brarotro.scrittura.proddef;

import org.w3c.dom.Element;

/**
 * This class represents the simulation files that are contained in the product
 *
 */
public final class SimulationFile extends AbstractParserNode {

    String fileName;
    String description;

    SimulationFile()
    {
        super();
    }

    public String getDescription() {
        return description;
    }

    public String getFileName() {
        return fileName;
    }


    protected void processAttributes(Element element) throws Exception {

        // The file name is the element's text, not an attribute.
        this.fileName = getNodeText(element);
        this.description = getAttributeWithDefault(element, "description", "");
    }

    /**
     * A simulation file may have no child elements.
     */
    protected void processElement(String name, Element element)
            throws Exception {

        throw new ParserException("Unexpected node in SimulationFile " +
                                  name);
    }

	protected void processExclusion(String name, Element element) throws Exception {
		
	}

    /**
     * @param newDescription The description to set.
     */
    void setDescription(String newDescription) {
        this.description = newDescription;
    }

    /**
     * @param newFileName The fileName to set.
     */
    void setFileName(String newFileName) {
        this.fileName = newFileName;
    }

}
