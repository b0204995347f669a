/*
 * Workflow tool that passes a product-instance work item unless its default document is a PDF
 * whose text lacks the instance's common reference ID. runTool resolves the work item to a product
 * instance, fetches the current file version of its default docmgr resource, extracts the text
 * with PDFBox and searches it. Every failure is logged and reported as FALSE rather than thrown.
 */
package com.brarotro.scrittura.util;

import com.brarotro.docmgr.remote.IpiDocmgrFactoryUtil;
import com.brarotro.docmgr.remote.Resource;
import com.brarotro.docmgr.remote.ResourceLocal;
import com.brarotro.docmgr.util.FileData;
import com.brarotro.scrittura.remote.ProdinstFactory;
import com.brarotro.scrittura.remote.ProductInstanceLocal;
import com.brarotro.workflow.remote.ActivityItemLocal;
import com.brarotro.workflow.remote.AuditRollbackException;
import com.brarotro.workflow.remote.WorkflowClassTool;
import com.brarotro.workflow.remote.WorkflowException;
import com.brarotro.workflow.remote.WorkitemData;
import com.brarotro.workflow.remote.WorkitemLocal;

import java.io.ByteArrayInputStream;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.naming.InitialContext;

import org.apache.log4j.Category;
import org.pdfbox.pdmodel.PDDocument;
import org.pdfbox.util.PDFTextStripper;

/**
 * This is our class tool for checking pdf's.
 *
 * If the current version of the product instance's default document
 * is a PDF, its text must contain the transaction reference number
 * of the product instance, otherwise the tool fails.

 * @see WordMLDocumentHelper
 * @see WorkflowClassTool
 */

public final class WordMLCheckPdf implements WorkflowClassTool {
	private static Category log = Category.getInstance(
	WordMLCheckPdf.class);

	private WordMLCheckPdf() {
	}

	public static WordMLCheckPdf getInstance() {
		return new WordMLCheckPdf();
	}

	public Boolean runTool(ActivityItemLocal aitem, Map extendedAttributes)
	throws AuditRollbackException {
		try {
			log.debug("Getting ActivityItem");
			WorkitemLocal witem = aitem.getWorkitemLocal();
			try {
				WorkitemData widata = witem.getData();
				// Only work items whose remote object is a product instance can be checked; any
				// other remote type fails before any lookup.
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

					Integer resid = pi.getDocmgrDoc();
					// Thrown here, this is caught by the catch-all below, so a product instance
					// with no default document gives FALSE.
					if (resid == null) throw new RuntimeException("No default document associated with this PI: " +
													      pi);
					Resource res = IpiDocmgrFactoryUtil.getFactory().getResourceHome().findByPrimaryKey(resid);

					// Only the resource's first index entry is used to locate the document.
					ResourceLocal d = WordMLDocumentHelper.getDocFromPI(pi, res.getIndex(0));
					FileData data = d.getFileVersion(d.getCurrentVersion(),false);
					// Matching on the ending accepts both "pdf" and ".pdf"; a null or other
					// extension skips the check, and the tool still returns TRUE.
					if (data.extension != null && data.extension.endsWith("pdf")) {
					   byte [] doc = data.data;
					   String pdfText = null;
					   // now check the Pdf contains our ID
   					   PDDocument pdf = null;
					   try {
						PDFTextStripper stripper = new PDFTextStripper();
						// The document is assigned inside the call so the finally block can close
						// it even when text extraction throws.
						pdfText = stripper.getText(pdf = PDDocument.load(
								new ByteArrayInputStream(doc)));
					    } finally {
						if (pdf != null) pdf.close();
					    }
					   // Plain substring match on the label, two spaces, then the ID; e.g. ID 4711
					   // needs the text "Transaction Reference Number:  4711".
					   if (pdfText.indexOf("Transaction Reference Number:  " + pi.getCommonRefId()) == -1) {
						log.error("The PDF doesn't contain our trade ID: " + pi.getCommonRefId());
						return Boolean.FALSE;
					   } else {
					        log.debug("Get Pdf: Document found, Trade ID is good.");
					   }
					   
				    } else {
					   log.debug("Document not checked, extension is: " + data.extension);
				    }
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
				// Reached when the product-instance finder finds nothing; the work item's remote
				// handle is reset with nulls before failing.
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
