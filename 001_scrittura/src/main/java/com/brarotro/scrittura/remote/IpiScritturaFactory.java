/*
 * Remote EJB interface that hands out the remote homes for message tickets and product instances.
 */
package com.brarotro.scrittura.remote;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface IpiScritturaFactory extends EJBObject
{
   public MessageTicketHome getMessageTicketHome() throws RemoteException;
         
   public ProductInstanceHome getProductInstanceHome() throws RemoteException;			
         
}
