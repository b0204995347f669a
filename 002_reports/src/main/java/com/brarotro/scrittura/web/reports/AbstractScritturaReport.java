package com.brarotro.scrittura.web.reports;

import inetsoft.report.ReportSheet;

import javax.servlet.http.HttpServletRequest;

/**
 * This interface is used to create and run reports based on the querystring terms
 * and return the resulting report sheet.
 *
 */

public interface AbstractScritturaReport {

    /**
     * Returns an Inetsoft report sheet rather than a filled Jasper print, so the caller renders
     * the result itself.
     */
    public ReportSheet runReport(String rType, boolean isHtml, HttpServletRequest req) throws Exception;

}
