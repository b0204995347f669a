// Stands in for inetsoft.report.filter.CountFormula of the InetSoft Style Report renderer: the number of
// values that are not null.
package inetsoft.report.filter;

public class CountFormula implements Formula
{
	private int count;

	public void reset()
	{
		count = 0;
	}

	public void addValue(Object value)
	{
		if (value != null)
			count++;
	}

	public Object getResult()
	{
		return count;
	}
}
