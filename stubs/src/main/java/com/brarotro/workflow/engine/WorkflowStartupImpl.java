// Part of the workflow engine stand-in: WorkflowStartup and its home (create() gives itself).
package com.brarotro.workflow.engine;

import com.brarotro.workflow.startup.WorkflowStartup;
import com.brarotro.workflow.startup.WorkflowStartupHome;

public class WorkflowStartupImpl implements WorkflowStartup, WorkflowStartupHome {
	public WorkflowStartup create() {
		return this;
	}

	/** Starts the engine; with reload true the process definitions are read again first. */
	public void startup(boolean reload) {
		if (reload) WorkflowEngine.get().load();
		WorkflowEngine.get().start();
	}

	public void shutdown() {
		WorkflowEngine.get().stop();
	}
}
