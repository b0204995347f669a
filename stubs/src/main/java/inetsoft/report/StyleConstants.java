// Stands in for inetsoft.report.StyleConstants of the InetSoft Style Report renderer: the alignments
// StyleSheet.setCurrentAlignment takes (2 centres) and the name of legal paper for the "PageSize" property.
package inetsoft.report;

public interface StyleConstants
{
	int H_LEFT = 1;
	int H_CENTER = 2;

	String PAPER_LEGAL = "Legal";
}
