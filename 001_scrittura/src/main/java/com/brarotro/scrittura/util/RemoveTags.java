/*
 * Deletes every opening or closing tag of a given name from a string, caching one compiled
 * gnu.regexp pattern per tag name in a static map.
 */
package com.brarotro.scrittura.util;

import gnu.regexp.RE;
import gnu.regexp.REException;

import java.util.HashMap;

public final class RemoveTags {

	private static HashMap map = new HashMap();

	public static String removeTag(String val, String tag) throws
	REException {
		RE re = (RE) map.get(tag);
		if(re == null){
			// For tag "b" this drops "<b>", "</b>" and "<b class=x>" but keeps "<br>", because the
			// name must be followed by whitespace, a slash or ">".
			String match = "((<)|(</))(" + tag + ")([ \t\r\n/][^>]*)?(>)";
			re = new RE(match);
			map.put(tag, re);
		}

		return re.substituteAll(val, "");
	}

	public static void main(String args[]) throws REException {
		String match = "(<)((td)|(span))[^>]*(>)";
		String subst = "$0<s>";
		String match2 = "(</)((td)|(span))[^>]*(>)";
		String subst2 = "</s>$0";
		RE re = new RE(match);
		RE re2 = new RE(match2);
		String buf = "testing <td>td1</td> <td>td2</td> <span class=\"xyz\">testing</span> end of test";
		String out = re.substituteAll(buf, subst);
		out = re2.substituteAll(out, subst2);
	}
}
