// Stand-in for the maker's database interface switch (com.brarotro.tools.cache): whether data read from the database may be cached.
package com.brarotro.tools.cache;

public class DBInterface {

	private static boolean cacheEnabled = true;

	public static boolean isCacheEnabled() {
		return cacheEnabled;
	}

	public static void setCacheEnabled(boolean enabled) {
		cacheEnabled = enabled;
	}
}
