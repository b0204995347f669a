// Stands in for the HTML bundle output of the InetSoft Style Report renderer: a zip holding report.html
// (text, tables, and each chart as <IMG SRC=.. WIDTH=..> of a PNG entry beside it). Table cells go in as
// they are, so a lens may hand in links; other text is escaped.
package inetsoft.report.io;

import inetsoft.report.ChartLens;
import inetsoft.report.ReportSheet;
import inetsoft.report.StyleConstants;
import inetsoft.report.TableLens;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

class HTMLFormatter implements Formatter
{
	private static final int CHART_WIDTH = 500;

	private final OutputStream out;

	HTMLFormatter(OutputStream out)
	{
		this.out = out;
	}

	public void write(ReportSheet report) throws IOException
	{
		ZipOutputStream zip = new ZipOutputStream(out);
		StringBuilder html = new StringBuilder("<html><body>\n");
		int charts = 0;
		for (ReportSheet.Element e : report.getElements())
		{
			if (e.content() instanceof String text)
				paragraph(html, text, e);
			else if (e.content() instanceof Integer count)
				html.append("<br>".repeat(count - 1)).append('\n');
			else if (e.content() instanceof TableLens table)
				table(html, table);
			else if (e.content() instanceof ChartLens chart)
			{
				String name = "chart" + ++charts + ".png";
				int height = Math.max(ReportSheet.chartHeight(chart, ReportSheet.metrics(e.font())), 1);
				BufferedImage image = new BufferedImage(CHART_WIDTH, height, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = image.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				g.setColor(Color.white);
				g.fillRect(0, 0, CHART_WIDTH, height);
				g.setFont(e.font());
				ReportSheet.paintChart(g, chart, 0, 0, CHART_WIDTH);
				g.dispose();
				zip.putNextEntry(new ZipEntry(name));
				ImageIO.write(image, "png", zip);
				zip.closeEntry();
				html.append("<IMG SRC=\"").append(name).append("\" WIDTH=\"").append(CHART_WIDTH)
					.append("\" HEIGHT=\"").append(height).append("\">\n");
			}
		}
		if (report.getFooter() != null)
			paragraph(html, report.getFooterText(1, 1), report.getFooter());
		html.append("</body></html>\n");
		zip.putNextEntry(new ZipEntry("report.html"));
		zip.write(html.toString().getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
		zip.finish();
	}

	private static void paragraph(StringBuilder html, String text, ReportSheet.Element e)
	{
		Font f = e.font();
		String align = e.alignment() == StyleConstants.H_CENTER ? "center" : "left";
		html.append("<p style=\"text-align:").append(align).append(";font-family:").append(f.getFamily())
			.append(";font-size:").append(f.getSize()).append("pt").append(f.isBold() ? ";font-weight:bold" : "")
			.append(f.isItalic() ? ";font-style:italic" : "").append("\">")
			.append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>"))
			.append("</p>\n");
	}

	private static void table(StringBuilder html, TableLens table)
	{
		html.append("<table border=\"1\" cellspacing=\"0\" cellpadding=\"2\">\n");
		for (int r = 0; r < table.getRowCount(); r++)
		{
			String cell = r < table.getHeaderRowCount() ? "th" : "td";
			html.append("<tr>");
			for (int c = 0; c < table.getColCount(); c++)
				html.append('<').append(cell).append('>').append(ReportSheet.text(table.getObject(r, c)))
					.append("</").append(cell).append('>');
			html.append("</tr>\n");
		}
		html.append("</table>\n");
	}
}
