/*
 * Singleton that finds a workflow item by primary key and type tag: "msgtkt" looks up a message
 * ticket and "prodinst" a product instance, each through its local home. An unknown type is logged
 * as a warning and any lookup failure as an error, and both return null instead of throwing.
 */
package com.brarotro.scrittura.util;

import com.brarotro.scrittura.remote.IpiScritturaFactoryUtil;
import com.brarotro.scrittura.remote.MessageTicketLocalHome;
import com.brarotro.scrittura.remote.ProdinstFactory;
import com.brarotro.workflow.remote.RemoteWorkitemFactory;
import com.brarotro.workflow.remote.WorkitemRemote;

import org.apache.log4j.Category;

public class ScritturaRemoteWorkitemFactory implements RemoteWorkitemFactory {
  private static ScritturaRemoteWorkitemFactory _inst = new ScritturaRemoteWorkitemFactory();
  private static Category log = Category.getInstance(ScritturaRemoteWorkitemFactory.class);

  private ScritturaRemoteWorkitemFactory() {
  }

  public static ScritturaRemoteWorkitemFactory getInstance() {
    return _inst;
  }

  public WorkitemRemote getItem(Integer pk,String type) {
    try {
      // A null type throws here, which is caught below and also yields null.
      if(type.equals("msgtkt")) {
        MessageTicketLocalHome msgHome = IpiScritturaFactoryUtil.getFactory().getMessageTicketLocalHome();
        return msgHome.findByPrimaryKey(pk);
      } else if (type.equals("prodinst")) {
        return ProdinstFactory.getProductInstanceLocalHome().findByPrimaryKey(pk);
      } else {
        log.warn("Unable to get remote workitem, unknown type: "+type);
      }

    } catch (Exception e) {
      log.error("Unable to get remote workitem: "+e.getMessage(),e);
      return null;
    }
    return null;
  }
}
