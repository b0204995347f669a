// Stand-in for the maker's connection helper (com.brarotro.tools.dbutil): connections from the server's DataSource.
package com.brarotro.tools.dbutil;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Category;

public class DBConnectionUtil {

	private static Category log = Category.getInstance(DBConnectionUtil.class);

	public static Connection getConnection(DataSource ds) throws SQLException {
		return ds.getConnection();
	}

	/** A connection from the DataSource the server binds as "scrittura"; used by the other tools. */
	public static Connection getConnection() throws NamingException, SQLException {
		InitialContext ic = new InitialContext();
		try {
			return getConnection((DataSource) ic.lookup("scrittura"));
		} finally {
			ic.close();
		}
	}

	public static void closeConnection(Connection con) {
		if (con == null)
			return;
		try {
			con.close();
		} catch (SQLException e) {
			log.warn("Cannot close connection: " + e.getMessage());
		}
	}
}
