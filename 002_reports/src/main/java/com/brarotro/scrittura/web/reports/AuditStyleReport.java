/*
 * Builds the styled audit report page: a large bold title, a footer that repeats the title, and
 * the audit table wrapped in the List7 format.
 */
package com.brarotro.scrittura.web.reports;

import inetsoft.report.ReportSheet;
import inetsoft.report.StyleSheet;
import inetsoft.report.style.List7;

import java.awt.Font;

import javax.servlet.http.HttpServletRequest;

public class AuditStyleReport implements AbstractStyleReport {
  public AuditStyleReport() {
  }

  public ReportSheet runReport(String rType,boolean isHtml, HttpServletRequest req) throws Exception {
    AuditStyleReportLens table;
    StyleSheet report = new StyleSheet(); 

    report.setCurrentAlignment(2); 
    Font fnt = report.getCurrentFont(); 
    report.setCurrentFont(new Font("Serif", Font.BOLD, 24)); 
 
    String title = "Audit Search Report"; 
    report.addText(title); 
    // The font saved before the title is restored, so everything after the title is not set in
    // 24-point bold.
    report.setCurrentFont(fnt); 
    report.addNewline(2); 
    report.addFooterText(title + " -- {D} {T} -- Page {P}/{N}"); 


    // The lens runs its audit query here, reading the "i" parameter and the session settings from
    // req.
    table = new AuditStyleReportLens(req);
    // add format
    List7 formatted = new List7(table);
      
    report.addTable(formatted);
    return report;
  }
}
