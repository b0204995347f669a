/*
 * Builds a report sheet with a large bold title, a footer naming the title and user, and the rows
 * and labels shown through SearchLens in the List7 table style.
 */
package com.brarotro.scrittura.util;

import inetsoft.report.ReportSheet;
import inetsoft.report.StyleSheet;
import inetsoft.report.style.List7;

import java.awt.Font;
import java.util.List;

public final class SearchReport {

  public static ReportSheet runReport(String rType, List rows, List labels, String title, String user) throws Exception {
    StyleSheet report = new StyleSheet();

    report.setCurrentAlignment(2);
    Font fnt = report.getCurrentFont();
    report.setCurrentFont(new Font("Serif", Font.BOLD, 24));
    if (title == null || title.length() == 0) title = "Scrittura Report";
    report.addText(title);
    // Restores the font saved before the title, so later text uses it.
    report.setCurrentFont(fnt);
    report.addNewline(2);
    report.addFooterText(title + " -- " + user + " -- {D} {T} -- Page {P}/{N}");

    SearchLens table = new SearchLens(rows, labels);
    List7 formatted = new List7(table);

    report.addTable(formatted);

    return report;
  }
} // SearchReport
