package com.brarotro.scrittura.util;

import com.brarotro.jsp.DocManagerFetcher;
import com.brarotro.jsp.IpiWarConfig;
import com.brarotro.jsp.JspRunner;
import com.brarotro.scrittura.config.ScritturaConfig;
import com.brarotro.scrittura.remote.ProductInstanceLocal;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Category;

/**
 * Runs JSP templates in memory through a shared, static JspRunner that the static initializer
 * configures once.
 */
public class RunInternalJsp
{
	static Category log = Category.getInstance(RunInternalJsp.class);
	static JspRunner jspc;

	public static String webbase; // base path on disk where pages are run
	static String template; // base path with fall back for when doc manager not active
	static String ipijspengine;	
	static boolean bUseDocManagerForJsp;
	
	
	static
	{
		// Any failure here is rethrown as RuntimeException, so loading this class fails.
		init();
	}
	
	public static void init()
	{
		jspc = new JspRunner();

		int compileTimeout = 60;
		webbase = ScritturaConfig.getInstance().getScratchpad();
		template = ScritturaConfig.getInstance().getScratchpadTemplate();
		ipijspengine = null;
		bUseDocManagerForJsp = ScritturaConfig.getInstance().getTemplatesInDocManager();
		DocManagerFetcher.retryTime = ScritturaConfig.getInstance().getTemplateRecheck();
		DocManagerFetcher.webBasePath = webbase;
		if (bUseDocManagerForJsp)
		{
			log.info("Templates will be taken from DocManager");
			log.info("Scratchpad folder: " + webbase);
		}
		
		// Set up the JSP's context
		try
		{
			// first lets, if we are up, create the war folder if it doesn't exist
			if (bUseDocManagerForJsp)
			{
				// Creates the web app folder in the scratchpad from the template folder, only when
				// templates come from DocManager.
				IpiWarConfig.CreateWebAppFolder(webbase, template);
			}
			
			jspc.setCompileTimeout(compileTimeout);
			// JSP pages resolve against the scratchpad, the same folder DocManagerFetcher writes
			// templates into.
			jspc.setUriroot(webbase); // check here to.. it is important!!
			jspc.setSendErrorToClient(true); // if we do a redirect, we'l let it out java style
			jspc.setJspEngine(ipijspengine);
	
			jspc.init();
		}
		catch (Exception e)
		{
			log.warn("Error initializing JSP engine: " + e.getMessage(), e);
			throw new RuntimeException("Error initializaing JSP engine: " + e.getMessage());
		}
		
	}

	public static byte[] runPage(String url, HttpServletRequest request)
		throws IOException, ServletException
	{
		// When templates are not taken from DocManager no page is run and callers get null.
		if (!bUseDocManagerForJsp) return null;
		
		// The File objects built below are thrown away; the query string does not affect the run.
		int p = url.indexOf("?");
		if (p >= 0)
			new File(new File(webbase), url.substring(0, p));
		else
			new File(new File(webbase), url);

		byte[] ret = jspc.runPage(url, request, System.out);
		return ret;
	}
	
	public static byte[] genMemoryJspDoc(
		HttpServletRequest request,
		String doc,
		String isDefault,
		ProductInstanceLocal pi) throws IOException, ServletException
	{
		long tStart = System.currentTimeMillis();
		long rSize = 0;
		try
		{
			request.setAttribute("pi", pi);
			// Both flags are reset to FALSE first so values from an earlier use of the request do
			// not carry over.
			request.setAttribute("isDefault", Boolean.FALSE);
			request.setAttribute("isDiff", Boolean.FALSE);
	
			// check if this is a diff:
			String red = request.getParameter("r");
			if (red == null)
				red = "";
			// Parameter r=red also marks a diff, whatever isDefault says.
			if (red.equals("red"))
				request.setAttribute("isDiff", Boolean.TRUE);
	
			// check if default values or a diff are requested:
			if (isDefault.equals("true"))
			{
				log.debug("IsDefault = true");
				request.setAttribute("isDefault", Boolean.TRUE);
			}
			else if (isDefault.equals("diff"))
			{
				request.setAttribute("isDiff", Boolean.TRUE);
			}
	
			byte[] results = runPage(doc, request);
			
			if (results != null) rSize = results.length;
			return results;
		}
		finally
		{
			long tEnd = System.currentTimeMillis();
			// Timing is logged in finally, so failed runs are logged too; the size stays 0 if the
			// page failed.
			log.info("JSP Page " + request.getRequestURI() + " ran in: " + (tEnd-tStart) + " milis, produced " + rSize + "bytes");
		}
	}
}
