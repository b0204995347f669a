/*
 * Adapts rows, a list of String arrays, and labels into a table whose first row is the label
 * header and whose later rows are the data rows.
 */
package com.brarotro.scrittura.util;

import inetsoft.report.lens.AbstractTableLens;

import java.util.List;

// this is used by 'SearchReportStyle'.
class SearchStyleReportLens extends AbstractTableLens {
  List rows;
  List labels;
 
  public SearchStyleReportLens(List rows, List labels) throws Exception {
    this.rows = rows;
    this.labels = labels;
  }
  
  public int getRowCount() {
    return rows.size() + 1;    
  }
    
  public int getColCount() {
    return labels.size();
  }

  public Object getObject(int row, int col) {
    // Row 0 becomes -1 and returns a label; row 3 becomes 2 and reads rows.get(2).
    if (--row >= 0) {
      String[] cols = (String[]) rows.get(row);
      return cols[col];
    }
    else {
      return (String) labels.get(col);
    }
  }
 
  public int getHeaderRowCount() {
    return 1;
  }
}
