/*
 * Remote EJB home for product instances. It creates an instance from a HashMap of values, finds
 * one by Integer key or reference-id String, and runs searches, counts and queue queries that
 * return Lists or int counts. Because it extends EJBHome, every method declares RemoteException,
 * and finders and queries also declare FinderException. Several overloads share leading parameter
 * types, so callers must match each position to its named meaning and not only to its type.
 */
package com.brarotro.scrittura.remote;

import com.brarotro.scrittura.config.QueueConfig;
import com.brarotro.scrittura.search.Search;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public interface ProductInstanceHome extends javax.ejb.EJBHome {
	/**
	 * Builds a new instance from the given value map and returns its remote view. A failure to
	 * create is reported as CreateException.
	 */
	public ProductInstance create(HashMap values) 
		throws java.rmi.RemoteException, javax.ejb.CreateException;

	/**
	 * This is a single-object finder, so under EJB conventions a key with no entity ends in a
	 * FinderException (ObjectNotFoundException).
	 */
	public ProductInstance findByPrimaryKey(java.lang.Integer primaryKey)
		throws java.rmi.RemoteException, javax.ejb.FinderException;

	public ProductInstance findByCommonRefId(String crid)
		throws java.rmi.RemoteException, javax.ejb.FinderException;

	/**
	 * This takes five ArrayLists, a startIx and count for paging, a String qi, a sort flag and a
	 * filter. runSearchOr and both ten-argument runCount forms take exactly the same parameter
	 * list.
	 */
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
			throws javax.ejb.FinderException, java.rmi.RemoteException;

	public java.util.List runSearch(
			Search search,
			int startIx,
			String qi,
			boolean asc,
			String filter)
				throws javax.ejb.FinderException, java.rmi.RemoteException;

        /**
         * Here the int after the Search is maxRows, while the five-argument form takes startIx in
         * that position. The trailing simpleFind and removeDups booleans are what select this
         * overload.
         */
        public java.util.List runSearch(
            Search search,
            int maxRows,
            String qi,
            boolean asc,
            String filter,
            boolean simpleFind,
            boolean removeDups)
                throws javax.ejb.FinderException, java.rmi.RemoteException;

	public java.util.List runSearchOr(
		java.util.ArrayList itemData,
		java.util.ArrayList operData,
		java.util.ArrayList valueData,
		java.util.ArrayList rootData,
		java.util.ArrayList groupData,
		int startIx,
		int count,
		java.lang.String qi,
		boolean asc,
		String filter)
		throws javax.ejb.FinderException, java.rmi.RemoteException;

	public java.util.List getAnnotationThreadsForProdinst(java.lang.Integer prodinstId)
		throws javax.ejb.FinderException, java.rmi.RemoteException;

	public java.util.List getAnntationThread(java.lang.Integer prodinstId, String threadName)
		throws javax.ejb.FinderException, java.rmi.RemoteException;

	/**
	 * The three runSqlSelect overloads share orderQuery, the HashMap of arguments and the order
	 * String. This one then takes a QueueConfig and no filter. The other two take queues and
	 * processes as Lists, or as single Strings, followed by a filter.
	 */
	public java.util.List runSqlSelectForActivityItemGettingVars(
		String orderQuery,
		HashMap sqlArgs,
		String order,
		QueueConfig config,
		int rowOffset,
		int rowLimit,
		boolean ascending, 
		List vars,
		List aliases,
		String queue,
		String process)
			throws javax.ejb.FinderException, java.rmi.RemoteException;


	public java.util.List runSqlSelectForActivityItemGettingVars(
		String orderQuery,
		HashMap sqlArgs,
		String order, 
		List queueList, 
		List processList, 
		int rowOffset, 
		int rowLimit, 
		boolean ascending,
		List vars, 
		List aliases, 
		String filter)
		throws javax.ejb.FinderException, java.rmi.RemoteException;
		

	public java.util.List runSqlSelectForActivityItemGettingVars(
		String orderQuery,
		HashMap sqlArgs,
		String order,
		String queue,
		String process,
		int rowOffset,
		int rowLimit,
		boolean ascending,
		List vars,
		List aliases,
		String filter)
			throws javax.ejb.FinderException, java.rmi.RemoteException;


	/**
	 * Returns an int count instead of rows, and takes the same QueueConfig type as the first
	 * runSqlSelect overload.
	 */
	public int runSqlCount(
		String qi,
		HashMap argMap,
		boolean isDistinct,
		boolean qiCountQuery,
		QueueConfig config)
			throws javax.ejb.FinderException, java.rmi.RemoteException;

	public int runCount(
		ArrayList itemData,
		ArrayList operData,
		ArrayList valueData,
		ArrayList rootData,
		ArrayList groupData,
		int startIx,
		int count,
		java.lang.String qi,
		boolean asc,
		String filter)
		throws javax.ejb.FinderException, java.rmi.RemoteException;

	public int runCount(Search search, 
		int startIx,
		String qi,
		boolean asc,
		String filter)
			throws javax.ejb.FinderException, java.rmi.RemoteException;

	/**
	 * Unlike the other runCount forms, this one has no startIx or sort flag. It takes a maxResults
	 * limit, a distinct flag and two further booleans.
	 */
	public int runCount(Search search, 
		int maxResults,
		boolean distinct,
		String queueInstanceName,
		boolean includeFolders,
		boolean queueCountQuery)
			throws javax.ejb.FinderException, java.rmi.RemoteException;
}
