/*
 * Renders an inetsoft ReportSheet as PDF, zipped HTML or CSV bytes and streams the result into a
 * servlet response. getBytes produces the bytes for one format, and displayReport calls it, sets
 * the content type and headers, and writes the body. For HTML it unpacks the zip, rewrites the IMG
 * tags in report.html before sending it, and puts every other entry into the HTTP session instead
 * of the response.
 */
package com.brarotro.scrittura.util;

import inetsoft.report.ReportSheet;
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
 * Common operations for report creation and publishing
 */
public final class ReportDisplayHelper {
  
private static Category log = Category.getInstance(ReportDisplayHelper.class);

  public ReportDisplayHelper() {
    super();
  }
  
  // ----------------------------

  /**
   * Get content bytes of the report
   * 
   * @param report
   * @param format
   * @return array of bytes, or null for an unknown format
   */
  public static byte[] getBytes(ReportSheet report, String format) throws IOException {

    // For Acrobat PDF...

    if (format.equalsIgnoreCase("PDF")) {
       ByteArrayOutputStream buf = new ByteArrayOutputStream();
       PDF4Printer pdf = new PDF4Printer(buf);
 
       pdf.setCompressImage(true);
       pdf.setCompressText(true);
       // Only the exact property value "Landscape" changes the layout; a missing or differently
       // spelled Orientation leaves the printer defaults.
       String orient = report.getProperty("Orientation");
       if (orient != null && orient.equals("Landscape")) {
         // landscape orientation
         pdf.setOrientation(0);
         pdf.setPageSize(11.0, 8.5);
       }
       report.print(pdf.getPrintJob());
       pdf.close();
       byte[] bytes = buf.toByteArray();
       
       return bytes;

    }
    
    if(format.equalsIgnoreCase("HTML")) {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      // zipped HTML output
      Builder builder = Builder.getBuilder(7, buf, ".");
      builder.write(report);
      buf.close();
      return buf.toByteArray();

    }
    
    if(format.equalsIgnoreCase("CSV")) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        
        DelimitedFormatter fmt = new DelimitedFormatter(buf);
        // Fields are separated by commas and quoted with double quotes.
        fmt.setDelimiter(","); //$NON-NLS-1$
        fmt.setQuote("\""); //$NON-NLS-1$
        Builder builder = new Builder(fmt);
        builder.write(report);
        buf.close();
        byte[] bytes = buf.toByteArray();
        
        return bytes;

      }

    // Any other format yields null. Matching here ignores case, but displayReport compares
    // exactly, so "pdf" gets no body from displayReport.
    return null;
  }

  // ----------------------------

  /**
   * Obtain a report in a given format
   * @param request
   * @param response
   * @param report
   * @param format
   */
  public static void displayReport(HttpServletRequest request, HttpServletResponse response,
      ReportSheet report, String format) throws IOException {

    //reset the cache and expires
    response.setHeader("Cache-Control", "no-cache");
    // A date header of 0 is the start of the epoch, so the response counts as already expired.
    response.setDateHeader("max-age", 0);
    response.setDateHeader("Expires", 0);

    if (format.equals("PDF")) {
       byte[] bytes = getBytes(report, format);
       response.setContentType("application/pdf");
       response.setContentLength(bytes.length);
       response.addHeader("Content-disposition", "inline; filename=report.pdf");
       response.addHeader("Expires", "Jan 1, 2000");
       response.getOutputStream().write(bytes);

    }
    else if (format.equals("HTML")) {
      byte[] bytes = getBytes(report, format);
      int DATA_BLOCK_SIZE = 2048;
      // The builder output is a zip archive, and each entry is read fully into memory in 2048-byte
      // blocks before it is dispatched by name.
      ZipInputStream sourceZipStream = new ZipInputStream(new ByteArrayInputStream(bytes));
      ZipEntry ze;
      while((ze = sourceZipStream.getNextEntry()) != null) {
        ByteArrayOutputStream targetStream = new ByteArrayOutputStream();
        byte[] data = new byte[DATA_BLOCK_SIZE];
        int byteCount;
        // copy out the current entry
        while ((byteCount = sourceZipStream.read(data, 0, DATA_BLOCK_SIZE)) != -1) {
            targetStream.write(data, 0, byteCount);
        }
        byte buf2[] = targetStream.toByteArray();

        log.debug("Found zip file: " + ze.getName());
        // Only the entry named report.html becomes the response body; every other entry goes into
        // the session.
        if(ze.getName().equals("report.html")) {
          response.setContentType("text/html");
          response.addHeader("Expires", "Jan 1, 2000");
          String html = targetStream.toString();
          int p = 0;
          do {
            // For each IMG tag, WIDTH and what follows it up to a later SRC are dropped and spacing
            // attributes appended. After that the SRC value is located inside the remaining text.
            p = html.indexOf("<IMG", p);
            if(p >= 0) {
              int e = html.indexOf(">", p);
              String start = html.substring(0, p);
              String ending = html.substring(e+1);
              String img = html.substring(p, e);
              int i = img.indexOf("WIDTH");
              if (i >= 0) {
                int s = img.indexOf("SRC=\"", i);
                // For <IMG WIDTH=10 BORDER=0 SRC="a.gif" the text from WIDTH up to SRC is cut,
                // leaving <IMG SRC="a.gif". If no SRC follows WIDTH, everything from WIDTH on is
                // cut.
                img = img.substring(0, i) + (s >= 0 ? img.substring(s) : "");
              }
              img = img + " HSPACE=1 VSPACE=1>";
              i = img.indexOf("SRC=\"");
              e = img.indexOf("\"", i+6);
              img = img.substring(0, i+6) + img.substring(i+6, e) +
                img.substring(e);
              html = start + img + ending;
              // Advancing p by one moves the search past this tag's start, so the next indexOf
              // finds the following IMG and the loop ends when none is left.
              ++p;

            }

          } while(p >= 0);
          response.getWriter().write(html);
          response.setContentLength(html.length());

        }
        else {
          log.debug("Adding to session: " + ze.getName());
          // Each non-HTML entry's raw bytes are stored as a session attribute named after its zip
          // entry.
          request.getSession().setAttribute(ze.getName(),
              buf2);

        }
      } // while
      // close the zip stream
      sourceZipStream.close();

    }
    else if (format.equals("CSV")) {
      byte[] bytes = getBytes(report, format);
      response.setContentType("text/csv");
      response.setContentLength(bytes.length);
      // The attachment disposition asks the browser to save report.csv, while the PDF branch sends
      // its file inline.
      response.addHeader("Content-disposition", "attachment; filename=report.csv");
      response.addHeader("Expires", "Jan 1, 2000");
      response.getOutputStream().write(bytes);

     }

  }

}
