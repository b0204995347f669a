/*
 * Renders a LaTeX formula to image bytes by running the external tex2gif.bat script on a generated
 * .tex file. toImage uses a fresh temporary file only to get a folder and a unique base name, and
 * writes base.tex there. It passes the folder, base name, scale and resolution to the script and
 * polls until it exits. It then reads base.gif and deletes the working files. Any failure,
 * including its own GenerationExceptions, is rethrown as a GenerationException prefixed with Error
 * running tex2gif.
 */
package com.brarotro.scrittura.util;

import com.brarotro.scrittura.remote.GenerationException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;

public final class LaTeXtoImage
{
	private static Category log =  Category.getInstance(LaTeXtoImage.class);
	
	public static byte[] toImage(String formula, String scale, String res) throws GenerationException {
		try {
			String[] command = new String[5];
			File tempFile = File.createTempFile("scr","");
			String folder = tempFile.getParent();
			File outFold = new File(folder);
			String baseName = tempFile.getName();
			command[0] = "tex2gif.bat";
			command[1] = folder;
			command[2] = baseName;
			command[3] = scale;
			command[4] = res;
			if (!outFold.exists()) {
				outFold.mkdirs();
			}
			File outFile = new File(folder+"/"+baseName+".tex");
			OutputStream out = new FileOutputStream(outFile);
			// Wrapping has two stages: a bare formula gets a displaymath environment unless it
			// already uses displaymath, \[ or $$, and anything lacking \begin{document} gets an
			// article preamble, so x^2 ends up as a full 12pt document.
			if (formula.indexOf("\\begin{displaymath}") < 0 && formula.indexOf("\\[") < 0 && formula.indexOf("$$") < 0)
				formula = "\\begin{displaymath}\n"+formula+"\n\\end{displaymath}\n";
			if (formula.indexOf("\\begin{document}") < 0) {
				formula  = "\\documentclass[12pt]{article} \n"+
						"\\pagestyle{empty} \n"+
						"\\begin{document} \n"+
						"\\boldmath  \n"+
						formula+"\n"+
						"\\end{document}\n";
		    }
			out.write(formula.getBytes());
			out.close();
			outFile.deleteOnExit();
			Runtime runtime = Runtime.getRuntime();
		    log.debug("Calling tex2gif");
			Process process = runtime.exec(command);
		    log.debug("tex2gif returned");
			int retCode = -1;
			int cnt = 0;
			InputStream procOut = process.getInputStream();
			ByteArrayOutputStream procLog = new ByteArrayOutputStream();
			// Polls exitValue every 100 ms, draining available stdout into procLog; after 1201
			// unfinished polls, roughly 120 seconds, the process is destroyed and a timeout is
			// raised.
			while (retCode == -1) {
				try {
					retCode = process.exitValue();
				} catch (IllegalThreadStateException e) {
					if (cnt > 1200) {
						process.destroy();
						throw new GenerationException("Timeout generating LaTex image");
					}
					while (procOut.available() > 0) procLog.write(procOut.read());
					Thread.sleep(100);
					cnt +=1;
				}
			}
			File inFile = new File(folder+"/"+baseName+".gif");
			// A missing output file means the script failed; up to 10240 more bytes of its stdout
			// are appended to the captured log before the error is thrown.
			if (!inFile.exists()) {
			    log.warn("No PNG Generated");
		    	InputStream input = process.getInputStream();
		        byte[] buffer = new byte[10240];
		        input.read(buffer);
		        String st = new String(buffer);
		    	log.warn(procLog.toString() + st);
		    	outFile.delete();
		    	throw new GenerationException("No PNG Generated");
			}
			InputStream input = new FileInputStream(inFile);
			// The buffer is sized from the file length and filled by one read; a short count is
			// only logged.
			byte[] buffer = new byte[(int)inFile.length()];
			int bytes = input.read(buffer, 0, (int)inFile.length());
			input.close();
			inFile.deleteOnExit();
			if (bytes != inFile.length())
				log.warn("Incorrect number of bytes read: "+bytes+" expecting "+inFile.length());
		    log.debug("tex2gif generated "+bytes+" bytes of output");
			outFile.delete();	// The next two lines remove stuff that should have been cleaned up already - in case script didn't work
			outFile = new File(folder+"/"+baseName);
			if (outFile.exists()) outFile.delete();
			inFile.delete();
			return buffer;
		} catch (Exception e) {
			throw new GenerationException("Error running tex2gif: "+e.getMessage());
		}
	}


	public static void main(String[] args) throws GenerationException {
		// Sets up console logging and renders a sample that already contains \begin{document} and
		// displaymath, so toImage uses it unwrapped; the bytes are discarded.
		BasicConfigurator.configure();
		String testDoc = 
		    "\\documentclass[12pt]{article} \n"+
		    "\\pagestyle{empty} \n"+
		    "\\begin{document} \n"+
		    "\\boldmath  \n"+
		    "%\\begin{displaymath} \n"+
		    "%F(n) = \\sum_{i=1}^{n-1} { \\left [ \\ln{ \\left ( \\frac{P_{i+1}}{P_i} \\right ) } \\right ]^2 } \n"+
		    "%\\end{displaymath} \n"+
		    "\\begin{displaymath} \n"+
		    "\\left ( \\sqrt{\\frac {\\sum_{i=1}^{n-1} { \\left [ \\ln{ \\left ( \\frac{P_{i+1}}{P_i} \\right ) } \\right ]^2 } }{n-2} } \\times \\sqrt{52} \\times 100 \\right ) ^2 \n"+
		    "\\end{displaymath} \n"+
		    "\\end{document} \n";
		toImage(testDoc, "1.5", "300");
	}

}
