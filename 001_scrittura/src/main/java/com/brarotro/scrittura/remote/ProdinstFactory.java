/*
 * Static shortcuts over IpiScritturaFactoryUtil.getFactory for the product instance and message
 * ticket homes. It also converts a remote ProductInstance to its local view by primary key. Every
 * call goes through getFactory, so home caching and FactoryException behaviour come from there.
 */
package com.brarotro.scrittura.remote;

import java.rmi.RemoteException;

import javax.ejb.FinderException;

import org.apache.log4j.Category;

public final class ProdinstFactory
{
   static Category log = Category.getInstance(ProdinstFactory.class);

   private static ProdinstFactory _inst = null;
   static
   {
      // Created eagerly when the class loads, so getInstance never returns null.
      _inst = new ProdinstFactory();
   }
   public static ProdinstFactory getInstance()
   {
      return _inst;
   }
   private ProdinstFactory()
   {
   }

   public static com.brarotro.scrittura.remote.ProductInstanceHome getProductInstanceHome()
   {
      return IpiScritturaFactoryUtil.getFactory().getProductInstanceHome();
   }

   public static com.brarotro.scrittura.remote.ProductInstanceLocalHome getProductInstanceLocalHome()
   {
      return IpiScritturaFactoryUtil.getFactory().getProductInstanceLocalHome();
   }

   public static MessageTicketLocalHome getMessageTicketLocalHome()
   {
      return IpiScritturaFactoryUtil.getFactory().getMessageTicketLocalHome();
   }

   public static ProductInstanceLocal getLocalProductInstance(com.brarotro.scrittura.remote.ProductInstance piR)
      throws FinderException
   {
   	  try
   	  {
   	  	  com.brarotro.scrittura.remote.ProductInstanceLocal pi
			 = ProdinstFactory.getProductInstanceLocalHome().findByPrimaryKey((Integer)piR.getPrimaryKey());
   	  	  return pi;
   	  }
   	  catch(RemoteException e)
      {
         log.debug("Caught remote exception in getLocalProductInstance: "+e.getMessage(),e);
         log.error("Caught remote exception in getLocalProductInstance: "+e.getMessage(),e);
         // Only the message is carried over; the RemoteException is logged but not attached to the
         // FinderException.
         throw new FinderException(e.getMessage());
      }
   }
}
