package com.brarotro.scrittura.remote;

import junit.framework.Test;

import org.junit.runner.RunWith;
import org.junit.runners.AllTests;

import com.brarotro.scrittura.TestDb;
import com.brarotro.scrittura.config.ScritturaConfig;

/** Runs the first commit's PITests in the embedded container of TestDb, with the sample home's products. */
@RunWith(AllTests.class)
public class PITestsTest {
	public static Test suite() throws Exception {
		// AllTests runs whatever suite() returns, so the database and config must be ready before
		// PITests.suite() builds the tests.
		TestDb.start();
		ScritturaConfig.testInit("src/main/home", null);
		return PITests.suite();
	}
}
