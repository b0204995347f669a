/*
 * Workflow tool that archives the trade behind an activity item's work item. It checks that the
 * work item points at a product instance, then passes its remote id to Archive.createArchive.
 */
package com.brarotro.scrittura.archiving;

import com.brarotro.workflow.remote.ActivityItemLocal;
import com.brarotro.workflow.remote.WorkflowClassTool;
import com.brarotro.workflow.remote.WorkitemData;

import java.util.Map;

import org.apache.log4j.Category;

/**
 * Class tool of the activity Archiving.CreateArchive: writes the archive of the work item's
 * trade. A failure leaves the item in error.
 */
public class CreateArchive implements WorkflowClassTool {
	private static Category log = Category.getInstance(CreateArchive.class);
	private static final CreateArchive instance = new CreateArchive();

	public static CreateArchive getInstance() {
		return instance;
	}

	/**
	 * Returns TRUE only after the archive is written. A work item of another remote type, or any
	 * exception while reading or archiving, gives FALSE and is logged.
	 */
	public Boolean runTool(ActivityItemLocal item, Map extendedAttributes) {
		try {
			WorkitemData data = item.getWorkitemLocal().getData();
			if (!"prodinst".equals(data.getRemoteType())) {
				log.warn("Archive requested for a non-ProductInstance: " + data.getWorkitemId());
				return Boolean.FALSE;
			}
			Archive.getInstance().createArchive(data.getRemoteId());
			return Boolean.TRUE;
		} catch (Exception e) {
			log.error("Cannot archive: " + e.getMessage(), e);
			return Boolean.FALSE;
		}
	}
}
