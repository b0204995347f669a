package com.brarotro.scrittura;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * The running server for tests, started once per JVM (ScritturaServer.start()) on a copy of the
 * sample home, with free ports and the home's own drop box and logic folders.
 */
public final class ServerTestSupport {
	private static File home;

	public static synchronized File start() throws Exception {
		if (home != null) return home;
		File copy = Files.createTempDirectory("scrittura-home").toFile();
		Path from = new File("src/main/home").toPath();
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator)
				if (!Files.isDirectory(p)) {
					Path to = copy.toPath().resolve(from.relativize(p).toString());
					Files.createDirectories(to.getParent());
					Files.copy(p, to);
				}
		}
		new File(copy, "dropbox").mkdirs();
		File cfg = new File(copy, "config/scrittura3-config.xml");
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(cfg);
		doc.getDocumentElement().setAttribute("local-port", String.valueOf(freePort()));
		doc.getDocumentElement().setAttribute("monitor-folders", new File(copy, "dropbox").getPath());
		doc.getDocumentElement().setAttribute("logic-folder", new File(copy, "logic").getPath());
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(cfg));
		System.setProperty("scrittura.home", copy.getPath());
		System.setProperty("scrittura.db.port", String.valueOf(freePort()));
		ScritturaServer.start();
		home = copy;
		return home;
	}

	/** The JDBC URL of the running server's database. */
	public static String dbUrl() {
		return "jdbc:h2:tcp://127.0.0.1:" + System.getProperty("scrittura.db.port") + "/mem:scrittura";
	}

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
