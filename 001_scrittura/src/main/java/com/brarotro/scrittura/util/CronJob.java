package com.brarotro.scrittura.util;

import com.brarotro.scrittura.config.ScritturaConfig;
import com.brarotro.scrittura.scheduler.CronJobSchedule;
import com.brarotro.scrittura.scheduler.JobRunner;
import com.brarotro.scrittura.scheduler.JobRunnerHome;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import javax.ejb.SessionContext;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

import org.apache.log4j.Category;

/**
 * Each class that implements the <code>CronJob</code> interface will perform
 * some business-logic task when invoked by the scheduler according to it's
 * <code>CronJobSchedule</code>.
 * 
 */

public abstract class CronJob implements Runnable {

  /**
   * Abstract base for scheduled jobs; subclasses implement performTask, while run obtains a
   * JobRunner bean and hands this job to it.
   */
  private static Category log = Category.getInstance(CronJob.class);
  
  protected String jobName;
  protected CronJobSchedule sch;
  protected Map vars;
  protected String userName;
  protected String password;
  protected SessionContext sc;
  protected boolean enabled = true;

  /**
   * Initialize this Job.
   */
  public void init(String jobName, CronJobSchedule sch, Map vars, String userName, String password) {
    this.jobName = jobName;
    this.sch = sch;
    this.vars = vars;
    this.userName = userName;
    this.password = password;
  }

  /**
   * Gets the name of this job.
   * 
   * @return String
   */
  public String getJobName() {
    return this.jobName;
  }
  
  /**
   * Sets whether or not the job is enabled.
   *
   */
  public void setEnabled(boolean enabled) {
	  this.enabled = enabled;
  }
 
  public boolean isEnabled() {
	  return enabled;
  }

  /**
   * Gets the <code>CronJobSchedule</code> of this Task.
   * 
   * @return the <code>CronJobSchedule</code> of this Task.
   */
  public CronJobSchedule getSchedule() {
    return sch;
  }
  
  /**
   * Gets the next scheduled run of this task.
   * @return the time of the next run within a day, "> 1 day" if none, or "-" if disabled
   */
  public String getNextScheduledRun() {
    if (!isEnabled()) return "-";
	  
	Date now = new Date();
	java.util.GregorianCalendar tomorrow = new java.util.GregorianCalendar();
	tomorrow.setTime(now);
	tomorrow.add(Calendar.DAY_OF_MONTH, 1);
	// Searches runs between now and the same time tomorrow; null means none in that window.
	Date when = getSchedule().computeNextRun(now, tomorrow.getTime());
	if (when == null)
	  return "> 1 day";
	Calendar cal = Calendar.getInstance();
	cal.setTime(when);
	int hours = cal.get(Calendar.HOUR_OF_DAY);
	int minutes = cal.get(Calendar.MINUTE);
	// Formats as HH:MM:00, e.g. 9 hours 5 minutes gives "09:05:00"; seconds are always 00.
	return to2(String.valueOf(hours)) + ":" + to2(String.valueOf(minutes)) + ":00";
  }

  /**
   * Left-pads a single digit to two characters, e.g. "7" to "07".
   */
  private String to2(String in) {
	if (in.length() == 1)
	  return "0" + in;
	return in;
  }  
  
  /**
   * Sets the <code>CronJobSchedule</code> of this Task.
   * 
   * @param sch
   *          <code>CronJobSchedule</code> to use.
   */
  public void setSchedule(CronJobSchedule sch) {
    this.sch = sch;
  }

  /**
   * Used to determine if a task is the same as this one.
   * 
   * @param obj
   * @return true if the tasks match, false otherwise.
   */
  public boolean equals(Object obj) {
    // Jobs match by name alone; a null job name on either side throws NullPointerException.
    if ((obj instanceof CronJob) && (obj != null)
        && (((CronJob) obj).getJobName().equals(this.getJobName()))) {
      return true;
    }
    return false;
  }

  /**
   * Gets the <code>SessionContext</code> to use during the processing of this
   * job.
   * 
   * @return the <code>SessionContext</code> to use during the processing of
   *         this job.
   */
  public SessionContext getSessionContext() {
    return sc;
  }

  /**
   * Sets the <code>SessionContext</code> of this job.
   * 
   * @param sc
   *          <code>SessionContext</code> to use during the processing of this
   *          job.
   */
  public void setSessionContext(SessionContext sc) {
    this.sc = sc;
  }

  /**
   * <p>
   * This should be called by the JobRunner on the passed in session context
   * (jr).
   * </p>
   * The Job should implement it's task here.
   */
  public abstract void performTask();
  
  /**
   * Final so every job goes through the JobRunner bean rather than running its task directly.
   */
  public final void run() {
    JobRunner jr = null;
    ScritturaConfig sc = ScritturaConfig.getInstance();
    // Connects to the local WebLogic server using the job's own credentials.
    String url = "t3://localhost:" + sc.getLocalPort();
    String fact = "weblogic.jndi.WLInitialContextFactory";

    java.util.Properties props = new java.util.Properties();
    props.put(Context.SECURITY_PRINCIPAL, userName);
    props.put(Context.SECURITY_CREDENTIALS, password);
    props.put(Context.PROVIDER_URL, url);
    props.put(Context.INITIAL_CONTEXT_FACTORY, fact);

    InitialContext ic = null;

    try {
      Class.forName(fact);
      ic = new InitialContext(props);
      Object obj;
      try {
        // Tries the component-scoped name first and falls back to the global JNDI name.
        obj = ic.lookup("java:comp/env/ejb/JobRunnerLocal");
      } catch (Exception e) {
        obj = ic.lookup("ejb/JobRunnerLocal");
      }
      JobRunnerHome jrh = (JobRunnerHome) PortableRemoteObject.narrow(obj,
          JobRunnerHome.class);
      jr = jrh.create();
    } catch (Exception e) {
      log.error("Could not create Job Runner bean.", e);
      // If no JobRunner can be created the job is skipped and only logged.
    }
    try {
      // Outside the first try, so exceptions from runJob propagate to the thread's caller.
      if (jr != null)
        jr.runJob(this);
    } finally {
      // The context, which carries the runAs login, is closed after the job ran; close errors are ignored.
      if (ic != null) {
        try {
          ic.close();
        } catch (Exception e) {
        }
      }
    }
  }

}
