// Stand-in for the workflow engine's WorkflowClient (remote view): finds an activity item by its key.
package com.brarotro.workflow.remote;

import java.rmi.RemoteException;

public interface WorkflowClient {
	public ActivityItem getActivityItem(ActivityItemPK pk) throws RemoteException;
}
