package com.brarotro.scrittura.prodinst;

import com.brarotro.scrittura.proddef.VariableDefinition;
import com.brarotro.scrittura.remote.VariableData;

/**
 * Values of product variables as stored text and SQL literals.
 */
public class ProductVariableBean {
	/**
	 * Stored text of a value, as its value type keeps it (see VariableImpl.toStorageString).
	 */
	public static String toStorageString(VariableDefinition vdef, VariableData data) throws Exception {
		// The value object wins over its text. A value type that VariableImplLoader never
		// registered gives null here, and then a NullPointerException.
		return VariableImpl.getImpl(vdef.getValueType())
			.toStorageString(data.value != null ? data.value : data.valueStr);
	}

	/** SQL string literal: quoted, inner quotes doubled */
	public static String makeStringLiteral(String s) {
		return "'" + s.replace("'", "''") + "'";
	}
}
