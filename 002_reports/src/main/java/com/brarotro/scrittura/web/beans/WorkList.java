package com.brarotro.scrittura.web.beans;

import com.brarotro.scrittura.config.QueueConfig;
import com.brarotro.scrittura.util.QueueVisibilitySettings;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * The work items of one queue as a page shows them: the queue, its activity, the items and the
 * user's column settings for the queue.
 */
public class WorkList {
	public QueueConfig qc;
	public String activity;
	public List items = new ArrayList();
	public QueueVisibilitySettings visibility;

	/** the visible columns (ColumnAttributes) in display order */
	public TreeMap getVisibleColumns() {
		// visibility must be set first, or this throws NullPointerException.
		return visibility.getVisibleColumns();
	}
}
