package com.brarotro.scrittura.remote;

import java.io.Serializable;

/**
 *  The class that holds a collection of user specific formatting
 * options.
 *<p>
 *<b>dateInput</b>
 *The format to expect dates in for user input.  This involves processing dates
 * before saving them out as strings.
 *     M -> month (2 digits, sort w/ input)
 *     d -> day (2 digits, sort w/ input)
 *     y -> year (2 digits, sort w/ output)
 *     Y -> year (4 digits, sort w/ output)
 *     DD -> day (2 digts if you can, 1 if not)
 * Example:
 *  "M/d/Y"       => "12/25/2004"
 * or
 *  "DD-Mon-Y"    => "23-MARCH-2001"
 * For now there is no support for day of weeks, or times, or string
 * month representations.
 *<p>
 *<b>dateDisplay</b>
 *The format to use when we display the date as a string to the user
 * Same semantics as input format (except sorting).  Default is "M/d/Y".
 *<p>
 *<b>numberSep</b>
 *The character to use as a thousands separator.
 * Default is ",".
 *<p>
 *<b>numberDec</b>
 *The character to use as a decimal separator.
 * Default is '.'.
 * 
 */
public final class UserPreferences implements Serializable
{
	/**
	 * All fields may be null; toString then prints "null" for them.
	 */
	public String dateInput;
	public String dateDisplay;
	public String numberSep;
	public String numberDec;
	
	public String toString()
	{
		// Joined with "*"; for example "M/d/Y", "M/d/Y", ",", "." gives "M/d/Y*M/d/Y*,*.".
		return dateInput + "*" +
			dateDisplay + "*" +
			numberSep + "*" +
			numberDec;
	}

	public int hashCode()
	{
		// Hashes the joined string; equals is not overridden, so equal preferences are still
		// different objects.
		return toString().hashCode();
	}
}
