/*
 * Handles number values, written to SQL unquoted, with 0 as the NVL default.
 */
package com.brarotro.scrittura.prodinst;

import java.math.BigDecimal;

/**
 * Numbers (Integer, Double), stored as plain digits.
 */
public class VariableImplNumber extends VariableImpl {
	public boolean SQLNeedsQuotes() {
		return false;
	}

	public String getNVLDefault(boolean isOracle) {
		return "0";
	}

	public String toStorageString(Object value) throws Exception {
		// Avoids exponent form: 1.0E7 is stored as 10000000.
		if (value instanceof Double)
			return BigDecimal.valueOf((Double) value).toPlainString();
		return value == null ? "" : value.toString().trim();
	}
}
