/*
 * Tests how WordMLDocumentHelper resolves field references and evaluates expressions against the
 * product instance whose common reference id is TestTrade1. Before each test, setUp looks that
 * instance up and records in hasPI whether it was found. Every test method returns at once when it
 * was not, so it then passes without checking anything. Each test gets the helper from
 * WordMLDocument.getHelper and gives a new WordMLDocument a HashMap as its traversal context. It
 * then fills that map and the instance (through setValue) with values before asserting on what the
 * helper returns.
 */
package com.brarotro.scrittura.util;

import com.brarotro.scrittura.remote.IpiScritturaFactoryUtil;
import com.brarotro.scrittura.remote.ProductInstanceLocal;
import com.brarotro.scrittura.remote.ValidationException;
import com.brarotro.xml.WordMLDocument;

import java.util.HashMap;

import javax.ejb.FinderException;

import junit.framework.TestCase;

public class WordMLValueTests extends TestCase {
	/**
	 * JUnit 3 passes the test method name here so TestCase can run that single method.
	 */
	public WordMLValueTests(String string) {
		super(string);
	}
	/**
	 * Set by setUp before each test method and read by every test's opening guard; false makes the
	 * test return without running any assertions.
	 */
	private boolean hasPI = false;
	/**
	 * Used by testVars and testExpressions as the traversal context; testFields declares its own
	 * local map of the same name instead.
	 */
	private HashMap map;
	public void setUp() {
		try {
			// Only whether the lookup throws matters here; the found instance is discarded and
			// each test repeats the lookup.
			IpiScritturaFactoryUtil.getFactory().getProductInstanceLocalHome().findByCommonRefId("TestTrade1");
			hasPI = true;			
		}
		catch(FinderException e) {
			// The tests are not marked skipped; they return early and JUnit counts them as passed.
			System.err.println("PI TestTrade1 not found, tests cancelled!");
			hasPI = false;
		}
	}

	/**
	 * Fills a fresh PIField through resolveFieldName and returns only its reference string, the
	 * resolved path such as TestTrade2.stpViolation, not the value at that path.
	 */
	private String findReference(WordMLDocumentHelper helper, String name, WordMLDocument helperDoc, Object constContext, Object srcPI) {
		WordMLDocumentHelper.PIField field = new WordMLDocumentHelper.PIField();
		helper.resolveFieldName(field, name, helperDoc, null, srcPI, null);
		return field.reference;
	}
	/**
	 * Same resolution as findReference, but returns the field's resolved value instead of its
	 * reference.
	 */
	private Object getValueFromVar(WordMLDocumentHelper helper, String name, WordMLDocument helperDoc, Object constContext, Object srcPI, Object srcLinkedPI, boolean valuesToText) {
		WordMLDocumentHelper.PIField field = new WordMLDocumentHelper.PIField();
		helper.resolveFieldName(field, name, helperDoc, null, srcPI, null);
		return field.value;
	}
	public void testFields() {
		if(!hasPI) {
			return;
		}
		try {			
			ProductInstanceLocal pi = IpiScritturaFactoryUtil.getFactory().getProductInstanceLocalHome().findByCommonRefId("TestTrade1");
			// The cast throws ClassCastException if getHelper returns any other helper type.
			WordMLDocumentHelper helper = (WordMLDocumentHelper) WordMLDocument.getHelper();						
			WordMLDocument helperDoc = new WordMLDocument();
			HashMap map = new HashMap();
			// The map is filled only after this call, and later puts (such as _testPI) are
			// expected by the assertions that follow them to take effect.
			helperDoc.setTraversalContext(map);
			map.put("_index2", "2");
			map.put("_indexB", "B");
			pi.setValue("testPI", "TestTrade2");
			pi.setValue("indexA", "A");
			pi.setValue("testPIArray[A]", "TestTrade1");
			pi.setValue("testPIArray[B]", "TestTrade2");
			// testPI is read from the instance, where it was set to TestTrade2, so the reference
			// is rooted at that trade.
			assertEquals("TestTrade2.stpViolation", findReference(helper, "testPI.stpViolation", helperDoc, null, pi));
			// Must come after the first assertion: the assertions below that use _testPI expect it
			// to come from this map entry and to resolve to TestTrade1.
			map.put("_testPI", "TestTrade1");
			// Traced: testPI gives TestTrade2 from the instance, and _indexB gives B from the map,
			// so the result is TestTrade2.legalName[B].
			assertEquals("TestTrade2.legalName[B]", findReference(helper, "testPI.legalName[_indexB]", helperDoc, null, pi));
			assertEquals("TestTrade1.stpViolation", findReference(helper, "_testPI.stpViolation", helperDoc, null, pi));
			// indexA has no map entry and is taken from the instance value A; the next line
			// repeats the call unchanged.
			assertEquals("TestTrade1.legalName[A]", findReference(helper, "_testPI.legalName[indexA]", helperDoc, null, pi));
			assertEquals("TestTrade1.legalName[A]", findReference(helper, "_testPI.legalName[indexA]", helperDoc, null, pi));
			// An array in the context is indexed by position: element 0 is TestTrade1 and element
			// 1 is TestTrade2.
			map.put("_testPIArray", new String[] {"TestTrade1", "TestTrade2"});
			assertEquals("TestTrade1.stpViolation", findReference(helper, "_testPIArray[0].stpViolation", helperDoc, null, pi));
			assertEquals("TestTrade2.legalName[A]", findReference(helper, "_testPIArray[1].legalName[indexA]", helperDoc, null, pi));
			assertEquals("TestTrade1.stpViolation", findReference(helper, "_testPIArray[0].stpViolation", helperDoc, null, pi));
			assertEquals("TestTrade2.legalName[A]", findReference(helper, "_testPIArray[1].legalName[indexA]", helperDoc, null, pi));
		}
		catch(FinderException e) {
			throw new RuntimeException(e.getMessage());
		}
		catch(ValidationException e) {
			throw new RuntimeException(e.getMessage());
		}
	}
	public void testVars() {
		if(!hasPI) {
			return;
		}
		try {			
			ProductInstanceLocal pi = IpiScritturaFactoryUtil.getFactory().getProductInstanceLocalHome().findByCommonRefId("TestTrade1");
			map = new HashMap();
			WordMLDocumentHelper helper = (WordMLDocumentHelper) WordMLDocument.getHelper();		
			WordMLDocument helperDoc = new WordMLDocument();
			helperDoc.setTraversalContext(map);
			// Here _index2 is an Integer rather than the string used in testFields, so numeric
			// index values are exercised.
			map.put("_index2", new Integer(1));
			map.put("_indexB", "B");			
			pi.setValue("index1", new Integer(0));
			pi.setValue("index2", new Integer(1));
			pi.setValue("indexA", "A");
			pi.setValue("indexB", "B");
			// TradeType is not yet in the map, so Swap comes from the instance.
			assertEquals("1.1 variable in PI", "Swap", getValueFromVar(helper, "TradeType", helperDoc, null, pi, null, false));

			// The assertion further down labelled 3.1 still expects Swap for TradeType, so per
			// these tests this map entry does not replace the instance value.
			map.put("TradeType", "Override");
			// The same legalName entry is expected from the letter B, the number 1, the instance
			// variables index2 and indexB, and the map variables _index2 and _indexB.
			assertEquals("2.1 variable in PI", "Goldman", getValueFromVar(helper, "legalName[B]", helperDoc, null, pi, null, false));;
			assertEquals("2.1 variable in PI", "Goldman", getValueFromVar(helper, "legalName[1]", helperDoc, null, pi, null, false));
			assertEquals("2.1 variable in PI", "Goldman", getValueFromVar(helper, "legalName[index2]", helperDoc, null, pi, null, false));
			assertEquals("2.1 variable in PI", "Goldman", getValueFromVar(helper, "legalName[index2]", helperDoc, null, pi, null, false));
			assertEquals("2.1 variable in PI", "Goldman", getValueFromVar(helper, "legalName[indexB]", helperDoc, null, pi, null, false));
			assertEquals("2.1 variable in PI", "Goldman", getValueFromVar(helper, "legalName[_indexB]", helperDoc, null, pi, null, false));
			map.put("TradeType", "Override");
			assertEquals("2.1 variable in PI", "Goldman", getValueFromVar(helper, "legalName[B]", helperDoc, null, pi, null, false));;
			assertEquals("2.1 variable in PI", "Goldman", getValueFromVar(helper, "legalName[1]", helperDoc, null, pi, null, false));
			assertEquals("2.1 variable in PI", "Goldman", getValueFromVar(helper, "legalName[index2]", helperDoc, null, pi, null, false));
			assertEquals("2.1 variable in PI", "Goldman", getValueFromVar(helper, "legalName[_index2]", helperDoc, null, pi, null, false));
			assertEquals("2.1 variable in PI", "Goldman", getValueFromVar(helper, "legalName[indexB]", helperDoc, null, pi, null, false));
			assertEquals("2.1 variable in PI", "Goldman", getValueFromVar(helper, "legalName[_indexB]", helperDoc, null, pi, null, false));
			// Bracket contents may be an arithmetic expression: 1 + 0 gives 1, the same entry as
			// legalName[1].
			assertEquals("2.1 variable in PI", "Goldman", getValueFromVar(helper, "legalName[1 + 0]", helperDoc, null, pi, null, false));
			// A, 0 and index1 (an Integer 0 on the instance) are all expected to reach the Bank A
			// NA entry.
			assertEquals("2.1 variable in PI", "Bank A NA", getValueFromVar(helper, "legalName[indexA]", helperDoc, null, pi, null, false));
			assertEquals("2.1 variable in PI", "Bank A NA", getValueFromVar(helper, "legalName[0]", helperDoc, null, pi, null, false));
			assertEquals("2.1 variable in PI", "Bank A NA", getValueFromVar(helper, "legalName[index1]", helperDoc, null, pi, null, false));
			assertEquals("3.1 variable in PI", "Swap", getValueFromVar(helper, "TradeType", helperDoc, null, pi, null, false));
			assertEquals("3.1 variable in PI", "Goldman", getValueFromVar(helper, "legalName[B]", helperDoc, null, pi, null, false));;
			assertEquals("3.1 variable in PI", "Goldman", getValueFromVar(helper, "legalName[1]", helperDoc, null, pi, null, false));
			assertEquals("3.1 variable in PI", "Goldman", getValueFromVar(helper, "legalName[index2]", helperDoc, null, pi, null, false));
			assertEquals("3.1 variable in PI", "Goldman", getValueFromVar(helper, "legalName[_index2]", helperDoc, null, pi, null, false));
			assertEquals("3.1 variable in PI", "Goldman", getValueFromVar(helper, "legalName[indexB]", helperDoc, null, pi, null, false));
			assertEquals("3.1 variable in PI", "Goldman", getValueFromVar(helper, "legalName[_indexB]", helperDoc, null, pi, null, false));
			pi.setValue("testPI", "TestTrade2");
			// testPI holds TestTrade2 on the instance, so stpViolation is read from that trade.
			assertEquals("Specialconfirm", getValueFromVar(helper, "testPI.stpViolation", helperDoc, null, pi, null, false));
			map.put("_testPI", "TestTrade1");
			assertEquals("Bank A NA", getValueFromVar(helper, "testPI.legalName[indexA]", helperDoc, null, pi, null, false));
			assertEquals("Specialconfirm", getValueFromVar(helper, "testPI.stpViolation", helperDoc, null, pi, null, false));
			assertEquals("Specialconfirm", getValueFromVar(helper, "testPI.stpViolation", helperDoc, null, pi, null, false));
			assertEquals("Bank A NA", getValueFromVar(helper, "_testPI.legalName[indexA]", helperDoc, null, pi, null, false));
			// The index here is itself an expression calling doc.getValue with the _testPI context
			// value and the name indexA, expected to yield the same entry as indexA.
			assertEquals("Bank A NA", getValueFromVar(helper, "_testPI.legalName[doc.getValue(_testPI, \"indexA\")]", helperDoc, null, pi, null, false));
			pi.setValue("_testPIArray[A]", "TestTrade2");
			pi.setValue("_testPIArray[B]", "TestTrade2");
			// The map entry _testPIArray holds the array that the positional indices 0 and 1 below
			// read from.
			map.put("_testPIArray", new String[] {"TestTrade1", "TestTrade2"});
			assertEquals("Specialconfirm", getValueFromVar(helper, "_testPIArray[0].stpViolation", helperDoc, null, pi, null, false));
			assertEquals("Bank A NA", getValueFromVar(helper, "_testPIArray[1].legalName[indexA]", helperDoc, null, pi, null, false));
			assertEquals("Specialconfirm", getValueFromVar(helper, "_testPIArray[0].stpViolation", helperDoc, null, pi, null, false));
			assertEquals("Bank A NA", getValueFromVar(helper, "_testPIArray[1].legalName[indexA]", helperDoc, null, pi, null, false));
		}
		catch(FinderException e) {
			throw new RuntimeException(e.getMessage());
		}
		catch(ValidationException e) {
			throw new RuntimeException(e.getMessage());
		}
	}
    public void testExpressions() {
        if(!hasPI) {
            return;
        }
        try {
            ProductInstanceLocal pi = IpiScritturaFactoryUtil.getFactory().getProductInstanceLocalHome().findByCommonRefId("TestTrade1");
            map = new HashMap();
            WordMLDocumentHelper helper = (WordMLDocumentHelper) WordMLDocument.getHelper();
            WordMLDocument helperDoc = new WordMLDocument();
            helperDoc.setTraversalContext(map);
            // With evaluateExpression, = assigns: test now holds 1, and the next line reads it
            // back through String.valueOf.
            helper.evaluateExpression("test = 1", pi, helperDoc);
            assertEquals("1", String.valueOf(helper.evaluateExpression("test", pi, helperDoc)));
            helper.evaluateExpression("test = \"hi\"", pi, helperDoc);
            assertEquals("hi", String.valueOf(helper.evaluateExpression("test", pi, helperDoc)));
            // The array assigned here is indexed by the variable i, so test[i] with i = 1 yields
            // you.
            helper.evaluateExpression("test = new String[]{\"hi\", \"you\"}", pi, helperDoc);
            helper.evaluateExpression("i = 1", pi, helperDoc);
            assertEquals("you", String.valueOf(helper.evaluateExpression("test[i]", pi, helperDoc)));
            helper.evaluateExpression("test = \"AA\"", pi, helperDoc);
            // Within evaluate, = compares instead of assigning, so a literal may stand on its left
            // and the result is true.
            assertTrue(helper.evaluate(null, "\"AA\" = test", pi, helperDoc));
            assertTrue(helper.evaluate(null, "\"AA\" == test", pi, helperDoc));
            assertTrue(helper.evaluate(null, "\"AA\".equals(test)", pi, helperDoc));
            assertTrue(helper.evaluate(null, "test.equals(\"AA\")", pi, helperDoc));
            assertTrue(helper.evaluate(null, "test == \"AA\"", pi, helperDoc));            
            assertTrue(helper.evaluate(null, "test = \"AA\"", pi, helperDoc));
            try {
                // The same text fails with evaluateExpression because = means assignment there and
                // a string literal cannot be assigned to.
                helper.evaluateExpression("\"AA\" = test", pi, helperDoc);
                // AssertionFailedError is an Error, not an Exception, so the catch below does not
                // swallow it and the test fails if no exception was thrown.
                assertTrue(false); // expecting an exception due to invalid expression
            }
            catch(Exception er) {
            }
       		helper.evaluateExpression("test = \"128\"", pi, helperDoc);
       		helper.evaluateExpression("test1 = \"1\"", pi, helperDoc);
       		assertTrue(helper.evaluate(null, "test = \"128\"", pi, helperDoc));
            // Single- and double-quoted literals are both expected to equal the string 128, alone
            // or joined with and / or.
            assertTrue(helper.evaluate(null, "test = '128'", pi, helperDoc));
           	assertTrue(helper.evaluate(null, "test = '128' and test = \"128\"", pi, helperDoc));
           	assertTrue(helper.evaluate(null, "test = '128' or test = \"128\"", pi, helperDoc));
           	assertTrue(!helper.evaluate(null, "test = \"AA\"", pi, helperDoc));
        	assertTrue(!helper.evaluate(null, "test = 'AA'", pi, helperDoc));
        	assertTrue(!helper.evaluate(null, "test != \"128\"", pi, helperDoc));
        	assertTrue(!helper.evaluate(null, "test != '128'", pi, helperDoc));
        	assertTrue(helper.evaluate(null, "test != \"129\"", pi, helperDoc));
       	 	assertTrue(helper.evaluate(null, "test != '129'", pi, helperDoc));
            // toto is never assigned, yet it is expected to equal an empty string and to differ
            // from a.
            assertTrue(helper.evaluate(null, "toto = \"\"", pi, helperDoc));
            assertTrue(helper.evaluate(null, "toto = ''", pi, helperDoc));
            assertTrue(helper.evaluate(null, "toto != \"a\"", pi, helperDoc));
            assertTrue(helper.evaluate(null, "toto != 'a'", pi, helperDoc));
            assertTrue(helper.evaluate(null, "toto != \"a\"", pi, helperDoc));
            assertTrue(helper.evaluate(null, "toto != 'a'", pi, helperDoc));
            // test1 holds the string 1, so both == and != against quoted literals are checked.
            assertTrue(helper.evaluate(null, "test1 == \"1\"", pi, helperDoc));
            assertTrue(helper.evaluate(null, "test1 == '1'", pi, helperDoc));
            assertTrue(helper.evaluate(null, "test1 != \"2\"", pi, helperDoc));
            assertTrue(helper.evaluate(null, "test1 != '2'", pi, helperDoc));
        }
        catch(FinderException e) {
            // Only FinderException is caught here; the exception is wrapped with its message only,
            // so the original stack trace is not kept.
            throw new RuntimeException(e.getMessage());
        }
    }
	public void testUpload() {
		// Returns after the same guard as the other tests; with nothing after it, the method
		// passes whether or not TestTrade1 exists.
		if(!hasPI) {
			return;
		}
	}
}
