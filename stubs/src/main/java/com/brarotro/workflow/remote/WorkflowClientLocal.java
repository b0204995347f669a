// Stand-in for the workflow engine's WorkflowClientLocal: finds an activity item by the string form of its
// key, and starts a record's work item at a process's activity (the product's workflowStart).
package com.brarotro.workflow.remote;

public interface WorkflowClientLocal {
	public ActivityItemLocal getActivityItemLocal(String pk);

	/** Creates the work item of a record ("prodinst" or "msgtkt", id) at the activity; returns its id. */
	public int startWorkitem(String remoteType, Integer remoteId, String workflowProcessId, String activityId)
		throws AuditRollbackException;
}
