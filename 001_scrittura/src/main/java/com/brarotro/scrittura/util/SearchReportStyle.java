/*
 * Builds a printable report as a StyleSheet: a bold 24-point title line, defaulting to "Scrittura
 * Report", then a footer repeating the title and user, then a List7-styled table whose header and
 * rows come from SearchStyleReportLens.
 */
package com.brarotro.scrittura.util;

import inetsoft.report.StyleSheet;
import inetsoft.report.style.List7;

import java.awt.Font;

public final class SearchReportStyle implements ISearchReportMaker {
  public Object runSearchReport(String rType, java.util.List rows, java.util.List labels, String title, String user) throws Exception {

    StyleSheet report = new StyleSheet();
    report.setCurrentAlignment(2);
    Font fnt = report.getCurrentFont();
    report.setCurrentFont(new java.awt.Font("Serif", Font.BOLD, 24));
    if (title == null || title.length() == 0) {
      title = "Scrittura Report";
    }
    report.addText(title);
    // Restores the font saved before the title, so only the title is large and bold.
    report.setCurrentFont(fnt);

    report.addNewline(2);
    report.addFooterText(title + " -- " + user + " -- {D} {T} -- Page {P}/{N}");

    SearchStyleReportLens table = new SearchStyleReportLens(rows, labels);
    List7 formatted = new List7(table);
    report.addTable(formatted);

    return report;
  }
}
