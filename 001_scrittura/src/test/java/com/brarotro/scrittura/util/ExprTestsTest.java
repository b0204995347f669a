package com.brarotro.scrittura.util;

import junit.framework.Test;
import junit.framework.TestSuite;

import org.junit.runner.RunWith;
import org.junit.runners.AllTests;

/** Runs the first commit's ExprTests: conditions of WordML templates evaluated over trade values. */
@RunWith(AllTests.class)
public class ExprTestsTest {
	public static Test suite() {
		// The JUnit 3 suite is built from every test method of ExprTests.
		return new TestSuite(ExprTests.class);
	}
}
