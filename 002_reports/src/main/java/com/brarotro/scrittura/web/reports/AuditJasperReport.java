package com.brarotro.scrittura.web.reports;

import com.brarotro.scrittura.remote.IpiScritturaFactoryUtil;
import com.brarotro.scrittura.remote.ProductInstanceLocal;
import com.brarotro.scrittura.util.CustomProperties;
import com.brarotro.scrittura.util.JRScritturaDataSource;
import com.brarotro.tools.dbutil.DBConnectionUtil;
import com.brarotro.tools.perf.Monitor;

import java.awt.Color;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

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
import net.sf.jasperreports.engine.xml.JRXmlConstants;

import org.apache.log4j.Category;

/**
 *
 * Builds the audit search report with the Jasper Reports engine.
 *
 *
 */

	public class AuditJasperReport implements AbstractJasperReport {


		/**
		 * One logger shared by every instance; only debug output is written here.
		 */
		private static Category log = Category.getInstance(AuditJasperReport.class);

		public AuditJasperReport() {
		}

	    /**
	     * This method creates a report object and fills it with the passed in data
	     * according to this report type (i.e. rType).
	     *
	     * @param rType - the report type
	     * @param isHtml - true (report is in HTML otherwise PDF)
	     *
	     * @return the report data
	     * @exception Exception
	     */


		public JasperPrint runReport(String rType, boolean isHtml, HttpServletRequest req) throws Exception {

			JasperDesign jasperDesign = null;
			JasperPrint jasperPrint = new JasperPrint();
			JasperReport jasperReport = null;
			Map parameters = new HashMap();

			// here we add the report title parameter with it's value
			String title = "Audit Search Report";
			parameters.put("ReportTitle", title);

			// create the list of headers we plan on putting in the report
			ArrayList labels = new ArrayList();
			labels.add("Date");
			labels.add("User");
			labels.add("Module and Activity");
			labels.add("Type");
			labels.add("Action or Variable");
			labels.add("Old Value");
			labels.add("New Value");

	            // Note: if this were column label names instead of counting names
	            // we would replace the spaces within the name with the underscore
	            // character. In this case since we are counting columns with numbers,
	            // this isn't neccessary. We need a no-space list to create the
	            // jasper design.

	            // create a new list to have columnnames with no spaces
	            ArrayList labelsNoSpace = new ArrayList();

	            // now loop through the labels list creating params with the header
	            // value and also populating the labelsNoSpace list
	            for (int i=0; i<labels.size(); i++) {
	                // Header text is passed as parameter Hi, while the field name is just the
	                // index, so a label's spaces never reach an identifier.
	                String label = (String)labels.get(i);
	                parameters.put("H" + i, label);
	                labelsNoSpace.add("" + i);
	            }

	            // create the jasper design based on the parameters passed in
	            jasperDesign = createJasperDesign(labelsNoSpace, title, rType);

	            // compile the design into a report
	            log.debug("compiling the report");

	            // Sets a JVM-wide property before compiling, so it also applies to every other
	            // Jasper compile in the same process.
	            System.setProperty("jasper.reports.compile.class.path",
	            					CustomProperties.getDirectory() +
	            					File.separatorChar +
	            					"lib" +
	            					File.separatorChar +
	            					"jasperreports-1.3.0.jar");

	            // A compile failure is only logged, leaving jasperReport null, so the fill below
	            // then fails instead of this step.
	            try {
	            	jasperReport = JasperCompileManager.compileReport(jasperDesign);
	            } catch (JRException jre) {
	            	log.debug("error while compiling the design: " + jre, jre);
	            }

	            // get an arraylist of Strings arrays containing each column of data
	            log.debug("getting the data");
	            // Each row must be a String array whose positions match labelsNoSpace, which names
	            // the fields "0" to "6".
	            List rows = getRows(req);
	            log.debug("rows = " + rows);
	            log.debug("labelsNoSpace = " + labelsNoSpace);

	            // construct an Array data source from the rows object
	            log.debug("constructing the Array for the datasource");
	            JRScritturaDataSource scritturaDataSource =
	            	new JRScritturaDataSource(rows, labelsNoSpace);

	            // fill the jasper report with the rows of data and return it
	            log.debug("filling the report with the data");
	            // The header parameters H0..H6 and ReportTitle supplied here must match the
	            // parameters declared in createJasperDesign.
	            jasperPrint = JasperFillManager.fillReport(jasperReport,
	            						  parameters,
	            						  scritturaDataSource);

	            log.debug("returning");
	            // return the report
	            return jasperPrint;
	        }

	        /**
	         * This private method creates a dynamic JRDesign object that represents the report
	         * we want to create (columns, group by, etc). The object is created dynamically
	         * because we want to be able to specify the choice of grouping and the content
	         * and placement of the group header.
	         *
	         * @param labelsNoSpace - array list containing the column labels without any spaces
	         * @param title - the name of the report to be put in the title band
	         * @param format - the report type, i.e. PDF or HTML
	         *
	         * @return the report design that was created
	         * @exception JRException
	         */

	       private static JasperDesign createJasperDesign(List labelsNoSpace, String title, String format)
	                throws JRException {

	            // create a new JRDesign object and set it's name and page attributes
	            JasperDesign jasperDesign = new JasperDesign();
	            // Page size 792 x 612 points is US Letter in landscape.
	            jasperDesign.setName("CurrentStatusReportJasper");
	            jasperDesign.setPageWidth(792);
	            jasperDesign.setPageHeight(612);
	            jasperDesign.setColumnSpacing(0);
	            jasperDesign.setLeftMargin(20);
	            jasperDesign.setRightMargin(20);
	            jasperDesign.setTopMargin(30);
	            jasperDesign.setBottomMargin(30);

	            // create a font of which to use with the report title, headers
	            // and column values
	            JRDesignReportFont normalFont = new JRDesignReportFont();
	            normalFont.setName("Arial_Normal");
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
	            hyperlinkFont.setSize(10);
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

	            // create the three bands for the report (title, header and column)
	            JRDesignBand titleBand = new JRDesignBand();
	            JRDesignBand headerBand = new JRDesignBand();
	            JRDesignBand columnBand = new JRDesignBand();

	            // set the individual heights for each band
	            headerBand.setHeight(18);
	            columnBand.setHeight(18);
	            titleBand.setHeight(30);

	            // create all possible elements that can be populated
	            JRDesignField field = null;
	            JRDesignTextField textField = null;
	            JRDesignExpression expression = null;
	            JRDesignParameter parameter = null;
	            JRDesignLine line = null;

	            // calculate the width of all columns without allowing for any page margins
	            int totalColumnWidth = 730 / labelsNoSpace.size();
	            // Leaves a 5 point gap between columns, so 7 columns give 99 point wide fields.
	            int columnWidth = totalColumnWidth - 5;


	            // create a new group even though we are not utilizing a group break
	            JRDesignGroup group = new JRDesignGroup();
	            group.setName("ScritturaGroup");
	            // A new page starts when less than 60 points remain before the group begins.
	            group.setMinHeightToStartNewPage(60);

	            // define the title parameter
	            parameter = new JRDesignParameter();
	            parameter.setName("ReportTitle");
	            parameter.setValueClass(String.class);
	            jasperDesign.addParameter(parameter);

	            // create a textField with the report title inside
	            textField = new JRDesignTextField();
	            textField.setX(0);
	            textField.setY(0);
	            textField.setWidth(450);
	            textField.setHeight(30);
	            textField.setStretchWithOverflow(true);
	            textField.setTextAlignment((byte) 1);
	            textField.setFont(titleFont);
	            expression = new JRDesignExpression();
	            expression.setValueClass(String.class);
	            expression.setText("$P{ReportTitle}");
	            textField.setExpression(expression);
	            titleBand.addElement(textField);


	            // placing the count in the group footer
	            JRDesignBand countBand = new JRDesignBand();
	            countBand.setHeight(20);

	            // create a label to go with the count
	            JRDesignStaticText staticText = new JRDesignStaticText();
	            staticText.setX(600);
	            staticText.setY(0);
	            staticText.setWidth(60);
	            staticText.setHeight(15);
	            staticText.setTextAlignment((byte) 3);
	            staticText.setFont(boldFont);
	            staticText.setText("Count : ");
	            countBand.addElement(staticText);

	            textField = new JRDesignTextField();
	            textField.setX(660);
	            textField.setY(0);
	            textField.setWidth(30);
	            textField.setHeight(15);
	            textField.setTextAlignment((byte) 3);
	            textField.setFont(boldFont);
	            expression = new JRDesignExpression();
	            expression.setValueClass(Integer.class);
	            // This variable is generated by Jasper from the group name, so it must change if
	            // "ScritturaGroup" is renamed.
	            expression.setText("$V{ScritturaGroup_COUNT}");
	            textField.setExpression(expression);
	            countBand.addElement(textField);

	            // add the count band as the groupFooter
	            group.setGroupFooter(countBand);


	            // add all parameters (columns) to the design along with correctly positioned
	            // headers and a line to underline the header. Also create fields to give each
	            // column a value.
	            for (int i=0; i<labelsNoSpace.size(); i++) {

	                // add the headers parameters to the design
	                parameter = new JRDesignParameter();
	                parameter.setName("H" + i);
	                parameter.setValueClass(String.class);
	                jasperDesign.addParameter(parameter);

	                // place a text field on the headerBand for each value of the labels object
	                textField = new JRDesignTextField();
	                textField.setX(i * totalColumnWidth);
	                textField.setY(1);
	                textField.setWidth(columnWidth);
	                textField.setHeight(15);
	                textField.setStretchWithOverflow(true);
	                textField.setTextAlignment((byte) 2);
	                textField.setFont(boldFont); // apply the bold font to the header textField
	                expression = new JRDesignExpression();
	                expression.setValueClass(String.class);
	                expression.setText("$P{H"+i+"}");
	                textField.setExpression(expression);
	                headerBand.addElement(textField);

	                // add a line at the bottom to borderize the header
	                line = new JRDesignLine();
	                // One full-width line is added for every column, so the same underline is
	                // drawn once per column on top of itself.
	                line.setX(0);
	                line.setY(17);
	                line.setWidth(730);
	                line.setHeight(1);
	                line.setForecolor(new Color(128,128,128)); // grayish
	                line.setPositionType((byte) 1);
	                headerBand.addElement(line);

	                //add the data fields to the design
	                field = new JRDesignField();
	                // The field name must equal the key the data source uses for this column, here
	                // its index as text.
	                field.setName((String)labelsNoSpace.get(i));
	                field.setValueClass(String.class);
	                jasperDesign.addField(field);

	                // place a text field on the columnBand for a data value
	                textField = new JRDesignTextField();
	                textField.setX(i * totalColumnWidth);
	                textField.setY(1);
	                textField.setWidth(columnWidth);
	                textField.setHeight(15);
	                textField.setStretchWithOverflow(true);
	                textField.setTextAlignment((byte) 2);
	                textField.setBlankWhenNull(true);
	                textField.setFont(normalFont); // apply the normal font to the column textField
	                expression = new JRDesignExpression();
	                expression.setValueClass(String.class);
	                expression.setText("$F{"+(String)labelsNoSpace.get(i)+"}");
	                textField.setExpression(expression);

	                // create a hyperlink if this report is an html report and is requesting
	                // the ID column
	                if ("ID".equals(labelsNoSpace.get(i)) && format.equalsIgnoreCase("HTML")) {

	                    expression = new JRDesignExpression();
	                    expression.setValueClass(String.class);
	                    expression.setText("\"controller?e=auditsearch&i=\" + $F{"+(String)labelsNoSpace.get(i)+"}");
	                    Map hyperlinkTypeMap = JRXmlConstants.getHyperlinkTypeMap();
	                    // The map value is a boxed Byte; it is unboxed to the hyperlink type
	                    // constant.
	                    byte type = (Byte)(Byte)hyperlinkTypeMap.get("Reference");
	                    textField.setHyperlinkType(type);
	                    textField.setHyperlinkReferenceExpression(expression);
	                    textField.setFont(hyperlinkFont); // apply the hyperlink normal font
	                    textField.setForecolor(Color.blue);
	                }

	                columnBand.addElement(textField);

	                // add a line to the bottom of each column widget to give it some depth
	                line = new JRDesignLine();
	                line.setX(0);
	                line.setY(17);
	                line.setWidth(730);
	                line.setHeight(0);
	                line.setForecolor(new Color(128,128,128)); // grayish
	                line.setPositionType((byte) 1);
	                columnBand.addElement(line);

	            } // for labelsNoSpace.size

	            // add the bands to the report
	            jasperDesign.setTitle(titleBand);
	            jasperDesign.setDetail(columnBand);

	            // associate the header band with group
	            group.setGroupHeader(headerBand);
	            // The header band belongs to the group, so column headings print once at the start
	            // of the group, not on each page.
	            jasperDesign.addGroup(group);

	            // return the design to be compiled into a report
	            return jasperDesign;
	        }

	        /**
	         * Here we construct the arrayList representing each column of data
	         *
	         * @param request - the querystring request object from the web
	         * @return a list of String arrays, one per audit row
	         * @exception Exception
	         */

	        private static List getRows(HttpServletRequest request) throws Exception {

	        	List newResults = new ArrayList();

	            // get a handle on the data source

	            InitialContext ic = null;
	            DataSource ds = null;
	            try {
	                ic = new InitialContext();
	                // The data source is looked up once per call; the naming context is closed
	                // right away, while the DataSource it returned is still used.
	                ds = (DataSource) ic.lookup("scrittura");
	            } finally {
	                if (ic != null) {
	                    try {
	                        ic.close();
	                    } catch (Exception e) {
	                    }
	                }
	            }
	            // The connection is opened inside the try below and closed in its finally block.
	            Connection con = null;

	            // create all objects that will be manipulated in the try below
	            String sParamCrid = request.getParameter("i");

	             // first get crid#
	            ProductInstanceLocal pi = IpiScritturaFactoryUtil.getFactory().getProductInstanceLocalHome().findByCommonRefId(sParamCrid);
	            Integer iPi = pi.getProdinstId();

	            // now get the session variables
	            String sSessionReverse = (String) request.getSession().getAttribute("reverse");
	            String sSessionShowInit = (String) request.getSession().getAttribute("showinit");
	            String sSessionSimpleWorkflow = (String) request.getSession().getAttribute("simpleWorkflow");
	            // The session must hold "t" as a String array; if it is missing, t.length below
	            // throws.
	            String[] t = (String[]) request.getSession().getAttribute("t");

	            boolean bReverse = false;

	            ArrayList alTypes = new ArrayList();

	            String filter = null;

	            ResultSet rs = null;



	             // Handle Init Actions
	            String sShowInit = "-1";
	            if (sSessionShowInit != null) sShowInit = sSessionShowInit;
	            if (sShowInit.equals("1")) {
	                filter = null;
	            }
	            else {
	                // Unless showinit is "1", rows whose ACTION contains old='' are left out,
	                // which hides the assignment of a first value.
	                filter = " (ACTION NOT LIKE '%old='''',%') ";
	            }
	             // Handle SimpleWorkflow
	            String sSimpleWorkflow = "-1";
	            if (sSessionSimpleWorkflow != null) sSimpleWorkflow =  sSessionSimpleWorkflow;
	            if (sSimpleWorkflow.equals("1")) {
	                // Simple workflow keeps only those workflow rows that record a move to a ready
	                // state; other action types still appear.
	                filter = (filter == null ? "" : filter + " AND ") +
	                            " (ACTIONTYPE != 'workflow' OR ACTION LIKE 'Moved to state ready%') ";
	            }
		        // Handle Reverse
		        String sReverse = "-1";
		        if (sSessionReverse != null) sReverse =  sSessionReverse;
	            if (sReverse.equals("1")) {
	                bReverse = true;
	            }
	            else {bReverse = false;}

	            for (int i = 0; i < t.length; i++) {
	                alTypes.add(t[i]);
	            }

	            Monitor.MonitorStop monitor = null;
	            try {
	                con = DBConnectionUtil.getConnection(ds);

	                // The id is appended straight into the SQL text, while the action types are
	                // bound as parameters below.
	                String sql = "SELECT \"AUDITID\", \"ARRIVALDATE\", \"USERNAME\", \"ACTIVITY\", " +
	                                "\"ACTIONTYPE\", \"ACTION\" FROM \"IPITOOLS_AUDIT\" WHERE \"REFTYPE\" = 'CRID' AND \"REFID\" = "
	                                + iPi.toString();
	                if (alTypes.size() > 0) {
	                    sql += " AND (";
	                    for ( int i = 0; i < alTypes.size(); i++ ) {
	                        if ( i != 0 ) {
	                            sql += " OR ";
	                        }
	                        // One placeholder per requested type; the loop binding them below must
	                        // stay in the same order.
	                        sql += "ACTIONTYPE = ?";
	                    }
	                    sql += ")";
	                }
	                // The filter is added after the type clause and is always joined with AND.
	                if ((filter != null) && (filter.length() > 0)) sql += " AND " + filter;
	                sql += " ORDER BY ARRIVALDATE";
	                if (bReverse) sql += " DESC";

	                String sDate = "";
	                String sUserName = "";
	                String sActivity = "";
	                String sActionType = "";
	                String sAction = "";
	                String name = "";
	                String oldVal = "";
	                String newVal = "";


	                // create a monitor object to record the sql call speed
	                monitor = Monitor.start("AuditJasperReport.getRows","jdbc");

	                PreparedStatement stmt = con.prepareStatement(sql);
	                // bind the requested action types
	                for (int i = 0; i < alTypes.size(); i++) {
	                    // JDBC parameter indexes start at 1, so the type at list position i goes
	                    // to placeholder i+1.
	                    stmt.setString(i + 1, (String) alTypes.get(i));
	                }
	                rs = stmt.executeQuery();


	                while (rs.next()) {

	                	sDate = "";
	                	sUserName = "";
	                	sActivity = "";
	                	sActionType = "";
	                	sAction = "";
	                	name = "";
	                	oldVal = "";
	                	newVal = "";


	                	sDate = rs.getString("ARRIVALDATE");
	                	sUserName = rs.getString("USERNAME");
	                	sActivity = rs.getString("ACTIVITY");
	                	sActionType = rs.getString("ACTIONTYPE");
	                	sAction = rs.getString("ACTION");
	                	// Angle brackets are changed to square brackets so the text is not read as
	                	// markup in the HTML output.
	                	sAction = sAction.replace('<', '[');
	                	sAction = sAction.replace('>', ']');

	                	// A value change reads name: old='x', new value= 'y'. The test requires text
	                	// before the colon, so ": old='" at position 0 falls to the else branch.
	                	if (sAction.indexOf(": old='") > 0) { // variable change: split into name, old and new value
	                		int p = sAction.indexOf(": old");
	                		name = sAction.substring(0, p);
	                		int e = sAction.indexOf("='", p);
	                    	// p is 8 past the last "', new value=", so oldVal ends after the old
	                    	// value's closing quote and newVal starts after "value=".
	                    	p = sAction.lastIndexOf("', new value=") + 8;
	                    	oldVal = sAction.substring(e + 1, p - 7);
	                    	newVal = sAction.substring(p + 5);
	                	} else {
	                		name = sAction;
	                		oldVal = "";
	                		newVal = "";
	                	}

	                    if (sSimpleWorkflow.equals("1") && sActionType.equals("workflow") && name.indexOf("Moved to state ready on ") != -1) {
	                        // Only the part after the prefix is kept. indexOf is used, so any text
	                        // in front of the prefix is dropped along with it.
	                        name = name.substring("Moved to state ready on ".length());
	                    }
	                    if (sSimpleWorkflow.equals("1") && sActionType.equals("workflow") && name.indexOf("Moved to state ready_manual on ") != -1) {
	                        name = name.substring("Moved to state ready_manual on ".length());
	                    }

	                    // The order must match the seven header labels in runReport.
	                    String[] newRow = new String[7];
	                    newRow[0] = sDate;
	                    newRow[1] = sUserName;
	                    newRow[2] = sActivity;
	                    newRow[3] = sActionType;
	                    newRow[4] = name;
	                    newRow[5] = oldVal;
	                    newRow[6] = newVal;

	                    newResults.add(newRow);

	                } // while (rs.next())

	            } catch (Exception e) {
	                // Exceptions are rethrown unchanged; this block exists so the finally can
	                // release resources.
	                throw e;
	            } finally {
	                // The statement is never closed here; only the result set and the connection
	                // are.
	                if (rs != null) {
	                        rs.close();
	                        rs = null;
	                }
	                if (con != null) {
	                        con.close();
	                        con = null;
	                }
	                if (monitor != null) monitor.stop();

	            } // try

	            return newResults;

	        } // method
	}
