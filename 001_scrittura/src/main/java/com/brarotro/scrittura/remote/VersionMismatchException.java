/*
 * Subclass of ValidationException, so a catch for it must come before any catch for
 * ValidationException.
 */
package com.brarotro.scrittura.remote;

public class VersionMismatchException
	extends ValidationException
{
	public VersionMismatchException() {
		super();
	}
	/**
	 * @param s java.lang.String
	 */
	public VersionMismatchException(String s) {
		super(s);
	}
}
