/*
 * Declares writing report image data to a servlet response in a given format, and converting that
 * data to bytes against a URL base.
 */
package com.brarotro.scrittura.util;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface IReportDisplayHelperMaker {
	public void displayReport(HttpServletRequest request, HttpServletResponse response, Object imageData, String format) throws IOException;
	public byte[] getBytes(Object imageData, String urlbase);
}
