// Stand-in for the workflow engine's WorkflowAuditor: told of every arrival and state change. The engine
// uses the one named in workflow.xml.
package com.brarotro.workflow.remote;

import javax.ejb.Handle;

public interface WorkflowAuditor {
	public void stateChangeNotification(Handle itemH, String newState, String inboundTransition)
		throws AuditRollbackException;

	public void stateArrivalNotification(Handle witemH, String workflowProcessId, String activityId,
		String newState, String inboundTransition) throws AuditRollbackException;
}
