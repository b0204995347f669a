// Stands in for WebLogic's client JNDI factory weblogic.jndi.WLInitialContextFactory: hands
// t3://host:port (as http://host:port/scrittura/ejb, the server's ejbd-over-HTTP entry) and the
// caller's user and password on to OpenEJB's client RemoteInitialContextFactory; a remote client's
// javax/transaction/UserTransaction is a client-side one.
package weblogic.jndi;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;
import javax.transaction.UserTransaction;
import javax.transaction.xa.XAException;

import org.apache.geronimo.transaction.manager.TransactionManagerImpl;

import org.apache.openejb.client.RemoteInitialContextFactory;

import weblogic.common.T3User;

public class WLInitialContextFactory implements InitialContextFactory {
	private static UserTransaction clientTransactions;

	public Context getInitialContext(Hashtable env) throws NamingException {
		Hashtable openejb = new Hashtable(env);
		String url = (String) env.get(Context.PROVIDER_URL);
		if (url != null)
			openejb.put(Context.PROVIDER_URL, "http://" + url.substring(url.indexOf("://") + 3) + "/scrittura/ejb");
		// A T3User may also come from the JVM-wide system properties (AdminUtils puts it there),
		// which InitialContext does not copy into the environment.
		Object credentials = env.containsKey(Context.SECURITY_CREDENTIALS)
				? env.get(Context.SECURITY_CREDENTIALS)
				: System.getProperties().get(Context.SECURITY_CREDENTIALS);
		if (credentials instanceof T3User) {
			openejb.put(Context.SECURITY_PRINCIPAL, ((T3User) credentials).getUsername());
			openejb.put(Context.SECURITY_CREDENTIALS, ((T3User) credentials).getPassword());
		}
		// inside the server (CronJob's t3://localhost) the server's own naming serves, local homes included
		if ("org.apache.openejb.core.LocalInitialContextFactory".equals(System.getProperty(Context.INITIAL_CONTEXT_FACTORY))) {
			if (!openejb.containsKey(Context.SECURITY_PRINCIPAL))
				openejb.remove(Context.SECURITY_CREDENTIALS);
			return new org.apache.openejb.core.LocalInitialContextFactory().getInitialContext(openejb);
		}
		// OpenEJB's remote naming serves no UserTransaction and its calls carry none: the client gets a
		// transaction manager of its own (Geronimo's, which openejb-core brings), and each server
		// call made inside its transaction still commits on the server by itself
		openejb.put(Context.INITIAL_CONTEXT_FACTORY, RemoteInitialContextFactory.class.getName());
		return new InitialContext(openejb) {
			public Object lookup(String name) throws NamingException {
				return name.equals("javax/transaction/UserTransaction") ? clientTransactions() : super.lookup(name);
			}
		};
	}

	private static synchronized UserTransaction clientTransactions() throws NamingException {
		try {
			if (clientTransactions == null)
				clientTransactions = new TransactionManagerImpl();
			return clientTransactions;
		} catch (XAException e) {
			throw (NamingException) new NamingException("No client transactions: " + e).initCause(e);
		}
	}
}
