/*
 * Loads a WordML tool class by name through reflection and runs it against a product instance, a
 * WordML element and its document. runClassTool turns the attribute string into a map, obtains the
 * tool from its static getInstance method, checks that a runTool method exists, and calls runTool
 * through the WordMLClassTool interface. Every failure is logged and rethrown as a
 * RuntimeException.
 */
package com.brarotro.scrittura.util;

import com.brarotro.scrittura.remote.ProductInstanceLocal;
import com.brarotro.xml.WordMLDocument;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.apache.log4j.Category;
import org.w3c.dom.Element;

public class WordMLClassToolHelper {
    private static Category log = Category.getInstance (WordMLClassToolHelper.class);

	public static Boolean runClassTool(Object item, String className, String attribute,Element elem,WordMLDocument doc)  {
		HashMap extendedAttributes = new HashMap();
		if (className == null) {
			log.error("Class name not specified for tool");
			throw new RuntimeException("Class name not specified for tool");
		}
		// The alias "bsh", in any case, selects the bean-shell tool, whose attribute string is
		// passed whole under the key "attributes" instead of being split.
		if (className.equalsIgnoreCase("bsh")) {
			className = "com.brarotro.scrittura.util.WordMLBeanShell";
		}	    
		if (className.equals("com.brarotro.scrittura.util.WordMLBeanShell")) {
			extendedAttributes.put("attributes",attribute);
		} else {	
	    	// Other tools get comma-separated key=value pairs split at the first '='; e.g.
	    	// "a=1,b=x=y" gives a→1 and b→x=y. A later duplicate key overwrites, and a pair
	    	// without '=' throws StringIndexOutOfBoundsException.
	    	StringTokenizer tok = new StringTokenizer(attribute,",");
	    	while (tok.hasMoreTokens()) {
	   		String line = tok.nextToken();
	    		extendedAttributes.put(line.substring(0,line.indexOf("=")),line.substring(1+line.indexOf("=")));
	    	}
		}    
		
		Class toolClass = null;
		Method inst = null;
		// Tool classes should have a zero-arg static method
		// called getInstance() which instantiates them
		try {
			toolClass = Class.forName(className);
			inst = toolClass.getMethod("getInstance", (Class[]) null);
		} catch (ClassNotFoundException e) {
			log.error("Class " + className + " Not Found", e);
			throw new RuntimeException("Class " + className + " Not Found");
		} catch (NoSuchMethodException e) {
			log.error("no 'getInstance' method in class " + toolClass, e);
			throw new RuntimeException("no 'getInstance' method in class " + toolClass);
		}
		if (inst == null) {
			log.error("getInstance() found a null method.  Is it nonstatic?");
			throw new RuntimeException("getInstance() found a null method.  Is it nonstatic?");
		}
		Method run = null;
		Method[] meths = null;
		try {
			meths = toolClass.getMethods();
		} catch (SecurityException e) {
			log.error("SecurityException for tool " + className);
			throw new RuntimeException("SecurityException for tool " + className);
		}
		// Only a public method named runTool has to exist; its signature is not checked, because
		// the call below goes through the interface.
		for (int i = 0; i < meths.length; i++) {
		    if (meths[i].getName().equals("runTool")) {
				run = meths[i];
			}
		}
		if (run == null) {
			log.error("runTool method not found for tool " + className);
			throw new RuntimeException("runTool method not found for tool " + className);
		}
		try {
			// A null receiver works because getInstance is static. The result must implement
			// WordMLClassTool and item must be a ProductInstanceLocal; otherwise the
			// ClassCastException is wrapped like any other failure.
			WordMLClassTool app = (WordMLClassTool) inst.invoke((Object[]) null, (Object[])null);
			return app.runTool((ProductInstanceLocal)item, extendedAttributes,elem,doc);
		} catch (Exception e) {
			log.error("Exception running tool " + className, e);
			throw new RuntimeException("Exception running tool " + className);
		}
	}	
}
