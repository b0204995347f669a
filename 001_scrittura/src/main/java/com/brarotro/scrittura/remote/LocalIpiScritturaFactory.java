/*
 * Local EJB view through which callers obtain the homes of the module's beans: message tickets,
 * product instances, the docmgr proxy, cron, admin, long strings, variable names, product
 * variables, annotations and references.
 */
package com.brarotro.scrittura.remote;

import com.brarotro.scrittura.commandline.ScritturaAdminHome;
import com.brarotro.scrittura.prodinst.AnnotationHome;
import com.brarotro.scrittura.prodinst.LongStringHome;
import com.brarotro.scrittura.prodinst.ProductVariableHome;
import com.brarotro.scrittura.prodinst.VariableNameHome;

import javax.ejb.EJBLocalObject;

public interface LocalIpiScritturaFactory extends EJBLocalObject
{
   public MessageTicketHome getMessageTicketHome();
         
   public ProductInstanceHome getProductInstanceHome();

   public DocmgrScritturaProxyHome getDocmgrScritturaProxyHome();

   public ScritturaCronHome getScritturaCronHome();

   public ScritturaAdminHome getScritturaAdminHome();

   // ejb local home references
   public MessageTicketLocalHome getMessageTicketLocalHome();
   public LongStringHome getLongStringHome();
   public VariableNameHome getVariableNameHome();
   public ProductVariableHome getProductVariableHome();
   /**
    * IpiScritturaFactoryUtil.getFactory calls this on a freshly created factory to check that its
    * cached home still works.
    */
   public ProductInstanceLocalHome getProductInstanceLocalHome();
   public AnnotationHome getAnnotationHome();
   public ReferenceHome getReferenceHome();
}
