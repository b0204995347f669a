/*
 * Key identifying a table column by its variable name, with a zero-based position carried
 * alongside. Equality, hash code and ordering all use the variable name alone, so two keys for the
 * same variable at different positions are equal and sort together. The serialized form is a
 * version number, the variable name and the position, read back in that order.
 */
package com.brarotro.scrittura.util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ColumnKey implements Comparable, Externalizable {
	
	private static final long serialVersionUID 	= 9160053262886003541L;
    public static final int VERSION_1 			= 1;
	private Integer version;

	// Variable name
	private String varName;
	
	// Position (zero-based)
	private int position;

	/** for reading the key back (Externalizable) */
	public ColumnKey() {
	}

	public ColumnKey(String varName) {
		this.varName = varName;
		// Integer.MIN_VALUE marks a key built from the name only.
		this.position = Integer.MIN_VALUE;
	}

	public ColumnKey(String varName, int position) {
		this.varName = varName;
		this.position = position;
	}
	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // set the default version
        this.version = new Integer(VERSION_1);
        
        try {
        	// If the version object cannot be read, version 1 is assumed and the remaining fields
        	// are read from the current stream position.
        	this.version = (Integer) in.readObject();
        } catch (Exception ex) {
            System.out.println("Warning: Missing version from the input stream. We will assume that is the default version.");
        }
        
        // Handle the versioning
        switch (this.version.intValue()) {
            // fall through
            case VERSION_1:
                handleVersionOne(in);
            // Other versions read nothing more, leaving a null name and position 0.
            default:
                break;    
        }
    }
	
	public void writeExternal(ObjectOutput out) throws IOException {
		// Write the version
        out.writeObject(new java.lang.Integer(VERSION_1));
        
        // then write the var
        out.writeObject(varName);
        // Must stay in step with handleVersionOne, which reads the name and then the position.
        out.writeInt(position);
    }
	
	private void handleVersionOne(ObjectInput in) throws IOException, ClassNotFoundException {
        varName = (String)in.readObject();
        position = in.readInt();
    }
    

	public boolean equals(Object object) {
		if (object == null) { return false; }
		if (!(object instanceof ColumnKey)) { return false; }
		
		ColumnKey ckObject = (ColumnKey) object;
		
		// Throws NullPointerException when this key's varName is null and the other key's is not.
		// Equal keys get equal hash codes, since hashCode uses the variable name alone.
		return ((ckObject.getVarName() == null) ? false : (this.getVarName().equals(ckObject.getVarName())));
	}

	public int hashCode() {
		return (varName == null) ? 0 : varName.hashCode();
	}

	/**
	 * Orders by variable name only; a null name on either key throws NullPointerException from
	 * String.compareTo.
	 */
	public int compareTo(Object object) {
		if (object == null) { throw new RuntimeException("Object to be compared must be not null"); }
		if (!(object instanceof ColumnKey)) { throw new ClassCastException("A 'ColumnKey' object expected but found " + object.getClass().getName()); }
		
		ColumnKey ckObject = (ColumnKey) object;
		
		return this.getVarName().compareTo(ckObject.getVarName());
	}


	public String getVarName() {
		return varName;
	}
	
	public void setVarName(String varName) {
		this.varName = varName;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}
	
	/**
	 * Prints the position too, so a key built from the name alone shows Integer.MIN_VALUE.
	 */
	public String toString() {
		return "Name: " + this.varName + "; Position: " + this.position;
	}
}
