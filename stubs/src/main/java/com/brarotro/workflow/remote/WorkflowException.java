// Stand-in for the workflow engine's WorkflowException: a failure of the engine reported to its callers.
package com.brarotro.workflow.remote;

public class WorkflowException extends Exception {
	public WorkflowException(String msg) {
		super(msg);
	}
}
