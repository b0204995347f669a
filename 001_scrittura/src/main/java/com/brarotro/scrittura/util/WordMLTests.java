package com.brarotro.scrittura.util;

import com.brarotro.xml.WordMLDocument;

import java.io.File;

import junit.framework.Test;
import junit.framework.TestSuite;

/**
 * A junit wrapper is constructed around each of the
 * templates found in the junit/shouldWork templates
 * folder below the custom properties directory.
 */

public class WordMLTests extends TestSuite {

	/**
	 * Constructs the suite with one test per template.
	 */

	public WordMLTests(String name) {
		super(name);

		// A document helper is installed only if none is set yet, so an existing one is kept.
		if (WordMLDocument.getHelper() == null) {
			WordMLDocument.setHelper(new WordMLDocumentHelper());
		}

		File file = new File(CustomProperties.getDirectory() + "/temp/scrittura-web/templates/junit/shouldWork");
		// list() returns null when the folder is missing, which makes the loop throw; each entry
		// becomes one TestTemplate test.
		String[] list = file.list();
		for (int i = 0 ; i < list.length ; i++ ) {
			addTest(new TestTemplate(file, list[i]));
		}
		
	}

	/**
	 * Entry point used by JUnit to build the suite.
	 */

	public static Test suite() {
		return new WordMLTests("WordMLTests");
	}

}
