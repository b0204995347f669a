// Stands in for inetsoft.report.TableLens of the InetSoft Style Report renderer: a table read cell by cell,
// whose first getHeaderRowCount() rows are its header.
package inetsoft.report;

public interface TableLens
{
	int getRowCount();

	int getColCount();

	int getHeaderRowCount();

	Object getObject(int row, int col);
}
