// Stand-in for the maker's image support client (com.brarotro.tools.image): the list of remote image
// servers the config names.
package com.brarotro.tools.image;

import java.util.ArrayList;
import java.util.List;

public class ImageUtilSupportClient {

	private static final List<String> servers = new ArrayList<String>();

	public static synchronized void addRemoteServer(String host, int port, boolean ssl) {
		servers.add((ssl ? "https://" : "http://") + host + ":" + port);
	}
}
