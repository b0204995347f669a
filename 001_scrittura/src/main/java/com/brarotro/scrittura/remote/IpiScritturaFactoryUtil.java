/*
 * Keeps the local and remote factory homes in static fields, so a naming lookup happens only when
 * no home is cached or the cached one fails. Each getter first calls create on the cached home and
 * probes it with one home getter. On any exception it calls IpiScritturaFactoryBean.clearCache and
 * looks the home up again, trying the java:comp/env name first and the plain ejb name second. All
 * failures are wrapped in FactoryException, and the naming context is closed in finally.
 */
package com.brarotro.scrittura.remote;

import com.brarotro.scrittura.prodinst.IpiScritturaFactoryBean;
import com.brarotro.tools.remote.FactoryException;

import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.rmi.PortableRemoteObject;

/**
 * This class is a singleton style home finder.  It keeps the home
 * in a static to avoid repeated lookups through the naming context.
 * The static is overwritten though, if creating from the cached home
 * fails.
 */
public final class IpiScritturaFactoryUtil
{
	private static LocalIpiScritturaFactoryHome home = null;
	public static LocalIpiScritturaFactory getFactory() throws FactoryException
	{
		InitialContext ic = null;
		
		try
		{
			if(home != null)
			{
				try
				{
					LocalIpiScritturaFactory c = home.create();
					// The probe makes a stale home fail here, inside the catch that triggers the
					// reload, rather than later in the caller.
					c.getProductInstanceLocalHome();
					return c;										
				}catch(Exception e) //cached home failed, reload home
				{
					IpiScritturaFactoryBean.clearCache();
				}
			}
			
			ic = new InitialContext();
			Object obj;
			try
			{				
		 		// Any exception from the first lookup, not only a missing name, falls back to the
		 		// second name.
		 		obj = ic.lookup("java:comp/env/ejb/IpiScritturaFactory");
			}catch(Exception e)					
			{
				obj = ic.lookup("ejb/IpiScritturaFactory");
			}

			home = (LocalIpiScritturaFactoryHome) PortableRemoteObject.narrow(
					obj, LocalIpiScritturaFactoryHome.class);
			return home.create();			
		}catch(Exception e)
		{
			throw new FactoryException(e);
		}finally
		{
			if(ic != null)
			{
				try{ ic.close(); }catch(Exception e){}
			}
		}		
	}

	private static IpiScritturaFactoryHome rhome = null;
	public static IpiScritturaFactory getRemoteFactory() throws FactoryException
	{
		InitialContext ic = null;
		
		try
		{
			if(rhome != null)
			{
				try
				{
					IpiScritturaFactory c = rhome.create();
					c.getProductInstanceHome();
					return c;										
				}catch(Exception e) //cached home failed, reload home
				{
					IpiScritturaFactoryBean.clearCache();
				}
			}
			
			ic = new InitialContext();
			Object obj;
			try
			{							
				obj = ic.lookup("java:comp/env/ejb/IpiScritturaFactoryRemote");
			}catch(NameNotFoundException e)
			{
				try
				{
					obj = ic.lookup("ejb/IpiScritturaFactoryRemote");
				}catch(NameNotFoundException e2)
				{
					// When both names are missing, the exception from the first lookup is the one
					// reported.
					throw e;
				}				
			}

			rhome = (IpiScritturaFactoryHome) PortableRemoteObject.narrow(
					obj, IpiScritturaFactoryHome.class);
			return rhome.create();			
		}catch(Exception e)
		{
			throw new FactoryException(e);
		}finally
		{
			if(ic != null)
			{
				try{ ic.close(); }catch(Exception e){}
			}
		}		
	}
}
