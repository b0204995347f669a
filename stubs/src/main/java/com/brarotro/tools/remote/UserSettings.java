// Stand-in for the maker's user settings entity (com.brarotro.tools.remote): one setting's bytes in IPITOOLS_USERSETTINGS.
package com.brarotro.tools.remote;

import com.brarotro.tools.dbutil.DBConnectionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;

import javax.ejb.EJBException;

public class UserSettings {
	private final UserSettingsPK pk;
	private byte[] settings;

	UserSettings(UserSettingsPK pk, byte[] settings) {
		this.pk = pk;
		this.settings = settings;
	}

	public byte[] getSettings() {
		return settings;
	}

	/** Writes through to the database. */
	public void setSettings(byte[] settings) {
		try {
			Connection con = DBConnectionUtil.getConnection();
			try {
				PreparedStatement stmt = con.prepareStatement(
					"UPDATE IPITOOLS_USERSETTINGS SET SETTINGS = ? WHERE PRINCIPAL = ? AND SETTINGNAME = ?");
				stmt.setBytes(1, settings);
				stmt.setString(2, pk.getPrincipal());
				stmt.setString(3, pk.getSettingName());
				stmt.executeUpdate();
				stmt.close();
			} finally {
				con.close();
			}
		} catch (Exception e) {
			throw new EJBException("Cannot save setting " + pk.getSettingName() + ": " + e.getMessage());
		}
		this.settings = settings;
	}
}
