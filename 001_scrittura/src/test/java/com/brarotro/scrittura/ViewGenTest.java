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

	private File write(String name, String xml) throws Exception {
		File f = new File(dir.getRoot(), name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), ("<?xml version=\"1.0\"?>\n<ProductDefinition>" + xml + "</ProductDefinition>").getBytes("UTF-8"));
		return f;
	}

	/** A view of type "both" gives the entry page and its search page; j12 checks required fields, named from the product or from products/commonvars.xml beside it. */
	@Test
	public void writesEntryAndSearchPages() throws Exception {
		File def = write("proddef-views.xml", "<name>Swap</name><shortName>IRS</shortName>"
			+ "<VariableDefinition><internalName>Notional</internalName><visibleName>Notional amount</visibleName></VariableDefinition>"
			+ "<Views><DEView filename='irs.jsp' frameset='none' view-type='both'><name>Swap entry</name>"
			+ "<Section name='Main' columns='2'><InclusionCondition condition=''/>"
			+ "<VariableEditSpec name='Notional' required='true'/><VariableEditSpec name='Trader' required='true'/>"
			+ "</Section></DEView></Views>");
		write("products/commonvars.xml", "<name>Common</name><shortName>CommonVars</shortName>"
			+ "<VariableDefinition><internalName>Trader</internalName><visibleName>Trader name</visibleName></VariableDefinition>");
		File out = dir.newFolder("out");

		ViewGen.main(new String[] { def.getPath(), out.getPath(), "j12" });

		String entry = new String(Files.readAllBytes(new File(out, "irs.jsp").toPath()), "UTF-8");
		assertTrue(entry.contains("value=\"Save\"  onclick=\"return checkRequiredFields();\""));
		assertFalse(entry.contains("value=\"Save & Close\"  onclick"));
		assertTrue(entry.contains("\"Notional amount\""));
		assertTrue(entry.contains("\"Trader name\""));
		String search = new String(Files.readAllBytes(new File(out, "search_irs.jsp").toPath()), "UTF-8");
		assertTrue(search.contains("name='DeSearchForm'"));
	}
}
