// Stands in for the document manager's checked error on versions and files.
package com.brarotro.docmgr.util;

public class ResourceException extends Exception {
	public ResourceException(String message) {
		super(message);
	}
}
