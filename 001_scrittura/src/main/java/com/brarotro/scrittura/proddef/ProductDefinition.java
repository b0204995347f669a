/*
 * Builds the whole product definition from the root XML element by dispatching on each child's
 * name. Simple children such as name, shortName and documentation set strings. Structured children
 * are handed to their own parser nodes, with this definition as parent: docmgr, signature,
 * documentTypes, Views and VariableDefinition. Annotation threads are parsed through
 * ScritturaConfig, and include texts are only collected as strings. An unknown child name stops
 * the parse.
 */
package com.brarotro.scrittura.proddef;

import com.brarotro.scrittura.config.AnnotationConfig;
import com.brarotro.scrittura.config.ScritturaConfig;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Product Definition parser for Scrittura.
 */
public final class ProductDefinition extends AbstractParserNode
{
    /**
     * Stays null unless a docmgr child is present; a second docmgr child replaces the first.
     */
    private Docmgr dms = null;
    private String name;
    private String shortName;
    private ArrayList annotations = new ArrayList();
    private String workflowProcessId;
    private ArrayList includes = new ArrayList();
    private String activityId;
    private String documentation;
    /**
     * views and docTypes are created once, so repeated Views or documentTypes children are parsed
     * into the same objects.
     */
    private final Views views = new Views();
    /**
     * Keyed by each variable's internal name; a later definition with the same name replaces the
     * earlier one.
     */
    private final HashMap variables = new HashMap();
    private ArrayList signatures = new ArrayList();
    private DocumentTypes docTypes = new DocumentTypes();

    ProductDefinition()
    {
            super();
    }

    public String getDocumentation()
    {
        return documentation;
    }

    public String getName()
    {
        return name;
    }

    public String getShortName()
    {
        return shortName;
    }

    public HashMap getVariables()
    {
        return variables;
    }

    public Views getViews()
    {
        return views;
    }

    protected void processAttributes(Element element) throws Exception
    {

    }

    protected void processElement(String name, Element element) throws Exception
    {
        if (name.equals("name"))
        {
            this.name = getNodeText(element);
        }
	else if (name.equals("docmgr"))
	{
	    dms = new Docmgr();
	    dms.parse(element, this);
	}
	else if (name.equals("shortName"))
        {
            shortName = getNodeText(element);
        }
        else if (name.equals("signature"))
        {
            Signature sig = new Signature();
            sig.parse(element, this);
            signatures.add(sig);
        }
	 
	else if (name.equals("annotations"))
        {
            // Only thread children are parsed; other child nodes, such as whitespace text, are
            // skipped.
            log.debug("Parsing Product Annotations");
            NodeList schildren = element.getChildNodes();
            for (int sc = 0; sc < schildren.getLength(); sc++)
            {
                Node schild = schildren.item(sc);
                if (schild.getNodeName().equals("thread"))
                {
                    AnnotationConfig ac = ScritturaConfig.parseAnnotation(schild);
                    annotations.add(ac);
                    log.debug("Added Product annotation: " + ac.threadName);
                }
            }
        }
        else if (name.equals("workflowStart"))
        {
            // With a standard DOM, a missing attribute gives "" here, not null.
            workflowProcessId = element.getAttribute("process");
            activityId = element.getAttribute("activity");
        }
	 
	else if (name.equals("documentTypes"))
        {
            // Calls parse on the shared docTypes instance, so types from several documentTypes
            // elements end up in one map.
            docTypes.parse(element, this);
        }
	 
	else if (name.equals("documentation"))
        {
            documentation = getNodeText(element);
        }
        else if (name.equals("Views"))
        {
                views.parse(element, this);
        }
	 
	else if (name.equals("VariableDefinition"))
        {
            VariableDefinition vbl = new VariableDefinition();
            vbl.parse(element, this);
            variables.put(vbl.getInternalName(), vbl);
        }
	else if (name.equals("include"))
	{
	    // Only the text is stored; this class never reads the included files.
	    includes.add(getNodeText(element));
	}
        else
        {
            // The exception aborts parsing of the rest of the definition.
            throw new ParserException("Unexpected Node: " + name);
        }
    }

    protected void processExclusion(String name, Element element) throws Exception
    {

    }

    /**
     * These setters are package-private, so only proddef classes can change these values after
     * parsing.
     */
    void setDocumentation(String newDocumentation)
    {
        documentation = newDocumentation;
    }

    void setName(String newName)
    {
        name = newName;
    }

    void setShortName(String newShortName)
    {
        shortName = newShortName;
    }

    public String getActivityId()
    {
        return activityId;
    }

    public VariableDefinition getVariable(String internalName)
    {
        // Returns null if no variable has this internal name.
        return (VariableDefinition)variables.get(internalName);
    }

    public String getWorkflowProcessId()
    {
        return workflowProcessId;
    }

    public void setActivityId(String newActivityId)
    {
        activityId = newActivityId;
    }

    public void setWorkflowProcessId(String newWorkflowProcessId)
    {
        workflowProcessId = newWorkflowProcessId;
    }

    public ArrayList getSignatures()
    {
        return signatures;
    }

    public DocumentTypes getDocTypes()
    {
        return docTypes;
    }
    public Docmgr getDocmgrConfig()
    {
	return dms;
    }
    public ArrayList getAnnotations()
    {
	return annotations;
    }
    public ArrayList getIncludes()
    {
	return includes;
    }
    /**
     * Starts false and is public; nothing in this class sets it.
     */
    public boolean includesProcessed = false;
  
}
