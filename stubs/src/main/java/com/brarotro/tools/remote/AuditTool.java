// Stand-in for the maker's audit trail (com.brarotro.tools.remote): writes audit records into IPITOOLS_AUDIT.
package com.brarotro.tools.remote;

import com.brarotro.tools.dbutil.DBConnectionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;

public class AuditTool {

	private static boolean auditEnabled = true;
	private static final AuditTool home = new AuditTool();

	public static boolean isAuditEnabled() {
		return auditEnabled;
	}

	public static void setAuditEnabled(boolean enabled) {
		auditEnabled = enabled;
	}

	public static AuditTool getHome() {
		return home;
	}

	public void insert(AuditData data) throws AuditException {
		try {
			if (data.id == null)
				data.id = new Integer(new CounterTool().getNextId("ipitools_audit"));
			long arrival = data.arrivalDate == null ? System.currentTimeMillis() : data.arrivalDate.getTime();
			Connection con = DBConnectionUtil.getConnection();
			try {
				PreparedStatement stmt = con.prepareStatement("INSERT INTO IPITOOLS_AUDIT"
					+ " (AUDITID, REFTYPE, REFID, ARRIVALDATE, USERNAME, ACTIVITY, ACTIONTYPE, ACTION)"
					+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
				stmt.setInt(1, data.id.intValue());
				stmt.setString(2, data.refType);
				stmt.setObject(3, data.refId);
				stmt.setTimestamp(4, new Timestamp(arrival));
				stmt.setString(5, data.user);
				stmt.setString(6, data.activity);
				stmt.setString(7, data.actionType);
				stmt.setString(8, data.action);
				stmt.executeUpdate();
				stmt.close();
			} finally {
				con.close();
			}
		} catch (Exception e) {
			throw new AuditException("Cannot write audit record: " + e.getMessage());
		}
	}
}
