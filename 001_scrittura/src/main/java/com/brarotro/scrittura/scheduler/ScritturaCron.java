package com.brarotro.scrittura.scheduler;

import com.brarotro.scrittura.config.ScritturaConfig;
import com.brarotro.scrittura.util.CronJob;

import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Category;

/**
 * The server's cron: one thread that, each minute, runs the enabled jobs of scheduler.xml
 * (ScritturaConfig.getCronJobs) whose schedule falls in the minute just past. Jobs run in the cron thread,
 * or each in a thread of its own when the jobs are run-async. Named as a startup class of
 * scrittura3-config.xml, it starts with the server; the first instance made is the one getInstance gives.
 */
public class ScritturaCron implements Runnable {

	private static final Category log = Category.getInstance(ScritturaCron.class);

	private static ScritturaCron instance;

	public ScritturaCron() {
		// Only the first instance registers itself and starts the thread. Later instances return
		// here and never run.
		synchronized (ScritturaCron.class) {
			if (instance != null)
				return;
			instance = this;
		}
		Thread t = new Thread(this, "ScritturaCron");
		t.setDaemon(true);
		t.start();
		log.info("Cron thread started");
	}

	/**
	 * Locks the class, as the constructor does, so two callers cannot both make the first
	 * instance.
	 */
	public static synchronized ScritturaCron getInstance() {
		if (instance == null)
			new ScritturaCron();
		return instance;
	}

	public void run() {
		// last and now bound each minute's window: a job is due when one of its minutes lies after
		// last and not after now.
		Date last = new Date();
		while (true) {
			try {
				// Sleeps to the next whole minute. At 12:00:45.300 it sleeps 60000 - 45300 = 14700
				// ms.
				Thread.sleep(60000 - System.currentTimeMillis() % 60000);
			} catch (InterruptedException e) {
				return;
			}
			Date now = new Date();
			// Before the config loads no job runs, yet last still moves on, so those minutes are
			// never made up.
			if (ScritturaConfig.isLoaded())
				for (Object o : getJobs()) {
					CronJob job = (CronJob) o;
					if (job.isEnabled() && job.getSchedule() != null && job.getSchedule().computeNextRun(last, now) != null)
						launch(job);
				}
			last = now;
		}
	}

	public void manuallyRunJob(String jobName) throws JobNotFoundException {
		launch(findJob(jobName));
	}

	/**
	 * A copy of the list, though its jobs are the config's own objects.
	 */
	public ArrayList getJobs() {
		return new ArrayList(ScritturaConfig.getInstance().getCronJobs());
	}

	public CronJob findJob(String jobName) throws JobNotFoundException {
		for (Object o : getJobs())
			if (((CronJob) o).getJobName().equals(jobName))
				return (CronJob) o;
		throw new JobNotFoundException(jobName);
	}

	private void launch(CronJob job) {
		log.info("Running cron job " + job.getJobName());
		try {
			// A synchronous job runs in the cron thread and holds up the next minute's check.
			if (ScritturaConfig.getInstance().isCronJobSynchronous())
				job.run();
			else
				new Thread(job, "CronJob " + job.getJobName()).start();
		} catch (RuntimeException e) {
			// Only failures in the cron thread land here; a job on its own thread fails there.
			log.error("Cron job " + job.getJobName() + " failed", e);
		}
	}
}
