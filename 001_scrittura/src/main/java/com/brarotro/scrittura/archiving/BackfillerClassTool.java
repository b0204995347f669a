package com.brarotro.scrittura.archiving;

import com.brarotro.scrittura.remote.ArchivePIData;

import java.util.Collection;
import java.util.Map;

/**
 * Gives the values of the archive variables (the SCRITTURA_ARCHIVE search columns) of a trade.
 */
public interface BackfillerClassTool {

	/** Variable name to value (String) for each of the archive variables the trade has. */
	public Map getArchiveValues(ArchivePIData data, Collection archiveVars);
}
