// Stand-in for the workflow engine's WorkflowStatus: whether message processing (the consumer of the JMS
// queue scrittura_tickets) and the engine (the runner of automatic activities) are running; start and stop
// message processing.
package com.brarotro.workflow.remote;

import com.brarotro.workflow.engine.MessageProcessing;
import com.brarotro.workflow.engine.WorkflowEngine;

public class WorkflowStatus {
	public static boolean isMessageProcessingRunning() {
		return MessageProcessing.isRunning();
	}

	public static boolean isWorkflowRunning() {
		return WorkflowEngine.get().isRunning();
	}

	public static void start() {
		MessageProcessing.start();
	}

	public static void stop() {
		MessageProcessing.stop();
	}
}
