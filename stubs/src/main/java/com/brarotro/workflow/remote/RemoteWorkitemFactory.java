// Stand-in for the workflow engine's RemoteWorkitemFactory: finds the record behind a work item by its
// remote id and type. The engine uses the one named in workflow.xml.
package com.brarotro.workflow.remote;

public interface RemoteWorkitemFactory {
	public WorkitemRemote getItem(Integer pk, String type);
}
