/*
 * Base for the archive command-line tools: the constructor stores the arguments, configures log4j
 * from the logConfig system property when it is set, parses args[0] as user/password@host:port and
 * then calls the subclass's run(). Any exception from parsing or run() is printed and ends the JVM
 * with status 1; otherwise the JNDI context is closed afterwards. getArchiveAdmin builds a
 * WebLogic T3 context from the parsed credentials and looks up the admin bean. The factory getters
 * only look names up in the existing context, so getArchiveAdmin or getDataSource must run first;
 * they cache each home after its first successful lookup.
 */
package com.brarotro.scrittura.archiving.remote;

import com.brarotro.scrittura.remote.IpiScritturaFactory;
import com.brarotro.scrittura.remote.IpiScritturaFactoryHome;
import com.brarotro.tools.remote.FactoryException;
import com.brarotro.workflow.remote.IpiWorkflowFactory;
import com.brarotro.workflow.remote.IpiWorkflowFactoryHome;

import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.ejb.CreateException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;
import javax.sql.DataSource;

import org.apache.log4j.PropertyConfigurator;

import weblogic.common.T3User;

public abstract class RemoteTool {
  /**
   * args[0] is the connection string; subclasses read their own arguments from index 1.
   */
  protected String[] args = null;
  private String userId = null;
  private String password = null;
  private String host = null;
  private int port;
  /**
   * Null until connect, getArchiveAdmin or getDataSource creates it; disconnect closes it but
   * leaves the reference set.
   */
  private InitialContext initialContext;
  /**
   * Cached after the first successful lookup, so later calls only call create().
   */
  private IpiScritturaFactoryHome srhome;
  private IpiWorkflowFactoryHome wrhome;
      
  
  public RemoteTool(String[] argv) {
    this.args = argv;
    // The whole job runs inside this constructor, before any subclass constructor body or instance
    // field initializer, so run() can rely only on static state.
    init();
    process();
  }
  
  private void init() {
    initialContext = null;
    // Initialize log4j if need
    if (System.getProperty("logConfig") != null && System.getProperty("logConfig").length() > 0) {
      PropertyConfigurator.configure(System.getProperty("logConfig"));
    }
  }
  
  private void process()  {
    // A null array skips the job silently; an empty array fails at args[0] with an index
    // exception, which is printed and exits with status 1.
    if (args != null) {
      try {
        validateConnectionStringFormat();
        run();   
      } catch (Exception e) {
        // System.exit does not return, so the finally block and disconnect do not run on this
        // path.
        e.printStackTrace(System.err);
        System.exit(1);   
      } finally {
        disconnect();
      }
    }
  }
  
  protected abstract void run();
  
  
  /**
   * The connection string is split on the first '/', the first '@' and the first ':' after it. For
   * example, "adm/pw@srv:7001" gives user "adm", password "pw", host "srv" and port 7001. A '@' in
   * the password breaks the split.
   */
  private void validateConnectionStringFormat() throws RuntimeException {
    String connection = args[0];
    
    if (connection != null && !connection.equals("")) {
      int slashIndex = connection.indexOf('/');
      int atIndex = connection.indexOf('@');
      // Searching from atIndex + 1 means a ':' in the user or password is not taken as the port
      // separator.
      int portIndex = connection.indexOf(':', atIndex + 1);
      
      // The checks run in this order, so a string lacking both '/' and '@' reports only the '/'
      // error.
      if (slashIndex < 0) {
        throw new RuntimeException("Error: Invalid <userid>/<password> format");
      } else if (atIndex < 0) {
        throw new RuntimeException("Error: Invalid connection string format '@' missing");
      } else if (portIndex < 0) {
        throw new RuntimeException("Error: Invalid connection string format ':' missing");
      } else {
        userId = connection.substring(0, slashIndex);
        password = connection.substring(slashIndex + 1, atIndex);
        host = connection.substring(atIndex + 1, portIndex);
        
        try {
          // Everything after the ':' must parse as an int, so "srv:7001x" or "srv:" is reported as
          // an invalid port.
          port = Integer.parseInt(connection.substring(portIndex+1));
        } catch (Exception e) {
          throw new RuntimeException("Error: Invalid port number");
        }
      }
    } else {
      throw new RuntimeException("Error: Connection string empty");
    }
  }
  
  private void connect() throws RuntimeException {
    // Repeated calls reuse the first context instead of logging in again.
    if (initialContext != null) {
      return;
    }
    
    try {
      Hashtable ht = new Hashtable();
      ht.put(Context.INITIAL_CONTEXT_FACTORY, "weblogic.jndi.WLInitialContextFactory");
      ht.put(Context.PROVIDER_URL, "T3://" + host + ":" + Integer.toString(port));
      ht.put(Context.SECURITY_CREDENTIALS, new T3User(userId, password));
      initialContext = new InitialContext(ht);   
      
    } catch (NamingException e) {
      e.printStackTrace(System.err);
      // The naming error is printed first; the unchecked exception that replaces it carries only
      // host and port.
      throw new RuntimeException("Failed to connect to application server on " + host + ":" + Integer.toString(port));
    }
  }
  
  private void disconnect() {
    // Nothing to close when no context was ever created.
    if (initialContext == null) {
      return;
    }
    
    try {
      initialContext.close();
    } catch (NamingException e) {
      e.printStackTrace(System.err);
    }
  }  
  
  
  public IpiScritturaFactory getScritturaRemoteFactory() throws FactoryException {
    try {
      if (srhome != null) {
        return srhome.create();
      }
      Object obj;
      try
      {
    	  // Tries the component-environment name first and falls back to the global name; if both
    	  // are missing, the first NameNotFoundException is rethrown.
    	  obj = initialContext.lookup("java:comp/env/ejb/IpiScritturaFactoryRemote");
      }
      catch(NameNotFoundException e)
      {
    	  try
    	  {
    		  obj = initialContext.lookup("ejb/IpiScritturaFactoryRemote");
    	  }
          catch(NameNotFoundException e2)
          {
        	  throw e;
          }
      }
      // narrow is needed because the lookup may return an RMI-IIOP stub, which a plain cast may
      // not accept.
      srhome = (IpiScritturaFactoryHome)PortableRemoteObject.narrow(obj, IpiScritturaFactoryHome.class);
      return srhome.create();
    } catch (Exception e) {
      // Every failure, including a lookup on a null context, ends up wrapped in FactoryException.
      throw new FactoryException(e);
    }
  }
  
  public IpiWorkflowFactory getWorkflowRemoteFactory ()throws FactoryException
  {
    try {
      // Same lookup order and home caching as getScritturaRemoteFactory.
      if (wrhome != null) {
        return wrhome.create();
      }
      Object obj;
      try
      {
    	  obj = initialContext.lookup("java:comp/env/ejb/IpiWorkflowFactoryRemote");
      }
      catch(NameNotFoundException e)
      {
    	  try
    	  {
    		  obj = initialContext.lookup("ejb/IpiWorkflowFactoryRemote");
    	  }
          catch(NameNotFoundException e2)
          {
        	  throw e;
          }
      }
      Object factoryObj = obj;
      wrhome = (IpiWorkflowFactoryHome)PortableRemoteObject.narrow(factoryObj,IpiWorkflowFactoryHome.class);
      return wrhome.create();
    } catch (Exception e) {
      throw new FactoryException(e);
    }
  }
  
  
  protected ArchiveAdmin getArchiveAdmin() {
    ArchiveAdmin returnValue = null;
    // connect runs only when a host was parsed; otherwise a default InitialContext from the
    // environment is used.
    if (host != null) {
      connect();
    }
    
    try {
      if (initialContext == null ) {
        initialContext = new InitialContext();  
      }
      // Looked up under a single name with no fallback, and the home is not cached, so each call
      // looks it up again and creates a new ArchiveAdmin.
      Object obj = initialContext.lookup("ejb.ArchiveAdmin");
      ArchiveAdminHome scritturaAdminHome = (ArchiveAdminHome)PortableRemoteObject.narrow(obj, ArchiveAdminHome.class);
      returnValue = scritturaAdminHome.create();
      
    } catch (NamingException e) {
      e.printStackTrace(System.err);
      throw new RuntimeException("Failed to locate admin server");
    } catch (RemoteException e) {
      e.printStackTrace(System.err);
      throw new RuntimeException("A transmission error occured");
    } catch (CreateException e) {
      e.printStackTrace(System.err);
      throw new RuntimeException(e.getMessage());
    }
    
    return returnValue;      
  }
  
  protected DataSource getDataSource() {
    try {
      // Reuses the context from getArchiveAdmin when one exists; otherwise a default context is
      // built, not the T3 one from the connection string.
      initialContext = (initialContext == null) ? new InitialContext() : initialContext;      
      return (DataSource)initialContext.lookup("scrittura");
      
    } catch (NamingException e) {
      e.printStackTrace(System.err);
      
      throw new RuntimeException("Failed to locate admin server");
    }  
  }
}
