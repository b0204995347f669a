/*
 * Splits indexed variable names such as base[i] or base[i][j] into the base name and the first or
 * second index.
 */
package com.brarotro.scrittura.util;

public final class VariableBaseName {
	
	
	public static String getVariableBaseName(String varName) {
		varName = varName.trim();
		int i = varName.indexOf("[");
		if (i > -1) {
			return varName.substring(0,i);
		} else {
			return varName;
		}
	}
	
	static String alphabet = "abcdefghijklmnopqrstuvwxyz";
	
	/**
	 * The index text is whatever lies between the first '[' and the next ']', untrimmed; -1 means
	 * there is no bracket pair or the index cannot be read.
	 */
	public static int getArrayIndex1(String name) {
		int p = name.indexOf("[");
		if (p < 0) { return -1;}
		
		int p2 = name.indexOf("]",p);
		if (p2 < 0) { return -1;}
		
		String idx = name.substring(p+1,p2);
	
		return getIndexValue(idx);
	}
	
	public static int getArrayIndex2(String name) {
		int p = name.indexOf("[");
		if (p < 0) { return -1;}
		
		p = name.indexOf("[",p+1);
		if (p < 0) { return -1;}
		
		int p2 = name.indexOf("]",p);
		if (p2 < 0) { return -1;}
		
		String idx = name.substring(p+1,p2);
	
		return getIndexValue(idx);
	}
	
	/**
	 * Numbers are returned as parsed, so "[-1]" also yields -1. A single letter maps
	 * case-insensitively to its 1-based place ("Z" gives 26), any other single character gives 0,
	 * and longer text gives -1.
	 */
	private static int getIndexValue(String idx) {
		try {
			return Integer.parseInt(idx);
		} catch (Exception e) {
			if (idx.length() == 1) {
				idx = idx.toLowerCase();
				return alphabet.indexOf(idx) +1;
			}
			return -1;
		}
	}
	
}
