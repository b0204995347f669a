// Stand-in for the maker's file helper (com.brarotro.tools.io).
package com.brarotro.tools.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileUtil {

	public static byte[] readFully(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	public static byte[] readFully(String path) throws IOException {
		return readFully(new File(path));
	}
}
