// Stands in for the document manager's remote resource home (see ResourceHomeImpl).
package com.brarotro.docmgr.remote;

import java.rmi.RemoteException;

import javax.ejb.FinderException;

public interface ResourceHome {
	public Resource findByPrimaryKey(Integer id) throws FinderException, RemoteException;
}
