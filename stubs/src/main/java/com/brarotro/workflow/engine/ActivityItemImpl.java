// Part of the workflow engine stand-in: an activity item (row of WF_ACTIVITYITEM with its work item),
// remote and local view. Sent to a client, it reaches the server through the store it is attached to.
package com.brarotro.workflow.engine;

import com.brarotro.workflow.remote.ActivityItem;
import com.brarotro.workflow.remote.ActivityItemData;
import com.brarotro.workflow.remote.ActivityItemLocal;
import com.brarotro.workflow.remote.Workitem;
import com.brarotro.workflow.remote.WorkitemData;
import com.brarotro.workflow.remote.WorkitemLocal;
import com.brarotro.workflow.remote.WorkflowStore;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Date;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;

public class ActivityItemImpl implements ActivityItem, ActivityItemLocal, Serializable {
	ActivityItemData data;
	WorkitemData workitem;
	transient WorkflowStore store;

	ActivityItemImpl(ActivityItemData data, WorkitemData workitem, WorkflowStore store) {
		this.data = data;
		this.workitem = workitem;
		this.store = store;
	}

	ActivityItemImpl attach(WorkflowStore s) {
		store = s;
		return this;
	}

	public Workitem getWorkitem() {
		return new WorkitemImpl(workitem);
	}

	public WorkitemLocal getWorkitemLocal() {
		return new WorkitemImpl(workitem);
	}

	public String getWorkflowProcessId() {
		return data.workflowProcessId;
	}

	public String getActivityId() {
		return data.activityId;
	}

	public String getState() {
		return data.state;
	}

	public Date getEnqueueTime() {
		return data.enqueueTime;
	}

	public ActivityItemData getData() {
		return data;
	}

	public void processManualMove() throws RemoteException {
		store.processManualMove(data.pk);
	}

	public Object getPrimaryKey() {
		return data.pk;
	}

	public void remove() throws RemoteException {
		store.removeActivityItem(data.pk);
	}

	public Handle getHandle() {
		return new ItemHandle(this);
	}

	public boolean isIdentical(EJBObject o) {
		return o instanceof ActivityItemImpl && ((ActivityItemImpl) o).data.pk.equals(data.pk);
	}

	/**
	 * A container-made EJBObject returns the bean's home from getEJBHome; in this stub an activity
	 * item has no home, and the call always throws RemoteException.
	 */
	public EJBHome getEJBHome() throws RemoteException {
		throw new RemoteException("activity items have no EJB home in this engine");
	}
}
