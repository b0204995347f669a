/*
 * Remote home that creates a message ticket from its text or finds one by its Integer message id.
 */
package com.brarotro.scrittura.remote;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.FinderException;

public interface MessageTicketHome extends EJBHome
{

   public MessageTicket findByPrimaryKey(Integer messageId) 
      throws FinderException, RemoteException;

   public MessageTicket create(String messageTxt) 
         throws CreateException, RemoteException;
}
