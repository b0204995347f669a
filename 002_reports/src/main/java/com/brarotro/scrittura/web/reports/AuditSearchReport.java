package com.brarotro.scrittura.web.reports;

import inetsoft.report.ReportSheet;
import inetsoft.report.StyleSheet;
import inetsoft.report.style.List7;

import java.awt.Font;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds the audit search report with the Inetsoft style sheet engine.
 *
 */

public class AuditSearchReport implements AbstractScritturaReport {

    public AuditSearchReport() {
    }

    /**
     * This method creates a report object and fills it with the passed in data
     * according to this report type (i.e. rType).
     *
     * @param rType - the report type
     * @param isHtml - true (report is in HTML)
     *
     * @return the report data
     * @exception Exception
     */

    public ReportSheet runReport(String rType, boolean isHtml, HttpServletRequest req) throws Exception {

        // create the report sheet
        StyleSheet report = new StyleSheet();

        // add the report's title (header)
        report.setCurrentAlignment(2);
        Font fnt = report.getCurrentFont();
        // The previous font is saved so that the text after the title goes back to it.
        report.setCurrentFont(new Font("Serif", Font.BOLD, 24));
        String title = "Audit Search Report";
        report.addText(title);
        report.setCurrentFont(fnt);
        report.addNewline(2);

        // add the report's footer
        report.addFooterText(title + " -- {D} {T} -- Page {P}/{N}");

        // create the report's table
        AuditSearchReportLens table = new AuditSearchReportLens(req);
        // The data comes from the lens built from the request; List7 only gives the table its
        // style.
        List7 formatted = new List7(table);
        report.addTable(formatted);

        return report;
    }
}
