// Stands in for inetsoft.report.ReportSheet of the InetSoft Style Report renderer: the report's elements in
// the order added, its footer, and their layout onto the pages of a java.awt.PrintJob
// (text lines, tables with wrapped cells and their header repeated on each page, charts as bars).
package inetsoft.report;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.PrintJob;
import java.awt.image.BufferedImage;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

public abstract class ReportSheet implements StyleConstants
{
	/** One element: a String (text), an Integer (newlines), a TableLens or a ChartLens. */
	public record Element(Object content, Font font, int alignment) {}

	private static final int MARGIN = 36, FOOTER = 24, PAD = 2;
	private static final Color[] COLOURS = { new Color(0x4060a0), new Color(0xa04040), new Color(0x40a060) };
	private static final Graphics2D SCRATCH = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();

	protected final List<Element> elements = new ArrayList<>();
	protected Element footer;

	public List<Element> getElements()
	{
		return elements;
	}

	public Element getFooter()
	{
		return footer;
	}

	public String getFooterText(int page, int pages)
	{
		Date now = new Date();
		return ((String) footer.content())
			.replace("{D}", DateFormat.getDateInstance(DateFormat.SHORT).format(now))
			.replace("{T}", DateFormat.getTimeInstance(DateFormat.SHORT).format(now))
			.replace("{P}", String.valueOf(page))
			.replace("{N}", String.valueOf(pages));
	}

	/** The PDF output reads "Orientation" and "PageSize"; no report here sets them, so it keeps its defaults. */
	public String getProperty(String name)
	{
		return null;
	}

	public static String text(Object cell)
	{
		return cell == null ? "" : cell.toString();
	}

	public static FontMetrics metrics(Font font)
	{
		return SCRATCH.getFontMetrics(font);
	}

	/** Lays the elements out, then draws each page on a Graphics of the job, the footer at its foot. */
	public void print(PrintJob job)
	{
		Dimension size = job.getPageDimension();
		Pager pager = new Pager(size.width - 2 * MARGIN, size.height - MARGIN - FOOTER);
		for (Element e : elements)
		{
			FontMetrics fm = metrics(e.font());
			if (e.content() instanceof String text)
			{
				for (String line : text.split("\n"))
				{
					pager.room(fm.getHeight());
					int y = pager.y + fm.getAscent();
					pager.add(g -> { g.setFont(e.font()); draw(g, line, MARGIN, y, pager.width, e.alignment()); });
					pager.y += fm.getHeight();
				}
			}
			else if (e.content() instanceof Integer count)
				pager.y += (count - 1) * fm.getHeight();
			else if (e.content() instanceof TableLens table)
				layTable(pager, table, e.font());
			else if (e.content() instanceof ChartLens chart)
			{
				int h = chartHeight(chart, fm);
				pager.room(h);
				int y = pager.y;
				pager.add(g -> { g.setFont(e.font()); paintChart(g, chart, MARGIN, y, pager.width); });
				pager.y += h;
			}
		}
		for (int p = 0; p < pager.pages.size(); p++)
		{
			Graphics2D g = (Graphics2D) job.getGraphics();
			g.setColor(Color.black);
			pager.pages.get(p).forEach(op -> op.accept(g));
			if (footer != null)
			{
				g.setFont(footer.font());
				draw(g, getFooterText(p + 1, pager.pages.size()), MARGIN, size.height - MARGIN, pager.width, footer.alignment());
			}
			g.dispose();
		}
		job.end();
	}

	private static void draw(Graphics2D g, String s, int x, int y, int width, int alignment)
	{
		int free = width - g.getFontMetrics().stringWidth(s);
		g.drawString(s, x + (alignment == H_CENTER ? free / 2 : 0), y);
	}

	/** Columns as wide as their widest cell; if too wide for the page, those wider than an even share are
	 * narrowed to the room the others leave. Cells wrap at spaces. */
	private static void layTable(Pager pager, TableLens table, Font font)
	{
		Font bold = font.deriveFont(Font.BOLD);
		FontMetrics fm = metrics(font), bm = metrics(bold);
		int rows = table.getRowCount(), cols = table.getColCount(), head = table.getHeaderRowCount(), total = 0;
		int[] widths = new int[cols];
		for (int r = 0; r < rows; r++)
			for (int c = 0; c < cols; c++)
				widths[c] = Math.max(widths[c], (r < head ? bm : fm).stringWidth(text(table.getObject(r, c))) + 4 * PAD);
		int share = pager.width / Math.max(cols, 1), rest = pager.width;
		for (int w : widths)
		{
			total += w;
			rest -= w > share ? 0 : w;
		}
		for (int c = 0; c < cols && total > pager.width; c++)
			if (widths[c] > share)
				widths[c] = widths[c] * rest / (total - pager.width + rest);
		for (int r = 0; r < rows; r++)
		{
			List<List<String>> cells = wrap(table, r, widths, r < head ? bm : fm);
			if (r >= head && pager.y + height(cells, fm) > pager.bottom)
			{
				pager.room(Integer.MAX_VALUE);
				for (int h = 0; h < head; h++)
					layRow(pager, wrap(table, h, widths, bm), widths, bold, true);
			}
			layRow(pager, cells, widths, r < head ? bold : font, r < head);
		}
	}

	private static void layRow(Pager pager, List<List<String>> cells, int[] widths, Font font, boolean header)
	{
		FontMetrics fm = metrics(font);
		int h = height(cells, fm);
		pager.room(h);
		int y = pager.y;
		pager.add(g -> {
			g.setFont(font);
			int x = MARGIN;
			for (int c = 0; c < widths.length; c++)
			{
				if (header)
				{
					g.setColor(Color.lightGray);
					g.fillRect(x, y, widths[c], h);
					g.setColor(Color.black);
				}
				g.drawRect(x, y, widths[c], h);
				for (int l = 0; l < cells.get(c).size(); l++)
					g.drawString(cells.get(c).get(l), x + PAD, y + PAD + fm.getAscent() + l * fm.getHeight());
				x += widths[c];
			}
		});
		pager.y += h;
	}

	private static int height(List<List<String>> cells, FontMetrics fm)
	{
		int lines = 1;
		for (List<String> cell : cells)
			lines = Math.max(lines, cell.size());
		return lines * fm.getHeight() + 2 * PAD;
	}

	private static List<List<String>> wrap(TableLens table, int row, int[] widths, FontMetrics fm)
	{
		List<List<String>> cells = new ArrayList<>();
		for (int c = 0; c < widths.length; c++)
		{
			List<String> lines = new ArrayList<>();
			StringBuilder line = new StringBuilder();
			for (char ch : text(table.getObject(row, c)).toCharArray())
			{
				if (ch == '\n' || fm.stringWidth(line.toString() + ch) > widths[c] - 2 * PAD && line.length() > 0)
				{
					int space = ch == '\n' ? -1 : line.lastIndexOf(" ");
					lines.add(space > 0 ? line.substring(0, space) : line.toString());
					line.delete(0, space > 0 ? space + 1 : line.length());
				}
				if (ch != '\n')
					line.append(ch);
			}
			lines.add(line.toString());
			cells.add(lines);
		}
		return cells;
	}

	/** Height of the chart paintChart draws: a row per label, holding a bar per dataset. */
	public static int chartHeight(ChartLens chart, FontMetrics fm)
	{
		return chart.getDatasetSize() * (chart.getDatasetCount() * fm.getHeight() + 2 * PAD);
	}

	/** Draws the chart as horizontal bars scaled to the largest value, labels on the left, values at the ends. */
	public static void paintChart(Graphics2D g, ChartLens chart, int x, int y, int width)
	{
		FontMetrics fm = g.getFontMetrics();
		int n = chart.getDatasetSize(), sets = chart.getDatasetCount(), lh = fm.getHeight(), labels = 0;
		double max = 0;
		for (int i = 0; i < n; i++)
		{
			labels = Math.max(labels, fm.stringWidth(chart.getLabel(i)));
			for (int ds = 0; ds < sets; ds++)
				max = Math.max(max, chart.getData(ds, i).doubleValue());
		}
		labels = Math.min(labels + 4 * PAD, width / 3);
		int bars = width - labels - fm.stringWidth(String.valueOf(max)) - 2 * PAD;
		for (int i = 0; i < n; i++)
		{
			int top = y + i * (sets * lh + 2 * PAD) + PAD;
			g.setColor(Color.black);
			g.drawString(chart.getLabel(i), x, top + fm.getAscent());
			for (int ds = 0; ds < sets; ds++)
			{
				Number value = chart.getData(ds, i);
				int by = top + ds * lh, bw = max == 0 ? 0 : (int) (value.doubleValue() / max * bars);
				g.setColor(COLOURS[ds % COLOURS.length]);
				g.fillRect(x + labels, by + 1, bw, lh - 2);
				g.setColor(Color.black);
				g.drawString(String.valueOf(value), x + labels + bw + PAD, by + fm.getAscent());
			}
		}
		g.drawLine(x + labels - 1, y, x + labels - 1, y + chartHeight(chart, fm));
	}

	/** Drawing operations per page, and where the next element goes. */
	private static class Pager
	{
		final List<List<Consumer<Graphics2D>>> pages = new ArrayList<>();
		final int width, bottom;
		int y;

		Pager(int width, int bottom)
		{
			this.width = width;
			this.bottom = bottom;
			newPage();
		}

		void newPage()
		{
			pages.add(new ArrayList<>());
			y = MARGIN;
		}

		/** Starts a new page unless height fits on this one or this one is still empty. */
		void room(int height)
		{
			if (y > MARGIN && height > bottom - y)
				newPage();
		}

		void add(Consumer<Graphics2D> op)
		{
			pages.get(pages.size() - 1).add(op);
		}
	}
}
