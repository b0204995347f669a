/*
 * Remote EJB home; create returns an IpiScritturaFactory or throws CreateException or
 * RemoteException.
 */
package com.brarotro.scrittura.remote;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface IpiScritturaFactoryHome extends EJBHome
{
   public IpiScritturaFactory create() 
         throws CreateException, RemoteException;
}
