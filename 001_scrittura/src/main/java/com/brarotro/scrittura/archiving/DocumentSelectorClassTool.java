package com.brarotro.scrittura.archiving;

import com.brarotro.scrittura.remote.GenerationException;

import java.util.ArrayList;

/**
 * Chooses the docmgr resources archived with a trade.
 */
public interface DocumentSelectorClassTool {

	/** The ids (Integer) of the docmgr resources of the trade, each after the resources below it. */
	public ArrayList getDocuments(Integer piid) throws GenerationException;
}
