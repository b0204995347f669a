// Stands in for inetsoft.report.lens.AbstractChartLens of the InetSoft Style Report renderer: the base the
// project's chart lenses extend, answering datasets, values and labels themselves.
package inetsoft.report.lens;

import inetsoft.report.ChartLens;

public abstract class AbstractChartLens implements ChartLens
{
}
