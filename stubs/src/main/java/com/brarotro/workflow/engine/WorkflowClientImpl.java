// Part of the workflow engine stand-in: the workflow client and its homes (create() gives the client
// itself), over a store (the engine in the server, the remote IpiWorkflowFactory in a client).
package com.brarotro.workflow.engine;

import com.brarotro.workflow.remote.ActivityItem;
import com.brarotro.workflow.remote.ActivityItemLocal;
import com.brarotro.workflow.remote.ActivityItemPK;
import com.brarotro.workflow.remote.AuditRollbackException;
import com.brarotro.workflow.remote.WorkflowClient;
import com.brarotro.workflow.remote.WorkflowClientHome;
import com.brarotro.workflow.remote.WorkflowClientLocal;
import com.brarotro.workflow.remote.WorkflowClientLocalHome;
import com.brarotro.workflow.remote.WorkflowStore;

import java.rmi.RemoteException;

public class WorkflowClientImpl
	implements WorkflowClient, WorkflowClientLocal, WorkflowClientHome, WorkflowClientLocalHome {
	private WorkflowStore store;

	public WorkflowClientImpl(WorkflowStore store) {
		this.store = store;
	}

	public WorkflowClientImpl create() {
		return this;
	}

	public ActivityItem getActivityItem(ActivityItemPK pk) throws RemoteException {
		return ((ActivityItemImpl) store.getActivityItem(pk)).attach(store);
	}

	public ActivityItemLocal getActivityItemLocal(String pk) {
		return WorkflowEngine.get().getActivityItem(ActivityItemPK.parse(pk));
	}

	public int startWorkitem(String remoteType, Integer remoteId, String workflowProcessId, String activityId)
		throws AuditRollbackException {
		return WorkflowEngine.get().startWorkitem(remoteType, remoteId, workflowProcessId, activityId);
	}
}
