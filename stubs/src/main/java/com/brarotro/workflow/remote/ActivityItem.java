// Stand-in for the workflow engine's ActivityItem (remote view): a work item waiting in, or running, one
// activity of a process; a row of WF_ACTIVITYITEM.
package com.brarotro.workflow.remote;

import java.rmi.RemoteException;
import java.util.Date;

import javax.ejb.EJBObject;

public interface ActivityItem extends EJBObject {
	public Workitem getWorkitem() throws RemoteException;

	public String getWorkflowProcessId() throws RemoteException;

	public String getActivityId() throws RemoteException;

	public String getState() throws RemoteException;

	public Date getEnqueueTime() throws RemoteException;

	public ActivityItemData getData() throws RemoteException;

	/** Tells the auditor that the item is being moved by hand (it is then removed and created elsewhere). */
	public void processManualMove() throws RemoteException;
}
