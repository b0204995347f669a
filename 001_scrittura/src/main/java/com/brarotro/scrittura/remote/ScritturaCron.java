/*
 * Local EJB interface in which runNow and setEnabled address a job by its String name.
 */
package com.brarotro.scrittura.remote;

public interface ScritturaCron extends javax.ejb.EJBLocalObject
{
	public java.util.ArrayList listAllJobs();
	
	public void runNow(String jobName);
	
	public void setEnabled(String jobName, boolean canStart);
}
