/*
 * Holds the display settings of one table column: a display name, the variable behind it, a
 * zero-based position, and visible and mandatory flags. Serialization writes a version number
 * followed by the variable name, position and visibility only. The display name and mandatory flag
 * are not written, so an object read back has a null display name and mandatory false from the
 * no-arg constructor. getColumnKey builds the ColumnKey for the column from its variable name and
 * position.
 */
package com.brarotro.scrittura.util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/*
 * public class ColumnAttributes
 *
 * - Variable Name
 * - Position (zero based)
 * - Visible? (True/False)
 * - Optional? (True/False)
 */
public class ColumnAttributes implements Externalizable {

	private static final long serialVersionUID 	= -6834837179493646507L;
	private String columnName; // Column name. The display name of the column.
	private String varName; // Variable name. The 'real' name of the column.
	private int position; // Position. Ex: 0 means that this column is the 1st column. 1 means 2nd...
	private boolean visible;
	/**
	 * Marking it transient changes nothing in the stream, since writeExternal picks the written
	 * fields itself.
	 */
	private transient boolean mandatory;

	public static final int VERSION_1 = 1;
	/**
	 * Set only by readExternal, to the version found in the stream.
	 */
	private Integer version;

	public ColumnAttributes() {
		this.columnName = null;
		this.varName = null;
		// -1 marks an unset position, since real positions start at 0.
		this.position = -1;
		this.visible = false;
		this.mandatory = false;
	}

	public ColumnAttributes(String columnName, String varName, int position, boolean visible) {
		this(columnName, varName, position, visible, false);
	}

	public ColumnAttributes(String columnName, String varName, int position, boolean visible, boolean mandatory) {
		this.columnName = columnName;
		this.varName = varName;
		this.position = position;
		this.visible = visible;
		this.mandatory = mandatory;
	}

	/**
	 * Copy constructor; a null source gives the same defaults as the no-arg constructor.
	 */
	public ColumnAttributes(ColumnAttributes ca) {
		if (ca != null) {
			this.columnName = ca.getColumnName();
			this.varName = ca.getVarName();
			this.position = ca.getPosition();
			this.visible = ca.isVisible();
			this.mandatory = ca.isMandatory();
		} else {
		this.columnName = null;
			this.varName = null;
			this.position = -1;
			this.visible = false;
			this.mandatory = false;
		}
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// set the default version
		version = new Integer(VERSION_1);

		// If reading the version object fails, version 1 is assumed and the fields are read from
		// wherever the stream now stands.
		try {
			version = (Integer) in.readObject();
		} catch (Exception ex) {
			System.out.println("Warning: Missing version from the input stream. We will assume that is the default version.");
		}

		// Handle the versioning
		switch (version.intValue()) {
		// fall through
		case VERSION_1:
			handleVersionOne(in);
		// Any version other than 1 reads nothing more and leaves the fields at their defaults.
		default:
			break;
		}
	}

	/**
	 * handleVersionOne must read in this same order: version, variable name, position, visibility.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		// Write the version
		out.writeObject(new Integer(VERSION_1));

		// then write the var
		out.writeObject(varName);
		out.writeInt(position);
		out.writeBoolean(visible);
	}

	private void handleVersionOne(ObjectInput in) throws IOException, ClassNotFoundException {
		varName = (String) in.readObject();
		position = in.readInt();
		visible = in.readBoolean();
	}

	/**
	 * Returns a copy built by the copy constructor; all five fields are copied and the two strings
	 * are shared rather than duplicated.
	 */
	public Object clone() {
		return new ColumnAttributes(this);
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

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append("Display Name: ").append(columnName).append("; ");
		sb.append("Variable Name: ").append(varName).append("; ");
		sb.append("Position: ").append(position).append("; ");
		sb.append("Is visible: ").append(visible).append(". ");
		sb.append("Is mandatory: ").append(mandatory).append(". ");

		return sb.toString();
	}

	public boolean isMandatory() {
		return mandatory;
	}

	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}

	/**
	 * Optional is the inverse of mandatory and is kept in that one field.
	 */
	public boolean isOptional() {
		return !mandatory;
	}

	public void setOptional(boolean optional) {
		mandatory = !optional;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	/**
	 * The key carries the variable name and position, but ColumnKey compares on the name alone.
	 */
	public ColumnKey getColumnKey() {
		return new ColumnKey(varName, position);
	}

}
