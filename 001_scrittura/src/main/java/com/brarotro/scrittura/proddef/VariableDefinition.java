/*
 * Parsed definition of one variable: its names, edit role, default value, value type, array
 * subscript limits, display widget, validations and the class that stores its external data.
 * processAttributes applies the attribute defaults, and processElement fills the rest from child
 * elements. Every external class seen by any definition is added to one static set shared by all
 * instances. equals compares only the value type and the subscript limits.
 */
package com.brarotro.scrittura.proddef;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Category;
import org.w3c.dom.Element;

/**
 * This class defines a scrittura variable.
 *
 */
public final class VariableDefinition extends AbstractParserNode {
    public static final String DEFAULT_EXTERNAL_CLASS = "com.brarotro.scrittura.util.BlobExternalData";
    
    /**
     * Shared by every definition and only ever grown; the synchronized wrapper guards single adds
     * and reads, but iterating it still needs the caller to lock the set.
     */
    private static Set _allExternalClasses = Collections.synchronizedSet(new HashSet());
    private static final Category log =
        Category.getInstance(VariableDefinition.class);

    private String externalClass = DEFAULT_EXTERNAL_CLASS;

    private String internalName;
    private String visibleName;
    private String editRole;
    private String auditType;
    /**
     * Empty by default; set to null only when no-default is true.
     */
    private String defaultValue = "";
    private boolean noDefault = false;
    private String valueType = "String";
    /**
     * An empty string after parsing when the attribute is absent; a non-empty value makes the
     * variable an array.
     */
    private String subscript1Limit;

    private String widgetType = "text";
    /**
     * The widget defaults to 1 row by 20 columns until a Widget element supplies non-empty values.
     */
    private int widgetRows = 1;
    private int widgetCols = 20;

    private String subscript2Limit;

    private ArrayList validations = new ArrayList();

    public String getDefaultValue() {
        return defaultValue;
    }

    public boolean getNoDefault() {
        return this.noDefault;
    }

    public String getEditRole() {
        return editRole;
    }

    public String getInternalName() {
        return internalName;
    }

    public String getVisibleName() {
        return visibleName;
    }
    
    public boolean isArray()
    {
    	// For example, subscript1ListLimit 10 gives true, while the parsed default of an empty
    	// string, or null before parsing, gives false.
    	boolean isArray = false;
    	if (getSubscript1Limit() != null && getSubscript1Limit().length() > 0)
    	{
    		isArray = true;
    	}
    	return isArray;
    }

    protected void processAttributes(Element element) throws Exception
    {
        this.valueType = getAttributeWithDefault(element, "valueType", "String");
        this.auditType = getAttributeWithDefault(element, "audit-type", "edit-detail");
        this.subscript1Limit = getAttributeWithDefault(element, "subscript1ListLimit", "");
        this.subscript2Limit = getAttributeWithDefault(element, "subscript2ListLimit", "");
        this.externalClass = getAttributeWithDefault(element, "external-class",
                VariableDefinition.DEFAULT_EXTERNAL_CLASS);
        // Recorded even when it is the default class.
        VariableDefinition._allExternalClasses.add(this.externalClass);

        String d = getAttributeWithDefault(element, "no-default", "false");
        // Only the exact value true counts; the flag and the null default both tell callers that
        // no initial value applies.
        if (d.equals("true"))
        {
            defaultValue = null;
            this.noDefault = true;
            log.debug("Set defaultValue "+d);
        }
    }

    protected void processElement(String name, Element element)
            throws Exception {
        if (name.equals("internalName")) {
            internalName = getNodeText(element);
        } else if (name.equals("visibleName")) {
            visibleName = getNodeText(element);
        } else if (name.equals("editRole")) {
            editRole = getNodeText(element);
        } else if (name.equals("documentation")) {
            // NOP
        } else if (name.equals("defaultValue")) {
            defaultValue = getNodeText(element);
        } else if (name.equals("Widget"))
        {
            // DOM getAttribute returns an empty string for a missing attribute, so only attributes
            // that are present override the defaults.
            if (element.getAttribute("type").length() > 0)
            {
                this.widgetType = element.getAttribute("type");
            }
            if (element.getAttribute("rows").length() > 0)
            {
                // A non-numeric value throws NumberFormatException out of parsing.
                this.widgetRows = Integer.parseInt(element.getAttribute("rows"));
            }
            if (element.getAttribute("cols").length() > 0)
            {
                this.widgetCols = Integer.parseInt(element.getAttribute("cols"));
            }
        } else if (name.equals("VariableValidation")) {
            // Validations keep document order, which is the index getValidation uses.
            VariableValidation val = new VariableValidation();
            val.parse(element, this);
            validations.add(val);
        } else {
            throw new ParserException(
               "Unexpected node " + name + " in VariableDefinition");
        }
    }

	protected void processExclusion(String name, Element element) throws Exception {
		
	}
    /**
     * @param newDefaultValue The defaultValue to set.
     */
    void setDefaultValue(String newDefaultValue) {
        this.defaultValue = newDefaultValue;
    }
    /**
     * @param newEditRole The editRole to set.
     */
    void setEditRole(String newEditRole) {
        this.editRole = newEditRole;
    }
    /**
     * @param newInternalName The internalName to set.
     */
    void setInternalName(String newInternalName) {
        this.internalName = newInternalName;
    }
    /**
     * @param newVisibleName The visibleName to set.
     */
    void setVisibleName(String newVisibleName) {
        this.visibleName = newVisibleName;
    }
    /**
     * @return Returns the subscript1Limit.
     */
    public String getSubscript1Limit() {
        return this.subscript1Limit;
    }
    /**
     * @return Returns the subscript2Limit.
     */
    public String getSubscript2Limit() {
        return this.subscript2Limit;
    }
    /**
     * @return the validation at the given index, or null if there is none
     */
    public VariableValidation getValidation(int index) {
    	// With two validations, index 1 returns the second one and index 2 returns null; a
    	// negative index throws from the list.
    	if (validations.size() > index)
    	{
    		return (VariableValidation) validations.get(index);
    	}
    	return null;
    }
    /**
     * @return Returns the valueType.
     */
    public String getValueType() {
        return this.valueType;
    }
    /**
     * @param newSubscript1Limit The subscript1Limit to set.
     */
    void setSubscript1Limit(String newSubscript1Limit) {
        this.subscript1Limit = newSubscript1Limit;
    }
    /**
     * @param newSubscript2Limit The subscript2Limit to set.
     */
    void setSubscript2Limit(String newSubscript2Limit) {
        this.subscript2Limit = newSubscript2Limit;
    }
    /**
     * @param newValidations The validations to set.
     */
    void setValidations(ArrayList newValidations) {
        this.validations = newValidations;
    }
    /**
     * @param newValueType The valueType to set.
     */
    void setValueType(String newValueType) {
        this.valueType = newValueType;
    }

    public String getAuditType()
    {
        return this.auditType;
    }

	/**
	 * @return Returns the widgetType.
	 */
	public String getWidgetType() {
		return widgetType;
	}

	/**
	 * @return Returns the widgetRows.
	 */
	public int getWidgetRows() {
		return widgetRows;
	}

	/**
	 * @return Returns the widgetCols.
	 */
	public int getWidgetCols() {
		return widgetCols;
	}

    /**
     * <code>equals</code> only takes the valueType and the subscript
     * limits of two <code>VariableDefinition</code>s into account.
     */
    public boolean equals(Object obj)
    {
        VariableDefinition other = null;

        // An argument of another type fails the cast and yields false; null passes the cast and is
        // caught by the next check.
        try
        {
            other = (VariableDefinition) obj;
        }
        catch (Exception e)
        {
            return false;
        }

        if (other == null)
        {
            return false;
        }

        // first we compare what we can locally
        if (!other.getValueType().equals(this.getValueType()))
        {
            return false;
        }

        // Both limits are compared as strings, so an array with limit 10 differs from one with
        // limit 20; names, defaults and validations are ignored.
        if (!other.getSubscript1Limit().equals(this.getSubscript1Limit()))
        {
            return false;
        }
        if (!other.getSubscript2Limit().equals(this.getSubscript2Limit()))
        {
            return false;
        }
        
        return true;
    }

    /**
     * @return the external class to use for this variables's BLOB data
     */
    public String getExternalClass()
    {
        return externalClass;
    }

    /**
     * @return a Collection of the external classes we've seen so far.
     */
    public static Collection allExternalClasses()
    {
        // Returns the live shared set rather than a copy, so definitions parsed later show through
        // it.
        return com.brarotro.scrittura.proddef.VariableDefinition._allExternalClasses;
    }

}
