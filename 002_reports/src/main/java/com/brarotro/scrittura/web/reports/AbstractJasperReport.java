package com.brarotro.scrittura.web.reports;

import javax.servlet.http.HttpServletRequest;

import net.sf.jasperreports.engine.JasperPrint;

/**
 * This interface is used to create and run Jasper reports based on the querystring terms.
 */

public interface AbstractJasperReport {

    /**
     * Implementations build and fill the report from the request; rType selects the output format,
     * and any failure is passed to the caller as an exception.
     */
    public JasperPrint runReport(String rType, boolean isHtml, HttpServletRequest req) throws Exception;

}
