// Stands in for inetsoft.report.io.Formatter of the InetSoft Style Report renderer: writes a report in one
// output format for a Builder.
package inetsoft.report.io;

import inetsoft.report.ReportSheet;

import java.io.IOException;

public interface Formatter
{
	void write(ReportSheet report) throws IOException;
}
