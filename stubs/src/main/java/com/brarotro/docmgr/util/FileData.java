// Stands in for the document manager's file value object: the file of one version of a document.
package com.brarotro.docmgr.util;

import java.io.Serializable;

public class FileData implements Serializable {
	public int version;
	public String extension;
	public String mimeType;
	public byte[] data;

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public String getExtension() {
		return extension;
	}

	public String getMimeType() {
		return mimeType;
	}
}
