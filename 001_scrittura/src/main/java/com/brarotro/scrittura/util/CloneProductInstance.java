/*
 * Copies a product instance into a new one by loading its archived data and documents, giving each
 * copied record a fresh id from CounterTool, and passing the result to Archive.resurrectPI.
 * Resource ids are reassigned first and collected as old-to-new pairs, and parent ids, logical
 * paths and the instance's document and folder references are rewritten through those pairs.
 * Annotations, audits and variables are then pointed at the new instance id. A failure to read the
 * documents or to get any counter ends the clone with a CreateException before resurrectPI is
 * called.
 */
package com.brarotro.scrittura.util;

import com.brarotro.docmgr.util.ArchiveDocsData;
import com.brarotro.docmgr.util.FileTextData;
import com.brarotro.scrittura.archiving.Archive;
import com.brarotro.scrittura.remote.ArchivePIData;
import com.brarotro.scrittura.remote.GenerationException;
import com.brarotro.scrittura.remote.ProductInstanceLocal;
import com.brarotro.scrittura.remote.ValidationException;
import com.brarotro.tools.remote.CounterTool;

import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.ejb.CreateException;

import org.apache.log4j.Category;

public class CloneProductInstance {
	
	/**
	 * Called with the copied documents after all their ids have been replaced, so it sees the new
	 * ids; clone ignores the returned string.
	 */
	public interface DocumentRenamer {
		public String rename(ArchiveDocsData docs);
	}
	
	static Category log = Category.getInstance(CloneProductInstance.class);
	
	/**
	 * Same as the three-argument form with no renamer.
	 */
	public static ProductInstanceLocal clone(ProductInstanceLocal pi, String crid) throws ValidationException, CreateException {
		return clone(pi, crid, null);
	}
	
	public static ProductInstanceLocal clone(ProductInstanceLocal pi, String crid, DocumentRenamer renamer) throws ValidationException, CreateException {
		Archive archive = Archive.getInstance();
		
		ArchivePIData data = archive.getPIData(pi);
		ArchiveDocsData docs;
		try {
			// A GenerationException while reading the documents is logged and rethrown as a
			// CreateException carrying the same message.
			docs = archive.getDocsData(archive.getDocumentSelector().getDocuments(pi.getProdinstId()));
		} catch (GenerationException g) {
			log.error(g.getMessage(), g);
			throw new CreateException(g.getMessage());
		}
		
		CounterTool ct = new CounterTool();
		
		try {
			data.piData.piid = new Integer(ct.getNextId("prodinst"));
		} catch (Exception e) {
			log.error("Cannot get counter for prodinst: " + e.getMessage(), e);
			throw new CreateException(e.getMessage());
		}
		
		ArrayList trans = new ArrayList();
		// Resources are walked from last to first. A parent id or path segment is rewritten only
		// if its resource was handled earlier in this loop or is the resource itself, so a parent
		// that sits before its child in the array keeps its old id in the child.
		for (int i = docs.resources.length - 1; i >= 0; i--) {
			ArchiveDocsData.Resource res = docs.resources[i];
			int oldId = res.data.id;
			
			try	{
				res.data.id = ct.getNextId("resources");
			} catch (Exception e) {
				log.error("Cannot get counter for scrittura_annotaqtions: " + e.getMessage(), e);
				throw new CreateException(e.getMessage());
			}
			
			// Pair layout: index 0 holds the old id, index 1 the new one.
			trans.add(
				new int[] { oldId, res.data.id }
			);
			
			res.data.parentId = translate(res.data.parentId, trans);
			// Example: with pairs {12,101} and {57,102}, the path "/12/57" becomes "/101/102"; a
			// segment without a pair keeps its number.
			res.data.logicalPath = translate(res.data.logicalPath, trans);
			
			for (int j = 0; j < res.texts.length; j++) {
				FileTextData ft = res.texts[j];
				// Each file text takes the resource's new id and a fresh serial.
				ft.id = res.data.id;
				
				try {
					ft.serial = new Integer(ct.getNextId("resourceFileText"));
				} catch (Exception e) {
					log.error("Cannot get counter for scrittura_resourceFileText: " + e.getMessage(), e);
					throw new CreateException(e.getMessage());
				}
			}
			
			for (int j = 0; j < res.audits.length; j++) {
				try {
					res.audits[j].id = new Integer(ct.getNextId("ipitools_audit"));
				} catch (Exception e) {
					log.error("Cannot get counter for ipitools_audit: " + e.getMessage(), e);
					throw new CreateException(e.getMessage());
				}
				
				res.audits[j].refId = new Integer(res.data.id);
			}
		}
		
		data.piData.crid = crid;
		// Done after the loop, so every resource id has its pair by now.
		data.piData.dmsDoc = new Integer(translate(data.piData.dmsDoc.intValue(), trans));
		data.piData.dmsFolder = new Integer(translate(data.piData.dmsFolder.intValue(), trans));
		
		for (int i = 0; i < data.annotations.length; i++) {
			try {
				data.annotations[i].annotationId = new Integer(ct.getNextId("scrittura_annotations"));
			} catch (Exception e) {
				log.error("Cannot get counter for scrittura_annotations: " + e.getMessage(), e);
				throw new CreateException(e.getMessage());
			}
			
			data.annotations[i].prodinstId = data.piData.piid;
		}
		
		for (int i = 0; i < data.audits.length; i++) {
			try {
				data.audits[i].id = new Integer(ct.getNextId("ipitools_audit"));
			} catch (Exception e) {
				log.error("Cannot get counter for ipitools_audit: " + e.getMessage(), e);
				throw new CreateException(e.getMessage());
			}
			
			data.audits[i].refId = data.piData.piid;
		}
		
		for (int i = 0; i < data.vars.length; i++) {
			data.vars[i].prodinstId = data.piData.piid;
		}
		
		if (renamer != null) {
			renamer.rename(docs);
		}
		
		return Archive.getInstance().resurrectPI(data, docs);
	}
	
	/**
	 * Linear search of the pairs: the first pair whose old id matches wins, and an id with no pair
	 * comes back unchanged.
	 */
	private static int translate(int id, ArrayList ids) {
		for (int i = 0; i < ids.size(); i++) {
			if (id == ((int[]) ids.get(i))[0]) {
				return ((int[]) ids.get(i))[1];
			}
		}
		
		return id;
	}
	
	/**
	 * Splits on "/", so empty segments from leading or doubled slashes are dropped and each kept
	 * segment gets one leading slash; a path with no segments gives an empty string. A non-numeric
	 * segment makes Integer.parseInt throw NumberFormatException.
	 */
	private static String translate(String path, ArrayList ids) {
		StringTokenizer tokens = new StringTokenizer(path, "/");
		StringBuffer buf = new StringBuffer();
		
		while (tokens.hasMoreTokens()) {
			buf.append("/" + translate(Integer.parseInt(tokens.nextToken()), ids));
		}
		
		return buf.toString();
	}
	
}
