/*
 * Wraps an SQL expression in UPPER(...) when enabled, e.g. name becomes UPPER(name); otherwise it
 * is returned unchanged.
 */
package com.brarotro.scrittura.util;

public final class UpperHelper {
	private boolean useUpper=false;
	
	public UpperHelper(boolean use) {
		useUpper=use;
	}
	
	public UpperHelper() {
		useUpper=false;
	}
	
	public String doUpper(String in) {
		if(useUpper)
			return "UPPER("+in+")";
		else
			return in;
		
	}
}
