/*
 * Local home that creates a ticket from message text or finds one by its Integer id.
 */
package com.brarotro.scrittura.remote;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

public interface MessageTicketLocalHome  extends EJBLocalHome
{
   public MessageTicketLocal create(String messageTxt) throws CreateException;
   
   public MessageTicketLocal findByPrimaryKey(Integer messageId) throws FinderException;
}
