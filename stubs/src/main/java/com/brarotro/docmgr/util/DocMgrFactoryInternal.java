// Stands in for the document manager's in-server factory: gives the local resource home.
package com.brarotro.docmgr.util;

import com.brarotro.docmgr.remote.IpiDocmgrFactoryUtil;
import com.brarotro.docmgr.remote.ResourceLocalHome;

public class DocMgrFactoryInternal {
	private static final DocMgrFactoryInternal instance = new DocMgrFactoryInternal();

	public static DocMgrFactoryInternal getInstance() {
		return instance;
	}

	public ResourceLocalHome getLocalHome() {
		return IpiDocmgrFactoryUtil.getFactory().getResourceLocalHome();
	}
}
