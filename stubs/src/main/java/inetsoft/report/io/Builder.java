// Stands in for inetsoft.report.io.Builder of the InetSoft Style Report renderer: writes a report through a
// Formatter; getBuilder type 7 gives the HTML bundle (a zip of report.html and its images).
package inetsoft.report.io;

import inetsoft.report.ReportSheet;

import java.io.IOException;
import java.io.OutputStream;

public class Builder
{
	public static final int HTML_BUNDLE = 7;

	private final Formatter formatter;

	public Builder(Formatter formatter)
	{
		this.formatter = formatter;
	}

	/** The images go into the zip, so dir is not used. */
	public static Builder getBuilder(int type, OutputStream out, String dir)
	{
		if (type != HTML_BUNDLE)
			throw new IllegalArgumentException("Only the HTML bundle (7) is made, not type " + type);
		return new Builder(new HTMLFormatter(out));
	}

	public void write(ReportSheet report) throws IOException
	{
		formatter.write(report);
	}
}
