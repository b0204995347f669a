package com.brarotro.scrittura.prodinst;

/**
 * Currency amounts (CurrencyAmount): text such as "1,234.50" or "(1,234.50)" is stored as a number.
 */
public class VariableImplMoney extends VariableImplNumber {
	/**
	 * Reads text with the given grouping separator and decimal character; parentheses make it
	 * negative. Throws NumberFormatException for other text.
	 */
	public static Double moneyParser(String text, String thousandsSep, char decimal) {
		String s = text.trim();
		// Only a value wrapped in both parentheses is negative, as with "(1,234.50)" giving
		// -1234.5.
		boolean negative = s.startsWith("(") && s.endsWith(")");
		if (negative) s = s.substring(1, s.length() - 1);
		// Every grouping separator is removed, so "1,234.50" becomes "1234.50".
		double d = Double.parseDouble(s.replace(thousandsSep, "").replace(decimal, '.'));
		return Double.valueOf(negative ? -d : d);
	}

	public String toStorageString(Object value) throws Exception {
		if (value instanceof String && ((String) value).trim().length() > 0)
			value = moneyParser((String) value, ",", '.');
		return super.toStorageString(value);
	}
}
