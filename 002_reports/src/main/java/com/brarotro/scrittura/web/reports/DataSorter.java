/*
 * Orders ActivityItems by comparing the string forms of their primary keys character by character,
 * so "item10" sorts before "item9". Any exception during the comparison becomes a RuntimeException
 * that keeps only the message, which aborts the sort in getRows.
 */
package com.brarotro.scrittura.web.reports;

import com.brarotro.workflow.remote.ActivityItem;
import com.brarotro.workflow.remote.ActivityItemPK;

import java.util.Comparator;

class DataSorter implements Comparator
{
	public int compare(Object o1, Object o2)
	{
		try
		{
			ActivityItem i1 = (ActivityItem)o1;
			ActivityItem i2 = (ActivityItem)o2;
						
			ActivityItemPK pk1 = 
	    	(ActivityItemPK)i1.getPrimaryKey();
			ActivityItemPK pk2 = 
				(ActivityItemPK)i2.getPrimaryKey();
	
	    return pk1.toString().compareTo(pk2.toString());
		}
		catch(Exception e)
		{
			throw new RuntimeException(e.getMessage());
		}
	}
}
