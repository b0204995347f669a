/*
 * Builds a JasperReports print of a queue's work list. runReport reads the WorkList from the
 * request's "QueueAttributes" map and names every column by its position ("0", "1", ...), passing
 * the display headers as parameters H0, H1 and so on. createJasperDesign lays those positions out
 * as header and detail text fields, adding hyperlinks only for XLS, and getRows turns each work
 * item into an array. The label list, the design's fields and the row arrays share one order: ID,
 * the visible columns, Arrival Time, History, then the three link columns.
 */
package com.brarotro.scrittura.web.reports;

import com.brarotro.scrittura.config.ViewConfig;
import com.brarotro.scrittura.util.ColumnAttributes;
import com.brarotro.scrittura.util.JRScritturaDataSource;
import com.brarotro.scrittura.web.beans.WorkList;
import com.brarotro.scrittura.web.beans.WorkListItem;
import com.brarotro.tools.text.URLEncode;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import net.sf.jasperreports.engine.JRAlignment;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRHyperlink;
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
 * Generate a QueueReport as a Jasper Report.
 * Title: QueueJasperReport
 * @see AbstractJasperReport
 */
public class QueueJasperReport implements AbstractJasperReport {

    
    /**
     * Widths in report units; the ID, arrival and history widths replace the default for those
     * three columns, and createJasperDesign uses them both for reportWidth and for each column's x
     * position.
     */
    private static final int QUEUE_DEFAULT_WIDTH = 80;
    private static final int QUEUE_ID_WIDTH = 70;
    private static final int QUEUE_ARRIVAL_DATE_WIDTH = 150;
    private static final int QUEUE_HISTORY_WIDTH = 50;
    /**
     * log4j Category used only for debug tracing of the report steps.
     */
    private static Category log = Category.getInstance(QueueJasperReport.class);
    
    /** 
     * Generate a QueueReport as a Jasper Report.
     * 
     * @param rType the report format; hyperlinks are only added for XLS
     * @param isHtml not used by this report
     * @param req the passed in HttpServletRequest
     * @see AbstractJasperReport
     * @return JasperPrint
     */
    public JasperPrint runReport(String rType, boolean isHtml, HttpServletRequest req) throws Exception {
        JasperDesign jasperDesign = null;
        JasperPrint jasperPrint = new JasperPrint();
        JasperReport jasperReport = null;
        //report parameters
        Map parameters = new HashMap();    
        
        // Get the current Queue Attibutes from the Request
        Map qAttr = (HashMap)req.getAttribute("QueueAttributes");
    
        // getRows reads this same attribute again without checking it, so this check has to run
        // before getRows is called.
        if (qAttr == null) {
            throw new Exception("(HashMap)req.getAttribute(\"QueueAttributes\") returned null.");
        }
    
        // get the worklist object
        WorkList worklist = (WorkList) qAttr.get("worklist");        
        //Put the Title of the Report as a Parameters so it can be used in the Design
        parameters.put("ReportTitle", worklist.qc.displayName);
                
        //Generate Labels. The column indexes are used as Column/Data Field Names,
        //the display names are passed as the parameters H<index>.
        ArrayList labelsNoSpace = new ArrayList();
        // The TreeMap's iteration order fixes positions 1..k of the headers, fields and row
        // values, so it has to match the order of each item's vars in getRows.
        TreeMap visCols = worklist.getVisibleColumns();
        Iterator it = visCols.values().iterator();     
        // index is both the suffix of the header parameter and the field name; with two visible
        // columns the labels are "0" to "7": 0 ID, 1-2 visible, 3 Arrival Time, 4 History, 5
        // IDLink, 6 ReviewLink, 7 HistoryLink.
        int index = 0;
        // ID column
        parameters.put("H"+(index), "ID");
        labelsNoSpace.add("" + (index++));
        //Loop through the VISIBLE FIELDS to add them to the dataset
        while(it.hasNext()) {
            String labelName = ((ColumnAttributes)it.next()).getColumnName();
            parameters.put("H"+(index), labelName);
            labelsNoSpace.add("" + (index++));
        }
        // Arrival Time column
        parameters.put("H"+(index), "Arrival Time");        
        labelsNoSpace.add("" + (index++));
        // History column
        parameters.put("H"+(index), "History");
        labelsNoSpace.add("" + (index++));
        // link columns
        parameters.put("H"+(index), "IDLink");
        labelsNoSpace.add("" + (index++));
        parameters.put("H"+(index), "ReviewLink");
        labelsNoSpace.add("" + (index++));
        parameters.put("H"+(index), "HistoryLink");
        labelsNoSpace.add("" + (index++));
        
        // Create the Jasper Design
        jasperDesign = createJasperDesign(labelsNoSpace, worklist.qc.displayName, rType);    
        
        log.debug("compiling the report");
        // Compiled the Jasper Design to a Jasper Report
        try {
            jasperReport = JasperCompileManager.compileReport(jasperDesign);
        } catch (JRException jre) {
            log.debug("error while compiling the design: " + jre, jre);
        }
        
        log.debug("getting the data");
        
        // getRows builds the rows again from the request's worklist, each array in the same column
        // order as labelsNoSpace.
        List rows = getRows(req);
        
        log.debug("rows = " + rows);
        log.debug("labelsNoSpace = " + labelsNoSpace);

        log.debug("constructing the Array for the datasource");
        
        // The data source receives the rows together with the position labels that the design uses
        // as field names.
        JRScritturaDataSource scritturaDataSource = new JRScritturaDataSource(rows, labelsNoSpace);
        
        log.debug("filling the report with the data");
        
        // Fill the Jasper Report using the JRScritturaDataSource
        jasperPrint = JasperFillManager.fillReport(jasperReport, parameters, scritturaDataSource);
                
        log.debug("returning");
  
        return jasperPrint;
    }

    // the same design is used for every format; hyperlinks are only added for XLS
    private static JasperDesign createJasperDesign(List labelsNoSpace, String title, String format) throws JRException {

        //number of real columns = all columns except the three link columns
        //(IDLink, ReviewLink, HistoryLink)
        int realColumnsNo = labelsNoSpace.size()-3;
        // set the width of the Default column
        int columnWidth = QUEUE_DEFAULT_WIDTH;
        // the width of the report: the default width for every column, corrected
        // for the ID, Arrival Time and History columns
        int reportWidth = realColumnsNo * columnWidth 
                + (QUEUE_ID_WIDTH + QUEUE_ARRIVAL_DATE_WIDTH + QUEUE_HISTORY_WIDTH) - (3 * QUEUE_DEFAULT_WIDTH);
    
        // With two visible columns the list has 8 labels, realColumnsNo is 5 and reportWidth =
        // 5*80 + 270 - 240 = 430, which equals 70 + 80 + 80 + 150 + 50, the sum of the widths the
        // loop below assigns.
        JasperDesign jasperDesign = new JasperDesign();
        JRDesignBand title_band = new JRDesignBand();
        JRDesignBand header_band = new JRDesignBand();
        JRDesignBand detail_band = new JRDesignBand();
    
    
        jasperDesign.setName("CurrentStatusReportJasper");
        // landscape orientation
        jasperDesign.setPageWidth(1200);
        // With the 20-unit side margins set below, 1160 units of width remain for the columns.
        jasperDesign.setPageHeight(612);
    
        jasperDesign.setColumnSpacing(0);
    
        // setting the page margins
        jasperDesign.setLeftMargin(20);
        jasperDesign.setRightMargin(20);
        jasperDesign.setTopMargin(30);
        jasperDesign.setBottomMargin(30);

        // Four fonts are registered; only normalFont is the default. Their PDF settings map Arial
        // to the standard Helvetica faces with the Cp1252 encoding, not embedded.
        JRDesignReportFont normalFont = new JRDesignReportFont();
        normalFont.setName("Arial_Normal");
        normalFont.setDefault(true);
        normalFont.setFontName("Arial");
        normalFont.setFontSize(10);
        normalFont.setPdfFontName("Helvetica");
        normalFont.setPdfEncoding("Cp1252");
        normalFont.setPdfEmbedded(false);                
        jasperDesign.addFont(normalFont);
        
        JRDesignReportFont boldFont = new JRDesignReportFont();
        boldFont.setName("Arial_Bold");
        boldFont.setDefault(false);
        boldFont.setFontName("Arial");
        boldFont.setFontSize(10);
        boldFont.setBold(true);
        boldFont.setPdfFontName("Helvetica-Bold");
        boldFont.setPdfEncoding("Cp1252");
        boldFont.setPdfEmbedded(false);
        jasperDesign.addFont(boldFont);
        
        // Used only for link cells, which exist only in XLS designs.
        JRDesignReportFont hyperlinkFont = new JRDesignReportFont();        
        hyperlinkFont.setName("Arial_Underline");
        hyperlinkFont.setDefault(false);
        hyperlinkFont.setFontName("Arial");
        hyperlinkFont.setFontSize(10);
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
        titleFont.setFontSize(16);
        titleFont.setBold(true);
        titleFont.setPdfFontName("Helvetica-Bold");
        titleFont.setPdfEncoding("Cp1252");
        titleFont.setPdfEmbedded(false);
        jasperDesign.addFont(titleFont);
                
        // the heights of the report bands
        header_band.setHeight(18);
        // Header and detail bands are 18 high, so the separator lines at y 17 sit on their bottom
        // edge.
        detail_band.setHeight(18);
        title_band.setHeight(30);
    
        // temporary
        JRDesignField field = null;
        JRDesignTextField textField = null;
        JRDesignExpression expression = null;
        JRDesignParameter parameter = null;
        JRDesignLine line = null;
        

    // *********************************************************************************
    // CREATE GROUP
    // *********************************************************************************
        
        // the row group
        JRDesignGroup group = new JRDesignGroup();
        // This name must match "$V{ScritturaGroup_COUNT}" in the footer, the count variable
        // JasperReports creates for each group as <group name>_COUNT; renaming one means renaming
        // the other.
        group.setName("ScritturaGroup");        
        // The group starts on a new page when less than 60 units remain on the current one.
        group.setMinHeightToStartNewPage(60);

        // REPORT TITLE
        parameter = new JRDesignParameter();
        // Must match the "ReportTitle" key that runReport puts into the parameters map.
        parameter.setName("ReportTitle");
        parameter.setValueClass(java.lang.String.class);
        jasperDesign.addParameter(parameter);
        //Title
        textField = new JRDesignTextField();            
        textField.setX(0);
        textField.setY(0);
        textField.setWidth(450);
        textField.setHeight(30);            
        // Stretching lets a long title grow downward instead of being cut at 30 units.
        textField.setStretchWithOverflow(true);
        textField.setHorizontalAlignment(JRAlignment.HORIZONTAL_ALIGN_LEFT);            
        textField.setFont(titleFont); 
        expression = new JRDesignExpression();
        expression.setValueClass(java.lang.String.class);
        expression.setText("$P{ReportTitle}");
        textField.setExpression(expression);
        title_band.addElement(textField);
        
                            
        JRDesignBand footer_band = new JRDesignBand();
        footer_band.setHeight(20);                
        //count text
        JRDesignStaticText staticText = new JRDesignStaticText();            
        // The count label and value sit at fixed x positions 600 and 660, independent of
        // reportWidth.
        staticText.setX(600);
        staticText.setY(0);
        staticText.setWidth(60);
        staticText.setHeight(15);
        staticText.setHorizontalAlignment(JRAlignment.HORIZONTAL_ALIGN_RIGHT);
        staticText.setFont(boldFont);
        staticText.setText("Count : ");                     
        footer_band.addElement(staticText);
        //count
        textField = new JRDesignTextField();            
        textField.setX(660);
        textField.setY(0);
        textField.setWidth(30);
        textField.setHeight(15);
        textField.setHorizontalAlignment(JRAlignment.HORIZONTAL_ALIGN_RIGHT);            
        textField.setFont(boldFont);
        expression = new JRDesignExpression();
        // Integer matches the type of the group count variable.
        expression.setValueClass(java.lang.Integer.class);
        expression.setText("$V{ScritturaGroup_COUNT}");
        textField.setExpression(expression);
        footer_band.addElement(textField);
        // set the group footer (=row count)
        group.setGroupFooter(footer_band);        
        
        // we need this to be able to add Hyperlinks
        String idLabel = "0";
        // Offsets from the end of the list: with 8 labels arrivalTimeLabel is "3", historyLabel is
        // "4" and the link indices are 5, 6 and 7.
        String arrivalTimeLabel = "" + (labelsNoSpace.size() - 5);
        String historyLabel = "" + (labelsNoSpace.size() - 4);
        int idLinkIndex = labelsNoSpace.size()-3;
        // The Arrival Time column takes its URL from the second link column, ReviewLink.
        int arrivalTimeLinkIndex = labelsNoSpace.size()-2;
        int historyLinkIndex = labelsNoSpace.size()-1;
        
        // Running x position; each column starts where the previous one ended.
        int currentXPosition = 0;
        //the attributes headers
        for (int i = 0; i < realColumnsNo; i++) {
            // Width is chosen from the label; with 8 labels, "0" gets 70, "3" gets 150, "4" gets
            // 50 and "1" or "2" get 80.
            if (idLabel.equals(labelsNoSpace.get(i))) {
                columnWidth = QUEUE_ID_WIDTH;
            } else if (arrivalTimeLabel.equals(labelsNoSpace.get(i))) {
                columnWidth = QUEUE_ARRIVAL_DATE_WIDTH;
            } else if (historyLabel.equals(labelsNoSpace.get(i))) {
                columnWidth = QUEUE_HISTORY_WIDTH;
            } else {
                columnWidth = QUEUE_DEFAULT_WIDTH;
            }
            
            // Only H0 to H(realColumnsNo-1) are declared; the header values runReport puts in for
            // the link columns have no declared parameter.
            parameter = new JRDesignParameter();
            parameter.setName("H"+i);
            parameter.setValueClass(java.lang.String.class);
            jasperDesign.addParameter(parameter);            
            
            //the label
            textField = new JRDesignTextField();            
            textField.setX(currentXPosition);
            // y 1 leaves a one-unit gap above the text.
            textField.setY(1);
            textField.setWidth(columnWidth);
            textField.setHeight(15);
            textField.setStretchWithOverflow(true);
            textField.setHorizontalAlignment(JRAlignment.HORIZONTAL_ALIGN_CENTER);            
            textField.setFont(boldFont); 
            expression = new JRDesignExpression();
            expression.setValueClass(java.lang.String.class);
            expression.setText("$P{H"+i+"}");
            textField.setExpression(expression);

            header_band.addElement(textField);
                     
            //bottom line
            line = new JRDesignLine();
            // Drawn on every pass from x 0 across the full reportWidth, not just under the current
            // column.
            line.setX(0);
            line.setY(17);
            line.setWidth(reportWidth);
            line.setHeight(1);
            line.setForecolor(new Color(128, 128, 128));
            // Floating lets the line move down when a stretched text field above it grows.
            line.setPositionType(JRDesignLine.POSITION_TYPE_FLOAT);
            header_band.addElement(line);

            // ********************************************************
            // FIELDS       
            // ********************************************************
            
            // create the marker for the data set/data source            
            field = new JRDesignField();
            // The field name is the position label with a String value class, so the data source
            // has to supply Strings for it.
            field.setName((String)labelsNoSpace.get(i));
            field.setValueClass(java.lang.String.class);
            jasperDesign.addField(field);
            
            //the attribute value            
            textField = new JRDesignTextField();            
            textField.setX(currentXPosition);
            textField.setY(1);
            textField.setWidth(columnWidth);
            textField.setHeight(15);
            textField.setStretchWithOverflow(true);
            textField.setHorizontalAlignment(JRAlignment.HORIZONTAL_ALIGN_CENTER);            
            // Null values print as blanks; in the empty-worklist row only column 0 holds text.
            textField.setBlankWhenNull(true);
            textField.setFont(normalFont); 
            expression = new JRDesignExpression();
            expression.setValueClass(java.lang.String.class);
            expression.setText("$F{" + labelsNoSpace.get(i) + "}");
            textField.setExpression(expression);

            // allow Hyperlinks to be created ONLY when generating XLS reports
            if (format.equalsIgnoreCase("XLS")) {
                // Only the ID, Arrival Time and History columns get links.
                if (idLabel.equals(labelsNoSpace.get(i)) 
                        || arrivalTimeLabel.equals(labelsNoSpace.get(i)) 
                        || historyLabel.equals(labelsNoSpace.get(i))) {
                    
                    // The outer condition guarantees one of the three branches below matches, so
                    // linkLabel is always replaced.
                    String linkLabel = "";
                    if (idLabel.equals(labelsNoSpace.get(i))) {
                        linkLabel = (String)labelsNoSpace.get(idLinkIndex);
                    } else if (arrivalTimeLabel.equals(labelsNoSpace.get(i))) {
                        linkLabel = (String)labelsNoSpace.get(arrivalTimeLinkIndex);
                    } else if (historyLabel.equals(labelsNoSpace.get(i))) {
                        linkLabel = (String)labelsNoSpace.get(historyLinkIndex);
                    }     
                    
                    // the field holding the link URL
                    field = new JRDesignField();
                    // Link fields are declared only here, so designs for other formats have no
                    // fields for the link columns.
                    field.setName(linkLabel);
                    field.setValueClass(java.lang.String.class);
                    jasperDesign.addField(field);
                    
                    // the link expression
                    expression = new JRDesignExpression();
                    expression.setValueClass(java.lang.String.class);
                    expression.setText("$F{" + linkLabel + "}");
                    
                    // A blank target opens the link in a new window; the reference type uses the
                    // expression's value as the URL.
                    textField.setHyperlinkTarget(JRHyperlink.HYPERLINK_TARGET_BLANK);
                    textField.setHyperlinkType(JRHyperlink.HYPERLINK_TYPE_REFERENCE);
                    textField.setHyperlinkAnchorExpression(null);
                    textField.setHyperlinkPageExpression(null);
                    textField.setHyperlinkReferenceExpression(expression);
                    
                    // make the text blue underlined
                    textField.setFont(hyperlinkFont);
                    // Blue colour plus the underlined font mark the cell as a link.
                    textField.setForecolor(Color.blue);
                }
            }
    
            detail_band.addElement(textField);
            
            //bottom line
            line = new JRDesignLine();
            line.setX(0);
            line.setY(17);
            line.setWidth(reportWidth);
            // Height 0 draws a horizontal line.
            line.setHeight(0);
            line.setForecolor(new Color(128, 128, 128));
            line.setPositionType(JRDesignLine.POSITION_TYPE_FLOAT);
            detail_band.addElement(line);
            
            // Advances by the width chosen at the top of this pass, so the column positions add up
            // to reportWidth.
            currentXPosition = currentXPosition + columnWidth;
        }
            
        // ADD THE BANDS TO THE JASPER DESIGN
        jasperDesign.setTitle(title_band);
        
        // No page header band is set; the column headers live in the group header instead.
        jasperDesign.setDetail(detail_band);
        // add the group (with header) to the design
        group.setGroupHeader(header_band);
        // The header band becomes the group header, so the column headers print when the group
        // starts.
        jasperDesign.addGroup(group);
    
        return jasperDesign;
    }
    
    /**
     * Builds one Object[] per work item, laid out as the record id, the item's vars, the arrival
     * text, "History" and three URLs, matching the order of labelsNoSpace.
     */
    private static List getRows(HttpServletRequest req) throws Exception {
    
        // get the worklist object
        Map qAttr = (HashMap)req.getAttribute("QueueAttributes");
        // No null check here; runReport has already rejected a missing "QueueAttributes" before
        // calling this method.
        WorkList worklist = (WorkList) qAttr.get("worklist");
        
        // Calculate the number of columns
        TreeMap visCols = worklist.getVisibleColumns();
        // Add 6 columns for the report (1 for the RecordID, 1 for the 
        // arrival date, 1 for history, 3 for URLs)
        int colsNo = visCols.size() + 6;
        // colsNo is k + 6, the same as the size of labelsNoSpace in runReport.
        List newResults = new ArrayList();
        // An empty worklist yields one row with the message in column 0 and nulls elsewhere, so
        // the report prints one line.
        if (worklist.items.size() == 0) {
            
            Object[] csvData = new String[colsNo];
            csvData[0] = (String) "No Items or Item not found, or access denied.";
            
            newResults.add(csvData);
        } else {
            for (int itemIndex = 0; itemIndex < worklist.items.size(); itemIndex++) {
            Object[] csvData = new Object[colsNo];
            WorkListItem wli = (WorkListItem) worklist.items.get(itemIndex);
            String crid = wli.crid;
            String arrival = wli.arrival;
            String[] cols = wli.vars;
            ArrayList views = wli.views;
            String actId = wli.actid;
            // The first view is the default used in the ID and review links; an item with an empty
            // views list throws IndexOutOfBoundsException here.
            ViewConfig defView = (ViewConfig) views.get(0);
            
            csvData[0] = (String) crid;
            int csvIndex = 1;
            for(int colIndex = 0; colIndex < cols.length; colIndex++) {
                // IF checkbox
                if (cols[colIndex].equalsIgnoreCase("False")) {
                    // Checkbox values become "" for "False" and "X" for "True", ignoring case; the
                    // new value is written back into the item's own vars array.
                    cols[colIndex] = "";
                } else if (cols[colIndex].equalsIgnoreCase("True")) {
                    cols[colIndex] = "X";
                }
                // values beyond the size of the row are dropped
                if (csvIndex < csvData.length) {
                    // The guard keeps a vars array longer than the row from writing past its end.
                    csvData[csvIndex++] = (String) cols[colIndex];
                }
            }
            
            // the arrival time followed by the view name(s)
            StringBuffer arrivalBuffer = new StringBuffer();
            // The arrival text is followed by each view name, every one with a trailing space;
            // with views "a" and "b" it becomes arrival + " a b ".
            arrivalBuffer.append(arrival);
            arrivalBuffer.append(' ');
             // add the view name(s)
            for (int v = 0; v < views.size(); v++) {
                ViewConfig vc = (ViewConfig) views.get(v);
                arrivalBuffer.append(vc.name);
                arrivalBuffer.append(' ');
            }
            if (csvIndex < csvData.length) {
                csvData[csvIndex++] = (String) arrivalBuffer.toString();
            }
            // Fixed text shown in the History column; in XLS it carries the history link.
            csvData[csvIndex++] = (String) "History";
                                    
            // ID LINK
            // url formed as:
            // <scheme>://<server>:<port><context>/controller?e=pi&q=<activity>&v=<view>&i=<actId>
            String urlHeader = req.getScheme() + "://" + req.getServerName() + ":" + req.getServerPort() + req.getContextPath();            
            // Scheme, server name, port and context path come from the request; only the activity
            // is URL-encoded, while the view name and actId are appended as they are.
            csvData[csvIndex++] = (String) urlHeader + "/controller?e=pi&q="
                    + URLEncode.encode(worklist.activity) + "&v="
                    + defView.name + "&i=" + actId;
            
            // REVIEW LINK
            // url formed as:
            // <scheme>://<server>:<port><context>/controller?e=pi&q=<activity>&v=<view>&i=<actId>
            csvData[csvIndex++] = (String) urlHeader + "/controller?e=pi&q="
                    + URLEncode.encode(worklist.activity) + "&v="
                    + defView.name + "&i=" + actId;
            
            // HISTORY LINK
            // url formed as:
            // <scheme>://<server>:<port><context>/controller?e=auditsearch&q=<activity>&i=<crid>
            csvData[csvIndex++] = (String) urlHeader + "/controller?e=auditsearch&q="
                    + URLEncode.encode(worklist.activity) + "&i=" + URLEncode.encode(crid);
            
            // The row is added only after all three link values are written.
            newResults.add(csvData);
               
        }
        }       
        // In the non-empty case, one row per work item, in the order of worklist.items.
        return newResults;
    }

}
