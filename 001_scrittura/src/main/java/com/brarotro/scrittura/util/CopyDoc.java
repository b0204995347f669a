package com.brarotro.scrittura.util;

import com.brarotro.docmgr.remote.ResourceLocal;
import com.brarotro.docmgr.util.DocMgrFactoryInternal;
import com.brarotro.docmgr.util.FileData;
import com.brarotro.docmgr.util.ResourceException;
import com.brarotro.scrittura.remote.ProdinstFactory;
import com.brarotro.scrittura.remote.ProductInstanceLocal;
import com.brarotro.workflow.remote.ActivityItemLocal;
import com.brarotro.workflow.remote.AuditRollbackException;
import com.brarotro.workflow.remote.WorkflowClassTool;
import com.brarotro.workflow.remote.WorkitemData;
import com.brarotro.workflow.remote.WorkitemLocal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;

import org.apache.log4j.Category;

/**
 * Copies a single file to a destination specified. Expects the tool attributes to provide 
 * a title, or the product instance's main document will be used. The document will be copied
 * to the specified destination using that same title.
 * 
 */

public class CopyDoc implements WorkflowClassTool {
  
  private static Category log = Category.getInstance(CopyDoc.class);
  
  private CopyDoc() {
  }
  
  public static CopyDoc getInstance() {
    return new CopyDoc();
  }

  /**
   * Returns FALSE for a non-"prodinst" workitem, a missing product instance or any non-EJB
   * failure; an EJBException becomes AuditRollbackException so the caller can roll back.
   */
  public Boolean runTool(ActivityItemLocal item, Map extendedAttributes) throws AuditRollbackException {
    try {
      String title = (String)extendedAttributes.get("title");
      String dest = (String)extendedAttributes.get("dest");
      
      log.debug("Getting ActivityItem");
      WorkitemLocal witem = item.getWorkitemLocal();
      ProductInstanceLocal pi = null;
      log.debug("Getting Remote PI");
      WorkitemData data = witem.getData();
      log.debug(data.getRemoteType() + "." + data.getRemoteId());
      // The remote type must be "prodinst"; any other workitem type is refused before any lookup
      // is attempted.
      if (!data.getRemoteType().equals("prodinst")) {
        log.warn("GenDoc Requested for non-ProductInstance: " + data.getWorkitemId()+"="+data.getRemoteType()+"."+data.getRemoteId());
        return Boolean.FALSE;
      }
      try {
        pi = ProdinstFactory.getProductInstanceLocalHome().findByPrimaryKey(data.getRemoteId());
      } catch (ObjectNotFoundException ex) {
        // The product instance is gone, so the workitem's remote handle is detached before
        // returning FALSE.
        witem.attachRemoteHandle(null, null);
        log.warn("Error getting handle (not found): " + ex.getMessage(), ex);
        return Boolean.FALSE;
      }
      performExtract(pi, title, dest);
      return Boolean.TRUE;
    } catch (EJBException e) {
      throw new AuditRollbackException("rollback");
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      return Boolean.FALSE;
    }
  }
  
  /**
   * Performs the actual document copy.
   * @param pi the product instance
   * @param title the document title; if empty, the product instance's main document is used
   * @param dest the base directory (<commonRefId>_<title><extension> will be appended)
   */
  public static void performExtract(ProductInstanceLocal pi, String title, String dest) throws FinderException, ResourceException, IOException {
    ResourceLocal doc = null;
    Collection docs = null;
    log.debug("Looking for doc");
    log.debug("title: " + title);
    // A null or empty title selects the main document, whose index 0 becomes the title for the
    // output name.
    if (title != null && title.length() > 0) {
      // Resource type 2 in the instance's folder is searched by index 0; only the first match is
      // used.
      docs = DocMgrFactoryInternal.getInstance().getLocalHome().findByParentIdResourceTypeAndIndex0(pi.getDocmgrFolder(), 2, title);
      if (docs.size() == 0) {
        log.warn("Unable to copy document, source not found: " + title + " for PI: " + pi.getCommonRefId());
        // A missing source is only logged, so runTool still returns TRUE.
        return;
      }
      doc = (ResourceLocal)docs.iterator().next();
    } else {
      doc = DocMgrFactoryInternal.getInstance().getLocalHome().findByPrimaryKey(pi.getDocmgrDoc());
      title = doc.getIndex(0);
    }
    log.info("Copying pi " + pi.getCommonRefId() + " doc " + title + " to " + dest);
    
    FileData fd = doc.getFileVersion(doc.getCurrentVersion(), false);
    // Name is dest/<commonRefId>_<title><extension>, e.g. "/out" + "/" + "123" + "_" + "Deal" +
    // ".pdf" gives /out/123_Deal.pdf.
    File fi = new File(dest + "/" + pi.getCommonRefId() + "_" + title + fd.getExtension());
    // Any existing file is overwritten; if write throws, the stream is not closed.
    FileOutputStream out = new FileOutputStream(fi);
    out.write(fd.data);
    out.close();
    log.info("Wrote: " + fd.data.length + " bytes to " + fi.getName());
  }

}
