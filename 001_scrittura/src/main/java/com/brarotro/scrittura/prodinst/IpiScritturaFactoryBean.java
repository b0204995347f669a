/*
 * Hands out EJB homes by looking up fixed JNDI names through a new InitialContext, and caches each
 * home found in a static map shared by all instances. Each getter casts the cached object to its
 * home type. A name that is not bound, or whose lookup fails, yields null and is not cached, so
 * the next call looks it up again. clearCache empties the map, so every name is looked up afresh
 * on its next use.
 */
package com.brarotro.scrittura.prodinst;

import com.brarotro.scrittura.commandline.ScritturaAdminHome;
import com.brarotro.scrittura.remote.DocmgrScritturaProxyHome;
import com.brarotro.scrittura.remote.MessageTicketHome;
import com.brarotro.scrittura.remote.MessageTicketLocalHome;
import com.brarotro.scrittura.remote.ProductInstanceHome;
import com.brarotro.scrittura.remote.ProductInstanceLocalHome;
import com.brarotro.scrittura.remote.ReferenceHome;
import com.brarotro.scrittura.remote.ScritturaCronHome;

import java.util.HashMap;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;

import org.apache.log4j.Category;

/**
 * The session bean behind IpiScritturaFactory (remote) and LocalIpiScritturaFactory (local): hands out
 * the homes of the server's beans, looked up by their global names and kept in a static cache that
 * clearCache() empties. A home whose bean is not deployed comes back as null.
 */
public class IpiScritturaFactoryBean implements SessionBean {
	private static Category log = Category.getInstance(IpiScritturaFactoryBean.class);
	/**
	 * Maps a JNDI name to its home and is shared across threads. It is touched only inside the
	 * synchronized methods, so a lookup and its put happen as one step.
	 */
	private static HashMap homes = new HashMap();

	public static synchronized void clearCache() {
		homes.clear();
	}

	private static synchronized Object home(String name) {
		Object home = homes.get(name);
		// Only successful lookups are stored. An unbound name is logged at debug level and any
		// other failure as a warning; both return null to the caller.
		if (home == null) {
			try {
				home = new InitialContext().lookup(name);
				homes.put(name, home);
			} catch (NameNotFoundException e) {
				log.debug("No bean deployed as " + name);
			} catch (Exception e) {
				log.warn("Cannot look up " + name + ": " + e.getMessage());
			}
		}
		// The caller gets null for a missing bean and must check for it; the typed getters pass
		// that null through unchanged.
		return home;
	}

	public MessageTicketHome getMessageTicketHome() {
		return (MessageTicketHome) home("ejb/MessageTicket");
	}

	public ProductInstanceHome getProductInstanceHome() {
		return (ProductInstanceHome) home("ejb/ProductInstance");
	}

	public DocmgrScritturaProxyHome getDocmgrScritturaProxyHome() {
		return (DocmgrScritturaProxyHome) home("ejb/DocmgrScritturaProxy");
	}

	public ScritturaCronHome getScritturaCronHome() {
		return (ScritturaCronHome) home("ejb/ScritturaCron");
	}

	public ScritturaAdminHome getScritturaAdminHome() {
		return (ScritturaAdminHome) home("ejb.ScritturaAdmin");
	}

	public MessageTicketLocalHome getMessageTicketLocalHome() {
		return (MessageTicketLocalHome) home("ejb/MessageTicketLocal");
	}

	public LongStringHome getLongStringHome() {
		return (LongStringHome) home("ejb/LongStringLocal");
	}

	public VariableNameHome getVariableNameHome() {
		return (VariableNameHome) home("ejb/VariableNameLocal");
	}

	public ProductVariableHome getProductVariableHome() {
		return (ProductVariableHome) home("ejb/ProductVariableLocal");
	}

	public ProductInstanceLocalHome getProductInstanceLocalHome() {
		return (ProductInstanceLocalHome) home("ejb/ProductInstanceLocal");
	}

	public AnnotationHome getAnnotationHome() {
		return (AnnotationHome) home("ejb/AnnotationLocal");
	}

	public ReferenceHome getReferenceHome() {
		return (ReferenceHome) home("ejb/ReferenceLocal");
	}

	public void ejbCreate() {
	}

	public void setSessionContext(SessionContext ctx) {
	}

	public void ejbActivate() {
	}

	public void ejbPassivate() {
	}

	public void ejbRemove() {
	}
}
