// Stands in for WebLogic's weblogic.common.T3User: the user and password a client passes to the
// server as its JNDI SECURITY_CREDENTIALS; weblogic.jndi.WLInitialContextFactory reads them.
package weblogic.common;

public class T3User {

	private final String username;
	private final String password;

	public T3User(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
