/*
 * Runs ViewGen's command line on product definitions written to a temporary folder and checks the
 * text of the pages it writes. write wraps each XML body in a ProductDefinition document, and
 * count tallies how often a tag occurs in a page. The test asserts on three outputs: the entry
 * page, the links page of the framed view and the search page.
 */
package com.brarotro.scrittura;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ViewGenTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Parent folders are created, so a name with a path such as products/commonvars.xml lands in a
	 * subfolder beside the definition.
	 */
	private File write(String name, String xml) throws Exception {
		File f = new File(dir.getRoot(), name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), ("<?xml version=\"1.0\"?>\n<ProductDefinition>" + xml + "</ProductDefinition>").getBytes("UTF-8"));
		return f;
	}

	/**
	 * The tag is used as a split pattern. Limit -1 keeps trailing empty pieces, so a tag at the
	 * very end still counts: "a<x>b<x>" splits into "a", "b" and "", giving 2.
	 */
	private static int count(String text, String tag) {
		return text.split(tag, -1).length - 1;
	}

	/** A view of type "both" gives the entry page and its search page; j12 checks required fields, named from the product or from products/commonvars.xml beside it; each foreach an iterated section opens is closed, its link kept by the iteration condition. */
	@Test
	public void writesEntryAndSearchPages() throws Exception {
		File def = write("proddef-views.xml", "<name>Swap</name><shortName>IRS</shortName>"
			+ "<VariableDefinition><internalName>Notional</internalName><visibleName>Notional amount</visibleName></VariableDefinition>"
			+ "<Views><DEView filename='irs.jsp' frameset='none' view-type='both'><name>Swap entry</name>"
			+ "<Section name='Main' columns='2'><InclusionCondition condition=''/>"
			+ "<VariableEditSpec name='Notional' required='true'/><VariableEditSpec name='Trader' required='true'/>"
			+ "</Section><Section name='Legs'><InclusionCondition condition='' iterationVariable='Leg'/><VariableEditSpec name='Notional'/></Section>"
			+ "<Section name='Fees'><InclusionCondition condition='' iterationVariable='Fee' iterationCondition='FeesOn'/><VariableEditSpec name='Notional'/></Section></DEView>"
			+ "<DEView filename='irs_framed.jsp' frameset='left' view-type='entry'><name>Framed</name>"
			+ "<Section name='Legs'><InclusionCondition condition='' iterationVariable='Leg'/><VariableEditSpec name='Notional'/></Section></DEView></Views>");
		// Trader is defined only here and not in the main definition, so the "Trader name"
		// assertion depends on this file being found.
		write("products/commonvars.xml", "<name>Common</name><shortName>CommonVars</shortName>"
			+ "<VariableDefinition><internalName>Trader</internalName><visibleName>Trader name</visibleName></VariableDefinition>");
		File out = dir.newFolder("out");

		ViewGen.main(new String[] { def.getPath(), out.getPath(), "j12" });

		String entry = new String(Files.readAllBytes(new File(out, "irs.jsp").toPath()), "UTF-8");
		assertTrue(entry.contains("value=\"Save\"  onclick=\"return checkRequiredFields();\""));
		// Only the Save button carries the required-field check; a Save & Close button with an
		// onclick must not appear.
		assertFalse(entry.contains("value=\"Save & Close\"  onclick"));
		assertTrue(entry.contains("\"Notional amount\""));
		assertTrue(entry.contains("\"Trader name\""));
		// Equal counts of opening and closing foreach tags show that every iterated section is
		// closed, including Fees, which also has an iteration condition.
		assertEquals(count(entry, "<scrittura:foreach "), count(entry, "</scrittura:foreach>"));
		// Fees iterates under FeesOn, so its anchor link must sit directly inside an if on that
		// condition.
		assertTrue(entry.contains("<scrittura:if condition=\"FeesOn\">\n<a href='#Fees'>"));
		String links = new String(Files.readAllBytes(new File(out, "_links_irs_framed.jsp").toPath()), "UTF-8");
		// The framed view has one iterated section, Legs, so its links page holds exactly one
		// closing foreach.
		assertEquals(1, count(links, "</scrittura:foreach>"));
		String search = new String(Files.readAllBytes(new File(out, "search_irs.jsp").toPath()), "UTF-8");
		assertTrue(search.contains("name='DeSearchForm'"));
	}
}
