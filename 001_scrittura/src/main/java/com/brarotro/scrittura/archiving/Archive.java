package com.brarotro.scrittura.archiving;

import org.apache.log4j.Category;

/**
 * The server-side archive engine: snapshots a trade for the StorageClassTool, deletes it from
 * the live tables and restores it with its original ids.
 */
public final class Archive {
	private static Category log = Category.getInstance(Archive.class);

	private static final Archive instance = new Archive();

	private StorageClassTool storage;
	private DocumentSelectorClassTool selector;
	private BackfillerClassTool backfiller;

	public static Archive getInstance() {
		return instance;
	}

	/** Drops the tool instances; they are built again from the config when next needed. */
	public synchronized void clearCache() {
		storage = null;
		selector = null;
		backfiller = null;
	}
}
