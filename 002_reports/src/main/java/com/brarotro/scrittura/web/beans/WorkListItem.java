package com.brarotro.scrittura.web.beans;

import java.util.ArrayList;

/**
 * One row of a work list: the trade's CRID, its arrival as text, the values of the visible columns
 * in their order, the queue's views (the first is the default) and the activity item id.
 */
public class WorkListItem {
	public String crid;
	public String arrival;
	/**
	 * Same order and length as WorkList.getVisibleColumns().
	 */
	public String[] vars;
	public ArrayList views;
	public String actid;
}
