// Stand-in for the workflow engine's Workitem (remote view): a record (product instance or message
// ticket) going through the workflow; a row of WF_WORKITEM.
package com.brarotro.workflow.remote;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface Workitem extends EJBObject {
	public WorkitemData getData() throws RemoteException;

	public Object getRemoteItem() throws RemoteException;

	/** Links the work item to another record; nulls detach it. */
	public void attachRemoteHandle(Integer remoteId, String remoteType) throws RemoteException;
}
