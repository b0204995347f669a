// Stands in for Sybase jConnect's com.sybase.jdbc2.jdbc.SybDriver: takes jdbc:sybase:Tds:host:port[/db]
// URLs and hands them on to H2's driver as a TCP connection to the H2 server on that host and port
// (database "./scrittura", in the server's scrittura.db.dir, unless the URL names one), in H2's MSSQLServer mode, Sybase's nearest.
package com.sybase.jdbc2.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class SybDriver implements Driver {

	private static final String PREFIX = "jdbc:sybase:Tds:";

	private final Driver h2 = new org.h2.Driver();

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		String hostPort = url.substring(PREFIX.length());
		String database = "./scrittura";
		// All text after the slash, '?' properties too, becomes the H2 database; jConnect parses
		// such properties.
		int slash = hostPort.indexOf('/');
		if (slash >= 0) {
			database = hostPort.substring(slash + 1);
			hostPort = hostPort.substring(0, slash);
		}
		return h2.connect("jdbc:h2:tcp://" + hostPort + "/" + database + ";MODE=MSSQLServer", info);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 5;
	}

	public int getMinorVersion() {
		return 5;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
