// Stands in for inetsoft.report.filter.GroupFilter of the InetSoft Style Report renderer: a sorted table's
// rows in groups of equal values in its sort columns, each group optionally headed by those values and
// followed by a summary row (the group formula over each summary column), then a grand summary row.
package inetsoft.report.filter;

import inetsoft.report.lens.AbstractTableLens;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class GroupFilter extends AbstractTableLens
{
	private final SortedTable table;
	private final int[] sums;
	private final Formula group, grand;
	private String grandLabel, summaryLabel;
	private boolean showGroupColumns = true, addGroupHeader;
	private List<Integer> shown;
	private List<Object[]> rows;

	public GroupFilter(SortedTable table, int[] sums, Formula group, Formula grand)
	{
		this.table = table;
		this.sums = sums;
		this.group = group;
		this.grand = grand;
	}

	public void setGrandLabel(String label)
	{
		grandLabel = label;
	}

	public void setSummaryLabel(String label)
	{
		summaryLabel = label;
	}

	/** Group headers are always rows of their own here. */
	public void setGroupHeaderStyle(int style)
	{
	}

	/** Whether the sort columns stay in the rows; hidden, they show only in the group headers. */
	public void setShowGroupColumns(boolean show)
	{
		showGroupColumns = show;
	}

	public void setAddGroupHeader(boolean add)
	{
		addGroupHeader = add;
	}

	public int getRowCount()
	{
		return rows().size();
	}

	public int getColCount()
	{
		rows();
		return shown.size();
	}

	public int getHeaderRowCount()
	{
		return table.getHeaderRowCount();
	}

	public Object getObject(int row, int col)
	{
		return rows().get(row)[col];
	}

	private List<Object[]> rows()
	{
		if (rows != null)
			return rows;
		int[] groups = table.getSortCols();
		int head = table.getHeaderRowCount(), count = table.getRowCount();
		shown = new ArrayList<>();
		for (int c = 0; c < table.getColCount(); c++)
			if (showGroupColumns || !contains(groups, c))
				shown.add(c);
		rows = new ArrayList<>();
		for (int r = 0; r < head; r++)
			rows.add(row(r));
		for (int start = head, end; start < count; start = end)
		{
			for (end = start + 1; end < count && sameGroup(groups, start, end); end++)
				;
			if (addGroupHeader)
			{
				Object[] header = new Object[shown.size()];
				StringBuilder values = new StringBuilder();
				for (int c : groups)
					values.append(values.length() > 0 ? " " : "").append(table.getObject(start, c));
				header[0] = values.toString();
				rows.add(header);
			}
			for (int r = start; r < end; r++)
				rows.add(row(r));
			rows.add(summary(summaryLabel, group, start, end));
		}
		rows.add(summary(grandLabel, grand, head, count));
		return rows;
	}

	private boolean sameGroup(int[] groups, int a, int b)
	{
		for (int c : groups)
			if (!Objects.equals(table.getObject(a, c), table.getObject(b, c)))
				return false;
		return true;
	}

	private Object[] row(int r)
	{
		Object[] row = new Object[shown.size()];
		for (int c = 0; c < row.length; c++)
			row[c] = table.getObject(r, shown.get(c));
		return row;
	}

	private Object[] summary(String label, Formula formula, int from, int to)
	{
		Object[] row = new Object[shown.size()];
		row[0] = label;
		for (int s : sums)
		{
			formula.reset();
			for (int r = from; r < to; r++)
				formula.addValue(table.getObject(r, s));
			if (shown.contains(s))
				row[shown.indexOf(s)] = formula.getResult();
		}
		return row;
	}

	private static boolean contains(int[] values, int value)
	{
		for (int v : values)
			if (v == value)
				return true;
		return false;
	}
}
