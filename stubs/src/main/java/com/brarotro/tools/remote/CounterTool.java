// Stand-in for the maker's id counters (com.brarotro.tools.remote): the next id per counter name, kept in IPITOOLS_COUNTER.
package com.brarotro.tools.remote;

import com.brarotro.tools.dbutil.DBConnectionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

public class CounterTool {

	/**
	 * The first id of a counter is 1. The id is taken on a connection of its own, outside the caller's
	 * transaction, where each statement commits at once, so that transactions never wait on each other for ids.
	 */
	public int getNextId(String name) throws NamingException, SQLException {
		TransactionManager tm = (TransactionManager) new InitialContext().lookup("java:comp/TransactionManager");
		try {
			Transaction caller = tm.suspend();
			try {
				return takeNextId(name);
			} finally {
				if (caller != null)
					tm.resume(caller);
			}
		} catch (SystemException | InvalidTransactionException e) {
			throw new SQLException("Cannot take an id outside the caller's transaction: " + e, e);
		}
	}

	/** on an autocommit connection; the class monitor keeps each update and its read together */
	private int takeNextId(String name) throws NamingException, SQLException {
		synchronized (CounterTool.class) {
			Connection con = DBConnectionUtil.getConnection();
			try {
				PreparedStatement stmt = con.prepareStatement("UPDATE IPITOOLS_COUNTER SET NEXTID = NEXTID + 1 WHERE NAME = ?");
				stmt.setString(1, name);
				int rows = stmt.executeUpdate();
				stmt.close();
				if (rows == 0) {
					stmt = con.prepareStatement("INSERT INTO IPITOOLS_COUNTER (NAME, NEXTID) VALUES (?, 1)");
					stmt.setString(1, name);
					stmt.executeUpdate();
					stmt.close();
				}
				stmt = con.prepareStatement("SELECT NEXTID FROM IPITOOLS_COUNTER WHERE NAME = ?");
				stmt.setString(1, name);
				ResultSet rs = stmt.executeQuery();
				rs.next();
				int id = rs.getInt(1);
				stmt.close();
				return id;
			} finally {
				con.close();
			}
		}
	}
}
