/*
 * Workflow tool that renders a product instance's WordML document to PDF and saves the result back
 * on the instance. runTool reads its options from the extended attributes and resolves the work
 * item to a product instance. It then loads the source document, optionally refreshes it inside a
 * rolled-back transaction and cleans it up, converts it and saves the bytes under the target name.
 * Failures are logged and reported as FALSE.
 */
package com.brarotro.scrittura.util;

import com.brarotro.scrittura.remote.ProdinstFactory;
import com.brarotro.scrittura.remote.ProductInstanceLocal;
import com.brarotro.tools.perf.Monitor;
import com.brarotro.workflow.remote.ActivityItemLocal;
import com.brarotro.workflow.remote.AuditRollbackException;
import com.brarotro.workflow.remote.WorkflowClassTool;
import com.brarotro.workflow.remote.WorkflowException;
import com.brarotro.workflow.remote.WorkitemData;
import com.brarotro.workflow.remote.WorkitemLocal;
import com.brarotro.xml.WordMLDocument;

import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.naming.InitialContext;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

import org.apache.log4j.Category;

/**
 * This is our class tool for regenerating pdf's.
 *
 The following attributes are optional -

 <ul>
 <li>sourcedoc - source document</li>
 <li>targetdoc - destination document</li>
 <li>setMaster - should we set the Pdf as the master doc (default false)</li>
 <li>cleanup - should we call doc.cleanup, scrubbing the documents of unused styles and such (default true)</li>
 <li>refresh - should we insert the current set of MetaInfo in the document (default false)</li>
 </ul>

 * @see WordMLDocumentHelper
 * @see WordMLDocument
 * @see WorkflowClassTool
 */

public final class WordMLGenPdf implements WorkflowClassTool {
	private static Category log = Category.getInstance(
	WordMLGenPdf.class);

	private WordMLGenPdf() {
	}

	public static WordMLGenPdf getInstance() {
		return new WordMLGenPdf();
	}

	public Boolean runTool(ActivityItemLocal aitem, Map extendedAttributes)
	throws AuditRollbackException {
		try {
			String sourcedoc = (String) extendedAttributes.get("sourcedoc");
			String targetdoc	 = (String) extendedAttributes.get("targetdoc");
			String setMaster = (String) extendedAttributes.get("setMaster");
			String refresh	 = (String) extendedAttributes.get("refresh");
			String cleanup	 = (String) extendedAttributes.get("cleanup");

			// Flags compare case-sensitively: refresh and setMaster are on only for exactly
			// "true", while cleanup stays on unless it is exactly "false", so a missing or "FALSE"
			// cleanup value still cleans.
			final boolean doRefresh	 = "true".equals(refresh);
			final boolean doSetMaster	 = "true".equals(setMaster);
			final boolean doCleanup  = !"false".equals(cleanup);

			log.debug("Getting ActivityItem");
			WorkitemLocal witem = aitem.getWorkitemLocal();
			try {
				WorkitemData widata = witem.getData();
				// Work items that are not product instances fail before any document is loaded.
				if (!widata.getRemoteType().equals("prodinst")) {
					log.warn("WordMLGeneratePdf Requested for non-ProductInstance: " +
							widata.getWorkitemId() + "=" +
							widata.getRemoteType() + "." +
							widata.getRemoteId());
					return Boolean.FALSE;
				}

				ProductInstanceLocal pi = ProdinstFactory.
				getProductInstanceLocalHome().
				findByPrimaryKey(
						widata.getRemoteId());

				// now let's look up the document
				InitialContext ic = null;
				try {
					ic = new InitialContext();

					log.debug("Gen Pdf: " + sourcedoc + ", refresh = " + doRefresh + ", cleanup: " + doCleanup);
					WordMLDocument doc = WordMLDocumentHelper.getDocumentFromDocMgr(pi, sourcedoc);
					log.debug("Gen Pdf: Document found: " + sourcedoc);
					if (doRefresh) {
					     // refresh runs in its own transaction, which is always rolled back
					     TransactionManager tman = (TransactionManager)ic.lookup("javax/transaction/TransactionManager");
					     Transaction trans = tman.getTransaction();
					     // Suspending the caller's transaction keeps the rollback below from
					     // touching it; trans stays null when there was none, so nothing is
					     // resumed later.
					     if (trans != null) trans = tman.suspend();
					     Monitor.MonitorStop monitor = Monitor.start("WordMLGenPdf.runTool","jtaXA");
					     try {
					     	    UserTransaction utx = null;
					     	    utx = (UserTransaction)ic.lookup("javax/transaction/UserTransaction");
					     	    utx.begin();
					     	    try {
				      		     	doc.refresh(pi);
					     	    } finally {
					     		// Rolling back in finally discards whatever transactional work
					     		// refresh did, also when refresh throws.
					     		utx.rollback();
					     	    }
					     } finally {
						// Resuming in finally restores the caller's transaction even if begin,
						// refresh or rollback fails, and the monitor is stopped on every path.
						if (trans != null) tman.resume(trans);
						monitor.stop();
					     }
				        }

					if (doCleanup) {
						doc.cleanup();
					}
					byte [] pdf = WordMLDocumentHelper.getPdf(doc);
					log.debug("Gen Pdf: Pdf Generated: " + pdf.length + " bytes");

					// add to docmgr
					pi.saveDoc(targetdoc, pdf, ".pdf", doSetMaster, true);
					log.debug("Gen Pdf: Pdf saved as " + targetdoc + ", is Master: " + doSetMaster);

				} catch (Exception e) {
				    e.printStackTrace();
				    log.error(e.getMessage(), e);
					return Boolean.FALSE;
				} finally {
					if (ic != null) try {
						ic.close();
					} catch (Exception ign) {}
				}
			} catch (ObjectNotFoundException ex) {
				// Reached only from the product-instance finder; the work item's remote handle is
				// reset with nulls before failing.
				witem.attachRemoteHandle(null, null);
				log.warn("Error getting handle (not found): " + ex.getMessage(), ex);
				return Boolean.FALSE;
			}
		} catch (EJBException e) {
			log.error(e.getMessage());
			return Boolean.FALSE;
		} catch (WorkflowException e) {
			log.error(e.getMessage(), e);
			return Boolean.FALSE;
		} catch (FinderException e) {
			log.error(e.getMessage());
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}
}
