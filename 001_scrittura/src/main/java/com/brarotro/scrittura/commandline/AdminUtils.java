package com.brarotro.scrittura.commandline;

import com.brarotro.scrittura.config.condition.ConditionParser;
import com.brarotro.scrittura.config.condition.ParserOutput;
import com.brarotro.scrittura.remote.ProductInstance;
import com.brarotro.scrittura.remote.ProductInstanceHome;
import com.brarotro.scrittura.remote.WorklistData;
import com.brarotro.tools.perf.Monitor;
import com.brarotro.workflow.remote.ActivityItem;
import com.brarotro.workflow.remote.ActivityItemHome;
import com.brarotro.workflow.remote.WorkflowClient;
import com.brarotro.workflow.remote.WorkflowClientFactory;
import com.brarotro.workflow.remote.WorkflowClientHome;
import com.brarotro.workflow.remote.Workitem;
import com.brarotro.workflow.remote.WorkitemData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;
import javax.transaction.UserTransaction;

import org.apache.log4j.Category;

import weblogic.common.T3User;

public class AdminUtils {

  private static Category log = Category.getInstance(AdminUtils.class);
  private static String userId;
  private static String password;
  private static String host;
  private static int    port;
  private static InitialContext initialContext;
  private static ProductInstanceHome PIHome;

  /**
   *  The search is over the Product objects which are related to the
   *  worklist activities.  It can possibly return several Products per
   *  piid.<P>
   *
   *  The simple search format is:
   *
   *  $product.get(whatever)#
   *
   *  @param condition condition restricting which trade objects to find;
   *         null matches all of them
   *  @param processID restrict search to a single process, or null
   *  @param activityID the activity within processID
   */
  public static List searchWorkitemsInActivity(String condition, String processID, String activityID) {
    try {
      ParserOutput po = null;
      // A null condition matches every row through the always-true where clause "1=1", with no
      // extra tables and no custom ordering.
      if (null == condition) {
        po = new ParserOutput();
        po.whereText = "1=1";
        po.tableVars = new HashMap();
        po.orderText = null;
      }
      else {
        try {
          po = ConditionParser.parseConditionToSql(condition,
            0, false);
        }
        catch (RuntimeException exc) {
          log.error( "Exception while parsing condition \"" + condition + "\""
                    + " - check variable names", exc);
          return new ArrayList();
        }
      }

      List lpid = new ArrayList();
      List laid = new ArrayList();
      List orderby = new ArrayList();

      // With no process given both filter lists stay empty and the search spans all activities;
      // activityID is only used together with processID.
      if (null != processID) {
        lpid.add(processID);
        laid.add(activityID);
      }
      // Results are always ordered by CRID.
      orderby.add("CRID");
      return PIHome.runSqlSelectForActivityItemGettingVars(
        po.whereText,
        po.tableVars,
        po.orderText,
        laid, lpid,-1,0,false,
        new ArrayList(),orderby,null);

    }
    catch (Exception exc) {
      log.error("ERROR: error searching for trades", exc);
      return new ArrayList();
    }
  }

  public static List searchWorkitems(String condition) {
    return searchWorkitemsInActivity(condition, null, null);
  }

  public static List getAllWorkItems()
  {
    return searchWorkitemsInActivity(null, null, null);
  }

  /**
   *  Find the product instance object corresponding to a given
   *  common reference id.
   *
   *  @param crid the common reference id
   */
  public static ProductInstance findByCrid(String crid) {
    try {
      ProductInstance pi = PIHome.findByCommonRefId(crid);
      return pi;
    }
    catch (Exception exc) {
      log.error("Error finding by crid: " + crid, exc);
      return null;
    }
  }

  public static ProductInstance findByPiid(int piid) {
    try {
      ProductInstance pi = PIHome.findByPrimaryKey(new Integer(piid));
      return pi;
    }
    catch (Exception exc) {
      log.error("Error finding by piid: " + piid, exc);
      return null;
    }
  }

  /**
   *  Extract the common reference id from a search result,
   *  returned by searchWorkitems.
   */
  public static String getCridFromSearchResult(Object searchResult) {
    // The search result must be a WorklistData; anything else throws ClassCastException, which
    // these accessors do not catch.
    WorklistData wld = (WorklistData)searchResult;
    return wld.crid;
  }

  /**
   *  Extract the scrittura trade id from a search result,
   *  returned by searchWorkitems.
   */
  public static Integer getPiidFromSearchResult(Object searchResult) {
    WorklistData wld = (WorklistData)searchResult;
    return wld.piid;
  }

  /**
   *  Extract the activity id from a search result,
   *  returned by searchWorkitems.
   */
  public static String getActivityIdFromSearchResult(Object searchResult) {
    WorklistData wld = (WorklistData)searchResult;
    return wld.pk.activityId;
  }

  /**
   *  Extract the process id from a search result,
   *  returned by searchWorkitems.
   */
  public static String getProcessIdFromSearchResult(Object searchResult) {
    WorklistData wld = (WorklistData)searchResult;
    return wld.pk.workflowProcessId;
  }

  /**
   *  Get the ProductInstance encapsulating the trade
   *  from a search result, returned by searchWorkItems.
   */
  public static ProductInstance getProductInstanceFromSearchResult(
    Object searchResult) {

    try
    {
      WorklistData wld = (WorklistData)searchResult;
      ProductInstance pi = PIHome.findByCommonRefId( wld.crid );
      return pi;
    }
    catch (Exception exc) {
      log.error("Error finding by CRID", exc);
      return null;
    }

  }

  public static void setWorkitemActivity(Object searchResult,
    String toProcessID, String toActivityID) {
    WorklistData wld = (WorklistData)searchResult;
    UserTransaction utx = null;
    Monitor.MonitorStop monitor = Monitor.start(
                                         "AdminUtils.setWorkitemActivity",
                                         "jtaXA");
    try
    {
      WorkflowClientFactory wfcfactory = new WorkflowClientFactory();
      WorkflowClientHome wfchome = wfcfactory.getClientHome();
      WorkflowClient wfclient = wfchome.create();
      ActivityItemHome aihome = wfcfactory.getActivityItemHome();

      ActivityItem aitem = wfclient.getActivityItem(wld.pk);

      Workitem witem = aitem.getWorkitem();
      WorkitemData widata = witem.getData();
      String priority = (String)widata.getProperties().get("_wf_priority");
      // Priority falls back to 5 when "_wf_priority" is absent or not an integer, and the new
      // activity item is created with it.
      int pri = 5;
      if(priority != null)
      {
        try {pri = Integer.parseInt(priority);} catch (Exception e){}
      }
      // The transaction begins only after the lookups and the priority read, so a failure before
      // this point leaves utx null and nothing to roll back.
      utx = (UserTransaction) (new InitialContext()).lookup("javax/transaction/UserTransaction");
      utx.begin();

      // The manual-move hook, the removal of the old item and the creation in the target activity
      // share one transaction, so the workitem is never left without an activity item or with two.
      aitem.processManualMove();

      //remove the current Activity Item
      aitem.remove();

      // create the new Activity Item in the target activity
      aitem = aihome.create(toProcessID, toActivityID, wld.pk.getWorkitemId(), "Manual Move", pri);
      utx.commit();
    }
    catch (Exception e)
    {
      log.error("Error performing Manual Move: " + e);
      try
      {
        if (utx != null)
        {
          utx.rollback();
        }
      }
      catch (Exception re)
      {
        log.error("Error rolling back Manual Move: " + re);
        // Failures surface as an Error rather than an exception, so callers catching Exception
        // will not intercept them; a rollback failure reports both causes.
        throw new Error ("Error performing Manual Move and Rollback: " + e + "\nRollback Error:\n: " + re);
      }
      throw new Error ("Error performing Manual Move: " + e);
    }
    finally
    {
      // The monitor is stopped on every path, including the rethrown Error.
      monitor.stop();
    }
  }

  /**
   *  Parse a connection string arg of the form user/passwd@host:port.
   */
  private static void parseConnectionArg(String arg)
    throws Exception {

    try {
      if (arg == null || arg.equals(""))
        throw new Exception("Error: Connection string empty");

      int slashIndex = arg.indexOf('/');
      int atIndex = arg.indexOf('@');
      int colonIndex = arg.indexOf(':', atIndex + 1);

      if (slashIndex < 0)
        throw new Exception("Error: Invalid <userid>/<password> format");
      if (atIndex < 0)
        throw new Exception("Error: Invalid connection string format '@' missing");
      if (colonIndex < 0)
        throw new Exception("Error: Invalid connection string format ':' missing");

      // The fields are split by the first '/', the first '@' and the first ':' after it. For
      // "admin/secret@box:7001" this yields user "admin", password "secret", host "box", port
      // 7001. A password holding '@' makes the substring bounds cross and the call fail.
      userId = arg.substring(0, slashIndex);
      password = arg.substring(slashIndex+1, atIndex);
      host = arg.substring(atIndex+1, colonIndex);
      try {
        port = Integer.parseInt( arg.substring(colonIndex+1) );
      }
      catch (Exception e) {
        throw new Exception("Error: Invalid port number");
      }
    }
    catch (Exception e) {
      log.error( "ERROR: " + e.getMessage() );
      log.error( "Usage: java AdhocAdmin user/passwd@host:port" );
      throw new Exception("Invalid command line arguments");
    }
  }

  /**
   * Establish a connection to the server.
   * Argument is a username/password pair of the form
   *   user/passwd@host:port
   */
  public static void connect( String connectionArg )
    throws Exception {

    // Only the first connect takes effect; once a context exists, later calls return at once and
    // ignore their argument, even a different host or user.
    if (initialContext != null)
      return;

    parseConnectionArg(connectionArg);

    try {
      // These keys go into the JVM-wide system properties, so every later InitialContext created
      // without arguments, including the one in setWorkitemActivity, picks up this provider and
      // these credentials.
      Properties environment = System.getProperties();
      environment.put(
        Context.INITIAL_CONTEXT_FACTORY,
        "weblogic.jndi.WLInitialContextFactory");
      environment.put(
        Context.PROVIDER_URL,
        "T3://" + host + ":" + Integer.toString(port) );
      environment.put(
        Context.SECURITY_CREDENTIALS,
        new T3User(userId, password));

      initialContext = new InitialContext();

    }
    catch (NamingException e) {
      log.error( "error establishing InitialContext", e );
      throw new Exception("Failed to connect to application server on "
        + host + ":" + port);
    }

    try {
      PIHome = (ProductInstanceHome)PortableRemoteObject.narrow(
        initialContext.lookup("ejb/ProductInstance"),
          ProductInstanceHome.class);
    }
    catch (NamingException e) {
      log.error( "error creating ProductInstanceHome", e);
      throw new Exception("Failed to locate admin server");
    }
  }

  public static void disconnect() {
    if (initialContext == null)
      return;

    try {
      initialContext.close();
    }
    catch (NamingException e) {
      log.error( "error disconnecting from InitialContext", e );
    }
    initialContext = null;
  }
}
