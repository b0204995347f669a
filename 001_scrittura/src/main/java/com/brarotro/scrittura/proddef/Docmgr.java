/*
 * Reads the document-manager settings of a product definition from one XML element. The attributes
 * give two integer field numbers and a backslash-separated path, which is split into a list of
 * path parts. Each dms-field-ref child adds a name-to-ref pair to a map, and any other child makes
 * the parse fail. A bad version field falls back to 0, while a bad common reference id field stops
 * the parse.
 */
package com.brarotro.scrittura.proddef;

import com.brarotro.scrittura.config.ScritturaConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Parses the docmgr settings of a product definition: the document version field, the common reference id field, the docmgr path and the dms field references.
 */
public final class Docmgr extends AbstractParserNode {
    Docmgr() {
    }

    protected void processAttributes(Element element) throws Exception {
        // A standard DOM getAttribute returns "" for a missing attribute, so parseInt fails and
        // the catch below sets the field to 0.
        String dmsf = element.getAttribute("document-version-field");
        if (dmsf != null) {
            log.debug("dmsf=" + dmsf);
            try {
                documentVersionField = Integer.parseInt(dmsf);
            } catch (Exception e) {
                log.warn("Bad document-version-field (using 0): " + e.getMessage());
                documentVersionField = 0;
            }
        } else {
            log.warn("document-version-field missing (using 0)");
        }

        String cridf = element.getAttribute("CommonReferenceID-field");
        // A blank or whitespace-only value leaves CRIDField at DOCMGRFIELDNOTSET.
        if (cridf != null && !cridf.trim().equals("")) {
            log.debug("cridf found in prodef=" + cridf + ".");
            try {
                CRIDField = Integer.parseInt(cridf);
            } catch (Exception e) {
                log.error("Bad CommonReferenceID-field", e);
                // The error is rethrown, so a non-numeric value fails the whole parse instead of
                // falling back.
                throw e;
            }
        } else {
            log.info("CommonReferenceID-field missing.  Assuming that Product Instance has its own folder.");
        }
        // DocMgrPath: split on backslashes, a leading backslash is kept as its own entity
        String docmgrPath = element.getAttribute("docmgr-path");
        int start = 0;
        // Example: "\a\b" first adds "\" and starts at 1, then the loop adds "a" and "b". A path
        // "a\\b" gives "a", "", "b", and an empty path gives one "" entry.
        if (docmgrPath.startsWith("\\")) {
            docmgrEntities.add("\\");
            start++;
        }

        while (true) {
            int p = docmgrPath.indexOf("\\", start);
            String part = null;
            if (p == -1) {
                part = docmgrPath.substring(start);
            } else {
                part = docmgrPath.substring(start, p);
                start = p + 1;
            }
            // The part after the last backslash is added before the loop stops, so a trailing
            // backslash leaves a final "" entry.
            docmgrEntities.add(part);
            if (p == -1) break;
        }
    }
    int documentVersionField = 0;
    int CRIDField = ScritturaConfig.DOCMGRFIELDNOTSET;
    HashMap docmgrMaps = new HashMap();
    /**
     * Parts are appended and never cleared, so running processAttributes twice would give one list
     * holding both paths.
     */
    private ArrayList docmgrEntities = new ArrayList();

    protected void processElement(String name, Element element) throws Exception {
        // This tests the element's own node name, not the name argument.
        if (element.getNodeName().equals("dms-field-ref")) {
            String fname = element.getAttribute("name");
            String ref = element.getAttribute("ref");
            // If a name appears twice, the later ref replaces the earlier one.
            docmgrMaps.put(fname, ref);
        } else {
            throw new ParserException("Expected DocumentType");
        }
    }

    protected void processExclusion(String name, Element element) throws Exception {
    }

    public int getDocumentVersionField() {
        return documentVersionField;
    }

    public int getCRIDField() {
        return CRIDField;
    }

    public Map getDocmgrMaps() {
        return docmgrMaps;
    }

    public ArrayList getDocmgrEntities() {
        return docmgrEntities;
    }
}
