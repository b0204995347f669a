// Stand-in for the workflow engine's WorkflowNotifier: told how many items wait in a manual activity once
// the count reaches the activity's watermark.
package com.brarotro.workflow.remote;

public interface WorkflowNotifier {
	public void notify(String processId, String activityId, int cnt);
}
