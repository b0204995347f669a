/*
 * Checks how condition text becomes SQL. ConditionParser and QueueTableDumpAdapter replace each
 * variable name with VAR plus its id from VariableNameMap. They return WHERE text, ORDER text and
 * a map from variable id to a table marker. The database is started once and put in non-Oracle
 * mode before any test. The expected strings keep the parser's exact spacing, so any change in
 * emitted whitespace fails them.
 */
package com.brarotro.scrittura.config.condition;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

import com.brarotro.scrittura.TestDb;
import com.brarotro.scrittura.prodinst.VariableNameMap;

public class ConditionParserTest {
	@BeforeClass
	public static void db() throws Exception {
		// The expectations below are in the non-Oracle form, so the mode is fixed before any
		// parse.
		TestDb.start();
		TestDb.setOracle(false);
	}

	/** A role or search condition as RoleConfig and AdminUtils pass it becomes WHERE and ORDER text over VAR<id> columns. */
	@Test
	public void conditionBecomesWhereAndOrderText() throws Exception {
		// With false as the last argument no UPPER wrapping appears. The doubled quote stays
		// doubled in the output, and CRID, which is not a variable, passes into the ORDER text
		// unchanged. Each ORDER item is followed by ", ", and each variable of the WHERE part is
		// marked "w".
		ParserOutput out = ConditionParser.parseConditionToSql(
			"(Currency = 'EUR' AND Notional >= 1000) OR Counterparty = 'O''Brien' ORDER BY Notional DESC, CRID", 0, false);
		Integer cur = VariableNameMap.getVariableId("Currency");
		Integer not = VariableNameMap.getVariableId("Notional");
		Integer cpty = VariableNameMap.getVariableId("Counterparty");
		assertEquals(" ( (VAR" + cur + " =  'EUR' ) AND (VAR" + not + " >=  1000 ) ) "
			+ " OR (VAR" + cpty + " =  'O''Brien' )", out.whereText);
		assertEquals("VAR" + not + " DESC, CRID , ", out.orderText);
		HashMap<Integer, String> tables = new HashMap<Integer, String>();
		tables.put(cur, "w");
		tables.put(not, "w");
		tables.put(cpty, "w");
		assertEquals(tables, out.tableVars);
	}

	/** Variables of GROUP BY are marked "g" for the caller's joins, the first one too. */
	@Test
	public void groupVariablesAreMarked() throws Exception {
		ParserOutput out = ConditionParser.parseConditionToSql("Book = 'A' GROUP BY Desk, Trader", 0, false);
		assertEquals("g", out.tableVars.get(VariableNameMap.getVariableId("Desk")));
		assertEquals("g", out.tableVars.get(VariableNameMap.getVariableId("Trader")));
		assertEquals("w", out.tableVars.get(VariableNameMap.getVariableId("Book")));
	}

	/** '' and <> also match NULL columns; UPPER wraps column and literal when asked. */
	@Test
	public void blankAndNotEqualMatchNull() throws Exception {
		Integer x = VariableNameMap.getVariableId("Status");
		ParserOutput out = ConditionParser.parseConditionToSql("Status = '' AND Status <> 'x'", 0, true);
		// With true, the column is wrapped in UPPER and so is the non-blank literal. The empty
		// literal comes out as a single space.
		assertEquals("(UPPER(VAR" + x + ") = ' ' OR UPPER(VAR" + x + ")  IS NULL ) AND (UPPER(VAR" + x + ") <>  UPPER('x')  OR UPPER(VAR" + x + ")  IS NULL )", out.whereText);
	}

	@Test
	public void queueTableConditionHasNoUpperOrNullChecks() throws Exception {
		Integer x = VariableNameMap.getVariableId("Status");
		// Same grammar, but the queue-table form emits neither UPPER nor the OR ... IS NULL
		// branches.
		ParserOutput out = QueueTableDumpAdapter.parseConditionToSql("Status <> 'x' ORDER BY Status ASC");
		assertEquals("VAR" + x + " <>  'x' ", out.whereText);
		assertEquals("VAR" + x + " ASC, ", out.orderText);
	}

	/** main prints the WHERE text, ORDER text and tables of its sample condition. */
	@Test
	public void mainPrintsItsSample() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b, true));
		try {
			ConditionParser.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		String a = "VAR" + VariableNameMap.getVariableId("a"), bb = "VAR" + VariableNameMap.getVariableId("b");
		// The first printed line is the WHERE text of the sample over a and b; the second is its
		// ORDER text over x and y.
		String[] lines = b.toString().split("\n");
		assertEquals(" ( (" + a + " =  123 ) AND (" + bb + " =  123 ) )  OR  ( (" + a + " =  456 ) AND (" + bb + " =  456 ) ) ", lines[0]);
		assertEquals("VAR" + VariableNameMap.getVariableId("x") + ", VAR" + VariableNameMap.getVariableId("y") + ", ", lines[1]);
	}
}
