// Stand-in for the maker's URL encoder (com.brarotro.tools.text), over java.net.URLEncoder (UTF-8).
package com.brarotro.tools.text;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class URLEncode {
	public static String encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}
}
