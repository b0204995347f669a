/*
 * Stands in for the maker's document template engine (com.brarotro.logic.adg.TemplateManager).
 * A template is text (HTML for htmldoc) with placeholders written ${name}; execute replaces each
 * with the value of name in the table. A name without a value becomes empty text and is reported
 * to the ErrorReport.
 */
package com.brarotro.logic.adg;

import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TemplateManager {
	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]*)\\}");

	public String execute(String template, Hashtable values, ErrorReport errorReport) {
		Matcher m = PLACEHOLDER.matcher(template);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			Object value = values.get(m.group(1));
			if (value == null) {
				errorReport.addError("No value for " + m.group(1));
			}
			m.appendReplacement(out, Matcher.quoteReplacement(value == null ? "" : String.valueOf(value)));
		}
		m.appendTail(out);
		return out.toString();
	}
}
