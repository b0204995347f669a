/*
 * Declares running a named search report over ids and parameters, in a given format and locale.
 */
package com.brarotro.scrittura.util;

import java.util.List;

public interface ISearchReportMaker {
	public Object runSearchReport(String reportName, List ids, List params, String format, String locale) throws Exception;
}
