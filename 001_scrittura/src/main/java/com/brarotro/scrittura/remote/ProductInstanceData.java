/*
 * Serializable snapshot of one product instance: its Integer key, reference id, version, type,
 * update sequence and user, document-manager folder and document ids, and current lock owner and
 * time. Each getter returns its public field directly, so a caller filling an instance sets the
 * fields themselves. There is no getter for updateUser.
 */
package com.brarotro.scrittura.remote;

/**
 * Container for the attributes of a Product Instance.  Used in remote method
 * calls.
 */
public final class ProductInstanceData
		implements java.io.Serializable
{
	public java.lang.Integer piid;
	public String crid;
	public int version;
	public String productType;
	public int updateSeq;
	public String updateUser;
	public java.lang.Integer dmsFolder;
	public java.lang.Integer dmsDoc;
	/**
	 * Together with lockTime, this is read through getCurrentLockUser and getCurrentLockTime. Both
	 * are null until something assigns them.
	 */
	public String lockUser;
	public java.util.Date lockTime;

	public java.lang.Integer getProdinstId()
	{
		return piid;
	}
	
	public String getCommonRefId()
	{
		return crid;
	}

	public int getVersion()
	{
		return version;
	}
	
	public String getProductType()
	{
		return productType;
	}

	public java.lang.Integer getDocmgrDoc()
	{
		return dmsDoc;
	}

	public java.lang.Integer getDocmgrFolder()
	{
		return dmsFolder;
	}

	public int getUpdateSequence()
	{
		return updateSeq;
	}
	
	public String getCurrentLockUser()
	{
		return lockUser;
	}
	
	public java.util.Date getCurrentLockTime()
	{
		return lockTime;
	}
}
