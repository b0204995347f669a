// Stand-in for the workflow engine's ActivityItemHome: finds activity items and creates one for a work
// item in an activity (which the engine then runs or queues).
package com.brarotro.workflow.remote;

import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.CreateException;

public interface ActivityItemHome {
	public Collection findItemsInState(String state) throws RemoteException;

	public Collection findItemsInActivityInState(String activityId, String workflowProcessId, String state)
		throws RemoteException;

	public ActivityItem create(String workflowProcessId, String activityId, int workitemId,
		String arrivalTransitionId, int priority) throws CreateException, RemoteException;
}
