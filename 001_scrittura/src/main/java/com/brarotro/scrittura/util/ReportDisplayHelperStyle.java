package com.brarotro.scrittura.util;

import inetsoft.report.ReportSheet;
import inetsoft.report.StyleConstants;
import inetsoft.report.io.Builder;
import inetsoft.report.io.DelimitedFormatter;
import inetsoft.report.pdf.PDF4Printer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Category;

/**
 * Turns an inetsoft ReportSheet into PDF, HTML or CSV bytes and writes them to a servlet response;
 * the report argument is cast, so anything other than a ReportSheet fails with ClassCastException.
 */
public final class ReportDisplayHelperStyle implements IReportDisplayHelperMaker
{
    private static Category log = Category.getInstance(ReportDisplayHelperStyle.class);

    /**
     * Format match is case-insensitive here; any other format, or an IOException, yields null
     * rather than an exception.
     */
    public byte[] getBytes(Object reportSheet, String format)
    {
    	ReportSheet report = (ReportSheet)reportSheet;
        
    	byte[] bytes = null;
		try
		{
			if (format.equalsIgnoreCase("PDF"))
			{
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
            	PDF4Printer pdf = new PDF4Printer(buf);
	            pdf.setCompressImage(true);
    	        pdf.setCompressText(true);
    	    
        		String orient = report.getProperty("Orientation");
        		// Only a "Landscape" property changes the page; otherwise the printer's default
        		// orientation and size are used.
        		if (orient != null && orient.equals("Landscape"))
        		{
        			pdf.setOrientation(0);
					String pageSize = report.getProperty("PageSize");
					log.debug("pageSize: " + pageSize);
        			// Anything other than legal paper, including a missing PageSize, falls back to
        			// letter.
        			if (pageSize != null && pageSize.equals(StyleConstants.PAPER_LEGAL.toString()))
					{
						log.debug("Setting Legal Paper Size");
						// Width comes first, so landscape legal is 14 by 8.5 inches.
						pdf.setPageSize(14.0, 8.5);
					}
					else
					{
						log.debug("Setting Letter Paper Size");
						pdf.setPageSize(11.0, 8.5);
					}
        		}
        		
        		
        		// write to the attribute byte array
        		report.print(pdf.getPrintJob());
				// The printer must be closed before the buffer is read, or the PDF is incomplete.
				pdf.close();
				bytes = buf.toByteArray();
			}
			else if (format.equalsIgnoreCase("HTML"))
			{
				ByteArrayOutputStream buf = new ByteArrayOutputStream();

				// write to the attribute byte array
				Builder builder = Builder.getBuilder(7, buf,
					".");
				builder.write(report);
				buf.close();
				return buf.toByteArray();
			}
			else if (format.equalsIgnoreCase("CSV"))
			{
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				DelimitedFormatter fmt = new DelimitedFormatter(buf);
				fmt.setDelimiter(",");
				fmt.setQuote("\"");
				Builder builder = new Builder(fmt);
				
                builder.write(report);
                buf.close();
				bytes = buf.toByteArray();
			}
		}
		catch (IOException ioe)
		{
			// Failures are only logged at debug level and the caller gets null.
			log.debug("Error while running getting Bytes[]: " + ioe, ioe);
		}
        return bytes;
    }

    /**
     * Helper method to convert a report into some format and write it to the
     * response stream. For HTML, the report page is written to the response
     * and the other files of the generated archive are kept in the session.
     * PARAMS:
     *  report     Report object to run.
     */
    public void displayReport(HttpServletRequest request, HttpServletResponse response, Object reportSheet, String format) throws IOException
    {
		ReportSheet report = (ReportSheet)reportSheet;
        
    	response.setHeader("Cache-Control", "no-cache");
		response.setDateHeader("max-age", 0);
		response.setDateHeader("Expires", 0);
		
        // Format match is case-sensitive here, unlike getBytes, so "pdf" writes nothing at all.
        if (format.equals("PDF"))
        {
			byte[] bytes = getBytes(report, format);
			response.setContentType("application/pdf");
	        // A failed PDF build returns null, and this line then throws NullPointerException.
	        response.setContentLength(bytes.length);
		    response.addHeader("Content-disposition", "inline; filename=report.pdf");	
		    response.addHeader("Expires", "Jan 1, 2000");	
	        
	        response.getOutputStream().write(bytes);
        }
		else if (format.equals("HTML"))
		{
			// if generate html doc, then we need to unzip the buffer
			byte[] bytes = getBytes(report, format);
			
			// Each zip entry is read fully into memory in 2048-byte chunks before being used.
			int DATA_BLOCK_SIZE = 2048;	
			ZipEntry ze;
			ZipInputStream sourceZipStream =
				new ZipInputStream(
					new ByteArrayInputStream(bytes));

			while ((ze = sourceZipStream.getNextEntry()) != null)
			{
				ByteArrayOutputStream targetStream =
					new ByteArrayOutputStream();
					
				int byteCount;
				byte[] data = new byte[DATA_BLOCK_SIZE];
				while ((byteCount = sourceZipStream.read(data, 0, DATA_BLOCK_SIZE))
					!= -1)
				{
					targetStream.write(data, 0, byteCount);
				}
			
				byte[] buf2 = targetStream.toByteArray();

				log.debug("Found zip file: " + ze.getName());
			
				// the report page goes to the response, every other file into the session
				if (ze.getName().equals("report.html"))
				{
					// we can output this to the response
					response.setContentType("text/html");
            		response.addHeader("Expires", "Jan 1, 2000");	
				
					// Fixup the HTML
					String html = targetStream.toString();
	
			//<IMG BORDER=0 WIDTH="1" HEIGHT="20" SRC="report43_coloring56pb36.jpg">
			// <IMG BORDER=0 SRC="rep41_header21pb11.gif"></td></tr>
	
					int p = 0;	
					// Each <IMG tag is rewritten in place and the search restarts one character
					// past its start, so tags already rewritten are passed over.
					do
					{
						p = html.indexOf("<IMG", p);
						if (p >= 0)
						{
							// Assumes every <IMG has a closing '>'; if not, substring throws.
							int e = html.indexOf(">", p);
							String start = html.substring(0, p);
							String ending = html.substring(e + 1);
							String img = html.substring(p, e);
							
							// chop off width ish
							int i = img.indexOf("WIDTH");
							// Drops WIDTH and whatever follows it, up to SRC when SRC comes later;
							// a tag without WIDTH is kept whole.
							if (i >= 0)
							{
								int s = img.indexOf("SRC=\"", i);
								img = img.substring(0, i) + (s >= 0 ? img.substring(s) : "");
							}
							img = img + " HSPACE=1 VSPACE=1>";
							
							i = img.indexOf("SRC=\"");
							e = img.indexOf("\"", i + 6);
							// Rebuilds the tag from its own pieces, so the SRC value is left
							// unchanged.
							img =
								img.substring(0, i + 6)
									+ img.substring(
										i + 6,
										e)
									+ img.substring(e);
							
							// now recreate buffer
							html = start + img + ending;
							
							// increment by 1 and keep going
							p++;
						}
	
					}
					while (p >= 0);
	
					// Content length is set after the writer has been written to and counts
					// characters, not bytes.
					response.getWriter().write(html);
					response.setContentLength(html.length());
				}
				else
				{
					// other files we can keep in client session
					// must turn the name into filename
					log.debug("Adding to session: " + ze.getName());
					// Images and other files are kept in the session under their zip entry name,
					// for later requests to serve.
					request.getSession().setAttribute(ze.getName(), buf2);
				}
			}
			sourceZipStream.close();
		}
		else if (format.equals("CSV"))
		{
			byte[] bytes = getBytes(report, format);
			response.setContentType("text/csv");
            response.setContentLength(bytes.length);
			response.addHeader("Content-disposition", "attachment; filename=report.csv");	
            response.addHeader("Expires", "Jan 1, 2000");	
            response.getOutputStream().write(bytes);
		}
    }
}
