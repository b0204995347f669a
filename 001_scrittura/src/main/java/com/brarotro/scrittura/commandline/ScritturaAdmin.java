package com.brarotro.scrittura.commandline;

import com.brarotro.scrittura.scheduler.JobNotFoundException;

import java.rmi.RemoteException;
import java.util.HashMap;

import javax.ejb.EJBException;
import javax.ejb.EJBObject;

/**
 * Remote admin interface; every call crosses to the server and may fail with RemoteException in
 * addition to EJBException.
 */
public interface ScritturaAdmin extends EJBObject {

  /**
   * Stop all the background processing, but keep serving
   * external RMI/JMS requests, as well as EJB timer.
   */
  void wfStop()
    throws EJBException, RemoteException;

  /**
   * Resume all the background processing.
   */
  void wfStart()
    throws EJBException, RemoteException;

  /**
   * Stop the top layer of the entire engine, so it no longer accepts
   * external RMI/JMS requests.
   */
  void wfEngineStop()
    throws EJBException, RemoteException;

  /**
   * Reverses wfEngineStop so the engine again accepts external RMI/JMS requests.
   */
  void wfEngineStart()
    throws EJBException, RemoteException;

  /**
   *  Migrates the database data to the 4.0 layouts.
   *
   *  @param batchSize the number of records that the migration
   *         is given to process at a single time.
   */
  void migrateTo4(int batchSize)
    throws EJBException, RemoteException;

  /**
   *  Migrates the database data to the 4.0 layouts
   *  on a single trade object.
   */
  void migrateTo4Indiv(int piid)
    throws EJBException, RemoteException;


  /**
   * Populate Fulfillment Activity FA tables for existing entity
   */
  void populateFATables(int piid)
    throws EJBException, RemoteException;

  /**
   *  Populate the variable tables in the fulfillment (and math)
   *  assessment tables.
   *  @param maxBatchSize the maximum number of records that you want
   *  		the method to be applied to each time; use a value of
   *		0 to indicate no limit
   *  @param vars a HashMap of the following form:
   *  		<entity type name #1>=<number of iterations to run for this entity type>;
   *		<entity type name #2>=<number of iterations to run for this entity type>;
   *		...;
   *  The valid entity types are:
   *  		Agreement
   *  		Underlying Deal
   *  		Fixed Rate Payer
   *  		Floating Rate Payer
   *  		Bond Instrument
   *  		Multi Underlying
   *	The number of iterations to run is the number of times to iterate
   *		through the maxBatchSize limit size of records; after this tally
   *		is reached, the method is done for that data object
   */
  void backfillVariables(int maxBatchSize, HashMap vars)
    throws EJBException, RemoteException;

  /**
   * Manually kick off a given cron job
   * @param jobName the (fully-qualified) name of the job to execute
   */
  void manuallyRunCronJob(String jobName)
    throws EJBException, RemoteException, JobNotFoundException;

  /**
   * Reset all the config files from the given ZIP file
   * @param inputStream the source of the config, which is presumed to be for a ZIP file
   */
  void setConfig(String inputStream)
    throws EJBException, RemoteException;

  /**
   * Takes the ZIP content as raw bytes read on the client, so the file need not exist on the
   * server.
   */
  void setConfigFromLocalFile(byte[] barray)
    throws EJBException, RemoteException;

  /**
   * Ensure the current configuration makes sense (i.e. check if there's
   * an alert or conditions in any of the config files that reference a
   * definition (e.g. field name, event name, etc.) that is not specifically
   * defined elsewhere in the config, or that the server hasn't defined natively.
   * @return an "error report" in human-readable form describing the problems
   * that exist or indicate there are no errors
   */
  String checkConfig()
    throws EJBException, RemoteException;
}
