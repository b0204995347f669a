// Stands in for inetsoft.report.filter.Formula of the InetSoft Style Report renderer: a summary worked out
// over the values of one column.
package inetsoft.report.filter;

public interface Formula
{
	void reset();

	void addValue(Object value);

	Object getResult();
}
