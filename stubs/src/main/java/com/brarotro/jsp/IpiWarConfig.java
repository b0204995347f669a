/*
 * Stands in for the maker's web application set-up (com.brarotro.jsp.IpiWarConfig): creates the
 * scratchpad web application folder as a copy of the template folder when it does not exist yet.
 */
package com.brarotro.jsp;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class IpiWarConfig {

	public static void CreateWebAppFolder(String webBase, String template) throws IOException {
		Path to = Paths.get(webBase);
		if (Files.exists(to)) {
			return;
		}
		Path from = Paths.get(template);
		List<Path> paths;
		try (Stream<Path> walk = Files.walk(from)) {
			paths = walk.collect(Collectors.toList());
		}
		for (Path p : paths) {
			Files.copy(p, to.resolve(from.relativize(p).toString()));
		}
	}
}
