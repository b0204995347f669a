/*
 * EJB home whose create() produces the ArchiveAdmin remote object that RemoteTool.getArchiveAdmin
 * returns.
 */
package com.brarotro.scrittura.archiving.remote;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ArchiveAdminHome extends EJBHome {
	
	ArchiveAdmin create() throws CreateException, RemoteException;

}
