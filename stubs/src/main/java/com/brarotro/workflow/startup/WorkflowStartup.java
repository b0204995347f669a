// Stand-in for the workflow engine's WorkflowStartup: starts and stops the engine.
package com.brarotro.workflow.startup;

public interface WorkflowStartup {
	/** Reads the process definitions and starts running automatic activities. */
	public void startup(boolean b);

	public void shutdown();
}
