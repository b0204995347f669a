package com.brarotro.scrittura.archiving;

import com.brarotro.scrittura.remote.ArchivePIData;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Takes the archive variables from the trade's stored variables (their string values).
 */
public class VariableBackfiller implements BackfillerClassTool {

	/**
	 * Only variables named in archiveVars are kept. A name the trade lacks is absent from the map,
	 * not mapped to null.
	 */
	public Map getArchiveValues(ArchivePIData data, Collection archiveVars) {
		Map values = new HashMap();
		for (int i = 0; i < data.vars.length; i++) {
			if (archiveVars.contains(data.vars[i].variableName))
				values.put(data.vars[i].variableName, data.vars[i].valueStr);
		}
		return values;
	}
}
