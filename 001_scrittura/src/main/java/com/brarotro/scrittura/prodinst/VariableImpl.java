package com.brarotro.scrittura.prodinst;

import java.util.HashMap;

/**
 * What a value type (valueType of a VariableDefinition) means for storage and SQL.
 * VariableImplLoader registers one implementation per value type.
 */
public abstract class VariableImpl {
	/**
	 * Filled only through register. A value type never registered maps to null, and registering
	 * the same name again replaces the earlier entry.
	 */
	private static HashMap<String, VariableImpl> impls = new HashMap<String, VariableImpl>();

	static void register(String valueType, VariableImpl impl) {
		impls.put(valueType, impl);
	}

	public static VariableImpl getImpl(String valueType) {
		return impls.get(valueType);
	}

	/** true when a stored value is written to SQL as a quoted literal */
	public abstract boolean SQLNeedsQuotes();

	/** SQL literal that NVL (Oracle) or ISNULL (otherwise) puts in place of a NULL column */
	public abstract String getNVLDefault(boolean isOracle);

	/** text kept in the VAR<n> column for a value (its object or its text) */
	public String toStorageString(Object value) throws Exception {
		// Null is kept as empty text.
		return value == null ? "" : value.toString();
	}
}
