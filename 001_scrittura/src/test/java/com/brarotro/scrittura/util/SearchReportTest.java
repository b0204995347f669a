/*
 * Runs the search report on two fixed rows, with the labels CRID and Notional, through both
 * renderers and checks that the row values appear in order. The Jasper test joins the text
 * elements of the first page with '|' and also exports the print to PDF. The Style test renders
 * CSV bytes through ReportDisplayHelperStyle.
 */
package com.brarotro.scrittura.util;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JRPrintText;

import org.junit.Test;

/** The search report of rows and labels, by Jasper (compiled at run time) and by the Style renderer. */
public class SearchReportTest {

	private static List rows() {
		List rows = new ArrayList();
		rows.add(new String[] { "CR-1", "1000000" });
		rows.add(new String[] { "CR-2", "250" });
		return rows;
	}

	@Test
	public void jasperSearchReport() throws Exception {
		// The path is relative to the working folder, so the Jasper test only finds src/main/home
		// when it runs from the module's folder.
		System.setProperty("scrittura.home", "src/main/home");
		JasperPrint print = (JasperPrint) new SearchReportJasper().runSearchReport("PDF", rows(),
				Arrays.asList("CRID", "Notional"), "Big trades", "ann");
		StringBuilder text = new StringBuilder();
		// Text elements are read in page element order, so the expected "CR-1|1000000|CR-2|250|"
		// needs each row's cells printed next to each other and the rows in list order.
		for (Object e : ((net.sf.jasperreports.engine.JRPrintPage) print.getPages().get(0)).getElements())
			if (e instanceof JRPrintText)
				text.append(((JRPrintText) e).getText()).append('|');
		assertTrue(text.toString(), text.toString().contains("CR-1|1000000|CR-2|250|"));
		// ISO-8859-1 maps each byte to one char, so the "%PDF" signature can be checked as text.
		assertTrue(new String(JasperExportManager.exportReportToPdf(print), "ISO-8859-1").startsWith("%PDF"));
	}

	@Test
	public void styleSearchReportAsCsv() throws Exception {
		Object report = new SearchReportStyle().runSearchReport("CSV", rows(), Arrays.asList("CRID", "Notional"), "Big trades", "ann");
		String csv = new String(new ReportDisplayHelperStyle().getBytes(report, "CSV"));
		// Each CSV field is quoted, as in "CR-2","250".
		assertTrue(csv, csv.contains("\"CR-2\",\"250\""));
	}
}
