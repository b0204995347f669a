package com.brarotro.scrittura.remote;

/**
 * This is the local component of the Reference bean.
 *
 */
public interface Reference extends javax.ejb.EJBLocalObject
{
    /**
     * The parent CRID; it and cridRef together form ReferencePK.
     */
    public String getCrid();

    public String getCridRef();

    /**
     * Free-form reference type, as given at create.
     */
    public String getRefType();

    /**
     * Snapshot of the three fields.
     */
    public ReferenceData getData();
}
