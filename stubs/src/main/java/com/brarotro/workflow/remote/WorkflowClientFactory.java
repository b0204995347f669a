// Stand-in for the workflow engine's WorkflowClientFactory: a client's way to the workflow homes, through
// the remote IpiWorkflowFactory found in the default InitialContext.
package com.brarotro.workflow.remote;

import com.brarotro.workflow.engine.WorkflowClientImpl;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class WorkflowClientFactory {
	private IpiWorkflowFactory factory;

	public WorkflowClientFactory() throws NamingException, CreateException, RemoteException {
		factory = ((IpiWorkflowFactoryHome) new InitialContext().lookup("ejb/IpiWorkflowFactoryRemote")).create();
	}

	public WorkflowClientHome getClientHome() {
		return new WorkflowClientImpl(factory);
	}

	public ActivityItemHome getActivityItemHome() throws RemoteException {
		return factory.getActivityItemHome();
	}
}
