package com.brarotro.scrittura.remote;

import java.util.Collection;

/**
 * This is the home interface for references
 *
 */
public interface ReferenceHome extends javax.ejb.EJBLocalHome
{
    /**
	 * Create a row in the reference table with the given values.
	 */
	public com.brarotro.scrittura.remote.Reference create(String crid, String cridRef, String type) 
		throws javax.ejb.CreateException;
	
	/**
	 * Ask for the bean matching the given pk.
	 *
	 */
	public com.brarotro.scrittura.remote.Reference findByPrimaryKey(com.brarotro.scrittura.remote.ReferencePK pk)  
		throws javax.ejb.FinderException;
		
	/**
	 * Get a Collection of References by the parent CRID.
	 */
    public Collection findByCrid(String crid)
		throws javax.ejb.FinderException;
		
	/**
	 * Get a Collection of References by the referenced CRID.
	 */
    public Collection findByRef(String cridRef)
		throws javax.ejb.FinderException;
}
