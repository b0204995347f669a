// Stands in for WebLogic's client JNDI factory weblogic.jndi.WLInitialContextFactory: hands
// t3://host:port (as http://host:port/scrittura/ejb, the server's ejbd-over-HTTP entry) and the
// caller's user and password on to OpenEJB's client RemoteInitialContextFactory.
package weblogic.jndi;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import org.apache.openejb.client.RemoteInitialContextFactory;

import weblogic.common.T3User;

public class WLInitialContextFactory implements InitialContextFactory {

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
		return new RemoteInitialContextFactory().getInitialContext(openejb);
	}
}
