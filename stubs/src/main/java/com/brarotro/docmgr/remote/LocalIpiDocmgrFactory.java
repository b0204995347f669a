// Stands in for the document manager's local factory: both resource homes are the one JDBC home.
package com.brarotro.docmgr.remote;

public class LocalIpiDocmgrFactory {
	public ResourceLocalHome getResourceLocalHome() {
		return ResourceHomeImpl.home;
	}

	public ResourceHome getResourceHome() {
		return ResourceHomeImpl.home;
	}
}
