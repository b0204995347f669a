// Part of the workflow engine stand-in: the ActivityItemHome over a store (the engine in the server, the
// remote IpiWorkflowFactory in a client).
package com.brarotro.workflow.engine;

import com.brarotro.workflow.remote.ActivityItem;
import com.brarotro.workflow.remote.ActivityItemHome;
import com.brarotro.workflow.remote.WorkflowStore;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.CreateException;

public class ActivityItemHomeImpl implements ActivityItemHome, Serializable {
	private WorkflowStore store;

	public ActivityItemHomeImpl(WorkflowStore store) {
		this.store = store;
	}

	public Collection findItemsInState(String state) throws RemoteException {
		return attach(store.findItems(null, null, state));
	}

	public Collection findItemsInActivityInState(String activityId, String workflowProcessId, String state)
		throws RemoteException {
		return attach(store.findItems(activityId, workflowProcessId, state));
	}

	public ActivityItem create(String workflowProcessId, String activityId, int workitemId,
		String arrivalTransitionId, int priority) throws CreateException, RemoteException {
		return ((ActivityItemImpl) store.createActivityItem(workflowProcessId, activityId, workitemId,
			arrivalTransitionId, priority)).attach(store);
	}

	private Collection attach(Collection items) {
		for (Iterator i = items.iterator(); i.hasNext();)
			((ActivityItemImpl) i.next()).attach(store);
		return items;
	}
}
