// Stand-in for the maker's Base64 helper (com.brarotro.tools.text), over java.util.Base64.
package com.brarotro.tools.text;

public class Base64 {

	/** The Base64 form of the text's bytes, in lines of 76 characters when lineBreaks is set. */
	public static String encodeString(String text, boolean lineBreaks) {
		java.util.Base64.Encoder encoder = lineBreaks ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder();
		return encoder.encodeToString(text.getBytes());
	}
}
