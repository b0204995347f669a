package com.brarotro.scrittura.remote;

import com.brarotro.docmgr.remote.ResourceLocal;
import com.brarotro.tools.remote.AuditException;
import com.brarotro.workflow.remote.ActivityItemData;
import com.brarotro.workflow.remote.AuditRollbackException;
import com.brarotro.workflow.remote.WorkitemRemote;

import java.util.HashMap;
import java.util.Map;

import javax.ejb.CreateException;

/**
 * The local interface for product instance.
 */
public interface ProductInstanceLocal extends javax.ejb.EJBLocalObject, WorkitemRemote
{
	/**
	 * Local view; methods do not throw RemoteException, and the interface also acts as a
	 * WorkitemRemote.
	 */
	public String getCommonRefId();
	
	public java.lang.Integer getProdinstId();
	
	public int getVersion();
	
	public java.lang.String getProductType();
	
	/**
	 * Reads through the cache when read caching is on, like the remote view.
	 */
	public java.lang.Object getValue(String identifier)
		throws AuditRollbackException;

	/**
	 * With useCache false the database is always read.
	 */
	public java.lang.Object getValue(String identifier, boolean useCache)
		throws AuditRollbackException;

	/**
	 * Gets the value as generated into the document, not the stored one.
	 */
	public java.lang.Object getGenValue(String identifier)
		throws AuditRollbackException;

	/**
	 * The full flag selects full or shortened display text.
	 */
	public java.lang.String getDisplayValue(String identifier, boolean full);
	
	/**
     *	Just like getDisplayValue, except return the value from the document in
     * READ mode.
     * @param identifier java.lang.String
     */
	public java.lang.String getLastDisplayValue(String identifier);
	
	/**
     *	Just like getDisplayValue, except return the value from the document
     * as it is being generated (could return null if the variable doesn't exist
     * in the document).
	 * 
     * @param identifier java.lang.String
     */
	public java.lang.String getGenDisplayValue(String identifier);

    /**
     *	A method that returns a straight java object equal to the variable
     * stored
     * @param identifier java.lang.String
     */
	public java.lang.Object getObjectValue(String identifier)
		throws AuditRollbackException;

    /**
     *	Get a set of the values for this PI.
     */
    public Map getValueStringMap()
    	throws AuditRollbackException;

	/**
     *	Get a set of the values for this PI as a string map, formatted for doc
	 * generation.
     */
    public Map getValueStringMapForGeneration()
    	throws AuditRollbackException;

	/**
     *	Get a set of the values for this PI.
	 * If includeNulls is true, then add BLANK_VALUE to variables with null or 
	 * blank string values
     */
    public Map getValueStringMap(boolean includeNulls)
    	throws AuditRollbackException;

	/**
     *	Get a set of the values for this PI as an Object Map.
     */
    public Map getValueObjectMap()
    	throws AuditRollbackException;


	/**
	 * Set the values in this pi from a HashMap and apply an isChanged() check.
	 */
	public void setValuesFromStringMap(HashMap values, boolean validate)
		throws ValidationException, CRIDMismatchException, VersionMismatchException;

	/**
	 * Set the values in this pi from a HashMap and apply an isChanged() check.
	 */
	public void setValuesFromObjectMap(HashMap values, boolean validate)
		throws ValidationException, CRIDMismatchException, VersionMismatchException;


	/**
	 * May return null when the instance is not linked to a docmgr folder.
	 */
	public java.lang.Integer getDocmgrFolder();	

	public java.lang.Integer getDocmgrDoc();

	/**
	 * Setting null unlinks the folder; no exception is declared.
	 */
	public void setDocmgrFolder(Integer value);
	
	public void setDocmgrDoc(Integer value);

	/**
	 * Generate a document based on the passed template name.
	 *
     * @exception GenerationException  If anything goes wrong during the doc 
     * generation process.
	 */
	public Integer generateDocument(String template, boolean countTemplate)
		throws GenerationException, AuditRollbackException;

	/**
	 * Run a logic sequence.
	 *
     * @exception GenerationException  If anything goes wrong during the logic
     * generation process.
	 */
	public void runLogic(String sequenceName)
		throws GenerationException, AuditRollbackException;


	/**
	 * Run a BeanShell logic script.
	 *
     * @throws GenerationException
     * @throws AuditRollbackException
	 */
	public void runBSHLogic(String sequenceName)
		throws GenerationException, AuditRollbackException;

	/**
	 * Create an annotation for this product instance.
	 * 
     * @param annotType java.lang.String
     * @param annotText java.lang.String
     * @exception AuditException  If the generated audits cause an exception.
     */
	public void addAnnotation(String annotType, String annotText)
		throws CreateException, AuditException;
		
    /**
     * Return an array of the annotations for this product instance or null
     * if no annotations
     */
    public java.util.ArrayList getAnnotations();

	/**
	 * Create a reference to another product instance.
	 * 
     * @param refObject com.brarotro.scrittura.remote.ProductInstanceLocal
     * @param refType java.lang.String
     * @exception AuditException  If the generated audits cause an exception.
     */
	public void addReference(ProductInstanceLocal refObject, String refType)
		throws CreateException, AuditException;

    /**
     * Return an array of the references for this product instance or null
     * if no references
     */
    public java.util.ArrayList getReferences();

	/**
	 * Adds a new version of this instance, and may run generation along the way.
	 */
	public void addNewVersion()
		throws GenerationException, AuditRollbackException;

	/**
	 * Returns a permission result and declares no exception.
	 */
	public boolean canEdit(String identifier);

	public boolean inRole(String identifier);

	public String getPrincipal();

	/**
	 * The int type selects which form of the base name is built.
	 */
	public String getVarBase(String fieldName, int type);

	public int getUpdateSequence();

	public String getUpdateUser();

	/**
	 * Bumps the update sequence that getUpdateSequence returns.
	 */
	public void bumpUpdate();
	
    /**
     * Clears the change flags without saving; pending changes are then no longer treated as
     * changed.
     */
    public void clearChangedFlags();
    

    /**
	 * This is called when a document is presented 
	 * and is the LOB capable saveDoc() method.  
	 *
	 * @exception  GenerationException  If anything goes wrong during the doc
	 * generation process.
	 */
	public Integer saveDoc(String docVar, byte[] docContents, 
        String mimeType, boolean doTiff, boolean concatenate)
        throws GenerationException, AuditRollbackException;

	/**
	 * This is called when a document is presented 
	 * and is the LOB capable saveDoc() method.  
	 *
	 * @exception  GenerationException  If anything goes wrong during the doc
	 * generation process.
	 */
	public Integer saveDoc(String docVar, byte[] docContents, 
        String mimeType, boolean doTiff, boolean concatenate, boolean disableCaching)
        throws GenerationException, AuditRollbackException;

	/**
	 * This is called when a document is presented 
	 * and is the LOB capable saveDoc() method.  
	 *
	 * @exception  GenerationException  If anything goes wrong during the doc
	 * generation process.
	 */
	public Integer saveDoc(String docVar, byte[] docContents, 
        String mimeType, boolean doTiff, boolean concatenate, boolean disableCaching, String originalFormat)
        throws GenerationException, AuditRollbackException;
    	
	/**
	 * Returns an int like VariableData.isChanged, not a boolean.
	 */
	public int isChanged(String varName);

	/**
	 * This is called when an evaluation or complex data type document 
	 * generation is requested and is generated in memory without ever
	 * being saved into the document management system.
	 * Note that check out is assumed for all var
	 * conversions.  Note that your varMap doesn't have to contain any
	 * values - this method will attempt to retrieve it from the PI.
	 *
	 * @exception  GenerationException  If anything goes wrong during the doc
	 * generation process.
     * @param template java.lang.String
     * @param varMap java.util.Map
     */
    public String generateMemoryDocument(String template, Map varMap)
    	throws GenerationException;

	/**
	 * The parameter is named sync here and force on the remote view.
	 */
	public void clearLock(boolean sync);

	public void setLock()
		throws ValidationException;

	/**
	 * Sets a single value; ValidationException means the value was rejected.
	 */
	public void setValue(String identifier, Object value)
		throws ValidationException;

    /**
     * Returns a HashMap of VariableData keyed by variable.
     */
    public java.util.HashMap getVariableData()
    	throws AuditRollbackException;
    	
    public String getVariableAuditClass(String var);
    
	/**
	 * commit controls whether the queue change is written now; no exception is declared.
	 */
	public void alterCurrentQueue(String queue, String process, boolean commit, 
		ActivityItemData value);

	/**
	 * Returns a Serializable snapshot of the bean attributes.
	 */
	public ProductInstanceData getData();
	
	/**
	 * The parameter names differ from the remote view's var and write.
	 */
	public boolean checkAnnotationPermission(String actionCode, boolean annotation); 

	/**
	 * Takes a docmgr resource and returns a ResourceLocal for its XML document.
	 */
	public ResourceLocal getDocXmlDoc(ResourceLocal res);
		
	/**
	 * Transforms this PI to XML. The results includes all of the variables with
	 * values, but no rows.
     * @param includeDocs - if true, then include full documents.  If false,
     * only reference to them
     * 
     * @return java.lang.String
     */
	public String generateXml(boolean includeDocs)
		throws Exception;
		
	/**
	 * Declares plain Exception, so callers must catch broadly.
	 */
	public String generateAnnotationXml()
		throws Exception;
	
	/**
	 * Exposes the EJB context; the remote view has no equivalent.
	 */
	public javax.ejb.EJBContext getContext();

	/**
	 * Declares plain Exception.
	 */
	public void departPIFromQueueTable(ActivityItemData itemData)
		throws Exception;
}
