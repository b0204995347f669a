package com.brarotro.scrittura.config.condition;

import org.junit.runner.RunWith;
import org.junit.runners.AllTests;

/** Runs the first commit's JUnit 3 SqlEvalTest (in src/main). */
@RunWith(AllTests.class)
public class SqlEvalSuiteTest {
	/**
	 * The AllTests runner lets JUnit 4 run SqlEvalTest's JUnit 3 suite.
	 */
	public static junit.framework.Test suite() {
		return SqlEvalTest.suite();
	}
}
