package com.brarotro.scrittura.scheduler;

import com.brarotro.scrittura.util.CronJob;

import org.apache.log4j.Category;

/**
 * The sample home's cron job: logs its "message" parameter, as whom it runs, each time it runs.
 */
public class HeartbeatJob extends CronJob {

	private static final Category log = Category.getInstance(HeartbeatJob.class);

	/**
	 * getSessionContext must be set before this runs, as JobRunnerBean.runJob does.
	 */
	public void performTask() {
		log.info(getJobName() + ": " + vars.get("message") + " (as " + getSessionContext().getCallerPrincipal().getName() + ")");
	}
}
