/*
 * Resolves the "reportType" request parameter to a report class and runs it as a Jasper report.
 * "asr" maps to a fixed audit report class, and any other type is looked up in ScritturaConfig for
 * its class name. A missing parameter makes rType null, and the equals call then throws; an
 * unknown type throws "Report type not found".
 */
package com.brarotro.scrittura.web.reports;

import com.brarotro.scrittura.config.ReportConfig;
import com.brarotro.scrittura.config.ScritturaConfig;

import javax.servlet.http.HttpServletRequest;

import net.sf.jasperreports.engine.JasperPrint;

import org.apache.log4j.Category;

public final class CustomReportJasper implements CustomReportCreator
{
	private static Category log = Category.getInstance(CustomReportJasper.class);
  	
	public Object createCustomReport(HttpServletRequest sreq, boolean isHtml)
		throws Exception
	{
	  JasperPrint jasperPrint = null;
		String rType = sreq.getParameter("reportType");
		ReportConfig rpt = null;
		Class cls = null;
				
		// builtin ones
		if(rType.equals("asr"))
		{
			// audit search report
			cls = Class.forName("com.brarotro.scrittura.web.reports.AuditJasperReport");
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
				
		// The class is created through its no-argument constructor, and it must implement
		// AbstractJasperReport or the cast throws ClassCastException.
		AbstractJasperReport thisRpt = (AbstractJasperReport)cls.newInstance();
				
		try
		{												
			jasperPrint = thisRpt.runReport(rType, isHtml, sreq);
		}
		catch(Exception e)
		{
			// The exception is rethrown unchanged, so callers see the original type and stack
			// trace.
			throw e;
		}				
		
    return jasperPrint;      
	}
}
