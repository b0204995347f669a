/*
 * Local EJB home whose create returns a DocmgrScritturaProxy or throws CreateException.
 */
package com.brarotro.scrittura.remote;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface DocmgrScritturaProxyHome extends EJBLocalHome
{
	/**
	 * Returns an instance of DocmgrScritturaProxy.
	 */
	public DocmgrScritturaProxy create() throws CreateException;
}
