// Stands in for the document manager's archive snapshot: the resources of a trade with their rows.
package com.brarotro.docmgr.util;

import com.brarotro.tools.remote.AuditData;

import java.io.Serializable;

public class ArchiveDocsData implements Serializable {
	public Resource[] resources;

	public static class Resource implements Serializable {
		public ResourceData data;
		public FileData[] files;
		public FileTextData[] texts;
		public AuditData[] audits;
	}
}
