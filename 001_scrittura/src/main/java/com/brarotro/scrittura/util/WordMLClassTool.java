package com.brarotro.scrittura.util;

import com.brarotro.scrittura.remote.ProductInstanceLocal;
import com.brarotro.xml.WordMLDocument;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * This is a way to call a tool that performs actions on an 
 * ProductInstanceLocal and returns whether it succeeded.
**/
public interface WordMLClassTool {
	/**
	 * Returns whether the tool succeeded; the helper passes the pi, parsed attributes, element and
	 * document through.
	 */
	public Boolean runTool(ProductInstanceLocal pi, Map extendedAttributes, Element elem, WordMLDocument doc);
}
