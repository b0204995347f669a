// Stands in for the document manager's factory lookup: hands out the local factory.
package com.brarotro.docmgr.remote;

public class IpiDocmgrFactoryUtil {
	private static final LocalIpiDocmgrFactory factory = new LocalIpiDocmgrFactory();

	public static LocalIpiDocmgrFactory getFactory() {
		return factory;
	}
}
