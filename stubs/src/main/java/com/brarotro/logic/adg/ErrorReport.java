/*
 * Stands in for the error report of the maker's template engine (com.brarotro.logic.adg.ErrorReport):
 * collects and logs the problems TemplateManager.execute finds.
 */
package com.brarotro.logic.adg;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Category;

public class ErrorReport {
	private static Category log = Category.getInstance(ErrorReport.class);
	private final ArrayList errors = new ArrayList();

	public void addError(String error) {
		log.warn(error);
		errors.add(error);
	}

	public List getErrors() {
		return errors;
	}
}
