package com.brarotro.scrittura.config;

import static org.junit.Assert.*;

import org.junit.Test;

import com.brarotro.scrittura.TestDb;
import com.brarotro.scrittura.proddef.ProductFactory;
import com.brarotro.scrittura.remote.ProductNotFoundException;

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
		assertNotSame(cfg, ScritturaConfig.getInstance());
		assertEquals("mssql", ScritturaConfig.getInstance().getDb());
		assertNotNull(ProductFactory.getProductDef("IRS").getVariable("Notional"));
	}
}
