package com.brarotro.scrittura.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.URL;

import org.apache.log4j.Category;

/**
 * Fetches a document over HTTP from the server's web port (ScritturaJndiChecker checks the port with it).
 */
public class GenDoc {

	private static Category log = Category.getInstance(GenDoc.class);

	private static GenDoc instance = new GenDoc();

	public static GenDoc getInstance() {
		return instance;
	}

	public byte[] getHttpDoc(URL url) throws IOException {
		log.debug("Fetching " + url);
		try (InputStream in = url.openStream()) {
			// The whole body is read into memory.
			return in.readAllBytes();
		} catch (ConnectException e) {
			throw new IOException("GenDoc: could not connect over HTTP to server " + url.getHost() + ":" + url.getPort());
		}
	}
}
