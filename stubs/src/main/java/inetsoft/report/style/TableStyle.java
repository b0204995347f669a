// Stands in for inetsoft.report.style.TableStyle of the InetSoft Style Report renderer: a look given to a
// table, which shows the table's cells as they are (header rows shaded and bold when drawn).
package inetsoft.report.style;

import inetsoft.report.TableLens;
import inetsoft.report.lens.AbstractTableLens;

public abstract class TableStyle extends AbstractTableLens
{
	private final TableLens table;

	protected TableStyle(TableLens table)
	{
		this.table = table;
	}

	public int getRowCount()
	{
		return table.getRowCount();
	}

	public int getColCount()
	{
		return table.getColCount();
	}

	public int getHeaderRowCount()
	{
		return table.getHeaderRowCount();
	}

	public Object getObject(int row, int col)
	{
		return table.getObject(row, col);
	}
}
