/*
 * Verifies that the configuration is loaded, then that the local and remote product instance
 * homes, the workflow client home and the docmgr resource local home can be obtained, and finally
 * that the local HTTP controller answers. Success is recorded in the static checkOk, so later
 * constructions return at once. A failure throws out of the constructor and leaves checkOk false,
 * so the next construction repeats all the checks.
 */
package com.brarotro.scrittura.util;

import com.brarotro.docmgr.remote.IpiDocmgrFactoryUtil;
import com.brarotro.scrittura.config.ScritturaConfig;
import com.brarotro.scrittura.remote.IpiScritturaFactoryUtil;
import com.brarotro.workflow.remote.IpiWorkflowFactoryUtil;

import java.io.IOException;
import java.net.URL;

import org.apache.log4j.Category;

public class ScritturaJndiChecker
{
	private static Category log = Category.getInstance(ScritturaJndiChecker.class);
	
	static boolean checkOk = false;
	
	public ScritturaJndiChecker() throws Exception
	{	
		if (checkOk) return;
		
		if (! ScritturaConfig.isLoaded())
		{
			throw new Exception("Config not loaded yet.");
		}
		
		log.debug("JndiChecker Started");
		
		try
		{
			IpiScritturaFactoryUtil.getFactory().getProductInstanceLocalHome();
		}
		catch (Exception e)
		{
			log.warn("Failed to obtain ProductInstance local Home from LocalIpiScritturaFactory", e );
			throw e;
		}

		try
		{
			IpiScritturaFactoryUtil.getFactory().getProductInstanceHome();
		}
		catch (Exception e)
		{
			log.warn("Failed to obtain ProductInstance remote Home from LocalIpiScritturaFactory", e );
			throw e;
		}

		try
		{
			IpiWorkflowFactoryUtil.getFactory().getWorkflowClientHome();
		}
		catch (Exception e)
		{
			log.warn("Failed to obtain WorkflowClient Home from Local IpiWorkflowFactory", e );
			throw e;
		}

		try
		{
			IpiDocmgrFactoryUtil.getFactory().getResourceLocalHome();
		}
		catch (Exception e)
		{
			log.warn("Failed to obtain the Resource Local Home from IpiDocmgrFactory", e );
			throw e;
		}

		try
		{
			log.debug("Checking http port");
			URL u = new URL(
				"http://localhost:" + ScritturaConfig.getInstance().getLocalPort() + "/scrittura/controller?e=menu");
			GenDoc.getInstance().getHttpDoc(u);
		}
		catch (IOException e)
		{
			// Other IOExceptions are ignored. Only a message containing this phrase after its
			// first character aborts the check.
			if (e.getMessage().indexOf("could not connect over HTTP to server") > 0) throw e;
		}

		log.debug("JndiCheck Complete");
		checkOk = true;
	}
	
}
