package com.brarotro.scrittura.scheduler;

import com.brarotro.scrittura.util.CronJob;

import java.util.ArrayList;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * The bean behind remote.ScritturaCron: lists, runs and enables the cron jobs of the ScritturaCron
 * singleton.
 */
public class ScritturaCronBean implements SessionBean {

	/** the cron jobs of scheduler.xml */
	public ArrayList listAllJobs() {
		return ScritturaCron.getInstance().getJobs();
	}

	/**
	 * Runs the job at once whether or not it is enabled. An unknown name becomes an EJBException.
	 */
	public void runNow(String jobName) {
		try {
			ScritturaCron.getInstance().manuallyRunJob(jobName);
		} catch (JobNotFoundException e) {
			throw new EJBException(e);
		}
	}

	public void setEnabled(String jobName, boolean canStart) {
		try {
			// findJob returns the config's own job object, so the change applies to the cron loop
			// too.
			ScritturaCron.getInstance().findJob(jobName).setEnabled(canStart);
		} catch (JobNotFoundException e) {
			throw new EJBException(e);
		}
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
	}
}
