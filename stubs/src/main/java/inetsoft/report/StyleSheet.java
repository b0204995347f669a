// Stands in for inetsoft.report.StyleSheet of the InetSoft Style Report renderer: a report built by adding
// text, newlines, tables and charts in order, each in the font and alignment current when it is added.
package inetsoft.report;

import java.awt.Font;

public class StyleSheet extends ReportSheet
{
	private Font font = new Font("SansSerif", Font.PLAIN, 10);
	private int alignment = H_LEFT;

	public void setCurrentAlignment(int alignment)
	{
		this.alignment = alignment;
	}

	public Font getCurrentFont()
	{
		return font;
	}

	public void setCurrentFont(Font font)
	{
		this.font = font;
	}

	public void addText(String text)
	{
		add(text);
	}

	/** Ends the current line and leaves count - 1 empty lines. */
	public void addNewline(int count)
	{
		add(count);
	}

	public void addTable(TableLens table)
	{
		add(table);
	}

	public void addChart(ChartLens chart)
	{
		add(chart);
	}

	/** Text at the foot of every page; {D}, {T}, {P} and {N} become date, time, page and page count. */
	public void addFooterText(String text)
	{
		footer = new Element(text, font, alignment);
	}

	private void add(Object content)
	{
		elements.add(new Element(content, font, alignment));
	}
}
