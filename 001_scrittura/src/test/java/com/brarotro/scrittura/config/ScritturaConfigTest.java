package com.brarotro.scrittura.config;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Test;

import com.brarotro.scrittura.TestDb;
import com.brarotro.scrittura.proddef.ProductFactory;
import com.brarotro.scrittura.remote.ProductNotFoundException;

/**
 * Both tests replace the ScritturaConfig singleton and leave the sample home loaded at the end.
 */
public class ScritturaConfigTest {

	/** testInit reads the sample home's config/ and products/; a reload builds a new config from the same files. */
	@Test
	public void loadsFromFolderAndReloads() throws Exception {
		TestDb.start();
		ScritturaConfig.testInit("src/main/home", null);
		ScritturaConfig cfg = ScritturaConfig.getInstance();
		assertEquals("mssql", cfg.getDb());
		// absent attributes keep their defaults
		assertEquals("/opt/scrittura3/jsptemp", cfg.getScratchpad());
		// CommonVars is merged into every product and is no product itself
		assertNotNull(ProductFactory.getProductDef("IRS").getVariable("Notional"));
		assertNotNull(ProductFactory.getProductDef("IRS").getVariable("Trader"));
		try {
			ProductFactory.getProductDef("CommonVars");
			fail("CommonVars is not a product");
		} catch (ProductNotFoundException expected) {
		}

		ScritturaConfig.reloadConfig(true);
		// A reload builds a new instance, so a reference taken before it keeps the old values.
		assertNotSame(cfg, ScritturaConfig.getInstance());
		assertEquals("mssql", ScritturaConfig.getInstance().getDb());
		assertNotNull(ProductFactory.getProductDef("IRS").getVariable("Notional"));
	}

	/** a column set whose columns stand before its place in a queue moves them there, in the set's order */
	@Test
	public void columnSetMovesEarlierColumns() throws Exception {
		TestDb.start();
		// Works on a copy so the edit never touches src/main/home. Files.copy is not recursive, so
		// only flat config/ and products/ folders copy whole.
		Path home = Files.createTempDirectory("scrittura-home");
		for (String dir : new String[] { "config", "products" })
			try (Stream<Path> files = Files.list(Paths.get("src/main/home", dir))) {
				Files.createDirectories(home.resolve(dir));
				for (Path f : (Iterable<Path>) files::iterator)
					Files.copy(f, home.resolve(dir).resolve(f.getFileName()));
			}
		Path xml = home.resolve("config/scrittura3-config.xml");
		// Defines the Money set before the Trades menu and places it before the Trade view. If
		// either search text is absent the file stays unchanged and the assertion fails.
		String cfg = new String(Files.readAllBytes(xml), "UTF-8")
			.replace("<menu name=\"Trades\">", "<column-set name=\"Money\"><column display=\"Test 1\" variable=\"Test1\"/>"
				+ "<column display=\"Notional\" variable=\"Notional\"/></column-set>\n  <menu name=\"Trades\">")
			.replace("<view name=\"Trade\"/>", "<column-set name=\"Money\"/><view name=\"Trade\"/>");
		Files.write(xml, cfg.getBytes("UTF-8"));
		try {
			ScritturaConfig.testInit(home.toString(), null);
			ScritturaConfig.reloadConfig(true);
			// Test1 comes first, as in the set, even though it stood elsewhere in the queue.
			assertEquals("[Test1, Notional]", ((QueueConfig) ScritturaConfig.getInstance().getMenu("Trades").queues.get(0)).vars.toString());
		} finally {
			// Restores the sample home so later tests see the normal config.
			ScritturaConfig.testInit("src/main/home", null);
			ScritturaConfig.reloadConfig(true);
		}
	}
}
