/*
 * Stores and reads a product instance's documents in the document manager, using the resource home
 * that DocMgrFactoryInternal supplies. Every saveDoc overload ends in the eight-argument form.
 * That form first makes sure the trade has a folder, creating one named after its CRID and
 * recording it on the trade. It then finds the role's document by index 0, adds a version to it or
 * creates it, and writes the file under the version lock. createDocmgrFolder makes top-level
 * folders only, and updateDocmgr calls it before adding a document for each missing role. The bean
 * keeps no state between calls.
 */
package com.brarotro.scrittura.prodinst;

import com.brarotro.docmgr.remote.ResourceLocal;
import com.brarotro.docmgr.remote.ResourceLocalHome;
import com.brarotro.docmgr.util.DocMgrFactoryInternal;
import com.brarotro.docmgr.util.FileData;
import com.brarotro.docmgr.util.ResourceData;
import com.brarotro.docmgr.util.ResourceException;
import com.brarotro.scrittura.remote.GenerationException;
import com.brarotro.scrittura.remote.ProductInstanceLocal;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.apache.log4j.Category;

/**
 * The DocmgrScritturaProxy bean: keeps the documents of a product instance in its docmgr folder.
 * A document is found by its role (index 0 = title); saving to a role that has a document adds a
 * new version to it, else creates the document. A read-only version stays locked.
 */
public class DocmgrScritturaProxyBean implements SessionBean {
	private static final Category log = Category.getInstance(DocmgrScritturaProxyBean.class);
	/**
	 * Resource type given to the docmgr finders so they return documents and not folders;
	 * ProductInstanceBeanBMPImpl passes the same number.
	 */
	private static final int DOCUMENT = 2;

	public Integer saveDoc(ProductInstanceLocal pi, String docRole, byte[] document, String docExtension,
			boolean docIsReadOnly, boolean mustBeArchivedImmediately) throws GenerationException {
		// The shorter overloads pass false for the flags they lack and null for the user name,
		// then share the eight-argument body.
		return saveDoc(pi, docRole, document, docExtension, docIsReadOnly, mustBeArchivedImmediately, false, null);
	}

	public Integer saveDoc(ProductInstanceLocal pi, String docRole, byte[] document, String docExtension,
			boolean docIsReadOnly, boolean mustBeArchivedImmediately, boolean mustBeCopiedToParentProductInstances)
			throws GenerationException {
		return saveDoc(pi, docRole, document, docExtension, docIsReadOnly, mustBeArchivedImmediately,
				mustBeCopiedToParentProductInstances, null);
	}

	/** docExtension may be a file name ("image.tif"): the extension is taken from its last dot. */
	public Integer saveDoc(ProductInstanceLocal pi, String docRole, byte[] document, String docExtension,
			boolean docIsReadOnly, boolean mustBeArchivedImmediately, boolean mustBeCopiedToParentProductInstances,
			String userName) throws GenerationException {
		try {
			ResourceLocalHome home = DocMgrFactoryInternal.getInstance().getLocalHome();
			Integer folder = pi.getDocmgrFolder();
			// A trade without a folder gets one on its first save. Passing true reuses a top
			// folder already named after the CRID, so repeated first saves do not create twin
			// folders. The id is then written back to the trade.
			if (folder == null) {
				folder = createDocmgrFolder(true, null, pi.getCommonRefId(), null, null, null);
				pi.setDocmgrFolder(folder);
			}
			Collection docs = home.findByParentIdResourceTypeAndIndex0(folder, DOCUMENT, docRole);
			ResourceLocal doc;
			// A new document is made visible before its file is written. An existing one (the
			// first if the finder returns several) gets a new version, so the earlier file is
			// kept.
			if (docs.isEmpty()) {
				doc = home.createDocument(folder, docRole);
				ResourceData data = doc.getData();
				data.visible = true;
				doc.setData(data);
			} else {
				doc = (ResourceLocal) docs.iterator().next();
				doc.addNewVersion();
			}
			FileData file = new FileData();
			int dot = docExtension.lastIndexOf('.');
			// The extension always starts with a dot. For example "image.tif" gives ".tif", "pdf"
			// gives ".pdf" and ".pdf" stays ".pdf".
			file.extension = dot == -1 ? "." + docExtension : docExtension.substring(dot);
			file.data = document;
			// Read after addNewVersion, so on an existing document the file fills the version just
			// added, not the old one.
			file.version = doc.getCurrentVersion();
			// putFile runs while the version is locked. For read-only documents the lock is never
			// released, so that version cannot be changed later.
			doc.lockCurrentVersion();
			doc.putFile(file);
			if (!docIsReadOnly)
				doc.unlockCurrentVersion();
			log.debug("Saved " + docRole + file.extension + " version " + file.version + " of " + pi.getCommonRefId()
					+ " for " + userName);
			return Integer.valueOf(doc.getId());
		} catch (Exception e) {
			log.error("Cannot save " + docRole + ": " + e.getMessage(), e);
			throw new GenerationException("Cannot save " + docRole + ": " + e.getMessage());
		}
	}

	public FileData getFileData(Integer docId) throws ResourceException, FinderException {
		ResourceLocal doc = DocMgrFactoryInternal.getInstance().getLocalHome().findByPrimaryKey(docId);
		// Always returns the file of the document's current version, so a version added but not
		// yet filled is what comes back.
		return doc.getFileVersion(doc.getCurrentVersion(), false);
	}

	/** A folder at the top of the tree; with usePriorDocWithSameName an existing one of that name is taken. */
	public Integer createDocmgrFolder(boolean usePriorDocWithSameName, Integer parentFolderId, String folderName,
			Map requestedAuthors, Map version, List groupIds) throws CreateException {
		// Only top folders are supported. Any non-null parent id fails with CreateException before
		// any lookup is made.
		if (parentFolderId != null)
			throw new CreateException("Folders are made at the top of the tree only, not under " + parentFolderId);
		try {
			ResourceLocalHome home = DocMgrFactoryInternal.getInstance().getLocalHome();
			// For example, with usePriorDocWithSameName and a "Scrittura" folder already titled
			// "ABC123", that folder's id is returned. With the flag false, or with no match, a new
			// root folder is created.
			Collection prior = usePriorDocWithSameName ? home.findFolderByTitleAndEntityType(folderName, "Scrittura") : null;
			if (prior != null && !prior.isEmpty())
				return Integer.valueOf(((ResourceLocal) prior.iterator().next()).getId());
			return Integer.valueOf(home.createRootFolder(folderName, "Scrittura").getId());
		} catch (FinderException e) {
			throw new CreateException(e.getMessage());
		}
	}

	/** Takes (or makes) the folder and gives it a document for each role it lacks. */
	public Integer updateDocmgr(Collection folderRoles, Integer parentFolderId, String folderName, Map requestedAuthors,
			Map version, List groupIds) throws Exception {
		// createDocmgrFolder refuses a parent, so parentFolderId must be null here or the whole
		// call fails. An existing folder of that name is reused.
		Integer folder = createDocmgrFolder(true, parentFolderId, folderName, requestedAuthors, version, groupIds);
		ResourceLocalHome home = DocMgrFactoryInternal.getInstance().getLocalHome();
		for (Iterator i = folderRoles.iterator(); i.hasNext();) {
			String role = (String) i.next();
			// Roles that already have a document are left alone, so calling this again with the
			// same roles adds nothing.
			if (home.findByParentIdResourceTypeAndIndex0(folder, DOCUMENT, role).isEmpty())
				home.createDocument(folder, role);
		}
		return folder;
	}

	public void ejbCreate() {
	}

	public void ejbActivate() {
	}

	public void ejbPassivate() {
	}

	public void ejbRemove() {
	}

	public void setSessionContext(SessionContext ctx) {
	}
}
