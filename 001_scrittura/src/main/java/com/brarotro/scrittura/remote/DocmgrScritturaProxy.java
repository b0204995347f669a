package com.brarotro.scrittura.remote;

import com.brarotro.docmgr.util.FileData;
import com.brarotro.docmgr.util.ResourceException;
import com.brarotro.workflow.remote.AuditRollbackException;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalObject;
import javax.ejb.FinderException;

public interface DocmgrScritturaProxy extends EJBLocalObject
{
	/**
	 * Saves a document in the given role for the given product instance.
	 */
	public java.lang.Integer saveDoc(
    final ProductInstanceLocal parentProdInst,
    final String docRole,
    final byte[] document,
    final String docExtension,
    final boolean docIsReadOnly,
    final boolean mustBeArchivedImmediately)
    throws GenerationException, AuditRollbackException;
    
    /** @see #saveDoc(ProductInstanceLocal, String, byte[], String, boolean, boolean, boolean, String) */
    public java.lang.Integer saveDoc(
    final ProductInstanceLocal parentProdInst,
    final String docRole,
    final byte[] document,
    final String docExtension,
    final boolean docIsReadOnly,
    final boolean mustBeArchivedImmediately,
    final boolean mustBeCopiedToParentProductInstances)
    throws GenerationException, AuditRollbackException;

    /** @see #saveDoc(ProductInstanceLocal, String, byte[], String, boolean, boolean, boolean) */
    public java.lang.Integer saveDoc(
    final ProductInstanceLocal parentProdInst,
    final String docRole,
    final byte[] document,
    final String docExtension,
    final boolean docIsReadOnly,
    final boolean mustBeArchivedImmediately,
    final boolean mustBeCopiedToParentProductInstances,
    final String userName)
    throws GenerationException, AuditRollbackException;

    /**
     * Fetches metadata for a given document.
     * 
     * @param docId id for an existing docmgr Document.
     */
    public FileData getFileData(Integer docId) 
        throws ResourceException, FinderException;

   /**
    * Creates a docmgr folder.
    * 
    * @param usePriorDocWithSameName
    * @param parentFolderId
    * @param folderName
    * @param requestedAuthors
    * @param version optional 
    * @param groupIds optional
    * @throws CreateException
    * @throws ValidationException
    */
   public java.lang.Integer createDocmgrFolder(
      boolean usePriorDocWithSameName, 
      java.lang.Integer parentFolderId,
      String folderName, 
      Map requestedAuthors, 
      Map version, 
      List groupIds) 
      throws CreateException, ValidationException;

    /**
     * Updates docmgr objects.
     * 
     * @param folderRoles
     * @param parentFolderId
     * @param folderName
     * @param requestedAuthors
     * @param version
     * @param groupIds 
     * 
     * @throws Exception could be any of several exceptions
     */
    public Integer updateDocmgr(
        Collection folderRoles, 
        java.lang.Integer parentFolderId,
        String folderName, 
        Map requestedAuthors, 
        Map version, 
        List groupIds) 
        throws Exception;
}
