/*
 * Caches the upper-cased column names of SCRITTURA_ARCHIVE, read from JDBC metadata on first use,
 * and filters search variable configs against them. Archive uses the set to decide which
 * backfilled values get a column of their own, and clearCache makes the next call read the
 * metadata again.
 */
package com.brarotro.scrittura.archiving;

import com.brarotro.scrittura.config.SearchVarConfig;
import com.brarotro.tools.dbutil.DBConnectionUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.log4j.Category;

/**
 * Knows the columns of SCRITTURA_ARCHIVE, read once from the database metadata.
 */
public final class ArchiveTableHelper {
	private static Category log = Category.getInstance(ArchiveTableHelper.class);

	/**
	 * Null means not read yet; it is shared by all callers under the class lock.
	 */
	private static HashSet columns = null;

	public static synchronized void clearCache() {
		columns = null;
	}

	/** Upper-case column names of SCRITTURA_ARCHIVE. */
	public static synchronized HashSet getColumns() {
		if (columns == null) {
			HashSet cols = new HashSet();
			Connection con = null;
			try {
				con = DBConnectionUtil.getConnection();
				ResultSet rs = con.getMetaData().getColumns(null, null, "SCRITTURA_ARCHIVE", null);
				while (rs.next())
					cols.add(rs.getString("COLUMN_NAME").toUpperCase());
				rs.close();
			} catch (Exception e) {
				log.error("Cannot read the columns of SCRITTURA_ARCHIVE: " + e.getMessage(), e);
				// On failure, the empty or partly filled set is returned but not stored, so the
				// next call tries the database again.
				return cols;
			} finally {
				DBConnectionUtil.closeConnection(con);
			}
			columns = cols;
		}
		return columns;
	}

	/** The search variables (SearchVarConfig) that are columns of the archive table. */
	public static ArrayList filter(ArrayList searchVarConfigs) {
		HashSet cols = getColumns();
		ArrayList retval = new ArrayList();
		for (int i = 0; i < searchVarConfigs.size(); i++) {
			SearchVarConfig svc = (SearchVarConfig) searchVarConfigs.get(i);
			// Matching ignores case, so a config named counterparty matches the column
			// COUNTERPARTY; the kept configs stay in their input order.
			if (cols.contains(svc.name.toUpperCase()))
				retval.add(svc);
		}
		return retval;
	}
}
