package com.brarotro.scrittura.archiving;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Writes each archive as <piid>.zip, one zip entry per archive entry. The storageAttributes
 * "out=<dir>;in=<dir>" name the folder archives are written to and the one they are read back
 * from; a plain "<dir>" is used for both. Relative folders are taken from scrittura.home. Both
 * folders are made when missing.
 */
public class ZipFileStorage implements StorageClassTool {
	private File out;
	private File in;

	public void init(String storageAttributes) {
		// With no attributes, the folder "archives" under scrittura.home is used both ways.
		String attrs = storageAttributes == null ? "archives" : storageAttributes;
		// Text without '=' is one folder, used for writing and for reading alike.
		if (attrs.indexOf('=') < 0)
			attrs = "out=" + attrs + ";in=" + attrs;
		StringTokenizer tok = new StringTokenizer(attrs, ";");
		while (tok.hasMoreTokens()) {
			String attr = tok.nextToken().trim();
			File dir = new File(attr.substring(attr.indexOf('=') + 1).trim());
			// scrittura.home defaults to /opt/scrittura3 when the property is unset.
			if (!dir.isAbsolute())
				dir = new File(System.getProperty("scrittura.home", "/opt/scrittura3"), dir.getPath());
			// Keys are matched by prefix, so "output=" sets out and "input=" sets in.
			if (attr.startsWith("out"))
				out = dir;
			else if (attr.startsWith("in"))
				in = dir;
		}
		out.mkdirs();
		in.mkdirs();
	}

	public void store(Integer piid, Map entries) throws IOException {
		// An existing <piid>.zip is overwritten.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(out, piid + ".zip")))) {
			for (Iterator i = entries.entrySet().iterator(); i.hasNext();) {
				Map.Entry e = (Map.Entry) i.next();
				zip.putNextEntry(new ZipEntry((String) e.getKey()));
				zip.write((byte[]) e.getValue());
				zip.closeEntry();
			}
		}
	}

	public Map retrieve(Integer piid) throws IOException {
		// A LinkedHashMap keeps the entries in zip order.
		Map entries = new LinkedHashMap();
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(in, piid + ".zip")))) {
			// readAllBytes stops at the end of the current entry, so each entry gets only its own
			// bytes.
			for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry())
				entries.put(e.getName(), zip.readAllBytes());
		}
		return entries;
	}
}
