/*
 * Runs bsh scripts and conditions against a product instance while a WordML document is processed.
 * Each call borrows an interpreter and builds the Scrittura namespace for the instance. It layers
 * a HelperNameSpace over that namespace, evaluates, and releases the interpreter in finally.
 * HelperNameSpace sends variables the parent does not already hold into the document's traversal
 * context and reads them back from there as bsh primitives. The name doc yields a DocHandler for
 * that context, other product instances and the current element.
 */
package com.brarotro.scrittura.util;

import com.brarotro.scrittura.remote.IpiScritturaFactoryUtil;
import com.brarotro.scrittura.remote.ProductInstanceLocal;
import com.brarotro.tools.perf.Monitor;
import com.brarotro.xml.WordMLDocument;

import ipibsh.EvalError;
import ipibsh.Interpreter;
import ipibsh.NameSpace;
import ipibsh.Primitive;

import java.io.StringReader;
import java.util.Map;

import org.apache.log4j.Category;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WordMLBeanShell implements WordMLClassTool {

	private static Category log = Category.getInstance(WordMLBeanShell.class);
	
	public static WordMLClassTool getInstance() {
		return new WordMLBeanShell();
	}
	
	/**
	 * Runs the Bnsh values set in the Extended Atribute "attributes" property.
	 */	
	public Boolean runTool(ProductInstanceLocal item, Map extendedAttributes, Element elem,WordMLDocument doc){

		// The monitor label is at most the first 50 characters of the script. A missing attributes
		// entry throws here, before the try, so the exception escapes instead of producing FALSE.
		Monitor.MonitorStop mon = Monitor.start(((String)extendedAttributes.get("attributes")).substring(0,Math.min(50,((String)extendedAttributes.get("attributes")).length())), "bsh");
		Interpreter bsh = null;
		try {
			bsh = Interpreter.getInstance();
			NameSpace scrittura = ScritturaBSHEvaluator.buildScritturaNamespace(bsh.getNameSpace(),"logicRunner", item,true);
	
			NameSpace tns = new HelperNameSpace(scrittura,elem,doc);
			
			StringReader rdr = new StringReader((String)extendedAttributes.get("attributes"));
			bsh.eval(rdr, tns,"Scrittura Logic");
			
		} catch ( Exception e ) {
			// Any setup or script failure is logged at debug level and reported only as FALSE;
			// finally releases the interpreter and stops the monitor on every path.
			log.debug(e.getMessage()+":"+ extendedAttributes.get("attributes"), e);
			return Boolean.FALSE;
		} finally {
			if (bsh != null)
				Interpreter.release(bsh);
			mon.stop();
		}
		return Boolean.TRUE;
	}
	
	
	/**
	 * Runs a bsh expression and returns data in the given bsh type. Without an instance (a map
	 * context) nothing can be set, so its result stays in the namespace.
	 */	
	public Object evaluateExpression(String condition, ProductInstanceLocal pi, WordMLDocument doc) {
		Interpreter bsh = null;
		try {
			bsh = Interpreter.getInstance();
			NameSpace scrittura = (pi == null) ? ScritturaBSHEvaluator.buildScritturaNamespace(bsh.getNameSpace(),"logicRunner", pi,true)
				: ScritturaBSHEvaluator.buildScritturaNamespaceWithAllowSet(bsh.getNameSpace(),"logicRunner", pi,true);
	
			NameSpace tns = new HelperNameSpace(scrittura,null,doc);

			// The _retval name always goes to the parent namespace, so it is preset to false there
			// and then overwritten by the assignment; the value is returned as read, without
			// unwrapping.
			tns.setVariable("_retval",new Primitive(false));
			bsh.eval("_retval = ("+condition+");", tns);
			Object obj =  tns.getVariable("_retval");
			
			return obj;
		} catch ( Exception e ) {
			log.debug(e.getMessage(), e);
			// Only the message survives in the thrown RuntimeException; the original stack appears
			// only in the debug log.
			throw new RuntimeException(e.getMessage());
		} finally {
			if (bsh != null)
				Interpreter.release(bsh);
		}

	}
	
	/**
	 * Runs a bsh expression and returns data in the boolean type.
	 */	
	public boolean evaluate(String condition, ProductInstanceLocal pi, WordMLDocument doc) {
		Interpreter bsh = null;
		try {
			bsh = Interpreter.getInstance();
			NameSpace scrittura = ScritturaBSHEvaluator.buildScritturaNamespaceWithAllowSet(bsh.getNameSpace(),"logicRunner", pi,true);
	
			NameSpace tns = new HelperNameSpace(scrittura,null,doc);

			
			// Simple-condition mode is on unless the property wordml.expression.bshparser is
			// exactly "false"; an unset property also turns it on.
			if(System.getProperty("wordml.expression.bshparser")==null || !"false".equals(System.getProperty("wordml.expression.bshparser"))){
				 bsh.simpleCondition=true;
				 condition=allowSimpleQuote(condition);
			}			
			
			bsh.eval("_retval = ("+condition+");", tns);
			Object obj =  tns.getVariable("_retval");
			
			// Only a value equal to Boolean.TRUE counts as true. A null _retval makes equals
			// throw, which ends in the RuntimeException below.
			if (!obj.equals(Boolean.TRUE)) return false;
			return true;
		} catch ( Exception e ) {
			log.debug(e.getMessage(), e);
			throw new RuntimeException(e.getMessage());
		} finally {
			if (bsh != null)
				Interpreter.release(bsh);
		}

	}
	
	/**
	 * Rewrites a simple condition into bsh syntax: single-quoted strings become
	 * double-quoted, "and"/"or" become "&&"/"||" and a lone '=' becomes "==".
	 */
	private String allowSimpleQuote(String in){
		// The keyword test is lowercase only, so a condition whose only keyword is AND or OR, with
		// no quote or '=', is returned unchanged.
		if(in.indexOf("'")==-1 && in.indexOf("=")==-1
				&& in.indexOf("and")==-1 && in.indexOf("or")==-1)
			return in;
		
		char[] newStr = in.toCharArray();
		int lastOpen = -1;
		boolean inDoubleQuote = false;
		for(int i= 0;i <newStr.length;i++){
			if( newStr[i] == '\"' && lastOpen == -1){
				inDoubleQuote = ! inDoubleQuote;
			}
			else if ((newStr[i] == '\'') && (i == 0 || newStr[i-1] != '\\')&& !inDoubleQuote) {
				if(lastOpen == -1){
					lastOpen = i;
				}else if(i - lastOpen != 2){
					newStr[i] = '\"';
					newStr[lastOpen] = '\"';
					lastOpen=-1;
				}else{
					lastOpen=-1;
				}
			}
			else if(!inDoubleQuote && lastOpen == -1 ){
				// Keywords count only outside literals, with a blank on both sides, so one at the
				// very end stays. "and" becomes "&& " and "or" becomes "|| ", so the length does
				// not change. For example, x = 'ab' and y becomes x == "ab" &&  y.
				if( (newStr[i] == 'a' || newStr[i] == 'A') ){
					if(i > 0 && blank(newStr[i-1]) && i< newStr.length -3 && (newStr[i+1] == 'n'|| newStr[i+1] == 'N') && 
							(newStr[i+2] == 'd'|| newStr[i+2] == 'D') && blank(newStr[i+3])){
						newStr[i] = '&'; newStr[i+1] = '&';
						newStr[i+2] =' ';
					}					
				}
				else if( (newStr[i] == 'o' || newStr[i] == 'O') ){
					if(i > 0 && blank(newStr[i-1]) && i< newStr.length -2 && (newStr[i+1] == 'r'|| newStr[i+1] == 'R') &&  blank(newStr[i+2])){
						newStr[i] = '|'; newStr[i+1] = '|';
						newStr[i+2] =' ';
					}					
				}else if( (newStr[i] == '=')  && i >0 && i< newStr.length-1 && newStr[i+1] != '='
						&&newStr[i-1] != '<' && newStr[i-1] != '>'&& newStr[i-1] != '/'
						&&newStr[i-1] != '*' && newStr[i-1] != '|'&& newStr[i-1] != '&'
						&&newStr[i-1] != '^' && newStr[i-1] != '~'&& newStr[i-1] != '+'
						&&newStr[i-1] != '-' && newStr[i-1] != '!'&& newStr[i-1] != '='){
					// grow the array to turn '=' into '=='
					char[] old = newStr;
					// A lone '=' is neither first nor last, is not followed by '=', and does not
					// follow an operator character or '=', so <=, != and += stay. The array grows
					// by one to insert the second '=', and i skips over it.
					newStr = new char[old.length +1];
					System.arraycopy(old, 0, newStr, 0, i+1);
					newStr[i+1] ='=';
					System.arraycopy(old, i+1, newStr, i+2, old.length - i - 1);
					i++;
				}
			}
		}
		return new String(newStr);
	}
	
	private boolean blank(char c){
		// Any character that cannot start a Java identifier counts as blank, so digits and
		// punctuation separate keywords just as spaces do.
		return ! Character.isJavaIdentifierStart(c);
	}
	
	/**
	 * Simple class to wrap the Doc objects
	 */
	public static class DocHandler {
		
		Element e;
		public WordMLDocument doc;
		
		public DocHandler(Element e,WordMLDocument doc) {
		
			this.e = e;
			this.doc=doc;
			
		}
		
		/**
		 * put and get use the document's traversal context, the same map HelperNameSpace uses for
		 * script variables.
		 */
		public void put(String key,Object value){
			doc.getTraversalContext().put(key, value);
		}
		
		public Object get(String key){
			Object o=doc.getTraversalContext().get(key);
			
			return o;
		}
	
		
		
		/**
		 * Any failure, including an unknown reference id, is logged at error level and rethrown
		 * with only its message.
		 */
		public Object getValue(String crid,String var){
			try{
				return toBsh(getByCRId(crid).getValue(var));
			}catch(Exception ex){
				log.error(ex.getMessage(),ex);
				throw new RuntimeException(ex.getMessage());
			}
		}
			public Object getValue(ProductInstanceLocal crid,String var){
			try{
				return toBsh(crid.getValue(var));
			}catch(Exception ex){
				log.error(ex.getMessage(),ex);
				throw new RuntimeException(ex.getMessage());
			}
		}
		
		public Object getBsh(String key){
			Object obj=doc.getTraversalContext().get(key);
			return toBsh(obj);
		}
		
		/**
		 * Specific boxed types are tested before the general Number branch, which takes the
		 * remaining Number types; anything else, null included, is returned unchanged.
		 */
		public Object toBsh(Object obj){
			if (obj instanceof Integer) {
				obj = new Primitive(((Integer) obj).intValue());
			} else if (obj instanceof Boolean) {
				obj = new Primitive(((Boolean) obj).booleanValue());
			} else if (obj instanceof Byte) {
				obj = new Primitive(((Byte) obj).byteValue());
			} else if (obj instanceof Character) {
				obj = new Primitive(((Character) obj).charValue());
			} else if (obj instanceof Long) {
				obj = new Primitive(((Long) obj).longValue());
			} else if (obj instanceof Float) {
				obj = new Primitive(((Float) obj).floatValue());
			} else if (obj instanceof Double) {
				obj = new Primitive(((Double) obj).doubleValue());
			} else if (obj instanceof Short) {
				obj = new Primitive(((Short) obj).shortValue());
			}else if (obj instanceof Number) {
				obj = new Primitive((Number) obj);
			}
			return obj;
		}
	
		/**
		 * Any lookup failure becomes a RuntimeException naming the id, without the original
		 * exception as its cause.
		 */
		public ProductInstanceLocal getByCRId(String crid){
			try{
				return IpiScritturaFactoryUtil.getFactory().getProductInstanceLocalHome().findByCommonRefId(crid);
			}catch(Exception e){
				throw new RuntimeException("Cannot find pi: "+crid);
			}
		}		
		public ProductInstanceLocal getByPIId(Integer piid){
			try{
				return IpiScritturaFactoryUtil.getFactory().getProductInstanceLocalHome().findByPrimaryKey(piid);
			}catch(Exception e){
				throw new RuntimeException("Cannot find pi: "+piid);
			}
		}		
		
		/**
		 * Replaces the first <code>w:r</code> run of the element with a new run
		 * holding the given text, or appends one if there is none.
		 *
		 * @param text		text content to write
		 */
		public void write(String text) {
			// Uses the element given at construction, which is null for handlers created during
			// evaluate and evaluateExpression; runs after the first w:r are left in place.
			Document d = e.getOwnerDocument();
			NodeList nl = doc.getFactory().getChildrenByNodeName(e,"w:r");
			
			Element r = d.createElement("w:r");
			if(nl.getLength()==0){
				e.appendChild(r);
			}else{
				e.replaceChild(r, nl.item(0));
			}
			doc.getFactory().setTextToR(text, r);
		}

	}
	
	/**
	 * Inner child namespace, so each instance belongs to a WordMLBeanShell; it overrides reads and
	 * writes to route through the traversal context.
	 */
	final class HelperNameSpace extends NameSpace {
		
		Element elem;
		WordMLDocument doc;
		
		HelperNameSpace(NameSpace ns,Element elem,WordMLDocument doc) {
			super(ns, "WordMLNameSpace");
			this.elem = elem;
			this.doc=doc;
			
		}
		
		public void setVariable(String name, Object val) throws EvalError {
			Object obj = super.getVariableImpl(name,true);
			// Existing non-void variables, _retval, and every variable when there is no traversal
			// context go to the parent. Otherwise a VOID-bound name is stored as the text of the
			// value, and an unbound name as the value object itself.
			if( (obj != null && obj !=	Primitive.VOID)   || doc.getTraversalContext() == null||name.equals("_retval")) {
					getParent().setVariable(name,val);
			}
			else{
				if(obj instanceof Primitive)
					doc.getTraversalContext().put(name,String.valueOf(val));
				else
					doc.getTraversalContext().put(name,val);
			}
		}


		public synchronized Object getVariable(String name,boolean recurse) throws EvalError {
			
			if (name.equals("doc")){
				return new DocHandler(elem,doc);
				}
	
			
			if ( name.equals("_retval") )
				return getParent().getVariable(name,recurse);
			if( doc.getTraversalContext() == null)
				return getParent().getVariable(name,recurse);
			// Context entries shadow same-named parent variables; a missing or null entry falls
			// through to the parent.
			Object obj = doc.getTraversalContext().get(name);
			if (obj == null){
				return getParent().getVariable(name,recurse);
			}else{
				return getBsh(doc, name);
			}
		}

		
		public void setTypedVariable(
			String name, Class type, Object value, boolean isFinal)
			throws EvalError {
				// The type and final flag are dropped, so typed declarations follow the same
				// routing as plain assignments.
				setVariable(name, value);
		}
		public Object getBsh(WordMLDocument doc,String key) {
			
			Object obj = doc.getTraversalContext().get(key);
			
			if (obj instanceof Integer) {
				obj = new Primitive(((Integer) obj).intValue());
			} else if (obj instanceof Boolean) {
				obj = new Primitive(((Boolean) obj).booleanValue());
			} else if (obj instanceof Byte) {
				obj = new Primitive(((Byte) obj).byteValue());
			} else if (obj instanceof Character) {
				obj = new Primitive(((Character) obj).charValue());
			} else if (obj instanceof Long) {
				obj = new Primitive(((Long) obj).longValue());
			} else if (obj instanceof Float) {
				obj = new Primitive(((Float) obj).floatValue());
			} else if (obj instanceof Double) {
				obj = new Primitive(((Double) obj).doubleValue());
			} else if (obj instanceof Short) {
				obj = new Primitive(((Short) obj).shortValue());
			}else if (obj instanceof Number) {
				obj = new Primitive((Number) obj);
			}
			return obj;
			
		}
		
	}
	
}
