/*
 * Serializable, cloneable holder for one variable of a product instance. It carries identity
 * fields and the current, last and last-generated values, each as an Object, a String and a raw
 * String. It also holds change and database-presence flags and an update class string. toString
 * renders identity and values for logging.
 */
package com.brarotro.scrittura.remote;

/**
 * A dumb data container for products.
 * The "lastValue" variables are only populated if useCache=true, and are
 * exactly like value.
 */
public final class VariableData implements java.io.Serializable, Cloneable
{
	/**
	 * Pins the serialization stream version, so changing it makes previously serialized instances
	 * fail to deserialize.
	 */
	private static final long serialVersionUID = -7177418088788119655L;

	// Strings
	public String variableName = null;
	public String productType = null;
	public java.lang.Integer variableId = null;
	public java.lang.Integer prodinstId = null;
    
	// Values
	public java.lang.Object value = null;
	public String valueStr = null;
	public java.lang.Object lastValue = null;
	public String lastValueStr = null;
    
	public java.lang.Object lastGenValue = null;
	public String lastGenValueStr = null;
    
	public String valueStrRaw = null;
	public String lastValueStrRaw = null;
	public String lastGenValueStrRaw = null;

	// Change flags
	public int isChanged = 0;
	public boolean isInDb = false;
	public boolean requiresInsertUpdate = false;
	public String updateClass = "";

	/**
	 * @return java.lang.String
	 */
	public String toString() 
	{
		StringBuffer buf = new StringBuffer("prod=");
		buf.append(productType);
		buf.append(", var=");
		buf.append(variableName);
		buf.append("(");
		buf.append(prodinstId);
		buf.append(".");
		buf.append(variableId);
		buf.append(") valueStr= \"");
		buf.append(valueStr);
		buf.append("\", value=");
		buf.append(valueStrRaw);
		buf.append("\"");
		buf.append("\", raw=");
		buf.append(valueStrRaw);
		buf.append("\"");
		// "".equals(null) is false, so a null lastValueStr still prints as null. Only an empty
		// string suppresses this segment, and the same holds for lastGenValueStr.
		if (!"".equals(lastValueStr))
		{
			buf.append(", last = \"");
			buf.append(lastValueStr);
			buf.append("\"");
		}
		if (!"".equals(lastGenValueStr))
		{
			buf.append(", gen = \"");
			buf.append(lastGenValueStr);
			buf.append("\"");
		}
		return buf.toString();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	public Object clone() throws CloneNotSupportedException
	{
		// Object.clone copies fields shallowly, so the clone shares value, lastValue and
		// lastGenValue objects with the original.
		return super.clone();
	}
}
