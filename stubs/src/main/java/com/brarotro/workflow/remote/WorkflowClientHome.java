// Stand-in for the workflow engine's WorkflowClientHome.
package com.brarotro.workflow.remote;

public interface WorkflowClientHome {
	public WorkflowClient create();
}
