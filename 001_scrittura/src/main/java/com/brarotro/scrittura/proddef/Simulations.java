/*
 * Collects the SimulationFile child elements of a simulations element as parsed SimulationFile
 * objects, in document order; the element's attributes are ignored.
 */
package com.brarotro.scrittura.proddef;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * This class represents the simulation files that are contained in the product
 *
 */
public final class Simulations extends AbstractParserNode
{
    private final ArrayList files = new ArrayList();

    Simulations()
    {
        super();
    }

    protected void processAttributes(Element element) throws Exception
    {
        // NOP
    }

    protected void processElement(String name, Element element)
            throws Exception
    {
        if (name.equals("SimulationFile"))
        {
            SimulationFile file = new SimulationFile();
            file.parse(element, this);
            this.files.add(file);
        }
        else
        {
            // Any other child element makes parsing of the whole element fail.
            throw new ParserException("Expected SimulationFile, found "+name);
        }
    }

	protected void processExclusion(String name, Element element) throws Exception {
		
	}
    public ArrayList getFiles() {
        return this.files;
    }
    


}
