package com.brarotro.scrittura;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.LinkRef;
import javax.sql.DataSource;

import com.brarotro.scrittura.util.NVLHelper;

/**
 * The server's database for tests: OpenEJB embedded with the DataSource "scrittura" (H2 in
 * MSSQLServer mode, schema applied), bound under the plain name the code looks up.
 */
public final class TestDb {
	private static DataSource ds;

	public static synchronized DataSource start() throws Exception {
		// Made once per JVM. DB_CLOSE_DELAY=-1 keeps the in-memory database alive between
		// connections.
		if (ds != null) return ds;
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.core.LocalInitialContextFactory");
		Properties p = new Properties();
		p.put("scrittura", "new://Resource?type=DataSource");
		p.put("scrittura.JdbcDriver", "org.h2.Driver");
		p.put("scrittura.JdbcUrl", "jdbc:h2:mem:scrittura;MODE=MSSQLServer;DB_CLOSE_DELAY=-1");
		InitialContext ctx = new InitialContext(p);
		// Also bound under the plain name "scrittura", which is the name the code looks up.
		ctx.bind("scrittura", new LinkRef("openejb:Resource/scrittura"));
		ds = (DataSource) ctx.lookup("scrittura");
		try (InputStream in = TestDb.class.getResourceAsStream("/scrittura-schema.sql");
				Connection con = ds.getConnection(); Statement st = con.createStatement()) {
			// Comment lines are dropped before splitting on ';', so a ';' in a comment cannot cut
			// a statement in two.
			for (String sql : new String(in.readAllBytes(), "UTF-8").replaceAll("(?m)^--.*$", "").split(";"))
				if (sql.trim().length() > 0) st.execute(sql);
		}
		return ds;
	}

	/** NVLHelper reads the database type from the config once; tests set what it would read. */
	public static void setOracle(boolean oracle) throws Exception {
		// Writes the private static field in which NVLHelper keeps the database type, so a test
		// can choose Oracle or not.
		java.lang.reflect.Field f = NVLHelper.class.getDeclaredField("isOracleB");
		f.setAccessible(true);
		f.set(null, Boolean.valueOf(oracle));
	}
}
