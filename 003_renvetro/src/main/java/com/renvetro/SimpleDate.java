/*
 * Prints the yyyyMMdd form of an English day-month-year date; "28 Jun 2007" prints 20070628.
 */
package com.renvetro;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class SimpleDate {

	public static void main(String[] args) throws Exception {
		final SimpleDateFormat sdf_format = new SimpleDateFormat("yyyyMMdd");
		final SimpleDateFormat sdf_parse = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);

		System.out.println(sdf_format.format(sdf_parse.parse("28 Jun 2007")));
	}

}
