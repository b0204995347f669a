package com.brarotro.scrittura.remote;

import java.util.List;

/**
 * This is what is necessary to provide valid values to a question.  For any
 * variable that we want to limit the values that are legal, we can create an
 * implementation of this interface to pull up the
 * allowable values or allowable display/value lists.
 */
public interface ValidValues
{
	/**
	 * Return the allowable values for the given variable and product instance.
	 */
	public List getValues(String identifier, ProductInstanceLocal pi);
	
	/**
	 * Should return the same number of variables as getValues(), but these
     * variables represent the text that will be presented to the user.  If
     * the returned array is null or empty, that won't be a problem.  It's
     * just a "value=text" quickie mapping arrangement.  If it's null, just
     * use the values.
	 */
	public List getLabels(String identifier, ProductInstanceLocal pi);
	
    /**
     * Method that will return true if the value passed in is allowed for
     * the given variable name and pi.
     */
	public boolean checkValue(String identifier, ProductInstanceLocal pi, String value);
}
