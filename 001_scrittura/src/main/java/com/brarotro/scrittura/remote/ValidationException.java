/*
 * Checked exception, so callers of any declaring method must catch or rethrow it.
 */
package com.brarotro.scrittura.remote;

public class ValidationException
	extends Exception
{
	public ValidationException() {
		super();
	}
	/**
	 * @param s java.lang.String
	 */
	public ValidationException(String s) {
		super(s);
	}
}
