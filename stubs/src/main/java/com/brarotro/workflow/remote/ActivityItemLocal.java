// Stand-in for the workflow engine's ActivityItemLocal: the activity item handed to a class tool.
package com.brarotro.workflow.remote;

public interface ActivityItemLocal {
	public WorkitemLocal getWorkitemLocal() throws WorkflowException;

	public Object getPrimaryKey();
}
