/*
 * Converts a web page to PDF by running the external htmldoc program and collecting its standard
 * output. topdf builds the argument array through parseCommandLine, then reads the process output
 * in chunks. It rejects output that does not start with %PDF, stops at a size cap and joins the
 * chunks into one array. main is a command-line entry that takes the page address from CGI-style
 * system properties or from its single argument.
 */
package com.brarotro.scrittura.util;

import com.brarotro.scrittura.remote.GenerationException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.log4j.Category;

public final class HtmlToPdf
{
	private static Category log =  Category.getInstance(HtmlToPdf.class);
	
	public static byte[] topdf(String url, String cmd) throws GenerationException {
		int totalBytes = 0;
		log.debug("PDF Doc URL (no quotes)='"+url+"'");
		// A null or empty cmd selects this default option string; parseCommandLine appends url
		// after it.
		if (cmd == null || cmd.length()==0 ) cmd = "--encryption --quiet --no-jpeg -t pdf13 --left 36 --right 36 --permissions print --header t./ --footer .D.";
		String[] command = parseCommandLine(cmd, url);
		Runtime runtime = Runtime.getRuntime();
		try {
		    log.debug("Calling htmldoc");
			Process process = runtime.exec(command);
		    log.debug("htmldoc returned");
		    InputStream input = process.getInputStream();
		    byte[] buffer = new byte[8192];
		    int bytes = 0;
		    ArrayList allbytes = new ArrayList();
		    
		    // The loop ends when read returns 0 or -1; only the first chunk, read while totalBytes
		    // is still 0, is checked for the four-byte %PDF signature.
		    while ((bytes = input.read(buffer)) > 0) {
		    	// Have to copy byte array because it is reused by subsequent calls to read
		    	byte[] b = new byte[bytes];
				System.arraycopy(buffer,0,b,0,bytes);
			    allbytes.add(b);
			    if (totalBytes==0 && (b[0] != '%' || b[1] != 'P' || b[2] != 'D' || b[3] != 'F'))
			    {
			    	// not pdf detected
			    	process.destroy();
			    	log.warn("PDF Not Generated: "+new String(b));
			    	// This GenerationException is caught by the catch below and rethrown with its
			    	// message prefixed by Error running htmldoc.
			    	throw new GenerationException("PDF Not Generated");
			    }
		    	totalBytes += bytes;
				
		    	// Check to see if stream is getting too big - do this to protect against huge streams
				if (totalBytes > 50000000) {
					log.warn("PDF File > 50MB, terminating conversion");
					try {
						process.destroy();
					} catch (RuntimeException re) {
					} catch (Exception e) {
					}
					// Once the total passes 50,000,000 bytes the loop exits, and the chunks read
					// so far, including the one that crossed the limit, are returned.
					break;
				}
		    }

		    log.debug("HtmlDoc generated "+totalBytes+" bytes of output");
		    bytes = 0;
		    buffer = new byte[totalBytes];
		    for (Iterator i=allbytes.iterator(); i.hasNext();) {
		    	byte[] b = (byte[]) i.next();
				System.arraycopy(b,0,buffer,bytes,b.length);
			    bytes += b.length;
		    }
		    return buffer;
		} catch (Exception e) {
			throw new GenerationException("Error running htmldoc: "+e.getMessage());
		}

	}
	
	// Main used mostly for testing so doesn't see input from servlet argument, but use Server_Name+Server_Port + Path_Info
	public static void main(String[] args) throws GenerationException {
		// Values of SERVER_NAME, SERVER_PORT and PATH_INFO of host, 8080 and /r, plus QUERY_STRING
		// a=1, give the http address host:8080/r?a=1; if any of the first three is missing,
		// exactly one argument is required, and the PDF bytes are discarded.
		String filename;
		String server_name, server_port, path_info, query_string;
		if (((server_name = System.getProperty("SERVER_NAME")) != null) &&
			((server_port = System.getProperty("SERVER_PORT")) != null) && 
			((path_info = System.getProperty("PATH_INFO")) != null)) {
				filename = "http://"+server_name+":"+server_port+path_info;
				if ((query_string = System.getProperty("QUERY_STRING")) != null) {
					filename = filename+"?"+query_string;
				}
		} else {
			if (args.length != 1) {
				System.err.print("Usage: htmldoc.class filename\n");
				return;
			}
			filename = args[0];
		}
		topdf(filename, null);
	}
	
	/**
	 * Builds the exec array: htmldoc, each space-separated token of cmd, then --webpage and url,
	 * e.g. cmd "-t pdf13  --quiet" gives [htmldoc, -t, pdf13, --quiet, --webpage, url]; repeated
	 * spaces add no empty tokens.
	 */
	static String[] parseCommandLine(String cmd, String url) {
		ArrayList parts = new ArrayList();
		parts.add("htmldoc");
		StringTokenizer tok = new StringTokenizer(cmd, " ");
		while (tok.hasMoreTokens()) {
			String part = tok.nextToken();
			part = part.trim();
			if (part.length() > 0) {
				parts.add(part);
			}
		}
		parts.add("--webpage");
		parts.add(url);
		log.debug("Generating PDF: "+parts);
		String[] command = new String[parts.size()];
		for (int i=0; i< parts.size();i++) command[i] = (String)parts.get(i);
		return command;
	}
}
