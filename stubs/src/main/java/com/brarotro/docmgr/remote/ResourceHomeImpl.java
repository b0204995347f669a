// Stands in for the document manager's resource entity home, local and remote: folders and documents
// kept in the DOCMGR_* tables of the DataSource "scrittura". Resource type 1 is a folder, 2 a document;
// a root folder hangs under the root row 0 and is found by its title and entity type; a document takes
// the entity type of its folder. Ids come from the "resources" counter, which archived resources use too.
package com.brarotro.docmgr.remote;

import com.brarotro.docmgr.util.ResourceData;
import com.brarotro.tools.dbutil.DBConnectionUtil;
import com.brarotro.tools.remote.CounterTool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.naming.NamingException;

public class ResourceHomeImpl implements ResourceLocalHome, ResourceHome {
	static final int FOLDER = 1;
	static final int DOCUMENT = 2;
	static final ResourceHomeImpl home = new ResourceHomeImpl();

	static Connection connect() throws SQLException {
		try {
			return DBConnectionUtil.getConnection();
		} catch (NamingException e) {
			throw new SQLException("DataSource scrittura: " + e.getMessage(), e);
		}
	}

	static int update(String sql, Object... args) throws SQLException {
		try (Connection con = connect(); PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			return ps.executeUpdate();
		}
	}

	ArrayList<ResourceImpl> find(String where, Object... args) throws FinderException {
		ArrayList<ResourceImpl> found = new ArrayList<>();
		try (Connection con = connect();
				PreparedStatement ps = con.prepareStatement("SELECT ID FROM DOCMGR_RESOURCE WHERE " + where + " ORDER BY ID")) {
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			ResultSet rs = ps.executeQuery();
			while (rs.next())
				found.add(new ResourceImpl(rs.getInt(1)));
		} catch (SQLException e) {
			throw new FinderException(e.getMessage());
		}
		return found;
	}

	private static ArrayList<ResourceImpl> withTitle(ArrayList<ResourceImpl> resources, String title) {
		resources.removeIf(r -> !title.equals(r.getIndex(0)));
		return resources;
	}

	public ResourceImpl findByPrimaryKey(Integer id) throws FinderException {
		ArrayList<ResourceImpl> found = find("ID = ?", id);
		if (found.isEmpty())
			throw new ObjectNotFoundException("No resource " + id);
		return found.get(0);
	}

	public Collection findFolderByTitleAndEntityType(String title, String entityType) throws FinderException {
		return withTitle(find("RESOURCETYPE = ? AND ENTITYTYPE = ?", FOLDER, entityType), title);
	}

	public Collection findByParentIdandTypeNS(Integer parentId, int type) throws FinderException {
		return find("PARENTID = ? AND RESOURCETYPE = ?", parentId, type);
	}

	public Collection findByParentIdResourceTypeAndIndex0(Integer parentId, int type, String index0) throws FinderException {
		return withTitle(find("PARENTID = ? AND RESOURCETYPE = ?", parentId, type), index0);
	}

	public ResourceImpl createRootFolder(String title, String entityType) throws CreateException {
		return create(0, FOLDER, entityType, "", title);
	}

	public ResourceImpl createDocument(Integer parentId, String title) throws CreateException {
		ResourceData parent;
		try {
			parent = findByPrimaryKey(parentId).getData();
		} catch (FinderException e) {
			throw new CreateException(e.getMessage());
		}
		return create(parentId, DOCUMENT, parent.entityType, parent.logicalPath, title);
	}

	private ResourceImpl create(int parentId, int type, String entityType, String parentPath, String title) throws CreateException {
		try {
			int id = new CounterTool().getNextId("resources");
			String[] index = new ResourceData().index;
			index[0] = title;
			update("INSERT INTO DOCMGR_RESOURCE (ID, PARENTID, RESOURCETYPE, ENTITYTYPE, LOGICALPATH, VISIBLE, CURRENTVERSION)"
					+ " VALUES (?, ?, ?, ?, ?, ?, ?)", id, parentId, type, entityType, parentPath + "/" + id, false, type == DOCUMENT ? 1 : 0);
			update("INSERT INTO DOCMGR_RESOURCEFIELDS (ID, FIELDS) VALUES (?, ?)", id, ResourceImpl.serialize(index));
			if (type == DOCUMENT)
				update("INSERT INTO DOCMGR_RESOURCEFILEPART (ID, VERSION, LOCKED) VALUES (?, 1, ?)", id, false);
			return new ResourceImpl(id);
		} catch (Exception e) {
			throw new CreateException("Cannot create resource " + title + ": " + e.getMessage());
		}
	}
}
