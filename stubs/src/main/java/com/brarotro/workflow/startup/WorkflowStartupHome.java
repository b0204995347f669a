// Stand-in for the workflow engine's WorkflowStartupHome.
package com.brarotro.workflow.startup;

import javax.ejb.CreateException;

public interface WorkflowStartupHome {
	public WorkflowStartup create() throws CreateException;
}
