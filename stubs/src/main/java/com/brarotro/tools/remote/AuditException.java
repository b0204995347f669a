// Stand-in for the maker's audit failure (com.brarotro.tools.remote).
package com.brarotro.tools.remote;

public class AuditException extends Exception {
	public AuditException(String message) {
		super(message);
	}
}
