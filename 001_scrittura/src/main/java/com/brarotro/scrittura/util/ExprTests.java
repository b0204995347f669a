/*
 * Runs JUnit tests on ExpressionParser.evaluateExpression, with variables resolved by a
 * ScritturaValueFetcher over a map of VariableData keyed by variable name. setUp rebuilds the map
 * before each test, so the tests share no mutable data. The fetcher's boolean argument chooses
 * which value a name resolves to: tests passing false expect the current value, and tests passing
 * true expect the last generated one. The cases cover equals calls, == and !=, length comparisons,
 * grouping, && and || with their and/or spellings, bracketed names, boolean variables, and the =
 * and <> forms with single-quoted strings.
 */
package com.brarotro.scrittura.util;

import com.brarotro.scrittura.remote.VariableData;
import com.brarotro.tools.expr.ExpressionParser;

import java.util.HashMap;

import junit.framework.TestCase;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;

public class ExprTests extends TestCase {

  /**
   * Static, so the logger is created and BasicConfigurator called only while log is still null,
   * that is, once per JVM rather than once per test.
   */
  static Category log = null;
  /**
   * Rebuilt in every setUp.
   */
  HashMap testMap;

  public ExprTests(String name) {
    super(name);
  }

  protected void setUp() throws Exception {
    if (log == null) {
      log = Category.getInstance(ExprTests.class);
      BasicConfigurator.configure();
    }
    testMap = new HashMap();

    // Each of vara to vard has a distinct current value (_newValX) and last generated value
    // (_oldValX), so a test's outcome shows which value the fetcher used.
    VariableData data = new VariableData();
    data.lastGenValueStr = "_oldValA";
    data.valueStr = "_newValA";
    data.value = data.valueStr;
    data.lastGenValue = data.lastGenValueStr;
    testMap.put("vara",data);

    data = new VariableData();
    data.lastGenValueStr = "_oldValB";
    data.valueStr = "_newValB";
    data.value = data.valueStr;
    data.lastGenValue = data.lastGenValueStr;
    testMap.put("varb",data);

    data = new VariableData();
    data.lastGenValueStr = "_oldValC";
    data.valueStr = "_newValC";
    data.value = data.valueStr;
    data.lastGenValue = data.lastGenValueStr;
    testMap.put("varc",data);

    data = new VariableData();
    data.lastGenValueStr = "_oldValD";
    data.valueStr = "_newValD";
    data.value = data.valueStr;
    data.lastGenValue = data.lastGenValueStr;
    testMap.put("vard",data);

    // Has the same values as vard under a name containing brackets; testT24 expects the two to
    // compare equal.
    data = new VariableData();
    data.lastGenValueStr = "_oldValD";
    data.valueStr = "_newValD";
    data.value = data.valueStr;
    data.lastGenValue = data.lastGenValueStr;
    testMap.put("var[d]",data);

    // ProductDefID and instr_id hold IRS for both values, so their tests give the same result in
    // either mode.
    data = new VariableData();
    data.lastGenValueStr = "IRS";
    data.valueStr = "IRS";
    data.value = data.valueStr;
    data.lastGenValue = data.lastGenValueStr;
    testMap.put("ProductDefID",data);

    data = new VariableData();
    data.lastGenValueStr = "IRS";
    data.valueStr = "IRS";
    data.value = data.valueStr;
    data.lastGenValue = data.lastGenValueStr;
    testMap.put("instr_id",data);

    // Holds Boolean objects, TRUE as the current value and FALSE as the last one, for the
    // bare-variable tests T26 to T27a.
    data = new VariableData();
    data.lastGenValueStr = "false";
    data.valueStr = "true";
    data.value = Boolean.TRUE;
    data.lastGenValue = Boolean.FALSE;
    testMap.put("contains_errors",data);

    // Differs between modes: COM is current and CAM is last.
    data = new VariableData();
    data.lastGenValueStr = "CAM";
    data.valueStr = "COM";
    data.value = data.valueStr;
    data.lastGenValue = data.lastGenValueStr;
    testMap.put("underlying",data);

    super.setUp();
  }

  /**
   * varc and varb differ in both modes (_newValC against _newValB, _oldValC against _oldValB), so
   * equals is false for T1 and T2, and T3 negates it to true.
   */
  public void testT1() throws Exception {
    boolean po = ExpressionParser.evaluateExpression("varc.equals(varb)",
      new ScritturaValueFetcher(testMap,false,null));
    assertTrue( !po );
  }

  public void testT2() throws Exception {
    boolean po = ExpressionParser.evaluateExpression("varc.equals(varb)",
      new ScritturaValueFetcher(testMap,true,null));
    assertTrue( !po );
  }

  public void testT3() throws Exception {
    boolean po = ExpressionParser.evaluateExpression("!varc.equals(varb)",
      new ScritturaValueFetcher(testMap,false,null));
    assertTrue( po );
  }

  /**
   * Reflexive equality holds in both modes (T4 and T5).
   */
  public void testT4() throws Exception {
    boolean po = ExpressionParser.evaluateExpression("varc.equals(varc)",
      new ScritturaValueFetcher(testMap,false,null));
    assertTrue( po );
  }


  public void testT5() throws Exception {
    boolean po = ExpressionParser.evaluateExpression("varc.equals(varc)",
      new ScritturaValueFetcher(testMap,true,null));
    assertTrue( po );
  }

  /**
   * With false, vard is _newValD, so comparing it to _oldValD is false. T7 uses true, where vard
   * is _oldValD, and expects true.
   */
  public void testT6() throws Exception {
    boolean po = ExpressionParser.evaluateExpression("vard.equals(\"_oldValD\")",
      new ScritturaValueFetcher(testMap,false,null));
    assertTrue( !po );
  }

  public void testT7() throws Exception {
    boolean po = ExpressionParser.evaluateExpression("vard.equals(\"_oldValD\")",
      new ScritturaValueFetcher(testMap,true,null));
    assertTrue( po );
  }

  /**
   * Negating the T7 comparison in the last-value mode gives false.
   */
  public void testT8() throws Exception {
    boolean po = ExpressionParser.evaluateExpression("! vard.equals( \"_oldValD\" )",
      new ScritturaValueFetcher(testMap,true,null));
    assertTrue( !po );
  }

  /**
   * With true, vard is _oldValD, so the comparison alone is true, and the test expects the
   * expression with the leading ! to be false.
   */
  public void testT9() throws Exception {
    boolean po = ExpressionParser.evaluateExpression("! vard == \"_oldValD\" ",
      new ScritturaValueFetcher(testMap,true,null));
    assertTrue( !po );
  }

  /**
   * The != result depends on mode: with true, vard equals _oldValD, giving false; T9b uses false,
   * where _newValD differs, giving true.
   */
  public void testT9a() throws Exception {
    boolean po = ExpressionParser.evaluateExpression(" vard != \"_oldValD\" ",
      new ScritturaValueFetcher(testMap,true,null));
    assertTrue( !po );
  }

  public void testT9b() throws Exception {
    boolean po = ExpressionParser.evaluateExpression(" vard != \"_oldValD\" ",
      new ScritturaValueFetcher(testMap,false,null));
    assertTrue( po );
  }

  /**
   * With true, varc is _oldValC and vard is _oldValD, so == is false; T10a compares varc with
   * itself and gets true.
   */
  public void testT10() throws Exception {
    boolean po = ExpressionParser.evaluateExpression(" varc == vard ",
      new ScritturaValueFetcher(testMap,true,null));
    assertTrue( !po );
  }

  public void testT10a() throws Exception {
    boolean po = ExpressionParser.evaluateExpression(" varc == varc ",
      new ScritturaValueFetcher(testMap,true,null));
    assertTrue( po );
  }

  /**
   * In current mode, _newValC and _newValD differ, so != holds.
   */
  public void testT11() throws Exception {
    boolean po = ExpressionParser.evaluateExpression(" varc != vard ",
      new ScritturaValueFetcher(testMap,false,null));
    assertTrue( po );
  }

  /**
   * _newValC has 8 characters, so T12 to T18 test each relational operator at that boundary. ==,
   * >= and <= hold, > and < fail, != 8 fails and != 18 holds.
   */
  public void testT12() throws Exception {
    boolean po = ExpressionParser.evaluateExpression(" varc.length() == 8 ",
      new ScritturaValueFetcher(testMap,false,null));
    assertTrue( po );
  }

  public void testT13() throws Exception {
    boolean po = ExpressionParser.evaluateExpression(" varc.length() >= 8 ",
      new ScritturaValueFetcher(testMap,false,null));
    assertTrue( po );
  }

  public void testT14() throws Exception {
    boolean po = ExpressionParser.evaluateExpression(" varc.length() > 8 ",
      new ScritturaValueFetcher(testMap,false,null));
    assertTrue( !po );
  }

  public void testT15() throws Exception {
    boolean po = ExpressionParser.evaluateExpression(" varc.length() <= 8 ",
      new ScritturaValueFetcher(testMap,false,null));
    assertTrue( po );
  }

  public void testT16() throws Exception {
    boolean po = ExpressionParser.evaluateExpression(" varc.length() < 8 ",
      new ScritturaValueFetcher(testMap,false,null));
    assertTrue( !po );
  }

  public void testT17() throws Exception {
    boolean po = ExpressionParser.evaluateExpression(" varc.length() != 8 ",
      new ScritturaValueFetcher(testMap,false,null));
    assertTrue( !po );
  }

  public void testT18() throws Exception {
    boolean po = ExpressionParser.evaluateExpression(" varc.length() != 18 ",
      new ScritturaValueFetcher(testMap,false,null));
    assertTrue( po );
  }

  /**
   * Parentheses are optional around comparisons, and && and || combine == and != results as in T19
   * to T20c.
   */
  public void testT19() throws Exception {
    boolean po = ExpressionParser.evaluateExpression(" ( varc == varc ) ",
      new ScritturaValueFetcher(testMap,false,null));
    assertTrue( po );
  }

  public void testT19a() throws Exception {
    boolean po = ExpressionParser.evaluateExpression(" ( varc == varc ) && ( varb == varb ) ",
      new ScritturaValueFetcher(testMap,false,null));
    assertTrue( po );
  }

  public void testT20a() throws Exception {
    boolean po = ExpressionParser.evaluateExpression(" varc == varc && varb == varb ",
      new ScritturaValueFetcher(testMap,false,null));
    assertTrue( po );
  }

  public void testT20b() throws Exception {
    boolean po = ExpressionParser.evaluateExpression(" varc == varc && varb != varb ",
      new ScritturaValueFetcher(testMap,false,null));
    assertTrue( !po );
  }

  public void testT20c() throws Exception {
    boolean po = ExpressionParser.evaluateExpression(" varc == varc || varb != varb ",
      new ScritturaValueFetcher(testMap,false,null));
    assertTrue( po );
  }

  /**
   * varb == "xyz" is false, so the first group is false and the result rests on vard.length() > 0,
   * where the length is 8.
   */
  public void testT20() throws Exception {
    boolean po = ExpressionParser.evaluateExpression(" (varc != \"zyx\" && varb == \"xyz\") || (vard.length() > 0) ",
      new ScritturaValueFetcher(testMap,false,null));
    assertTrue( po );
  }

  /**
   * The same expression written with the words and and or is expected to give the same true
   * result.
   */
  public void testT21() throws Exception {
    boolean po = ExpressionParser.evaluateExpression(" (varc != \"zyx\" and varb == \"xyz\") or (vard.length() > 0) ",
      new ScritturaValueFetcher(testMap,false,null));
    assertTrue( po );
  }

  /**
   * Appending vard.equals(varc), which is false for _newValD against _newValC, makes the whole
   * expression false. T23 ORs in varc.equals(varc) and becomes true.
   */
  public void testT22() throws Exception {
    boolean po = ExpressionParser.evaluateExpression(" ((varc != \"zyx\" and varb == \"xyz\") or (vard.length() > 0)) and vard.equals(varc) ",
      new ScritturaValueFetcher(testMap,false,null));
    assertTrue( !po );
  }

  public void testT23() throws Exception {
    boolean po = ExpressionParser.evaluateExpression(" ((varc != \"zyx\" and varb == \"xyz\") or (vard.length() > 0)) and (vard.equals(varc) || varc.equals(varc)) ",
      new ScritturaValueFetcher(testMap,false,null));
    assertTrue( po );
  }

  /**
   * var[d] resolves to its own entry, whose value matches vard.
   */
  public void testT24() throws Exception {
    boolean po = ExpressionParser.evaluateExpression(" var[d] == vard ",
      new ScritturaValueFetcher(testMap,false,null));
    assertTrue( po );
  }

  /**
   * Both variables hold IRS, so both equals terms and the conjunction are true.
   */
  public void testT25() throws Exception {
    boolean po = ExpressionParser.evaluateExpression(
      "((ProductDefID.equals(\"IRS\"))&&(instr_id.equals(\"IRS\")))", new ScritturaValueFetcher(testMap, false,
      null));
    assertTrue(po);
  }

  /**
   * A bare boolean variable evaluates to its value; in current mode that is TRUE.
   */
  public void testT26() throws Exception {
    boolean po = ExpressionParser.evaluateExpression(
      "contains_errors", new ScritturaValueFetcher(testMap, false,
      null));
    assertTrue(po);
  }

  /**
   * In last-value mode contains_errors is FALSE, so T27 expects false and T27a, its negation,
   * expects true.
   */
  public void testT27() throws Exception {
    boolean po = ExpressionParser.evaluateExpression(
      "contains_errors", new ScritturaValueFetcher(testMap, true,
      null));
    assertTrue(!po);
  }

  public void testT27a() throws Exception {
    boolean po = ExpressionParser.evaluateExpression(
      "!contains_errors", new ScritturaValueFetcher(testMap, true,
      null));
    assertTrue(po);
  }


  /**
   * instr_id is IRS rather than BS, so the conjunction is false even though ProductDefID matches
   * and underlying is COM in current mode. T29 puts parentheses around each term and expects the
   * same result.
   */
  public void testT28() throws Exception {
    boolean po = ExpressionParser.evaluateExpression(
      "ProductDefID.equals(\"IRS\")&& instr_id.equals(\"BS\")&& underlying.equals(\"COM\")", new ScritturaValueFetcher(testMap, false,
      null));
    assertTrue(!po);
  }

  public void testT29() throws Exception {
    boolean po = ExpressionParser.evaluateExpression(
      "(ProductDefID.equals(\"IRS\"))&&( instr_id.equals(\"BS\"))&& (underlying.equals(\"COM\"))", new ScritturaValueFetcher(testMap, false,
      null));
    assertTrue(!po);
  }

  /**
   * Uses = and <> with single-quoted literals: ProductDefID = 'IRS' is true but instr_id <> 'IRS'
   * is false, so the result is false.
   */
  public void testT30() throws Exception {
    boolean po = ExpressionParser.evaluateExpression(
      "(ProductDefID = 'IRS') && instr_id<>'IRS'",
      new ScritturaValueFetcher(testMap, false,null));
    assertTrue(!po);
  }

  /**
   * Negating instr_id<>'IRS' makes the second term true, and the test expects the whole expression
   * to be true.
   */
  public void testT31() throws Exception {
    boolean po = ExpressionParser.evaluateExpression(
      "(ProductDefID = 'IRS') && (!instr_id<>'IRS')",
    new ScritturaValueFetcher(testMap, false,null));
    assertTrue(po);
  }

  /**
   * Mixes = and == with single-quoted literals; both terms are true.
   */
  public void testT32() throws Exception {
    boolean po = ExpressionParser.evaluateExpression(
      "(ProductDefID = 'IRS') && instr_id=='IRS'",
    new ScritturaValueFetcher(testMap, false,null));
    assertTrue(po);
  }
}
