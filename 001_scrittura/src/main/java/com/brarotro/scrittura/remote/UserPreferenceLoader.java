package com.brarotro.scrittura.remote;

/**
 * An implementation of this supplied in the constructor to load user
 * preferences to a Scrittura instance.
 * 
 */
public interface UserPreferenceLoader
{
	/**
	 * Load the given user preferences from the outside world.  If nothing
     * is found this function should return null.
	 */
	public UserPreferences getUserPreferences(String user);
}
