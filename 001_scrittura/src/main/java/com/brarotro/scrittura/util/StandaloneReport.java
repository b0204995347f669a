package com.brarotro.scrittura.util;

import inetsoft.report.ReportSheet;

import java.util.Map;

// Runs a named report with the given parameters.
public interface StandaloneReport {
	/**
	 * Returns the filled report sheet for the named report.
	 */
	ReportSheet runReport(String reportName, Map parameters) throws Exception;
}
