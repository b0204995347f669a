/*
 * Builds the audit table behind the styled audit report. It has the same seven columns and the
 * same base query as the search version, plus a simple-workflow mode. The constructor resolves the
 * "i" parameter to a product instance id, reads the "reverse", "showinit", "simpleWorkflow" and
 * "t" session attributes, runs one audit query and stores each row as a String[7]. In
 * simple-workflow mode the query keeps workflow rows only for moves into ready states, and those
 * rows are cut down to the text after "... on ". Row and cell access then read the stored list,
 * behind one header row.
 */
package com.brarotro.scrittura.web.reports;

import com.brarotro.scrittura.remote.IpiScritturaFactoryUtil;
import com.brarotro.scrittura.remote.ProductInstanceLocal;
import com.brarotro.tools.dbutil.DBConnectionUtil;
import com.brarotro.tools.perf.Monitor;

import inetsoft.report.lens.AbstractTableLens;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.naming.InitialContext;
import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

class AuditStyleReportLens extends AbstractTableLens {
   /**
    * String[7] arrays in label order, assigned once the query completes.
    */
   List rows;
   List labels;
   
   public AuditStyleReportLens(HttpServletRequest request) throws Exception {
      List newResults = new ArrayList();
      labels = new ArrayList();
      labels.add("Date");
      labels.add("User");
      labels.add("Module / Activity");
      labels.add("Type");
      labels.add("Action or Variable");
      labels.add("Old Value");
      labels.add("New Value");

      InitialContext ic = null;
      DataSource ds = null;
      try {
          ic = new InitialContext();
          // The JNDI context is closed right after the lookup; only the DataSource it returned is
          // kept.
          ds = (DataSource) ic.lookup("scrittura");    
      } finally {
          if (ic != null)
              try {
                  ic.close();
              } catch (Exception eee) {
              }
      }
      Connection con = null;
      String sParamCrid = request.getParameter("i");
      // The "i" parameter is a common reference id; only the Integer product instance id it
      // resolves to is placed into the SQL text.
      ProductInstanceLocal pi = IpiScritturaFactoryUtil.getFactory().getProductInstanceLocalHome().findByCommonRefId(sParamCrid);
      Integer iPi = pi.getProdinstId();
      
      String sSessionReverse = (String)request.getSession().getAttribute("reverse"); 
      String sSessionShowInit = (String)request.getSession().getAttribute("showinit");
      String sSessionSimpleWorkflow = (String)request.getSession().getAttribute("simpleWorkflow");   
      String[] types = (String[])request.getSession().getAttribute("t");
      
      boolean bReverse = false;
      ArrayList alTypes = new ArrayList();
      String filter = null;
      ResultSet rs = null;
      
      String sShowInit = "-1";
      if(sSessionShowInit != null) sShowInit = sSessionShowInit;

      // Unless showinit is exactly "1", rows whose action contains old='', are excluded (the
      // doubled quotes are SQL escapes). A missing attribute counts as "-1".
      if(sShowInit.equals("1")) {
        filter = null;
      } else {
        filter = " ACTION NOT LIKE '%old='''',%' ";
      }

      String sSimpleWorkflow = "-1";
      if(sSessionSimpleWorkflow != null) sSimpleWorkflow = sSessionSimpleWorkflow;
      if(sSimpleWorkflow.equals("1")) {        
        // Appends to whatever the showinit step left. With showinit not "1", the result is the
        // old='' exclusion AND the workflow condition; with showinit "1", it is only the workflow
        // condition. The pattern 'Moved to state ready%' also matches ready_manual moves.
        filter = (filter == null ? "" : filter + " AND ") + " (ACTIONTYPE != 'workflow' OR ACTION LIKE 'Moved to state ready%') ";
      }      
      
      String sReverse = "-1";
      if(sSessionReverse != null) sReverse = sSessionReverse;
      // Only "1" gives descending date order.
      if(sReverse.equals("1")) {
        bReverse = true;
      } else {
        bReverse = false;
      }


      // Load types
      for(int i=0; i<types.length; i++){
        // Each session type becomes one bound parameter; an empty array adds no type condition.
        alTypes.add(types[i]);
      }
      
      Monitor.MonitorStop monitor = null;
      try {
        String sql = "SELECT \"AUDITID\", \"ARRIVALDATE\", \"USERNAME\", \"ACTIVITY\", \"ACTIONTYPE\", \"ACTION\" FROM \"IPITOOLS_AUDIT\" WHERE \"REFTYPE\" = 'CRID' AND \"REFID\" = " + iPi.toString();
        // With types {"a","b"} this appends " AND (ACTIONTYPE = ? OR ACTIONTYPE = ?)", bound in
        // the same order below.
        if(alTypes.size() > 0) {
          sql += " AND (";
          for(int i=0; i<alTypes.size(); i++) {
            if(i!=0) {
              sql += " OR ";
            }              
            sql += "ACTIONTYPE = ?";
          }
          sql += ")";
        }
        if(filter != null && filter.length() > 0) {
          sql += " AND " + filter;
        }
        sql += " ORDER BY ARRIVALDATE";
        if(bReverse) {
          sql += " DESC";
        }
        String sDate = "",sUserName="",sActivity="",sActionType="",sAction="",name="",oldVal="",newVal="";        
        
        monitor = Monitor.start("AuditSearchReport.AuditSearchReportLens","jdbc");
        con = DBConnectionUtil.getConnection(ds);
        PreparedStatement stmt = con.prepareStatement(sql);
        for(int i=0; i<alTypes.size(); i++) {
          stmt.setString(i + 1, (String) alTypes.get(i));
        }
        rs = stmt.executeQuery();
        while (rs.next()) {
            sDate="";sUserName="";sActivity="";sActionType="";sAction="";name="";oldVal="";newVal="";

            sDate = rs.getString("ARRIVALDATE");                       
            sUserName = rs.getString("USERNAME");
            sActivity = rs.getString("ACTIVITY");
            sActionType = rs.getString("ACTIONTYPE");
            sAction = rs.getString("ACTION");
            // Angle brackets are swapped before splitting, so <x> shows as [x].
            sAction = sAction.replace('<', '[');
            sAction = sAction.replace('>', ']');

            // Splits "name: old='...', new value= '...'" actions into name, old and new value at
            // the last "', new value=".
            if(sAction.indexOf(": old=\'") > 0) {
              int pos = sAction.indexOf(": old");
              name = sAction.substring(0,pos);
              int quoteIndex = sAction.indexOf("=\'",pos);
              // Trace for "rate: old='1', new value='2'": name is "rate", quoteIndex is 9, and pos
              // becomes 12+8=20. The old value is "'1'" (from 10 up to 13) and the new value is
              // "'2'" (from 25); both keep their quotes.
              pos = sAction.lastIndexOf("', new value=")+8;
              oldVal = sAction.substring(quoteIndex+1,pos-7);
              newVal = sAction.substring(pos+5);
            } else {
              name = sAction;
              oldVal = "";
              newVal = "";
            }                       
            // in simple workflow mode only keep the date part of "ready" state transitions
            if(sSimpleWorkflow.equals("1") && sActionType.equals("workflow") && name.indexOf("Moved to state ready on ") != -1) {
              name = name.substring("Moved to state ready on ".length());
            }  
            if(sSimpleWorkflow.equals("1") && sActionType.equals("workflow") && name.indexOf("Moved to state ready_manual on ") != -1) {
              name = name.substring("Moved to state ready_manual on ".length());
            }
            
            String[] newRow = new String[7];
            newRow[0]=sDate;
            newRow[1]=sUserName;
            newRow[2]=sActivity;
            newRow[3]=sActionType;
            newRow[4]=name;
            newRow[5]=oldVal;
            newRow[6]=newVal;
            newResults.add(newRow);                        
            
        }
      } catch (Exception e) {
         throw e;
      } finally {
        if (rs != null) { rs.close(); rs=null; } 
        if (con != null) { con.close(); con=null; } 
        // monitor is still null if building the SQL throws before Monitor.start. The guard keeps
        // that exception from being replaced by a NullPointerException here.
        if (monitor != null) monitor.stop();
      }
      rows = newResults;
   }   

   public int getRowCount() {
      // One more than the data rows, for the label header row.
      return rows.size()+1;
   }

   public int getColCount() {
      return labels.size();
   }

   public Object getObject(int row, int col) {
      // Row 0 returns a label; row n reads rows element n-1.
      if(--row >= 0) {
         String[] rowData = (String[])rows.get(row);
         return rowData[col];
      }

      return (String)labels.get(col);
   }

   public int getHeaderRowCount() {
      return 1;
   }
}
