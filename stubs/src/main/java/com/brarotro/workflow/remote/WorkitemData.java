// Stand-in for the workflow engine's WorkitemData: a work item's row of WF_WORKITEM.
package com.brarotro.workflow.remote;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class WorkitemData implements Serializable {
	private int workitemId;
	private Integer remoteId;
	private String remoteType;
	private int priority;

	public WorkitemData(int workitemId, Integer remoteId, String remoteType, int priority) {
		this.workitemId = workitemId;
		this.remoteId = remoteId;
		this.remoteType = remoteType;
		this.priority = priority;
	}

	public int getWorkitemId() {
		return workitemId;
	}

	public Integer getRemoteId() {
		return remoteId;
	}

	public String getRemoteType() {
		return remoteType;
	}

	public void setRemoteType(String remoteType) {
		this.remoteType = remoteType;
	}

	public int getPriority() {
		return priority;
	}

	/** The work item's properties: its priority as "_wf_priority". */
	public Map getProperties() {
		Map m = new HashMap();
		m.put("_wf_priority", Integer.toString(priority));
		return m;
	}
}
