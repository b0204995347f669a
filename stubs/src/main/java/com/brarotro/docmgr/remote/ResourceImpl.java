// Stands in for the document manager's resource entity, local and remote: one row of DOCMGR_RESOURCE with
// its index fields in DOCMGR_RESOURCEFIELDS and one DOCMGR_RESOURCEFILEPART row per version. Each call
// reads or writes the tables; a version must be locked to take a file.
package com.brarotro.docmgr.remote;

import static com.brarotro.docmgr.remote.ResourceHomeImpl.connect;
import static com.brarotro.docmgr.remote.ResourceHomeImpl.update;

import com.brarotro.docmgr.util.FileData;
import com.brarotro.docmgr.util.ResourceData;
import com.brarotro.docmgr.util.ResourceException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.NoSuchEntityException;
import javax.ejb.RemoveException;

public class ResourceImpl implements ResourceLocal, Resource {
	private final int id;

	ResourceImpl(int id) {
		this.id = id;
	}

	static byte[] serialize(String[] index) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(new ArrayList<>(Arrays.asList(index)));
		}
		return bytes.toByteArray();
	}

	public int getId() {
		return id;
	}

	public String getIndex(int i) {
		return getData().index[i];
	}

	public ResourceData getData() {
		try (Connection con = connect(); PreparedStatement ps = con.prepareStatement(
				"SELECT R.PARENTID, R.RESOURCETYPE, R.ENTITYTYPE, R.LOGICALPATH, R.VISIBLE, R.CURRENTVERSION, F.FIELDS"
				+ " FROM DOCMGR_RESOURCE R JOIN DOCMGR_RESOURCEFIELDS F ON F.ID = R.ID WHERE R.ID = ?")) {
			ps.setInt(1, id);
			ResultSet rs = ps.executeQuery();
			if (!rs.next())
				throw new NoSuchEntityException("No resource " + id);
			ResourceData data = new ResourceData();
			data.id = id;
			data.parentId = rs.getInt(1);
			data.type = rs.getInt(2);
			data.entityType = rs.getString(3);
			data.logicalPath = rs.getString(4);
			data.visible = rs.getBoolean(5);
			data.currentVersion = rs.getInt(6);
			byte[] fields = rs.getBytes(7);
			if (fields != null) {
				ArrayList index = (ArrayList) new ObjectInputStream(new ByteArrayInputStream(fields)).readObject();
				for (int i = 0; i < index.size() && i < data.index.length; i++)
					data.index[i] = (String) index.get(i);
			}
			return data;
		} catch (SQLException | IOException | ClassNotFoundException e) {
			throw new EJBException(e);
		}
	}

	public void setData(ResourceData data) {
		try {
			update("UPDATE DOCMGR_RESOURCE SET VISIBLE = ? WHERE ID = ?", data.visible, id);
			update("UPDATE DOCMGR_RESOURCEFIELDS SET FIELDS = ? WHERE ID = ?", serialize(data.index), id);
		} catch (SQLException | IOException e) {
			throw new EJBException(e);
		}
	}

	public ArrayList getChildrenLocal() {
		try {
			return ResourceHomeImpl.home.find("PARENTID = ?", id);
		} catch (FinderException e) {
			throw new EJBException(e);
		}
	}

	public int getCurrentVersion() {
		return getData().currentVersion;
	}

	/** Fails if the current version is already locked. */
	public void lockCurrentVersion() throws ResourceException {
		int version = getCurrentVersion();
		try {
			if (update("UPDATE DOCMGR_RESOURCEFILEPART SET LOCKED = ? WHERE ID = ? AND VERSION = ? AND LOCKED = ?", true, id, version, false) == 0)
				throw new ResourceException("Version " + version + " of resource " + id + " is locked or absent");
		} catch (SQLException e) {
			throw new ResourceException(e.getMessage());
		}
	}

	public void unlockCurrentVersion() throws ResourceException {
		try {
			update("UPDATE DOCMGR_RESOURCEFILEPART SET LOCKED = ? WHERE ID = ? AND VERSION = ?", false, id, getCurrentVersion());
		} catch (SQLException e) {
			throw new ResourceException(e.getMessage());
		}
	}

	/** Adds an empty, unlocked version and makes it the current one. */
	public void addNewVersion() throws ResourceException {
		int version = getCurrentVersion() + 1;
		try {
			update("INSERT INTO DOCMGR_RESOURCEFILEPART (ID, VERSION, LOCKED) VALUES (?, ?, ?)", id, version, false);
			update("UPDATE DOCMGR_RESOURCE SET CURRENTVERSION = ? WHERE ID = ?", version, id);
		} catch (SQLException e) {
			throw new ResourceException(e.getMessage());
		}
	}

	/** Stores the file in its version, which must be locked; without a mime type it is taken from the extension. */
	public void putFile(FileData file) throws ResourceException {
		String mimeType = file.mimeType;
		if (mimeType == null && file.extension != null)
			mimeType = URLConnection.guessContentTypeFromName(file.extension.startsWith(".") ? file.extension : "." + file.extension);
		try {
			if (update("UPDATE DOCMGR_RESOURCEFILEPART SET EXTENSION = ?, MIMETYPE = ?, DATA = ? WHERE ID = ? AND VERSION = ? AND LOCKED = ?",
					file.extension, mimeType == null ? "application/octet-stream" : mimeType, file.data, id, file.version, true) == 0)
				throw new ResourceException("Version " + file.version + " of resource " + id + " is not locked or absent");
		} catch (SQLException e) {
			throw new ResourceException(e.getMessage());
		}
	}

	/** forUpdate is not used: the callers only read. */
	public FileData getFileVersion(int version, boolean forUpdate) throws ResourceException {
		try (Connection con = connect(); PreparedStatement ps = con.prepareStatement(
				"SELECT EXTENSION, MIMETYPE, DATA FROM DOCMGR_RESOURCEFILEPART WHERE ID = ? AND VERSION = ?")) {
			ps.setInt(1, id);
			ps.setInt(2, version);
			ResultSet rs = ps.executeQuery();
			if (!rs.next())
				throw new ResourceException("No version " + version + " of resource " + id);
			FileData file = new FileData();
			file.version = version;
			file.extension = rs.getString(1);
			file.mimeType = rs.getString(2);
			file.data = rs.getBytes(3);
			return file;
		} catch (SQLException e) {
			throw new ResourceException(e.getMessage());
		}
	}

	/** Removes the resource, its children first, with all its rows. */
	public void remove() throws RemoveException {
		for (Object child : getChildrenLocal())
			((ResourceImpl) child).remove();
		try {
			for (String table : new String[] {"DOCMGR_RESOURCEFILETEXT", "DOCMGR_RESOURCEFILEPART", "DOCMGR_RESOURCEFIELDS", "DOCMGR_RESOURCE"})
				update("DELETE FROM " + table + " WHERE ID = ?", id);
		} catch (SQLException e) {
			throw new RemoveException(e.getMessage());
		}
	}
}
