// Stand-in for the maker's expression value (com.brarotro.tools.expr): a string, number, boolean or date.
// Numbers compare by value whatever their type, dates by time, anything else by its text.
package com.brarotro.tools.expr;

import java.util.Date;

public class ExprValue implements Comparable<ExprValue> {

	final Object value;

	public ExprValue(String value) {
		this.value = value;
	}

	public ExprValue(int value) {
		this.value = Integer.valueOf(value);
	}

	public ExprValue(double value) {
		this.value = Double.valueOf(value);
	}

	public ExprValue(boolean value) {
		this.value = Boolean.valueOf(value);
	}

	public ExprValue(Date value) {
		this.value = value;
	}

	public int compareTo(ExprValue other) {
		if (value instanceof Number && other.value instanceof Number)
			return Double.compare(((Number) value).doubleValue(), ((Number) other.value).doubleValue());
		if (value instanceof Date && other.value instanceof Date)
			return ((Date) value).compareTo((Date) other.value);
		return toString().compareTo(other.toString());
	}

	public boolean equals(Object other) {
		return other instanceof ExprValue && compareTo((ExprValue) other) == 0;
	}

	public int hashCode() {
		if (value instanceof Number)
			return Double.hashCode(((Number) value).doubleValue());
		return toString().hashCode();
	}

	public String toString() {
		return String.valueOf(value);
	}
}
