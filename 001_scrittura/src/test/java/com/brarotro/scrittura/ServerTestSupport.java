package com.brarotro.scrittura;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * Starts the server once per test JVM as ScritturaServer.main does, on a copy of the sample home (its
 * paths into the sample home turned to the copy) with free ports of its own. Tests then talk to it as
 * clients do, at localhost:port.
 */
public class ServerTestSupport {

	/** the server's web port, once started */
	public static int port;

	/** the SMTP port of the ScritturaMail session: tests that mail run GreenMail there */
	public static int smtpPort;

	private static File home;

	public static synchronized File start() throws Exception {
		// home is set only after the server has started, so after a failed start the next call
		// tries again.
		if (home == null) {
			Path from = new File("src/main/home").toPath();
			Path to = Files.createTempDirectory("scrittura-home");
			try (Stream<Path> files = Files.walk(from)) {
				// Only files are copied, with their folders made as needed, so empty folders of
				// the sample home are left out.
				for (Path f : (Iterable<Path>) files::iterator)
					if (!Files.isDirectory(f))
						Files.copy(f, Files.createDirectories(to.resolve(from.relativize(f)).getParent()).resolve(f.getFileName()),
								StandardCopyOption.REPLACE_EXISTING);
			}
			port = freePort();
			Path config = to.resolve("config/scrittura3-config.xml");
			// Rewrites the web port and the paths into the sample home, so the server runs on the
			// copy at a free port.
			Files.writeString(config, Files.readString(config).replace("local-port=\"7001\"", "local-port=\"" + port + "\"").replace("001_scrittura/src/main/home", to.toString()));
			System.setProperty("scrittura.home", to.toString());
			System.setProperty("scrittura.db.port", Integer.toString(freePort()));
			System.setProperty("scrittura.db.dir", Files.createTempDirectory("scrittura-db").toString());
			smtpPort = freePort();
			System.setProperty("scrittura.smtp.port", Integer.toString(smtpPort));
			ScritturaServer.start();
			home = to.toFile();
		}
		return home;
	}

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			return s.getLocalPort();
		}
	}
}
