/*
 * Stands in for the maker's fetcher of templates kept in the document manager
 * (com.brarotro.jsp.DocManagerFetcher). No document manager holds templates here, so a fetch
 * copies nothing: callers use the file already in the scratchpad folder, or their fallback folder.
 */
package com.brarotro.jsp;

import org.apache.log4j.Category;

public class DocManagerFetcher {
	private static Category log = Category.getInstance(DocManagerFetcher.class);
	/** Milliseconds between two fetches of the same template. */
	public static long retryTime;
	/** The scratchpad folder templates are fetched into. */
	public static String webBasePath;

	public static void getJspFromDocManager(String page, String webBase) {
		log.debug("No template store in the document manager: " + page + " is read from " + webBase);
	}
}
