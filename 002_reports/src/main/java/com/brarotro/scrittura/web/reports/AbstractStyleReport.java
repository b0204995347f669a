package com.brarotro.scrittura.web.reports;

import inetsoft.report.ReportSheet;

import javax.servlet.http.HttpServletRequest;

/**
 * This interface is used to create and run reports based on the querystring terms
 * and return the resulting report sheet.
 *
 */

public interface AbstractStyleReport {

    /**
     * Same contract as AbstractScritturaReport; an implementation is picked by the report type and
     * the request.
     */
    public ReportSheet runReport(String rType, boolean isHtml, HttpServletRequest req) throws Exception;

}
