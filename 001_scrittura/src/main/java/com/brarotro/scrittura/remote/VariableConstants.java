package com.brarotro.scrittura.remote;

/**
 * A list of constants so we don't have to use static strings to access variables.
 */
public final class VariableConstants
{
	/*
	* The name of the product ID variable (String)
	*/
	public final static String PRODID_VAR = "ProductDefID";
	/*
	* The name of the unique product instance ID variable (Integer)
	*/
	public final static String PIID_VAR = "PIID";
	
	/*
	* The name of the CRID variable in the framework (String)
	*/
	public final static String CRID_VAR = "CommonReferenceID";
    
	/*
	* The name of the product instance version variable (int)
	*/
	public final static String VERS_VAR = "ProductInstanceVersion";

	/*
	* The name of the product name variable (String)
	*/
	public final static String PRODNAME_VAR = "ProductDefDisplay";
    
	/*
	* The name of the signature variable (String)
	*/
	public final static String SIGNATURE_VAR = "Signature";
    
	/*
	* The names of the signature name, title and image variables.
	*/
	public final static String SIGNATURENAME_VAR = "SignatureName";
	/**
	 * These name the signer fields that sit beside SIGNATURE_VAR.
	 */
	public final static String SIGNATURETITLE_VAR = "SignatureTitle";
	public final static String SIGNATUREIMAGE_VAR = "SignatureImage";
    
	/*
	* Does this product instance contain any errors (boolean)
	*/
	public final static String CONTAINSERRORS_VAR = "containsErrors";

	/*
	* If there are errors, hold them all in this variable (String)
	*/
	public final static String ERRORMSGS_VAR = "errorMessages";

	/*
	* Does this product instance logically contain a signature (boolean)
	*/
	public final static String ISSIGNED_VAR = "isSigned";
    
	/*
	* This is the boolean variable that tells the workflow if there really
	* is a product instance that matches the given CRID.  If this is false,
	* we are creating a new one as an interstage.  If it's true we are
	* picking up from the last queue.  This variable is set automatically
	* by Scrittura and should NEVER be set manually or by a third party
	* agent.
	*/
	public final static String CRIDEXISTS_VAR = "cridExists";
    
	/*
	* The workflow workitem ID var.  Scrittura and some of the agents will
	* need to use this
	*/
	public final static String WFWITEMID_VAR = "workflowWorkitemID";

	/*
	* The current queue that this product instance is in.  Stored here so we
	* don't have to do extra workflow database queries when it's already
	* in memory.  This variable is set automatically by the Scrittura
	* infrastructure, so don't set it yourself.
	* If you'd rather move the product instance using pogo(), however,
	* feel free.
	*/
	public final static String CURRENTQUEUE_VAR = "CurrentManualQueue";

	/*
	* The current workflow process that this product instance is in.  Stored here
	* so we don't have to do extra workflow database queries when it's already
	* in memory.  This variable is set automatically by the Scrittura
	* infrastructure.  If you'd rather use the pogo()
	* call after changing the process id, feel free; there are ways of doing this
	* other than setting this
	*/
	public final static String CURRENTPROCESS_VAR = "CurrentManualProcess";
    
	/*
	* The user ID that most recently committed changes to this product instance.
	*/
	public final static String LASTEDITUSER_VAR = "LastEditUser";
    
	/*
	* The user ID that most recently forwarded this product instance.
	*/
	public final static String LASTFORWARDUSER_VAR = "LastForwardUser";

	/*
	* The user variable.  This is mostly for debugging purposes.
	*/
	public final static String USER_VAR = "UserId";
	
	/*
     * Variables for containing internal preferencing information.  
     */
	public final static String PI_DATE_FORMAT = "_pi_DateFormat";
	/**
	 * These hold per-instance formatting, mirroring the UserPreferences fields.
	 */
	public final static String PI_SEPARATOR = "_pi_Separator";
	public final static String PI_DECIMAL = "_pi_Decimal";
	public final static String IMAGE_VAR = "Image";
}
