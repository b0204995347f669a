package com.brarotro.scrittura.util;

import com.brarotro.jsp.DocManagerFetcher;
import com.brarotro.scrittura.remote.ProductInstanceLocal;
import com.brarotro.tools.cache.Cache;
import com.brarotro.tools.perf.Monitor;
import com.brarotro.xml.WordMLDocument;

import java.io.File;
import java.io.IOException;

import javax.naming.InitialContext;
import javax.servlet.ServletException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

import org.apache.log4j.Category;

/**
 * Generates WordML documents from templates cached by name and timestamp.
 */
public class RunInternalWordML
{
	private static Category log = Category.getInstance(RunInternalWordML.class);
	private static Cache.CacheHandle handle = new Cache.CacheHandle("WordML templates", false, Cache.CACHED_TRADES);

	/**
	 * Runs the given template and generates the document in memory.
	 * @param doc Template name to Run
	 * @param pi product instance to generate the document for
	 * @throws IOException
	 * @throws ServletException
	 */
	public static WordMLDocument genMemoryWordMLDoc(
		String doc,
		ProductInstanceLocal pi) throws IOException, ServletException
	{
		long tStart = System.currentTimeMillis();
		long rSize = 0;
		
		InitialContext ic = null;
		Monitor.MonitorStop monitor = Monitor.start("RunInternalWordML.genMemoryWordMLDoc", "jtaXA");
		try
		{
			ic = new InitialContext();
			WordMLDocument wordml = RunInternalWordML.getWordMLTemplate(doc);

			// generation runs inside its own JTA transaction, so start one here
			UserTransaction utx = null;
			TransactionManager tman =
				(TransactionManager) ic.lookup("javax/transaction/TransactionManager");
			// Any caller transaction is suspended so the generation runs in a transaction of its
			// own.
			Transaction trans = tman.getTransaction();

			// if there isn't a current transaction then just start a new one    
			if (trans != null)
			{
				trans = tman.suspend(); // otherwise suspend and resume later
			}

			try
			{
				utx =
					(UserTransaction) new InitialContext().lookup(
						"javax/transaction/UserTransaction");
				// look up the user tx.
				utx.begin();
		
				// The transaction is always rolled back, so nothing the generation writes is
				// committed; only the in-memory document is returned.
				try
				{
					wordml.generateDocument(pi, false, false);
		
					return wordml;
				}
				catch (Exception e)
				{
					log.error("Error in document generation: " + e.getMessage(), e);
					throw new ServletException("Error in document generation: " + e.getMessage() + "(" + doc + ")");
				}
				finally
				{
					// and roll back
					utx.rollback();
				}
		
			}
			finally
			{
				// The suspended caller transaction is resumed whether generation succeeded or
				// failed.
				if (trans != null)
				{
					tman.resume(trans);
				}
			}
		}
		catch (Exception e)
		{
			// Every failure, generation errors included, reaches the caller as a ServletException
			// naming the template.
			log.error("Error in finding template: " + doc + ":" + e.getMessage(), e);
			throw new ServletException("Error in finding template: " + doc + ":" + e.getMessage());
		}
		finally
		{
			if (ic != null)
			{
				try { ic.close(); }
				catch (Exception e) { }
			}
			
			monitor.stop();
			
			long tEnd = System.currentTimeMillis();
			// rSize is never changed, so this always reports 0 bytes.
			log.debug("WordML doc generation: " + doc + " ran in: " + (tEnd-tStart) + " milis, produced " + rSize + "bytes");
		}
	}


	public static WordMLDocument getWordMLTemplate(String doc)
	{
		File template = null;
		WordMLDocument cached = (WordMLDocument)handle.getCache().get(doc);
		
		// The DocManager copy is fetched into the scratchpad first; if that file is missing the
		// local template folder is used instead.
		if (RunInternalJsp.bUseDocManagerForJsp)
		{
			try
			{
				DocManagerFetcher.getJspFromDocManager(doc, RunInternalJsp.webbase);
				template = new File(RunInternalJsp.webbase + File.separatorChar + doc);
			}
			catch (Exception e)
			{
				log.error("Error while fetching template from docmgr", e);
				throw new RuntimeException("Page not found: " + doc);
			}
		}
		
		if (template == null || ! template.exists())
		{
			template = new File(RunInternalJsp.template + File.separatorChar + doc);
		}
		
		// if it is not in the cache
		try
		{
			// either we do not find it in cache, or the local template is outdated
			if ((cached == null ) || (cached.getTimestamp() != template.lastModified()))
			{
				// read the template out, using the current timestamp to check template
				WordMLDocument wordml = new WordMLDocument(doc, template, true, template.lastModified());
				// clean the template
				wordml.cleanTemplate();

				// put it in the cache
				handle.getCache().put(doc, wordml);
				// Callers always get a clone, so generation never changes the cached cleaned
				// template.
				return wordml.cloneTemplate();
			}
			return cached.cloneTemplate();
		}
		catch (Exception e)
		{
			log.error("Exception while reading:" + template, e);
			throw new RuntimeException("Page not found: " + doc);
		}
	}

}
