/*
 * Builds the JasperReports version of the current-status and error-status reports for workflow
 * activity items. runReport chooses a workflow state from the report type, and getRows turns each
 * activity item in that state into a three-string row of activity, ID and arrival time, sorted by
 * DataSorter. The rows feed two things: a pie chart image that counts rows per activity, and a
 * JRScritturaDataSource. createJasperDesign builds the layout in code and declares parameters
 * H0..H2 and one field per label, so one label list drives the design, the header parameters and
 * the data source. The design is compiled and filled again on every call.
 */
package com.brarotro.scrittura.web.reports;

import com.brarotro.scrittura.remote.ProductInstanceLocal;
import com.brarotro.scrittura.util.JRScritturaDataSource;
import com.brarotro.workflow.remote.ActivityItem;
import com.brarotro.workflow.remote.ActivityItemHome;
import com.brarotro.workflow.remote.IpiWorkflowFactoryUtil;
import com.brarotro.workflow.remote.Workitem;

import java.awt.Color;
import java.awt.Image;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignGroup;
import net.sf.jasperreports.engine.design.JRDesignImage;
import net.sf.jasperreports.engine.design.JRDesignLine;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignReportFont;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlConstants;

import org.apache.log4j.Category;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.StandardPieToolTipGenerator;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.util.Rotation;

public class CurrentStatusReportJasper implements AbstractJasperReport
{
  private static Category log = Category.getInstance(CurrentStatusReportJasper.class);
	
	/**
	 * Only "ADMIN_cstat" (state "ready_manual") and "ADMIN_estat" (state "error") set title and
	 * rows. Any other type leaves rows null, so the chart step below throws a
	 * NullPointerException.
	 */
	public JasperPrint runReport (String rType, boolean isHtml, HttpServletRequest req) throws Exception
	{		
		JasperDesign jasperDesign = null;
		JasperPrint jasperPrint = new JasperPrint();
	
		JasperReport jasperReport = null;
		Map parameters = new HashMap();
		
		String title = null;
		List rows = null;
		if(rType.equals("ADMIN_cstat"))
		{
			// current status
			title = "Current Status Report";
			log.debug("getting the data");
			rows = getRows("ready_manual", isHtml);			
		}
		else if(rType.equals("ADMIN_estat"))
		{
			// error status
			title = "Error Status Report";
			log.debug("getting the data");
			rows = getRows("error", isHtml);			
		}
		
		parameters.put("ReportTitle", title);
		
		// The chart counts rows by column 0, the activity string, and is passed as an Image
		// parameter to the image element declared in createJasperDesign.
		parameters.put("scritturaChart",
			createScritturaChartImage(rows, 0));
				
		// The labels follow the row column order (Activity is row[0], ID is row[1], Arrival_Time
		// is row[2]), and they also become the field names in the design.
		ArrayList labels = new ArrayList();		
		labels.add("Activity");
		labels.add("ID");
		labels.add("Arrival_Time");
		
		
		// Header text goes through parameters named by index, for example i=1 puts "ID" under
		// "H1". createJasperDesign declares the same H0..H2 names, so both loops must cover the
		// same list.
		for(int i=0;i<labels.size();i++)
		{
			String label = (String)labels.get(i);
			parameters.put("H"+i, label);
		}
				
		jasperDesign = createJasperDesign(labels, title, isHtml);
		
		// A compile error is only logged, so jasperReport stays null when it reaches fillReport.
		try
		{
			jasperReport = JasperCompileManager.compileReport(jasperDesign);	
		}
		catch(JRException jre)
		{
			log.debug("error while compiling the design: " + jre, jre);
		}		
			
		// The same label list given to the design is passed here, so each declared field has a
		// matching label.
		JRScritturaDataSource scritturaDataSource =
			new JRScritturaDataSource(rows, labels);
						
		jasperPrint = 
			JasperFillManager.fillReport(jasperReport, parameters, scritturaDataSource);
							
		return jasperPrint;
	}	
		
	/**
	 * Returns a list of String[3] rows for every activity item the workflow home reports in the
	 * given state. isHtml is not used here.
	 */
	public List getRows(String state, boolean isHtml) throws Exception
	{		
		ActivityItemHome home = IpiWorkflowFactoryUtil.getFactory().getActivityItemHome();
		List newResults = new ArrayList() ;
		
		// sort the output
		ArrayList col = new ArrayList();
		// The found items are copied into an ArrayList so Collections.sort can order them by
		// primary-key string.
		col.addAll(home.findItemsInState(state));		
		Collections.sort(col, new DataSorter());
		
		Iterator iterator = col.iterator();		
		
		while (iterator.hasNext()) 
		{
		    Object obj = iterator.next() ;
			// An exception while reading one item, for example in the casts or the remote lookups,
			// drops only that row, and nothing is logged.
			try
			{
				ActivityItem item = (ActivityItem)obj;
				Workitem wi = item.getWorkitem() ;
				ProductInstanceLocal pi = 
				  (ProductInstanceLocal)wi.getRemoteItem();			
			
				String newRow[] = new String[3];
				// Process and activity ids are joined with a dot, for example "P1" and "A2" give
				// "P1.A2". This is the value the chart groups on.
				newRow[0] = item.getWorkflowProcessId() + "." + item.getActivityId();
				newRow[1] = pi.getCommonRefId();
				newRow[2] = item.getEnqueueTime().toString();
												
				newResults.add(newRow);
			}
			catch(Exception e){}
		}
		
		return newResults;
	}
	
	/**
	 * Counts how often each value of the chosen column occurs and draws one pie slice per distinct
	 * value, for example rows with activities "P1.A2", "P1.A2" and "P1.A3" give slices of 2 and 1.
	 * An empty list gives an empty dataset, and the plot then shows its no-data message.
	 */
	private static Image createScritturaChartImage(List rows, int columnToDisplay)
	{		//create an empty dataset
		Iterator itor = rows.iterator();		
		Map datasetMap = new HashMap();
		DefaultPieDataset dataset = new DefaultPieDataset();
		// put values in dataset
		while(itor.hasNext())
		{
			String newRow[] = (String[])itor.next();
			String itorColumnToDisplay = newRow[columnToDisplay];
			if(datasetMap.containsKey(itorColumnToDisplay))
			{
				Integer ct = (Integer)datasetMap.get(itorColumnToDisplay);
				int newct = ct.intValue() + 1;
				datasetMap.put(itorColumnToDisplay, new Integer(newct)); 	
			}
			else
			{
				datasetMap.put(itorColumnToDisplay, new Integer(1));
			}
		}
		
		// The keys come from a HashMap, so the order of the slices is not fixed.
		Set datasetSet = datasetMap.keySet();
		itor = datasetSet.iterator();
		
		while(itor.hasNext())
		{
			String col = (String)itor.next();
			Integer val = (Integer)datasetMap.get(col); 
			dataset.setValue(col, val);				
		}
		
		// The last two flags turn tooltips on and URLs off.
		JFreeChart chart = ChartFactory.createPieChart3D(
        "",  // chart title
        dataset,             // data
        true,               // include legend
        true,
        false
    );
    
    chart.setBackgroundPaint(Color.white);

		// get a reference to the plot for further customisation...
		PiePlot3D plot = (PiePlot3D)chart.getPlot();
		plot.setToolTipGenerator(new StandardPieToolTipGenerator());
    // A start angle of 90 degrees puts the first slice at the top. The slices then run clockwise.
    plot.setStartAngle(90);
    plot.setDirection(Rotation.CLOCKWISE);
    plot.setForegroundAlpha(0.5f);

    plot.setNoDataMessage("No data to display");
            
		return chart.createBufferedImage(500,300, java.awt.image.BufferedImage.TYPE_INT_RGB, null); // no alpha: the JDK writes no JPEG with one
				
	}
	
	
	/**
	 * Lays out a landscape page with a title band that holds the title and the chart, a group
	 * header with one column heading per label, a detail band with one text field per label, and a
	 * group footer that shows the row count. Each label is used both as a field name and as a
	 * column index, so the list must not be empty: an empty list makes the column-width division
	 * throw ArithmeticException.
	 */
	private static JasperDesign createJasperDesign(List labelsNoSpace, String title, boolean isHtml) 
		throws JRException
	{	
		JasperDesign jasperDesign = new JasperDesign();
		
		jasperDesign.setName("CurrentStatusReportJasper");
		
		// 792 by 612 points is a letter page in landscape. After the 20-point side margins this
		// leaves 752 points, and the content uses 730 of them.
		jasperDesign.setPageWidth(792);
		jasperDesign.setPageHeight(612);
		jasperDesign.setColumnSpacing(0);
		jasperDesign.setLeftMargin(20);
		jasperDesign.setRightMargin(20);
		jasperDesign.setTopMargin(30);
		jasperDesign.setBottomMargin(30);
		
		//Create some fonts 
		JRDesignReportFont normalFont = new JRDesignReportFont();
		normalFont.setName("Arial_Normal");
		normalFont.setDefault(true);		
		normalFont.setFontName("Arial");
		normalFont.setSize(12);
		normalFont.setPdfFontName("Helvetica");
		normalFont.setPdfEncoding("Cp1252");
		normalFont.setPdfEmbedded(false);
		jasperDesign.addFont(normalFont);
		
		JRDesignReportFont boldFont = new JRDesignReportFont();
		boldFont.setName("Arial_Bold");
		boldFont.setDefault(false);		
		boldFont.setFontName("Arial");
		boldFont.setSize(12);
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
		titleFont.setSize(20);
		titleFont.setBold(true);				
		titleFont.setPdfFontName("Helvetica-Bold");
		titleFont.setPdfEncoding("Cp1252");
		titleFont.setPdfEmbedded(false);
		jasperDesign.addFont(titleFont);

		//Add the title, group header and detail bands 
		JRDesignBand titleBand = new JRDesignBand();
		JRDesignBand headerBand = new JRDesignBand();
		JRDesignBand columnBand = new JRDesignBand();		
		
		headerBand.setHeight(18);
		columnBand.setHeight(30);
		
		// 400 points holds the 30-point title and the chart image placed at y 35, which is 300
		// tall and so ends at 335.
		titleBand.setHeight(400);
			
		JRDesignField field = null;
		JRDesignTextField textField = null;
		JRDesignExpression expression = null;
		JRDesignParameter parameter = null;
		JRDesignLine line = null;
				
		int pixelWidth = 730;		
		
		// With three labels each column starts 243 points apart, and the text inside it is 238
		// wide, which leaves a 5-point gap.
		int totalColumnWidth = pixelWidth/labelsNoSpace.size();		
		int columnWidth = totalColumnWidth - 5;

		JRDesignGroup group = new JRDesignGroup();
	
		group.setName("ScritturaGroup");
		// If less than 60 points remain on the page, the group starts on a new page.
		group.setMinHeightToStartNewPage(60);

		parameter = new JRDesignParameter();
		parameter.setName("ReportTitle");
		parameter.setValueClass(String.class);
		jasperDesign.addParameter(parameter);
					
		textField = new JRDesignTextField();
		textField.setX(0);
		textField.setY(0);
		textField.setWidth(450);
		textField.setHeight(30);
		textField.setStretchWithOverflow(true); 
		textField.setTextAlignment((byte)1);
		textField.setFont(titleFont);

		expression = new JRDesignExpression();
		expression.setValueClass(String.class);
		expression.setText("$P{ReportTitle}");

		textField.setExpression(expression);		
		titleBand.addElement(textField);				
									
		// create the scrittura chart onto it
		parameter = new JRDesignParameter();
		parameter.setName("scritturaChart");
		parameter.setValueClass(Image.class);
		jasperDesign.addParameter(parameter);
		
		// The image size matches the 500 by 300 image that createScritturaChartImage renders.
		JRDesignImage image = new JRDesignImage(jasperDesign);																					
		expression = new JRDesignExpression();
		expression.setValueClass(Image.class);
		expression.setText("$P{scritturaChart}");			
				
		image.setExpression(expression);
		image.setX(100);
		image.setY(35);
		image.setWidth(500);
		image.setHeight(300);
		titleBand.addElement(image);
		
		// total added result
		JRDesignBand countBand = new JRDesignBand();
		countBand.setHeight(20);
		
		JRDesignStaticText staticText = new JRDesignStaticText();
		staticText.setX(600);
		staticText.setY(0);
		staticText.setWidth(60);
		staticText.setHeight(15);
		staticText.setTextAlignment((byte)3);
		staticText.setFont(boldFont);
		staticText.setText("Count : ");
		countBand.addElement(staticText);
		
		textField = new JRDesignTextField();
		textField.setX(660);
		textField.setY(0);
		textField.setWidth(30);
		textField.setHeight(15);
		textField.setTextAlignment((byte)3);
		textField.setFont(boldFont);

		expression = new JRDesignExpression();
		expression.setValueClass(Integer.class);
		// ScritturaGroup_COUNT is the count variable that JasperReports creates for the group
		// named above, so the footer shows how many detail rows the group had.
		expression.setText("$V{ScritturaGroup_COUNT}");
	
		textField.setExpression(expression);		
		countBand.addElement(textField);
	
		group.setGroupFooter(countBand);
		
		// Each pass adds the header parameter and heading, the field declaration, and the detail
		// text field for label i, all at the same x offset, so headings line up with their values.
		for(int i=0;i<(labelsNoSpace.size());i++)
		{
			parameter = new JRDesignParameter();
			parameter.setName("H"+i);
			parameter.setValueClass(String.class);
			jasperDesign.addParameter(parameter);
						
			//textbox
			textField = new JRDesignTextField();	
			textField.setX(i*totalColumnWidth);		
			textField.setY(1);
			textField.setWidth(columnWidth);
			textField.setHeight(15);
			textField.setStretchWithOverflow(true); 
			textField.setTextAlignment((byte)2);
			textField.setFont(boldFont);
									
			expression = new JRDesignExpression();
			expression.setValueClass(String.class);
			expression.setText("$P{H"+i+"}");
						
			textField.setExpression(expression);
			
			headerBand.addElement(textField);
			
			// add line
			line = new JRDesignLine();
			line.setX(0);
			line.setY(17);
			line.setWidth(730);
			line.setHeight(1);
			line.setForecolor(new Color(128,128,128));
			line.setPositionType((byte)1);
			headerBand.addElement(line);
			
			
			//Declare that we are going to use a field for retrieving data 
			field = new JRDesignField();

			// The field name is the label itself, and the detail expression refers to it as
			// $F{label}.
			field.setName((String)labelsNoSpace.get(i));
			field.setValueClass(String.class);		
			jasperDesign.addField(field);
			
			// used for normal display
			//textbox
			textField = new JRDesignTextField();	
			textField.setX(i*totalColumnWidth);		
			textField.setY(1);
			textField.setWidth(columnWidth);
			textField.setHeight(15);
			textField.setStretchWithOverflow(true); 
			textField.setTextAlignment((byte)2);
			textField.setBlankWhenNull(true);
			textField.setFont(normalFont);
												
			expression = new JRDesignExpression();		
			expression.setValueClass(String.class);
			expression.setText("$F{"+(String)labelsNoSpace.get(i)+"}");			
			textField.setExpression(expression);
			
			// In HTML output only the ID column becomes a Reference hyperlink. For example, ID
			// "X1" links to controller?e=auditsearch&i=X1. The link type byte is looked up by its
			// name in the XML constants map.
			if("ID".equals(labelsNoSpace.get(i)) && isHtml)
			{		
				// set hyperlink here		
								
				expression = new JRDesignExpression();		
				expression.setValueClass(String.class);
				expression.setText("\"controller?e=auditsearch&i=\" + $F{"+(String)labelsNoSpace.get(i)+"}");
								
				Map hyperlinkTypeMap = JRXmlConstants.getHyperlinkTypeMap();
				byte type = ((Byte)hyperlinkTypeMap.get("Reference")).byteValue(); 														
				textField.setHyperlinkType(type);													
				textField.setHyperlinkReferenceExpression(expression); 
				textField.setFont(hyperlinkFont);
				textField.setForecolor(Color.blue);
			}
						
			columnBand.addElement(textField);
			
			// add the second line 
			line = new JRDesignLine();
			
			line.setX(0);
			line.setY(17);
			line.setWidth(730);
			line.setHeight(0);		
			line.setForecolor(new Color(128,128,128));
			line.setPositionType((byte)1);
			columnBand.addElement(line);
			
		}

		// The title band prints once. The detail band prints per row, and the header and count
		// footer belong to the group.
		jasperDesign.setTitle(titleBand);
    jasperDesign.setDetail(columnBand);    
		group.setGroupHeader(headerBand);
    jasperDesign.addGroup(group);
			
		return jasperDesign;
	}	
}
