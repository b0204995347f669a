package com.brarotro.scrittura.util;

import com.brarotro.scrittura.remote.VariableData;
import com.brarotro.tools.expr.ExprValue;
import com.brarotro.tools.expr.ValueFetcher;

import ipibsh.Primitive;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.jsp.PageContext;

/**
 * Resolves expression token names to ExprValue, from the intra-expression context, the referenced
 * value map, or the page context for the special names.
 */
public final class ScritturaValueFetcher implements ValueFetcher
{
    /** Cache of an "empty" value. */    
    private static final ExprValue EMPTY = new ExprValue("");

    /** Map of name-value pairs referenced in the expressions evaluated. */
    private HashMap varMap;
    
    /** Map of intra-expression name-value pairs referenced. */
    private HashMap traverseContext;

    /** For variable values, whether to use current or last generated values. */
    private boolean doGen;

    /**
     * Page context supplying request errors and array indices.
     */
    private PageContext pageContext;
    
    /** Number of calls to {@link #getVariableValue(String)}. */
    public int fetchCounts;
    
    /** Time spent on the most recent fetch, in milliseconds. */
    public long fetchTime;



    /**
     * Constructs a value fetcher with a given set of referenced name-value
     * mappings.
     * 
     * @param map a map using token names as keys to lookup values.
     * @param compareGenValues if true, use the last generated values instead
     * of the current values.
     */            
    public ScritturaValueFetcher(HashMap map, boolean compareGenValues) {
        varMap = map;
        traverseContext = null;
        doGen = compareGenValues;
        pageContext = null;
    }


    /**
     * Constructs a value fetcher with a given set of referenced name-value
     * mappings.
     * 
     * @param map a map using token names as keys to lookup values.
     * @param compareGenValues if true, use the last generated values instead
     * of the current values.
     * @param pageContext the page context whose request supplies errors and
     * array indices.
     */            
    public ScritturaValueFetcher(HashMap map, boolean compareGenValues, PageContext pageContext) {
        varMap = map;
        traverseContext = null;
        doGen = compareGenValues;
        this.pageContext = pageContext;
    }

    
    /**
     * Constructs a value fetcher with a given set of referenced name-value
     * mappings <u>and</u> the elsewhere accumulated set of intra-expression
     * name-value mappings.
     * 
     * @param map a map using token names as keys to lookup values.
     * @param traverseContext the intra-expression name-value mappings.
     */         
    public ScritturaValueFetcher(HashMap map, HashMap traverseContext) {
        varMap = map;
        this.traverseContext = traverseContext;
        doGen = false;
        pageContext = null;
    }


    /**
     * Returns the value for a referenced token name. The special names
     * containsErrors, errorMessages, i1 and i2 are resolved from the page
     * context.
     * 
     * @param name the referenced name.
     * @return the value for the supplied name, as an <code>ExprValue</code>.
     */
    public ExprValue getVariableValue(String name) {
		long tStart = System.currentTimeMillis();

        fetchCounts++;
        
        ExprValue retVal;
        Object val = null;

        // intra-expression values take precedence over the referenced values
        if (traverseContext != null) {
            val = traverseContext.get(name);
        }
        if ((val == null) && (varMap != null)) {
            val = varMap.get(name);
        }

        // Unlike the script namespace, an empty errors list counts as no errors here.
        if (name.equals("containsErrors")) {
            if (pageContext != null) {
                Object obj = pageContext.getRequest().getAttribute("errors");
                if (obj == null) {
                    retVal = new ExprValue(false);
                } else {
                    ArrayList errors = (ArrayList)obj;
                    if (errors.size() > 0) {
                        retVal = new ExprValue(true);
                    } else {
                        retVal = new ExprValue(false);
                    }
                }
            } else {
                retVal = new ExprValue(false);
            }
        } else if (name.equals("errorMessages")) {
            if (pageContext != null) {
                ArrayList errorList = (ArrayList)pageContext.getRequest().getAttribute("errors");
                if (errorList == null) {
                    retVal = EMPTY;
                } else {
                    String errors = "";
                    for (int i = 0; i < errorList.size(); i++) {
                        // Each message is followed by an HTML line break, e.g. two messages give
                        // "a<br>b<br>".
                        errors += (String) errorList.get(i) + "<br>";
                    }
                    retVal = new ExprValue(errors);
                }
            } else {
                retVal = EMPTY;
            }
        } else if (name.equals("i1")) {
            if (pageContext != null) {
                String index = (String)pageContext.getRequest().getAttribute("index0");
                retVal = arrayIndexToInt(index);
            } else {
                retVal = EMPTY;
            }
        } else if (name.equals("i2")) {
            if (pageContext != null) {
                String index = (String)pageContext.getRequest().getAttribute("index1");
                retVal = arrayIndexToInt(index);
            } else {
                retVal = EMPTY;
            }
        } else if (val == null) {
            retVal = EMPTY;
        } else if (val instanceof VariableData) {
            VariableData data = (VariableData) val;
            if (doGen) {
                // Type tests use the raw value, but Strings and unknown types are returned using
                // the prepared string form.
                if (data.lastGenValue instanceof String) {
                    retVal = new ExprValue(data.lastGenValueStr);
                } else if (data.lastGenValue instanceof Integer) {
                    retVal = new ExprValue(((Integer) data.lastGenValue)
                                               .intValue());
                    
                } else if (data.lastGenValue instanceof Date) {
                    retVal = new ExprValue((Date) data.lastGenValue);
                } else if (data.lastGenValue instanceof Boolean) {
                    retVal = new ExprValue(((Boolean) data.lastGenValue).booleanValue());
                    
                } else if (data.lastGenValue instanceof Double) {
                    retVal = new ExprValue(((Double) data.lastGenValue) .doubleValue());
                } else {
                    retVal = new ExprValue(data.lastGenValueStr);
                }
            } else {
                if (data.value instanceof String) {
                    retVal = new ExprValue(data.valueStr);
                } else if (data.value instanceof Integer) {
                    retVal = new ExprValue(((Integer) data.value).intValue());
                    
                } else if (data.value instanceof Date) {
                    retVal = new ExprValue((Date) data.value);
                } else if (data.value instanceof Boolean) {
                    retVal = new ExprValue(((Boolean) data.value).booleanValue());
                } else if (data.value instanceof Double) {
                    retVal = new ExprValue(((Double) data.value) .doubleValue());
                } else {
                    retVal = new ExprValue(data.valueStr);
                }
            }
            
        } else if (val instanceof String) {
            retVal = new ExprValue((String) val);
        } else if (val instanceof Primitive) {
            val = ((Primitive) val).getValue();

            if (val instanceof Integer) {
                retVal = new ExprValue(((Integer) val).intValue());
            } else if (val instanceof Date) {
                
                retVal = new ExprValue((Date) val);
            } else if (val instanceof Boolean) {
                retVal = new ExprValue(((Boolean) val).booleanValue());
            } else if (val instanceof Double) {
                retVal = new ExprValue(((Double) val).doubleValue());
            } else {
                // Only Integer, Date, Boolean and Double Primitives are supported; any other type
                // fails the evaluation with an Error.
                throw new Error ("Unexpected type in non-VariableData Primitive case: " + val.getClass());
            }
                
        } else {
            throw new Error ("Unexpected type in non-VariableData non-Primitive case: " + val.getClass());
        }
                
		long tEnd = System.currentTimeMillis();

		fetchTime = tEnd - tStart;
        return retVal;
    }
        
    /**
     * A missing index becomes -1; a non-numeric index goes through ArrayUtil.getIntForChar.
     */
    private ExprValue arrayIndexToInt(String index) {
        if (index == null) {
            index = "-1";
        }
        int val = -1;
        try {
            val = Integer.parseInt(index);
        } catch (Exception e) {
            val = com.brarotro.scrittura.util.ArrayUtil.getIntForChar(index);
        }

        return new ExprValue(new Integer(val).intValue());
    }
}
