package com.brarotro.scrittura.scheduler;

/**
 * Thrown when no cron job of scheduler.xml has the given name.
 */
public class JobNotFoundException extends Exception {

	/**
	 * The message names the job, so callers can pass it on as it is.
	 */
	public JobNotFoundException(String jobName) {
		super("No cron job named " + jobName);
	}
}
