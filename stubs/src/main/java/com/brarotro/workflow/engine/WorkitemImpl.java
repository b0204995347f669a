// Part of the workflow engine stand-in: a work item (row of WF_WORKITEM), remote and local view.
package com.brarotro.workflow.engine;

import com.brarotro.workflow.remote.Workitem;
import com.brarotro.workflow.remote.WorkitemData;
import com.brarotro.workflow.remote.WorkitemLocal;

import java.io.Serializable;
import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;

public class WorkitemImpl implements Workitem, WorkitemLocal, Serializable {
	private WorkitemData data;

	public WorkitemImpl(WorkitemData data) {
		this.data = data;
	}

	public WorkitemData getData() {
		return data;
	}

	/** The record behind the work item, from the registered RemoteWorkitemFactory. */
	public Object getRemoteItem() {
		return WorkflowEngine.get().remoteItem(data);
	}

	public void attachRemoteHandle(Integer remoteId, String remoteType) {
		WorkflowEngine.get().attach(data.getWorkitemId(), remoteId, remoteType);
		data = new WorkitemData(data.getWorkitemId(), remoteId, remoteType, data.getPriority());
	}

	public Object getPrimaryKey() {
		return Integer.valueOf(data.getWorkitemId());
	}

	public Handle getHandle() {
		return new ItemHandle(this);
	}

	public boolean isIdentical(EJBObject o) {
		return o instanceof WorkitemImpl && ((WorkitemImpl) o).getPrimaryKey().equals(getPrimaryKey());
	}

	/**
	 * Always throws, where an EJB object under the EJB contract returns its remote home.
	 */
	public EJBHome getEJBHome() throws RemoteException {
		throw new RemoteException("work items have no EJB home in this engine");
	}

	/**
	 * Always throws, where EJB remove() removes the object.
	 */
	public void remove() throws RemoteException {
		throw new RemoteException("work items are not removed in this engine");
	}
}
