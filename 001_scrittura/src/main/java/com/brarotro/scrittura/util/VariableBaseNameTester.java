/*
 * JUnit checks for the three VariableBaseName parsers, covering plain names, one or two indexes,
 * numeric and letter indexes in both cases, and malformed index text.
 */
package com.brarotro.scrittura.util;

import junit.framework.TestCase;

public class VariableBaseNameTester extends TestCase {

	public VariableBaseNameTester(String name) {
		super(name);

	}
	
	/**
	 * Everything from the first '[' onward is dropped, whatever the brackets hold.
	 */
	public void testBaseName() {
		assertEquals(VariableBaseName.getVariableBaseName("test"),"test");
		assertEquals(VariableBaseName.getVariableBaseName("test[1]"),"test");
		assertEquals(VariableBaseName.getVariableBaseName("test[1][A]"),"test");
		assertEquals(VariableBaseName.getVariableBaseName("test[11][123]"),"test");
		assertEquals(VariableBaseName.getVariableBaseName("test[A][B]"),"test");
		assertEquals(VariableBaseName.getVariableBaseName("test[A][123]"),"test");
		assertEquals(VariableBaseName.getVariableBaseName("test[1234]"),"test");
		
	}
	
	public void testIndex1() {
		assertEquals(VariableBaseName.getArrayIndex1("test"),-1);
		assertEquals(VariableBaseName.getArrayIndex1("test[1]"),1);
		assertEquals(VariableBaseName.getArrayIndex1("test[34]"),34);
		assertEquals(VariableBaseName.getArrayIndex1("test[34][12]"),34);
		assertEquals(VariableBaseName.getArrayIndex1("test[34][A]"),34);
		// Letters count from 1 in either case, so A and a give 1, and Z and z give 26.
		assertEquals(VariableBaseName.getArrayIndex1("test[A]"),1);
		assertEquals(VariableBaseName.getArrayIndex1("test[Z]"),26);
		assertEquals(VariableBaseName.getArrayIndex1("test[a]"),1);
		assertEquals(VariableBaseName.getArrayIndex1("test[z]"),26);
		assertEquals(VariableBaseName.getArrayIndex1("test[Z][A]"),26);
		assertEquals(VariableBaseName.getArrayIndex1("test[Z][1]"),26);
		// Non-numeric text longer than one character gives -1, as with ZA or A1; the second
		// bracket is never consulted.
		assertEquals(VariableBaseName.getArrayIndex1("test[ZA][1]"),-1);
		assertEquals(VariableBaseName.getArrayIndex1("test[A1]"),-1);
	}
	
	public void testIndex2() {
		assertEquals(VariableBaseName.getArrayIndex2("test"),-1);
		// A name with only one bracket pair has no second index, so the result is -1.
		assertEquals(VariableBaseName.getArrayIndex2("test[1]"),-1);
		assertEquals(VariableBaseName.getArrayIndex2("test[34]"),-1);
		assertEquals(VariableBaseName.getArrayIndex2("test[34][12]"),12);
		assertEquals(VariableBaseName.getArrayIndex2("test[34][A]"),1);
		assertEquals(VariableBaseName.getArrayIndex2("test[A]"),-1);
		assertEquals(VariableBaseName.getArrayIndex2("test[Z]"),-1);
		assertEquals(VariableBaseName.getArrayIndex2("test[Z][A]"),1);
		assertEquals(VariableBaseName.getArrayIndex2("test[Z][A]"),1);
		assertEquals(VariableBaseName.getArrayIndex2("test[Z][Z]"),26);
		assertEquals(VariableBaseName.getArrayIndex2("test[a][a]"),1);
		assertEquals(VariableBaseName.getArrayIndex2("test[z][z]"),26);
		// Only the second bracket is parsed, so an unreadable first index such as ZA or A1 does
		// not affect the result.
		assertEquals(VariableBaseName.getArrayIndex2("test[ZA][Z]"),26);
		assertEquals(VariableBaseName.getArrayIndex2("test[A1][5]"),5);
		assertEquals(VariableBaseName.getArrayIndex2("test[A1][123]"),123);
		assertEquals(VariableBaseName.getArrayIndex2("test[123][123]"),123);
		// Multi-character text in the second bracket gives -1 even when the first bracket holds a
		// valid index.
		assertEquals(VariableBaseName.getArrayIndex2("test[A][AZ]"),-1);
		assertEquals(VariableBaseName.getArrayIndex2("test[1][A2]"),-1);
	}

}
