/*
 * For every queue of every configured menu, builds a database table with one column per variable
 * the queue uses, fills it from the product variable and workflow tables, and collects an HTML
 * report of the run. generateSql drives the flow. It puts dialect keywords into a properties map
 * and gathers variable ids from the global role conditions once. Then, per queue, it gathers that
 * queue's variable ids and calls backFillVariables, dropTables, buildTable, buildIndex and
 * populateTable in that order. The helpers read table name, workflow name, queue name and type
 * keywords from the shared map, which is overwritten for each queue. Each helper opens and closes
 * its own JNDI context and connection to the "scrittura" data source.
 */
package com.brarotro.scrittura.util;

import com.brarotro.scrittura.config.MenuConfig;
import com.brarotro.scrittura.config.QueueConfig;
import com.brarotro.scrittura.config.RoleConfig;
import com.brarotro.scrittura.config.ScritturaConfig;
import com.brarotro.tools.dbutil.DBConnectionUtil;
import com.brarotro.tools.perf.Monitor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Category;

/**
 * MenuTableGenerator creates and populates the wide tables for the queues of each menu
 * and returns an HTML report of the run
 */
public class MenuTableGenerator {

  private static Category log = Category.getInstance(MenuTableGenerator.class);

  /**
   * Returns the HTML report built so far. A duplicate table name or an over-wide queue returns
   * early, so later queues are not processed; database errors on one queue are logged and
   * reported, and the loop moves on to the next queue.
   */
  public static String generateSql() {
    StringBuffer report = new StringBuffer("");
    // Shared with every helper: keys varchar, go, dateTime and varcharWidth are set once, while
    // workflowName, queueName and tableName are replaced for each queue before the helpers read
    // them.
    HashMap properties = new HashMap();

    // sets certain database specific keywords into a hash map
    if (ScritturaConfig.getInstance().getDb().equalsIgnoreCase("oracle")) {
      properties.put("varchar", "VARCHAR2");
      properties.put("go", ";\n");
      properties.put("dateTime", "DATE");
      // Sets the declared width of every variable column in buildTable, for example VARCHAR2(255)
      // on Oracle against VARCHAR(30) otherwise.
      properties.put("varcharWidth", "255");
      report.append("Using Oracle syntax...<br>");
    }
    else {
      properties.put("varchar", "VARCHAR");
      properties.put("go", "\ngo\n");
      properties.put("dateTime", "DATETIME");
      properties.put("varcharWidth", "30");
      report.append("Using Sybase/MSSQL syntax...<br><br>");
    }
    log.debug("Database specific sql: " + properties.get("varchar") + " : " +
      properties.get("go") + " : " + properties.get("dateTime"));
    //Get the vars referenced in global roles...
    ScritturaConfig scfg = ScritturaConfig.getInstance();
    // Ids found here apply to every queue of every menu and are added to each queue's column list.
    ArrayList roleGCVars = new ArrayList();
    ArrayList grl = scfg.getGlobalRoles();
    log.debug("Size of iterator=" + grl.size());
    // Only numbers the conditions in the debug log.
    int condind = 0;
    for (Iterator globalRoles = grl.iterator(); globalRoles.hasNext(); ) {
      String condition = ( (RoleConfig) globalRoles.next()).getSqlWhere();
      log.debug("Condition #" + (++condind) + ": " + condition);
      int ind = 0;
      int ind2 = 0;
      // Every "VAR" with the digits after it is taken as an id, so "VAR12.VALUE" and "VAR12 = 1"
      // yield "VAR12". The loop ends when indexOf("VAR") returns -1; a null condition is only logged.
      while (ind >= 0) {
        try {
          ind = condition.indexOf("VAR", ind);
          ind2 = ind + 3;
          while (ind >= 0 && ind2 < condition.length() && Character.isDigit(condition.charAt(ind2)))
            ind2++;
          if (ind >= 0 && ind2 >= 0) {
            String varid = condition.substring(ind, ind2);
            log.debug("Var: " + varid + ": Indices=" + ind + "," + ind2);
            // The length test requires at least one digit, so a bare "VAR" such as the start of
            // "VARIANCE" is skipped; "VAR12 = 1 AND VAR3.VALUE" yields VAR12 then VAR3, each kept
            // once.
            if (!roleGCVars.contains(varid) && ind2 > ind + 3)
              roleGCVars.add(varid);
            // The search resumes after the id, so the same prefix is not matched twice.
            ind = ind2;
          }
        }
        catch (Exception pe) {
          // The break ends scanning of this condition only; the next role's condition is still
          // scanned.
          log.debug("Error parsing conditions: " + condition);
          break;
        }
      }
    }
    log.debug("role Vars: " + roleGCVars.toString());
    //queue relations and sql queries
    ArrayList mnl = scfg.getMenus();
    log.debug("Menu size=" + mnl.size());
    report.append("<b>Generating tables for the following queues:</b><br><br>");
    Iterator it = mnl.iterator();
    while (it.hasNext()) {
      MenuConfig mcfg = (MenuConfig) it.next();
      log.debug("Menu = " + mcfg.name);
      //The menu name is correct this queue is in menu 'mcfg.name'
      properties.put("workflowName", mcfg.name);
      ArrayList queues = mcfg.queues;
      // Created per menu, so the duplicate check below only compares queues within the same menu.
      ArrayList tableNames = new ArrayList();
      Iterator it2 = queues.iterator();
      while (it2.hasNext()) {
        QueueConfig qcfg = (QueueConfig) it2.next();
        // set the properties for user interface
        properties.put("queueName", qcfg.displayName);
        // one wide table per queue, named after the queue ("menu.queue" as "menu_queue")
        properties.put("tableName", qcfg.name.replaceAll("\\W", "_"));
        // prevent duplicate table names from being generated
        if (tableNames.contains(properties.get("tableName"))) {
          log.error("ERROR: Duplicate table names: " + properties.get("tableName"));
          report.append("ERROR: Duplicate table name: " + properties.get("tableName"));
          return report.toString();
        }
        else {
          log.debug("No duplicate, table " + properties.get("tableName") + " added");
          tableNames.add(properties.get("tableName"));
        }
        // workflow name
        ArrayList qActivityItems = qcfg.activity;
        // The text before the first dot becomes the WFPID filter: "Trade.Review" gives "Trade". An
        // activity with no dot makes substring throw, and an empty activity list makes get(0)
        // throw; neither is caught in this method.
        String act = (String) qActivityItems.get(0);
        int index = act.indexOf(".");
        properties.put("workflowName", act.substring(0, index));
        report.append(properties.get("queueName") + "<br>");
        // variables used in queue restricted roles
        ArrayList queueRoles = qcfg.roles;
        // Same "VAR" plus digits scan as for the global roles, but the ids found here apply to
        // this queue only.
        ArrayList queueRoleVars = new ArrayList();
        log.debug("queueRoles: " + queueRoles.toString());
        for (Iterator queueRolesIterator = queueRoles.iterator();
             queueRolesIterator.hasNext(); ) {
          String condition = ( (RoleConfig) queueRolesIterator.next()).
            getSqlWhere();
          log.debug("Queue Role Condition :" + condition);
          int ind = 0;
          int ind2 = 0;
          while (ind >= 0) {
            try {
              ind = condition.indexOf("VAR", ind);
              ind2 = ind + 3;
              while (ind >= 0 && ind2 < condition.length() && Character.isDigit(condition.charAt(ind2)))
                ind2++;
              if (ind >= 0 && ind2 >= 0) {
                String varid = condition.substring(ind, ind2);
                log.debug("Var: " + varid + ": Indices=" + ind + "," + ind2);
                if (!queueRoleVars.contains(varid) && ind2 > ind + 3)
                  queueRoleVars.add(varid);
                ind = ind2;
              }
            }
            catch (Exception pe) {
              log.debug("Error parsing conditions: " + condition);
              break;
            }
          }
        } //check queue role variables
        // grab the variables and convert them from name => id
        ArrayList variableNames = new ArrayList(qcfg.vars);
        variableNames.addAll(qcfg.additionalVariables);
        ArrayList variables = new ArrayList();
        Iterator it3 = variableNames.iterator();
        while (it3.hasNext()) {
          String varName = (String) it3.next();
          // Names are turned into the same "VAR<id>" form that the role scan produces, so the set
          // below can merge an id reached both ways.
          variables.add(getVarIDFromName(varName));
        }
        // include variables referenced in role conditions
        // add the menu level variables referenced in the global roles
        variables.addAll(roleGCVars);
        // add queue level variables referenced in role conditions
        variables.addAll(queueRoleVars);
        // remove any overlapping variables, store them in a set
        HashSet h = new HashSet(variables);
        variables.clear();
        variables.addAll(h);
        // The limit is 950 columns on Oracle and 240 otherwise.
        if (variables.size() > 950 &&
            ScritturaConfig.getInstance().getDb().equalsIgnoreCase("oracle")) {
          report.append("<b>ERROR: Too many variables for max table width</b><br>");
          return report.toString();
        }
        else if (variables.size() > 240 &&
            !ScritturaConfig.getInstance().getDb().equalsIgnoreCase("oracle")) {
          report.append("<b>ERROR: Too many variables for max table width</b><br>");
          return report.toString();
        }
        // go through and make sure ScritturaProductVariable(s) exist in
        // Scrittura_ProdVars for every ProdInst
        try {
          // Runs before populateTable because that query joins one SCRITTURA_PRODVARS row per
          // variable per instance. An instance missing any variable row would drop out of the
          // join. A failure here is reported, but the table is still rebuilt.
          backFillVariables(properties, variables);
        }
        catch (Exception e) {
          report.append("<b>ERROR:</b> Unable to backfill variables<br>");
          log.error("Error: Unable to backfill variables: " + e);
        }
        log.debug("Queue variables: " + variables.toString());
        // drop the old wide table
        try {
          // A failed drop, as when the table does not exist yet, is only logged and never
          // reported, so the build below still runs.
          dropTables( (String) properties.get("tableName"));
        }
        catch (NamingException ne) {
          log.error("Unable to find datasource in the JNDI tree");
          log.error("Exception: " + ne);
        }
        catch (SQLException e) {
          log.error("Unable to drop existing wide table for queue " +
                    properties.get("tableName"));
          log.error("The error code was " + e.getErrorCode());
          log.error("The error state was " + e.getSQLState());
        }
        // build the new wide table
        try {
          // If buildTable throws, buildIndex is not attempted, but populateTable below still runs
          // against whatever table exists.
          buildTable(properties, variables);
          buildIndex( (String) properties.get("tableName"));
        }
        catch (NamingException ne) {
          log.error("Unable to find datasource in the JNDI tree");
          log.error("Exception: " + ne);
          report.append("<b>ERROR WHILE GENERATING WIDE TABLE</b><br>");
          report.append("Unable to find datasource. ");
          report.append("Please check log for stack trace and exception<br>");
        }
        catch (SQLException e) {
          log.error("Unable to generate wide table for queue " +
                    properties.get("tableName"));
          log.error("Exception: " + e);
          report.append("<b>ERROR WHILE GENERATING WIDE TABLE " +
                        properties.get("tableName") + "</b><br>");
          report.append("Error Code : " + e.getErrorCode() + "<br>");
          report.append("SQL State : " + e.getSQLState() + "<br>");
          report.append("Please check log for stack trace<br>");
        }
        // populate the table we just built, if any rows to populate it with...
        try {
          // Runs even after a build error, in which case its own error is reported as well.
          populateTable(properties, variables);
          log.debug("Finished table generation");
        }
        catch (NamingException ne) {
          log.error("Unable to find datasource in the JNDI tree");
          log.error("Exception: " + ne);
          report.append("<b>ERROR WHILE GENERATING WIDE TABLE</b><br>");
          report.append("Unable to find datasource. ");
          report.append("Please check log for stack trace and exception<br>");
        }
        catch (SQLException e) {
          log.error("Unable to populate table " + properties.get("tableName"));
          log.error("Exception: " + e);
          report.append("<b>ERROR WHILE POPULATING WIDE TABLE " +
                        properties.get("tableName") + "</b><br>");
          report.append("Error Code : " + e.getErrorCode() + "<br>");
          report.append("SQL State : " + e.getSQLState() + "<br>");
          report.append("Please check log for stack trace<br>");
        }
      } //while
    } //while
    return report.toString();
  }

  // get variable's ID instead of name
  private static String getVarIDFromName(String varName) {
    // String concatenation turns a null id into "VARnull", which no role scan can produce.
    Integer varId = VariableNameHelper.getVariableId(varName);
    return "VAR" + varId;
  }

  // Drop the old wide table if it exists
  private static void dropTables(String tableName) throws NamingException,
    SQLException {
    StringBuffer sql = new StringBuffer();
    // The name is already reduced to word characters and underscores by generateSql.
    sql.append("DROP TABLE " + tableName);
    log.debug("Drop Tables SQL Query: " + sql);
    Connection con = null;
    PreparedStatement stmt = null;
    InitialContext ic = null;
    Monitor.MonitorStop monitor = Monitor.start("MenuTableGenerator.dropTables",
      "jdbc");
    try {
      ic = new InitialContext();
      // Each helper looks up this same JNDI name and opens its own connection, so nothing is
      // shared between the drop, build, index and populate steps.
      DataSource ds = (DataSource) ic.lookup("scrittura");
      con = DBConnectionUtil.getConnection(ds);
      stmt = con.prepareStatement(sql.toString());
      stmt.executeUpdate();
    }
    catch (NamingException ne) {
      // Rethrown as a new exception carrying only the text of the original; the SQLException below
      // likewise loses the original error code and state.
      throw new NamingException(ne.toString());
    }
    catch (SQLException e) {
      throw new SQLException(e.toString());
    }
    finally {
      // Each close sits in its own try, so a failure closing one resource does not skip the
      // others, and the monitor is always stopped last.
      if (stmt != null) {
        try {
          stmt.close();
        }
        catch (Exception e) {}
      }
      if (con != null) {
        try {
          con.close();
        }
        catch (Exception e) {}
      }
      if (ic != null) {
        try {
          ic.close();
        }
        catch (Exception e) {}
      }
      monitor.stop();
    }
  }

  // build the indices
  private static void buildIndex(String tableName) throws NamingException,
    SQLException {
    StringBuffer sql = new StringBuffer();
    // The index is named IX_ followed by the table name, so it is unique per table.
    sql.append("CREATE INDEX IX_" + tableName + " ON " + tableName + "(PIID)");
    log.debug("Build Index SQL Query: " + sql);
    Connection con = null;
    PreparedStatement stmt = null;
    InitialContext ic = null;
    Monitor.MonitorStop monitor = Monitor.start(
      "MenuTableGenerator.buildIndex", "jdbc");
    try {
      ic = new InitialContext();
      DataSource ds = (DataSource) ic.lookup("scrittura");
      con = DBConnectionUtil.getConnection(ds);
      stmt = con.prepareStatement(sql.toString());
      stmt.executeUpdate();
    }
    catch (NamingException ne) {
      throw new NamingException(ne.toString());
    }
    catch (SQLException e) {
      throw new SQLException(e.toString());
    }
    finally {
      if (stmt != null) {
        try {
          stmt.close();
        }
        catch (Exception e) {}
      }
      if (con != null) {
        try {
          con.close();
        }
        catch (Exception e) {}
      }
      if (ic != null) {
        try {
          ic.close();
        }
        catch (Exception e) {}
      }
      monitor.stop();
    }
  }

  // build the wide table
  private static void buildTable(HashMap properties, List variables) throws
    NamingException, SQLException {
    // The eleven fixed columns come first, in the same order as the column list of populateTable's
    // INSERT; the variable columns follow.
    StringBuffer sql = new StringBuffer("CREATE TABLE ");
    sql.append(properties.get("tableName") + " (");
    sql.append("PIID INT NOT NULL, ");
    sql.append("CRID " + properties.get("varchar") + "(100) NULL, ");
    sql.append("WORKITEMID INT NOT NULL, ");
    sql.append("ARRTRANID " + properties.get("varchar") + "(100) NOT NULL, ");
    sql.append("ENQUEUETIME " + properties.get("dateTime") + " NULL, ");
    sql.append("PRODTYPE " + properties.get("varchar") + "(100) NULL, ");
    sql.append("DMSDOC INT NULL, ");
    sql.append("VERSION INT NULL, ");
    sql.append("LOCKUSER " + properties.get("varchar") + "(100) NULL, ");
    sql.append("WFPID " + properties.get("varchar") + "(100) NOT NULL, ");
    sql.append("ACTIVITYID " + properties.get("varchar") + "(100) NOT NULL, ");
    Iterator iterator = variables.iterator();
    while (iterator.hasNext()) {
      // Every variable column is a nullable string of the dialect's width, e.g. "VAR12
      // VARCHAR2(255) NULL, " on Oracle.
      sql.append(iterator.next() + " " + properties.get("varchar") + "(" +
                 properties.get("varcharWidth") + ") NULL, ");
    }
    // A row whose key columns repeat another row's makes populateTable's insert fail, which aborts
    // the rest of that population.
    sql.append("PRIMARY KEY (WORKITEMID, WFPID, ACTIVITYID, ARRTRANID)" +
               ")");
    log.debug("SQL table create Query: " + sql);
    Connection con = null;
    PreparedStatement stmt = null;
    InitialContext ic = null;
    Monitor.MonitorStop monitor = Monitor.start("MenuTableGenerator.buildTable",
      "jdbc");
    try {
      ic = new InitialContext();
      DataSource ds = (DataSource) ic.lookup("scrittura");
      con = DBConnectionUtil.getConnection(ds);
      stmt = con.prepareStatement(sql.toString());
      stmt.executeUpdate();
    }
    catch (NamingException ne) {
      throw new NamingException(ne.toString());
    }
    catch (SQLException e) {
      throw new SQLException(e.toString());
    }
    finally {
      if (stmt != null) {
        try {
          stmt.close();
        }
        catch (Exception e) {}
      }
      if (con != null) {
        try {
          con.close();
        }
        catch (Exception e) {}
      }
      if (ic != null) {
        try {
          ic.close();
        }
        catch (Exception e) {}
      }
      monitor.stop();
    }
  }

  // populate the wide table with data
  private static void populateTable(HashMap properties, List variables) throws
    SQLException, NamingException {
    StringBuffer sql = new StringBuffer("");
    Connection con = null;
    Statement stmt = null;
    ResultSet results = null;
    PreparedStatement pstmt = null;
    InitialContext ic = null;
    Monitor.MonitorStop monitor = Monitor.start("MenuTableGenerator.populateTable",
      "jdbc");
    try {
      // The query aliases every SCRITTURA_PRODVARS join by the variable id and selects its VALUE.
      // The variable values start at column 12.
      sql.append("SELECT DISTINCT p.PIID, p.CRID, w.WORKITEMID, a.WFPID, a.ACTIVITYID, ");
      sql.append("a.ARRTRANID, a.ENQUEUETIME, p.PRODTYPE, p.DMSDOC, p.VERSION, p.LOCKUSER, ");
      Iterator iterator = variables.iterator();
      while (iterator.hasNext()) {
        String varName = (String) iterator.next();
        // Each variable id serves both as a table alias and as the column name, so VAR12 selects
        // VAR12.VALUE.
        sql.append(varName + ".VALUE");
        if (iterator.hasNext()) {
          sql.append(", ");
        }
        else {
          sql.append(" ");
        }
      }
      sql.append("FROM ");
      Iterator iterator1 = variables.iterator();
      while (iterator1.hasNext()) {
        // With variables [VAR12, VAR3] this gives "FROM SCRITTURA_PRODVARS VAR12,
        // SCRITTURA_PRODVARS VAR3, WF_WORKITEM w, ...". An empty list adds no aliases, and the
        // select ends with "p.LOCKUSER, FROM".
        sql.append("SCRITTURA_PRODVARS " + iterator1.next() + ", ");
      }
      sql.append("WF_WORKITEM w, SCRITTURA_PRODINST p, WF_ACTIVITYITEM a ");
      sql.append("WHERE (( ");
      // Both values are written into the SQL text. ACTIVITYID is compared with the queue's display
      // name, not its config name.
      sql.append("a.WFPID = '" + properties.get("workflowName") + "' ");
      sql.append("AND a.ACTIVITYID = '" + properties.get("queueName") +
                 "') AND ");
      sql.append("a.WORKITEMID = w.WORKITEMID AND ");
      sql.append("w.REMOTETYPE = 'prodinst' AND ");
      sql.append("w.REMOTEID = p.PIID ) AND ");
      // Only work items waiting in state ready_manual are copied into the table.
      sql.append("a.STATE='ready_manual' ");
      Iterator iterator2 = variables.iterator();
      while (iterator2.hasNext()) {
        String varName2 = (String) iterator2.next();
        sql.append("AND " + varName2 + ".PIID = p.PIID AND " + varName2 +
                   ".VARID = " + varName2.substring(3) + " ");
      }
      log.debug("Select statement is: " + sql.toString());
      // get the result set
      ic = new InitialContext();
      DataSource ds = (DataSource) ic.lookup("scrittura");
      con = DBConnectionUtil.getConnection(ds);
      stmt = con.createStatement();
      results = stmt.executeQuery(sql.toString());
      // build an insert statement per row to populate this wide table with data
      StringBuffer insertSQL = new StringBuffer("");
      ArrayList insertValues = new ArrayList();
      while (results.next()) {
        // The buffer and value list are reused for every row, so they are reset before each insert
        // is built.
        insertSQL.setLength(0);
        insertValues.clear();
        // build the insert statement
        insertSQL.append("INSERT INTO " + properties.get("tableName") + " ");
        insertSQL.append("(PIID, CRID, WORKITEMID, WFPID, ACTIVITYID, ");
        insertSQL.append(
          "ARRTRANID, ENQUEUETIME, PRODTYPE, DMSDOC, VERSION, LOCKUSER, ");
        Iterator iterator3 = variables.iterator();
        while (iterator3.hasNext()) {
          insertSQL.append(iterator3.next());
          if (iterator3.hasNext()) {
            insertSQL.append(", ");
          }
          else {
            insertSQL.append(" ");
          }
        }
        insertSQL.append(") VALUES (");
        // The eleven fixed placeholders match the order of insertValues below; values are read by
        // column name, so the different order in the SELECT list does not matter.
        insertSQL.append("?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ");
        insertValues.add(results.getString("PIID"));
        insertValues.add(results.getString("CRID"));
        insertValues.add(results.getString("WORKITEMID"));
        insertValues.add(results.getString("WFPID"));
        insertValues.add(results.getString("ACTIVITYID"));
        insertValues.add(results.getString("ARRTRANID"));
        // ENQUEUETIME is the seventh value, index 6, which is why the binding loop uses
        // setTimestamp there and setString everywhere else.
        insertValues.add(results.getTimestamp("ENQUEUETIME"));
        insertValues.add(results.getString("PRODTYPE"));
        insertValues.add(results.getString("DMSDOC"));
        insertValues.add(results.getString("VERSION"));
        insertValues.add(results.getString("LOCKUSER"));
        // The result has 11 + variables.size() columns, with the values in variable order from
        // column 12. With two variables, columns 12 and 13 fill VAR12 and VAR3, and a null is
        // stored as a single space.
        for (int count = 12;
             count <= results.getMetaData().getColumnCount();
             count++) {
          String result = results.getString(count);
          if (result == null) {
            result = " ";
          }
          insertSQL.append("?");
          insertValues.add(result);
          // A comma goes between placeholders but not after the last one.
          if (count < results.getMetaData().getColumnCount()) {
            insertSQL.append(", ");
          }
        }
        insertSQL.append(")");
        // now run the insert statement to populate that beast
        pstmt = con.prepareStatement(insertSQL.toString());
        for (int i = 0; i < insertValues.size(); i++) {
          if (i == 6) {
            pstmt.setTimestamp(i + 1, (Timestamp) insertValues.get(i));
          }
          else {
            pstmt.setString(i + 1, (String) insertValues.get(i));
          }
        }
        pstmt.executeUpdate();
        pstmt.close();
      }
      // close resultset, statement, connection and context
      results.close();
      stmt.close();
      con.close();
      ic.close();
    }
    finally {
      if (pstmt != null) {
        try {
          pstmt.close();
        }
        catch (Exception e) {}
      }
      if (results != null) {
        try {
          results.close();
        }
        catch (Exception e) {}
      }
      if (stmt != null) {
        try {
          stmt.close();
        }
        catch (Exception e) {}
      }
      if (con != null) {
        try {
          con.close();
        }
        catch (Exception e) {}
      }
      if (ic != null) {
        try {
          ic.close();
        }
        catch (Exception e) {}
      }
      monitor.stop();
    }
  }

  // fills in product variables missing for the queue's product instances
  // with blank values
  private static void backFillVariables(HashMap properties, List variables) throws
    SQLException, NamingException {
    StringBuffer sql = new StringBuffer();
    Connection con = null;
    Statement stmt = null;
    ResultSet results = null;
    PreparedStatement pstmt = null;
    InitialContext ic = null;
    Monitor.MonitorStop monitor = Monitor.start(
      "MenuTableGenerator.backFillVariables", "jdbc");
    try {
      // Fetches every variable row of every instance in the queue, not just the listed variables,
      // together with each row's product type.
      sql.append(
        "SELECT PIID, VARID, VALUE, PRODTYPE from SCRITTURA_PRODVARS sp, WF_ACTIVITYITEM wfa , WF_WORKITEM wfw ");
      sql.append("WHERE ");
      sql.append("wfa.WFPID = '" + properties.get("workflowName") +
                 "' AND ");
      sql.append("wfa.ACTIVITYID = '" + properties.get("queueName") +
                 "' AND ");
      sql.append("wfa.WORKITEMID = wfw.WORKITEMID AND ");
      sql.append("wfw.REMOTEID = sp.PIID AND ");
      sql.append("wfw.REMOTETYPE = 'prodinst'");
      log.debug("select sql: " + sql.toString());
      // get the result set
      ic = new InitialContext();
      DataSource ds = (DataSource) ic.lookup("scrittura");
      con = DBConnectionUtil.getConnection(ds);
      stmt = con.createStatement();
      results = stmt.executeQuery(sql.toString());
      // the VARID/VALUE pairs and the PRODTYPE of each product instance in the queue
      HashMap instances = new HashMap();
      HashMap productTypes = new HashMap();
      while (results.next()) {
        String piid = results.getString("PIID");
        if (!instances.containsKey(piid)) {
          instances.put(piid, new HashMap());
          productTypes.put(piid, results.getString("PRODTYPE"));
        }
        ((HashMap) instances.get(piid)).put(results.getString("VARID"),
                                            results.getString("VALUE"));
      }
      // Only instances with at least one SCRITTURA_PRODVARS row appear in the result, so an
      // instance with no rows at all gets nothing back-filled.
      for (Iterator pit = instances.keySet().iterator(); pit.hasNext(); ) {
        String piid = (String) pit.next();
        String productType = (String) productTypes.get(piid);
        HashMap resultsValues = (HashMap) instances.get(piid);
        // loop through variables, seeing if anything wasn't returned in the result set
        HashMap nullValues = new HashMap();
        HashMap noValues = new HashMap();
        Iterator iterator1 = variables.iterator();
        while (iterator1.hasNext()) {
          String varCode = (String) iterator1.next();
          // The "VAR" prefix is stripped so the id matches the VARID strings read from the result
          // set.
          varCode = varCode.substring(3);
          String value = (String) resultsValues.get(varCode);
          // A present key with a null value means the row exists but is empty, so it is updated;
          // an absent key means no row exists, so one is inserted. For example, VAR12 with a NULL
          // VALUE is updated and a missing VAR3 is inserted.
          if (value == null) {
            if (resultsValues.containsKey(varCode)) {
              log.debug("Table contains key but value was null");
              nullValues.put(varCode, " ");
            }
            else {
              log.debug("Table does not contain key" + varCode);
              noValues.put(varCode, " ");
            }
          }
        }
        // update the variables whose value is null
        if (nullValues.size() > 0) {
          log.debug("nullValues contained items: " + nullValues.toString());
          for (Iterator it2 = nullValues.keySet().iterator(); it2.hasNext(); ) {
            sql.delete(0, sql.length());
            String key = (String) it2.next();
            sql.append("UPDATE SCRITTURA_PRODVARS SET VALUE=' '");
            // parseInt keeps only digits in the SQL text; a non-numeric key throws
            // NumberFormatException, which generateSql reports as a backfill failure.
            sql.append(" WHERE VARID=" + Integer.parseInt(key) +
                       " AND PIID=?");
            pstmt = con.prepareStatement(sql.toString());
            pstmt.setString(1, piid);
            pstmt.executeUpdate();
            pstmt.close();
          }
        }
        // find the variables that didnt show up for this prodinst
        if (noValues.size() > 0) {
          for (Iterator it3 = noValues.keySet().iterator(); it3.hasNext(); ) {
            sql.delete(0, sql.length());
            String key = (String) it3.next();
            sql.append(
              "INSERT INTO SCRITTURA_PRODVARS (PIID, VARID, VALUE, ");
            sql.append("PRODTYPE, ISCHANGED, LASTVALUE, GENVALUE) VALUES (");
            // New rows get VALUE ' ', ISCHANGED 0, LASTVALUE '' and GENVALUE NULL. String.valueOf
            // turns a null product type into the text "null".
            sql.append("?, " + Integer.parseInt(key) + ", " +
                       "' ', ?" +
                       ", " + 0 + ", '', NULL)");
            pstmt = con.prepareStatement(sql.toString());
            pstmt.setString(1, piid);
            pstmt.setString(2, String.valueOf(productType));
            pstmt.executeUpdate();
            pstmt.close();
          }
        }
      }
      // close resultset, statement, connection and context
      results.close();
      stmt.close();
      con.close();
      ic.close();
    }
    finally {
      if (pstmt != null) {
        try {
          pstmt.close();
        }
        catch (Exception e) {}
      }
      if (results != null) {
        try {
          results.close();
        }
        catch (Exception e) {}
      }
      if (stmt != null) {
        try {
          stmt.close();
        }
        catch (Exception e) {}
      }
      if (con != null) {
        try {
          con.close();
        }
        catch (Exception e) {}
      }
      if (ic != null) {
        try {
          ic.close();
        }
        catch (Exception e) {}
      }
      monitor.stop();
    }
  }
}
