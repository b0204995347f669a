package com.brarotro.scrittura.remote;

/**
 * The primary key for the reference entity bean.
 *
 */
public final class ReferencePK
		implements java.io.Serializable
{
	/**
	 * Both fields are public and mutable; changing them after use as a map key changes hashCode.
	 */
	public String crid;
	public String cridRef;

	/**
	 * The no-argument constructor leaves both fields null.
	 */
	public ReferencePK()
	{}
	
	public ReferencePK(String crid, String cridRef)
	{
		this.crid = crid;
		this.cridRef = cridRef;
	}
	
	/**
	 * Return a hashcode for this object.
	 *
	 */
	public int hashCode()
	{
		// Two keys that are equals have the same crid and cridRef, so they give the same joined
		// string and the same hash. With nulls this becomes "null_null", so it never throws.
		String tmp = crid + "_" + cridRef;
		return tmp.hashCode();
	}
	
/**
 * Two keys are equal when both crid and cridRef match; any failure
 * (wrong type, null fields) means not equal.
 * @return boolean
 * @param obj java.lang.Object
 */
public boolean equals(Object obj) {
	try
    {
        // A wrong type throws ClassCastException and a null field throws NullPointerException;
        // both are caught, so the result is false.
        ReferencePK other = (ReferencePK) obj;
		// Null fields on this key are never equal to anything, not even to the key itself.
		if (other.crid.equals(crid) &&
			other.cridRef.equals(cridRef))
		{
			return true;
		}
    }
    catch(RuntimeException e)
    { /* Ignore */ }
    catch(Exception e)
    { /* Ignore */ }
    
    return false;
}
/**
 * @return java.lang.String
 */
public String toString() {
	return "<ReferencePK crid: " + crid + ", cridRef: " + cridRef + ">";
}
}
