package com.brarotro.scrittura.prodinst;

/**
 * Text values (String, OneOf, MultipleOf). Oracle reads '' as NULL, hence its blank default.
 */
public class VariableImplString extends VariableImpl {
	public boolean SQLNeedsQuotes() {
		return true;
	}

	/**
	 * The value NVL puts in place of NULL; Oracle gets one blank.
	 */
	public String getNVLDefault(boolean isOracle) {
		return isOracle ? "' '" : "''";
	}
}
