package com.brarotro.scrittura;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * Starts the server once per test JVM as ScritturaServer.main does, on a copy of the sample home with
 * ports of the tests' own. Tests then talk to it as clients do, at localhost:PORT.
 */
public class ServerTestSupport {

	public static final int PORT = Integer.getInteger("test.port", 17301);

	/** the port of the ScritturaMail session: tests that mail run GreenMail here */
	public static final int SMTP_PORT = Integer.getInteger("test.smtp.port", 17325);

	private static File home;

	public static synchronized File start() throws Exception {
		if (home == null) {
			Path from = new File("src/main/home").toPath();
			Path to = Files.createTempDirectory("scrittura-home");
			try (Stream<Path> files = Files.walk(from)) {
				for (Path f : (Iterable<Path>) files::iterator)
					if (!Files.isDirectory(f))
						Files.copy(f, Files.createDirectories(to.resolve(from.relativize(f)).getParent()).resolve(f.getFileName()),
								StandardCopyOption.REPLACE_EXISTING);
			}
			Path config = to.resolve("config/scrittura3-config.xml");
			Files.writeString(config, Files.readString(config).replace("local-port=\"7001\"", "local-port=\"" + PORT + "\""));
			System.setProperty("scrittura.home", to.toString());
			System.setProperty("scrittura.db.port", System.getProperty("test.db.port", "19301"));
			System.setProperty("scrittura.smtp.port", String.valueOf(SMTP_PORT));
			ScritturaServer.start();
			home = to.toFile();
		}
		return home;
	}
}
