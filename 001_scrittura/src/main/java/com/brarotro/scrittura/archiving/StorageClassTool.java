package com.brarotro.scrittura.archiving;

import java.io.IOException;
import java.util.Map;

/**
 * Keeps the archive of one trade, keyed by its PIID. The entries are named byte arrays
 * (the serialized product instance, variables, annotations, audits and documents).
 */
public interface StorageClassTool {

	/** Called once with the storageAttributes of the archive element. */
	public void init(String storageAttributes);

	/**
	 * Writes entries (entry name to byte[]) as the archive of piid.
	 */
	public void store(Integer piid, Map entries) throws IOException;

	/**
	 * Returns the entries stored for piid, entry name to byte[].
	 */
	public Map retrieve(Integer piid) throws IOException;
}
