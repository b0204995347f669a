// Stands in for the document manager's resource value object: one DOCMGR_RESOURCE row and its index
// fields (index[0] is the title).
package com.brarotro.docmgr.util;

import java.io.Serializable;

public class ResourceData implements Serializable {
	public int id;
	public int parentId;
	public int type;
	public String entityType;
	public String logicalPath;
	public boolean visible;
	public int currentVersion;
	public String[] index = new String[10];

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
