/*
 * Session bean behind JobRunner that runs a cron job's task inside the container.
 */
package com.brarotro.scrittura.scheduler;

import com.brarotro.scrittura.util.CronJob;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Runs a cron job's task with this bean's session context.
 */
public class JobRunnerBean implements SessionBean {

	private SessionContext ctx;

	public void runJob(CronJob job) {
		// Set before performTask, so the task's getSessionContext calls see this bean's caller.
		job.setSessionContext(ctx);
		job.performTask();
	}

	public void ejbCreate() {
	}

	public void ejbActivate() {
	}

	public void ejbPassivate() {
	}

	public void ejbRemove() {
	}

	public void setSessionContext(SessionContext ctx) {
		this.ctx = ctx;
	}
}
