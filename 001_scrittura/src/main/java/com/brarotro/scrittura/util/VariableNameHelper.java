/*
 * Static front for VariableNameMap lookups between names and ids, plus fixed lists of reserved
 * variable names.
 */
package com.brarotro.scrittura.util;

import com.brarotro.scrittura.prodinst.VariableNameMap;

public final class VariableNameHelper {
	
	public static String getName(Integer id) {
		return VariableNameMap.getName(id);
	}
	
	public static Integer getVariableId(String name) {
		return VariableNameMap.getVariableId(name);
	}
	
	public static boolean isExist(String name) {
		return VariableNameMap.isExist(name);
	}
	
	
	/**
	 * Exact, case-sensitive matches against six fixed names; a null name throws.
	 */
	public static boolean isBuiltin(String name) {
		if (name.equals("CommonReferenceID")) return true;
		if (name.equals("ProductInstanceVersion")) return true;
		if (name.equals("UserId")) return true;
		if (name.equals("ProductDefID")) return true;
		if (name.equals("ProductDefDisplay")) return true;
		if (name.equals("isSigned")) return true;
		return false;
	}
	
	/**
	 * Adds three names to the builtin set, so every builtin name is also builtin-or-system, but
	 * not the reverse.
	 */
	public static boolean isBuiltinOrSystem(String name) {
		if (VariableNameHelper.isBuiltin(name)) { return true; }
		if (name.equals("CurrentManualProcess")) { return true; }
		if (name.equals("CurrentManualQueue")) { return true; }
		if (name.equals("CurrentManualQueues")) { return true; }
		return false;
	}
	
}
