// Stand-in for the maker's user settings home (com.brarotro.tools.remote).
package com.brarotro.tools.remote;

import javax.ejb.CreateException;
import javax.ejb.FinderException;

public interface UserSettingsHome {
	UserSettings findByPrimaryKey(UserSettingsPK pk) throws FinderException;

	UserSettings create(UserSettingsPK pk) throws CreateException;
}
