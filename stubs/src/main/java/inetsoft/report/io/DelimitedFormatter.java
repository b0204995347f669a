// Stands in for inetsoft.report.io.DelimitedFormatter of the InetSoft Style Report renderer: the report's
// tables as delimited text (CSV with "," and "\""), a row a line, an empty line between tables.
package inetsoft.report.io;

import inetsoft.report.ReportSheet;
import inetsoft.report.TableLens;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class DelimitedFormatter implements Formatter
{
	private final OutputStream out;
	private String delimiter = ",";
	private String quote = "";

	public DelimitedFormatter(OutputStream out)
	{
		this.out = out;
	}

	public void setDelimiter(String delimiter)
	{
		this.delimiter = delimiter;
	}

	/** Each value is put between quotes, a quote in it doubled; empty for none. */
	public void setQuote(String quote)
	{
		this.quote = quote;
	}

	public void write(ReportSheet report) throws IOException
	{
		StringBuilder text = new StringBuilder();
		for (ReportSheet.Element e : report.getElements())
		{
			if (!(e.content() instanceof TableLens table))
				continue;
			if (text.length() > 0)
				text.append("\r\n");
			for (int r = 0; r < table.getRowCount(); r++)
			{
				for (int c = 0; c < table.getColCount(); c++)
				{
					String value = ReportSheet.text(table.getObject(r, c));
					text.append(c > 0 ? delimiter : "")
						.append(quote.isEmpty() ? value : quote + value.replace(quote, quote + quote) + quote);
				}
				text.append("\r\n");
			}
		}
		out.write(text.toString().getBytes(StandardCharsets.UTF_8));
	}
}
