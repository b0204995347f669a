// Stand-in for the workflow engine's local factory: the homes, served by the engine in this JVM.
package com.brarotro.workflow.remote;

import com.brarotro.workflow.engine.ActivityItemHomeImpl;
import com.brarotro.workflow.engine.WorkflowClientImpl;
import com.brarotro.workflow.engine.WorkflowEngine;
import com.brarotro.workflow.engine.WorkflowStartupImpl;
import com.brarotro.workflow.startup.WorkflowStartupHome;

public class LocalIpiWorkflowFactory {
	public ActivityItemHome getActivityItemHome() {
		return new ActivityItemHomeImpl(WorkflowEngine.get());
	}

	public WorkflowStartupHome getWorkflowStartupHome() {
		return new WorkflowStartupImpl();
	}

	public WorkflowClientHome getWorkflowClientHome() {
		return new WorkflowClientImpl(WorkflowEngine.get());
	}

	public WorkflowClientLocalHome getWorkflowClientLocalHome() {
		return new WorkflowClientImpl(WorkflowEngine.get());
	}
}
