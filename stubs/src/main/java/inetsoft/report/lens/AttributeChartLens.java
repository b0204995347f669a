// Stands in for inetsoft.report.lens.AttributeChartLens of the InetSoft Style Report renderer: a chart
// over another chart's data, with a drawing style.
package inetsoft.report.lens;

import inetsoft.report.ChartLens;

public class AttributeChartLens extends AbstractChartLens
{
	private final ChartLens chart;

	public AttributeChartLens(ChartLens chart)
	{
		this.chart = chart;
	}

	/** Every style is drawn as bars here. */
	public void setStyle(int style)
	{
	}

	public int getDatasetCount()
	{
		return chart.getDatasetCount();
	}

	public int getDatasetSize()
	{
		return chart.getDatasetSize();
	}

	public Number getData(int dataset, int index)
	{
		return chart.getData(dataset, index);
	}

	public String getLabel(int index)
	{
		return chart.getLabel(index);
	}
}
