/*
 * Builds a JUnit 3 suite of util tests for a JUnit 4 run: two are added by class or by name, and
 * WordMLTests is given a template folder written into a temporary home. write() wraps each body in
 * a WordML root that declares the s namespace. scrittura.home points at the temporary folder only
 * while WordMLTests.suite() is built. CustomProperties is reloaded after each change of the
 * property.
 */
package com.brarotro.scrittura.util;

import java.io.File;
import java.nio.file.Files;

import junit.framework.Test;
import junit.framework.TestSuite;

import org.junit.runner.RunWith;
import org.junit.runners.AllTests;

/**
 * Runs the first commit's own JUnit classes of util that pass without a live server or database:
 * VariableBaseNameTester, UtilTests' htmldoc command line, and WordMLTests over one template folder
 * made here (scrittura.home/temp/scrittura-web/templates/junit/shouldWork/&lt;test&gt;/main.xml, dest.xml).
 */
@RunWith(AllTests.class)
public class FirstCommitTestsTest {
	private static final String W = "<w:wordDocument xmlns:w=\"http://schemas.microsoft.com/office/word/2003/wordml\" xmlns:s=\"urn:scrittura\"><w:body>";

	private static void write(File f, String body) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), (W + body + "</w:body></w:wordDocument>").getBytes("UTF-8"));
	}

	public static Test suite() throws Exception {
		TestSuite suite = new TestSuite("first commit's tests");
		suite.addTestSuite(VariableBaseNameTester.class);
		suite.addTest(new UtilTests("testHtmlToPdfParser"));

		// The include attribute names the sub-template by its path below templates, which matches
		// where parts/sub.xml is written. dest.xml holds the two paragraphs that main.xml is
		// expected to give once the include is resolved.
		File home = Files.createTempDirectory("wordmltests").toFile();
		File t = new File(home, "temp/scrittura-web/templates/junit/shouldWork/include");
		write(new File(t, "main.xml"), "<w:p><w:r><w:t>Dear</w:t></w:r></w:p><s:include template=\"/junit/shouldWork/include/parts/sub.xml\"/>");
		write(new File(t, "parts/sub.xml"), "<w:p><w:r><w:t>included</w:t></w:r></w:p>");
		write(new File(t, "dest.xml"), "<w:p><w:r><w:t>Dear</w:t></w:r></w:p><w:p><w:r><w:t>included</w:t></w:r></w:p>");
		String old = System.getProperty("scrittura.home");
		System.setProperty("scrittura.home", home.getPath());
		try {
			CustomProperties.loadProperties();
			suite.addTest(WordMLTests.suite());
		} finally {
			// clearProperty is used when there was no earlier value, because setProperty rejects
			// null.
			if (old == null) System.clearProperty("scrittura.home"); else System.setProperty("scrittura.home", old);
			CustomProperties.loadProperties();
		}
		return suite;
	}
}
