package com.brarotro.scrittura.util;

import com.brarotro.docmgr.remote.ResourceLocal;
import com.brarotro.docmgr.util.DocMgrFactoryInternal;
import com.brarotro.docmgr.util.FileData;
import com.brarotro.scrittura.remote.ProductInstanceLocal;
import com.brarotro.workflow.remote.AuditRollbackException;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collection;

import javax.ejb.EJBException;

import org.apache.log4j.Category;

/**
 * Performs tasks for specific doc (copy/write to file). Used by other "Tool" classes or nodes.
 * 
 */

public final class CopyDocUtil {

  private static Category log = Category.getInstance(CopyDocUtil.class);

  /**
   * Writes the document and then the control file, in that order; returns FALSE if either write
   * fails.
   */
  public static Boolean copyDocAndGenerateControlFile(
      ProductInstanceLocal pi, String title, String destFile,
      String controlText, String controlFile) throws AuditRollbackException {
    try {

      // No prepend text here, so destFile holds the document bytes only.
      performExtract(pi, title, destFile, null);
      writeControlFile(controlFile, controlText);

      return Boolean.TRUE;
    } catch (EJBException e) {
      throw new AuditRollbackException("rollback");
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      return Boolean.FALSE;
    }
  }

  /**
   * Performs the actual document copy (and optional prepend)
   * 
   * @param pi
   *          the product instance
   * @param title
   *          the title of the document in the product instance's folder
   * @param destFile
   *          the destination file
   * @param prependControlString
   *          text written on its own line before the document, if any
   */
  public static void performExtract(ProductInstanceLocal pi, String title,
      String destFile, String prependControlString) throws AuditRollbackException {
    try {
      ResourceLocal doc = null;
      Collection docs = null;
      log.debug("Looking for doc");
      // Unlike CopyDoc, this searches the product instance's folder, not its main document, and
      // title must be given.
      docs = DocMgrFactoryInternal.getInstance().getLocalHome()
          .findByParentIdResourceTypeAndIndex0(pi.getDocmgrFolder(),
              2, title);

      if (docs.size() == 0) {
        log.warn("Unable to copy document, source not found: " + title
            + " for PI: " + pi.getCommonRefId());
        // A missing source is logged and skipped, so the control file is still written afterwards.
        return;
      }
      doc = (ResourceLocal) docs.iterator().next();

      log.info("Copying pi " + pi.getCommonRefId() + " doc " + title + " to "
          + destFile);

      FileData fd = doc.getFileVersion(doc.getCurrentVersion(), false);
      File fi = new File(destFile);
      FileOutputStream out = new FileOutputStream(fi);

      // Null or empty text writes nothing; otherwise a newline is appended so the text sits on its
      // own line ahead of the document.
      if ((prependControlString != null) && prependControlString.length() > 0) {
        prependControlString = prependControlString + "\n"; // For
                                                            // Human-Readability
        out.write(prependControlString.getBytes());
      }

      out.write(fd.data);
      out.close();
      log.info("Wrote: " + fd.data.length + " bytes to " + fi.getName());
    } catch (EJBException e) {
      throw new AuditRollbackException("rollback");
    } catch (Exception e) {
      // Non-EJB errors reach the caller, which writes no control file for a copy that failed.
      log.error(e.getMessage(), e);
      throw new RuntimeException("Unable to copy document: " + e.getMessage());
    }
  }

  public static void writeControlFile(String destFile, String text)
      throws AuditRollbackException {
    try {
      File fi = new File(destFile);
      FileOutputStream out = new FileOutputStream(fi);

      // Text must not be null; a null text fails and no content is written.
      out.write(text.getBytes());
      out.close();
      log.info("Wrote control file: " + destFile);
    } catch (EJBException e) {
      throw new AuditRollbackException("rollback");
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      throw new RuntimeException("Unable to write control file: " + e.getMessage());
    }
  }

}
