/*
 * Presents a list of String-array rows and a list of column labels as a report table whose row 0
 * is the label header.
 */
package com.brarotro.scrittura.util;

import inetsoft.report.lens.AbstractTableLens;

import java.util.List;

class SearchLens extends AbstractTableLens {
  List rows = null;
  List labels = null;

  public SearchLens(List rows, List labels) throws Exception {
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
    // Row 1 maps to rows.get(0); row 0 becomes -1 and reads the labels.
    row--;
    if (row >= 0) {
      String[] cols = (String[]) rows.get(row);
      return cols[col];
    } else {
      return (String) labels.get(col);
    }
  }
  
  public int getHeaderRowCount() {
    return 1;
  }
}
