/*
 * Stands in for the maker's in-process JSP runner (com.brarotro.jsp.JspRunner). No JSP compiler
 * is rebuilt here: the runner takes its settings and starts, so the project's code runs, but
 * runPage cannot compile or run a page and throws a ServletException naming it.
 */
package com.brarotro.jsp;

import java.io.PrintStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Category;

public class JspRunner {
	private static Category log = Category.getInstance(JspRunner.class);
	private String uriroot;

	public void setCompileTimeout(int seconds) {
	}

	public void setUriroot(String uriroot) {
		this.uriroot = uriroot;
	}

	public void setSendErrorToClient(boolean send) {
	}

	public void setJspEngine(String engine) {
	}

	public void init() {
		log.info("JSP runner for " + uriroot + ": no JSP compiler here, pages cannot be run");
	}

	public byte[] runPage(String url, HttpServletRequest request, PrintStream out) throws ServletException {
		throw new ServletException("No JSP compiler here to run " + uriroot + "/" + url);
	}
}
