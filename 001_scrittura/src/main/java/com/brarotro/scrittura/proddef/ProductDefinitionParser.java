/*
 * Turns a product definition document into a ProductDefinition object. parse creates an empty
 * definition and hands it to IpiDOMParser, passing either a File or the raw string depending on
 * the flag, then returns the filled definition. Errors are logged with the file name and rethrown
 * unchanged. main sets up logging and parses one fixed path as a test run.
 */
package com.brarotro.scrittura.proddef;

import com.brarotro.tools.dom.IpiDOMParser;
import com.brarotro.tools.remote.SingletonLogConfig;

import java.io.File;

import org.apache.log4j.Category;

/**
 * Common product definition parser. Invokes the DOM parser and generates the Scrittura beans. It is a low level support class (internal use only).
 */
public final class ProductDefinitionParser {
	
	
	private static Category log = Category.getInstance(ProductDefinitionParser.class);	
	

    public static void main(String[] args) {

	try {
		// Logging is set up first, so the debug and error calls below have a configuration.
		SingletonLogConfig.getInstance();
		log.debug("Starting test run!");
    	    com.brarotro.scrittura.proddef.ProductDefinitionParser p = new com.brarotro.scrittura.proddef.ProductDefinitionParser();
		p.parse("/opt/scrittura3/products/proddef-irs.xml", true);
	} catch (Exception e) {
	log.error(e.getMessage(), e);
	}

    }


    public ProductDefinition parse(String fileName, boolean isFile) throws Exception {
        try {
        	log.info("Starting product definition parse");
            ProductDefinition def = new ProductDefinition();
            // When isFile is true the string is opened as a file path; otherwise the string itself
            // is passed to the string overload of IpiDOMParser.parse.
            if (isFile) {
                File inFile = new File(fileName);
                IpiDOMParser.parse(inFile, def);
            } else {
                IpiDOMParser.parse(fileName, def);
            }
            return def;
        } catch (Exception e) {
        	// The same exception is rethrown after logging, so callers still see the original
        	// failure.
        	log.warn("Error parsing file: " + fileName, e);
            throw e;
        }

    }

}
