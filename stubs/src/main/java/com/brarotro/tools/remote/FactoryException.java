// Stand-in for the maker's factory failure (com.brarotro.tools.remote); unchecked, as its callers use it.
package com.brarotro.tools.remote;

public class FactoryException extends RuntimeException {
	public FactoryException(Exception cause) {
		super(cause.getMessage(), cause);
	}
}
