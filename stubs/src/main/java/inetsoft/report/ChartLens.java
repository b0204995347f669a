// Stands in for inetsoft.report.ChartLens of the InetSoft Style Report renderer: datasets of numbers, one
// value per label in each.
package inetsoft.report;

public interface ChartLens
{
	int getDatasetCount();

	int getDatasetSize();

	Number getData(int dataset, int index);

	String getLabel(int index);
}
