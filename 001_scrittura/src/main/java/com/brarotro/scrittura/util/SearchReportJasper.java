package com.brarotro.scrittura.util;

import java.io.File;
import java.util.List;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignGroup;
import net.sf.jasperreports.engine.design.JRDesignLine;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignReportFont;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;

import org.apache.log4j.Category;

/**
 * Builds a JasperReports landscape table report, one column per label, and returns the filled
 * JasperPrint.
 */
public final class SearchReportJasper implements ISearchReportMaker {
  private static Category log = Category.getInstance(SearchReportJasper.class);

  /**
   * Label i becomes parameter "H"+i for its header, and row data is read by field name "0", "1",
   * ... so labels and row cells must line up by index. rType is passed on but not read by
   * createJasperDesign.
   */
  public Object runSearchReport(String rType, java.util.List rows, java.util.List labels, String title, String user) throws Exception {

    JasperDesign jasperDesign = null;
    JasperPrint jasperPrint = new JasperPrint();
    JasperReport jasperReport = null;
    java.util.Map parameters = new java.util.HashMap();
    // A null or empty title falls back to a fixed default, so the ReportTitle parameter is never
    // null.
    if (title == null || title.length() == 0) {
      title = "Search Report";
    }
    parameters.put("ReportTitle", title);
    java.util.ArrayList labelsNoSpace = new java.util.ArrayList();

    for (int i = 0; i < labels.size(); i++) {
      String label = (String) labels.get(i);
      parameters.put("H" + i, label);
      // Strings are immutable and the result is discarded, so this line changes nothing; field
      // names come from the index below, not from the label text.
      label.replace(' ', '_');
      // Field names are the column indexes as strings, which keeps names valid whatever characters
      // the labels hold.
      labelsNoSpace.add("" + i);
    }

    jasperDesign = createJasperDesign(labelsNoSpace, title, rType);
    // point the report compiler at the JasperReports jar
    System.setProperty("jasper.reports.compile.class.path",
            CustomProperties.getDirectory() + File.separatorChar + "lib" + File.separatorChar + "jasperreports-1.3.0.jar");

    // A compile failure is only logged at debug level; jasperReport then stays null and the fill
    // below fails instead.
    try {
      jasperReport = JasperCompileManager.compileReport(jasperDesign);
    } catch(JRException jre) {
      log.debug("error while compiling the design: " + jre, jre);
    }
    // The data source maps row values to the same index-named fields the design declared.
    JRScritturaDataSource scritturaDataSource = new JRScritturaDataSource(rows, labelsNoSpace);
    jasperPrint = JasperFillManager.fillReport(jasperReport,parameters, scritturaDataSource );
    return jasperPrint;
  }

  /**
   * Builds the design in memory: a title band, a group whose header holds the column labels and
   * whose footer holds a row count, and a detail band with one text field per column. format is
   * not read here.
   */
  private static JasperDesign createJasperDesign(List labelsNoSpace, String title, String format) throws JRException {
    JasperDesign jasperDesign = new JasperDesign();
    //
    //  Set the properties for the design
    //

    jasperDesign.setName("CurrentStatusReportJasper");
    // 792 by 612 points is an 11 by 8.5 inch landscape page; after the 20 point side margins, 752
    // points are usable, and the columns below share 730 of them.
    jasperDesign.setPageWidth(792);
    jasperDesign.setPageHeight(612);
    jasperDesign.setColumnSpacing(0);
    jasperDesign.setLeftMargin(20);
    jasperDesign.setRightMargin(20);
    jasperDesign.setTopMargin(30);
    jasperDesign.setBottomMargin(30);
  //
  //  Create the different fonts and add them to the design.
  //

    JRDesignReportFont normalFont = new JRDesignReportFont();
    normalFont.setName("Arial_Normal");
    // The default font; text elements with no explicit font use this one.
    normalFont.setDefault(true);
    normalFont.setFontName("Arial");
    normalFont.setSize(10);
    normalFont.setPdfFontName("Helvetica");
    normalFont.setPdfEncoding("Cp1252");
    normalFont.setPdfEmbedded(false);
    jasperDesign.addFont(normalFont);

    JRDesignReportFont boldFont = new JRDesignReportFont();
    boldFont.setName("Arial_Bold");
    boldFont.setDefault(false);
    boldFont.setFontName("Arial");
    boldFont.setSize(10);
    boldFont.setBold(true);
    boldFont.setPdfFontName("Helvetica-Bold");
    boldFont.setPdfEncoding("Cp1252");
    boldFont.setPdfEmbedded(false);
    jasperDesign.addFont(boldFont);

    JRDesignReportFont hyperlinkFont = new JRDesignReportFont();
    hyperlinkFont.setName("Arial_Underline");
    hyperlinkFont.setDefault(false);
    hyperlinkFont.setFontName("Arial");
    hyperlinkFont.setSize(12);
    hyperlinkFont.setUnderline(true);
    hyperlinkFont.setBold(true);
    hyperlinkFont.setPdfFontName("Helvetica-Bold");
    hyperlinkFont.setPdfEncoding("Cp1252");
    hyperlinkFont.setPdfEmbedded(false);
    jasperDesign.addFont(hyperlinkFont);

    JRDesignReportFont titleFont = new JRDesignReportFont();
    titleFont.setName("Arial_Title");
    titleFont.setDefault(false);
    titleFont.setFontName("Arial");
    titleFont.setSize(16);
    titleFont.setBold(true);
    titleFont.setPdfFontName("Helvetica-Bold");
    titleFont.setPdfEncoding("Cp1252");
    titleFont.setPdfEmbedded(false);
    jasperDesign.addFont(titleFont);
  //
  //  Create the report bands
  //
    JRDesignBand titleBand = new JRDesignBand();
    JRDesignBand headerBand = new JRDesignBand();
    JRDesignBand columnBand = new JRDesignBand();
    headerBand.setHeight(18);
    columnBand.setHeight(30);

    titleBand.setHeight(30);
    //
    //  Declare a couple of reused objects for the different
    //  components that go into the bands.
    //
    JRDesignField field = null; //used to name drop into a report
    JRDesignTextField textField = null; //used to create a field on the report
    JRDesignExpression expression = null; //used to apply an expression to a field
    JRDesignParameter parameter = null;
    JRDesignLine line = null;
    // An empty label list divides by zero here. Example: 4 labels give 182 points per column, 177
    // of them for text, leaving a 5 point gap.
    int totalColumnWidth = 730 / labelsNoSpace.size();
    int columnWidth = totalColumnWidth - 5;
    //
    //  Create a new group called ScritturaGroup to put all the
    //  items into. we are placeing the count information in the
    //  group footer
    //

    JRDesignGroup group = new JRDesignGroup();
    group.setName("ScritturaGroup");
    // A group header is moved to a new page when less than 60 points remain.
    group.setMinHeightToStartNewPage(60);

    //
    //  Set up the parameters for the report: one for the title
    //  here, and one for each column label in the loop below
    //

    parameter = new JRDesignParameter();
    parameter.setName("ReportTitle");
    parameter.setValueClass(java.lang.String.class);
    jasperDesign.addParameter(parameter);
    //
    //  Create the report title, this comes from the parameter that
    //  was passed into the report
    //
    textField = new JRDesignTextField();
    textField.setX(0);
    textField.setY(0);
    textField.setWidth(450);
    textField.setHeight(30);
    textField.setStretchWithOverflow(true);
    // Alignment byte codes for the JasperReports version in use; the title, count footer and
    // columns each use a different value.
    textField.setTextAlignment((byte) 1);
    textField.setFont(titleFont);
    //
    //  Wire up the title field to the parameter that was passed
    //  into the report.
    //
    expression = new JRDesignExpression();
    expression.setValueClass(java.lang.String.class);
    expression.setText("$P{ReportTitle}");
    textField.setExpression(expression);
    titleBand.addElement(textField);
    //  create the count footer
    JRDesignBand countBand = new JRDesignBand();
    countBand.setHeight(20);
    //
    //  place a static text field onto the footer
    //

    JRDesignStaticText staticText = new JRDesignStaticText();
    staticText.setX(600);
    staticText.setY(0);
    staticText.setWidth(60);
    staticText.setHeight(15);
    staticText.setTextAlignment((byte) 3);
    staticText.setFont(boldFont);
    staticText.setText("Count : ");
    countBand.addElement(staticText);
    //
    //  Show the "count" value for the ScritturaGroup. the group
    //  automatically maintains this value on it's own.
    //
    textField = new JRDesignTextField();

    textField.setX(660);
    textField.setY(0);
    textField.setWidth(30);
    textField.setHeight(15);
    textField.setTextAlignment((byte) 3);
    textField.setFont(boldFont);
    expression = new JRDesignExpression();
    expression.setValueClass(java.lang.Integer.class);
    // ScritturaGroup_COUNT is the count variable JasperReports creates for a group named
    // ScritturaGroup; renaming the group at line 151 requires changing this text too.
    expression.setText("$V{ScritturaGroup_COUNT}");
    textField.setExpression(expression);
    countBand.addElement(textField);
    group.setGroupFooter(countBand);

    //
    //  Do the following for each of the columns
    //      Set up parameter
    //      create a column label in the group header
    //      add a line as "stock art" in the header
    //      create a field for the column data
    //      add the field to the detail
    //      add another line as "stock art" to the detail
    //
    for (int i = 0; i < labelsNoSpace.size(); i++) {
      parameter = new JRDesignParameter();
      // These names must match the "H"+i keys put into the parameter map in runSearchReport.
      parameter.setName("H" + i);
      parameter.setValueClass(java.lang.String.class);
      jasperDesign.addParameter(parameter);
      //
      //  Set up the label at the top of the column while
      //  positioning where it should be
      //
      textField = new JRDesignTextField();
      // Columns are placed left to right at fixed steps of totalColumnWidth.
      textField.setX(i * totalColumnWidth);
      textField.setY(1);
      textField.setWidth(columnWidth);
      textField.setHeight(15);
      textField.setStretchWithOverflow(true);
      textField.setTextAlignment((byte) 2);
      textField.setFont(boldFont);
      expression = new JRDesignExpression();
      expression.setValueClass(java.lang.String.class);
      expression.setText("$P{H" + i + "}");
      textField.setExpression(expression);
      headerBand.addElement(textField);
      //
      //  Add a line to the group header, we are using this as
      //  "stock art" to give the report a bit of color
      //
      line = new JRDesignLine();
      // Each pass adds another full-width line at the same spot, so n columns stack n identical
      // lines.
      line.setX(0);
      line.setY(17);
      line.setWidth(730);
      line.setHeight(1);
      line.setForecolor(new java.awt.Color(128, 128, 128));
      line.setPositionType(JRDesignLine.POSITION_TYPE_FLOAT);
      headerBand.addElement(line);
      //
      //  Create the fields that will be used to map against the
      //  data int he result set when it is run against the report
      //
      field = new JRDesignField();
      // The field name must match the names the data source answers to, here the column index.
      field.setName((String) labelsNoSpace.get(i));
      field.setValueClass(java.lang.String.class);
      jasperDesign.addField(field);
      //
      //  Place the fields into the correct position in the detail
      //  band
      //
      textField = new JRDesignTextField();
      textField.setX(i * totalColumnWidth);
      textField.setY(1);
      textField.setWidth(columnWidth);
      textField.setHeight(15);
      textField.setStretchWithOverflow(true);
      textField.setTextAlignment((byte) 2);
      //
      //  Show a blank cell when there is no data for
      //  a particular entry in the row
      //
      textField.setBlankWhenNull(true);
      textField.setFont(normalFont);
      expression = new JRDesignExpression();
      expression.setValueClass(java.lang.String.class);
      expression.setText("$F{" + ((String) labelsNoSpace.get(i)) + "}");
      textField.setExpression(expression);
      columnBand.addElement(textField);
      //
      //  Add a line to the detail to separate the rows
      //
      line = new JRDesignLine();
      line.setX(0);
      line.setY(17);
      line.setWidth(730);
      line.setHeight(0);
      line.setForecolor(new java.awt.Color(128, 128, 128));
      line.setPositionType(JRDesignLine.POSITION_TYPE_FLOAT);
      columnBand.addElement(line);
    }

    jasperDesign.setTitle(titleBand);
    jasperDesign.setDetail(columnBand);
    // The header sits on the group, not the page header, so labels reprint with every group and
    // the count appears in its footer.
    group.setGroupHeader(headerBand);
    //  add the group to the report
    jasperDesign.addGroup(group);
    //  return the design
    return jasperDesign;
  }
}
