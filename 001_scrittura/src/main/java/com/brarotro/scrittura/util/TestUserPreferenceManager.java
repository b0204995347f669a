/*
 * Keeps user display preferences (date display and input formats, decimal and separator symbols)
 * in a static map keyed by principal, backed by a user-settings entity stored under the setting
 * name user-prefs. The first getUserPreferences call for a principal loads from the store by
 * splitting the stored string on '~' into four fields. Later calls read the cache, including a
 * cached null when nothing usable was found. setUserPreferences updates the cache and writes the
 * joined string back, creating the entity when the finder fails. Both public methods hold the
 * allUsers lock while they work.
 */
package com.brarotro.scrittura.util;

import com.brarotro.scrittura.remote.UserPreferenceLoader;
import com.brarotro.scrittura.remote.UserPreferences;
import com.brarotro.tools.remote.IpiToolsFactoryUtil;
import com.brarotro.tools.remote.UserSettings;
import com.brarotro.tools.remote.UserSettingsPK;

import java.util.HashMap;
import java.util.StringTokenizer;

import javax.ejb.CreateException;
import javax.ejb.FinderException;

import org.apache.log4j.Category;

public class TestUserPreferenceManager implements UserPreferenceLoader {
	static final Category log=Category.getInstance(TestUserPreferenceManager.class);
	static final String PREF_ID="user-prefs";
	
	static TestUserPreferenceManager _inst = null;
	
	/**
	 * Creates the shared instance lazily on first call and returns the same one afterwards.
	 */
	public static TestUserPreferenceManager getInstance () {
		if (_inst == null) {
			synchronized (TestUserPreferenceManager.class) {
				if (_inst == null) {
					_inst = new TestUserPreferenceManager();
				}
			}
		}
		return _inst;
	}
	
	/**
	 * Static, so every instance shares it; a principal can map to null, and containsKey is what
	 * tells that apart from a principal never loaded.
	 */
	static HashMap allUsers = new HashMap();

	public UserPreferences getUserPreferences(String principal) {
		UserPreferences ret ;
		synchronized (allUsers) {
			// Testing containsKey rather than get means a cached null is not reloaded from the
			// store on every call.
			if (!allUsers.containsKey(principal)) {
				loadDbPrefs(principal);
			}
			ret = (UserPreferences) allUsers.get(principal);
		}
		return ret;
	}

	public void setUserPreferences(String principal, UserPreferences prefs) {
		synchronized (allUsers) {
			allUsers.put(principal,prefs);
			saveDbPrefs(principal,prefs);
		}
	}
	
	/**
	 * Runs with the allUsers lock held. A stored value such as "a~b~c~d" yields four tokens;
	 * StringTokenizer skips empty tokens, so "a~~c~d" yields three and is rejected.
	 */
	private void loadDbPrefs (String principal) {
		UserSettingsPK pk = generateSettingsKey(principal);
		try {
			UserSettings set = IpiToolsFactoryUtil.getFactory().getUserSettingsHome().findByPrimaryKey(pk);
			String value = new String(set.getSettings());
			log.debug("Settings found for "+ principal + ": " + value);
			StringTokenizer st = new StringTokenizer(value,"~");
			UserPreferences prefs = new UserPreferences();
			// Thrown into the general catch below, which logs a warning and caches null for the
			// principal.
			if (st.countTokens() != 4) throw new Exception("Setting does not have 4 parts!");
			prefs.dateDisplay = st.nextToken();
			prefs.dateInput = st.nextToken();
			prefs.numberDec = st.nextToken();
			prefs.numberSep = st.nextToken();
			log.info("Preferences loaded for: " + principal);
			allUsers.put(principal,prefs);
		} catch (FinderException e) {
			log.info("No user preferences found in DB for: " + principal);
			allUsers.put(principal, null);
		} catch (Exception e) {
			log.warn("Error in user preferences found in DB for: " + principal + ": " + e.getMessage());
			allUsers.put(principal, null);
		}
	}
	private void saveDbPrefs (String principal, UserPreferences prefs) {
		UserSettingsPK pk = generateSettingsKey(principal);
		// Fields are joined with '~', and loadDbPrefs accepts the value back only if it splits
		// into exactly four non-empty tokens.
		String value = prefs.dateDisplay + "~" + prefs.dateInput + "~" + prefs.numberDec + "~" + prefs.numberSep;
		try {
			UserSettings set = IpiToolsFactoryUtil.getFactory().getUserSettingsHome().findByPrimaryKey(pk);
			set.setSettings(value.getBytes());
			log.info("Settings updated for: " + principal );
		} catch (FinderException e) {
            try {
    			UserSettings set = IpiToolsFactoryUtil.getFactory().getUserSettingsHome().create(pk);
    			set.setSettings(value.getBytes());
    			log.info("Settings created for: " + principal );
            } catch (CreateException e2) {
                log.warn(e2.getMessage(),e2);
            }
		}
	}
	/**
	 * The key pairs the principal with the fixed user-prefs setting name, so each user has one
	 * preferences row.
	 */
	private UserSettingsPK generateSettingsKey (String principal) {
		UserSettingsPK pk = new UserSettingsPK();
		pk.setPrincipal(principal);
		pk.setSettingName(PREF_ID);
		return pk;
	}
}
