/*
 * Local EJB home for product instances and the in-process counterpart of the remote home. Its
 * methods return ProductInstanceLocal and declare no RemoteException. It adds creation from a
 * ProductInstanceData snapshot and a lookup of every instance in a document-manager folder. It
 * mirrors the search, count and queue-query operations, but with partly different parameter lists.
 */
package com.brarotro.scrittura.remote;

import com.brarotro.scrittura.config.QueueConfig;
import com.brarotro.scrittura.search.Search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * The local home interface for product instance.
 */
public interface ProductInstanceLocalHome extends javax.ejb.EJBLocalHome {

	public ProductInstanceLocal create(HashMap values) 
		throws javax.ejb.CreateException;

	/**
	 * Alternative to the map-based create. It takes the serializable ProductInstanceData, whose
	 * public fields the caller fills before the call.
	 */
	public ProductInstanceLocal create(ProductInstanceData data) 
			throws javax.ejb.CreateException;

    public ProductInstanceLocal findByPrimaryKey(java.lang.Integer primaryKey) 
        throws javax.ejb.FinderException;
    
    public ProductInstanceLocal findByCommonRefId(String crid)
        throws javax.ejb.FinderException;
    
    /**
     * This is a multi-object finder, so under EJB conventions a folder with no instances yields an
     * empty Collection, not an exception.
     */
    public Collection findByDocMgrFolder(Integer folder)
	    throws javax.ejb.FinderException;
    
    public java.util.List runSearch(
		ArrayList itemData, 
		ArrayList operData,
		ArrayList valueData, 
		ArrayList rootData,
		ArrayList groupData,
		int startIx,
		int count,
		String qi,
		boolean asc,
		String filter)
        throws javax.ejb.FinderException;

    /**
     * The int after the Search is maxResults here, while the five-argument form takes rowStart in
     * the same position. The two forms are told apart only by argument count.
     */
    public List runSearch(
        Search searchObject,
        int maxResults,
        String queueInstanceName,
        boolean includeFolders,
        String filter,
        boolean qiCountQuery,
        boolean preserveOrder)
            throws javax.ejb.FinderException;

    public List runSearch(
        Search searchObject,
        int rowStart, 
        String queueInstanceName,
        boolean includeFolders,
        String filter)
            throws javax.ejb.FinderException;
		
	public java.util.List runSearchOr(
		ArrayList itemData, 
		ArrayList operData, 
		ArrayList valueData, 
		ArrayList rootData, 
		ArrayList groupData, 
		int startIx, 
		int count, 
		String qi, 
		boolean asc,
		String filter)
			throws javax.ejb.FinderException;

	/**
	 * Counts rows for a SQL-style query. The two booleans sit next to each other, so passing them
	 * in the wrong order still compiles.
	 */
	public int runSqlCount(
		String orderQuery, 
		HashMap args, 
		boolean queueCountQuery,
		boolean entityCountQuery,
		QueueConfig countCfg)
		    throws javax.ejb.FinderException;
		

	public java.util.List getAnnotationThreadsForProdinst(java.lang.Integer prodinstId)
		throws javax.ejb.FinderException;
		
   public java.util.List getAnntationThread(java.lang.Integer prodinstId, String threadName)
		throws javax.ejb.FinderException;		

	/**
	 * All three runSqlSelect overloads take eleven parameters. After orderQuery, args and qi they
	 * differ: this one takes a QueueConfig, the next a step and filter String pair, and the last
	 * two Lists of queues and process names. The final modifier on interface parameters binds no
	 * implementation and does not change how callers pass arguments.
	 */
	public java.util.List runSqlSelectForActivityItemGettingVars(
		String orderQuery, 
		HashMap args, 
		String qi, 
		QueueConfig cfg,
		int startIx, 
		int count, 
		boolean asc,
		List vars,
		List aliases,
		final String qiCountQuery,
		final String filter)
		throws javax.ejb.FinderException;
		
	/**
	 * Step and filter are adjacent Strings, so swapping them compiles without complaint.
	 */
	public java.util.List runSqlSelectForActivityItemGettingVars(
		String orderQuery, 
		HashMap args, 
		String qi, 
		String step,
		String filter,
		int startIx, 
		int count, 
		boolean asc,
		List vars,
		List aliases,
		final String qiCountQuery)
		throws javax.ejb.FinderException;
		
	public java.util.List runSqlSelectForActivityItemGettingVars(
		String orderQuery, 
		HashMap args, 
		String qi, 
		List curFilteredQueues,
		List curProcessesNames,
		int startIx, 
		int count, 
		boolean asc,
		List vars,
		List aliases,
		final String qiCountQuery)
		throws javax.ejb.FinderException;


	/**
	 * Takes the same ten parameters as the ten-argument runSearch and runSearchOr, so the same
	 * arguments can produce both a page and its total.
	 */
	public int runCount(
		ArrayList itemData, 
		ArrayList operData, 
		ArrayList valueData, 
		ArrayList rootData, 
		ArrayList groupData, 
		int startIx, 
		int count, 
		String qi,
		boolean asc,
		String filter)
		throws javax.ejb.FinderException;	

    public int runCount(
        Search searchObject,
        int rowStart, 
        String queueInstanceName,
        boolean includeFolders,
        String filter)
            throws javax.ejb.FinderException;

    /**
     * This form has no filter String. Its int is a maxResults limit followed by a distinct flag.
     */
    public int runCount(
        Search searchObject,
        int maxResults,
        boolean distinct,
        String queueInstanceName,
        boolean includeFolders,
        boolean qiCountQuery)
            throws javax.ejb.FinderException;



}
