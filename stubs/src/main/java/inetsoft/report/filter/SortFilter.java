// Stands in for inetsoft.report.filter.SortFilter of the InetSoft Style Report renderer: a table's rows
// below its header, sorted ascending on the given columns in turn (nulls first, equal rows keep their order).
package inetsoft.report.filter;

import inetsoft.report.TableLens;
import inetsoft.report.lens.AbstractTableLens;

import java.util.Arrays;

public class SortFilter extends AbstractTableLens implements SortedTable
{
	private final TableLens table;
	private final int[] cols;
	private final Integer[] rows;

	public SortFilter(TableLens table, int[] cols)
	{
		this.table = table;
		this.cols = cols;
		rows = new Integer[table.getRowCount()];
		for (int r = 0; r < rows.length; r++)
			rows[r] = r;
		Arrays.sort(rows, table.getHeaderRowCount(), rows.length, (a, b) -> {
			for (int c : cols)
			{
				int d = compare(table.getObject(a, c), table.getObject(b, c));
				if (d != 0)
					return d;
			}
			return 0;
		});
	}

	/** Values of one class compare as Comparables, any others by their text. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static int compare(Object a, Object b)
	{
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : -1) : 1;
		if (a.getClass() == b.getClass() && a instanceof Comparable)
			return ((Comparable) a).compareTo(b);
		return a.toString().compareTo(b.toString());
	}

	public int[] getSortCols()
	{
		return cols;
	}

	public int getRowCount()
	{
		return rows.length;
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
		return table.getObject(rows[row], col);
	}
}
