/*
 * Holds the legal values of a field, read from LegalValue children as value and label pairs in two
 * lists. It can also name a class that supplies the values. getListClass loads that class, looks
 * up its public static getInstance method, invokes it, and caches the Class and Method for later
 * calls. Reflection errors are turned into ValidationException.
 */
package com.brarotro.scrittura.proddef;

import com.brarotro.scrittura.remote.ValidValues;
import com.brarotro.scrittura.remote.ValidationException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * LegalValue parser. Parses the list of available valid legal values in a field (in a View file).
 */
public final class LegalValues extends AbstractParserNode {
    /**
     * values and labels are parallel: the entry at a given index in each list belongs to the same
     * LegalValue.
     */
    final ArrayList values = new ArrayList();
    final ArrayList labels = new ArrayList();
    private String className = null;
    private Class valueClass = null;
    private Method getInst = null;

    LegalValues() {}

    public ArrayList getValues()	 {
        return values;
    }
    public ArrayList getLabels() {
        return labels;
    }

    protected void processAttributes(Element element) throws Exception {
        // A null default means no supplier class, so getListClass returns null.
        className = getAttributeWithDefault(element, "className", null);
    }

    protected void processElement(String name, Element element) throws Exception {
        if (name.equals("LegalValue")) {
            String value = getAttributeWithDefault(element, "value", "");
            String label = getAttributeWithDefault(element, "label", "");
            // Example: value "USD" with label "" or "  " gets the label "USD".
            if (label.trim().length() == 0) label = value;
            values.add(value);
            labels.add(label);
        } else {
            throw new ParserException("Expected LegalValue");
        }
    }

    protected void processExclusion(String name, Element element) throws Exception {
    }

    /**
     * used for getting the supplier from a set of validValue sources.
     *
     * @return the instance returned by the static getInstance() of the configured class, or null if no class is configured.
     */
    public ValidValues getListClass() throws ValidationException {
        try {
            if (className == null) {
                return null;
            }
            // The Class and Method are looked up once and reused, but getInstance is invoked again
            // on every call.
            if (valueClass==null) {
                valueClass = java.lang.Class.forName(className);
            }
            if (valueClass == null) {
                return null;
            }
            if (getInst == null) {
                getInst = valueClass.getMethod("getInstance", (Class[])null);
            }
            if (getInst == null) {
                throw new ValidationException("no static public getInstance() found on: " + className);
            }
            // getInstance is invoked as a static method with no arguments. A return value that is
            // not a ValidValues throws ClassCastException, which none of the catch blocks below
            // handles.
            return (ValidValues)getInst.invoke((Object[])null, (Object[]) null);
        } catch (InvocationTargetException e) {
            log.debug(e.getMessage(), e);
            log.warn(e);
            // An exception thrown inside getInstance arrives wrapped, and only its wrapper class
            // and message go into the new exception.
            throw new ValidationException("Nested Exception: " + e.getClass() + ": " + e.getMessage());
        } catch (java.lang.ClassNotFoundException e) {
            throw new ValidationException(className + " not found");
        } catch (java.lang.NoSuchMethodException e) {
            throw new ValidationException("no static public getInstance() found on: " + className);
        } catch (java.lang.IllegalAccessException  e) {
            throw new ValidationException(className + " not found (illegal access exception, it must be public)");
        }
    }
}
