package com.brarotro.scrittura;

import com.brarotro.scrittura.remote.IpiScritturaFactoryUtil;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.LinkRef;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.openejb.loader.SystemInstance;
import org.apache.openejb.server.ejbd.EjbServer;
import org.apache.openejb.server.httpd.ServerServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Starts the Scrittura server: the H2 database (TCP on 127.0.0.1, kept in the folder scrittura.db.dir), the beans of META-INF/ejb-jar.xml
 * in embedded OpenEJB with their resources and WebLogic-style global names, the web port (local-port
 * of scrittura3-config.xml, context /scrittura, remote EJB calls at /scrittura/ejb, the files of
 * scrittura.home/images at /scrittura/images, the reports of 002_reports at /scrittura/controller
 * when on the class path), then stores the configuration of scrittura.home into the document manager
 * and loads it, which runs its startup classes. Runs until stopped.
 *
 * Users, passwords and groups (= roles) come from the login files of the home's users/ folder, which must be
 * on the class path. Settings (system properties): scrittura.home, scrittura.db.dir (the home's db/ folder),
 * scrittura.db.port (9092), scrittura.smtp.host
 * (localhost), scrittura.smtp.port (25).
 */
public class ScritturaServer {

	private static final Category log = Category.getInstance(ScritturaServer.class);

	private static Server jetty;

	public static void main(String[] args) throws Exception {
		if (System.getProperty("log4j.configuration") == null)
			BasicConfigurator.configure();
		start();
		log.info("Scrittura server ready");
		jetty.join();
	}

	public static void start() throws Exception {
		String home = System.getProperty("scrittura.home", "/opt/scrittura3");
		String port = localPort(home);
		String dbPort = System.getProperty("scrittura.db.port", "9092");
		String dbDir = System.getProperty("scrittura.db.dir", new File(home, "db").getPath());
		// DB_CLOSE_DELAY=-1 keeps the database open after the last connection closes.
		// "./scrittura" is resolved against the -baseDir given below, so the files live in dbDir.
		String dbUrl = "jdbc:h2:tcp://127.0.0.1:" + dbPort + "/./scrittura;MODE=MSSQLServer;DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE"; // VALUE: a column name of the given SQL

		// Must be set before the TCP server is created, so that it binds to the loopback address
		// only.
		System.setProperty("h2.bindAddress", "127.0.0.1");
		// -ifNotExists lets the first TCP connection create the database; without it, applySchema
		// could not connect to a fresh dbDir.
		org.h2.tools.Server.createTcpServer("-tcpPort", dbPort, "-ifNotExists", "-baseDir", dbDir).start();
		// The tables must exist before OpenEJB builds the data source and deploys the beans that
		// use them.
		applySchema(dbUrl);

		Properties p = new Properties();
		p.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.core.LocalInitialContextFactory");
		p.put("openejb.ejbd.uri", "http://127.0.0.1:" + port + "/scrittura/ejb");
		// getResource gives null when the file is not on the class path, so startup stops here
		// with a NullPointerException.
		p.put("java.security.auth.login.config", ScritturaServer.class.getClassLoader().getResource("scrittura-login.config").toExternalForm());
		p.put("ScritturaSecurity", "new://SecurityService?type=SecurityService");
		p.put("ScritturaSecurity.realmName", "ScritturaRealm");
		p.put("scrittura", "new://Resource?type=DataSource");
		p.put("scrittura.JdbcDriver", "org.h2.Driver");
		p.put("scrittura.JdbcUrl", dbUrl);
		p.put("scrittura.UserName", "sa");
		p.put("scrittura.Password", "");
		p.put("scrittura.JtaManaged", "true");
		p.put("ScritturaMail", "new://Resource?type=javax.mail.Session");
		p.put("ScritturaMail.mail.smtp.host", System.getProperty("scrittura.smtp.host", "localhost"));
		p.put("ScritturaMail.mail.smtp.port", System.getProperty("scrittura.smtp.port", "25"));
		p.put("ScritturaJmsRA", "new://Resource?type=ActiveMQResourceAdapter");
		p.put("ScritturaJmsRA.BrokerXmlConfig", "broker:(vm://localhost)?useJmx=false&persistent=false");
		p.put("ScritturaJmsRA.ServerUrl", "vm://localhost?waitForStart=20000&async=true");
		p.put("ScritturaJmsRA.DataSource", "");
		p.put("ScritturaQueueFactory", "new://Resource?type=javax.jms.QueueConnectionFactory");
		p.put("ScritturaQueueFactory.ResourceAdapter", "ScritturaJmsRA");
		// Each queue resource gets a destination of the same name. The names must match those
		// linked into the global namespace below.
		for (String queue : new String[] { "scrittura_tickets", "cron_jobs" }) {
			p.put(queue, "new://Resource?type=javax.jms.Queue");
			p.put(queue + ".destination", queue);
		}
		p.put("ScritturaMdbContainer", "new://Container?type=MESSAGE");
		p.put("ScritturaMdbContainer.ResourceAdapter", "ScritturaJmsRA");
		InitialContext ctx = new InitialContext(p);

		// the plain global names WebLogic gave
		for (String name : new String[] { "scrittura", "ScritturaMail", "ScritturaQueueFactory", "scrittura_tickets", "cron_jobs" })
			ctx.bind(name, new LinkRef("openejb:Resource/" + name));
		ctx.bind("java:/comp/env/jdbc/scrittura", new LinkRef("openejb:Resource/scrittura"));
		ctx.bind("javax/transaction/UserTransaction", new LinkRef("java:comp/UserTransaction"));
		ctx.bind("javax/transaction/TransactionManager", new LinkRef("java:comp/TransactionManager"));

		// one port, like WebLogic: remote EJB calls over HTTP, and the web pages of /scrittura
		EjbServer ejbServer = new EjbServer();
		Properties ep = new Properties();
		ep.put("openejb.ejbd.uri", p.get("openejb.ejbd.uri"));
		ejbServer.init(ep);
		// ServerServlet finds the EJB server through this registration, so it must happen before
		// Jetty starts.
		SystemInstance.get().setComponent(EjbServer.class, ejbServer);
		// parseInt throws when local-port is not a number.
		jetty = new Server(new InetSocketAddress("127.0.0.1", Integer.parseInt(port)));
		ServletContextHandler web = new ServletContextHandler(ServletContextHandler.SESSIONS);
		web.setContextPath("/scrittura");
		ServletHolder ejbd = new ServletHolder("ejbd-over-http", ServerServlet.class);
		ejbd.setInitParameter("activated", "true");
		web.addServlet(ejbd, "/ejb/*");
		// images of the home folder (signatures, template pictures), which the server fetches from itself
		ServletHolder images = new ServletHolder("images", DefaultServlet.class);
		images.setInitParameter("resourceBase", new File(home, "images").getAbsolutePath());
		// pathInfoOnly strips the servlet path, so /scrittura/images/a.png maps to
		// <home>/images/a.png.
		images.setInitParameter("pathInfoOnly", "true");
		web.addServlet(images, "/images/*");
		web.addServlet("com.brarotro.scrittura.web.Controller", "/*");
		web.getServletHandler().setStartWithUnavailable(true); // the pages (002_reports) may be off the class path, as in 001's tests
		jetty.setHandler(web);
		// Jetty must be running before setConfig, because the configuration's images are fetched
		// from this server.
		jetty.start();

		// the empty database gets the configuration of the home folder (ScritturaAdmin.setConfig), which loads it
		IpiScritturaFactoryUtil.getFactory().getScritturaAdminHome().create().setConfig(home);
	}

	/** local-port of the home's scrittura3-config.xml, 7001 when absent */
	private static String localPort(String home) throws Exception {
		// Throws when the config file is missing. getAttribute gives "" rather than null for an
		// absent attribute, hence the length test.
		String port = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File(home, "config/scrittura3-config.xml")).getDocumentElement().getAttribute("local-port");
		return port.length() > 0 ? port : "7001";
	}

	/** runs scrittura-schema.sql when the database has no tables yet */
	private static void applySchema(String dbUrl) throws Exception {
		// Only SCRITTURA_PRODINST is checked. When it exists, nothing in the script runs, even if
		// other tables are missing.
		try (Connection con = DriverManager.getConnection(dbUrl, "sa", "");
				ResultSet rs = con.getMetaData().getTables(null, null, "SCRITTURA_PRODINST", null);
				Statement st = con.createStatement()) {
			if (rs.next())
				return;
			try (InputStream in = ScritturaServer.class.getResourceAsStream("/scrittura-schema.sql")) {
				// Only whole lines starting with "--" are dropped. Splitting on ";" means no
				// statement may hold a semicolon, even inside a string literal. The bytes are
				// decoded with the platform charset.
				for (String sql : new String(in.readAllBytes()).replaceAll("(?m)^--.*$", "").split(";"))
					if (sql.trim().length() > 0)
						st.execute(sql);
			}
		}
	}
}
