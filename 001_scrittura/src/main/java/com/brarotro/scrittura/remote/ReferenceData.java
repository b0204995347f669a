package com.brarotro.scrittura.remote;

/**
 * A data object for references.
 *
 */
public final class ReferenceData
		implements java.io.Serializable
{
	/**
	 * commonRefId is the parent and commonRefIdRef the referenced instance.
	 */
	public String commonRefId;
	public String commonRefIdRef;
	public String type;
}
