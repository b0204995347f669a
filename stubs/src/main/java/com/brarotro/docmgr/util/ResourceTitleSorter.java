// Stands in for the document manager's comparator of resources by title (index 0).
package com.brarotro.docmgr.util;

import com.brarotro.docmgr.remote.ResourceLocal;

import java.util.Comparator;

public class ResourceTitleSorter implements Comparator {
	private boolean ascending;

	public ResourceTitleSorter(boolean ascending) {
		this.ascending = ascending;
	}

	public int compare(Object a, Object b) {
		int c = ((ResourceLocal) a).getIndex(0).compareTo(((ResourceLocal) b).getIndex(0));
		return ascending ? c : -c;
	}
}
