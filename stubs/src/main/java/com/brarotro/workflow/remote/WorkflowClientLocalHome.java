// Stand-in for the workflow engine's WorkflowClientLocalHome.
package com.brarotro.workflow.remote;

public interface WorkflowClientLocalHome {
	public WorkflowClientLocal create();
}
