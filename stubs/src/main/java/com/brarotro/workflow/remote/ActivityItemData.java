// Stand-in for the workflow engine's ActivityItemData: an activity item's row of WF_ACTIVITYITEM.
package com.brarotro.workflow.remote;

import java.io.Serializable;
import java.util.Date;

public class ActivityItemData implements Serializable {
	public ActivityItemPK pk;
	public String activityId;
	public String workflowProcessId;
	public String arrivalTransitionId;
	public int workitemId;
	public Date enqueueTime;
	public int priority;
	public String state;
}
