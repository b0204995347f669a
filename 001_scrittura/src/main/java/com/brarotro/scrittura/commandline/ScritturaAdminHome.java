/*
 * Home interface through which clients create ScritturaAdmin session bean instances.
 */
package com.brarotro.scrittura.commandline;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ScritturaAdminHome extends EJBHome {

    ScritturaAdmin create() throws CreateException, RemoteException;
}
