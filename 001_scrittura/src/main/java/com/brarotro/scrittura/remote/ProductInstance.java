package com.brarotro.scrittura.remote;

import com.brarotro.tools.remote.AuditException;
import com.brarotro.workflow.remote.ActivityItemData;
import com.brarotro.workflow.remote.AuditRollbackException;

import java.util.HashMap;
import java.util.Map;

import javax.ejb.CreateException;

/**
 * This is the remote component of the Product Instance entity bean.  It 
 * handles updates to a product instance and its variables.
 */
public interface ProductInstance extends javax.ejb.EJBObject 
{
	/**
	 * Every method on this remote view declares java.rmi.RemoteException, so any call can fail in
	 * transport as well as in the bean itself.
	 */
	public String getCommonRefId() throws java.rmi.RemoteException;

	public java.lang.Integer getProdinstId() throws java.rmi.RemoteException;
	
	public int getVersion() throws java.rmi.RemoteException;
	
	public java.lang.String getProductType() throws java.rmi.RemoteException;
	
	/**
	 * Get the given variable.  Pull it from the database, unless read caching is
	 * turned on and there is a value in the cache.
	 */
	public Object getValue(String identifier)
		throws java.rmi.RemoteException, AuditRollbackException;

	/**
	 * With useCache false the value is read from the database even when a cached value exists.
	 */
	public Object getValue(String identifier, boolean useCache)
		throws java.rmi.RemoteException, AuditRollbackException;

	/**
	 * Returns the value as held for document generation rather than the stored value.
	 */
	public java.lang.Object getGenValue(String identifier)
		throws java.rmi.RemoteException, AuditRollbackException;
	
	/**
	 * The full flag selects between a full and a shortened display form; both come back as a
	 * String.
	 */
	public java.lang.String getDisplayValue(String identifier, boolean full)
		throws java.rmi.RemoteException;

	/**
     *	Just like getDisplayValue, except return the value from the document in
     * READ mode.
     * @param identifier java.lang.String
     */
	public java.lang.String getLastDisplayValue(String identifier)
		throws java.rmi.RemoteException;

	/**
     *	Just like getDisplayValue, except return the value from the document
     * as it is being generated (could return null if the variable doesn't exist
     * in the document).
	 * 
     * @param identifier java.lang.String
     */
	public java.lang.String getGenDisplayValue(String identifier)
		throws java.rmi.RemoteException;

	/**
     *	Get a set of the values for this PI as a string map.
     */
    public Map getValueStringMap()
    	throws java.rmi.RemoteException, AuditRollbackException;

	/**
     *	Get a set of the values for this PI as a string map, formatted for doc
	 * generation.
     */
    public Map getValueStringMapForGeneration()
    	throws java.rmi.RemoteException, AuditRollbackException;

	/**
     *	Get a set of the values for this PI as a string map.
	 * If includeNulls is true, then add BLANK_VALUE to variables with null or 
	 * blank string values
     */
    public Map getValueStringMap(boolean includeNulls)
    	throws java.rmi.RemoteException, AuditRollbackException;

	/**
     *	Get a set of the values for this PI as an object map.
     */
    public Map getValueObjectMap()
    	throws java.rmi.RemoteException, AuditRollbackException;

	/**
	 * Set the values in this pi from a HashMap and apply an isChanged() check.
	 */
	public void setValuesFromStringMap(HashMap values, boolean validate)
		throws ValidationException, CRIDMismatchException, 
			VersionMismatchException, java.rmi.RemoteException;	

	/**
	 * Set the values in this pi from a HashMap and apply an isChanged() check.
	 */
	public void setValuesFromObjectMap(HashMap values, boolean validate)
		throws ValidationException, CRIDMismatchException, 
			VersionMismatchException, java.rmi.RemoteException;

	/**
	 * The docmgr folder and document ids are Integers and may be null when nothing is linked.
	 */
	public Integer getDocmgrFolder()
		throws java.rmi.RemoteException;

	public Integer getDocmgrDoc()
		throws java.rmi.RemoteException;

	public void setDocmgrFolder(Integer value)
			throws java.rmi.RemoteException;
	
	public void setDocmgrDoc(Integer value)
			throws java.rmi.RemoteException;

	/**
	 * Generate a document based on the passed template name.
	 *
	 */
	public Integer generateDocument(String template, boolean countTemplate)
		throws java.rmi.RemoteException, 
			GenerationException, AuditRollbackException;

	/**
	 * Runs the named logic sequence; failures surface as GenerationException, and audit failures
	 * as AuditRollbackException.
	 */
	public void runLogic(String sequenceName)
		throws java.rmi.RemoteException, 
			GenerationException, AuditRollbackException;

	/**
	 * Takes script text rather than a sequence name, unlike the local view whose parameter is
	 * named sequenceName.
	 */
	public void runBSHLogic(String bshScript)
		throws java.rmi.RemoteException, 
			GenerationException, AuditRollbackException;

    public void addAnnotation(String annotType, String annotText)
        throws CreateException, java.rmi.RemoteException, AuditException;

    public java.util.ArrayList getAnnotations()
        throws java.rmi.RemoteException;

	/**
	 * Takes the remote ProductInstance, while the local view takes ProductInstanceLocal; the two
	 * cannot be mixed.
	 */
	public void addReference(ProductInstance refObject, String refType)
		throws java.rmi.RemoteException, 
			CreateException, AuditException;
			
	public java.util.ArrayList getReferences()
		throws java.rmi.RemoteException;

	/**
	 * Can fail with GenerationException as well as an audit rollback, so callers must handle both.
	 */
	public void addNewVersion()
		throws java.rmi.RemoteException, 
			AuditRollbackException, GenerationException;

	public boolean canEdit(String identifier)
		throws java.rmi.RemoteException;

	public boolean inRole(String identifier)
		throws java.rmi.RemoteException;

	public String getPrincipal()
		throws java.rmi.RemoteException;

	public String getVarBase(String fieldName, int type)
		throws java.rmi.RemoteException;

	public int getUpdateSequence()
		throws java.rmi.RemoteException;

	public String getUpdateUser()
		throws java.rmi.RemoteException;
		
	public void bumpUpdate()
		throws java.rmi.RemoteException;

    public void clearChangedFlags()
		throws java.rmi.RemoteException;

    /**
     * The five-argument form matches the six-argument form minus the disableCaching flag.
     */
    public Integer saveDoc(String varName, byte[] content, String type, 
            boolean tiff, boolean concatenate)
        throws java.rmi.RemoteException, 
            GenerationException, AuditRollbackException;

    public Integer saveDoc(String varName, byte[] content, String type, 
            boolean tiff, boolean concatenate, boolean disableCaching)
        throws java.rmi.RemoteException, 
            GenerationException, AuditRollbackException;

	/**
	 * Returns an int flag rather than a boolean, matching VariableData.isChanged.
	 */
	public int isChanged(String varName)
		throws java.rmi.RemoteException;

	/**
	 * With force set, the lock is cleared by a caller that is not necessarily the lock holder; the
	 * local view names this flag sync.
	 */
	public void clearLock(boolean force)
		throws java.rmi.RemoteException;

	/**
	 * Throws ValidationException when the lock cannot be taken.
	 */
	public void setLock()
		throws java.rmi.RemoteException, ValidationException;

	public void setValue(String identifier, Object value)
		throws ValidationException, java.rmi.RemoteException;

    public java.util.HashMap getVariableData()
    	throws AuditRollbackException, java.rmi.RemoteException;
    	
    public String getVariableAuditClass(String var)
        throws java.rmi.RemoteException;

    public void alterCurrentQueue(String queue, String process, boolean commit, 
		ActivityItemData value)
        throws java.rmi.RemoteException;

	/**
	 * Declares plain Exception, so callers must catch broadly.
	 */
	public void departPIFromQueueTable(ActivityItemData itemData)
		throws java.rmi.RemoteException, Exception;
	
	/**
	 * Returns a Serializable snapshot; later changes to the bean do not show in it.
	 */
	public ProductInstanceData getData()
		throws java.rmi.RemoteException;
		
	public boolean checkAnnotationPermission(String var, boolean write)
		throws java.rmi.RemoteException;
		
	/**
	 * Transforms this PI to XML. The results include all of the variables with
	 * values, but no rows.
     * @param includeDocs - if true, then include full documents.  If false,
     * only a reference to them.
	 */
	public String generateXml(boolean includeDocs)
		throws Exception;
		
	/**
	 * Declares plain Exception, like generateXml, and is not limited to RemoteException.
	 */
	public String generateAnnotationXml()
		throws Exception;
}
