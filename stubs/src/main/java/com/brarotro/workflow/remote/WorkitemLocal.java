// Stand-in for the workflow engine's WorkitemLocal: the work item as class tools see it.
package com.brarotro.workflow.remote;

public interface WorkitemLocal {
	public WorkitemData getData() throws WorkflowException;

	public Object getRemoteItem();

	/** Links the work item to another record; nulls detach it. */
	public void attachRemoteHandle(Integer remoteId, String remoteType) throws WorkflowException;
}
