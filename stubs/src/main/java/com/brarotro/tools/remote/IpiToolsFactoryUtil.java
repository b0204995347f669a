// Stand-in for the maker's tools factory (com.brarotro.tools.remote): hands out the user settings home.
package com.brarotro.tools.remote;

public class IpiToolsFactoryUtil {

	private static final IpiToolsFactoryUtil factory = new IpiToolsFactoryUtil();
	private final UserSettingsHome userSettingsHome = new DBUserSettingsHome();

	public static IpiToolsFactoryUtil getFactory() {
		return factory;
	}

	public UserSettingsHome getUserSettingsHome() {
		return userSettingsHome;
	}
}
