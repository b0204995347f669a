package com.brarotro.scrittura.scheduler;

/**
 * Home of the JobRunner bean, bound at ejb/JobRunnerLocal.
 */
public interface JobRunnerHome extends javax.ejb.EJBLocalHome {

	/**
	 * Gives a JobRunner whose runJob runs the job it is handed.
	 */
	public JobRunner create() throws javax.ejb.CreateException;
}
