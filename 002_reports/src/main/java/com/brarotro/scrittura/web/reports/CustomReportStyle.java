/*
 * Resolves the "reportType" request parameter to a style-report class the same way as the Jasper
 * variant: "asr" maps to a fixed audit class, and other types are looked up in ScritturaConfig by
 * their class name. The class is instantiated reflectively and run. Unlike the Jasper variant, a
 * failure while running is rethrown as a plain Exception that carries only the original message.
 */
package com.brarotro.scrittura.web.reports;

import com.brarotro.scrittura.config.ReportConfig;
import com.brarotro.scrittura.config.ScritturaConfig;

import inetsoft.report.ReportSheet;
import inetsoft.report.StyleSheet;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Category;

public final class CustomReportStyle implements CustomReportCreator
{
	private static Category log = Category.getInstance(CustomReportStyle.class);
  	
	public Object createCustomReport(HttpServletRequest sreq, boolean isHtml) throws Exception
	{
		// This empty sheet is replaced by the runner's result, or the method throws.
		ReportSheet report = new StyleSheet();
		String rType = sreq.getParameter("reportType");
		ReportConfig rpt = null;
		Class cls = null;
				
		// builtin ones
		if(rType.equals("asr"))
		{
			// audit search report
			cls = Class.forName("com.brarotro.scrittura.web.reports.AuditStyleReport");			
		}
		else
		{
			rpt = ScritturaConfig.getInstance().getReport(rType);
			if(rpt == null)
			{
				throw new Exception("Report type not found: " + rType);
			}
			
			cls = Class.forName(rpt.cname);						
		}
				
		AbstractStyleReport thisRpt = (AbstractStyleReport)cls.newInstance();
				
		try
		{												
			report = thisRpt.runReport(rType, isHtml, sreq);
		}
		catch(Exception e)
		{
  		// Only the message survives: the original exception type and stack trace are dropped.
  		throw new Exception("Unable to get lens data: " + 
				e.getMessage());
		}						
						
		return report;      
	}
}
