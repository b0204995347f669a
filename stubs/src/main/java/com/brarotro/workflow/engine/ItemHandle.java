// Part of the workflow engine stand-in: the Handle the auditor is given for an activity item or work item.
package com.brarotro.workflow.engine;

import javax.ejb.EJBObject;
import javax.ejb.Handle;

public class ItemHandle implements Handle {
	private EJBObject item;

	public ItemHandle(EJBObject item) {
		this.item = item;
	}

	public EJBObject getEJBObject() {
		return item;
	}
}
