// Stands in for the document manager's local resource interface: a folder or document (see ResourceHomeImpl).
package com.brarotro.docmgr.remote;

import com.brarotro.docmgr.util.FileData;
import com.brarotro.docmgr.util.ResourceData;
import com.brarotro.docmgr.util.ResourceException;

import java.util.ArrayList;

import javax.ejb.RemoveException;

public interface ResourceLocal {
	public int getId();
	public String getIndex(int i);
	public ResourceData getData();
	public void setData(ResourceData data);
	public ArrayList getChildrenLocal();
	public int getCurrentVersion();
	public void lockCurrentVersion() throws ResourceException;
	public void unlockCurrentVersion() throws ResourceException;
	public void addNewVersion() throws ResourceException;
	public void putFile(FileData file) throws ResourceException;
	public FileData getFileVersion(int version, boolean forUpdate) throws ResourceException;
	public void remove() throws RemoveException;
}
