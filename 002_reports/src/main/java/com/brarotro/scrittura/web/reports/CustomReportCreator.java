package com.brarotro.scrittura.web.reports;

import javax.servlet.http.HttpServletRequest;

/**
 * Implementations pick the report class from the request's "reportType" parameter.
 */
public interface CustomReportCreator
{
	// creates the StyleSheet or JasperPrint object
	public Object createCustomReport(HttpServletRequest req, boolean isHtml) throws Exception;
}
