// Part of the stand-in for the maker's user settings store (com.brarotro.tools.remote): finds and creates rows of IPITOOLS_USERSETTINGS.
package com.brarotro.tools.remote;

import com.brarotro.tools.dbutil.DBConnectionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.ejb.CreateException;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;

class DBUserSettingsHome implements UserSettingsHome {

	public UserSettings findByPrimaryKey(UserSettingsPK pk) throws FinderException {
		byte[] settings;
		try {
			Connection con = DBConnectionUtil.getConnection();
			try {
				PreparedStatement stmt = con.prepareStatement(
					"SELECT SETTINGS FROM IPITOOLS_USERSETTINGS WHERE PRINCIPAL = ? AND SETTINGNAME = ?");
				stmt.setString(1, pk.getPrincipal());
				stmt.setString(2, pk.getSettingName());
				ResultSet rs = stmt.executeQuery();
				boolean found = rs.next();
				settings = found ? rs.getBytes(1) : null;
				stmt.close();
				if (!found)
					throw new ObjectNotFoundException("No setting " + pk.getSettingName() + " for " + pk.getPrincipal());
			} finally {
				con.close();
			}
		} catch (FinderException e) {
			throw e;
		} catch (Exception e) {
			throw new FinderException(e.getMessage());
		}
		return new UserSettings(pk, settings);
	}

	public UserSettings create(UserSettingsPK pk) throws CreateException {
		try {
			Connection con = DBConnectionUtil.getConnection();
			try {
				PreparedStatement stmt = con.prepareStatement(
					"INSERT INTO IPITOOLS_USERSETTINGS (PRINCIPAL, SETTINGNAME) VALUES (?, ?)");
				stmt.setString(1, pk.getPrincipal());
				stmt.setString(2, pk.getSettingName());
				stmt.executeUpdate();
				stmt.close();
			} finally {
				con.close();
			}
		} catch (Exception e) {
			throw new CreateException(e.getMessage());
		}
		return new UserSettings(pk, null);
	}
}
