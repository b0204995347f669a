// Stands in for inetsoft.report.lens.AbstractTableLens of the InetSoft Style Report renderer: the base the
// project's table lenses extend, answering rows, columns, header rows and cells themselves.
package inetsoft.report.lens;

import inetsoft.report.TableLens;

public abstract class AbstractTableLens implements TableLens
{
}
