package com.brarotro.scrittura.remote;

import com.brarotro.workflow.remote.ActivityItemPK;

import java.util.HashMap;

/**
 * Information that is returned from the bsh worklist.list call. We consolidate
 * all the data from the worklistView, activityItem, productInstance and other
 * entities in one object.
 */
public final class WorklistData
		implements java.io.Serializable
{
	/**
	 * Gathers, in one Serializable object, data taken from several entities.
	 */
	public java.lang.Integer piid;
	public ActivityItemPK pk;
	public java.util.Date arrival;
	public String lockUser;
	/**
	 * Never null at construction, so callers can add entries without checking.
	 */
	public HashMap varData = new HashMap();
	public java.lang.Integer dmsdoc;
	public String crid;
}
