// Stand-in for the workflow engine's WorkflowClassTool: the class an automatic activity runs, with the
// activity's attributes. TRUE moves the item on.
package com.brarotro.workflow.remote;

import java.util.Map;

public interface WorkflowClassTool {
	public Boolean runTool(ActivityItemLocal item, Map extendedAttributes) throws AuditRollbackException;
}
