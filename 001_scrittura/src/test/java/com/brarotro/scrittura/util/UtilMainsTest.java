/*
 * Runs util's command-line mains as a user would and checks what they print or compute. out swaps
 * System.out for a buffer while a main runs and restores it in finally, so a main that throws
 * still leaves the real stream in place. calculateDays also writes a holiday file under a
 * temporary scrittura.home and restores the property afterwards. tagStringToMap starts a separate
 * JVM in the temporary folder, because that main reads a fixed file name relative to its working
 * folder.
 */
package com.brarotro.scrittura.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The command-line mains of util, run as a user runs them. */
public class UtilMainsTest {
	/**
	 * JUnit creates a fresh folder for each test and deletes it after the test.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private static String out(Runnable main) {
		PrintStream old = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Autoflush pushes each println into the buffer at once.
		System.setOut(new PrintStream(b, true));
		try {
			main.run();
		} finally {
			System.setOut(old);
		}
		return b.toString();
	}

	/** Each printed count equals its label; a holiday of scrittura.home's calendar is no business day. */
	@Test
	public void calculateDays() throws Exception {
		String printed = out(() -> CalculateDays.main(new String[0]));
		assertTrue(printed, printed.startsWith("10 = 10\n2 = 2\n3 = 3\n+7 = Thu Mar 14"));
		assertTrue(printed, printed.contains("+7b = Mon Mar 18"));

		File home = dir.getRoot();
		new File(home, "config").mkdirs();
		// Writes two holidays: the 12th without a label and the 13th labelled NY.
		Files.write(new File(home, "config/holidays.txt").toPath(), "2001-11-12\n2001-11-13 NY\n".getBytes());
		String old = System.getProperty("scrittura.home");
		System.setProperty("scrittura.home", home.getPath());
		try {
			GregorianCalendar from = new GregorianCalendar(2001, Calendar.NOVEMBER, 1);
			GregorianCalendar to = new GregorianCalendar(2001, Calendar.NOVEMBER, 15);
			// Nov 1 and Nov 15, 2001 are both Thursdays, with 11 weekdays between them counting
			// both ends. Counting one end gives 10, and dropping the unlabelled 12th gives 9.
			assertEquals(9, CalculateDays.calculateBusinessDays(from.getTime(), to.getTime()));
			// For NY the 13th is dropped too, giving 8. So the unlabelled holiday also counts for
			// NY.
			assertEquals(8, CalculateDays.calculateBusinessDays(from.getTime(), to.getTime(), "NY"));
		} finally {
			// System.setProperty throws on a null value, so a property that was unset before is
			// cleared instead.
			if (old == null) System.clearProperty("scrittura.home"); else System.setProperty("scrittura.home", old);
		}
	}

	@Test
	public void removeTags() throws Exception {
		// Run with no arguments, the main is only checked for not throwing.
		RemoveTags.main(new String[0]);
		// Both the opening tag, with its attributes, and the closing FONT tag are removed, and the
		// text between them is kept.
		assertEquals("a b", RemoveTags.removeTag("a <FONT color=\"red\">b</FONT>", "FONT"));
	}

	/** main reads the fixed name c:\opt\scrittura3\tagfiles\VCO.tag, on Unix a file of that name in the working folder. */
	@Test
	public void tagStringToMap() throws Exception {
		// On Unix the backslashes are ordinary file name characters, so this is a single file
		// directly in the temporary folder.
		File tag = new File(dir.getRoot(), "c:\\opt\\scrittura3\\tagfiles\\VCO.tag");
		Files.write(tag.toPath(), "{ProductDefID}=IRS\nEmailBody=line one\nline two\n".getBytes());
		// The child process uses this JVM's java binary and classpath, and its working folder is
		// the temporary folder. redirectErrorStream merges stderr into the output that is read.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				TagStringToMap.class.getName()).directory(dir.getRoot()).redirectErrorStream(true).start();
		// All output is read before waitFor, so the child cannot block on a full pipe.
		String printed = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor());
		assertEquals("'IRS'", printed.trim());
		// A line without '=' continues the previous value, so "line two" joins EmailBody after a
		// newline.
		assertEquals("line one\nline two", TagStringToMap.Convert("EmailBody=line one\nline two").get("EmailBody"));
	}
}
