// Stands in for inetsoft.report.style.Classic2 of the InetSoft Style Report renderer: one of its table looks.
package inetsoft.report.style;

import inetsoft.report.TableLens;

public class Classic2 extends TableStyle
{
	public Classic2(TableLens table)
	{
		super(table);
	}
}
