// Stand-in for the workflow engine's AuditRollbackException: thrown by class tools and auditors so that
// the engine rolls back the step it is running.
package com.brarotro.workflow.remote;

public class AuditRollbackException extends Exception {
	public AuditRollbackException(String msg) {
		super(msg);
	}
}
