/*
 * Runs ProductDefinitionParser.main and then a direct parse of the IRS product file. Meanwhile an
 * appender on the root category collects each message logged at ERROR or above. The test passes
 * only if nothing was collected and the parsed product has its short name and variable default.
 */
package com.brarotro.scrittura.proddef;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

public class ProductDefinitionParserTest {

	/** main parses /opt/scrittura3/products/proddef-irs.xml: the sample home standing at the default scrittura.home. */
	@Test
	public void mainParsesTheSampleProduct() throws Exception {
		File home = new File("/opt/scrittura3");
		// If the folder is missing, a symbolic link to the sample home is made there. When that
		// cannot be done, the failed assumption skips the test instead of failing it.
		if (!home.exists())
			try {
				Files.deleteIfExists(home.toPath()); // a link left to a folder that is gone
				Files.createSymbolicLink(home.toPath(), new File("src/main/home").getAbsoluteFile().toPath());
			} catch (Exception e) {
				assumeTrue("cannot place the sample home at " + home + ": " + e, false);
			}
		final List<String> errors = new ArrayList<String>();
		AppenderSkeleton errorsSeen = new AppenderSkeleton() {
			protected void append(LoggingEvent e) {
				if (e.getLevel().isGreaterOrEqual(Level.ERROR)) errors.add(String.valueOf(e.getMessage()));
			}
			public void close() {}
			public boolean requiresLayout() { return false; }
		};
		// Removed in finally so the anonymous appender stops collecting even if main throws.
		Category.getRoot().addAppender(errorsSeen);
		try {
			ProductDefinitionParser.main(new String[0]);
		} finally {
			Category.getRoot().removeAppender(errorsSeen);
		}
		assertEquals(new ArrayList<String>(), errors);
		ProductDefinition irs = new ProductDefinitionParser().parse("/opt/scrittura3/products/proddef-irs.xml", true);
		assertEquals("IRS", irs.getShortName());
		assertEquals("test1", irs.getVariable("Test1").getDefaultValue());
	}
}
