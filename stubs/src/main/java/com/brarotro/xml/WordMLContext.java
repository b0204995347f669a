/*
 * Stands in for the maker's WordML generation context (com.brarotro.xml.WordMLContext): one
 * PiGeneration per generation run of a WordMLDocument, holding the instance (or map of values),
 * the template finder and the errors found when the run checks for them.
 */
package com.brarotro.xml;

import java.util.ArrayList;
import java.util.HashMap;

public class WordMLContext {

	public static class PiGeneration {
		final Object pi;
		final WordMLDocument.TemplateFinder finder;
		final HashMap attributes = new HashMap();
		final ArrayList errors = new ArrayList();
		private final boolean checkForErrors;

		PiGeneration(Object pi, WordMLDocument.TemplateFinder finder, boolean checkForErrors) {
			this.pi = pi;
			this.finder = finder;
			this.checkForErrors = checkForErrors;
		}

		public boolean checkForErrors() {
			return checkForErrors;
		}

		public void addGlobalError(String error) {
			errors.add(error);
		}
	}
}
