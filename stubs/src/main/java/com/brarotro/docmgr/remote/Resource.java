// Stands in for the document manager's remote resource interface (see ResourceHomeImpl).
package com.brarotro.docmgr.remote;

import java.rmi.RemoteException;

public interface Resource {
	public String getIndex(int i) throws RemoteException;
}
