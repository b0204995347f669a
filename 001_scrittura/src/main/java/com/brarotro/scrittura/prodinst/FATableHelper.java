package com.brarotro.scrittura.prodinst;

import com.brarotro.scrittura.proddef.ProductFactory;
import com.brarotro.scrittura.proddef.VariableDefinition;

/**
 * Variable definitions behind the columns of the flat-attribute tables (column VAR<n> holds the
 * variable whose id is n).
 */
public final class FATableHelper {
	public static VariableDefinition findVariableDef(String var) {
		return ProductFactory.getVariableDef(var);
	}

	/**
	 * Definition of the variable kept in a VAR<n> column, or null when no variable has id n.
	 */
	public static VariableDefinition getColumnVariableDefinitionNoCache(String column) {
		// Example: "VAR12" gives id 12. The number must start at the fourth character, else
		// NumberFormatException.
		String name = VariableNameMap.getName(Integer.valueOf(column.substring(3)));
		return name == null ? null : findVariableDef(name);
	}
}
