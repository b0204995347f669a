package com.brarotro.scrittura.prodinst;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dates, stored as yyyy-MM-dd text (sorts as text and reads as a date in SQL).
 */
public class VariableImplDate extends VariableImpl {
	static final String STORAGE_FORMAT = "yyyy-MM-dd";
	/** tried in turn when the caller gives no format */
	static final String[] FORMATS = {STORAGE_FORMAT, "yyyyMMdd", "MM/dd/yy", "dd-MMM-yy", "MMM dd, yy"};

	/**
	 * Reads text in the given format, or in the first of FORMATS that fits when format is null.
	 */
	public static Date dateParser(String text, String format) throws ParseException {
		// A given format is tried alone. Otherwise FORMATS are tried in order and the first that
		// parses wins.
		String[] formats = format == null ? FORMATS : new String[] {format};
		for (int i = 0; i < formats.length; i++) {
			SimpleDateFormat f = new SimpleDateFormat(formats[i]);
			// Strict parsing rejects out-of-range fields, such as month 13, rather than rolling
			// them into the next year.
			f.setLenient(false);
			try {
				return f.parse(text.trim());
			} catch (ParseException e) {
				// Only the last format's failure reaches the caller.
				if (i == formats.length - 1) throw e;
			}
		}
		return null;
	}

	public boolean SQLNeedsQuotes() {
		return true;
	}

	public String getNVLDefault(boolean isOracle) {
		return "'1900-01-01'";
	}

	public String toStorageString(Object value) throws Exception {
		if (value instanceof String && ((String) value).trim().length() > 0)
			value = dateParser((String) value, null);
		// Blank text and any value that is neither String nor Date are stored as "".
		return value instanceof Date ? new SimpleDateFormat(STORAGE_FORMAT).format((Date) value) : "";
	}
}
