/*
 * Connects WordML template processing to product instances by implementing the helper callbacks a
 * WordMLDocument calls to build a variable context, evaluate conditions, resolve field references
 * and write the resulting text or images into Word runs. Values are read from a
 * ProductInstanceLocal, from a plain HashMap passed in its place, or from the document's traversal
 * context. resolveFieldName and getValueFromFullName split a reference into a CRID part, a name
 * and up to two subscripts, and adjustArrayName rewrites the subscripts into the numeric or
 * character form the variable's definition uses. Static helpers load a template from the document
 * manager, convert a document to PDF and validate user input against each variable's declared
 * value type.
 */
package com.brarotro.scrittura.util;

import com.brarotro.docmgr.remote.IpiDocmgrFactoryUtil;
import com.brarotro.docmgr.remote.ResourceLocal;
import com.brarotro.docmgr.util.FileData;
import com.brarotro.docmgr.util.ResourceData;
import com.brarotro.docmgr.util.ResourceException;
import com.brarotro.docmgr.util.ResourceTitleSorter;
import com.brarotro.scrittura.config.ScritturaConfig;
import com.brarotro.scrittura.proddef.ProductDefinition;
import com.brarotro.scrittura.proddef.ProductFactory;
import com.brarotro.scrittura.proddef.VariableDefinition;
import com.brarotro.scrittura.remote.GenerationException;
import com.brarotro.scrittura.remote.IpiScritturaFactoryUtil;
import com.brarotro.scrittura.remote.ProductInstanceLocal;
import com.brarotro.tools.expr.ExpressionParser;
import com.brarotro.tools.image.ImageUtil;
import com.brarotro.tools.text.Base64;
import com.brarotro.workflow.remote.AuditRollbackException;
import com.brarotro.xml.WordMLContext;
import com.brarotro.xml.WordMLDocument;
import com.brarotro.xml.WordMLSupportClient;

import java.awt.Image;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.ejb.FinderException;
import javax.swing.ImageIcon;

import org.apache.log4j.Category;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Instances hold no per-call state, so each callback works only from its arguments and the
 * document passed in.
 */
public class WordMLDocumentHelper implements WordMLDocument.WordMLDocumentHelper {

    /** Category Logger */
    private static Category log = Category.getInstance(WordMLDocumentHelper.class);
    /**
     * The pattern needs at least two decimals and allows up to six, with a minus sign for
     * negatives; validateCurrencyAmount tries it as the second of three parse attempts.
     */
    protected static final String DEFAULT_FORMAT = "#,##0.00####;-#,##0.00####";
    /**
     * Same digits as DEFAULT_FORMAT, but a negative amount is written in parentheses, e.g.
     * "(1,234.50)"; it is the last currency parse attempt.
     */
    protected static final String ALT_DEFAULT_FORMAT = "#,##0.00####;(#,##0.00####)";

    /**
     * Every failure, including a missing document, reaches the caller as a RuntimeException. The
     * null check throws inside the try, so its exception is caught and wrapped a second time.
     */
    public static WordMLDocument getDocumentFromDocMgr(ProductInstanceLocal prodinst, String title)
            throws AuditRollbackException, ResourceException {
        ResourceLocal rl;
        try {
            rl = getDocFromPI(prodinst, title);
            if (rl == null) {
                log.error("WordMLDocument error while retreiving document");
                throw new RuntimeException("WordMLDocument error while retreiving document");
            }
        } catch (Exception e) {
            log.error("WordMLDocument error while retreiving document:" + e.getMessage(), e);
            throw new RuntimeException("WordMLDocument error while retreiving document:" + e);
        }
        return getDocumentFromResource(rl);
    }

    /**
     * Reads the bytes of the resource's current version, decodes them as UTF-8 and wraps them in a
     * WordMLDocument only if WordMLDocument.isWordML accepts the text; any other content ends in a
     * RuntimeException.
     */
    public static WordMLDocument getDocumentFromResource(ResourceLocal resource) throws ResourceException {
        FileData data = resource.getFileVersion(resource.getCurrentVersion(), false);
        String doc;

        try {
            doc = new String(data.data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage());
        }

        if (doc != null && WordMLDocument.isWordML(doc)) {
            WordMLDocument out = new WordMLDocument(doc);
            return out;
        } else {
            throw new RuntimeException("There is no document or it is not a WordML document!");
        }
    }

    /**
     * Stores the variable map under "scrittura-varData" for the expression parser. A product
     * instance supplies its own variable data, a null instance gets a map holding only testFalse
     * and testTrue, and any other object is stored as it is.
     */
    public void prepareContext(HashMap attributes, Object pi) {
        try {
            if (pi instanceof ProductInstanceLocal) {
                attributes.put("scrittura-varData", ((ProductInstanceLocal) pi).getVariableData());
            } else {
                if (pi == null) {
                    HashMap map = new HashMap();
                    map.put("testFalse", Boolean.FALSE);
                    map.put("testTrue", Boolean.TRUE);
                    attributes.put("scrittura-varData", map);

                } else {
                    attributes.put("scrittura-varData", pi);
                }
            }
        } catch (Exception e) {
            log.error("Error while fetching variables for: " + ((ProductInstanceLocal) pi).getCommonRefId());
            throw new RuntimeException("Error while fetching variables for: " +
                    ((ProductInstanceLocal) pi).getCommonRefId());
        }
    }

    /**
     * BeanShell evaluates the condition unless the system property wordml.expression.bshparser is
     * exactly "false"; when it is unset or holds any other value, the internal parser is skipped.
     */
    public boolean evaluate(HashMap attributes, String condition, Object pi, WordMLDocument doc) {
        //Custom expression parser (disabled by default)
        if (System.getProperty("wordml.expression.bshparser") == null ||
                !"false".equals(System.getProperty("wordml.expression.bshparser"))) {
            return (new WordMLBeanShell()).evaluate(condition, (ProductInstanceLocal) pi, doc);
        } else {
            try {
                // The variable map is built lazily through prepareContext the first time this
                // attributes map is used, so later conditions against the same map reuse it.
                HashMap varData = (HashMap) attributes.get("scrittura-varData");
                if (varData == null) {
                    prepareContext(attributes, pi);
                    varData = (HashMap) attributes.get("scrittura-varData");
                }
                // ScritturaValueFetcher resolves names in the condition from the variable map and
                // from the document's traversal context, which holds loop variables bound while
                // the template is walked.
                boolean val = ExpressionParser.evaluateExpression(condition,
                        new ScritturaValueFetcher(varData, doc
                                .getTraversalContext()));
                return val;
            } catch (Exception e) {
                //Fall back to BSH if there is any error!
                log.warn("Internal Evaluation Failed, using BSH: " + e.getMessage(), e);
                return (new WordMLBeanShell()).evaluate(condition, (ProductInstanceLocal) pi, doc);
            }
        }
    }

    /**
     * Non-expression evaluation goes through BeanShell only; a pi that is not a
     * ProductInstanceLocal, such as a HashMap, is passed on as null.
     */
    public Object evaluateExpression(String condition, Object pi, WordMLDocument doc) {
        return (new WordMLBeanShell()).evaluateExpression(condition,
                (pi instanceof ProductInstanceLocal) ? (ProductInstanceLocal) pi : null, doc);
    }

    public String getLocalPort() {
        return ScritturaConfig.getInstance().getLocalPort();
    }

    public Object getValue(Object pi, String name, WordMLDocument doc) {
        return getValue(null, pi, name, doc);
    }

    /**
     * The name "CRID" is answered from the instance's common reference id, or from the map's
     * "CRID" entry when pi is a HashMap. Other names go to getValue on the instance or to a plain
     * map lookup. The attributes argument is not used.
     */
    public Object getValue(HashMap attributes, Object pi, String name, WordMLDocument doc) {
        if (name.equals("CRID")) {
            if (pi instanceof ProductInstanceLocal) {
                return ((ProductInstanceLocal) pi).getCommonRefId();
            }
            return ((HashMap) pi).get("CRID");
        }
        try {
            if (pi instanceof ProductInstanceLocal) {
                return ((ProductInstanceLocal) pi).getValue(name);
            }
            return ((HashMap) pi).get(name);
        } catch (Exception e) {
            log.error(
                    "Cannot get value: " + name + " from " + ((ProductInstanceLocal) pi).getCommonRefId());
            throw new RuntimeException("Cannot get value: " + name + " from " +
                    ((ProductInstanceLocal) pi).getCommonRefId());
        }
    }

    /**
     * Looks the document up by title as getDocFromPI does and writes its resource data back with
     * the visible flag cleared.
     */
    public static void setInvisible(ProductInstanceLocal pi, String title) throws FinderException,
            ResourceException {
        ResourceLocal res = getDocFromPI(pi, title);

        ResourceData data = res.getData();
        data.setVisible(false);
        res.setData(data);
    }

    /**
     * Maps an internal name to the name shown to users: the base name, with subscripts handled by
     * VariableBaseName, is looked up in the product definitions. If no base name can be taken, the
     * input is returned unchanged; if no definition exists, the base name is returned.
     */
    public String findVariableName(String internalName) {
        String name = VariableBaseName.getVariableBaseName(internalName);
        if (name == null) {
            return internalName;
        }
        VariableDefinition def = ProductFactory.getVariableDef(name);
        if (def != null) {
            return def.getVisibleName();
        } else {
            return name;
        }
    }

    /**
     * Sends the serialized WordML to the conversion client with the configured directory; unlike
     * getPdf, any failure is logged and rethrown as a GenerationException.
     */
    public static byte[] convertToPdf(WordMLDocument xml)
            throws GenerationException {
        try {
            byte[] pdf = WordMLSupportClient.topdf(CustomProperties.getDirectory(), xml.toString());
            return pdf;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new GenerationException(e.getMessage());
        }
    }

    /**
     * Returns null when the value is empty, passes validation, has an unlisted value type or
     * belongs to a variable missing from the product definition. Otherwise it returns a readable
     * error message instead of throwing, so callers test the result for null.
     */
    public String processOther(String variableName, String variableValue, Object pi,
                               String userPrincipal) {

        String productType = ((ProductInstanceLocal) pi).getProductType();

//Validating data according to the variable's value type
        if (variableValue.equals(""))
            return null;

        // Subscripts are removed before the lookup, so "amt[2]" is checked against the definition
        // of the variable "amt".
        String baseVariableName = VariableBaseName.getVariableBaseName(variableName);
        ProductDefinition prodDef = ProductFactory.getProductDef(productType);
        VariableDefinition varDef = prodDef.getVariable(baseVariableName);

        if (varDef != null) {
            String valueType = varDef.getValueType();

            if (valueType.equals("Integer")) {
                try {
                    validateInteger(variableValue);
                } catch (Exception e) {
                    log.error("Invalid input value for " + baseVariableName + ": " + variableValue +
                            ". Integer input required",
                            e);
                    return "Invalid input value for " + baseVariableName + ": " + variableValue +
                            ". Integer input required";
                }

            } else if (valueType.equals("Double")) {
                try {
                    validateDouble(variableValue);
                } catch (Exception e) {
                    log.error("Invalid input value for " + baseVariableName + ": " + variableValue +
                            ". Double input required",
                            e);
                    return "Invalid input value for " + baseVariableName + ": " + variableValue +
                            ". Double input required";
                }

            } else if (valueType.equals("CurrencyAmount")) {
                try {
                    validateCurrencyAmount(variableValue);
                } catch (Exception e) {
                    log.error("Invalid input value for " + baseVariableName + ": " + variableValue +
                            ". Valid currency amount format required",
                            e);
                    return "Invalid input value for " + baseVariableName + ": " + variableValue +
                            ". Valid currency amount format required";
                }

            } else if (valueType.equals("Date")) {
                try {
                    validateDate(variableValue, userPrincipal);
                } catch (Exception e) {
                    log.error("Invalid input value for " + baseVariableName + ": " + variableValue +
                            ". Valid date format required",
                            e);
                    return "Invalid input value for " + baseVariableName + ": " + variableValue +
                            ". Valid date format required";
                }

            } else if (valueType.equals("OneOf")) {
                try {
                    // OneOf and MultipleOf take their legal values from the first validation entry
                    // of the variable definition only.
                    validateOneOf(variableValue, varDef.getValidation(0).getLegalValues().getValues());
                } catch (Exception e) {
                    log.error("Invalid input value for " + baseVariableName + ": " + variableValue +
                            ". Valid oneOf value required",
                            e);
                    return "Invalid input value for " + baseVariableName + ": " + variableValue +
                            ". Valid oneOf value required";
                }

            } else if (valueType.equals("MultipleOf")) {
                try {
                    validateMultipleOf(variableValue, varDef.getValidation(0).getLegalValues().getValues());
                } catch (Exception e) {
                    log.error("Invalid input value for " + baseVariableName + ": " + variableValue +
                            ". Valid MultipleOf value required",
                            e);
                    return "Invalid input value for " + baseVariableName + ": " + variableValue +
                            ". Valid MultipleOf value required";
                }
            }

        } else {
            log.warn("Cannot validate " + baseVariableName +
                    ". This variable is NOT found in product definition: " + productType);
        }
        return null;
    }


    /**
     * Throws NumberFormatException for any text that is not a 32-bit integer, including
     * "3000000000", which overflows.
     */
    protected static void validateInteger(String variableValue) {
        Integer.parseInt(variableValue);
    }

    protected static void validateDouble(String variableValue) {
        Double.parseDouble(variableValue);
    }

    /**
     * Tries three parsers in turn, and a value is accepted by the first one that parses: a
     * DecimalFormat for the default locale, then DEFAULT_FORMAT with en-US symbols, then
     * ALT_DEFAULT_FORMAT. Only a failure of the last one reaches the caller, as a ParseException.
     * DecimalFormat.parse reads from the start of the text and may not use all of it.
     */
    protected static void validateCurrencyAmount(String variableValue)
            throws ParseException {

        DecimalFormat df = new DecimalFormat();
        try {
            df.parse(variableValue);
        } catch (Exception e) {
            log.warn("toStorageString : Unable to parse with no format, String Object " +
                    variableValue + " : " + e.getMessage());
            df =
                    new DecimalFormat(DEFAULT_FORMAT,
                            DEFAULT_SYMBOLS);
            try {
                df.parse(variableValue);
            } catch (Exception e2) {
                log.warn("toStorageString : Unable to parse with " + DEFAULT_FORMAT +
                        " String Object " + variableValue + " : " + e2.getMessage());
                df =
                        new DecimalFormat(ALT_DEFAULT_FORMAT,
                                DEFAULT_SYMBOLS);
                df.parse(variableValue);
            }
        }
    }

    /**
     * en-US symbols fix the grouping separator as a comma and the decimal separator as a dot,
     * whatever the server's default locale is.
     */
    protected static final Locale LOCAL_LOCALE = new Locale("en", "US");
    protected static final DecimalFormatSymbols DEFAULT_SYMBOLS =
            new DecimalFormatSymbols(LOCAL_LOCALE);
    /**
     * Tried in array order by validateDate, after the configured formats; the first pattern that
     * parses wins.
     */
    protected static String[] DATE_FORMATS =
        {
            "MM/dd/yy", "MM-dd-yy", "dd.MM.yy", "dd/MM/yy", "MMM dd, yy",
            "yyyyMMdd", "yyyy-MM-dd", "yy MM dd", "dd-MMM-yy", "dd/MMM/yy",
            "MMM/dd/yy", "dd MMM yy", "dd MMMM yy", "MMMM dd, yy",
            "MMM dd, yy", "MMM-dd-yy", "MMMM-dd-yy"
        };

    /**
     * Legal values are compared exactly, with equals, so case and surrounding spaces count. An
     * empty legal list rejects every part.
     */
    protected static void validateMultipleOf(String variableValue, ArrayList legalValues)
            throws Exception {
        int length = legalValues.size();
        int j;

        ArrayList parts = new ArrayList(); // strings that contain values for "multipleOf" portion of input variable
        int commaIndex = -1;
        int start = 0;
        // Each pass adds the substring that ends at the next comma. If no comma is found on the
        // first pass, start stays 0 and the whole value becomes the only part.
        do {
            start = commaIndex + 1;
            commaIndex = variableValue.indexOf(",", start);
            if (commaIndex != -1) {
                String part = variableValue.substring(start, commaIndex);
                parts.add(part);
            }
        } while (commaIndex != -1);
        if (start == 0) { // only one value present
            parts.add(variableValue);
        }

        //Checking each value for presence in legalValue array
        boolean isValueFound;
        for (j = 0; j < parts.size(); j++) {
            isValueFound = false;
            for (int i = 0; i < length && !isValueFound; i++) {
                if (((String) legalValues.get(i)).equals(parts.get(j))) {
                    isValueFound = true;
                }
            }
            if (!isValueFound) {
                throw new Exception("multipleOf value not found: " + parts.get(j));
            }
        }
    }

    /**
     * The counter starts at -4 so the first four attempts use the configured patterns, in the
     * order date format, parse format, date format, parse format. From 0 onward it walks
     * DATE_FORMATS. The first successful parse ends the loop, and every parse error is swallowed.
     */
    protected static void validateDate(String variableValue, String userPrincipal)
            throws Exception {
        SimpleDateFormat dateFormatter;

        Date formattedDate = null;
        int i = -4;
        int length = DATE_FORMATS.length;
        do {
            try {

                if ((i == -2) || (i == -4)) {
                    dateFormatter =
                            new SimpleDateFormat(ScritturaConfig.getInstance().getDateFormat());
                } else
                    //check according to local settings as well
                    if ((i == -1) || (i == -3)) {
                        dateFormatter =
                            new SimpleDateFormat(ScritturaConfig.getInstance().getDateParseFormat());
                    } else {
                        dateFormatter = new SimpleDateFormat(DATE_FORMATS[i]);
                    }

                formattedDate = dateFormatter.parse(variableValue);
                break;
            } catch (Exception e) {
            }
        } while (i++ < length);

        // The value is rejected only when no pattern produced a date. SimpleDateFormat is lenient
        // by default and may parse just a leading part of the text.
        if (formattedDate == null) {
            throw new Exception("Unparsable Date: " + variableValue);
        }
    }

    /**
     * A linear scan using exact, case-sensitive string equality; the loop stops at the first
     * match.
     */
    public static void validateOneOf(String variableValue, ArrayList legalValues)
            throws Exception {
        int length = legalValues.size();
        int i;
        boolean isValueFound = false; // true if single value is found in "oneOf" field of given variableName

        //Checking each value for presence in legalValue array
        for (i = 0; i < length && !isValueFound; i++) {
            if (((String) legalValues.get(i)).equals(variableValue)) {
                isValueFound = true;
            }
        }
        if (!isValueFound) {
            throw new Exception("oneOf value not found: " + variableValue);
        }
    }

    /**
     * Gathers the resources of type codes 2 and 3 under the instance's document-manager folder and
     * returns the first whose first index entry equals the title, or null if none matches. Sorting
     * with ResourceTitleSorter first decides which resource wins when several share a title.
     */
    public static ResourceLocal getDocFromPI(ProductInstanceLocal pi, String title)
            throws FinderException, ResourceException {
        ArrayList children = new ArrayList();
        Collection found =
                IpiDocmgrFactoryUtil.getFactory().getResourceLocalHome().findByParentIdandTypeNS(pi
                        .getDocmgrFolder(), 2);
        children.addAll(found);
        found =
                IpiDocmgrFactoryUtil.getFactory().getResourceLocalHome().findByParentIdandTypeNS(pi
                        .getDocmgrFolder(), 3);
        children.addAll(found);

        Collections.sort(children, new ResourceTitleSorter(true));
        Iterator iterator;

        iterator = children.iterator();
        while (iterator.hasNext()) {
            ResourceLocal doc = (ResourceLocal) iterator.next();
            ResourceData data = doc.getData();
            if (title.equals(data.index[0])) {
                return doc;
            }
        }
        return null;
    }

    /**
     * Reads "name", "name[i]" or "name[i][j]" from the map. For "x[1][2]", tempArray is "1][2]",
     * the inner '[' is at 2, so index0 comes from "1" and index1 from "2". A subscript that is not
     * a number goes to ArrayUtil.getIntForChar. A subscripted value must be an Object[] at each
     * level, or a RuntimeException is thrown.
     */
    private Object decode(String adjustedName, HashMap map) {
        int pos = adjustedName.indexOf('[');
        String varName;
        int index0 = -1;
        int index1 = -1;

        if (pos == -1) {
            varName = adjustedName;
        } else {
            varName = adjustedName.substring(0, pos);
            String tempArray = adjustedName.substring(pos + 1);
            pos = tempArray.indexOf('[');
            if (pos == -1) {
                try {
                    index0 = Integer.parseInt(tempArray.substring(0, tempArray.length() - 1));
                } catch (Exception e) {
                    index0 = ArrayUtil.getIntForChar(tempArray.substring(0, tempArray.length() - 1));
                }
            } else {
                try {
                    index0 = Integer.parseInt(tempArray.substring(0, pos - 1));
                } catch (Exception e) {
                    index0 = ArrayUtil.getIntForChar(tempArray.substring(0, pos - 1));
                }
                try {
                    index1 =
                            Integer.parseInt(tempArray
                                    .substring(pos + 1, tempArray.length() - 1));
                } catch (Exception e) {
                    index1 =
                            ArrayUtil.getIntForChar(tempArray.substring(pos + 1, tempArray
                                    .length() - 1));
                }
            }

        }

        Object value = map.get(varName);
        if (index0 == -1) {
            return value;
        }

        Object arr = map.get(varName);
        if (arr instanceof Object[]) {
            value = ((Object[]) arr)[index0];
        } else {
            throw new RuntimeException("Object is not an array");
        }
        if (index1 == -1) {
            return value;
        }
        arr = value;
        if (arr instanceof Object[]) {
            value = ((Object[]) arr)[index1];
        } else {
            throw new RuntimeException("Object is not an array");
        }
        return value;
    }

    /**
     * Unlike getValueFromFullName, this only reads the traversal context, and a base name missing
     * from it throws instead of falling back to the product instance.
     */
    private Object getDocValue(WordMLDocument doc, String var, Object opi) {
        String adjustedName;
        if (opi instanceof ProductInstanceLocal) {
            adjustedName = adjustArrayName(var, (ProductInstanceLocal) opi, doc);
        } else {
            adjustedName = var;
        }
        String baseName = VariableBaseName.getVariableBaseName(adjustedName);
        if (doc.getTraversalContext().containsKey(baseName)) {
            return decode(adjustedName, doc.getTraversalContext());
        } else {
            throw new RuntimeException("Variable not found: " + adjustedName);
        }
    }

    /**
     * Splits at the first dot outside square brackets, so "a[b.c].d" gives "a[b.c]" and "d". A
     * name without such a dot gives null and the whole name.
     */
    private String[] breakPI(String name) {
        int inBracketCount = 0;

        int pos;
        for (pos = 0; pos < name.length(); pos++) {
            char c = name.charAt(pos);
            if (c == '.' && inBracketCount == 0) {
                return new String[] {name.substring(0, pos), name.substring(pos + 1)};
            } else if (c == '[') {
                inBracketCount++;
            } else if (c == ']') {
                inBracketCount--;
            }
        }
        return new String[] {null, name};
    }

    /**
     * Resolves names such as "doc.x", "pi.x", "crid.x" or "doc.ref.x". An optional doc, request or
     * pi prefix is removed, then breakPI separates an instance reference from the variable.
     */
    Object getValueFromFullName(String varName, WordMLDocument doc,
                                WordMLContext.PiGeneration context, Object opi) {
        String prefix = null;
        String var = null;
        String pi = null;

        //prefix
        if (varName.startsWith("doc.")) {
            prefix = "doc";
            var = varName.substring("doc.".length());
        } else if (varName.startsWith("request.")) {
            prefix = "request";
            var = varName.substring("request.".length());
        } else if (varName.startsWith("pi.")) {
            prefix = "pi";
            var = varName.substring("pi.".length());
        } else {
            var = varName;
        }

        //finding actual name of pi
        String[] split = breakPI(var);
        pi = split[0];
        var = split[1];

        //Checking if prefix is real
        if (prefix != null) {
            if (prefix.length() == 0) {
                throw new RuntimeException("Prefix should not be an empty String");
            } else if (!(prefix.equals("doc") || prefix.equals("request") || prefix.equals("pi"))) {
                // Only "doc", "request" and "pi" can be assigned to prefix above, so this branch
                // that turns an unknown prefix into an instance reference is not reached from
                // those assignments.
                if (pi != null) {
                    throw new RuntimeException(
                            "Syntax error: prefix should be either doc, pi or request, not " + prefix);
                }
                pi = prefix;
                prefix = null;
            }
        }

        //Finding PI or MAP from prefix
        Object piOverride = null;
        // For "doc.x" the variable is read straight from the traversal context. For "doc.ref.x",
        // ref is first read from the context and then used as the instance to read x from.
        if (prefix != null && (prefix.equals("doc") || prefix.equals("request"))) {
            if (pi == null) {
                if (prefix.equals("request")) {
                    throw new RuntimeException("request prefix not yet supported!");
                } else if (prefix.equals("doc")) {
                    // var, in this case must be in doc context
                    // this is the only case where piOverride is not set
                    return getDocValue(doc, var, opi);
                } else {
                    throw new RuntimeException("Code should not be reached");
                }
            } else {
                piOverride = getDocValue(doc, pi, opi);
            }
        }

        //find pi if above stated has not been done
        if (pi != null && piOverride == null) {
            // A reference without a doc prefix is resolved recursively, so "deal.x" first resolves
            // "deal" as a full name and then uses its value as the instance or CRID.
            piOverride = getValueFromFullName(pi, doc, context, opi);
        }

        //Convert piOverride to either null or PI
        if (piOverride != null && !(piOverride instanceof ProductInstanceLocal)) {
            try {
                piOverride =
                (ProductInstanceLocal) IpiScritturaFactoryUtil.getFactory().getProductInstanceLocalHome()
                        .findByCommonRefId(String.valueOf(piOverride));
            } catch (Exception e) {
                throw new RuntimeException("PI cannot be found, CRID=" + piOverride);
            }
        }

        //Adjust name to context
        String adjustedName;
        if (opi instanceof ProductInstanceLocal) {
            adjustedName = adjustArrayName(var, (ProductInstanceLocal) opi, doc);
        } else {
            adjustedName = var;
        }
        String baseName = VariableBaseName.getVariableBaseName(adjustedName);

        //read value from the product instance or map
        if ((prefix != null && prefix.equals("pi")) || pi != null ||
                !doc.getTraversalContext().containsKey(baseName)) {
            if (piOverride != null || opi instanceof ProductInstanceLocal) {
                ProductInstanceLocal piLocal =
                        (ProductInstanceLocal) (piOverride == null ? opi : piOverride);

                // With error checking enabled, a missing product or variable definition is
                // recorded as a global error on the generation context, but the display value is
                // still fetched.
                if (context != null && context.checkForErrors()) {
                    String prod = piLocal.getProductType();
                    ProductDefinition def = ProductFactory.getProductDef(prod);
                    if (def == null) {
                        log.warn("Product not found: " + prod);
                        context.addGlobalError("Product not found: " + prod);
                    } else if (def.getVariable(baseName) == null) {
                        context.addGlobalError("Variable not found in proddef: " + baseName);
                    }
                }

                return piLocal.getDisplayValue(adjustedName, false);
            } else {
                return (String) ((HashMap) opi).get(var);
            }
        } else {
            // Get from doc context
            return decode(adjustedName, doc.getTraversalContext());
        }
    }

    /**
     * Same value rules as resolveFieldName, but the caller supplies an instance or CRID that has
     * already been resolved. With a non-empty format, the raw value is kept only for Date, Integer
     * and Double so format can apply the pattern; every other type falls back to the display
     * value.
     */
    Object getValueFromField(Object piRef, String field, WordMLDocument doc,
                             WordMLContext.PiGeneration context, Object opi, String format,
                             boolean displayValue) {

        String baseName = VariableBaseName.getVariableBaseName(field);
        Object o;
        if (piRef != null || opi instanceof ProductInstanceLocal) {
            ProductInstanceLocal piLocal;
            if (piRef != null) {
                try {
                    if (piRef instanceof ProductInstanceLocal) {
                        piLocal = (ProductInstanceLocal) piRef;
                    } else {
                        piLocal =
                        (ProductInstanceLocal) IpiScritturaFactoryUtil.getFactory().getProductInstanceLocalHome()
                                .findByCommonRefId(String.valueOf(piRef));
                    }
                } catch (Exception e) {
                    throw new RuntimeException("PI cannot be found, CRID=" + piRef);
                }
            } else {
                piLocal = (ProductInstanceLocal) opi;
            }

            if (context != null && context.checkForErrors()) {
                String prod = piLocal.getProductType();
                ProductDefinition def = ProductFactory.getProductDef(prod);
                if (def == null) {
                    log.warn("Product not found: " + prod);
                    context.addGlobalError("Product not found: " + prod);
                } else if (def.getVariable(baseName) == null) {
                    context.addGlobalError("Variable not found in proddef: " + baseName);
                }
            }

            if (format != null && format.length() > 0) {
                try {
                    o = piLocal.getValue(field);
                    if (!(o instanceof Date) && !(o instanceof Integer) && !(o instanceof Double)) {
                        o = piLocal.getDisplayValue(field, false);
                    }
                } catch (Exception ex) {
                    log.error(ex.getMessage(), ex);
                    throw new RuntimeException("Cannot retreive value: " + field);
                }
            } else {
                o = piLocal.getDisplayValue(field, false);
            }
        } else {
            o = (String) ((HashMap) opi).get(field);
        }
        return format(o, format);
    }

    /**
     * Carries the pieces of one field reference parsed by resolveFieldName: crid, name and the two
     * subscripts as raw text, plus the reference rebuilt with evaluated parts and the final
     * formatted value.
     */
    public static class PIField {
        public String crid;
        public String name;
        public String index0;
        public String index1;
        public String reference;

        String value;
    }

    /**
     * Works in three steps: split the text at the last dot outside brackets, evaluate the crid and
     * subscripts as expressions, then read and format the value. For "deal.amt[i][2]", crid is
     * "deal", name is "amt", index0 is "i" and index1 is "2".
     */
    public void resolveFieldName(PIField field, String varName, WordMLDocument doc,
                                 WordMLContext.PiGeneration context, Object opi, String format) {
//1. Split the name into:
//1a crid (everything before the last dot outside brackets)
//1b name
//1c [0] first subscript
//1d [1] second subscript

        int pos = 0;
        int inBracketCount = 0;
        int lastDot = -1;
        int firstBracketAfterLastDot = -1;

        for (pos = 0; pos < varName.length(); pos++) {
            char c = varName.charAt(pos);
            if (c == '.' && inBracketCount == 0) {
                lastDot = pos;
            } else if (c == '[') {
                // Only the first top-level bracket after the latest dot is recorded. For "a[0].b",
                // the bracket at 1 is recorded before the dot at 4 and is then cleared below, so
                // crid becomes "a[0]" and name "b".
                if (inBracketCount == 0 && (firstBracketAfterLastDot < lastDot || lastDot == -1)) {
                    firstBracketAfterLastDot = pos;
                }
                inBracketCount++;
            } else if (c == ']') {
                inBracketCount--;
            }
        }

        if (firstBracketAfterLastDot < lastDot) {
            firstBracketAfterLastDot = -1;
        }

        field.crid = (lastDot == -1) ? null : varName.substring(0, lastDot);
        field.name =
                varName.substring(lastDot + 1, (firstBracketAfterLastDot == -1) ? varName.length() :
                        firstBracketAfterLastDot);

        //Name aquired

        if (firstBracketAfterLastDot != -1) {
            //There is Subscripts
            String arrays = varName.substring(firstBracketAfterLastDot);
            pos = 0;
            inBracketCount = 0;
            int cut = -1;

            for (pos = 0; pos < arrays.length(); pos++) {
                char c = arrays.charAt(pos);
                // Finds where a second top-level bracket group starts. For "[i][2]", cut is 3,
                // giving index0 "i" and index1 "2".
                if (c == '[' && inBracketCount == 0 && pos != 0) {
                    cut = pos;
                    break;
                } else if (c == '[') {
                    inBracketCount++;
                } else if (c == ']') {
                    inBracketCount--;
                }
            }

            if (cut == -1) {
                //One [] set
                field.index0 = arrays.substring(1, arrays.length() - 1);
            } else {
                //two [] sets
                field.index0 = arrays.substring(1, arrays.substring(0, cut).lastIndexOf(']'));
                field.index1 = arrays.substring(cut + 1, arrays.length() - 1);
            }
        }

//2. Eval crid and find PI

        Object piRef = (field.crid != null) ? evaluateExpression(field.crid, opi, doc) : null;
        String piCrid = null;
        // The crid expression may yield an instance directly or a value whose string form is a
        // CRID that is looked up; a missing instance becomes a RuntimeException.
        if (piRef instanceof ProductInstanceLocal) {
            piCrid = ((ProductInstanceLocal) piRef).getCommonRefId();
        } else if (piRef != null) {
            try {
                piCrid = String.valueOf(piRef);
                piRef =
                (ProductInstanceLocal) IpiScritturaFactoryUtil.getFactory().getProductInstanceLocalHome()
                        .findByCommonRefId(piCrid);
            } catch (FinderException e) {
                throw new RuntimeException("Cannot find PIID: " + piRef);
            }
        }

        //crid transformed to PI
        //3. Eval subscripts
        Object index0Val = (field.index0 != null) ? evaluateExpression(field.index0, opi, doc) : null;
        Object index1Val = (field.index1 != null) ? evaluateExpression(field.index1, opi, doc) : null;

        // A subscript is turned into an Integer when its string form parses as one; otherwise the
        // evaluated value, for example a letter, is kept as it is.
        if (index0Val != null) {
            try {
                index0Val = new Integer(Integer.parseInt(String.valueOf(index0Val)));
            } catch (Exception e) {
            }
        }
        if (index1Val != null) {
            try {
                index1Val = new Integer(Integer.parseInt(String.valueOf(index1Val)));
            } catch (Exception e) {
            }

        }

        // The second subscript is added only when the first one evaluated to non-null, so a null
        // index0 leaves just the bare name.
        String access =
                field.name +
                ((index0Val != null) ? ("[" + index0Val + "]" +
                        ((field.index1 != null) ? ("[" + index1Val + "]") : "")) : "");

        // reference holds the resolved form, such as "C123.amt[1][2]", whenever a crid is present,
        // a subscript is missing or an evaluated subscript differs from its literal text.
        if (field.crid != null || field.index0 == null ||
                !field.index0.equals(String.valueOf(index0Val)) ||
                field.index1 == null || !field.index1.equals(String.valueOf(index1Val))) {
            field.reference = ((field.crid != null) ? (piCrid + ".") : "") + access;
        }

        Object val = null;
        if (piRef != null || opi instanceof ProductInstanceLocal) {
            access =
                    adjustArrayName(access, (ProductInstanceLocal) ((piRef != null) ? piRef : opi),
                            doc);
        }

        if (piRef == null && !(opi instanceof ProductInstanceLocal)) {
            val = ((HashMap) opi).get(access);
        } else {
            // The raw value is fetched only when a format is given; without a format, or for types
            // other than Date, Integer and Double, the display value is used instead.
            if (format != null && format.length() > 0) {
                try {
                    val = ((ProductInstanceLocal) ((piRef != null) ? piRef : opi)).getValue(access);
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    throw new RuntimeException("AuditRollback in evaluating expression!" +
                            e.getMessage());
                }
            }
            if (format == null || format.length() == 0 ||
                    !(val instanceof Date) && !(val instanceof Integer) && !(val instanceof Double)) {
                val = ((ProductInstanceLocal) ((piRef != null) ? piRef : opi)).getDisplayValue(access,
                        false);
            }
        }
        field.value = format(val, format);
    }

    /**
     * Applies the format only to Date (SimpleDateFormat) and to Integer or Double (DecimalFormat).
     * For example, Double 1234.5 with "#,##0.00" gives "1,234.50" in an en-US default locale.
     * Other types and empty formats fall back to String.valueOf, and null stays null.
     */
    public String format(Object val, String format) {
        if (format != null && format.length() > 0) {
            try {
                if (val instanceof Date) {
                    return new SimpleDateFormat(format).format((Date) val);
                } else if (val instanceof Integer) {
                    return new DecimalFormat(format).format((Integer) val);
                } else if (val instanceof Double) {
                    return new DecimalFormat(format).format((Double) val);
                }
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
                throw new RuntimeException("Cannot convert value: " + val);
            }
        }
        return (val == null) ? null : String.valueOf(val);
    }

    /**
     * Resolves the element's name attribute to a formatted value, writes it into the element and
     * returns it; a null value is written and returned as an empty string.
     */
    public String setNewValue(WordMLDocument doc, Element e, Object opi,
                              WordMLContext.PiGeneration context, String format) {
        PIField field = new PIField();
        resolveFieldName(field, e.getAttribute("name"), doc, context, opi, format);
        if (field.value == null) {
            field.value = "";
        }
        if (field.reference != null) {
        }
        setNewValue(doc, e, field.value, context);
        return field.value;
    }

    private String getText(Element e) {
        StringBuffer text = new StringBuffer();
        traverseGetText(e, text);
        return text.toString();
    }

    /**
     * Depth-first, in document order, and appends the data of each w:t element's first child,
     * which is cast to Text.
     */
    private void traverseGetText(Element e, StringBuffer sb) {
        if (e.getTagName().equals("w:t")) {
            sb.append(((Text) e.getFirstChild()).getData());
        }
        for (Node child = e.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                traverseGetText((Element) child, sb);
            }
        }
    }

    /**
     * For BeanShell tools whose attributes are "content", the script is taken from the element's
     * visible text and the typographic quote characters are turned into plain double quotes. All
     * children are then removed before the tool runs, and the result is true only when the tool
     * returns Boolean.TRUE.
     */
    public boolean runClassTool(Object pi, Element e, WordMLDocument doc) {
        String attrs = e.getAttribute("attributes");
        if (attrs.equals("content") &&
                (e.getAttribute("classname").equals("com.brarotro.scrittura.util.WordMLBeanShell") ||
                        e.getAttribute("classname").equalsIgnoreCase("bsh"))) {
            attrs = getText(e);
            e.setAttribute("attributes", "content");
//Replace typographic quote characters with plain quotes

            attrs = attrs.replace('\u201d', '\"');
            attrs = attrs.replace('\u201c', '\"');
            attrs = attrs.replace('\u0093', '\"');
            attrs = attrs.replace('\u0094', '\"');

        }

        // The next sibling is read before each removal, because removing a node clears its sibling
        // link.
        Node child = e.getFirstChild();
        while (child != null) {
            Node toRemove = child;
            child = child.getNextSibling();
            e.removeChild(toRemove);
        }
        return (WordMLClassToolHelper.runClassTool(pi, e.getAttribute("classname"), attrs, e, doc).equals(Boolean.TRUE));
    }

    public WordMLDocument getTemplate(String path) {
        return RunInternalWordML.getWordMLTemplate(path);
    }

    /**
     * Empties the element but keeps its first w:r run, from which only w:t, w:pict and w:br
     * children are removed, so run properties and formatting survive. Without such a run, a new
     * one is created through the document's factory.
     */
    public void setNewValue(WordMLDocument doc, Element e, String value,
                            WordMLContext.PiGeneration context) {
        NodeList children = e.getChildNodes();
        Node child = null;
        // The live NodeList shrinks with each removal, so item(0) is always the next remaining
        // child.
        while (children.getLength() > 0) {
            if (children.item(0).getNodeName().equals("w:r") && child == null) {
                child = children.item(0);
                Node next = child.getFirstChild();
                while (next != null) {
                    Node toRemove = next;
                    next = next.getNextSibling();
                    if (toRemove.getNodeName().equals("w:t")) {
                        child.removeChild(toRemove);
                    } else if (toRemove.getNodeName().equals("w:pict")) {
                        child.removeChild(toRemove);
                    } else if (toRemove.getNodeName().equals("w:br")) {
                        child.removeChild(toRemove);
                    }
                }
            }
            e.removeChild(children.item(0));
        }

        if (child == null) {
            child = doc.getFactory().createRorPR(e);
        } else {
            e.appendChild(child);
        }
        if (e.getAttribute("valuetype") != null &&
                e.getAttribute("valuetype").equalsIgnoreCase("image")) {
            if (value != null && !value.equals("")) {
                String decode = value;
                // The value must be an HTML-like image tag, e.g. <img src="/img/a.png"/>. The
                // token src="/img/a.png"/> loses the trailing "/>", the "src=" prefix and the
                // quotes, leaving "/img/a.png". A space inside the path would split the token.
                StringTokenizer tok = new StringTokenizer(decode, " ");
                if (!tok.nextToken().equals("<img")) {
                    throw new RuntimeException("Invalid image value, should start with <img");
                }
                String src = null;
                String elem;
                while (tok.hasMoreTokens()) {
                    elem = tok.nextToken();
                    if (elem.startsWith("src=")) {
                        src = elem;
                    }
                }
                if (src == null) {
                    throw new RuntimeException(
                            "Invalid image value, should contain src=\"...\" attribute");
                }
                if (src.endsWith("/>")) {
                    src = src.substring(0, src.length() - 2);
                }
                src = src.substring("src=".length());
                src = src.replace('\"', ' ');
                src = src.replace('\'', ' ');
                src = src.trim();
                try {
                    ImageIcon ic =
                            new ImageIcon(new URL("http://localhost:" +ScritturaConfig.getInstance().getLocalPort() + src));
                    Image im = ic.getImage();
                    int width = im.getWidth(null);
                    int height = im.getHeight(null);
                    // Size precedence is width over imagewidth over the image's own width, and the
                    // same order applies to height. A non-numeric attribute throws, and the
                    // exception is rethrown as a RuntimeException.
                    if (e.getAttribute("width") != null && e.getAttribute("width").length() > 0) {
                        width = Integer.parseInt(e.getAttribute("width"));
                    } else if (e.getAttribute("imagewidth") != null &&
                            e.getAttribute("imagewidth").length() > 0) {
                        width = Integer.parseInt(e.getAttribute("imagewidth"));
                    }
                    if (e.getAttribute("height") != null && e.getAttribute("height").length() > 0) {
                        height = Integer.parseInt(e.getAttribute("height"));
                    } else if (e.getAttribute("imageheight") != null &&
                            e.getAttribute("imageheight").length() > 0) {
                        height = Integer.parseInt(e.getAttribute("imageheight"));
                    }

                    doc.getFactory().setImageToR(ImageUtil.imageToByteArray(im),
                            Base64.encodeString(e.getAttribute("name"), false), width, height, child);
                } catch (Exception ex) {
                    throw new RuntimeException(ex.getMessage());
                }
            }
        } else {
            doc.getFactory().setTextToR(value, child);
        }
    }

    /**
     * Same conversion as convertToPdf, but client failures are not wrapped in a
     * GenerationException.
     */
    public static byte[] getPdf(WordMLDocument doc) {
        return WordMLSupportClient.topdf(CustomProperties.getDirectory(), doc.toString());
    }

    /**
     * Rewrites "var[i1][i2]" so each subscript matches the kind its definition's subscript limit
     * has: a numeric limit gives numeric subscripts, a non-numeric one gives characters via
     * ArrayUtil. A name without '[' or starting with '[' is returned unchanged.
     */
    private String adjustArrayName(String name, ProductInstanceLocal pi, WordMLDocument doc) {
        String baseName = VariableBaseName.getVariableBaseName(name);
        String prod = pi.getProductType();
        ProductDefinition def = ProductFactory.getProductDef(prod);
        VariableDefinition vdef = (def == null) ? null : def.getVariable(baseName);
        boolean index1IsChar = false;
        boolean index2IsChar = false;

        //var[i1][i2]
        int bracketPos = 0;
        int startPos = 0;
        bracketPos = name.indexOf("[");
        if (bracketPos <= 0) {
//no index
            return name;
        }
        baseName = name.substring(0, bracketPos);
        startPos = bracketPos + 1;
        bracketPos = name.indexOf("]", startPos);
        String index1 = name.substring(startPos, bracketPos);

        // subscript limit decides whether the index is numeric or a character
        try {
            // Without a definition, the subscript text itself decides whether the index is numeric
            // or a character.
            Integer.parseInt((vdef == null) ? index1 : vdef.getSubscript1Limit());
            index1IsChar = false;
        } catch (Exception e) {
            ArrayUtil.getIntForChar((vdef == null) ? index1 : vdef.getSubscript1Limit());
            index1IsChar = true;
        }

        startPos = bracketPos + 1;
        bracketPos = name.indexOf("[", startPos);
        String index2;
        if (bracketPos <= 0) {
//no index2
            index2 = null;
        } else {
            startPos = bracketPos + 1;
            bracketPos = name.indexOf("]", startPos);
            index2 = name.substring(startPos, bracketPos);
            log.debug("index2=" + index2);
        }

        // Only subscripts longer than one character are evaluated: "07" becomes "7", while "idx"
        // is resolved through getValueFromFullName. A single character such as "i" is kept
        // literally and only converted below.
        if (index1.length() > 1) {
            try {
                int i = Integer.parseInt(index1);
                index1 = Integer.toString(i);
            } catch (Exception e) {
//Evaluation needs to be used
                index1 =
                        String.valueOf(getValueFromFullName(index1, doc, null, pi));
            }
        }

        // Converts between forms: a numeric value becomes a character when the limit is a
        // character, and a character becomes a number through ArrayUtil.getIntForChar when the
        // limit is numeric.
        if (index1IsChar) {
            try {
                index1 = String.valueOf(ArrayUtil.getCharForInt(Integer.parseInt(index1)));
            } catch (Exception e) {
//no conversion
            }
        } else {
            try {
                index1 = Integer.toString(Integer.parseInt(index1));
            } catch (Exception e) {
                index1 = Integer.toString(ArrayUtil.getIntForChar(index1));
            }
        }

        if (index2 == null) {
            String var = baseName + "[" + index1 + "]";

            return var;
        }

        try {
            // The second subscript follows the same rules as the first, checked against the
            // definition's second subscript limit.
            Integer.parseInt((vdef == null) ? index2 : vdef.getSubscript2Limit());
            index2IsChar = false;
        } catch (Exception e) {
            ArrayUtil.getIntForChar((vdef == null) ? index2 : vdef.getSubscript2Limit());
            index2IsChar = true;
        }

        if (index2.length() > 1) {
            try {
                int i = Integer.parseInt(index2);
                index2 = Integer.toString(i);
            } catch (Exception e) {
//Evaluation needs to be used
                index2 =
                        String.valueOf(getValueFromFullName(index2, doc, null, pi));
            }
        }

        if (index2IsChar) {
            try {
                index2 = String.valueOf(ArrayUtil.getCharForInt(Integer.parseInt(index2)));
            } catch (Exception e) {
//no conversion
            }
        } else {
            try {
                index2 = Integer.toString(Integer.parseInt(index2));
            } catch (Exception e) {
                index2 = Integer.toString(ArrayUtil.getIntForChar(index2));
            }
        }
        // The base name here is the text before the first bracket, not the VariableBaseName result
        // used earlier for the definition lookup.
        String var = baseName + "[" + index1 + "][" + index2 + "]";

        return var;
    }


}
