/*
 * JUnit 3 tests checking that SqlEvalAdapter evaluates SQL-style WHERE conditions against named
 * values, returning a boolean. Each test builds a HashMap from variable names to ExprValue and
 * wraps it in a TestValFetcher stored in the fetch field. It then gives that fetcher to a new
 * adapter, evaluates one condition string and asserts the expected result. The cases cover string
 * comparisons with every relational operator, case sensitivity, grouped AND/OR conditions, OR
 * chains, and integer and double comparisons. Logging is configured from the constructor rather
 * than in a setUp override.
 */
package com.brarotro.scrittura.config.condition;

import com.brarotro.tools.expr.ExprValue;
import com.brarotro.tools.expr.TestValFetcher;
import com.brarotro.tools.expr.ValueFetcher;

import java.util.HashMap;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

import org.apache.log4j.BasicConfigurator;

/**
 * TestSuite finds every public void method whose name starts with test by reflection. It runs each
 * one on its own instance, built through the String constructor.
 */
public class SqlEvalTest extends TestCase {

	/**
	 * Holds the fetcher a test has just built. It is null until a test assigns it, and is
	 * reassigned before each use, so no test reads another's values.
	 */
	ValueFetcher fetch = null;

	/**
	 * The name is the test method this instance will run. _setUp is called here because JUnit does
	 * not call a method with that name itself, so logging is set up when the suite builds each
	 * instance, not directly before each test.
	 */
	public SqlEvalTest(String name) {
		super(name);
		_setUp();
	}

	/**
	 * Builds one instance per test method through the constructor, so log4j is configured once per
	 * test in the class.
	 */
	public static Test suite() {
		return new TestSuite(SqlEvalTest.class);
	}

	/**
	 * The reset removes appenders added by earlier instances before configure attaches a console
	 * appender to the root logger. Without the reset, each constructed test would add another
	 * appender and every log line would print repeatedly.
	 */
	public void _setUp() {
		BasicConfigurator.resetConfiguration();
		BasicConfigurator.configure();
	}

	/**
	 * Nothing to release, since each test keeps its state in local variables and a per-instance
	 * field.
	 */
	public void tearDown() {

	}

	public void testSql1a() throws Exception {

		HashMap<String,ExprValue> map = new HashMap<String,ExprValue>();
		map.put("val1", new ExprValue("Y"));
		fetch = new TestValFetcher(map);

		// Plain equality between a string variable and a quoted literal: 'Y' = 'Y' must be true.
		String sql = "val1 = 'Y'";
		SqlEvalAdapter eval = new SqlEvalAdapter(fetch);
		assertTrue(eval.eval(sql) == true);
	}

	public void testSql1b() throws Exception {

		HashMap<String,ExprValue> map = new HashMap<String,ExprValue>();
		map.put("val1", new ExprValue("Y"));
		fetch = new TestValFetcher(map);

		// 'Y' sorts after 'X', so the greater-than comparison on strings must be true.
		String sql = "val1 > 'X'";
		SqlEvalAdapter eval = new SqlEvalAdapter(fetch);
		assertTrue(eval.eval(sql) == true);
	}

	public void testSql1c() throws Exception {

		HashMap<String,ExprValue> map = new HashMap<String,ExprValue>();
		map.put("val1",new ExprValue("Y"));
		fetch = new TestValFetcher(map);

		// 'Y' differs from 'N', so the not-equal operator yields true.
		String sql = "val1 <> 'N'";
		SqlEvalAdapter eval = new SqlEvalAdapter(fetch);
		assertTrue(eval.eval(sql) == true);
	}

	public void testSql1d() throws Exception {

		HashMap<String,ExprValue> map = new HashMap<String,ExprValue>();
		map.put("val1", new ExprValue("Y"));
		fetch = new TestValFetcher(map);

		// 'Y' sorts before 'Z', so less-than is true.
		String sql = "val1 < 'Z'";
		SqlEvalAdapter eval = new SqlEvalAdapter(fetch);
		assertTrue(eval.eval(sql) == true);
	}

	public void testSql1e() throws Exception {

		HashMap<String,ExprValue> map = new HashMap<String,ExprValue>();
		map.put("val1", new ExprValue("Y"));
		fetch = new TestValFetcher(map);

		// Boundary case: equal strings must satisfy greater-or-equal.
		String sql = "val1 >= 'Y'";
		SqlEvalAdapter eval = new SqlEvalAdapter(fetch);
		assertTrue(eval.eval(sql) == true);
	}

	public void testSql1f() throws Exception {

		HashMap<String,ExprValue> map = new HashMap<String,ExprValue>();
		map.put("val1", new ExprValue("Y"));
		fetch = new TestValFetcher(map);

		// Boundary case: equal strings must satisfy less-or-equal.
		String sql = "val1 <= 'Y'";
		SqlEvalAdapter eval = new SqlEvalAdapter(fetch);
		assertTrue(eval.eval(sql) == true);
	}

	public void testSql1g() throws Exception {

		HashMap<String,ExprValue> map = new HashMap<String,ExprValue>();
		map.put("val1", new ExprValue("Y"));
		fetch = new TestValFetcher(map);

		// Negative case: 'Y' is above 'X', so less-or-equal must be false.
		String sql = "val1 <= 'X'";
		SqlEvalAdapter eval = new SqlEvalAdapter(fetch);
		assertTrue(eval.eval(sql) == false);
	}

	public void testSql1h() throws Exception {

		HashMap<String,ExprValue> map = new HashMap<String,ExprValue>();
		map.put("val1", new ExprValue("Y"));
		fetch = new TestValFetcher(map);

		// Negative case: 'Y' is below 'Z', so greater-or-equal must be false.
		String sql = "val1 >= 'Z'";
		SqlEvalAdapter eval = new SqlEvalAdapter(fetch);
		assertTrue(eval.eval(sql) == false);
	}

	public void testSql1i() throws Exception {

		HashMap<String,ExprValue> map = new HashMap<String,ExprValue>();
		map.put("val1", new ExprValue("Y"));
		fetch = new TestValFetcher(map);

		// Lowercase 'y' must not match the stored 'Y', so the test requires a case-sensitive
		// string comparison.
		String sql = "val1 = 'y'";
		SqlEvalAdapter eval = new SqlEvalAdapter(fetch);
		assertTrue(eval.eval(sql) == false);
	}

	public void testSql2a() throws Exception {

		HashMap<String,ExprValue> map = new HashMap<String,ExprValue>();
		map.put("company_idxref", new ExprValue("CUSTAAAAAAAA1"));
		map.put("swift_flag", new ExprValue("N"));
		map.put("lch", new ExprValue("Y"));
		fetch = new TestValFetcher(map);

		// Trace: 'CUSTAAAAAAAA1' has a trailing 1, so it differs from all three excluded codes and
		// the first group is true. swift_flag is 'N', so the OR group is true without checking
		// lch, and the whole condition is true.
		String sql = "((company_idxref <> \'CUSTAAAAAAAA\') AND (company_idxref <> \'CUSTBBBBBBBB\') AND (company_idxref <> \'CUSTCCCCCCCC\')) AND ((swift_flag = \'N\') OR (lch <> \'Y\'))";
		SqlEvalAdapter eval = new SqlEvalAdapter(fetch);
		assertTrue(eval.eval(sql) == true);
	}

	public void testSql2b() throws Exception {

		HashMap<String,ExprValue> map = new HashMap<String,ExprValue>();
		map.put("company_idxref", new ExprValue("CUSTAAAAAAAA1"));
		map.put("swift_flag", new ExprValue("Y"));
		map.put("lch", new ExprValue("N"));
		fetch = new TestValFetcher(map);

		// Here swift_flag = 'N' is false, but lch is 'N', so lch <> 'Y' is true. That keeps the OR
		// group, and the result, true.
		String sql = "((company_idxref <> \'CUSTAAAAAAAA\') AND (company_idxref <> \'CUSTBBBBBBBB\') AND (company_idxref <> \'CUSTCCCCCCCC\')) AND ((swift_flag = \'N\') OR (lch <> \'Y\'))";
		SqlEvalAdapter eval = new SqlEvalAdapter(fetch);
		assertTrue(eval.eval(sql) == true);
	}

	public void testSql2c() throws Exception {

		HashMap<String,ExprValue> map = new HashMap<String,ExprValue>();
		map.put("company_idxref", new ExprValue("CUSTAAAAAAAA1"));
		map.put("swift_flag", new ExprValue("Y"));
		map.put("lch", new ExprValue("Y"));
		fetch = new TestValFetcher(map);

		// Both OR branches fail: swift_flag is 'Y' and lch equals 'Y'. The second group is false,
		// so the AND result is false even though the first group is true.
		String sql = "((company_idxref <> \'CUSTAAAAAAAA\') AND (company_idxref <> \'CUSTBBBBBBBB\') AND (company_idxref <> \'CUSTCCCCCCCC\')) AND ((swift_flag = \'N\') OR (lch <> \'Y\'))";
		SqlEvalAdapter eval = new SqlEvalAdapter(fetch);
		assertTrue(eval.eval(sql) == false);
	}

	public void testSql2d() throws Exception {

		HashMap<String,ExprValue> map = new HashMap<String,ExprValue>();
		map.put("company_idxref", new ExprValue("CUSTAAAAAAAA"));
		map.put("swift_flag", new ExprValue("N"));
		map.put("lch", new ExprValue("B"));
		fetch = new TestValFetcher(map);

		// company_idxref equals the first excluded code, so the first group is false. The result
		// is false even though swift_flag = 'N' makes the OR group true.
		String sql = "((company_idxref <> \'CUSTAAAAAAAA\') AND (company_idxref <> \'CUSTBBBBBBBB\') AND (company_idxref <> \'CUSTCCCCCCCC\')) AND ((swift_flag = \'N\') OR (lch <> \'Y\'))";
		SqlEvalAdapter eval = new SqlEvalAdapter(fetch);
		assertTrue(eval.eval(sql) == false);
	}

	public void testSql2e() throws Exception {

		HashMap<String,ExprValue> map = new HashMap<String,ExprValue>();
		map.put("company_idxref", new ExprValue("CUSTBBBBBBBB"));
		map.put("swift_flag", new ExprValue("N"));
		map.put("lch", new ExprValue("B"));
		fetch = new TestValFetcher(map);

		// Same as the previous case, but the value matches the second excluded code, so the middle
		// AND term is the one that fails.
		String sql = "((company_idxref <> \'CUSTAAAAAAAA\') AND (company_idxref <> \'CUSTBBBBBBBB\') AND (company_idxref <> \'CUSTCCCCCCCC\')) AND ((swift_flag = \'N\') OR (lch <> \'Y\'))";
		SqlEvalAdapter eval = new SqlEvalAdapter(fetch);
		assertTrue(eval.eval(sql) == false);
	}

	public void testSql2f() throws Exception {

		HashMap<String,ExprValue> map = new HashMap<String,ExprValue>();
		map.put("company_idxref", new ExprValue("CUSTCCCCCCCC"));
		map.put("swift_flag", new ExprValue("N"));
		map.put("lch", new ExprValue("B"));
		fetch = new TestValFetcher(map);

		// The value matches the third excluded code, so the last term of the first group makes the
		// whole condition false.
		String sql = "((company_idxref <> \'CUSTAAAAAAAA\') AND (company_idxref <> \'CUSTBBBBBBBB\') AND (company_idxref <> \'CUSTCCCCCCCC\')) AND ((swift_flag = \'N\') OR (lch <> \'Y\'))";
		SqlEvalAdapter eval = new SqlEvalAdapter(fetch);
		assertTrue(eval.eval(sql) == false);
	}

	public void testSql3a() throws Exception {

		HashMap<String,ExprValue> map = new HashMap<String,ExprValue>();
		map.put("marketer_code", new ExprValue("MKTA"));
		fetch = new TestValFetcher(map);

		// A chain of four ORs is true when any one equality holds. testSql3a to testSql3d each hit
		// a different position in the chain, including the first and the last.
		String sql = "(marketer_code = 'MKTA') OR (marketer_code = 'MKTB') OR (marketer_code = 'MKTC') OR (marketer_code = 'MKTD')";
		SqlEvalAdapter eval = new SqlEvalAdapter(fetch);
		assertTrue(eval.eval(sql) == true);
	}


	public void testSql3b() throws Exception {

		HashMap<String,ExprValue> map = new HashMap<String,ExprValue>();
		map.put("marketer_code", new ExprValue("MKTB"));
		fetch = new TestValFetcher(map);

		// 'MKTB' matches the second term, after the first term has been false.
		String sql = "(marketer_code = 'MKTA') OR (marketer_code = 'MKTB') OR (marketer_code = 'MKTC') OR (marketer_code = 'MKTD')";
		SqlEvalAdapter eval = new SqlEvalAdapter(fetch);
		assertTrue(eval.eval(sql) == true);
	}


	public void testSql3c() throws Exception {

		HashMap<String,ExprValue> map = new HashMap<String,ExprValue>();
		map.put("marketer_code", new ExprValue("MKTC"));
		fetch = new TestValFetcher(map);

		// 'MKTC' matches the third term, after two false terms.
		String sql = "(marketer_code = 'MKTA') OR (marketer_code = 'MKTB') OR (marketer_code = 'MKTC') OR (marketer_code = 'MKTD')";
		SqlEvalAdapter eval = new SqlEvalAdapter(fetch);
		assertTrue(eval.eval(sql) == true);
	}


	public void testSql3d() throws Exception {

		HashMap<String,ExprValue> map = new HashMap<String,ExprValue>();
		map.put("marketer_code", new ExprValue("MKTD"));
		fetch = new TestValFetcher(map);

		// 'MKTD' matches only the final term, so all three earlier false results must be carried
		// through the chain.
		String sql = "(marketer_code = 'MKTA') OR (marketer_code = 'MKTB') OR (marketer_code = 'MKTC') OR (marketer_code = 'MKTD')";
		SqlEvalAdapter eval = new SqlEvalAdapter(fetch);
		assertTrue(eval.eval(sql) == true);
	}

	public void testSql3e() throws Exception {

		HashMap<String,ExprValue> map = new HashMap<String,ExprValue>();
		map.put("marketer_code", new ExprValue("MKTD1"));
		fetch = new TestValFetcher(map);

		// 'MKTD1' only starts with 'MKTD'. Equality is not a prefix match, so every term is false
		// and the chain is false.
		String sql = "(marketer_code = 'MKTA') OR (marketer_code = 'MKTB') OR (marketer_code = 'MKTC') OR (marketer_code = 'MKTD')";
		SqlEvalAdapter eval = new SqlEvalAdapter(fetch);
		assertTrue(eval.eval(sql) == false);
	}


	public void testSql4a() throws Exception {

		HashMap<String,ExprValue> map = new HashMap<String,ExprValue>();
		map.put("LastForwardUser", new ExprValue("USERA"));
		fetch = new TestValFetcher(map);

		// A mixed-case variable name is looked up as written. The value equals 'USERA', so
		// not-equal is false.
		String sql = "LastForwardUser <> 'USERA'";
		SqlEvalAdapter eval = new SqlEvalAdapter(fetch);
		assertTrue(eval.eval(sql) == false);
	}

	public void testSql4b() throws Exception {

		HashMap<String,ExprValue> map = new HashMap<String,ExprValue>();
		map.put("LastForwardUser", new ExprValue("USERB"));
		fetch = new TestValFetcher(map);

		// 'USERB' differs from 'USERA', so not-equal is true.
		String sql = "LastForwardUser <> 'USERA'";
		SqlEvalAdapter eval = new SqlEvalAdapter(fetch);
		assertTrue(eval.eval(sql) == true);
	}


	public void testSql5a() throws Exception {

		HashMap<String,ExprValue> map = new HashMap<String,ExprValue>();
		// ExprValue is built from an int here, and the conditions below compare it with unquoted
		// numeric literals.
		map.put("IVal", new ExprValue(10));
		fetch = new TestValFetcher(map);

		// The integer 10 must equal the literal 10.
		String sql = "IVal = 10";
		SqlEvalAdapter eval = new SqlEvalAdapter(fetch);
		assertTrue(eval.eval(sql) == true);
	}

	public void testSql5b() throws Exception {

		HashMap<String,ExprValue> map = new HashMap<String,ExprValue>();
		map.put("IVal", new ExprValue(10));
		fetch = new TestValFetcher(map);

		// Boundary: 10 <= 10 holds.
		String sql = "IVal <= 10";
		SqlEvalAdapter eval = new SqlEvalAdapter(fetch);
		assertTrue(eval.eval(sql) == true);
	}

	public void testSql5c() throws Exception {

		HashMap<String,ExprValue> map = new HashMap<String,ExprValue>();
		map.put("IVal", new ExprValue(10));
		fetch = new TestValFetcher(map);

		// Boundary: 10 >= 10 holds.
		String sql = "IVal >= 10";
		SqlEvalAdapter eval = new SqlEvalAdapter(fetch);
		assertTrue(eval.eval(sql) == true);
	}

	public void testSql5d() throws Exception {

		HashMap<String,ExprValue> map = new HashMap<String,ExprValue>();
		map.put("IVal", new ExprValue(10));
		fetch = new TestValFetcher(map);

		// 10 > 9, so the comparison is true.
		String sql = "IVal > 9";
		SqlEvalAdapter eval = new SqlEvalAdapter(fetch);
		assertTrue(eval.eval(sql) == true);
	}

	public void testSql5e() throws Exception {

		HashMap<String,ExprValue> map = new HashMap<String,ExprValue>();
		map.put("IVal", new ExprValue(10));
		fetch = new TestValFetcher(map);

		// 10 < 11, so the comparison is true.
		String sql = "IVal < 11";
		SqlEvalAdapter eval = new SqlEvalAdapter(fetch);
		assertTrue(eval.eval(sql) == true);
	}

	public void testSql5f() throws Exception {

		HashMap<String,ExprValue> map = new HashMap<String,ExprValue>();
		map.put("IVal", new ExprValue(10));
		fetch = new TestValFetcher(map);

		// 10 differs from 7, so not-equal is true.
		String sql = "IVal <> 7";
		SqlEvalAdapter eval = new SqlEvalAdapter(fetch);
		assertTrue(eval.eval(sql) == true);
	}

	public void testSql6a() throws Exception {

		HashMap<String,ExprValue> map = new HashMap<String,ExprValue>();
		// The value is built from a double, so it must compare against decimal literals.
		map.put("IVal", new ExprValue((double)10));
		fetch = new TestValFetcher(map);

		// 10.0 stored as a double must equal the literal 10.0.
		String sql = "IVal = 10.0";
		SqlEvalAdapter eval = new SqlEvalAdapter(fetch);
		assertTrue(eval.eval(sql) == true);
	}

	public void testSql6b() throws Exception {

		HashMap<String,ExprValue> map = new HashMap<String,ExprValue>();
		map.put("IVal", new ExprValue((double)10));
		fetch = new TestValFetcher(map);

		// 10.0 is below 10.01 by 0.01, so less-than is true.
		String sql = "IVal < 10.01";
		SqlEvalAdapter eval = new SqlEvalAdapter(fetch);
		assertTrue(eval.eval(sql) == true);
	}

	public void testSql6c() throws Exception {

		HashMap<String,ExprValue> map = new HashMap<String,ExprValue>();
		map.put("IVal", new ExprValue((double)10));
		fetch = new TestValFetcher(map);

		// 10.0 exceeds 9.999 by 0.001, so greater-than is true.
		String sql = "IVal > 9.999";
		SqlEvalAdapter eval = new SqlEvalAdapter(fetch);
		assertTrue(eval.eval(sql) == true);
	}

	public void testSql6d() throws Exception {

		HashMap<String,ExprValue> map = new HashMap<String,ExprValue>();
		map.put("IVal", new ExprValue((double)10));
		fetch = new TestValFetcher(map);

		// 10.0 differs from 9.99, so not-equal is true.
		String sql = "IVal <> 9.99";
		SqlEvalAdapter eval = new SqlEvalAdapter(fetch);
		assertTrue(eval.eval(sql) == true);
	}

}
