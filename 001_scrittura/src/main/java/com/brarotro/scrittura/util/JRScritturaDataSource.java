package com.brarotro.scrittura.util;

import java.util.List;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRField;

/**
 * Jasper data source over a list of rows (String or Object arrays): a field's value is the cell at
 * the position of the field's name in the list of field names.
 */
public class JRScritturaDataSource implements JRDataSource {

	private final List rows;
	private final List fieldNames;
	/**
	 * Starts at -1 so the first next() moves to row 0.
	 */
	private int index = -1;

	public JRScritturaDataSource(List rows, List fieldNames) {
		this.rows = rows;
		this.fieldNames = fieldNames;
	}

	public boolean next() {
		return ++index < rows.size();
	}

	public Object getFieldValue(JRField field) {
		// A String[] row passes the Object[] cast. A field name missing from fieldNames gives
		// index -1, which throws.
		return ((Object[]) rows.get(index))[fieldNames.indexOf(field.getName())];
	}
}
