/*
 * Lists the resource ids of a trade's docmgr folder tree in post-order, so that every resource
 * comes before its parent.
 */
package com.brarotro.scrittura.archiving;

import com.brarotro.scrittura.remote.GenerationException;
import com.brarotro.tools.dbutil.DBConnectionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * Selects the trade's docmgr folder (SCRITTURA_PRODINST.DMSFOLDER) and every resource below it;
 * the folder comes last. A trade without a folder has no documents.
 */
public class FolderDocumentSelector implements DocumentSelectorClassTool {

	public ArrayList getDocuments(Integer piid) throws GenerationException {
		Connection con = null;
		try {
			con = DBConnectionUtil.getConnection();
			PreparedStatement ps = con.prepareStatement("SELECT DMSFOLDER FROM SCRITTURA_PRODINST WHERE PIID = ?");
			ps.setObject(1, piid);
			ResultSet rs = ps.executeQuery();
			ArrayList ids = new ArrayList();
			// getObject tests for NULL first, since getInt would turn it into 0; no PI row, or a
			// NULL folder, gives an empty list.
			if (rs.next() && rs.getObject(1) != null)
				addTree(con, Integer.valueOf(rs.getInt(1)), ids);
			return ids;
		} catch (Exception e) {
			// Any failure, including a database error, comes back as GenerationException carrying
			// only the message.
			throw new GenerationException("Cannot select the documents of " + piid + ": " + e.getMessage());
		} finally {
			DBConnectionUtil.closeConnection(con);
		}
	}

	/**
	 * Depth-first: children are read in ID order, and each subtree is added before the node
	 * itself. For example, folder 10 with children 11 (which holds 13) and 12 gives [13, 11, 12,
	 * 10].
	 */
	private void addTree(Connection con, Integer id, ArrayList ids) throws Exception {
		PreparedStatement ps = con.prepareStatement("SELECT ID FROM DOCMGR_RESOURCE WHERE PARENTID = ? ORDER BY ID");
		ps.setObject(1, id);
		ResultSet rs = ps.executeQuery();
		ArrayList children = new ArrayList();
		while (rs.next())
			children.add(Integer.valueOf(rs.getInt(1)));
		for (int i = 0; i < children.size(); i++)
			addTree(con, (Integer) children.get(i), ids);
		ids.add(id);
	}
}
