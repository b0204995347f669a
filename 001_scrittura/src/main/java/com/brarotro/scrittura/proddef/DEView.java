/*
 * Builds one editor view from its XML element. Attributes fill the file name, style sheet, preview
 * document type, frame set and view type, each with a default. A name child sets the view name,
 * and each Section child is parsed into its own Section with this view as parent, kept in document
 * order. Any other child stops the parse with a ParserException.
 */
package com.brarotro.scrittura.proddef;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * Supports XML definition of a Scrittura Editor or DEView. This class defines a view element in the context of a specific view definition in a view file.
 */
public final class DEView extends AbstractParserNode {
    private String fileName;
    private String name;

    /**
     * These defaults match the ones used in processAttributes, except styleSheet, which becomes ""
     * there when the attribute is absent.
     */
    private String styleSheet = null;
    private String previewDoc = "Confirmation";
    private String frameSet = "none";
    private String viewType = "DE";
    private final ArrayList sections = new ArrayList();

    public String getFileName() {
	return fileName;
    }
    public String getName() {
	return name;
    }
    public String getViewType() {
	return viewType;
    }

    public ArrayList getSections() {
	return sections;
    }

    protected void processAttributes(Element element)
	throws Exception {
	fileName = getAttributeWithDefault(element, "filename", "");
	styleSheet = getAttributeWithDefault(element, "stylesheet", "");
	previewDoc = getAttributeWithDefault(element, "preview-doctype", "Confirmation");
	frameSet = getAttributeWithDefault(element, "frameset", "none");
	viewType = getAttributeWithDefault(element, "view-type", "DE");
    }

    protected void processElement(String name, Element element)
	throws Exception {
	if (name.equals("name"))
	    this.name = getNodeText(element);
	else if (name.equals("Section")) {
	    // The new Section gets this view as its parent, and sections keeps them in the order they
	    // appear in the XML.
	    Section sec = new Section();
	    sec.parse(element, this);
	    sections.add(sec);
	} else
	    throw new ParserException("Unexpected node in DEView, found " + name);
    }

    /**
     * Exclusions are accepted and ignored.
     */
    protected void processExclusion(String name, Element element) throws Exception {

    }

    public String getStyleSheet()	 {
	return styleSheet;
    }

    public String getPreviewDoc() {
	return previewDoc;
    }

    public String getFrameset() {
	return frameSet;
    }


}
