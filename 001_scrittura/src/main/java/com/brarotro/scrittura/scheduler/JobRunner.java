package com.brarotro.scrittura.scheduler;

import com.brarotro.scrittura.util.CronJob;

/**
 * Local view of the bean that runs a cron job's task in the container.
 */
public interface JobRunner extends javax.ejb.EJBLocalObject {

	/**
	 * Gives the job this bean's session context, then runs its task.
	 */
	public void runJob(CronJob job);
}
