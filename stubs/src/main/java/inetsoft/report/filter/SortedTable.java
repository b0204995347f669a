// Stands in for inetsoft.report.filter.SortedTable of the InetSoft Style Report renderer: a table whose
// rows are in order of its sort columns.
package inetsoft.report.filter;

import inetsoft.report.TableLens;

public interface SortedTable extends TableLens
{
	int[] getSortCols();
}
