/*
 * Stands in for the error report of the maker's template engine (com.brarotro.logic.adg.ErrorReport):
 * logs the problems TemplateManager.execute finds.
 */
package com.brarotro.logic.adg;

import org.apache.log4j.Category;

public class ErrorReport {
	private static Category log = Category.getInstance(ErrorReport.class);

	public void addError(String error) {
		log.warn(error);
	}
}
