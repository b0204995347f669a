// Stand-in for the maker's config file tool (com.brarotro.tools.remote): stores a file from disk as a
// document of the document manager's "Configuration" folder, as a new version when it is already there.
package com.brarotro.tools.remote;

import com.brarotro.docmgr.remote.ResourceLocal;
import com.brarotro.docmgr.remote.ResourceLocalHome;
import com.brarotro.docmgr.util.DocMgrFactoryInternal;
import com.brarotro.docmgr.util.FileData;
import com.brarotro.tools.io.FileUtil;

import java.util.Collection;

import org.apache.log4j.Category;

public class ConfigFileTool {

	private static Category log = Category.getInstance(ConfigFileTool.class);

	public void setConfigFileFromDiskFile(String name, String path) throws Exception {
		FileData fdata = new FileData();
		fdata.data = FileUtil.readFully(path);
		int dot = name.lastIndexOf('.');
		fdata.extension = dot == -1 ? "" : name.substring(dot);

		ResourceLocalHome home = DocMgrFactoryInternal.getInstance().getLocalHome();
		Collection folders = home.findFolderByTitleAndEntityType("Configuration", "Configuration");
		ResourceLocal folder = folders.isEmpty() ? home.createRootFolder("Configuration", "Configuration")
			: (ResourceLocal) folders.iterator().next();

		Collection docs = home.findByParentIdResourceTypeAndIndex0(Integer.valueOf(folder.getId()), 2, name);
		ResourceLocal doc;
		if (docs.isEmpty())
			doc = home.createDocument(folder.getId(), name);
		else {
			doc = (ResourceLocal) docs.iterator().next();
			doc.addNewVersion();
		}
		fdata.version = doc.getCurrentVersion();
		doc.lockCurrentVersion();
		doc.putFile(fdata);
		doc.unlockCurrentVersion();
		log.debug("Stored " + path + " as " + name + " version " + fdata.version);
	}
}
