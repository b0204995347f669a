// Stand-in for the workflow engine's IpiWorkflowFactory remote interface (JNDI ejb/IpiWorkflowFactoryRemote,
// bean engine.IpiWorkflowFactoryBean): the homes a command-line tool uses.
package com.brarotro.workflow.remote;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface IpiWorkflowFactory extends EJBObject, WorkflowStore {
	public ActivityItemHome getActivityItemHome() throws RemoteException;
}
