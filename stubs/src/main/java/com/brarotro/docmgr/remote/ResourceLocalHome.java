// Stands in for the document manager's local resource home (see ResourceHomeImpl).
package com.brarotro.docmgr.remote;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.FinderException;

public interface ResourceLocalHome {
	public ResourceLocal findByPrimaryKey(Integer id) throws FinderException;
	public Collection findFolderByTitleAndEntityType(String title, String entityType) throws FinderException;
	public Collection findByParentIdandTypeNS(Integer parentId, int type) throws FinderException;
	public Collection findByParentIdResourceTypeAndIndex0(Integer parentId, int type, String index0) throws FinderException;
	public ResourceLocal createRootFolder(String title, String entityType) throws CreateException;
	public ResourceLocal createDocument(Integer parentId, String title) throws CreateException;
}
