// Stands in for inetsoft.report.style.List7 of the InetSoft Style Report renderer: one of its table looks.
package inetsoft.report.style;

import inetsoft.report.TableLens;

public class List7 extends TableStyle
{
	public List7(TableLens table)
	{
		super(table);
	}
}
