/*
 * Builds SQL fragments that treat a NULL column as a blank default, choosing Oracle syntax or the
 * other dialect from the configured database name. doNVL wraps an expression in a null-replacing
 * call, and doCompare adds IS NULL or IS NOT NULL clauses so that blank comparisons also match
 * NULL values.
 */
package com.brarotro.scrittura.util;

import com.brarotro.scrittura.config.ScritturaConfig;
import com.brarotro.scrittura.proddef.VariableDefinition;
import com.brarotro.scrittura.prodinst.FATableHelper;
import com.brarotro.scrittura.prodinst.VariableImpl;

public final class NVLHelper {
    /**
     * Caches the database check after its first use; null means the configuration has not been
     * read yet.
     */
    private static Boolean isOracleB = null;
    public NVLHelper(boolean useNVL) {}
    public NVLHelper() {}

    private static boolean _isOracle() {
       if (isOracleB == null) isOracleB = new Boolean(
          ScritturaConfig.getInstance().getDb().equals("oracle")) ;
       return isOracleB.booleanValue();
    }
    public boolean isOracle() {return _isOracle();}

    /**
     * The default depends on the value type of the variable behind column "VAR"+varId. Example:
     * varId 7 on Oracle with no definition found gives " NVL(in , ' ')", with a leading space.
     */
    public String doNVL(String in, Integer varId) {
        VariableDefinition vdef = FATableHelper.getColumnVariableDefinitionNoCache(
            "VAR"+ varId);
        String nvlDefault;
        if (vdef == null)
            nvlDefault = isOracle()? "' '" : "''";
        else
            nvlDefault = VariableImpl.getImpl(vdef.getValueType()).
                getNVLDefault(isOracle());
        return (isOracle()? " NVL" : " ISNULL") +"("+ in +" , "+ nvlDefault + ")";
    }
    
    /**
     * Examples: x, "=", "''" gives "((x = ' ') OR x IS NULL)"; x, "<>", "''" gives "((x <> ' ')
     * AND x IS NOT NULL)"; x, "<>", "'a'" gives "((x <> 'a') OR x IS NULL)"; any other pair stays
     * "(x op v)".
     */
    public String doCompare(String varName, String operator, String value) {
    	boolean needNULL, isOR, isISNULL;
    	if ("''".equals(value.trim()) || "' '".equals(value.trim())) {
    		needNULL = true;
    		isOR = operator.trim().equals("=");
    		isISNULL = operator.trim().equals("=");
    		value = "' '";
    	} else {
    		if (operator.trim().equals("<>")) {
    			needNULL = true;
    			isOR = true;
    			isISNULL = true;
    		} else {
    			needNULL = false;
    			isOR = false;
    			isISNULL = false;
    		}
    	}
    	String basic = "("+ varName +" "+ operator +" "+ value +")";
        if (needNULL) return "("+ basic + (isOR? " OR " : " AND ") +
        		varName + (isISNULL? " IS NULL" : " IS NOT NULL") + ")";
        return basic;
    }
}
