/*
 * Builds the same two status reports with the style-report library instead of JasperReports. The
 * report type picks a title and a CsrLensStyle table for workflow state "ready_manual" or "error".
 * That table feeds a chart through CsrChartLensStyle and then, after a sort on column 1 and
 * grouping on column 2 with count formulas, is added as a Classic2-styled table. Any other type
 * adds no title and leaves table null.
 */
package com.brarotro.scrittura.web.reports;

import inetsoft.report.ReportSheet;
import inetsoft.report.StyleSheet;
import inetsoft.report.filter.CountFormula;
import inetsoft.report.filter.GroupFilter;
import inetsoft.report.filter.SortFilter;
import inetsoft.report.filter.SortedTable;
import inetsoft.report.lens.AttributeChartLens;
import inetsoft.report.style.Classic2;

import java.awt.Font;

import javax.servlet.http.HttpServletRequest;

public class CurrentStatusReportStyle implements AbstractStyleReport
{
	public ReportSheet runReport (String rType, boolean isHtml, HttpServletRequest req) throws Exception
	{		
		StyleSheet report = new StyleSheet();
		CsrLensStyle table = null;
		CsrChartLensStyle chartLens = null;

    // The current font is saved so the 24-point bold title does not carry over into the chart and
    // table, and it is restored after the title text.
    report.setCurrentAlignment(2);
    Font fnt = report.getCurrentFont();
    report.setCurrentFont(new Font("Serif", Font.BOLD, 24));
										
		if(rType.equals("ADMIN_cstat"))
		{
			// current status
			report.addText("Current Status Report");
			table = new CsrLensStyle("ready_manual", isHtml);
		}
		else if(rType.equals("ADMIN_estat"))
		{
			// error status
			report.addText("Error Status Report");
			table = new CsrLensStyle("error", isHtml);
		}
						
		report.setCurrentFont(fnt);
		report.addNewline(2);
    
		chartLens = new CsrChartLensStyle(table);   		
		AttributeChartLens chart = new AttributeChartLens(chartLens);
		chart.setStyle(8);
		report.addChart(chart);
		
		report.addNewline(2);
				
		SortedTable sorted = new SortFilter(table, new int[] {1});
    // The count formulas fill the per-group "Activity Total" rows and the "Grand Total" row. The
    // group header is shown as its own row instead of as a repeated group column.
    GroupFilter grouped = new GroupFilter(sorted, new int[] {2}, new CountFormula(), new CountFormula());      
    grouped.setGrandLabel("Grand Total");
    grouped.setSummaryLabel("Activity Total");
    grouped.setGroupHeaderStyle(1);
    grouped.setShowGroupColumns(false);
    grouped.setAddGroupHeader(true);
								    
    Classic2 formatted = new Classic2(grouped);
				    						
		report.addTable(formatted);
				
		return report;
	}	
}
