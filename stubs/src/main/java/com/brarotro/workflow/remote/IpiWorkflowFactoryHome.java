// Stand-in for the workflow engine's IpiWorkflowFactoryHome (JNDI ejb/IpiWorkflowFactoryRemote).
package com.brarotro.workflow.remote;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface IpiWorkflowFactoryHome extends EJBHome {
	public IpiWorkflowFactory create() throws CreateException, RemoteException;
}
