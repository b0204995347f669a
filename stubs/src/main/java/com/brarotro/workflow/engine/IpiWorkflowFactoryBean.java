// Part of the workflow engine stand-in: the stateless session bean behind ejb/IpiWorkflowFactoryRemote
// (home IpiWorkflowFactoryHome, remote IpiWorkflowFactory). It serves the engine's store to clients; the
// homes it hands out call back through this bean.
package com.brarotro.workflow.engine;

import com.brarotro.workflow.remote.ActivityItem;
import com.brarotro.workflow.remote.ActivityItemHome;
import com.brarotro.workflow.remote.ActivityItemPK;
import com.brarotro.workflow.remote.WorkflowStore;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class IpiWorkflowFactoryBean implements SessionBean {
	private SessionContext ctx;

	public void ejbCreate() {
	}

	public void setSessionContext(SessionContext ctx) {
		this.ctx = ctx;
	}

	public void ejbRemove() {
	}

	public void ejbActivate() {
	}

	public void ejbPassivate() {
	}

	public ActivityItemHome getActivityItemHome() {
		return new ActivityItemHomeImpl((WorkflowStore) ctx.getEJBObject());
	}

	public Collection findItems(String activityId, String workflowProcessId, String state) {
		return WorkflowEngine.get().findItems(activityId, workflowProcessId, state);
	}

	public ActivityItem getActivityItem(ActivityItemPK pk) {
		return WorkflowEngine.get().getActivityItem(pk);
	}

	public ActivityItem createActivityItem(String workflowProcessId, String activityId, int workitemId,
		String arrivalTransitionId, int priority) throws CreateException {
		return WorkflowEngine.get().createActivityItem(workflowProcessId, activityId, workitemId,
			arrivalTransitionId, priority);
	}

	public void removeActivityItem(ActivityItemPK pk) {
		WorkflowEngine.get().removeActivityItem(pk);
	}

	public void processManualMove(ActivityItemPK pk) {
		WorkflowEngine.get().processManualMove(pk);
	}
}
