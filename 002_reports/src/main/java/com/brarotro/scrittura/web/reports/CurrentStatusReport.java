/*
 * Builds the current-status or error-status report: a title, a chart of item counts per activity,
 * and a grouped table of the items. rType chooses the workflow state queried by one CsrLens. The
 * same lens feeds both the chart, through CsrChartLens, and the sort and group filters that format
 * the table.
 */
package com.brarotro.scrittura.web.reports;

import inetsoft.report.ReportSheet;
import inetsoft.report.StyleSheet;
import inetsoft.report.filter.CountFormula;
import inetsoft.report.filter.GroupFilter;
import inetsoft.report.filter.SortFilter;
import inetsoft.report.filter.SortedTable;
import inetsoft.report.lens.AttributeChartLens;
import inetsoft.report.style.Classic2;

import java.awt.Font;

import javax.servlet.http.HttpServletRequest;

public class CurrentStatusReport implements AbstractScritturaReport {
  public CurrentStatusReport() {
  }

  public ReportSheet runReport(String rType,boolean isHtml, HttpServletRequest req) throws Exception {
    StyleSheet report = new StyleSheet(); 
    CsrLens table = null;

    // main title
    report.setCurrentAlignment(2); 
    Font fnt = report.getCurrentFont(); 
    report.setCurrentFont(new Font("Serif", Font.BOLD, 24)); 

    // "cstat" lists items in state ready_manual and "estat" lists items in state error. Any other
    // value adds no title and leaves table null.
    if (rType.equals("cstat")) {
      report.addText("Current Status Report"); 
      table = new CsrLens("ready_manual",isHtml);
    } else if (rType.equals("estat")) {
      report.addText("Error Status Report"); 
      table = new CsrLens("error",isHtml);
    }
    // Restores the default font so only the title is set in 24-point bold.
    report.setCurrentFont(fnt); 

    // chart
    report.addNewline(2); 
    AttributeChartLens chart = new AttributeChartLens(new CsrChartLens(table));
    chart.setStyle(8);
    report.addChart(chart); 
    report.addNewline(2); 

    // table
    SortedTable sorted = new SortFilter(table, new int[] { 1 });
    GroupFilter grouped = new GroupFilter(sorted, new int[] { 2 },
                                          new CountFormula(),
                                          new CountFormula());
    grouped.setGrandLabel("Grand Total");
    grouped.setSummaryLabel("Activity Total");
    grouped.setGroupHeaderStyle(1);
    grouped.setShowGroupColumns(false);
    grouped.setAddGroupHeader(true);
    Classic2 formatted = new Classic2(grouped);      
    report.addTable(formatted);
    return report;
  }
}
