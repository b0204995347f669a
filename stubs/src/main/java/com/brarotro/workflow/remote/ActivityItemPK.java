// Stand-in for the workflow engine's ActivityItemPK: the key of a row of WF_ACTIVITYITEM. Its string form
// "workitemId.process.activity.transition" is what WorkflowClientLocal.getActivityItemLocal(String) reads.
package com.brarotro.workflow.remote;

import java.io.Serializable;

public class ActivityItemPK implements Serializable {
	public String activityId;
	public int workitemId;
	public String arrivalTransitionId;
	public String workflowProcessId;

	public ActivityItemPK(String activityId, int workitemId, String arrivalTransitionId, String workflowProcessId) {
		this.activityId = activityId;
		this.workitemId = workitemId;
		this.arrivalTransitionId = arrivalTransitionId;
		this.workflowProcessId = workflowProcessId;
	}

	/** Reads the string form written by toString(). */
	public static ActivityItemPK parse(String s) {
		String[] p = s.split("\\.", 4);
		return new ActivityItemPK(p[2], Integer.parseInt(p[0]), p[3], p[1]);
	}

	public int getWorkitemId() {
		return workitemId;
	}

	public boolean equals(Object o) {
		return o instanceof ActivityItemPK && o.toString().equals(toString());
	}

	public int hashCode() {
		return toString().hashCode();
	}

	public String toString() {
		return workitemId + "." + workflowProcessId + "." + activityId + "." + arrivalTransitionId;
	}
}
