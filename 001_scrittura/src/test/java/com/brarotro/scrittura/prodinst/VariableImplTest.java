/*
 * Checks the text conversions of variable types. dateParser accepts several date layouts.
 * moneyParser takes the grouping separator and the decimal char as arguments and reads parentheses
 * as a minus sign. The types registered by VariableImplLoader report whether their SQL literals
 * need quotes and what storage string they produce.
 */
package com.brarotro.scrittura.prodinst;

import static org.junit.Assert.*;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.junit.Test;

public class VariableImplTest {
	/** ScritturaNamespace converts edited text of a date variable with dateParser(text, null). */
	@Test
	public void dateTextParses() throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		// The ISO, month/day/year and compact digit layouts must all give the same Date as
		// SimpleDateFormat.
		assertEquals(f.parse("2007-06-28"), VariableImplDate.dateParser("2007-06-28", null));
		assertEquals(f.parse("2007-06-28"), VariableImplDate.dateParser("06/28/2007", null));
		assertEquals(f.parse("2007-06-28"), VariableImplDate.dateParser("20070628", null));
	}

	@Test(expected = ParseException.class)
	public void badDateTextFails() throws Exception {
		VariableImplDate.dateParser("28th of June", null);
	}

	/** ScritturaNamespace converts edited text of an amount with moneyParser(text, ",", '.'). */
	@Test
	public void moneyTextParses() {
		assertEquals(1234.5, VariableImplMoney.moneyParser("1,234.50", ",", '.'), 0);
		assertEquals(-1234.5, VariableImplMoney.moneyParser("(1,234.50)", ",", '.'), 0);
		// Swapping the separator arguments reads the dot-grouped, comma-decimal form to the same
		// 1234.5.
		assertEquals(1234.5, VariableImplMoney.moneyParser("1.234,50", ".", ','), 0);
	}

	@Test(expected = NumberFormatException.class)
	public void badMoneyTextFails() {
		VariableImplMoney.moneyParser("12abc", ",", '.');
	}

	/** The report lookup quotes text and dates, not numbers, and stores dates as yyyy-MM-dd. */
	@Test
	public void valueTypesQuoteAndStore() throws Exception {
		// Types are looked up by name, so the registry is filled first.
		VariableImplLoader.LoadVariableImpls();
		assertTrue(VariableImpl.getImpl("String").SQLNeedsQuotes());
		assertFalse(VariableImpl.getImpl("CurrencyAmount").SQLNeedsQuotes());
		// Amounts lose their grouping and trailing zero, and dates are normalised to
		// year-month-day.
		assertEquals("1234.5", VariableImpl.getImpl("CurrencyAmount").toStorageString("1,234.50"));
		assertEquals("2007-06-28", VariableImpl.getImpl("Date").toStorageString("06/28/2007"));
		assertEquals("'O''Brien'", ProductVariableBean.makeStringLiteral("O'Brien"));
	}
}
