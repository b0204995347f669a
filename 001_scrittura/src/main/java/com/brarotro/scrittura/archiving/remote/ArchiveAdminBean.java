/*
 * Runs archive administration jobs inside a session bean. Each method either moves a workflow item
 * or passes the work to the Archive singleton, and any failure reaches the caller as an
 * EJBException. moveToArchive and deleteFromDatabase first pass checkEnabled, so they do nothing
 * while archiving is off. resurrect and removeOrphanedAuditData run regardless of that setting.
 */
package com.brarotro.scrittura.archiving.remote;

import com.brarotro.scrittura.archiving.Archive;
import com.brarotro.workflow.remote.ActivityItem;
import com.brarotro.workflow.remote.ActivityItemHome;
import com.brarotro.workflow.remote.IpiWorkflowFactoryUtil;

import java.util.Iterator;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.apache.log4j.Category;

/**
 * The ArchiveAdmin session bean (home ejb.ArchiveAdmin): hands the archive jobs to the Archive
 * engine. deleteFromDatabase and resurrect take the trade's PIID. Moving to and removing from
 * the live database are refused while archiving is off (custom.properties archivingEnabled).
 */
public class ArchiveAdminBean implements SessionBean {
	private static final Category log = Category.getInstance(ArchiveAdminBean.class);

	/**
	 * The bean holds no fields, so the container lifecycle callbacks have nothing to set up or
	 * release.
	 */
	public void ejbCreate() {
	}

	public void ejbActivate() {
	}

	public void ejbPassivate() {
	}

	public void ejbRemove() {
	}

	public void setSessionContext(SessionContext sessionContext) {
	}

	/** Moves the work item from the activity to Archiving.CreateArchive, which writes the archive. */
	public void moveToArchive(String processName, String activityId, Integer workitemId) {
		checkEnabled();
		try {
			ActivityItemHome home = IpiWorkflowFactoryUtil.getFactory().getActivityItemHome();
			// Scans every item the home returns for the activity in the process, with null as the
			// state argument, and acts only on the first item carrying this work item id.
			for (Iterator i = home.findItemsInActivityInState(activityId, processName, null).iterator(); i.hasNext();) {
				ActivityItem item = (ActivityItem) i.next();
				if (item.getData().workitemId != workitemId.intValue())
					continue;
				// Priority is read before the item is moved and removed, so the new
				// Archiving.CreateArchive item keeps the priority of the one it replaces.
				int priority = item.getData().priority;
				item.processManualMove();
				item.remove();
				home.create("Archiving", "CreateArchive", workitemId.intValue(), activityId, priority);
				log.info("Work item " + workitemId + " moved to Archiving.CreateArchive");
				return;
			}
			// Reached when no item in the activity matched, including when the activity holds no
			// items at all.
			throw new EJBException("Work item " + workitemId + " is not in " + processName + "." + activityId);
		} catch (EJBException e) {
			throw e;
		} catch (Exception e) {
			throw new EJBException(e);
		}
	}

	public void deleteFromDatabase(Integer piid) {
		checkEnabled();
		try {
			Archive.getInstance().deleteFromDatabase(piid);
		} catch (Exception e) {
			log.error("Cannot remove " + piid + ": " + e.getMessage(), e);
			throw new EJBException(e);
		}
	}

	/**
	 * Throws before any work starts, so a refused call leaves the database and the workflow
	 * untouched.
	 */
	private static void checkEnabled() {
		if (!ArchiveHelper.isArchiveEnabled())
			throw new EJBException("Archiving is not enabled");
	}

	public void resurrect(Integer piid) {
		try {
			Archive.getInstance().resurrect(piid);
		} catch (Exception e) {
			log.error("Cannot resurrect " + piid + ": " + e.getMessage(), e);
			throw new EJBException(e);
		}
	}

	public void removeOrphanedAuditData() {
		try {
			log.info("Removed " + Archive.getInstance().removeOrphanedAuditData() + " orphaned audit rows");
		} catch (Exception e) {
			throw new EJBException(e);
		}
	}
}
