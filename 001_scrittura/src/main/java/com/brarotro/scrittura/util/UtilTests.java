/*
 * JUnit 3 tests for three helpers in this package: the command-line builder for the HTML-to-PDF
 * converter, the control-file writer and the LaTeX-to-image renderer. Each test calls its helper
 * directly and checks exact outputs, down to single array elements or bytes.
 */
package com.brarotro.scrittura.util;

import java.io.File;
import java.io.FileInputStream;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

public class UtilTests extends TestCase {

	/**
	 * Constructor 
	 * @param name Name of tests
	 */
	public UtilTests (String name) {
	    super(name);
	}

	/**
	 * Collects every public void test* method into one suite, so new tests are picked up without
	 * editing this method.
	 */
	public static Test suite() { 
		return new TestSuite(UtilTests.class); 
	}
	
	public void setUp()throws Exception{
		
	}	
	
	public void testHtmlToPdfParser() throws Exception {
		String cmdline = "--encryption --quiet --jpeg=90 -t pdf13 --left 36 --right 36 --permissions print --header t./ --footer .D.";
		String link = "http://localhost:7001/scrittura/generator?p=123&template=/xyz/abc/bt_123.jsp&s=true";
		
		// The option string is split on whitespace. The program name comes first, and "--webpage"
		// plus the unchanged link come last, so 15 option tokens give 18 elements.
		String[] array = HtmlToPdf.parseCommandLine(cmdline, link);
		assertEquals("htmldoc", array[0]);
		assertEquals("--encryption", array[1]);
		assertEquals("--quiet", array[2]);
		assertEquals("--jpeg=90", array[3]);
		assertEquals("-t", array[4]);
		assertEquals("pdf13", array[5]);
		assertEquals("--left", array[6]);
		assertEquals("36", array[7]);
		assertEquals("--right", array[8]);
		assertEquals("36", array[9]);
		assertEquals("--permissions", array[10]);
		assertEquals("print", array[11]);
		assertEquals("--header", array[12]);
		assertEquals("t./", array[13]);
		assertEquals("--footer", array[14]);
		assertEquals(".D.", array[15]);
		assertEquals("--webpage", array[16]);
		assertEquals(link, array[17]);
		
	}
	
	public void testCopyDocUtil() throws Exception {
		// Both files are removed first so that a file left by an earlier run cannot make the
		// exists check pass.
		File f = new File("/temp/foo.bar");
		File f2 = new File("/temp/foo.ctl");
		if (f.exists()) f.delete();
		if (f2.exists()) f2.delete();
		
		CopyDocUtil.writeControlFile(f.getAbsolutePath(), "this is the control file.");
		assertTrue(f.exists());
		FileInputStream in = new FileInputStream(f);
		// At most 100 bytes are read, so the expected text must stay shorter than that; trim then
		// strips the zero bytes left in the unfilled end of the buffer.
		byte[] b = new byte[100];
		in.read(b);
		String s2 = new String(b);
		s2 = s2.trim();
		in.close();
		assertEquals("this is the control file.",s2);
	}
	
	public void testLaTeXtoImage() throws Exception {
		// Lines starting with % are LaTeX comments, so only the second displaymath block is
		// rendered.
		String testDoc = 
			"\\documentclass[12pt]{article} \n" +
			"\\pagestyle{empty} \n" +
			"\\begin{document} \n" +
			"\\boldmath  \n" +
			"%\\begin{displaymath} \n" +
			"%F(n) = \\sum_{i=1}^{n-1} { \\left [ \\ln{ \\left ( \\frac{P_{i+1}}{P_i} \\right ) } \\right ]^2 } \n" +
			"%\\end{displaymath} \n" +
			"\\begin{displaymath} \n" +
			"\\left ( \\sqrt{\\frac {\\sum_{i=1}^{n-1} { \\left [ \\ln{ \\left ( \\frac{P_{i+1}}{P_i} \\right ) } \\right ]^2 } }{n-2} } \\times \\sqrt{52} \\times 100 \\right ) ^2 \n" +
			"\\end{displaymath} \n" +
			"\\end{document} \n";
		byte[] image = LaTeXtoImage.toImage(testDoc, "1", "100");
		assertNotNull(image);
		// The exact byte count and first three bytes are checked, so any change in rendering
		// output makes this test fail.
		assertEquals(1941,image.length);
		assertEquals((byte)0x89,image[0]);
		assertEquals((byte)0x50,image[1]);
		assertEquals((byte)0x4e,image[2]);
	}
}
