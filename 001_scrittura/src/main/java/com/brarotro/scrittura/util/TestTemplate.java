/*
 * Runs one template-expansion case per TestCase instance, where the case is the directory name
 * under file, holding main.xml, dest.xml and any sub-template files. testTemplates expands
 * main.xml with two fixed variables and resolves sub-template names from a map built by walking
 * the case directory. It then writes the result to out.xml in that directory and compares it with
 * dest.xml. A case name that is not a directory passes with no checks.
 */
package com.brarotro.scrittura.util;

import com.brarotro.tools.io.FileUtil;
import com.brarotro.xml.WordMLDocument;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import junit.framework.TestCase;

public class TestTemplate extends TestCase {
    String name;
    File file;
    
	/**
	 * The JUnit method name is fixed to testTemplates so every instance runs that method; file is
	 * the parent directory and name the case directory inside it.
	 */
	public TestTemplate(File file, String name) {
		super("testTemplates");
        this.file = file;
        this.name = name;
	}
    
    /**
     * Gives each case a readable label in test reports.
     */
    public String toString () {
        return "Template: " + name;
    }

    public void testTemplates () throws Exception {
        File test = new File(file,name);
        
        if (test.isDirectory()) {
            WordMLDocument doc = new WordMLDocument(new String(FileUtil.readFully(new File(test,"main.xml"))), true);
            WordMLDocument dest = new WordMLDocument(new String(FileUtil.readFully(new File(test,"dest.xml"))), true);
            HashMap map = new HashMap();
            getSubtemplates(test, map);

            // Sub-templates are looked up by path key in map and cleaned before use; an unknown
            // name passes null to the WordMLDocument constructor.
            WordMLDocument.TemplateFinder finder = new WordMLDocument.TemplateFinder() {
                public WordMLDocument getTemplate (String name) {
                    WordMLDocument doc = new WordMLDocument((String) map.get(name));
                    doc.cleanTemplate();
                    return doc;
                }
            };

            runTemplate(doc, finder, dest, new File(test,"out.xml"));
        }
    }
    
    /**
     * Recurses into subdirectories; each file's key is the absolute path after the first
     * "templates", with backslashes turned to slashes, e.g. C:\t\templates\case1\sub\a.xml becomes
     * /case1/sub/a.xml. main.xml and dest.xml are added too.
     */
    public void getSubtemplates (File dir, HashMap map) throws Exception {
        String[] list = dir.list();
        for (int i = 0; i < list.length; i++) {
            File test = new File(dir,list[i]);
            if (test.isDirectory()) {
                getSubtemplates(test,map);
            } else {
                String path = test.getAbsolutePath();
                path = path.substring(path.indexOf("templates") + "templates".length());
                map.put(path.replace('\\','/'),
                        new String(FileUtil.readFully(test)));
            }
        }
    }
    
    private void runTemplate (WordMLDocument doc, WordMLDocument.TemplateFinder templates, 
        WordMLDocument dest, File out) throws Exception {
        // testTrue and testFalse are the only variables the templates can see.
        HashMap vars = new HashMap();
        vars.put("testTrue", "true");
        vars.put("testFalse", "false");
        doc.cleanTemplate();
        doc.generateDocument(vars, templates, false, false);
        
		// The output is written before the comparison, so a failing case leaves out.xml on disk to
		// inspect.
		BufferedOutputStream fos=new BufferedOutputStream(new FileOutputStream(out));
        fos.write(doc.getBytes());
        fos.close();

        assertTrue("Test: " + out, doc.junitDiff(dest));
    }


}
