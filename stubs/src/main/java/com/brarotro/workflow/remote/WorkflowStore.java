// Part of the workflow engine stand-in: the activity item operations a client may need, served in the
// server by the engine itself and remotely by the IpiWorkflowFactory bean.
package com.brarotro.workflow.remote;

import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.CreateException;

public interface WorkflowStore {
	/** Activity items (ActivityItem) matching the arguments; null matches any. */
	public Collection findItems(String activityId, String workflowProcessId, String state) throws RemoteException;

	public ActivityItem getActivityItem(ActivityItemPK pk) throws RemoteException;

	public ActivityItem createActivityItem(String workflowProcessId, String activityId, int workitemId,
		String arrivalTransitionId, int priority) throws CreateException, RemoteException;

	public void removeActivityItem(ActivityItemPK pk) throws RemoteException;

	public void processManualMove(ActivityItemPK pk) throws RemoteException;
}
