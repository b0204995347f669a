package com.brarotro.scrittura.prodinst;

import com.brarotro.tools.dbutil.DBConnectionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import org.apache.log4j.Category;

/**
 * Registry of variable names and their numeric ids (id n is the column VAR<n> of the flat-attribute
 * tables). The pairs live in SCRITTURA_VARNAME so every JVM sees the same ids; once read, a pair is
 * kept in memory, as it never changes.
 */
public final class VariableNameMap {
	static Category log = Category.getInstance(VariableNameMap.class);

	/**
	 * Both maps change only inside the synchronized methods, which keeps them in step: every
	 * cached name has its id and every cached id its name.
	 */
	private static HashMap<String, Integer> ids = new HashMap<String, Integer>();
	private static HashMap<Integer, String> names = new HashMap<Integer, String>();

	/**
	 * Returns the id of name, registering the name when it is new.
	 */
	public static synchronized Integer getVariableId(String name) {
		Integer id = ids.get(name);
		if (id != null) return id;
		try (Connection con = DBConnectionUtil.getConnection()) {
			id = (Integer) select(con, "SELECT ID FROM SCRITTURA_VARNAME WHERE NAME = ?", name);
			if (id == null) {
				try (PreparedStatement ps = con.prepareStatement("INSERT INTO SCRITTURA_VARNAME (NAME) VALUES (?)")) {
					ps.setString(1, name);
					ps.executeUpdate();
				} catch (SQLException e) {
					// another JVM registered the same name first: its id is read below
					log.debug("Insert of variable name " + name + " failed: " + e.getMessage());
				}
				// Read again after the insert, since the database makes the id. It also finds the
				// id when the insert failed because the name was already there.
				id = (Integer) select(con, "SELECT ID FROM SCRITTURA_VARNAME WHERE NAME = ?", name);
				log.info("Variable " + name + " has id " + id);
			}
		} catch (Exception e) {
			throw new RuntimeException("Cannot get id of variable " + name + ": " + e.getMessage(), e);
		}
		// Cached only once the database has given an id. Any failure throws before this, so
		// nothing half-known is cached.
		ids.put(name, id);
		names.put(id, name);
		return id;
	}

	/**
	 * Returns the name with this id, or null when no name has it.
	 */
	public static synchronized String getName(Integer id) {
		String name = names.get(id);
		if (name != null) return name;
		try (Connection con = DBConnectionUtil.getConnection()) {
			name = (String) select(con, "SELECT NAME FROM SCRITTURA_VARNAME WHERE ID = ?", id);
		} catch (Exception e) {
			throw new RuntimeException("Cannot get name of variable " + id + ": " + e.getMessage(), e);
		}
		// An unknown id is not cached, so a name registered with it later is still found.
		if (name != null) {
			ids.put(name, id);
			names.put(id, name);
		}
		return name;
	}

	/**
	 * Tells whether name is registered, without registering it.
	 */
	public static synchronized boolean isExist(String name) {
		// Caches nothing, not even when the table has the name.
		if (ids.containsKey(name)) return true;
		try (Connection con = DBConnectionUtil.getConnection()) {
			return select(con, "SELECT ID FROM SCRITTURA_VARNAME WHERE NAME = ?", name) != null;
		} catch (Exception e) {
			throw new RuntimeException("Cannot look up variable " + name + ": " + e.getMessage(), e);
		}
	}

	private static Object select(Connection con, String sql, Object key) throws SQLException {
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setObject(1, key);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getObject(1) : null;
			}
		}
	}
}
