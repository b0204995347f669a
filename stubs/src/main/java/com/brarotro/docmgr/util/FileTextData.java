// Stands in for the document manager's file text value object: one DOCMGR_RESOURCEFILETEXT row.
package com.brarotro.docmgr.util;

import java.io.Serializable;

public class FileTextData implements Serializable {
	public int id;
	public Integer serial;
	public String text;
}
