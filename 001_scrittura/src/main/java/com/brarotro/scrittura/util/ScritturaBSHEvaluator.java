/*
 * Evaluates BeanShell text against a product instance. Conditions and expressions are wrapped as
 * an assignment to _retval and run in a fresh ScritturaNamespace; logic scripts run as written in
 * a namespace built with the set-allowing flag, and then have their arrays saved. Each call
 * borrows an Interpreter with getInstance and hands it back with release in a finally block, so it
 * is returned whether evaluation succeeds or fails. EJB failures are kept apart from script
 * errors: a raw EJBException passes through, and an EvalError whose message mentions an EJB
 * exception becomes an AuditRollbackException. The static builders create namespaces for callers
 * that run their own interpreter.
 */
package com.brarotro.scrittura.util;

import com.brarotro.scrittura.remote.GenerationException;
import com.brarotro.scrittura.remote.IpiScritturaFactoryUtil;
import com.brarotro.scrittura.remote.ProductInstanceLocal;
import com.brarotro.scrittura.remote.ProductInstanceLocalHome;
import com.brarotro.tools.remote.SingletonLogConfig;
import com.brarotro.workflow.remote.AuditRollbackException;

import ipibsh.EvalError;
import ipibsh.Interpreter;
import ipibsh.NameSpace;
import ipibsh.Primitive;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.util.Properties;

import javax.ejb.EJBException;
import javax.ejb.TransactionRolledbackLocalException;
import javax.servlet.jsp.PageContext;

import org.apache.log4j.Category;

public final class ScritturaBSHEvaluator {
    protected static Category log =
        Category.getInstance(ScritturaBSHEvaluator.class);
        
    public boolean evaluateCondition(ProductInstanceLocal inst, String condition)
        throws AuditRollbackException {
        // Uses no page context and turns generated values off. The chain ends in the five-argument
        // form with throwException false, so script errors come back as false.
        return evaluateCondition(inst,condition,null,false);
      }

    /**
     * The namespace is built anew for each call, with that call's instance, context and flags.
     */
    protected ScritturaNamespace tns = null;
    public boolean evaluateCondition(ProductInstanceLocal inst,String condition, PageContext ctx, boolean useGenValues) throws AuditRollbackException
    {
    	return evaluateCondition(inst, condition, ctx, useGenValues, false);
    }
    
    public boolean evaluateCondition(ProductInstanceLocal inst,String condition, PageContext ctx, boolean useGenValues, boolean throwException) throws AuditRollbackException    
    {        
        try {
            Interpreter bsh = Interpreter.getInstance();
            try {
            // Passes the caller's page context and useGenValues through; the fifth and seventh
            // flags are false here.
            tns = new ScritturaNamespace(
                        bsh.getNameSpace(),
                        "expressionEval",
                        inst, ctx, false, useGenValues, false);
            // Declares _retval in this namespace first, so the assignment below writes into tns
            // and the result can be read back from it.
            tns.setVariable("_retval", new Primitive(false));                        
            // The condition is parenthesised into one assignment, so it must be a single
            // expression; for example "amount > 0" becomes "_retval = (amount > 0);".
            bsh.eval("_retval = ("+condition+");", tns);
            
            Object obj = tns.getVariable("_retval");
            // Only a value equal to Boolean.TRUE counts as true; a non-boolean result such as a
            // number or a string yields false.
            if (!obj.equals(Boolean.TRUE))
                return false;
            
            return true;
            } finally {
                Interpreter.release(bsh);
            }

		}
		catch (EJBException e)
		{
			// EJBException is a RuntimeException, so this catch must stay ahead of the next one,
			// or EJB failures would be logged and turned into false.
			throw e;
		}
        catch(RuntimeException e) {
            log.warn("runtime error in evaluateCondition: "+e.getMessage());
            // Other runtime errors are logged and treated as a false condition.
            return false;
        }
        catch(EvalError e) {
            log.warn("error in evaluateCondition: "+e.getMessage());
            // EJB failures raised inside a script arrive wrapped in an EvalError and are
            // recognised only by these two phrases in its message.
            if ((e.getMessage().indexOf("EJB Exception") < 0) && (e.getMessage().indexOf("EJBException") < 0))
            {
	            // With throwException set, a script error surfaces as a RuntimeException carrying
	            // the message instead of false.
	            if (throwException) throw new RuntimeException(e.getMessage());
	            return false;
            }
            else
            {
            	throw new AuditRollbackException("EJB Exception in BSH");
            }
        }
    }    

    public Object evaluateExpression(ProductInstanceLocal inst, String expression) throws AuditRollbackException
    {
        try
        {
            Interpreter bsh = Interpreter.getInstance();
            try {
            tns = new ScritturaNamespace(
                        bsh.getNameSpace(),
                        "expressionEval",
                        inst, null, false, false, false);
            tns.setVariable("_retval", new Primitive(false));                        
            // Uses the same wrapper as conditions, but returns the raw _retval value with no
            // conversion to boolean.
            bsh.eval("_retval = ("+expression+");", tns);
            
            Object obj = tns.getVariable("_retval");
            
            return obj;
            } finally {
                Interpreter.release(bsh);
            }
     	}
		catch (EJBException e)
		{
			throw e;
		}
        catch(EvalError e) {
            // There is no RuntimeException catch here, so unlike evaluateCondition, both runtime
            // errors and script errors reach the caller.
            throw new RuntimeException(e.getMessage());
        }

    }
    
    public void runLogic(ProductInstanceLocal inst,String logic)
        throws GenerationException, AuditRollbackException {
        try {
	        	Interpreter bsh = Interpreter.getInstance();
	            try {
	            // The fifth flag is true, the same value the WithAllowSet builders pass.
	            tns = new ScritturaNamespace(
	                        bsh.getNameSpace(),
	                        "logicRunner",
	                        inst, null, true, false, false);
	            StringReader rdr = new StringReader(logic);
	            // The script text is evaluated unwrapped, so it may hold several statements; the
	            // label names the source in error reports.
	            bsh.eval(rdr,tns,"Scrittura Logic");
	            // Reached only when the whole script evaluated without error; any failure skips
	            // saving the arrays.
	            tns.saveArrays();
	            } finally {
	                Interpreter.release(bsh);
	            }
        }
        catch (TransactionRolledbackLocalException e )
        {
        	// TransactionRolledbackLocalException is a subclass of EJBException, so it must be
        	// caught first to propagate unchanged instead of becoming an AuditRollbackException.
        	throw e;
        }
        catch (EJBException e)
        {


			log.debug("EJBException: " + e.getMessage(), e);
			
        	throw new AuditRollbackException(e.getMessage());
        }
        catch(RuntimeException e) {
            log.warn("runtime error in runLogic: "+e.getMessage());
            throw new GenerationException("runtime error in runLogic: "+e.getMessage());
        }
        catch(EvalError e) {
            // The error's source name and line number come from the label given to eval above.
            log.warn("BSH Error in " + e.getErrorSourceFile() + " @ line " + e.getErrorLineNumber());
            log.warn("error in runLogic: "+e.getMessage());
            if ((e.getMessage().indexOf("EJB Exception") < 0) && (e.getMessage().indexOf("EJBException") < 0))
            {
        		throw new GenerationException("error in runLogic: "+e.getMessage());
            }
            else
            {
            	throw new AuditRollbackException("EJB Exception in BSH");
            }
        }
    }    

    /**
     * Standalone driver: finds a product instance by common reference id, reads a logic script
     * file whole and runs it through runLogic; any failure is only logged.
     */
    public static void main(String args[])
    {
    	try
    	{
    		SingletonLogConfig.getInstance();

			Properties props = new Properties();
			props.setProperty(
				"java.naming.security.principal",
				"admin");
			props.setProperty(
				"java.naming.security.credentials",
				"<password>");
			props.setProperty(
				"java.naming.factory.initial",
				"weblogic.jndi.WLInitialContextFactory");
			props.setProperty(
				"java.naming.provider.url",
				"t3://localhost:7001");
    		// look up the local home
    		ProductInstanceLocalHome home =
                    IpiScritturaFactoryUtil.getFactory().
                        getProductInstanceLocalHome();

    		ProductInstanceLocal pi = home.findByCommonRefId("IRS1");
    		ScritturaBSHEvaluator bsh = new ScritturaBSHEvaluator();
    		
    		File fi = new File("c:\\src\\scrittura3\\src\\templates\\logic\\resetSignature.bsh");
    		FileInputStream in = new FileInputStream(fi);
    		byte[] b = new byte[(int)fi.length()];
    		in.read(b);
    		bsh.runLogic(pi, new String(b));
    		
    	}
    	catch (Exception e)
    	{
    		log.error(e, e);
    	}
    }

    /**
     * Builds with no page context and generated values off; the overload below only adds the
     * isWordML flag, which is false here.
     */
    public static NameSpace buildScritturaNamespace(
        NameSpace parent,
        String name,
        ProductInstanceLocal inst) throws EvalError
    {
        return new ScritturaNamespace(parent,name,inst, null, false, false, false);
    }

	public static NameSpace buildScritturaNamespace(
		NameSpace parent,
		String name,
		ProductInstanceLocal inst,
		boolean isWordML)
		throws EvalError
	{
		return new ScritturaNamespace(parent, name, inst, null, false, false, isWordML);
	}


    /**
     * Same as buildScritturaNamespace except that the fifth constructor flag is true, matching
     * what runLogic uses.
     */
    public static NameSpace buildScritturaNamespaceWithAllowSet(
        NameSpace parent,
        String name,
        ProductInstanceLocal inst) throws EvalError
    {
        return new ScritturaNamespace(parent,name,inst, null, true, false, false);
    }

	public static NameSpace buildScritturaNamespaceWithAllowSet(
		NameSpace parent,
		String name,
		ProductInstanceLocal inst,
		boolean isWordML)
		throws EvalError
	{
		return new ScritturaNamespace(parent, name, inst, null, true, false, isWordML);
	}
}
